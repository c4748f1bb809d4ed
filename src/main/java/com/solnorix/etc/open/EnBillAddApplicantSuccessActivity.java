/*
 * Confirmation screen shown after an applicant is added. On create it calls
 * OpenCardSession.finishAllActivities, which EnBillAddApplicantActivity registers itself with, and
 * both of its buttons only close this screen.
 */
package com.solnorix.etc.open;

import android.os.Bundle;
import android.view.View;

import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.model.OpenCardSession;
import com.solnorix.phantom.plugin.etcmanager.R;

public class EnBillAddApplicantSuccessActivity extends BaseActivity {

    @Override
    protected int getTitleRes() {
        return R.string.update_success_title;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_bill_add_applicant_success;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before this screen registers with the session, so it does not target itself.
        OpenCardSession.finishAllActivities();
    }

    @Override
    protected void bindViews() {
        super.bindViews();
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The add-car link does the same as the OK button and just finishes this screen.
        findViewById(R.id.tv_add_car).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
