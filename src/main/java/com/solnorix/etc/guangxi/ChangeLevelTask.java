/*
 * Declares the change-level request as a BaseTask on trafficRecordService whose reply is taken as
 * a plain String.
 */
package com.solnorix.etc.guangxi;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.http.task.BaseTask;

import java.lang.reflect.Type;

public class ChangeLevelTask extends BaseTask<String> {
    public ChangeLevelTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/gx-change-level";
    }

    @Override
    protected HostManager.HostType getServer() {
        return ServiceTypes.trafficRecordService;
    }

    /**
     * The String TypeToken leaves the reply value as text rather than mapping it to a model class.
     */
    @Override
    public Type getResultType() {
        return new TypeToken<String>() {
        }.getType();
    }

    /**
     * Returns true, asking BaseTask to show progress for this call.
     */
    @Override
    protected boolean shouldShowProgress() {
        return true;
    }

    @Override
    public boolean isSecure() {
        return true;
    }

}
