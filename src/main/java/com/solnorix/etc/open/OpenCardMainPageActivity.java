/*
 * Entry page for opening an ETC card, offering a personal path and an enterprise path. On creation
 * it registers a location callback, adds itself to the EtcUtils activity list and clears open-card
 * data held by OpenCardModel, so each path starts from an empty state. The personal entry hands
 * control to OpenCardModel to choose a net number, while the enterprise entry starts
 * EnterpriseSearchActivity.
 */
package com.solnorix.etc.open;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.solnorix.admin.commons.listener.OnSingleClickListener;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.model.OpenCardModel;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etc.utils.LocationHelper;
import com.solnorix.phantom.plugin.etcmanager.R;

/**
 * 开卡主页面
 */
public class OpenCardMainPageActivity extends BaseActivity {

    //个人开卡
    private RelativeLayout personCardLayout;
    //企业开卡
    private RelativeLayout enterpriseCardLayout;
    private RelativeLayout predictionLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocationHelper.registerLocationCallback();
        EtcUtils.addActivity(this);
        com.b.a.b.a("CardNumber", null);
        com.b.a.b.c("CardNumber");

        com.b.a.b.a("UserCard", null);
        com.b.a.b.c("UserCard");

        // Clears open-card info held by the shared OpenCardModel instance, so a new flow does not
        // reuse data from a previous one.
        OpenCardModel.getInstance(OpenCardModel.class).clearOpenCardInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addActivity in onCreate.
        EtcUtils.removeActivity(this);
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        titleBar.setLeftBtnText("");
        personCardLayout = (RelativeLayout) findViewById(R.id.rl_person_open_card);
        enterpriseCardLayout = (RelativeLayout) findViewById(R.id.rl_enterprise_customer_open_card);
        predictionLayout = (RelativeLayout)findViewById(R.id.rl_prediction);
        // The prediction entry is looked up but hidden here, so only the two open-card entries are
        // reachable from this page.
        predictionLayout.setVisibility(View.GONE);

    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        personCardLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The personal flow continues inside OpenCardModel, which receives this activity
                // to start from.
                OpenCardModel.getInstance(OpenCardModel.class).selectNetNumber(activity);
            }
        });


        enterpriseCardLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent(activity, EnterpriseSearchActivity.class);
                activity.startActivity(intent);
            }
        });

    }

    @Override
    protected int getPageTitle() {
        return R.string.open_cards;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_open_card;
    }

    @Override
    public String getPageName() {
        return getString(R.string.pv_open_card_main_page);
    }

    @Override
    public String getPageId(){
        return getString(R.string.pv_business_module);
    }
}
