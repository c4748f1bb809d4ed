/*
 * Shows one company's cars, loaded page by page and ordered by the sort status passed to
 * newInstance. A pull on the header restarts from the first page. A pull on the footer asks for
 * the page after lastCarId and appends it. The list view, adapter and empty view all share the
 * cars list. isRefreshing tells the shared load callback whether to replace or append, and which
 * pull indicator to close. An event on the bus, registered in bindListeners and unregistered in
 * onDestroyView, also triggers a full reload.
 */
package com.solnorix.etc.open;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnorix.etc.adapter.EnterpriseCarAdapter;
import com.solnorix.etc.event.EventBus;
import com.solnorix.etc.event.EventObserver;
import com.solnorix.etc.event.TaskCallback;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.model.entities.CompanyCarBean;
import com.solnorix.etc.model.entities.CompanyInfoBean;
import com.solnorix.etc.model.entities.EnterPriseCarInfoBean;
import com.solnorix.etc.model.entities.SearchEnterpriseBean;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugin.admin.commons.fragment.BaseLazyFragment;
import com.solnorix.swipemenulistview.FooterRefreshListener;
import com.solnorix.swipemenulistview.HeaderRefreshListener;
import com.solnorix.swipemenulistview.SwipeMenuListView;
import com.solnorix.utils.Logger;
import com.solnorix.utils.collections.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 企业开户车辆列表界面
 *
 */
public class EnterpriseCarFragment extends BaseLazyFragment implements EventObserver {


    SwipeMenuListView listView;
    TextView emptyTipsText;
    Button debitButton;
    RelativeLayout emptyLayout;
    // 适配器和数据
    EnterpriseCarAdapter carAdapter;
    // 排序状态 和接口申请相关
    private int sortStatus;
    private String companyUid;
    private CompanyInfoBean companyInfo;
    private SearchEnterpriseBean searchBean;
    /**
     * Paging cursor: 0 asks for the first page; otherwise it holds the id of the last car received
     * so far.
     */
    private long lastCarId = 0;
    private ArrayList<CompanyCarBean> cars = new ArrayList<CompanyCarBean>();
    /**
     * True while a first-page load is in progress, false while a next-page load is in progress. It
     * is set by refreshCars and the footer listener before each load, and read by the load
     * callbacks.
     */
    private boolean isRefreshing;
    /**
     * Packs the arguments into a Bundle so the fragment can rebuild them in onCreate after the
     * system recreates it.
     */
    public static EnterpriseCarFragment newInstance(int sortStatus,String companyUid,CompanyInfoBean companyInfoBean,SearchEnterpriseBean searchBean){
        EnterpriseCarFragment fragment = new EnterpriseCarFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("sort_status", sortStatus);
        bundle.putString("company_uid",companyUid);
        bundle.putSerializable("company_info_bean",companyInfoBean);
        bundle.putSerializable("search_bean",searchBean);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_enterprise_car_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to -1 when no sort status was passed.
        sortStatus = getArguments().getInt("sort_status",-1);
        companyUid = getArguments().getString("company_uid");
        companyInfo = (CompanyInfoBean)getArguments().getSerializable("company_info_bean");
        searchBean = (SearchEnterpriseBean)getArguments().getSerializable("search_bean");
    }

    @Override
    protected void onViewInflated(View rootView) {
        super.onViewInflated(rootView);
        listView = (SwipeMenuListView)rootView.findViewById(R.id.listView);
        emptyTipsText = (TextView)rootView.findViewById(R.id.tv_empty_tips);
        debitButton = (Button)rootView.findViewById(R.id.btn_open_debit);
        emptyLayout = (RelativeLayout)rootView.findViewById(R.id.rl_audit_debit_status_empty);
        // The adapter receives the same cars list that showCars later fills.
        carAdapter = new EnterpriseCarAdapter(getActivity(),cars,companyInfo,searchBean);
        listView.setAdapter(carAdapter);
        refreshCars();
    }

    @Override
    protected void initViews() {
    }
    @Override
    protected void bindListeners() {
        super.bindListeners();
        EventBus.getInstance().register("notify_refresh_enterprise_car_list",this);
        listView.setOnHeaderRefreshListener(new HeaderRefreshListener() {
            @Override
            public void onHeaderRefresh() {
                refreshCars();
            }
        });
        listView.setOnFooterRefreshListener(new FooterRefreshListener() {
            @Override
            public void onFooterRefresh() {
                // A footer pull means append. The header pull is enabled again so the user can
                // still restart from the first page.
                isRefreshing = false;
                listView.setHeaderRefreshEnalbe(true);
                loadCars();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getInstance().unregister("notify_refresh_enterprise_car_list",this);
    }

    private  void showCars(EnterPriseCarInfoBean bean){
        // A null result leaves the current rows as they are and only updates the empty view.
        if(bean == null){
            updateEmptyView();
        }else{
            List<CompanyCarBean> carBeanList = bean.list;
            // A refresh that returns no cars clears the old rows, so the list shows empty instead
            // of keeping stale data.
            if(isRefreshing && CollectionUtils.isEmpty(carBeanList)){
                cars.clear();
                carAdapter.setItems(cars);
                carAdapter.notifyDataSetChanged();
            }
            if(!CollectionUtils.isEmpty(carBeanList)) {
             // A refresh replaces the rows with the new page; a footer load appends the page to
             // them.
             if(isRefreshing){
                 if(cars == null){
                     cars =  new ArrayList<CompanyCarBean>();
                 }
                 cars.clear();
                 cars.addAll(carBeanList);
             }else{
                 cars.addAll(carBeanList);
             }
                carAdapter.setItems(cars);
                carAdapter.notifyDataSetChanged();
                // Moves the cursor to the last car of this page. For example, a first page of 25
                // cars with ids ending at 9025 makes the next footer load ask for the cars after
                // 9025.
                lastCarId = carBeanList.get(carBeanList.size()-1).id;
            }

            // 已到最底页，不再加载更多
            if(carBeanList != null && (carBeanList.isEmpty() || carBeanList.size() <25)){
                // A page holds at most 25 cars, so an empty or shorter page means there is nothing
                // more. Loading more stays off until refreshCars turns it back on.
                listView.setRefreshFooterEnable(false);
            }
            updateEmptyView();
        }
    }

    private void updateEmptyView() {
        // The choice is based on the adapter's count, so it reflects what the list actually shows.
        if(carAdapter.getCount() <= 0){
            listView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            emptyTipsText.setText(R.string.label_no_data);
            // INVISIBLE hides the button but keeps its space in the layout.
            debitButton.setVisibility(View.INVISIBLE);
        }else{
            listView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    private void refreshCars(){
        // Resets the cursor to the first page and turns both pulls back on, then loads.
        lastCarId = 0;
        isRefreshing = true;
        // 可能主动点击刷新正好处于最后一页的状态，需要把状态改成有下拉刷新状态
        listView.setRefreshFooterEnable(true);
        listView.setHeaderRefreshEnalbe(true);
        loadCars();
    }

    /**
     * 加载界面管辖车辆数据
     */
    private void loadCars() {
        // Sends the company uid, the cursor and the sort order. The same callback serves both
        // first-page and next-page loads.
        EnterpriseDebitHelper.loadEnterpriseCars(getActivity(), companyUid,lastCarId,sortStatus, new TaskCallback<EnterPriseCarInfoBean>() {
            @Override
            public void onResult(EnterPriseCarInfoBean resultObj) {
                try {
                    // Closes whichever pull indicator started this load.
                    if(isRefreshing){
                        listView.collapseHeader();
                    }else{
                        listView.finishFooterRefresh();
                        listView.finishFooterLoading();
                    }
                   showCars(resultObj);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onStatus(TaskResult.Status status) {

            }

            @Override
            public void onError(ErrorCode errorCode) {
                try {
                    if(isRefreshing){
                        listView.collapseHeader();
                    }else{
                        listView.finishFooterRefresh();
                        listView.finishFooterLoading();
                    }
                    // A failed refresh empties the list and shows the empty view. A failed
                    // next-page load keeps the rows already shown.
                    if(isRefreshing){
                        if(cars == null){
                            cars =  new ArrayList<CompanyCarBean>();
                        }
                        cars.clear();
                        carAdapter.setItems(cars);
                        carAdapter.notifyDataSetChanged();
                        updateEmptyView();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onEvent(String event, Object data) {
      // Only the refresh event registered in bindListeners triggers a reload. The event name must
      // not be null.
      if(event.equals("notify_refresh_enterprise_car_list")){
          Logger.log("NOTIFY_REFRESH_ENTERPRISE_CAR_LIST", "企业开卡列表刷新");
          // 重新加载数据
          refreshCars();
      }
    }
}
