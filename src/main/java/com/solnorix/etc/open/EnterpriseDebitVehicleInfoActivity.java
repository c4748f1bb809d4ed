/*
 * Collects an enterprise vehicle's details, checks them and submits them before moving to the
 * success step. initHeader reads the car bean, show type and enterprise beans from the launching
 * intent, and closes the page with a toast when no car bean is present. bindViews wires the form,
 * decides editability from showType and prefills it from the bean. A confirm tap runs
 * validateInputs; only when every check passes does fillCarBean write the form back into the same
 * carBean. That bean is then sent through EnterpriseDebitHelper.submitCarInfo, and a successful
 * result opens the success screen with all beans passed along.
 */
package com.solnorix.etc.open;

import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.storage.cache.CacheStore;
import com.solnorix.admin.commons.listener.OnSingleClickListener;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.event.TaskCallback;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.model.entities.CompanyCarBean;
import com.solnorix.etc.model.entities.CompanyInfoBean;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.model.entities.SearchEnterpriseBean;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etc.widget.CommonShowView;
import com.solnorix.etc.widget.StepHorizontalView;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.utils.validator.MobileValidator;
import com.solnorix.ui.toast.ToastManager;

public class EnterpriseDebitVehicleInfoActivity extends BaseActivity{

    StepHorizontalView stepView;
    CommonShowView holdCardOwnerView;
    CommonShowView phoneView;
    CommonShowView approvedLoadPeopleView;
    CommonShowView totalMassView;
    CommonShowView maintenanceMassView;
    CommonShowView approvedLoadMassView;
    CommonShowView tractionTotalMassView;
    CommonShowView axleView;
    CommonShowView wheelsView;
    CommonShowView lengthView;
    CommonShowView widthView;
    CommonShowView heightView;
    Button confirmButton;

    private CompanyCarBean carBean;

    /**
     * Read from the "enterprise_show_type" extra, defaulting to 0. Values 0 and 1 make the form
     * editable, and only 1 prefills it from carBean.
     */
    private int showType;
    private SearchEnterpriseBean searchEnterpriseBean;
    private CompanyInfoBean companyInfoBean;
    /**
     * Upper bound for the approved load used by checkLoad. The 100000 here is replaced in
     * bindViews by the "etc_max_load_param" config value, which also defaults to "100000".
     */
    private int maxLoad = 100000;

    @Override
    protected int getTitleRes() {
        return R.string.title_input_vehicle_detail;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_enterprise_debit_vehicle_info;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        stepView = (StepHorizontalView) findViewById(R.id.step_view_vehicle_info);
        holdCardOwnerView = (CommonShowView) findViewById(R.id.view_hold_card_owner);
        phoneView = (CommonShowView) findViewById(R.id.view_vehicle_phone_number);
        approvedLoadPeopleView = (CommonShowView) findViewById(R.id.view_vehicle_approved_load_people);
        totalMassView = (CommonShowView) findViewById(R.id.view_vehicle_total_mass);
        maintenanceMassView = (CommonShowView) findViewById(R.id.view_vehicle_maintenance_mass);
        approvedLoadMassView = (CommonShowView) findViewById(R.id.view_vehicle_approved_load_mass);
        tractionTotalMassView = (CommonShowView) findViewById(R.id.view_vehicle_traction_total_mass);
        axleView = (CommonShowView) findViewById(R.id.view_vehicle_axle);
        wheelsView = (CommonShowView) findViewById(R.id.view_vehicle_wheels);
        lengthView = (CommonShowView) findViewById(R.id.view_vehicle_length);
        widthView = (CommonShowView) findViewById(R.id.view_vehicle_width);
        heightView = (CommonShowView) findViewById(R.id.view_vehicle_height);
        confirmButton = (Button) findViewById(R.id.btn_vehicle_confirm);
        // Marks this page as the step at index 2 of the step indicator.
        stepView.setSelectedByInt(2);
        maxLoad = Integer.parseInt(EtcUtils.getConfigWithDefault("etc_max_load_param", "100000"));

        setupInputTypes();

        // carBean comes from the intent read in initHeader. The company name goes into the owner
        // field first; for show type 1, fillViews may then overwrite it with a non-empty
        // carMaster.
        if (carBean != null) {
            holdCardOwnerView.setRightEditInfo(carBean.companyName);
        }
        fillViews(carBean);
    }

    @Override
    protected void initHeader() {
        if (getIntent() != null) {
            showType = getIntent().getIntExtra("enterprise_show_type", 0);
            carBean = (CompanyCarBean) getIntent().getSerializableExtra("enterprise_car_bean");
            searchEnterpriseBean = (SearchEnterpriseBean) getIntent()
                    .getSerializableExtra("search_enterprise_bean");
            companyInfoBean = (CompanyInfoBean) getIntent().getSerializableExtra("enterprise_bean");

            // Without a car bean there is nothing to edit or submit, so the page closes right
            // after the toast.
            if (carBean == null) {
                ToastManager.getInstance().showRes(R.string.info_lost);
                finish();
            }
        }
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        confirmButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                submitVehicleInfo();
            }
        });
    }

    private void submitVehicleInfo() {
        // The checks stop at the first failure, so one toast at most is shown per tap and nothing
        // is submitted until every field passes.
        boolean flag = validateInputs();
        if (flag) {
            // Writes the form into the bean from the intent, so the success screen receives the
            // same submitted values.
            carBean = fillCarBean(carBean);
            // The boolean passed is simply whether showType is 1.
            EnterpriseDebitHelper.submitCarInfo(activity, carBean, showType == 1, new TaskCallback<String>
                    () {
                @Override
                public void onResult(String s) {
                    EnterpriseDebitHelper.startEnterpriseAddInfoSuccess(activity,
                            searchEnterpriseBean, companyInfoBean, carBean, showType);
                }

                // Errors and status updates are not acted on here, so the user stays on the form
                // with their input intact.
                @Override
                public void onError(ErrorCode errorCode) {
                }

                @Override
                public void onStatus(TaskResult.Status status) {
                }
            });
        }
    }

    // Only show types 0 and 1 allow editing the vehicle fields
    private void setupInputTypes() {
        if (showType == 0 || showType == 1) {
            holdCardOwnerView.setRightEditInputType(InputType.TYPE_CLASS_TEXT | InputType
                    .TYPE_TEXT_VARIATION_PHONETIC);
            phoneView.setRightEditInputType(InputType.TYPE_CLASS_PHONE);
            approvedLoadPeopleView.setRightEditInputType(InputType.TYPE_CLASS_NUMBER);
            totalMassView.setRightEditInputType(InputType.TYPE_CLASS_NUMBER);
            maintenanceMassView.setRightEditInputType(InputType.TYPE_CLASS_NUMBER);
            approvedLoadMassView.setRightEditInputType(InputType.TYPE_CLASS_NUMBER);
            tractionTotalMassView.setRightEditInputType(InputType.TYPE_CLASS_NUMBER);
            axleView.setRightEditInputType(InputType.TYPE_CLASS_NUMBER);
            wheelsView.setRightEditInputType(InputType.TYPE_CLASS_NUMBER);
            lengthView.setRightEditInputType(InputType.TYPE_CLASS_NUMBER);
            widthView.setRightEditInputType(InputType.TYPE_CLASS_NUMBER);
            heightView.setRightEditInputType(InputType.TYPE_CLASS_NUMBER);

            setEditable(true);
        } else {
            setEditable(false);
        }
    }

    /**
     * Applies the same flag to every one of the twelve input views.
     */
    private void setEditable(boolean editable) {
        holdCardOwnerView.setEditAble(editable);
        phoneView.setEditAble(editable);
        approvedLoadPeopleView.setEditAble(editable);
        totalMassView.setEditAble(editable);
        maintenanceMassView.setEditAble(editable);
        approvedLoadMassView.setEditAble(editable);
        tractionTotalMassView.setEditAble(editable);
        axleView.setEditAble(editable);
        wheelsView.setEditAble(editable);
        lengthView.setEditAble(editable);
        widthView.setEditAble(editable);
        heightView.setEditAble(editable);
    }

    // Stops at the first failing field so only one hint is shown
    private boolean validateInputs() {
        // Phone emptiness is checked before checkPhone, and the approved load must be non-empty
        // before checkLoad parses it. Because of this, fillCarBean's Long.parseLong only ever sees
        // a value checkLoad already accepted.
        return checkNotEmpty(holdCardOwnerView.getRightEditInfo(),
                R.string.label_hold_card_owner)
                && checkNotEmpty(phoneView.getRightEditInfo(),
                R.string.mobile_number)
                && checkPhone(phoneView.getRightEditInfo())
                && checkNotEmpty(approvedLoadPeopleView.getRightEditInfo(),
                R.string.label_approved_load_people)
                && checkNotEmpty(totalMassView.getRightEditInfo(),
                R.string.total_value)
                && checkNotEmpty(maintenanceMassView.getRightEditInfo(),
                R.string.servicing_value)
                && checkNotEmpty(approvedLoadMassView.getRightEditInfo(),
                R.string.label_approved_load_mass)
                && checkLoad(approvedLoadMassView.getRightEditInfo())
                && checkNotEmpty(tractionTotalMassView.getRightEditInfo(),
                R.string.label_traction_total_mass)
                && checkNotEmpty(axleView.getRightEditInfo(),
                R.string.axle_value)
                && checkNotEmpty(wheelsView.getRightEditInfo(),
                R.string.wheels_value)
                && checkNotEmpty(lengthView.getRightEditInfo(),
                R.string.car_length)
                && checkNotEmpty(widthView.getRightEditInfo(),
                R.string.car_width)
                && checkNotEmpty(heightView.getRightEditInfo(),
                R.string.car_height);
    }

    /**
     * Accepts whole numbers up to and including maxLoad. With maxLoad 100000, "100000" passes.
     * "120000" fails, and so does "12a", which throws NumberFormatException. Both failures show
     * the load error text followed by the rejected input.
     */
    private boolean checkLoad(String loadStr) {
        try {
            if (Long.parseLong(loadStr) <= maxLoad) {
                return true;
            }
        } catch (NumberFormatException e) {
            // handled below with the same hint
        }
        ToastManager.getInstance().show(getString(R.string.load_info_error_max) + loadStr);
        return false;
    }

    /**
     * Builds a prompt by joining the generic "please input" text with a field label, so each empty
     * field gets its own hint.
     */
    private String applyTheme(int id) {
        return getString(R.string.hint_please_input) + getString(id);
    }

    /**
     * Empty means null or length zero, so whitespace-only text still passes this check.
     */
    private boolean checkNotEmpty(String numStr, int id) {
        if (TextUtils.isEmpty(numStr)) {
            ToastManager.getInstance().show(applyTheme(id));
            return false;
        }
        return true;
    }

    private boolean checkPhone(String mobile) {

        // fillCarBean stores the phone in the same half-width form.
        mobile = EtcUtils.toHalfWidth(mobile);
        // An empty number is accepted here because checkNotEmpty has already rejected it earlier
        // in validateInputs.
        if (!TextUtils.isEmpty(mobile) && !MobileValidator.isValidMobile
                (mobile)) {
            ToastManager.getInstance().show(applyTheme(R.string.err_invalid_phone));
            return false;
        }
        return true;
    }

    /**
     * A null bean is returned as null. Empty views leave the matching bean field unchanged, though
     * validation makes every field non-empty before this is called.
     */
    private CompanyCarBean fillCarBean(CompanyCarBean bean) {
        if (bean == null) {
            return null;
        }

        // The network number is looked up once and cached in CacheStore under "chooseNetNumber".
        // Later calls reuse the cached value, and cardType keeps its old value if both sources are
        // empty.
        String chooseNetNumber = CacheStore.get("chooseNetNumber");
        if (TextUtils.isEmpty(chooseNetNumber)) {
            chooseNetNumber = EtcUtils.getChooseNetNumber();
            CacheStore.put("chooseNetNumber", chooseNetNumber);
        }
        if (!TextUtils.isEmpty(chooseNetNumber)) {
            bean.cardType = chooseNetNumber;
        }
        if (!TextUtils.isEmpty(holdCardOwnerView.getRightEditInfo())) {
            bean.carMaster = holdCardOwnerView.getRightEditInfo();
        }
        if (!TextUtils.isEmpty(phoneView.getRightEditInfo())) {
            // Stored in half-width form, matching the form checkPhone validated.
            bean.phone = EtcUtils.toHalfWidth(phoneView.getRightEditInfo());
        }
        if (!TextUtils.isEmpty(approvedLoadPeopleView.getRightEditInfo())) {
            bean.vehicleSeats = approvedLoadPeopleView.getRightEditInfo();
        }
        if (!TextUtils.isEmpty(totalMassView.getRightEditInfo())) {
            bean.vehicleTotalMass = totalMassView.getRightEditInfo();
        }
        if (!TextUtils.isEmpty(maintenanceMassView.getRightEditInfo())) {
            bean.vehicleMaintenanceMass = maintenanceMassView.getRightEditInfo();
        }
        if (!TextUtils.isEmpty(approvedLoadMassView.getRightEditInfo())) {
            // Safe to parse because checkLoad already accepted this exact text.
            bean.load = Long.parseLong(approvedLoadMassView.getRightEditInfo());
        }
        if (!TextUtils.isEmpty(tractionTotalMassView.getRightEditInfo())) {
            bean.permittedTowWeight = tractionTotalMassView.getRightEditInfo();
        }
        if (!TextUtils.isEmpty(axleView.getRightEditInfo())) {
            bean.axleNum = axleView.getRightEditInfo();
        }
        if (!TextUtils.isEmpty(wheelsView.getRightEditInfo())) {
            bean.wheelNum = wheelsView.getRightEditInfo();
        }
        if (!TextUtils.isEmpty(lengthView.getRightEditInfo())) {
            bean.vehicleLength = lengthView.getRightEditInfo();
        }
        if (!TextUtils.isEmpty(widthView.getRightEditInfo())) {
            bean.vehicleWidth = widthView.getRightEditInfo();
        }
        if (!TextUtils.isEmpty(heightView.getRightEditInfo())) {
            bean.vehicleHeight = heightView.getRightEditInfo();
        }
        // The motor type is always set from the Truck enum position plus one, whatever the form
        // holds.
        bean.motorType = OpenCardInfo.MotorType.Truck.ordinal() + 1;
        return bean;
    }

    /**
     * Prefills only for show type 1. For show type 0 the form starts blank apart from the owner
     * name set in bindViews.
     */
    private void fillViews(CompanyCarBean bean) {
        if (showType == 1 && bean != null) {
            setViewText(bean.carMaster, holdCardOwnerView);
            setViewText(bean.phone, phoneView);
            setViewText(bean.vehicleSeats, approvedLoadPeopleView);
            setViewText(bean.vehicleTotalMass, totalMassView);
            setViewText(bean.vehicleMaintenanceMass, maintenanceMassView);
            // The load is numeric on the bean, so it is turned into text first; a load of 0 shows
            // as "0".
            setViewText(String.valueOf(bean.load), approvedLoadMassView);
            setViewText(bean.permittedTowWeight, tractionTotalMassView);
            setViewText(bean.axleNum, axleView);
            setViewText(bean.wheelNum, wheelsView);
            setViewText(bean.vehicleLength, lengthView);
            setViewText(bean.vehicleWidth, widthView);
            setViewText(bean.vehicleHeight, heightView);
        }
    }

    /**
     * Empty values are skipped, so whatever the view already holds is not cleared.
     */
    private void setViewText(String info, CommonShowView view) {
        if (!TextUtils.isEmpty(info)) {
            view.setRightEditInfo(info);
        }
    }
}
