/*
 * Fetches the credit vehicle list from the etccService host, parsed as a List of
 * EtcBillAddCarBean. Each override returns a constant: signed, secure, progress shown, errors
 * shown and no retry for any code.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.model.entities.EtcBillAddCarBean;

import java.lang.reflect.Type;
import java.util.List;

/**
 * 查询车辆列表
 */
public class ListCreditCarTask extends BaseTask<List<EtcBillAddCarBean>> {

    public ListCreditCarTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/list-credit-car";
    }

    @Override
    public Type getResultType() {
        // The TypeToken keeps the element type at runtime, so Gson can build EtcBillAddCarBean
        // items in the list.
        return new TypeToken<List<EtcBillAddCarBean>>() {}.getType();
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
