/*
 * Describes the request that confirms bank-card SMS verification. It goes to the etccService host
 * and the reply is parsed into EtcBillBankCardSmsInfo. Constant overrides make it signed and
 * secure, with progress and errors shown and no retry on any code.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.model.entities.EtcBillBankCardSmsInfo;

import java.lang.reflect.Type;

/**
 * 确认银行卡短信验证
 */
public class BankCardSmsAuthConfirmTask extends BaseTask<EtcBillBankCardSmsInfo> {

    public BankCardSmsAuthConfirmTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/bank-card-sms-auth-confirm";
    }

    @Override
    public Type getResultType() {
        return new TypeToken<EtcBillBankCardSmsInfo>() {}.getType();
    }

    @Override
    protected HostManager.HostType getServer() {
        return ServiceTypes.etccService;
    }

    @Override
    public String getBaseUrl() {
        // The URL is looked up from HostManager for whatever getServer returns, so changing the
        // host type also moves the base URL.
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
