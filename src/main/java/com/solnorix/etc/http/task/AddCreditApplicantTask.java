/*
 * Describes the request that adds credit applicant info. It posts to a fixed path on the
 * etccService host and has Gson parse the reply into EtcBillAddCreditApplicantInfo. Every override
 * returns a constant, so the request is signed and secure, shows progress and errors, and is not
 * retried for any error code.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.model.entities.EtcBillAddCreditApplicantInfo;

import java.lang.reflect.Type;

/**
 * 添加申请人信息
 */
public class AddCreditApplicantTask extends BaseTask<EtcBillAddCreditApplicantInfo> {

    public AddCreditApplicantTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/add-credit-applicant";
    }

    @Override
    public Type getResultType() {
        // The anonymous TypeToken subclass keeps the full type at runtime, which Gson needs to
        // build the reply object.
        return new TypeToken<EtcBillAddCreditApplicantInfo>() {}.getType();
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
