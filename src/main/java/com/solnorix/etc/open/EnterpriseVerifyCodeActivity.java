/*
 * Runs the SMS or voice code step of enterprise account opening. The intent supplies the
 * enterprise record and company name, and bindViews shows the enterprise mobile number with its
 * middle digits masked. bindListeners builds the shared countdown and send callback, then fires a
 * first code request. requestVerifyCode sends a code through EnterpriseDebitHelper and starts a
 * 60-second countdown that locks the button of the chosen mode; a send error resets both buttons
 * at once. When the code view reports completion, submitVerifyCode checks the code, and on success
 * the company is recorded, a list refresh is broadcast and EnterpriseDebitHelper picks the next
 * screen before this one finishes.
 */
package com.solnorix.etc.open;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.event.EventBus;
import com.solnorix.etc.event.TaskCallback;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.model.entities.CompanyInfoBean;
import com.solnorix.etc.model.entities.SearchEnterpriseBean;
import com.solnorix.etc.widget.verify.VerificationCodeView;
import com.solnorix.etc.widget.verify.VerificationCompleteListener;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.ui.toast.ToastManager;

/**
 * 企业开户短信验证码界面
 */
public class EnterpriseVerifyCodeActivity extends BaseActivity {

    /**
     * Tick length in milliseconds. countDownMillis is derived from it at field initialisation, so
     * changing this also scales the total countdown, which is always 60 ticks.
     */
    public long tickIntervalMillis = 1000;//计时器tick时间
    public long countDownMillis = 60 * tickIntervalMillis;// 倒计时60秒
    TextView phoneNumberView;
    Button resendButton, voiceCodeButton;
    VerificationCodeView verifyCodeView;
    private CountDownTimer countDownTimer;
    public String companyName;
    SearchEnterpriseBean enterprise;
    private TaskCallback<String> sendCodeCallback;
    /**
     * Mode of the latest request, true for a voice call and false for SMS; onTick reads it to pick
     * which button to lock.
     */
    private boolean voiceMode = false;

    @Override
    protected int getTitleRes() {
        return R.string.enterprise_verify_code;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_enterprise_verify_code;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        phoneNumberView = (TextView) findViewById(R.id.tv_verify_phone_number);
        resendButton = (Button) findViewById(R.id.btn_resend);
        verifyCodeView = (VerificationCodeView) findViewById(R.id.verify_code_view);
        voiceCodeButton = (Button)findViewById(R.id.btn_voice_code);
        try {
            // bindViews reads enterprise, so the masked number appears only if initHeader has
            // already filled it; otherwise the text view keeps its layout text.
            if (enterprise != null && enterprise.company != null) {
                String mobileNumber = enterprise.company.mobile;
                if (mobileNumber != null) {
                    //隐藏用户手机号中间4位
                    String hidePhoneNumber = mobileNumber.replaceAll(
                            "(\\d{3})\\d{4}(\\d{4})", "$1****$2");
                    // The regex replaces each run of 11 digits, so 13812345678 becomes
                    // 138****5678, and a number without 11 consecutive digits is shown unchanged.
                    phoneNumberView.setText(getString(R.string.tips_enterprise_verify_code_send, hidePhoneNumber));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initHeader() {
        // enterprise supplies the mobile number used both for sending and for verifying codes;
        // companyName is used only when recording a verified company.
        enterprise = (SearchEnterpriseBean) getIntent().getSerializableExtra("enterprise");
        companyName = getIntent().getStringExtra("companyName");
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        // The timer is built here, and requestVerifyCode and cancelCountDown use it. onTick
        // disables only the button of the current mode, chosen by voiceMode.
        countDownTimer = new CountDownTimer(countDownMillis, tickIntervalMillis) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, by integer division: 59400 ms shows as 59.
                long timeout = millisUntilFinished / 1000;
                if (EnterpriseVerifyCodeActivity.this.voiceMode) {
                    voiceCodeButton.setEnabled(false);
                    voiceCodeButton.setText(String.format(getString(R.string.left_seconds), timeout));
                } else {
                    resendButton.setText(String.format(getString(R.string.left_seconds), timeout));
                    resendButton.setEnabled(false);
                }
            }

            @Override
            public void onFinish() {
                // Re-enables both buttons and restores their labels. cancelCountDown also calls
                // this directly to reset the buttons without waiting for the countdown.
                resendButton.setEnabled(true);
                resendButton.setText(R.string.label_get_verify_code_again);
                voiceCodeButton.setEnabled(true);
                voiceCodeButton.setText(R.string.voice_verify_code);
            }
        };

        // Only errors are handled: a failed send stops the countdown and re-enables both buttons,
        // so the user can retry at once.
        sendCodeCallback = new TaskCallback<String>() {
            @Override
            public void onStatus(TaskResult.Status status) {
            }

            @Override
            public void onResult(String result) {
            }

            @Override
            public void onError(ErrorCode errorCode) {
                cancelCountDown();
            }
        };
        // Completing the code entry triggers submitVerifyCode, so no separate submit step is
        // needed here.
        if (verifyCodeView != null) {
            verifyCodeView.setCompleteListener(new VerificationCompleteListener() {
                @Override
                public void onComplete() {
                    submitVerifyCode();
                }
            });
        }
        // Triggers the resend button's click handling once, so entering the page behaves as if the
        // user had tapped resend.
        resendButton.performClick();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        cancelCountDown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so its callbacks do not touch views after the activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (sendCodeCallback != null) {
            sendCodeCallback = null;
        }
    }

    /**
     * 重新获取验证码
     *
     * @param view
     */
    public void clickResendCode(View view) {
        requestVerifyCode(false, voiceCodeButton);
    }

    /**
     * 语音验证码
     *
     * @param view
     */
    public void clickVoiceButton(View view) {
        requestVerifyCode(true, resendButton);
    }

    /**
     * sender is the button of the other mode, not the one tapped. Because onTick disables only the
     * current mode's button, this blocks a switch while the other mode counts down. For example,
     * during an SMS countdown resendButton is disabled, so tapping voice passes it here, fails the
     * check and shows a toast instead of sending.
     */
    public void requestVerifyCode(boolean voice, Button sender) {
        if (sender.isEnabled()) {
            // Clears digits typed for the previous code and brings up the keyboard before the new
            // request.
            resetCodeView();
            voiceMode = voice;
            if (enterprise.company != null) {
                String mobileNumber = enterprise.company.mobile;
                EnterpriseDebitHelper.fetchVerifyCode(activity, mobileNumber, voice, sendCodeCallback);
                // The countdown starts as soon as the request is issued, not after it succeeds; a
                // send error later cuts it short through sendCodeCallback.
                countDownTimer.start();
            }
        } else {
            if (voice) {
                ToastManager.getInstance().show(R.string.sms_code_send);
            } else {
                ToastManager.getInstance().show(R.string.voice_code_called);
            }
        }
    }

    /**
     * 验证短信验证码
     */
    public void submitVerifyCode() {
        String code = verifyCodeView.getText();
        // An empty code is rejected locally with a toast and nothing is sent.
        if (TextUtils.isEmpty(code)) {
            ToastManager.getInstance().show( R.string.verify_code_is_empty);
            return;
        }
        if (enterprise != null && enterprise.company != null) {
            EnterpriseDebitHelper.verifyPhoneCode(activity, enterprise.company.mobile, code, new TaskCallback<Boolean>() {
                @Override
                public void onResult(Boolean verifySuccess) {
                    onVerifyResult(verifySuccess);
                }

                @Override
                public void onStatus(TaskResult.Status status) {

                }

                @Override
                public void onError(ErrorCode code) {

                }
            });
        }
    }

    private void onVerifyResult(Boolean verifySuccess) {
        // On success the company is recorded before navigation. A rejected code only shows a toast
        // and leaves the countdown running, so the user can retype.
        if (verifySuccess) {
            recordVerifiedCompany();

            EnterpriseDebitHelper.checkEnterpriseAndNavigate(activity, enterprise, new TaskCallback<CompanyInfoBean>() {
                @Override
                public void onStatus(TaskResult.Status status) {

                }

                @Override
                public void onResult(CompanyInfoBean companyInfoBean) {
                    // The countdown is reset before finishing, so the timer no longer runs after
                    // navigation.
                    cancelCountDown();
                    finish();
                }

                @Override
                public void onError(ErrorCode code) {

                }
            });
        } else {
            ToastManager.getInstance().show(R.string.enterprise_verify_code_fail);
        }
    }

    private void recordVerifiedCompany() {
        // Failures here are caught and logged, so recording or broadcasting cannot stop the
        // navigation that follows in onVerifyResult.
        try {
            EnterpriseDebitHelper.recordVerifyCompany(companyName);
            EventBus.getInstance().dispatch("notify_refresh_enterprise_list", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.onFinish();
            countDownTimer.cancel();
        }
    }

    /**
     * Does nothing when verifyCodeView was not bound.
     */
    private void resetCodeView() {
        if (verifyCodeView != null) {
            verifyCodeView.clearCode();
            verifyCodeView.showKeyboard();
        }
    }
}
