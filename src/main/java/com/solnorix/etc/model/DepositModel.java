/*
 * Two independent calls share this model. queryDeposits wraps the caller's map as request
 * parameters and hands the resulting ChargeRecord list or error to the callback.
 * notifyDepositResult adds the charge record JSON to the caller's map and fires a deposit-success
 * request with no callback.
 */
package com.solnorix.etc.model;

import android.app.Activity;
import android.support.v4.util.ArrayMap;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.task.BaseTask;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.model.entities.ChargeRecord;
import com.solnorix.etc.vfj.CardHandleClient;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Model for the user's charge records: fetching them and reporting a deposit to the server.
 */
public class DepositModel extends BaseModel {

    public void queryDeposits(Activity activity, ArrayMap map, final ResultCallback<List<ChargeRecord>> callback) {

        // The caller's map is passed directly into RequestParams without adding any fields.
        RequestParams requestParams = new RequestParams(map);
        new BaseTask<List<ChargeRecord>>(activity) {
            @Override
            public String getPath() {
                return "/mobile/query-deposits";
            }

            @Override
            public Type getResultType() {
                return new TypeToken<List<ChargeRecord>>() {}.getType();
            }

            @Override
            protected boolean shouldShowProgress() {
                // Returns false, so this query runs without a progress indicator.
                return false;
            }

            @Override
            protected void onSuccess2(List<ChargeRecord> records) {
                // The base success handling runs before the records reach the caller.
                super.onSuccess2(records);
                callback.onSuccess(records);
            }

            @Override
            protected void onError2(ErrorCode errorCode) {
                super.onError2(errorCode);
                callback.onError(errorCode);
            }

            @Override
            public boolean isSecure() {
                return true;
            }

        }.executeAsync(requestParams);
    }

    public void notifyDepositResult(Activity context,final ArrayMap<String,Object> params){
        // The caller's own map is changed: depositHistory is added to it, and an existing entry is
        // replaced.
        params.put("depositHistory", CardHandleClient.getChargeRecordJson());

        // This task is configured through isSilent, getApiPath and isSecuredAction and started
        // with execute. That differs from the getPath, isSecure and executeAsync pattern in
        // queryDeposits.
        BaseTask<Void> task = new BaseTask<Void>(context) {

            @Override
            protected boolean isSilent() {
                return false;
            }

            @Override
            public String getApiPath() {
                return "/mobile/deposit-success";
            }

            @Override
            public boolean isSecuredAction() {
                return true;
            }
        };
        task.execute(new RequestParams(params));
    }
}
