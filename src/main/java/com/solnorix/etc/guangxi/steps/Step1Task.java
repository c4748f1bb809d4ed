/*
 * Declares the gdetc step1 request as a BaseTask on etcService whose reply is parsed into StepOne;
 * step2 and step3 follow the same pattern with their own types.
 */
package com.solnorix.etc.guangxi.steps;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.guangxi.bean.StepOne;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.http.task.BaseTask;

import java.lang.reflect.Type;

public class Step1Task extends BaseTask<StepOne> {
    public Step1Task(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/gdetc-step1";
    }

    @Override
    protected HostManager.HostType getServer() {
        return ServiceTypes.etcService;
    }

    /**
     * The anonymous TypeToken subclass preserves StepOne as the runtime parse target.
     */
    @Override
    public Type getResultType() {
        return new TypeToken<StepOne>() {
        }.getType();
    }

    /**
     * Runs without a progress indicator.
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
