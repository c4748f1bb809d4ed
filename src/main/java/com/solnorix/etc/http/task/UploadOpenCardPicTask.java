/*
 * Uploads an open-card picture to the etccService host and parses the reply into
 * EnterprisePicBean. It is unsigned and returns false for showing errors, with progress and the
 * secure flag on. Base URL and retry are left to BaseTask.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.open.bean.EnterprisePicBean;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.utils.LogUtils;

import java.lang.reflect.Type;

/**
 * 上传图片平台任务
 */
public class UploadOpenCardPicTask extends BaseTask<EnterprisePicBean> {

    public UploadOpenCardPicTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/upload-opencard-pic";
    }

    @Override
    protected HostManager.HostType getServer() {
        return ServiceTypes.etccService;
    }

    @Override
    protected String getWaitingMessage() {
        // This message comes from the upload resource string, with no try/catch, so a failed
        // lookup throws.
        String msg = LogUtils.getContext().getString(R.string.upload_pic_tip);
        return msg;
    }

    @Override
    public Type getResultType() {
        return new TypeToken<EnterprisePicBean>() {}.getType();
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
