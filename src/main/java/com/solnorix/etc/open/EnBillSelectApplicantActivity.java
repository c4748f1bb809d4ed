/*
 * Lets the user pick one applicant from the list passed in under "applicant_list" and returns that
 * applicant to the calling screen under "applicant_info" with RESULT_OK. If the list is missing or
 * empty, it shows a toast and closes. bindViews and bindListeners use the list view that initData
 * looks up, so they need initData to run first.
 */
package com.solnorix.etc.open;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.model.entities.EtcBillAddApplicantBean;
import com.solnorix.phantom.plugin.etcmanager.R;

import java.util.List;

/**
 * 选择申请人列表界面
 */
public class EnBillSelectApplicantActivity extends BaseActivity {

    ListView    applicantListView;

    private List<EtcBillAddApplicantBean> applicants;

    private SelectApplicantAdapter applicantAdapter;

    @Override
    protected int getTitleRes() {
        return R.string.bill_select_applicant;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_enterprise_bill_select_applicant;
    }

    @Override
    protected void initData() {
        super.initData();
        applicantListView = (ListView) findViewById(R.id.lv_applicant);
    }

    @Override
    protected void bindViews() {
        super.bindViews();

        // Unchecked cast: the caller must put a serializable List of EtcBillAddApplicantBean under
        // this key.
        applicants = (List<EtcBillAddApplicantBean>) getIntent().getSerializableExtra(
                "applicant_list");

        // In this branch the adapter stays null, and the item-click guard checks for that.
        if (applicants == null || applicants.size() < 1) {
            Toast.makeText(EnBillSelectApplicantActivity.this, "申请人列表为空", Toast.LENGTH_SHORT)
                    .show();
            finish();
        } else {
            applicantAdapter = new SelectApplicantAdapter(activity, applicants);
            applicantListView.setAdapter(applicantAdapter);
        }
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        applicantListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (applicantAdapter != null) {
                    selectApplicant(position);
                }
            }
        });
    }

    private void selectApplicant(int position) {

        // This bound check also covers a position reported for an item that is not in the list.
        if (applicants == null || position >= applicants.size()) {
            return;
        }

        Intent intent = new Intent();
        // The whole selected bean is returned, and the caller reads it back from "applicant_info".
        intent.putExtra("applicant_info", applicants.get(position));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
