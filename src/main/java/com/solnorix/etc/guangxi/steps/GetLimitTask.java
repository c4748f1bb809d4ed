/*
 * Declares the gdetc get-limit request as a BaseTask on etcService whose reply is parsed into a
 * ChargeLimit.
 */
package com.solnorix.etc.guangxi.steps;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.guangxi.bean.ChargeLimit;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.http.task.BaseTask;

import java.lang.reflect.Type;

public class GetLimitTask extends BaseTask<ChargeLimit> {
    public GetLimitTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/gdetc-get-limit";
    }

    @Override
    protected HostManager.HostType getServer() {
        return ServiceTypes.etcService;
    }

    /**
     * ChargeLimit is captured through an anonymous TypeToken subclass because generic type
     * arguments are erased at runtime.
     */
    @Override
    public Type getResultType() {
        return new TypeToken<ChargeLimit>() {
        }.getType();
    }

    /**
     * Runs without a progress indicator, and isSecure below marks the call secure.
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
