package com.solnorix.etc.event;

import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.TaskResult;

/**
 * 任务回调
 */
public interface TaskCallback<T> {
    /**
     * 返回结果
     *
     * @param body 详情
     */
    void onResult(T body);

    /**
     * 错误结果
     *
     * @param status 错误码
     */
    void onError(ErrorCode status);

    /**
     * 返回状态
     *
     * @param status 状态值
     */
    void onStatus(TaskResult.Status status);
}
