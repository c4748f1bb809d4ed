/*
 * Runs the pay-first deposit check. It adds location, deposit channel and app name to the caller's
 * params, posts them to /mobile/pay-first-check-deposit and returns the resulting TradeOrder to
 * the callback. Only the existing-order error is handed to the callback; every other error gets
 * the base handling alone.
 */
package com.solnorix.etc.model;

import android.app.Activity;
import android.support.v4.util.ArrayMap;

import com.google.gson.reflect.TypeToken;
import com.storage.cache.CacheStore;
import com.solnorix.etc.http.task.BaseTask;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.model.entities.TradeOrder;
import com.solnorix.etc.utils.LocationHelper;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugincommons.location.ResultLatLonModel;

import java.lang.reflect.Type;

public class PayFirstCheckModel extends BaseModel {

    public void checkDeposit(final Activity activity, final ArrayMap<String, Object> params, final ResultCallback callback) {
        ResultLatLonModel latLonModel = LocationHelper.getLocation();

        if (latLonModel != null) {
            // The caller's map is changed in place, and location is written as "lon,lat"; for
            // example, lon 113.2 and lat 23.1 give "113.2,23.1". Without a location, neither
            // location nor depositAddress is added.
            params.put("location", String.valueOf(latLonModel.getLon()).concat(",").concat(String.valueOf(latLonModel.getLat())));
            params.put("depositAddress", latLonModel.formattedAddress);
        }

        // The cached ReaderType is put as-is, even when it is null.
        params.put("depositChannel", CacheStore.getObject("ReaderType"));
        Object appName = CacheStore.getObject("OwnerApp");
        if (appName == null) {
            // Falls back to the app_name resource when no OwnerApp is cached.
            appName = activity.getString(R.string.app_name);
        }

        params.put("depositApp", appName);

        new BaseTask<TradeOrder>(activity) {

            @Override
            public Type getResultType() {
                return new TypeToken<TradeOrder>() {
                }.getType();
            }

            @Override
            public String getPath() {
                return "/mobile/pay-first-check-deposit";
            }

            @Override
            protected void onSuccess2(TradeOrder tradeOrder) {
                super.onSuccess2(tradeOrder);
                callback.onSuccess(tradeOrder);
            }

            @Override
            protected void onError2(ErrorCode err) {
                // For EXISTS_ORDER, matched by code, the error goes to the callback and the base
                // handling is skipped. Any other code runs only super.onError2, and the callback
                // never hears of it.
                if (err.getCode().equals(com.solnorix.etc.constanct.ErrorCode.EXISTS_ORDER.getCode())) {
                    callback.onError(err);
                } else {
                    super.onError2(err);
                }
            }

            @Override
            protected String getWaitingMessage() {
                // Shows the charge-checking text while the request is in progress.
                return activity.getString(R.string.charge_checking);
            }

            @Override
            public boolean isSecure() {
                return true;
            }
        }.executeAsync(new RequestParams(params));
    }
}
