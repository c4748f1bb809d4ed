/*
 * Describes the request that applies for bank-card SMS verification. It is sent to the etccService
 * host and the reply is parsed into EtcBillBankApplyInfo. Each override returns a constant:
 * signed, secure, progress shown, errors shown and no retry.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.model.entities.EtcBillBankApplyInfo;

import java.lang.reflect.Type;

/**
 * 银行卡短信验证
 */
public class BankCardSmsAuthApplyTask extends BaseTask<EtcBillBankApplyInfo> {

    public BankCardSmsAuthApplyTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/bank-card-sms-auth-apply";
    }

    @Override
    public Type getResultType() {
        return new TypeToken<EtcBillBankApplyInfo>() {}.getType();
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
        // The errorCode argument is ignored, so no failure of this request asks for a retry
        // through this flag.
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
