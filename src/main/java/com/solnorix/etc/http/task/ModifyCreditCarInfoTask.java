/*
 * Describes the request that modifies credit vehicle info on the etccService host, with a Void
 * result type. Constant overrides make it signed and secure, with progress and errors shown and no
 * retry for any error code.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;

import java.lang.reflect.Type;

/**
 * 修改车辆信息
 */
public class ModifyCreditCarInfoTask extends BaseTask<Void> {

    public ModifyCreditCarInfoTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/modify-credit-car-info";
    }

    @Override
    public Type getResultType() {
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
