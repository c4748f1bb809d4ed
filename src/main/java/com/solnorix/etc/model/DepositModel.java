package com.solnorix.etc.model;

import android.app.Activity;
import android.support.v4.util.ArrayMap;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.task.BaseTask;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.model.entities.ChargeRecord;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Model for fetching the user's charge records.
 */
public class DepositModel extends BaseModel {

    /**
     * The map is passed through unchanged as the request params. The request runs without a
     * progress indicator. Both outcomes reach the callback only after BaseTask's own handling has
     * run.
     */
    public void queryDeposits(Activity activity, ArrayMap map, final ResultCallback<List<ChargeRecord>> callback) {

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
                return false;
            }

            @Override
            protected void onSuccess2(List<ChargeRecord> records) {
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
}
