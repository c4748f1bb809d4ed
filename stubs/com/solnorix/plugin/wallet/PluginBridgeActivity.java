// Stand-in for the wallet plug-in's entry page (com.solnorix.phantom.plugin.wallet, a billing service): takes
// START_PAYMENT, hands a POS pay code to the ETC plug-in ("hcb.wallet.pos.fi") when only POS pay is allowed, and answers
// UNPAID; only a test's own setNextPaid(true) makes the next answer paid.
package com.solnorix.plugin.wallet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

public class PluginBridgeActivity extends Activity {

    private static boolean nextPaid;
    private static int payCodes;

    private BroadcastReceiver posPayReceiver;

    /** Test-only hook: the next payment answers paid. Nothing else sets it. */
    public static void setNextPaid(boolean paid) {
        nextPaid = paid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle param = getIntent().getBundleExtra("param");
        if (!"START_PAYMENT".equals(getIntent().getStringExtra("start_mode")) || param == null) {
            answer(false, null);
            return;
        }
        final String voucherId = param.getString("voucherId");
        Bundle extras = param.getBundle("extras");
        if (extras == null || !extras.getBoolean("onlyPospay")) {
            answer(true, voucherId);
            return;
        }
        // POS pay: the plug-in registers the pay code with its server, then lets the payment go on (or not).
        posPayReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer(intent.getBooleanExtra("gotoPay", false), voucherId);
            }
        };
        IntentFilter filter = new IntentFilter("hcb.wallet.pos.pay");
        if (Build.VERSION.SDK_INT >= 26) {
            registerReceiver(posPayReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(posPayReceiver, filter);
        }
        sendBroadcast(new Intent("hcb.wallet.pos.fi").putExtra("orderNo", voucherId)
                .putExtra("fiNo", String.format("FI%d%04d", System.currentTimeMillis(), ++payCodes)));
    }

    private void answer(boolean goOn, String voucherId) {
        if (isFinishing()) {
            return;
        }
        Intent result = new Intent().putExtra("origin_request_code", 1001);
        if (goOn && nextPaid) {
            nextPaid = false;
            Bundle pos = new Bundle();
            pos.putString("traceNo", String.valueOf(System.currentTimeMillis() % 1000000));
            pos.putString("cardNo", "6222********0001");
            pos.putString("payType", "POS");
            result.putExtra("pos", pos);
            result.putExtra("voucherId", voucherId);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED, result);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (posPayReceiver != null) {
            unregisterReceiver(posPayReceiver);
        }
    }
}
