/*
 * Describes an open-card voucher that ReceiptPrinterManager prints through the Receipt interface.
 * Callers set fields, then getDetails builds ordered rows from whichever fields are filled, with
 * labels taken from string resources via the stored Context. The title uses the same Context, the
 * footer is null and the divider is a single space.
 */
package com.solnorix.etc.print;

import android.content.Context;
import android.text.TextUtils;

import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.utils.date.DateUtils;

import java.util.LinkedHashMap;

/**
 * 开卡凭证
 */
public class OpenCardReceipt implements Receipt {

    public String ownerName;
    public String cardNumber;
    public String plateNumber;
    public String voucherNumber;
    public String handleCompany;
    public String transactor;
    /**
     * Zero, the default, leaves the time row out of the details.
     */
    public long handleTime;

    /**
     * Must be non-null before getTitle or getDetails is called, since both resolve strings through
     * it.
     */
    public Context context;

    public OpenCardReceipt(Context context) {
        this.context = context;
    }


    public String getVoucherNumber() {
        return voucherNumber;
    }

    public void setVoucherNumber(String voucherNumber) {
        this.voucherNumber = voucherNumber;
    }

    public String getHandleCompany() {
        return handleCompany;
    }

    public void setHandleCompany(String handleCompany) {
        this.handleCompany = handleCompany;
    }

    public String getTransactor() {
        return transactor;
    }

    public void setTransactor(String transactor) {
        this.transactor = transactor;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setHandleTime(long handleTime) {
        this.handleTime = handleTime;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.open_card_voucher);
    }

    @Override
    public String getDivider() {
        return " ";
    }


    @Override
    public String getFooter() {
        return null;
    }

    @Override
    public LinkedHashMap<String, String> getDetails() {
        // Rows appear in insertion order: owner, card, plate, voucher number, transactor, handling
        // company, time. Every row here is optional, so a receipt with no fields set prints only
        // its title and the divider.
        LinkedHashMap<String, String> details = new LinkedHashMap<>();

        // TextUtils.isEmpty treats null and the empty string alike, so either one leaves the row
        // out.
        if (!TextUtils.isEmpty(ownerName)) {
            details.put(context.getString(R.string.card_owner_with_blank), ownerName);
        }

        if (!TextUtils.isEmpty(getCardNumber())) {
            details.put(context.getString(R.string.card_number_with_colon), getCardNumber());
        }

        if (!TextUtils.isEmpty(getPlateNumber())) {
            String plateNumber = getPlateNumber();
            details.put(context.getString(R.string.vehicle_plate_number_with_colon), plateNumber);
        }

        if (!TextUtils.isEmpty(getVoucherNumber())) {
            details.put(context.getString(R.string.voucher_number_with_colon), getVoucherNumber());
        }

        if (!TextUtils.isEmpty(getTransactor())) {
            details.put(context.getString(R.string.transactor_with_colon), getTransactor());
        }

        if (!TextUtils.isEmpty(getHandleCompany())) {
            details.put(context.getString(R.string.handle_company_with_colon), getHandleCompany());
        }

        if (handleTime > 0) {
            details.put(context.getString(R.string.handle_time_with_colon),
                    DateUtils.format(handleTime, "yyyy-MM-dd HH:mm"));
        }

        return details;
    }
}
