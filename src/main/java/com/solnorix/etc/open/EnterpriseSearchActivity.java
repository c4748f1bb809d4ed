/*
 * Searches for an enterprise by name, lists the result and routes a tapped row either straight to
 * the enterprise check or to the verify-code screen. The search button, the keyboard search action
 * and pull-to-refresh all clear the list and call searchEnterprise. Every outcome of that call,
 * including errors and status updates, ends in onSearchResult, which swaps between the result list
 * and the empty layout. Past company names come from the current user's verify-code history. They
 * are shown as tappable rows that fill the search box, and a "notify_refresh_enterprise_list"
 * event from the EventBus reloads that history.
 */
package com.solnorix.etc.open;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.adapter.EnterpriseSearchAdapter;
import com.solnorix.etc.event.EventBus;
import com.solnorix.etc.event.EventObserver;
import com.solnorix.etc.event.TaskCallback;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.model.entities.NewEnterpriseBean;
import com.solnorix.etc.model.entities.SearchEnterpriseBean;
import com.solnorix.etc.model.entities.VerifyCodeDao;
import com.solnorix.etc.utils.CurrentUser;
import com.solnorix.etc.utils.PluginConfigHelper;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.swipemenulistview.FooterRefreshListener;
import com.solnorix.swipemenulistview.HeaderRefreshListener;
import com.solnorix.swipemenulistview.SwipeMenuListView;
import com.solnorix.utils.collections.CollectionUtils;

import java.util.ArrayList;

public class EnterpriseSearchActivity extends BaseActivity implements EventObserver {

    Button searchButton;
    AppCompatEditText searchEdit;
    TextView resultTipsView;
    SwipeMenuListView listView;
    RelativeLayout emptyLayout;
    LinearLayoutCompat historyLayout;
    TextView historyTipsView;

    /**
     * Wraps companyList. updateCompanyList keeps the two in step by passing the list back through
     * setItems.
     */
    EnterpriseSearchAdapter companyAdapter;
    private ArrayList<VerifyCodeDao> historyList;
    private ArrayList<NewEnterpriseBean> companyList = new ArrayList<>();
    /**
     * The latest search response, or null after a failed search. Row taps open this object rather
     * than the tapped row's own data.
     */
    SearchEnterpriseBean searchResult;
    private View.OnClickListener historyClickListener;
    /**
     * Set before each search so onSearchResult knows whether to close the header or the footer
     * indicator. It also tells updateCompanyList whether to replace the list or append to it.
     */
    private boolean isRefresh;
    /**
     * How long, in milliseconds, a past verify code for a company still counts. The config default
     * "7200000" is two hours.
     */
    private long verifyCodeValidTime;

    @Override
    protected int getTitleRes() {
        return R.string.title_enterprise_search;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_enterprise_search;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        searchButton = (Button) findViewById(R.id.btn_search);
        searchEdit = (AppCompatEditText) findViewById(R.id.et_search);
        resultTipsView = (TextView) findViewById(R.id.tv_search_result_tips);
        listView = (SwipeMenuListView) findViewById(R.id.listView);
        emptyLayout = (RelativeLayout) findViewById(R.id.rl_empty);
        historyLayout = (LinearLayoutCompat) findViewById(R.id.ll_search_history);
        historyTipsView = (TextView) findViewById(R.id.tv_search_history_tips);
        // Paired with the unregister in onDestroy so events stop reaching a finished page.
        EventBus.getInstance().register(
                "notify_refresh_enterprise_list", this);

        companyAdapter = new EnterpriseSearchAdapter(this, companyList);
        listView.setHeaderRefreshEnalbe(true);
        // Only pull-down refresh is enabled; the footer path in bindListeners runs only if footer
        // refresh is enabled.
        listView.setRefreshFooterEnable(false);
        listView.setAdapter(companyAdapter);
        try {
            verifyCodeValidTime = Long.parseLong(PluginConfigHelper.
                    getConfig("etc_is_verify_code_effective_time", "7200000"));
        } catch (Exception e) {
            e.printStackTrace();
            verifyCodeValidTime = 0;
        }
        // Fall back to two hours when the configured value is missing or invalid
        if (verifyCodeValidTime <= 0) {
            verifyCodeValidTime = 7200 * 1000;
        }
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        listView.setOnHeaderRefreshListener(new HeaderRefreshListener() {
            @Override
            public void onHeaderRefresh() {
                isRefresh = true;
                companyAdapter.clearItems();
                searchEnterprise();
            }
        });
        listView.setOnFooterRefreshListener(new FooterRefreshListener() {
            @Override
            public void onFooterRefresh() {
                isRefresh = false;
                searchEnterprise();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Decides using the name typed in the search box. A verify code recent enough
                // skips straight to the enterprise check; otherwise the verify-code screen
                // receives the typed name and the search result.
                if (isHistoryValid()) {
                    EnterpriseDebitHelper.checkEnterpriseAndNavigate(
                            activity, searchResult, null);
                } else {
                    Intent intent = new Intent(activity, EnterpriseVerifyCodeActivity.class);
                    intent.putExtra("companyName", searchEdit.getText().toString());
                    intent.putExtra("enterprise", searchResult);
                    startActivity(intent);
                }
            }
        });
        historyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fills the box with the tapped name and puts the cursor at the end. setText
                // triggers the text watcher, which shows the history again, so hiding the history
                // must come after setText.
                if (v instanceof TextView) {
                    String name = ((TextView) v).getText().toString();
                    if (!TextUtils.isEmpty(name)) {
                        searchEdit.setText(name);
                        searchEdit.setSelection(name.length());
                    }
                    historyLayout.setVisibility(View.GONE);
                }
            }
        };
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRefresh = true;
                companyAdapter.clearItems();
                searchEnterprise();
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    isRefresh = true;
                    companyAdapter.clearItems();
                    searchEnterprise();
                    return true;
                }
                return false;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The length is never negative, so the history is refreshed on every edit.
                if (s.length() >= 0) {
                    showSearchHistory();
                }
            }
        });
        // Builds the history once at startup, before any text is typed.
        showSearchHistory();
    }

    private boolean isHistoryValid() {
        String companyName = searchEdit.getText().toString();
        // Passes the configured window so the helper can tell whether this company's code is still
        // within it.
        return EnterpriseDebitHelper.hasRecentVerifyCode(companyName, verifyCodeValidTime);
    }

    private ArrayList<VerifyCodeDao> loadHistory(String cellphone) {
        return EnterpriseDebitHelper.getVerifyCodeHistory(cellphone);
    }

    // Rebuilds the search history list unless it already shows every entry
    private void showSearchHistory() {
        // History is loaded lazily on first use; afterwards only onEvent reloads it.
        if (historyList == null) {
            historyList = loadHistory(CurrentUser.getCurrentUserName());
        }
        if (historyLayout != null) {
            // The layout's first child is the tips header, so a child count of one more than the
            // history size means the rows are already built. With 3 entries and 4 children, the
            // layout is just shown again.
            if (!CollectionUtils.isEmpty(historyList)
                    && historyLayout.getChildCount() - 1 == historyList.size()) {
                historyLayout.setVisibility(View.VISIBLE);
                return;
            } else {
                // Rebuilds from scratch, keeping historyTipsView as the first child that the count
                // check above relies on.
                historyLayout.removeAllViews();
                historyLayout.addView(historyTipsView);
            }

            if (!CollectionUtils.isEmpty(historyList)) {
                historyLayout.setVisibility(View.VISIBLE);
            } else {
                historyLayout.setVisibility(View.GONE);
                return;
            }
            // Adds one tappable row per entry, showing its company name. All rows share
            // historyClickListener.
            for (VerifyCodeDao verifyCodeDao : historyList) {
                TextView historyView = new TextView(activity);
                historyView.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                        LinearLayoutCompat.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.dimen_40)
                ));
                historyView.setTextColor(getResources().getColor(R.color.color_MC2));
                historyView.setTextSize(16);
                historyView.setText(verifyCodeDao.companyName);
                historyView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                historyView.setIncludeFontPadding(false);
                historyView.setOnClickListener(historyClickListener);
                historyLayout.addView(historyView);
            }
        }
    }

    public void searchEnterprise() {
        // Drops focus and hides the keyboard so the results are not covered while the request
        // runs.
        searchEdit.clearFocus();
        InputMethodManager manager = (InputMethodManager) getSystemService
                (Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }
        EnterpriseDebitHelper.searchEnterprise(activity, searchEdit.getText().toString(),
                new TaskCallback<SearchEnterpriseBean>() {
                    @Override
                    public void onResult(SearchEnterpriseBean searchEnterpriseBean) {
                        onSearchResult(searchEnterpriseBean);
                    }

                    @Override
                    public void onError(ErrorCode errorCode) {
                        // Errors and status updates are treated as an empty result, so the
                        // indicators always stop and the empty layout appears.
                        onSearchResult(null);
                    }

                    @Override
                    public void onStatus(TaskResult.Status status) {
                        onSearchResult(null);
                    }
                });
    }

    private void onSearchResult(SearchEnterpriseBean enterpriseBean) {
        searchResult = enterpriseBean;
        // Closes the same indicator that isRefresh says was opened.
        if (isRefresh) {
            listView.collapseHeader();
        } else {
            listView.finishFooterRefresh();
            listView.finishFooterLoading();
        }
        // A result without either an admin or a company counts as empty, and the list is not
        // updated.
        if (searchResult == null || searchResult.admin == null || searchResult.company == null) {
            showEmptyState(true);
        } else {
            updateCompanyList(searchResult);
            showEmptyState(false);
        }
    }

    /**
     * Shows either the empty layout or the result tips and list; the history rows are hidden in
     * both cases.
     */
    private void showEmptyState(boolean show) {
        emptyLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        resultTipsView.setVisibility(show ? View.GONE : View.VISIBLE);
        listView.setVisibility(show ? View.GONE : View.VISIBLE);
        historyLayout.setVisibility(View.GONE);
    }

    private void updateCompanyList(SearchEnterpriseBean beans) {
        if (beans != null) {
            if (beans.company != null) {
                // A refresh replaces the list with the single company returned; otherwise the
                // company is appended to the current rows.
                if (isRefresh) {
                    if (companyList == null) {
                        companyList = new ArrayList<>();
                    }
                    companyList.clear();
                    companyList.add(beans.company);
                } else {
                    companyList.add(beans.company);
                }
                companyAdapter.setItems(companyList);
                companyAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public String getPageName() {
        return getString(R.string.pv_enterprise_open_card_page);
    }

    @Override
    public String getPageId() {
        return getString(R.string.pv_business_module);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the reference so no listener outlives the page.
        if (historyClickListener != null) {
            historyClickListener = null;
        }
        EventBus.getInstance().unregister("notify_refresh_enterprise_list", this);
    }

    @Override
    public void onEvent(String eventName, Object obj) {
        // Only the list is reloaded here; the rows are rebuilt on the next showSearchHistory call,
        // such as a text change.
        if (eventName.equals("notify_refresh_enterprise_list")) {
            // Reloads from storage for the current user, so a later showSearchHistory sees a new
            // size and rebuilds.
            historyList = loadHistory(CurrentUser.getCurrentUserName());
        }
    }
}
