/*
 * Fetches the credit applicant list from the etccService host, parsed as a List of
 * EtcBillAddApplicantBean. Constant overrides make it signed and secure, with progress and errors
 * shown and no retry.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.model.entities.EtcBillAddApplicantBean;

import java.lang.reflect.Type;
import java.util.List;

/**
 * 查询申请人列表
 */
public class ListCreditApplicantTask extends BaseTask<List<EtcBillAddApplicantBean>> {

    public ListCreditApplicantTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/list-credit-applicant";
    }

    @Override
    public Type getResultType() {
        // The nested TypeToken keeps the element type that a plain List.class would lose to
        // erasure, so Gson can build EtcBillAddApplicantBean items rather than generic maps.
        return new TypeToken<List<EtcBillAddApplicantBean>>() {}.getType();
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
