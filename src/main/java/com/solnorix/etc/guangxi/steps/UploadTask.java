/*
 * Declares the gdetc upload request as a BaseTask on etcService whose reply is parsed into
 * UploadCheckResult, the same type ConfirmTask returns.
 */
package com.solnorix.etc.guangxi.steps;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.guangxi.bean.UploadCheckResult;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.http.task.BaseTask;

import java.lang.reflect.Type;

public class UploadTask extends BaseTask<UploadCheckResult> {
    public UploadTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/gdetc-upload";
    }

    @Override
    protected HostManager.HostType getServer() {
        return ServiceTypes.etcService;
    }

    /**
     * The anonymous TypeToken subclass keeps UploadCheckResult as the runtime parse target.
     */
    @Override
    public Type getResultType() {
        return new TypeToken<UploadCheckResult>() {
        }.getType();
    }

    /**
     * Returns false, so no progress indicator is requested; isSecure returns true, as in every
     * task here.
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
