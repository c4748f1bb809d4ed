/*
 * Declares the gdetc get-bill request as a BaseTask on etcService whose reply is parsed into a
 * ChargeBill.
 */
package com.solnorix.etc.guangxi.steps;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.guangxi.bean.ChargeBill;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.http.task.BaseTask;

import java.lang.reflect.Type;

public class GetBillTask extends BaseTask<ChargeBill> {
    public GetBillTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/gdetc-get-bill";
    }

    @Override
    protected HostManager.HostType getServer() {
        return ServiceTypes.etcService;
    }

    /**
     * The anonymous TypeToken subclass records ChargeBill as the runtime target type for parsing.
     */
    @Override
    public Type getResultType() {
        return new TypeToken<ChargeBill>() {
        }.getType();
    }

    /**
     * Returns false, so no progress indicator is requested; isSecure returns true.
     */
    @Override
    protected boolean shouldShowProgress() {
        return false;
    }

    @Override
    public boolean isSecure() {
        return true;
    }

}
