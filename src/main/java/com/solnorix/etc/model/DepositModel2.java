package com.solnorix.etc.model;

import android.app.Activity;
import android.support.v4.util.ArrayMap;

import com.solnorix.etc.http.task.BaseTask;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.vfj.CardHandleClient;

public class DepositModel2 extends BaseModel{
    public void notifyDepositSuccess(Activity context,final ArrayMap<String,Object> params){
        // Writes depositHistory into the caller's map before sending. No result or error is passed
        // back to the caller.
        params.put("depositHistory", CardHandleClient.getChargeRecordJson());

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
