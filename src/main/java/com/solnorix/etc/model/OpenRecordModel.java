/*
 * Looks up the opening record for a card number on the server. The parsed OpenCardRecord or the
 * ErrorCode is passed on to the caller's ResultCallback.
 */
package com.solnorix.etc.model;

import android.app.Activity;
import android.support.v4.util.ArrayMap;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.task.BaseTask;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.model.entities.OpenCardRecord;

import java.lang.reflect.Type;

public class OpenRecordModel extends BaseModel{
    public void queryOpenRecord(Activity context,final String cardNo, final ResultCallback<OpenCardRecord> callback){
        ArrayMap<String,Object> params = new ArrayMap<>();
        // cardNo is the only parameter sent.
        params.put("cardNo",cardNo);
        BaseTask<OpenCardRecord> task = new BaseTask<OpenCardRecord>(context) {


            @Override
            protected void onSucceed(OpenCardRecord result) {
                super.onSucceed(result);
                // Runs after BaseTask's own success handling, in the same order as the error path
                // below.
                callback.onSuccess(result);
            }

            @Override
            protected void onError(ErrorCode errorCode) {
                super.onError(errorCode);
                callback.onError(errorCode);
            }

            @Override
            public String getApiPath() {
                return "/mobile/query-open-record";
            }

            @Override
            public Type getResultType() {
                // The Gson TypeToken supplies the result type that the response is parsed into.
                return new TypeToken<OpenCardRecord>(){}.getType();
            }

            @Override
            public boolean isSecuredAction() {
                return true;
            }
        };
        task.execute(new RequestParams(params));
    }
}
