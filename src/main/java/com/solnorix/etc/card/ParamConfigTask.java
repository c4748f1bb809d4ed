/*
 * Describes a backend request that fetches one configuration parameter. It is a secured call to
 * /mobile/query-param-config on the traffic record service host, runs without a progress
 * indicator, and has its result parsed as a String.
 */
package com.solnorix.etc.card;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.http.HostManager.HostType;
import com.solnorix.etc.http.task.BaseTask;

import java.lang.reflect.Type;

public class ParamConfigTask extends BaseTask<String> {

    public ParamConfigTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/query-param-config";
    }

    @Override
    protected boolean shouldShowProgress() {
        return false;
    }

    @Override
    public boolean isSecuredAction() {
        return true;
    }

    @Override
    protected HostType getHostType() {
        return ServiceTypes.trafficRecordService;
    }

    @Override
    public Type getResultType() {
        // The anonymous TypeToken subclass captures String as the result type passed to Gson.
        return new TypeToken<String>() {
        }.getType();
    }
}
