/*
 * Collects the supplementary pictures for the enterprise bill flow: four single pictures (spouse
 * ID front and back and two guarantee documents) and two multi-picture lists (bank statements and
 * credit records). Single pictures go through the CropHelper chooser and are uploaded as soon as
 * they are chosen, each storeId landing in the matching applicant bean field. Lists are edited on
 * a separate screen and kept in static OpenCardSession fields. currentPicType, a code from 201 to
 * 206, ties each chooser opening to the field that its result fills. Submit checks all six in
 * order, then opens the applicant editor with the bean passed in the launch bundle.
 */
package com.solnorix.etc.open;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.event.TaskCallback;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.model.OpenCardSession;
import com.solnorix.etc.model.entities.EtcBillAddApplicantBean;
import com.solnorix.etc.model.entities.EtcMultiPicInfo;
import com.solnorix.etc.model.entities.UploadImageFileResponse;
import com.solnorix.etc.plugins.EtcApplication;
import com.solnorix.imageloader.WuliuImageLoader;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.picture.CropHandler;
import com.solnorix.picture.CropHelper;
import com.solnorix.picture.CropParams;
import com.solnorix.utils.collections.CollectionUtils;
import com.solnorix.admin.commons.listener.OnSingleClickListener;

import java.util.ArrayList;

/**
 * Acts as the CropHandler for the single-picture slots; only cropped results lead to an upload.
 */
public class EnBillPersonPicLoadExActivity extends BaseActivity implements CropHandler {

    TextView tipsTextView;

    ImageView spouseIdFrontView;

    ImageView spouseIdBackView;

    ImageView spouseGuaranteeView;

    ImageView spouseSignGuaranteeView;

    ImageView bankStatementView;

    ImageView creditView;

    Button submitButton;

    ImageView spouseIdFrontDoneView;

    ImageView spouseIdBackDoneView;

    ImageView spouseGuaranteeDoneView;

    ImageView spouseSignGuaranteeDoneView;

    ImageView bankStatementDoneView;

    ImageView creditDoneView;

    /**
     * 201 to 204 are the single-picture slots and 205 and 206 the two lists; set when a chooser or
     * list screen opens and read when its result returns.
     */
    private int currentPicType;
    private EtcBillAddApplicantBean applicantBean;
    private CropParams picturePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OpenCardSession.addActivity(activity);
    }

    @Override
    protected int getTitleRes() {
        return R.string.bill_apply_supply_pic;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_bill_person_pic_load_ex;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OpenCardSession.removeActivity(activity);
        CropHelper.releaseHandler(this);
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        tipsTextView = (TextView) findViewById(R.id.tv_person_ex_tips);
        spouseIdFrontView = (ImageView) findViewById(R.id.iv_ex_wife_id_font);
        spouseIdBackView = (ImageView) findViewById(R.id.iv_ex_wife_id_back);
        spouseGuaranteeView = (ImageView) findViewById(R.id.iv_ex_wife_guarantee);
        spouseSignGuaranteeView = (ImageView) findViewById(R.id.iv_ex_wife_sign_guarantee);
        bankStatementView = (ImageView) findViewById(R.id.iv_ex_bank_statement);
        creditView = (ImageView) findViewById(R.id.iv_ex_credit);
        submitButton = (Button) findViewById(R.id.btn_submit);
        spouseIdFrontDoneView = (ImageView) findViewById(R.id.iv_ex_wife_id_font_done);
        spouseIdBackDoneView = (ImageView) findViewById(R.id.iv_ex_wife_id_back_done);
        spouseGuaranteeDoneView = (ImageView) findViewById(R.id.iv_ex_wife_guarantee_done);
        spouseSignGuaranteeDoneView = (ImageView) findViewById(R.id.iv_ex_wife_sign_guarantee_done);
        bankStatementDoneView = (ImageView) findViewById(R.id.iv_ex_bank_statement_done);
        creditDoneView = (ImageView) findViewById(R.id.iv_ex_credit_done);
        // The bean arrives in the launch extras under the key written by the ID-card screen; it is
        // not read from the session here.
        restoreApplicant(getIntentExtras());
    }

    /**
     * With no extras the bean stays null.
     */
    private void restoreApplicant(Bundle bundle) {
        if (null != bundle) {
            applicantBean = (EtcBillAddApplicantBean) bundle.getSerializable("bill_applicant_info");
        }
    }

    /**
     * One request code serves both list screens; currentPicType tells which list the result
     * belongs to.
     */
    public final int picListRequestCode = 80;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case picListRequestCode:
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<EtcMultiPicInfo> picList = (ArrayList<EtcMultiPicInfo>) data.getSerializableExtra(
                            "pic_list");
                    // A missing list changes nothing; an empty one clears the stored list and puts
                    // back the placeholder. Otherwise the first picture becomes the thumbnail.
                    if (picList != null) {
                        boolean empty = picList.isEmpty();
                        // A list result whose type is neither 205 nor 206 is not stored, but the
                        // submit state is still recomputed.
                        if (currentPicType == 205) {
                            OpenCardSession.bankBillPhotos = picList;
                            OpenCardHelper.showFirstPicture(picList, bankStatementView);
                            bankStatementDoneView.setVisibility(empty ? View.GONE : View.VISIBLE);
                        } else if (currentPicType == 206) {
                            OpenCardSession.perCreditPhotos = picList;
                            OpenCardHelper.showFirstPicture(picList, creditView);
                            creditDoneView.setVisibility(empty ? View.GONE : View.VISIBLE);
                        }
                        updateSubmitState();
                    }
                }
                break;
            // Pick, camera and crop results are forwarded to CropHelper, which answers through
            // onCropped and the other callbacks.
            case 127:
            case 128:
            case 129:
            case 130:
                CropHelper.onActivityResult(requestCode, resultCode, data);
                break;
            default:
                break;
        }
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        spouseIdFrontView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Each slot passes its own file name and type code, so the four pictures do not
                // overwrite one another on disk.
                showPictureChooser(spouseIdFrontView, "wife_id_font.jpg", 201);
            }
        });

        spouseIdBackView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showPictureChooser(spouseIdBackView, "wife_id_back.jpg", 202);
            }
        });

        spouseGuaranteeView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showPictureChooser(spouseGuaranteeView, "wife_guarantee.jpg", 203);
            }
        });

        spouseSignGuaranteeView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showPictureChooser(spouseSignGuaranteeView, "wife_sign_guarantee.jpg",
                        204);
            }
        });

        bankStatementView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The current session list is passed in so that the list screen starts from what
                // was already chosen.
                openMultiPicPicker(OpenCardSession.bankBillPhotos, 205);
            }
        });

        creditView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                openMultiPicPicker(OpenCardSession.perCreditPhotos, 206);
            }
        });

        submitButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                validateAndSubmit();
            }
        });

    }

    /**
     * Sets currentPicType before anything else so that the dialog sample image and the later
     * onCropped call both see the new slot. The window null check keeps the gravity call from
     * running without a window.
     */
    private void showPictureChooser(final ImageView target, String filename, int requestType) {
        currentPicType = requestType;
        // 1.设置回调
        CropHelper.cropHandler = this;
        // 2.设置参数
        picturePicker = new CropParams(activity, 0, 0);
        picturePicker.setFileName(filename);
        // 3.弹出选择框
        final View rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_choose_picture, null);
        final int bg = R.style.MyDialog;
        final Dialog dialog = new Dialog(activity, bg);
        dialog.setContentView(rootView);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
        }
        ImageView defaultImg = (ImageView) rootView.findViewById(R.id.img_default);
        if (defaultImg != null) {
            // Types 205 and 206 never come here, so the default branch leaves the layout's own
            // image.
            switch (currentPicType) {
                case 201:
                    defaultImg.setImageResource(R.drawable.icon_ex_id_font);
                    break;
                case 202:
                    defaultImg.setImageResource(R.drawable.icon_ex_id_back);
                    break;
                case 203:
                    defaultImg.setImageResource(R.drawable.icon_ex_guarantee);
                    break;
                case 204:
                    defaultImg.setImageResource(R.drawable.icon_ex_sign_guarantee);
                    break;
                default:
                    break;
            }
        }
        rootView.findViewById(R.id.btn_browse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = CropHelper.getPickIntent(activity, picturePicker, target);
                startActivityForResult(intent, 127);
            }
        });
        rootView.findViewById(R.id.btn_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = CropHelper.openCamera(activity, picturePicker, target);
                startActivityForResult(intent, 128);
            }
        });
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * An empty or null list is not put in the intent, so the list screen opens as it would for a
     * first selection.
     */
    private void openMultiPicPicker(ArrayList<EtcMultiPicInfo> currentList, int requestCode){
        currentPicType = requestCode;
        Intent intent = new Intent(activity, EnBillCarPicLoadMultiActivity.class);
        if(!CollectionUtils.isEmpty(currentList)){
            intent.putExtra("pic_list", currentList);
        }
        startActivityForResult(intent, picListRequestCode);
    }

    /**
     * Checks run in screen order and stop at the first missing item, so only one toast is shown
     * per tap.
     */
    private void validateAndSubmit() {
        if (TextUtils.isEmpty(applicantBean.spouseIdCardPhotoFront)) {
            OpenCardHelper.showToastRes(R.string.toast_upload_wife_id_card_font);
            return ;
        }
        if (TextUtils.isEmpty(applicantBean.spouseIdCardPhotoBack)) {
            OpenCardHelper.showToastRes(R.string.toast_upload_wife_id_card_back);
            return ;
        }

        if (TextUtils.isEmpty(applicantBean.spouseGuaranteeLetter)) {
            OpenCardHelper.showToastRes(R.string.toast_upload_wife_guarantee);
            return ;
        }
        if (TextUtils.isEmpty(applicantBean.spouseSignGuaranteeLetterPhoto)) {
            OpenCardHelper.showToastRes(R.string.toast_upload_wife_sign_guarantee);
            return ;
        }

        // The lists are checked in the session, not in the bean, because that is where
        // onActivityResult stores them.
        if(CollectionUtils.isEmpty(OpenCardSession.bankBillPhotos)) {
            OpenCardHelper.showToastRes(R.string.toast_upload_bank_statement);
            return ;
        }

        if(CollectionUtils.isEmpty(OpenCardSession.perCreditPhotos)) {
            OpenCardHelper.showToastRes(R.string.toast_upload_credit);
            return ;
        }

        submitApplicant();
    }

    /**
     * Reloads productType before the bean is handed to the editor.
     */
    private void submitApplicant() {
        applicantBean.productType = OpenCardHelper.loadBillCardType();
        OpenCardHelper.openApplicantEditor(activity, applicantBean, false);
    }

    /**
     * Tests the same six conditions as validateAndSubmit, without toasts.
     */
    private boolean isAllUploaded() {
        return !TextUtils.isEmpty(applicantBean.spouseIdCardPhotoFront)
                && !TextUtils.isEmpty(applicantBean.spouseIdCardPhotoBack)
                && !TextUtils.isEmpty(applicantBean.spouseGuaranteeLetter)
                && !TextUtils.isEmpty(applicantBean.spouseSignGuaranteeLetterPhoto)
                && !CollectionUtils.isEmpty(OpenCardSession.bankBillPhotos)
                && !CollectionUtils.isEmpty(OpenCardSession.perCreditPhotos);
    }

    /**
     * Called after every list result and every successful single upload, so the tip and the button
     * reflect the latest state.
     */
    private void updateSubmitState() {
        if (isAllUploaded()) {
            tipsTextView.setVisibility(View.GONE);
            submitButton.setEnabled(true);
        } else {
            tipsTextView.setVisibility(View.VISIBLE);
            submitButton.setEnabled(false);
        }
    }

    /**
     * Compressed results are ignored here; only cropped pictures reach onPictureSelected.
     */
    @Override
    public void onCompressed(Uri uri, String output) {
    }

    @Override
    public void onCropped(Uri uri, String output) {
        onPictureSelected(uri);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onError(String message) {
        OpenCardHelper.showToast(message);
    }

    @Override
    public void startCropActivity(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    @Override
    public CropParams getCropParams() {
        return picturePicker;
    }

    /**
     * The field for the slot is cleared before the upload starts, so a failed upload leaves the
     * slot counted as missing rather than keeping the old storeId.
     */
    private void onPictureSelected(Uri uri) {
        switch (currentPicType) {
            case 201:
                applicantBean.spouseIdCardPhotoFront = "";
                uploadPicture(uri.getPath(), spouseIdFrontView, spouseIdFrontDoneView);
                break;

            case 202:
                applicantBean.spouseIdCardPhotoBack = "";
                uploadPicture(uri.getPath(), spouseIdBackView, spouseIdBackDoneView);
                break;

            case 203:
                applicantBean.spouseGuaranteeLetter = "";
                uploadPicture(uri.getPath(), spouseGuaranteeView, spouseGuaranteeDoneView);
                break;

            case 204:
                applicantBean.spouseSignGuaranteeLetterPhoto = "";
                uploadPicture(uri.getPath(), spouseSignGuaranteeView, spouseSignGuaranteeDoneView);
                break;
        }
    }

    /**
     * The local picture is shown at once, and the check mark appears only after the upload returns
     * a result.
     */
    private void uploadPicture(String path, ImageView target, final ImageView check) {
        WuliuImageLoader.getInstance().displayImage(
                "file://" + path,
                target,
                EtcApplication.displayImageOptions);
        target.setTag("not_default");
        // Captured now, because currentPicType may change if another slot is opened before this
        // upload finishes.
        final int picType = currentPicType;
        OpenCardHelper helper = null;
        // Both a status callback and an error callback show the same failure toast.
        helper.uploadImage(activity, path, new TaskCallback<UploadImageFileResponse>() {

            @Override
            public void onStatus(TaskResult.Status status) {
                OpenCardHelper.showToastRes(R.string.upload_pic_fail);
            }

            @Override
            public void onResult(UploadImageFileResponse result) {
                // The result is applied to the slot captured when the upload started.
                applyUploadResult(result, check, picType);
            }

            @Override
            public void onError(ErrorCode errorCode) {
                OpenCardHelper.showToastRes(R.string.upload_pic_fail);
            }
        });
    }

    /**
     * The field to fill is picked by the type the upload started for.
     */
    private void applyUploadResult(UploadImageFileResponse image, ImageView check, int picType) {
        // A null response shows the failure toast, and the field stays empty from
        // onPictureSelected.
        if (image == null) {
            OpenCardHelper.showToastRes(R.string.upload_pic_fail);
            return ;
        }
        // The storeId is copied as returned; whether it is empty is not checked here.
        String store = image.storeId;
        switch (picType) {
            case 201:
                applicantBean.spouseIdCardPhotoFront = store;
                break;
            case 202:
                applicantBean.spouseIdCardPhotoBack = store;
                break;
            case 203:
                applicantBean.spouseGuaranteeLetter = store;
                break;
            case 204:
                applicantBean.spouseSignGuaranteeLetterPhoto = store;
                break;
        }
        // The done mark appears only for a non-null response, and the submit state is recomputed
        // from it.
        check.setVisibility(View.VISIBLE);
        updateSubmitState();
    }

}
