/*
 * Declares the token request as a BaseTask: it fixes the endpoint path, the etcService host, and a
 * Gson type that turns the reply into GdTokenInfo.
 */
package com.solnorix.etc.guangdong;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.http.task.BaseTask;

import java.lang.reflect.Type;

public class GetTokenTask extends BaseTask<GdTokenInfo> {
    public GetTokenTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/gdetc-open-get-token";
    }

    @Override
    protected HostManager.HostType getServer() {
        return ServiceTypes.etcService;
    }

    /**
     * The anonymous TypeToken subclass keeps the generic type at runtime, so the reply can be
     * mapped to GdTokenInfo.
     */
    @Override
    public Type getResultType() {
        return new TypeToken<GdTokenInfo>() {
        }.getType();
    }

    @Override
    protected boolean shouldShowProgress() {
        return false;
    }

    @Override
    public boolean isSecure() {
        return true;
    }

    /**
     * Among these tasks, only this one overrides isNotifyUser, returning false.
     */
    @Override
    public boolean isNotifyUser() {
        return false;
    }

}
