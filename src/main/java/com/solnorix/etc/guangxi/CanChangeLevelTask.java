/*
 * Declares the can-change-level request as a BaseTask; unlike the gdetc tasks it targets the
 * trafficRecordService host, and it parses its reply into GxLevelInfo.
 */
package com.solnorix.etc.guangxi;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.http.task.BaseTask;
import com.solnorix.etc.model.entities.GxLevelInfo;

import java.lang.reflect.Type;

public class CanChangeLevelTask extends BaseTask<GxLevelInfo> {

    public CanChangeLevelTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/gx-can-change-level";
    }

    @Override
    protected HostManager.HostType getServer() {
        return ServiceTypes.trafficRecordService;
    }

    /**
     * The anonymous TypeToken subclass keeps GxLevelInfo as the runtime parse target.
     */
    @Override
    public Type getResultType() {
        return new TypeToken<GxLevelInfo>() {
        }.getType();
    }

    /**
     * Runs with no progress indicator, whereas ChangeLevelTask in this package asks for one.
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
