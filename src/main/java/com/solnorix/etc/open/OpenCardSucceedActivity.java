/*
 * Shows the result after an ETC card is opened. Owner and plate come from intent extras, the card
 * number from the OpenCardInfo passed as card_info, and a balance only when a UserCard object is
 * available. With that object present it also queries OpenRecordModel for the open record, and
 * onSuccess builds the receipt that the print button sends to ReceiptPrinterManager. The done
 * buttons, the title bar's left button and the back key all route through backToHostApp, while the
 * back-to-manage button, shown only for the by_other_app tag, ends the whole process.
 */
package com.solnorix.etc.open;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvelin.gz.hcb.UserCard;
import com.solnorix.admin.commons.listener.OnSingleClickListener;
import com.solnorix.common.wiget.FlatButton;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.model.OpenRecordModel;
import com.solnorix.etc.model.ResultCallback;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.model.entities.OpenCardRecord;
import com.solnorix.etc.print.OpenCardReceipt;
import com.solnorix.etc.print.ReceiptPrinterManager;
import com.solnorix.etc.router.EtcRouter;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etcobureader.reader.DeviceModelChecker;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugin.admin.commons.app.ActivityStack;
import com.solnorix.plugin.admin.commons.osgi.HostServiceClient;
import com.solnorix.plugincommons.widget.titlebar.BaseTitleBar;
import com.solnorix.track.BusinessTracker;

/**
 * 开卡成功信息
 */
public class OpenCardSucceedActivity extends BaseActivity implements ResultCallback<OpenCardRecord>{

    TextView balanceView, ownerView, plateNumberView, cardNumberView;
    FlatButton printButton, doneButton, backToManageButton;

    /**
     * Two alternative panels: bindViews hides the truck panel and shows the other, yet fills both
     * with the same owner, plate and card number.
     */
    LinearLayout truckLayout, noOpenLayout;
    TextView truckNumberView, truckOwnerView, etcCardNumberView;
    TextView openTipTitleView, openTipContentView;
    FlatButton doneOpenButton, doneHomeButton;
    private OpenCardInfo cardInfo;

    /**
     * Null until onSuccess delivers the open record; printReceipt does nothing before then.
     */
    private OpenCardReceipt receiptData;

    @Override
    protected int getPageTitle() {
        return R.string.open_card_success;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.open_card_succeed;
    }

    @Override
    protected void initData() {
        super.initData();
        balanceView = (TextView) findViewById(R.id.tv_balance);
        ownerView = (TextView) findViewById(R.id.tv_card_owner);
        plateNumberView = (TextView) findViewById(R.id.tv_vehicle_plate_number);
        cardNumberView = (TextView) findViewById(R.id.tv_card_number);
        printButton = (FlatButton) findViewById(R.id.btn_print);
        doneButton = (FlatButton) findViewById(R.id.btn_done);
        backToManageButton = (FlatButton) findViewById(R.id.back_to_manage);

        truckLayout = (LinearLayout) this.findViewById(R.id.ll_open_truck);
        noOpenLayout = (LinearLayout) this.findViewById(R.id.ll_no_open);
        truckNumberView = (TextView) this.findViewById(R.id.tv_truck_number);
        truckOwnerView = (TextView) this.findViewById(R.id.tv_truck_card_owner);
        etcCardNumberView = (TextView) this.findViewById(R.id.tv_etc_card_number);
        openTipTitleView = (TextView) this.findViewById(R.id.tv_open_tip_title);
        openTipContentView = (TextView) this.findViewById(R.id.tv_open_tip_context);
        doneOpenButton = (FlatButton) this.findViewById(R.id.btn_done_open);
        doneHomeButton = (FlatButton) this.findViewById(R.id.btn_done_home);

    }

    @Override
    protected void bindViews() {
        super.bindViews();
        truckLayout.setVisibility(View.GONE);
        noOpenLayout.setVisibility(View.VISIBLE);
        cardInfo = (OpenCardInfo) getIntent().getSerializableExtra("card_info");
        BusinessTracker.getInstance().track("etc_business_track","etc_open_card","success_open_card", EtcUtils.selfAppTag);
        // The back-to-manage button appears only when EtcUtils.selfAppTag equals "by_other_app".
        if ("by_other_app".equals(EtcUtils.selfAppTag)) {
            backToManageButton.setVisibility(View.VISIBLE);
        }
        else {
            backToManageButton.setVisibility(View.GONE);
        }
        UserCard userCard = (UserCard) com.b.a.b.b("UserCard");

        // Printing is offered only on device models that DeviceModelChecker supports.
        if (DeviceModelChecker.isSupported()) {
            printButton.setVisibility(View.VISIBLE);
        }
        else {
            printButton.setVisibility(View.GONE);
        }

        // Without a UserCard the page fills text from the extras only: no balance is shown and no
        // open record is queried, so no receipt can be printed.
        if (userCard == null) {
            try {
                if (cardInfo != null) {
                    ownerView.setText(getIntent().getStringExtra("owner"));
                    plateNumberView.setText(getIntent().getStringExtra("licenseNo"));
                    cardNumberView.setText(cardInfo.getCardNo());

                    truckNumberView.setText(getIntent().getStringExtra("licenseNo"));
                    truckOwnerView.setText(getIntent().getStringExtra("owner"));
                    etcCardNumberView.setText(cardInfo.getCardNo());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Passes this activity as the ResultCallback, so the record comes back through
                // onSuccess and onError below.
                OpenRecordModel.getInstance(OpenRecordModel.class).queryOpenRecord(activity, cardInfo.getCardNo(), this);

                ownerView.setText(getIntent().getStringExtra("owner"));
                // The balance is divided by 100 and shown with two decimals, so 12345 becomes
                // 123.45.
                String balanceStr = String.format("%.2f", userCard.getBalance() / 100.0);
                balanceView.setText(balanceStr);
                plateNumberView.setText(getIntent().getStringExtra("licenseNo"));
                cardNumberView.setText(cardInfo.getCardNo());

                truckNumberView.setText(getIntent().getStringExtra("licenseNo"));
                truckOwnerView.setText(getIntent().getStringExtra("owner"));
                etcCardNumberView.setText(cardInfo.getCardNo());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onDoneClicked() {

    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        titleBar.setOnBtnClickListener(new BaseTitleBar.ButtonClickListener() {

            @Override
            public void onLeftBtnClick(View v) {
                backToHostApp();
            }

            @Override
            public void onRightBtnClick(View v) {

            }
        });

        backToManageButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                OpenCardSucceedActivity.this.exitApp();
            }
        });

        printButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                printReceipt();
            }
        });

        doneButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                backToHostApp();
            }
        });

        doneHomeButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                backToHostApp();
            }
        });

        doneOpenButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                onDoneClicked();
                backToHostApp();
            }
        });
    }

    /**
     * Finishes this page and every activity in ActivityStack, then System.exit(0) terminates the
     * process, so nothing after it runs.
     */
    private void exitApp() {
        finish();
        ActivityStack.getInstance().finishAll();
        System.exit(0);
    }

    /**
     * 回退到ETC接入方APP
     */
    private void backToHostApp() {
        // Inside the host package com.solnorix.etc, the page routes to the ETC home and closes only
        // itself. In any other host the whole activity stack is finished.
        if ("com.solnorix.etc".equals(HostServiceClient.getInstance().getHostPackage())) {
            EtcRouter.openUrl("wlqq://activity/etc_home");
            finish();
        } else {
            ActivityStack.getInstance().finishAll();
        }
    }

    /**
     * 打印卡片信息
     */
    private void printReceipt() {
        // No-op until the open-record query has succeeded.
        if (receiptData != null) {
            new ReceiptPrinterManager(activity).print(receiptData);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The back key also routes through backToHostApp after the default handling.
        backToHostApp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        com.b.a.b.c("UserCard");
    }

    @Override
    public void onSuccess(OpenCardRecord result) {
        receiptData = new OpenCardReceipt(activity);
        receiptData.setCardNumber(result.getCardNo());
        receiptData.setHandleCompany(result.getCreatCompany());
        // The voucher number is the order number with its first 8 characters removed, so
        // ABCD12345678 becomes 5678. StringBuilder.replace clamps the end to the length, so an
        // order number of 8 or fewer characters yields an empty voucher number.
        receiptData.setVoucherNumber(new StringBuilder().append(result.getOrderNo()).replace(0, 8, "").toString());
        receiptData.setHandleTime(result.getTime());
        receiptData.setOwnerName(result.getOwen());
        receiptData.setTransactor(result.getCreater());
        receiptData.setPlateNumber(result.getMotorCard());
    }

    @Override
    public void onError(ErrorCode code) {

    }
}
