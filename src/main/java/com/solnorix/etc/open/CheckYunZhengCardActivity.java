/*
 * Confirms a Yun Zhen card before card opening. It shows the card number, owner, plate and color
 * saved in OpenCardModel and lets the user edit only the phone. After local validation,
 * CheckSuyzCardTask returns an integer status, and the screen branches on it. Status 0 stores the
 * JIANG_SU net number and moves to CheckPlateNumberActivity in Yun Zhen mode. Status 1 or 4 marks
 * the info as isYZActive and moves to picture upload; 2 and 3 show a message, and any other value
 * does nothing.
 */
package com.solnorix.etc.open;

import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.storage.cache.CacheStore;
import com.solnorix.common.wiget.FlatButton;
import com.solnorix.ui.toast.ToastManager;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.http.task.CheckSuyzCardTask;
import com.solnorix.etc.model.OpenCardModel;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.track.EtcTracker;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.etc.router.EtcRouter;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugin.admin.commons.app.ActivityStack;
import com.solnorix.plugin.admin.commons.osgi.HostServiceClient;
import com.solnorix.plugincommons.widget.titlebar.BaseTitleBar;
import com.solnorix.utils.validator.MobileValidator;

import java.util.HashMap;
import java.util.Map;

public class CheckYunZhengCardActivity extends BaseActivity {

    TextView cardNoView;
    TextView ownerNameView;
    TextView plateColorView;
    TextView plateNumberView;
    EditText phoneEditText;
    FlatButton submitButton;

    /**
     * Loaded in bindViews and reloaded from the model in the success callback; checkYunZhengCard
     * reads its card number when building the request.
     */
    private OpenCardInfo cardInfo;
    public String cardVersion;

    @Override
    protected int getPageTitle() {
        return R.string.input_plate_number;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_check_yun_zheng_card;
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        trackPageView();

        cardNoView = (TextView) findViewById(R.id.tv_etc_card_no);
        ownerNameView = (TextView) findViewById(R.id.tv_owner_name);
        plateColorView = (TextView) findViewById(R.id.tv_vehicle_plate_color);
        plateNumberView = (TextView) findViewById(R.id.tv_plate_number);
        phoneEditText = (EditText) findViewById(R.id.et_phone);
        submitButton = (FlatButton) findViewById(R.id.btn_submit);

        // Every field except the phone is display-only, so a missing model leaves them empty and
        // submit stops at the plate check.
        cardInfo = OpenCardModel.getInstance(OpenCardModel.class).getOpenCardInfo();
        if (cardInfo != null) {
            cardNoView.setText(cardInfo.getCardNo());
            ownerNameView.setText(cardInfo.getAccountName());
            plateColorView.setText(OpenCardInfo.Color.getDisplayText(cardInfo.getColor()));
            String motorCard = cardInfo.getMotorCard();
            plateNumberView.setText(motorCard);
            // An empty plate shows this message at once; submit shows it again if pressed.
            if (TextUtils.isEmpty(motorCard)) {
                ToastManager.getContextual().showMessage(activity, R.string.yz_not_open_etc);
            }
            phoneEditText.setText(cardInfo.getPhone());
            cardVersion = cardInfo.getCardVersion();
        }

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

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String plateNum = plateNumberView.getText().toString().trim();
                // The plate must be 7 or 8 characters. Otherwise the user sees the same "not
                // opened" message as on load.
                if (TextUtils.isEmpty(plateNum) || (plateNum.length() != 7 && plateNum.length() != 8)) {
                    ToastManager.getContextual().showMessage(activity, R.string.yz_not_open_etc);
                    return;
                }

                if (TextUtils.isEmpty(phoneEditText.getText().toString())) {
                    ToastManager.getDefault().showToast(R.string.please_input_mobile);
                    return;
                }

                if (!isValidPhone(phoneEditText.getText().toString())) {
                    ToastManager.getDefault().showToast(R.string.mobile_error);
                    return;
                }

                // The owner name comes only from the stored info, so this fails when that info has
                // no account name.
                if (TextUtils.isEmpty(ownerNameView.getText().toString())) {
                    ToastManager.getDefault().showToast(R.string.please_input_name);
                    return;
                }

                // Reached only when the plate is non-empty. The plate is filled only when cardInfo
                // was non-null, so checkYunZhengCard can read cardInfo.
                checkYunZhengCard();

            }
        });
        titleBar.setOnBtnClickListener(new BaseTitleBar.ButtonClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                OpenCardModel.getInstance(OpenCardModel.class).clearOpenCardInfo();
                finish();
            }

            @Override
            public void onRightBtnClick(View v) {

            }
        });
    }

    private boolean isValidPhone(String mobile) {
        String str = EtcUtils.toHalfWidth(mobile);
        return TextUtils.isEmpty(str) || MobileValidator.isMobileNumber(str);
    }

    private void checkYunZhengCard() {
        final int color = OpenCardInfo.Color.getOrdinalByDisplayText(plateColorView.getText().toString());

        // The plate, color ordinal, card number and half-width phone are sent.
        Map<String, Object> params = new ArrayMap<>();
        params.put("vanNumber", plateNumberView.getText().toString().trim());
        params.put("vanPlateColor", color);
        params.put("cardNo", cardInfo.getCardNo());
        params.put("phone", EtcUtils.toHalfWidth(phoneEditText.getText().toString()));
        new CheckSuyzCardTask(this) {
            @Override
            protected void onSuccess2(Integer data) {
                super.onSuccess2(data);
                switch (data) {
                    case 0:
                        cardInfo = OpenCardModel.getInstance(OpenCardModel.class).getOpenCardInfo();
                        if (cardInfo != null) {
                            cardInfo.setPhone(EtcUtils.toHalfWidth(phoneEditText.getText().toString()));
                            trackCardState("yun_zhen_state_0", cardInfo.getCardNo());
                        }

                        // Both stores are written because CheckPlateNumberActivity reads
                        // CacheStore first and falls back to EtcUtils.
                        CacheStore.putString("chooseNetNumber", CardHandleClient.EtcChannel.JIANG_SU.getNetNo());
                        EtcUtils.saveChooseNetNumber(CardHandleClient.EtcChannel.JIANG_SU.getNetNo());
                        Intent intent = new Intent(activity, CheckPlateNumberActivity.class);
                        // Makes the next screen require the plate prefix and send isYunz.
                        intent.putExtra("yunzhen", true);
                        startActivity(intent);
                        finish();
                        break;
                    case 1:
                        break;
                    case 2:
                        ToastManager.getContextual().showMessage(activity, R.string.plate_number_has_su_tong_card);
                        break;
                    case 3:
                        ToastManager.getContextual().showMessage(activity, R.string.card_status_excpution);
                        break;
                    case 4:
                        break;
                }
                // Statuses 1 and 4 share this path after the switch and differ only in the tracked
                // label.
                if (data == 1 || data == 4) {
                    if (data == 1) {
                        // The card number is read from the current field before it is reloaded
                        // from the model.
                        trackCardState("yun_zhen_state_1", cardInfo.getCardNo());
                    } else {
                        trackCardState("yun_zhen_state_4", cardInfo.getCardNo());
                    }
                    cardInfo = OpenCardModel.getInstance(OpenCardModel.class).getOpenCardInfo();

                    // When the model has no info, one is rebuilt from the displayed owner, plate
                    // and color.
                    if (cardInfo == null) {
                        cardInfo = new OpenCardInfo();
                        cardInfo.setAccountName(ownerNameView.getText().toString());
                        cardInfo.setMotorCard(plateNumberView.getText().toString().trim());
                        cardInfo.setColor(color);
                    }
                    cardInfo.setPhone(EtcUtils.toHalfWidth(phoneEditText.getText().toString()));
                    cardInfo.isYZActive = true;
                    // Uses the CacheStore net number only, which may be empty when no earlier
                    // screen wrote it.
                    cardInfo.setCardNetNo(CacheStore.getString("chooseNetNumber"));
                    OpenCardModel.getInstance(OpenCardModel.class).saveOpenCardInfo(cardInfo);

                    openUploadPic();
                }
            }

            @Override
            protected void onFailure2(TaskResult.Status status) {
                super.onFailure2(status);
            }
        }.executeAsync(new RequestParams(params));


    }

    /**
     * Logs the given label with value "1" together with the card number.
     */
    private void trackCardState(String page, String cardNo) {
        Map<String, String> label = new HashMap<>();
        label.put(page, "1");
        label.put("cardno", cardNo);
        EtcTracker.logOpenCardLabel(label, page);
    }

    /**
     * Fills in the card number from the "CardNumber" cache entry when it is missing, resets the id
     * to 0, saves, and opens OpenCardUploadPicActivity.
     */
    private void openUploadPic() {
        if (cardInfo == null)
            cardInfo = OpenCardModel.getInstance(OpenCardModel.class).getOpenCardInfo();
        if (cardInfo != null) {
            if (TextUtils.isEmpty(cardInfo.getCardNo())) {
                cardInfo.setCardNo((String) CacheStore.get("CardNumber"));
            }
            cardInfo.setId(0L);
        }
        OpenCardModel.getInstance(OpenCardModel.class).saveOpenCardInfo(cardInfo);
        OpenCardHelper2.launchOpenCard(activity, OpenCardUploadPicActivity.class, cardInfo);
    }

    @Override
    public void onBackPressed() {
        // Always clears the stored info before leaving.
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

    /**
     * Logs one label for this page on each bindViews call.
     */
    public void trackPageView() {
        Map<String, String> map = new HashMap<>();
        map.put("yun_zhen_check_plate_number", "1");
        EtcTracker.logOpenCardLabel(map, "yun_zhen_check_plate_number");
    }

}
