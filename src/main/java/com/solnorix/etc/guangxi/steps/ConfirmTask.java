/*
 * A BaseTask whose reply type, UploadCheckResult, is shared with UploadTask, so both calls produce
 * the same result shape, and which, like UploadTask, asks for no progress indicator.
 */
package com.solnorix.etc.guangxi.steps;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.guangxi.bean.UploadCheckResult;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.http.task.BaseTask;

import java.lang.reflect.Type;

/**
 * Calls /mobile/gdetc-confirm on etcService; the reply is parsed into UploadCheckResult.
 */
public class ConfirmTask extends BaseTask<UploadCheckResult> {
    public ConfirmTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/gdetc-confirm";
    }

    @Override
    protected HostManager.HostType getServer() {
        return ServiceTypes.etcService;
    }

    /**
     * The anonymous TypeToken subclass keeps UploadCheckResult available at runtime despite
     * generic erasure.
     */
    @Override
    public Type getResultType() {
        return new TypeToken<UploadCheckResult>() {
        }.getType();
    }

    /**
     * No progress indicator is requested; isSecure returns true, as with the other gdetc tasks.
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
