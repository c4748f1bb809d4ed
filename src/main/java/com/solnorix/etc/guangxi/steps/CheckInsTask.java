/*
 * Declares the gdetc check-ins request as a BaseTask on etcService; its reply parses into
 * ResponseInstruction, the same type InitTask, CipherTask and Get15Task use.
 */
package com.solnorix.etc.guangxi.steps;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.guangxi.bean.ResponseInstruction;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.http.task.BaseTask;

import java.lang.reflect.Type;

public class CheckInsTask extends BaseTask<ResponseInstruction> {
    public CheckInsTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/gdetc-check-ins";
    }

    @Override
    protected HostManager.HostType getServer() {
        return ServiceTypes.etcService;
    }

    /**
     * The anonymous TypeToken subclass keeps ResponseInstruction as the parse target at runtime.
     */
    @Override
    public Type getResultType() {
        return new TypeToken<ResponseInstruction>() {
        }.getType();
    }

    /**
     * No progress indicator is requested.
     */
    @Override
    protected boolean shouldShowProgress() {
        return false;
    }

    /**
     * Returns true for isSecure, as every task here does.
     */
    @Override
    public boolean isSecure() {
        return true;
    }

}
