/*
 * Verifies card info against the etcService host, not etccService, and parses the reply as an
 * Integer. It shows progress and sets the secure flag. Base URL, signing, error display and retry
 * come from BaseTask.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.http.HostManager;

import java.lang.reflect.Type;

/**
 * 校验卡信息
 */
public class CheckSuyzCardTask extends BaseTask<Integer> {

    public CheckSuyzCardTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/check-suyz-card";
    }

    @Override
    protected HostManager.HostType getServer() {
        return ServiceTypes.etcService;
    }

    @Override
    public Type getResultType() {
        return new TypeToken<Integer>() {}.getType();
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
