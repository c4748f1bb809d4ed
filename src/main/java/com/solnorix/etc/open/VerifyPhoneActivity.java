/*
 * Runs the phone-verification screen of a card-opening flow and then drives the card write that
 * follows it. Setup reads a serialized OpenCardInfo and an optional CheckOpenCardInfo from the
 * intent extras and resolves a net number into CacheStore. Depending on that net number or the
 * card kind, it either enables the confirm button at once or first sends a server pre-check that
 * unlocks it. Confirming, or a positive reply-SMS check, launches a reading activity for result;
 * onActivityResult then either reads and writes the card directly or runs a server check whose
 * onSuccess sets verifyPassed and does so. Card work runs on a TaskExecutor thread, and onCardRead
 * submits the opening, then uploads picture annexes one after another before opening the success
 * screen.
 */
package com.solnorix.etc.open;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.storage.cache.CacheStore;
import com.elvelin.gz.hcb.UserCard;
import com.elvelin.utils.ApduException;
import com.elvelin.utils.VFJException;
import com.synevik.util.ByteUtils;
import com.solnorix.admin.commons.listener.OnSingleClickListener;
import com.solnorix.track.BusinessTracker;
import com.solnorix.common.dialog.AlertDialogBuilder;
import com.solnorix.common.wiget.FlatButton;
import com.solnorix.etc.activity.common.BaseBluetoothReceiverActivity;
import com.solnorix.etc.activity.common.ChooseObuActivity;
import com.solnorix.etc.activity.common.EtcBluetoothReadCardActivity;
import com.solnorix.etc.activity.common.ReadCardActivity;
import com.solnorix.etc.event.TaskCallback;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.GetOpenCardUploadUrlTask;
import com.solnorix.etc.http.task.IsReplySmsTask;
import com.solnorix.etc.http.task.OpenCardCheckWithoutCardNoTask;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.http.task.SendReplySmsTask;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.model.CheckOpenCardModel;
import com.solnorix.etc.model.OpenCardModel;
import com.solnorix.etc.model.ResultCallback;
import com.solnorix.etc.model.VerifyCodeModel;
import com.solnorix.etc.model.entities.CheckOpenCardInfo;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.router.EtcRouter;
import com.solnorix.etc.track.DurationTimeTrack;
import com.solnorix.etc.track.EtcTracker;
import com.solnorix.etc.track.TrackTimer;
import com.solnorix.etc.utils.ChannelCardAdapter;
import com.solnorix.etc.utils.ChannelCardDataAdapter;
import com.solnorix.etc.utils.ErrorReporter;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etc.utils.LocationHelper;
import com.solnorix.etc.utils.SoundPlayer;
import com.solnorix.etc.vfj.APDUErrorCode;
import com.solnorix.etc.vfj.CardCallback;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.etcobureader.reader.DeviceModelChecker;
import com.solnorix.async.TaskExecutor;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugin.admin.commons.app.ActivityStack;
import com.solnorix.plugin.admin.commons.osgi.HostServiceClient;
import com.solnorix.plugincommons.widget.titlebar.BaseTitleBar;
import com.solnorix.ui.toast.ToastManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The same instance is passed as the result callback to checkOpenCard in onActivityResult and
 * registered with the card client in initCardHandle, so both the server check result and card
 * events arrive at this activity's overridden callbacks.
 */
public class VerifyPhoneActivity extends BaseBluetoothReceiverActivity implements ResultCallback, CardCallback {
    public final String logTag = VerifyPhoneActivity.class.getSimpleName();
    /**
     * Both countdown timers run totalDuration milliseconds with a tick every tickInterval. onTick
     * divides by 1000 with integer division, so 45300 ms left shows 45.
     */
    public long tickInterval = 1000;
    public long totalDuration = 60 * 1000;
    TextView phoneNumberText;
    EditText verifyCodeInput;
    FlatButton resendButton;
    FlatButton doneButton;
    FlatButton resendSmsButton;
    FlatButton checkReplayButton;
    Button voiceCodeButton;
    LinearLayout sendVerifyMessageLayout;
    TextView sendMessageToPhoneText;
    LinearLayout sendSmsCodeLayout;
    TextView plateNumberText;
    TextView plateColorText;
    TextView ownerText;
    TextView yueAgreementText;
    /**
     * Stays null when initCardHandle throws; readCardAndWrite retries initCardHandle whenever it
     * finds it null.
     */
    private CardHandleClient cardHandleClient;
    private CountDownTimer voiceCountDownTimer;
    private CountDownTimer smsCountDownTimer;
    /**
     * Assigned only in onSuccess and never reset. Once true, onConfirmClicked and onActivityResult
     * skip the server check and go straight to readCardAndWrite.
     */
    private boolean verifyPassed;
    /**
     * Optional check record from the intent extras. When present, its cardNetNo takes precedence
     * over the cached net number in updateChooseNetNumber, requestInitialVoiceSend, startReadCard,
     * setupAgreement and getNetNumber, and its interval times feed openCardSucceed.
     */
    private CheckOpenCardInfo checkCardInfo;
    private OpenCardInfo openCardInfo;
    /**
     * Chooses which button voiceCountDownTimer disables on each tick: true disables
     * voiceCodeButton (set by clickVoiceButton), false disables resendButton (set by
     * requestVoiceCode). It must be set before the timer starts so the first tick hits the right
     * button.
     */
    private boolean voiceCodeMode = false;
    private OpenCardModel openCardStore;
    /**
     * Registered with VerifyCodeModel after each code send; only onError does anything, resetting
     * the voice countdown through cancelTimers so the user can request again.
     */
    private TaskCallback<String> openCardCallback;
    /**
     * Set in applyCheckInfo, which initData calls exactly when checkCardInfo is non-null;
     * openCardSucceed reads it only in that same case.
     */
    private long startTime;

    @Override
    protected int getPageTitle() {
        return R.string.write_card;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_verify_phone;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocationHelper.registerLocationCallback();
        // openCardInfo is only assigned in readExtras (reached from initData), applyCheckInfo and
        // onActivityResult. Without it there is nothing to verify, so the screen closes.
        if (null == openCardInfo) {
            Toast.makeText(VerifyPhoneActivity.this,
                    R.string.open_card_info_null_retry,
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else {
            // Three start paths: a SuTong or supplementary card, or a net number from getNetNumber
            // matching GUANG_DONG or LIAO_NING, enables the confirm button immediately; any other
            // card waits on the server pre-check.
            if (CardHandleClient.isSuTongCard(openCardInfo.getCardNo()) || openCardInfo.mIsSuTongSupplementary) {
                doneButton.setEnabled(true);
            } else if (CardHandleClient.EtcChannel.GUANG_DONG.getNetNo().equals(getNetNumber())
                    || CardHandleClient.EtcChannel.LIAO_NING.getNetNo().equals(getNetNumber())) {
                doneButton.setEnabled(true);
            } else {
                // doneButton is not enabled here; requestInitialVoiceSend enables it when the
                // pre-check succeeds, and finishes the activity when no net number can be
                // resolved.
                requestInitialVoiceSend();
            }
            if (openCardInfo != null) {
                sendMessageToPhoneText.setText(getString(R.string.need_send_verify_message_tip3, openCardInfo.phone));
            }
            TrackTimer.markOpenCardStart();
            // Runs before updateVerifyLayouts. It persists the resolved net number to CacheStore
            // and EtcUtils, or shows a tip and saves nothing when the check record's cardNetNo is
            // empty.
            updateChooseNetNumber();
            updateVerifyLayouts();
        }
    }

    @Override
    protected void bindViews() {
        phoneNumberText = (TextView) findViewById(R.id.tv_verify_phone_number);
        verifyCodeInput = (EditText) findViewById(R.id.et_verify_code);
        resendButton = (FlatButton) findViewById(R.id.btn_resend);
        doneButton = (FlatButton) findViewById(R.id.btn_done);
        resendSmsButton = (FlatButton) findViewById(R.id.btn_re_send_sms);
        checkReplayButton = (FlatButton) findViewById(R.id.btn_check_replay);
        voiceCodeButton = (Button) findViewById(R.id.btn_voice_code);
        sendVerifyMessageLayout = (LinearLayout) findViewById(R.id.ll_send_verify_message);
        sendMessageToPhoneText = (TextView) findViewById(R.id.tv_send_message_to_phone);
        sendSmsCodeLayout = (LinearLayout) findViewById(R.id.ll_send_sms_code);
        plateNumberText = (TextView) findViewById(R.id.tv_open_card_plate_number);
        plateColorText = (TextView) findViewById(R.id.tv_open_card_plate_color);
        ownerText = (TextView) findViewById(R.id.tv_open_card_owner);
        yueAgreementText = (TextView) findViewById(R.id.tv_yue_open_agreement);

        // After super.bindViews, openCardInfo is dereferenced without a null check, so it must
        // already be assigned when this runs.
        super.bindViews();
        String phone = openCardInfo.getPhone();
        // The phone number is masked by OpenCardHelper2.maskPhone before being placed into the
        // verify_code_send format string.
        phoneNumberText.setText(String.format(getString(R.string.verify_code_send), OpenCardHelper2.maskPhone(phone)));
        plateNumberText.setText(openCardInfo.getMotorCard());
        plateColorText.setText(getString(R.string.label_open_card_plate_color, OpenCardInfo.Color.getDisplayText(openCardInfo.color)));
        ownerText.setText(getString(R.string.label_open_card_owner, openCardInfo.accountName));

        checkReplayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkReplay();
            }
        });

        resendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A disabled button means smsCountDownTimer is still running; such a tap only
                // shows a toast.
                if (!resendSmsButton.isEnabled()) {
                    ToastManager.getInstance().show(R.string.sms_sure_code_send);
                    return;
                }
                if (resendSmsButton.isEnabled() && openCardInfo != null) {
                    // The button is disabled and the countdown started before the request goes
                    // out, so repeated taps during the request land in the toast branch. The
                    // timer's onFinish re-enables it whether or not the request succeeded.
                    resendSmsButton.setEnabled(false);
                    smsCountDownTimer.start();
                    requestResendSms();
                }
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        // One timer serves two buttons; voiceCodeMode, read on every tick, decides which one is
        // disabled and relabelled.
        voiceCountDownTimer = new CountDownTimer(totalDuration, tickInterval) {

            @Override
            public void onTick(long millisUntilFinished) {
                long left = millisUntilFinished / 1000;
                if (voiceCodeMode) {
                    voiceCodeButton.setEnabled(false);
                    voiceCodeButton.setText(String.format(getString(R.string.left_seconds), left));
                } else {
                    resendButton.setText(String.format(getString(R.string.left_seconds), left));
                    resendButton.setEnabled(false);
                }
            }

            @Override
            public void onFinish() {
                // onFinish re-enables and relabels both buttons whatever the mode, which is why
                // cancelTimers can call it directly to reset the screen early.
                resendButton.setEnabled(true);
                resendButton.setText(R.string.resend);
                voiceCodeButton.setEnabled(true);
                voiceCodeButton.setText(R.string.get_voice_code);
            }
        };

        // Drives only resendSmsButton. cancelTimers leaves it running; only onDestroy cancels it.
        smsCountDownTimer = new CountDownTimer(totalDuration, tickInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                long left = millisUntilFinished / 1000;
                resendSmsButton.setText(String.format(getString(R.string.left_seconds), left));
                resendSmsButton.setEnabled(false);
            }

            @Override
            public void onFinish() {
                resendSmsButton.setEnabled(true);
                resendSmsButton.setText(R.string.reset_sms);
            }
        };

        // Must run before the checks below, since it is what fills checkCardInfo and openCardInfo
        // from the intent.
        readExtras();

        // Without a check record, an openCardInfo extra is required. With one, applyCheckInfo
        // rebuilds openCardInfo from both through copyFromCheckInfo, even when no openCardInfo
        // extra was sent.
        if (null == checkCardInfo) {
            if (null == openCardInfo) {
                Toast.makeText(VerifyPhoneActivity.this,
                        R.string.open_card_info_null_retry,
                        Toast.LENGTH_SHORT).show();
                finish();
                // Returning here skips setupAgreement and initCardHandle, so cardHandleClient
                // stays null on this path.
                return;
            }
        } else {
            applyCheckInfo(checkCardInfo);
        }

        // For the GUANG_DONG net number, setupAgreement also writes the ObuDevice cache entry,
        // which createReadCardIntent later reads to pick the reading activity.
        setupAgreement();
        initCardHandle();
        openCardCallback = new TaskCallback<String>() {
            @Override
            public void onResult(String result) {

            }

            @Override
            public void onStatus(TaskResult.Status status) {

            }

            @Override
            public void onError(ErrorCode errorCode) {
                cancelTimers();
            }
        };
    }

    /**
     * Missing extras leave the fields null. The keys CheckOpenCardInfo and openCardInfo must match
     * what the launching screen puts in. openCardStore comes from OpenCardModel.getInstance, the
     * same store onActivityResult falls back to.
     */
    private void readExtras() {
        if (getIntentExtras() != null) {
            checkCardInfo = (CheckOpenCardInfo) getIntentExtras().getSerializable("CheckOpenCardInfo");
        }
        openCardStore = OpenCardModel.getInstance(OpenCardModel.class);
        if (getIntentExtras() != null) {
            openCardInfo = (OpenCardInfo) getIntentExtras().getSerializable("openCardInfo");
        }
    }

    /**
     * Layout choice: a real phone in the new process hides both sections; a real phone in the old
     * process shows the SMS code section; otherwise only the send-verify-message section shows.
     * Both SMS buttons are enabled even when openCardInfo is null.
     */
    private void updateVerifyLayouts() {
        resendSmsButton.setEnabled(true);
        checkReplayButton.setEnabled(true);
        if (openCardInfo != null) {
            if (openCardInfo.isRealPhone) {
                sendVerifyMessageLayout.setVisibility(View.GONE);
                if (OpenCardHelper2.isNewProcess(openCardInfo)) {
                    sendSmsCodeLayout.setVisibility(View.GONE);
                } else {
                    sendSmsCodeLayout.setVisibility(View.VISIBLE);
                }
            } else {
                sendVerifyMessageLayout.setVisibility(View.VISIBLE);
                sendSmsCodeLayout.setVisibility(View.GONE);
            }
        }
    }

    // 检查库里是否已收到联控短信
    private void checkReplay() {
        Map<String, Object> params = new HashMap<>();
        params.put("id", openCardInfo.openCardInfoId);
        // Queries the server by openCardInfoId. On a true result, the record is saved to
        // openCardStore with needReplyMsg changed, and startReadCard runs directly, bypassing
        // onConfirmClicked's verification-code check. On false, only a toast appears.
        new IsReplySmsTask(this) {
            @Override
            protected void onSuccess2(Boolean o) {
                super.onSuccess2(o);
                if (o) {
                    openCardInfo.needReplyMsg = "2"; // 是否还需要联控，2表示不需要
                    openCardStore.saveOpenCardInfo(openCardInfo);
                    startReadCard();
                } else {
                    ToastManager.getInstance().show(R.string.sms_sure_not_replay);
                }
            }

            @Override
            protected void onFailure2(TaskResult.Status status) {
                super.onFailure2(status);
            }
        }.executeAsync(new RequestParams(params));
    }

    // 重新请求发送联控短信
    private void requestResendSms() {
        // Sends the plate, phone and record id. Results go only to the base task handlers; the
        // button's countdown was already started by the click listener.
        Map<String, Object> params = new HashMap<>();
        params.put("vanNum", openCardInfo.getMotorCard());
        params.put("phone", openCardInfo.getPhone());
        params.put("id", openCardInfo.openCardInfoId);
        new SendReplySmsTask(this) {
            @Override
            protected void onSuccess2(Boolean o) {
                super.onSuccess2(o);
            }

            @Override
            protected void onFailure2(TaskResult.Status status) {
                super.onFailure2(status);
            }
        }.executeAsync(new RequestParams(params));
    }

    /**
     * Resolution order: the CacheStore value, else EtcUtils, and then checkCardInfo.cardNetNo
     * overrides both when a check record exists. Example: cache empty, EtcUtils returns A,
     * cardNetNo is B, so B is saved. An empty cardNetNo tracks an event, shows a tip and returns
     * without saving or logging.
     */
    public void updateChooseNetNumber() {
        String chooseNetNumber = CacheStore.getString("chooseNetNumber");
        if (TextUtils.isEmpty(chooseNetNumber)) {
            chooseNetNumber = EtcUtils.getChooseNetNumber();
        }
        if (null != checkCardInfo) {
            if (TextUtils.isEmpty(checkCardInfo.cardNetNo)) {
                BusinessTracker.getInstance().track("etc_business_track", "open_card_form_check_net_number_null", "open_card_net_number_null", 1);
                showTip(getString(R.string.open_card_card_type_lost));
                return;
            } else {
                chooseNetNumber = checkCardInfo.cardNetNo;
            }
        }
        // Written to both stores so that later reads from either CacheStore or EtcUtils agree.
        CacheStore.put("chooseNetNumber", chooseNetNumber);
        EtcUtils.saveChooseNetNumber(chooseNetNumber);
        HashMap<String, String> extras = new HashMap<>();
        extras.put("verify_phone", "1");
        EtcTracker.logOpenCardLabel(extras, "verify_phone");
    }

    /**
     * Records startTime for the duration estimate in openCardSucceed. It then replaces
     * openCardInfo with the merged copy and saves it to openCardStore, where onActivityResult can
     * recover it.
     */
    private void applyCheckInfo(final CheckOpenCardInfo checkInfo) {
        startTime = System.currentTimeMillis();
        this.openCardInfo = OpenCardHelper2.copyFromCheckInfo(openCardInfo, checkInfo);
        openCardStore.saveOpenCardInfo(openCardInfo);
    }

    /**
     * A failure is reported and swallowed, leaving cardHandleClient unchanged. readCardAndWrite
     * calls this again when the client is null, or after CardHandleClient.isNetNoChanged reports a
     * change.
     */
    private void initCardHandle() {
        try {
            cardHandleClient = CardHandleClient.getInstance(activity);
            cardHandleClient.setCallback(this);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportVfjException(e, "InitVfjSDK", logTag);
        }
    }

    /**
     * Gated on resendButton, which the shared timer disables only when voiceCodeMode is false, so
     * this is refused while a requestVoiceCode countdown runs. voiceCodeMode is set to true before
     * the timer starts, so the ticks disable voiceCodeButton. The send passes true and false as
     * its last two arguments, unlike requestVoiceCode.
     */
    public void clickVoiceButton(View button) {
        // 计时期间禁止按钮点击
        if (resendButton.isEnabled()) {
            voiceCodeMode = true;
            if (openCardInfo != null) {
                // Start a countdown timer.
                voiceCountDownTimer.start();

                String phone = openCardInfo.getPhone();
                VerifyCodeModel.getInstance(VerifyCodeModel.class).sendVerifyCode(activity, phone, true, false);
                VerifyCodeModel.getInstance(VerifyCodeModel.class).setCallback(openCardCallback);

            }
        } else {
            ToastManager.getInstance().show(R.string.sms_code_send);
        }
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        // Leaving through the title bar resets the voice countdown; finish only schedules
        // destruction, so cancelTimers still runs after it.
        titleBar.setOnBtnClickListener(new BaseTitleBar.ButtonClickListener() {
            @Override
            public void onLeftBtnClick(View btn) {
                finish();
                cancelTimers();
            }

            @Override
            public void onRightBtnClick(View btn) {
            }
        });

        resendButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // The resend button calls requestVoiceCode, which sends with voiceCodeMode false.
                requestVoiceCode();
            }
        });

        doneButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                onConfirmClicked();
            }
        });

    }

    /**
     * Pre-check before any code is sent. The parameters are the plate read back from
     * plateNumberText (filled in bindViews), the colour, the phone and, as type, the resolved net
     * number. Unlike updateChooseNetNumber, it writes the net number only to CacheStore.
     */
    private void requestInitialVoiceSend() {
        ArrayMap<String, Object> params = new ArrayMap<>();
        String plateNumber = plateNumberText.getText().toString().trim();
        params.put("carPlate", plateNumber);
        if (openCardInfo != null) {
            params.put("color", openCardInfo.getColor());
        }
        params.put("phone", openCardInfo.getPhone());
        String chooseNetNumber = CacheStore.getString("chooseNetNumber");
        if (TextUtils.isEmpty(chooseNetNumber)) {
            chooseNetNumber = EtcUtils.getChooseNetNumber();
        }
        if (null != checkCardInfo) {
            if (TextUtils.isEmpty(checkCardInfo.cardNetNo)) {
                BusinessTracker.getInstance().track("etc_business_track", "open_card_form_check_net_number_null", "open_card_net_number_null", 1);
                showTip(getString(R.string.open_card_card_type_lost));
                // Unlike updateChooseNetNumber, a missing net number here closes the screen,
                // because the pre-check cannot be sent without a type.
                finish();
                return;
            } else {
                chooseNetNumber = checkCardInfo.cardNetNo;
            }
        }
        // Also closes the screen when there is no check record and neither the cache nor EtcUtils
        // yields a net number.
        if (TextUtils.isEmpty(chooseNetNumber)) {
            showTip(getString(R.string.open_card_card_type_lost));
            finish();
            return;
        }
        CacheStore.put("chooseNetNumber", chooseNetNumber);
        params.put("type", chooseNetNumber);
        new OpenCardCheckWithoutCardNoTask(this) {
            @Override
            protected void onSuccess2(Void aVoid) {
                super.onSuccess2(aVoid);
                // Success is what unlocks the three buttons for cards not exempted in onCreate. In
                // the old process, performClick on resendButton immediately sends the first code
                // through requestVoiceCode; the new process leaves sending to the user.
                resendButton.setEnabled(true);
                doneButton.setEnabled(true);
                voiceCodeButton.setEnabled(true);
                if (!OpenCardHelper2.isNewProcess(openCardInfo)) {
                    resendButton.performClick();
                }
            }

            @Override
            protected void onFailure2(TaskResult.Status status) {
                super.onFailure2(status);
            }
        }.executeAsync(new RequestParams(params));
    }


    /**
     * Gated on voiceCodeButton, which the shared timer disables only in voice mode. It sets
     * voiceCodeMode to false so the ticks disable resendButton. The Guangdong flag comes from
     * openCardInfo.cardNetNo itself, not from the cached net number used elsewhere.
     */
    private void requestVoiceCode() {
        if (voiceCodeButton.isEnabled()) {
            voiceCodeMode = false;
            if (openCardInfo != null) {
                String cardNetNo = openCardInfo.cardNetNo;
                boolean guangdong = CardHandleClient.EtcChannel.GUANG_DONG.getNetNo().equals(cardNetNo);

                String phone = openCardInfo.getPhone();
                VerifyCodeModel.getInstance(VerifyCodeModel.class).sendVerifyCode(activity, phone, false, guangdong);

                // Start a countdown timer.
                voiceCountDownTimer.start();

                VerifyCodeModel.getInstance(VerifyCodeModel.class).setCallback(openCardCallback);
            }
        } else {
            ToastManager.getInstance().show(R.string.voice_code_called);
        }
    }

    /**
     * Re-saves the check record's net number to both stores, or aborts with a tip when it is
     * empty, before launching the reader. A SuTong card is marked isYZActive and saved first, then
     * sent with the check_yun_zheng_card action and its number; other cards use PERSON_OPEN_CARD.
     */
    private void startReadCard() {
        if (null != checkCardInfo) {
            if (TextUtils.isEmpty(checkCardInfo.cardNetNo)) {
                BusinessTracker.getInstance().track("etc_business_track", "open_card_form_check_net_number_null", "open_card_net_number_null", 1);
                showTip(getString(R.string.open_card_card_type_lost));
                return;
            } else {
                CacheStore.put("chooseNetNumber", checkCardInfo.cardNetNo);
                EtcUtils.saveChooseNetNumber(checkCardInfo.cardNetNo);
            }
        }

        Intent intent = createReadCardIntent();
        if (CardHandleClient.isSuTongCard(openCardInfo.getCardNo())) {
            openCardInfo.isYZActive = true;
            openCardStore.saveOpenCardInfo(openCardInfo);
            intent.setAction("check_yun_zheng_card");
            intent.putExtra("yun_zheng_card_no", openCardInfo.getCardNo());
        } else {
            intent.setAction("PERSON_OPEN_CARD");
        }
        // onActivityResult checks neither request code 100 nor the result code; any returned
        // Intent carrying data continues the flow.
        startActivityForResult(intent, 100);
        // Resets only the voice countdown, so its buttons are usable again when the user comes
        // back.
        cancelTimers();
    }

    /**
     * With verifyPassed, the card is read directly. Otherwise the old process requires a non-empty
     * typed code, stored on openCardInfo before the reader is launched; the new process goes to
     * startReadCard without a code.
     */
    private void onConfirmClicked() {
        if (verifyPassed) {
            // Have been verified by service.
            readCardAndWrite();
        } else {
            if (!OpenCardHelper2.isNewProcess(openCardInfo)) {
                if (TextUtils.isEmpty(verifyCodeInput.getText().toString())) {
                    ToastManager.getInstance().show(R.string.verify_code_is_empty);
                    return;
                }
                openCardInfo.setVerifyCode(verifyCodeInput.getText().toString());
            }
            startReadCard();
        }
    }

    /**
     * Devices passing DeviceModelChecker use ReadCardActivity. Other devices go to
     * ChooseObuActivity when no ObuDevice entry is cached, or to EtcBluetoothReadCardActivity when
     * one is, as after setupAgreement's Guangdong branch. Every call also logs the
     * verify_read_card label.
     */
    private Intent createReadCardIntent() {
        Intent intent;

        if (DeviceModelChecker.isSupported()) {
            intent = new Intent(activity, ReadCardActivity.class);
        } else {
            Object object = CacheStore.getString("ObuDevice");
            if (null == object) {
                intent = new Intent(activity, ChooseObuActivity.class);
            } else {
                intent = new Intent(activity, EtcBluetoothReadCardActivity.class);
            }
        }
        trackVerifyReadCard();
        return intent;
    }

    public void trackVerifyReadCard() {
        HashMap<String, String> extras = new HashMap<>();
        extras.put("verify_read_card", "1");
        EtcTracker.logOpenCardLabel(extras, "verify_read_card");
    }

    @Override
    public void onData(Map values) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null data Intent ends the callback with no action.
        if (null != data) {
            // The reader's card_info replaces openCardInfo. In the old process with a real phone,
            // the typed code must be present again and is copied onto the new record; otherwise a
            // toast is shown and the flow stops until the next result.
            openCardInfo = (OpenCardInfo) data.getSerializableExtra("card_info");
            if (!OpenCardHelper2.isNewProcess(openCardInfo) && openCardInfo != null && openCardInfo.isRealPhone) {
                if (TextUtils.isEmpty(verifyCodeInput.getText().toString())) {
                    ToastManager.getInstance().show(R.string.verify_code_is_empty);
                    return;
                }
                openCardInfo.setVerifyCode(verifyCodeInput.getText().toString());
            }
            // Falls back to the record last saved in OpenCardModel, which checkReplay,
            // applyCheckInfo and, for SuTong cards, startReadCard save into.
            if (openCardInfo == null) {
                openCardInfo = OpenCardModel.getInstance(OpenCardModel.class).getOpenCardInfo();
            }
            // handleObuDisconnect comes from the base activity; a true result stops the flow here.
            boolean disconnect = handleObuDisconnect();
            if (!disconnect) {
                // Supplementary cards, SuTong cards, a missing record or an already passed check
                // go straight to readCardAndWrite. Any other card first runs checkOpenCard, whose
                // outcome arrives in onSuccess or onError.
                if (openCardInfo != null && openCardInfo.mIsSuTongSupplementary) {
                    readCardAndWrite();
                } else if (openCardInfo == null || CardHandleClient.isSuTongCard(openCardInfo.getCardNo()) || verifyPassed) {
                    readCardAndWrite();
                } else {
                    CheckOpenCardModel.getInstance(CheckOpenCardModel.class).checkOpenCard(activity, openCardInfo, this);
                }
            }
        }
    }

    @Override
    public void onFailure(Exception e) {

    }

    /**
     * Duration tracking: without a check record, openCardFinish takes no argument; with one, the
     * estimate adds the time spent before this screen. Example: startTime 10000, now 70000 and
     * getBeforeIntervalTime 5000 give 65000 ms.
     */
    private void openCardSucceed() {
        if (checkCardInfo == null) {
            DurationTimeTrack.OPEN_CARD.openCardFinish();
        } else {
            long estimate = System.currentTimeMillis() - startTime + checkCardInfo.getBeforeIntervalTime();
            DurationTimeTrack.OPEN_CARD.openCardFinish(estimate);
            DurationTimeTrack.OPEN_CARD.openCardCheckTime(checkCardInfo.getMiddleIntervalTime());
        }
        // The success screen gets the owner, the plate and the full record; this activity and any
        // OpenCardCheckHistoryActivity in the stack are then finished.
        Intent intentSucceed = new Intent(activity, OpenCardSucceedActivity.class);
        intentSucceed.putExtra("owner", openCardInfo.getAccountName());

        intentSucceed.putExtra("licenseNo", openCardInfo.getMotorCard());

        intentSucceed.putExtra("card_info", openCardInfo);
        activity.startActivity(intentSucceed);
        activity.finish();
        ActivityStack.getInstance().finishActivitiesOf(OpenCardCheckHistoryActivity.class);
    }

    /**
     * 上传开卡材料的图片。
     */
    private void uploadAnnex(final int annexType, String url) {
        // Annexes upload one per request, and each success starts the next: 1, then 2, then 3,
        // then 7 only if headPhotoUrl is non-empty, then 5 only if driverLicenseUrl is non-empty,
        // then openCardSucceed. With both URLs empty that is three uploads; with both present,
        // five. onFailure2 only calls the base class, so a failed step ends the chain and the
        // success screen is not opened.
        Map<String, Object> param = new HashMap<>();
        param.put("cardNo", openCardInfo.getCardNo());
        param.put("annexType", annexType);
        param.put("url", url);
        new GetOpenCardUploadUrlTask(this) {
            @Override
            protected void onSuccess2(String o) {
                onUploadSuccess(o);
            }

            // super.onSuccess2 runs the base task's success handling before the next step is
            // chosen; an annexType outside 1, 2, 3, 5 and 7 ends the chain with nothing further.
            protected void onUploadSuccess(String o) {
                super.onSuccess2(o);
                if (annexType == 1) {
                    uploadAnnex(2, openCardInfo.getPicIdCardB());
                } else if (annexType == 2) {
                    uploadAnnex(3, openCardInfo.getPicTravelLicense());
                } else if (annexType == 3) {
                    if (TextUtils.isEmpty(openCardInfo.headPhotoUrl)) {
                        //没有个人主页头像。
                        openCardSucceed();
                    } else {
                        uploadAnnex(7, openCardInfo.headPhotoUrl);
                    }
                } else if (annexType == 7) {
                    if (TextUtils.isEmpty(openCardInfo.driverLicenseUrl)) {
                        //不上传驾驶执照。
                        openCardSucceed();
                    } else {
                        uploadAnnex(5, openCardInfo.driverLicenseUrl);
                    }
                } else if (annexType == 5) {
                    openCardSucceed();
                }
            }

            @Override
            protected void onFailure2(TaskResult.Status status) {
                super.onFailure2(status);
            }
        }.executeAsync(new RequestParams(param));
    }

    /**
     * runOnUiThread lets the progress dialog be dismissed whichever thread the card client calls
     * this on. openCardInfo is then submitted through openCardStore, and only a successful submit
     * leads to the cache patch and the annex uploads.
     */
    @Override
    public void onCardRead(final UserCard userCard) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
            }
        });
        TrackTimer.trackOpenCardDuration();

        openCardStore.submitOpenCard(activity, openCardInfo, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                SoundPlayer.playOpenSuccess(activity);
                Toast.makeText(activity, activity.getString(R.string.open_card_success), Toast.LENGTH_SHORT).show();
                try {
                    // Patches the cached UserCard entry: F0015 gets the plate and the card number
                    // without its first 4 characters, and F0016 gets the holder name.
                    // readCardAndWrite builds the same card number as the hex of the net-number
                    // bytes followed by the card number.
                    UserCard currentUserCard = (UserCard) CacheStore.getObject("UserCard");
                    if (currentUserCard != null) {
                        ChannelCardAdapter currentChannelCardAdapter = new ChannelCardAdapter(
                                currentUserCard.getF0015());
                        currentChannelCardAdapter.setPlateNumber(openCardInfo.getMotorCard());
                        String cardNo = openCardInfo.getCardNo();
                        currentChannelCardAdapter
                                .setCardNumber(cardNo.substring(4, cardNo.length()));
                        currentUserCard.setF0015(currentChannelCardAdapter.getCardBytes());

                        ChannelCardDataAdapter currentCardDataAdapter = new ChannelCardDataAdapter(
                                currentUserCard.getF0016());
                        currentCardDataAdapter.setHolderName(openCardInfo.getAccountName());
                        currentUserCard.setF0016(currentCardDataAdapter.getCardBytes());

                        CacheStore.put("UserCard", currentUserCard);
                    }
                } catch (Exception e) {
                    ErrorReporter.reportVfjException(e, "ReadCard", logTag);
                    e.printStackTrace();
                }
                uploadAnnex(1, openCardInfo.getPicIdCardF());
            }

            @Override
            public void onError(ErrorCode errorCode) {
                // A failed submit is only tracked: the progress dialog is already gone, no message
                // is shown and no annex is uploaded.
                BusinessTracker.getInstance().track("etc_business_track", "open_card_success_rate", "open_card_fail_time", 1);
            }
        });

    }

    /**
     * Any progress message is treated as a failed write. It is tracked, the fail sound plays, and
     * a dialog shows the message; re-read calls readCardAndWrite again, and cancel just closes the
     * dialog.
     */
    @Override
    public void onProgress(final String message) {
        BusinessTracker.getInstance().track("etc_business_track", "open_card_success_rate", "open_card_fail_time", 1);
        SoundPlayer.playOpenFail(activity);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                new AlertDialogBuilder(activity).setMessage(message)
                        .setShowCancelButton(true)
                        .setConfirmText(VerifyPhoneActivity.this.getString(R.string.re_read))
                        .setConfirmTextColor(R.color.c8_blue_color)
                        .setCancelText(VerifyPhoneActivity.this.getString(R.string.cancel))
                        .setConfirmListener(new AlertDialogBuilder.DialogButtonListener() {
                            @Override
                            public void onClick(AlertDialogBuilder dialog) {
                                dialog.dismiss();
                                readCardAndWrite();
                            }
                        }).show();
            }
        });
    }

    /**
     * Receives the passed result of the checkOpenCard call made in onActivityResult. verifyPassed
     * is set first, so later re-reads or confirms skip the check.
     */
    @Override
    public void onSuccess(Object o) {
        verifyPassed = true;
        readCardAndWrite();
    }

    /**
     * The toast call is guarded, so a failure while showing the message cannot stop the failure
     * tracking below. verifyPassed stays false, so the next reader result runs the check again.
     */
    @Override
    public void onError(ErrorCode errorCode) {
        if (errorCode != null) {
            try {
                ToastManager.getInstance().show(errorCode.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        BusinessTracker.getInstance().track("etc_business_track", "open_card_success_rate", "open_card_fail_time", 1);
    }

    /**
     * Builds the re-read dialog on the UI thread, then reports the exception from the calling
     * thread. readCardAndWrite passes null when no user card is read, which takes the last branch
     * and shows the unread text followed by null.
     */
    private void showReadError(final Exception e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                SoundPlayer.playReread(activity);
                AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(activity);
                alertDialogBuilder.setShowCancelButton(true).setConfirmText(VerifyPhoneActivity.this.getString(R.string.re_read)).setConfirmTextColor(R.color.c8_blue_color)
                        .setCancelText(VerifyPhoneActivity.this.getString(R.string.cancel))
                        .setConfirmListener(new AlertDialogBuilder.DialogButtonListener() {
                            @Override
                            public void onClick(AlertDialogBuilder dialog) {
                                dialog.dismiss();
                                readCardAndWrite();
                            }
                        });
                // Message choice: an ApduException carrying ERROR_9303 or ERROR_6983 gets the
                // card-lock text; other ApduExceptions use APDUErrorCode.fromCode; a VFJException
                // shows its own message; anything else shows the unread text plus the message.
                if (e instanceof ApduException) {
                    if (e.getMessage().equals(APDUErrorCode.ERROR_9303.getCode()) || e.getMessage().equals(APDUErrorCode.ERROR_6983.getCode())) {
                        alertDialogBuilder.setMessage(getString(R.string.card_lock));
                        // The lock dialog has a single button and cannot be cancelled, so the user
                        // must leave. Inside the com.solnorix.etc host, the home route opens and
                        // this screen finishes; in any other host, every activity in the stack is
                        // finished.
                        alertDialogBuilder.setShowCancelButton(false);
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setSingleButtonListener(new AlertDialogBuilder.DialogButtonListener() {
                            @Override
                            public void onClick(AlertDialogBuilder dialog) {
                                String hostPackage = HostServiceClient.getInstance().getHostPackage();
                                if ("com.solnorix.etc".equals(hostPackage)) {
                                    EtcRouter.openUrl("wlqq://activity/etc_home");
                                    finish();
                                } else {
                                    ActivityStack.getInstance().finishAll();
                                }
                            }
                        });
                    } else {
                        APDUErrorCode apduErrorCode = APDUErrorCode.fromCode(e.getMessage());
                        alertDialogBuilder.setMessage(apduErrorCode.getMessage());
                    }
                } else if (e instanceof VFJException) {
                    alertDialogBuilder.setMessage(e.getMessage());
                } else {
                    alertDialogBuilder.setMessage(e != null ? getString(R.string.un_read_your_card) + e.getMessage()
                            : getString(
                            R.string.un_read_your_card) + "null");
                }
                alertDialogBuilder.show();
            }
        });

        ErrorReporter.reportVfjException(e, "ReadCard", logTag);
    }

    /**
     * Plays the reading sound and shows progress on the caller's thread, then does all card work
     * on a TaskExecutor thread, posting UI changes back with runOnUiThread. Each path ends in a
     * write attempt, a mismatch dialog or showReadError, and each dialog's re-read button calls
     * this method again.
     */
    private void readCardAndWrite() {
        SoundPlayer.playReading(activity);
        showProgress(getString(R.string.reading));
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // If initCardHandle fails again, the client stays null, the next call throws,
                    // and the catch below shows the read error.
                    if (cardHandleClient == null) {
                        initCardHandle();
                    }
                    cardHandleClient.readCardInfo();
                    // When isNetNoChanged reports true after the first read, the client is fetched
                    // again and readCardInfo is repeated before the user card is read.
                    if (CardHandleClient.isNetNoChanged()) {
                        initCardHandle();
                        cardHandleClient.readCardInfo();
                    }

                    UserCard userCard = cardHandleClient.readUserCard(true);
                    if (userCard == null) {
                        showReadError(null);
                    } else {
                        ChannelCardAdapter channelCardAdapter = new ChannelCardAdapter(userCard.getF0015());
                        // The card must be the one on the record. getCardNo has to equal the hex
                        // of the net-number bytes followed by getCardNumber, compared with
                        // String.equals, so the case of the hex part matters. Example: a hex part
                        // H and a card number N match only a record number that is exactly H
                        // followed by N.
                        if (openCardInfo.getCardNo().equals(
                                ByteUtils.toHexString(channelCardAdapter.getNetNoBytes())
                                        + channelCardAdapter.getCardNumber())) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(getString(R.string.writting));
                                }
                            });
                            // Success tracking runs only when issueCard returns without throwing;
                            // any exception goes to the catch, with its message as the failure
                            // reason.
                            cardHandleClient.issueCard(openCardInfo);

                            if (CardHandleClient.isSuTongCard(openCardInfo.getCardNo())) {
                                trackYunZhenUpdateFile(true, "success");
                            } else {
                                trackUpdateFile(true, "success");
                            }
                            BusinessTracker.getInstance().track("etc_business_track", "open_card_success_rate", "open_card_success_time", 1);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress();
                                    SoundPlayer.playReread(activity);
                                    new AlertDialogBuilder(activity)
                                            .setMessage(getString(R.string.this_card_is_not_previous_card))
                                            .setShowCancelButton(true)
                                            .setConfirmText(VerifyPhoneActivity.this.getString(R.string.re_read))
                                            .setConfirmTextColor(R.color.c8_blue_color)
                                            .setCancelText(VerifyPhoneActivity.this.getString(R.string.cancel))
                                            .setConfirmListener(new AlertDialogBuilder.DialogButtonListener() {
                                                @Override
                                                public void onClick(AlertDialogBuilder dialog) {
                                                    dialog.dismiss();
                                                    readCardAndWrite();
                                                }
                                            }).show();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // SuTong cards and other cards log to different labels; the exception message,
                    // which may be null, is the recorded reason.
                    if (CardHandleClient.isSuTongCard(openCardInfo.getCardNo())) {
                        trackYunZhenUpdateFile(false, e.getMessage());
                    } else {
                        trackUpdateFile(false, e.getMessage());
                    }
                    showReadError(e);
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Resets only the voice countdown; the SMS countdown is cancelled in onDestroy.
        finish();
        cancelTimers();
    }

    @Override
    protected void onDestroy() {
        // Stops any card reading and cancels both timers before the base class tears down. It uses
        // cancel alone, which, unlike cancelTimers, does not relabel the buttons.
        if (cardHandleClient != null) {
            cardHandleClient.stopReading();
        }
        if (voiceCountDownTimer != null) {
            voiceCountDownTimer.cancel();
        }
        if (smsCountDownTimer != null) {
            smsCountDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Success logs update_file_success; failure logs update_file_fail with the reason.
     * trackYunZhenUpdateFile below does the same under yun_zhen labels for SuTong cards.
     */
    private void trackUpdateFile(boolean success, String reason) {
        if (success) {
            HashMap<String, String> logExtras = new HashMap<>();
            logExtras.put("update_file_success", "1");
            EtcTracker.logOpenCardLabel(logExtras, "update_file_success");
        } else {
            HashMap<String, String> logExtras = new HashMap<>();
            logExtras.put("reason", reason);
            logExtras.put("update_file_fail", "1");
            EtcTracker.logOpenCardLabel(logExtras, "update_file_fail");
        }
    }

    private void trackYunZhenUpdateFile(boolean success, String reason) {
        if (success) {
            HashMap<String, String> logExtras = new HashMap<>();
            logExtras.put("yun_zhen_update_file_success", "1");
            EtcTracker.logOpenCardLabel(logExtras, "yun_zhen_update_file_success");
        } else {
            HashMap<String, String> logExtras = new HashMap<>();
            logExtras.put("reason", reason);
            logExtras.put("yun_zhen_update_file_fail", "1");
            EtcTracker.logOpenCardLabel(logExtras, "yun_zhen_update_file_fail");
        }
    }

    /**
     * Only the first occurrence of clickableText becomes a link. Example: the text Read the
     * agreement now with clickableText agreement gives start 9 and end 18. If clickableText is
     * absent, indexOf gives -1, setSpan throws, the catch swallows it, and the TextView keeps its
     * old text.
     */
    private void setClickableLink(TextView textView, String text, String clickableText, final String url) {
        try {
            SpannableString spannableString = new SpannableString(text);
            final int preClickableIndex = text.indexOf(clickableText);
            final int postClickableIndex = preClickableIndex + clickableText.length();
            ClickableSpan click = new ClickableSpan() {

                @Override
                public void onClick(View view) {
                    // An empty url makes the link a no-op rather than opening a blank route.
                    if (!TextUtils.isEmpty(url)) {
                        EtcRouter.openUrl(url);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Removes the default link underline; the colour comes from the separate
                    // ForegroundColorSpan.
                    ds.setUnderlineText(false);
                }
            };
            spannableString.setSpan(click, preClickableIndex, postClickableIndex,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_AC1)), preClickableIndex,
                    postClickableIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (null != textView) {
                textView.setText(spannableString);
                // LinkMovementMethod is what routes taps to the ClickableSpan; without it the link
                // would not respond.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The net number is the check record's cardNetNo when a record exists, even if that is empty;
     * otherwise it is the cache, then EtcUtils. For GUANG_DONG, this caches ObuDevice, which
     * steers createReadCardIntent to the Bluetooth reader on unsupported devices, and shows the
     * agreement text linking to the etc_yue_open_agreement config URL. For other net numbers the
     * text is hidden.
     */
    private void setupAgreement() {
        String chooseNetNumber;
        if (null != checkCardInfo) {
            chooseNetNumber = checkCardInfo.cardNetNo;
        } else {
            chooseNetNumber = CacheStore.getString("chooseNetNumber");
            if (TextUtils.isEmpty(chooseNetNumber)) {
                chooseNetNumber = EtcUtils.getChooseNetNumber();
            }
        }

        if (CardHandleClient.EtcChannel.GUANG_DONG.getNetNo().equals(chooseNetNumber)) {
            CacheStore.put("ObuDevice", "JinYiYueObu");
            TextView openYueAgreementText = (TextView) findViewById(R.id.tv_yue_open_agreement);
            openYueAgreementText.setVisibility(View.VISIBLE);
            setClickableLink(openYueAgreementText,
                    getString(R.string.yue_agreement_context_person),
                    getString(R.string.yue_agreement_name),
                    EtcUtils.getConfig("etc_yue_open_agreement"));
        } else {
            findViewById(R.id.tv_yue_open_agreement).setVisibility(View.GONE);
        }
    }

    /**
     * Calls onFinish directly before cancel because CountDownTimer.cancel does not invoke it; this
     * re-enables both code buttons with their default labels at once. The SMS timer is left
     * running.
     */
    private void cancelTimers() {
        if (voiceCountDownTimer != null) {
            voiceCountDownTimer.onFinish();
            voiceCountDownTimer.cancel();
        }
    }

    /**
     * Read-only form of updateChooseNetNumber's resolution. An empty cardNetNo falls back to the
     * cached value instead of aborting, and nothing is saved.
     */
    private String getNetNumber() {
        // onCreate compares this result with the GUANG_DONG and LIAO_NING net numbers to decide
        // whether the pre-check is skipped.
        String chooseNetNumber = CacheStore.getString("chooseNetNumber");
        if (TextUtils.isEmpty(chooseNetNumber)) {
            chooseNetNumber = EtcUtils.getChooseNetNumber();
        }
        if (null != checkCardInfo) {
            if (TextUtils.isEmpty(checkCardInfo.cardNetNo)) {
                return chooseNetNumber;
            } else {
                return checkCardInfo.cardNetNo;
            }
        }
        return chooseNetNumber;
    }
}
