/*
 * Collects an enterprise owner's identity, the company's details and two document photos, then
 * saves them to the server in two steps. onCreate reads a CompanyInfoBean and an optional search
 * result from the intent, bindViews prefills the form, and bindListeners wires the photo pickers,
 * the identity check, the company type chooser and submit. Submit posts the text fields through
 * SaveCompanyInfoTask when the status is -1, or ModifyCompanyInfoTask otherwise, and only in that
 * task's success handler does uploadImagesAndSubmit send photos with UploadCompanyPicTask. The
 * fields pictureTarget and imageChooser are shared between opening a picker and the crop
 * callbacks, which store the chosen file path for the later upload.
 */
package com.solnorix.etc.open;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.solnorix.common.dialog.AlertDialogBuilder;
import com.solnorix.common.dialog.ListItemClickListener;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.event.EventBus;
import com.solnorix.etc.http.task.CheckIdCardTask;
import com.solnorix.etc.http.task.ModifyCompanyInfoTask;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.http.task.SaveCompanyInfoTask;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.http.task.UploadCompanyPicTask;
import com.solnorix.etc.model.entities.CompanyInfoBean;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.model.entities.SearchEnterpriseBean;
import com.solnorix.etc.plugins.EtcApplication;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.imageloader.WuliuImageLoader;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.picture.CropHandler;
import com.solnorix.picture.CropHelper;
import com.solnorix.picture.CropParams;
import com.solnorix.utils.validator.MobileValidator;
import com.solnorix.ui.toast.ToastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements CropHandler so that CropHelper can hand picked, cropped or compressed images, errors
 * and crop launches back to this screen.
 */
public class AddEnterPriseInfoActivity extends BaseActivity implements CropHandler {

    EditText ownerNameInput;
    EditText ownerIdCardInput;
    EditText enterpriseNameInput;
    EditText businessLicenseInput;
    EditText addressInput;
    TextView companyTypeView;
    ImageView ownerIdCardPhotoView;
    ImageView businessLicensePhotoView;
    Button submitButton;
    Button checkCertButton;

    /**
     * Status -1 marks a new enterprise and any other value an existing one whose id is sent on
     * update; cidPhoto and licensePhoto are photo URLs already on the server, and they satisfy the
     * photo checks without a new pick.
     */
    private CompanyInfoBean companyInfo;
    /**
     * Optional search hit: it supplies the legal person name for prefill, the admin id sent as
     * companyUid, and the argument for the enterprise card type screen.
     */
    private SearchEnterpriseBean searchResult;
    /**
     * Local file paths set by onCropped or onCompressed; an empty value means no new photo was
     * picked for that slot.
     */
    private String idCardPhotoPath;
    private String businessLicensePhotoPath;
    private CropParams imageChooser;
    /**
     * Set true only by a successful CheckIdCardTask; the two strings after it hold the name and id
     * number that were sent, so validateInput can reject edits made after the check.
     */
    private boolean identityChecked;
    private String checkedOwnerName;
    private String checkedOwnerIdCard;
    /**
     * Read from config in onCreate; any value other than exactly "false", null included, turns the
     * identity check on.
     */
    private String isIdCardCheckEnabled = "false";
    /**
     * Static, so every instance shares them, and each onCreate rebuilds both.
     */
    protected static DisplayImageOptions idCardImageOptions;
    protected static DisplayImageOptions businessLicenseImageOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // "enterprise_info" carries the form data; "enterprise" is the search result and may be
        // absent.
        companyInfo = (CompanyInfoBean) getIntent().getSerializableExtra("enterprise_info");
        searchResult = (SearchEnterpriseBean) getIntent().getSerializableExtra("enterprise");
        if (companyInfo == null) {
            finish();
        }
        // bindViews reads this flag and the two image option sets, so all three must be assigned
        // before bindViews runs.
        isIdCardCheckEnabled = EtcUtils.getConfig("etc_enterprise_is_check_id_card");
        // The same placeholder shows for an empty URI and for a failed load; RGB_565 uses two
        // bytes per pixel instead of the four of ARGB_8888, and images fade in over 300 ms.
        idCardImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.img_sfz)
                .showImageOnFail(R.drawable.img_sfz)
                .cacheOnDisc(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300)).build();
        businessLicenseImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.img_qykk_yyzz)
                .showImageOnFail(R.drawable.img_qykk_yyzz)
                .cacheOnDisc(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300)).build();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getTitleRes() {
        return R.string.enterprise_info_input;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_open_card_add_enterprise;
    }

    /**
     * 输入验证
     */
    public boolean validateInput() {
        // Checks run in a fixed order and stop at the first failure, which shows one toast and
        // returns false; submit is called only when every check passes.
        if (TextUtils.isEmpty(ownerNameInput.getText().toString())) {
            ToastManager.getInstance().show(R.string.please_input_enterprise_owner_name);
            return false;
        }
        String identityNumber = ownerIdCardInput.getText().toString();
        if (TextUtils.isEmpty(ownerIdCardInput.getText().toString())) {
            ToastManager.getInstance().show(R.string.modify_id_card_num_null);
            return false;
        }

        // With the check enabled this passes only if the last check succeeded for exactly the
        // current text. Example: the check passes for name A, then the user types B; the compare
        // fails, and clearing both records means that typing A again still fails until the check
        // is rerun. Since || short-circuits, equals runs only when identityChecked is true, which
        // is set only after checkCertificate has recorded both strings.
        if (!"false".equals(isIdCardCheckEnabled) && (!identityChecked
                || !checkedOwnerName.equals(ownerNameInput.getText().toString())
                || !checkedOwnerIdCard.equals(ownerIdCardInput.getText().toString()))) {
            ToastManager.getInstance().show(R.string.un_check_identity);
            checkedOwnerName = "";
            checkedOwnerIdCard = "";
            return false;
        }

        // The format test comes after the identity test, so with the check enabled an unchecked
        // number gets the un_check_identity message first.
        if (!MobileValidator.isValidIdCard(identityNumber)) {
            ToastManager.getInstance().show(R.string.certification_num_error);
            return false;
        }

        if (TextUtils.isEmpty(enterpriseNameInput.getText().toString())) {
            ToastManager.getInstance().show(R.string.please_input_enterprise_name);
            return false;
        }
        if (TextUtils.isEmpty(businessLicenseInput.getText().toString())) {
            ToastManager.getInstance().show(R.string.please_input_enterprise_business_license);
            return false;
        }
        if (TextUtils.isEmpty(addressInput.getText().toString())) {
            ToastManager.getInstance().show(R.string.please_input_enterprise_business_address);
            return false;
        }
        if (TextUtils.isEmpty(companyTypeView.getText().toString())) {
            ToastManager.getInstance().show(R.string.choose_enterprise_type);
            return false;
        }

        // Each photo slot is satisfied either by a newly picked local file or by a URL already
        // stored for the company.
        if (TextUtils.isEmpty(idCardPhotoPath)
                && (companyInfo == null || TextUtils.isEmpty(companyInfo.cidPhoto))) {
            ToastManager.getInstance().show(R.string.please_upload_id_card);
            return false;
        }
        if (TextUtils.isEmpty(businessLicensePhotoPath)
                && (companyInfo == null || TextUtils.isEmpty(companyInfo.licensePhoto))) {
            ToastManager.getInstance().show(R.string.please_business_license);
            return false;
        }
        return true;
    }

    // 校验身份证
    private void checkCertificate(String ownerName, String ownerIdCard) {
        // The flag is reset and the pair recorded before the request, so a later result applies to
        // exactly the values sent.
        identityChecked = false;
        checkedOwnerName = ownerName;
        checkedOwnerIdCard = ownerIdCard;
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Parameter keys "n" and "icn" carry the name and the id number.
        params.put("n", ownerName);
        params.put("icn", ownerIdCard);
        new CheckIdCardTask(AddEnterPriseInfoActivity.this) {
            @Override
            protected void onSucceed(Boolean aBoolean) {
                super.onSucceed(aBoolean);
                // Only a true result marks the identity checked; a false result or a failed
                // request clears the recorded pair, so validateInput keeps rejecting.
                if (aBoolean) {
                    identityChecked = true;
                    ToastManager.getInstance().show(R.string.check_cer_success);
                } else {
                    ToastManager.getInstance().show(R.string.check_cer_fail);
                    checkedOwnerName = "";
                    checkedOwnerIdCard = "";
                }
            }

            @Override
            protected void onFailure2(TaskResult.Status status) {
                super.onFailure2(status);
                checkedOwnerName = "";
                checkedOwnerIdCard = "";
            }
        }.execute(new RequestParams(params));
    }

    private List<String> getCompanyTypeNames() {
        // Lists display texts in enum declaration order, skipping empty ones, so a list position
        // can differ from the enum ordinal; submit therefore maps the chosen text back with
        // getOrdinalByDisplayText rather than using the position.
        List<String> list = new ArrayList();
        for (OpenCardInfo.CompanyType type : OpenCardInfo.CompanyType.values()) {
            if (!TextUtils.isEmpty(type.displayText)) {
                list.add(type.displayText);
            }
        }
        return list;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        ownerNameInput = (EditText) findViewById(R.id.et_enterprise_owner_name);
        ownerIdCardInput = (EditText) findViewById(R.id.et_modify_info_id_card);
        enterpriseNameInput = (EditText) findViewById(R.id.et_enterprise_name);
        businessLicenseInput = (EditText) findViewById(R.id.et_business_license);
        addressInput = (EditText) findViewById(R.id.et_address);
        companyTypeView = (TextView) findViewById(R.id.tv_enterprise_type);

        ownerIdCardPhotoView = (ImageView) findViewById(R.id.image_upload_owner_id_card_photo);
        businessLicensePhotoView = (ImageView) findViewById(R.id.image_upload_business_license);
        submitButton = (Button) findViewById(R.id.btn_submit);
        checkCertButton = (Button) findViewById(R.id.bt_check_certificates);

        // Without the identity check there is nothing for the button to do, so it is hidden.
        if ("false".equals(isIdCardCheckEnabled)) {
            checkCertButton.setVisibility(View.GONE);
        } else {
            checkCertButton.setVisibility(View.VISIBLE);
        }

        if (companyInfo != null) {
            ownerNameInput.setText(companyInfo.companyMaster);
            ownerIdCardInput.setText(companyInfo.companyMasterCid);
            enterpriseNameInput.setText(companyInfo.companyName);
            // The stored type is an ordinal in text form; for example "2" shows
            // values()[2].displayText, and an empty value leaves the field blank.
            companyTypeView.setText(TextUtils.isEmpty(companyInfo.companyType) ? "" : OpenCardInfo.CompanyType.values()[Integer.parseInt(companyInfo.companyType)].displayText);
            businessLicenseInput.setText(companyInfo.companyLicense);
            addressInput.setText(companyInfo.address);
            if (!TextUtils.isEmpty(companyInfo.cidPhoto)) {
                WuliuImageLoader.getInstance().displayImage(companyInfo.cidPhoto, ownerIdCardPhotoView,
                        idCardImageOptions);
            }
            if (!TextUtils.isEmpty(companyInfo.licensePhoto)) {
                WuliuImageLoader.getInstance().displayImage(companyInfo.licensePhoto,
                        businessLicensePhotoView, businessLicenseImageOptions);
            }
        }
        // For a new enterprise only the owner name is prefilled, from the search result's legal
        // person.
        if (companyInfo == null && searchResult != null && searchResult.company != null) {
            ownerNameInput.setText(searchResult.company.legalPerson);
        }
    }

    /**
     * Selects which photo a picker result belongs to: 2 for the owner's id card, 3 for the
     * business license. showPhotoPicker reads it for the placeholder image and the crop callbacks
     * read it to route the file path.
     */
    private int pictureTarget = 3;

    @Override
    protected void bindListeners() {
        super.bindListeners();
        ownerIdCardPhotoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Set before showPhotoPicker, which reads it to pick the placeholder shown in the
                // dialog.
                pictureTarget = 2;
                showPhotoPicker(ownerIdCardPhotoView, "proxy_id_card.jpg");
            }
        });
        businessLicensePhotoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pictureTarget = 3;
                showPhotoPicker(businessLicensePhotoView, "business_photo.jpg");
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInput()) {
                    submit();
                }
            }
        });
        checkCertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Applies the same empty and format checks as validateInput before spending a
                // server call.
                if (TextUtils.isEmpty(ownerNameInput.getText().toString())) {
                    ToastManager.getInstance().show(R.string.please_input_name);
                    return;
                }
                String idCardNumb = ownerIdCardInput.getText().toString();
                if (TextUtils.isEmpty(idCardNumb)) {
                    ToastManager.getInstance().show(R.string.please_input_certification_num);
                    return;
                }
                if (!MobileValidator.isValidIdCard(idCardNumb)) {
                    ToastManager.getInstance().show(R.string.certification_num_error);
                    return;
                }
                checkCertificate(ownerNameInput.getText().toString(), ownerIdCardInput.getText().toString());
            }
        });

        companyTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With cancelable(false), the dialog is closed by the dismiss call in the item
                // handler.
                final AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                builder.title((getString(R.string.please_choose_company_type)))
                        .items(getCompanyTypeNames())
                        .cancelable(false)
                        .maxVisibleItems(6)
                        .itemClickListener(new ListItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The list is rebuilt in the same order as the one shown, so the
                                // clicked position maps to the same name.
                                companyTypeView.setText(getCompanyTypeNames().get(position));
                                builder.dismiss();
                            }
                        });
                builder.show();
            }
        });
    }

    private String getTrimmedText(TextView view) {
        String text = view.getText().toString();
        // Removes all whitespace; for example " Foo Bar " becomes "FooBar" before the type lookup.
        return text.replaceAll("\\s*", "");
    }

    private void submit() {
        // Text fields are sent as typed; only the company type goes through whitespace removal and
        // the ordinal lookup.
        HashMap<String, Object> params = new HashMap<String, Object>();

        if (searchResult != null && searchResult.admin != null) {
            // companyUid is sent only when the search result carries an admin.
            params.put("companyUid", searchResult.admin.id);
        }
        params.put("companyMaster", ownerNameInput.getText().toString());
        params.put("companyMasterCid", ownerIdCardInput.getText().toString());
        params.put("companyType", OpenCardInfo.CompanyType.getOrdinalByDisplayText(getTrimmedText(companyTypeView)));
        params.put("companyName", enterpriseNameInput.getText().toString());
        params.put("companyLicense", businessLicenseInput.getText().toString());
        params.put("address", addressInput.getText().toString());

        // 新增企业卡
        if (companyInfo.status == -1) {
            submitNewEnterprise(params);
        }
        // 编辑企业卡
        else {
            // The update request needs the existing record id; a new enterprise gets its id from
            // the save response instead.
            params.put("id", companyInfo.id);
            updateEnterprise(params);
        }
    }

    private void submitNewEnterprise(HashMap<String, Object> params) {
        new SaveCompanyInfoTask(AddEnterPriseInfoActivity.this) {

            @Override
            protected void onSucceed(String response) {
                // handleResponse calls the base onSucceed and then chains the photo upload, so
                // photos are sent only after the save succeeds.
                handleResponse(response);
            }

            protected void handleResponse(String companyId) {
                super.onSucceed(companyId);
                // The save response string is used as the new company's id for the upload.
                uploadImagesAndSubmit(companyId);
            }

            @Override
            protected void onError(TaskResult.Status status) {
                super.onError(status);
            }
        }.execute(new RequestParams(params));
    }

    private void updateEnterprise(HashMap<String, Object> params) {
        new ModifyCompanyInfoTask(AddEnterPriseInfoActivity.this) {
            @Override
            protected void onSucceed(String response) {
                handleResponse(response);
            }

            protected void handleResponse(String companyId) {
                super.onSucceed(companyId);
                // The modify response is not used for the id; the existing companyInfo.id is sent
                // for the upload.
                uploadImagesAndSubmit("" + companyInfo.id);
            }

            @Override
            protected void onError(TaskResult.Status status) {
                super.onError(status);
            }
        }.execute(new RequestParams(params));

    }

    public void uploadImagesAndSubmit(final String companyId) {
        // validateInput requires each photo to be a local file or a stored URL, so with no local
        // files both stored URLs exist and nothing needs uploading. The screen reports success,
        // asks listeners to refresh and closes, which means an upload happens only when at least
        // one new photo was picked.
        if (TextUtils.isEmpty(idCardPhotoPath) && TextUtils.isEmpty(businessLicensePhotoPath)
                && !TextUtils.isEmpty(companyInfo.cidPhoto) && !TextUtils.isEmpty(companyInfo.licensePhoto)) {
            ToastManager.getInstance().show(R.string.enterprise_business_open_add_company_success);
            EventBus.getInstance().dispatch("notify_refresh_enterprise_info", null);
            finish();
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        // For a new enterprise the stored license URL is passed along as licenseUrl.
        if (companyInfo.status == -1) {
            params.put("licenseUrl", companyInfo.licensePhoto);
        }
        if (!TextUtils.isEmpty(idCardPhotoPath)) {
            params.put("cid", "file://" + idCardPhotoPath);
        }
        if (!TextUtils.isEmpty(businessLicensePhotoPath)) {
            params.put("license", "file://" + businessLicensePhotoPath);
        }
        // companyId is the save response or the existing id, depending on the caller.
        params.put("id", companyId);

        new UploadCompanyPicTask(AddEnterPriseInfoActivity.this) {
            @Override
            protected void onSucceed(String response) {
                handleResponse(response);
            }

            protected void handleResponse(String enterpriseId) {
                super.onSucceed(enterpriseId);
                ToastManager.getInstance().show(R.string.enterprise_business_open_add_company_success);
                // When isNoStatus holds for the status, the enterprise card type screen opens with
                // the search result before this one closes; both branches close and send the same
                // refresh event.
                if (EnterpriseDebitHelper.isNoStatus(companyInfo.status)) {
                    EnterpriseDebitHelper.startEnterpriseCardType(activity, searchResult);
                    finish();
                    EventBus.getInstance().dispatch("notify_refresh_enterprise_info", null);
                } else {
                    finish();
                    EventBus.getInstance().dispatch("notify_refresh_enterprise_info", null);
                }
            }

            @Override
            protected void onError(TaskResult.Status status) {
                super.onError(status);
            }
        }.execute(new RequestParams(params));
    }

    /**
     * 选择图片
     */
    private void showPhotoPicker(final ImageView target, String fileName) {
        // CropHelper keeps the handler in a static field, so the latest screen receives the
        // callbacks; onDestroy releases it.
        CropHelper.cropHandler = this;
        // Each picker opening creates new params with its own file name, and getCropParams hands these
        // to the crop helper.
        imageChooser = new CropParams(activity, 0, 0);
        // Separate file names keep the id card and license images apart.
        imageChooser.setFileName(fileName);

        View chooseView = LayoutInflater.from(activity).inflate(R.layout.dialog_choose_picture, null);
        final Dialog dialog = new Dialog(activity, R.style.MyDialog);
        dialog.setContentView(chooseView);

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            // The dialog window is placed at the bottom of the screen.
            dialogWindow.setGravity(Gravity.BOTTOM);
        }

        // The dialog preview matches the current target's placeholder; any other target value
        // leaves the layout's default image.
        ImageView tempImage = (ImageView) chooseView.findViewById(R.id.img_default);
        if (tempImage != null) {
            switch (pictureTarget) {
                case 2:
                    tempImage.setImageResource(R.drawable.img_sfz);
                    break;
                case 3:
                    tempImage.setImageResource(R.drawable.img_qykk_yyzz);
                    break;
            }
        }
        // Select from photo album
        chooseView.findViewById(R.id.btn_browse).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent browseIntent = CropHelper.getPickIntent(activity, imageChooser, target);
                // Request code 127 (album) and 128 (camera) come back through onActivityResult to
                // CropHelper.handleResult.
                startActivityForResult(browseIntent, 127);
            }

        });
        chooseView.findViewById(R.id.btn_take_photo).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent takePhotoIntent = CropHelper.openCamera(activity, imageChooser, target);
                startActivityForResult(takePhotoIntent, 128);
            }
        });
        // cancel
        chooseView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }

        });

        dialog.show();

    }

    @Override
    public void onCompressed(Uri uri, String filePath) {
        // Routes the compressed image by pictureTarget; the path comes from the URI, and the
        // "not_default" tag marks the view as showing a picked image.
        switch (pictureTarget) {
            case 2:
                idCardPhotoPath = uri.getPath();
                WuliuImageLoader.getInstance().displayImage(
                        "file://" + uri.getPath(), ownerIdCardPhotoView,
                        EtcApplication.displayImageOptions);
                ownerIdCardPhotoView.setTag("not_default");
                break;
            case 3:
                businessLicensePhotoPath = uri.getPath();
                WuliuImageLoader.getInstance().displayImage(
                        "file://" + uri.getPath(), businessLicensePhotoView,
                        EtcApplication.displayImageOptions);
                businessLicensePhotoView.setTag("not_default");
                break;
        }

    }

    @Override
    public void onCropped(Uri uri, String filePath) {
        // Handled the same way as onCompressed, so either callback records the latest path for its
        // slot.
        switch (pictureTarget) {
            case 2:
                idCardPhotoPath = uri.getPath();
                WuliuImageLoader.getInstance().displayImage(
                        "file://" + uri.getPath(), ownerIdCardPhotoView,
                        EtcApplication.displayImageOptions);
                ownerIdCardPhotoView.setTag("not_default");
                break;
            case 3:
                businessLicensePhotoPath = uri.getPath();
                WuliuImageLoader.getInstance().displayImage(
                        "file://" + uri.getPath(), businessLicensePhotoView,
                        EtcApplication.displayImageOptions);
                businessLicensePhotoView.setTag("not_default");
                break;
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onError(String msg) {
        // Shows the crop helper's error message as a toast.
        ToastManager.getInstance().show(msg);

    }

    @Override
    public void startCropActivity(Intent takePhotoIntent, int requestCode) {
        // Lets CropHelper start its crop step from this activity, so the result returns through
        // onActivityResult.
        startActivityForResult(takePhotoIntent, requestCode);

    }

    @Override
    public CropParams getCropParams() {
        // Returns the params made by the most recent showPhotoPicker; null before the first picker
        // has opened.
        return imageChooser;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 127 to 130 all go to CropHelper.handleResult; any other code gets only the base
        // class handling.
        switch (requestCode) {
            case 127:
                CropHelper.handleResult(this, requestCode, resultCode, data);
                break;
            case 128:
                CropHelper.handleResult(this, requestCode, resultCode, data);
                break;
            case 129:
                CropHelper.handleResult(this, requestCode, resultCode, data);
                break;
            case 130:
                CropHelper.handleResult(this, requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static handler set in showPhotoPicker, so CropHelper no longer holds this
        // activity.
        CropHelper.releaseHandler(this);
    }
}
