/*
 * Saves the full company info to the etccService host and expects a String reply. Constant
 * overrides make it signed and secure, with progress and errors shown and no retry.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;

import java.lang.reflect.Type;

/**
 * 保存公司全部信息
 */
public class SaveCompanyInfoTask extends BaseTask<String> {

    public SaveCompanyInfoTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/save-company-info";
    }

    @Override
    protected HostManager.HostType getServer() {
        return ServiceTypes.etccService;
    }

    @Override
    public String getBaseUrl() {
        return HostManager.getHost(getServer());
    }

    @Override
    public boolean isSigned() {
        return true;
    }

    @Override
    public boolean shouldShowError(String errorCode) {
        return true;
    }

    @Override
    public boolean shouldRetry(String errorCode) {
        // The error code is ignored, so no failure of this save asks for a retry through this
        // flag.
        return false;
    }

    @Override
    public Type getResultType() {
        return new TypeToken<String>() {
        }.getType();
    }

    @Override
    protected boolean shouldShowProgress() {
        return true;
    }

    @Override
    public boolean isSecure() {
        return true;
    }
}
