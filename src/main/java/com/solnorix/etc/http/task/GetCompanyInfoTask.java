/*
 * Declares a secure request for /mobile/get-company-info whose reply becomes a CompanyInfoBean.
 * getServer picks ServiceTypes.etccService, and getBaseUrl turns that choice into the host URL
 * through HostManager.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.model.entities.CompanyInfoBean;

import java.lang.reflect.Type;

public class GetCompanyInfoTask extends BaseTask<CompanyInfoBean> {

    public GetCompanyInfoTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        // The extra space after return has no effect; the path string is unchanged.
        return  "/mobile/get-company-info";
    }

    @Override
    protected HostManager.HostType getServer() {
        return ServiceTypes.etccService;
    }

    @Override
    public String getBaseUrl() {
        // The URL is derived from getServer(), so the two overrides must stay in step to reach the
        // same service.
        return HostManager.getHost(getServer());
    }

    @Override
    public Type getResultType() {
        return new TypeToken<CompanyInfoBean>() {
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
