/*
 * Android screen where the user picks a card type in an enterprise debit-card flow. initHeader
 * copies the intent's action, its serialized company, search and car beans, and a show type into
 * fields. bindViews loads the type names asynchronously and fills a two-column grid, passing the
 * action as the adapter keyword. A tapped item goes to selectCardType, which saves the chosen
 * network number and clears pending open-card info. It then shows a dialog, starts a read-card
 * screen for a result, or hands the beans on to plate checking. When a result with data comes
 * back, its card info is passed up and the screen closes.
 */
package com.solnorix.etc.open;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.View;

import com.storage.cache.CacheStore;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.adapter.ChannelListAdapter;
import com.solnorix.etc.adapter.item.CardItem;
import com.solnorix.etc.adapter2.OnItemClickListener;
import com.solnorix.etc.event.TaskCallback;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.model.OpenCardModel;
import com.solnorix.etc.model.entities.CompanyCarBean;
import com.solnorix.etc.model.entities.CompanyInfoBean;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.model.entities.SearchEnterpriseBean;
import com.solnorix.etc.track.EtcTracker;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.etc.widget.StepHorizontalView;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.utils.collections.CollectionUtils;

import java.util.List;

/**
 * description:选择卡片类型
 */
public class EnterpriseDebitTypeActivity extends BaseActivity {

    public static final String TAG = EnterpriseDebitTypeActivity.class.getSimpleName();
    RecyclerView cardTypeList;
    StepHorizontalView stepView;

    protected List<String> typeNames;
    ChannelListAdapter adapter;
    private OnItemClickListener<CardItem> itemClickListener;
    private int showType;
    private CompanyInfoBean companyInfo;
    private SearchEnterpriseBean searchEnterprise;
    private CompanyCarBean companyCar;
    /**
     * Starts as an empty string, not null, so the isEmpty checks and keyword setup see "no action"
     * until initHeader replaces it.
     */
    private String action = "";


    @Override
    protected int getTitleRes() {
        return R.string.label_step_1;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_enterprise_debit_type;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        cardTypeList = (RecyclerView) findViewById(R.id.rv_open_card);
        stepView = (StepHorizontalView) findViewById(R.id.step_view_type);
        // Index 0 marks the first step in the step bar, matching the step-1 title.
        stepView.setSelectedByInt(0);

        // Errors and status updates are ignored, so a failed load leaves the grid without an
        // adapter or click listener.
        EnterpriseDebitHelper.loadStringList(activity, new TaskCallback<List<String>>() {
            @Override
            public void onError(ErrorCode errorCode) {

            }

            @Override
            public void onStatus(TaskResult.Status status) {

            }

            @Override
            public void onResult(List<String> result) {
                typeNames = result;
                initCardTypeList(typeNames, action);
            }
        });
    }

    @Override
    protected void initHeader() {
        if (getIntent() != null) {
            // getAction may return null, which is why every later use of action goes through
            // TextUtils.isEmpty first.
            action = getIntent().getAction();
            companyInfo = (CompanyInfoBean) getIntent().getSerializableExtra("enterprise_bean");
            searchEnterprise = (SearchEnterpriseBean) getIntent().getSerializableExtra("search_enterprise_bean");
            companyCar = (CompanyCarBean) getIntent().getSerializableExtra("enterprise_car_bean");
            // Defaults to 0 when the extra is absent and is passed unchanged to plate checking.
            showType = getIntent().getIntExtra("enterprise_show_type", 0);
        }
    }

    //初始化卡片类型列表
    private void initCardTypeList(List<String> typeNames, String action) {
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        cardTypeList.setLayoutManager(manager);
        // An adapter is only built for a non-empty list; for a null or empty first result it stays
        // null and the grid is left empty.
        if (!CollectionUtils.isEmpty(typeNames)) {
            adapter = new ChannelListAdapter(this);
            if (!TextUtils.isEmpty(action)) {
                adapter.setKeyword(action);
            }
        }
        if (adapter != null) {
            adapter.addItems(typeNames, 1);
        }
        cardTypeList.setAdapter(adapter);
        if (adapter != null) {
            itemClickListener = new OnItemClickListener<CardItem>() {
                @Override
                public void onItemClick(View v, CardItem item, int position) {
                    if (item != null) {
                        onCardTypeClicked(item);
                    }
                }
            };

            adapter.setClickListener(itemClickListener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the presence of data is checked, not requestCode or resultCode, so any returning
        // screen that supplies data ends this one with RESULT_OK.
        if (data != null) {
            OpenCardInfo openCardInfo = (OpenCardInfo) data.getSerializableExtra("card_info");
            Intent intent = new Intent();
            intent.putExtra("card_info", openCardInfo);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (itemClickListener != null) {
            // Only drops this field; the adapter keeps the listener it was given.
            itemClickListener = null;
        }
    }

    private void onCardTypeClicked(CardItem cardItem) {
        selectCardType(cardItem.data);
    }

    private void selectCardType(String data) {
        // Repeated quick taps return before any saved state changes.
        if (EtcUtils.isFastRepeatClick()) {
            return;
        }

        // The choice is saved to both stores and the old open-card info is cleared before
        // branching, so every branch below starts from the new selection.
        CacheStore.put("chooseNetNumber", data);
        EtcUtils.saveChooseNetNumber(data);
        OpenCardModel.getInstance(OpenCardModel.class).clearOpenCardInfo();

        // This branch needs all of: a case-insensitive match with the Guangdong network number,
        // one of the two enterprise actions, and company info whose type is 0. Within it only a
        // dialog can appear, and when the status is neither processing nor passed only the
        // tracking event fires.
        if (!TextUtils.isEmpty(data) && data.equalsIgnoreCase(CardHandleClient.EtcChannel.GUANG_DONG.getNetNo())
                && !TextUtils.isEmpty(this.action) && (this.action.equals("ENTERPRISE_OPEN_CARD")
                || this.action.equals("enterprise_card_type_action")) && companyInfo != null
                && companyInfo.type == 0) {
            EtcTracker.trackEvent("etc_data_opencard_c", "key_gd_show_load_tip_4");
            if (EnterpriseDebitHelper.isAuditProcessing(companyInfo.status)) {
                OpenCardHelper2.showContractDialog(activity, getString(R.string.tips_company_audit_processing_dialog));
            } else if (EnterpriseDebitHelper.isAuditPassed(companyInfo.status)) {
                OpenCardHelper2.showContractDialog(activity, getString(R.string.tips_yue_dialog));
            }
        } else if (!TextUtils.isEmpty(this.action) && this.action.equals("ENTERPRISE_OPEN_CARD")) {
            // Reached only with the ENTERPRISE_OPEN_CARD action outside the Guangdong case; the
            // result returns under request code 100 to onActivityResult.
            Intent intent = EnterpriseDebitHelper.createReadCardIntent(activity);
            intent.setAction("ENTERPRISE_OPEN_CARD");
            startActivityForResult(intent, 100);
        } else {
            // Every other case records the chosen type on the car bean when one exists, then moves
            // on to plate checking with the beans from the intent.
            if (companyCar != null) {
                companyCar.cardType = data;
            }
            EnterpriseDebitHelper.startEnterpriseCheckPlate(activity, companyInfo,
                    searchEnterprise, companyCar, showType);
        }
    }
}
