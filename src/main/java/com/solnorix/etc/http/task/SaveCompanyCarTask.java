/*
 * Saves company vehicle data to the etccService host and expects a String reply. It shows progress
 * and sets the secure flag; signing, error display and retry are left to BaseTask.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;

import java.lang.reflect.Type;

/**
 * 创建公司车辆信息
 */
public class SaveCompanyCarTask extends BaseTask<String> {

    public SaveCompanyCarTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/save-company-car";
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
        return new TypeToken<String>() {}.getType();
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
