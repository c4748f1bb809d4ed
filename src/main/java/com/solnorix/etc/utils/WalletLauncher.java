/*
 * Opens the wallet plugin to pay for a voucher. The short startPayment rejects a tap within 2
 * seconds of the last accepted one, reads sid, st and tk from the host session and forwards them
 * to the long form, which packs the payment fields into a Bundle. launchWalletPlugin shows a
 * non-cancelable progress dialog, asks PluginManager to install the wallet plugin asynchronously,
 * and on success starts the plugin activity for a result with the decoded tk. The success and
 * failure callbacks each close the dialog and record a wallet_launch tracking event. The caller's
 * activity receives the result under WalletServiceManager.PLUGIN_BRIDGE_ACTIVITY_REQUEST_CODE.
 */
package com.solnorix.etc.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorix.track.BusinessTracker;
import com.solnorix.host.client.plugin.PluginManager;
import com.solnorix.host.client.umeng.UmengOnlineConfigManager;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugin.admin.commons.osgi.HostServiceClient;
import com.solnorix.plugin.admin.commons.osgi.WalletServiceManager;
import com.solnorix.plugincommons.auth.ResultSessionModel;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 钱包插件启动类
 *
 */
public class WalletLauncher {

    /**
     * Time of the last accepted payment tap; read and written only inside the synchronized
     * isPayClickTooFrequent.
     */
    private static long lastPayClickTime;

    public static void startPayment(Activity activity,
                                    String voucherId,
                                    String money,
                                    String payee,
                                    String source,
                                    String businessType,
                                    boolean supportCreditPay,
                                    Bundle extras) {

        // A throttled tap only shows a toast, and only when the activity is non-null. Otherwise
        // the host session must be non-null, because its fields are read without a check.
        if (isPayClickTooFrequent()) {
            if (activity != null) {
                Toast.makeText(activity, "支付操作太频繁，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        } else {
            ResultSessionModel resultSessionModel = getSessionModel();
            startPayment(activity, resultSessionModel.getSid(), resultSessionModel.getSt(), resultSessionModel.getTk(),
                    voucherId, money, payee, source, businessType, supportCreditPay, extras
            );
        }
    }

    public static void startPayment(Activity activity,
                                    long sid,
                                    String sToken,
                                    String tk,
                                    String voucherId,
                                    String money,
                                    String payee,
                                    String source,
                                    String businessType,
                                    boolean supportCreditPay,
                                    Bundle extras) {

        // tk is not put in this Bundle; it is passed on separately and added to the Intent after
        // URL decoding. The caller's extras bundle is nested under "extras".
        Bundle param = new Bundle();
        param.putLong("sid", sid);
        param.putString("st", sToken);
        param.putString("voucherId", voucherId);
        param.putString("money", money);
        param.putString("payee", payee);
        param.putString("source", source);
        param.putString("businessType", businessType);
        param.putBoolean("supportCreditPay", supportCreditPay);

        param.putBundle("extras", extras);

        // Always passes an empty payParams, so this path opens PluginBridgeActivity with the
        // "param" bundle.
        launchWalletPlugin(activity, tk, "START_PAYMENT", param, "");
    }

    private static void launchWalletPlugin(final Activity activity, final String tk,
                                          final String mode, final Bundle param, final String payParams) {
        final BusinessTracker tracker = BusinessTracker.getInstance();

        final Dialog progressDialog = showProgressDialog(activity);
        // The boolean result decides below whether the dialog is closed at once; each callback
        // also closes it itself.
        boolean isInstalling = PluginManager.installAsync("com.solnorix.phantom.plugin.wallet", new PluginManager.InstallCallback() {
            @Override public void onSuccess() {
                dismissDialog(progressDialog);
                // Checked only after the install finishes; an empty token launches nothing and is
                // tracked as error_tk.
                if (TextUtils.isEmpty(tk)) {// tk 为空
                    Toast.makeText(activity, "错误：token 为空", Toast.LENGTH_SHORT).show();
                    tracker.track("wallet_launch", "error_tk");
                    return;
                }

                Intent intent = new Intent();
                try {
                    // URLDecoder turns %XX escapes and '+' into plain characters, so "a%2Bb"
                    // becomes "a+b"; a malformed escape throws, and the catch below tracks it as
                    // error_activity.
                    intent.putExtra("tk", URLDecoder.decode(tk, "utf-8"));
                    intent.putExtra("start_mode", mode);
                    // Empty payParams opens the bridge activity with the param Bundle; non-empty
                    // payParams opens the cashier console with the raw payParams string instead.
                    if (TextUtils.isEmpty(payParams)) {
                        intent.setClassName("com.solnorix.phantom.plugin.wallet",
                                "com.solnorix.plugin.wallet.PluginBridgeActivity");
                        intent.putExtra("param", param);
                    } else {
                        intent.setClassName("com.solnorix.phantom.plugin.wallet",
                                "com.solnorix.plugin.wallet.activity.payment.CashierConsoleActivity");
                        intent.putExtra("pay_params", payParams);
                    }

                    // The request code lets the caller's onActivityResult recognise the wallet's
                    // reply.
                    activity.startActivityForResult(intent, WalletServiceManager.PLUGIN_BRIDGE_ACTIVITY_REQUEST_CODE);
                    tracker.track("wallet_launch", "ok");
                } catch (Exception e) {
                    e.printStackTrace();
                    tracker.trackWithExtra("wallet_launch", "error_activity",
                            "Exception",
                            e.toString());
                }
            }

            @Override public void onFailure(String message, int errorCode, String httpError) {
                dismissDialog(progressDialog);
                Toast.makeText(activity, "启动钱包失败", Toast.LENGTH_SHORT).show();
                // Only errorCode and httpError are tracked; the message argument is not recorded.
                Map<String, Object> data = new HashMap<String, Object>(3);
                data.put("code", errorCode);
                data.put("message", httpError);
                tracker.trackWithData("wallet_launch", "error_install", data);
            }
        });

        // A false result dismisses the dialog at once; if a callback later dismisses it as well,
        // dismissDialog returns early because the dialog is no longer showing.
        if (!isInstalling) {
            dismissDialog(progressDialog);
        }
    }

    /**
     * Returns null when the activity is null or finishing, so callers must accept a null dialog,
     * as dismissDialog does. Back presses and taps outside cannot cancel the dialog, so closing it
     * is left to dismissDialog.
     */
    public static Dialog showProgressDialog(Activity ctx) {
        Dialog progressDialog = null;
        if (ctx != null && !ctx.isFinishing()) {
            progressDialog = new Dialog(ctx, R.style.progress_dialog);
            View contentView = LayoutInflater.from(ctx).inflate(R.layout.custom_progress_dialog, null);
            TextView message = (TextView) contentView.findViewById(R.id.message);
            message.setText("加载中...");
            progressDialog.setContentView(contentView);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            // The transparent window background leaves only the inflated layout visible.
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            try {
                // A failure to show is swallowed, and the unshown dialog is still returned.
                progressDialog.show();
            } catch (Exception e) {
                // ignore
            }
        }

        return progressDialog;
    }

    /**
     * Skips a null or hidden dialog and swallows errors from dismissal, so it can be called more
     * than once on the same dialog.
     */
    public static void dismissDialog(Dialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }

        try {
            dialog.dismiss();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Throttling applies only while the online parameter etc_into_wallet_limit is exactly "true",
     * which is its default; any other value disables it without touching the timestamp. Only
     * accepted taps update lastPayClickTime, so taps at 0, 1500 and 2100 ms give false, true,
     * false.
     */
    private static synchronized boolean isPayClickTooFrequent() {
        String limit = UmengOnlineConfigManager.getParamValue("etc_into_wallet_limit", "true");
        if ("true".equals(limit)) {  /**前后点击间隔 2 秒 */
            long curClickTime = System.currentTimeMillis();
            if (Math.abs(curClickTime - lastPayClickTime) < 2000) {
                return true;
            } else {
                lastPayClickTime = curClickTime;
            }
        }
        return false;
    }

    /**
     * Asks the host for the session on every call; nothing is cached here.
     */
    public static ResultSessionModel getSessionModel(){
        return HostServiceClient.getInstance().getSession();
    }
}
