/*
 * Declares a secure request for /mobile/get-user-info that returns a list of EtcTruckUserInfo,
 * with progress shown. It differs from the default BaseTask setup only in its server choice and
 * result type.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.model.entities.EtcTruckUserInfo;

import java.lang.reflect.Type;
import java.util.List;

public class GetTruckUserInfoTask extends BaseTask<List<EtcTruckUserInfo>> {

    public GetTruckUserInfoTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/get-user-info";
    }

    /**
     * Sends this request to the ServiceTypes.trafficRecordService host instead of the host
     * BaseTask would pick.
     */
    @Override
    protected HostManager.HostType getServer() {
        return ServiceTypes.trafficRecordService;
    }

    @Override
    public Type getResultType() {
        // The TypeToken keeps the List<EtcTruckUserInfo> element type for Gson; with a raw List,
        // the elements would not be built as EtcTruckUserInfo.
        return new TypeToken<List<EtcTruckUserInfo>>() {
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
