/*
 * Declares the change-level confirmation request as a BaseTask on trafficRecordService, typed to
 * Void because no reply payload is read.
 */
package com.solnorix.etc.guangxi;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.http.task.BaseTask;

import java.lang.reflect.Type;

public class ChangeLevelConfirmTask extends BaseTask<Void> {
    public ChangeLevelConfirmTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/gx-change-level-confirm";
    }

    @Override
    protected HostManager.HostType getServer() {
        return ServiceTypes.trafficRecordService;
    }

    /**
     * Void has no instances, so the delivered result can only be null; callers act on completion
     * alone.
     */
    @Override
    public Type getResultType() {
        return new TypeToken<Void>() {
        }.getType();
    }

    /**
     * No progress indicator is shown.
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
