/*
 * Runs the card-writing step of a top-up order. It shows the cached card, takes payment through
 * the wallet when the intent action is "repay", asks the server to approve writing the order, then
 * reads the card again, loads the amount and reports the result. Card I/O runs on TaskExecutor
 * worker threads, and dialogs and navigation go back through runOnUiThread. The balance read
 * before loading is the shared baseline: the card counts as loaded only when it reads exactly
 * baseline plus amount. POS payment details from onActivityResult are kept in fields, so every
 * retry dialog can apply the write again without taking a new payment.
 */
package com.solnorix.etc.charge;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.storage.cache.CacheStore;
import com.elvelin.gz.hcb.UserCard;
import com.elvelin.utils.ApduException;
import com.elvelin.utils.VFJException;
import com.synevik.util.ByteUtils;
import com.solnorix.admin.commons.listener.OnSingleClickListener;
import com.solnorix.common.dialog.AlertDialogBuilder;
import com.solnorix.common.wiget.HorizontalFlowChartView;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.http.task.BaseTask;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.model.ApplyWriteCardModel;
import com.solnorix.etc.model.CardStorage;
import com.solnorix.etc.model.DepositModel;
import com.solnorix.etc.model.ResultCallback;
import com.solnorix.etc.model.TerminalNumberModel;
import com.solnorix.etc.model.entities.ApplyWriteCard;
import com.solnorix.etc.model.entities.ChargeRecord;
import com.solnorix.etc.model.entities.GxChangeLevelResult;
import com.solnorix.etc.model.entities.TradeOrder;
import com.solnorix.etc.router.EtcRouter;
import com.solnorix.etc.utils.ChannelCardAdapter;
import com.solnorix.etc.utils.ChannelCardDataAdapter;
import com.solnorix.etc.utils.ErrorReporter;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etc.utils.MoneyFormatter;
import com.solnorix.etc.print.DeviceSupportUtils;
import com.solnorix.etc.receiver.PosPayReceiver;
import com.solnorix.etc.utils.SoundPlayer;
import com.solnorix.etc.utils.TransactionRecordAdapter;
import com.solnorix.etc.utils.WalletLauncher;
import com.solnorix.etc.vfj.APDUErrorCode;
import com.solnorix.etc.vfj.CardCallback;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.etcobureader.reader.DeviceModelChecker;
import com.solnorix.async.TaskExecutor;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugin.admin.commons.app.ActivityStack;
import com.solnorix.plugin.admin.commons.osgi.HostServiceClient;
import com.solnorix.plugin.admin.commons.osgi.WalletServiceManager;
import com.solnorix.track.BusinessTracker;
import com.solnorix.utils.Logger;
import com.solnorix.utils.MainThread;
import com.solnorix.utils.date.DateUtils;
import com.solnorix.ui.toast.ToastManager;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Activity that is also the CardCallback of the shared CardHandleClient; initData registers it, so
 * results from the card client arrive in onData, onFailure, onProgress and onCardRead.
 */
public class RewriteCardActivity extends BaseActivity implements CardCallback {

    /**
     * Log tag, also passed to ErrorReporter with each reported exception.
     */
    public static final String TAG = RewriteCardActivity.class.getSimpleName();
    TextView balanceView;
    TextView cardOwnerView;
    TextView plateNumberView;
    TextView cardNumberView;
    EditText amountInput;
    Button submitButton;
    HorizontalFlowChartView flowView;
    private CardHandleClient cardHandleClient;
    private TradeOrder tradeOrder;
    /**
     * Picks what the re-read button of the read-error dialog does: when true it goes through
     * onFailure, otherwise it restarts applyWriteCardWithPayInfo. readCard clears it before each
     * read.
     */
    private boolean readPending;
    /**
     * Record passed to ChargeSucceedActivity. It is built in recordDeposit or activateCard, and
     * writeCard passes it on when the card already holds the new balance.
     */
    private ChargeRecord chargeRecord;
    /**
     * Fee from the intent extra of that name, as a decimal string. When it parses to a positive
     * number it is added to the amount sent to the wallet.
     */
    private String rated = "0";
    /**
     * Card balance before loading, in the card's integer unit. writeCard, recordDeposit, onFailure
     * and showChargeSuccess compare the charge with it or add the charge to it, so it has to come
     * from a fresh read before each load.
     */
    private int balance = 0;
    private String orderId = "";
    private String amount = "";
    /**
     * Set once the wallet returns POS payment details. While true, submit skips payment and goes
     * straight to applying the write with traceNo, cardNo and payType.
     */
    private boolean posPaid = false;
    /**
     * traceNo, cardNo and payType come from the wallet's "pos" bundle. Every retry dialog reuses
     * them as the trade bill, pay account and pay type.
     */
    private String traceNo = "";
    private String cardNo = "";
    private String payType = "";
    private String sourceId = "";
    /**
     * Created and registered only on the first result 17 from the tip page, and unregistered in
     * onDestroy.
     */
    private PosPayReceiver posPayReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Counts one page visit for the charge-success-rate tracking.
        BusinessTracker.getInstance().track("etc_business_track", "charge_success_rate",
                "fill_charge_page_time", 1);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a receiver registered in onActivityResult is unregistered; unregistering one that
        // was never registered would throw IllegalArgumentException.
        if (posPayReceiver != null) {
            unregisterReceiver(posPayReceiver);
        }
    }

    @Override
    protected int getTitleRes() {
        return R.string.goto_write;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_rewrite;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        balanceView = (TextView) findViewById(R.id.tv_balance);
        cardOwnerView = (TextView) findViewById(R.id.tv_card_owner);
        plateNumberView = (TextView) findViewById(R.id.tv_vehicle_plate_number);
        cardNumberView = (TextView) findViewById(R.id.tv_card_number);
        amountInput = (EditText) findViewById(R.id.et_money);
        submitButton = (Button) findViewById(R.id.btn_submit);
        flowView = (HorizontalFlowChartView) findViewById(R.id.flow_view);

        // Card read on an earlier page and cached under "UserCard". Nothing is shown when it is
        // absent, and a parse failure is only reported and leaves the views empty.
        UserCard record = (UserCard) CacheStore.get("UserCard");
        if (record != null) {

            try {
                ChannelCardAdapter cardAdapter = new ChannelCardAdapter(record.getF0015());
                ChannelCardDataAdapter cardDataAdapter = new ChannelCardDataAdapter(record.getF0016());

                cardOwnerView.setText(cardDataAdapter.getHolderName());
                // Seeds the baseline from the cache; applyWriteCardWithPayInfo replaces it with a
                // live card read before any load.
                this.balance = record.getBalance();
                balanceView.setText("" + String.format("", this.balance / 100.0));
                plateNumberView.setText(cardAdapter.getPlateNumber());
                // The card number is the network number in hex followed by the card's own number.
                // The read, write and deposit paths build it the same way to identify the card.
                cardNumberView.setText(ByteUtils.toHexString(cardAdapter.getNetNoBytes()) + cardAdapter.getCardNumber());
            } catch (Exception e) {
                ErrorReporter.reportVfjException(e, "ReadCard", TAG);

                e.printStackTrace();
            }
        }


        // Order data comes from intent extras. The amount fills the input, which writeCard and
        // showChargeSuccess parse later; the order id and creation time go into the TradeOrder
        // used for every server call.
        amount = (String) getIntent().getSerializableExtra("amount");
        amountInput.setText(amount);
        tradeOrder = new TradeOrder();
        orderId = (String) getIntent().getSerializableExtra("orderId");
        rated = (String) getIntent().getSerializableExtra("rated");
        tradeOrder.setOrderNo(orderId);
        tradeOrder.setAmount(amount);
        long time = getIntent().getLongExtra("time", 0);
        tradeOrder.setCreateTime(time);
        this.sourceId = getIntent().getStringExtra("sourceId");
        // A "repay" action means the order has not been paid yet, so payment starts as soon as the
        // page opens.
        if ("repay".equals(getIntent().getAction())) {
            // On supported device models an operation tip page opens first with request code 17;
            // payment starts from onActivityResult when that page returns result 17.
            if (DeviceModelChecker.isSupported()) {
                Intent intent = new Intent(activity, OperationTipActivity.class);
                intent.setAction("remove_etc");
                startActivityForResult(intent, 17);
            } else {
                Bundle extras = new Bundle();

                extras.putBoolean("onlyPospay", false);
                String currentAmount = amount;

                try {
                    // Fee example: rated "2.5" with amount "100" gives "102.5". A zero, negative
                    // or unparsable fee, or a null extra, leaves the amount unchanged because the
                    // exception is caught.
                    float rateDouble = Float.valueOf(rated);
                    if (rateDouble > 0) {
                        currentAmount = String.valueOf(rateDouble + Float.valueOf(amount));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String bankCardNumber = "";

                if (DeviceSupportUtils.isDeviceSupported(activity)) {
                    bankCardNumber = "";
                    // Without a usable pay source, bindViews returns here, before the button text
                    // and flow chart below are set.
                    if (!checkPaySource()) {
                        return;
                    }
                    // The wallet's result comes back in onActivityResult under
                    // WalletServiceManager.PLUGIN_BRIDGE_ACTIVITY_REQUEST_CODE.
                    WalletLauncher.startPayment(activity, orderId, currentAmount, "1_1", sourceId, bankCardNumber, false, extras);
                } else {
                    if (!checkPaySource()) {
                        return;
                    }
                    WalletLauncher.startPayment(activity, orderId, currentAmount, "1_1", sourceId, bankCardNumber, false, extras);

                }
            }
            // On a repay order the button now starts payment again through submit, until a POS
            // payment switches it back to writing.
            submitButton.setText(R.string.repay);
        }

        // Four-step progress bar. This page starts at step 2, submit on an unpaid repay order
        // moves it to 3, and applying the write moves it to 4.
        flowView.setText(this.getResources().getStringArray(R.array.flow_status));
        flowView.setVisibility(View.VISIBLE);
        flowView.setCircleSum(4);
        flowView.setNowCircle(2);
    }

    @Override
    protected void initData() {
        super.initData();
        try {
            // Gets the shared card client and routes its callbacks to this activity. The read
            // paths call initData again when the client is null or the network number has changed.
            cardHandleClient = CardHandleClient.getInstance(activity);
            cardHandleClient.setCallback(this);
        } catch (Exception e) {
            ErrorReporter.reportVfjException(e, "InitVfjSDK", TAG);

            e.printStackTrace();
        }
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        // OnSingleClickListener filters repeated taps, and submit also checks
        // EtcUtils.isFastRepeatClick.
        submitButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                submit();
            }
        });
    }

    /**
     * Returns whether payment may start. An empty sourceId is accepted only when the config value
     * etc_default_source_pay is "true"; otherwise a toast explains and the caller skips payment.
     */
    private boolean checkPaySource() {
        if (TextUtils.isEmpty(sourceId)) {
            if ("true".equals(EtcUtils.getConfig("etc_default_source_pay"))) {
                sourceId = "";
            } else {
                Toast.makeText(activity, R.string.pay_source_id_null, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Chooses the next step. After a POS payment it applies the write with the stored details; on
     * an unpaid repay order it starts payment again (through the tip page on supported models);
     * otherwise it applies the write with empty payment details.
     */
    void submit() {

        if (EtcUtils.isFastRepeatClick()) {
            return;
        }

        if (posPaid) {
            applyWriteCardWithPayInfo(cardNo, payType, traceNo);
        } else {
            if ("repay".equals(getIntent().getAction())) {
                flowView.setNowCircle(3);
                if (DeviceModelChecker.isSupported()) {
                    Intent intent = new Intent(activity, OperationTipActivity.class);
                    intent.setAction("remove_etc");
                    startActivityForResult(intent, 17);
                } else {
                    Bundle extras = new Bundle();

                    extras.putBoolean("onlyPospay", false);
                    String currentAmount = amount;

                    try {
                        float rateDouble = Float.valueOf(rated);
                        if (rateDouble > 0) {
                            currentAmount = String.valueOf(rateDouble + Float.valueOf(amount));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String bankCardNumber = "";

                    if (DeviceSupportUtils.isDeviceSupported(activity)) {
                        bankCardNumber = "";
                    }
                    if (checkPaySource()) {
                        WalletLauncher.startPayment(activity, orderId, currentAmount, "1_1", sourceId, bankCardNumber, false, extras);
                    }
                }
            } else {
                applyWriteCardWithPayInfo("", "", "");
            }
        }
    }

    /**
     * Reads the card on a worker thread, checks that it can be written, then asks the server to
     * approve writing the order; approval leads to readCard and the load. Nothing happens when
     * handleObuDisconnect returns true. The payment arguments go into the request unchanged.
     */
    private void applyWriteCardWithPayInfo(final String payAccount, final String payType, final String tradeBill) {
        if (handleObuDisconnect()) {
            return;
        }
        Logger.debug(TAG, "applyWriteCardWithPayInfo()");
        flowView.setNowCircle(4);
        showProgress(getString(R.string.reading));
        TaskExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // The client is null if initData failed earlier, so setup is tried once more
                    // before the read.
                    if (cardHandleClient == null) {
                        initData();
                    }
                    cardHandleClient.readCardInfo();
                    // If the network number changed since the last read, the client is created
                    // again and the card re-read, so the commands that follow act on the card now
                    // in the reader.
                    if (CardHandleClient.isNetNoChanged()) {
                        initData();
                        cardHandleClient.readCardInfo();
                    }
                    List<TransactionRecordAdapter> transactionRecordAdapters = null;
                    try {
                        // This balance becomes the baseline for every later check. If it or the
                        // charge records cannot be read, the read-error dialog is shown and the
                        // worker stops.
                        balance = cardHandleClient.readUserCard().getBalance();

                        transactionRecordAdapters = cardHandleClient.readChargeRecords();

                    } catch (Exception e) {

                        showReadError(e);
                        e.printStackTrace();
                        return;
                    }
                    // Read again with the flag set; this record supplies the card number sent to
                    // the server and, for some cards, the copy saved to CardStorage.
                    final UserCard record = cardHandleClient.readUserCard(true);
                    ChannelCardAdapter cardAdapter = new ChannelCardAdapter(record.getF0015());


                    final String cardNumber = ByteUtils.toHexString(cardAdapter.getNetNoBytes()) + cardAdapter.getCardNumber();

                    // Cards that fail the isGuangdongCard check are saved to CardStorage on the UI
                    // thread; a failed save is only logged and does not stop the flow.
                    if (!EtcUtils.isGuangdongCard(cardNumber)) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                try {
                                    CardStorage.getInstance(CardStorage.class).saveUserCard(activity, record);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        });
                    }

                    // a card with balance but no readable charge records cannot be written
                    if (!EtcUtils.isGuangdongCard(cardNumber)
                            && balance > 0
                            && "true".equals(EtcUtils.getConfig("etc_force_check_0018"))
                            && (transactionRecordAdapters == null || transactionRecordAdapters.size() < 1)) {
                        // Fallback balance text from integer division, so 1234 becomes "12". It is
                        // used only if the format call below throws.
                        String balanceString = String.valueOf(balance / 100);
                        try {
                            balanceString = String.format("", balance / 100.0F);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The dialog's retry runs this method again with the stored payment
                        // details, after reading the card again.
                        showRetryDialog(getString(R.string.read_0018_fail) + "" + balanceString);

                    } else {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // The activity may have been destroyed while the card was being
                                // read; in that case no request is sent.
                                if (destroyed) {
                                    return;
                                }
                                dismissProgress();
                                if (tradeOrder == null) {
                                    return;
                                }

                                ApplyWriteCard applyWriteCard = new ApplyWriteCard();
                                // The request carries the time of the request, the order number,
                                // the payment details, the baseline converted by formatFenToYuan,
                                // and the card number just read.
                                applyWriteCard.setApplyTime(new Date().getTime());

                                applyWriteCard.setOrderNo(tradeOrder.getOrderNo());
                                applyWriteCard.setPayAccount(payAccount);
                                applyWriteCard.setPayType(payType);
                                applyWriteCard.setTradeBill(tradeBill);
                                applyWriteCard.blance = EtcUtils.formatFenToYuan(balance);
                                applyWriteCard.cardNo = cardNumber;
                                ApplyWriteCardModel.getInstance(ApplyWriteCardModel.class)
                                        .applyWriteCard(activity, applyWriteCard, new ResultCallback<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                // Server approval moves on to the second card read
                                                // and the load.
                                                readCard();
                                            }

                                            @Override
                                            public void onError(ErrorCode code) {
                                                // With no server message only a toast is shown and
                                                // no retry is offered; with a message the retry
                                                // dialog shows that text.
                                                if (code == null || TextUtils.isEmpty(code.getMessage())) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ToastManager.getInstance().show(getString(R.string.apply_load_fail));
                                                        }
                                                    });
                                                } else {
                                                    showRetryDialog(code.getMessage());
                                                }
                                            }
                                        });
                            }
                        });
                    }


                } catch (Exception e) {

                    // Any other failure during the read, including a failed client setup, ends in
                    // the read-error dialog.
                    showReadError(e);
                    e.printStackTrace();

                }

            }
        });
    }

    /**
     * Shows a failure dialog with the given message that cannot be dismissed by back or outside
     * taps. Confirm runs applyWriteCardWithPayInfo again with the stored POS details; cancel only
     * closes the dialog. It posts to the UI thread, so worker threads can call it.
     */
    protected void showRetryDialog(final String s) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dismissProgress();
                SoundPlayer.playChargeFail(activity);
                final AlertDialogBuilder alertDialog = new AlertDialogBuilder(activity, 7);
                alertDialog.setCancelable(false);
                alertDialog.setCancelText(getString(R.string.cancel));
                alertDialog.setMessage(s).setShowCancel(true).setConfirmText(getString(R.string.re_try))
                        .setCancelText(getString(R.string.cancel)).setConfirmTextColor(R.color.c8_blue_color).setConfirmListener(new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick(AlertDialogBuilder dialog) {
                        alertDialog.dismiss();
                        applyWriteCardWithPayInfo(cardNo, RewriteCardActivity.this.payType, traceNo);
                    }
                }).show();
            }
        });

    }

    /**
     * Second card read, after the server has approved. It clears readPending, reads the card and
     * hands it to writeCard, or shows the read-error dialog with no exception when the read
     * returns null.
     */
    private void readCard() {
        if (handleObuDisconnect()) {
            return;
        }
        Logger.debug(TAG, "readCard()");
        readPending = false;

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
                    final UserCard userCard = cardHandleClient.readUserCard(true);
                    if (userCard == null) {
                        dismissProgress();
                        showReadError(null);
                    } else {
                        writeCard(userCard);
                    }

                } catch (Exception e) {

                    showReadError(e);
                    e.printStackTrace();

                }
            }
        });

    }

    /**
     * Loads the amount only when the card in the reader is the one cached at page open and its
     * balance still equals the baseline. A changed balance is treated as an earlier load that
     * already took effect; a different card gets a re-read prompt.
     */
    private void writeCard(UserCard newUserCard) throws Exception {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showProgress(getString(R.string.writting));
            }
        });
        // The cached card is the reference, so a card swapped in since the page opened fails the
        // comparison below.
        UserCard record = (UserCard) CacheStore.get("UserCard");
        ChannelCardAdapter cardAdapter = new ChannelCardAdapter(record.getF0015());

        String cardNumber = ByteUtils.toHexString(cardAdapter.getNetNoBytes()) + cardAdapter.getCardNumber();
        ChannelCardAdapter newCardAdapter = new ChannelCardAdapter(newUserCard.getF0015());
        String newCardNumber = ByteUtils.toHexString(newCardAdapter.getNetNoBytes()) + newCardAdapter.getCardNumber();
        if (cardNumber.equals(newCardNumber)) {
            // Logs the baseline so that it can be compared with the balance the card reports next.
            Logger.debug(TAG, "Load before balance  is %d " + balance);

            UserCard userCard = cardHandleClient.readUserCard2();
            int readBalance = userCard.getBalance();
            Logger.debug(TAG, "Read card balance  is %d " + readBalance);

            // an unchanged balance means the amount has not been written yet
            if (balance == readBalance) {
                // The amount is parsed again from the input, which holds the order amount, and
                // converted by MoneyFormatter to an integer for loadCard; the order number ties
                // the load to the order.
                cardHandleClient.loadCard(Integer.parseInt(MoneyFormatter.formatAmount(amountInput.getText().toString())), tradeOrder.getOrderNo());
            } else {
                showChargeSuccess(chargeRecord);
            }

        } else {
            // Re-read starts over from applyWriteCardWithPayInfo, so the server is asked again
            // before any load onto the other card.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    SoundPlayer.playReread(activity);
                    new AlertDialogBuilder(activity)
                            .setMessage(getString(R.string.this_card_is_not_rewrite_previous_card)).setShowCancel(true).setConfirmText(getString(R.string.re_read))
                            .setConfirmTextColor(R.color.c8_blue_color).setCancelText(getString(R.string.cancel)).setConfirmListener(new AlertDialogBuilder.DialogButtonListener() {
                        @Override
                        public void onClick(AlertDialogBuilder dialog) {
                            dialog.dismiss();

                            applyWriteCardWithPayInfo(cardNo, RewriteCardActivity.this.payType, traceNo);
                        }
                    }).show();
                }
            });

        }
    }

    /**
     * Builds a read-failure dialog whose message depends on the exception type, adds the exception
     * text as a suffix when there is one, and reports the exception. By default confirm reads
     * again and cancel closes the page; the status-code branches below change this.
     */
    private void showReadError(final Exception e) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dismissProgress();

                String errorExString = "";
                if (e != null) {
                    if (!TextUtils.isEmpty(e.getMessage())) {
                        errorExString = "error msg:" + "(" + e.getMessage() + ")";
                    } else {
                        errorExString = "error msg:" + "(" + APDUErrorCode.UNKNOWN.getMessage() + ")";
                    }

                }

                SoundPlayer.playReread(activity);
                final AlertDialogBuilder alertDialog = new AlertDialogBuilder(activity);
                alertDialog.setShowCancel(true).setConfirmText(getString(R.string.re_read))
                        .setCancelText(getString(R.string.cancel)).setConfirmTextColor(R.color.c8_blue_color).setConfirmListener(new AlertDialogBuilder.DialogButtonListener() {

                    @Override
                    public void onClick(AlertDialogBuilder dialog) {
                        dialog.dismiss();
                        // readPending picks between the load-failure path and a fresh
                        // read-and-apply cycle.
                        if (readPending) {
                            Logger.debug(TAG, "loadFailed");

                            onFailure(null);
                        } else {
                            applyWriteCardWithPayInfo(cardNo, RewriteCardActivity.this.payType, traceNo);
                        }
                    }
                }).setCancelListener(new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick(AlertDialogBuilder dialog) {
                        finish();
                    }
                });
                // VFJException messages are shown as they are; ApduException messages hold a
                // status code that selects the text.
                if (e instanceof VFJException) {
                    alertDialog.setMessage(e.getMessage() + errorExString);
                } else if (e instanceof ApduException) {

                        // For ERROR_6983 the PIN unblock runs on a worker thread, and confirm is
                        // replaced so that it retries the read without dismissing the dialog
                        // first.
                        if (e.getMessage().equals(APDUErrorCode.ERROR_6983.getCode())) {
                            TaskExecutor.execute(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        cardHandleClient.unblockPin();
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            });
                            alertDialog.setConfirmListener(new AlertDialogBuilder.DialogButtonListener() {
                                @Override
                                public void onClick(AlertDialogBuilder dialog) {
                                    applyWriteCardWithPayInfo(cardNo, RewriteCardActivity.this.payType, traceNo);
                                }
                            });

                            alertDialog.setMessage(getString(R.string.read_card_exception) + errorExString);
                        } else if (e.getMessage().equals(APDUErrorCode.ERROR_9303.getCode())) {
                            // For ERROR_9303 the dialog has no cancel button and cannot be
                            // dismissed. Its cancel listener leaves the flow: through the home
                            // route and finish when getHostPackage returns an empty string,
                            // otherwise by finishing every activity in ActivityStack.
                            alertDialog.setMessage(getString(R.string.card_lock) + errorExString);
                            alertDialog.setShowCancel(false);
                            alertDialog.setCancelable(false);
                            alertDialog.setCancelListener(new AlertDialogBuilder.DialogButtonListener() {
                                @Override
                                public void onClick(AlertDialogBuilder dialog) {
                                    if ("".equals(HostServiceClient.getInstance().getHostPackage())) {
                                        EtcRouter.openUrl("wlqq://activity/etc_home");
                                        finish();
                                    } else {
                                        ActivityStack.getInstance().finishAll();
                                    }
                                }
                            });
                        } else {
                            // Any other status code is mapped to a message through
                            // APDUErrorCode.fromCode.
                            alertDialog.setMessage(APDUErrorCode.fromCode(e.getMessage()).getMessage() + errorExString);
                        }
                } else {
                    alertDialog.setMessage(getString(R.string.un_read_your_card) + errorExString);
                }
                alertDialog.setCancelable(false);
                alertDialog.show();
                // Reported even when e is null, as happens when readCard got no card back.
                ErrorReporter.reportVfjException(e, "ReadCard", TAG);

            }

        });

    }

    @Override
    public void onProgress(String message) {

    }

    @Override
    public void onData(Map result) {
        recordDeposit(result);
    }

    /**
     * Confirms the load by the balance, then reports it. The server request uses the newest
     * transaction record's amount and time, the terminal number and the trace values. Once the
     * balance check passes, any later exception still ends on the success page, with the current
     * time as the charge time.
     */
    private void recordDeposit(Map result) {


        try {
            UserCard userCard = cardHandleClient.readUserCard2();
            final int readBalance = userCard.getBalance();

            // the write only counts when the card balance grew by exactly the charged amount
            if (TextUtils.isEmpty(amount) || readBalance != balance + Integer.parseInt(MoneyFormatter.formatAmount(amount))) {
                // An empty amount also counts as a failed write; showWriteFail reports the failure
                // to the server.
                showWriteFail("");
                return;
            }
            ArrayMap<String, Object> params = new ArrayMap<String, Object>();
            // The newest transaction record gives the charged amount and the card-side time of the
            // load.
            byte[] bytes = cardHandleClient.readTransactionRecords(1);
            TransactionRecordAdapter recordAdapter = new TransactionRecordAdapter(bytes);
            params.put("orderNo", tradeOrder.getOrderNo());
            params.put("deviceNo", TerminalNumberModel.getDeviceInfo().getTerminalNo());
            params.put("cardBill", recordAdapter.getAmount());
            params.put("result", 1);
            // onFailure passes null when the balance shows the load took effect despite the error;
            // "00" is then sent for each trace field.
            if (result == null) {
                params.put("", "00");
                params.put("sysTrace", "00");
                params.put("terminalTrace", "00");
            } else {
                params.put("", result.get(""));
                params.put("sysTrace", result.get("SystemTrace"));
                params.put("terminalTrace", result.get("TerminalTrace"));
            }
            // Deposit time is parsed from the record's date and time strings joined together, and
            // is sent to the server and used on the success page.
            long depositTime = DateUtils.parse(recordAdapter.getTransactionDate() + "" + recordAdapter.getTransactionTime(), "").getTime();
            params.put("depositTime", depositTime);

            // The card is read again to get the card number that decides which server path reports
            // the deposit.
            userCard = cardHandleClient.readUserCard2();


            ChannelCardAdapter cardAdapter = new ChannelCardAdapter(userCard.getF0015());

            String cardNo = ByteUtils.toHexString(cardAdapter.getNetNoBytes()) + cardAdapter.getCardNumber();
            // Orders that pass isGuangxiOrder report through notifyDeposit and then activate the
            // card; other orders report through DepositModel and go to the success page at once.
            if (EtcUtils.isGuangxiOrder(cardNo)) {
                notifyDeposit(params, cardNo, depositTime);
            } else {
                chargeRecord = new ChargeRecord();
                chargeRecord.setAmount(amount);
                chargeRecord.setOrderNo(tradeOrder.getOrderNo());
                chargeRecord.setTime(depositTime);

                DepositModel.getInstance(DepositModel.class).notifyDepositResult(activity, params);
                showChargeSuccess(chargeRecord);
            }
        } catch (Exception e) {

            e.printStackTrace();

            // Fallback record with the input amount and the current time, so the success page
            // still opens after an exception.
            chargeRecord = new ChargeRecord();
            chargeRecord.setAmount(amount);
            chargeRecord.setOrderNo(tradeOrder.getOrderNo());
            chargeRecord.setTime(new Date().getTime());

            showChargeSuccess(chargeRecord);
        }
    }


    /**
     * On the UI thread, adds the client's charge-record JSON to the parameters and posts them to
     * /mobile/deposit-success as a secure request with a progress indicator. activateCard is
     * called from both onSuccess2 and onFinished, with the card number and deposit time.
     */
    protected void notifyDeposit(final ArrayMap<String, Object> params, final String cardNo, final long time) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                params.put("depositHistory", CardHandleClient.getChargeRecordJson());
                new BaseTask<Void>(activity) {
                    @Override
                    protected void onSuccess2(Void result) {
                        super.onSuccess2(result);
                        activateCard(cardNo, time);
                    }

                    @Override
                    protected void onFinished() {
                        super.onFinished();
                        activateCard(cardNo, time);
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
     * Reads the card again and calls changeLevel for it on a worker thread; the returned info
     * becomes chargeTip on a new ChargeRecord. A failure still opens the success page with the
     * existing record, because recordDeposit has already confirmed the balance.
     */
    protected void activateCard(final String cardNo, final long time) {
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
                    final GxChangeLevelResult changeLevelResult = cardHandleClient.changeLevel(cardNo, true);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            chargeRecord = new ChargeRecord();
                            // Here the amount comes from the TradeOrder rather than the input
                            // field.
                            chargeRecord.setAmount(String.valueOf(tradeOrder.getAmount()));
                            chargeRecord.setOrderNo(tradeOrder.getOrderNo());
                            chargeRecord.setTime(time);
                            if (changeLevelResult != null) {
                                chargeRecord.chargeTip = changeLevelResult.info;
                                showChargeSuccess(chargeRecord);
                            } else {
                                showChargeSuccess(chargeRecord);
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showChargeSuccess(chargeRecord);
                        }
                    });
                }
            }
        });

    }


    /**
     * Sets the cached card's balance to the baseline plus the charged amount, so later reads of
     * the cache see the new value, then opens ChargeSucceedActivity and finishes. Example: a
     * baseline of 5000 plus 10000 caches 15000.
     */
    private void showChargeSuccess(final ChargeRecord chargeRecord) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dismissProgress();
                SoundPlayer.playChargeSuccess(activity);
                UserCard userCard = (UserCard) CacheStore.get("UserCard");
                try {
                    // A parse failure leaves the cached balance unchanged, but success is still
                    // shown.
                    userCard.setBalance(Integer.parseInt(MoneyFormatter.formatAmount(amountInput.getText().toString())) + balance);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                CacheStore.put("UserCard", userCard);
                Intent intent = new Intent(activity, ChargeSucceedActivity.class);
                intent.putExtra("ChargeRecord", chargeRecord);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onCardRead(UserCard userCard) {

    }

    @Override
    public void onFailure(Exception e) {

        try {
            UserCard userCard = cardHandleClient.readUserCard2();
            int readBalance = userCard.getBalance();
            if (TextUtils.isEmpty(amount) || readBalance != balance + Integer.parseInt(MoneyFormatter.formatAmount(amount))) {
                Logger.debug(TAG, "loadFailed" + e.getMessage());
                ErrorReporter.reportVfjException(e, "LOAD", TAG);

                showWriteFail(e.getMessage());
            } else {
                recordDeposit(null);
            }

        } catch (Exception readEx) {
            // If even the re-read fails, the write is treated as failed and the read error's
            // message is shown.
            showWriteFail(readEx.getMessage());
            readEx.printStackTrace();
        }

    }

    /**
     * Posts to the main thread, reports the failure to the server, then shows a dialog whose
     * re-read button calls submit. After a POS payment that applies the write again with the
     * stored details instead of taking a new payment.
     */
    private void showWriteFail(final String error) {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                notifyDepositFailed();
                SoundPlayer.playChargeFail(activity);
                final AlertDialogBuilder alertDialog = new AlertDialogBuilder(activity, 7);
                alertDialog.setMessage(getString(R.string.write_card_fail) + error).setShowCancel(true).setCancelText(getString(R.string.cancel)).setConfirmTextColor(R.color.c8_blue_color)
                        .setConfirmText(getString(R.string.re_read)).setConfirmListener(new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick(AlertDialogBuilder dialog) {
                        alertDialog.dismiss();
                        submit();
                    }
                })
                        .show();
            }
        });
    }

    /**
     * Reports a failed deposit, result 0, for the order and this terminal; no card data is read.
     */
    private void notifyDepositFailed() {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("orderNo", tradeOrder.getOrderNo());
        params.put("deviceNo", TerminalNumberModel.getDeviceInfo().getTerminalNo());
        params.put("result", 0);

        DepositModel.getInstance(DepositModel.class).notifyDepositResult(activity, params);
    }

    /**
     * Handles two results: the wallet bridge returning payment details, and the operation tip
     * page, request 17, that comes before payment on supported devices.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared first, so any result other than a wallet payment with a "pos" bundle puts submit
        // back on its unpaid path.
        posPaid = false;
        if (requestCode == WalletServiceManager.PLUGIN_BRIDGE_ACTIVITY_REQUEST_CODE) {
            if (data != null) {
                Bundle bundle = data.getBundleExtra("pos");
                if (bundle != null) {
                    traceNo = bundle.getString("traceNo");
                    cardNo = bundle.getString("cardNo");
                    payType = bundle.getString("payType");

                    // The write starts at once; posPaid is set right after, so later retries reuse
                    // the stored details instead of paying again.
                    applyWriteCardWithPayInfo(cardNo, payType, traceNo);

                    BusinessTracker.getInstance().track("etc_business_track", "charge_success_rate",
                            "charge_success_time", 1);

                    posPaid = true;
                    // After payment the button goes back to writing the card.
                    submitButton.setText(R.string.goto_write);
                }
            }
        } else if (requestCode == 17) {
            // Result 17 from the tip page starts payment. On supported models the wallet is
            // limited to POS payment and an intent extra is passed on.
            if (resultCode == 17) {
                String currentAmount = amount;
                Bundle extras = new Bundle();
                if (DeviceModelChecker.isSupported()) {
                    extras.putBoolean("onlyPospay", true);
                    extras.putString("", (String) getIntent().getSerializableExtra(""));
                } else {
                    extras.putBoolean("onlyPospay", false);
                }
                if (posPayReceiver == null) { // one receiver for the page, unregistered in onDestroy
                    posPayReceiver = new PosPayReceiver();
                    registerReceiverCompat(posPayReceiver, new IntentFilter("hcb.wallet.pos.fi"));
                }

                try {
                    // Same fee addition as in bindViews: a positive rated value is added to the
                    // amount sent to the wallet.
                    float rateDouble = Float.valueOf(rated);
                    if (rateDouble > 0) {
                        currentAmount = String.valueOf(rateDouble + Float.valueOf(amount));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String bankCardNumber = "";

                if (DeviceSupportUtils.isDeviceSupported(activity)) {
                    bankCardNumber = "";
                }

                // Payment starts only when checkPaySource allows it; otherwise its toast has
                // already explained why.
                if (checkPaySource()) {
                    WalletLauncher.startPayment(activity, orderId, currentAmount, "1_1", sourceId, bankCardNumber, false, extras);
                }
            }
        }
    }
}
