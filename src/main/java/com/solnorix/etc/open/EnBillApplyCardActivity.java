/*
 * Shows the entry screen for a company card application and decides which entry rows to offer from
 * the company's record. The enterprise passed in the intent is read in bindViews. Each onResume
 * then fetches company info by the enterprise admin's id, stores it here and in OpenCardSession,
 * fills the three text views and sets row visibility from its status. For status 0, 1 or 2 a
 * second request lists applicants by company id, and the car row is shown only when that list
 * comes back non-empty. The row clicks open the next screens, passing along the enterprise and the
 * collected applicants.
 */
package com.solnorix.etc.open;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.GetCompanyInfoTask;
import com.solnorix.etc.http.task.ListCreditApplicantTask;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.model.OpenCardSession;
import com.solnorix.etc.model.entities.CompanyInfoBean;
import com.solnorix.etc.model.entities.EtcBillAddApplicantBean;
import com.solnorix.etc.model.entities.SearchEnterpriseBean;
import com.solnorix.phantom.plugin.etcmanager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 对公信用卡申请入口
 */
public class EnBillApplyCardActivity extends BaseActivity {
    /**
     * These three views are filled through formatted string resources each time company info loads
     * with a non-null result; until then they keep the layout's text.
     */
    TextView companyNameView;
    TextView companyMasterView;
    TextView companyPhoneView;

    private SearchEnterpriseBean enterprise;
    private RelativeLayout inputCompanyInfoLayout;
    private LinearLayout addPersonInfoLayout;
    private LinearLayout addCarInfoLayout;

    /**
     * The same list object is passed to the car list screen as "applicant_list". It is cleared and
     * refilled on each non-empty result, and an empty result leaves its old contents in place.
     */
    private ArrayList<EtcBillAddApplicantBean> applicants;

    /**
     * Stays null until a company-info fetch succeeds with data. Both the company-info click and
     * the companyId request parameter depend on it.
     */
    private CompanyInfoBean companyInfo = null;

    @Override
    protected int getTitleRes() {
        return R.string.apply_bill_card;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_enterprise_apply_bill_card;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        applicants = new ArrayList<EtcBillAddApplicantBean>();
        // This may be null. loadCompanyInfo then sends no request, and both entry layouts stay
        // hidden.
        enterprise = (SearchEnterpriseBean) getIntent().getSerializableExtra("enterprise");
        companyNameView = (TextView) findViewById(R.id.tv_company_name);
        companyMasterView = (TextView) findViewById(R.id.tv_company_master);
        companyPhoneView = (TextView) findViewById(R.id.tv_company_master_phone);
        inputCompanyInfoLayout = (RelativeLayout) findViewById(R.id.rl_input_company_info);
        inputCompanyInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the company info has loaded do nothing.
                if(companyInfo != null) {
                    Intent intent = new Intent(EnBillApplyCardActivity.this,AddEnterPriseInfoActivity.class);
                    intent.putExtra("enterprise_info", companyInfo);
                    intent.putExtra("enterprise", enterprise);
                    startActivity(intent);
                }
            }
        });
        addPersonInfoLayout = (LinearLayout) findViewById(R.id.ll_add_person_info);
        addPersonInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenCardHelper.trackEtcData("etc_hcb_charge_card_lrsqr");
                OpenCardSession.resetApplicantBill();
                Intent intent = new Intent(EnBillApplyCardActivity.this,EnBillApplicantListActivity.class);
                intent.putExtra("enterprise", enterprise);
                startActivity(intent);
            }
        });
        // Starts hidden. The status branches in loadCompanyInfo show it for status 0, 1 or 2.
        addPersonInfoLayout.setVisibility(View.GONE);
        addCarInfoLayout = (LinearLayout) findViewById(R.id.ll_add_car_info);
        addCarInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenCardSession.resetBills();
                Intent intent = new Intent(EnBillApplyCardActivity.this,EnBillCarListActivity.class);
                intent.putExtra("enterprise", enterprise);
                intent.putExtra("applicant_list", applicants);
                startActivity(intent);
            }
        });
        // Starts hidden. loadApplicants shows it only after a non-empty applicant list arrives.
        addCarInfoLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches again on every resume, so coming back from a child screen reloads the company
        // status and, through it, the applicants.
        loadCompanyInfo();
    }

    /**
     * Asks for applicants by companyInfo.id, or with no companyId parameter when companyInfo is
     * null. For example, a result of 3 applicants replaces the list and shows the car row. A later
     * empty or null result hides the row but keeps those 3 entries in the list.
     */
    private void loadApplicants(final boolean showProgress) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        if(companyInfo != null) {
            params.put("companyId", companyInfo.id);
        }
        new ListCreditApplicantTask(this){
            @Override
            protected void onSuccess2(List<EtcBillAddApplicantBean> data) {
                super.onSuccess2(data);
                if(data != null && data.size() > 0) {
                    applicants.clear();
                    applicants.addAll(data);
                    addCarInfoLayout.setVisibility(View.VISIBLE);
                } else {
                    addCarInfoLayout.setVisibility(View.GONE);
                }
            }

            @Override
            protected boolean shouldShowProgress() {
                return showProgress;
            }

            @Override
            protected void onError2(ErrorCode errorCode) {
                super.onError2(errorCode);
            }

            @Override
            protected void onFinished() {
                super.onFinished();
            }
        }.executeAsync(new RequestParams(params));
    }

    private void loadCompanyInfo() {
        // Nothing is requested without both the enterprise and its admin, and the views keep
        // whatever state they already have.
        if(enterprise != null && enterprise.admin != null) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("companyUid", enterprise.admin.id);
            new GetCompanyInfoTask(this){
                @Override
                protected void onSuccess2(CompanyInfoBean data) {
                    super.onSuccess2(data);
                    companyInfo = data;
                    // The result is shared through OpenCardSession. A null result clears both this
                    // field and the session value, and leaves the views unchanged.
                    OpenCardSession.companyInfo = data;
                    if(companyInfo != null) {
                        companyNameView.setText( getString(R.string.bill_company_name, companyInfo.companyName) );
                        companyMasterView.setText( getString(R.string.bill_company_master, companyInfo.companyMaster) );
                        companyPhoneView.setText( getString(R.string.bill_company_phone, companyInfo.companyPhone) );
                        // Statuses 0 and 1 hide the company-info row, show the person row and load
                        // applicants. Status 2 shows both rows and loads applicants. Status -1
                        // shows only the company-info row and loads no applicants. Any other value
                        // changes no visibility.
                        if(companyInfo.status == 0) {
                            inputCompanyInfoLayout.setVisibility(View.GONE);
                            addPersonInfoLayout.setVisibility(View.VISIBLE);
                            loadApplicants(true);
                        } else if(companyInfo.status == 1) {
                            inputCompanyInfoLayout.setVisibility(View.GONE);
                            addPersonInfoLayout.setVisibility(View.VISIBLE);
                            loadApplicants(true);
                        } else if(companyInfo.status == 2) {
                            inputCompanyInfoLayout.setVisibility(View.VISIBLE);
                            addPersonInfoLayout.setVisibility(View.VISIBLE);
                            loadApplicants(true);
                        } else if(companyInfo.status == -1) {
                            inputCompanyInfoLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                protected void onFailure2(TaskResult.Status status) {
                    // The failure is only passed to the base task, so the screen keeps its
                    // previous content.
                    super.onFailure2(status);
                }
            }.executeAsync(new RequestParams(params));
        }
    }

    @Override
    public String getPageName() {
        return getString(R.string.charge_card_Add_applicant_page);
    }

    @Override
    public String getPageId() {
        return getString(R.string.pv_business_module);
    }
}
