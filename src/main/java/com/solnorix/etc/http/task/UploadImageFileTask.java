package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.model.entities.UploadImageFileResponse;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.utils.LogUtils;

import java.lang.reflect.Type;

/**
 * Uploads an image file to the etcMaterialService host and parses the reply into
 * UploadImageFileResponse. The request is unsigned and returns false for showing errors, while
 * progress and the secure flag are on. Retry is left to BaseTask.
 */
public class UploadImageFileTask extends BaseTask<UploadImageFileResponse> {


    public UploadImageFileTask(Activity activity){
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/image/upload";
    }

    @Override
    protected HostManager.HostType getServer() {
        return ServiceTypes.etcMaterialService;
    }

    @Override
    public String getBaseUrl() {
        return HostManager.getHost(getServer());
    }

    @Override
    public Type getResultType() {
        return new TypeToken<UploadImageFileResponse>(){}.getType();
    }


    @Override
    protected String getWaitingMessage() {
        // There is no fallback here: a null context or a missing resource throws out of this
        // method.
        String msg = LogUtils.getContext().getString(R.string.upload_pic_tip);

        return msg;
    }

    @Override
    protected boolean shouldShowProgress() {
        return true;
    }

    @Override
    public boolean isSigned() {
        return false;
    }

    @Override
    public boolean shouldShowError(String errorCode) {
        // Returns false for every error code, so whether a failed upload is shown is decided by
        // the caller's own callbacks.
        return false;
    }

    @Override
    public boolean isSecure() {
        return true;
    }
}
