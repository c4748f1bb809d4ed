/*
 * Collects the document photos needed to open a card and uploads them one at a time for
 * recognition. The photos are ID front and back, travel license and driver license, plus a vice
 * travel license and an owner document when the Guangdong channel is chosen. bindViews reads the
 * intent extras first, then fills each slot either from the local picture cache and openCardInfo
 * or from checkCardInfo; remote pictures are downloaded into local files. Choosing a picture goes
 * through a CropHelper dialog whose CropHandler callbacks store a local path in the slot named by
 * selectedPicType. submitPics compares every path with the path last uploaded for that slot and
 * starts a chain of ImageDistinguishTask uploads, where each success starts the next changed slot.
 * The chain ends in saveUploadResult, which copies recognized fields into openCardInfo, saves it
 * and moves to the user info screen; leaving by back saves the slot URLs to the cache.
 */
package com.solnorix.etc.open;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.storage.cache.CacheStore;
import com.solnorix.track.BusinessTracker;
import com.solnorix.common.dialog.AlertDialogBuilder;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.camera.BaseImageLoadingListener;
import com.solnorix.etc.camera.PicBrowseActivity;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.GetTruckUserInfoTask;
import com.solnorix.etc.http.task.ImageDistinguishTask;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.http.task.UploadImageFileTask;
import com.solnorix.etc.model.OpenCardModel;
import com.solnorix.etc.model.entities.CheckOpenCardInfo;
import com.solnorix.etc.model.entities.EtcTruckUserInfo;
import com.solnorix.etc.model.entities.OpenCardImageInfo;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.model.entities.OpenCardPicCacheInfo;
import com.solnorix.etc.model.entities.UploadImageFileResponse;
import com.solnorix.etc.plugins.EtcApplication;
import com.solnorix.etc.track.EtcTracker;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etc.utils.PluginConfigHelper;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.imageloader.WuliuImageLoader;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.picture.CropHandler;
import com.solnorix.picture.CropHelper;
import com.solnorix.picture.CropParams;
import com.solnorix.ui.toast.ToastManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * 拍照
 */
public class OpenCardUploadPicActivity extends BaseActivity implements CropHandler {
    /**
     * Views bound in bindViews; each RelativeLayout is the clickable area of a photo slot, and the
     * vice, owner and scene views are only shown by refreshVehicleLisType on the Guangdong
     * channel.
     */
    ImageView idCardFrontImage;
    RelativeLayout idCardFrontLayout;
    ImageView idCardBackImage;
    RelativeLayout idCardBackLayout;
    ImageView travelLicenseImage;
    RelativeLayout travelLicenseLayout;
    ImageView driverLicenseImage;
    RelativeLayout driverLicenseLayout;
    ImageView travelLicenseViceImage;
    RelativeLayout travelLicenseViceLayout;
    ImageView carOwnerImage;
    RelativeLayout carOwnerLayout;
    TextView carOwnerTitle;
    LinearLayout gdOpenSceneLayout;
    TextView gdSelfText;
    TextView gdNotSelfText;
    TextView gdHangText;
    TextView uploadPicTips;
    Button submitButton;

    /**
     * Slot the picture dialog was last opened for: 1 ID front, 2 ID back, 3 travel license, 4
     * driver license, 6 owner document, 16 vice travel license, as set by the click listeners; the
     * crop callbacks read it to decide which path and URL receive the result.
     */
    private int selectedPicType = 1;
    /**
     * Compared by applyImageInfo: the upload result is saved only while this is empty or equal to
     * savedPendingKey, which saveUploadResult copies from it.
     */
    private String pendingPicKey = "";
    /**
     * Local file paths (without a scheme) of the pictures picked or downloaded for each slot;
     * empty means no local picture, and submitPics then falls back to the server URL held in
     * openCardInfo.
     */
    private String idCardFrontPath = "";
    private String idCardBackPath = "";
    private String travelLicensePath = "";
    private String travelLicenseVicePath = "";
    private String driverLicensePath = "";
    private String carOwnerPath = "";
    private String savedPendingKey = "";
    /**
     * Each slot's path as of its last successful upload; a slot whose current path differs from
     * this value is uploaded on the next submit, so a newly picked picture always counts as
     * changed because these start empty.
     */
    private String lastIdCardFrontPath = "";
    private String lastIdCardBackPath = "";
    private String lastTravelLicensePath = "";
    private String lastDriverLicensePath = "";
    private String lastTravelLicenseVicePath = "";
    private String lastCarOwnerPath = "";
    /**
     * Per-slot count of uploads rejected with the one server error code checked in uploadImage;
     * once a count reaches 2, putImageParam sends isPass 1 for that slot. All counts go back to
     * zero after a completed submit.
     */
    private int idCardFrontRetryCount = 0;
    private int travelLicenseRetryCount = 0;
    private int idCardBackRetryCount = 0;
    private int driverLicenseRetryCount = 0;
    private int vehicleBackUploadCount = 0;
    private int carOwnerRetryCount = 0;
    /**
     * Read from the intent extra "isHaveCenterInfo" (default false); it shows the upload tips and,
     * when no cached pictures exist, clears the picture fields of openCardInfo in
     * restoreCachedPics.
     */
    private boolean haveCenterInfo = false;
    private String idCardFrontUrl = "";
    private String idCardBackUrl = "";
    private String travelLicenseUrl = "";
    private String driverLicenseUrl = "";
    private String travelLicenseViceUrl = "";
    private String carOwnerUrl = "";
    /**
     * Result of the last saved upload chain; goToUserInfo compares its recognized name with the
     * vehicle owner.
     */
    private OpenCardImageInfo uploadedImageInfo = null;
    private CheckOpenCardInfo checkCardInfo;
    private OpenCardInfo openCardInfo;
    private OpenCardModel infoManager;
    private CropParams pictureParams;
    /**
     * Set by goToUserInfo when it shows the name-and-owner mismatch tip, so confirming that dialog
     * switches vehicleLisType to "2".
     */
    private boolean gdTipShown = false;

    // Once a cached local picture is shown, remember its file path for the upload
    public BaseImageLoadingListener picSelectCallback = new BaseImageLoadingListener() {
        @Override
        public void onLoaded(int index, String imageUri, View view, Bitmap bitmap) {
            // Acts only when the listener's index is 600, the value restoreCachedPics sets; for
            // each of the four main slots it stores a path when the loaded URI is that slot's own
            // URL and is not remote. Once the path is set, submitPics treats the cached picture as
            // picked locally and uploads it.
            if (index == 600 && openCardInfo != null) {
                if (imageUri.equals(idCardFrontUrl) && !imageUri.startsWith("http://") && !imageUri.startsWith("https://")) {
                    idCardFrontPath = toLocalPath(idCardFrontUrl);
                }
                if (imageUri.equals(idCardBackUrl) && !imageUri.startsWith("http://") && !imageUri.startsWith("https://")) {
                    idCardBackPath = toLocalPath(idCardBackUrl);
                }
                if (imageUri.equals(travelLicenseUrl) && !imageUri.startsWith("http://") && !imageUri.startsWith("https://")) {
                    travelLicensePath = toLocalPath(travelLicenseUrl);
                }
                if (imageUri.equals(driverLicenseUrl) && !imageUri.startsWith("http://") && !imageUri.startsWith("https://")) {
                    driverLicensePath = toLocalPath(driverLicenseUrl);
                }
            }
        }
    };

    // Shows the pictures already stored on the server unless a new one was picked
    public ImageLoadingListener imageLoadListener = new ImageLoadingListener() {
        public void onLoadingStarted(String imageUri, View view) {
        }

        public void onLoadingFailed(String imageUri, View view, FailReason reason) {
        }

        // Each slot is filled only while that slot has no local path, so a picture the user picked
        // is not replaced by a server picture that finishes loading later; the vice and owner
        // slots are only filled on the Guangdong channel.
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
            if (checkCardInfo != null) {
                if (imageUri.equals(checkCardInfo.icFrontRealUrl) && TextUtils.isEmpty(idCardFrontPath)) {
                    idCardFrontImage.setImageBitmap(bitmap);
                }
                if (imageUri.equals(checkCardInfo.icBackRealUrl) && TextUtils.isEmpty(idCardBackPath)) {
                    idCardBackImage.setImageBitmap(bitmap);
                }
                if (imageUri.equals(checkCardInfo.vehicleFrontRealUrl) && TextUtils.isEmpty(travelLicensePath)) {
                    travelLicenseImage.setImageBitmap(bitmap);
                }
                if (imageUri.equals(checkCardInfo.driverLicenseRealUrl) && TextUtils.isEmpty(driverLicensePath)) {
                    driverLicenseImage.setImageBitmap(bitmap);
                }
                if (isGuangdong()) {
                    if (imageUri.equals(checkCardInfo.vehicleBackRealUrl) && TextUtils.isEmpty(travelLicenseVicePath)) {
                        travelLicenseViceImage.setImageBitmap(bitmap);
                    }
                    if (imageUri.equals(checkCardInfo.ownerLisRealUrl) && TextUtils.isEmpty(carOwnerPath)) {
                        carOwnerImage.setImageBitmap(bitmap);
                    }
                }
            }
        }

        public void onLoadingCancelled(String imageUri, View view) {
        }
    };

    @Override
    protected void bindViews() {
        // The order below matters: loadIntentData supplies checkCardInfo, openCardInfo and
        // haveCenterInfo, which every later step reads.
        super.bindViews();
        idCardFrontImage = (ImageView) findViewById(R.id.iv_please_choose_id_card_f);
        idCardFrontLayout = (RelativeLayout) findViewById(R.id.ll_id_card_positive);
        idCardBackImage = (ImageView) findViewById(R.id.iv_please_choose_id_card_b);
        idCardBackLayout = (RelativeLayout) findViewById(R.id.ll_id_card_back);
        travelLicenseImage = (ImageView) findViewById(R.id.iv_please_choose_travel_pic);
        travelLicenseLayout = (RelativeLayout) findViewById(R.id.ll_travel_license);
        driverLicenseImage = (ImageView) findViewById(R.id.iv_please_choose_driver_license);
        driverLicenseLayout = (RelativeLayout) findViewById(R.id.ll_driver_license_pic);
        travelLicenseViceImage = (ImageView) findViewById(R.id.iv_please_choose_travel_pic_vice);
        travelLicenseViceLayout = (RelativeLayout) findViewById(R.id.rl_travel_license_vice);
        carOwnerImage = (ImageView) findViewById(R.id.iv_please_choose_car_owner_pic_info);
        carOwnerLayout = (RelativeLayout) findViewById(R.id.rl_car_owner_license_info);
        carOwnerTitle = (TextView) findViewById(R.id.tv_car_owner_title);
        gdOpenSceneLayout = (LinearLayout) findViewById(R.id.ll_gd_open_scene);
        gdSelfText = (TextView) findViewById(R.id.tv_gd_self);
        gdNotSelfText = (TextView) findViewById(R.id.tv_gd_not_self);
        gdHangText = (TextView) findViewById(R.id.tv_gd_hang);
        uploadPicTips = (TextView) findViewById(R.id.tv_upload_pic_tips);
        submitButton = (Button) findViewById(R.id.btn_submit);
        // Display options must exist before any picture is loaded into the slots.
        OpenCardHelper2.initDisplayOptions();
        titleBar.setLeftBtnText("");
        trackUploadPicView        ();
        // Crop output is written into the client cache directory, the same directory
        // downloadAndCachePic uses for its downloaded files.
        CropHelper.cacheDir = CropHelper.clientCacheDir;
        EtcUtils.addActivity(this);
        idCardFrontRetryCount = 0;
        travelLicenseRetryCount = 0;
        idCardBackRetryCount = 0;
        loadIntentData();
        if (haveCenterInfo) {
            uploadPicTips.setVisibility(View.VISIBLE);
        } else {
            uploadPicTips.setVisibility(View.GONE);
        }
        // Without check info the pictures come from the local cache or openCardInfo and the truck
        // user id is fetched; with check info the server's picture URLs are used instead.
        if (checkCardInfo == null) {
            fetchTruckUserInfo();
            restoreCachedPics();
        } else {
            applyCheckInfo();
        }
        // Runs after the restore steps, so a missing openCardInfo still gets a toast and closes
        // the screen; restoreCachedPics does nothing in that case.
        if (openCardInfo == null) {
            Toast.makeText(this, R.string.open_card_info_null_retry, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void restoreCachedPics() {
        // A cache entry, keyed by buildCacheKey(openCardInfo), takes priority over the picture
        // fields of openCardInfo.
        if (openCardInfo != null) {
            OpenCardPicCacheInfo cachePic = OpenCardHelper2.loadPicCache(OpenCardHelper2.buildCacheKey(openCardInfo).toString());
            if (cachePic != null) {
                idCardFrontUrl = cachePic.picIdCardF;
                idCardBackUrl = cachePic.picIdCardB;
                travelLicenseUrl = cachePic.picTravelLicense;
                driverLicenseUrl = cachePic.picDriverLicense;
            } else {
                idCardFrontUrl = openCardInfo.picIdCardF;
                idCardBackUrl = openCardInfo.picIdCardB;
                travelLicenseUrl = openCardInfo.picTravelLicense;
                driverLicenseUrl = openCardInfo.picDriverLicense;
                // Clearing these fields means submitPics can no longer fall back to them, so each
                // slot then needs a local path before submit passes.
                if (haveCenterInfo) {
                    openCardInfo.picIdCardF = "";
                    openCardInfo.picIdCardB = "";
                    openCardInfo.picTravelLicense = "";
                    openCardInfo.picDriverLicense = "";
                }
            }
            // Index 600 lets picSelectCallback record paths; downloadAllPics handles only remote
            // URLs and showPic only local ones, so each slot's URL goes through exactly one of the
            // two.
            if (this.picSelectCallback != null) {
                this.picSelectCallback.index = 600;
                downloadAllPics();
                showPic(idCardFrontUrl, idCardFrontImage);
                showPic(idCardBackUrl, idCardBackImage);
                showPic(travelLicenseUrl, travelLicenseImage);
                showPic(driverLicenseUrl, driverLicenseImage);
            }
        }
    }

    private void downloadAllPics() {
        // Only the four main slots are restored from the cache; the second argument is the slot
        // type also used by the upload chain.
        downloadAndCachePic(idCardFrontUrl, 1);
        downloadAndCachePic(idCardBackUrl, 2);
        downloadAndCachePic(travelLicenseUrl, 3);
        downloadAndCachePic(driverLicenseUrl, 4);
    }

    private void showPic(String url, final ImageView imageView) {
        // Remote URLs are skipped here because downloadAndCachePic turns them into local files
        // first.
        if (!TextUtils.isEmpty(url) &&
                !url.startsWith("https://")
                && !url.startsWith("http://")) {
            showPicWithListener(url, imageView, this.picSelectCallback);
        }
    }

    private void downloadAndCachePic(String url, final int imageType) {
        // Local or empty URLs return without work. A remote one is cropped into a fixed file per
        // type, for example type 3 goes to "sampleDownloadImage_3.jpg" in the client cache
        // directory, under a name built from openCardInfo and the type.
        if (!TextUtils.isEmpty(url)) {
            String cropFile = "sampleDownloadImage_" + imageType + ".jpg";
            if (!url.startsWith("https://") && !url.startsWith("http://")) {
                return;
            }
            final StringBuffer fileName = OpenCardHelper2.buildPicFileName(openCardInfo, imageType);
            final Uri outputUri = Uri.fromFile(new File(CropHelper.clientCacheDir, cropFile));
            OpenCardHelper2.cropAndCache(activity, Uri.parse(url), outputUri, fileName.toString(), imageType, new StatusListener() {
                @Override
                public void onStatusChanged(String path, int imageType) {
                    switch (imageType) {
                        case 1:
                            idCardFrontPath = path;
                            idCardFrontUrl = "file://" + idCardFrontPath;
                            showPicWithListener(idCardFrontUrl, idCardFrontImage, picSelectCallback);
                            break;
                        case 2:
                            idCardBackPath = path;
                            idCardBackUrl = "file://" + idCardBackPath;
                            showPicWithListener(idCardBackUrl, idCardBackImage, picSelectCallback);
                            break;
                        case 3:
                            travelLicensePath = path;
                            travelLicenseUrl = "file://" + travelLicensePath;
                            showPicWithListener(travelLicenseUrl, travelLicenseImage, picSelectCallback);
                            break;
                        case 4:
                            driverLicensePath = path;
                            driverLicenseUrl = "file://" + driverLicensePath;
                            showPicWithListener(driverLicenseUrl, driverLicenseImage, picSelectCallback);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    private void showPicWithListener(String str, ImageView imageView, ImageLoadingListener listener) {
        // Empty URLs are skipped so a slot keeps its sample image; the listener decides whether
        // the loaded picture is used further.
        if (!TextUtils.isEmpty(str)) {
            WuliuImageLoader.getInstance().displayImage(str, imageView, EtcApplication.displayImageOptions, listener);
        }
    }

    private void loadIntentData() {
        // Extras "CheckOpenCardInfo" and "openCardInfo" are serialized objects and may be absent,
        // leaving the fields null.
        if (getIntentExtras() != null) {
            this.checkCardInfo = (CheckOpenCardInfo) getIntentExtras().getSerializable("CheckOpenCardInfo");
        }
        this.infoManager = OpenCardModel.getInstance(OpenCardModel.class);
        if (getIntentExtras() != null) {
            this.openCardInfo = (OpenCardInfo) getIntentExtras().getSerializable("openCardInfo");
           this.haveCenterInfo = getIntentExtras().getBoolean("isHaveCenterInfo", false);
        }
        // Passing true clears any owner picture state, so the screen starts with only what the
        // chosen scene shows.
        refreshVehicleLisType(true);
    }

    private void applyCheckInfo() {
        // The check info is merged into openCardInfo before any of its fields are read below.
        this.openCardInfo = OpenCardHelper2.copyFromCheckInfo(this.openCardInfo, this.checkCardInfo);
        if (checkCardInfo != null) {
            // Calling finish does not end this method; the rest still runs with an empty net
            // number.
            if (TextUtils.isEmpty(checkCardInfo.cardNetNo)) {
                BusinessTracker.getInstance().track(
                        "etc_business_track",
                        "open_card_form_check_net_number_null",
                        "open_card_net_number_null",
                        Integer.valueOf(1));
                showTip(getString(R.string.open_card_card_type_lost));
                finish();
            } else {
                // The net number goes into CacheStore under "chooseNetNumber", the key isGuangdong
                // reads, so every isGuangdong call below reflects this card.
                CacheStore.put("chooseNetNumber", checkCardInfo.cardNetNo);
                EtcUtils.saveChooseNetNumber(checkCardInfo.cardNetNo);
                this.openCardInfo.setCardNetNo(checkCardInfo.cardNetNo);
            }
            // Non-empty cached pictures replace the server URLs in checkCardInfo, so pictures
            // picked before leaving the screen win over the stored ones.
            OpenCardPicCacheInfo cachePic = OpenCardHelper2.loadPicCache(OpenCardHelper2.buildCacheKey(this.openCardInfo).toString());
            if (cachePic != null) {
                if (!TextUtils.isEmpty(cachePic.picIdCardF)) {
                    checkCardInfo.icFrontRealUrl = cachePic.picIdCardF;
                }
                if (!TextUtils.isEmpty(cachePic.picIdCardB)) {
                    checkCardInfo.icBackRealUrl = cachePic.picIdCardB;
                }
                if (!TextUtils.isEmpty(cachePic.picTravelLicense)) {
                    checkCardInfo.vehicleFrontRealUrl = cachePic.picTravelLicense;
                }
                if (!TextUtils.isEmpty(cachePic.picDriverLicense)) {
                    checkCardInfo.driverLicenseRealUrl = cachePic.picDriverLicense;
                }
            }
            idCardFrontUrl = checkCardInfo.icFrontRealUrl;
            idCardBackUrl = checkCardInfo.icBackRealUrl;
            travelLicenseUrl = checkCardInfo.vehicleFrontRealUrl;
            driverLicenseUrl = checkCardInfo.driverLicenseRealUrl;
            if (isGuangdong()) {
                travelLicenseViceUrl = checkCardInfo.vehicleBackRealUrl;
                carOwnerUrl = checkCardInfo.ownerLisRealUrl;
            }
            // Loaded with imageLoadListener, which fills a slot only while no local path exists
            // for it.
            showPicWithListener(checkCardInfo.icFrontRealUrl, idCardFrontImage, imageLoadListener);
            showPicWithListener(checkCardInfo.icBackRealUrl, idCardBackImage, imageLoadListener);
            showPicWithListener(checkCardInfo.vehicleFrontRealUrl, travelLicenseImage, imageLoadListener);
            showPicWithListener(checkCardInfo.driverLicenseRealUrl, driverLicenseImage, imageLoadListener);
            if (isGuangdong()) {
                showPicWithListener(checkCardInfo.vehicleBackRealUrl, travelLicenseViceImage, imageLoadListener);
                showPicWithListener(checkCardInfo.ownerLisRealUrl, carOwnerImage, imageLoadListener);
            }
        }
        // False keeps the owner picture fields that came with the check info.
        refreshVehicleLisType(false);
    }

    public void fetchTruckUserInfo() {
        // Looks up the truck user by plate, color and phone; the first returned user's id is
        // copied into openCardInfo, and an empty or null list leaves the id unchanged.
        if (this.openCardInfo != null) {
            HashMap<String, Object> paramMap = new HashMap<>();
            paramMap.put("vanNumber", this.openCardInfo.getMotorCard());
            paramMap.put("color", this.openCardInfo.getColor());
            paramMap.put("phone", this.openCardInfo.getPhone());
            new GetTruckUserInfoTask(this) {
                @Override
                protected void onSuccess2(List<EtcTruckUserInfo> truckUsers) {
                    super.onSuccess2(truckUsers);
                    if (truckUsers != null && !truckUsers.isEmpty()) {
                        openCardInfo.userId = truckUsers.get(0).userId;
                    }
                }

                @Override
                protected void onFinished() {
                    super.onFinished();
                }
            }.executeAsync(new RequestParams(paramMap));
        }
    }



    public void trackUploadPicView() {
        // Exceptions from tracking are printed and dropped so they cannot stop the screen from
        // opening.
        try {
            HashMap<String, String> map = new HashMap<>();
            map.put("upload_pic", String.valueOf(1));
            EtcTracker.logOpenCardLabel(map, "upload_pic");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getTitleRes() {
        return R.string.certificate_info;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_open_card_upload_pic;
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the activity from EtcUtils, resets the crop aspect and releases this crop
        // handler, then drops the activity's references to both image listeners.
        super.onDestroy();
        EtcUtils.removeActivity(this);
        CropHelper.resetAspect();
        CropHelper.releaseHandler(this);
        if (this.imageLoadListener != null) {
            this.imageLoadListener = null;
        }
        if (this.picSelectCallback != null) {
            this.picSelectCallback = null;
        }
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        // Each slot sets selectedPicType before opening the dialog, because the crop callbacks use
        // it to route the returned picture to the right path and URL.
        idCardFrontLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPicType = 1;
                showPicChooseDialog(idCardFrontImage, "idCardF.jpg", idCardFrontUrl);
            }
        });
        idCardBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPicType = 2;
                showPicChooseDialog(idCardBackImage, "idCardB.jpg", idCardBackUrl);
            }
        });
        travelLicenseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPicType = 3;
                showPicChooseDialog(travelLicenseImage, "travelLicense.jpg", travelLicenseUrl);
            }
        });
        driverLicenseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPicType = 4;
                showPicChooseDialog(driverLicenseImage, "driverLicense.jpg", driverLicenseUrl);
            }
        });
        // The vice and owner slots only respond to clicks on the Guangdong channel; their layouts
        // are hidden otherwise.
        if (isGuangdong()) {
            travelLicenseViceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedPicType = 16;
                    showPicChooseDialog(travelLicenseViceImage, "travelLicenseVice.jpg", travelLicenseViceUrl);
                }
            });
            carOwnerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedPicType = 6;
                    showPicChooseDialog(carOwnerImage, "carOwnerLicense.jpg", carOwnerUrl);
                }
            });
        }
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPics();
            }
        });
        if (isGuangdong()) {
            // The three scene choices set vehicleLisType to "1", "2" or "3". Tapping the current
            // choice returns early so the owner picture is kept; switching refreshes with true,
            // which clears the owner picture fields.
            gdSelfText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (openCardInfo != null) {
                        if ("1".equals(openCardInfo.vehicleLisType)) {
                            return;
                        }
                        openCardInfo.vehicleLisType = "1";
                    }
                    refreshVehicleLisType(true);
                }
            });
            gdNotSelfText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (openCardInfo != null) {
                        if ("2".equals(openCardInfo.vehicleLisType)) {
                            return;
                        }
                        openCardInfo.vehicleLisType = "2";
                    }
                    refreshVehicleLisType(true);
                }
            });
            gdHangText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (openCardInfo != null) {
                        if ("3".equals(openCardInfo.vehicleLisType)) {
                            return;
                        }
                        openCardInfo.vehicleLisType = "3";
                    }
                    refreshVehicleLisType(true);
                }
            });
        }
    }

    private void submitPics() {
        // Each required slot passes with either a local path or a server URL in openCardInfo, and
        // the first one missing stops with its toast; the vice slot is required only on the
        // Guangdong channel.
        boolean idValid = false;
        if (openCardInfo == null) {
            Toast.makeText(this, R.string.open_card_info_null_retry, Toast.LENGTH_SHORT).show();
            finish();
        } else if (TextUtils.isEmpty(idCardFrontPath) && TextUtils.isEmpty(openCardInfo.getPicIdCardF())) {
            Toast.makeText(this, R.string.please_choose_id_card_f, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(idCardBackPath) && TextUtils.isEmpty(openCardInfo.getPicIdCardB())) {
            Toast.makeText(this, R.string.please_choose_id_card_b, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(travelLicensePath) && TextUtils.isEmpty(openCardInfo.getPicTravelLicense())) {
            Toast.makeText(this, R.string.please_choose_travel_pic, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(driverLicensePath) && TextUtils.isEmpty(openCardInfo.driverLicenseUrl)) {
            Toast.makeText(this, R.string.please_choose_driver_pic, Toast.LENGTH_SHORT).show();
        } else if (isGuangdong() && TextUtils.isEmpty(travelLicenseVicePath) && TextUtils.isEmpty(openCardInfo.vehicleBackUrl)) {
            Toast.makeText(this, R.string.please_choose_travel_vice_pic, Toast.LENGTH_SHORT).show();
        } else {
            // When the four main paths all match their last uploaded values, and on Guangdong
            // nothing is waiting for the owner or vice slot, nothing is uploaded and the flow goes
            // straight to the next step.
            if (this.idCardFrontPath.equals(this.lastIdCardFrontPath) && this.idCardBackPath.equals(this.lastIdCardBackPath) && this.travelLicensePath.equals(this.lastTravelLicensePath) && this.driverLicensePath.equals(this.lastDriverLicensePath)) {
                if (isGuangdong()) {
                    if (!isCarOwnerUploadNeeded() && !isVehicleBackUploadNeeded()) {
                        this.idCardFrontRetryCount = 0;
                        this.travelLicenseRetryCount = 0;
                        this.idCardBackRetryCount = 0;
                        this.driverLicenseRetryCount = 0;
                        this.vehicleBackUploadCount = 0;
                        this.carOwnerRetryCount = 0;
                        this.vehicleBackUploadCount = 0;
                        idValid = true;
                    }
                } else {
                    this.idCardFrontRetryCount = 0;
                    this.travelLicenseRetryCount = 0;
                    this.idCardBackRetryCount = 0;
                    this.driverLicenseRetryCount = 0;
                    idValid = true;
                }
            }
            if (idValid) {
                goToNextStep();
            } else if (!this.idCardFrontPath.equals(this.lastIdCardFrontPath)) {
                uploadImage(this.openCardInfo.getId(), 1, this.openCardInfo.getAddTime());
            } else if (!this.idCardBackPath.equals(this.lastIdCardBackPath)) {
                // Uploading only the ID back needs a record to attach to: without an imageDisId
                // and with id or addTime still zero, a toast is shown and nothing is sent.
                if (openCardInfo != null && TextUtils.isEmpty(this.openCardInfo.imageDisId) && (this.openCardInfo.id == 0L || this.openCardInfo.addTime == 0L)) {
                    ToastManager.getInstance().showToast(R.string.toast_open_card_pic_info_lost);
                } else {
                    uploadImage(this.openCardInfo.getId(), 2, this.openCardInfo.getAddTime());
                }
            } else if (!this.travelLicensePath.equals(this.lastTravelLicensePath)) {
                uploadImage(this.openCardInfo.getId(), 3, this.openCardInfo.getAddTime());
            } else if (this.driverLicensePath != null && !this.driverLicensePath.equals(this.lastDriverLicensePath)) {
                uploadImage(this.openCardInfo.getId(), 4, this.openCardInfo.getAddTime());
            } else if (isGuangdong()) {
                if (isCarOwnerUploadNeeded()) {
                    uploadImage(this.openCardInfo.getId(), 6, this.openCardInfo.getAddTime());
                } else if (isVehicleBackUploadNeeded()) {
                    uploadVehicleBackPic(null);
                }
            }
        }
    }

    private void uploadImage(long id, final int imageType, long addTime) {
        new HashMap();
        // The params carry the record id and addTime given here, the slot type and the slot's file
        // path.
        HashMap<String, Object> paramMap = buildUploadParams(id, imageType, addTime);
        new ImageDistinguishTask(this) {
            @Override
            protected void onError2(ErrorCode error) {
                super.onError2(error);
                // Only this one error code counts toward the slot's retry count; after two such
                // failures the next attempt for that slot sends isPass 1. The vice slot never goes
                // through this task.
                if (error != null && "20690004".equals(error.getCode())) {
                    if (imageType == 1) {
                        idCardFrontRetryCount++;
                    } else if (imageType == 3) {
                        travelLicenseRetryCount++;
                    } else if (imageType == 2) {
                        idCardBackRetryCount++;
                    } else if (imageType == 4) {
                        driverLicenseRetryCount++;
                    } else if (imageType == 6) {
                        carOwnerRetryCount++;
                    }
                }
            }

            @Override
            protected void onSuccess2(OpenCardImageInfo imageInfo) {
                super.onSuccess2(imageInfo);
                // Each branch first checks that the response carries the URL of its own slot, then
                // copies the returned URLs, marks its path as uploaded and starts the next changed
                // slot in the fixed order, ending in applyImageInfo when none is left.
                if (imageType == 1) {
                    if (imageInfo == null || TextUtils.isEmpty(imageInfo.icFrontUrl)) {
                        Toast.makeText(activity, getString(R.string.upload_pic_id_f_fail), Toast.LENGTH_LONG).show();
                    } else {
                        fillImageUrls(imageInfo);
                        // The ID front upload sets both id and addTime on openCardInfo, and the
                        // following uploads pass the response's id and addTime, so all pictures of
                        // one submit attach to the same record.
                        openCardInfo.setId(imageInfo.getId());
                        openCardInfo.setAddTime(imageInfo.getAddTime());
                        lastIdCardFrontPath = idCardFrontPath;
                        if (!idCardBackPath.equals(lastIdCardBackPath)) {
                            uploadImage(imageInfo.getId(), 2, imageInfo.getAddTime());
                        } else if (!travelLicensePath.equals(lastTravelLicensePath)) {
                            uploadImage(imageInfo.getId(), 3, imageInfo.getAddTime());
                        } else if (!driverLicensePath.equals(lastDriverLicensePath)) {
                            uploadImage(imageInfo.getId(), 4, imageInfo.getAddTime());
                        } else if (isCarOwnerUploadNeeded()) {
                            uploadImage(imageInfo.getId(), 6, imageInfo.getAddTime());
                        } else if (isVehicleBackUploadNeeded()) {
                            uploadVehicleBackPic(imageInfo);
                        } else {
                            applyImageInfo(imageInfo);
                        }
                    }
                } else if (imageType == 2) {
                    if (imageInfo == null || TextUtils.isEmpty(imageInfo.icBackUrl)) {
                        Toast.makeText(activity, getString(R.string.upload_pic_id_b_fail), Toast.LENGTH_LONG).show();
                    } else {
                        fillImageUrls(imageInfo);
                        // The ID back branch updates only the id; addTime stays as set earlier.
                        openCardInfo.setId(imageInfo.getId());
                        lastIdCardBackPath = idCardBackPath;
                        if (!travelLicensePath.equals(lastTravelLicensePath)) {
                            uploadImage(imageInfo.getId(), 3, imageInfo.getAddTime());
                        } else if (!driverLicensePath.equals(lastDriverLicensePath)) {
                            uploadImage(imageInfo.getId(), 4, imageInfo.getAddTime());
                        } else if (isCarOwnerUploadNeeded()) {
                            uploadImage(imageInfo.getId(), 6, imageInfo.getAddTime());
                        } else if (isVehicleBackUploadNeeded()) {
                            uploadVehicleBackPic(imageInfo);
                        } else {
                            applyImageInfo(imageInfo);
                        }
                    }
                } else if (imageType == 3) {
                    if (imageInfo == null && TextUtils.isEmpty(imageInfo.vehicleFrontUrl)) {
                        Toast.makeText(activity, getString(R.string.upload_pic_travel_fail), Toast.LENGTH_LONG).show();
                    } else {
                        fillImageUrls(imageInfo);
                        // Marks the travel license as uploaded, then continues with the driver
                        // license, the owner document and the vice picture in that order.
                        lastTravelLicensePath = travelLicensePath;
                        if (!driverLicensePath.equals(lastDriverLicensePath)) {
                            uploadImage(imageInfo.getId(), 4, imageInfo.getAddTime());
                        } else if (isCarOwnerUploadNeeded()) {
                            uploadImage(imageInfo.getId(), 6, imageInfo.getAddTime());
                        } else if (isVehicleBackUploadNeeded()) {
                            uploadVehicleBackPic(imageInfo);
                        } else {
                            applyImageInfo(imageInfo);
                        }
                    }
                } else if (imageType == 4) {
                    if (imageInfo == null && TextUtils.isEmpty(imageInfo.driverLicenseFrontUrl)) {
                        Toast.makeText(activity, getString(R.string.upload_pic_driver_fail), Toast.LENGTH_LONG).show();
                    } else {
                        fillImageUrls(imageInfo);
                        // Marks the driver license as uploaded; only the Guangdong-only owner and
                        // vice slots can follow.
                        lastDriverLicensePath = driverLicensePath;
                        if (isCarOwnerUploadNeeded()) {
                            uploadImage(imageInfo.getId(), 6, imageInfo.getAddTime());
                        } else if (isVehicleBackUploadNeeded()) {
                            uploadVehicleBackPic(imageInfo);
                        } else {
                            applyImageInfo(imageInfo);
                        }
                    }
                } else if (imageType == 6) {
                    if (imageInfo == null && TextUtils.isEmpty(imageInfo.ownerLisUrl)) {
                        if (openCardInfo != null) {
                            // The failure toast text depends on the scene: "2" names the owner's
                            // document and "3" the business license.
                            if ("2".equals(openCardInfo.vehicleLisType)) {
                                Toast.makeText(activity, getString(R.string.upload_pic_car_owner_fail), Toast.LENGTH_LONG).show();
                            } else if ("3".equals(openCardInfo.vehicleLisType)) {
                                Toast.makeText(activity, getString(R.string.upload_pic_en_business_license_fail), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        // The owner path is marked as uploaded before the empty-URL warning, so
                        // the chain continues and the same picture is not sent again on the next
                        // submit.
                        lastCarOwnerPath = carOwnerPath;
                        if (openCardInfo != null && TextUtils.isEmpty(imageInfo.ownerLisUrl)) {
                            if ("2".equals(openCardInfo.vehicleLisType)) {
                                Toast.makeText(activity, getString(R.string.upload_pic_car_owner_url_null), Toast.LENGTH_LONG).show();
                            } else if ("3".equals(openCardInfo.vehicleLisType)) {
                                Toast.makeText(activity, getString(R.string.upload_pic_en_business_license_url_null), Toast.LENGTH_LONG).show();
                            }
                        }
                        fillImageUrls(imageInfo);
                        if (isVehicleBackUploadNeeded()) {
                            uploadVehicleBackPic(imageInfo);
                        } else {
                            applyImageInfo(imageInfo);
                        }
                    }
                }
            }
        }.executeAsync(new RequestParams(paramMap));
    }

    private HashMap<String, Object> buildUploadParams(long id, int imageType, long addTime) {
        // Scene is always 1; imageDisId and materialIcNo are only sent when openCardInfo has
        // non-empty values.
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("id", Long.valueOf(id));
        paramMap.put("addTime", Long.valueOf(addTime));
        paramMap.put("scene", Integer.valueOf(1));
        paramMap.put("imageType", Integer.valueOf(imageType));
        if (this.openCardInfo != null && !TextUtils.isEmpty(this.openCardInfo.imageDisId)) {
            paramMap.put("imageDisId", this.openCardInfo.imageDisId);
        }
        if (this.openCardInfo != null && !TextUtils.isEmpty(this.openCardInfo.materialIcNo)) {
            paramMap.put("materialIcNo", this.openCardInfo.materialIcNo);
        }
        // Types outside 1, 2, 3, 4 and 6 get no image or isPass entry.
        if (imageType == 1) {
            return putImageParam(paramMap, this.idCardFrontPath, this.idCardFrontRetryCount);
        }
        if (imageType == 2) {
            return putImageParam(paramMap, this.idCardBackPath, this.idCardBackRetryCount);
        }
        if (imageType == 3) {
            return putImageParam(paramMap, this.travelLicensePath, this.travelLicenseRetryCount);
        }
        if (imageType == 4) {
            return putImageParam(paramMap, this.driverLicensePath, this.driverLicenseRetryCount);
        }
        if (imageType == 6) {
            return putImageParam(paramMap, this.carOwnerPath, this.carOwnerRetryCount);
        }
        return paramMap;
    }

    private HashMap<String, Object> putImageParam(HashMap<String, Object> paramMap, String path, int retryCount) {
        // Example: a retry count of 0 or 1 sends isPass 0; after two rejections with the counted
        // error code the count is 2 and isPass becomes 1.
        paramMap.put("image", "file://" + path);
        if (retryCount >= 2) {
            paramMap.put("isPass", Integer.valueOf(1));
        } else {
            paramMap.put("isPass", Integer.valueOf(0));
        }
        return paramMap;
    }

    private void applyImageInfo(OpenCardImageInfo imageInfo) {
        // With the key empty or unchanged the result is saved and the flow moves on; otherwise it
        // stops here.
        if (TextUtils.isEmpty(this.pendingPicKey) || this.pendingPicKey.equals(this.savedPendingKey)) {
            saveUploadResult(imageInfo);
        }
    }

    private void fillPersonInfo(OpenCardImageInfo imageInfo) {
        // Each recognized field is copied only when non-empty, so a blank recognition value keeps
        // what openCardInfo already holds.
        if (!TextUtils.isEmpty(imageInfo.getIcNo())) {
            this.openCardInfo.setCredentialNo(imageInfo.getIcNo());
        }
        if (!TextUtils.isEmpty(imageInfo.getName())) {
            this.openCardInfo.setAccountName(imageInfo.getName());
        }
        if (!TextUtils.isEmpty(imageInfo.getGender())) {
            this.openCardInfo.setSex(OpenCardInfo.Sex.getOrdinalByDisplayText(imageInfo.getGender()));
        }
        if (!TextUtils.isEmpty(imageInfo.getNation())) {
            // The nation suffix string is appended unless already present; with no recognized
            // nation the han string is used as the default.
            if (imageInfo.getNation().endsWith(getString(R.string.nation))) {
                this.openCardInfo.setNation(imageInfo.getNation());
            } else {
                this.openCardInfo.setNation(imageInfo.getNation() + getString(R.string.nation));
            }
        } else {
            this.openCardInfo.setNation(getString(R.string.han));
        }
        if (!TextUtils.isEmpty(imageInfo.getAddress())) {
            // The recognized address fills both the address and the native place.
            this.openCardInfo.setAddress(imageInfo.getAddress());
            this.openCardInfo.setNativePlace(imageInfo.getAddress());
        }
    }

    private void fillVehicleInfo(OpenCardImageInfo imageInfo) {
        // The vehicle type text is mapped to a MotorType ordinal by its display text; the model
        // becomes the brand and the VIN goes into vehiclelicNo.
        if (!TextUtils.isEmpty(imageInfo.getVehicleType())) {
            this.openCardInfo.setMotorType(OpenCardInfo.MotorType.getOrdinalByDisplayText(imageInfo.getVehicleType()));
        }
        if (!TextUtils.isEmpty(imageInfo.getModel())) {
            this.openCardInfo.setBrand(imageInfo.getModel());
        }
        if (!TextUtils.isEmpty(imageInfo.getEngineNo())) {
            this.openCardInfo.setVehicleEnginenol(imageInfo.getEngineNo());
        }
        if (!TextUtils.isEmpty(imageInfo.getVin())) {
            this.openCardInfo.setVehiclelicNo(imageInfo.getVin());
        }
        if (!TextUtils.isEmpty(imageInfo.owner)) {
            this.openCardInfo.vehicleOwnerName = imageInfo.owner;
        }
        if (!TextUtils.isEmpty(imageInfo.vehicleType)) {
            this.openCardInfo.vehicleVanType = imageInfo.vehicleType;
        }
    }

    private void saveUploadResult(OpenCardImageInfo imageInfo) {
        // Every main and vice path is marked as uploaded, so a submit with no new pictures goes
        // straight to the next step.
        this.lastIdCardFrontPath = this.idCardFrontPath;
        this.lastIdCardBackPath = this.idCardBackPath;
        this.lastTravelLicensePath = this.travelLicensePath;
        this.savedPendingKey = this.pendingPicKey;
        this.lastDriverLicensePath = this.driverLicensePath;
        this.lastTravelLicenseVicePath = this.travelLicenseVicePath;
        this.uploadedImageInfo = imageInfo;
        // With check info present, person fields are filled only when an ID front path exists and
        // vehicle fields only when a travel or driver license path exists, so data from the check
        // is not overwritten by slots that were not picked.
        if (this.checkCardInfo == null) {
            fillPersonInfo(imageInfo);
            fillVehicleInfo(imageInfo);
        } else {
            if (!TextUtils.isEmpty(this.lastIdCardFrontPath)) {
                fillPersonInfo(imageInfo);
            }
            if (!TextUtils.isEmpty(this.lastTravelLicensePath) || !TextUtils.isEmpty(this.lastDriverLicensePath)) {
                fillVehicleInfo(imageInfo);
            }
        }
        fillImageUrls(imageInfo);
        // The owner document URL is kept only on the Guangdong channel and only when the response
        // has one.
        if (isGuangdong() && !TextUtils.isEmpty(imageInfo.ownerLisUrl)) {
            this.openCardInfo.ownerLisUrl = imageInfo.ownerLisUrl;
        }
        // The record id and addTime from the final response are saved with the card info through
        // OpenCardModel before the retry counts reset and the flow moves on.
        this.openCardInfo.setId(imageInfo.getId());
        this.openCardInfo.setAddTime(imageInfo.getAddTime());
        this.infoManager.saveOpenCardInfo(this.openCardInfo);
        this.idCardFrontRetryCount = 0;
        this.travelLicenseRetryCount = 0;
        this.idCardBackRetryCount = 0;
        this.driverLicenseRetryCount = 0;
        this.carOwnerRetryCount = 0;
        this.vehicleBackUploadCount = 0;
        goToNextStep();
    }

    private void fillImageUrls(OpenCardImageInfo imageInfo) {
        // Null responses are ignored and empty URLs never overwrite stored ones; the vice and
        // owner URLs are set elsewhere.
        if (imageInfo != null) {
            if (!TextUtils.isEmpty(imageInfo.getIcFrontUrl())) {
                this.openCardInfo.setPicIdCardF(imageInfo.getIcFrontUrl());
            }
            if (!TextUtils.isEmpty(imageInfo.getIcBackUrl())) {
                this.openCardInfo.setPicIdCardB(imageInfo.getIcBackUrl());
            }
            if (!TextUtils.isEmpty(imageInfo.getVehicleFrontUrl())) {
                this.openCardInfo.setPicTravelLicense(imageInfo.getVehicleFrontUrl());
            }
            if (!TextUtils.isEmpty(imageInfo.headPhotoUrl)) {
                openCardInfo.headPhotoUrl = imageInfo.headPhotoUrl;
            }
            if (!TextUtils.isEmpty(imageInfo.driverLicenseFrontUrl)) {
                openCardInfo.driverLicenseUrl = imageInfo.driverLicenseFrontUrl;
            }
        }
    }

    private void goToNextStep() {
        // Moves on only when every required server URL is present; Guangdong first goes through
        // the owner tip dialog in goToUserInfo.
        if (validateCardInfo(this.openCardInfo)) {
            if (isGuangdong()) {
                goToUserInfo();
            } else {
                OpenCardHelper2.launchOpenCardForEdit(this.activity, OpenCardUserInfoActivity.class, this.openCardInfo, OpenCardHelper2.isCheckInfoApplicable(this.openCardInfo, this.checkCardInfo));
            }
        }
    }

    private boolean validateCardInfo(OpenCardInfo cardInfo) {
        // Checks the server URLs rather than local paths, treating an empty value or the literal
        // string "null" as missing; the first missing one shows a tip and tracks an event named
        // after that slot.
        boolean reVal = false;
        if (cardInfo == null) {
            showTip(getString(R.string.open_card_info_lost));
            finish();
        } else if (TextUtils.isEmpty(cardInfo.getPicIdCardF()) || "null".equals(cardInfo.getPicIdCardF())) {
            showTip(getString(R.string.please_choose_id_card_f_again));
            BusinessTracker.getInstance().track(
                    "etc_business_track",
                    "open_card_image_url",
                    "open_card_image_url_id_f",
                    Integer.valueOf(1));
        } else if (TextUtils.isEmpty(cardInfo.getPicIdCardB()) || "null".equals(cardInfo.getPicIdCardB())) {
            showTip(getString(R.string.please_choose_id_card_b_again));
            BusinessTracker.getInstance().track(
                    "etc_business_track",
                    "open_card_image_url",
                    "open_card_image_url_id_b",
                    Integer.valueOf(1));
        } else if (TextUtils.isEmpty(cardInfo.getPicTravelLicense()) || "null".equals(cardInfo.getPicTravelLicense())) {
            showTip(getString(R.string.please_choose_travel_pic_again));
            BusinessTracker.getInstance().track(
                    "etc_business_track",
                    "open_card_image_url",
                    "open_card_image_url_travel",
                    Integer.valueOf(1));
        } else if (TextUtils.isEmpty(cardInfo.driverLicenseUrl) || "null".equals(cardInfo.driverLicenseUrl)) {
            showTip(getString(R.string.please_choose_driver_pic_again));
            BusinessTracker.getInstance().track(
                    "etc_business_track",
                    "open_card_image_url",
                    "open_card_image_url_driver",
                    Integer.valueOf(1));
        } else {
            // The vice check shows a tip but tracks no event.
            if (isGuangdong() && (TextUtils.isEmpty(cardInfo.vehicleBackUrl) || "null".equals(cardInfo.vehicleBackUrl))) {
                showTip(getString(R.string.please_choose_travel_vice_pic_again));
            } else {
                reVal = true;
            }
        }
        return reVal;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 130, 201, 202 and 203 are the ones this screen starts the picker, camera
        // and crop screens with; CropHelper turns their results into the onCropped, onCompressed,
        // onCancel or onError callbacks. Any other code is ignored.
        switch (requestCode) {
            case 130:
            case 201:
            case 202:
            case 203:
                CropHelper.onActivityResult(requestCode, resultCode, data);
                return;
            default:
                return;
        }
    }

    private void showPicChooseDialog(final ImageView imageView, String fileName, final String imagePath) {
        // This activity becomes the crop handler, and each dialog builds fresh CropParams with the
        // slot's file name, so getCropParams always returns the params of the latest dialog.
        CropHelper.cropHandler = this;
        this.pictureParams = new CropParams(this.activity, 0, 0);
        this.pictureParams.setFileName(fileName);
        this.pictureParams.useUCrop = true;
        CropHelper.setAspect(203, 201, 202);
        View view;
        // A slot that already has a URL gets the layout with the look button.
        if (TextUtils.isEmpty(imagePath)) {
            view = LayoutInflater.from(this.activity).inflate(R.layout.dialog_choose_picture, null);
        } else {
            view = LayoutInflater.from(this.activity).inflate(R.layout.dialog_choose_picture_have_see, null);
        }
        final Dialog dialog = new Dialog(this.activity, R.style.MyDialog);
        dialog.setContentView(view);
        // Gravity 80 is Gravity.BOTTOM, placing the dialog at the bottom of the screen.
        dialog.getWindow().setGravity(80);
        ImageView imgDefault = (ImageView) view.findViewById(R.id.img_default);
        if (imgDefault != null) {
            // The sample shows what to photograph; the owner slot picks its sample by scene and
            // shows none for scene "1" or an unset scene.
            switch (selectedPicType) {
                case 1:
                    imgDefault.setImageResource(R.drawable.id_card_f);
                    break;
                case 2:
                    imgDefault.setImageResource(R.drawable.id_card_b);
                    break;
                case 3:
                    imgDefault.setImageResource(R.drawable.driving_license);
                    break;
                case 4:
                    imgDefault.setImageResource(R.drawable.driver_license);
                    break;
                case 6:
                    if (openCardInfo != null) {
                        if ("2".equals(openCardInfo.vehicleLisType)) {
                            imgDefault.setImageResource(R.drawable.id_card_f);
                            break;
                        }
                        if ("3".equals(openCardInfo.vehicleLisType)) {
                            imgDefault.setImageResource(R.drawable.img_qykk_yyzz);
                            break;
                        }
                    }
                    break;
                case 16:
                    imgDefault.setImageResource(R.drawable.driving_license);
                    break;
                default:
                    break;
            }
        }
        view.findViewById(R.id.btn_browse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = CropHelper.getPickIntent(activity, pictureParams, imageView);
                startActivityForResult(intent, 202);
            }
        });
        view.findViewById(R.id.btn_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The plugin config "etc_is_new_take_phone" set to "true" selects the crop intent
                // with code 130; any other value uses the camera intent with code 201.
                String str = PluginConfigHelper.getConfig("etc_is_new_take_phone", "false");
                if (str != null && "true".equals(str)) {
                    Intent intent = CropHelper.getCropIntent(activity, pictureParams, imageView);
                    startActivityForResult(intent, 130);
                    return;
                }
                Intent intent = CropHelper.openCamera(activity, pictureParams, imageView);
                startActivityForResult(intent, 201);
            }
        });
        // The look button passes the slot URL captured when the dialog opened to PicBrowseActivity
        // under "uploadCacheStr".
        if (!TextUtils.isEmpty(imagePath)) {
            view.findViewById(R.id.btn_look).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Bundle bundle = new Bundle();
                    bundle.putString("uploadCacheStr", imagePath);
                    BaseActivity.launchActivityWithExtras(activity, PicBrowseActivity.class, bundle);
                }
            });
        }
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private String toLocalPath(String str) {
        if (TextUtils.isEmpty(str)) {
            str = null;
        } else if (str.startsWith("file://")) {
            str = str.substring(str.indexOf("/"), str.length());
        }
        return str;
    }

    @Override
    protected void goBack() {
        // Saving the slot URLs before leaving lets restoreCachedPics or applyCheckInfo bring the
        // same pictures back next time.
        if (openCardInfo != null) {
            savePicCache(openCardInfo);
        }
        super.goBack();
    }

    @Override
    public void onBackPressed() {
        if (openCardInfo != null) {
            savePicCache(openCardInfo);
        }
        super.onBackPressed();
    }

    private void savePicCache(OpenCardInfo info) {
        // Only the four main slots are cached, and empty URLs leave their cache fields unset.
        OpenCardPicCacheInfo cacheInfo = new OpenCardPicCacheInfo();
        if (!TextUtils.isEmpty(idCardFrontUrl)) {
            cacheInfo.picIdCardF = this.idCardFrontUrl;
        }
        if (!TextUtils.isEmpty(this.idCardBackUrl)) {
            cacheInfo.picIdCardB = this.idCardBackUrl;
        }
        if (!TextUtils.isEmpty(this.travelLicenseUrl)) {
            cacheInfo.picTravelLicense = this.travelLicenseUrl;
        }
        if (!TextUtils.isEmpty(this.driverLicenseUrl)) {
            cacheInfo.picDriverLicense = this.driverLicenseUrl;
        }
        OpenCardHelper2.savePicCache(OpenCardHelper2.buildCacheKey(info).toString(), cacheInfo);
    }

    private void showLocalPic(String filePath, ImageView imageView) {
        if (!TextUtils.isEmpty(filePath)) {
            // Uses the helper's display options with no listener, so neither image listener
            // changes any path for these pictures; the tag marks the view as holding a real
            // picture.
            WuliuImageLoader.getInstance().displayImage(filePath, imageView, OpenCardHelper2.displayOptions);
            imageView.setTag("not_default");
        }
    }

    private void handleSelectedPicUri(Uri uri, String fileName) {
        String filePath = "file://" + uri.getPath();
        switch (selectedPicType) {
            case 1:
                idCardFrontPath = uri.getPath();
                showLocalPic(filePath, idCardFrontImage);
                break;
            case 2:
                idCardBackPath = uri.getPath();
                showLocalPic(filePath, idCardBackImage);
                break;
            case 3:
                travelLicensePath = uri.getPath();
                showLocalPic(filePath, travelLicenseImage);
                break;
            case 4:
                driverLicensePath = uri.getPath();
                showLocalPic(filePath, driverLicenseImage);
                break;
            case 6:
                carOwnerPath = uri.getPath();
                showLocalPic(filePath, carOwnerImage);
                break;
            case 16:
                travelLicenseVicePath = uri.getPath();
                showLocalPic(filePath, travelLicenseViceImage);
                break;
        }
    }

    private void handleCropResult(Uri uri) {
        // The result is copied to the slot's own file from getPicPath, and the slot URL changes
        // only when the copy succeeds, so a failed copy keeps the previous URL for caching and
        // viewing.
        switch (selectedPicType) {
            case 1:
                String path = OpenCardHelper2.getPicPath(this.openCardInfo, 1);
                if (OpenCardHelper2.copyFile(uri.getPath(), path)) {
                    this.idCardFrontUrl = "file://" + path;
                    return;
                }
                return;
            case 2:
                path = OpenCardHelper2.getPicPath(this.openCardInfo, 2);
                if (OpenCardHelper2.copyFile(uri.getPath(), path)) {
                    this.idCardBackUrl = "file://" + path;
                    return;
                }
                return;
            case 3:
                path = OpenCardHelper2.getPicPath(this.openCardInfo, 3);
                if (OpenCardHelper2.copyFile(uri.getPath(), path)) {
                    this.travelLicenseUrl = "file://" + path;
                    return;
                }
                return;
            case 4:
                path = OpenCardHelper2.getPicPath(this.openCardInfo, 4);
                if (OpenCardHelper2.copyFile(uri.getPath(), path)) {
                    this.driverLicenseUrl = "file://" + path;
                    return;
                }
                return;
            case 6:
                path = OpenCardHelper2.getPicPath(this.openCardInfo, 6);
                if (OpenCardHelper2.copyFile(uri.getPath(), path)) {
                    this.carOwnerUrl = "file://" + path;
                    return;
                }
                return;
            case 16:
                path = OpenCardHelper2.getPicPath(this.openCardInfo, 16);
                if (OpenCardHelper2.copyFile(uri.getPath(), path)) {
                    this.travelLicenseViceUrl = "file://" + path;
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onCropped(Uri uri, String s) {
        // The path is set before the URL copy, so the upload can use the picture even if the copy
        // fails.
        handleSelectedPicUri(uri, s);
        handleCropResult(uri);
    }

    @Override
    public void onCompressed(Uri uri, String s) {
        // A compressed result updates only the slot path; the slot URL used for caching and
        // viewing stays as it was.
        handleSelectedPicUri(uri, s);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onError(String error) {
        // Shows the crop helper's error text as a toast.
        ToastManager.getInstance().showToast(error);
    }

    @Override
    public void startCropActivity(Intent intent, int code) {
        // Lets CropHelper start its crop screen from this activity, so the result returns through
        // onActivityResult.
        startActivityForResult(intent, code);
    }

    @Override
    public CropParams getCropParams() {
        // Null until the first picture dialog creates params.
        return this.pictureParams;
    }

    private void uploadVehicleBackPic(final OpenCardImageInfo imageInfo) {
        // Sends the vice picture as "file" to the file upload task; the returned storeId becomes
        // vehicleBackUrl, the value validateCardInfo checks, and imageUrl becomes the real URL.
        this.vehicleBackUploadCount++;
        HashMap params = new HashMap();
        params.put("file", "file://" + this.travelLicenseVicePath);
        new UploadImageFileTask(this) {
            @Override
            protected void onSuccess2(UploadImageFileResponse response) {
                super.onSuccess2(response);
                openCardInfo.vehicleBackUrl = response.storeId;
                openCardInfo.vehicleBackRealUrl = response.imageUrl;
                lastTravelLicenseVicePath = travelLicenseVicePath;
                // A null imageInfo means submitPics started this upload on its own, so there is no
                // recognition result to save and the flow moves on directly.
                if (imageInfo == null) {
                    goToNextStep();
                } else {
                    applyImageInfo(imageInfo);
                }
            }

            @Override
            protected void onFinished() {
                // Calls applyImageInfo whenever a recognition result was passed in, so a chain
                // started by another slot still reaches it when the vice upload fails.
                if (imageInfo != null) {
                    applyImageInfo(imageInfo);
                }
            }
        }.executeAsync(new RequestParams(params));
    }

    private boolean isGuangdong() {
        // Compares the Guangdong channel's net number with the value stored under
        // "chooseNetNumber"; any exception counts as false. The value is read on every call, so it
        // follows updates made by applyCheckInfo.
        boolean isGd = false;
        try {
            if (CardHandleClient.EtcChannel.GUANG_DONG.getNetNo().equals(CacheStore.get("chooseNetNumber"))) {
                isGd = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isGd;
    }

    private void refreshVehicleLisType(boolean isClearInfo) {
        // On the Guangdong channel the scene choice and vice slot are shown and the radio icons
        // follow vehicleLisType; an unknown or missing type leaves the icons and owner slot
        // unchanged. On other channels all three Guangdong views are hidden.
        if (isGuangdong()) {
            gdOpenSceneLayout.setVisibility(View.VISIBLE);
            travelLicenseViceLayout.setVisibility(View.VISIBLE);
            if (openCardInfo != null) {
                if ("1".equals(openCardInfo.vehicleLisType)) {
                    setRadioIcon(gdSelfText, R.drawable.btn_radio_pressed);
                    setRadioIcon(gdNotSelfText, R.drawable.btn_radio_normal);
                    setRadioIcon(gdHangText, R.drawable.btn_radio_normal);
                    carOwnerLayout.setVisibility(View.GONE);
                    // Clearing the owner path, its last value, the server URL and the slot URL
                    // means a new owner picture must be picked and uploaded for the new scene.
                    if (isClearInfo) {
                        carOwnerPath = "";
                        lastCarOwnerPath = "";
                        this.openCardInfo.ownerLisUrl = "";
                        carOwnerUrl = "";
                    }
                } else if ("2".equals(openCardInfo.vehicleLisType)) {
                    setRadioIcon(gdSelfText, R.drawable.btn_radio_normal);
                    setRadioIcon(gdNotSelfText, R.drawable.btn_radio_pressed);
                    setRadioIcon(gdHangText, R.drawable.btn_radio_normal);
                    carOwnerImage.setImageResource(R.drawable.id_card_f);
                    carOwnerLayout.setVisibility(View.VISIBLE);
                    carOwnerTitle.setText(R.string.car_owner_id);
                    if (isClearInfo) {
                        carOwnerPath = "";
                        lastCarOwnerPath = "";
                        this.openCardInfo.ownerLisUrl = "";
                        carOwnerUrl = "";
                    }
                } else if ("3".equals(openCardInfo.vehicleLisType)) {
                    setRadioIcon(gdSelfText, R.drawable.btn_radio_normal);
                    setRadioIcon(gdNotSelfText, R.drawable.btn_radio_normal);
                    setRadioIcon(gdHangText, R.drawable.btn_radio_pressed);
                    carOwnerImage.setImageResource(R.drawable.img_qykk_yyzz);
                    carOwnerLayout.setVisibility(View.VISIBLE);
                    carOwnerTitle.setText(R.string.enterprise_business_license);
                    if (isClearInfo) {
                        carOwnerPath = "";
                        lastCarOwnerPath = "";
                        this.openCardInfo.ownerLisUrl = "";
                        carOwnerUrl = "";
                    }
                }
            }
            return;
        }
        gdOpenSceneLayout.setVisibility(View.GONE);
        travelLicenseViceLayout.setVisibility(View.GONE);
        carOwnerLayout.setVisibility(View.GONE);
    }

    private void setRadioIcon(TextView textView, int res) {
        try {
            Drawable nav_up = activity.getResources().getDrawable(res);
            // The drawable needs bounds for setCompoundDrawables, so its minimum size is used;
            // errors are printed and dropped.
            nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
            textView.setCompoundDrawables(nav_up, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void goToUserInfo() {
        // Scene "1" warns when the recognized name differs from the owner, for example name A with
        // owner B shows both names and sets gdTipShown. Scenes "2" and "3" warn when no owner
        // document URL is stored. With no message the user info screen opens at once.
        String msg = "";
        this.gdTipShown = false;
        if (openCardInfo != null) {
            if ("1".equals(openCardInfo.vehicleLisType)) {
                if (uploadedImageInfo != null
                        && !TextUtils.isEmpty(uploadedImageInfo.name)
                        && !TextUtils.isEmpty(uploadedImageInfo.owner)
                        && !uploadedImageInfo.name.equals(uploadedImageInfo.owner)) {
                    msg = getString(R.string.gd_self_tip, new Object[]{uploadedImageInfo.name, uploadedImageInfo.owner});
                    this.gdTipShown = true;
                }
            } else if ("2".equals(openCardInfo.vehicleLisType)) {
                if (TextUtils.isEmpty(openCardInfo.ownerLisUrl)) {
                    msg = getString(R.string.gd_not_self_tip);
                }
            } else if ("3".equals(openCardInfo.vehicleLisType) && TextUtils.isEmpty(openCardInfo.ownerLisUrl)) {
                msg = getString(R.string.gd_hang_tip);
            }
        }
        if (!TextUtils.isEmpty(msg)) {
            BusinessTracker.getInstance().track(
                    "etc_business_track",
                    "open_card_image_gd_tip",
                    "key_gd_show_load_tip_" + openCardInfo.vehicleLisType,
                    Integer.valueOf(1));
            // The left button only dismisses so the user can check the pictures again; the right
            // button tracks the choice and opens the user info screen, first switching to scene
            // "2" and clearing the owner fields when the mismatch tip was shown.
            final AlertDialogBuilder dialog = new AlertDialogBuilder(this.activity, 7);
            dialog.setMessage(msg)
                    .setCancelable(true)
                    .setLeftButtonText(getString(R.string.gd_check_again))
                    .setLeftButtonColor(R.color.c8_blue_color)
                    .setRightButtonText(getString(R.string.etc_ok))
                    .setLeftButtonListener(new AlertDialogBuilder.DialogButtonListener() {
                        @Override
                        public void onClick(AlertDialogBuilder builder) {
                            BusinessTracker.getInstance().track(
                                    "etc_business_track",
                                    "open_card_image_gd_tip",
                                    "key_gd_dlg_check_again_" + openCardInfo.vehicleLisType,
                                    Integer.valueOf(1));
                            dialog.dismiss();
                        }
                    })
                    .setRightButtonListener(new AlertDialogBuilder.DialogButtonListener() {
                        @Override
                        public void onClick(AlertDialogBuilder builder) {
                            BusinessTracker.getInstance().track(
                                    "etc_business_track",
                                    "open_card_image_gd_tip",
                                    "key_gd_dlg_ok_" + openCardInfo.vehicleLisType,
                                    Integer.valueOf(1));
                            dialog.dismiss();
                            if (gdTipShown) {
                                openCardInfo.vehicleLisType = "2";
                                refreshVehicleLisType(true);
                            }
                            OpenCardHelper2.launchOpenCardForEdit(activity, OpenCardUserInfoActivity.class, openCardInfo, OpenCardHelper2.isCheckInfoApplicable(openCardInfo, checkCardInfo));
                        }
                    })
                    .show();
            return;
        }
        OpenCardHelper2.launchOpenCardForEdit(this.activity, OpenCardUserInfoActivity.class, this.openCardInfo, OpenCardHelper2.isCheckInfoApplicable(this.openCardInfo, this.checkCardInfo));
    }

    private boolean isCarOwnerUploadNeeded() {
        // True only on Guangdong, with a scene other than "1", a non-empty owner path and a path
        // that differs from the last uploaded one. For example, scene "2" with a newly picked
        // picture needs an upload, and the same picture after its upload does not.
        if (!isGuangdong() || ((this.openCardInfo != null && "1".equals(this.openCardInfo.vehicleLisType)) || TextUtils.isEmpty(this.carOwnerPath) || this.carOwnerPath.equals(this.lastCarOwnerPath))) {
            return false;
        }
        return true;
    }

    private boolean isVehicleBackUploadNeeded() {
        // An empty path with an empty last path counts as unchanged, so the vice slot is uploaded
        // only after a new picture is picked.
        return isGuangdong() && travelLicenseVicePath != null && !this.travelLicenseVicePath.equals(this.lastTravelLicenseVicePath);
    }
}
