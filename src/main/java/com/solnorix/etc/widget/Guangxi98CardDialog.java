/*
 * Shows a full-screen prompt for a card whose number starts with the Guangxi network number, once
 * a server lookup of its first-order info shows it needs one. onCardNumberEntered starts the
 * lookup. Its success callback sets cardState to 1 or 2 and calls show(). The first show runs
 * onCreate, which inflates the layout and calls refreshContent to pick the text and buttons for
 * that state. Every other answer shows a toast and finishes the host activity, as the cancel and
 * close buttons do, unless preventFinish is set; activate and recharge hand off to the
 * CardActionListener.
 */
package com.solnorix.etc.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorix.etc.guangxi.QueryFirstOrderInfoTask;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.model.entities.FirstOrderInfo;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etc.utils.PluginConfigHelper;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.phantom.plugin.etcmanager.R;

import java.util.HashMap;

/**
 * @desc:广西98卡升级弹框
 */
public class Guangxi98CardDialog extends Dialog {

    private Activity activity;
    private TextView tipView;
    private Button cancelButton;
    private Button activeButton;
    private Button rechargeButton;
    private ImageView closeButton;

    private LinearLayout activeLayout;
    //卡的状态：0-未知 ,1-待升级,2-待完善
    private int cardState = 0;
    CardActionListener listener;
    /**
     * When true, the cancel and close buttons and every query outcome that would toast and finish
     * do nothing, so the host activity stays open.
     */
    public boolean preventFinish;

    /**
     * Back presses and outside touches cannot dismiss the dialog, so the user leaves it only
     * through its own buttons.
     */
    public Guangxi98CardDialog(Activity activity, CardActionListener listener) {
        super(activity, R.style.CustomGxDialog);
        this.activity = activity;
        this.listener = listener;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Display d = activity.getWindowManager().getDefaultDisplay();
        int screenWidth = d.getWidth();
        int screenHeight = d.getHeight();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The content view gets the display's full width and height, so the inflated layout is
        // sized to the whole screen.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(screenWidth, screenHeight);
        View view = inflater.inflate(R.layout.guangxi98_view, null);
        setContentView(view, params);
        tipView = view.findViewById(R.id.tv_98_tip);
        // These lookups search the content view set just above, so they must stay after
        // setContentView.
        activeLayout = findViewById(R.id.ll_active);
        cancelButton = findViewById(R.id.btn_98_cancel);
        activeButton = findViewById(R.id.btn_98_active);
        rechargeButton = findViewById(R.id.btn_98_recharge);
        closeButton = findViewById(R.id.img_98_close);
        bindClickListeners();
        // onCreate runs only on the first show(), so the text set here follows cardState at that
        // moment; if the state changes after the dialog has been created, refreshContent must be
        // called again.
        refreshContent();
    }

    /**
     * Applies cardState to the views. State 1 shows the upgrade text and the recharge and close
     * buttons, and hides the active row. State 2 shows the activate text and the active row, and
     * hides recharge and close. State 0 leaves the views as they are. The null checks let it run
     * before onCreate has found the views; it then does nothing.
     */
    public void refreshContent() {
        if (cardState == 1) {//待升级状态
            if (tipView != null) {
                //文案从配置获取，没有时用默认值
                String msg = PluginConfigHelper.getConfig("etc_guangxi_98_content");
                if (TextUtils.isEmpty(msg)) {
                    tipView.setText(getContext().getResources().getString(R.string.upgrade_98_card_content));
                } else {
                    tipView.setText(msg);
                }
            }
            if (activeLayout != null) {
                activeLayout.setVisibility(View.GONE);
            }
            if (rechargeButton != null) {
                rechargeButton.setVisibility(View.VISIBLE);
            }
            if (closeButton != null) {
                closeButton.setVisibility(View.VISIBLE);
            }
        } else if (cardState == 2) {//待完善状态
            if (tipView != null) {
                //文案从配置获取，没有时用默认值
                String msg = EtcUtils.getConfig("etc_guangxi_98_active");
                if (TextUtils.isEmpty(msg)) {
                    tipView.setText(getContext().getResources().getString(R.string.upgrade_98_card_active));
                } else {
                    tipView.setText(msg);
                }
            }
            if (activeLayout != null) {
                activeLayout.setVisibility(View.VISIBLE);
            }
            if (rechargeButton != null) {
                rechargeButton.setVisibility(View.GONE);
            }
            if (closeButton != null) {
                closeButton.setVisibility(View.GONE);
            }
        }
    }

    private void bindClickListeners() {
        // One handler serves all four buttons: it dismisses first, then branches on the clicked
        // view's id, so every button closes the dialog before its action runs.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSafely();
                switch (v.getId()) {
                    case R.id.btn_98_cancel:
                    case R.id.img_98_close:
                        // Cancel and close end the flow by finishing the host activity; this is
                        // skipped when preventFinish is set or the activity is already finishing.
                        if (!preventFinish && activity != null && !activity.isFinishing()) {
                            activity.finish();
                        }
                        break;
                    case R.id.btn_98_active:
                        // The listener given to the constructor is called without a null check, so
                        // it must be non-null for these two buttons.
                        Guangxi98CardDialog.this.listener.onActivate();
                        break;
                    case R.id.btn_98_recharge:
                        Guangxi98CardDialog.this.listener.onRecharge();
                        break;
                }

            }
        };

        if (cancelButton != null) {
            cancelButton.setOnClickListener(listener);
        }
        if (activeButton != null) {
            activeButton.setOnClickListener(listener);
        }
        if (rechargeButton != null) {
            rechargeButton.setOnClickListener(listener);
        }
        if (closeButton != null) {
            closeButton.setOnClickListener(listener);
        }
    }

    /**
     * Sends cardNo through QueryFirstOrderInfoTask asynchronously and settles the outcome in
     * onSuccess2 by comparing flags with the exact strings "true" and "false". A null response
     * does nothing, and a flag holding any other value takes that level's else branch.
     */
    private void queryFirstOrder(String cardNo) {
        final HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("cardNo", cardNo);
        QueryFirstOrderInfoTask getTask = new QueryFirstOrderInfoTask(activity) {
            @Override
            protected void onSuccess2(final FirstOrderInfo firstOrderInfo) {
                super.onSuccess2(firstOrderInfo);
                if (firstOrderInfo != null) {
                    // Only an isHcbCard of exactly "true" counts as this network's card; null or
                    // any other value gets the other-bank message.
                    if ("true".equals(firstOrderInfo.isHcbCard)) {//广西etc卡
                        // Only a gxChangeSuccess of exactly "false" means not yet upgraded;
                        // anything else, null included, gets the already-activated message.
                        if ("false".equals(firstOrderInfo.gxChangeSuccess)) {
                            // 如果haveFirst等于true，那么就是待完善，如果等于false就是待升级
                            if ("false".equals(firstOrderInfo.haveFirst)) {//待升级
                                Guangxi98CardDialog.this.cardState = 1;
                                Guangxi98CardDialog.this.show();
                            } else {
                                //首充金额不低于5000时为待完善状态，否则提示金额不足
                                if (firstOrderInfo.firstOrder != null
                                        && firstOrderInfo.firstOrder.firstDepositAmount != null) {
                                    // Worked example: a firstDepositAmount of "6000" parses to
                                    // 6000, meets the 5000 threshold and gives state 2. "4999"
                                    // gets the insufficient-amount toast, as does a missing
                                    // firstOrder or amount.
                                    if (EtcUtils.parseIntSafe(firstOrderInfo.firstOrder.firstDepositAmount) >= 5000) {
                                        Guangxi98CardDialog.this.cardState = 2;
                                        Guangxi98CardDialog.this.show();
                                    } else {
                                        if (!Guangxi98CardDialog.this.preventFinish) {
                                            // The toast and the finish are skipped together when
                                            // preventFinish is set, leaving the dialog hidden and
                                            // the activity open.
                                            Toast.makeText(Guangxi98CardDialog.this.getContext(), Guangxi98CardDialog.this.getContext().getString(R.string.guangxi_money_no_marge_5000), Toast.LENGTH_LONG).show();
                                            if (Guangxi98CardDialog.this.activity != null && !Guangxi98CardDialog.this.activity.isFinishing()) {
                                                Guangxi98CardDialog.this.activity.finish();
                                            }
                                        }
                                    }
                                } else {
                                    if (!Guangxi98CardDialog.this.preventFinish) {
                                        Toast.makeText(Guangxi98CardDialog.this.getContext(), Guangxi98CardDialog.this.getContext().getString(R.string.guangxi_money_no_marge_5000), Toast.LENGTH_LONG).show();
                                        if (Guangxi98CardDialog.this.activity != null && !Guangxi98CardDialog.this.activity.isFinishing()) {
                                            Guangxi98CardDialog.this.activity.finish();
                                        }
                                    }
                                }
                            }
                        } else {
                            //已升级成功的直接提示已联网激活
                            if (!Guangxi98CardDialog.this.preventFinish) {
                                Toast.makeText(Guangxi98CardDialog.this.getContext(), Guangxi98CardDialog.this.getContext().getString(R.string.guangxi_has_activation), Toast.LENGTH_LONG).show();
                                if (Guangxi98CardDialog.this.activity != null && !Guangxi98CardDialog.this.activity.isFinishing()) {
                                    Guangxi98CardDialog.this.activity.finish();
                                }
                            }
                        }
                    } else {//其他行卡
                        if (!Guangxi98CardDialog.this.preventFinish) {
                            Toast.makeText(Guangxi98CardDialog.this.getContext(), Guangxi98CardDialog.this.getContext().getString(R.string.guangxi_open_not_etc), Toast.LENGTH_LONG).show();
                            if (Guangxi98CardDialog.this.activity != null && !Guangxi98CardDialog.this.activity.isFinishing()) {
                                Guangxi98CardDialog.this.activity.finish();
                            }
                        }
                    }
                }
            }

            @Override
            protected void onFinished() {
                super.onFinished();
            }
        };
        getTask.executeAsync(new RequestParams(paramMap));
    }

    /**
     * Runs the query unless the config "etc_gx_98_order_info" is exactly "false", and only for
     * numbers that start with the GUANG_XI channel's network number. cardNumber must be non-null
     * whenever that flag is not "false", because startsWith is called on it.
     */
    public void onCardNumberEntered(String cardNumber) {
        if (!"false".equals(EtcUtils.getConfig("etc_gx_98_order_info"))
                && cardNumber.startsWith(CardHandleClient.EtcChannel.GUANG_XI.getNetNo())) {
            queryFirstOrder(cardNumber);
        }
    }

    /**
     * Callbacks for the activate and recharge buttons; each runs after the dialog has been
     * dismissed.
     */
    public interface CardActionListener {
        void onActivate();

        void onRecharge();
    }

    /**
     * Dismisses only while the host activity is still alive. Any exception from dismiss is printed
     * rather than thrown, so a click that arrives during teardown does not crash.
     */
    private void dismissSafely() {
        try {
            if (activity != null && !activity.isFinishing()) {
                dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
