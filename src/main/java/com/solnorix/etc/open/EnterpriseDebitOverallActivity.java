/*
 * Shows one enterprise's account audit state and its cars by debit status, and drives issuing a
 * card to a chosen car over the card reader. Company info is loaded first; only when the audit is
 * processing or passed are the car tabs shown and the car list fetched. Choosing a car goes to
 * another screen, whose result fills openCardInfo from selectedCompanyCar. The card flow then runs
 * in order: server check, read on a background thread, card-number match, issue, server submit,
 * and finally notifyOpenCardSuccess. openCardInfo and selectedCompanyCar are the shared state that
 * links these steps across callbacks.
 */
package com.solnorix.etc.open;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.storage.cache.CacheStore;
import com.elvelin.gz.hcb.UserCard;
import com.elvelin.utils.ApduException;
import com.elvelin.utils.VFJException;
import com.synevik.util.ByteUtils;
import com.solnorix.async.TaskExecutor;
import com.solnorix.admin.commons.listener.OnSingleClickListener;
import com.solnorix.common.dialog.AlertDialogBuilder;
import com.solnorix.track.BusinessTracker;
import com.solnorix.ui.toast.ToastManager;
import com.solnorix.etc.activity.common.BaseBluetoothReceiverActivity;
import com.solnorix.etc.adapter.TabPagerAdapter;
import com.solnorix.etc.event.EventBus;
import com.solnorix.etc.event.EventObserver;
import com.solnorix.etc.event.TaskCallback;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.OpenCardSuccessTask;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.model.CheckOpenCardModel;
import com.solnorix.etc.model.OpenCardModel;
import com.solnorix.etc.model.ResultCallback;
import com.solnorix.etc.model.entities.CompanyCarBean;
import com.solnorix.etc.model.entities.CompanyInfoBean;
import com.solnorix.etc.model.entities.EnterPriseCarInfoBean;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.model.entities.SearchEnterpriseBean;
import com.solnorix.etc.utils.ChannelCardAdapter;
import com.solnorix.etc.utils.ErrorReporter;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etc.utils.SoundPlayer;
import com.solnorix.etc.vfj.APDUErrorCode;
import com.solnorix.etc.vfj.CardCallback;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.etc.widget.PagerSlidingTabStrip;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.utils.Logger;
import com.solnorix.utils.display.DisplayUtils;
import com.solnorix.utils.collections.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EnterpriseDebitOverallActivity extends BaseBluetoothReceiverActivity implements EventObserver {

    /**
     * Passed in through the "enterprise" intent extra in initHeader; its admin id keys the company
     * query and its company admin id keys the car queries.
     */
    private SearchEnterpriseBean searchEnterprise;

    /**
     * Null until loadCompanyInfo returns; it is handed to every tab fragment and to the debit-type
     * screens.
     */
    private CompanyInfoBean companyInfo;

    private String[] tabTitles;

    /**
     * Tab pages, kept in the same index order as tabTitles so that the adapter pairs each title
     * with its fragment.
     */
    public ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    /**
     * May stay null if creation fails in initCardHandleClient; startReadCard tries to create it
     * again before reading.
     */
    private CardHandleClient cardHandleClient;

    private OpenCardModel modelService;


    /**
     * Receives card-reader events; it must exist before initCardHandleClient registers it with the
     * client.
     */
    private CardCallback cardReaderListener;
    /**
     * Result of the server check started in onActivityResult; on success it starts the card read.
     */
    private ResultCallback openCardCallback;

    /**
     * Built in onActivityResult and then read and changed on the background read thread and in the
     * submit callback.
     */
    private OpenCardInfo openCardInfo;

    public static final String CLASS_NAME = EnterpriseDebitOverallActivity.class.getName();

    RelativeLayout companyContainer;
    TextView companyNameView;
    TextView auditStatusView;
    TextView auditReasonsView;
    Button reSubmitButton;
    LinearLayout auditFailContainer;

    PagerSlidingTabStrip tabStrip;
    ViewPager viewPager;

    LinearLayout debitStatusContainer;
    RelativeLayout debitStatusEmpty;

    Button openDebitButton;


    /**
     * Set in initHeader and used in onActivityResult to override the user id on the card info, but
     * only when it is not empty.
     */
    private String adminId;

    @Override
    protected int getTitleRes() {
        return R.string.title_debit_card;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_enterprise_debit_overall;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        // Paired with the unregister in onDestroy; onEvent reloads company info when this event
        // fires.
        EventBus.getInstance().register("notify_refresh_enterprise_info", this);
        companyContainer = (RelativeLayout) findViewById(R.id.rl_company_container);
        companyNameView = (TextView) findViewById(R.id.tv_company_name);
        auditStatusView = (TextView) findViewById(R.id.tv_company_audit_status);
        auditReasonsView = (TextView) findViewById(R.id.tv_audit_reasons);
        reSubmitButton = (Button) findViewById(R.id.btn_re_submit);
        auditFailContainer = (LinearLayout) findViewById(R.id.ll_audit_fail_container);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.pager_sliding_tab);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        debitStatusContainer = (LinearLayout) findViewById(R.id.ll_audit_debit_status_container);
        debitStatusEmpty = (RelativeLayout) findViewById(R.id.rl_audit_debit_status_empty);
        openDebitButton = (Button) findViewById(R.id.btn_open_debit);
        // The right title button starts the open-card flow, and it stays hidden until showCarInfo
        // finds at least one car.
        titleBar.setRightBtnText(getString(R.string.open_cards));
        titleBar.setRightBtnTextColor(getResources().getColor(R.color.color_MC2));
        titleBar.setRightBtnVisibility(View.GONE);

        tabStrip.setShouldExpand(false);
        tabStrip.setIndicatorColor(getResources().getColor(R.color.ac_1));

        //8dp设置tab的最小间隙
        int tabInterval = DisplayUtils.getScreenSize(this).x / 25 > getResources().getDimensionPixelSize(R.dimen.dimen_8) ?
                DisplayUtils.getScreenSize(this).x / 25 : getResources().getDimensionPixelSize(R.dimen.dimen_8);
        // Takes the larger of screen width / 25 and the dimen_8 size; for example, a 1080 px wide
        // screen gives 1080 / 25 = 43 px, which is used if dimen_8 resolves to fewer pixels.
        tabStrip.setTabPaddingLeftRight(tabInterval);
        // loadCompanyInfo reads searchEnterprise, so initHeader has to have run before this point.
        loadCompanyInfo();
        initServices();
    }

    @Override
    protected void initHeader() {
        searchEnterprise = (SearchEnterpriseBean) getIntent().getSerializableExtra("enterprise");
        // Either a null searchEnterprise or a null company leaves adminId null.
        adminId = null == searchEnterprise || searchEnterprise.company == null ? null : searchEnterprise.company.adminId;
    }

    /**
     * Rebuilds all six pages on each call, so a refresh through onEvent replaces the old fragments
     * and adapter.
     */
    private void setupCarTabs() {
        String adminId = null == searchEnterprise || searchEnterprise.company == null ? null : searchEnterprise.company.adminId;

        tabTitles = new String[]{getString(R.string.debit_status_all), getString(R.string.debit_status_audit_processing),
                getString(R.string.debit_status_wait_open), getString(R.string.debit_status_opened),
                getString(R.string.debit_status_canceled), getString(R.string.debit_status_audit_fail)};
        fragments.clear();
        // Status values per tab, in order: -1 for all, 0 for processing, 1 for waiting to open, 3
        // for opened, 4 for canceled and 2 for audit failed; tab order and status number differ,
        // so titles and these calls must be changed together.
        fragments.add(EnterpriseCarFragment.newInstance(-1, adminId, companyInfo, searchEnterprise));
        fragments.add(EnterpriseCarFragment.newInstance(0, adminId, companyInfo, searchEnterprise));
        fragments.add(EnterpriseCarFragment.newInstance(1, adminId, companyInfo, searchEnterprise));
        fragments.add(EnterpriseCarFragment.newInstance(3, adminId, companyInfo, searchEnterprise));
        fragments.add(EnterpriseCarFragment.newInstance(4, adminId, companyInfo, searchEnterprise));
        fragments.add(EnterpriseCarFragment.newInstance(2, adminId, companyInfo, searchEnterprise));
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), tabTitles, fragments));
        // Keeps one page on each side of the current tab alive.
        viewPager.setOffscreenPageLimit(1);
        tabStrip.setViewPager(viewPager);
    }

    private void loadCompanyInfo() {
        // Skipped when either the extra or its admin is missing, so the screen then keeps its
        // layout defaults.
        if (searchEnterprise != null && searchEnterprise.admin != null) {
            EnterpriseDebitHelper.loadCompanyInfo(activity, searchEnterprise.admin.id, new TaskCallback<CompanyInfoBean>() {
                @Override
                public void onResult(CompanyInfoBean companyInfoBean) {
                    showCompanyInfo(companyInfoBean);
                }

                @Override
                public void onError(ErrorCode errorCode) {

                }

                @Override
                public void onStatus(TaskResult.Status status) {

                }
            });
        }
    }

    /**
     * Handles a null result by hiding every section and showing a toast, and skips building the
     * tabs in that case.
     */
    private void showCompanyInfo(CompanyInfoBean companyInfo) {
        this.companyInfo = companyInfo;
        if (this.companyInfo == null) {
            companyContainer.setVisibility(View.GONE);
            auditFailContainer.setVisibility(View.GONE);
            debitStatusContainer.setVisibility(View.GONE);
            ToastManager.getInstance().showToast(R.string.toast_enterprise_info_obtain_fail);
            return;
        }
        // Runs before the status checks, so the fragments get the fresh companyInfo even when the
        // audit failed.
        setupCarTabs();

        companyContainer.setVisibility(View.VISIBLE);
        int auditStatus = companyInfo.status;
        companyNameView.setText(this.companyInfo.companyName);
        auditStatusView.setText(EnterpriseDebitHelper.getAuditStatusText(auditStatus));
        companyContainer.setBackgroundResource(EnterpriseDebitHelper.getAuditStatusIcon(auditStatus));
        // Only the processing and passed states fetch cars; a status that matches none of these
        // checks leaves both containers as they were.
        if (EnterpriseDebitHelper.isAuditProcessing(auditStatus) || EnterpriseDebitHelper.isAuditPassed(auditStatus)) {
            auditFailContainer.setVisibility(View.GONE);
            debitStatusContainer.setVisibility(View.VISIBLE);
            loadCars();
        }

        if (EnterpriseDebitHelper.isAuditFailed(auditStatus)) {
            auditFailContainer.setVisibility(View.VISIBLE);
            debitStatusContainer.setVisibility(View.GONE);
            // Builds HTML for Html.fromHtml: each reason becomes a bullet and two non-breaking
            // spaces, joined by breaks. For example, reasons [A, B] and remark "x\r\ny" give "•
            // A<br />•  B<br />•  x<br />   y", where the three spaces indent the remark's later
            // lines under its bullet.
            StringBuilder sb = new StringBuilder();
            if (!CollectionUtils.isEmpty(companyInfo.refuseReasons)) {
                final int reasons = companyInfo.refuseReasons.size();
                for (int i = 0; i < reasons; i++) {
                    sb.append("&#8226;&#160;&#160;");
                    sb.append(companyInfo.refuseReasons.get(i));
                    // Skips the break after the last reason, so the list does not end with a blank
                    // line.
                    if (i + 1 == reasons) {
                        continue;
                    }
                    sb.append("<br />");
                }
            }

            if (!TextUtils.isEmpty(companyInfo.refuseRemark)) {
                String refuseRemark = companyInfo.refuseRemark.replace("\r\n", "<br />&#160;&#160;&#160;");
                // Adds a break before the remark bullet; with no reasons this makes the text start
                // with an empty line.
                sb.append("<br />");
                sb.append("&#8226;&#160;&#160;");
                sb.append(refuseRemark);
            }
            // With no reasons and no remark, the text view keeps whatever it showed before.
            if (!TextUtils.isEmpty(sb.toString())) {
                auditReasonsView.setText(Html.fromHtml(sb.toString()));
            }
        }
    }

    private void loadCars() {
        String adminId = null == searchEnterprise || searchEnterprise.company == null ? null : searchEnterprise.company.adminId;
        // Requests with -1, the same status value the all tab uses, so the result tells whether
        // the enterprise has any cars.
        EnterpriseDebitHelper.loadEnterpriseCars(activity, adminId, 0L, -1, new TaskCallback<EnterPriseCarInfoBean>() {
            @Override
            public void onResult(EnterPriseCarInfoBean enterPriseCarInfoBean) {
                showCarInfo(enterPriseCarInfoBean);
            }

            @Override
            public void onError(ErrorCode errorCode) {

            }

            @Override
            public void onStatus(TaskResult.Status status) {

            }
        });
    }

    /**
     * Only controls visibility: an empty or null list swaps the tabs for the empty view and hides
     * the open-card title button; the tab fragments show the cars themselves.
     */
    private void showCarInfo(EnterPriseCarInfoBean data) {
        if (data == null || CollectionUtils.isEmpty(data.list)) {
            tabStrip.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            debitStatusEmpty.setVisibility(View.VISIBLE);
            titleBar.setRightBtnVisibility(View.GONE);
        } else {
            tabStrip.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
            debitStatusEmpty.setVisibility(View.GONE);
            titleBar.setRightBtnVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRightBtnClick(View v) {
        // Same call as the open-debit button: a null car with mode 0, unlike the per-car call in
        // onCompanyCarSelected.
        EnterpriseDebitHelper.startEnterpriseDebitType(activity, companyInfo, searchEnterprise, null, 0);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        reSubmitButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Both values are needed by the edit screen, so a click before company info loads
                // does nothing.
                if (companyInfo != null && searchEnterprise != null) {
                    EnterpriseDebitHelper.startAddEnterpriseInfo(activity, searchEnterprise, companyInfo);
                }
            }
        });
        openDebitButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                //开始添加车辆信息
                EnterpriseDebitHelper.startEnterpriseDebitType(activity, companyInfo, searchEnterprise, null, 0);
            }
        });
    }

    private void initServices() {
        // Card opening goes through a model instance obtained by class; it is used in onCardRead
        // to submit the card.
        modelService = OpenCardModel.getInstance(OpenCardModel.class);
        initCardReader();
    }

    private void initCardReader() {
        cardReaderListener = new CardCallback() {

            @Override
            public void onProgress(final String data) {
                BusinessTracker.getInstance().track("etc_business_track",
                        "open_card_success_rate", "open_card_fail_time", 1);
                SoundPlayer.playOpenFail(activity);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                        builder.setMessage(data)
                                .setCancelableFlag(true).setPositiveText(getString(R.string.re_read))
                                .setPositiveTextColor(R.color.c8_blue_color).setNegativeText(getString(R.string.cancel))
                                .setPositiveListener(new AlertDialogBuilder.DialogButtonListener() {
                                    @Override
                                    public void onClick(AlertDialogBuilder dialogRootView) {
                                        dialogRootView.dismiss();
                                        startReadCard();
                                    }
                                })
                                .show();
                    }
                });

            }

            @Override
            public void onData(Map map) {

            }

            // Called after the card was written. Progress is cleared on the UI thread, then
            // openCardInfo is submitted. On success the server is told about the car and the card
            // through notifyOpenCardSuccess.
            @Override
            public void onCardRead(UserCard userCard) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                    }
                });
                // Runs without waiting for the UI-thread dismiss, and uses the openCardInfo that
                // onActivityResult built.
                modelService.submitOpenCard(activity, openCardInfo, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        SoundPlayer.playOpenSuccess(activity);
                        ToastManager.getInstance().showToast(R.string.open_card_success);
                        BusinessTracker.getInstance().track("etc_business_track",
                                "etc_open_card", "success_open_card", EtcUtils.selfAppTag);
                        notifyOpenCardSuccess();
                    }

                    @Override
                    public void onError(ErrorCode errorCode) {
                        BusinessTracker.getInstance().track("etc_business_track",
                                "open_card_success_rate", "open_card_fail_time", 1);
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {

            }
        };

        // Must follow the creation of cardReaderListener, or a null callback would be registered
        // with the client.
        initCardHandleClient();


        openCardCallback = new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                // A passed server check is what starts the physical card read.
                startReadCard();
            }

            @Override
            public void onError(final ErrorCode errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastManager.getInstance().showToast(errorCode.getMessage());
                    }
                });
                BusinessTracker.getInstance().track("etc_business_track",
                        "open_card_success_rate", "open_card_fail_time", 1);

                if (!"20010030".equals(errorCode.getCode())
                        && "20010058".equals(errorCode.getCode())) {
                }
            }
        };
    }


    /**
     * Failures are logged and reported instead of thrown, which can leave cardHandleClient null;
     * startReadCard and onDestroy allow for that.
     */
    private void initCardHandleClient() {
        try {
            cardHandleClient = CardHandleClient.getInstance(this);
            cardHandleClient.setCallback(cardReaderListener);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportVfjException(e, "InitVfjSDK", CLASS_NAME);
        }
    }

    private void startReadCard() {
        // If handleObuDisconnect returns true, no sound, progress or read happens.
        if (handleObuDisconnect()) {
            return;
        }
        SoundPlayer.playReading(activity);
        showProgress(getString(R.string.reading));
        // The reader calls block, so they run on the executor; every dialog and progress change
        // below is posted back with runOnUiThread.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //网络编号变化时重新初始化后再读一次
                    if (cardHandleClient == null) {
                        initCardHandleClient();
                    }
                    cardHandleClient.readCardInfo();
                    if (CardHandleClient.isNetNoChanged()) {
                        initCardHandleClient();
                        cardHandleClient.readCardInfo();
                    }
                    // A null card goes to showReadCardError(null), which shows the generic
                    // unreadable-card message.
                    final UserCard userCard = cardHandleClient.readUserCard(true);
                    if (userCard == null) {
                        showReadCardError(null);
                    } else {
                        ChannelCardAdapter channelCardAdapter = new ChannelCardAdapter(userCard.getF0015());
                        // The card on the reader must be the one chosen earlier: the net number
                        // bytes as hex plus the card number must equal openCardInfo's card number,
                        // for example bytes 32 01 and number 1234 giving "32011234".
                        if (openCardInfo.getCardNo().equals(ByteUtils.toHexString(channelCardAdapter.getNetNoBytes()) + channelCardAdapter.getCardNumber())) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(activity.getString(R.string.writting));
                                }
                            });
                            //卡片用户名最多写入10位
                            if (openCardInfo.accountName != null && openCardInfo.accountName.length() > 10) {
                                // For example, a 12-character name keeps only its first 10
                                // characters; this changes openCardInfo, which is also what gets
                                // submitted later.
                                openCardInfo.accountName = openCardInfo.accountName.substring(0, 10);
                            }
                            // The write result comes back through cardReaderListener.onCardRead,
                            // which submits the card to the server.
                            cardHandleClient.issueCard(openCardInfo);
                            BusinessTracker.getInstance().track("etc_business_track",
                                    "open_card_success_rate", "open_card_success_time", 1);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress();
                                    SoundPlayer.playReread(activity);
                                    AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                                    builder.setMessage(getString(R.string.this_card_is_not_previous_card))
                                            .setCancelableFlag(true).setPositiveText(getString(R.string.re_read))
                                            .setPositiveTextColor(R.color.c8_blue_color).setNegativeText(getString(R.string.cancel))
                                            .setPositiveListener(new AlertDialogBuilder.DialogButtonListener() {
                                                @Override
                                                public void onClick(AlertDialogBuilder dialogRootView) {
                                                    dialogRootView.dismiss();
                                                    startReadCard();
                                                }
                                            })
                                            .show();
                                }

                            });
                        }

                    }
                } catch (Exception e) {
                    // Any failure in the read, match or issue steps, including a null client, ends
                    // here and shows the error dialog.
                    showReadCardError(e);
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Shows a dialog on the UI thread that picks its message by exception type, and reports the
     * error from the calling thread as well, even when e is null.
     */
    private void showReadCardError(final Exception e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                SoundPlayer.playReread(activity);
                AlertDialogBuilder alertDialog = new AlertDialogBuilder(activity);
                alertDialog
                        .setCancelableFlag(true)
                        .setPositiveText(getString(R.string.re_read))
                        .setPositiveTextColor(R.color.c8_blue_color)
                        .setNegativeText(getString(R.string.cancel))
                        .setPositiveListener(new AlertDialogBuilder.DialogButtonListener() {
                            @Override
                            public void onClick(AlertDialogBuilder dialogRootView) {
                                dialogRootView.dismiss();
                                startReadCard();
                            }
                        });
                if (e instanceof ApduException) {
                    // These two APDU codes mean the card is locked: the dialog cannot be
                    // cancelled, and dismissing it closes the activity instead of offering another
                    // try.
                    if (e.getMessage().equals(APDUErrorCode.ERROR_9303.getCode())
                            || e.getMessage().equals(APDUErrorCode.ERROR_6983.getCode())) {
                        alertDialog.setMessage(getString(R.string.card_lock));
                        alertDialog.setCancelableFlag(false);
                        alertDialog.setCancelable(false);
                        alertDialog.setDismissListener(new AlertDialogBuilder.DialogButtonListener() {
                            @Override
                            public void onClick(AlertDialogBuilder dialogRootView) {
                                finish();
                            }
                        });
                    } else {
                        // Any other APDU code is turned into its message through
                        // APDUErrorCode.fromCode.
                        alertDialog.setMessage(APDUErrorCode.fromCode(e.getMessage()).getMessage());
                    }
                } else if (e instanceof VFJException) {
                    alertDialog.setMessage(e.getMessage());
                } else {
                    alertDialog.setMessage(getString(R.string.un_read_your_card));
                }
                alertDialog.show();
            }
        });

        ErrorReporter.reportVfjException(e, "ReadCard", CLASS_NAME);
    }

    /**
     * Sends the chosen car's id and the written card number, so selectedCompanyCar and
     * openCardInfo must both still be set; a success dispatches the car-list refresh event.
     */
    public void notifyOpenCardSuccess() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("id", selectedCompanyCar.id);
        params.put("cardNo", openCardInfo.getCardNo());

        new OpenCardSuccessTask(this) {
            @Override
            protected boolean shouldShowProgress() {
                return true;
            }

            @Override
            protected void onSuccess2(String msg) {
                super.onSuccess2(msg);
                EventBus.getInstance().dispatch("notify_refresh_enterprise_car_list", null);//刷新列表，移动到对应的状态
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

    /**
     * Set only by onCompanyCarSelected and read by onActivityResult and notifyOpenCardSuccess, so
     * a car has to be chosen before either runs.
     */
    private CompanyCarBean selectedCompanyCar;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // The card info from the returned intent is filled with the chosen car's data before
            // any check.
            openCardInfo = (OpenCardInfo) data.getSerializableExtra("card_info");
            openCardInfo.setMotorCard(selectedCompanyCar.vanNumber);
            openCardInfo.setColor(selectedCompanyCar.vanPlateColor);
            openCardInfo.setAccountName(selectedCompanyCar.carMaster);
            openCardInfo.setUserType(selectedCompanyCar.type);
            openCardInfo.setPhone(selectedCompanyCar.companyPhone);
            openCardInfo.setCompanyPhone(selectedCompanyCar.phone);
            // Enum ordinals are stored, so reordering CertificatesType or MotorType would change
            // the values sent.
            openCardInfo.setCredentialType(OpenCardInfo.CertificatesType.IdCard.ordinal());
            openCardInfo.setCredentialNo(selectedCompanyCar.credentialNo);
            openCardInfo.vehiclelicNo = selectedCompanyCar.carNo;
            openCardInfo.vehicleEnginenol = selectedCompanyCar.engineNo;
            openCardInfo.setCarLong("0");
            openCardInfo.setCapacity(String.valueOf(selectedCompanyCar.load));
            openCardInfo.setMotorType(OpenCardInfo.MotorType.Truck.ordinal());
            openCardInfo.setBrand(selectedCompanyCar.brand);
            openCardInfo.setAddress(selectedCompanyCar.address);
            openCardInfo.setContractor(selectedCompanyCar.companyMaster);
            openCardInfo.setNativePlace(selectedCompanyCar.nativePlace);

            openCardInfo.vehicleOwnerName = selectedCompanyCar.vehicleOwnerName;
            openCardInfo.vehicleVanType = selectedCompanyCar.vehicleVanType;
            openCardInfo.vehicleSeats = selectedCompanyCar.vehicleSeats;
            openCardInfo.vehicleTotalMass = selectedCompanyCar.vehicleTotalMass;
            openCardInfo.vehicleMaintenanceMass = selectedCompanyCar.vehicleMaintenanceMass;
            openCardInfo.axleNum = selectedCompanyCar.axleNum;
            openCardInfo.wheelNum = selectedCompanyCar.wheelNum;
            openCardInfo.vehicleHeight = selectedCompanyCar.vehicleHeight;
            openCardInfo.vehicleWidth = selectedCompanyCar.vehicleWidth;
            openCardInfo.vehicleLength = selectedCompanyCar.vehicleLength;
            openCardInfo.ownerType = String.valueOf(selectedCompanyCar.type);
            // A failure here is only logged, and the flow goes on without the company type.
            try {
                openCardInfo.setCompanyType(selectedCompanyCar.companyType);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(adminId)) {
                openCardInfo.userId = adminId;
            }
            // Marks this card as opened in batch, which is what separates it from a single-user
            // opening.
            openCardInfo.isBatch = true;
            if (handleObuDisconnect()) {
                return;
            }

            // Cards for which isSuTongCard returns true are refused with a toast; all others go to
            // the server check, whose callback starts the read.
            if (CardHandleClient.isSuTongCard(openCardInfo.getCardNo())) {
                ToastManager.getInstance().showToast(getString(R.string.enterprise_can_not_open_yun_card));
            } else {
                CheckOpenCardModel.getInstance(CheckOpenCardModel.class).checkOpenCard(activity, openCardInfo, openCardCallback);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Wrapped because the client may be null or may fail to stop; the unregister below has
            // to run either way.
            cardHandleClient.stopReading();
        } catch (Exception e) {
            e.printStackTrace();
        }
        EventBus.getInstance().unregister("notify_refresh_enterprise_info", this);
    }

    /**
     * A null car is stored but starts nothing. A car with a bound card name goes straight to
     * reading the card; any other car opens the debit type screen first.
     */
    public void onCompanyCarSelected(CompanyCarBean carBean) {
        this.selectedCompanyCar = carBean;
        if (carBean != null) {
            //如果待开卡 车有绑定过卡则直接读卡点击开卡
            if (!TextUtils.isEmpty(selectedCompanyCar.cardName)) {
                // Clears cached card info and stores the car's card type as the chosen net number,
                // both in the cache and through EtcUtils, before the read screen opens.
                OpenCardModel.getInstance(OpenCardModel.class).clearOpenCardInfo();
                CacheStore.put("chooseNetNumber", carBean.cardType);
                EtcUtils.saveChooseNetNumber(carBean.cardType);
                Intent intent = EnterpriseDebitHelper.createReadCardIntent(activity);
                intent.setAction("ENTERPRISE_OPEN_CARD");
                // The action tells the read screen this is an enterprise opening; its result
                // returns to onActivityResult.
                startActivityForResult(intent, 100);
            } else {
                EnterpriseDebitHelper.startEnterpriseDebitTypeForResult(activity, companyInfo, searchEnterprise,
                        carBean, 1, 100);
            }
        }
    }

    @Override
    public void onEvent(String eventName, Object data) {
        if (eventName.equals("notify_refresh_enterprise_info")) {
            Logger.log("NOTIFY_REFRESH_ENTERPRISE_INFO", "企业信息刷新");
            // Reloading also rebuilds the tabs through showCompanyInfo and fetches the cars again
            // if the audit allows it.
            loadCompanyInfo();

        }
    }
}
