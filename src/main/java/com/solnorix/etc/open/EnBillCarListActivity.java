/*
 * Lists the cars of one credit applicant in pages of 20, using preId as the paging cursor. The
 * applicant is first taken from the intent's list. It can be replaced by the result of the
 * select-applicant screen, and the list reloads from the first page on that change or on event 701
 * from OpenCardHelper. The refreshing flag tells each load whether to replace the adapter contents
 * and collapse the header, or to append and end footer loading. Adding a car opens one of two
 * upload screens and closes this one. The listener registered in bindViews is removed in
 * onDestroy.
 */
package com.solnorix.etc.open;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.ListCreditCarTask;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.model.OpenCardSession;
import com.solnorix.etc.model.entities.EtcBillAddApplicantBean;
import com.solnorix.etc.model.entities.EtcBillAddCarBean;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.swipemenulistview.FooterRefreshListener;
import com.solnorix.swipemenulistview.HeaderRefreshListener;
import com.solnorix.swipemenulistview.SwipeMenuListView;
import com.solnorix.utils.EventNotifier;
import com.solnorix.utils.collections.CollectionUtils;
import com.solnorix.ui.toast.ToastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 对公用信用卡添加车辆
 */
public class EnBillCarListActivity extends BaseActivity implements EventNotifier.Listener<Integer> {
    TextView applicantNameView;
    TextView applicantPhoneView;
    TextView applicantIdNoView;
    LinearLayout emptyView;
    SwipeMenuListView carListView;
    TextView changeApplicantView;
    TextView addApplyView;

    private BillAddCarAdapter carAdapter;
    /**
     * When true, the next successful load clears the adapter before adding the page. It is set by
     * header refresh, an applicant change and event 701, and cleared by footer refresh.
     */
    private boolean refreshing;
    /**
     * Read from the intent and passed unchanged to the select-applicant screen.
     */
    private ArrayList<EtcBillAddApplicantBean> applicantList;
    private EtcBillAddApplicantBean applicant;

    //分页查询车辆-查询游标
    private long preId = 0;

    @Override
    protected int getTitleRes() {
        return R.string.bill_add_car;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_enterprise_bill_car_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        applicantNameView = (TextView) findViewById(R.id.tv_apply_name_info);
        applicantPhoneView = (TextView) findViewById(R.id.tv_apply_phone_info);
        applicantIdNoView = (TextView) findViewById(R.id.tv_apply_id_no_info);
        emptyView = (LinearLayout) findViewById(R.id.ll_no_data);
        carListView = (SwipeMenuListView) findViewById(R.id.lv_charge_record);
        changeApplicantView = (TextView) findViewById(R.id.tv_change_apply);
        addApplyView = (TextView) findViewById(R.id.tv_add_apply);
        // Registers this screen for onEvent; onDestroy removes the registration.
        OpenCardHelper.addListener(this);
        applicantList = (ArrayList<EtcBillAddApplicantBean>) getIntent().getSerializableExtra("applicant_list");
        // With a missing or empty list a toast is shown and applicant stays null. loadCars then
        // sends no creditApplicantId, and goToCarPicLoad takes the regular upload screen.
        if (CollectionUtils.isEmpty(applicantList)) {
            ToastManager.getInstance().show(R.string.bill_applicant_list_null_tip);
        } else {
            // The first applicant becomes the current one and is written to the session, with its
            // id set on the session car bill.
            this.applicant = applicantList.get(0);
            OpenCardSession.setApplicantBill(applicant);
            OpenCardSession.getCarBill().creditApplicantId = applicant.id;
        }
        showApplicant();
        emptyView.setVisibility(View.GONE);
        carAdapter = new BillAddCarAdapter(activity, new ArrayList<EtcBillAddCarBean>());
        carListView.setAdapter(carAdapter);
        // Header and footer refresh are turned off here. The first page is loaded with a progress
        // indicator, with refreshing false and preId 0, so it is appended to the empty adapter.
        carListView.setHeaderRefreshEnalbe(false);
        carListView.setRefreshFooterEnable(false);
        loadCars(true);
    }

    private void showApplicant() {
        if(applicant != null) {
            applicantNameView.setText(applicant.applyName);
            applicantPhoneView.setText(applicant.mobile);
            applicantIdNoView.setText(applicant.applyIdCard);
        }
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        carListView.setOnHeaderRefreshListener(new HeaderRefreshListener() {
            @Override
            public void onHeaderRefresh() {
                // Resetting the cursor to 0 and setting refreshing makes the reply replace the
                // list with the first page.
                preId = 0;
                refreshing = true;
                loadCars(false);
            }
        });
        carListView.setOnFooterRefreshListener(new FooterRefreshListener() {
            @Override
            public void onFooterRefresh() {
                // Requests the page after the current preId; refreshing is set to false so that
                // page is appended.
                loadCars(false);
                refreshing = false;
            }
        });
        changeApplicantView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EnBillCarListActivity.this,EnBillSelectApplicantActivity.class);
                intent.putExtra("applicant_list", applicantList);
                // Request code 152 is the one handled in onActivityResult.
                startActivityForResult(intent, 152);
            }
        });
        addApplyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToCarPicLoad();
            }
        });
    }

    private void goToCarPicLoad() {
        OpenCardHelper.trackEtcData("etc_hcb_charge_card_tjcl");
        Intent intent = new Intent(activity,EnBillCarPicLoadActivity.class);
        // Example: an applicant with carNum 4 and needAddMaterial 2 goes to the five-picture
        // screen with "bill_car_need_material" set to 2. With carNum 3, or needAddMaterial 0, the
        // regular upload screen opens. In both cases this list is finished.
        if(applicant != null && applicant.carNum >= 4 && (applicant.needAddMaterial == 1 || applicant.needAddMaterial == 2)) {
            intent = new Intent(activity,EnBillCarPicLoadFiveActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("bill_car_need_material", applicant.needAddMaterial);
            intent.putExtras(bundle);
        }
        startActivity(intent);
        finish();
    }

    private void loadCars(final boolean showProgress) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        if(applicant != null) {
            params.put("creditApplicantId", applicant.id);
        }
        // preId 0 asks for the first page; each later request continues after the last id
        // received.
        params.put("preId", preId);
        params.put("pageCount", 20);
        new ListCreditCarTask(this){
            @Override
            protected void onSuccess2(List<EtcBillAddCarBean> data) {
                super.onSuccess2(data);
                // The cursor is the id of the last car loaded; an empty page keeps it.
                if (data != null && data.size() > 0) preId = data.get(data.size() - 1).id;
                // A refresh empties the adapter even when the new page is empty, so the list can
                // end up blank and the empty view shown.
                if (refreshing) {
                    carAdapter.clearCars();
                    carListView.collapseHeader();
                } else {
                    carListView.finishFooterLoading();
                }
                if(data != null && data.size() > 0) {
                    carAdapter.addCars(data);
                    // carNum follows the adapter count, for example 20 + 3 = 23. goToCarPicLoad
                    // reads it for its 4-car threshold.
                    if (applicant != null) applicant.carNum = carAdapter.getCount();
                }
                carAdapter.notifyDataSetChanged();
                // The empty view follows the adapter's car count after this page is merged in.
                if (carAdapter.getCarCount() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected boolean shouldShowProgress() {
                return showProgress;
            }

            @Override
            protected void onError2(ErrorCode errorCode) {
                super.onError2(errorCode);
                // For this one error code the adapter is emptied, so the list no longer shows the
                // previous cars. Other errors keep them.
                if(errorCode != null && "20010049".equals(errorCode.getCode())) {
                    carAdapter.clearCars();
                    carAdapter.notifyDataSetChanged();
                }
                if (carAdapter.getCarCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                // Closes the same header or footer state as the success path, according to
                // refreshing.
                if (refreshing) {
                    carListView.collapseHeader();
                } else {
                    carListView.finishFooterRefresh();
                    carListView.finishFooterLoading();
                }
            }

            @Override
            protected void onFinished() {
                super.onFinished();
                // Runs the header/footer closing again, so the list indicators are finished
                // whichever callback came before.
                if (refreshing) {
                    carListView.collapseHeader();
                } else {
                    carListView.finishFooterRefresh();
                    carListView.finishFooterLoading();
                }
            }
        }.executeAsync(new RequestParams(params));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 152: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // If the result carries no applicant, the field and the session applicant both
                    // become null; the shown applicant text and the list are not updated.
                    applicant = (EtcBillAddApplicantBean) data.getSerializableExtra("applicant_info");
                    OpenCardSession.setApplicantBill(applicant);
                    if (applicant != null) {
                        OpenCardSession.setApplicantBill(applicant);
                        OpenCardSession.getCarBill().creditApplicantId = applicant.id;
                        showApplicant();
                        // Switching applicants restarts paging from the first page and replaces
                        // the list contents.
                        preId = 0;
                        refreshing = true;
                        loadCars(true);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OpenCardHelper.removeListener(this);
    }

    @Override
    public void onEvent(Integer eventId) {
        // Only event 701 is handled. It reloads the first page with progress and replaces the
        // current cars; every other id is ignored.
        if (eventId == 701) {
            this.preId = 0;
            this.refreshing = true;
            loadCars(true);
        }
    }

    @Override
    public String getPageName() {
        return getString(R.string.charge_card_Add_vehicle_page);
    }

    @Override
    public String getPageId() {
        return getString(R.string.pv_business_module);
    }
}
