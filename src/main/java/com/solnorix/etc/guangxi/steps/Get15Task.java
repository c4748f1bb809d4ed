/*
 * Declares the gdetc get15 request as a BaseTask on etcService; the reply becomes a
 * ResponseInstruction, the type shared with the init, cipher and check-ins requests.
 */
package com.solnorix.etc.guangxi.steps;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.guangxi.bean.ResponseInstruction;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.http.task.BaseTask;

import java.lang.reflect.Type;

public class Get15Task extends BaseTask<ResponseInstruction> {
    public Get15Task(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/gdetc-get15";
    }

    @Override
    protected HostManager.HostType getServer() {
        return ServiceTypes.etcService;
    }

    /**
     * TypeToken is subclassed anonymously so that ResponseInstruction survives erasure as the
     * parse target.
     */
    @Override
    public Type getResultType() {
        return new TypeToken<ResponseInstruction>() {
        }.getType();
    }

    /**
     * No progress indicator for this call.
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
