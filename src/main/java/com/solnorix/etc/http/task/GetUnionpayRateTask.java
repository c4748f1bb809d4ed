/*
 * Declares a secure request for /mobile/get-unionpay-rate on ServiceTypes.etcService, returning
 * the rate as an unparsed String. Progress is shown while the request runs.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;

import java.lang.reflect.Type;

public class GetUnionpayRateTask extends BaseTask<String> {

    public GetUnionpayRateTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/get-unionpay-rate";
    }

    /**
     * Uses ServiceTypes.etcService (key ETC), not the etccService (key ETCC) used by
     * GetCompanyInfoTask.
     */
    @Override
    protected HostManager.HostType getServer() {
        return ServiceTypes.etcService;
    }

    @Override
    public Type getResultType() {
        // The rate comes back as text; any numeric parsing is left to the caller.
        return new TypeToken<String>() {
        }.getType();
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
