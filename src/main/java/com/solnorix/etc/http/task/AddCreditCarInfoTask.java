/*
 * Describes the request that adds credit vehicle info on the etccService host. It has a Void
 * result type, so callers get no typed payload. Constant overrides make it signed and secure, with
 * progress and errors shown and no retry.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;

import java.lang.reflect.Type;

/**
 * 添加车辆信息
 */
public class AddCreditCarInfoTask extends BaseTask<Void> {

    public AddCreditCarInfoTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/add-credit-car-info";
    }

    @Override
    public Type getResultType() {
        // A Void result can only be null, so a success callback receives nothing useful beyond the
        // fact of success.
        return new TypeToken<Void>() {}.getType();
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
        return false;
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
