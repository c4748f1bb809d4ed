/*
 * Collects an enterprise applicant's identity, contact, marriage and emergency-contact details
 * into an EtcBillAddApplicantBean and submits them with AddCreditApplicantTask, or shows them
 * read-only when an intent extra asks for that. bindViews first loads the bean, from the intent
 * extras or else from OpenCardSession, then binds and fills the views and sets readOnly.
 * bindListeners depends on those fields and on readOnly, so it must run after bindViews. On
 * submit, validateForm walks the fields in screen order and copies each passing value into the
 * shared bean, and submitApplicant sends that bean. A non-null server result opens
 * EnBillAddBankActivity. The activity registers itself with OpenCardSession in onCreate and
 * removes itself in onDestroy.
 */
package com.solnorix.etc.open;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorix.common.dialog.AlertDialogBuilder;
import com.solnorix.common.dialog.ListItemClickListener;
import com.solnorix.common.wiget.FlatButton;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.activity.common.SelectorActivity;
import com.solnorix.etc.http.task.AddCreditApplicantTask;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.model.OpenCardSession;
import com.solnorix.etc.model.entities.EtcBillAddApplicantBean;
import com.solnorix.etc.model.entities.EtcBillAddCreditApplicantInfo;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugincommons.widget.titlebar.BaseTitleBar;
import com.solnorix.utils.validator.MobileValidator;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class EnBillAddApplicantActivity extends BaseActivity {

    private EditText etName; // 用户名
    private EditText etCertificateNum; // 证件号码
    private TextView tvSex; // 性别
    private TextView tvNationality; // 民族
    private TextView tvBirthDate; // 出生日期
    private EditText etMobile; // 联系电话
    private EditText etContactAddress; // 联系地址
    private EditText etSignUnit; // 签发机关
    private EditText etValidity; // 有效期
    private EditText etSendCardAddress; // 寄送卡片地址
    private ImageView imgWedStatus; // 婚姻状况
    private EditText etWifeName; // 配偶姓名
    private EditText etWifeMobile; // 配偶电话

    private EditText etContactOneName; // 第一联系人姓名
    private EditText etContactOneMobile; // 第一联系人电话
    private EditText etContactTwoName; // 第二联系人姓名
    private EditText etContactTwoMobile; // 第二联系人电话
    /**
     * Holds the spouse name and phone rows, and is shown only while isMarried is "0".
     */
    private LinearLayout llWed;
    private FlatButton btnNext; // 下一步按钮

    /**
     * One pattern serves both ways: it parses a stored birthday when the date picker opens and
     * formats the picked date, so both use the form 1990-05-17.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * These hold the date the picker opens on, in Calendar units, so month is zero-based (May is
     * 4); onDateSetListener overwrites them with each picked date.
     */
    private int year;
    private int month;
    private int dayOfMonth;
    /**
     * Shared by all steps; after bindViews it is never null, because a new bean is created when
     * neither the extras nor the session supply one.
     */
    private EtcBillAddApplicantBean applicant;
    /**
     * Set from the "bill_applicant_model" extra; when true, inputs are locked and no edit
     * listeners, including the next button's, are attached.
     */
    private boolean readOnly = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The success screen calls OpenCardSession.finishAllActivities, and this activity is in
        // that session list from now until onDestroy.
        OpenCardSession.addActivity(activity);
    }

    @Override
    protected int getTitleRes() {
        return R.string.bill_add_applicant_title;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_enterprise_bill_add_applicant;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        // Must come before the readOnly branch and the prefill below, since it sets both readOnly
        // and applicant.
        loadApplicantInfo(getIntentExtras());
        etName = (EditText) findViewById(R.id.et_username);
        etCertificateNum = (EditText) findViewById(R.id.et_certificates_num);
        // The watcher is added before the setText call that prefills the certificate number, so a
        // preloaded number is upper-cased too.
        setupCertificateWatcher();
        tvSex = (TextView) findViewById(R.id.tv_sex);
        tvNationality = (TextView) findViewById(R.id.tv_nationality);
        tvBirthDate = (TextView) findViewById(R.id.tv_birth_date);
        etMobile = (EditText) findViewById(R.id.et_mobile);
        etContactAddress = (EditText) findViewById(R.id.et_contact_address);
        etSignUnit = (EditText) findViewById(R.id.et_sign_unit);
        etValidity = (EditText) findViewById(R.id.et_validity);
        etSendCardAddress = (EditText) findViewById(R.id.et_send_card_address);
        imgWedStatus = (ImageView) findViewById(R.id.img_wed_status);
        llWed = (LinearLayout) findViewById(R.id.ll_wed);
        etWifeName = (EditText) findViewById(R.id.et_wife_name);
        etWifeMobile = (EditText) findViewById(R.id.et_wife_mobile);
        etContactOneName = (EditText) findViewById(R.id.et_contact_one_name);
        etContactOneMobile = (EditText) findViewById(R.id.et_contact_one_mobile);
        etContactTwoName = (EditText) findViewById(R.id.et_contact_two_name);
        etContactTwoMobile = (EditText) findViewById(R.id.et_contact_two_mobile);
        btnNext = (FlatButton) findViewById(R.id.btn_next);
        // EditTexts are made non-clickable and non-focusable so they can't be typed into, while
        // the picker TextViews are disabled; the spouse and contact inputs are not locked in this
        // branch.
        if (readOnly) {
            etName.setClickable(false);
            etName.setFocusable(false);
            etCertificateNum.setClickable(false);
            etCertificateNum.setFocusable(false);
            tvSex.setEnabled(false);
            tvNationality.setEnabled(false);
            tvBirthDate.setEnabled(false);
            etMobile.setClickable(false);
            etMobile.setFocusable(false);
            etContactAddress.setClickable(false);
            etContactAddress.setFocusable(false);
            etSignUnit.setClickable(false);
            etSignUnit.setFocusable(false);
            etValidity.setClickable(false);
            etValidity.setFocusable(false);
            etSendCardAddress.setClickable(false);
            etSendCardAddress.setFocusable(false);
            findViewById(R.id.ll_edit_mode).setVisibility(View.GONE);
            // The company block is made visible only when the session has company info; otherwise
            // it keeps whatever visibility the layout gives it.
            if (OpenCardSession.companyInfo != null) {
                findViewById(R.id.ll_company_info).setVisibility(View.VISIBLE);
                TextView tvCompanyName = (TextView) findViewById(R.id.tv_company_name);
                TextView tvMasterName = (TextView) findViewById(R.id.tv_company_master);
                TextView tvMasterPhone = (TextView) findViewById(R.id.tv_company_master_phone);

                tvCompanyName.setText(getString(R.string.bill_company_name, OpenCardSession.companyInfo.companyName));
                tvMasterName
                        .setText(getString(R.string.bill_company_master, OpenCardSession.companyInfo.companyMaster));
                tvMasterPhone
                        .setText(getString(R.string.bill_company_phone, OpenCardSession.companyInfo.companyPhone));
            }
            findViewById(R.id.tv_item_info).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ll_company_info).setVisibility(View.GONE);
            findViewById(R.id.ll_edit_mode).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_item_info).setVisibility(View.VISIBLE);
        }
        if (applicant != null) {
            // An empty stored mobile leaves the field as the layout has it, rather than writing an
            // empty string.
            if (!TextUtils.isEmpty(applicant.mobile)) {
                etMobile.setText(applicant.mobile);
            }
            etName.setText(applicant.applyName);
            etCertificateNum.setText(applicant.applyIdCard);
            tvSex.setText(applicant.gender);
            tvNationality.setText(applicant.nation);
            tvBirthDate.setText(applicant.birthday);
            etContactAddress.setText(applicant.address);
            etSignUnit.setText(applicant.government);
            etValidity.setText(applicant.expireDate);
            // Only "1" and "0" change the toggle; any other value, null included, leaves the icon
            // and spouse rows as laid out.
            if ("1".equals(applicant.isMarried)) {
                imgWedStatus.setImageResource(R.drawable.btn_qykk_closed);
                llWed.setVisibility(View.GONE);
            } else if ("0".equals(applicant.isMarried)) {
                imgWedStatus.setImageResource(R.drawable.btn_qykk_open);
                llWed.setVisibility(View.VISIBLE);
            }
        } else {
            // A bean made here starts empty apart from companyId, which is taken from the session
            // company when there is one.
            applicant = new EtcBillAddApplicantBean();
            if (OpenCardSession.companyInfo != null) {
                applicant.companyId = String.valueOf(OpenCardSession.companyInfo.id);
            }
        }
    }

    /**
     * Lookup order is the "bill_applicant_info" extra first, then
     * OpenCardSession.getApplicantBill. For example, extras that carry only the read-only flag
     * still fall back to the session bean. Whichever bean is found has its companyId replaced by
     * the session company's id when both exist.
     */
    private void loadApplicantInfo(Bundle extras) {
        if (extras != null) {
            readOnly = extras.getBoolean("bill_applicant_model", false);
            applicant = (EtcBillAddApplicantBean) extras.getSerializable("bill_applicant_info");
        }

        if (applicant == null) {
            applicant = OpenCardSession.getApplicantBill();
        }

        if (applicant != null && OpenCardSession.companyInfo != null) {
            applicant.companyId = String.valueOf(OpenCardSession.companyInfo.id);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OpenCardSession.removeActivity(activity);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        // The left title button closes the screen; the right button does nothing.
        titleBar.setOnBtnClickListener(new BaseTitleBar.ButtonClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                finish();
            }

            @Override
            public void onRightBtnClick(View v) {
            }
        });
        if (!readOnly) {
            tvSex.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialogBuilder dialog = new AlertDialogBuilder(activity);
                    // The list comes from getSexOptions, and the click handler calls it again to
                    // map the position, which works because both calls build the list in the same
                    // enum order.
                    dialog.setMode(AlertDialogBuilder.TYPE_LIST).setItems(getSexOptions()).setCancelEnabled(false)
                            .setTitleText(getString(R.string.please_choose_sex));
                    dialog.setOnItemClickListener(new ListItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            tvSex.setText(getSexOptions().get(position));
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });

            tvNationality.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, SelectorActivity.class);
                    String[] array = getResources().getStringArray(R.array.national);
                    List<String> list = Arrays.asList(array);
                    // Arrays.asList returns a Serializable list, which the cast needs so that the
                    // list can go through the Serializable putExtra overload.
                    intent.putExtra("data", (Serializable) list);
                    intent.putExtra("title", getString(R.string.choose_national));
                    // onActivityResult accepts the pick by the result code 1000 and does not look
                    // at this request code, so the selector must answer with that code.
                    startActivityForResult(intent, 1000);
                }
            });

            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (validateForm()) {
                        // The tracking event fires only after every field has passed validation,
                        // just before the request is sent.
                        OpenCardHelper.trackEtcData("etc_hcb_charge_card_sqrzlxxqr");
                        submitApplicant();
                    }
                }
            });

            // The picker opens on the stored birthday. If it is null or not yyyy-MM-dd, parse
            // throws, the exception is caught and the calendar keeps today's date. For example,
            // "1990-05-17" gives year 1990, month 4, day 17.
            Calendar cal = Calendar.getInstance();
            try {
                if (applicant != null) {
                    cal.setTime(dateFormat.parse(applicant.birthday));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            tvBirthDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens on the last picked date, because onDateSetListener writes each choice
                    // back into these fields.
                    new DatePickerDialog(activity, onDateSetListener, year, month, dayOfMonth).show();
                }
            });
            imgWedStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips between "0" and "1". A value not set yet (null) counts as "0", as the
                    // layout shows it.
                    if ("1".equals(applicant.isMarried)) {
                        applicant.isMarried = "0";
                        imgWedStatus.setImageResource(R.drawable.btn_qykk_open);
                        llWed.setVisibility(View.VISIBLE);
                    } else {
                        applicant.isMarried = "1";
                        imgWedStatus.setImageResource(R.drawable.btn_qykk_closed);
                        llWed.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * 提交申请人信息
     */
    private void submitApplicant() {

        // Every value here was copied into the bean by validateForm just before, apart from nation
        // and isMarried, which are set when they are picked.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("mobile", applicant.mobile);
        params.put("applyName", applicant.applyName);
        params.put("applyIdCard", applicant.applyIdCard);
        params.put("gender", applicant.gender);
        params.put("nation", applicant.nation);
        params.put("birthday", applicant.birthday);
        params.put("address", applicant.address);
        params.put("government", applicant.government);
        params.put("expireDate", applicant.expireDate);
        params.put("companyId", applicant.companyId);
        params.put("addressForEtc", applicant.addressForEtc);
        params.put("isMarried", applicant.isMarried);
        // 当已婚字段为0时填写，否则不填写
        if (applicant != null && "0".equals(applicant.isMarried)) {
            params.put("spouseName", applicant.spouseName);
            params.put("spouseMobile", applicant.spouseMobile);
        }

        params.put("firstContName", applicant.firstContName);
        params.put("firstContMobile", applicant.firstContMobile);
        params.put("secondContName", applicant.secondContName);
        params.put("secondContMobile", applicant.secondContMobile);
        params.put("productType", applicant.productType);
        // Photo entries are added only when they have content, so an absent photo leaves its key
        // out rather than sending an empty value.
        putIfNotEmpty("applyIdCardPhotoFront", applicant.applyIdCardPhotoFront, params);
        putIfNotEmpty("applyIdCardPhotoBack", applicant.applyIdCardPhotoBack, params);
        putIfNotEmpty("bankCardPhotoFront", applicant.bankCardPhotoFront, params);
        putIfNotEmpty("spouseIdCardPhotoFront", applicant.spouseIdCardPhotoFront, params);
        putIfNotEmpty("spouseIdCardPhotoBack", applicant.spouseIdCardPhotoBack, params);
        putIfNotEmpty("spouseGuaranteeLetter", applicant.spouseGuaranteeLetter, params);
        putIfNotEmpty("spouseSignGuaranteeLetterPhoto", applicant.spouseSignGuaranteeLetterPhoto, params);
        // Called after all the bean's own entries, so any key it puts with the same name replaces
        // the entry added above.
        OpenCardSession.fillPhotoParams(params);
        new AddCreditApplicantTask(activity) {
            @Override
            protected void onSuccess2(EtcBillAddCreditApplicantInfo result) {
                super.onSuccess2(result);
                // A null result keeps the user on this screen with a toast; otherwise the result
                // is passed on to the bank-card step.
                if (result == null) {
                    Toast.makeText(activity, R.string.bill_applicant_null_tip, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(EnBillAddApplicantActivity.this, EnBillAddBankActivity.class);
                    intent.putExtra("applicant_result", result);
                    startActivity(intent);
                }
            }

            @Override
            protected void onFinished() {
                super.onFinished();
            }
        }.executeAsync(new RequestParams(params));
    }

    /**
     * Puts the value under the key only when it is neither null nor zero-length, since
     * TextUtils.isEmpty is true for both.
     */
    private void putIfNotEmpty(String applyIdCardPhotoFront, String applyIdCardPhotoFront2,
            HashMap<String, Object> params) {
        if (!TextUtils.isEmpty(applyIdCardPhotoFront2)) {
            params.put(applyIdCardPhotoFront, applyIdCardPhotoFront2);
        }
    }

    /**
     * Takes a zero-based month as DatePickerDialog reports it, so (1990, 4, 17) becomes
     * "1990-05-17". The time of day from getInstance is dropped by the pattern.
     */
    String formatDate(int y, int m, int d) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, y);
        cal.set(Calendar.MONTH, m);
        cal.set(Calendar.DAY_OF_MONTH, d);
        return dateFormat.format(cal.getTime());
    }

    /**
     * Options follow the declaration order of OpenCardInfo.Sex and skip any constant with an empty
     * displayText, so list positions match the dialog rows.
     */
    private List<String> getSexOptions() {
        List<String> list = new ArrayList<String>();
        for (OpenCardInfo.Sex sex : OpenCardInfo.Sex.values()) {
            if (!TextUtils.isEmpty(sex.displayText)) {
                list.add(sex.displayText);
            }
        }
        return list;
    }

    /**
     * Saves the picked date so that the next dialog opens on it, then shows it in the yyyy-MM-dd
     * form.
     */
    private final DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int y, int m, int d) {
            year = y;
            month = m;
            dayOfMonth = d;
            updateBirthDateText();
        }

        private void updateBirthDateText() {
            tvBirthDate.setText(formatDate(year, month, dayOfMonth));
        }
    };

    /**
     * Checks run in screen order; the first failure shows its toast and returns false. Each value
     * that passes is written into applicant before the next check, so a failed run still leaves
     * the earlier fields updated. Phone numbers are stored in half-width form. Nation and the
     * send-card address's format are not checked here, and the spouse checks run only when
     * isMarried is "0". Only the last branch sets result to true.
     */
    private boolean validateForm() {
        boolean result = false;

        if (TextUtils.isEmpty(etName.getText().toString())) {
            Toast.makeText(this, R.string.please_input_name, Toast.LENGTH_SHORT).show();
        } else {
            applicant.applyName = etName.getText().toString();
            if (TextUtils.isEmpty(tvSex.getText().toString())) {
                Toast.makeText(this, R.string.please_choose_sex, Toast.LENGTH_SHORT).show();
            } else {
                applicant.gender = tvSex.getText().toString();
                String certificateStr = etCertificateNum.getText().toString();
                if (TextUtils.isEmpty(certificateStr)) {
                    Toast.makeText(this, R.string.please_input_certification_num, Toast.LENGTH_SHORT).show();
                } else if (!MobileValidator.isIdCard(certificateStr)) {
                    Toast.makeText(this, R.string.certification_num_error, Toast.LENGTH_SHORT).show();
                } else {
                    applicant.applyIdCard = certificateStr;
                    if (TextUtils.isEmpty(tvBirthDate.getText().toString())) {
                        Toast.makeText(this, R.string.bill_please_input_birth_date, Toast.LENGTH_SHORT).show();
                    } else {
                        applicant.birthday = tvBirthDate.getText().toString();
                        if (TextUtils.isEmpty(etMobile.getText().toString())) {
                            Toast.makeText(this, R.string.please_input_mobile, Toast.LENGTH_SHORT).show();
                        } else if (!isMobileValid(etMobile.getText().toString())) {
                            Toast.makeText(this, R.string.mobile_error, Toast.LENGTH_SHORT).show();
                        } else {
                            applicant.mobile = EtcUtils.toHalfWidth(etMobile.getText().toString());
                            if (TextUtils.isEmpty(etContactAddress.getText().toString())) {
                                Toast.makeText(this, R.string.please_input_address, Toast.LENGTH_SHORT).show();
                            } else {
                                applicant.address = etContactAddress.getText().toString();
                                if (TextUtils.isEmpty(etSignUnit.getText().toString())) {
                                    Toast.makeText(this, R.string.bill_please_input_sign_unit, Toast.LENGTH_SHORT)
                                            .show();
                                } else {
                                    applicant.government = etSignUnit.getText().toString();
                                    if (TextUtils.isEmpty(etValidity.getText().toString())) {
                                        Toast.makeText(this, R.string.bill_please_input_validity, Toast.LENGTH_SHORT)
                                                .show();
                                    } else {
                                        applicant.expireDate = etValidity.getText().toString();
                                        if (TextUtils.isEmpty(etSendCardAddress.getText().toString())) {
                                            Toast.makeText(this, R.string.bill_please_input_send_address,
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            applicant.addressForEtc = etSendCardAddress.getText().toString();
                                            // Unlike the rest of the method, the spouse checks
                                            // leave by early returns with result still false.
                                            if ("0".equals(applicant.isMarried)) {
                                                if (TextUtils.isEmpty(etWifeName.getText().toString())) {
                                                    Toast.makeText(this, R.string.bill_please_input_wife_name,
                                                            Toast.LENGTH_SHORT).show();
                                                    return result;
                                                }
                                                applicant.spouseName = etWifeName.getText().toString();

                                                if (TextUtils.isEmpty(etWifeMobile.getText().toString())) {
                                                    Toast.makeText(this, R.string.bill_please_input_wife_phone,
                                                            Toast.LENGTH_SHORT).show();
                                                    return result;
                                                } else if (!isMobileValid(etWifeMobile.getText().toString())) {
                                                    Toast.makeText(this, R.string.bill_please_input_wife_error,
                                                            Toast.LENGTH_SHORT).show();
                                                    return result;
                                                } else {
                                                    applicant.spouseMobile = EtcUtils.toHalfWidth(etWifeMobile.getText().toString());
                                                }
                                            }
                                            if (TextUtils.isEmpty(etContactOneName.getText().toString())) {
                                                Toast.makeText(this, R.string.bill_please_input_one_name,
                                                        Toast.LENGTH_SHORT).show();
                                            } else {
                                                applicant.firstContName = etContactOneName.getText().toString();
                                                if (TextUtils.isEmpty(etContactOneMobile.getText().toString())) {
                                                    Toast.makeText(this, R.string.bill_please_input_one_phone,
                                                            Toast.LENGTH_SHORT).show();
                                                } else if (!isMobileValid(etContactOneMobile.getText().toString())) {
                                                    Toast.makeText(this, R.string.bill_please_input_one_error,
                                                            Toast.LENGTH_SHORT).show();
                                                } else {
                                                    applicant.firstContMobile = EtcUtils.toHalfWidth(etContactOneMobile.getText().toString());
                                                    if (TextUtils.isEmpty(etContactTwoName.getText().toString())) {
                                                        Toast.makeText(this, R.string.bill_please_input_two_name,
                                                                Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        applicant.secondContName = etContactTwoName.getText().toString();
                                                        if (TextUtils.isEmpty(etContactTwoMobile.getText().toString())) {
                                                            Toast.makeText(this, R.string.bill_please_input_two_phone,
                                                                    Toast.LENGTH_SHORT).show();
                                                        } else if (!isMobileValid(etContactTwoMobile.getText()
                                                                .toString())) {
                                                            Toast.makeText(this, R.string.bill_please_input_two_error,
                                                                    Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            applicant.secondContMobile = EtcUtils.toHalfWidth(etContactTwoMobile.getText()
                                                                    .toString());
                                                            result = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Converts full-width characters to half-width before the format check. An empty string counts
     * as valid, so callers must reject empty input themselves.
     */
    private boolean isMobileValid(String mobile) {
        String halfWidthPhone = EtcUtils.toHalfWidth(mobile);
        return TextUtils.isEmpty(halfWidthPhone) || MobileValidator.isMobile(halfWidthPhone);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null extra clears the label, but the bean then keeps its previous nation, because it
        // is updated only for non-empty text.
        if ((resultCode == 1000) && (data != null)) {
            tvNationality.setText((String) data.getSerializableExtra("data"));
            if (!TextUtils.isEmpty(tvNationality.getText().toString())) {
                applicant.nation = tvNationality.getText().toString();
            }
        }
    }

    /**
     * Upper-cases the certificate number as it is typed and puts the cursor back at the end. The
     * setText call fires afterTextChanged again, but that pass finds the text already upper-case
     * and stops, so it doesn't loop.
     */
    private void setupCertificateWatcher() {
        etCertificateNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    String certificateNum = etCertificateNum.getText().toString();
                    if (!TextUtils.isEmpty(certificateNum)) {
                        String text = certificateNum.toUpperCase();
                        if (!text.equals(certificateNum)) {
                            etCertificateNum.setText(text);
                            etCertificateNum.setSelection(text.length());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public String getPageName() {
        return getString(R.string.charge_card_information_affirm_page);
    }

    @Override
    public String getPageId() {
        return getString(R.string.pv_business_module);
    }
}
