/*
 * Screen where the user enters the code sent to the card-opening phone by SMS or voice call, then
 * moves on to the picture-upload step. The card info comes from the "openCardInfo" intent extra,
 * and both initData and bindViews finish the screen when it is missing. One 60-second
 * CountDownTimer serves both channels: voiceMode picks which button shows the countdown, and each
 * send path refuses to run while the other's button is disabled. A code is submitted through
 * OpenCardHelper2.fetchUserPhoto, and the returned photo URLs are copied onto the card info before
 * the next screen starts.
 */
package com.solnorix.etc.open;

import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.storage.cache.CacheStore;
import com.solnorix.admin.commons.listener.OnSingleClickListener;
import com.solnorix.common.wiget.FlatButton;
import com.solnorix.track.BusinessTracker;
import com.solnorix.ui.toast.ToastManager;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.router.EtcRouter;
import com.solnorix.etc.event.TaskCallback;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.model.ResultCallback;
import com.solnorix.etc.model.VerifyCodeModel;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.model.entities.UserPhotoInfo;
import com.solnorix.etc.track.EtcTracker;
import com.solnorix.etc.track.TrackTimer;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etc.utils.LocationHelper;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.etc.widget.verify.VerificationCompleteListener;
import com.solnorix.etc.widget.verify.VerificationCodeView;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugincommons.widget.titlebar.BaseTitleBar;

import java.util.HashMap;

public class VerifyPhoneNewActivity extends BaseActivity implements ResultCallback {
    public final String tag = VerifyPhoneNewActivity.class.getSimpleName();
    /**
     * With 1000 ms ticks over 60000 ms, the active button shows leftTime / 1000, so 45300 ms left
     * shows 45.
     */
    public long tickInterval = 1000;
    public long countDownDuration = 60 * 1000;

    TextView verifyPhoneNumberView;
    FlatButton resendButton;
    Button voiceCodeButton;

    TextView agreementView;
    FlatButton doneButton;
    LinearLayout sendSmsCodeLayout;
    VerificationCodeView codeView;

    private TaskCallback<String> verifyCallback;
    private CountDownTimer countDownTimer;

    private boolean codeSent;
    //标记是否选择语言验证码
    private boolean voiceMode = false;
    private OpenCardInfo cardInfo;


    /**
     * startTime is set when the views are bound and endTime when a verify result arrives; their
     * difference is tracked as time spent on this screen.
     */
    private long startTime;
    private long endTime;

    @Override
    protected int getPageTitle() {
        return R.string.verify_phone;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_verify_phone_new;
    }


    /**
     * The send-SMS area is shown only when the card info marks the phone as real.
     */
    private void updateSmsCodeLayout() {
        if (cardInfo != null && cardInfo.isRealPhone) {
            sendSmsCodeLayout.setVisibility(View.VISIBLE);
        } else {
            sendSmsCodeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Starts from the cached net number, then the value from EtcUtils, but a card's own cardNetNo
     * always wins. If the card has no net number, the method tracks the event, shows a tip and
     * returns before anything is saved or logged.
     */
    public void updateChooseNetNumber() {
        String cityNumber = CacheStore.get("chooseNetNumber");

        if (TextUtils.isEmpty(cityNumber)) {
            cityNumber = EtcUtils.getChooseNetNumber();
        }
        if (cardInfo != null) {
            if (TextUtils.isEmpty(cardInfo.cardNetNo)) {
                BusinessTracker.getInstance().track("etc_business_track", "open_card_form_check_net_number_null", "open_card_net_number_null", 1);
                showTip(getString(R.string.open_card_card_type_lost));
                return;
            }
            cityNumber = cardInfo.cardNetNo;
        }
        CacheStore.put("chooseNetNumber", cityNumber);
        EtcUtils.saveChooseNetNumber(cityNumber);
        HashMap<String, String> map = new HashMap<>();
        map.put("verify_phone", String.valueOf(1));
        EtcTracker.logOpenCardLabel(map, "verify_phone");
    }


    @Override
    protected void bindViews() {
        super.bindViews();
        // Without card info there is no phone to verify, so the screen closes after a toast.
        if (cardInfo == null) {
            Toast.makeText(this, R.string.open_card_info_null_retry, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            verifyPhoneNumberView = (TextView) findViewById(R.id.tv_verify_phone_number);
            resendButton = (FlatButton) findViewById(R.id.btn_resend);
            voiceCodeButton = (Button) findViewById(R.id.btn_voice_code);
            agreementView = (TextView) findViewById(R.id.tv_yue_open_agreement);
            doneButton = (FlatButton) findViewById(R.id.btn_done);
            sendSmsCodeLayout = (LinearLayout) findViewById(R.id.ll_send_sms_code);
            codeView = (VerificationCodeView) findViewById(R.id.verify_code_view);
            // Location updates, the screen timer and the open-card timer all start here, only once
            // the card info is known to exist.
            LocationHelper.registerLocationCallback();
            startTime = System.currentTimeMillis();
            doneButton.setEnabled(true);
            TrackTimer.markOpenCardStart();
            updateChooseNetNumber();
            updateSmsCodeLayout();
            String phone = cardInfo.getPhone();
            // The phone number is masked by OpenCardHelper2.maskPhone before it is shown.
            verifyPhoneNumberView.setText(String.format(getString(R.string.tips_verify_code_send), OpenCardHelper2.maskPhone(phone)));
        }

    }


    @Override
    protected void initData() {
        super.initData();
        // The timer is built before the extras are read, so cancelCountDown and onDestroy find a
        // non-null timer even when the screen finishes at once.
        countDownTimer = new CountDownTimer(countDownDuration, tickInterval) {
            @Override
            public void onTick(long leftTime) {
                long leftTimeInSeconds = leftTime / 1000;
                // Disabling the counting button is what blocks the other channel, because
                // clickVoiceButton checks resendButton and resendSmsCode checks voiceCodeButton.
                if (voiceMode) {
                    voiceCodeButton.setEnabled(false);
                    voiceCodeButton.setText(String.format(getString(R.string.left_seconds), leftTimeInSeconds));
                } else {
                    resendButton.setText(String.format(getString(R.string.left_seconds), leftTimeInSeconds));
                    resendButton.setEnabled(false);
                }
            }

            @Override
            public void onFinish() {
                resendButton.setEnabled(true);
                resendButton.setText(R.string.resend);
                voiceCodeButton.setEnabled(true);
                voiceCodeButton.setText(R.string.get_voice_code);
            }
        };
        readExtras();
        if (cardInfo == null) {
            Toast.makeText(this, R.string.open_card_info_null_retry, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            showAgreement();
            // Only errors are acted on: stopping the countdown re-enables both buttons so the user
            // can ask for a new code at once.
            verifyCallback = new TaskCallback<String>() {
                @Override
                public void onResult(String result) {
                }

                @Override
                public void onStatus(TaskResult.Status status) {
                }

                @Override
                public void onError(ErrorCode errorCode) {
                    cancelCountDown();
                }
            };
        }


    }

    private void readExtras() {
        if (getIntentExtras() != null) {
            cardInfo = (OpenCardInfo) getIntentExtras().getSerializable("openCardInfo");
        }
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        titleBar.setOnBtnClickListener(new BaseTitleBar.ButtonClickListener() {
            @Override
            public void onLeftBtnClick(View view) {
                VerifyPhoneNewActivity.this.finish();
            }

            @Override
            public void onRightBtnClick(View view) {
            }
        });
        // A fully entered code is submitted automatically; the done button submits the same way.
        if (codeView != null) {
            codeView.setCompleteListener(new VerificationCompleteListener() {
                @Override
                public void onComplete() {
                    submitVerifyCode();
                }
            });
        }
        resendButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                resendSmsCode();
            }
        });
        doneButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                submitVerifyCode();
            }
        });
    }


    /**
     * Runs only while the SMS resend button is enabled. It clears the entered code, switches to
     * voice mode, starts the countdown and then asks for a voice code.
     */
    public void clickVoiceButton(View v) {
        if (resendButton.isEnabled()) {
            resetCodeView();
            voiceMode = true;
            if (cardInfo != null) {
                countDownTimer.start();
                String phone = cardInfo.getPhone();
                VerifyCodeModel.getInstance(VerifyCodeModel.class).sendWebVerifyCode(activity, phone, true, false);
                VerifyCodeModel.getInstance(VerifyCodeModel.class).setCallback(verifyCallback);
            }
        } else {
            ToastManager.getInstance().show(R.string.sms_code_send);
        }
    }

    private void resendSmsCode() {
        if (voiceCodeButton.isEnabled()) {
            resetCodeView();
            voiceMode = false;
            if (cardInfo != null) {
                String netNo = cardInfo.cardNetNo;
                if (TextUtils.isEmpty(netNo)) {
                    netNo = CacheStore.get("chooseNetNumber");
                    if (TextUtils.isEmpty(netNo)) {
                        netNo = EtcUtils.getChooseNetNumber();
                    }
                }
                // The SMS-check flag is true only when the net number matches the Guangdong
                // channel. The number comes from the card, falling back to the cache and then
                // EtcUtils when the card's is empty.
                boolean isSmsChecked = CardHandleClient.EtcChannel.GUANG_DONG.getNetNo().equals(netNo);
                String phone = cardInfo.getPhone();
                VerifyCodeModel.getInstance(VerifyCodeModel.class).sendWebVerifyCode(activity, phone, false, isSmsChecked);
                countDownTimer.start();
                VerifyCodeModel.getInstance(VerifyCodeModel.class).setCallback(verifyCallback);
            }
        } else {
            ToastManager.getInstance().show(R.string.voice_code_called);
        }
    }


    private void submitVerifyCode() {
        // The code is stored on the card info before the photo lookup; errors and status results
        // of that lookup are ignored, so the screen stays open for another try.
        if (TextUtils.isEmpty(codeView.getText())) {
            ToastManager.getInstance().show(R.string.verify_code_is_empty);
        } else {
            cardInfo.setVerifyCode(codeView.getText());
            OpenCardHelper2.fetchUserPhoto(cardInfo.phone, codeView.getText(), this, new TaskCallback<UserPhotoInfo>() {
                @Override
                public void onResult(UserPhotoInfo result) {
                    handleVerifyResult(result);
                }

                @Override
                public void onStatus(TaskResult.Status status) {

                }

                @Override
                public void onError(ErrorCode errorCode) {

                }
            });
        }
    }


    /**
     * Copies the three attachment URLs and sets hasPic when any of them is non-empty. The duration
     * is tracked only when it is between 0 and 7,200,000 ms (2 hours); for example, 90,000 ms is
     * tracked and 0 is not. The screen then opens the upload step, stops the timer and finishes.
     */
    private void handleVerifyResult(UserPhotoInfo result) {
        if (cardInfo != null) {
            boolean hasPic = false;
            if (result != null && result.attachMentUrl != null) {
                cardInfo.picIdCardF = result.attachMentUrl.identity_CARD;
                cardInfo.picDriverLicense = result.attachMentUrl.driving_LICENSE;
                cardInfo.picTravelLicense = result.attachMentUrl.transportation_CERTIFICATE;
                if (!TextUtils.isEmpty(result.attachMentUrl.identity_CARD) ||
                        !TextUtils.isEmpty(result.attachMentUrl.driving_LICENSE) ||
                        !TextUtils.isEmpty(result.attachMentUrl.transportation_CERTIFICATE)) {
                    hasPic = true;
                }
            }
            endTime = System.currentTimeMillis();
            long duration = endTime - startTime;
            if (duration > 0 && duration < 2 * 60 * 60 * 1000) {
                OpenCardHelper2.trackBusinessEvent("ETCManager_Card_cardOpen_code_leave", String.valueOf(duration));
            }
            OpenCardHelper2.launchOpenCardWithCenterInfo(activity, OpenCardUploadPicActivity.class, cardInfo, hasPic);
            cancelCountDown();
            finish();
        }
    }


    /**
     * onFinish is called first to restore both buttons, because cancel alone stops the ticks
     * without resetting their labels.
     */
    private void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.onFinish();
            countDownTimer.cancel();
        }
    }

    private void resetCodeView() {
        if (codeView != null) {
            codeView.clearCode();
            codeView.showKeyboard();
        }
    }

    /**
     * Records that a code was sent successfully.
     */
    @Override
    public void onSuccess(Object result) {
        codeSent = true;
    }

    /**
     * Shows the error message when there is one; the failure event is tracked in every case.
     */
    @Override
    public void onError(ErrorCode errorMessage) {
        if (errorMessage != null) {
            try {
                ToastManager.getInstance().show(errorMessage.getMessage());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        BusinessTracker.getInstance().track("etc_business_track", "open_card_success_rate", "open_card_fail_time", 1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        cancelCountDown();
    }

    @Override
    protected void onDestroy() {
        // Only cancels the timer, without calling onFinish, because the buttons are going away
        // with the screen.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Makes the urlString part of linkString clickable and coloured; for example, linkString "Read
     * the Agreement" with urlString "Agreement" spans 9 to 18. If urlString is not found, start is
     * -1, setSpan throws, and the exception is caught with the text view left unchanged. Tapping
     * opens the url only when it is non-empty.
     */
    private void setClickableText(TextView textView, String linkString, String urlString, final String url) {
        ClickableSpan clickSpan;
        int start = -1;
        try {
            SpannableString span = new SpannableString(linkString);
            start = linkString.indexOf(urlString);
            int end = start + urlString.length();
            clickSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (!TextUtils.isEmpty(url)) {
                        EtcRouter.openUrl(url);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // The underline is removed; the link colour comes from the separate
                    // ForegroundColorSpan.
                    ds.setUnderlineText(false);
                }
            };
            span.setSpan(clickSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_AC1)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (textView != null) {
                textView.setText(span);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * When card info exists, its net number is used even if empty, and the cache and EtcUtils
     * fallbacks apply only without card info. The agreement link is shown only for the Guangdong
     * channel.
     */
    private void showAgreement() {
        String cityNumber;
        if (cardInfo != null) {
            cityNumber = cardInfo.cardNetNo;
        } else {
            cityNumber = CacheStore.get("chooseNetNumber");
            if (TextUtils.isEmpty(cityNumber)) {
                cityNumber = EtcUtils.getChooseNetNumber();
            }
        }
        if (CardHandleClient.EtcChannel.GUANG_DONG.getNetNo().equals(cityNumber)) {
            TextView tvYueAgreement = (TextView) findViewById(R.id.tv_yue_open_agreement);
            tvYueAgreement.setVisibility(View.VISIBLE);
            setClickableText(tvYueAgreement, getString(R.string.yue_agreement_context_person), getString(R.string.yue_agreement_name), EtcUtils.getConfig("etc_yue_open_agreement"));
        } else {
            findViewById(R.id.tv_yue_open_agreement).setVisibility(View.GONE);
        }
    }

}
