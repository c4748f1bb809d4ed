/*
 * Packs an API request into a JSON object and sends it to the host's "WlqqApiService" through
 * HostServiceClientUtil, using operation 0 to execute a request and 1 to cancel one. request()
 * returns the task ID from the synchronous reply, while the response itself arrives later through
 * the HostService.Callback, which forwards it to this class's Callback. The ID from request() is
 * the value cancel() expects, so a caller must keep it to cancel the task.
 */
package com.solnorix.host.client.http.wlqq;

import android.support.annotation.Nullable;

import com.solnorix.host.HostService;
import com.solnorix.host.client.model.RespModel;
import com.solnorix.host.client.utils.HostServiceClientUtil;
import com.solnorix.host.client.utils.JsonUtil;
import com.solnorix.utils.LogUtils;

import java.util.Map;

import org.json.JSONObject;

class WlqqTaskRequester {

    private static final String TAG = "WlqqTaskRequester";

    private WlqqTaskRequester() {
    }

    /**
     * @param callback 接口请求结果异步回调
     * @return 任务ID，后续用于取消任务；失败时为 -1
     */
    static long request(String host,
                        String hostType,
                        String urlPath,
                        Map<String, Object> params,
                        boolean needLogin,
                        boolean systemMaintaining,
                        boolean isGet,
                        String config,
                        boolean hideProgressDialog,
                        boolean singleTaskMode,
                        boolean allowMultiResponse,
                        boolean hasRspCache,
                        boolean supportCacheOnly,
                        @Nullable Map<String, String> headers,
                        final Callback callback) {
        try {
            JSONObject data = new JSONObject();
            data.put("host", host);
            data.put("hostType", hostType);
            data.put("serviceAPIUrl", urlPath);
            data.put("dispatchApi", config);
            JSONObject jsonParams = new JSONObject();
            // A null params map gives an empty "paramString" object, and entries with null values
            // are stored as the string "null"; for example {a=1, b=null} becomes
            // {"a":1,"b":"null"}.
            if (params != null) {
                for (Map.Entry param : params.entrySet()) {
                    jsonParams.put((String) (param.getKey()),
                            param.getValue() == null ? "null" : param.getValue());
                }
            }
            data.put("paramString", jsonParams);
            // header
            JSONObject headersObj = new JSONObject();
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    headersObj.put(entry.getKey(), entry.getValue());
                }
            }
            data.put("headerString", headersObj);
            // flags
            int flags = 0;
            if (supportCacheOnly) {
                flags |= 0x80;
            }
            if (needLogin) {
                flags |= 1;
            }
            if (systemMaintaining) {
                flags |= 4;
            }
            if (isGet) {
                flags |= 2;
            }
            if (hideProgressDialog) {
                flags |= 8;
            }
            if (singleTaskMode) {
                flags |= 0x10;
            }
            if (allowMultiResponse) {
                flags |= 0x20;
            }
            if (hasRspCache) {
                flags |= 0x40;
            }
            data.put("flags", flags);
            LogUtils.info(TAG, "send data=" + data.toString());
            // The return value is only the immediate acknowledgment; the anonymous callback may
            // fire later with the actual response.
            String result = (String) HostServiceClientUtil.callHostService("WlqqApiService",
                    0,
                    data.toString(),
                    new HostService.Callback() {
                        @Override
                        public void onData(String result) {
                            LogUtils.info(TAG, "onData remote result data=" + result);
                            callback.onData(result);
                        }
                    });
            LogUtils.info(TAG, "get remote result data=" + result);
            RespModel<Object> respModel = JsonUtil.fromJson(result, RespModel.class);
            // A missing or unparsable reply, or any status other than OK, gives -1, the same value
            // as a thrown exception, so callers cannot tell these cases apart.
            if (respModel == null || respModel.status != HostService.Response.OK.status) {
                return -1L;
            }
            // On success the data field must be a numeric String; anything else throws, and the
            // catch returns -1.
            return Long.parseLong((String) respModel.data);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logError(TAG, "error call HostService.WlqqApiService OP_EXECUTE", e);
            return -1L;
        }
    }

    /**
     * Sends the ID as text with operation 1; failures are only logged, so the caller gets no sign
     * of whether the cancel took effect.
     */
    static void cancel(long taskId) {
        try {
            HostServiceClientUtil.callHostService("WlqqApiService",
                    1,
                    String.valueOf(taskId),
                    null);
        } catch (Exception e) {
            LogUtils.logError(TAG, "error call HostService.WlqqApiService OP_CANCEL", e);
        }
    }

    /**
     * Receives the host's response string unchanged.
     */
    interface Callback {
        void onData(String result);
    }
}
