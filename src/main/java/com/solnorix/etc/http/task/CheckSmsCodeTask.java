/*
 * Checks an SMS code against the etccService host and expects a Boolean reply. Its overrides fix
 * the request as signed and secure, with progress and errors shown and no retry for any error
 * code.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;

import java.lang.reflect.Type;

public class CheckSmsCodeTask extends BaseTask<Boolean> {
    public CheckSmsCodeTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/check-sms-code";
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
    public Type getResultType() {
        // The result is a boxed Boolean, so it can be null as well as true or false; unboxing it
        // without a check can throw.
        return new TypeToken<Boolean>() {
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
}
