/*
 * Plate-number step of the enterprise debit flow. initHeader reads the show type, company,
 * enterprise and car bean, and bindViews depends on these to prefill the plate or default the
 * color to yellow. applyTheme sets the input length limit and the custom keyboard's maximum from
 * the plate type of the current color. The color dialog re-applies the limit for a new choice.
 * Next validates the input, asks EnterpriseDebitHelper to check the plate, and on success moves to
 * the picture upload step with the chosen color ordinal.
 */
package com.solnorix.etc.open;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.storage.cache.CacheStore;
import com.solnorix.admin.commons.listener.OnSingleClickListener;
import com.solnorix.common.dialog.AlertDialogBuilder;
import com.solnorix.common.dialog.ListItemClickListener;
import com.solnorix.ui.toast.ToastManager;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.router.EtcRouter;
import com.solnorix.etc.event.TaskCallback;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.model.entities.CompanyCarBean;
import com.solnorix.etc.model.entities.CompanyInfoBean;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.model.entities.SearchEnterpriseBean;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.etc.widget.CommonShowView;
import com.solnorix.etc.widget.PlateNumberBoardView;
import com.solnorix.etc.widget.StepHorizontalView;
import com.solnorix.phantom.plugin.etcmanager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 车牌号填写页面
 */
public class EnterpriseDebitCheckPlateActivity extends BaseActivity {
    private EditText plateEdit;
    /**
     * The first focus gain hides the custom keyboard instead of showing it; after that the flag is
     * cleared and later focus gains show it.
     */
    private boolean keyboardAutoHide = true;
    /**
     * 1 prefills the plate and color from carBean, 0 defaults the color to yellow, and any other
     * value leaves both empty; the value is also forwarded to the upload step.
     */
    private int showType;
    private CompanyInfoBean companyInfo;
    private SearchEnterpriseBean enterprise;
    private boolean retryLimitEnabled = true;
    private CompanyCarBean carBean;
    StepHorizontalView stepView;
    CommonShowView plateView;
    CommonShowView colorView;
    TextView agreementView;
    PlateNumberBoardView plateKeyboard;
    Button nextButton;

    @Override
    protected int getTitleRes() {
        return R.string.title_check_vehicle_info;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_enterprise_debit_check_plate;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        stepView           = (StepHorizontalView) findViewById(R.id.step_view_check_plate);
        plateView          = (CommonShowView) findViewById(R.id.view_plate_vehicle);
        colorView          = (CommonShowView) findViewById(R.id.view_color_vehicle);
        agreementView      = (TextView)findViewById(R.id.tv_yue_open_agreement);
        plateKeyboard      = (PlateNumberBoardView) findViewById(R.id.plate_num_view);
        nextButton         = (Button) findViewById(R.id.btn_next_vehicle);
        // Only the exact config value "false" turns off the repeat-submit guard in
        // onNextClicked; a missing or different value leaves it on.
        if("false".equals(EtcUtils.getConfig("etc_check_time10"))){
            retryLimitEnabled = false;
        }

        // Must run before colorInt is computed and before the visibility check below, because it
        // decides whether the plate and color rows start filled.
        fillVehicleInfo();
        colorView.setShowArrow(true);
        stepView.setSelectedByInt(1);
        updateAgreementVisibility(agreementView);

        // The edit field is fetched only now, after prefill, and applyTheme and every listener in
        // bindListeners dereference it.
        plateEdit = plateView.getEtInfo();
        // Without a car bean, the length limit starts at 7, the same length onNextClicked
        // requires on submit.
        int colorInt = 7;
        if (carBean != null) {
            colorInt = OpenCardHelper2.getPlateType(carBean.vanPlateColor);
        }
        applyTheme(colorInt);
        // If showType 1 prefilled a plate number the keyboard starts hidden; otherwise it starts
        // visible.
        plateKeyboard.setVisibility(TextUtils.isEmpty(plateEdit.getText().toString()) ? View.VISIBLE : View.GONE);
    }
    @Override
    protected void initHeader() {
        if (getIntent() != null) {
            showType = getIntent().getIntExtra("enterprise_show_type", 0);
            companyInfo = (CompanyInfoBean)getIntent().getSerializableExtra("enterprise_bean");
            enterprise = (SearchEnterpriseBean) getIntent().getSerializableExtra("search_enterprise_bean");
            carBean = (CompanyCarBean) getIntent().getSerializableExtra("enterprise_car_bean");
        }
    }
    @Override
    protected void bindListeners() {
        super.bindListeners();
        plateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Upper-cases the plate on every focus change, whether focus is gained or lost.
                plateEdit.setText(plateEdit.getText().toString().toUpperCase());
                if (hasFocus) {
                    if (keyboardAutoHide) {
                        plateKeyboard.setVisibility(View.GONE);
                        keyboardAutoHide = false;
                    } else {
                        plateKeyboard.setVisibility(View.VISIBLE);
                    }
                } else {
                    plateKeyboard.setVisibility(View.GONE);
                }
            }
        });
        plateEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String plate = plateEdit.getText().toString();
                // The keyboard collapses only when the plate length exactly equals the plate type
                // of the selected color; for example, with a plate type of 7, the seventh
                // character collapses it and any other length returns early.
                String color = colorView.getRightTextInfo();
                if(!TextUtils.isEmpty(plate) && !TextUtils.isEmpty(color)){
                    if(plate.length() != OpenCardHelper2.getPlateType(
                            OpenCardInfo.Color.getOrdinalByDisplayText(color))){
                        return;
                    }
                    // 车牌输入完整后收起键盘
                    plateKeyboard.setKeyBoardViewAnimation(false);

                }

            }
        });
        colorView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showPlateColorDialog();
            }
        });
        nextButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                onNextClicked();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A visible custom keyboard takes the first back press, so the page closes only on a later
        // press.
        if(plateKeyboard.getVisibility() == View.VISIBLE){
            plateKeyboard.setVisibility(View.GONE);
        }else{
            this.finish();
        }
    }

    @Override public void finish() {
        super.finish();
        // Cleared after finishing, so code that reads plateKeyboard afterwards must expect null.
        if(plateKeyboard != null){
            plateKeyboard = null;
        }
    }

    private void fillVehicleInfo() {
        // The plate is set only when vanNumber is non-empty, but the color is always taken from
        // vanPlateColor.
        if (showType == 1 && carBean != null) {
            if (!TextUtils.isEmpty(carBean.vanNumber)) {
                plateView.setRightEditInfo(carBean.vanNumber);
            }
            colorView.setRightTextInfo(OpenCardInfo.Color.getDisplayText(carBean.vanPlateColor));
        } else if (showType == 0) {
            colorView.setRightTextInfo(OpenCardInfo.Color.Yellow.displayText);
        }

    }
    private void updateAgreementVisibility(TextView agreementView) {
        // The cached network number wins, and EtcUtils is asked only when the cache is empty.
        String netNo = CacheStore.getString("chooseNetNumber");
        if (TextUtils.isEmpty(netNo)) {
            netNo = EtcUtils.getChooseNetNumber();
        }

        // Only the GUANG_DONG channel's network number shows the agreement line; every other value
        // hides it.
        if (CardHandleClient.EtcChannel.GUANG_DONG.getNetNo().equals(netNo)) {
            agreementView.setVisibility(View.VISIBLE);
            applyAgreementLink(agreementView,
                    this.getString(R.string.tips_enterprise_yue_agreement),
                    this.getString(R.string.yue_agreement_name),
                    EtcUtils.getConfig("etc_yue_open_agreement"));
        } else {
            agreementView.setVisibility(View.GONE);
        }
    }

    private void applyAgreementLink(TextView agreementView, String tips, String keyword, final String link) {
        try {
            // If keyword is not found in tips, from is -1 and setSpan throws; the catch logs the
            // error and the view keeps its previous text.
            SpannableString spannableString = new SpannableString(tips);
            int from = tips.indexOf(keyword);
            int to = from + keyword.length();
            ClickableSpan underlineSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // When the configured link is empty, tapping the keyword does nothing.
                    if(!TextUtils.isEmpty(link)) {
                        EtcRouter.openUrl(link);
                    }

                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // The clickable keyword is drawn without an underline; its color comes from
                    // the ForegroundColorSpan.
                    ds.setUnderlineText(false);
                }
            };

            spannableString.setSpan(underlineSpan, from, to,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_AC1))
                    , from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (agreementView != null) {
                agreementView.setText(spannableString);
                agreementView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private List<String> getPlateColors() {
        List<String> dataList = new ArrayList<>();
        for (OpenCardInfo.Color color : OpenCardInfo.Color.values()){
            // Keeps only colors that have display text and a colorInt of 0 or 1, in enum order.
            if (!TextUtils.isEmpty(color.displayText) && (color.colorInt == 0 || color.colorInt == 1)){
                dataList.add(color.displayText);
            }
        }
        return dataList;
    }
    private void showPlateColorDialog() {

        plateKeyboard.setVisibility(View.GONE);
        final AlertDialogBuilder dialog = new AlertDialogBuilder(activity);
        dialog.setTitle(getString(R.string.please_choose_plate_color))
                .setItems(getPlateColors())
                .setCancelable(false)
                .setSelection(AlertDialogBuilder.TYPE_LIST)
                .setOnItemClickListener(new ListItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // The list is rebuilt with the same filter and order, so position matches
                        // the row shown in the dialog.
                        String color = getPlateColors().get(position);
                        colorView.setRightTextInfo(color);
                        int colorInt = OpenCardInfo.Color.getOrdinalByDisplayText(color);

                        // A new length filter does not shorten text that is already typed; the
                        // fixed 7-character check on submit is what rejects a mismatched plate.
                        applyTheme(OpenCardHelper2.getPlateType(colorInt) );

                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    private void onNextClicked() {
        // The repeat-submit check comes first, so a blocked attempt shows only this toast and no
        // validation message.
        if(retryLimitEnabled && EtcUtils.isRepeatSubmit10s()){
            ToastManager.getInstance().show(R.string.retry_10_min_later);
            return;
        }
        if (TextUtils.isEmpty(plateEdit.getText().toString())) {
            ToastManager.getInstance().show(R.string.please_input_plate_number);
            return;
        }

        // Submission requires exactly 7 characters, whatever limit the color set during input.
        if (!TextUtils.isEmpty(plateEdit.getText().toString())
                && plateEdit.getText().toString().length() != 7) {
            ToastManager.getInstance().show(R.string.vehicle_plate_number_error);
            return;
        }

        if (TextUtils.isEmpty(colorView.getRightTextInfo())) {
            ToastManager.getInstance().show(R.string.please_choose_plate_color);
            return;
        }

        // Declared final so the success callback can forward the same color ordinal that was
        // checked.
        final int plateColor = OpenCardInfo.Color.getOrdinalByDisplayText(colorView.getRightTextInfo());
        String plateNumber = plateEdit.getText().toString();

        EnterpriseDebitHelper.checkCarPlateNumber(activity, plateNumber, plateColor, new TaskCallback<Void>() {
            @Override
            public void onStatus(TaskResult.Status status) {
            }

            @Override
            public void onResult(Void result) {
                plateKeyboard.setVisibility(View.GONE);
                // carBean is forwarded as received and can be null when no car was passed in.
                EnterpriseDebitHelper.startEnterpriseUploadPic(activity, companyInfo, enterprise, carBean, plateColor, showType);
            }

            @Override
            public void onError(ErrorCode errorCode) {
            }
        });
    }


    // 按车牌类型限制车牌输入长度
    private void applyTheme(int colorInt) {
        // setFilters replaces any earlier filters, and the keyboard's maximum length is updated to
        // the same value so the two stay in step.
        if(plateEdit != null){
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(colorInt);
            plateEdit.setFilters(filters);
            plateKeyboard.setPlateNumEditText(plateEdit);
            plateKeyboard.setMaxLength(colorInt);

        }
    }


}
