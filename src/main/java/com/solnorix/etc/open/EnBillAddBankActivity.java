/*
 * Collects a bank card number, a bank name picked from a list screen, and a phone number, then
 * verifies the card by SMS in two server steps. The send-code button checks the inputs and asks
 * for a code; a successful reply stores a trade number and starts a 60-second resend countdown.
 * The OK button checks the inputs again and sends the code with that trade number and the current
 * inputs; on success it opens the success screen and closes this one. The checked field values and
 * the trade number are shared between the two requests.
 */
package com.solnorix.etc.open;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorix.ui.toast.ToastManager;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.charge.EtcBankSelectActivity;
import com.solnorix.etc.http.task.BankCardSmsAuthApplyTask;
import com.solnorix.etc.http.task.BankCardSmsAuthConfirmTask;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.model.OpenCardSession;
import com.solnorix.etc.model.entities.EtcBillAddApplicantBean;
import com.solnorix.etc.model.entities.EtcBillAddCreditApplicantInfo;
import com.solnorix.etc.model.entities.EtcBillBankApplyInfo;
import com.solnorix.etc.model.entities.EtcBillBankCardSmsInfo;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugincommons.widget.titlebar.BaseTitleBar;
import com.solnorix.utils.validator.MobileValidator;

import java.util.HashMap;

/**
 * 企业版账单里新绑的银行卡
 */
public class EnBillAddBankActivity extends BaseActivity {
    private EditText bankCardNoEdit;
    private TextView bankNameView;
    private EditText bankPhoneEdit;
    private Button sendCodeButton;
    private EditText verifyCodeEdit;
    private TextView verifyCodeTipView;

    /**
     * Filled by validateInput, one field per check, so a failed check can leave earlier fields
     * updated and later ones stale; both requests read these fields, not the views.
     */
    private String bankCardNo;
    private String bankName;
    private String mobile;
    /**
     * Taken from the "applicant_result" intent extra; its creditApplicantId goes into both the
     * apply and confirm requests.
     */
    private EtcBillAddCreditApplicantInfo applicantInfo;
    private EtcBillAddApplicantBean applicantBean;
    /**
     * Set only by a successful SMS apply; until then confirmSmsAuth sends null.
     */
    private String tradeNo;
    /**
     * Created in bindViews; onTick disables the send button and onFinish re-enables it with resend
     * text.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_enterprise_bill_add_bank;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        // The left button just closes the screen; the right button does nothing.
        titleBar.setOnBtnClickListener(new BaseTitleBar.ButtonClickListener() {
            @Override
            public void onLeftBtnClick(final View v) {
                finish();
            }

            @Override
            public void onRightBtnClick(final View v) {

            }
        });
        // Runs for 60000 ms and ticks every 1000 ms.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {

            @Override
            public void onTick(final long millisUntilFinished) {
                // Shows whole seconds left, for example 59000 ms left gives 59.
                sendCodeButton.setText(getString(R.string.left_seconds, millisUntilFinished / 1000));
                sendCodeButton.setEnabled(false);
            }

            @Override
            public void onFinish() {
                sendCodeButton.setText(R.string.resend);
                sendCodeButton.setEnabled(true);
            }
        };
        applicantBean = OpenCardSession.getApplicantBill();
        // The cast needs the extra to be an EtcBillAddCreditApplicantInfo; a missing extra leaves
        // this null.
        applicantInfo = (EtcBillAddCreditApplicantInfo) getIntent().getSerializableExtra("applicant_result");
        bankCardNoEdit = (EditText) findViewById(R.id.et_bank_card);
        bankNameView = (TextView) findViewById(R.id.tv_bank_name);
        bankNameView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                Intent intent = new Intent(activity, EtcBankSelectActivity.class);
                // Request code 152 is matched in onActivityResult, which shows the picked bank
                // name.
                startActivityForResult(intent, 152);
            }
        });

        bankPhoneEdit = ((EditText) findViewById(R.id.et_bank_phone));
        sendCodeButton = ((Button) findViewById(R.id.btn_send_code));
        sendCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // A code is requested only after every field passes validateInput, so the request
                // holds current values.
                if (validateInput()) {
                    requestSmsAuth();
                }
            }
        });
        verifyCodeEdit = (EditText) findViewById(R.id.et_verify_code);
        verifyCodeTipView = (TextView) findViewById(R.id.verify_code_send_tip_tv);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Re-validating refreshes bankCardNo, bankName and mobile, so the confirm request
                // uses what is on screen now, which may differ from what the code was sent for.
                if (validateInput()) {
                    OpenCardHelper.trackEtcData("etc_hcb_charge_card_sqrsfyz");
                    confirmSmsAuth();
                }
            }
        });
    }

    @Override
    protected int getTitleRes() {
        return R.string.bill_bank_info_check;
    }

    /**
     * Checks in order card number, bank name, then phone, and stops at the first failure with a
     * short toast. Each value is stored as it passes. Returns true only when all three are present
     * and the phone passes isValidMobile.
     */
    private boolean validateInput() {
        if (TextUtils.isEmpty(bankCardNoEdit.getText().toString())) {
            Toast.makeText(this, R.string.please_input_bank_card_no, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            bankCardNo = bankCardNoEdit.getText().toString();
        }
        if (TextUtils.isEmpty(bankNameView.getText().toString())) {
            Toast.makeText(this, R.string.please_input_bank_name, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            bankName = bankNameView.getText().toString();
        }
        if (TextUtils.isEmpty(bankPhoneEdit.getText().toString())) {
            Toast.makeText(this, R.string.please_input_mobile, Toast.LENGTH_SHORT).show();
            return false;
        } else if (!isValidMobile(bankPhoneEdit.getText().toString())) {
            Toast.makeText(this, R.string.mobile_error, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            // The stored mobile is the half-width form, so full-width digits typed by the user are
            // sent as normal digits.
            mobile = EtcUtils.toHalfWidth(bankPhoneEdit.getText().toString());
            return true;
        }
    }

    private boolean isValidMobile(String mobile) {
        mobile = EtcUtils.toHalfWidth(mobile);
        // validateInput stores the same toHalfWidth form. Empty text passes here, but validateInput rejects it before calling this.
        return TextUtils.isEmpty(mobile) || MobileValidator.isMobileNumber(mobile);
    }

    /**
     * Sends the applicant id, bank name, card number and mobile to ask the server for an SMS code.
     */
    private void requestSmsAuth() {

        HashMap<String, Object> params = new HashMap<>();
        params.put("creditApplicantId", applicantInfo.creditApplicantId);
        params.put("bankName", bankName);
        params.put("bankCardNo", bankCardNo);
        params.put("mobile", mobile);
        new BankCardSmsAuthApplyTask(activity) {

            @Override
            protected void onSuccess2(EtcBillBankApplyInfo result) {
                super.onSuccess2(result);
                // Keeps the trade number that the confirm step must send back with the code.
                tradeNo = result.tradeNo;
                countDownTimer.start();
                ToastManager.getInstance().makeToast(R.string.sms_is_sending).show();
                // Tells the user which number the code went to, using the stored half-width
                // mobile.
                verifyCodeTipView.setText(getString(R.string.need_send_verify_message_tip3, mobile));
            }

            @Override
            protected void onFinished() {
                super.onFinished();
                // cancelCountDown puts the send button back to its enabled resend state.
                cancelCountDown();
                verifyCodeTipView.setText("");
            }
        }.executeAsync(new RequestParams(params));
    }

    /**
     * Stops with a toast if no code is entered. Otherwise it sends the code, the trade number and
     * the same card data as the apply request.
     */
    private void confirmSmsAuth() {
        if (TextUtils.isEmpty(verifyCodeEdit.getText().toString())) {
            Toast.makeText(this, R.string.str_account_validate_input_code, Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("tradeNo", tradeNo);
        params.put("smsCode", verifyCodeEdit.getText().toString());
        params.put("creditApplicantId", applicantInfo.creditApplicantId);
        params.put("bankName", bankName);
        params.put("bankCardNo", bankCardNo);
        params.put("mobile", mobile);
        new BankCardSmsAuthConfirmTask(activity) {

            @Override
            protected void onSuccess2(EtcBillBankCardSmsInfo result) {
                super.onSuccess2(result);
                Intent intent = new Intent(activity, EnBillAddApplicantSuccessActivity.class);
                startActivity(intent);
                // Finishing here means Back from the success screen does not return to this form.
                finish();
            }

            @Override
            protected void onFailure2(TaskResult.Status status) {
                super.onFailure2(status);
            }
        }.executeAsync(new RequestParams(params));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 152, the bank picker, is handled.
        switch (requestCode) {
            case 152:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    bankName = data.getStringExtra("bank");
                }
                // Runs even when the pick is cancelled, so the view then shows the last stored
                // bankName again.
                bankNameView.setText(bankName);
                break;
        }

    }

    // Stops the countdown and resets the send-code button.
    private void cancelCountDown() {
        if (countDownTimer != null) {
            // cancel alone does not call onFinish, so it is called directly to reset the button at
            // once.
            countDownTimer.onFinish();
            countDownTimer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so onTick no longer updates the button after the screen is gone.
        cancelCountDown();
    }

    @Override
    public String getPageName() {
        return getString(R.string.charge_card_applicant_authentication_page);
    }

    @Override
    public String getPageId() {
        return getString(R.string.pv_business_module);
    }
}
