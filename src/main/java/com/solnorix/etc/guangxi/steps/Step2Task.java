/*
 * Declares the gdetc step2 request as a BaseTask on etcService whose reply is parsed into StepTwo,
 * rather than into the StepOne or StepThree types.
 */
package com.solnorix.etc.guangxi.steps;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.guangxi.bean.StepTwo;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.http.task.BaseTask;

import java.lang.reflect.Type;

public class Step2Task extends BaseTask<StepTwo> {
    public Step2Task(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/gdetc-step2";
    }

    @Override
    protected HostManager.HostType getServer() {
        return ServiceTypes.etcService;
    }

    /**
     * The anonymous TypeToken subclass keeps StepTwo as the parse target despite generic erasure.
     */
    @Override
    public Type getResultType() {
        return new TypeToken<StepTwo>() {
        }.getType();
    }

    /**
     * No progress indicator is requested.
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
