/*
 * Declares the first-order-info query as a BaseTask on trafficRecordService, parsing the reply
 * into FirstOrderInfo.
 */
package com.solnorix.etc.guangxi;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.http.task.BaseTask;
import com.solnorix.etc.model.entities.FirstOrderInfo;

import java.lang.reflect.Type;

public class QueryFirstOrderInfoTask extends BaseTask<FirstOrderInfo> {

    public QueryFirstOrderInfoTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/query-first-order-info";
    }

    @Override
    protected HostManager.HostType getServer() {
        return ServiceTypes.trafficRecordService;
    }

    /**
     * The anonymous TypeToken subclass keeps FirstOrderInfo as the runtime parse target despite
     * generic erasure.
     */
    @Override
    public Type getResultType() {
        return new TypeToken<FirstOrderInfo>() {
        }.getType();
    }

    /**
     * Returns true, so a progress indicator is requested while the query runs, as ChangeLevelTask
     * also does.
     */
    @Override
    protected boolean shouldShowProgress() {
        return true;
    }

    @Override
    public boolean isSecure() {
        return true;
    }

}
