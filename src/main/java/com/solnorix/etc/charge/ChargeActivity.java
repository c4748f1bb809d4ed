/*
 * Runs one card top-up: it shows the cached card, takes an amount, gets the shop to pay it, then
 * writes the same amount onto the card. Submitting asks the server about an order for this card
 * and amount. That leads to a new deposit check, to paying an existing unpaid order, or straight
 * to writing when the order is already paid. Wallet and tip-screen results return through
 * onActivityResult and lead to readCardAndApply, then readCardForWrite, then writeCard. writeCard
 * calls loadCard, and the card client answers through onData or onFailure, which end in showResult
 * or showChargeFailed. The balance, tradeOrder, amountText, cardNo and posPaid fields carry the
 * state between these asynchronous steps, and initData must have set this activity as the client's
 * callback before loadCard runs.
 */
package com.solnorix.etc.charge;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.storage.cache.CacheStore;
import com.elvelin.gz.hcb.UserCard;
import com.elvelin.utils.ApduException;
import com.elvelin.utils.VFJException;
import com.synevik.gpc.TdwGenPClient2;
import com.synevik.util.ByteUtils;
import com.solnorix.admin.commons.listener.OnSingleClickListener;
import com.solnorix.async.TaskExecutor;
import com.solnorix.common.dialog.AlertDialogBuilder;
import com.solnorix.common.wiget.FlatButton;
import com.solnorix.common.wiget.HorizontalFlowChartView;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.http.task.BaseTask;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.GetUnionpayRateTask;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.model.ApplyWriteCardModel;
import com.solnorix.etc.model.CardStorage;
import com.solnorix.etc.model.CheckOrderModel;
import com.solnorix.etc.model.DepositModel;
import com.solnorix.etc.model.DeviceModel;
import com.solnorix.etc.model.PayFirstCheckModel;
import com.solnorix.etc.model.ResultCallback;
import com.solnorix.etc.model.TerminalNumberModel;
import com.solnorix.etc.model.entities.ApplyWriteCard;
import com.solnorix.etc.model.entities.ChargeRecord;
import com.solnorix.etc.model.entities.CheckOrder;
import com.solnorix.etc.model.entities.GxChangeLevelResult;
import com.solnorix.etc.model.entities.TradeOrder;
import com.solnorix.etc.reader.ObuReaderManager;
import com.solnorix.etc.receiver.PosPayReceiver;
import com.solnorix.etc.utils.CardReadWayHelper;
import com.solnorix.etc.utils.ChannelCardAdapter;
import com.solnorix.etc.utils.ChannelCardDataAdapter;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etc.utils.ErrorReporter;
import com.solnorix.etc.print.DeviceSupportUtils;
import com.solnorix.etc.utils.SoundPlayer;
import com.solnorix.etc.utils.TransactionRecordAdapter;
import com.solnorix.etc.utils.WalletLauncher;
import com.solnorix.etc.vfj.APDUErrorCode;
import com.solnorix.etc.vfj.CardCallback;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.etc.widget.Guangxi98CardDialog;
import com.solnorix.etcobureader.reader.DeviceModelChecker;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugin.admin.commons.osgi.WalletServiceManager;
import com.solnorix.track.BusinessTracker;
import com.solnorix.ui.toast.ToastManager;
import com.solnorix.utils.Logger;
import com.solnorix.utils.MainThread;
import com.solnorix.utils.date.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements CardCallback so that initData can register it with CardHandleClient; onData and
 * onFailure are the two callbacks that finish a load started in writeCard.
 */
public class ChargeActivity extends BaseActivity implements CardCallback {
    public static final String TAG = ChargeActivity.class.getSimpleName();

    TextView balanceView;

    TextView cardOwnerView;

    TextView plateNumberView;

    TextView cardNumberView;

    EditText moneyInput;

    HorizontalFlowChartView flowView;

    FlatButton driverButton;

    FlatButton submitButton;

    /**
     * Created only on a normal (not first) entry and only when the cached card's
     * ChannelCardAdapter could be built; it offers activation or a fixed-amount recharge.
     */
    Guangxi98CardDialog guangxi98Dialog;

    /**
     * Set in initData; the worker-thread methods call initData again when it is still null or when
     * CardHandleClient reports a changed net number, then read the card again.
     */
    private CardHandleClient cardHandleClient;
    /**
     * Holds the last record built by processData or applyCharge; writeCard passes whatever it
     * currently holds to showResult when it finds the balance already changed.
     */
    private ChargeRecord chargeRecord;
    /**
     * The order being paid and written: it comes from the deposit check, from startPayForOrder, or
     * is built in checkOrder for an order already paid. The write, deposit and cancel steps all
     * read its order number and amount.
     */
    private TradeOrder tradeOrder;
    /**
     * Created and registered at most once, by whichever of startPosPay or startPayForOrder runs
     * first, so repeated payments reuse the same receiver.
     */
    private PosPayReceiver posPayReceiver;

    /**
     * Set true as soon as handlePosResult receives a payment result and false when the wallet
     * returns a non-OK result. When it is true, startPayment skips payment and goes straight to
     * applying the write.
     */
    private boolean posPaid;
    /**
     * Fee rate from GetUnionpayRateTask. It stays 0 until that call succeeds with a parsable
     * number, and it is never loaded in POS-only mode, so the plain button text is shown there.
     */
    private float driverRate = 0;
    /**
     * Read by showReadException's retry button: when true, the retry reports a load failure
     * through onFailure(null) instead of reading the card again. readCardForWrite resets it to
     * false.
     */
    private boolean loadRetry;
    /**
     * Fee from the server's order or deposit response, kept as text; it starts at "0" so the parse
     * in startPosPay and startPayForOrder succeeds and adds nothing.
     */
    private String rate = "0";
    private boolean isFirstGuangxiCharge;

    /**
     * Card balance in fen: it is shown divided by 100.0, and amounts are multiplied by "100"
     * before being compared with it. readCardAndApply replaces it with the balance read just
     * before writing, and writeCard, processData, onFailure and showResult all measure the load
     * against that value.
     */
    private int balance = 0;
    /**
     * POS trace number from the payment result bundle, passed on as the trade bill when the write
     * is applied.
     */
    private String traceNo = "";
    private String orderNo;
    /**
     * Payment card number from the POS result bundle; it is passed as the pay account. The retry
     * paths pass it again but drop payType and traceNo.
     */
    private String cardNo = "";
    private String payIdentifyCode;
    private String payType = "";
    /**
     * Payment source from checkOrder or from the deposit check's trade order; checkSourceId blocks
     * payment while it is empty unless config allows a default.
     */
    private String sourceId = "";
    /**
     * Keeps the wallet's OK result while the remove-bank-card tip screen (request 18) is open, so
     * that onActivityResult can hand it to handlePosResult afterwards.
     */
    private Intent resultIntent;
    /**
     * True when DeviceSupportUtils supports this device. It hides the driver button, shows submit,
     * and stops the amount watcher from rewriting the button text.
     */
    private boolean isPosOnly = false;
    /**
     * Amount captured when the user submits or picks driver pay. writeCard loads this value and
     * processData checks against it, so later edits to the input do not change what is written.
     */
    private String amountText = "";
    /**
     * Turned off only when config "etc_pos_pay" is exactly "false". It then hides the submit
     * button in non-POS mode, leaving no visible pay button in this method.
     */
    private boolean driverPayEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Counts an entry to the fill-in page for the charge success-rate metric; handlePosResult
        // counts the matching success.
        BusinessTracker.getInstance().track("etc_business_track", "charge_success_rate",
                "fill_charge_page_time", 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when no payment was started, since the receiver is only created when a payment is
        // launched.
        if (posPayReceiver != null) {
            unregisterReceiver(posPayReceiver);
        }
    }

    @Override
    protected int getPageTitle() {
        return R.string.etc_charge;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_charge;
    }

    @Override
    protected void bindViews() {
        super.bindViews();

        balanceView = (TextView) findViewById(R.id.tv_balance);
        cardOwnerView = (TextView) findViewById(R.id.tv_card_owner);
        plateNumberView = (TextView) findViewById(R.id.tv_vehicle_plate_number);
        cardNumberView = (TextView) findViewById(R.id.tv_card_number);
        moneyInput = (EditText) findViewById(R.id.et_money);
        flowView = (HorizontalFlowChartView) findViewById(R.id.flow_view);
        driverButton = (FlatButton) findViewById(R.id.btn_driver);
        submitButton = (FlatButton) findViewById(R.id.btn_submit);
        // Decided before anything else so that the text watcher and the button setup below both
        // see the POS-only flag.
        if (DeviceSupportUtils.isDeviceSupported(this)) {
            isPosOnly = true;
        }

        // The card read on an earlier screen is expected in CacheStore under "UserCard". Without
        // it the card labels stay empty and channelCardAdapter stays null, which suppresses the
        // Guangxi98 dialog later.
        UserCard userCard = (UserCard) CacheStore.get("UserCard");
        ChannelCardAdapter channelCardAdapter = null;
        if (userCard != null) {
            try {
                channelCardAdapter = new ChannelCardAdapter(userCard.getF0015());
                ChannelCardDataAdapter cardDataAdapter = new ChannelCardDataAdapter(
                        userCard.getF0016());
                cardOwnerView.setText(cardDataAdapter.getHolderName());
                // Balance is held in fen; the display divides by 100.0, so 12345 becomes 123.45
                // before formatting.
                balance = userCard.getBalance();
                balanceView.setText("" + String.format("", balance / 100.0));
                plateNumberView.setText(channelCardAdapter.getPlateNumber());
                // Full card number is the hex of the net-number bytes followed by the card number.
                // checkOrder reads this label back, and the same composition is used wherever
                // cards are compared.
                cardNumberView.setText(ByteUtils.toHexString(channelCardAdapter.getNetNoBytes())
                        + channelCardAdapter.getCardNumber());
            } catch (Exception e) {
                ErrorReporter.reportVfjException(e, "ReadCard", TAG);
                e.printStackTrace();
            }
        }
        flowView = (HorizontalFlowChartView) findViewById(R.id.flow_view);
        flowView.setVisibility(View.VISIBLE);
        // Four-step flow indicator opened at step 2; payment moves it to 3 and a returned payment
        // result to 4.
        flowView.setText(getResources().getStringArray(R.array.flow_status));
        flowView.setCircleSum(4);
        flowView.setNowCircle(2);


        moneyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputes the fee-inclusive button text on every edit in non-POS mode, using
                // whatever driverRate has loaded so far.
                if (!isPosOnly) {
                    updatePayButtonTexts();
                }
            }
        });
        if (isPosOnly) {
            driverButton.setVisibility(View.GONE);
            submitButton.setVisibility(View.VISIBLE);
        } else {
            String posPay = EtcUtils.getConfig("etc_pos_pay");
            EtcUtils.getConfig("etc_charge_show_driver");
            // Hidden in both modes here; submitCharge hides it again once an order check has been
            // sent.
            driverButton.setVisibility(View.GONE);
            if ("false".equals(posPay)) {
                driverPayEnabled = false;
            }
            if (driverPayEnabled) {
                submitButton.setVisibility(View.VISIBLE);
            } else {
                submitButton.setVisibility(View.GONE);
            }
            // Loaded only in non-POS mode, asynchronously, so the button text shows the rate only
            // after the next edit once the call returns.
            loadDriverRate();

        }

        isFirstGuangxiCharge = getIntent().getBooleanExtra("IS_98_GUANGXI_FIRST", false);
        // For the first Guangxi charge the amount is fixed and the input is locked, then
        // submission starts at once without a tap. The fast-click guard in onSubmitClicked is
        // bypassed.
        if (isFirstGuangxiCharge) {
            moneyInput.setText("5000");
            moneyInput.setEnabled(false);
            moneyInput.setFocusable(false);
            submitCharge();
        } else {
            if (channelCardAdapter != null) {
                guangxi98Dialog = new Guangxi98CardDialog(this, new Guangxi98CardDialog.CardActionListener() {
                    @Override
                    public void onActivate() {
                        try {
                            activateCard();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRecharge() {
                        // Recharge from the dialog uses the same fixed amount but leaves the input
                        // editable, then submits directly.
                        moneyInput.setText("5000");
                        submitCharge();
                    }
                });
                guangxi98Dialog.preventFinish = true;
                // Passes the same net-number-plus-card-number string that is shown in the card
                // number label.
                guangxi98Dialog.onCardNumberEntered(ByteUtils.toHexString(channelCardAdapter.getNetNoBytes()) + channelCardAdapter.getCardNumber());
            }
        }
    }

    /**
     * Request takes no parameters. onSuccess2 delegates to handleRate, which runs the base success
     * handling first and then parses the rate; a non-numeric reply leaves driverRate unchanged.
     */
    private void loadDriverRate() {
        final HashMap<String, Object> params = new HashMap<>();
        new GetUnionpayRateTask(this) {

            @Override
            protected void onSuccess2(String data) {
                handleRate(data);
            }

            protected void handleRate(String data) {

                super.onSuccess2(data);
                try {
                    ChargeActivity.this.driverRate = Float.valueOf(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onError2(ErrorCode error) {
                super.onError2(error);
            }
        }.executeAsync(new RequestParams(params));
    }

    /**
     * Empty or unparsable input counts as 0. With a rate, the total is money × (1 + driverRate)
     * and the rate shown is driverRate × 1000: for 100 at 0.006 that is 100.6 and 6.0. Without a
     * rate, the plain amount is shown.
     */
    private void updatePayButtonTexts() {
        String price = moneyInput.getText().toString();
        float money = 0;
        try {
            money = "".equals(price) ? 0 : Float.valueOf(price);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (driverRate > 0) {
            String text = String.format("", money * (1 + driverRate));
            float rateFload = driverRate * 1000;
            submitButton.setText(String.format(getString(R.string.driver_pay_btn_tip_1), text, String
                    .valueOf(rateFload)));
        } else {
            submitButton.setText(String.format(getString(R.string.driver_pay_btn_tip_3), String.valueOf(money)));
        }
        driverButton.setText(String.format(getString(R.string.driver_pay_btn_tip_2), String.valueOf(money)));
    }

    @Override
    protected void initData() {
        super.initData();
        try {
            // Registering this activity as the callback is what routes loadCard results to onData
            // and onFailure. If this throws, cardHandleClient stays null and the worker methods
            // try again.
            cardHandleClient = CardHandleClient.getInstance(activity);
            cardHandleClient.setCallback(this);
        } catch (Exception e) {
            ErrorReporter.reportVfjException(e, "InitVfjSDK", TAG);
            e.printStackTrace();
        }
    }

    void onSubmitClicked() {
        // A second guard on top of OnSingleClickListener. The charge-failed dialog's retry also
        // comes through here, so it is throttled too.
        if (!EtcUtils.isFastRepeatClick()) {
            submitCharge();
        }
    }

    private void submitCharge() {
        // Captured before validation so that the later write steps load exactly the amount that
        // was checked here.
        amountText = moneyInput.getText().toString();
        if (EtcUtils.checkChargeAmount(this, amountText)) {
            // Only an amount accepted by EtcUtils.checkChargeAmount reaches the server; a rejected
            // one leaves the page unchanged.
            checkOrder(amountText);
            driverButton.setVisibility(View.GONE);
        }
    }


    void onDriverPayClicked() {
        amountText = moneyInput.getText().toString();
        if (EtcUtils.checkChargeAmount(this, amountText)) {
            // After validation it only calls onActiveDone and closes the page; no order or payment
            // is created on this path.
            onActiveDone();
            finish();
        }
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        driverButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                onDriverPayClicked();
            }
        });

        submitButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                onSubmitClicked();
            }
        });
    }

    /**
     * Asks the server whether an order already exists for the displayed card number and this
     * amount, then routes by the returned status. A null reply or any other status does nothing,
     * and errors are ignored, so the page just stays open.
     */
    private void checkOrder(final String amountText) {
        CheckOrderModel.getInstance(CheckOrderModel.class).checkSameOrder(activity,
                cardNumberView.getText().toString(), amountText,
                new ResultCallback<CheckOrder>() {
                    @Override
                    public void onSuccess(CheckOrder data) {
                        if (data != null) {
                            orderNo = data.getOrderNo();
                            rate = data.getRated();
                            payIdentifyCode = data.getPayIdentifyCode();
                            // No order number, or an order already charged, means a fresh payment
                            // is needed.
                            if (TextUtils.isEmpty(orderNo)
                                    || data.getStatus() == CheckOrder.Status.CHARGE_SUCCESS
                                    .ordinal()) {
                                startPayment();
                                return;
                            } else if (data.getStatus() == CheckOrder.Status.UN_PAY.ordinal()) {
                                sourceId = data.sourceId;
                                if (DeviceModelChecker.isBuiltinSupported()) {
                                    Intent intent = new Intent(activity, OperationTipActivity.class);
                                    intent.setAction("remove_etc");
                                    startActivityForResult(intent, 19);
                                } else {
                                    flowView.setNowCircle(3);
                                    startPayForOrder(orderNo, payIdentifyCode,
                                            moneyInput.getText().toString());
                                }
                            } else if (data.getStatus() == CheckOrder.Status.PAYED.ordinal()
                                    || data.getStatus() == CheckOrder.Status.APPLY_WRITE_CARD
                                    .ordinal()) {
                                // Already paid: go straight to writing the card
                                tradeOrder = new TradeOrder();
                                tradeOrder.setAmount(amountText);
                                tradeOrder.setOrderNo(orderNo);
                                // cardNo is still empty unless a POS result arrived earlier on
                                // this page, so the write is applied without a pay account.
                                readCardAndApply(cardNo, "", "");
                            }
                        }
                    }

                    @Override
                    public void onError(ErrorCode errorCode) {

                    }
                });
    }


    /**
     * Starts a new paid deposit unless a payment already succeeded on this page. It reads the card
     * (cache first, card second), sends card, amount, balance and device details to the deposit
     * check, and launches payment from its reply.
     */
    private void startPayment() {
        if (posPaid) {
            applyPaidOrder();
        } else {
            final Intent intent = new Intent(activity, OperationTipActivity.class);
            intent.setAction("remove_etc");
            try {
                UserCard userCard = (UserCard) CacheStore.get("UserCard");
                if (userCard == null) {
                    // Falls back to reading the card directly; an exception from it, or a null
                    // card, ends in the catch below with no payment started.
                    userCard = cardHandleClient.readUserCard(true);
                }
                ChannelCardAdapter channelCardAdapter = new ChannelCardAdapter(userCard.getF0015());
                ArrayMap<String, Object> arrayMap = new ArrayMap<>();
                arrayMap.put("cardNo",
                        ByteUtils.toHexString(channelCardAdapter.getNetNoBytes())
                                + channelCardAdapter.getCardNumber());
                arrayMap.put("price", moneyInput.getText().toString());
                arrayMap.put("cardNetNo", ByteUtils.toHexString(channelCardAdapter.getNetNoBytes()));
                // Balance converted from fen to yuan before formatting, as on the display.
                arrayMap.put("blance",
                        String.format("", userCard.getBalance() / 100.0));
                arrayMap.put("channel", "1");
                arrayMap.put("vanNumber", channelCardAdapter.getPlateNumber().trim());
                arrayMap.put("deviceNo", TerminalNumberModel.getDeviceInfo().getTerminalNo());
                // Device time is sent as epoch milliseconds.
                arrayMap.put("deviceTime", new Date().getTime());
                PayFirstCheckModel.getInstance(PayFirstCheckModel.class).checkDeposit(activity,
                        arrayMap, new ResultCallback<TradeOrder>() {
                            @Override
                            public void onSuccess(TradeOrder data) {
                                tradeOrder = data;
                                rate = data.getRated();
                                // From here on the trade number is used as the order number for
                                // payment, write and deposit reports.
                                tradeOrder.setOrderNo(data.getTradeNo());
                                if (DeviceModelChecker.isBuiltinSupported()) {
                                    // Built-in readers show the remove-ETC tip first;
                                    // onActivityResult continues to startPosPay only when that
                                    // screen returns result code 17.
                                    startActivityForResult(intent, 17);
                                } else {
                                    flowView.setNowCircle(3);
                                    startPosPay(tradeOrder);
                                }
                            }

                            @Override
                            public void onError(ErrorCode errorCode) {
                                // An existing-order error still goes on to payment with the
                                // current tradeOrder, which may be from an earlier reply or null.
                                // startPosPay does nothing with null, and any other error stops
                                // here silently.
                                if (errorCode.getCode().equals(
                                        com.solnorix.etc.constanct.ErrorCode.EXISTS_ORDER.getCode())) {
                                    if (DeviceModelChecker.isBuiltinSupported()) {
                                        startActivityForResult(intent, 17);
                                    } else {
                                        flowView.setNowCircle(3);
                                        startPosPay(tradeOrder);
                                    }
                                }
                            }
                        });
            } catch (Exception e) {
                ErrorReporter.reportVfjException(e, "ReadCard", TAG);
                e.printStackTrace();
            }
        }
    }

    /**
     * Launches wallet payment for an order from the deposit check. onActivityResult treats results
     * under the plugin bridge request code as the outcome.
     */
    private void startPosPay(TradeOrder tradeOrder) {
        if (tradeOrder != null) {
            Bundle extras = new Bundle();
            // "onlyPospay" follows DeviceModelChecker.isSupported().
            if (DeviceModelChecker.isSupported()) {
                extras.putBoolean("onlyPospay", true);
            } else {
                extras.putBoolean("onlyPospay", false);
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction("hcb.wallet.pos.fi");
            if (posPayReceiver == null) { // one receiver for the page, unregistered in onDestroy
                posPayReceiver = new PosPayReceiver();
                registerReceiverCompat(posPayReceiver, filter);
            }
            // Rate is added as a flat amount, not a percentage: amount "100" with rate "0.6" gives
            // "100.6". A rate of 0 or below, or text that does not parse, leaves the order amount
            // unchanged.
            String price = tradeOrder.getAmount();
            try {
                float rateFloat = Float.valueOf(rate);
                if (rateFloat > 0) {
                    float amount = rateFloat + Float.valueOf(tradeOrder.getAmount());
                    price = String.valueOf(amount);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String fee = "";
            if (DeviceSupportUtils.isDeviceSupported(activity)) {
                fee = "";
            }
            // An order without a number shows a toast and launches no payment, and sourceId is
            // left as it was.
            if (TextUtils.isEmpty(tradeOrder.getOrderNo())) {
                Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
            } else {
                sourceId = tradeOrder.getSourceId();
                if (TextUtils.isEmpty(tradeOrder.getSeller())) {
                    // The seller defaults to "1_1" when the server sent none; startPayForOrder
                    // always uses "1_1".
                    tradeOrder.setSeller("1_1");
                }
                if (checkSourceId()) {
                    WalletLauncher.startPayment(activity, tradeOrder.getOrderNo(), String.valueOf(price), tradeOrder.getSeller(), sourceId, fee, false, extras);
                }
            }
        }
    }

    /**
     * Gate before every wallet launch: an empty source is allowed only when config
     * "etc_default_source_pay" is "true". Otherwise a toast is shown and false returned, so no
     * payment starts.
     */
    private boolean checkSourceId() {
        if (TextUtils.isEmpty(sourceId)) {
            if ("true".equals(EtcUtils.getConfig("etc_default_source_pay"))) {
                sourceId = "";
            } else {
                Toast.makeText(activity, R.string.pay_source_id_null,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Pays an order that already exists but is unpaid. It replaces tradeOrder with one holding
     * just the number and amount, and passes the pay identify code in the extras. Unlike
     * startPosPay it has no empty order-number check.
     */
    private void startPayForOrder(String orderNo, String payIdentifyCode, String amount) {
        tradeOrder = new TradeOrder();
        tradeOrder.setOrderNo(orderNo);
        tradeOrder.setAmount(amount);
        Bundle extras = new Bundle();
        if (DeviceModelChecker.isSupported()) {
            extras.putBoolean("onlyPospay", true);
        } else {
            extras.putBoolean("onlyPospay", false);
        }
        extras.putString("", payIdentifyCode);
        IntentFilter filter = new IntentFilter();
        filter.addAction("hcb.wallet.pos.fi");
        if (posPayReceiver == null) { // one receiver for the page, unregistered in onDestroy
            posPayReceiver = new PosPayReceiver();
            registerReceiverCompat(posPayReceiver, filter);
        }
        // Same flat fee rule as in startPosPay, applied to the amount passed in.
        String money = amount;
        try {
            float rateFloat = Float.valueOf(rate);
            if (rateFloat > 0) {
                float amount1 = rateFloat + Float.valueOf(tradeOrder.getAmount());
                money = String.valueOf(amount1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String fee = "";
        if (DeviceSupportUtils.isDeviceSupported(activity)) {
            fee = "";
        }
        if (checkSourceId()) {
            WalletLauncher.startPayment(activity, orderNo, String.valueOf(money), "1_1", sourceId, fee, false, extras);
        }
    }

    /**
     * Routes each returning screen. Bridge results are wallet payments; 17 and 19 are the
     * remove-ETC tips before a new or an existing payment; 18 is the remove-bank-card tip after a
     * payment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == WalletServiceManager.PLUGIN_BRIDGE_ACTIVITY_REQUEST_CODE) {
            // Remote-supported devices handle the payment result at once, without checking
            // resultCode or the original request code.
            if (DeviceModelChecker.isRemoteSupported()) {
                flowView.setNowCircle(4);
                handlePosResult(data);
            } else {
                Intent removeIntent = new Intent(activity,
                        OperationTipActivity.class);
                removeIntent.setAction("remove_bank_card");
                if (data != null) {
                    int originRequestCode = data.getIntExtra(WalletServiceManager.EXTRA_ORIGIN_REQUEST_CODE, 0);
                    // Only an OK result for the payment request counts as paid. Anything else
                    // clears posPaid, and a null intent does nothing at all.
                    if (resultCode == Activity.RESULT_OK && originRequestCode == WalletServiceManager.PAYMENT_REQUEST_CODE) {
                        resultIntent = data;
                        if (DeviceModelChecker.isSupported()) {
                            startActivityForResult(removeIntent, 18);
                        } else {
                            flowView.setNowCircle(4);
                            handlePosResult(data);
                        }
                    } else {
                        posPaid = false;
                    }
                }
            }
        } else {
            // Request 17 continues only when the tip screen returned result code 17. Requests 18
            // and 19 continue whatever result they carry.
            if (requestCode == 17 && resultCode == 17) {
                flowView.setNowCircle(3);
                startPosPay(tradeOrder);
            } else if (requestCode == 18) {
                flowView.setNowCircle(4);
                // Uses the payment result saved before the remove-bank-card tip opened.
                handlePosResult(resultIntent);
            } else if (requestCode == 19) {
                flowView.setNowCircle(3);
                startPayForOrder(orderNo, payIdentifyCode, moneyInput.getText().toString());
            }
        }

    }

    /**
     * Takes the trace number, card number and pay type from the "pos" bundle and starts the write.
     * posPaid is set even when that bundle is missing, in which case the previous values are
     * reused.
     */
    private void handlePosResult(Intent data) {
        if (data != null) {
            posPaid = true;
            Bundle extra = data.getBundleExtra("pos");
            if (extra != null) {
                traceNo = extra.getString("traceNo");
                cardNo = extra.getString("cardNo");
                payType = extra.getString("payType");
            }
            readCardAndApply(cardNo, payType, traceNo);
            BusinessTracker.getInstance().track("etc_business_track", "charge_success_rate",
                    "charge_success_time", 1);
        }
    }

    private void applyPaidOrder() {
        // Used when payment already succeeded on this page. It re-applies with the stored card
        // number but without pay type or trace number.
        readCardAndApply(cardNo, "", "");
    }

    /**
     * Only runs when handleObuDisconnect() returns false. On a worker thread it reads the card and
     * records its balance as the pre-load baseline. It then asks the server to approve a write for
     * tradeOrder, and readCardForWrite follows on approval.
     */
    private void readCardAndApply(final String payAccount, final String payType, final String tradeBill) {
        if (!handleObuDisconnect()) {
            showProgress(getString(R.string.reading));
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (cardHandleClient == null) {
                            initData();
                        }
                        cardHandleClient.readCardInfo();
                        // A changed net number means another card or reader is now present, so the
                        // client is rebuilt and the card read again before any data is trusted.
                        if (CardHandleClient.isNetNoChanged()) {
                            initData();
                            cardHandleClient.readCardInfo();
                        }

                        List<TransactionRecordAdapter> records = null;
                        try {
                            // This balance becomes the baseline that writeCard, processData and
                            // onFailure measure the load against.
                            balance = cardHandleClient.readUserCard().getBalance();
                            records = cardHandleClient.readChargeRecords();
                        } catch (Exception e) {
                            showReadException(e);
                            e.printStackTrace();
                            return;
                        }
                        final UserCard userCard = cardHandleClient.readUserCard(true);
                        final ChannelCardAdapter channelCardAdapter = new ChannelCardAdapter(
                                userCard.getF0015());
                        final String cardNumber = ByteUtils.toHexString(channelCardAdapter.getNetNoBytes())
                                + channelCardAdapter.getCardNumber();
                        if (!EtcUtils.isGuangdongCard(cardNumber)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Non-Guangdong cards are saved to CardStorage on the UI
                                        // thread; a failure there is only logged and does not stop
                                        // the charge.
                                        CardStorage.getInstance(CardStorage.class).saveUserCard(activity, userCard);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        // A card with balance but no 0018 records cannot be charged when the check is forced
                        if (!EtcUtils.isGuangdongCard(cardNumber) && balance > 0
                                && "true".equals(EtcUtils.getConfig("etc_force_check_0018"))
                                && (records == null || records.size() < 1)) {
                            // Integer fen-to-yuan value used as a fallback; the formatted one
                            // below replaces it when formatting succeeds.
                            String price1 = String.valueOf(balance / 100);
                            try {
                                price1 = String.format("", balance / 100.0F);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            showReadError(getString(R.string.read_0018_fail)
                                    + "" + price1);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress();
                                    // Without a tradeOrder the progress closes and nothing else
                                    // happens.
                                    if (tradeOrder != null) {
                                        final ApplyWriteCard applyWriteCard = new ApplyWriteCard();
                                        applyWriteCard.setApplyTime(new Date().getTime());
                                        applyWriteCard.setOrderNo(tradeOrder.getOrderNo());
                                        applyWriteCard.setPayAccount(payAccount);
                                        applyWriteCard.setPayType(payType);
                                        applyWriteCard.setTradeBill(tradeBill);
                                        applyWriteCard.cardNo = cardNumber;
                                        // Balance is sent in yuan, converted from fen by
                                        // EtcUtils.formatFenToYuan.
                                        applyWriteCard.blance = EtcUtils.formatFenToYuan(balance);
                                        ApplyWriteCardModel.getInstance(ApplyWriteCardModel.class)
                                                .applyWriteCard(activity, applyWriteCard,
                                                        new ResultCallback<Void>() {
                                                            @Override
                                                            public void onSuccess(Void data) {
                                                                readCardForWrite();
                                                            }

                                                            @Override
                                                            public void onError(ErrorCode errorCode) {
                                                                // A server error without a message gets a generic
                                                                // toast and no retry. One with a message gets the
                                                                // retry dialog.
                                                                if (errorCode == null
                                                                        || TextUtils.isEmpty(errorCode
                                                                        .getMessage())) {
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            ToastManager.getInstance().show(
                                                                                    getString(R.string.apply_load_fail));
                                                                        }
                                                                    });
                                                                } else {
                                                                    showReadError(errorCode
                                                                            .getMessage());
                                                                }
                                                            }
                                                        });
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        showReadException(e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Error dialog for the apply and 0018 steps. Retry repeats readCardAndApply with the stored
     * card number but empty pay type and trade bill, and no listener is set for the cancel button.
     */
    protected void showReadError(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                String appenedMessage;
                if (!TextUtils.isEmpty(msg)) {
                    appenedMessage = "error msg:(" + msg + ")";
                } else {
                    appenedMessage = "error msg:("
                            + APDUErrorCode.UNKNOWN.getMessage() + ")";
                }
                SoundPlayer.playChargeFail(activity);
                final AlertDialogBuilder dialog = new AlertDialogBuilder(
                        activity, 7);
                dialog.setCancelable(false);
                dialog.setLeftText(getString(R.string.cancel));
                dialog.setMessage(appenedMessage)
                        .setLeftVisible(true)
                        .setRightText(getString(R.string.re_try))
                        .setLeftText(getString(R.string.cancel))
                        .setButtonColor(R.color.c8_blue_color)
                        .setRightListener(new AlertDialogBuilder.DialogButtonListener() {
                            @Override
                            public void onClick(AlertDialogBuilder dialogBuilder) {
                                dialog.dismiss();
                                readCardAndApply(cardNo, "", "");
                            }
                        }).show();
            }
        });
    }

    /**
     * Re-reads the card just before writing and passes it to writeCard on the same worker thread.
     * It resets loadRetry so that a read failure here offers a fresh read, not a failure report.
     */
    private void readCardForWrite() {
        if (!handleObuDisconnect()) {
            loadRetry = false;
            showProgress(getString(R.string.reading));
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (cardHandleClient == null) {
                            initData();
                        }
                        cardHandleClient.readCardInfo();
                        if (CardHandleClient.isNetNoChanged()) {
                            initData();
                            cardHandleClient.readCardInfo();
                        }
                        UserCard userCard = cardHandleClient.readUserCard(true);
                        if (userCard == null) {
                            // A null card shows the generic unreadable-card dialog, since
                            // showReadException adds no detail for a null exception.
                            showReadException(null);
                            return;
                        } else {
                            writeCard(userCard);
                        }
                    } catch (Exception e) {
                        showReadException(e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Runs on a worker thread. It loads the card only if it is the same card that was cached
     * before payment and its balance still equals the baseline. The load result then arrives
     * through onData or onFailure.
     */
    private void writeCard(UserCard userCard) throws Exception {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(getString(R.string.writting));
            }
        });

        // If no card is cached, the resulting exception propagates to readCardForWrite's catch and
        // the read-failure dialog appears.
        UserCard beforeCard = (UserCard) CacheStore.get("UserCard");
        ChannelCardAdapter channelCardAdapterBefore = new ChannelCardAdapter(beforeCard.getF0015());
        ChannelCardAdapter channelCardAdapterNew = new ChannelCardAdapter(userCard.getF0015());
        String previousCardNo = ByteUtils.toHexString(channelCardAdapterBefore.getNetNoBytes())
                + channelCardAdapterBefore.getCardNumber();
        String currentCardNo = ByteUtils.toHexString(channelCardAdapterNew.getNetNoBytes())
                + channelCardAdapterNew.getCardNumber();
        // Only the card that was read before payment may be charged
        if (previousCardNo.equals(currentCardNo)) {
            // Rechecks the captured amount, because writing must use exactly what was paid for.
            if (EtcUtils.checkChargeAmount(this, amountText)) {
                Logger.info(TAG, "Load before balance  is %d " + balance);
                UserCard userCard1 = cardHandleClient.readUserCard2();
                int beforeBalance = userCard1.getBalance();
                Logger.info(TAG, "Read card balance  is %d " + beforeBalance);
                // An equal balance means nothing has been loaded yet, so the amount is loaded in
                // fen ("50" becomes 5000) under the order number. A different balance is treated
                // as already loaded and goes to the result page.
                if (balance == beforeBalance) {
                    cardHandleClient.loadCard(EtcUtils.multiplyAsInt(amountText, "100"),
                            tradeOrder.getOrderNo());
                } else {
                    showResult(chargeRecord);
                }
            }

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    SoundPlayer.playReread(activity);
                    new AlertDialogBuilder(activity)
                            .setMessage(getString(R.string.this_card_is_not_charge_previous_card))
                            .setLeftVisible(true)
                            .setRightText(getString(R.string.re_read))
                            .setButtonColor(R.color.c8_blue_color)
                            .setLeftText(getString(R.string.cancel))
                            .setRightListener(new AlertDialogBuilder.DialogButtonListener() {
                                @Override
                                public void onClick(AlertDialogBuilder dialog) {
                                    dialog.dismiss();
                                    // Re-reading restarts from the apply step, so a new write
                                    // approval is requested for the card now presented.
                                    readCardAndApply(cardNo, "", "");
                                }
                            })
                            .show();
                }
            });
        }
    }

    /**
     * Shows the read or write failure dialog on the UI thread and reports the exception, even a
     * null one. Retry either reports a load failure (when loadRetry is set) or restarts
     * readCardAndApply; cancel closes the page.
     */
    private void showReadException(final Exception exception) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                String errorMsg = "";
                if (exception != null) {
                    if (!TextUtils.isEmpty(exception.getMessage())) {
                        errorMsg = "" + exception.getMessage() + ")";
                    } else {
                        errorMsg = "" + APDUErrorCode.UNKNOWN.getMessage() + ")";
                    }
                }
                SoundPlayer.playReread(activity);
                final AlertDialogBuilder dialog = new AlertDialogBuilder(activity);
                dialog.setLeftVisible(true)
                        .setRightText(getString(R.string.re_read))
                        .setLeftText(getString(R.string.cancel))
                        .setButtonColor(R.color.c8_blue_color)
                        .setRightListener(new AlertDialogBuilder.DialogButtonListener() {
                            @Override
                            public void onClick(AlertDialogBuilder dialogBuilder) {
                                dialogBuilder.dismiss();
                                if (loadRetry) {
                                    onFailure(null);
                                } else {
                                    readCardAndApply(cardNo, "", "");
                                }
                            }
                        })
                        .setLeftListener(new AlertDialogBuilder.DialogButtonListener() {
                            @Override
                            public void onClick(AlertDialogBuilder dialogBuilder) {
                                finish();
                            }
                        });

                if (exception instanceof ApduException) {
                    // 9303 / 6983: the card is locked
                    if (exception.getMessage().equals(APDUErrorCode.ERROR_9303.getCode())
                            || exception.getMessage().equals(APDUErrorCode.ERROR_6983.getCode())) {
                        dialog.setMessage(getString(R.string.card_lock) + errorMsg);
                        // For a locked card the cancel button is hidden and the dialog cannot be
                        // dismissed. The left listener is replaced with a device lock that uses
                        // the terminal number.
                        dialog.setLeftVisible(false);
                        dialog.setCancelable(false);
                        dialog.setLeftListener(new AlertDialogBuilder.DialogButtonListener() {
                            @Override
                            public void onClick(AlertDialogBuilder dialogBuilder) {
                                DeviceModel.lockDevice(activity,
                                        TerminalNumberModel.getDeviceInfo().getTerminalNo());
                            }
                        });
                    } else {
                        // Other APDU errors are shown through the message that APDUErrorCode maps
                        // from the code.
                        dialog.setMessage(APDUErrorCode.fromCode(exception.getMessage())
                                .getMessage() + errorMsg);
                    }
                } else if (exception instanceof TdwGenPClient2.PackagePrepareException
                        || exception instanceof TdwGenPClient2.RecvDataException
                        || exception instanceof TdwGenPClient2.UnpackageException
                        || exception instanceof TdwGenPClient2.SendoutException
                        || exception instanceof TdwGenPClient2.SocketPrepareException) {
                    dialog.setMessage(exception.getMessage() + errorMsg);
                } else if (exception instanceof VFJException) {
                    dialog.setMessage(exception.getMessage() + errorMsg);
                } else {
                    dialog.setMessage(getString(R.string.un_read_your_card) + errorMsg);
                }
                dialog.setCancelable(false);
                dialog.show();
                ErrorReporter.reportVfjException(exception, "ReadCard", TAG);
            }
        });
    }

    /**
     * Called by CardHandleClient after a successful load, with the trace values from the load.
     */
    @Override
    public void onData(Map data) {
        processData(data);
    }

    /**
     * Confirms the load by re-reading the balance. It passes when the new balance equals baseline
     * plus amount in fen, or when it is simply higher: baseline 1000 with "20" expects 3000, and
     * 3000 or more passes. It then reports the deposit and shows the result, or fails the charge.
     */
    private void processData(Map data) {
        try {
            UserCard userCard = cardHandleClient.readUserCard2();
            int afterBalance = userCard.getBalance();
            if ((!TextUtils.isEmpty(amountText)
                    && afterBalance == balance
                    + EtcUtils.multiplyAsInt(amountText, "100"))
                    || afterBalance > balance) {
                ArrayMap<String, Object> depositParams = new ArrayMap<>();
                // Only the most recent transaction record is read; it supplies the card bill and
                // the deposit time.
                byte[] data2 = cardHandleClient.readTransactionRecords(1);
                TransactionRecordAdapter recordAdapter = new TransactionRecordAdapter(data2);
                depositParams.put("orderNo", tradeOrder.getOrderNo());
                depositParams.put("deviceNo", TerminalNumberModel.getDeviceInfo().getTerminalNo());
                depositParams.put("cardBill", recordAdapter.getTransactionTrack());
                depositParams.put("result", 1);
                // Null data comes from onFailure when the balance rose despite the error, so fixed
                // "00" trace values are sent.
                if (data == null) {
                    depositParams.put("", "00");
                    depositParams.put("sysTrace", "00");
                    depositParams.put("terminalTrace", "00");
                } else {
                    depositParams.put("", data.get(""));
                    depositParams.put("sysTrace", data.get("SystemTrace"));
                    depositParams.put("terminalTrace", data.get("TerminalTrace"));
                }
                // Deposit time is the card record's date and time joined and parsed, in epoch
                // milliseconds.
                long depositTime = DateUtils.parse(recordAdapter.getTransactionDate() + ""
                        + recordAdapter.getTransactionTime(), "").getTime();
                depositParams.put("depositTime", depositTime);
                ChannelCardAdapter channelCardAdapter = new ChannelCardAdapter(
                        cardHandleClient.readUserCard2().getF0015());
                final String cardNumber = ByteUtils.toHexString(channelCardAdapter.getNetNoBytes())
                        + channelCardAdapter.getCardNumber();
                // Guangxi orders upload the deposit with charge history and then run a level
                // change. Other orders notify the deposit result and go straight to the result
                // page.
                if (EtcUtils.isGuangxiOrder(cardNumber)) {
                    uploadDeposit(depositParams, cardNumber, depositTime);
                } else {
                    DepositModel.getInstance(DepositModel.class).notifyDepositResult(
                            activity, depositParams);
                    chargeRecord = new ChargeRecord();
                    chargeRecord.setAmount(String.valueOf(tradeOrder.getAmount()));
                    chargeRecord.setOrderNo(tradeOrder.getOrderNo());
                    chargeRecord.setTime(depositTime);
                    showResult(chargeRecord);
                }
            } else {
                // Balance did not rise: the order is reported as failed and the failure dialog is
                // shown.
                showChargeFailed("");
            }
        } catch (Exception e) {
            ErrorReporter.reportVfjException(e, "ReadCard", TAG);
            e.printStackTrace();
            // Any exception after the load still leads to the success page, using the current
            // time.
            chargeRecord = new ChargeRecord();
            chargeRecord.setAmount(String.valueOf(tradeOrder.getAmount()));
            chargeRecord.setOrderNo(tradeOrder.getOrderNo());
            chargeRecord.setTime(new Date().getTime());
            showResult(chargeRecord);
        }
    }

    /**
     * Posts the deposit and the card's charge-record JSON to "/mobile/deposit-success" over a
     * secure request with progress shown. Both onSuccess2 and onFinished call applyCharge with the
     * same card number and time.
     */
    protected void uploadDeposit(final ArrayMap<String, Object> params, final String cardNo,
                                 final long time) {
        EtcUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                params.put("depositHistory", CardHandleClient.getChargeRecordJson());
                new BaseTask<Void>(activity) {
                    @Override
                    protected void onSuccess2(Void data) {
                        super.onSuccess2(data);
                        applyCharge(cardNo, time);
                    }

                    @Override
                    protected void onFinished() {
                        super.onFinished();
                        applyCharge(cardNo, time);
                    }

                    @Override
                    protected boolean shouldShowProgress() {
                        return true;
                    }

                    @Override
                    public String getPath() {
                        return "/mobile/deposit-success";
                    }

                    @Override
                    public boolean isSecure() {
                        return true;
                    }
                }.executeAsync(new RequestParams(params));
            }
        });

    }

    /**
     * Runs the level change after a Guangxi deposit on a worker thread, then always ends on the
     * result page. The change's info becomes the record's tip when there is one.
     */
    protected void applyCharge(final String cardNo, final long time) {
        showProgress(getString(R.string.active_ing));
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (cardHandleClient == null) {
                        initData();
                    }
                    cardHandleClient.readCardInfo();
                    if (CardHandleClient.isNetNoChanged()) {
                        initData();
                        cardHandleClient.readCardInfo();
                    }
                    // true here and false in activateCard are the only two ways changeLevel is
                    // called.
                    GxChangeLevelResult changeLevelResult = cardHandleClient.changeLevel(
                            cardNo, true);
                    chargeRecord = new ChargeRecord();
                    chargeRecord.setAmount(String.valueOf(tradeOrder.getAmount()));
                    chargeRecord.setOrderNo(tradeOrder.getOrderNo());
                    chargeRecord.setTime(time);
                    if (changeLevelResult != null) {
                        chargeRecord.chargeTip = changeLevelResult.info;
                        showResult(chargeRecord);
                    } else {
                        showResult(chargeRecord);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Shows whatever chargeRecord holds: the new record if the exception came
                    // after it was built, otherwise an earlier one.
                    showResult(chargeRecord);
                }
            }
        });
    }

    /**
     * Ends every successful path: plays the success sound, updates the cached card's balance,
     * opens ChargeSucceedActivity with the record and closes this page.
     */
    private void showResult(final ChargeRecord chargeRecord) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                SoundPlayer.playChargeSuccess(activity);

                UserCard userCard = (UserCard) CacheStore.get("UserCard");
                if (userCard != null) {
                    try {
                        // New cached balance is the baseline plus the amount now in the input, in
                        // fen: 1000 plus "20" gives 3000. A parse failure leaves the cached
                        // balance as it was.
                        userCard.setBalance(balance
                                + EtcUtils.multiplyAsInt(moneyInput.getText().toString(), "100"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                CacheStore.put("UserCard", userCard);
                Intent intent = new Intent(activity, ChargeSucceedActivity.class);
                intent.putExtra("ChargeRecord", chargeRecord);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Called by CardHandleClient when a load fails, and from the read-failure dialog when
     * loadRetry is set.
     */
    @Override
    public void onFailure(Exception e) {
        try {
            // The load may have gone through even though the reader reported an error
            if (cardHandleClient.readUserCard2().getBalance() > balance) {
                processData(null);
            } else {
                ErrorReporter.reportVfjException(e, "LOAD", TAG);
                // Balance unchanged: the error is reported and the failure dialog shows its
                // message.
                showChargeFailed(e.getMessage());
            }
        } catch (Exception e1) {
            showChargeFailed(e1.getMessage());
            e1.printStackTrace();
        }
    }

    /**
     * Posts to the main thread, reports the order as failed, and offers cancel (close page) or
     * retry. Retry goes back through onSubmitClicked and checks the order again with the current
     * input.
     */
    private void showChargeFailed(final String errorMsg) {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                cancelCharge();
                SoundPlayer.playChargeFail(activity);
                final AlertDialogBuilder dialog = new AlertDialogBuilder(activity,
                        7);
                dialog
                        .setMessage(getString(R.string.charge_failed) + errorMsg)
                        .setLeftVisible(true)
                        .setLeftText(getString(R.string.cancel))
                        .setButtonColor(R.color.c8_blue_color)
                        .setRightText(getString(R.string.re_read))
                        .setLeftListener(new AlertDialogBuilder.DialogButtonListener() {
                            @Override
                            public void onClick(AlertDialogBuilder dialogBuilder) {
                                finish();
                            }
                        })
                        .setRightListener(new AlertDialogBuilder.DialogButtonListener() {
                            @Override
                            public void onClick(AlertDialogBuilder dialogBuilder) {
                                dialog.dismiss();
                                onSubmitClicked();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Reports result 0 for the current order number and terminal, so tradeOrder must already be
     * set.
     */
    private void cancelCharge() {
        ArrayMap<String, Object> failedParams = new ArrayMap<>();
        failedParams.put("orderNo", tradeOrder.getOrderNo());
        failedParams.put("deviceNo", TerminalNumberModel.getDeviceInfo().getTerminalNo());
        failedParams.put("result", 0);
        DepositModel.getInstance(DepositModel.class).notifyDepositResult(activity,
                failedParams);
    }

    @Override
    public void onCardRead(UserCard card) {
    }

    @Override
    public void onProgress(String step) {
    }

    private void onActiveDone() {
    }

    /**
     * Activates the card by changing its level without a charge. When the OBU read way is in use,
     * the device is not supported and the reader is not connected, it only sends a broadcast and
     * returns.
     */
    private void activateCard() {
        if (!DeviceModelChecker.isSupported() && CardReadWayHelper.isObuReadWay()
                && !ObuReaderManager.getInstance(activity).isReaderConnected()) {
            sendBroadcast(new Intent(""));
        } else {
            showProgress(getString(R.string.active_ing));
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (cardHandleClient == null) {
                            initData();
                        }
                        cardHandleClient.readCardInfo();
                        if (CardHandleClient.isNetNoChanged()) {
                            initData();
                            cardHandleClient.readCardInfo();
                        }
                        UserCard userCard = cardHandleClient.readUserCard(true);
                        ChannelCardAdapter channelCardAdapter = new ChannelCardAdapter(
                                userCard.getF0015());
                        String cardNumber = ByteUtils.toHexString(channelCardAdapter.getNetNoBytes())
                                + channelCardAdapter.getCardNumber();
                        if (cardHandleClient != null) {
                            // false here, where applyCharge passes true.
                            cardHandleClient.changeLevel(cardNumber, false);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showActiveSuccess();
                            }
                        });
                    } catch (final Exception ex) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    showActivateError(ex);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Retry is on the left and runs activateCard again; cancel is on the right and only closes the
     * dialog.
     */
    private void showActivateError(final Exception e) {
        dismissProgress();
        String errorMsg = "";
        if (e != null && !TextUtils.isEmpty(e.getMessage())) {
            errorMsg = "" + e.getMessage();
        }
        final AlertDialogBuilder dialog = new AlertDialogBuilder(activity);
        dialog.setDoubleButton(true);
        dialog.setLeftText(activity.getResources().getString(R.string.re_try));
        dialog.setRightText(activity.getResources().getString(R.string.cancel));
        dialog.setButtonColor(R.color.c8_blue_color);
        dialog.setMessage(activity.getResources().getString(R.string.active_error) + errorMsg);
        dialog.setRightListener(new AlertDialogBuilder.DialogButtonListener() {
            @Override
            public void onClick(AlertDialogBuilder dialogBuilder) {
                dialogBuilder.dismiss();
            }
        }).setLeftListener(new AlertDialogBuilder.DialogButtonListener() {

            @Override
            public void onClick(AlertDialogBuilder dialogBuilder) {
                dialogBuilder.dismiss();
                activateCard();
            }
        });
        dialog.show();
    }

    /**
     * Single OK button. The left listener only closes the dialog, the same as the right one.
     */
    private void showActiveSuccess() {
        dismissProgress();
        final AlertDialogBuilder dialog = new AlertDialogBuilder(activity);
        dialog.setDoubleButton(false);
        dialog.setRightText(activity.getResources().getString(R.string.ok));
        dialog.setButtonColor(R.color.c8_blue_color);
        dialog.setMessage(activity.getResources().getString(R.string.active_success));
        dialog.setRightListener(new AlertDialogBuilder.DialogButtonListener() {
            @Override
            public void onClick(AlertDialogBuilder dialogBuilder) {
                dialogBuilder.dismiss();
            }
        }).setLeftListener(new AlertDialogBuilder.DialogButtonListener() {

            @Override
            public void onClick(AlertDialogBuilder dialogBuilder) {
                dialogBuilder.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public String getPageName() {
        return getString(R.string.pv_recharge_page);
    }

    @Override
    public String getPageId() {
        return getString(R.string.pv_business_module);
    }

}
