/*
 * Shows the history of open-card status checks as a list filled page by page from
 * ListOpenCardTask, 20 records per request. A pull on the header restarts from preId 0 and
 * replaces the list, while a pull on the footer requests the page after the last loaded record and
 * appends it. The shared refreshing flag tells the asynchronous result which of the two it is
 * answering, and lastRecordId carries the paging cursor between requests. The title bar's right
 * button opens the voucher screen.
 */
package com.solnorix.etc.open;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.activity.launcher.ActivityLauncher;
import com.solnorix.etc.adapter.CheckHistoryAdapter;
import com.solnorix.etc.http.task.ListOpenCardTask;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.model.entities.CheckOpenCardInfo;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.swipemenulistview.FooterRefreshListener;
import com.solnorix.swipemenulistview.HeaderRefreshListener;
import com.solnorix.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 开卡状态查询历史记录
 */
public class OpenCardCheckHistoryActivity extends BaseActivity{

    public final String className = OpenCardCheckHistoryActivity.class.getSimpleName();
    //动态列表
    private ArrayList<CheckOpenCardInfo> checkRecords = new ArrayList<CheckOpenCardInfo>();
    /**
     * True while a load should replace the list (first load or header pull), false for a footer
     * load that appends.
     */
    private boolean refreshing;// 正在刷新
    /**
     * Id of the last record shown, sent as preId with the next request; reset to 0 for a fresh
     * load.
     */
    private long lastRecordId = 0;

    SwipeMenuListView historyListView;
    CheckHistoryAdapter historyAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with EtcUtils here and removed again in onDestroy.
        EtcUtils.addActivity(this);
    }

    @Override
    protected int getPageTitle() {
        return R.string.open_card_check;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_open_card_check_history;
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        historyListView = (SwipeMenuListView) this.findViewById(R.id.lv_check_history);
        titleBar.setRightBtnText(getString(R.string.open_card_voucher));
        com.b.a.b.c("chooseNetNumber");
        com.b.a.b.c("UserCard");
        com.b.a.b.c("CardNumber");
        EtcUtils.saveChooseNetNumber("");
        historyAdapter = new CheckHistoryAdapter(this, checkRecords);

        historyListView.setAdapter(historyAdapter);
        historyListView.setOnHeaderRefreshListener(new HeaderRefreshListener() {

            @Override
            public void onHeaderRefresh() {
                // The cursor is reset and the adapter cleared before loading, so the first page is
                // not appended to stale rows.
                refreshing = true;
                lastRecordId = 0;
                historyAdapter.clearItems();
                loadRecords();
            }
        });
        historyListView.setOnFooterRefreshListener(new FooterRefreshListener() {

            @Override
            public void onFooterRefresh() {
                // lastRecordId is kept, so the request continues from the last loaded record.
                refreshing = false;
                loadRecords();
            }
        });
        // The first load runs as a refresh from preId 0.
        refreshing = true;
        lastRecordId = 0;
        loadRecords();
    }

    private void loadRecords() {
        HashMap<String, Object> dataMap = new HashMap<>();
        dataMap.put("pageCount", 20);
        dataMap.put("preId", lastRecordId);
        new ListOpenCardTask(this){

            @Override
            protected void onSuccess2(List<CheckOpenCardInfo> result) {
                super.onSuccess2(result);
                // A null page is treated as empty, so the list controls are still reset below.
                if (result == null) {
                    result = new ArrayList<>();
                }
                // A header refresh collapses the header and re-enables the footer, which an
                // earlier empty page may have disabled; a footer load only ends the footer's
                // refresh and loading state.
                if (refreshing) {
                    historyListView.collapseHeader();
                    historyListView.setRefreshFooterEnable(true);
                }else {
                    historyListView.finishFooterRefresh();
                    historyListView.finishFooterLoading();
                }
                showRecords(result);

            }
        }.executeAsync(new RequestParams(dataMap));
    }

    private void showRecords(List<CheckOpenCardInfo> result) {
        if (result != null) {
            // Replace on refresh, append otherwise.
            if (refreshing) {
                if (checkRecords == null) {
                    checkRecords = new ArrayList<>();
                }
                checkRecords.clear();
                checkRecords.addAll(result);
            }else {
                if (checkRecords != null) {
                    checkRecords.addAll(result);
                }
            }

            // Advances the cursor to the last record's id: if a page ends with id 57, the next
            // footer load sends preId 57. An empty page leaves the cursor unchanged.
            if (!result.isEmpty()) {
                lastRecordId = result.get(result.size() - 1).getId();
            }

            historyAdapter.notifyDataSetChanged();

            // An empty page while rows are already shown is treated as the end of the list, so the
            // footer is turned off; an empty first load leaves it on.
            if(result.isEmpty()&&historyAdapter.getItems() != null && historyAdapter.getItems().size() !=0) {
                historyListView.setRefreshFooterEnable(false);
            }
        }
    }

    @Override
    public void onRightBtnClick(View target) {
        // The voucher screen is reached through the card reader with action "OpenCardRecord".
        ActivityLauncher.launch(activity, "OpenCardRecord");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EtcUtils.removeActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getPageName() {
        return getString(R.string.pv_open_card_check_record_page);
    }

    @Override
    public String getPageId() {
        return getString(R.string.pv_information_query_module);
    }
}
