/*
 * Collects the two sides of a vehicle licence photo and uploads them before the add-car screen
 * opens. Tapping a slot records its image type (3 front, 10 back) and opens a bottom dialog that
 * starts the gallery or camera through CropHelper. CropHelper reports back through the CropHandler
 * callbacks, which store the file path and show a thumbnail. Submit then uploads in sequence: the
 * front goes through a recognition task whose extracted fields fill the shared session bean, and
 * the back goes through a plain file upload. Each successful response calls uploadNextImage again,
 * which moves on to EnBillAddCarActivity once both photo fields in the bean are set.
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
import android.widget.ImageView;

import com.solnorix.common.wiget.FlatButton;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.ImageDistinguishSingleTask;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.http.task.UploadImageFileTask;
import com.solnorix.etc.model.OpenCardSession;
import com.solnorix.etc.model.entities.EtcBillAddCarBean;
import com.solnorix.etc.model.entities.OpenCardImageInfoEx;
import com.solnorix.etc.model.entities.UploadImageFileResponse;
import com.solnorix.etc.plugins.EtcApplication;
import com.solnorix.admin.commons.listener.OnSingleClickListener;
import com.solnorix.ui.toast.ToastManager;
import com.solnorix.imageloader.WuliuImageLoader;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.picture.CropHandler;
import com.solnorix.picture.CropHelper;
import com.solnorix.picture.CropParams;

import java.util.HashMap;

public class EnBillCarPicLoadActivity extends BaseActivity implements CropHandler {

    ImageView vehicleFrontImage;

    ImageView vehicleBackImage;

    FlatButton submitButton;

    ImageView frontArrowImage;

    ImageView backArrowImage;

    /**
     * Rebuilt each time the chooser dialog opens, so the file name matches the tapped slot;
     * CropHelper reads it back through getCropParams.
     */
    private CropParams pictureChooser;
    private String frontPicPath;
    private String backPicPath;

    /**
     * Session-wide bean. A non-empty vehiclePhoto or vehicleVicePhoto marks that side as already
     * uploaded, which is what submit and uploadNextImage check.
     */
    private EtcBillAddCarBean billCarBean;

    /**
     * 上传的图片类型
     */
    private int currentPicType = 3;

    /**
     * Counts front recognition attempts for this activity instance. Only uploadNextImage
     * increments it; uploadOpenCardImage reads it to decide whether to send isPass.
     */
    private int uploadRetryCount = 0;

    /**
     * Start at "0" and are replaced by each recognition response, so a repeated front upload sends
     * the id and addTime of the previous attempt.
     */
    private String lastAddTime = "0";
    private String lastImageId = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeActivity in onDestroy, so the session only tracks this screen while it
        // is alive.
        OpenCardSession.addActivity(activity);
        vehicleFrontImage = (ImageView) findViewById(R.id.iv_please_choose_travel_f);
        vehicleBackImage = (ImageView) findViewById(R.id.iv_please_choose_travel_b);
        submitButton = (FlatButton) findViewById(R.id.btn_submit);
        frontArrowImage = (ImageView) findViewById(R.id.iv_f_id_right_arrow);
        backArrowImage = (ImageView) findViewById(R.id.iv_b_id_right_arrow);
    }

    @Override
    protected int getTitleRes() {
        return R.string.upload_certificate;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_bill_car_pic_load;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OpenCardSession.removeActivity(activity);
        // Paired with the CropHelper.cropHandler assignment in showPicChooserDialog.
        CropHelper.releaseHandler(this);
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        // submit and the upload callbacks dereference this bean without a null check, so the
        // session must already hold a car bill when this screen opens.
        billCarBean = OpenCardSession.getCarBill();
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        findViewById(R.id.iv_please_choose_travel_f).setOnClickListener(new OnSingleClickListener() {

            @Override
            public void onSingleClick(View v) {
                // The type is set before the dialog opens because the dialog placeholder and
                // showPickedImage both read it to pick the slot.
                currentPicType = 3;
                showPicChooserDialog(vehicleFrontImage, "travelLicense.jpg");
            }
        });

        findViewById(R.id.iv_please_choose_travel_b).setOnClickListener(new OnSingleClickListener() {

            @Override
            public void onSingleClick(View v) {
                currentPicType = 10;
                showPicChooserDialog(vehicleBackImage, "travelLicenseVice.jpg");
            }
        });

        findViewById(R.id.btn_submit).setOnClickListener(new OnSingleClickListener() {

            @Override
            public void onSingleClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        OpenCardHelper.trackEtcData("etc_hcb_charge_card_clsczj");
        // Both sides already uploaded skips the upload step entirely. Otherwise both local paths
        // must exist, front checked first, before any upload starts.
        if (!TextUtils.isEmpty(billCarBean.vehiclePhoto) && !TextUtils.isEmpty(billCarBean.vehicleVicePhoto)) {
            goToAddCar();
        } else if (TextUtils.isEmpty(frontPicPath)) {
            ToastManager.getInstance().showRes(R.string.please_choose_travel_pic);
        } else if (TextUtils.isEmpty(backPicPath)) {
            ToastManager.getInstance().showRes(R.string.please_choose_travel_vice_pic);
        } else {
            uploadNextImage();
        }
    }

    private void uploadNextImage() {
        // Each call sends at most one request, and the success callbacks call back in. So a full
        // run is front, then back, then navigation, and a failure stops the chain at that step.
        if (TextUtils.isEmpty(billCarBean.vehiclePhoto)) {
            uploadOpenCardImage(3, frontPicPath, uploadRetryCount);
            // Increments after the request is queued. The first try sends 0, the second sends 1
            // and the third sends 2, which turns isPass on.
            uploadRetryCount++;
        } else if (TextUtils.isEmpty(billCarBean.vehicleVicePhoto)) {
            uploadImageFile(10, backPicPath);
        } else {
            goToAddCar();
        }
    }

    /**
     * Exactly one of imageInfo or response is used: imageInfo for type 3 and response for type 10.
     * The other may be null. Any other type leaves the bean unchanged and returns true.
     */
    private boolean applyUploadResult(int imageType, OpenCardImageInfoEx imageInfo, UploadImageFileResponse response) {
        boolean succeed = true;
        if (3 == imageType) {
            if (TextUtils.isEmpty(imageInfo.vehicleFrontUrl)) {
                ToastManager.getInstance().showRes(R.string.upload_pic_travel_fail);
                succeed = false;
            } else {
                billCarBean.vehiclePhoto = imageInfo.vehicleFrontUrl;

                // Each recognized field is copied only when non-empty, so a field the recognizer
                // missed keeps the bean's earlier value. vehicleAddress is stored as address.
                if (!TextUtils.isEmpty(imageInfo.model))
                    billCarBean.model = imageInfo.model;

                if (!TextUtils.isEmpty(imageInfo.engineNo))
                    billCarBean.engineNo = imageInfo.engineNo;

                if (!TextUtils.isEmpty(imageInfo.vin))
                    billCarBean.vin = imageInfo.vin;

                if (!TextUtils.isEmpty(imageInfo.owner))
                    billCarBean.owner = imageInfo.owner;

                if (!TextUtils.isEmpty(imageInfo.vehicleType))
                    billCarBean.vehicleType = imageInfo.vehicleType;

                if (!TextUtils.isEmpty(imageInfo.useCharacter))
                    billCarBean.useCharacter = imageInfo.useCharacter;

                if (!TextUtils.isEmpty(imageInfo.registerDate))
                    billCarBean.registerDate = imageInfo.registerDate;

                if (!TextUtils.isEmpty(imageInfo.issueDate))
                    billCarBean.issueDate = imageInfo.issueDate;

                if (!TextUtils.isEmpty(imageInfo.vanNumber))
                    billCarBean.vanNumber = imageInfo.vanNumber;

                if (!TextUtils.isEmpty(imageInfo.vehicleAddress))
                    billCarBean.address = imageInfo.vehicleAddress;

            }
        } else if (10 == imageType) {
            // For the back side the bean stores the server's storeId rather than a URL. An empty
            // id counts as a failure.
            if (TextUtils.isEmpty(response.storeId)) {
                ToastManager.getInstance().showRes(R.string.upload_pic_travel_b_fail);
                succeed = false;
            } else {
                billCarBean.vehicleVicePhoto = response.storeId;
            }
        }
        return succeed;
    }

    private void showUploadError(int imageType) {
        // A type other than 3 or 10 shows an empty message.
        String showMsg = "";
        if (3 == imageType) {
            showMsg = getString(R.string.upload_pic_travel_fail);
        } else if (10 == imageType) {
            showMsg = getString(R.string.upload_pic_travel_b_fail);
        }
        ToastManager.getInstance().show(showMsg);
    }

    private void goToAddCar() {
        Intent mIntent = new Intent(this, EnBillAddCarActivity.class);
        startActivity(mIntent);
    }

    /**
     * hcb上传车辆行驶证
     *
     * @param imageType  图片类型
     * @param picPath    上传图片的路径
     * @param retryCount 如果识别，再次请求的次数（规定超过两次不再识别）
     */
    public void uploadOpenCardImage(final int imageType, String picPath, int retryCount) {

        HashMap<String, Object> params = new HashMap<>();
        // Links this request to the previous recognition attempt. Both values are "0" on the first
        // try.
        params.put("id", lastImageId);
        params.put("addTime", lastAddTime);
        params.put("scene", 3);
        params.put("imageType", imageType);
        params.put("image", "file://" + picPath);
        // isPass is 1 when retryCount is 2 or more, otherwise 0. For example, retryCount 1 sends 0
        // and retryCount 2 sends 1.
        if (retryCount >= 2)
            params.put("isPass", 1);
        else
            params.put("isPass", 0);

        final ImageDistinguishSingleTask task = new ImageDistinguishSingleTask(this) {

            @Override
            protected void onSuccess2(OpenCardImageInfoEx response) {
                super.onSuccess2(response);
                if (response == null) {
                    showUploadError(imageType);
                } else {
                    // Saved even when the result is rejected below, so the next retry carries this
                    // attempt's id and time.
                    lastAddTime = response.addTime;
                    lastImageId = response.id;
                    // The chain continues only when the front URL came back. Otherwise
                    // applyUploadResult has already shown the failure toast.
                    if (applyUploadResult(imageType, response, null)) {
                        uploadNextImage();
                    }
                }
            }

            @Override
            protected void onError2(ErrorCode error) {
                super.onError2(error);
                showUploadError(imageType);
            }
        };
        task.executeAsync(new RequestParams(params));
    }

    /**
     * 请求服务器上传图片
     */
    private void uploadImageFile(final int imageType, String picPath) {

        HashMap<String, Object> params = new HashMap<>();
        // The path is sent as a file URI, the same form the recognition request uses for its
        // image.
        params.put("file", "file://" + picPath);
        final UploadImageFileTask task = new UploadImageFileTask(EnBillCarPicLoadActivity.this) {
            @Override
            protected void onSuccess2(UploadImageFileResponse response) {
                super.onSuccess2(response);
                if (response == null) {
                    showUploadError(imageType);
                } else if (applyUploadResult(imageType, null, response)) {
                    uploadNextImage();
                }
            }

            @Override
            protected void onFinished() {
                super.onFinished();
                showUploadError(imageType);
            }
        };
        task.executeAsync(new RequestParams(params));
    }

    /**
     * 弹出系统，自定义相机或者相册进行图片的选择
     *
     * @param willShowImageView 要展示图片的ImageView
     * @param fileName          图片的文件名
     */
    private void showPicChooserDialog(final ImageView willShowImageView, String fileName) {
        // Registers this activity as the target of CropHelper's callbacks, which arrive later
        // through onActivityResult forwarding.
        CropHelper.cropHandler = this;
        // A fresh CropParams per dialog discards settings from the previous slot's pick.
        pictureChooser = new CropParams(activity, 0, 0);
        pictureChooser.setFileName(fileName);
        // Dialog
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_choose_picture, null);
        final Dialog din = new Dialog(activity, R.style.MyDialog);
        din.setContentView(dialogView);
        Window w = din.getWindow();
        w.setGravity(Gravity.BOTTOM);
        ImageView iv_default = (ImageView) dialogView.findViewById(R.id.img_default);
        if (iv_default != null) {
            // Shows a sample of the side being requested. Other type values leave the layout's
            // default image.
            switch (currentPicType) {
                case 3:
                    iv_default.setImageResource(R.drawable.driving_license);
                    break;
                case 10:
                    iv_default.setImageResource(R.drawable.icon_travel_b);
                    break;
            }
        }
        //相册
        dialogView.findViewById(R.id.btn_browse).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                din.dismiss();
                // 启动gallery去拿图片
                Intent intent = CropHelper.getPickIntent(activity, pictureChooser, willShowImageView);
                // Gallery picks use 127, one of the codes onActivityResult forwards to CropHelper.
                startActivityForResult(intent, 127);
            }
        });
        //相机
        dialogView.findViewById(R.id.btn_take_photo).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                din.dismiss();
                Intent intent = CropHelper.openCamera(activity, pictureChooser, willShowImageView);
                // Camera shots use 128, also forwarded to CropHelper.
                startActivityForResult(intent, 128);
            }
        });
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                din.dismiss();
            }
        });
        din.show();
    }

    @Override
    public void onCompressed(Uri uri, String outFile) {
        // Compressed and cropped results are handled the same way: both only record and display
        // the picked file.
        showPickedImage(uri);
    }

    @Override
    public void onCropped(Uri uri, String outFile) {
        showPickedImage(uri);
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onError(String message) {
        ToastManager.getInstance().show(message);
    }

    @Override
    public void startCropActivity(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    @Override
    public CropParams getCropParams() {
        return pictureChooser;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 127 to 130 go to CropHelper, which then calls the CropHandler methods above. Other
        // codes are ignored here.
        switch (requestCode) {
            case 127:
            case 128:
            case 129:
            case 130:
                CropHelper.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void showPickedImage(Uri uri) {
        switch (currentPicType) {
            case 3:
                frontPicPath = uri.getPath();
                // Clearing the stored photo forces this side to be uploaded again on the next
                // submit, even if an earlier image was already uploaded.
                billCarBean.vehiclePhoto = "";
                WuliuImageLoader.getInstance().displayImage("file://" + uri.getPath(), vehicleFrontImage, EtcApplication.displayImageOptions);
                vehicleFrontImage.setTag("not_default");
                break;
            case 10:
                backPicPath = uri.getPath();
                billCarBean.vehicleVicePhoto = "";
                WuliuImageLoader.getInstance().displayImage("file://" + uri.getPath(), vehicleBackImage, EtcApplication.displayImageOptions);
                vehicleBackImage.setTag("not_default");
                break;
        }
    }

    @Override
    public String getPageName() {
        return getString(R.string.charge_card_vehicle_Upload_documents_page);
    }

    @Override
    public String getPageId() {
        return getString(R.string.pv_business_module);
    }

}
