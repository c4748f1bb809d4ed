/*
 * Runs the ID-card upload step of a bill card application: the user picks or photographs the front
 * and back of an ID card, each picture is uploaded for recognition, and the recognized fields are
 * copied into the shared applicant bean from OpenCardSession. A tap on an image view records the
 * side in currentSide and opens the chooser dialog. CropHelper then calls back into
 * onPictureSelected, which stores the local path and clears the stored photo URL. Submit uploads
 * the front, then the back, one request at a time, each success starting the next. The product
 * type then decides whether the flow goes to the supplementary-picture screen or to the applicant
 * editor.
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
import android.widget.ImageView;

import com.solnorix.common.wiget.FlatButton;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.ImageDistinguishTask;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.model.OpenCardSession;
import com.solnorix.etc.model.entities.EtcBillAddApplicantBean;
import com.solnorix.etc.model.entities.OpenCardImageInfo;
import com.solnorix.etc.model.entities.UploadImageFileResponse;
import com.solnorix.etc.plugins.EtcApplication;
import com.solnorix.imageloader.WuliuImageLoader;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.picture.CropHandler;
import com.solnorix.picture.CropHelper;
import com.solnorix.picture.CropParams;
import com.solnorix.admin.commons.listener.OnSingleClickListener;

import java.util.HashMap;

/**
 * Registers itself as the CropHandler, so crop results for the pick and camera flows come back
 * through the callbacks below.
 */
public class EnBillPersonPicLoadActivity extends BaseActivity implements CropHandler {

    ImageView frontIdCardView;

    ImageView backIdCardView;

    FlatButton submitButton;

    /**
     * Rebuilt on each chooser opening with the target file name; returned to CropHelper through
     * getCropParams.
     */
    private CropParams picturePicker;
    private String frontImagePath;
    private String backImagePath;
    /**
     * 1 is the front and 2 is the back; set by the click listeners before the chooser opens and
     * read again when the picture arrives.
     */
    private int currentSide = 1;
    private EtcBillAddApplicantBean applicantBean;
    // 正反面各自的上传次数
    private int frontUploadCount = 0;
    /**
     * Each counter is passed to uploadImage before it is incremented, so it holds how many earlier
     * attempts were made for that side.
     */
    private int backUploadCount = 0;
    /**
     * Both start at 0 and are overwritten from each successful recognition response, so the back
     * upload sends the id and addTime returned for the front.
     */
    private long addTime = 0;
    private long applicantId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeActivity in onDestroy so the session keeps only screens that are still
        // alive.
        OpenCardSession.addActivity(activity);
    }

    @Override
    protected int getTitleRes() {
        return R.string.upload_certificate;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_bill_person_pic_load;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OpenCardSession.removeActivity(this);
        // Drops the handler set in showPictureChooser, so crop results are no longer delivered to
        // a destroyed screen.
        CropHelper.releaseHandler(this);
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        frontIdCardView = (ImageView) findViewById(R.id.iv_please_choose_id_card_f);
        backIdCardView = (ImageView) findViewById(R.id.iv_please_choose_id_card_b);
        submitButton = (FlatButton) findViewById(R.id.btn_submit);
        // The bean is shared with the session rather than copied here, so fields written during
        // recognition are visible to later screens.
        applicantBean = OpenCardSession.getApplicantBill();
        applicantBean.productType = OpenCardHelper.loadBillCardType();
        if(isEnterpriseType()){
            submitButton.setText(R.string.next);
        }else{
            submitButton.setText(R.string.submit_enterprise_info);
        }
    }

    /**
     * Only a productType equal to "2", ignoring case, counts; a null bean or an empty type gives
     * false.
     */
    private boolean isEnterpriseType() {
        return applicantBean != null && !TextUtils.isEmpty(applicantBean.productType)
                && applicantBean.productType.equalsIgnoreCase("2");
    }

    /**
     * If both photo URLs are already set, nothing is uploaded again. Otherwise both local paths
     * must exist before the upload chain starts.
     */
    private void submit() {
        OpenCardHelper.trackEtcData("etc_hcb_charge_card_sqrsczj");
        if (!TextUtils.isEmpty(applicantBean.applyIdCardPhotoFront)
                && !TextUtils.isEmpty(applicantBean.applyIdCardPhotoBack)) {
            proceedToNextStep();
            return ;
        }

        if (TextUtils.isEmpty(frontImagePath)) {
            OpenCardHelper.showToastRes(R.string.please_choose_id_card_f);
            return ;
        }
        if (TextUtils.isEmpty(backImagePath)) {
            OpenCardHelper.showToastRes(R.string.please_choose_id_card_b);
            return ;
        }
        uploadNextPhoto();
    }

    /**
     * Runs once per step of the chain: uploads the first side whose URL is still empty and
     * returns. When both URLs are set it moves to the next step. A failed upload leaves the URL
     * empty, so the next submit retries that same side.
     */
    private void uploadNextPhoto() {
        if (TextUtils.isEmpty(applicantBean.applyIdCardPhotoFront)) {
            uploadImage(1, frontImagePath, frontUploadCount);
            // Example: the first front attempt sends count 0, and a third attempt after two
            // failures sends count 2, which sets isPass to 1.
            frontUploadCount++;
            return ;
        }
        if (TextUtils.isEmpty(applicantBean.applyIdCardPhotoBack)) {
            uploadImage(2, backImagePath, backUploadCount);
            backUploadCount++;
            return ;
        }

        proceedToNextStep();
    }

    /**
     * Returns false, after a toast, when the URL for the uploaded side is empty; that stops the
     * chain. Recognized values overwrite bean fields only when they are non-empty, so a blank
     * result keeps earlier data. The response argument is not read.
     */
    private boolean applyCardInfo(int imageType, OpenCardImageInfo info, UploadImageFileResponse response) {
        if (1 == imageType) {
            if (TextUtils.isEmpty(info.icFrontUrl)) {
                OpenCardHelper.showToastRes(R.string.upload_pic_id_f_fail);
                return false;
            }

            applicantBean.applyIdCardPhotoFront = info.icFrontUrl;
            if (!TextUtils.isEmpty(info.getIcNo())) {
                applicantBean.applyIdCard = info.getIcNo();
            }

            if (!TextUtils.isEmpty(info.getName())) {
                applicantBean.applyName = info.getName();
            }

            if (!TextUtils.isEmpty(info.getGender())) {
                // Gender is copied only when it matches one of the two accepted literals; any
                // other value leaves the bean unchanged.
                if ("男".equals(info.getGender()) || "女".equals(info.getGender())) {
                    applicantBean.gender = info.getGender();
                }
            }

            // Three cases: a value already ending in the nation suffix is kept, an empty value
            // becomes the default resource string, and any other value gets the suffix appended.
            if (!TextUtils.isEmpty(info.getNation()) && info.getNation().endsWith(getString(R.string.nation))) {
                applicantBean.nation = info.getNation();
            } else if (TextUtils.isEmpty(info.getNation())) {
                applicantBean.nation = getString(R.string.han);// 默认汉族
            } else {
                applicantBean.nation = info.getNation() + getString(R.string.nation);
            }

            if (!TextUtils.isEmpty(info.getAddress())) {
                applicantBean.address = info.getAddress();
            }

            if (!TextUtils.isEmpty(info.birthday)) {
                applicantBean.birthday = info.birthday;
            }

            if (!TextUtils.isEmpty(info.birthday)) {
                applicantBean.birthday = info.birthday;
            }

        } else if (2 == imageType) {
            if (TextUtils.isEmpty(info.icBackUrl)) {
                OpenCardHelper.showToastRes(R.string.upload_pic_id_b_fail);
                return false;
            }
            applicantBean.applyIdCardPhotoBack = info.icBackUrl;
            if (!TextUtils.isEmpty(info.government)) {
                applicantBean.government = info.government;
            }

            // Written only when both dates are present, as begin, a hyphen, then end; a single
            // date leaves expireDate untouched.
            if (!TextUtils.isEmpty(info.expireBeginDate) && !TextUtils.isEmpty(info.expireEndDate)) {
                applicantBean.expireDate = info.expireBeginDate + "-" + info.expireEndDate;
            }

        }
        return true;
    }

    private void showUploadError(int imageType) {
        String error = "";
        if (1 == imageType) {
            error = getString(R.string.upload_pic_id_f_fail);
        } else if (2 == imageType) {
            error = getString(R.string.upload_pic_id_b_fail);
        }
        OpenCardHelper.showToast(error);
    }

    /**
     * Both branches reset the session bills and then reload productType from OpenCardHelper before
     * handing the bean on.
     */
    private void proceedToNextStep() {
        if(isEnterpriseType()) {
            OpenCardSession.resetBills();
            applicantBean.productType = OpenCardHelper.loadBillCardType();
            OpenCardSession.setApplicantBill(applicantBean);
            Bundle bundle = new Bundle();
            // The key must match the one read by restoreApplicant on the next screen.
            bundle.putSerializable("bill_applicant_info", applicantBean);
            launchActivityWithExtras(activity, EnBillPersonPicLoadExActivity.class, bundle);
        } else {
            OpenCardSession.resetBills();
            applicantBean.productType = OpenCardHelper.loadBillCardType();
            OpenCardHelper.openApplicantEditor(activity, applicantBean, false);
        }
    }

    /**
     * imageType 1 is the front and 2 is the back. The path is sent as a file URI, with the id and
     * addTime from any earlier success. The callbacks capture imageType, so each response is
     * applied to the side it was started for.
     */
    public void uploadImage(final int imageType, String path, int uploadCount) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("id", applicantId);
        data.put("addTime", addTime);
        data.put("scene", 3);
        data.put("imageType", imageType);
        data.put("image", "file://" + path);
        // 从第三次上传起 isPass 置 1
        if (uploadCount >= 2) {
            // Reached only when two earlier attempts were made for this side.
            data.put("isPass", 1);
        } else {
            data.put("isPass", 0);
        }
        new ImageDistinguishTask(this) {
            @Override
            protected void onSuccess2(OpenCardImageInfo info) {
                super.onSuccess2(info);
                // A null result is handled like a failed request: a toast and no further uploads.
                if (info == null) {
                    showUploadError(imageType);
                    return;
                }
                addTime = info.addTime;
                applicantId = info.id;
                // Continues the chain only when the needed URL came back; otherwise applyCardInfo
                // has already shown the error.
                if (applyCardInfo(imageType, info, null)) {
                    uploadNextPhoto();
                }
            }

            @Override
            protected void onError2(ErrorCode errorCode) {
                super.onError2(errorCode);
                showUploadError(imageType);
            }
        }.executeAsync(new RequestParams(data));
    }

    private void showPictureChooser(final ImageView target, String filename) {
        // 1.设置回调
        CropHelper.cropHandler = this;
        // 2.设置参数
        picturePicker = new CropParams(activity, 0, 0);
        // The file name differs per side, so front and back pictures are written to separate
        // files.
        picturePicker.setFileName(filename);
        // 3.弹出选择框
        final View rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_choose_picture, null);
        final int bg = R.style.MyDialog;
        final Dialog dialog = new Dialog(activity, bg);
        dialog.setContentView(rootView);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        ImageView defaultImg = (ImageView) rootView.findViewById(R.id.img_default);
        if (defaultImg != null) {
            // The dialog's sample image follows currentSide, which the click listener has just
            // set.
            switch (currentSide) {
                case 1:
                    defaultImg.setImageResource(R.drawable.id_card_f);
                    break;
                case 2:
                    defaultImg.setImageResource(R.drawable.id_card_b);
                    break;
            }
        }
        rootView.findViewById(R.id.btn_browse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = CropHelper.getPickIntent(activity, picturePicker, target);
                // 127 and 128 are the request codes that onActivityResult forwards to CropHelper.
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
     * Compressed and cropped results are both handled as a picked picture.
     */
    @Override
    public void onCompressed(Uri uri, String output) {
        onPictureSelected(uri);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 127 to 130 go to CropHelper, which answers through the CropHandler callbacks; any
        // other code is ignored here.
        switch (requestCode) {
            case 127:
            case 128:
            case 129:
            case 130:
                CropHelper.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Clearing the stored URL makes the next submit upload the newly chosen picture instead of
     * keeping the old recognition result.
     */
    private void onPictureSelected(Uri uri) {
        switch (currentSide) {
            case 1:
                frontImagePath = uri.getPath();
                applicantBean.applyIdCardPhotoFront = "";
                WuliuImageLoader.getInstance().displayImage("file://" + uri.getPath(),
                        frontIdCardView, EtcApplication.displayImageOptions);
                // Marks the view as showing a user picture instead of its placeholder.
                frontIdCardView.setTag("not_default");
                break;
            case 2:
                backImagePath = uri.getPath();
                applicantBean.applyIdCardPhotoBack = "";
                WuliuImageLoader.getInstance().displayImage("file://" + uri.getPath(),
                        backIdCardView, EtcApplication.displayImageOptions);
                backIdCardView.setTag("not_default");
                break;
        }
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        findViewById(R.id.iv_please_choose_id_card_f).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Must be set before showPictureChooser, which reads it to pick the sample image,
                // and again when the picture arrives.
                currentSide = 1;
                showPictureChooser(frontIdCardView, "idCardF.jpg");
            }
        });

        findViewById(R.id.iv_please_choose_id_card_b).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                currentSide = 2;
                showPictureChooser(backIdCardView, "idCardB.jpg");
            }
        });

        submitButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                submit();
            }
        });
    }

    @Override
    public String getPageName() {
        return getString(R.string.charge_card_applicant_Upload_documents_page);
    }

    @Override
    public String getPageId() {
        return getString(R.string.pv_business_module);
    }
}
