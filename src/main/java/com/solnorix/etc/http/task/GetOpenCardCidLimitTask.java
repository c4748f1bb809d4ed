/*
 * Declares a secure request for /mobile/open-card-cid-limit whose reply is read as a single
 * String. Both getServer and getBaseUrl are overridden so the request goes to
 * HostManager.HostType.hostType.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;

import java.lang.reflect.Type;

public class GetOpenCardCidLimitTask extends BaseTask<String> {

    public GetOpenCardCidLimitTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/open-card-cid-limit";
    }

    @Override
    protected HostManager.HostType getServer() {
        return HostManager.HostType.hostType;
    }

    @Override
    public String getBaseUrl() {
        return HostManager.getHost(getServer());
    }

    @Override
    public Type getResultType() {
        // The reply is taken as a plain String, not parsed into a structured object.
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
