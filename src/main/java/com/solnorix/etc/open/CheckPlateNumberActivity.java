/*
 * Runs the plate-check step of card opening: the user enters a plate number, picks a plate color
 * and gives a phone number, the server checks them, and the screen moves on to phone verification.
 * The selected color sets the plate length through OpenCardHelper2.getPlateType. That length
 * drives the input filter, the custom plate keyboard, the submit validation and when a
 * color-conflict lookup runs. Form values are prefilled from the OpenCardModel singleton in
 * bindViews, and a new OpenCardInfo is saved back there after a successful check. When the
 * etc_guide_truck_user config is "true", a truck-user lookup runs between the check and the next
 * screen.
 */
package com.solnorix.etc.open;

import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.storage.cache.CacheStore;
import com.solnorix.admin.commons.listener.OnSingleClickListener;
import com.solnorix.common.dialog.AlertDialogBuilder;
import com.solnorix.common.dialog.ListItemClickListener;
import com.solnorix.common.wiget.FlatButton;
import com.solnorix.ui.toast.ToastManager;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.event.TaskCallback;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.GetTruckUserInfoTask;
import com.solnorix.etc.http.task.OpenCardCheckWithoutCardNoTask;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.model.OpenCardModel;
import com.solnorix.etc.model.entities.EtcTruckUserInfo;
import com.solnorix.etc.model.entities.OpenCardCheckInfo;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.router.EtcRouter;
import com.solnorix.etc.track.EtcTracker;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etc.widget.PlateNumberBoardView;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugin.admin.commons.app.ActivityStack;
import com.solnorix.plugin.admin.commons.osgi.HostServiceClient;
import com.solnorix.plugincommons.widget.titlebar.BaseTitleBar;
import com.solnorix.utils.collections.CollectionUtils;
import com.solnorix.utils.validator.MobileValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class CheckPlateNumberActivity extends BaseActivity {

    EditText plateNumberEditText;
    EditText phoneEditText;
    FlatButton submitButton;
    PlateNumberBoardView plateBoardView;
    TextView plateColorView;
    TextView checkTipsView;

    /**
     * Starts true so the first focus gain after launch hides the plate keyboard instead of showing
     * it; that focus event sets it false, and every later focus gain shows the keyboard.
     */
    private boolean boardSuppressed = true;

    /**
     * Copied from the stored OpenCardInfo in bindViews and carried into the OpenCardInfo that is
     * built after a successful check.
     */
    public String cardVersion;
    /**
     * Built only in the check's success callback; goToVerifyPhone reads it back from OpenCardModel
     * when it is still null.
     */
    private OpenCardInfo openCardInfo;

    /**
     * 是否需要引导用户
     */
    private boolean guideTruckUser = false;

    /**
     * 是否需要参加活动
     */
    private boolean improveActive = false;

    /**
     * 相应时间内重复提交
     */
    private boolean retryCheckEnabled = true;

    /**
     * 查询到的货车用户
     */
    private List<EtcTruckUserInfo> truckUserList = null;

    /**
     * 是否已经查询过货车用户
     */
    private boolean truckUsersLoaded = false;

    /**
     * Set from the "yunzhen" intent extra, which CheckYunZhengCardActivity passes as true. It adds
     * a plate-prefix rule on submit and is sent as the isYunz request parameter.
     */
    private boolean isYunZhen = false;

    @Override
    protected int getPageTitle() {
        return R.string.detect_vehicle_info;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_check_plate_number;
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drops any truck users cached by an earlier visit so that returning to this screen
        // triggers a fresh lookup.
        if (truckUserList != null) {
            truckUserList.clear();
            truckUserList = null;
        }
        truckUsersLoaded = false;
    }

    @Override
    protected void bindViews() {
        super.bindViews();

        plateNumberEditText = (EditText) findViewById(R.id.et_plate_number);
        plateColorView = (TextView) findViewById(R.id.tv_vehicle_plate_color);
        phoneEditText = (EditText) findViewById(R.id.et_phone);
        checkTipsView = (TextView) findViewById(R.id.tv_check_plate_tips);
        submitButton = (FlatButton) findViewById(R.id.btn_submit);
        plateBoardView = (PlateNumberBoardView) findViewById(R.id.plate_num_view);
        trackPageView();

        titleBar.setTitleTextColor(getResources().getColor(R.color.color_MC2));
        titleBar.setLeftBtnText("");

        isYunZhen = getIntent().getBooleanExtra("yunzhen", false);
        // Prefills the form from the shared model, so coming back to this step shows the values
        // saved last time.
        OpenCardInfo info = OpenCardModel.getInstance(OpenCardModel.class).getOpenCardInfo();
        if (info != null) {
            plateNumberEditText.setText(info.getMotorCard());
            plateColorView.setText(OpenCardInfo.Color.getDisplayText(info.getColor()));
            phoneEditText.setText(info.getPhone());
            cardVersion = info.getCardVersion();
        }

        // Applies the plate length for whatever color is shown now, prefilled or default, before
        // the user types anything.
        applyTheme(OpenCardHelper2.getPlateType(
                OpenCardInfo.Color.getOrdinalByDisplayText(plateColorView.getText().toString())));

        // The plate keyboard starts visible only when no plate number was prefilled.
        plateBoardView.setVisibility(TextUtils.isEmpty(plateNumberEditText.getText().toString()) ? View.VISIBLE : View.GONE);
        // Each config flag changes its default only on the exact string shown; any other value,
        // including a missing one, leaves the default.
        if ("true".equals(EtcUtils.getConfig("etc_guide_truck_user"))) {
            guideTruckUser = true;
        }

        if ("true".equals(EtcUtils.getConfig("etc_improve_active"))) {
            improveActive = true;
        }

        if ("false".equals(EtcUtils.getConfig("etc_check_time10"))) {
            retryCheckEnabled = false;
        }

        // Registered with EtcUtils here and removed in onDestroy; the two calls must stay paired.
        EtcUtils.addActivity(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EtcUtils.removeActivity(this);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        plateNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Uppercases on every focus change, both gaining and losing focus. The setText
                // fires afterTextChanged, which can start a color check when the length already
                // matches.
                plateNumberEditText.setText(plateNumberEditText.getText().toString().toUpperCase());
                if (hasFocus) {
                    if (boardSuppressed) {
                        plateBoardView.setVisibility(View.GONE);
                        boardSuppressed = false;
                    } else {
                        plateBoardView.setVisibility(View.VISIBLE);
                    }
                } else {
                    plateBoardView.setVisibility(View.GONE);
                }
            }
        });
        plateNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String vanNumberStr = plateNumberEditText.getText().toString();
                String plateColorStr = plateColorView.getText().toString();
                if (TextUtils.isEmpty(vanNumberStr) || TextUtils.isEmpty(plateColorStr)) {
                    return;
                }
                // Reaching exactly the length expected for the chosen color closes input and runs
                // the check in checkColorConflict.
                if (vanNumberStr.length() == OpenCardHelper2.getPlateType(
                        OpenCardInfo.Color.getOrdinalByDisplayText(plateColorStr))) {
                    plateBoardView.setKeyBoardViewAnimation(false);
                    checkColorConflict();
                }
            }
        });
        submitButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // When the repeat-submit config is on and EtcUtils reports a submit inside its
                // window, nothing is sent.
                if (retryCheckEnabled && EtcUtils.isRepeatSubmit10s()) {
                    ToastManager.getDefault().showToast(R.string.retry_10_min_later);
                    return;
                }

                if (TextUtils.isEmpty(plateNumberEditText.getText().toString())) {
                    ToastManager.getDefault().showToast(R.string.please_input_plate_number);
                    return;
                }
                // The length must equal the one for the current color. The LengthFilter only
                // limits new edits, so text typed under a longer color stays after switching to a
                // shorter one; that case is caught here. For example, an 8-character plate with a
                // 7-length color is rejected.
                if ((!TextUtils.isEmpty(plateNumberEditText.getText().toString()))
                        && (plateNumberEditText.getText().toString().length() != OpenCardHelper2.getPlateType(OpenCardInfo.Color.getOrdinalByDisplayText(plateColorView.getText().toString())))) {
                    ToastManager.getDefault().showToast(R.string.vehicle_plate_number_error);
                    return;
                }

                // For the Yun Zhen flow, the plate must start with this exact character.
                if (isYunZhen && !plateNumberEditText.getText().toString().startsWith("苏")) {
                    ToastManager.getDefault().showToast(R.string.yun_zhen_card_check_plate_tip);
                    return;
                }

                if (TextUtils.isEmpty(phoneEditText.getText().toString())) {
                    ToastManager.getDefault().showToast(R.string.please_input_mobile);
                    return;
                }

                // The empty case is already handled above, so this only rejects non-empty numbers
                // that fail MobileValidator after conversion to half-width.
                if (!isValidPhone(phoneEditText.getText().toString())) {
                    ToastManager.getDefault().showToast(R.string.mobile_error);
                    return;
                }

                checkPlateNumber();


            }
        });
        plateColorView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Hides the plate keyboard so it does not cover the color dialog.
                plateBoardView.setVisibility(View.GONE);
                AlertDialogBuilder dialog = new AlertDialogBuilder(activity);
                dialog.setTitle(getString(R.string.please_choose_plate_color))
                        .setItems(buildColorOptions())
                        .setCancelable(false)
                        .setVisibleItemCount(6)
                        .setOnItemClickListener(new ListItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The list is rebuilt to map the clicked position back to its
                                // text. It matches the shown items because both builds read the
                                // same cache key.
                                plateColorView.setText(buildColorOptions().get(position));
                                dialog.dismiss();
                                // Changing the color reapplies the length limit and reruns the
                                // conflict check against the plate already entered.
                                checkColorConflict();
                            }
                        });
                dialog.show();
            }
        });
        titleBar.setOnBtnClickListener(new BaseTitleBar.ButtonClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                // The title-bar back button discards the stored form values before closing.
                OpenCardModel.getInstance(OpenCardModel.class).clearOpenCardInfo();
                finish();
            }

            @Override
            public void onRightBtnClick(View v) {

            }
        });
    }

    /**
     * Applies the length for the selected color, then asks the server whether the plate is known
     * under other colors. The request is sent only when a color is chosen and the plate length
     * equals that color's length. For example, an empty plate or a 6-character plate under a
     * 7-length color returns after applyTheme and sends nothing.
     */
    private void checkColorConflict() {
        String color = plateColorView.getText().toString();
        if (TextUtils.isEmpty(color)) {
            return;
        }

        int colorOrdinal = OpenCardInfo.Color.getOrdinalByDisplayText(color);
        int plateType = OpenCardHelper2.getPlateType(colorOrdinal);
        applyTheme(plateType);

        String plateNumber = plateNumberEditText.getText().toString();
        if (TextUtils.isEmpty(plateNumber)) {
            return;
        }

        if (plateNumber.length() != plateType) {
            return;
        }

        OpenCardHelper2.fetchOpenCardCheck(activity, plateNumber, colorOrdinal, new TaskCallback<List<OpenCardCheckInfo>>() {
            @Override
            public void onStatus(TaskResult.Status status) {
                showColorWarning(null);
            }

            @Override
            public void onResult(List<OpenCardCheckInfo> result) {
                showColorWarning(result);
            }

            @Override
            public void onError(ErrorCode errorCode) {
                showColorWarning(null);
            }
        });
    }

    /**
     * 按车牌号长度调整输入框和车牌键盘
     *
     * @param plateType 车牌号长度
     */
    private void applyTheme(int plateType) {
        // Skips everything when the views are not bound yet.
        if (plateNumberEditText != null) {
            // 更改输入框长度
            InputFilter[] lengthFilters = {new InputFilter.LengthFilter(plateType)};
            plateNumberEditText.setFilters(lengthFilters);

            // 更改车牌键盘
            plateBoardView.setPlateNumEditText(plateNumberEditText);
            // The keyboard receives the same maximum as the input filter, so both stop at the same
            // length.
            plateBoardView.setMaxLength(plateType);
        }
    }

    /**
     * 显示车牌和车牌颜色不一致的警告
     *
     * @param result 后台检测结果
     */
    private void showColorWarning(List<OpenCardCheckInfo> result) {
        // INVISIBLE keeps the tip's space in the layout, so the form does not shift when the tip
        // is hidden.
        if (CollectionUtils.isEmpty(result)) {
            checkTipsView.setVisibility(View.INVISIBLE);
            return;
        }

        // Joins the display texts of the returned colors with "、", skipping null entries; two
        // entries give "A、B".
        StringBuffer colorWarn = new StringBuffer();
        for (ListIterator<OpenCardCheckInfo> it = result.listIterator(); it.hasNext(); ) {
            OpenCardCheckInfo opCard = it.next();
            if (opCard == null) {
                continue;
            }

            if (colorWarn.length() > 0) {
                colorWarn.append("、");
            }
            colorWarn.append(OpenCardInfo.Color.getDisplayText(opCard.vanPlateColor));
        }

        // When every entry was null, the text stays empty and the tip keeps its previous
        // visibility and text.
        if (!TextUtils.isEmpty(colorWarn.toString())) {
            checkTipsView.setText(Html.fromHtml(getString(R.string.tips_palate_check, colorWarn.toString())));
            checkTipsView.setVisibility(View.VISIBLE);
            OpenCardHelper2.trackBusiness("ETCManager_Card_cardOpen_colorWarning");
        }
    }

    /**
     * Converts full-width digits to half-width before validating. An empty value counts as valid,
     * so callers must check for empty themselves.
     */
    private boolean isValidPhone(String mobile) {
        String str = EtcUtils.toHalfWidth(mobile);
        return TextUtils.isEmpty(str) || MobileValidator.isMobileNumber(str);
    }

    /**
     * Sends the plate/color/phone check. The plate is trimmed and the phone made half-width. The
     * net number comes from CacheStore, falling back to EtcUtils. With neither set, the screen
     * shows a tip and closes without sending.
     */
    private void checkPlateNumber() {
        // Captured here so the success callback saves the color that was sent, even if the picker
        // changes while the request is running.
        int color = OpenCardInfo.Color.getOrdinalByDisplayText(plateColorView.getText().toString());
        Map<String, Object> params = new ArrayMap<>();
        params.put("carPlate", plateNumberEditText.getText().toString().trim());
        params.put("color", color);
        params.put("phone", EtcUtils.toHalfWidth(phoneEditText.getText().toString()));
        // The net number comes from CacheStore first and then from the EtcUtils copy;
        // CheckYunZhengCardActivity writes both.
        String netNo = CacheStore.getString("chooseNetNumber");
        if (TextUtils.isEmpty(netNo)) netNo = EtcUtils.getChooseNetNumber();
        if (TextUtils.isEmpty(netNo)) {
            showTip(getString(R.string.choose_open_card_type));
            finish();
        } else {
            params.put("type", netNo);
            params.put("isYunz", isYunZhen);
            new OpenCardCheckWithoutCardNoTask(this) {
                @Override
                protected void onSuccess2(Void data) {
                    super.onSuccess2(data);
                    // Rebuilds the info from the current form fields and the sent net number, and
                    // saves it before branching, so both paths below can read it from the model.
                    openCardInfo = new OpenCardInfo();
                    openCardInfo.setMotorCard(plateNumberEditText.getText().toString().trim());
                    openCardInfo.setColor(color);
                    openCardInfo.setPhone(EtcUtils.toHalfWidth(phoneEditText.getText().toString()));
                    openCardInfo.setCardNetNo((String) params.get("type"));
                    openCardInfo.setCardVersion(cardVersion);
                    OpenCardModel.getInstance(OpenCardModel.class).saveOpenCardInfo(openCardInfo);

                    if (guideTruckUser) {
                        checkTruckUsersThenProceed();
                    } else {
                        proceedAfterTruckCheck();
                    }

                }

                @Override
                protected void onFailure2(TaskResult.Status status) {
                    super.onFailure2(status);
                }
            }.executeAsync(new RequestParams(params));
        }
    }

    /**
     * Fills in the card number from the "CardNumber" cache entry when it is missing and resets the
     * id to 0. It then saves the info and opens VerifyPhoneNewActivity with it.
     */
    private void goToVerifyPhone() {
        if (openCardInfo == null)
            openCardInfo = OpenCardModel.getInstance(OpenCardModel.class).getOpenCardInfo();
        if (openCardInfo != null) {
            if (TextUtils.isEmpty(openCardInfo.getCardNo())) {
                openCardInfo.setCardNo((String) CacheStore.get("CardNumber"));
            }
            openCardInfo.setId(0L);
        }
        OpenCardModel.getInstance(OpenCardModel.class).saveOpenCardInfo(openCardInfo);
        OpenCardHelper2.launchOpenCard(activity, VerifyPhoneNewActivity.class, openCardInfo);
    }

    /**
     * This and proceedAfterTruckCheck only forward, so both the truck-user path and the direct
     * path end in goToVerifyPhone.
     */
    private void proceedToVerifyPhone() {
        goToVerifyPhone();
    }

    private void proceedAfterTruckCheck() {
        proceedToVerifyPhone();
    }

    /**
     * Sends the plate, the color converted from its display text to an ordinal, and the phone as
     * typed, without half-width conversion.
     */
    public void queryTruckUsers(String vanNumber, String phone, String color) {
        Map<String, Object> params = new HashMap<>();
        params.put("vanNumber", vanNumber);
        params.put("color", OpenCardInfo.Color.getOrdinalByDisplayText(color));
        params.put("phone", phone);

        new GetTruckUserInfoTask(this) {
            @Override
            protected void onSuccess2(List<EtcTruckUserInfo> data) {
                super.onSuccess2(data);
                // Marks the lookup as done before re-entering checkTruckUsersThenProceed, so that
                // call takes the loaded branch and sends no second request.
                truckUsersLoaded = true;
                truckUserList = data;
                checkTruckUsersThenProceed();
            }

            @Override
            protected void onFinished() {
                super.onFinished();
            }
        }.executeAsync(new RequestParams(params));
    }

    /**
     * 先查询货车用户，查到后继续开卡流程
     */
    private void checkTruckUsersThenProceed() {
        // Once loaded, the flow continues only when at least one truck user came back. A loaded
        // but empty or null list goes no further from here, and onResume clears the flag.
        if (truckUsersLoaded) {
            boolean hasTruckUser = truckUserList != null && !truckUserList.isEmpty();
            if (hasTruckUser) {
                proceedAfterTruckCheck();
            }
        } else {
            queryTruckUsers(plateNumberEditText.getText().toString(),
                    phoneEditText.getText().toString(),
                    plateColorView.getText().toString());
        }
    }

    /**
     * When OpenCardHelper2 allows new-energy plates for the cached net number, every color with
     * display text is offered. Otherwise only colors whose colorInt is 0 or 1 are offered. Only
     * the CacheStore key is read here, not the EtcUtils copy that checkPlateNumber falls back to.
     */
    private List<String> buildColorOptions() {
        List<String> vanPlateColors = new ArrayList<>();
        OpenCardInfo.Color[] colorArrays = OpenCardInfo.Color.values();
        String chooseNetNo = CacheStore.getString("chooseNetNumber");
        if (OpenCardHelper2.isNewEnergyAllowed(chooseNetNo)) {
            for (OpenCardInfo.Color color : colorArrays) {
                if (!TextUtils.isEmpty(color.displayText)) {
                    vanPlateColors.add(color.displayText);
                }
            }
        } else {
            for (OpenCardInfo.Color color : colorArrays) {
                if (!TextUtils.isEmpty(color.displayText) && (color.colorInt == 0 || color.colorInt == 1)) {
                    vanPlateColors.add(color.displayText);
                }
            }
        }
        return vanPlateColors;
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes a visible plate keyboard; the next one clears the
        // stored info and leaves.
        if (plateBoardView.getVisibility() == View.VISIBLE) {
            plateBoardView.setVisibility(View.GONE);
        } else {
            OpenCardModel.getInstance(OpenCardModel.class).clearOpenCardInfo();
            // Inside the com.solnorix.etc host this goes to the ETC home page. Otherwise the whole
            // activity stack is finished.
            if ("com.solnorix.etc".equals(HostServiceClient.getInstance().getHostPackage())) {
                EtcRouter.openUrl("wlqq://activity/etc_home");
                finish();
            } else {
                ActivityStack.getInstance().finishAll();
            }
        }
    }

    /**
     * Logs one open-card label for this page; it is called from bindViews on each creation.
     */
    public void trackPageView() {
        Map<String, String> map = new HashMap<>();
        map.put("check_plate_number", "1");
        EtcTracker.logOpenCardLabel(map, "check_plate_number");
    }

    @Override
    public String getPageName() {
        return getString(R.string.pv_person_open_card_page);
    }

    @Override
    public String getPageId() {
        return getString(R.string.pv_business_module);
    }

}
