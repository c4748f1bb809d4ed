/*
 * Declares the change-level write-0015 request as a BaseTask on trafficRecordService; its reply is
 * kept as a String rather than a model.
 */
package com.solnorix.etc.guangxi;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.http.task.BaseTask;

import java.lang.reflect.Type;

public class ChangeLevelWrite0015Task extends BaseTask<String> {
    public ChangeLevelWrite0015Task(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/gx-change-level-write-0015";
    }

    @Override
    protected HostManager.HostType getServer() {
        return ServiceTypes.trafficRecordService;
    }

    /**
     * With a TypeToken of String, the caller receives the parsed reply value as a String.
     */
    @Override
    public Type getResultType() {
        return new TypeToken<String>() {
        }.getType();
    }

    /**
     * No progress is shown, unlike ChangeLevelTask.
     */
    @Override
    protected boolean shouldShowProgress() {
        return false;
    }

    @Override
    public boolean isSecure() {
        return true;
    }

}
