/*
 * Collects the cardholder's name, sex, nationality, ID number, phone and address as one step of
 * opening a card, then passes the updated OpenCardInfo on to the vehicle-info screen. Each resume,
 * except the one right after the nationality picker, fills the form from the intent's OpenCardInfo
 * merged with the copy held by OpenCardModel. Pressing Next runs local validation, then a lookup
 * of the ID number that may raise a warning dialog. When the config flag etc_is_check_id_card is
 * "true", a server identity check also runs before saving. Form values are written back into
 * openCardInfo on each pause and before each save, so the shared object follows the screen.
 */
package com.solnorix.etc.open;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.storage.cache.CacheStore;
import com.solnorix.admin.commons.listener.AntiShakeListener;
import com.solnorix.common.dialog.AlertDialogBuilder;
import com.solnorix.common.dialog.ListItemClickListener;
import com.solnorix.common.wiget.FlatButton;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.activity.common.SelectorActivity;
import com.solnorix.etc.event.TaskCallback;
import com.solnorix.etc.http.task.CheckIdCardTask;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.model.OpenCardModel;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.track.EtcTracker;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.ui.toast.ToastManager;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugincommons.widget.titlebar.BaseTitleBar;
import com.solnorix.utils.Validator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class OpenCardUserInfoActivity extends BaseActivity {

    public static final String TAG = OpenCardUserInfoActivity.class.getSimpleName();

    TextView usernameTipView;
    EditText usernameInput;
    LinearLayout usernameLayout;
    TextView nationalityView;
    LinearLayout nationalityLayout;
    TextView sexView;
    LinearLayout sexLayout;
    EditText certificatesNumInput;
    LinearLayout certificatesLayout;
    TextView mobileView;
    EditText contactAddressInput;
    FlatButton nextButton;
    private OpenCardInfo openCardInfo;
    private OpenCardModel infoModel;
    /**
     * Read from the intent extras and handed unchanged to the vehicle-info screen by
     * goToVehicleInfo.
     */
    private boolean oldEditInfo;
    /**
     * Only the exact string "true" turns on the server identity check in saveAndNext. It is
     * re-read from config every time fillForm runs, so a config change takes effect on the next
     * full resume.
     */
    public String idCardCheckFlag = "false";
    private String vehicleCheckFlag = "false";

    /**
     * Set after the nationality picker is launched so that the next onResume skips fillForm.
     * Otherwise fillForm would overwrite the nationality that onActivityResult has just written
     * with the value stored in openCardInfo.
     */
    private boolean returningFromSelector = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackPageView();
        EtcUtils.addActivity(this);
        returningFromSelector = false;
    }

    @Override
    protected int getPageTitle() {
        return R.string.id_card_info_confirm;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_open_user_info;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        usernameTipView=(TextView)findViewById(R.id.tv_username_tip);
        usernameInput = (EditText) findViewById(R.id.et_username);
        usernameLayout = (LinearLayout) findViewById(R.id.ll_username);
        nationalityView = (TextView) findViewById(R.id.tv_nationality);
        nationalityLayout = (LinearLayout) findViewById(R.id.ll_nationality);
        sexView = (TextView) findViewById(R.id.tv_sex);
        sexLayout = (LinearLayout) findViewById(R.id.ll_sex);
        certificatesNumInput = (EditText) findViewById(R.id.et_certificates_num);
        certificatesLayout = (LinearLayout) findViewById(R.id.layout_certificates);
        mobileView = (TextView) findViewById(R.id.tv_mobile);
        contactAddressInput = (EditText) findViewById(R.id.et_contact_address);
        nextButton = (FlatButton) findViewById(R.id.btn_next);

        titleBar.setLeftBtnText("");
        vehicleCheckFlag = EtcUtils.getConfig("etc_is_check_vehicle_identification");
        // Loads infoModel and openCardInfo, which fillForm and the save path both depend on.
        readExtras();
    }

    public void trackPageView(){
        HashMap<String, String> eventMap = new HashMap<String, String>();
        eventMap.put("card_user_info","1");
        EtcTracker.logOpenCardLabel(eventMap, "card_user_info");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EtcUtils.removeActivity(this);
    }

    /**
     * Runs on every fillForm, so the sex and nationality rows are forced visible and the ID-check
     * flag is refreshed whenever the form is refilled.
     */
    private void setupPersonFields() {
        idCardCheckFlag = EtcUtils.getConfig("etc_is_check_id_card");
        sexLayout.setVisibility(View.VISIBLE);
        nationalityLayout.setVisibility(View.VISIBLE);
        usernameTipView.setText(getString(R.string.full_name));
    }

    private void readExtras() {
        infoModel = OpenCardModel.getInstance(OpenCardModel.class);
        // Without extras openCardInfo stays null, and fillForm then shows a retry toast and closes
        // the page.
        if (getIntentExtras() != null) {
            openCardInfo = (OpenCardInfo) getIntentExtras().getSerializable("openCardInfo");
            oldEditInfo = getIntentExtras().getBoolean("isOldEditInfo");
        }
    }

    private void mergeCachedOpenCardInfo() {
        OpenCardInfo info = infoModel.getOpenCardInfo();
        // The helper's result replaces openCardInfo. How the intent copy and the cached copy are
        // combined is decided inside that helper.
        openCardInfo = OpenCardHelper2.mergeOpenCardInfo(openCardInfo, info);
    }

    private void fillForm() {
        // A missing record cannot be edited, so the page closes instead of showing an empty form.
        if (openCardInfo == null) {
            Toast.makeText(this, R.string.open_card_info_null_retry, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            mergeCachedOpenCardInfo();
            usernameInput.setText(openCardInfo.getAccountName());

            // getSex is used directly as an index into Sex.values(), so it must be a valid
            // ordinal. For example, a stored 1 shows the display text of the second constant.
            sexView.setText(OpenCardInfo.Sex.values()[openCardInfo.getSex()].displayText);
            certificatesNumInput.setText(openCardInfo.getCredentialNo());
            nationalityView.setText(openCardInfo.getNation());
            mobileView.setText(openCardInfo.getPhone());
            contactAddressInput.setText(openCardInfo.getAddress());

            setupPersonFields();

            // The disabled fields keep their prefilled values, and updateCardInfoFromForm still
            // reads them back on save and on pause.
            if(openCardInfo.mIsSuTongSupplementary) {
                // 苏通补录，无需填写姓名性别国籍证件号
                usernameInput.setEnabled(false);
                usernameInput.setFocusable(false);
                sexView.setEnabled(false);
                sexView.setFocusable(false);
                sexView.setClickable(false);
                certificatesNumInput.setEnabled(false);
                certificatesNumInput.setFocusable(false);
                nationalityView.setEnabled(false);
                nationalityView.setFocusable(false);
                nationalityView.setClickable(false);

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag here means only the single resume after the picker is skipped; later
        // resumes refill the form as usual.
        if (returningFromSelector) {
            returningFromSelector = false;
        } else {
            fillForm();
        }
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        titleBar.setOnBtnClickListener(new BaseTitleBar.ButtonClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                finish();
            }

            @Override
            public void onRightBtnClick(View v) {

            }
        });
        // The chosen display text, not an index, is written to sexView. updateCardInfoFromForm
        // turns that text back into an ordinal, so list positions and enum ordinals do not need to
        // match.
        sexView.setOnClickListener(new AntiShakeListener() {
            @Override
            public void onResult(View v) {
                final AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                builder.setStyle(AlertDialogBuilder.TYPE_LIST).setItems(getSexDisplayTexts()).setCancelable(false).setTitle(getString(R.string.please_choose_sex));
                builder.setOnItemClickListener(new ListItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        sexView.setText(getSexDisplayTexts().get(position));
                        builder.dismiss();
                    }
                });
                builder.show();
            }
        });
        nationalityView.setOnClickListener(new AntiShakeListener() {
            @Override
            public void onResult(View v) {
                Intent intent = new Intent(activity, SelectorActivity.class);
                // The full national string array is sent to the picker as a serializable list
                // under "data", with request code 1000.
                intent.putExtra("data", (Serializable) Arrays.asList(getResources().getStringArray(R.array.national)));
                intent.putExtra("title", getString(R.string.choose_national));
                startActivityForResult(intent, 1000);
                // Set once the picker has been started, so the pause and resume it causes are
                // treated as a return from the selector.
                returningFromSelector = true;
            }
        });
        nextButton.setOnClickListener(new AntiShakeListener() {
            @Override
            public void onResult(View v) {
                onNextClicked();
            }
        });
    }

    /**
     * Next runs this sequence: local checks, then the ID-number lookup, then the optional identity
     * check, then save and navigation. Nothing is saved if a local check fails.
     */
    private void onNextClicked() {
        if (validateInputs()) {
            checkCertificateNo(certificatesNumInput.getText().toString());
        }
    }

    private void checkCertificateNo(String certificateNo) {
        // An empty number does nothing. validateInputs has already rejected that case before this
        // is reached.
        if (!TextUtils.isEmpty(certificateNo)) {
            OpenCardHelper2.fetchCid(activity, certificateNo, new TaskCallback<String>() {
                @Override
                public void onResult(String result) {
                    // Only a case-insensitive "true" shows the warning. Any other result,
                    // including null, goes straight on to saving.
                    if ("true".equalsIgnoreCase(result)) {
                        showIdAlert();
                    } else {
                        saveAndNext();
                    }
                }

                // Status and error callbacks take no action here, so a failed lookup neither saves
                // nor moves on.
                @Override
                public void onStatus(TaskResult.Status status) {

                }

                @Override
                public void onError(ErrorCode code) {

                }
            });
        }
    }

    private void showIdAlert() {
        OpenCardHelper2.trackBusiness("ETCManager_Card_cardOpen_idAlert");
        // Confirm continues with the same save path as a non-flagged number. Cancel only records
        // the tracking event and keeps the user on this page to edit.
        OpenCardHelper2.showWarningDialog(activity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_confirm:
                        OpenCardHelper2.trackBusiness("ETCManager_Card_cardOpen_idAlert_confirm");
                        saveAndNext();
                        break;
                    case R.id.btn_cancel:
                        OpenCardHelper2.trackBusiness("ETCManager_Card_cardOpen_idAlert_cancel");
                        break;
                    default:
                        break;
                }

            }
        });
    }

    /**
     * With the ID-check flag off, the record is updated from the form, saved to OpenCardModel and
     * the vehicle screen opens at once. With the flag on, the identity path decides whether to
     * save.
     */
    private void saveAndNext() {
        if ("true".equals(idCardCheckFlag)) {
            validateIdentityInfo();
        } else {
            if (openCardInfo == null) {
                ToastManager.getInstance().show(R.string.open_card_info_null_retry);
                finish();
            } else {
                updateCardInfoFromForm();
                infoModel.saveOpenCardInfo(openCardInfo);
                goToVehicleInfo();
            }
        }

    }

    /**
     * Supplementary records skip the server check and save directly. Other records go to
     * verifyIdentity with the raw field text, before any whitespace is removed, whereas the saved
     * values are stripped.
     */
    private void validateIdentityInfo() {
        if (TextUtils.isEmpty(usernameInput.getText().toString())) {
            Toast.makeText(this, R.string.please_input_name, Toast.LENGTH_SHORT).show();
        } else {
            String certificateNo = certificatesNumInput.getText().toString();
            if (TextUtils.isEmpty(certificateNo)) {
                Toast.makeText(this, R.string.please_input_certification_num, Toast.LENGTH_SHORT).show();
            } else {
                if (!Validator.isIdCard(certificateNo)) {
                    ToastManager.getInstance().show(R.string.certification_num_error);
                } else {
                    if (openCardInfo.mIsSuTongSupplementary) {
                        // 苏通补录，无需校验
                        updateCardInfoFromForm();
                        this.infoModel.saveOpenCardInfo(this.openCardInfo);
                        this.goToVehicleInfo();
                    } else {
                        verifyIdentity(usernameInput.getText().toString(), certificatesNumInput.getText().toString());
                    }
                }
            }
        }
    }

    private void showCheckFailDialog() {
        final AlertDialogBuilder dialog = new AlertDialogBuilder(activity);
        dialog.setMessage(getString(R.string.check_cer_fail)).setCancelable(false)
                .setConfirmText(getString(R.string.text_i_know)).setConfirmListener(new AlertDialogBuilder.DialogButtonListener() {
            @Override
            public void onClick(AlertDialogBuilder builder) {
                builder.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Sends the name under "n" and the number under "icn" to CheckIdCardTask. A true result saves
     * and opens the vehicle screen, then shows a success toast. A false result shows a dialog and
     * saves nothing.
     */
    private void verifyIdentity(String name, String icn) {
        HashMap<String, Object> paramList = new HashMap<String, Object>();
        paramList.put("n", name);
        paramList.put("icn", icn);
        new CheckIdCardTask(this) {

            @Override
            protected void onSucceed(Boolean aBoolean) {
                super.onSucceed(aBoolean);
                if (aBoolean) {
                    // openCardInfo can only be null here if the page was reached without a record,
                    // so the same retry-and-close handling as fillForm applies.
                    if (openCardInfo == null) {
                        Toast.makeText(activity, R.string.open_card_info_null_retry, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {

                        updateCardInfoFromForm();
                        infoModel.saveOpenCardInfo(openCardInfo);
                        goToVehicleInfo();
                        Toast.makeText(getApplicationContext(), getString(R.string.check_cer_success), Toast.LENGTH_LONG).show();
                    }

                } else {

                    showCheckFailDialog();

                }
            }

            @Override
            protected void onFinished() {
                super.onFinished();
            }
        }.execute(new RequestParams(paramList));
    }

    private void goToVehicleInfo() {
        OpenCardHelper2.launchOpenCardForEdit(activity, OpenCardVehicleInfoActivity.class, openCardInfo,oldEditInfo);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Constants whose display text is empty are left out of the dialog, so the list can be shorter
     * than Sex.values().
     */
    private List<String> getSexDisplayTexts() {
        List<String> sexes = new ArrayList<String>();
        for (OpenCardInfo.Sex sex : OpenCardInfo.Sex.values()) {
            if (!TextUtils.isEmpty(sex.displayText)) {
                sexes.add(sex.displayText);
            }
        }
        return sexes;
    }

    /**
     * Checks run in the order name, ID number, ID format, phone presence, phone format, address.
     * The first failure shows its toast and stops, and sex and nationality are not checked at all.
     */
    private boolean validateInputs() {
        if (TextUtils.isEmpty(usernameInput.getText().toString())) {
            Toast.makeText(this, R.string.please_input_name, Toast.LENGTH_SHORT).show();
            return false;
        }
        String certificateNo = certificatesNumInput.getText().toString();
        if (TextUtils.isEmpty(certificateNo)) {
            Toast.makeText(this, R.string.please_input_certification_num, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!Validator.isIdCard(certificateNo)) {
            Toast.makeText(this, R.string.certification_num_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(mobileView.getText().toString())) {
            Toast.makeText(this, R.string.please_input_mobile, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!isValidMobile(mobileView.getText().toString())) {
            Toast.makeText(this, R.string.mobile_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(contactAddressInput.getText().toString())) {
            Toast.makeText(this, R.string.please_input_address, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Full-width characters are converted to half-width before the check, so full-width digits are
     * validated like ordinary digits. An empty value returns true, but validateInputs rejects
     * empty phones before calling this.
     */
    private boolean isValidMobile(String mobileNumber) {
        mobileNumber = EtcUtils.toHalfWidth(mobileNumber);
        return TextUtils.isEmpty(mobileNumber) || Validator.isMobilePhone(mobileNumber);
    }

    /**
     * Dereferences openCardInfo on every call, so it throws if openCardInfo is null. Credential
     * type is always set to IdCard. The card number is filled from the "CardNumber" cache entry
     * only when the record has none, so an existing card number is never replaced.
     */
    private void updateCardInfoFromForm() {
        openCardInfo.setAccountName(getTrimmedText(usernameInput));
        openCardInfo.setSex(OpenCardInfo.Sex.getOrdinalByDisplayText(getTrimmedText(sexView)));
        openCardInfo.setNation(getTrimmedText(nationalityView));
        openCardInfo.setCredentialType(OpenCardInfo.CertificatesType.IdCard.ordinal());
        openCardInfo.setCredentialNo(getTrimmedText(certificatesNumInput));
        openCardInfo.setPhone(EtcUtils.toHalfWidth(getTrimmedText(mobileView)));
        openCardInfo.setAddress(getTrimmedText(contactAddressInput));
        if (TextUtils.isEmpty(openCardInfo.getCardNo())) {
            final String auth = (String) CacheStore.get("CardNumber");
            openCardInfo.setCardNo(auth);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps openCardInfo in step with unsaved edits when the page is paused. Exceptions, such
        // as the one raised when openCardInfo is null, are printed and ignored so pausing cannot
        // crash.
        try {
            updateCardInfoFromForm();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The pattern removes every whitespace character, not just the ends. For example, "138 0013
     * 8000" becomes "13800138000" and "Li Ming" becomes "LiMing".
     */
    private String getTrimmedText(TextView textView) {
        return textView.getText().toString().replaceAll("\\s*", "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result code of 1000 with non-null data changes the nationality. The chosen string
        // is read back from the "data" extra.
        if (resultCode == 1000 && data != null) {
            nationalityView.setText((String) data.getSerializableExtra("data"));
        }
    }
}
