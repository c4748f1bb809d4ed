/*
 * Declares the change-level write-001b request as a BaseTask on trafficRecordService whose reply
 * is parsed into Gx001BInfo.
 */
package com.solnorix.etc.guangxi;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.http.task.BaseTask;
import com.solnorix.etc.model.entities.Gx001BInfo;

import java.lang.reflect.Type;

public class ChangeLevelWrite001bTask extends BaseTask<Gx001BInfo> {
    public ChangeLevelWrite001bTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/gx-change-level-write-001b";
    }

    @Override
    protected HostManager.HostType getServer() {
        return ServiceTypes.trafficRecordService;
    }

    /**
     * Unlike the 0015 write, which keeps a String, this step maps its reply onto the Gx001BInfo
     * entity through an anonymous TypeToken subclass.
     */
    @Override
    public Type getResultType() {
        return new TypeToken<Gx001BInfo>() {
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
