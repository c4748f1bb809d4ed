/*
 * Success screen shown after a qualification is added. initHeader reads the enterprise and company
 * extras, and bindViews finds the two buttons. The return button and the header's left button both
 * take backToOverall, which finishes the enterprise debit activities with true and opens the
 * overall page. The continue button asks listeners to refresh the car list, finishes the debit
 * activities with false, and reopens the debit type page for another car.
 */
package com.solnorix.etc.open;

import android.view.View;
import android.widget.Button;

import com.solnorix.admin.commons.listener.OnSingleClickListener;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.event.EventBus;
import com.solnorix.etc.model.entities.CompanyCarBean;
import com.solnorix.etc.model.entities.CompanyInfoBean;
import com.solnorix.etc.model.entities.SearchEnterpriseBean;
import com.solnorix.phantom.plugin.etcmanager.R;

/**
 * 资质添加成功页面
 */
public class EnterpriseDebitAddInfoSuccessActivity extends BaseActivity {
    Button returnButton;
    Button continueButton;
    private SearchEnterpriseBean enterprise;
    private CompanyInfoBean companyInfo;
    private int showType;
    private CompanyCarBean carBean;
    @Override
    protected int getTitleRes() {
        return R.string.update_success_title;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_enterprise_debit_add_info_success;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        returnButton = (Button) findViewById(R.id.btn_return_debit_list);
        continueButton = (Button) findViewById(R.id.btn_debit_open_continue);

    }

    @Override
    protected void initHeader() {
        if (getIntent() != null) {
            // Defaults to 0 when the caller did not supply a show type.
            showType = getIntent().getIntExtra("enterprise_show_type", 0);
            carBean = (CompanyCarBean) getIntent().getSerializableExtra("enterprise_car_bean");
            companyInfo = (CompanyInfoBean)getIntent().getSerializableExtra("enterprise_bean");
            enterprise = (SearchEnterpriseBean) getIntent().getSerializableExtra("search_enterprise_bean");
        }
    }


    @Override
    protected void bindListeners() {
        super.bindListeners();
        returnButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                backToOverall();
            }
        });
        continueButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                continueAddCar();
            }
        });
    }
    /**
     * The header back button takes the same path as the return button, so it does more than close
     * this page.
     */
    @Override
    public void onLeftBtnClick(View view) {
        backToOverall();
    }

    private void backToOverall() {
        EnterpriseDebitHelper.finishEnterpriseDebitActivities(true);
        EnterpriseDebitHelper.startEnterpriseDebitOverall(activity, enterprise);
    }

    private void continueAddCar() {
        // Dispatched with a null payload, so listeners get only the event name.
        EventBus.getInstance().dispatch("notify_refresh_enterprise_car_list", null);
        EnterpriseDebitHelper.finishEnterpriseDebitActivities(false);
        // Passes no car bean and show type 0, so the type page is started without a vehicle.
        EnterpriseDebitHelper.startEnterpriseDebitType(activity , companyInfo, enterprise, null, 0);

    }

}
