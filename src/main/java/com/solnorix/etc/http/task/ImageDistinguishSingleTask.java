/*
 * Sends an image for recognition to the etcMaterialService host and parses the reply into
 * OpenCardImageInfoEx. The request is unsigned and returns false for showing errors, while
 * progress and the secure flag are on. Base URL and retry come from BaseTask.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.model.entities.OpenCardImageInfoEx;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.utils.LogUtils;

import java.lang.reflect.Type;

/**
 * 识别图片
 */
public class ImageDistinguishSingleTask extends BaseTask<OpenCardImageInfoEx> {
    public ImageDistinguishSingleTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/image-distinguish-single";
    }

    @Override
    protected HostManager.HostType getServer() {
        return ServiceTypes.etcMaterialService;
    }

    @Override
    protected String getWaitingMessage() {
        // There is no try/catch here, so a null context or a failed resource lookup throws out of
        // this method.
        String msg = LogUtils.getContext().getString(R.string.upload_pic_tip);
        return msg;
    }

    @Override
    public Type getResultType() {
        return new TypeToken<OpenCardImageInfoEx>() {
        }.getType();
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
        return false;
    }

    @Override
    public boolean isSecure() {
        return true;
    }
}
