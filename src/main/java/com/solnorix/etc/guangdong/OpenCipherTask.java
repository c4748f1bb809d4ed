/*
 * Declares the open-cipher request as a BaseTask on the etcService host, whose reply is read into
 * GdYueOpenCipherInfo.
 */
package com.solnorix.etc.guangdong;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.http.task.BaseTask;

import java.lang.reflect.Type;

public class OpenCipherTask extends BaseTask<GdYueOpenCipherInfo> {
    public OpenCipherTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/gdetc-open-cipher";
    }

    @Override
    protected HostManager.HostType getServer() {
        return ServiceTypes.etcService;
    }

    /**
     * The anonymous TypeToken subclass carries GdYueOpenCipherInfo as the target type for parsing
     * the reply, since generic arguments are erased at runtime.
     */
    @Override
    public Type getResultType() {
        return new TypeToken<GdYueOpenCipherInfo>() {
        }.getType();
    }

    @Override
    protected boolean shouldShowProgress() {
        return false;
    }

    @Override
    public boolean isSecure() {
        return true;
    }

}
