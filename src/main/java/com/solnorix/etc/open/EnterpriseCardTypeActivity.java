/*
 * Lets the user choose how to open a card for the enterprise received under "enterprise". One
 * control enters the enterprise debit flow through EnterpriseDebitHelper. The other opens
 * EnBillCardTypeActivity and passes the same enterprise along. Both click listeners capture the
 * field that bindViews sets, so they forward whatever the intent held, including null.
 */
package com.solnorix.etc.open;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorix.admin.commons.listener.OnSingleClickListener;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.model.entities.SearchEnterpriseBean;
import com.solnorix.phantom.plugin.etcmanager.R;

/**
 * 选择开卡类型
 */
public class EnterpriseCardTypeActivity extends BaseActivity {
    private SearchEnterpriseBean enterprise;

    @Override
    protected int getTitleRes() {
        return R.string.enterprise_open_card;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_enterprise_card_type;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        enterprise = (SearchEnterpriseBean) getIntent().getSerializableExtra("enterprise");
        TextView mTvOpenBill = (TextView) findViewById(R.id.tv_open_store);
        LinearLayout mLlOpenBill = (LinearLayout) findViewById(R.id.ll_open_bill);

        mTvOpenBill.setOnClickListener(new OnSingleClickListener(){

            @Override public void onSingleClick(View v) {
                EnterpriseDebitHelper.startEnterpriseDebitOverall(activity, enterprise);
            }
        });
        mLlOpenBill.setOnClickListener(new OnSingleClickListener(){
            @Override public void onSingleClick(View v) {
                Intent intent = new Intent(activity, EnBillCardTypeActivity.class);
                intent.putExtra("enterprise", enterprise);
                startActivity(intent);
            }
        });
    }

    /**
     * Used together with getPageId to label this screen for page tracking.
     */
    @Override
    public String getPageName() {
        return getString(R.string.pv_enterprise_open_card_page);
    }

    @Override
    public String getPageId() {
        return getString(R.string.pv_business_module);
    }

}
