/*
 * Collects and checks vehicle details for a card-opening request, then sends them to the server
 * for comparison. During view binding it reads an OpenCardInfo from the intent, merges in any copy
 * saved earlier through OpenCardModel, and fills the form. Leaving by the back key or the title
 * bar writes the form back through collectFormData, so the entries can be restored later. Pressing
 * next runs validateForm, then collectFormData, then checks for a network number and image URLs
 * before calling submitVerifyRequest. If the comparison matches, the flow moves on to phone
 * verification; if not, a dialog still lets the user submit the data, together with the server's
 * reasons, through submitCheckRequest.
 */
package com.solnorix.etc.open;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.elvelin.gz.hcb.UserCard;
import com.solnorix.admin.commons.listener.OnSingleClickListener;
import com.solnorix.common.dialog.AlertDialogBuilder;
import com.solnorix.common.dialog.ListItemClickListener;
import com.solnorix.common.wiget.FlatButton;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.http.task.CompareOpenCardInfoTask;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.http.task.SubmitMaterialTask;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.model.OpenCardModel;
import com.solnorix.etc.model.TerminalNumberModel;
import com.solnorix.etc.model.entities.CompareOpenCardInfoResVo;
import com.solnorix.etc.model.entities.OpenCardExtInfo;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.track.DurationTimeTrack;
import com.solnorix.etc.track.EtcTracker;
import com.solnorix.etc.track.TrackTimer;
import com.solnorix.etc.utils.ChannelCardAdapter;
import com.solnorix.etc.utils.CurrentUser;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etc.utils.LocationHelper;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugincommons.widget.titlebar.BaseTitleBar;
import com.storage.cache.CacheStore;
import com.solnorix.track.BusinessTracker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenCardVehicleInfoActivity extends BaseActivity {
    EditText plateNumberInput;
    TextView plateColorText;
    EditText engineInput;
    LinearLayout engineLayout;
    EditText brandInput;
    TextView carModelText;
    TextView capacityTipText;
    EditText capacityInput;
    /**
     * Upper bound for the load field in validateForm. onCreate replaces it with the
     * "etc_max_load_param" config value, falling back to 100000.
     */
    private int maxLoad = 100000;
    EditText carMasterInput;
    EditText vehicleLicenseInput;
    EditText nuclearCarrierInput;
    TextView totalCapacityTipText;
    EditText totalMassInput;
    TextView servicingCapacityTipText;
    EditText servicingMassInput;
    TextView axleTipText;
    EditText axleInput;
    TextView wheelsTipText;
    EditText wheelsInput;
    EditText carLengthInput;
    EditText carWidthInput;
    EditText carHeightInput;
    LinearLayout travelInfoLayout;//行驶证信息
    FlatButton nextButton;
    EditText identifyInput;//车辆识别代号
    private OpenCardInfo openCardInfo;
    private OpenCardModel cardManager;
    private List<String> carTypeList;
    private VehicleSearchParamsLoader carTypeProvider;
    /**
     * Holds the raw "etc_is_check_vehicle_identification" config string. Only the exact text
     * "true" turns on the 17-character, charset and EtcUtils.isValidIdCardNo checks in
     * validateForm.
     */
    private String isVehicleIdentificationCheck = "false";//是否验证车辆识别码
    /**
     * Counts how many times the identification-code format toast has been shown, so validateForm
     * stops blocking on that format after identifyRetryLimit attempts.
     */
    private int identifyErrorCount = 0;
    private final int identifyRetryLimit = 3;
    /**
     * Milliseconds from the open-card start time to the moment the comparison request was sent.
     * submitVerifyRequest sets it and buildCheckParams sends it, so a later submitCheckRequest
     * reuses the value from the last comparison.
     */
    private long beforeIntervalTime;
    /**
     * Read from the intent extras. When false, both the comparison flow and the remark JSON mark
     * the record as part of the new process.
     */
    private boolean isOldEditInfo;
    /**
     * Network number cached under "cardNetNumber". validateForm and collectFormData compare it
     * with channel network numbers to pick the rules for each channel.
     */
    private String netNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackPageView();
        // Integer.parseInt runs on the config value, so the configured string must be a plain
        // integer.
        maxLoad = Integer.parseInt(EtcUtils.getConfigWithDefault("etc_max_load_param", "100000"));
        LocationHelper.registerLocationCallback();
        // Registers this activity in the list that EtcUtils.finishAllActivities closes once the
        // flow moves on. onDestroy removes it again.
        EtcUtils.addActivity(this);
    }

    @Override
    protected int getPageTitle() {
        return R.string.open_card;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_open_vehicle_info;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        plateNumberInput = (EditText) findViewById(R.id.et_plate_number);
        plateColorText = (TextView) findViewById(R.id.tv_vehicle_plate_color);
        engineInput = (EditText) findViewById(R.id.et_engine);
        engineLayout = (LinearLayout) findViewById(R.id.ll_engine);
        brandInput = (EditText) findViewById(R.id.et_vehicle_brand);
        carModelText = (TextView) findViewById(R.id.tv_car_models_value);
        capacityTipText = (TextView) findViewById(R.id.tv_capacity_tip);
        capacityInput = (EditText) findViewById(R.id.et_capacity);
        carMasterInput = (EditText) findViewById(R.id.et_car_master_people);
        vehicleLicenseInput = (EditText) findViewById(R.id.et_car_type_vehicle_license);
        nuclearCarrierInput = (EditText) findViewById(R.id.et_nuclear_carrier_vehicle_license);
        totalCapacityTipText = (TextView) findViewById(R.id.tv_total_capacity_tip);
        totalMassInput = (EditText) findViewById(R.id.et_total_value);
        servicingCapacityTipText = (TextView) findViewById(R.id.tv_servicing_capacity_tip);
        servicingMassInput = (EditText) findViewById(R.id.et_servicing_value);
        axleTipText = (TextView) findViewById(R.id.tv_axle_tip);
        axleInput = (EditText) findViewById(R.id.et_axle_value);
        wheelsTipText = (TextView) findViewById(R.id.tv_wheels_tip);
        wheelsInput = (EditText) findViewById(R.id.et_wheels_value);
        carLengthInput = (EditText) findViewById(R.id.et_car_length_value);
        carWidthInput = (EditText) findViewById(R.id.et_car_width_value);
        carHeightInput = (EditText) findViewById(R.id.et_car_height_value);
        travelInfoLayout = (LinearLayout) findViewById(R.id.ll_travel_info);
        nextButton = (FlatButton) findViewById(R.id.btn_next);
        identifyInput = (EditText) findViewById(R.id.et_identify);
        // Read here, before the form is filled, so validateForm always sees the current config
        // value.
        isVehicleIdentificationCheck = EtcUtils.getConfig("etc_is_check_vehicle_identification");
        // Besides making the identification code upper case, this call reads the extras and fills
        // every field, so it must run after all views above are bound.
        bindIdentifyCodeUppercase();
        // Read after the config lookup. It falls back to "" when no value has been cached yet, so
        // the channel comparisons simply fail to match.
        netNumber = CacheStore.getString("cardNetNumber");
    }

    private void readExtras() {
        // The OpenCardModel instance stays in the field because the form is later saved back
        // through it and also merged from it.
        cardManager = OpenCardModel.getInstance(OpenCardModel.class);
        if (getIntentExtras() != null) {
            openCardInfo = (OpenCardInfo) getIntentExtras().getSerializable("openCardInfo");
            isOldEditInfo = getIntentExtras().getBoolean("isOldEditInfo");
        }
    }


    /**
     * Logs one page-view label under the "card_vehicle_Info" key each time onCreate runs.
     */
    public void trackPageView() {
        HashMap<String, String> map2 = new HashMap<String, String>();
        map2.put("card_vehicle_Info", "1");
        EtcTracker.logOpenCardLabel(map2, "card_vehicle_Info");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EtcUtils.removeActivity(this);
    }

    //输入事件
    @Override
    protected void bindListeners() {
        super.bindListeners();

        // The title-bar back button saves the form before closing, just as onBackPressed does, so
        // the entries survive a return to this page.
        titleBar.setOnBtnClickListener(new BaseTitleBar.ButtonClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                collectFormData();
                finish();
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }

            @Override
            public void onRightBtnClick(View v) {

            }
        });

        // The dialog reads carTypeList at click time. That list is set by showCarType only when
        // the intent supplied an OpenCardInfo.
        carModelText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                final AlertDialogBuilder dialog = new AlertDialogBuilder(activity);
                dialog.setTitle(getString(R.string.please_choose_car_type))
                        .setItems(carTypeList)
                        .setCancelable(false)
                        .setMaxVisibleItems(6)
                        .setOnItemClickListener(new ListItemClickListener() {
                            @Override
                            public void onItemClicked(AdapterView<?> parent, View who, int position, long i) {
                                carModelText.setText(carTypeList.get(position));
                                dialog.dismiss();
                            }
                        });
                dialog.show();
            }
        });
        nextButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                onNextClicked();
            }
        });
    }

    /**
     * Adds the upper-casing watcher, then reads the extras, merges in the saved OpenCardInfo and
     * fills the form. Because the watcher is added first, a restored identification code is also
     * shown in upper case.
     */
    private void bindIdentifyCodeUppercase() {
        identifyInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Calling setText inside afterTextChanged fires this watcher again. On that second
                // pass the text is already upper case, so the equals check stops the loop.
                // Example: typing "ab1" sets "AB1", and the second pass leaves it unchanged.
                try {
                    String editString = identifyInput.getText().toString();
                    if (!TextUtils.isEmpty(editString)) {
                        String value = editString.toUpperCase();
                        if (!value.equals(editString)) {
                            identifyInput.setText(value);
                            // Moves the cursor to the end, because setText would otherwise reset
                            // it while the user is typing.
                            identifyInput.setSelection(value.length());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        carTypeProvider = new VehicleSearchParamsLoader();
        readExtras();

        travelInfoLayout.setVisibility(View.VISIBLE);
        // Without an OpenCardInfo there is nothing to edit. The activity shows a toast and
        // finishes, and onBackPressed skips saving in this case.
        if (openCardInfo == null) {
            Toast.makeText(this, R.string.open_card_info_null_retry, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // The saved copy from an earlier visit overrides the intent data. Motor type,
            // capacity, brand, car length and car type are copied even when empty. Image URLs,
            // licence type and card network number are copied only when non-empty, so a blank
            // saved value never erases one from the intent.
            OpenCardInfo cardInfo = cardManager.getOpenCardInfo();
            if (cardInfo != null) {
                openCardInfo.setMotorType(cardInfo.getMotorType());
                openCardInfo.setCapacity(cardInfo.getCapacity());
                openCardInfo.setBrand(cardInfo.getBrand());

                if (!TextUtils.isEmpty(cardInfo.getPicIdCardF())) {
                    openCardInfo.setPicIdCardF(cardInfo.getPicIdCardF());
                }

                if (!TextUtils.isEmpty(cardInfo.getPicIdCardB())) {
                    openCardInfo.setPicIdCardB(cardInfo.getPicIdCardB());
                }

                if (!TextUtils.isEmpty(cardInfo.getPicTravelLicense())) {
                    openCardInfo.setPicTravelLicense(cardInfo.getPicTravelLicense());
                }

                if (!TextUtils.isEmpty(cardInfo.headPhotoUrl)) {
                    openCardInfo.headPhotoUrl = cardInfo.headPhotoUrl;
                }
                if (!TextUtils.isEmpty(cardInfo.driverLicenseUrl)) {
                    openCardInfo.driverLicenseUrl = cardInfo.driverLicenseUrl;
                }

                if (!TextUtils.isEmpty(cardInfo.ownerLisUrl)) {
                    openCardInfo.ownerLisUrl = cardInfo.ownerLisUrl;
                }
                if (!TextUtils.isEmpty(cardInfo.vehicleBackUrl)) {
                    openCardInfo.vehicleBackUrl = cardInfo.vehicleBackUrl;
                }
                if (!TextUtils.isEmpty(cardInfo.vehicleLisType)) {
                    openCardInfo.vehicleLisType = cardInfo.vehicleLisType;
                }

                openCardInfo.setCarLong(cardInfo.getCarLong());
                openCardInfo.setCarType(cardInfo.getCarType());

                if (!TextUtils.isEmpty(cardInfo.getCardNetNo())) {
                    openCardInfo.setCardNetNo(cardInfo.getCardNetNo());
                }
            }

            plateNumberInput.setText(openCardInfo.getMotorCard());
            plateColorText.setText(OpenCardInfo.Color.getDisplayText(openCardInfo.color));
            // Plate number and plate colour come from the earlier step and are shown here
            // read-only.
            plateNumberInput.setEnabled(false);
            plateColorText.setEnabled(false);

            // Every card opened on this page is recorded as a truck. collectFormData sets the same
            // value again before saving.
            openCardInfo.setMotorType(OpenCardInfo.MotorType.Truck.ordinal());

            String capacity = openCardInfo.getCapacity();
            capacityInput.setText(TextUtils.isEmpty(capacity) ? "" : capacity);

            String brand = openCardInfo.getBrand();
            // Only the first 15 characters of the brand are shown. For example, a 20-character
            // brand keeps characters 0–14.
            if (brand != null && brand.length() > 15) {
                brand = brand.substring(0, 15);
            }
            brandInput.setText(brand);


            if (!TextUtils.isEmpty(openCardInfo.vehicleOwnerName)) {
                carMasterInput.setText(openCardInfo.vehicleOwnerName);
            }
            if (!TextUtils.isEmpty(openCardInfo.vehicleVanType)) {
                vehicleLicenseInput.setText(openCardInfo.vehicleVanType);
            }
            if (!TextUtils.isEmpty(openCardInfo.vehicleSeats)) {
                nuclearCarrierInput.setText(openCardInfo.vehicleSeats);
            }
            if (!TextUtils.isEmpty(openCardInfo.vehicleTotalMass)) {
                totalMassInput.setText(openCardInfo.vehicleTotalMass);
            }
            if (!TextUtils.isEmpty(openCardInfo.vehicleMaintenanceMass)) {
                servicingMassInput.setText(openCardInfo.vehicleMaintenanceMass);
            }
            if (!TextUtils.isEmpty(openCardInfo.axleNum)) {//车辆轴数
                axleInput.setText(openCardInfo.axleNum);
            }
            if (!TextUtils.isEmpty(openCardInfo.wheelNum)) {//车辆轮数
                wheelsInput.setText(openCardInfo.wheelNum);
            }
            if (!TextUtils.isEmpty(openCardInfo.vehicleHeight)) {//车辆高度
                carHeightInput.setText(openCardInfo.vehicleHeight);
            }
            if (!TextUtils.isEmpty(openCardInfo.vehicleWidth)) {//车辆宽度
                carWidthInput.setText(openCardInfo.vehicleWidth);
            }
            if (!TextUtils.isEmpty(openCardInfo.vehicleLength)) {//车辆长度
                carLengthInput.setText(openCardInfo.vehicleLength);
            }
            if (!TextUtils.isEmpty(openCardInfo.vehiclelicNo)) {
                identifyInput.setText(openCardInfo.vehiclelicNo);
            }
            if (!TextUtils.isEmpty(openCardInfo.vehicleEnginenol)) {//车辆发动机编号
                engineInput.setText(openCardInfo.vehicleEnginenol);
            }
            // Runs last so that a car type restored above is selected in place of the first list
            // entry.
            showCarType();

        }
    }

    /**
     * Checks the fields in a fixed order and shows a toast for the first one that fails, then
     * returns false. It returns true only when every check passes. The order matters: a user with
     * several mistakes sees them one at a time, starting with the plate and brand.
     */
    private boolean validateForm() {
        if (TextUtils.isEmpty(plateNumberInput.getText().toString())) {
            Toast.makeText(this, R.string.please_input_plate_number, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(brandInput.getText().toString())) {
            Toast.makeText(this, R.string.please_input_vehicle_brand, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(carModelText.getText().toString())) {
            Toast.makeText(this, R.string.please_input_car_model, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(capacityInput.getText().toString())) {
            Toast.makeText(this, R.string.please_input_load, Toast.LENGTH_SHORT).show();
        } else {
            // The load must be an integer from 500 to maxLoad inclusive. A blue plate also caps it
            // at 2000. For example, 2500 passes with the default maxLoad but fails with a blue
            // plate.
            int load = Integer.parseInt(capacityInput.getText().toString());
            if (load < 500) {
                Toast.makeText(this, getString(R.string.load_info_error) + capacityInput.getText().toString(), Toast.LENGTH_SHORT).show();
            } else if (load > maxLoad) {
                Toast.makeText(this, getString(R.string.load_info_error_max) + capacityInput.getText().toString(), Toast.LENGTH_SHORT).show();
            } else if (OpenCardInfo.Color.getOrdinalByDisplayText(plateColorText.getText().toString()) == OpenCardInfo.Color.Blue.ordinal() && load > 2000) {
                Toast.makeText(this, R.string.blue_car_load, Toast.LENGTH_SHORT).show();
            } else {
                // 这些通道必须填写发动机号和车辆识别代号
                if (CardHandleClient.EtcChannel.SHAN_XI.getNetNo().equals(netNumber) || CardHandleClient.EtcChannel.JIANG_SU.getNetNo().equals(netNumber) || CardHandleClient.EtcChannel.GUANG_XI.getNetNo().equals(netNumber) || CardHandleClient.EtcChannel.SHAN_DONG.getNetNo().equals(netNumber) || CardHandleClient.EtcChannel.GAN_SU.getNetNo().equals(netNumber) || CardHandleClient.EtcChannel.LIAO_NING.getNetNo().equals(netNumber)) {
                    // For the network numbers listed above, an empty engine number or
                    // identification code is rejected here, before the checks that apply to every
                    // channel.
                    if (TextUtils.isEmpty(engineInput.getText().toString())) {
                        Toast.makeText(this, R.string.please_input_engine_num, Toast.LENGTH_SHORT).show();
                        return false;
                    } else if (TextUtils.isEmpty(identifyInput.getText().toString())) {
                        Toast.makeText(this, R.string.please_input_identify_num, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
                // The engine number must have at least 6 characters. For example, "A1234" is
                // rejected and "A12345" passes.
                if (TextUtils.isEmpty(engineInput.getText().toString())) {
                    Toast.makeText(this, R.string.please_input_engine_num, Toast.LENGTH_SHORT).show();
                } else if (engineInput.getText().toString().length() < 6) {
                    //车辆发动机号最少输入6位
                    Toast.makeText(this, R.string.input_engine_num_min, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(identifyInput.getText().toString())) {
                    Toast.makeText(this, R.string.please_input_identify_num, Toast.LENGTH_SHORT).show();
                } else {
                    String identifyNo = identifyInput.getText().toString();
                    // A 17-character identification code is required only when the config flag is
                    // "true".
                    if ("true".equals(isVehicleIdentificationCheck) && identifyNo.length() != 17) {
                        Toast.makeText(this, R.string.error_input_identify_num, Toast.LENGTH_SHORT).show();
                    } else if (identifyErrorCount < identifyRetryLimit && !isUpperAlphanumeric(identifyNo)) {
                        // 格式提示只出现有限次数，之后不再拦截
                        Toast.makeText(this, R.string.error_input_identify_num_type_ex, Toast.LENGTH_SHORT).show();
                        identifyErrorCount++;
                    } else if ("true".equals(isVehicleIdentificationCheck) && !isVinCharset(identifyNo)) {
                        Toast.makeText(this, R.string.error_input_identify_num_type, Toast.LENGTH_SHORT).show();
                    } else if ("true".equals(isVehicleIdentificationCheck) && !EtcUtils.isValidIdCardNo(identifyNo)) {
                        Toast.makeText(this, R.string.wrong_input_identify_num_type, Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(carMasterInput.getText().toString())) {
                        Toast.makeText(this, R.string.please_input_car_master_value, Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(carMasterInput.getText().toString())) {
                        Toast.makeText(this, R.string.please_input_car_master_value, Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(carMasterInput.getText().toString())) {
                        Toast.makeText(this, R.string.please_input_car_master_value, Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(vehicleLicenseInput.getText().toString())) {
                        Toast.makeText(this, R.string.please_input_car_vehicle_license_value, Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(nuclearCarrierInput.getText().toString())) {
                        Toast.makeText(this, R.string.please_input_nuclear_carrier_brand, Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(totalMassInput.getText().toString())) {
                        Toast.makeText(this, R.string.please_input_car_total_value, Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(servicingMassInput.getText().toString())) {
                        Toast.makeText(this, R.string.please_input_car_servicing_value, Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(axleInput.getText().toString())) {
                        Toast.makeText(this, R.string.please_input_car_alex_value, Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(wheelsInput.getText().toString())) {
                        Toast.makeText(this, R.string.please_input_car_wheels_value, Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(carLengthInput.getText().toString())) {
                        Toast.makeText(this, R.string.please_input_car_long, Toast.LENGTH_SHORT).show();
                    } else if (Double.valueOf(carLengthInput.getText().toString()) < 500) {
                        Toast.makeText(this, R.string.car_long_info_error, Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(carWidthInput.getText().toString())) {
                        Toast.makeText(this, R.string.please_input_car_width, Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(carHeightInput.getText().toString())) {
                        Toast.makeText(this, R.string.please_input_car_height, Toast.LENGTH_SHORT).show();
                    } else {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 车辆识别码必须有数字、大写字母、小写字母构成
     */
    private boolean isVinCharset(String value) {
        // Accepts digits and letters in either case except I, O and Q. Because of "*", an empty
        // string also matches, but validateForm has already rejected an empty code by this point.
        if (!value.matches("[0-9a-hj-npr-zA-HJ-NPR-Z]*")) {
            return false;
        }
        return true;
    }

    /**
     * 车辆识别码必须有数字、大写字母
     */
    private boolean isUpperAlphanumeric(String value) {
        // Unlike isVinCharset, this requires at least one character, and all characters must be
        // digits or upper-case A–Z, including I, O and Q.
        if (!value.matches("^[0-9A-Z]+$")) {
            return false;
        }
        return true;
    }

    /**
     * Copies the form and cached card data into openCardInfo and saves it through cardManager. It
     * runs both before submitting and when leaving the page, so a later visit can restore the
     * entries through the merge in bindIdentifyCodeUppercase.
     */
    private void collectFormData() {
        // Card data is read from the cached UserCard when one exists. Any exception in this block
        // is only printed, so the form fields below are still saved.
        UserCard userCard = (UserCard) CacheStore.getObject("UserCard");
        if (userCard != null) {
            try {
                ChannelCardAdapter channelCard = new ChannelCardAdapter(userCard.getF0015());
                openCardInfo.setCardType(channelCard.getEndDate());
                // This list also includes GUANG_DONG, unlike the list in validateForm. For these
                // networks the issuer ID is decoded from GBK bytes and trimmed, and the device
                // terminal number is added.
                if (CardHandleClient.EtcChannel.SHAN_XI.getNetNo().equals(netNumber) || CardHandleClient.EtcChannel.JIANG_SU.getNetNo().equals(netNumber)
                        || CardHandleClient.EtcChannel.GUANG_XI.getNetNo().equals(netNumber) || CardHandleClient.EtcChannel.GUANG_DONG.getNetNo().equals(netNumber)
                        || CardHandleClient.EtcChannel.SHAN_DONG.getNetNo().equals(netNumber) || CardHandleClient.EtcChannel.GAN_SU.getNetNo().equals(netNumber)
                        || CardHandleClient.EtcChannel.LIAO_NING.getNetNo().equals(netNumber)) {
                    openCardInfo.setIssuerID(new String(channelCard.getIssuerId(), "gbk").trim());
                    openCardInfo.setTerminalNumber(TerminalNumberModel.getDeviceInfo().getTerminalNo());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // getTrimmedText removes every whitespace character from the plate number, brand, colour
        // text and capacity before they are stored.
        openCardInfo.setMotorCard(getTrimmedText(plateNumberInput));
        openCardInfo.setBrand(getTrimmedText(brandInput));
        openCardInfo.setColor(OpenCardInfo.Color.getOrdinalByDisplayText(getTrimmedText(plateColorText)));
        openCardInfo.setMotorType(OpenCardInfo.MotorType.Truck.ordinal());
        openCardInfo.setCapacity(getTrimmedText(capacityInput));

        // carLong stores the entered length divided by 1000, while vehicleLength below keeps the
        // raw text. For example, "4200" gives carLong "4.2" and vehicleLength "4200". An empty
        // entry gives carLong "0.0".
        String carLongValue = carLengthInput.getText().toString();
        if (TextUtils.isEmpty(carLongValue)) {
            openCardInfo.setCarLong("0.0");
        } else {
            openCardInfo.setCarLong(String.valueOf(Double.valueOf(carLongValue) / 1000));
        }


        openCardInfo.setCarType(carModelText.getText().toString());
        if (TextUtils.isEmpty(openCardInfo.getCardNo())) {
            openCardInfo.setCardNo((String) CacheStore.getObject("CardNumber"));
        }
        // When no card network number is set, the value cached under "chooseNetNumber" is used. If
        // that is also empty, EtcUtils.getChooseNetNumber() is used and cached under that key for
        // later reads, including isGuangDongChannel.
        if (TextUtils.isEmpty(openCardInfo.getCardNetNo())) {
            String netNo = CacheStore.getString("chooseNetNumber");
            if (TextUtils.isEmpty(netNo)) {
                openCardInfo.setCardNetNo(EtcUtils.getChooseNetNumber());
                CacheStore.putString("chooseNetNumber", EtcUtils.getChooseNetNumber());
            } else {
                openCardInfo.setCardNetNo(netNo);
            }
        }
        openCardInfo.vehicleOwnerName = carMasterInput.getText().toString();
        openCardInfo.vehicleVanType = vehicleLicenseInput.getText().toString();
        openCardInfo.vehicleSeats = nuclearCarrierInput.getText().toString();
        openCardInfo.vehicleTotalMass = totalMassInput.getText().toString();
        openCardInfo.vehicleMaintenanceMass = servicingMassInput.getText().toString();
        openCardInfo.axleNum = axleInput.getText().toString();
        openCardInfo.wheelNum = wheelsInput.getText().toString();
        openCardInfo.vehicleHeight = carHeightInput.getText().toString();
        openCardInfo.vehicleWidth = carWidthInput.getText().toString();
        openCardInfo.vehicleLength = carLongValue;
        openCardInfo.vehiclelicNo = identifyInput.getText().toString();
        openCardInfo.vehicleEnginenol = engineInput.getText().toString();
        cardManager.saveOpenCardInfo(openCardInfo);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds the selectable car-type names and selects the saved car type, or else the first name,
     * so the list must have at least one entry.
     */
    private void showCarType() {
        carTypeList = Arrays.asList(VehicleSearchParamsLoader.vehicleTypesToNames(carTypeProvider.getVehicleTypes()));
        if (openCardInfo != null && !TextUtils.isEmpty(openCardInfo.getCarType())) {
            carModelText.setText(openCardInfo.getCarType());
        } else {
            carModelText.setText(carTypeList.get(0));
        }
    }

    /**
     * Removes all whitespace, not just leading and trailing spaces. For example, "AB 12 3" becomes
     * "AB123".
     */
    private String getTrimmedText(TextView field) {
        Pattern pattern = Pattern.compile("\\s*");
        String plateNo = field.getText().toString();
        Matcher matcher = pattern.matcher(plateNo);
        return matcher.replaceAll("");
    }

    /**
     * Validation runs first and then the form is saved. Supplementary cards go straight to phone
     * verification without the server comparison. A missing network number or missing image URL is
     * tracked, shown to the user and closes the page. Only a complete record reaches
     * submitVerifyRequest.
     */
    private void onNextClicked() {
        if (validateForm()) {

            collectFormData();
            if (openCardInfo.mIsSuTongSupplementary) {
                OpenCardHelper2.launchOpenCard(activity, VerifyPhoneActivity.class, openCardInfo);
                EtcUtils.finishAllActivities();
                finish();
            } else if (TextUtils.isEmpty(openCardInfo.cardNetNo)) {
                BusinessTracker.getInstance().track("etc_business_track", "open_card_net_number_null", "open_card_net_number_null", 1);
                showTip(getString(R.string.open_card_card_type_lost));
                finish();
            } else if (!hasRequiredImages(openCardInfo)) {
                BusinessTracker.getInstance().track("etc_business_track", "open_card_image_url", "open_card_image_url_null", 1);
                showTip(getString(R.string.open_card_image_url_lost));
                finish();
            } else {
                submitVerifyRequest();
            }
        }
    }


    /**
     * Shown when the server comparison does not match. Confirming passes the server's reason, fail
     * reason and reply flag unchanged to submitCheckRequest. Choosing to modify only closes the
     * dialog, so the user can edit the form and press next again.
     */
    private void showInconsistentDialog(final String reason, final String systemFailReason, final String needReplyMsg) {
        final AlertDialogBuilder dialog = new AlertDialogBuilder(activity);
        dialog.setCancelable(true)
                .setMessage(systemFailReason + getString(R.string.open_card_info_not_consistent))
                .setPositiveText(getString(R.string.sure_submit))
                .setNegativeText(getString(R.string.modify_info))
                .setButtonTextColor(R.color.c8_blue_color)
                .setPositiveListener(new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick(AlertDialogBuilder dialog) {
                        dialog.dismiss();
                        submitCheckRequest(reason, systemFailReason, needReplyMsg);
                    }
                }).setNegativeListener(new AlertDialogBuilder.DialogButtonListener() {
            @Override
            public void onClick(AlertDialogBuilder dialog) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds the request map used by both the comparison and the submission. It reads the saved
     * openCardInfo, so collectFormData must run first. getMotorCard() is trimmed here and must not
     * be null.
     */
    public Map<String, Object> buildCheckParams() {
        Map<String, Object> params = new HashMap<>();

        params.put("userName", CurrentUser.getCurrentUserName());
        params.put("id", openCardInfo.getId());
        params.put("userId", CurrentUser.getCurrentUserId());
        // The stored credential type is offset by one when sent. For example, a stored 0 is sent
        // as 1.
        params.put("credentialType", openCardInfo.getCredentialType() + 1);
        params.put("credentialNo", openCardInfo.getCredentialNo());
        params.put("address", openCardInfo.getAddress());
        params.put("phone", openCardInfo.getPhone());
        params.put("vanNumber", openCardInfo.getMotorCard().trim());
        params.put("vanPlateColor", openCardInfo.getColor());
        params.put("motorType", openCardInfo.getMotorType());
        params.put("brand", openCardInfo.getBrand());
        params.put("carNo", openCardInfo.getVehiclelicNo());
        params.put("engineNo", openCardInfo.getVehicleEnginenol());
        params.put("sex", openCardInfo.getSex());
        params.put("nation", openCardInfo.getNation());
        if (!TextUtils.isEmpty(openCardInfo.getContractor())) {
            params.put("contractor", openCardInfo.getContractor());
        }
        params.put("load", openCardInfo.getCapacity());
        params.put("cardName", openCardInfo.getCardNetNo());
        // The account name is sent as "company" only for company users; everyone else sends an
        // empty string. carMaster always gets the account name.
        if (openCardInfo.getUserType() == OpenCardInfo.UserType.Company.ordinal()) {
            params.put("company", openCardInfo.getAccountName());
        } else {
            params.put("company", "");
        }
        params.put("carMaster", openCardInfo.getAccountName());
        params.put("nativePlace", openCardInfo.getNativePlace());
        params.put("icFrontUrl", openCardInfo.getPicIdCardF());
        params.put("icBackUrl", openCardInfo.getPicIdCardB());
        params.put("vehicleFrontUrl", openCardInfo.getPicTravelLicense());

        params.put("level", openCardInfo.getLevel());
        params.put("companyPhone", openCardInfo.getCompanyPhone());
        params.put("companyType", openCardInfo.getCompanyType());
        params.put("carLong", openCardInfo.getCarLong());
        params.put("cardType", openCardInfo.getCardType());
        params.put("type", openCardInfo.getUserType());
        params.put("addTime", openCardInfo.getAddTime());
        params.put("carType", openCardInfo.getCarType());
        params.put("beforeIntervalTime", beforeIntervalTime);

        // The card number is sent only when CardHandleClient.isSuTongCard accepts it; otherwise
        // "cardNo" is an empty string.
        if (CardHandleClient.isSuTongCard(openCardInfo.getCardNo())) {
            params.put("cardNo", openCardInfo.getCardNo());
        } else {
            params.put("cardNo", "");
        }
        // The remark field carries JSON with the user ID, and isNewProcess is true unless the page
        // was opened to edit old information.
        OpenCardExtInfo cardExtInfo = new OpenCardExtInfo();
        cardExtInfo.userId = openCardInfo.userId;
        if (!isOldEditInfo) {
            cardExtInfo.isNewProcess = true;
        }
        params.put("remark", new Gson().toJson(cardExtInfo));

        params.put("driverLicenseUrl", openCardInfo.driverLicenseUrl);

        if (!TextUtils.isEmpty(openCardInfo.imageDisId)) {
            params.put("imageDisId", openCardInfo.imageDisId);
        }

        if (!TextUtils.isEmpty(openCardInfo.materialIcNo)) {
            params.put("materialIcNo", openCardInfo.materialIcNo);
        }

        params.put("vehicleOwnerName", openCardInfo.vehicleOwnerName);
        params.put("vehicleVanType", openCardInfo.vehicleVanType);
        params.put("vehicleSeats", openCardInfo.vehicleSeats);
        params.put("vehicleTotalMass", openCardInfo.vehicleTotalMass);
        params.put("vehicleMaintenanceMass", openCardInfo.vehicleMaintenanceMass);
        params.put("axleNum", openCardInfo.axleNum);
        params.put("wheelNum", openCardInfo.wheelNum);
        params.put("vehicleWidth", openCardInfo.vehicleWidth);
        params.put("vehicleHeight", openCardInfo.vehicleHeight);
        params.put("vehicleLength", openCardInfo.vehicleLength);
        // The owner licence URL, vehicle licence type and licence back URL are added only for the
        // Guangdong network number, and only when they are non-empty.
        if (isGuangDongChannel()) {
            if (!TextUtils.isEmpty(openCardInfo.ownerLisUrl)) {
                params.put("ownerLisUrl", openCardInfo.ownerLisUrl);
            }
            if (!TextUtils.isEmpty(openCardInfo.vehicleLisType)) {
                params.put("vehicleLisType", openCardInfo.vehicleLisType);
            }
            if (!TextUtils.isEmpty(openCardInfo.vehicleBackUrl)) {
                params.put("vehicleBackUrl", openCardInfo.vehicleBackUrl);
            }
        }

        return params;

    }

    /**
     * True only when the ID card front and back, the travel licence picture and the driver licence
     * URL are all non-empty.
     */
    public boolean hasRequiredImages(OpenCardInfo openCardInfo) {
        return !TextUtils.isEmpty(openCardInfo.getPicIdCardF()) &&
                !TextUtils.isEmpty(openCardInfo.getPicIdCardB()) &&
                !TextUtils.isEmpty(openCardInfo.getPicTravelLicense()) &&
                !TextUtils.isEmpty(openCardInfo.driverLicenseUrl);
    }

    public void submitCheckRequest(String reason, String systemFailReason, String needReplyMsg) {
        // Sends the same map as the comparison with status 0 and the server's reasons added. On
        // success the saved OpenCardInfo is cleared, so a new visit starts empty; then the check
        // history opens and every activity in the flow is closed.
        Map<String, Object> params = buildCheckParams();
        params.put("status", 0);
        params.put("reason", reason);
        params.put("systemFailReason", systemFailReason);
        params.put("needReplyMsg", needReplyMsg);

        new SubmitMaterialTask(this) {
            @Override
            protected void onSuccess2(Void result) {
                super.onSuccess2(result);
                Toast.makeText(activity, getString(R.string.open_card_check_info), Toast.LENGTH_LONG).show();
                OpenCardModel.getInstance(OpenCardModel.class).clearOpenCardInfo();
                startActivity(new Intent(activity, OpenCardCheckHistoryActivity.class));
                EtcUtils.finishAllActivities();
                finish();
            }

            @Override
            protected void onError2(ErrorCode errorCode) {
                super.onError2(errorCode);
            }
        }.executeAsync(new RequestParams(params));
    }

    private void submitVerifyRequest() {
        //加载接口前　记录时间  查验时长用
        beforeIntervalTime = System.currentTimeMillis() - DurationTimeTrack.OPEN_CARD.getOpenCardStartTime();
        new CompareOpenCardInfoTask(this) {
            @Override
            protected void onSuccess2(CompareOpenCardInfoResVo result) {
                super.onSuccess2(result);

                //查验时长
                TrackTimer.trackFillInDuration();
                // A null result changes nothing and leaves the user on this page.
                if (result != null) {
                    //存openCardInfoId
                    openCardInfo.openCardInfoId = result.openCardInfoId;
                    // The result is compared as the text "true". Any needReplyMsg other than "0"
                    // marks the phone as not real before phone verification opens.
                    if ("true".equals(result.result)) {
                        if (!"0".equals(result.needReplyMsg)) {
                            openCardInfo.isRealPhone = false;
                        }
                        openCardInfo.needReplyMsg = result.needReplyMsg;
                        if (!isOldEditInfo) {
                            openCardInfo.isNewProcess = true;
                        }
                        OpenCardHelper2.launchOpenCard(activity, VerifyPhoneActivity.class, openCardInfo);
                        EtcUtils.finishAllActivities();
                        finish();
                    } else {
                        showInconsistentDialog(result.reason, result.systemFailReason, result.needReplyMsg);
                    }
                    //清除裁剪图
                    OpenCardHelper2.clearPicCache(openCardInfo);
                }
            }

            @Override
            protected void onFailure2(TaskResult.Status status) {
                super.onFailure2(status);
            }

        }.executeAsync(new RequestParams(buildCheckParams()));
    }

    @Override
    public void onBackPressed() {
        // openCardInfo is null only when the extras were missing and the page is already
        // finishing, so there is nothing to save.
        if (openCardInfo != null) {
            collectFormData();
        }
        finish();
    }

    /**
     * 是否广东通道
     */
    private boolean isGuangDongChannel() {
        // Reads "chooseNetNumber", which collectFormData fills in, not the "cardNetNumber" value
        // held in netNumber. Any exception leaves the result false.
        boolean result = false;
        try {
            String netNo = CacheStore.getString("chooseNetNumber");
            if (CardHandleClient.EtcChannel.GUANG_DONG.getNetNo().equals(netNo)) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
