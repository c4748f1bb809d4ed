/*
 * Reads an ETC user card through CardHandleClient and, depending on the intent action, either
 * returns the card data to the caller or moves on to the next screen. onCreate loads the shared
 * OpenCardInfo, prepares the card client and builds the Guangxi 98 dialog. bindViews creates
 * readingDialog. Every read, whether from the confirm button, a re-read button or a dialog
 * callback, goes through readCard: it does the card I/O on a TaskExecutor worker and then maps the
 * action string to a numbered branch. Branches share data through CacheStore keys such as
 * "chooseNetNumber", "cardNetNumber", "UserCard" and "ChargeRecord", and through activity results.
 * Read and activation failures end in dialogs whose retry button calls readCard again.
 */
package com.solnorix.etc.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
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
import com.solnorix.common.dialog.AlertDialogBuilder.DialogButtonListener;
import com.solnorix.common.wiget.HorizontalFlowChartView;
import com.solnorix.track.BusinessTracker;
import com.solnorix.ui.toast.ToastManager;
import com.solnorix.etc.charge.ChargeActivity;
import com.solnorix.etc.charge.ChargeRecordActivity;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.model.CardStorage;
import com.solnorix.etc.model.DeviceModel;
import com.solnorix.etc.model.OpenCardModel;
import com.solnorix.etc.model.ResultCallback;
import com.solnorix.etc.model.TerminalNumberModel;
import com.solnorix.etc.model.entities.DeviceInfo;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.open.CheckPlateNumberActivity;
import com.solnorix.etc.open.CheckYunZhengCardActivity;
import com.solnorix.etc.open.OpenCardVoucherActivity;
import com.solnorix.etc.track.EtcTracker;
import com.solnorix.etc.utils.ChannelCardAdapter;
import com.solnorix.etc.utils.ChannelCardDataAdapter;
import com.solnorix.etc.utils.ErrorReporter;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etc.utils.SoundPlayer;
import com.solnorix.etc.utils.TransactionRecordAdapter;
import com.solnorix.etc.vfj.APDUErrorCode;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.etc.vfj.CardHandleClient.EtcChannel;
import com.solnorix.etc.widget.Guangxi98CardDialog;
import com.solnorix.etcobureader.reader.DeviceModelChecker;
import com.solnorix.etcobureader.reader.UmsServiceBinder;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugincommons.widget.titlebar.BaseTitleBar;
import com.solnorix.utils.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ReadCardActivity extends BaseBluetoothReceiverActivity {
    /**
     * Made visible only for the "Charge" and "TransferAmount" actions, with the first step marked
     * as the current one.
     */
    HorizontalFlowChartView flowView;
    /**
     * Stays null if CardHandleClient.getInstance throws. It is replaced after a successful
     * terminal-number refresh and when readCard sees the net number change. It is used both from
     * worker threads and from posted UI runnables.
     */
    private CardHandleClient cardHandleClient;
    /**
     * Created in bindViews and handed to TaskExecutor.executeWithProgress by readCard.
     * activateCard swaps it for a non-cancellable "activating" progress dialog.
     */
    private AlertDialogBuilder readingDialog;
    private OpenCardModel openCardInfoStore;
    /**
     * Filled from the card by readCard for every action except the Yun Zheng check. readCard saves
     * it through openCardInfoStore after each dispatched branch.
     */
    private OpenCardInfo openCardInfo;
    /**
     * Set by handleYunZhengCheck so that the toast runnables it posts can read the freshly built
     * card number.
     */
    private String cardNo;
    public static final String TAG = ReadCardActivity.class.getSimpleName();
    /**
     * Both of its callbacks rewrite the intent action before calling readCard, so the next read is
     * dispatched to the activation branch or to the direct-charge branch.
     */
    Guangxi98CardDialog guangxi98Dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored info is loaded first. A fresh empty OpenCardInfo replaces a missing one, so
        // readCard's setters always have an object to write into.
        openCardInfoStore = OpenCardModel.getInstance(OpenCardModel.class);
        openCardInfo = openCardInfoStore.getOpenCardInfo();
        if (openCardInfo == null) {
            openCardInfo = new OpenCardInfo();
        }
        // Refreshes the terminal number only when it has expired. initCardHandleClient below then
        // creates the client at once, and a successful refresh later releases that client and
        // builds a fresh one.
        checkTerminalNumber();
        // The remote-list reader (X990) talks to the UMS service, which must be bound first.
        if (DeviceModelChecker.isRemoteSupported()) {
            new UmsServiceBinder().bind(activity);
        }
        initCardHandleClient();
        SoundPlayer.playChooseReader(activity);
        // Clears any record list cached by an earlier read. saveChargeRecords and
        // saveChargeRecordsAsync fill this key again during this screen.
        CacheStore.delete("ChargeRecord");
        guangxi98Dialog = new Guangxi98CardDialog(this, new Guangxi98CardDialog.CardActionListener() {

            @Override
            public void onActivate() {
                // "gx_98_active" maps to branch 18 in readCard, which activates the card that is
                // read next.
                ReadCardActivity.this.getIntent().setAction("gx_98_active");
                readCard();
            }

            @Override
            public void onRecharge() {
                // "Charge_guangxi_98" maps to branch 17, which runs handleChargeFirst on the card
                // that is read next.
                ReadCardActivity.this.getIntent().setAction("Charge_guangxi_98");
                readCard();
            }
        });
    }

    /**
     * Fetching runs only when TerminalNumberModel reports that the cached terminal number has
     * expired, and the result arrives later through the callback. When no refresh is needed, the
     * client built by initCardHandleClient is used as is.
     */
    private void checkTerminalNumber() {
        if (TerminalNumberModel.isTnoExpired()) {
            TerminalNumberModel.getInstance(TerminalNumberModel.class).fetchTerminalNumber(activity, new ResultCallback<DeviceInfo>() {
                @Override
                public void onSuccess(DeviceInfo deviceInfo) {
                    try {
                        // Device info is cached only when it carries a non-empty terminal number.
                        // The fetch time is stored beside it in milliseconds since the epoch.
                        if (!TextUtils.isEmpty(deviceInfo.getTerminalNo())) {
                            CacheStore.put("deviceInfo", deviceInfo);
                            CacheStore.put("last_get_tno_time", new Date().getTime());
                        }
                        CardHandleClient.release();
                        cardHandleClient = CardHandleClient.getInstance(activity);
                    } catch (Exception e) {
                        // Failures are reported under the same "InitVfjSDK" label that
                        // initCardHandleClient uses.
                        ErrorReporter.reportVfjException(e, "InitVfjSDK", TAG);
                        e.printStackTrace();
                    }
                }

                // On failure the client created by initCardHandleClient stays in use.
                @Override
                public void onError(ErrorCode errorCode) {

                }
            });
        }
    }

    /**
     * On failure the field keeps its previous value, which is null on the first call, and the
     * error is reported. readCard calls this again whenever the field is still null.
     */
    private void initCardHandleClient() {
        try {
            cardHandleClient = CardHandleClient.getInstance(activity);
        } catch (Exception e) {
            ErrorReporter.reportVfjException(e, "InitVfjSDK", TAG);
            e.printStackTrace();
        }
    }

    /**
     * Called from worker threads, so the dialog is built on the main thread. The message is the
     * province tip for the net number the user chose, then the display name of the card's own net
     * type, then the card's raw net number. For example, with Jiangsu chosen and a Guangxi card
     * read, it gives the Jiangsu tip, then the Guangxi card-type name, then the Guangxi net
     * number. A chosen net outside the nine known channels gets the generic "cannot open" tip with
     * no type name.
     */
    private void showCardTypeError(final String internalNo) {
        EtcUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String tips = "";
                // The finish methods compare against this cache key without any fallback. If the
                // key was empty, their comparison fails and this method lands here, fills the key
                // from EtcUtils and stores it, so a re-read compares against the filled value.
                String currentChooseNetNumber = CacheStore.get("chooseNetNumber");
                if (TextUtils.isEmpty(currentChooseNetNumber)) {
                    currentChooseNetNumber = EtcUtils.getChooseNetNumber();
                    CacheStore.put("chooseNetNumber", currentChooseNetNumber);
                }
                if (EtcChannel.GUI_ZHOU.getNetNo().equals(currentChooseNetNumber)) {
                    tips = getString(R.string.check_guizhou_card_type_tip) + getCardTypeName(internalNo);
                } else if (EtcChannel.SHAN_XI.getNetNo().equals(currentChooseNetNumber)) {
                    tips = getString(R.string.check_shanxi_card_type_tip) + getCardTypeName(internalNo);
                } else if (EtcChannel.JIANG_SU.getNetNo().equals(currentChooseNetNumber)) {
                    tips = getString(R.string.check_jiangsu_card_type_tip) + getCardTypeName(internalNo);

                } else if (EtcChannel.GUANG_XI.getNetNo().equals(currentChooseNetNumber)) {
                    tips = getString(R.string.check_guangxi_card_type_tip) + getCardTypeName(internalNo);

                } else if (EtcChannel.GUANG_DONG.getNetNo().equals(currentChooseNetNumber)) {
                    tips = getString(R.string.check_guangdong_card_type_tip) + getCardTypeName(internalNo);
                } else if (EtcChannel.SHAN_DONG.getNetNo().equals(currentChooseNetNumber)) {
                    tips = getString(R.string.check_shandong_card_type_tip) + getCardTypeName(internalNo);
                } else if (EtcChannel.SHAN_DONG_02.getNetNo().equals(currentChooseNetNumber)) {
                    tips = getString(R.string.check_shandong_card_type_tip) + getCardTypeName(internalNo);
                } else if (EtcChannel.GAN_SU.getNetNo().equals(currentChooseNetNumber)) {
                    tips = getString(R.string.check_gansu_card_type_tip) + getCardTypeName(internalNo);
                } else if (EtcChannel.LIAO_NING.getNetNo().equals(currentChooseNetNumber)) {
                    tips = getString(R.string.check_liao_ning_card_type_tip) + getCardTypeName(internalNo);
                } else {
                    tips = getString(R.string.can_not_open_card_type_tip);
                }
                // The raw net number is appended in every case, the generic one included.
                tips += internalNo;
                showCardDialog(tips);
            }
        });
    }

    /**
     * Turns a card net number into its display name, and returns an empty string for a net not in
     * the list. Both Shandong net numbers give the same name. An empty result leaves the tip
     * prefix followed directly by the number.
     */
    private String getCardTypeName(String internalNo) {
        String cardTypeName = "";
        if (EtcChannel.GUI_ZHOU.getNetNo().equals(internalNo)) {
            cardTypeName = getString(R.string.gui_zou_card_type);
        } else if (EtcChannel.SHAN_XI.getNetNo().equals(internalNo)) {
            cardTypeName = getString(R.string.san_xi_card_type);
        } else if (EtcChannel.JIANG_SU.getNetNo().equals(internalNo)) {
            cardTypeName = getString(R.string.su_tong_card_type);
        } else if (EtcChannel.GUANG_XI.getNetNo().equals(internalNo)) {
            cardTypeName = getString(R.string.guang_xi_card_type);
        } else if (EtcChannel.GUANG_DONG.getNetNo().equals(internalNo)) {
            cardTypeName = getString(R.string.guang_dong_card_type);
        } else if (EtcChannel.SHAN_DONG.getNetNo().equals(internalNo)) {
            cardTypeName = getString(R.string.shan_dong_card_type);
        } else if (EtcChannel.SHAN_DONG_02.getNetNo().equals(internalNo)) {
            cardTypeName = getString(R.string.shan_dong_card_type);
        } else if (EtcChannel.GAN_SU.getNetNo().equals(internalNo)) {
            cardTypeName = getString(R.string.gan_su_card_type);
        } else if (EtcChannel.LIAO_NING.getNetNo().equals(internalNo)) {
            cardTypeName = getString(R.string.liao_ning_card_type);
        }
        return cardTypeName;
    }

    /**
     * Branch 0, enterprise open. A card whose net number matches the chosen one is returned in
     * "card_info" with RESULT_OK. Here the info is not saved, which readCard does itself after the
     * branch returns. Any other card gets the type-mismatch dialog.
     */
    private void finishOpenCardResult(String netNo) {
        String currentChooseNetNumber = CacheStore.get("chooseNetNumber");
        if (netNo.equals(currentChooseNetNumber)) {
            BusinessTracker.getInstance().track("etc_business_track", "open_card_success_rate",
                    "open_card_read_time", 1);
            Intent data = new Intent();
            data.putExtra("card_info", openCardInfo);
            setResult(RESULT_OK, data);
            finish();
        } else {
            showCardTypeError(netNo);
        }
    }

    /**
     * Branch 1. Same check as finishOpenCardResult, except that openCardInfo is saved before it is
     * put into the result intent.
     */
    private void saveAndFinishOpenCard(String netNo) {
        String currentChooseNetNumber = CacheStore.get("chooseNetNumber");
        if (netNo.equals(currentChooseNetNumber)) {
            BusinessTracker.getInstance().track("etc_business_track", "open_card_success_rate",
                    "open_card_read_time", 1);
            Intent data = new Intent();
            openCardInfoStore.saveOpenCardInfo(openCardInfo);
            data.putExtra("card_info", openCardInfo);
            setResult(RESULT_OK, data);
            finish();
        } else {
            showCardTypeError(netNo);
        }

    }

    /**
     * Branch 2. The open-read success label is logged before the net numbers are compared, so a
     * card from the wrong net still counts as a successful read in that metric, while the business
     * tracker only counts matching cards.
     */
    private void finishOpenCardSuccess(String netNo) {
        trackOpenReadCard(true, "success");
        String currentChooseNetNumber = CacheStore.get("chooseNetNumber");
        if (netNo.equals(currentChooseNetNumber)) {
            BusinessTracker.getInstance().track("etc_business_track", "open_card_success_rate",
                    "open_card_read_time", 1);
            Intent data = new Intent();
            openCardInfoStore.saveOpenCardInfo(openCardInfo);
            data.putExtra("card_info", openCardInfo);
            setResult(RESULT_OK, data);
            finish();
        } else {
            showCardTypeError(netNo);
        }

    }

    private void transferAmount() {

    }

    /**
     * Returns openCardInfo to the caller without saving it when the net number matches the chosen
     * one. Otherwise it shows the type-mismatch dialog.
     */
    private void finishSimpleResult(String netNo) {
        String currentChooseNetNumber = CacheStore.get("chooseNetNumber");
        if (netNo.equals(currentChooseNetNumber)) {
            BusinessTracker.getInstance().track("etc_business_track", "open_card_success_rate",
                    "open_card_read_time", 1);

            Intent data = new Intent();
            data.putExtra("card_info", openCardInfo);
            setResult(RESULT_OK, data);
            finish();
        } else {
            showCardTypeError(netNo);
        }

    }

    /**
     * Branch 3, run on the read worker. A card with a blank plate number clears the stored info,
     * forces the Jiangsu net choice and opens the plate check with the "yunzhen" flag. A Su Tong
     * card with a plate copies the holder and vehicle data into openCardInfo, saves it and opens
     * CheckYunZhengCardActivity. Any other card only gets a toast.
     */
    private void handleYunZhengCard(final ChannelCardAdapter ch, final UserCard uc) {
        trackYunZhenRead(true, "success");
        // The plate number is trimmed before the emptiness test, so a plate made only of spaces
        // counts as missing. getPlateNumber must not return null here.
        if (TextUtils.isEmpty(ch.getPlateNumber().trim())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    trackCardEvent("yun_zhen_state_no_plate", openCardInfo.getCardNo());
                    // Writes the Jiangsu net number into the cache key and into the EtcUtils
                    // store, the two sources that showCardTypeError reads from, so the plate-check
                    // flow continues under the Jiangsu net.
                    CacheStore.put("chooseNetNumber", EtcChannel.JIANG_SU.getNetNo());
                    EtcUtils.saveChooseNetNumber(EtcChannel.JIANG_SU.getNetNo());
                    OpenCardModel.getInstance(OpenCardModel.class).clearOpenCardInfo();
                    Intent intent = new Intent(activity, CheckPlateNumberActivity.class);
                    intent.putExtra("yunzhen", true);
                    startActivity(intent);
                    finish();
                }
            });
        } else if (CardHandleClient.isSuTongCard(openCardInfo.getCardNo())) {
            BusinessTracker.getInstance().track("etc_business_track", "open_card_success_rate",
                    "open_card_read_time", 1);
            // The holder name comes from the card's F0016 data. Plate, colour and user type come
            // from the F0015 data already wrapped in ch.
            final ChannelCardDataAdapter df = new ChannelCardDataAdapter(uc.getF0016());
            openCardInfo.setAccountName(df.getHolderName());
            openCardInfo.setMotorCard(ch.getPlateNumber());
            try {
                // The colour is parsed from getPlateColor. A non-numeric value leaves the
                // previous colour in place.
                openCardInfo.setColor(Integer.parseInt(ch.getPlateColor()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            openCardInfo.setUserType(ch.getUserType());

            openCardInfoStore.saveOpenCardInfo(openCardInfo);

            // One intent is used both as the activity result and to start
            // CheckYunZhengCardActivity, so the caller and the new screen each receive
            // "card_info".
            Intent data = new Intent(activity, CheckYunZhengCardActivity.class);
            data.putExtra("card_info", openCardInfo);
            setResult(RESULT_OK, data);
            startActivity(data);
            finish();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String toastMsg = getString(R.string.not_yun_zheng_card_tip, openCardInfo.getCardNo());
                    ToastManager.getInstance().show(toastMsg);
                }
            });
        }
    }

    /**
     * Branch 4. openCardInfo is not refreshed for this action, so it still holds the card number
     * saved by the earlier activation. The newly read number is checked against it. A matching Su
     * Tong card saves the info and returns RESULT_OK. A different Su Tong card shows a toast with
     * both numbers, and a card that is not Su Tong shows a toast with the read number only.
     */
    private void handleYunZhengCheck(final ChannelCardAdapter ch) {
        trackYunZhenCheck(true, "success");
        // The card number is the hex of the net-number bytes followed by the card number string.
        // For example, bytes {0x12, 0x34} and card number "0001" give "12340001". The same
        // construction is used throughout readCard.
        cardNo = ByteUtils.bytesToHex(ch.getNetNoBytes()) + ch.getCardNumber();
        if (CardHandleClient.isSuTongCard(cardNo)) {
            if (cardNo.equals(openCardInfo.getCardNo())) {
                Intent data = new Intent();
                openCardInfoStore.saveOpenCardInfo(openCardInfo);
                data.putExtra("card_info", openCardInfo);

                setResult(RESULT_OK, data);
                finish();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String toastMsg = getString(R.string.not_same_yun_zheng_card_tip, cardNo, openCardInfo.getCardNo());
                        ToastManager.getInstance().show(toastMsg);
                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String toastMsg = getString(R.string.not_yun_zheng_card_tip, cardNo);
                    ToastManager.getInstance().show(toastMsg);
                }
            });
        }
    }

    /**
     * Entry point for the Guangxi 98 direct charge. A pending card error aborts before anything is
     * saved. The thrown ERROR_6983 code makes showReadError start cardHandleClient.unblockPin().
     */
    private void handleChargeFirst(boolean hasError, UserCard uc) throws Exception {
        if (hasError) {
            throw new ApduException(APDUErrorCode.ERROR_6983.getCode());
        }
        saveChargeRecords();
        CardStorage.getInstance(CardStorage.class).saveUserCard(activity, uc);
        BusinessTracker.getInstance().track("etc_business_track", "charge_success_rate",
                "charge_read_time", 1);
        Intent intent = new Intent(activity, ChargeActivity.class);
        intent.putExtra("IS_98_GUANGXI_FIRST", true);
        startActivity(intent);
        finish();
    }

    /**
     * Branch 5. It follows the same path as handleChargeFirst, without the Guangxi first-charge
     * extra. The transaction records are read synchronously on the read worker, so they are cached
     * before ChargeActivity starts. A failed record read is only printed and does not stop the
     * charge.
     */
    private void handleChargeRead(boolean hasError, UserCard uc) throws Exception {
        if (hasError) {
            throw new ApduException(APDUErrorCode.ERROR_6983.getCode());
        }
        saveChargeRecords();
        CardStorage.getInstance(CardStorage.class).saveUserCard(activity, uc);
        BusinessTracker.getInstance().track("etc_business_track", "charge_success_rate",
                "charge_read_time", 1);
        Intent intent = new Intent(activity, ChargeActivity.class);
        startActivity(intent);

        finish();
    }

    private void handleModifyCard(UserCard uc, String netNo) throws Exception {

    }

    private void handleOpenInvoice(UserCard uc) throws Exception {

    }

    /**
     * Main read entry, used by the confirm button, the re-read buttons and the Guangxi 98 dialog.
     * It always returns false. The card I/O runs on a TaskExecutor worker behind readingDialog,
     * which bindViews must already have created.
     */
    private boolean readCard() {
        // Counted once per attempt before any card I/O, so this total includes failed reads.
        BusinessTracker.getInstance().track("etc_business_track", "read_card_success_rate",
                "all_read_card_time", 1);
        // If initCardHandleClient fails again, the null client throws inside the worker, and the
        // catch turns that into a read-error dialog.
        if (cardHandleClient == null) {
            initCardHandleClient();
        }
        SoundPlayer.playReading(activity);
        // The same dialog object is reset to progress mode on each attempt. executeWithProgress
        // shows it while the runnable works.
        readingDialog.setDialogType(AlertDialogBuilder.TYPE_PROGRESS);
        readingDialog.setContentText(getString(R.string.reading));
        TaskExecutor.executeWithProgress(new Runnable() {
            @Override
            public void run() {
                try {
                    // When CardHandleClient reports isNetNoChanged after the first read, the
                    // client is rebuilt and the card info read again, so readUserCard uses the
                    // rebuilt client.
                    cardHandleClient.readCardInfo();
                    if (CardHandleClient.isNetNoChanged()) {
                        initCardHandleClient();
                        cardHandleClient.readCardInfo();
                    }

                    UserCard uc = cardHandleClient.readUserCard(true);
                    // A null user card gets the generic "cannot read" dialog with no error suffix,
                    // and the null is still passed to ErrorReporter.
                    if (uc == null) {
                        showReadError(null);
                    } else {
                        SoundPlayer.playReadSuccess(activity);
                        BusinessTracker.getInstance().track("etc_business_track", "read_card_success_rate",
                                "read_card_success_time", 1);
                        // Cached so that later screens can use the last card read.
                        CacheStore.put("UserCard", uc);
                        final ChannelCardAdapter ch = new ChannelCardAdapter(uc.getF0015());
                        String action = getIntent().getAction();
                        // For the Yun Zheng check, openCardInfo is left untouched so that
                        // handleYunZhengCheck can compare the new card against the stored one.
                        if (!"check_yun_zheng_card".equals(action)) {
                            openCardInfo.setCardNo(ByteUtils.bytesToHex(ch.getNetNoBytes()) + ch.getCardNumber());
                            openCardInfo.setCardType(ch.getCardType());
                            // This value was stored by an earlier read, since this read's net
                            // number is cached only further down. Issuer ID and terminal number
                            // are filled only when that earlier net is one of the eight listed
                            // channels, and Guizhou is not among them.
                            String cardNetNumber = CacheStore.get("cardNetNumber");
                            if (EtcChannel.SHAN_XI.getNetNo().equals(cardNetNumber) ||
                                    EtcChannel.JIANG_SU.getNetNo().equals(cardNetNumber) ||
                                    EtcChannel.GUANG_XI.getNetNo().equals(cardNetNumber) ||
                                    EtcChannel.GUANG_DONG.getNetNo().equals(cardNetNumber) ||
                                    EtcChannel.SHAN_DONG.getNetNo().equals(cardNetNumber) ||
                                    EtcChannel.SHAN_DONG_02.getNetNo().equals(cardNetNumber) ||
                                    EtcChannel.GAN_SU.getNetNo().equals(cardNetNumber) ||
                                    EtcChannel.LIAO_NING.getNetNo().equals(cardNetNumber)) {
                                // The issuer ID bytes are decoded as GBK text and trimmed of
                                // surrounding padding.
                                openCardInfo.setIssuerID(new String(ch.getIssuerId(), "gbk").trim());
                                openCardInfo.setTerminalNumber(TerminalNumberModel.getDeviceInfo().getTerminalNo());
                            }
                            openCardInfo.setCardVersion(String.valueOf(ch.getCardVersion()));
                            openCardInfo.setCardNetNo(ByteUtils.bytesToHex(ch.getNetNoBytes()));
                        }
                        CacheStore.put("CardNumber", ByteUtils.bytesToHex(ch.getNetNoBytes()) + ch.getCardNumber());

                        Logger.debug(ReadCardActivity.class.getSimpleName(), String.format("%s", openCardInfo));
                        // The PIN-blocked state is taken once per read. The two charge branches
                        // throw ERROR_6983 when it is set, and showReadError then starts the
                        // unblock.
                        final boolean hasError = cardHandleClient.isPinBlocked();
                        final String netNo = ByteUtils.bytesToHex(ch.getNetNoBytes());
                        CacheStore.put("cardNetNumber", ByteUtils.bytesToHex(ch.getNetNoBytes()));

                        // Dispatch has two steps: the action string becomes a number, and the
                        // number selects a handler. An action not listed leaves -1, so no handler
                        // runs, and only the info save below happens.
                        int switcher = -1;
                        switch (action) {
                            case "PERSON_OPEN_CARD":
                                switcher = 2;
                                break;
                            case "ENTERPRISE_OPEN_CARD":
                                switcher = 0;
                                break;
                            case "OpenCard":
                                switcher = 1;
                                break;
                            case "activate_yun_zheng_su_tong":
                                switcher = 3;
                                break;
                            case "check_yun_zheng_card":
                                switcher = 4;
                                break;
                            case "Charge":
                                switcher = 5;
                                break;
                            case "ReWriteCard":
                                switcher = 6;
                                break;
                            case "OpenInvoice":
                                switcher = 7;
                                break;
                            case "ChargeRecord":
                                switcher = 8;
                                break;
                            case "CHARGE_CHOOSE_RECORD":
                                switcher = 9;
                                break;
                            case "OpenCardRecord":
                                switcher = 10;
                                break;
                            case "TransferAmount":
                                switcher = 11;
                                break;
                            case "ConsumeRecord":
                                switcher = 12;
                                break;
                            case "TrafficRecord":
                                switcher = 13;
                                break;
                            case "ModifyUerInfo":
                                switcher = 14;
                                break;
                            case "get_balance":
                                switcher = 15;
                                break;
                            case "GUANGXI_98":
                                switcher = 16;
                                break;
                            case "Charge_guangxi_98":
                                switcher = 17;
                                break;
                            case "gx_98_active":
                                switcher = 18;
                                break;
                        }
                        switch (switcher) {
                            case 0:// 企业开卡
                                finishOpenCardResult(netNo);
                                break;
                            case 1:// 开卡
                                saveAndFinishOpenCard(netNo);
                                break;
                            case 2:// 普通开卡
                                finishOpenCardSuccess(netNo);
                                break;
                            case 3:// 激活云政苏通卡
                                handleYunZhengCard(ch, uc);
                                break;
                            case 4:// 检查云政卡
                                handleYunZhengCheck(ch);
                                break;
                            case 5:// 充值
                                handleChargeRead(hasError, uc);
                                break;
                            case 6:// 改写卡信息
                                handleModifyCard(uc, netNo);
                                break;
                            case 7:// 开发票
                                handleOpenInvoice(uc);
                                break;
                            case 8:// 充值记录
                                // The record read runs on its own thread while this screen
                                // finishes right away. "ChargeRecord" is filled whenever that read
                                // completes, on its own schedule.
                                saveChargeRecordsAsync();
                                CardStorage.getInstance(CardStorage.class).saveUserCard(activity, uc);
                                Intent intent = new Intent(activity, ChargeRecordActivity.class);
                                startActivity(intent);
                                finish();
                                break;
                            case 9:// 选择充值记录
                                showChargeRecord(uc);
                                break;
                            case 10:// 开卡记录
                                showOpenCardVoucher(uc);
                                break;
                            case 11:// 过户
                                transferAmount();
                                break;
                            case 12:// 消费记录
                                break;
                            case 13:// 通行记录
                                onChargeRecordRead(uc);
                                break;
                            case 14:// 修改用户信息
                                onModifyUserInfo();
                                break;
                            case 15:// 查询余额
                                // The card balance, given in fen, is formatted by
                                // EtcUtils.formatFenToYuan and returned to the caller with the
                                // card number.
                                Intent data = new Intent();
                                data.putExtra("balance", EtcUtils.formatFenToYuan(uc.getBalance()));
                                data.putExtra("cardNo", ByteUtils.bytesToHex(ch.getNetNoBytes()) + ch.getCardNumber());
                                setResult(RESULT_OK, data);
                                finish();
                                break;
                            case 16:// 广西98读卡激活充值入口
                                String cardNumber = ByteUtils.bytesToHex(ch.getNetNoBytes()) + ch.getCardNumber();
                                showGuangxiActive(cardNumber);
                                break;
                            case 17:// 广西98读卡直接充值入口
                                handleChargeFirst(hasError, uc);
                                break;
                            case 18:// 广西98激活
                                // The number is trimmed before activation. activateCard makes its
                                // card call on this worker thread and posts only its dialogs to
                                // the main thread.
                                activateCard((ByteUtils.bytesToHex(ch.getNetNoBytes()) + ch.getCardNumber()).trim());
                                break;
                        }
                        // Runs after every branch, including the charge and record branches and
                        // branches that already called finish(). It is skipped whenever a handler
                        // throws.
                        openCardInfoStore.saveOpenCardInfo(openCardInfo);
                    }
                } catch (Exception e) {
                    // Any exception from card I/O or from a branch handler is first logged under
                    // the current action's failure label, then shown in the read-error dialog.
                    trackReadFailure(e);
                    showReadError(e);
                    e.printStackTrace();
                }
            }
        }, readingDialog);

        return false;
    }

    /**
     * Branch 10. It starts the background record read, stores the user card through CardStorage
     * and replaces this screen with the voucher screen. A failure while storing goes through the
     * same tracking and error dialog as readCard.
     */
    private void showOpenCardVoucher(UserCard uc) {
        saveChargeRecordsAsync();
        try {
            CardStorage.getInstance(CardStorage.class).saveUserCard(activity, uc);
            startActivity(new Intent(activity, OpenCardVoucherActivity.class));
            finish();
        } catch (Exception e) {
            trackReadFailure(e);
            showReadError(e);
            e.printStackTrace();
        }
    }

    /**
     * Branch 9. It opens ChargeRecordActivity in choose mode for a result and does not finish
     * here. onActivityResult finishes this screen and forwards a chosen record.
     */
    private void showChargeRecord(UserCard uc) {
        saveChargeRecordsAsync();
        try {
            CardStorage.getInstance(CardStorage.class).saveUserCard(activity, uc);
            Intent intent = new Intent(activity, ChargeRecordActivity.class);
            intent.setAction("CHARGE_CHOOSE_RECORD");
            // request code 30: choose a charge record, handled in onActivityResult
            startActivityForResult(intent, 30);
        } catch (Exception e) {
            trackReadFailure(e);
            showReadError(e);
            e.printStackTrace();
        }
    }

    private void onChargeRecordRead(UserCard uc) {

    }

    private void onModifyUserInfo() {

    }

    /**
     * Only three actions have failure labels, and other actions are left to ErrorReporter in
     * showReadError. A null action is mapped to an empty string so that the string switch does not
     * receive null. The reason stays null when the exception has no message.
     */
    private void trackReadFailure(Exception e) {
        String action = getIntent().getAction();
        String reason = "";
        if (e != null) {
            reason = e.getMessage();
        }

        switch (action == null ? "" : action) {
            case "PERSON_OPEN_CARD":
                trackOpenReadCard(false, reason);
                break;
            case "activate_yun_zheng_su_tong":
                trackYunZhenRead(false, reason);
                break;
            case "check_yun_zheng_card":
                trackYunZhenCheck(false, reason);
                break;
        }
    }

    /**
     * Logs either a one-key success map or a failure map with the reason. In both cases the log
     * label equals the counter key.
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
     * Same pattern as trackOpenReadCard, under the Yun Zheng read labels.
     */
    private void trackYunZhenRead(boolean isSuccess, String reason) {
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
     * Same pattern, under the Yun Zheng check labels.
     */
    private void trackYunZhenCheck(boolean isSuccess, String reason) {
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
     * The event name is used as the counter key and as the log label, and the card number is sent
     * with it.
     */
    private void trackCardEvent(String event, String cardNo) {
        HashMap<String, String> map = new HashMap<>();
        map.put(event, "1");
        map.put("cardno", cardNo);
        EtcTracker.logOpenCardLabel(map, event);
    }

    /**
     * Reads the card's transaction records on a separate TaskExecutor thread, using the same call
     * as saveChargeRecords. A failure is only printed, and the key then keeps whatever it held
     * before, which onCreate cleared.
     */
    private void saveChargeRecordsAsync() {
        TaskExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    List<TransactionRecordAdapter> tras = TransactionRecordAdapter.parseRecords(cardHandleClient.readTransactionRecords(50));
                    Logger.debug(TAG, String.format("%s", tras));
                    CacheStore.put("ChargeRecord", tras);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Synchronous variant for callers already on a worker, such as the charge branches, so the
     * parsed list is cached before they start the next screen.
     */
    private void saveChargeRecords() {
        try {
            List<TransactionRecordAdapter> tras = TransactionRecordAdapter.parseRecords(cardHandleClient.readTransactionRecords(50));
            Logger.debug(TAG, String.format("%s", tras));
            CacheStore.put("ChargeRecord", tras);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-read prompt for a card from the wrong net. The right button dismisses and calls readCard
     * again, the left button closes the screen, and a touch outside cancels only the dialog.
     */
    private void showCardDialog(final String errorMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SoundPlayer.playReread(activity);
                AlertDialogBuilder dialog = new AlertDialogBuilder(activity);
                dialog.setTouchOutsideCancel(true).setLeftButtonText(getString(R.string.cancel))
                        .setRightButtonText(getString(R.string.re_read)).setButtonTextColor(R.color.c8_blue_color)
                        .setContentText(errorMsg).setRightButtonListener(new DialogButtonListener() {
                    @Override
                    public void onClick(AlertDialogBuilder dialog) {
                        dialog.dismiss();
                        readCard();
                    }
                }).setLeftButtonListener(new DialogButtonListener() {
                    @Override
                    public void onClick(AlertDialogBuilder dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * The suffix is empty for a null exception. A null or empty message is replaced by
     * APDUErrorCode.UNKNOWN's text. The dialog is built on the main thread, while reporting
     * happens on the calling thread right after posting.
     */
    private void showReadError(final Exception e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String errorMsg = "";
                if (e != null) {
                    if (!TextUtils.isEmpty(e.getMessage())) {
                        errorMsg = "error msg:(" + e.getMessage() + ")";
                    } else {
                        errorMsg = "error msg:(" + APDUErrorCode.UNKNOWN.getMessage() + ")";
                    }
                }
                SoundPlayer.playReread(activity);
                AlertDialogBuilder dialog = new AlertDialogBuilder(activity);
                dialog.setTouchOutsideCancel(true).setLeftButtonText(getString(R.string.cancel))
                        .setRightButtonText(getString(R.string.re_read)).setButtonTextColor(R.color.c8_blue_color)
                        .setRightButtonListener(new DialogButtonListener() {
                    @Override
                    public void onClick(AlertDialogBuilder dialog) {
                        dialog.dismiss();
                        readCard();
                    }
                }).setLeftButtonListener(new DialogButtonListener() {
                    @Override
                    public void onClick(AlertDialogBuilder dialog) {
                        dialog.dismiss();
                        finish();
                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }
                });
                // ERROR_6983 starts cardHandleClient.unblockPin on a background thread at once. It
                // also replaces the re-read listener with one that calls readCard without
                // dismissing this dialog.
                if (e instanceof ApduException) {
                    if (e.getMessage().equals(APDUErrorCode.ERROR_6983.getCode())) {
                        TaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    cardHandleClient.unblockPin();
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }

                            }
                        });
                        dialog.setRightButtonListener(new DialogButtonListener() {
                            @Override
                            public void onClick(AlertDialogBuilder dialog) {
                                readCard();
                            }
                        });
                        dialog.setContentText(getString(R.string.read_card_exception) + errorMsg);
                    } else if (e.getMessage().equals(APDUErrorCode.ERROR_9303.getCode())) {// lock tno
                        dialog.setContentText(getString(R.string.card_lock) + errorMsg);
                        dialog.setTouchOutsideCancel(false);
                        dialog.setCancelable(false);
                        dialog.setLeftButtonListener(new DialogButtonListener() {
                            @Override
                            public void onClick(AlertDialogBuilder dialog) {
                                DeviceModel.lockDevice(activity, TerminalNumberModel.getDeviceInfo().getTerminalNo());
                            }
                        });
                    } else {
                        // Other APDU codes are looked up with fromCode for their message, and the
                        // raw message is appended as the suffix.
                        dialog.setContentText(APDUErrorCode.fromCode(e.getMessage()).getMessage() + errorMsg);
                    }
                } else if (e instanceof TdwGenPClient2.PackagePrepareException
                        || e instanceof TdwGenPClient2.RecvDataException
                        || e instanceof TdwGenPClient2.UnpackageException
                        || e instanceof TdwGenPClient2.SendoutException
                        || e instanceof TdwGenPClient2.SocketPrepareException) {
                    dialog.setContentText(e.getMessage() + errorMsg);
                } else if (e instanceof VFJException) {
                    dialog.setContentText(e.getMessage() + errorMsg);
                } else {
                    dialog.setContentText(getString(R.string.un_read_your_card) + errorMsg);
                }
                dialog.show();
            }
        });
        ErrorReporter.reportVfjException(e, "ReadCard", TAG);
    }

    @Override
    protected int getPageTitle() {
        return R.string.read_card;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_open_read_card;
    }

    /**
     * readingDialog must exist before readCard runs, and it is created here. The flow chart shows
     * four steps for charging and three for transfer, and the reader switch button appears only
     * when DeviceModelChecker reports a supported model.
     */
    @Override
    protected void bindViews() {
        super.bindViews();
        flowView = (HorizontalFlowChartView) findViewById(R.id.flow_view);
        readingDialog = new AlertDialogBuilder(activity);
        if ("Charge".equals(getIntent().getAction())) {
            flowView.setVisibility(View.VISIBLE);
            flowView.setText(getResources().getStringArray(R.array.flow_status));
            flowView.setCircleSum(4);
            flowView.setNowCircle(1);
        } else if ("TransferAmount".equals(getIntent().getAction())) {
            flowView.setVisibility(View.VISIBLE);
            flowView.setText(getResources().getStringArray(R.array.transfer_flow_status));
            flowView.setCircleSum(3);
            flowView.setNowCircle(1);
        }
        if (DeviceModelChecker.isAnyModelSupported()) {
            findViewById(R.id.btn_switch_blue).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The fast-click check adds a second guard to OnSingleClickListener on the confirm button.
     */
    void onConfirmRead() {
        if (EtcUtils.isFastRepeatClick()) {
            return;
        }
        readCard();
    }

    /**
     * Sets the force-disabled flag before createReaderIntent consults
     * DeviceModelChecker.isSupported. The current action is copied so the next reader screen
     * performs the same operation. The shared client is released only after the next screen has
     * been started.
     */
    void switchBluetoothReader() {
        if (EtcUtils.isFastRepeatClick()) {
            return;
        }
        DeviceModelChecker.setForceDisabled(true);
        final Intent intent = createReaderIntent();
        intent.setAction(getIntent().getAction());
        startActivity(intent);
        CardHandleClient.release();
        finish();
    }

    /**
     * Chooses the next reader screen. A supported model reopens this activity. Otherwise the
     * Bluetooth reader opens when an "ObuDevice" is cached, and the OBU chooser opens when none
     * is.
     */
    @NonNull
    private Intent createReaderIntent() {
        if (DeviceModelChecker.isSupported()) {
            return new Intent(activity, ReadCardActivity.class);
        }

        Object deviceName = CacheStore.get("ObuDevice");
        if (deviceName == null) {
            return new Intent(activity, ChooseObuActivity.class);
        } else {
            return new Intent(activity, EtcBluetoothReadCardActivity.class);
        }
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        // The title bar's left button behaves like the back key.
        titleBar.setOnBtnClickListener(new BaseTitleBar.ButtonClickListener() {
            @Override
            public void onLeftBtnClick(View view) {
                exitReading();
            }

            @Override
            public void onRightBtnClick(View view) {
            }
        });
        findViewById(R.id.btn_conform_read).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                onConfirmRead();
            }
        });

        findViewById(R.id.btn_switch_blue).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                switchBluetoothReader();
            }
        });
    }

    /**
     * Stops any prompt sound and closes without setting a result, so the caller gets Android's
     * default RESULT_CANCELED.
     */
    private void exitReading() {
        SoundPlayer.stopSound();
        finish();
    }

    /**
     * Every returning child closes this screen. Only request 30 returning RESULT_OK with data
     * forwards that data to the caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 30) {
            if (resultCode == RESULT_OK && data != null) {
                setResult(RESULT_OK, data);
                activity.finish();
                return;
            }
            activity.finish();
            return;
        }
        activity.finish();
    }

    @Override
    public void onBackPressed() {
        exitReading();
    }

    /**
     * Called from the read worker. The main-thread post swaps a showing reading dialog for a
     * non-cancellable "activating" one. changeLevel then runs on the calling thread. Posts to the
     * main thread run in order, so the later dismiss calls act on the replacement dialog. A
     * changeLevel failure is caught and shown, so nothing from it reaches readCard's catch.
     */
    protected void activateCard(final String cardNo) throws Exception {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (readingDialog != null && readingDialog.isShowing()) {
                        readingDialog.dismiss();
                        readingDialog = new AlertDialogBuilder(activity, AlertDialogBuilder.TYPE_PROGRESS);
                        readingDialog.setContentText(getString(R.string.active_ing));
                        readingDialog.setCancelable(false);
                        readingDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        try {
            cardHandleClient.changeLevel(cardNo, false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showActivateSuccess();
                        readingDialog.dismiss();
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
                        showActivateError(e);
                        e.printStackTrace();
                        readingDialog.dismiss();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Branch 16. It dismisses the reading dialog, then checks that the card number starts with the
     * Guangxi net number. A card from another net only gets a long toast, and a Guangxi card goes
     * to guangxi98Dialog, whose callbacks start the next read.
     */
    private void showGuangxiActive(final String cardNumber) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (readingDialog != null) {
                        readingDialog.dismiss();
                    }
                    if (!cardNumber.startsWith(CardHandleClient.EtcChannel.GUANG_XI.getNetNo())) {
                        Toast.makeText(activity, activity.getString(R.string.guangxi_active_tip), Toast.LENGTH_LONG).show();
                    } else {
                        guangxi98Dialog.onCardNumberEntered(cardNumber);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows a single visible button after a successful activation. Both button listeners dismiss
     * the dialog and close the screen.
     */
    private void showActivateSuccess() {

        AlertDialogBuilder dialog = new AlertDialogBuilder(activity);
        dialog.setLeftButtonVisible(false);
        dialog.setRightButtonText(activity.getResources().getString(R.string.ok));
        dialog.setButtonTextColor(R.color.c8_blue_color);
        dialog.setContentText(activity.getResources().getString(R.string.active_success));
        dialog.setRightButtonListener(new DialogButtonListener() {
            @Override
            public void onClick(AlertDialogBuilder dialog) {
                dialog.dismiss();
                finish();
            }
        }).setLeftButtonListener(new DialogButtonListener() {
            @Override
            public void onClick(AlertDialogBuilder dialog) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    private void showActivateError(Exception e) {
        // A null exception or an empty message gives an empty suffix. Otherwise the message is
        // appended to the activation-error text, so "timeout" is shown directly after that text.
        String msg = e == null || TextUtils.isEmpty(e.getMessage()) ? "" : "" + e.getMessage();
        AlertDialogBuilder dialog = new AlertDialogBuilder(activity);
        dialog.setLeftButtonVisible(true);
        dialog.setLeftButtonText(activity.getResources().getString(R.string.re_try));
        dialog.setRightButtonText(activity.getResources().getString(R.string.cancel));
        dialog.setButtonTextColor(R.color.c8_blue_color);
        dialog.setContentText(activity.getResources().getString(R.string.active_error) + msg);
        dialog.setRightButtonListener(new DialogButtonListener() {
            @Override
            public void onClick(AlertDialogBuilder dialog) {
                dialog.dismiss();
                finish();
            }
        }).setLeftButtonListener(new DialogButtonListener() {
            // The left button is the retry. It resets the action to "gx_98_active" before
            // readCard, so the next read goes back to the activation branch.
            @Override
            public void onClick(AlertDialogBuilder dialog) {
                dialog.dismiss();
                getIntent().setAction("gx_98_active");
                readCard();
            }
        });
        dialog.show();
    }
}
