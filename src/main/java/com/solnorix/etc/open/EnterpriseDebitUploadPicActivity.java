/*
 * Collects a company vehicle's details for an enterprise card application. The user picks and
 * crops a driving-licence picture and an optional proof picture. Each picture is uploaded, and the
 * server replies are merged into enterprisePicBean; any recognised vehicle data then fills the
 * editable fields. The Intent extras read in initHeader decide whether the fields are editable
 * (showType 0 or 1) and whether an existing CompanyCarBean pre-fills the screen (showType 1).
 * submitInfo checks the fields in a fixed order, folds them into companyCar and hands everything
 * to EnterpriseDebitHelper for the next screen.
 */
package com.solnorix.etc.open;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.storage.cache.CacheStore;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solnorix.admin.commons.url.UrlUtils;
import com.solnorix.common.dialog.AlertDialogBuilder;
import com.solnorix.common.dialog.ListItemClickListener;
import com.solnorix.ui.toast.ToastManager;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.event.TaskCallback;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.model.entities.CompanyCarBean;
import com.solnorix.etc.model.entities.CompanyInfoBean;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.model.entities.SearchEnterpriseBean;
import com.solnorix.etc.open.bean.EnterprisePicBean;
import com.solnorix.etc.open.bean.EnterprisePicOcrBean;
import com.solnorix.etc.open.bean.HandlePicParams;
import com.solnorix.etc.plugins.EtcApplication;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etc.widget.CommonShowView;
import com.solnorix.etc.widget.PlateNumberBoardView;
import com.solnorix.etc.widget.StepHorizontalView;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.picture.CropHandler;
import com.solnorix.picture.CropHelper;
import com.solnorix.picture.CropParams;

import java.util.ArrayList;
import java.util.List;

public class EnterpriseDebitUploadPicActivity extends BaseActivity {

    StepHorizontalView stepView;
    Button nextButton;
    ImageView travelLicenseImage;
    TextView otherPicTitle;
    TextView otherPicTips;
    ImageView otherPicImage;

    CommonShowView plateView;
    CommonShowView vehicleTypeView;
    CommonShowView brandTypeView;
    CommonShowView colorView;
    CommonShowView ownerView;
    CommonShowView identifyNoView;
    CommonShowView engineNoView;

    PlateNumberBoardView plateNumberBoard;
    LinearLayoutCompat infoContainer;

    /**
     * Holds the upload results gathered across repeated picks. mergePicBean updates it, and for
     * showType 1 it is first seeded from companyCar by toPicBean.
     */
    private EnterprisePicBean enterprisePicBean;
    /**
     * Shared by startPicturePick and the crop and upload callbacks. Its selectType (1 for the
     * driving picture, 2 for the proof picture) says which picture the current result belongs to;
     * the object is created in bindViews.
     */
    private HandlePicParams handlePicParams;

    /**
     * 页面跳转带过来的参数
     */
    private CompanyInfoBean companyInfo;
    private SearchEnterpriseBean searchEnterprise;
    private CompanyCarBean companyCar;
    /**
     * Comes from the Intent and defaults to 0. Values 0 and 1 make the fields editable, 1 also
     * pre-fills from companyCar, and any other value leaves the fields read-only.
     */
    private int showType;
    /**
     * Colour ordinal as used by OpenCardInfo.Color. It defaults to 1 from the Intent and is
     * replaced when a colour is chosen in showPlateColorDialog.
     */
    private int vehicleColor;

    /**
     * Rebuilt on every pick and handed back to CropHelper through the handler's getCropParams.
     */
    private CropParams pictureParams;
    private CropHandler pictureCallback;
    private EditText plateEditText;
    /**
     * Local path of the driving picture cropped on this screen. It stays empty until a crop
     * finishes, and for showType 0 submitInfo refuses to continue while it is empty.
     */
    private String drivingPhotoPath = "";
    /**
     * Local path of the proof picture cropped on this screen. submitInfo checks it when the owner
     * name differs from the company name.
     */
    private String proofPhotoPath = "";
    /**
     * Starts true, so the first time the plate field gains focus the keyboard stays hidden; every
     * later focus gain shows it.
     */
    private boolean suppressBoardOnFocus = true;

    @Override
    protected int getTitleRes() {
        return R.string.title_upload_vehicle_info;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_enterprise_debit_upload_pic;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        stepView = (StepHorizontalView) findViewById(R.id.step_view_upload_pic);
        nextButton = (Button) findViewById(R.id.btn_next_upload);
        travelLicenseImage = (ImageView) findViewById(R.id.iv_travel_license_upload);
        otherPicTitle = (TextView) findViewById(R.id.tv_vehicle_other_pic_title);
        otherPicTips = (TextView) findViewById(R.id.tv_vehicle_other_pic_tips);
        otherPicImage = (ImageView) findViewById(R.id.iv_other_pic_upload);

        plateView = (CommonShowView) findViewById(R.id.view_upload_vehicle_plate);
        vehicleTypeView = (CommonShowView) findViewById(R.id.view_upload_vehicle_type);
        brandTypeView = (CommonShowView) findViewById(R.id.view_upload_vehicle_brand_type);
        colorView = (CommonShowView) findViewById(R.id.view_upload_vehicle_color);
        ownerView = (CommonShowView) findViewById(R.id.view_upload_vehicle_owner);
        identifyNoView = (CommonShowView) findViewById(R.id.view_upload_vehicle_identify_no);
        engineNoView = (CommonShowView) findViewById(R.id.view_upload_vehicle_engine_no);

        plateNumberBoard = (PlateNumberBoardView) findViewById(R.id.plate_num_view);
        infoContainer = (LinearLayoutCompat) findViewById(R.id.ll_upload_vehicle_info_container);
        stepView.setSelectedByInt(1);
        handlePicParams = new HandlePicParams();
        // This sets plateEditText, which bindListeners uses immediately, so bindViews has to run
        // before bindListeners.
        bindPlateKeyboard();
        setupInputTypes();
        // Relies on showType and companyCar, which only initHeader sets. Nothing is filled unless
        // showType is 1 and companyCar is non-null.
        fillFromCompanyCar(companyCar, vehicleColor);
    }

    @Override
    protected void initHeader() {
        if (getIntent() != null) {
            // Missing extras leave showType at 0 and vehicleColor at 1, and leave the three beans
            // null.
            showType = getIntent().getIntExtra("enterprise_show_type", 0);
            vehicleColor = getIntent().getIntExtra("enterprise_vehicle_color", 1);
            companyInfo = (CompanyInfoBean) getIntent().getSerializableExtra("enterprise_bean");
            searchEnterprise = (SearchEnterpriseBean) getIntent().getSerializableExtra("search_enterprise_bean");
            companyCar = (CompanyCarBean) getIntent().getSerializableExtra("enterprise_car_bean");
        }
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        plateEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Upper-cases the plate on every focus change, so "abc1234" becomes "ABC1234". The
                // setText call also fires the text watcher below.
                plateEditText.setText(plateEditText.getText().toString().toUpperCase());
                if (hasFocus) {
                    if (suppressBoardOnFocus) {
                        plateNumberBoard.setVisibility(View.GONE);
                        suppressBoardOnFocus = false;
                    } else {
                        plateNumberBoard.setVisibility(View.VISIBLE);
                    }
                } else {
                    plateNumberBoard.setVisibility(View.GONE);
                }
            }
        });

        plateEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String plateNum = plateEditText.getText().toString();
                // Acts only when the text is exactly 7 characters long, the same length submitInfo
                // insists on.
                if (!TextUtils.isEmpty(plateNum) && (plateNum.length() == 7)) {
                    plateNumberBoard.setKeyBoardViewAnimation(false);
                }
            }
        });

        // Becomes CropHelper's handler in startPicturePick. Only a finished crop leads to an
        // upload, compression and cancel results are ignored, and errors only show a toast.
        pictureCallback = new CropHandler() {
            @Override
            public void onCompressed(Uri outputFileUri, String imagePath) {

            }

            @Override
            public void onCropped(Uri outputFileUri, String imagePath) {
                onPictureSelected(outputFileUri);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(String errorMessage) {
                ToastManager.getInstance().show(R.string.can_not_load);
            }

            @Override
            public void startCropActivity(Intent intent, int requestCode) {
                startActivityForResult(intent, requestCode);
            }

            @Override
            public CropParams getCropParams() {
                return pictureParams;
            }
        };

        travelLicenseImage.setOnClickListener(new UrlUtils() {
            @Override
            public void onResult(View v) {
                // Both pickers pass the same file name. Only selectType (1 here, 2 below) tells
                // onPictureSelected which picture arrived.
                startPicturePick("travelLicense.jpg", travelLicenseImage, 1);
            }
        });

        otherPicImage.setOnClickListener(new UrlUtils() {
            @Override
            public void onResult(View v) {
                startPicturePick("travelLicense.jpg", otherPicImage, 2);
            }
        });

        // The title and the tips line open the same one-button explanation dialog.
        otherPicTitle.setOnClickListener(new UrlUtils() {
            @Override
            public void onResult(View v) {
                EnterpriseDebitHelper.showOneButtonDialog(activity, getString(R.string.tips_other_pic), getString(R.string.cancel_card_pay_ok));
            }
        });

        otherPicTips.setOnClickListener(new UrlUtils() {
            @Override
            public void onResult(View v) {
                EnterpriseDebitHelper.showOneButtonDialog(activity, getString(R.string.tips_other_pic), getString(R.string.cancel_card_pay_ok));
            }
        });

        colorView.setOnClickListener(new UrlUtils() {
            @Override
            public void onResult(View v) {
                showPlateColorDialog();
            }
        });

        nextButton.setOnClickListener(new UrlUtils() {
            @Override
            public void onResult(View v) {
                submitInfo();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The first back press closes a visible plate keyboard, and only a second press finishes
        // the activity.
        if (plateNumberBoard.getVisibility() == View.VISIBLE) {
            plateNumberBoard.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only these request codes go to CropHelper, which then reports to the handler registered
        // in startPicturePick; all other results stop after super.
        switch (requestCode) {
            case 130:
            case 201:
            case 202:
            case 203:
                CropHelper.onActivityResult(requestCode, resultCode, data);
                break;
            default:
                break;
        }
    }

    private void bindPlateKeyboard() {
        // The plate keyboard writes into the EditText inside plateView, the same control that
        // submitInfo and mergeCarInfo read.
        plateEditText = plateView.getEtInfo();
        plateNumberBoard.setPlateNumEditText(plateEditText);
    }

    private void setupInputTypes() {
        // Only showType 0 or 1 sets input types and unlocks the text fields; the plate and colour
        // views are not touched here.
        if ((showType == 0) || (showType == 1)) {
            vehicleTypeView.setRightEditInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PHONETIC);
            brandTypeView.setRightEditInputType(InputType.TYPE_CLASS_TEXT);
            ownerView.setRightEditInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PHONETIC);
            identifyNoView.setRightEditInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PHONETIC);
            engineNoView.setRightEditInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PHONETIC);
            setFieldsEditable(true);
        } else {
            setFieldsEditable(false);
        }
    }

    private void setFieldsEditable(boolean isEditable) {
        vehicleTypeView.setEditAble(isEditable);
        brandTypeView.setEditAble(isEditable);
        ownerView.setEditAble(isEditable);
        identifyNoView.setEditAble(isEditable);
        engineNoView.setEditAble(isEditable);
    }

    private void startPicturePick(String fileName, ImageView holder, int selectType) {
        // CropHelper.cropHandler is assigned through the class, so it is static state shared by
        // the whole app; it is set again on each pick and released in onDestroy.
        CropHelper.cropHandler = pictureCallback;
        pictureParams = new CropParams(activity, 0, 0);
        pictureParams.setFileName(fileName);
        pictureParams.useUCrop = true;
        handlePicParams.params = pictureParams;
        // selectType is recorded before the chooser opens, so the later onCropped can route the
        // result to the right picture.
        handlePicParams.selectType = selectType;
        CropHelper.setAspect(handlePicParams.requestCrop, handlePicParams.requestCamera, handlePicParams.requestPick);
        EnterpriseDebitHelper.showPicChooser(activity, holder, handlePicParams);
    }

    private void onPictureSelected(Uri outputFileUri) {
        String imagePath = "file://" + outputFileUri.getPath();
        switch (handlePicParams.selectType) {
            case 1:
                drivingPhotoPath = outputFileUri.getPath();
                loadImage(imagePath, travelLicenseImage);
                uploadPicture(drivingPhotoPath, "drivingPhoto");
                break;
            case 2:
                proofPhotoPath = outputFileUri.getPath();
                loadImage(imagePath, otherPicImage);
                uploadPicture(proofPhotoPath, "proofDataPhoto");
                break;
        }
    }

    private void loadImage(String url, final ImageView imageView) {
        // A null or empty URL is skipped, which keeps the placeholder image.
        if (!TextUtils.isEmpty(url)) {
            ImageLoader.getInstance().displayImage(url, imageView, EtcApplication.displayImageOptions);
        }
    }

    private void uploadPicture(final String imagePath, final String type) {
        // All three callbacks read handlePicParams.selectType when they fire, not when the upload
        // started. Only the driving picture refreshes the fields, even on a status or error
        // callback, and in that case the last merged bean is shown.
        EnterpriseDebitHelper.uploadEnterprisePic(activity, imagePath, type, new TaskCallback<EnterprisePicBean>() {
            @Override
            public void onResult(EnterprisePicBean result) {
                // A null result leaves the earlier merged data unchanged.
                if (result != null) {
                    enterprisePicBean = mergePicBean(result, enterprisePicBean);
                }
                if (handlePicParams.selectType == 1) {
                    showPicInfo(enterprisePicBean, vehicleColor);
                }
            }

            @Override
            public void onStatus(TaskResult.Status status) {
                if (handlePicParams.selectType == 1) {
                    showPicInfo(enterprisePicBean, vehicleColor);
                }
            }

            @Override
            public void onError(ErrorCode errorCode) {
                if (handlePicParams.selectType == 1) {
                    showPicInfo(enterprisePicBean, vehicleColor);
                }
            }
        });
    }

    /**
     * 多次上传行驶证、其它证件照
     *
     * @param src  最后一次上传的结果
     * @param dest 上次上传的结果
     */
    private EnterprisePicBean mergePicBean(EnterprisePicBean src, EnterprisePicBean dest) {
        // Non-empty parts of src overwrite dest in place, and dest is returned; a null dest
        // returns src as it is. Example: dest holds driving photo A and proof P, src holds only
        // proof Q, and the result has driving photo A and proof Q.
        if (dest != null) {
            if (src != null) {
                if (!TextUtils.isEmpty(src.drivingPhoto)) {
                    dest.drivingPhoto = src.drivingPhoto;
                }
                if (src.vehicleRespVo != null) {
                    dest.vehicleRespVo = src.vehicleRespVo;
                }
                if (!TextUtils.isEmpty(src.proofDataPhoto)) {
                    dest.proofDataPhoto = src.proofDataPhoto;
                }
                if (src.openCardImageInfo != null) {
                    dest.openCardImageInfo = src.openCardImageInfo;
                }
            }
            return dest;
        } else {
            return src;
        }
    }

    private void showPicInfo(EnterprisePicBean bean, int color) {
        // Both branches show the field container and enable the next button, so the user can type
        // the data by hand when recognition gave nothing. The colour row is always set from the
        // argument.
        if ((bean != null) && (bean.vehicleRespVo != null)) {
            infoContainer.setVisibility(View.VISIBLE);
            nextButton.setEnabled(true);
            EnterprisePicOcrBean ocrBean = bean.vehicleRespVo;
            plateView.setRightEditInfo(ocrBean.vanNumber);
            vehicleTypeView.setRightEditInfo(ocrBean.vehicleType);
            brandTypeView.setRightEditInfo(ocrBean.model);
            ownerView.setRightEditInfo(ocrBean.owner);
            identifyNoView.setRightEditInfo(ocrBean.vin);
            engineNoView.setRightEditInfo(ocrBean.engineNo);
        } else {
            infoContainer.setVisibility(View.VISIBLE);
            nextButton.setEnabled(true);
        }
        colorView.setRightTextInfo(OpenCardInfo.Color.getDisplayText(color));
    }

    private void fillFromCompanyCar(CompanyCarBean bean, int color) {
        // The single & evaluates both sides, but bean is only dereferenced after the check passes.
        // The car's cardType is stored both in CacheStore under "chooseNetNumber" and through
        // EtcUtils.
        if ((showType == 1) & (bean != null)) {
            CacheStore.put("chooseNetNumber", bean.cardType);
            EtcUtils.saveChooseNetNumber(bean.cardType);
            // The preview images use drivingLicensePhotoId and proofDataPhotoUrl, while toPicBean
            // copies drivingLicensePhoto and proofDataPhoto.
            loadImage(bean.drivingLicensePhotoId, travelLicenseImage);
            loadImage(bean.proofDataPhotoUrl, otherPicImage);
            enterprisePicBean = toPicBean(bean);
            showPicInfo(enterprisePicBean, vehicleColor);
        }
    }

    private EnterprisePicBean toPicBean(CompanyCarBean carBean) {
        // Maps the stored car back into the shape an upload returns: brand becomes model,
        // vehicleVanType becomes vehicleType and carNo becomes vin. openCardImageInfo stays null,
        // and a null car gives null.
        if (carBean != null) {
            EnterprisePicBean picBean = new EnterprisePicBean();
            picBean.drivingPhoto = carBean.drivingLicensePhoto;
            picBean.proofDataPhoto = carBean.proofDataPhoto;
            EnterprisePicOcrBean ocrBean = new EnterprisePicOcrBean();
            ocrBean.vanNumber = carBean.vanNumber;
            ocrBean.vehicleType = carBean.vehicleVanType;
            ocrBean.model = carBean.brand;
            ocrBean.owner = carBean.vehicleOwnerName;
            ocrBean.vin = carBean.carNo;
            ocrBean.engineNo = carBean.engineNo;
            picBean.vehicleRespVo = ocrBean;
            return picBean;
        }
        return null;
    }

    private void showPlateColorDialog() {
        // Hides the plate keyboard before the non-cancelable colour list opens, so the user must
        // pick an entry to close it.
        plateNumberBoard.setVisibility(View.GONE);
        final AlertDialogBuilder dialog = new AlertDialogBuilder(activity);
        dialog.setTitle(getString(R.string.please_choose_plate_color)).setItems(getPlateColors())
                .setCancelable(false)
                .setChoiceMode(AlertDialogBuilder.TYPE_LIST).setOnItemClickListener(
                new ListItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The list is rebuilt on click. It has the same order as the one shown,
                        // because getPlateColors walks the enum values the same way each time.
                        String color = getPlateColors().get(position);
                        colorView.setRightTextInfo(color);
                        dialog.dismiss();
                        // The display text is turned back into an ordinal. The plate length filter
                        // is then reset from the plate type of the new colour.
                        vehicleColor = OpenCardInfo.Color.getOrdinalByDisplayText(color);
                        applyTheme(OpenCardHelper2.getPlateType(vehicleColor));
                    }
                });
        dialog.show();
    }

    private List<String> getPlateColors() {
        List<String> list = new ArrayList<>();
        // Keeps only entries with a non-empty display text and a colorInt of 0 or 1, in the
        // declared enum order.
        for (OpenCardInfo.Color color : OpenCardInfo.Color.values()) {
            if (!TextUtils.isEmpty(color.displayText)) {
                if ((color.colorInt == 0) || (color.colorInt == 1)) {
                    list.add(color.displayText);
                }
            }
        }
        return list;
    }

    private void submitInfo() {
        // The checks run in order, and the first one that fails shows a toast and stops; nothing
        // is submitted until every check passes.
        if (TextUtils.isEmpty(plateEditText.getText().toString())) {
            ToastManager.getInstance().show(R.string.please_input_plate_number);
        } else if (!TextUtils.isEmpty(plateEditText.getText().toString()) && (plateEditText.getText().toString().length() != 7)) {
            ToastManager.getInstance().show(R.string.vehicle_plate_number_error);
        } else if (TextUtils.isEmpty(vehicleTypeView.getRightEditInfo())) {
            ToastManager.getInstance().showText(getString(R.string.hint_please_input) + getString(R.string.car_type_vehicle_license));
        } else if (TextUtils.isEmpty(brandTypeView.getRightEditInfo())) {
            ToastManager.getInstance().showText(getString(R.string.hint_please_input) + getString(R.string.vehicle_brand));
        } else if (TextUtils.isEmpty(colorView.getRightTextInfo())) {
            ToastManager.getInstance().show(R.string.please_choose_plate_color);
        } else if (TextUtils.isEmpty(ownerView.getRightEditInfo())) {
            ToastManager.getInstance().showText(getString(R.string.hint_please_input) + getString(R.string.open_card_car_own));
        } else {
            // Owner differs from the company and no proof picture was picked
            if (companyInfo != null && !TextUtils.isEmpty(companyInfo.companyName) && !companyInfo.companyName.equals(ownerView.getRightEditInfo())
                    && TextUtils.isEmpty(proofPhotoPath)) {
                // When the owner differs from the company and no proof picture was picked here,
                // showType 0 always blocks. showType 1 blocks only when the stored car has no
                // proof photo, and other types continue. A null companyInfo or an empty company
                // name skips this whole check.
                if (showType == 0) {
                    EnterpriseDebitHelper.showOneButtonDialog(activity, getString(R.string.tips_other_pic), getString(R.string.cancel_card_pay_ok));
                    return;
                }
                if ((showType == 1) && (companyCar != null) && TextUtils.isEmpty(companyCar.proofDataPhoto)) {
                    EnterpriseDebitHelper.showOneButtonDialog(activity, getString(R.string.tips_other_pic), getString(R.string.cancel_card_pay_ok));
                    return;
                }
            }
            if (TextUtils.isEmpty(identifyNoView.getRightEditInfo())) {
                ToastManager.getInstance().showText(getString(R.string.hint_please_input) + getString(R.string.identify_tip));
            } else if (TextUtils.isEmpty(engineNoView.getRightEditInfo())) {
                ToastManager.getInstance().showText(getString(R.string.hint_please_input) + getString(R.string.engine_tip));
            } else if (engineNoView.getRightEditInfo().length() < 6) {
                ToastManager.getInstance().show(R.string.input_engine_num_min);
            } else if ((showType == 0) && TextUtils.isEmpty(drivingPhotoPath)) {
                ToastManager.getInstance().show(R.string.please_choose_travel_pic);
            } else {
                // The merged bean is stored back into companyCar, so it also carries the values
                // typed here when passed on.
                companyCar = mergeCarInfo(companyCar, companyInfo);
                EnterpriseDebitHelper.startEnterpriseVehicleInfo(activity, searchEnterprise, companyInfo, companyCar, showType);
            }
        }
    }

    private CompanyCarBean mergeCarInfo(CompanyCarBean carBean, CompanyInfoBean companyBean) {
        // A missing car bean is replaced by a new one. After that, each field is overwritten only
        // by a non-empty value, so a blank input keeps the stored value.
        if (carBean == null) {
            carBean = new CompanyCarBean();
        }
        if (companyBean != null && !TextUtils.isEmpty(companyBean.companyUid)) {
            carBean.companyUid = companyBean.companyUid;
        }
        if (companyBean != null && !TextUtils.isEmpty(companyBean.companyName)) {
            carBean.companyName = companyBean.companyName;
        }
        if (!TextUtils.isEmpty(plateView.getRightEditInfo())) {
            carBean.vanNumber = plateView.getRightEditInfo();
        }
        if (!TextUtils.isEmpty(vehicleTypeView.getRightEditInfo())) {
            carBean.vehicleVanType = vehicleTypeView.getRightEditInfo();
        }
        if (!TextUtils.isEmpty(brandTypeView.getRightEditInfo())) {
            carBean.brand = brandTypeView.getRightEditInfo();
        }

        if (!TextUtils.isEmpty(colorView.getRightTextInfo())) {
            // The colour is saved as the ordinal looked up from the shown text, not as the text
            // itself.
            carBean.vanPlateColor = OpenCardInfo.Color.getOrdinalByDisplayText(colorView.getRightTextInfo());
        }
        if (!TextUtils.isEmpty(ownerView.getRightEditInfo())) {
            carBean.vehicleOwnerName = ownerView.getRightEditInfo();
        }
        if (!TextUtils.isEmpty(identifyNoView.getRightEditInfo())) {
            carBean.carNo = identifyNoView.getRightEditInfo();
        }
        if (!TextUtils.isEmpty(engineNoView.getRightEditInfo())) {
            carBean.engineNo = engineNoView.getRightEditInfo();
        }
        if ((enterprisePicBean != null) && !TextUtils.isEmpty(enterprisePicBean.drivingPhoto)) {
            carBean.drivingLicensePhoto = enterprisePicBean.drivingPhoto;
        }
        if ((enterprisePicBean != null) && !TextUtils.isEmpty(enterprisePicBean.proofDataPhoto)) {
            carBean.proofDataPhoto = enterprisePicBean.proofDataPhoto;
        }
        // An id or addTime of 0 counts as absent, so the stored upload reference is kept.
        if ((enterprisePicBean != null) && (enterprisePicBean.openCardImageInfo != null) && (enterprisePicBean.openCardImageInfo.id != 0L)) {
            carBean.uploadPicId = enterprisePicBean.openCardImageInfo.id;
        }
        if ((enterprisePicBean != null) && (enterprisePicBean.openCardImageInfo != null) && (enterprisePicBean.openCardImageInfo.addTime != 0L)) {
            carBean.uploadPicAddTime = enterprisePicBean.openCardImageInfo.addTime;
        }
        return carBean;
    }

    private void applyTheme(int length) {
        if (plateEditText != null) {
            // Replaces every filter on the plate field with one length filter and gives the
            // keyboard the same maximum. With a length of 8, input stops at 8 characters.
            InputFilter[] filters = {new InputFilter.LengthFilter(length)};
            plateEditText.setFilters(filters);
            plateNumberBoard.setPlateNumEditText(plateEditText);
            plateNumberBoard.setMaxLength(length);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the handler assignment in startPicturePick, passing this activity's callback
        // to releaseHandler.
        CropHelper.releaseHandler(pictureCallback);
    }
}
