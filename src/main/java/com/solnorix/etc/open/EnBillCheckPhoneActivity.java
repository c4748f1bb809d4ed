/*
 * Verifies the applicant's phone with an SMS or voice code and then submits the vehicle
 * information. The applicant comes from OpenCardSession, while the display mode and car details
 * come from the intent extras. One 60-second CountDownTimer serves both code types, and
 * isVoiceCode decides which button shows the countdown. The enabled state of each button then
 * blocks requesting the other kind while a countdown runs. After CheckSmsCodeTask confirms the
 * code, submitBill sends the car bill, notifies listeners and finishes every activity registered
 * in the session.
 */
package com.solnorix.etc.open;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solnorix.common.wiget.FlatButton;
import com.solnorix.ui.toast.ToastManager;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.event.TaskCallback;
import com.solnorix.etc.http.task.CheckSmsCodeTask;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.model.OpenCardSession;
import com.solnorix.etc.model.ResultCallback;
import com.solnorix.etc.model.VerifyCodeModel;
import com.solnorix.etc.model.entities.EtcBillAddApplicantBean;
import com.solnorix.etc.model.entities.EtcBillAddCarBean;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugincommons.widget.titlebar.BaseTitleBar;

import java.util.HashMap;

/**
 * 校验申请人手机验证码，通过后提交车辆信息
 */
public class EnBillCheckPhoneActivity extends BaseActivity
        implements ResultCallback {
    TextView phoneNumberText;
    EditText codeInput;
    FlatButton resendButton;
    Button voiceCodeButton;
    FlatButton doneButton;

    private EtcBillAddApplicantBean applicant;
    private EtcBillAddCarBean carInfo;
    /**
     * Read from "bill_car_show_model" with a default of 0 and passed to
     * OpenCardHelper.submitCarBill unchanged.
     */
    private int showModel;
    private CountDownTimer countDownTimer;
    public long tickInterval = 1000;
    /**
     * The countdown lasts 60,000 ms and ticks every 1,000 ms, so about sixty ticks run before
     * onFinish re-enables both buttons.
     */
    public long totalMillis = 60*1000;
    private TaskCallback<String> taskCallback;
    /**
     * Set just before a countdown starts, so onTick updates only the button that sent the code.
     */
    private boolean isVoiceCode = false;

    @Override protected int getTitleRes() {
        return R.string.enterprise_verify_code;
    }

    @Override protected int getLayoutRes() {
        return R.layout.activity_bill_check_phone;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // applicant is assigned only in loadArguments, so this sends the first SMS code
        // automatically once a valid applicant is loaded.
        if (null != applicant) {
            resendButton.performClick();
        }
    }

    @Override protected void bindViews() {
        super.bindViews();

        phoneNumberText = (TextView) findViewById(R.id.tv_verify_phone_number);
        codeInput = (EditText) findViewById(R.id.et_verify_code);
        resendButton = (FlatButton) findViewById(R.id.btn_resend);
        voiceCodeButton = (Button) findViewById(R.id.btn_voice_code);
        doneButton = (FlatButton) findViewById(R.id.btn_done);
        // Registering here lets OpenCardSession.finishAllActivities close this screen after a
        // successful submission; onDestroy removes it again.
        OpenCardSession.addActivity(activity);
        loadArguments(getIntentExtras());
        if (null == applicant) {
            OpenCardHelper.showToastRes(R.string.bill_applicant_info_null_tip);
            finish();
            return;
        }
        // An applicant without a mobile number cannot receive a code, so the screen closes;
        // nothing follows this check in the method, so no return is needed.
        if (TextUtils.isEmpty(applicant.mobile)) {
            OpenCardHelper.showToastRes(R.string.bill_applicant_phone_null_tip);
            finish();
        }
    }

    private void loadArguments(Bundle extras) {
        // The applicant is taken from the session, not from the intent, so a previous screen must
        // have stored it there.
        applicant = OpenCardSession.getApplicantBill();
        if (null != extras) {
            showModel = extras.getInt("bill_car_show_model");
            carInfo = (EtcBillAddCarBean) extras.getSerializable("bill_car_input_info");

        }
    }

    @Override protected void bindListeners() {
        super.bindListeners();
        countDownTimer = new CountDownTimer(totalMillis, tickInterval) {
            @Override public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 59,400 ms left is shown as 59 seconds.
                long second = millisUntilFinished / 1000;
                if (isVoiceCode) {
                    voiceCodeButton.setEnabled(false);
                    voiceCodeButton.setText(String
                                                    .format(getString(R.string.left_seconds), second));
                } else {
                    resendButton.setText(String
                                                 .format(getString(R.string.left_seconds), second));
                    resendButton.setEnabled(false);
                }
            }

            @Override public void onFinish() {
                resendButton.setEnabled(true);
                resendButton.setText(R.string.resend);
                voiceCodeButton.setEnabled(true);
                voiceCodeButton.setText(R.string.get_voice_code);
            }
        };
        taskCallback = new TaskCallback<String>() {
            @Override public void onStatus(TaskResult.Status status) {
            }

            @Override public void onResult(String s) {
            }

            // A failed send ends the countdown at once, so both buttons become usable again for a
            // retry.
            @Override public void onError(ErrorCode code) {
                cancelCountDown();
            }
        };
        titleBar.setOnBtnClickListener(new BaseTitleBar.ButtonClickListener() {
            @Override public void onLeftBtnClick(View view) {
                finish();
            }

            @Override public void onRightBtnClick(View view) {
            }
        });
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                resendSmsCode();
            }
        });
        voiceCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                requestVoiceCode();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                verifySmsCode();
            }
        });
    }

    private void resendSmsCode() {
        // The voice button is disabled only during a voice countdown, so a new SMS is refused
        // while a voice call is pending.
        if (voiceCodeButton.isEnabled()) {
            isVoiceCode = false;
            String mobile = applicant.mobile;
            VerifyCodeModel.getInstance(VerifyCodeModel.class)
                    .sendVerifyCode(activity, mobile, false, false);
            phoneNumberText
                    .setText(String.format(getString(R.string.verify_code_send),
                                           applicant.mobile));
            // Calling start on a running timer restarts the full 60 seconds.
            countDownTimer.start();
            VerifyCodeModel.getInstance(VerifyCodeModel.class)
                    .setCallback(taskCallback);
        } else {
            OpenCardHelper.showToastRes(R.string.voice_code_called);
        }
    }

    private void requestVoiceCode() {
        // During an SMS countdown the resend button is disabled, so a voice call is refused until
        // that countdown ends or is cancelled.
        if (resendButton.isEnabled()) {
            isVoiceCode = true;
            countDownTimer.start();
            String mobile = applicant.mobile;
            VerifyCodeModel.getInstance(VerifyCodeModel.class)
                    .sendVerifyCode(activity, mobile, true, false);
            VerifyCodeModel.getInstance(VerifyCodeModel.class)
                    .setCallback(taskCallback);
        } else {
            OpenCardHelper.showToastRes(R.string.sms_code_send);
        }
    }

    /**
     * Calling onFinish by hand resets both button labels at once, and cancel stops any further
     * ticks from disabling them again.
     */
    private void cancelCountDown() {
        if (null != countDownTimer) {
            countDownTimer.onFinish();
            countDownTimer.cancel();
        }
    }

    @Override public void onSuccess(Object o) {
    }

    @Override public void onError(ErrorCode code) {
        if (null != code) {
            try {
                ToastManager.getInstance().show(code.getMessage());
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        cancelCountDown();
        OpenCardSession.removeActivity(activity);
    }

    private void verifySmsCode() {
        final String codeValue = codeInput.getText().toString();
        if (TextUtils.isEmpty(codeValue)) {
            OpenCardHelper.showToastRes(R.string.verify_code_is_empty);
        } else {
            // Tracks the verification attempt only when a non-empty code was entered.
            OpenCardHelper.trackEtcData(" etc_hcb_charge_card_clsfyz");
            HashMap<String, Object> params = new HashMap<>();
            params.put("phone", applicant.mobile);
            params.put("code", codeInput.getText().toString());
            new CheckSmsCodeTask(activity) {
                @Override protected void onSuccess2(Boolean success) {
                    super.onSuccess2(success);
                    // Only a confirmed code leads to submission; a rejected code shows a toast and
                    // leaves the user on this screen.
                    if (success) {
                        submitBill();
                    } else {
                        OpenCardHelper.showToastRes(R.string.enterprise_verify_code_fail);
                    }
                }

                @Override protected void onFinished() {
                    super.onFinished();
                }
            }.executeAsync(new RequestParams(params));
        }
    }

    private void submitBill() {
        // Submits with the mode and car details read from the intent extras; status and error
        // callbacks are left to the helper.
        OpenCardHelper.submitCarBill(showModel, activity, carInfo, new TaskCallback<Void>() {
            @Override public void onStatus(TaskResult.Status status) {

            }

            @Override public void onResult(Void aVoid) {
                OpenCardHelper.notifyListeners(701);
                // Closes every activity registered in OpenCardSession, including this one, once
                // the bill has been submitted.
                OpenCardSession.finishAllActivities();
            }

            @Override public void onError(ErrorCode code) {

            }
        });
    }

    @Override public String getPageName() {
        return getString(R.string.charge_card_vehicle_authentication_page);
    }

    @Override public String getPageId() {
        return getString(R.string.pv_business_module);
    }
}
