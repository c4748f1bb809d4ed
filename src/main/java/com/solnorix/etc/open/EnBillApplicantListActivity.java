/*
 * Shows the session company's details and its credit applicants, and opens the photo upload screen
 * to add another applicant. bindViews fills the header from OpenCardSession.companyInfo, installs
 * an empty ApplicantAdapter and starts a first load with a progress indicator; bindListeners
 * reloads on pull-down and pull-up. loadApplicants runs ListCreditApplicantTask for the company
 * id, and its callbacks update the adapter, the empty view and the refresh widgets, with
 * refreshingHeader deciding which widget to reset.
 */
package com.solnorix.etc.open;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.ListCreditApplicantTask;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.model.OpenCardSession;
import com.solnorix.etc.model.entities.EtcBillAddApplicantBean;
import com.solnorix.etc.model.entities.SearchEnterpriseBean;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.swipemenulistview.FooterRefreshListener;
import com.solnorix.swipemenulistview.HeaderRefreshListener;
import com.solnorix.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EnBillApplicantListActivity extends BaseActivity {

	private LinearLayout emptyView;
	private SwipeMenuListView listView;
	/**
	 * True after a pull-down, false after a pull-up; the first load leaves it false, so its
	 * callbacks take the footer branch.
	 */
	private boolean refreshingHeader;

	private ApplicantAdapter adapter;
	private SearchEnterpriseBean enterprise;
	/**
	 * Last successful result; the add button uses its size for the limit of three applicants.
	 */
	private List<EtcBillAddApplicantBean> applicants;

	@Override
	protected int getTitleRes() {
		return R.string.apply_bill_card;
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.activity_enterprise_bill_applican_list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void bindViews() {
		super.bindViews();
		enterprise = (SearchEnterpriseBean) getIntent().getSerializableExtra("enterprise");
		TextView companyName = (TextView) findViewById(R.id.tv_company_name);
		TextView companyMaster = (TextView) findViewById(R.id.tv_company_master);
		TextView companyMasterPhone = (TextView) findViewById(R.id.tv_company_master_phone);

		findViewById(R.id.tv_add_apply).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Allowed while nothing has loaded or fewer than 3 applicants exist, e.g. 2 opens
				// the upload screen and 3 shows the limit toast; the enterprise extra is passed on
				// and this screen closes.
				if (applicants == null || applicants.size() < 3) {
					Intent intent = new Intent(EnBillApplicantListActivity.this, EnBillPersonPicLoadActivity.class);
					intent.putExtra("enterprise", enterprise);
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(activity, R.string.bill_applicant_limit_3, Toast.LENGTH_SHORT).show();
				}
			}
		});

		emptyView = (LinearLayout) findViewById(R.id.lv_no_data);
		listView = (SwipeMenuListView) findViewById(R.id.lv_charge_record);
		if (OpenCardSession.companyInfo != null) {
			companyName.setText(getString(R.string.bill_company_name, OpenCardSession.companyInfo.companyName));
			companyMaster.setText(getString(R.string.bill_company_master, OpenCardSession.companyInfo.companyMaster));
			companyMasterPhone.setText(getString(R.string.bill_company_phone, OpenCardSession.companyInfo.companyPhone));
		}
		// Hidden until a load finishes; the callbacks show it only when the adapter is empty.
		emptyView.setVisibility(View.GONE);
		adapter = new ApplicantAdapter(activity, new ArrayList<EtcBillAddApplicantBean>());
		listView.setAdapter(adapter);
		loadApplicants(true);

	}

	@Override
	protected void bindListeners() {
		super.bindListeners();
		listView.setOnHeaderRefreshListener(new HeaderRefreshListener() {
			@Override
			public void onHeaderRefresh() {
				loadApplicants(false);
				// Set after starting the task; the task completes asynchronously, so its callbacks
				// see this value.
				refreshingHeader = true;
			}
		});
		listView.setOnFooterRefreshListener(new FooterRefreshListener() {
			@Override
			public void onFooterRefresh() {
				// Sends the same request as a refresh, with no page parameter; the result
				// replaces the list.
				loadApplicants(false);
				refreshingHeader = false;
			}
		});
	}

	private void loadApplicants(final boolean showLoading) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Without company info the request carries no companyId.
		if (OpenCardSession.companyInfo != null) {
			params.put("companyId", OpenCardSession.companyInfo.id);
		}

		new ListCreditApplicantTask(this) {

			@Override protected boolean shouldShowProgress() {
				return showLoading;
			}

			@Override protected void onSuccess2(List<EtcBillAddApplicantBean> result) {
				super.onSuccess2(result);
				applicants = result;
				// Rows are replaced only when the result is non-empty; an empty result clears them
				// on a header refresh, and otherwise the old rows stay.
				if(refreshingHeader){
					adapter.clearApplicants();
					listView.collapseHeader();
				}else {
					listView.finishFooterLoading();
				}

				if (result != null && result.size() > 0) {
					adapter.clearApplicants();
					adapter.addApplicants(result);
				}
				adapter.notifyDataSetChanged();
				if (adapter.size() > 0) {
					emptyView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			protected void onError2(ErrorCode error) {
				super.onError2(error);
				// This one error code clears the rows; other errors keep what is shown.
				if(error!=null&&"20010049".equals(error.getCode())){
					adapter.clearApplicants();
					adapter.notifyDataSetChanged();
				}
				if (adapter.size() == 0) {
					emptyView.setVisibility(View.VISIBLE);
				}
				if(refreshingHeader){
					listView.collapseHeader();
				}else {
					listView.finishFooterRefresh();
					listView.finishFooterLoading();
				}
			}

			// Resets the refresh widgets by the same flag as the other callbacks.
			@Override protected void onFinished() {
				super.onFinished();
				if(refreshingHeader){
					listView.collapseHeader();
				}else {
					listView.finishFooterRefresh();
					listView.finishFooterLoading();
				}
			}

		}.executeAsync(new RequestParams(params));

	}
}
