/*
 * Reads an ETC card through a Bluetooth OBU reader and passes the result to the business flow
 * named by the launching intent's action. initData checks for Bluetooth LE support, asks the user
 * to turn Bluetooth on and creates the shared CardHandleClient. onResume configures the reader
 * from the cached ObuDevice type, and the confirm button connects the reader when needed before
 * calling readCard. readCard runs on a TaskExecutor worker: it reads the card, caches it, fills
 * openCardInfo, maps the action to a request code and calls that code's handler, and most handlers
 * start another screen and finish this one. Failures reach the UI thread through showReadCardError
 * or showReReadDialog, whose reread buttons call readCard again with the same action, and the
 * Guangxi flow reads twice because Guangxi98CardDialog rewrites the action between reads.
 */
package com.solnorix.etc.activity.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.storage.cache.CacheStore;
import com.elvelin.gz.hcb.UserCard;
import com.elvelin.utils.ApduException;
import com.elvelin.utils.VFJException;
import com.synevik.util.ByteUtils;
import com.solnorix.common.dialog.AlertDialogBuilder;
import com.solnorix.common.wiget.FlatButton;
import com.solnorix.common.wiget.HorizontalFlowChartView;
import com.solnorix.etc.charge.ChargeActivity;
import com.solnorix.etc.charge.ChargeRecordActivity;
import com.solnorix.etcobureader.utils.ObuAckException;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.model.CardStorage;
import com.solnorix.etc.model.OpenCardModel;
import com.solnorix.etc.model.ResultCallback;
import com.solnorix.etc.model.TerminalNumberModel;
import com.solnorix.etc.model.entities.DeviceInfo;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.open.CheckPlateNumberActivity;
import com.solnorix.etc.open.CheckYunZhengCardActivity;
import com.solnorix.etc.open.OpenCardVoucherActivity;
import com.solnorix.etc.reader.ObuReaderManager;
import com.solnorix.etc.track.EtcTracker;
import com.solnorix.etc.utils.CardReadWayHelper;
import com.solnorix.etc.utils.ChannelCardAdapter;
import com.solnorix.etc.utils.ChannelCardDataAdapter;
import com.solnorix.etc.utils.ErrorReporter;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etc.utils.PluginConfigHelper;
import com.solnorix.etc.utils.SoundPlayer;
import com.solnorix.etc.utils.TransactionRecordAdapter;
import com.solnorix.etc.vfj.APDUErrorCode;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.etc.widget.Guangxi98CardDialog;
import com.solnorix.etcobureader.reader.ConnectCallback;
import com.solnorix.etcobureader.reader.DeviceModelChecker;
import com.solnorix.etcobureader.reader.JinYiObuReader;
import com.solnorix.etcobureader.reader.ObuReader;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugincommons.widget.titlebar.BaseTitleBar;
import com.solnorix.track.BusinessTracker;
import com.solnorix.async.TaskExecutor;
import com.solnorix.ui.toast.ToastManager;
import com.solnorix.utils.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class EtcBluetoothReadCardActivity extends BaseBluetoothReceiverActivity {

    private FlatButton confirmButton;
    private OpenCardModel openCardModel;
    private CardHandleClient cardHandleClient;
    /**
     * Full card number of the card last checked by checkYunZhengCard (hex net number followed by
     * the card number). It is a field so the toast runnables posted from that method can read it.
     */
    private String cardNumber;
    /**
     * Open-card data shared with OpenCardModel. onCreate loads it, readCard fills it from each
     * card, and readCard saves it back after every read that reaches the dispatch switch.
     */
    private OpenCardInfo openCardInfo;
    /**
     * Loaded on every resume by initReaderView. setScanning attaches it to the finding icon only
     * when it is non-null, so a scan that starts before the first resume just shows the icon.
     */
    private Animation findAnimation = null;
    private ImageView blueIconView;
    private ImageView findingIconView;
    private FlatButton switchPosButton;
    private TextView changeReaderView;
    /**
     * True only when the device has Bluetooth LE and runs API 18 or newer. It gates the reader
     * configuration in initReaderView and the connect path behind the confirm button.
     */
    private boolean bluetoothSupported;
    /**
     * Written only on the main thread through setScanning. The title bar's change-OBU button reads
     * it to refuse a reader switch while a connection scan is running.
     */
    private boolean isScanning = false;
    /**
     * Progress dialog for Guangxi activation. activateGuangxi98 creates it only when the reading
     * dialog is still showing, and the success and error runnables dismiss it.
     */
    private AlertDialogBuilder progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The singleton model supplies any open-card info kept from an earlier screen. A blank
        // OpenCardInfo replaces a missing one, so the setters in readCard and the handlers never
        // run on null.
        openCardModel = OpenCardModel.getInstance(OpenCardModel.class);
        openCardInfo = openCardModel.getOpenCardInfo();
        if (openCardInfo == null) {
            openCardInfo = new OpenCardInfo();
        }

        // maintainGuangxi98 shows this dialog after a GUANGXI_98 read. Each choice rewrites the
        // intent action, so the next readCard dispatches to request code 18 (activate) or 17
        // (recharge) instead of 16.
        cardDialog = new Guangxi98CardDialog(this, new Guangxi98CardDialog.CardActionListener() {
            @Override
            public void onActivate() {
                getIntent().setAction("gx_98_active");
                readCard();
            }

            @Override
            public void onRecharge() {
                getIntent().setAction("Charge_guangxi_98");
                readCard();
            }
        });
    }

    @Override
    protected void initData() {
        // The terminal-number check runs first. When the number has expired, its callback can
        // replace cardHandleClient after the client created further down in this method.
        super.initData();
        checkTerminalNumber();
        // Clears any transaction list cached by an earlier read. Only a read made in this screen
        // (startCharge, chargeGuangxi98 or cacheChargeRecords) fills the ChargeRecord entry again.
        CacheStore.remove("ChargeRecord");

        // JELLY_BEAN_MR1 is API 17, so support needs API 18 or newer as well as the LE feature.
        // For example, an API 17 device with LE hardware takes the not-supported dialog in the
        // else branch.
        bluetoothSupported = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1;

        // The OBU read way is selected and the reader type text is cached before any Bluetooth
        // check, so both are set even on devices that later get the not-supported dialog.
        CardReadWayHelper.useObuReadWay();
        CacheStore.put("ReaderType", CardHandleClient.ReaderType.BLUETOOTH.displayText);
        if (bluetoothSupported) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Without a Bluetooth adapter, the dialog offers only a cancel button, which leaves
            // the screen through onBackPressed (which calls exit).
            if (null == adapter) {
                AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                builder.setMessage(getString(R.string.device_not_support_obu));
                builder.setCancelable(false);
                builder.setOutsideCancelable(false);
                builder.setLeftButtonText(getString(R.string.cancel));
                builder.setLeftButtonListener(new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick(AlertDialogBuilder builder) {
                        builder.dismiss();
                        EtcBluetoothReadCardActivity.this.onBackPressed();

                    }
                });
                builder.show();
            } else if (!adapter.isEnabled()) {
                // Request code 1 comes back in onActivityResult, which connects the reader once
                // the user has turned Bluetooth on.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            }
            // The client is created whether the adapter is missing, off or on. When creation
            // throws, cardHandleClient stays null and readCard creates the client lazily on its
            // worker.
            try {
                cardHandleClient = CardHandleClient.getInstance(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            showNotSupportBluetooth4Dialog();
        }
    }

    /**
     * Only an expired terminal number triggers a fetch. Otherwise the cached device info and the
     * client from initData are used unchanged.
     */
    private void checkTerminalNumber() {
        if (TerminalNumberModel.isTnoExpired()) {
            TerminalNumberModel.getInstance(TerminalNumberModel.class).fetchTerminalNumber(activity, new ResultCallback<DeviceInfo>() {
                @Override
                public void onSuccess(DeviceInfo deviceInfo) {
                    try {
                        // The fetched info and its fetch time are cached only when the terminal
                        // number is non-empty. The client is rebuilt either way, so an empty
                        // answer still replaces the client.
                        if (!TextUtils.isEmpty(deviceInfo.getTerminalNo())) {
                            CacheStore.put("deviceInfo", deviceInfo);
                            CacheStore.put("last_get_tno_time", new Date().getTime());
                        }
                        // The old client is released before getInstance, so the new instance is
                        // created after the device info cached above. A failure is reported under
                        // InitVfjSDK and leaves the field as it was or null.
                        CardHandleClient.release();
                        cardHandleClient = CardHandleClient.getInstance(activity);
                    } catch (Exception e) {
                        ErrorReporter.reportVfjException(e, "InitVfjSDK", "EtcBluetoothReadCardActivity");
                        e.printStackTrace();
                    }
                }

                // A failed fetch is ignored: the client created in initData stays in use and the
                // expired number is fetched again next time initData runs.
                @Override
                public void onError(ErrorCode errorCode) {
                }
            });
        }
    }

    /**
     * Cancelable dialog for devices without Bluetooth 4 support. The cancel button sets no
     * listener here, and the close button finishes the activity.
     */
    private void showNotSupportBluetooth4Dialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setMessage(getString(R.string.device_not_support_bluetooth_4));
        builder.setCancelable(true);
        builder.setLeftButtonText(getString(R.string.cancel));
        builder.setRightButtonText(getString(R.string.close));
        builder.setRightButtonTextColor(R.color.c8_blue_color);
        builder.setRightButtonListener(new AlertDialogBuilder.DialogButtonListener() {
            @Override
            public void onClick(AlertDialogBuilder builder) {
                builder.dismiss();
                finish();
            }
        });
        builder.show();
    }

    /**
     * Shown when a JinYi OBU is connected and the plugin config does not allow it to open cards.
     * One button changes the OBU and the other closes this screen.
     */
    private void showJinYiNotSupportOpenCardDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setMessage(getString(R.string.jin_yi_obu_not_support_open_card));
        builder.setCancelable(true);
        builder.setLeftButtonText(getString(R.string.change_obu));
        builder.setRightButtonText(getString(R.string.close));
        builder.setRightButtonTextColor(R.color.c8_blue_color);
        builder.setLeftButtonListener(new AlertDialogBuilder.DialogButtonListener() {
            @Override
            public void onClick(AlertDialogBuilder builder) {
                // The reader chooser gets the same action and a BackPage extra naming this
                // activity, so it can return to this flow after the switch.
                Intent intent = new Intent(activity, ChooseObuActivity.class);
                intent.setAction(getIntent().getAction());
                intent.putExtra("BackPage", "EtcBluetoothReadCardActivity");
                startActivity(intent);
                builder.dismiss();
            }
        });
        builder.setRightButtonListener(new AlertDialogBuilder.DialogButtonListener() {

            @Override
            public void onClick(AlertDialogBuilder builder) {
                builder.dismiss();
                finish();
            }
        });
        builder.show();
    }

    /**
     * Checks the JinYi restriction, then runs the whole read and dispatch on a TaskExecutor worker
     * with the reading dialog. It returns false on every path, and the outcome shows up only as
     * navigation, a result or a dialog.
     */
    @SuppressLint("CutPasteId")
    private boolean readCard() {
        // The config value defaults to "false". With that default, the open-card actions
        // (OpenCard, PERSON_OPEN_CARD, ENTERPRISE_OPEN_CARD) are refused on a JinYi reader before
        // any card command is sent.
        if ("false".equals(PluginConfigHelper.getConfig("etc_jin_yi_obu_support_open_card", "false"))
                && ("ENTERPRISE_OPEN_CARD".equals(getIntent().getAction())
                || "OpenCard".equals(getIntent().getAction())
                || "PERSON_OPEN_CARD".equals(getIntent().getAction()))
                && ObuReaderManager.getInstance(activity).getReader() instanceof JinYiObuReader) {
            showJinYiNotSupportOpenCardDialog();
            return false;
        }
        // Counts every read attempt. Together with the read_card_success_time counter further
        // down, the two counts give the read success rate.
        BusinessTracker.getInstance().track("etc_business_track", "read_card_success_rate", "all_read_card_time", 1);

        SoundPlayer.playReading(activity);
        // The reading dialog is not cancelable until the worker ends; the last step of the worker
        // makes it cancelable again.
        final Dialog dialog = createReadingDialog();

        TaskExecutor.executeWithDialog(new Runnable() {
            @Override
            public void run() {
                // The variable starts at 0, and the ENTERPRISE_OPEN_CARD case does not assign it,
                // so that action falls through to case 0 (handleEnterpriseOpenCard).
                int requestCode = 0;
                try {
                    try {
                        // The worker pauses 400 ms before touching the card. An interruption is
                        // only printed, and the read goes on.
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Covers the case where initData or the terminal-number callback failed to
                    // build the client.
                    if (cardHandleClient == null) {
                        cardHandleClient = CardHandleClient.getInstance(activity);
                    }
                    cardHandleClient.readCardInfo();
                    // Another province's card: the client for it is fetched (on this worker, not
                    // through initData and its dialogs) and the card read again.
                    if (CardHandleClient.isNetNoChanged()) {
                        cardHandleClient = CardHandleClient.getInstance(activity);
                        cardHandleClient.readCardInfo();
                    }

                    // The reader is prepared before readUserCard(true) on every attempt, including
                    // rereads started from the error dialogs.
                    ObuReaderManager.getInstance(activity).getReader().prepare();
                    final UserCard card = cardHandleClient.readUserCard(true);

                    // A null card with no exception goes to showReadCardError(null), which falls
                    // to the generic could-not-read message with no error suffix.
                    if (card == null) {
                        showReadCardError(null);
                    } else {
                        BusinessTracker.getInstance().track("etc_business_track", "read_card_success_rate", "read_card_success_time", 1);
                        // The card is cached under UserCard for later screens, and the success
                        // counter is incremented only on this branch.
                        CacheStore.put("UserCard", card);
                        Logger.debug(String.format("%s", card));

                        // The adapter over the card's getF0015() bytes supplies the net number,
                        // card number, type, version, issuer and plate fields used below.
                        ChannelCardAdapter cardAdapter = new ChannelCardAdapter(card.getF0015());
                        final String action = getIntent().getAction();

                        // For check_yun_zheng_card, openCardInfo keeps the number from the earlier
                        // flow, because checkYunZhengCard compares the newly read card against it.
                        if (!"check_yun_zheng_card".equals(action)) {
                            // The card number joins the hex of the net-number bytes and the
                            // card-number string. For example, bytes 0x32 0x01 and card number
                            // 1234567890 give 32011234567890.
                            openCardInfo.setCardNo(ByteUtils.bytesToHexString(cardAdapter.getNetNoBytes()) + cardAdapter.getCardNumber());
                            openCardInfo.setCardType(cardAdapter.getCardType());
                            String netNumber = CacheStore.get("cardNetNumber");
                            // The issuer ID and terminal number are filled in only when the cached
                            // cardNetNumber matches one of these channels. For any other channel,
                            // both fields keep their earlier values.
                            if (CardHandleClient.EtcChannel.SHAN_XI.getNetNo().equals(netNumber)
                                    || CardHandleClient.EtcChannel.JIANG_SU.getNetNo().equals(netNumber)
                                    || CardHandleClient.EtcChannel.GUANG_XI.getNetNo().equals(netNumber)
                                    || CardHandleClient.EtcChannel.GUANG_DONG.getNetNo().equals(netNumber)
                                    || CardHandleClient.EtcChannel.SHAN_DONG.getNetNo().equals(netNumber)
                                    || CardHandleClient.EtcChannel.SHAN_DONG_02.getNetNo().equals(netNumber)
                                    || CardHandleClient.EtcChannel.GAN_SU.getNetNo().equals(netNumber)
                                    || CardHandleClient.EtcChannel.LIAO_NING.getNetNo().equals(netNumber)
                                     ) {
                                // The issuer bytes are decoded as GBK and trimmed. An
                                // UnsupportedEncodingException from the decode goes to the outer
                                // catch and shows the read-error dialog.
                                openCardInfo.setIssuerID(new String(cardAdapter.getIssuerId(), "gbk").trim());
                                openCardInfo.setTerminalNumber(TerminalNumberModel.getDeviceInfo().getTerminalNo());
                            }
                            openCardInfo.setCardVersion(String.valueOf(cardAdapter.getCardVersion()));
                            openCardInfo.setCardNetNo(ByteUtils.bytesToHexString(cardAdapter.getNetNoBytes()));
                        }
                        // CardNumber is cached for every action, including check_yun_zheng_card,
                        // where openCardInfo is left unchanged.
                        CacheStore.put("CardNumber", ByteUtils.bytesToHexString(cardAdapter.getNetNoBytes()) + cardAdapter.getCardNumber());
                        Logger.debug(String.format("%s", openCardInfo));
                        SoundPlayer.playReadSuccess(activity);

                        boolean pinLocked = cardHandleClient.isPinBlocked();
                        // Cards with a locked PIN are unblocked before dispatch. chargeGuangxi98
                        // then refuses them with ERROR_6983, which sends them through the
                        // reset-and-reread path in showReadCardError.
                        if (pinLocked) {
                            cardHandleClient.unblockPin();
                        }
                        // Only the hex net number, without the card number. The open-card handlers
                        // compare it with chooseNetNumber, and showCardTypeMismatch uses it to
                        // look up the card type name.
                        String cardNo = ByteUtils.bytesToHexString(cardAdapter.getNetNoBytes());
                        // First step of dispatch: the action string is turned into a request code.
                        // An unknown action gives -1, which no handler takes. A null action makes
                        // the string switch throw NullPointerException, which the catch below
                        // turns into the read-error dialog.
                        switch (action) {
                            case "OpenCard":
                                requestCode = 1;
                                break;
                            case "ReWriteCard":
                                requestCode = 6;
                                break;
                            case "Charge":
                                requestCode = 5;
                                break;
                            case "ChargeRecord":
                                requestCode = 7;
                                break;
                            case "TransferAmount":
                                requestCode = 8;
                                break;
                            case "ConsumeRecord":
                                requestCode = 9;
                                break;
                            case "OpenInvoice":
                                requestCode = 10;
                                break;
                            case "OpenCardRecord":
                                requestCode = 11;
                                break;
                            case "TrafficRecord":
                                requestCode = 12;
                                break;
                            case "CHARGE_CHOOSE_RECORD":
                                requestCode = 13;
                                break;
                            case "ModifyUerInfo":
                                requestCode = 14;
                                break;
                            case "get_balance":
                                requestCode = 15;
                                break;
                            case "gx_98_active":
                                requestCode = 18;
                                break;
                            case "Charge_guangxi_98":
                                requestCode = 17;
                                break;
                            case "GUANGXI_98":
                                requestCode = 16;
                                break;
                            case "check_yun_zheng_card":
                                requestCode = 4;
                                break;
                            case "activate_yun_zheng_su_tong":
                                requestCode = 3;
                                break;
                            case "ENTERPRISE_OPEN_CARD":
                                break;
                            case "PERSON_OPEN_CARD":
                                requestCode = 2;
                                break;
                            default:
                                requestCode = -1;
                                break;
                        }
                        // Second step: the request code picks the handler. Handlers that throw,
                        // such as startCharge, chargeGuangxi98 and activateGuangxi98, send their
                        // exception to the catch below.
                        switch (requestCode) {
                            // 企业开卡
                            case 0:
                                handleEnterpriseOpenCard(cardNo);
                                break;
                            // 充值
                            case 5:
                                startCharge(card);
                                break;
                            // 充值记录
                            case 7:
                                showChargeRecord();
                                break;
                            // 重写卡
                            case 6:
                                rewriteCard(card, cardNo, dialog);
                                break;
                            // 转账
                            case 8:
                                transferAmount();
                                break;
                            // 消费记录
                            case 9:
                                showConsumeRecord(card, dialog);
                                break;
                            // 发票
                            case 10:
                                openInvoice();
                                break;
                            // 开卡记录
                            case 11:
                                showOpenCardVoucher(card);
                                break;
                            // 行车记录
                            case 12:
                                showTrafficRecord(cardAdapter);
                                break;
                            // 充值选择以前的充值记录
                            case 13:
                                chooseChargeRecord(card);
                                break;
                            // 修改用户信息
                            case 14:
                                modifyUserInfo();
                                break;
                            // 获取余额
                            case 15:
                                // get_balance returns the balance, converted by
                                // EtcUtils.formatFenToYuan, together with the full card number to
                                // the calling activity, then finishes this one.
                                Intent intent = new Intent();
                                intent.putExtra("balance", EtcUtils.formatFenToYuan(card.getBalance()));
                                intent.putExtra("cardNo", ByteUtils.bytesToHexString(cardAdapter.getNetNoBytes()) + cardAdapter.getCardNumber());
                                setResult(RESULT_OK, intent);
                                finish();
                                break;
                            // 广西维护
                            case 16:
                                // The full card number goes to maintainGuangxi98, which checks its
                                // prefix against the Guangxi net number before opening the Guangxi
                                // dialog.
                                maintainGuangxi98(ByteUtils.bytesToHexString(cardAdapter.getNetNoBytes()) + cardAdapter.getCardNumber(), dialog);
                                break;
                            // 广西充值
                            case 17:
                                chargeGuangxi98(pinLocked, card);
                                break;
                            // 广西98激活
                            case 18:
                                // The activation call gets the trimmed full card number and runs
                                // on this worker thread, so the card I/O inside it stays off the
                                // main thread.
                                activateGuangxi98((ByteUtils.bytesToHexString(cardAdapter.getNetNoBytes())
                                        + cardAdapter.getCardNumber()).trim(), dialog);
                                break;
                            // 云政验证
                            case 4:
                                trackYunZhengCheckRead(true, "success");
                                checkYunZhengCard(cardAdapter);
                                break;
                            // 激活苏通卡
                            case 3:
                                trackYunZhengReadCard(true, "success");
                                activateYunZhengCard(cardAdapter, card);
                                break;
                            // 开卡
                            case 1:
                            case 2:
                                // OpenCard (1) and PERSON_OPEN_CARD (2) share the handler, and
                                // both record an open-card read success first.
                                trackOpenReadCard(true, "success");
                                handleOpenCard(cardNo);
                                break;
                            default:
                                break;
                        }
                        // Runs after every handler that returns normally, including code -1 and
                        // handlers that have already called finish. The save happens on the worker
                        // thread.
                        openCardModel.saveOpenCardInfo(openCardInfo);
                    }
                } catch (Exception e) {
                    // The failure counter only covers the three actions that trackReadFailure
                    // knows about. Then the error dialog is shown for every exception.
                    trackReadFailure(e);
                    showReadCardError(e);
                    e.printStackTrace();
                }
                // Reached after both success and failure, so the reading dialog can be cancelled
                // by the user afterwards.
                if (null != dialog) {
                    dialog.setCancelable(true);
                }
            }
        }, dialog);
        return false;
    }

    @NonNull
    private Dialog createReadingDialog() {
        Dialog dialog = new Dialog(activity, R.style.progress_dialog);
        View view = LayoutInflater.from(activity).inflate(R.layout.custom_progress_dialog, null);
        ((TextView) view.findViewById(R.id.message)).setText(getString(R.string.reading));
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    /**
     * 充值记录
     */
    private void showChargeRecord() {
        Intent intent = new Intent(activity, ChargeRecordActivity.class);
        intent.setAction("ChargeRecord");
        startActivity(intent);
        finish();
    }

    /**
     * 转账
     */
    private void transferAmount() {
    }

    /**
     * 修改用户信息
     */
    private void modifyUserInfo() {
    }

    /**
     * 行车记录
     */
    private void showTrafficRecord(ChannelCardAdapter cardAdapter) {
    }

    /**
     * 发票
     */
    private void openInvoice() {
    }

    /**
     * 消费明细
     */
    private void showConsumeRecord(UserCard card, final Dialog dialog) {
    }

    /**
     * 开卡记录
     */
    private void showOpenCardVoucher(UserCard card) {
        // Starts a background read of up to 50 transaction records and does not wait for it. The
        // next screen may start before the ChargeRecord cache entry is filled.
        cacheChargeRecords();
        try {
            // Exceptions here do not reach readCard's catch. They are tracked and shown through
            // the same read-error dialog right here.
            CardStorage.getInstance(CardStorage.class).saveUserCard(activity, card);
            startActivity(new Intent(activity, OpenCardVoucherActivity.class));
            finish();
        } catch (Exception e) {
            trackReadFailure(e);
            showReadCardError(e);
            e.printStackTrace();
        }
    }

    /**
     * 充值选中的充值记录
     */
    private void chooseChargeRecord(UserCard card) {
        cacheChargeRecords();
        try {
            CardStorage.getInstance(CardStorage.class).saveUserCard(activity, card);

            Intent intent = new Intent(activity, ChargeRecordActivity.class);
            intent.setAction("CHARGE_CHOOSE_RECORD");
            // Request code 30 comes back in onActivityResult, which forwards a RESULT_OK result to
            // this screen's caller and finishes in every case.
            startActivityForResult(intent, 30);

        } catch (Exception e) {
            trackReadFailure(e);
            showReadCardError(e);
            e.printStackTrace();
        }
    }

    /**
     * 充值
     */
    private void startCharge(UserCard card) throws Exception {

        // Unlike cacheChargeRecords, this read of up to 50 records runs on the calling worker
        // before the charge screen starts. A failure only leaves ChargeRecord uncached.
        try {
            // 获取充值记录
            List<TransactionRecordAdapter> recordList = TransactionRecordAdapter
                    .parseRecords(cardHandleClient.readTransactionRecords(50));
            Logger.debug(String.format("%s", recordList));
            CacheStore.put("ChargeRecord", recordList);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This call is outside the try, so a failure here propagates to readCard's catch, and the
        // charge screen is not opened.
        CardStorage.getInstance(CardStorage.class).saveUserCard(activity, card);
        // 充值事件
        BusinessTracker.getInstance().track("etc_business_track", "charge_success_rate", "charge_read_time", 1);

        Intent chargeIntent = new Intent(activity, ChargeActivity.class);
        startActivity(chargeIntent);
        finish();
    }

    /**
     * 充值广西98卡
     */
    private void chargeGuangxi98(boolean pinLocked, UserCard card) throws Exception {
        // Cards with a locked PIN are refused with ERROR_6983. showReadCardError then unblocks the
        // PIN and offers a reread.
        if (pinLocked) {
            // The thrown code reaches readCard's catch. showReadCardError matches the exception
            // message against ERROR_6983 and takes its reset-and-reread branch.
            throw new ApduException(APDUErrorCode.ERROR_6983.getCode());
        } else {
            try {
                // 获取充值记录
                List<TransactionRecordAdapter> recordList = TransactionRecordAdapter
                        .parseRecords(cardHandleClient.readTransactionRecords(50));
                Logger.debug(String.format("%s", recordList));
                CacheStore.put("ChargeRecord", recordList);
            } catch (Exception e) {
                e.printStackTrace();
            }
            CardStorage.getInstance(CardStorage.class).saveUserCard(activity, card);
            //充值事件
            BusinessTracker.getInstance().track("etc_business_track", "charge_success_rate", "charge_read_time", 1);

            Intent chargeIntent = new Intent(activity, ChargeActivity.class);
            // Only this path sets IS_98_GUANGXI_FIRST. startCharge opens the same screen without
            // it.
            chargeIntent.putExtra("IS_98_GUANGXI_FIRST", true);
            startActivity(chargeIntent);
            finish();
        }
    }

    /**
     * 查询是否为苏通卡
     */
    private void activateYunZhengCard(final ChannelCardAdapter cardAdapter, final UserCard card) {
        // Runs on the read worker. There are three outcomes: a card without a plate goes to plate
        // entry, a Su Tong card goes to the Yun Zheng check, and any other card gets a toast.
        if (TextUtils.isEmpty(cardAdapter.getPlateNumber().trim())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // In the no-plate branch the chosen net number becomes Jiangsu, both in the
                    // cache and through EtcUtils, and the open-card info is cleared before
                    // CheckPlateNumberActivity starts with the yunzhen flag.
                    trackEvent("yun_zhen_state_no_plate", openCardInfo.getCardNo());
                    CacheStore.put("chooseNetNumber", CardHandleClient.EtcChannel.JIANG_SU.getNetNo());
                    EtcUtils.saveChooseNetNumber(CardHandleClient.EtcChannel.JIANG_SU.getNetNo());
                    OpenCardModel.getInstance(OpenCardModel.class).clearOpenCardInfo();
                    Intent intent = new Intent(activity, CheckPlateNumberActivity.class);
                    intent.putExtra("yunzhen", true);
                    startActivity(intent);
                    finish();
                }
            });
        } else if (CardHandleClient.isSuTongCard(openCardInfo.getCardNo())) {
            // openCardInfo.getCardNo() was just set by readCard for this action, so the Su Tong
            // check uses the card just read.
            BusinessTracker.getInstance().track("etc_business_track", "open_card_success_rate", "open_card_read_time", 1);

            // The holder name comes from a second adapter over the card's getF0016() bytes. The
            // plate number, color and user type come from the F0015 adapter.
            ChannelCardDataAdapter channelCardData = new ChannelCardDataAdapter(card.getF0016());
            openCardInfo.setAccountName(channelCardData.getHolderName());

            openCardInfo.setMotorCard(cardAdapter.getPlateNumber());

            try {
                // A plate color that is not a number is printed and skipped, and the earlier color
                // value is kept.
                openCardInfo.setColor(Integer.parseInt(cardAdapter.getPlateColor()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            openCardInfo.setUserType(cardAdapter.getUserType());
            openCardModel.saveOpenCardInfo(openCardInfo);

            // The same intent serves as this activity's result and starts
            // CheckYunZhengCardActivity, so both the caller and the new screen get card_info.
            Intent intent = new Intent(activity, CheckYunZhengCardActivity.class);
            intent.putExtra("card_info", openCardInfo);
            setResult(RESULT_OK, intent);
            startActivity(intent);
            finish();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String msg = getString(R.string.not_yun_zheng_card_tip, openCardInfo.getCardNo());
                    ToastManager.getInstance().show(msg);
                }
            });
        }
    }

    /**
     * 查询是否为苏通卡
     */
    private void checkYunZhengCard(final ChannelCardAdapter cardAdapter) {
        // Builds the full card number from the card just read. For example, net number 3201 and
        // card number 1234567890 give 32011234567890, which is then compared with the stored
        // open-card number.
        cardNumber = ByteUtils.bytesToHexString(cardAdapter.getNetNoBytes()) + cardAdapter.getCardNumber();
        if (CardHandleClient.isSuTongCard(cardNumber)) {
            // The stored number comes from the earlier flow, because readCard leaves openCardInfo
            // alone for check_yun_zheng_card. A Su Tong card with a different number only gets a
            // toast naming both numbers.
            if (cardNumber.equals(openCardInfo.getCardNo())) {
                Intent intent = new Intent();
                openCardModel.saveOpenCardInfo(openCardInfo);
                intent.putExtra("card_info", openCardInfo);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String msg = getString(R.string.not_same_yun_zheng_card_tip, cardNumber
                                , openCardInfo.getCardNo());
                        ToastManager.getInstance().show(msg);
                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String msg = getString(R.string.not_yun_zheng_card_tip, cardNumber);
                    ToastManager.getInstance().show(msg);
                }
            });
        }
    }

    /**
     * 开卡：卡网编号与所选一致时保存开卡信息并返回
     */
    private void handleOpenCard(String cardNo) {
        // The net-number prefix of the card must equal the cached chooseNetNumber. For example, a
        // card from net 3201 passes only when 3201 was chosen, and any other card goes to the
        // mismatch tip.
        if (cardNo.equals(CacheStore.get("chooseNetNumber"))) {
            BusinessTracker.getInstance().track("etc_business_track", "open_card_success_rate", "open_card_read_time", 1);
            Intent intent = new Intent();
            openCardModel.saveOpenCardInfo(openCardInfo);
            intent.putExtra("card_info", openCardInfo);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            showCardTypeMismatch(cardNo);
        }
    }

    /**
     * 企业开卡：卡网编号与所选一致时返回开卡信息
     */
    private void handleEnterpriseOpenCard(String cardNo) {
        // Same check as handleOpenCard, without saving here. readCard saves openCardInfo after
        // this handler returns in either case.
        if (cardNo.equals(CacheStore.get("chooseNetNumber"))) {
            BusinessTracker.getInstance().track("etc_business_track", "open_card_success_rate", "open_card_read_time", 1);
            Intent intent = new Intent();
            intent.putExtra("card_info", openCardInfo);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            showCardTypeMismatch(cardNo);
        }
    }

    /**
     * 重写卡
     */
    private void rewriteCard(UserCard card, String cardNo, final Dialog dialog) throws Exception {

    }

    /**
     * 开卡、激活、验证的统计调用
     */
    private void trackReadFailure(Exception e) {
        // Maps the current action to the matching failure tracker. The reason is the exception
        // message, an empty string for a null exception, and it may be null when the exception has
        // no message.
        String tag = getIntent().getAction();
        String reason = "";
        if (null != e) {
            reason = e.getMessage();
        }
        // A null action is switched on as an empty string, so it reaches the default branch
        // instead of throwing.
        switch (tag == null ? "" : tag) {
            case "PERSON_OPEN_CARD":
                trackOpenReadCard(false, reason);
                break;
            case "activate_yun_zheng_su_tong":
                trackYunZhengReadCard(false, reason);
                break;
            case "check_yun_zheng_card":
                trackYunZhengCheckRead(false, reason);
                break;
            default:
                break;
        }
    }

    /**
     * Logs an open-card label event. Success sends only the success flag, and failure sends the
     * fail flag with the reason.
     */
    private void trackOpenReadCard(boolean isSuccess, String reason) {
        if (isSuccess) {
            HashMap<String, String> map = new HashMap<>();
            map.put("open_read_card_success", "1");
            EtcTracker.logOpenCardLabel(map, "open_read_card_success");
        } else {
            HashMap<String, String> map = new HashMap<>();
            map.put("reason", reason);
            map.put("open_read_card_fail", "1");
            EtcTracker.logOpenCardLabel(map, "open_read_card_fail");
        }
    }

    /**
     * Same pattern as trackOpenReadCard, using the labels for reading a card for Yun Zheng
     * activation.
     */
    private void trackYunZhengReadCard(boolean isSuccess, String reason) {
        if (isSuccess) {
            HashMap<String, String> map = new HashMap<>();
            map.put("yun_zhen_read_card_success", "1");
            EtcTracker.logOpenCardLabel(map, "yun_zhen_read_card_success");
        } else {
            HashMap<String, String> map = new HashMap<>();
            map.put("reason", reason);
            map.put("yun_zhen_read_card_fail", "1");
            EtcTracker.logOpenCardLabel(map, "yun_zhen_read_card_fail");
        }
    }

    /**
     * Same pattern as trackOpenReadCard, using the labels for the Yun Zheng card check.
     */
    private void trackYunZhengCheckRead(boolean isSuccess, String reason) {
        if (isSuccess) {
            HashMap<String, String> map = new HashMap<>();
            map.put("yun_zhen_check_read_success", "1");
            EtcTracker.logOpenCardLabel(map, "yun_zhen_check_read_success");
        } else {
            HashMap<String, String> map = new HashMap<>();
            map.put("reason", reason);
            map.put("yun_zhen_check_read_fail", "1");
            EtcTracker.logOpenCardLabel(map, "yun_zhen_check_read_fail");
        }
    }

    /**
     * Logs a one-off event whose name is both the map key and the label, with the card number
     * attached under cardno.
     */
    private void trackEvent(String eventName, String cardNo) {
        HashMap<String, String> map = new HashMap<>();
        map.put(eventName, "1");
        map.put("cardno", cardNo);
        EtcTracker.logOpenCardLabel(map, eventName);
    }

    private void cacheChargeRecords() {
        // Fire-and-forget read of up to 50 records. A failure is only printed and leaves
        // ChargeRecord absent, because initData removed it.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<TransactionRecordAdapter> recordList = TransactionRecordAdapter.parseRecords(cardHandleClient.readTransactionRecords(50));
                    Logger.debug(String.format("%s", recordList));
                    CacheStore.put("ChargeRecord", recordList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 卡网编号与所选不一致时，提示卡类型
     */
    private void showCardTypeMismatch(final String cardNo) {
        // Builds the mismatch tip on the main thread. The first part depends on the chosen
        // province, the card type name depends on the card that was read, and the card's net
        // number comes last.
        EtcUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // When the cache has no chosen net number, the persisted choice from EtcUtils is
                // used and written back to the cache for later comparisons.
                String chooseNumber = CacheStore.get("chooseNetNumber");
                if (TextUtils.isEmpty(chooseNumber)) {
                    chooseNumber = EtcUtils.getChooseNetNumber();
                    CacheStore.put("chooseNetNumber", chooseNumber);
                }
                String errorTip = "";
                if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(chooseNumber)) {
                    errorTip = getString(R.string.check_guizhou_card_type_tip) + getCardTypeName(cardNo);
                } else if (CardHandleClient.EtcChannel.SHAN_XI.getNetNo().equals(chooseNumber)) {
                    errorTip = getString(R.string.check_shanxi_card_type_tip) + getCardTypeName(cardNo);
                } else if (CardHandleClient.EtcChannel.JIANG_SU.getNetNo().equals(chooseNumber)) {
                    errorTip = getString(R.string.check_jiangsu_card_type_tip) + getCardTypeName(cardNo);
                } else if (CardHandleClient.EtcChannel.GUANG_XI.getNetNo().equals(chooseNumber)) {
                    errorTip = getString(R.string.check_guangxi_card_type_tip) + getCardTypeName(cardNo);
                } else if (CardHandleClient.EtcChannel.GUANG_DONG.getNetNo().equals(chooseNumber)) {
                    errorTip = getString(R.string.check_guangdong_card_type_tip) + getCardTypeName(cardNo);
                } else if (CardHandleClient.EtcChannel.SHAN_DONG.getNetNo().equals(chooseNumber)) {
                    errorTip = getString(R.string.check_shandong_card_type_tip) + getCardTypeName(cardNo);
                } else if (CardHandleClient.EtcChannel.SHAN_DONG_02.getNetNo().equals(chooseNumber)) {
                    // Both Shandong net numbers share one tip string.
                    errorTip = getString(R.string.check_shandong_card_type_tip) + getCardTypeName(cardNo);
                } else if (CardHandleClient.EtcChannel.GAN_SU.getNetNo().equals(chooseNumber)) {
                    errorTip = getString(R.string.check_gansu_card_type_tip) + getCardTypeName(cardNo); 
                } else if (CardHandleClient.EtcChannel.LIAO_NING.getNetNo().equals(chooseNumber)) {
                    errorTip = getString(R.string.check_liao_ning_card_type_tip) + getCardTypeName(cardNo);  
                } else {
                    // A chosen net number outside the listed channels gets the generic tip, with
                    // no card type name.
                    errorTip = getString(R.string.can_not_open_card_type_tip);
                }
                // For example, choosing Jiangsu and reading a Guangxi card gives the Jiangsu tip,
                // the Guangxi type name and that card's net number, in that order.
                showReReadDialog(errorTip + cardNo);
            }
        });
    }

    /**
     * Maps a net number to its card-type label, and returns an empty string for a net number
     * outside the listed channels.
     */
    private String getCardTypeName(String cardNo) {
        String type = "";
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(cardNo)) {
            type = getString(R.string.gui_zou_card_type);
        } else if (CardHandleClient.EtcChannel.SHAN_XI.getNetNo().equals(cardNo)) {
            type = getString(R.string.san_xi_card_type);
        } else if (CardHandleClient.EtcChannel.JIANG_SU.getNetNo().equals(cardNo)) {
            type = getString(R.string.su_tong_card_type);
        } else if (CardHandleClient.EtcChannel.GUANG_XI.getNetNo().equals(cardNo)) {
            type = getString(R.string.guang_xi_card_type);
        } else if (CardHandleClient.EtcChannel.GUANG_DONG.getNetNo().equals(cardNo)) {
            type = getString(R.string.guang_dong_card_type);
        } else if (CardHandleClient.EtcChannel.SHAN_DONG.getNetNo().equals(cardNo)) {
            type = getString(R.string.shan_dong_card_type);
        } else if (CardHandleClient.EtcChannel.SHAN_DONG_02.getNetNo().equals(cardNo)) {
            type = getString(R.string.shan_dong_card_type);
        } else if (CardHandleClient.EtcChannel.GAN_SU.getNetNo().equals(cardNo)) {
            type = getString(R.string.gan_su_card_type);
        } else if (CardHandleClient.EtcChannel.LIAO_NING.getNetNo().equals(cardNo)) { 
            type = getString(R.string.liao_ning_card_type);
        }
        return type;
    }

    /**
     * Reread dialog for a card from the wrong province. Reread calls readCard again with the
     * unchanged action, and cancel finishes the activity.
     */
    private void showReReadDialog(final String tip) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The reread sound plays before the dialog is built, and this runs on the UI
                // thread because callers may be on a worker.
                SoundPlayer.playReread(activity);
                AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                builder.setOutsideCancelable(true)
                        .setLeftButtonText(getString(R.string.cancel))
                        .setRightButtonText(getString(R.string.re_read))
                        .setRightButtonTextColor(R.color.c8_blue_color)
                        .setMessage(tip)
                        .setRightButtonListener(new AlertDialogBuilder.DialogButtonListener() {
                            @Override
                            public void onClick(AlertDialogBuilder builder) {
                                builder.dismiss();
                                readCard();
                            }
                        })
                        .setLeftButtonListener(new AlertDialogBuilder.DialogButtonListener() {
                            @Override
                            public void onClick(AlertDialogBuilder builder) {
                                builder.dismiss();
                                finish();
                            }
                        });
                builder.show();
            }
        });
    }

    /**
     * Builds the failure dialog on the UI thread and chooses its message and reread behavior by
     * the exception type and APDU code, then reports the error.
     */
    private void showReadCardError(final Exception e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The suffix is empty for a null exception. Otherwise it wraps the message, or the
                // UNKNOWN code's message when the exception has none; for example, a message
                // "timeout" gives "error msg:(timeout)".
                String message = "";
                if (null != e) {
                    if (!TextUtils.isEmpty(e.getMessage())) {
                        message = "error msg:(" + e.getMessage() + ")";
                    } else {
                        message = "error msg:(" + APDUErrorCode.UNKNOWN.getMessage() + ")";
                    }
                }

                SoundPlayer.playReread(activity);
                AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                builder.setOutsideCancelable(true)
                        .setLeftButtonText(getString(R.string.cancel))
                        .setRightButtonText(getString(R.string.re_read))
                        .setRightButtonTextColor(R.color.c8_blue_color)
                        .setRightButtonListener(new AlertDialogBuilder.DialogButtonListener() {
                            @Override
                            public void onClick(AlertDialogBuilder builder) {
                                builder.dismiss();
                                // Reread only reads again when the reader is still connected.
                                // Otherwise the reader is released, and the user has to connect
                                // again through the confirm button.
                                ObuReaderManager manager = ObuReaderManager.getInstance(activity);
                                if (manager.isReaderConnected()) {
                                    readCard();
                                } else {
                                    manager.releaseReader();
                                }
                            }
                        })
                        .setLeftButtonListener(new AlertDialogBuilder.DialogButtonListener() {
                            @Override
                            public void onClick(AlertDialogBuilder builder) {
                                builder.dismiss();
                                exit();
                                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            }
                        });
                // The APDU code is compared as the exception message. chargeGuangxi98 throws
                // ERROR_6983 this way, and other ApduException messages are looked up through
                // APDUErrorCode.fromCode.
                if (e instanceof ApduException) {
                    if (e.getMessage().equals(APDUErrorCode.ERROR_6983.getCode())) {
                        // 重置卡状态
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
                        // Replaces the reread listener set above. This listener does not dismiss
                        // the dialog before reading again.
                        builder.setRightButtonListener(new AlertDialogBuilder.DialogButtonListener() {
                            @Override
                            public void onClick(AlertDialogBuilder builder) {
                                ObuReaderManager manager = ObuReaderManager.getInstance(activity);
                                if (manager.isReaderConnected()) {
                                    readCard();
                                } else {
                                    manager.releaseReader();
                                }
                            }
                        })
                                .setMessage(getString(R.string.read_card_exception) + message);
                    } else if (e.getMessage().equals(APDUErrorCode.ERROR_9303.getCode())) {
                        // A locked card gets a dialog that cannot be cancelled by back or by
                        // touching outside, so only its buttons close it.
                        builder.setMessage(getString(R.string.card_lock) + message);
                        builder.setOutsideCancelable(false);
                        builder.setCancelable(false);
                    } else {
                        builder.setMessage(APDUErrorCode.fromCode(e.getMessage()).getMessage()
                                + message);
                    }
                } else if (e instanceof VFJException || e instanceof ObuAckException) {
                    // 读不到obu时重新准备读卡器
                    TaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ObuReaderManager.getInstance(activity).getReader().prepare();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.setMessage(e.getMessage() + message);
                } else {
                    // Any other exception, and the null case from readCard, shows the
                    // could-not-read message.
                    builder.setMessage(getString(R.string.un_read_your_card_obu) + message);
                }
                // This listener replaces the cancel listener set at the start of the chain. Cancel
                // therefore only dismisses the dialog and leaves the activity open.
                builder.setLeftButtonListener(new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick(AlertDialogBuilder builder) {
                        if (builder.isShowing()) {
                            builder.dismiss();
                        }
                    }
                });
                builder.show();
            }
        });
        // The report is made on the calling thread right after posting the dialog, with the
        // exception that may be null when the card read returned nothing.
        ErrorReporter.reportVfjException(e, "ReadCard", "EtcBluetoothReadCardActivity");
    }


    @Override
    protected int getTitleRes() {
        return R.string.read_card;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_bluetooth_open_read_card;
    }

    /**
     * 填充布局、绑定view
     */
    @Override
    protected void bindViews() {
        // Wires the title-bar buttons and the switch-reader button after the base class has set up
        // the layout.
        super.bindViews();
        confirmButton = (FlatButton) findViewById(R.id.btn_conform_read);
        switchPosButton = (FlatButton) findViewById(R.id.btn_switch_pos);
        blueIconView = (ImageView) findViewById(R.id.img_blue_icon);
        findingIconView = (ImageView) findViewById(R.id.img_finding_icon);
        changeReaderView = (TextView) findViewById(R.id.tv_change_nfc_reader);

        titleBar.setRightBtnVisibility(View.VISIBLE);
        titleBar.setRightBtnText(getString(R.string.change_obu));
        titleBar.setRightBtnTextColor(getResources().getColor(R.color.c3_text_color));
        titleBar.setOnBtnClickListener(new BaseTitleBar.ButtonClickListener() {

            @Override
            public void onLeftBtnClick(View view) {
                exit();
            }

            @Override
            public void onRightBtnClick(View view) {

                // The config defaults to "true". Unless it is set to something else, the reader
                // cannot be switched while setScanning(true) is in effect.
                boolean cannotSwitch = "true".equals(EtcUtils.getConfigWithDefault("etc_scan_can_not_switch", "true"));
                if (cannotSwitch && isScanning) {
                    Toast.makeText(activity, getString(R.string.device_scan_not_switch), Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(activity, ChooseObuActivity.class);
                    intent.setAction(getIntent().getAction());
                    intent.putExtra("BackPage", "EtcBluetoothReadCardActivity");
                    startActivity(intent);
                }

            }
        });

        // The switch button becomes visible only when DeviceModelChecker reports a supported
        // model, but its listener is set either way.
        if (DeviceModelChecker.isAnyModelSupported()) {
            switchPosButton.setVisibility(View.VISIBLE);
        }

        switchPosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fast repeat clicks are ignored. The forced-disable flag on DeviceModelChecker is
                // cleared before the target screen is chosen, and the shared card client is
                // released before this screen finishes.
                if (!EtcUtils.isFastRepeatClick()) {
                    DeviceModelChecker.setForceDisabled(false);
                    Intent intent = getSwitchReaderIntent();
                    intent.setAction(getIntent().getAction());
                    startActivity(intent);
                    CardHandleClient.release();
                    finish();
                }
            }
        });
    }

    @NonNull
    private Intent getSwitchReaderIntent() {
        Intent intent;
        if (DeviceModelChecker.isSupported()) {
            intent = new Intent(activity, ReadCardActivity.class);
        } else {
            if (null == CacheStore.get("ObuDevice")) {
                // 没有设备类型，切换到我的设备页面
                intent = new Intent(activity, ChooseObuActivity.class);
            } else {
                intent = new Intent(activity, EtcBluetoothReadCardActivity.class);
            }
        }
        return intent;
    }

    /**
     * 设置监听
     */
    @Override
    protected void bindListeners() {
        super.bindListeners();
        // Resets the card reader choice through CardReadWayHelper and then closes this screen.
        changeReaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CardReadWayHelper.initCardReader(activity);
                finish();
            }
        });
    }

    /**
     * 根据OBU类型初始化读卡器和view
     */
    private void initReaderView() {
        // Runs on every resume. Without a cached ObuDevice, it opens the OBU chooser but still
        // sets up the flow chart, the animation and the confirm button below.
        String obuType = CacheStore.get("ObuDevice");
        if (obuType == null) {
            Intent intent = new Intent(activity, ChooseObuActivity.class);
            intent.setAction(getIntent().getAction());
            intent.putExtra("BackPage", "EtcBluetoothReadCardActivity");
            startActivity(intent);
        } else if ("QianTongObu".equals(obuType) && bluetoothSupported) {
            // Each known OBU type name maps to a reader configuration number and an icon. An
            // unknown type, or a device without Bluetooth LE, leaves the reader configuration
            // unchanged.
            ObuReaderManager.getInstance(activity).configureReader(1);
            blueIconView.setImageResource(R.drawable.icon_qian_tong_obu);
        } else if ("SanQinObu".equals(obuType) && bluetoothSupported) {
            ObuReaderManager.getInstance(activity).configureReader(2);
            blueIconView.setImageResource(R.drawable.icon_san_qin_obu);
        } else if ("YueTongObu".equals(obuType) && bluetoothSupported) {
            ObuReaderManager.getInstance(activity).configureReader(3);
            blueIconView.setImageResource(R.drawable.icon_ast);
        } else if ("JinYiYueObu".equals(obuType) && bluetoothSupported) {
            ObuReaderManager.getInstance(activity).configureReader(4);
            blueIconView.setImageResource(R.drawable.yue_open_card_d);
        }

        HorizontalFlowChartView flowView = (HorizontalFlowChartView) findViewById(R.id.flow_view);
        // Charge shows a 4-step flow chart and TransferAmount a 3-step one, both at step 1. Other
        // actions leave the flow view as the layout defines it.
        if ("Charge".equals(getIntent().getAction())) {
            flowView.setText(getResources().getStringArray(R.array.flow_status));
            flowView.setVisibility(View.VISIBLE);
            flowView.setCircleSum(4);
            flowView.setNowCircle(1);
        } else if ("TransferAmount".equals(getIntent().getAction())) {
            flowView.setVisibility(View.VISIBLE);
            flowView.setText(getResources().getStringArray(R.array.transfer_flow_status));
            flowView.setCircleSum(3);
            flowView.setNowCircle(1);
        }

        findAnimation = AnimationUtils.loadAnimation(this, R.anim.bluetooth_find_anim);
        findAnimation.setInterpolator(new LinearInterpolator());


        // Replaces the confirm listener on each resume. Without Bluetooth LE the button only shows
        // the not-supported dialog.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bluetoothSupported) {
                    ObuReaderManager.showGpsTip(activity);
                    ObuReaderManager manager = ObuReaderManager.getInstance(activity);
                    // A connected reader reads at once. Otherwise the reader connects first, and
                    // the connecting and result callbacks switch the scanning UI on and off.
                    if (manager.isReaderConnected()) {
                        readCard();
                    } else {
                        manager.connectReader(new ConnectCallback() {
                            @Override
                            public void onConnecting() {
                                setScanning(true);
                            }

                            @Override
                            public void onConnected() {
                                setScanning(false);
                                // The connect callback posts readCard to the main thread, and any
                                // exception thrown by readCard there is swallowed.
                                EtcUtils.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            readCard();
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }

                            // A failed connection shows the connect-failed dialog. Reconnect in
                            // that dialog re-clicks the confirm button and runs this whole flow
                            // again.
                            @Override
                            public void onConnectFailed(ObuReader.ConnectStatus status) {
                                setScanning(false);
                                showConnectFailedDialog(status);
                            }
                        });
                    }
                } else {
                    showNotSupportBluetooth4Dialog();
                }
            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();
        // The reader and views are set up again on every resume, so an OBU chosen in
        // ChooseObuActivity takes effect when this screen comes back.
        initReaderView();
    }

    /**
     * Posts to the main thread, so connect callbacks can call it from any thread. It swaps the OBU
     * icon for the animated finding icon and disables both buttons while scanning.
     */
    private void setScanning(final boolean scanning) {
        EtcUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                isScanning = scanning;
                if (scanning) {
                    findingIconView.setVisibility(View.VISIBLE);
                    if (findAnimation != null) {
                        findingIconView.setAnimation(findAnimation);
                        findingIconView.startAnimation(findAnimation);
                    }
                    blueIconView.setVisibility(View.INVISIBLE);
                    confirmButton.setEnabled(false);
                    switchPosButton.setEnabled(false);
                    confirmButton.setText(getResources().getString(R.string.etc_blue_btn_text_2));
                } else {
                    findingIconView.clearAnimation();
                    confirmButton.setEnabled(true);
                    switchPosButton.setEnabled(true);
                    findingIconView.setVisibility(View.INVISIBLE);
                    blueIconView.setVisibility(View.VISIBLE);
                    confirmButton.setText(getResources().getString(R.string.etc_blue_btn_text_1));
                }
            }
        });
    }

    /**
     * Stops any reading or reread sound before finishing.
     */
    private void exit() {
        SoundPlayer.stopSound();
        finish();
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the enable-Bluetooth request from initData. A successful connection only shows
        // a toast and does not start a read.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            ObuReaderManager manager = ObuReaderManager.getInstance(activity);
            manager.connectReader(new ConnectCallback() {
                @Override
                public void onConnecting() {
                }

                @Override
                public void onConnected() {
                    ToastManager.getInstance().show(getString(R.string.connect_success));
                }

                @Override
                public void onConnectFailed(ObuReader.ConnectStatus status) {
                    showConnectFailedDialog(status);
                }
            });
        }
        // Code 30 is the record chooser started by chooseChargeRecord. The activity finishes
        // whatever the result, and only a RESULT_OK with data is passed on to this screen's
        // caller.
        if (requestCode == 30) {
            if (resultCode == RESULT_OK && data != null) {
                setResult(RESULT_OK, data);
                activity.finish();
            } else {
                activity.finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the connect failure status on the main thread. The dialog can be dismissed by touching
     * outside, but not by back.
     */
    private void showConnectFailedDialog(final ObuReader.ConnectStatus status) {
        EtcUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                builder.setMessage(status.getMessage());
                builder.setOutsideCancelable(true);
                builder.setLeftButtonText(getString(R.string.cancel));
                builder.setCancelable(false);
                builder.setRightButtonTextColor(R.color.c8_blue_color);
                builder.setRightButtonText(getString(R.string.re_connect));
                builder.setRightButtonListener(new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick(AlertDialogBuilder builder) {
                        builder.dismiss();
                        // Reconnect dismisses the dialog and clicks the confirm button again.
                        EtcBluetoothReadCardActivity.this.confirmButton.performClick();
                    }
                });
                builder.show();
            }
        });
    }


    /**
     * 广西98维护
     */
    private void maintainGuangxi98(final String cardNo, final Dialog dialog) {
        // Called from the read worker. It closes the reading dialog on the UI thread and opens the
        // Guangxi dialog only for card numbers that begin with the Guangxi net number; other cards
        // get a toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (null != dialog) {
                        dialog.dismiss();
                    }
                    if (cardNo.startsWith(CardHandleClient.EtcChannel.GUANG_XI.getNetNo())) {
                        cardDialog.onCardNumberEntered(cardNo);
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.guangxi_active_tip), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 广西98激活
     */
    protected void activateGuangxi98(final String cardNo, final Dialog dialog) throws Exception {
        // Called on the read worker. The UI post swaps the reading dialog for a progress dialog,
        // while changeLevel runs on the calling worker and its outcome is posted back to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (null != dialog && dialog.isShowing()) {
                        dialog.dismiss();

                        progressDialog = new AlertDialogBuilder(activity, AlertDialogBuilder.TYPE_PROGRESS);
                        progressDialog.setMessage(getString(R.string.active_ing));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            // The card number comes from readCard, and false is passed as the second argument. An
            // exception from this call shows the error dialog instead of the success dialog.
            cardHandleClient.changeLevel(cardNo, false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The result dialog is shown before the progress dialog is dismissed. An
                        // exception from either call is only printed.
                        showActivateSuccessDialog();
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (final Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showActivateErrorDialog(e);
                        progressDialog.dismiss();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                }
            });
        }

    }

    /**
     * The left button retries by setting the action back to gx_98_active and reading again, and
     * the right button finishes the activity. The exception message, when present, follows the
     * activation error text.
     */
    private void showActivateErrorDialog(final Exception e) {
        String message = "";
        if (null != e && !TextUtils.isEmpty(e.getMessage())) {
            message += e.getMessage();
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setLeftButtonVisible(true);
        builder.setLeftButtonText(activity.getResources().getString(R.string.re_try));
        builder.setRightButtonText(activity.getResources().getString(R.string.cancel));
        builder.setRightButtonTextColor(R.color.c8_blue_color);
        builder.setMessage(activity.getResources().getString(R.string.active_error) + message);
        builder.setRightButtonListener(new AlertDialogBuilder.DialogButtonListener() {
            @Override
            public void onClick(AlertDialogBuilder builder) {
                builder.dismiss();
                finish();
            }
        })
                .setLeftButtonListener(new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick(AlertDialogBuilder builder) {
                        builder.dismiss();
                        // The action is set again before the read, so the reread dispatches to
                        // request code 18.
                        getIntent().setAction("gx_98_active");
                        readCard();
                    }
                });
        builder.show();
    }

    private void showActivateSuccessDialog() {
        // Only the OK button is visible, and it finishes the activity. The hidden left button
        // finishes as well.
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setLeftButtonVisible(false);
        builder.setRightButtonText(activity.getResources().getString(R.string.ok));
        builder.setRightButtonTextColor(R.color.c8_blue_color);
        builder.setMessage(activity.getResources().getString(R.string.active_success));
        builder.setRightButtonListener(new AlertDialogBuilder.DialogButtonListener() {
            @Override
            public void onClick(AlertDialogBuilder builder) {
                builder.dismiss();
                finish();
            }
        })
                .setLeftButtonListener(new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick(AlertDialogBuilder builder) {
                        builder.dismiss();
                        finish();
                    }
                });
        builder.show();
    }

    /**
     * Package-private Guangxi dialog created in onCreate and used by maintainGuangxi98 on the UI
     * thread.
     */
    Guangxi98CardDialog cardDialog;
}
