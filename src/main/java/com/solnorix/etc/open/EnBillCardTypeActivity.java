/*
 * Offers two product choices for an enterprise card application. Either choice records its card
 * type, "1" or "2", both in OpenCardSession.selectedValue and through
 * OpenCardHelper.saveBillCardType. It then forwards the enterprise passed in by the caller to
 * EnBillApplyCardActivity and closes this screen.
 */
package com.solnorix.etc.open;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.model.OpenCardSession;
import com.solnorix.etc.model.entities.SearchEnterpriseBean;
import com.solnorix.phantom.plugin.etcmanager.R;

public class EnBillCardTypeActivity extends BaseActivity {

    private SearchEnterpriseBean enterpriseBean;

    @Override protected int getTitleRes() {
        return R.string.open_bill_select_product;
    }

    @Override protected int getLayoutRes() {
        return R.layout.activity_enterprise_select_bill_card;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null if the caller sent no "enterprise" extra; it is forwarded to the next screen
        // unchanged.
        enterpriseBean = (SearchEnterpriseBean) getIntent()
                .getSerializableExtra("enterprise");
    }

    @Override protected void bindViews() {
        super.bindViews();
        findViewById(R.id.tv_jz_one)
                .setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Each option sends its own tracking event before the session is updated.
                        OpenCardHelper.trackEtcData("etc_hcb_charge_card_xzcpzj");
                        final Intent intent = new Intent(EnBillCardTypeActivity.this,
                                                         EnBillApplyCardActivity.class);
                        intent.putExtra("enterprise", enterpriseBean);
                        // The same type value is set in the session field and saved through the
                        // helper, so the two choices differ only in their event name and the value
                        // "1" or "2".
                        OpenCardSession.selectedValue = "1";
                        OpenCardHelper.saveBillCardType("1");
                        startActivity(intent);
                        // Finishing after startActivity removes the selection screen, so Back from
                        // the apply screen does not return here.
                        finish();
                    }
                });
        findViewById(R.id.tv_jz_two)
                .setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        OpenCardHelper.trackEtcData("etc_hcb_charge_card_xzcpyj");
                        final Intent intent = new Intent(EnBillCardTypeActivity.this,
                                                         EnBillApplyCardActivity.class);
                        intent.putExtra("enterprise", enterpriseBean);
                        OpenCardSession.selectedValue = "2";
                        OpenCardHelper.saveBillCardType("2");
                        startActivity(intent);
                        finish();
                    }
                });
    }

    @Override public String getPageName() {
        return getString(R.string.choose_product_page);
    }

    @Override public String getPageId() {
        return getString(R.string.pv_business_module);
    }
}
