/*
 * Handles the wallet POS broadcast that carries an order number and a payment identify code. It
 * posts both to the secure submit-ficode endpoint and answers with a pay broadcast whose gotoPay
 * extra says whether to continue. Failures and errors route to onFinished, which counts attempts
 * in the shared retryCount and resubmits the same intent until the third failed attempt, then
 * broadcasts gotoPay false.
 */
package com.solnorix.etc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import com.solnorix.etc.http.task.BaseTask;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.http.task.TaskResult;

/**
 * 钱包支付回调
 */
public class PosPayReceiver extends BroadcastReceiver {

    /**
     * Shared by every retry of one incoming broadcast; reset to zero when a new broadcast arrives
     * and after a success.
     */
    private int retryCount = 0; //累计失败次数，满三次停止重试

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("hcb.wallet.pos.fi".equals(action)) {
            retryCount = 0;
            submitFiCode(context, intent);
        }
    }

    private void submitFiCode(final Context context, final Intent intent) {
        Bundle b = intent.getExtras();
        String orderNo = b.getString("orderNo");
        String fiNo = b.getString("fiNo");
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("orderNo", orderNo);
        // The server receives the broadcast's fiNo under the key payIdentifyCode.
        params.put("payIdentifyCode", fiNo);
        new BaseTask<Void>(null) {

            @Override
            public String getPath() {
                return "/mobile/submit-ficode";
            }

            @Override
            public boolean isSecure() {
                return true;
            }

            @Override
            protected void onSuccess2(Void result) {
                super.onSuccess2(result);
                Intent intent = new Intent();
                intent.setAction("hcb.wallet.pos.pay");
                intent.putExtra("gotoPay",true);
                context.sendBroadcast(intent);
                retryCount = 0;
            }

            @Override
            protected void onFailure2(TaskResult.Status status) {
                onFinished();
            }

            @Override
            protected void onError2(ErrorCode errorCode) {
                onFinished();
            }

            @Override
            protected void onFinished() {
                super.onFinished();
                retryCount++;
                if (retryCount == 3){
                    Intent intent = new Intent();
                    intent.setAction("hcb.wallet.pos.pay");
                    intent.putExtra("gotoPay",false);
                    context.sendBroadcast(intent);
                }else {
                    submitFiCode(context, intent);
                }
            }
        }.executeAsync(new RequestParams(params));
    }
}
