/*
 * Shows the holder, balance, plate and number of the card cached under "UserCard", plus a paged
 * list of its charge records fetched through DepositModel. Pages of 10 are requested with lastId
 * as the cursor. A header pull resets the cursor and replaces the list, and a footer pull appends;
 * isHeaderRefresh tells the async replies which case they belong to. With the intent action
 * "CHARGE_CHOOSE_RECORD", tapping a record returns it to the caller. Otherwise, leaving the screen
 * goes to a card-reading screen.
 */
package com.solnorix.etc.charge;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.storage.cache.CacheStore;
import com.elvelin.gz.hcb.UserCard;
import com.synevik.util.ByteUtils;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.activity.common.EtcBluetoothReadCardActivity;
import com.solnorix.etc.activity.common.ReadCardActivity;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.model.DepositModel;
import com.solnorix.etc.model.ResultCallback;
import com.solnorix.etc.model.entities.ChargeRecord;
import com.solnorix.etc.print.ChargeReceipt;
import com.solnorix.etc.utils.ChannelCardAdapter;
import com.solnorix.etc.utils.ChannelCardDataAdapter;
import com.solnorix.etcobureader.reader.DeviceModelChecker;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugincommons.widget.titlebar.BaseTitleBar;
import com.solnorix.swipemenulistview.FooterRefreshListener;
import com.solnorix.swipemenulistview.HeaderRefreshListener;
import com.solnorix.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

public class ChargeRecordActivity extends BaseActivity implements ResultCallback<List<ChargeRecord>> {

    TextView balanceView;
    TextView cardOwnerView;
    TextView plateNumberView;
    TextView cardNumberView;
    SwipeMenuListView recordListView;
    /**
     * Sent as preId with each query. A header refresh resets it to 0, and onSuccess advances it to
     * the id of the last record received.
     */
    private long lastId = 0;
    private UserCard userCard;
    private ChargeRecordAdapter adapter;

    /**
     * Tells onSuccess and onError which indicator to stop. It is false at start, so the first load
     * from bindViews is handled as a footer load.
     */
    private boolean isHeaderRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        balanceView = (TextView) findViewById(R.id.tv_balance);
        cardOwnerView = (TextView) findViewById(R.id.tv_card_owner);
        plateNumberView = (TextView) findViewById(R.id.tv_vehicle_plate_number);
        cardNumberView = (TextView) findViewById(R.id.tv_card_number);
        recordListView = (SwipeMenuListView) findViewById(R.id.lv_charge_record);
        // userCard is set in initData. Without it, the header views keep their layout text and no
        // adapter is created, so fetched records are not shown.
        if (userCard != null) {
            try {
                ChannelCardAdapter card = new ChannelCardAdapter(userCard.getF0015());
                String cardOwner = new ChannelCardDataAdapter(userCard.getF0016()).getHolderName();
                cardOwnerView.setText(cardOwner);
                // The balance is divided by 100 and shown with two decimals, e.g. 12345 becomes
                // "123.45".
                String balance = String.format("%.2f", userCard.getBalance() / 100.0);
                balanceView.setText("￥" + balance);
                String plateNumber = card.getPlateNumber();
                plateNumberView.setText(plateNumber);
                // Hex of the network-number bytes followed by the card number. loadChargeRecords
                // later reads this same text back as cardNo.
                String cardNumber = ByteUtils.toHexString(card.getNetNoBytes()) + card.getCardNumber();
                cardNumberView.setText(cardNumber);

                // 根据查询的信息，生成充值凭条
                ChargeReceipt receipt = new ChargeReceipt(activity);
                receipt.setBalance(balance);
                StringBuilder stringBuilder = new StringBuilder();
                if (cardOwner.length() > 0) {
                    stringBuilder.append(cardOwner);
                    // Masks the first character of the holder name for the receipt, e.g. "ABC"
                    // becomes "*BC".
                    receipt.setOwnerName(stringBuilder.replace(0, 1, "*").toString());
                }
                if (!TextUtils.isEmpty(cardNumber)) {
                    // Emptying the builder lets each field be masked independently.
                    stringBuilder.setLength(0);
                    stringBuilder.append(cardNumber);
                    // Characters 8 to 16 are replaced by eight asterisks, so a 20-character number
                    // prints as 19 characters. For a number shorter than 17 characters, everything
                    // from index 8 onward is replaced.
                    receipt.setCardNumber(stringBuilder.replace(8, 17, "********").toString());
                }

                if (!TextUtils.isEmpty(plateNumber)) {
                    stringBuilder.setLength(0);
                    // Characters 3 and 4 of the plate become "**", e.g. "AB12345" becomes
                    // "AB1**45".
                    receipt.setPlateNumber(stringBuilder.append(plateNumber).replace(3, 5, "**").toString());
                }
                // In choose mode, the adapter is built with true and the displayed plate;
                // otherwise it is built with false and no plate.
                if ("CHARGE_CHOOSE_RECORD".equals(getIntent().getAction())) {
                    adapter = new ChargeRecordAdapter(activity, new ArrayList<ChargeRecord>(), receipt, true,
                            plateNumberView.getText().toString().trim());
                } else
                    adapter = new ChargeRecordAdapter(activity, new ArrayList<ChargeRecord>(), receipt, false);
                recordListView.setAdapter(adapter);
            } catch (Exception e) {
                // Any failure here leaves adapter null, and onSuccess then returns without adding
                // items.
                e.printStackTrace();
            }
        }
        recordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if ("CHARGE_CHOOSE_RECORD".equals(getIntent().getAction())) {
                    // List positions include header views, so the header count is subtracted to
                    // get the adapter index.
                    int n = recordListView.getHeaderViewsCount();
                    final ChargeRecord record = adapter.getRecord(position - n);
                    // Only a non-null record is returned, together with the plate number currently
                    // on screen, before the screen closes.
                    if (record != null) {
                        Intent intent = new Intent();
                        intent.putExtra("charge_record", record);
                        intent.putExtra("charge_plate_number", plateNumberView.getText().toString().trim());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        });
        if ("CHARGE_CHOOSE_RECORD".equals(getIntent().getAction()))
            titleBar.setTitleText(getString(R.string.choose_charge_record));

        // The first page is requested only after the card number view has been filled, because the
        // query reads cardNo from that view.
        loadChargeRecords();
    }

    private void loadChargeRecords() {
        // Query parameters: 10 records per page, the card number as displayed, and lastId as the
        // cursor.
        ArrayMap<String, Object> properties = new ArrayMap<>();
        properties.put("pageCount", 10);
        properties.put("cardNo", cardNumberView.getText().toString());
        properties.put("preId", lastId);
        DepositModel.getInstance(DepositModel.class).queryDeposits(activity, properties, this);

    }

    @Override
    protected void initData() {
        super.initData();
        // Card taken from the shared cache under "UserCard", the same key ChargeSucceedActivity
        // removes in its onDestroy.
        userCard = (UserCard) CacheStore.get("UserCard");
    }

    @Override
    protected void bindListeners() {

        super.bindListeners();
        titleBar.setOnBtnClickListener(new BaseTitleBar.ButtonClickListener() {
            @Override
            public void onLeftBtnClick(View view) {
                // Choose mode simply returns to the caller. Otherwise the user is sent to
                // ReadCardActivity when DeviceModelChecker supports the device, or to the
                // Bluetooth reader otherwise, with action "ChargeRecord".
                if ("CHARGE_CHOOSE_RECORD".equals(getIntent().getAction())) {
                    finish();
                } else {
                    Intent intent;
                    if (DeviceModelChecker.isSupported()) {
                        intent = new Intent(activity, ReadCardActivity.class);
                    } else {
                        intent = new Intent(activity, EtcBluetoothReadCardActivity.class);
                    }
                    intent.setAction("ChargeRecord");
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            }

            @Override
            public void onRightBtnClick(View view) {

            }
        });
        recordListView.setOnHeaderRefreshListener(new HeaderRefreshListener() {
            @Override
            public void onHeaderRefresh() {
                // Resetting the cursor reloads from the first page, and setting isHeaderRefresh
                // makes onSuccess clear the old items.
                lastId = 0;
                loadChargeRecords();
                isHeaderRefresh = true;
            }
        });
        recordListView.setOnFooterRefreshListener(new FooterRefreshListener() {
            @Override
            public void onFooterRefresh() {
                // lastId is kept, so the query continues after the last record already listed.
                loadChargeRecords();
                isHeaderRefresh = false;
            }
        });
    }

    @Override
    protected int getPageTitle() {
        return R.string.charge_etc_record;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_charge_record;
    }

    @Override
    public void onSuccess(List<ChargeRecord> records) {
        // A header refresh replaces the list and collapses the header; any other load appends and
        // stops footer loading.
        if (isHeaderRefresh) {
            if (adapter != null) {
                adapter.clearItems();
            }
            recordListView.collapseHeader();
        } else {
            recordListView.finishFooterLoading();
        }
        if (adapter == null) {
            return;
        }
        adapter.addItems(records);
        adapter.notifyDataSetChanged();
        // An empty or null page leaves lastId unchanged. If the last record of a page has id 41,
        // the next footer query sends preId 41.
        if (records != null && records.size() >= 1) {
            lastId = records.get(records.size() - 1).getId();
        }
    }

    @Override
    public void onError(ErrorCode status) {
        // Stops whichever indicator the failed load started, then shows the message carried by the
        // ErrorCode.
        if (isHeaderRefresh) {
            recordListView.collapseHeader();
        } else {
            recordListView.finishFooterRefresh();
            recordListView.finishFooterLoading();
        }
        Toast.makeText(activity, status.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // Same routing as the title bar's left button, but without the transition animation.
        if ("CHARGE_CHOOSE_RECORD".equals(getIntent().getAction())) {
            this.finish();
        } else {
            Intent intent;
            if (DeviceModelChecker.isSupported()) {
                intent = new Intent(activity, ReadCardActivity.class);
            } else {
                intent = new Intent(activity, EtcBluetoothReadCardActivity.class);
            }
            intent.setAction("ChargeRecord");
            startActivity(intent);
            this.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getPageName() {
        return getString(R.string.pv_recharge_history);
    }

    @Override
    public String getPageId() {
        return getString(R.string.pv_information_query_module);
    }
}
