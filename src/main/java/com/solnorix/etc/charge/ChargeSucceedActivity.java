/*
 * Result screen after a charge or card write. It shows the cached card's holder, balance, plate
 * and number, and builds a masked receipt. The charge record from the "ChargeRecord" extra
 * supplies amount, order number and time when the user prints. The Done button, the title bar's
 * back button and the system back all end in backToEtcHome, and destroying the screen removes the
 * cached "UserCard" entry.
 */
package com.solnorix.etc.charge;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.storage.cache.CacheStore;
import com.elvelin.gz.hcb.UserCard;
import com.synevik.util.ByteUtils;
import com.solnorix.admin.commons.listener.OnSingleClickListener;
import com.solnorix.common.wiget.FlatButton;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.model.entities.ChargeRecord;
import com.solnorix.etc.print.ChargeReceipt;
import com.solnorix.etc.print.ReceiptPrinterManager;
import com.solnorix.etc.router.EtcRouter;
import com.solnorix.etc.utils.ChannelCardAdapter;
import com.solnorix.etc.utils.ChannelCardDataAdapter;
import com.solnorix.etcobureader.reader.DeviceModelChecker;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugin.admin.commons.app.ActivityStack;
import com.solnorix.plugin.admin.commons.osgi.HostServiceClient;
import com.solnorix.plugincommons.widget.titlebar.BaseTitleBar;

import java.io.Serializable;

public class ChargeSucceedActivity extends BaseActivity {

    TextView balanceView;
    TextView cardOwnerView;
    TextView plateNumberView;
    TextView cardNumberView;
    TextView tipView;
    TextView activeView;
    FlatButton printButton;

    ChargeReceipt receipt;
    ChargeRecord chargeRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getPageTitle() {
        // The action "writeCard" selects the write-card title; any other action, including none,
        // gets the charge title.
        return "writeCard".equals(getIntent().getAction())
                ? R.string.write_card_success
                : R.string.etc_charge_succeed;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_charge_succeed;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        balanceView = (TextView) findViewById(R.id.tv_balance);
        cardOwnerView = (TextView) findViewById(R.id.tv_card_owner);
        plateNumberView = (TextView) findViewById(R.id.tv_vehicle_plate_number);
        cardNumberView = (TextView) findViewById(R.id.tv_card_number);
        tipView = (TextView) findViewById(R.id.tv_tip);
        activeView = (TextView) findViewById(R.id.tv_active);
        printButton = (FlatButton) findViewById(R.id.btn_print);

        // Read from the shared cache under "UserCard", the key ChargeRecordActivity also uses;
        // onDestroy removes it.
        UserCard userCard = (UserCard) CacheStore.get("UserCard");
        final Serializable serializable = getIntent().getSerializableExtra("ChargeRecord");
        // Without the extra, no text is filled and receipt stays null, so printReceipt only
        // disables the button.
        if (serializable != null) {
            chargeRecord = (ChargeRecord) serializable;

            // Only the "writeCard" action swaps the tip text.
            if ("writeCard".equals(getIntent().getAction())) {
                tipView.setText(R.string.write_card_success_check_balance);
            }
            // The extra line becomes visible only when the record carries a non-empty chargeTip.
            if (!TextUtils.isEmpty(chargeRecord.chargeTip)) {
                activeView.setVisibility(View.VISIBLE);
                activeView.setText(chargeRecord.chargeTip);
            }

            if (userCard != null) {
                try {
                    ChannelCardAdapter card = new ChannelCardAdapter(userCard.getF0015());
                    String cardOwner = new ChannelCardDataAdapter(userCard.getF0016()).getHolderName();
                    cardOwnerView.setText(cardOwner);
                    // The balance is divided by 100 with two decimals, e.g. 12345 becomes
                    // "123.45".
                    String balance = String.format("%.2f", userCard.getBalance() / 100.0);
                    balanceView.setText("￥" + balance);
                    String plateNumber = card.getPlateNumber();
                    plateNumberView.setText(plateNumber);
                    String cardNumber = ByteUtils.toHexString(card.getNetNoBytes()) + card.getCardNumber();
                    cardNumberView.setText(cardNumber);

                    // 根据查询的信息，生成充值凭条
                    receipt = new ChargeReceipt(activity);
                    receipt.setBalance(balance);
                    // Masking matches ChargeRecordActivity: the first character of the name,
                    // characters 8 to 16 of the card number, and characters 3 and 4 of the plate.
                    StringBuilder stringBuilder = new StringBuilder();
                    if (cardOwner.length() > 0) {
                        stringBuilder.append(cardOwner);
                        receipt.setOwnerName(stringBuilder.replace(0, 1, "*").toString());
                    }
                    if (!TextUtils.isEmpty(cardNumber)) {
                        stringBuilder.setLength(0);
                        stringBuilder.append(cardNumber);
                        receipt.setCardNumber(stringBuilder.replace(8, 17, "********").toString());
                    }

                    if (!TextUtils.isEmpty(plateNumber)) {
                        stringBuilder.setLength(0);
                        receipt.setPlateNumber(stringBuilder.append(plateNumber).replace(3, 5, "**").toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (!DeviceModelChecker.isSupported()) {
            // Printing is offered only when DeviceModelChecker reports the device as supported.
            printButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        titleBar.setOnBtnClickListener(new BaseTitleBar.ButtonClickListener() {
            @Override
            public void onLeftBtnClick(View view) {
                backToEtcHome();
            }

            @Override
            public void onRightBtnClick(View view) {

            }
        });
        printButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                printReceipt();
            }
        });
        findViewById(R.id.btn_done).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                backToEtcHome();
            }
        });
    }

    private void backToEtcHome() {
        // In the com.solnorix.etc host this opens the ETC home and closes only this screen. In any
        // other host every activity on the stack is closed.
        if ("com.solnorix.etc".equals(HostServiceClient.getInstance().getHostPackage())) {
            EtcRouter.openUrl("wlqq://activity/etc_home");
            finish();
        } else {
            ActivityStack.getInstance().finishAll();
        }
        // The transition is applied in both branches.
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    void printReceipt() {
        // With no record or receipt there is nothing to print, so the button is disabled.
        if (chargeRecord == null || receipt == null) {
            printButton.setEnabled(false);
        } else {
            // Amount, order number and time are copied from the record at print time, not when the
            // screen opens.
            receipt.setChargeAmount(chargeRecord.getAmount());
            StringBuilder stringBuilder = new StringBuilder().append(chargeRecord.getOrderNo());
            // The first eight characters of the order number are dropped, e.g. "ABCDEFGH123456"
            // prints as "123456". A number of eight characters or fewer prints as empty.
            receipt.setOrderNumber(stringBuilder.replace(0, 8, "").toString());
            receipt.setHandleTime(chargeRecord.getTime());
            // A new printer manager is created for each print.
            new ReceiptPrinterManager(this).print(receipt);
        }
    }

    @Override
    public void onBackPressed() {
        // super runs first, and backToEtcHome then routes to the next screen.
        super.onBackPressed();
        backToEtcHome();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the card shared under "UserCard", which ChargeRecordActivity also reads.
        CacheStore.remove("UserCard");
    }
}
