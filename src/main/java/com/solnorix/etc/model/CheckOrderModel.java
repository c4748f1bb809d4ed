/*
 * Asks the server whether an order with the same card number and amount already exists. It posts
 * cardNo and amount to /mobile/check-same-order and passes the deserialized CheckOrder to the
 * callback on success.
 */
package com.solnorix.etc.model;

import android.app.Activity;
import android.support.v4.util.ArrayMap;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.task.BaseTask;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.model.entities.CheckOrder;

import java.lang.reflect.Type;

public class CheckOrderModel extends BaseModel {

    public void checkSameOrder(Activity activity, String cardNo, String amount, final ResultCallback callback) {
        ArrayMap params = new ArrayMap();
        params.put("cardNo", cardNo);
        params.put("amount", amount);
        // No onError2 override exists here, so errors get only BaseTask's handling and
        // callback.onError is never called from this method.
        new BaseTask<CheckOrder>(activity) {
            @Override
            public String getPath() {
                return "/mobile/check-same-order";
            }

            @Override
            public Type getResultType() {
                // The TypeToken tells Gson to build a CheckOrder from the reply.
                return new TypeToken<CheckOrder>() {}.getType();
            }

            @Override
            protected void onSuccess2(CheckOrder checkOrder) {
                super.onSuccess2(checkOrder);
                callback.onSuccess(checkOrder);
            }

            @Override
            public boolean isSecure() {
                return true;
            }
        }.executeAsync(new RequestParams(params));
    }
}
