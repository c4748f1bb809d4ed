/*
 * Shows the voucher for a completed card opening and lets the user print it. On creation it
 * queries the open record for the card number cached under "CardNumber". onSuccess fills the text
 * views and builds an OpenCardReceipt from the same record, and the print button hands that
 * receipt to ReceiptPrinterManager. The print button is hidden on devices that DeviceModelChecker
 * does not support, and query errors leave the page unchanged.
 */
package com.solnorix.etc.open;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.storage.cache.CacheStore;
import com.solnorix.common.wiget.FlatButton;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.constanct.DateFormats;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.model.OpenRecordModel;
import com.solnorix.etc.model.ResultCallback;
import com.solnorix.etc.model.entities.OpenCardRecord;
import com.solnorix.etc.print.OpenCardReceipt;
import com.solnorix.etc.print.ReceiptPrinterManager;
import com.solnorix.etcobureader.reader.DeviceModelChecker;
import com.solnorix.phantom.plugin.etcmanager.R;

import java.util.Date;

public class OpenCardVoucherActivity extends BaseActivity implements ResultCallback<OpenCardRecord> {
    TextView voucherNumberView;
    TextView transactorView;
    TextView handleCompanyView;
    TextView handleTimeView;
    TextView cardNumberView;
    TextView cardOwnerView;
    TextView plateNumberView;
    FlatButton printButton;
    /**
     * Stays null until onSuccess builds it. The print click passes whatever it holds at that
     * moment.
     */
    private OpenCardReceipt receiptPrinter;

    @Override
    protected int getPageTitle() {
        return R.string.open_card_voucher;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_open_card_voucher;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final OpenRecordModel recordModel = OpenRecordModel.getInstance(OpenRecordModel.class);
        final String cardNumber = (String) CacheStore.get("CardNumber");
        // The query result arrives in onSuccess, which writes to the views bound in initData.
        recordModel.queryOpenRecord(activity, cardNumber, this);
    }

    @Override
    protected void initData() {
        super.initData();
        voucherNumberView = (TextView) findViewById(R.id.tv_voucher_number);
        transactorView = (TextView) findViewById(R.id.tv_transactor);
        handleCompanyView = (TextView) findViewById(R.id.tv_handle_company);
        handleTimeView = (TextView) findViewById(R.id.tv_handle_time);
        cardNumberView = (TextView) findViewById(R.id.tv_card_number);
        cardOwnerView = (TextView) findViewById(R.id.tv_card_owner);
        plateNumberView = (TextView) findViewById(R.id.tv_vehicle_plate_number);
        printButton = (FlatButton)findViewById(R.id.btn_print);
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        // Hiding the button on unsupported models means printing can only be started on devices
        // that DeviceModelChecker accepts.
        if(!DeviceModelChecker.isSupported()){
            printButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new printer manager is created for each click, bound to this activity.
                ReceiptPrinterManager printerManager = new ReceiptPrinterManager(activity);
                printerManager.print(receiptPrinter);
            }
        });
    }

    @Override
    public void onSuccess(OpenCardRecord openRecord) {
        cardNumberView.setText(openRecord.getCardNo());
        // The first eight characters of the order number are dropped. For example, "ABCDEFGH1234"
        // shows as "1234", and an order number of eight characters or fewer shows as empty because
        // StringBuilder.replace clamps the end index to the length.
        voucherNumberView.setText(new StringBuilder().append(openRecord.getOrderNo()).replace(0, 8, "").toString());
        transactorView.setText(openRecord.getCreater());
        cardOwnerView.setText(openRecord.getOwen());
        handleCompanyView.setText(openRecord.getCreatCompany());
        // getTime is read as epoch milliseconds and formatted to minute precision for display. The
        // receipt receives the raw value instead.
        handleTimeView.setText(DateFormats.minuteFormatHolder.get().format(new Date(openRecord.getTime())));
        plateNumberView.setText(openRecord.getMotorCard());

        receiptPrinter = new OpenCardReceipt(activity);
        receiptPrinter.setCardNumber(openRecord.getCardNo());
        receiptPrinter.setHandleCompany(openRecord.getCreatCompany());
        // The same eight-character trim is applied here, so the printed voucher number matches the
        // one on screen.
        receiptPrinter.setVoucherNumber(new StringBuilder().append(openRecord.getOrderNo()).replace(0, 8, "").toString());
        receiptPrinter.setHandleTime(openRecord.getTime());
        receiptPrinter.setOwnerName(openRecord.getOwen());
        receiptPrinter.setTransactor(openRecord.getCreater());
        receiptPrinter.setPlateNumber(openRecord.getMotorCard());
    }

    /**
     * Query failures leave the views as the layout set them and leave receiptPrinter unset.
     */
    @Override
    public void onError(ErrorCode errorCode) {

    }

    @Override
    public String getPageName() {
        return getString(R.string.pv_open_card_records);
    }

    @Override
    public String getPageId() {
        return getString(R.string.pv_information_query_module);
    }
}
