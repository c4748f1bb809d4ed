/*
 * Starts a payment in the wallet plugin. startPayment reads the session through HostServiceClient
 * on UserService mode 1, then checks the envelope status, the non-empty data and the parsed model,
 * throwing at the first failure. It then packs session, order and extras values into a Bundle and
 * hands it to goToWallet. goToWallet installs the wallet plugin asynchronously and, on success,
 * opens its bridge activity for a result. Problems after this point appear as a Toast or a log
 * line instead of an exception, and INSTANCE is the one shared object.
 */
package com.solnorix.plugin.admin.commons.osgi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.solnorix.json.JsonUtils;
import com.solnorix.host.HostService;
import com.solnorix.host.client.plugin.PluginManager;
import com.solnorix.plugincommons.auth.ResultSessionModel;
import com.solnorix.utils.Logger;

import java.net.URLDecoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public enum WalletServiceManager {
    INSTANCE;
    public static final String TAG = WalletServiceManager.class.getSimpleName();
    /** wallet plugin package name and bridge activity name */
    private static final String WALLET_PACKAGE_NAME = "com.solnorix.phantom.plugin.wallet";
    public static final String PLUGIN_BRIDGE_ACTIVITY_CLASS_NAME =
            "com.solnorix.plugin.wallet.PluginBridgeActivity";
    /**
     * The bridge result arrives in the launching activity's onActivityResult under this request
     * code.
     */
    public static final int PLUGIN_BRIDGE_ACTIVITY_REQUEST_CODE = 10000;

    public static final String EXTRA_ORIGIN_REQUEST_CODE = "origin_request_code";
    private static final String EXTRA_START_MODE = "start_mode";
    private static final String EXTRA_PARAM = "param";
    private static final String EXTRA_TK = "tk";
    private static final String KEY_HOST_SID = "sid";
    private static final String KEY_HOST_ST = "st";
    private static final String KEY_VOUCHERID = "voucherId";
    private static final String KEY_MONEY = "money";
    private static final String KEY_PAYEE = "payee";
    private static final String KEY_SOURCE = "source";
    private static final String KEY_SUPPORT_CREDIT_PAY = "supportCreditPay";
    private static final String KEY_EXTRAS = "extras";
    private static final String EXTRAS_KEY_PAYMENT_SCENE = "paymentScene";
    private static final String EXTRAS_KEY_PRODUCT_PRICE_JSON = "productPriceJson";
    private static final String EXTRAS_KEY_COUPON_JSON = "couponJson";
    /** 钱包支付的起始位置 */
    private static final String START_WALLET_MAIN = "START_WALLET_MAIN";
    private static final String START_PAYMENT = "START_PAYMENT";
    private static final String START_PAYMENT_HISTORY = "START_PAYMENT_HISTORY";
    private static final String SOURCE = "200005449998";
    private static final boolean SUPPORT_CREDIT_PAY = false;
    public static final int PAYMENT_REQUEST_CODE = 1001;
    public static final String BUSINESS_TYPE = "businessType";
    private static final int USE_SCENE = 10;

    public void startPayment(Activity activity, String voucherId, String money, String payee,
                             List<Pair<Long, Double>> productPriceList, String source,
                             String businessType) throws Exception {
        String sessionStr = HostServiceClient.getInstance().callHostService(
                "UserService", 1, "");
        final JSONObject jsonObject = new JSONObject(sessionStr);
        // When the host is unreachable, the fallback envelope has status -1, so unless that equals
        // OK the call throws with msg "RemoteException". A reply that is not valid JSON throws
        // JSONException at the line above.
        if (jsonObject.getInt("status") != HostService.Response.OK.status) {
            throw new Exception(jsonObject.getString("msg"));
        }
        final String data = jsonObject.getString("data");
        if (TextUtils.isEmpty(data)) {
            throw new Exception("data is empty");
        }
        final ResultSessionModel resultSessionModel = JsonUtils.getInstance()
                .fromJson(data, ResultSessionModel.class);
        if (resultSessionModel == null) {
            throw new Exception("convert to session object error");
        }

        final Bundle bundle = new Bundle();
        bundle.putLong(KEY_HOST_SID, resultSessionModel.getSid());
        bundle.putString(KEY_HOST_ST, resultSessionModel.getSt());
        bundle.putString(KEY_VOUCHERID, voucherId);
        bundle.putString(KEY_MONEY, money);
        bundle.putString(BUSINESS_TYPE, businessType);
        // An empty or null payee is replaced with "1_1" before it is stored.
        if (TextUtils.isEmpty(payee)) {
            payee = "1_1";
        }
        bundle.putString(KEY_PAYEE, payee);
        bundle.putString(KEY_SOURCE, source);
        bundle.putBoolean(KEY_SUPPORT_CREDIT_PAY, SUPPORT_CREDIT_PAY);
        Bundle extrasBundle = new Bundle();
        // The scene value 10 is always put, even when no product prices are given.
        extrasBundle.putInt(EXTRAS_KEY_PAYMENT_SCENE, USE_SCENE);
        // Product prices are added only for a non-empty list. For example, [(7, 2.5)] becomes
        // [{"pid":7,"fee":2.5}] under productPriceJson.
        if (productPriceList != null && !productPriceList.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (Pair<Long, Double> entry : productPriceList) {
                JSONObject object = new JSONObject();
                object.put("pid", entry.first);
                object.put("fee", entry.second);
                jsonArray.put(object);
            }
            extrasBundle.putString(EXTRAS_KEY_PRODUCT_PRICE_JSON, jsonArray.toString());
        }
        bundle.putBundle(KEY_EXTRAS, extrasBundle);
        // The session's tk is passed separately from the bundle and becomes its own intent extra
        // in goToWallet.
        goToWallet(activity, resultSessionModel.getTk(), START_PAYMENT, bundle);
    }

    /**
     * 跳转到钱包
     *
     * @param startMode 启动模式
     */
    private void goToWallet(final Activity activity, final String tk, final String startMode,
                            final Bundle param) {
        // This returns immediately. The launch happens later in the callback, so startPayment
        // returning normally does not mean the wallet opened.
        PluginManager.installAsync(WALLET_PACKAGE_NAME, new PluginManager.InstallCallback() {

            @Override
            public void onSuccess() {
                // With an empty tk, a Toast is shown and nothing is launched.
                if (!TextUtils.isEmpty(tk)) {
                    Intent intent = new Intent();
                    intent.setClassName(WALLET_PACKAGE_NAME,
                            PLUGIN_BRIDGE_ACTIVITY_CLASS_NAME);
                    try {
                        // tk is URL-decoded as UTF-8 first, so "a%2Bb" becomes "a+b" and a literal
                        // "+" becomes a space.
                        intent.putExtra(EXTRA_TK, URLDecoder.decode(tk, "utf-8"));
                        intent.putExtra(EXTRA_START_MODE, startMode);
                        intent.putExtra(EXTRA_PARAM, param);
                        activity.startActivityForResult(intent,
                                PLUGIN_BRIDGE_ACTIVITY_REQUEST_CODE);
                    } catch (Exception e) {
                        // Catches both decode errors and launch errors, such as a missing bridge
                        // activity, and reports them to the user with a short Toast.
                        e.printStackTrace();
                        Toast.makeText(activity, "Error: " + e.toString(), Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    Toast.makeText(activity, "Error: tk is empty", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(String pluginId, int errorCode, String errorMsg) {
                // An install failure is only logged, and the caller of startPayment is not told
                // about it.
                Logger.debug(TAG, "installWalletPlugin failure: " + errorCode + ", " + errorMsg);
            }
        });
    }
}
