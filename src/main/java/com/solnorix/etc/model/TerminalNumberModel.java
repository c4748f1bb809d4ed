/*
 * Fetches a terminal number for this device using its fingerprint. After each successful fetch it
 * records the time in CacheStore, and isTnoExpired uses that time to decide whether a refresh is
 * due. getDeviceInfo reads the device info cached under "deviceInfo".
 */
package com.solnorix.etc.model;

import android.app.Activity;
import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.storage.cache.CacheStore;
import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.task.BaseTask;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.model.entities.DeviceInfo;
import com.solnorix.utils.DeviceUtils;

import java.lang.reflect.Type;
import java.util.Date;

public class TerminalNumberModel extends BaseModel{

    /**
     * Holds the Activity from the latest fetchTerminalNumber call.
     */
    private Context context;

    protected int pendingCount = 0;

    /**
     * 获取缓存是否过期
     */
    public static boolean isTnoExpired(){
        // Expired when more than 1,800,000 ms (30 minutes) separate now and the last successful
        // fetch. The absolute value makes a stored time in the future count too. The default of 0
        // means never fetched, which is always expired.
        return Math.abs(new Date().getTime() - CacheStore.get("last_get_tno_time", 0L)) > 1800000L;
    }

    /**
     * 获取本地设备信息
     */
    public static DeviceInfo getDeviceInfo(){
        Object object = CacheStore.get("deviceInfo");
        if(object == null){
            // With nothing cached, a new default DeviceInfo is returned instead of null.
            return new DeviceInfo("", "", 600);
        }
        return (DeviceInfo) object;
    }

    /**
     * 获取设备终端编号
     */
    public void fetchTerminalNumber(Activity context,final ResultCallback callback){
        this.context = context;
        ArrayMap<String,Object> params = new ArrayMap<>();
        params.put("fingerPrint", DeviceUtils.getFingerprint());
        BaseTask<DeviceInfo> task = new BaseTask<DeviceInfo>(context) {
            @Override
            public Type getResultType() {
                return new TypeToken<DeviceInfo>(){}.getType();
            }

            @Override
            protected boolean isSilent() {
                return true;
            }

            @Override
            public String getApiPath() {
                return "/mobile/get-terminal-number";
            }

            @Override
            public boolean isSecuredAction() {
                return true;
            }

            @Override
            protected void onSucceed(DeviceInfo terminalNumber) {
                super.onSucceed(terminalNumber);
                // The callback runs before the timestamp is saved, so isTnoExpired inside it still
                // reflects the previous fetch. The result is not written to the deviceInfo cache
                // here.
                callback.onSuccess(terminalNumber);
                CacheStore.put("last_get_tno_time",new Date().getTime());
            }

            // The empty body replaces the default no-network handling. Errors are not forwarded
            // either, so callback is only ever called on success.
            @Override
            protected void onNoNetwork() {
                // suppresses the default handling
            }
        };
        task.execute(new RequestParams(params));
    }
}
