/*
 * Describes a charge voucher that ReceiptPrinterManager prints through the Receipt interface.
 * Callers fill the fields through setters or directly, then the printer asks for title, details,
 * footer and divider. getDetails turns the filled fields into ordered label-value rows, resolving
 * each label from string resources with the stored Context.
 */
package com.solnorix.etc.print;

import android.content.Context;
import android.text.TextUtils;

import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.utils.date.DateUtils;

import java.util.LinkedHashMap;

/**
 * 电子圈存凭证
 */
public class ChargeReceipt implements Receipt {


    public String ownerName;

    public String chargeAmount;

    public String balance;

    public String cardNumber;

    public String plateNumber;

    public String orderNumber;

    /**
     * Zero, the default, leaves the time row out of the details.
     */
    public long handleTime;

    /**
     * Used by getTitle and getDetails to resolve strings, so it must be non-null before the
     * receipt is printed.
     */
    public Context context;

    public ChargeReceipt(Context context) {
        this.context = context;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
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


    public String getChargeAmount() {
        return chargeAmount;
    }

    public void setChargeAmount(String chargeAmount) {
        this.chargeAmount = chargeAmount;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setHandleTime(long handleTime) {
        this.handleTime = handleTime;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.charge_voucher);
    }

    /**
     * A single space is not empty, so the printer's divider step still runs and adds 114 to the y
     * position.
     */
    @Override
    public String getDivider() {
        return " ";
    }


    /**
     * Null makes the printer skip the footer block and its fixed 280 of height.
     */
    @Override
    public String getFooter() {
        return null;
    }

    @Override
    public LinkedHashMap<String, String> getDetails() {
        // Insertion order is print order: owner, amount, balance, card, plate, order number, time.
        // Labels go in without a separator because the printer joins label and value directly.
        LinkedHashMap<String, String> details = new LinkedHashMap<>();

        if (!TextUtils.isEmpty(ownerName)) {
            details.put(context.getString(R.string.card_owner_with_blank), getOwnerName());
        }

        // Amount and balance are added even when unset; String.valueOf turns a null field into the
        // text null.
        details.put(context.getString(R.string.charge_amount_with_colon), String.valueOf(getChargeAmount()));
        details.put(context.getString(R.string.balance_with_colon), String.valueOf(getBalance()));

        if (!TextUtils.isEmpty(getCardNumber())) {
            details.put(context.getString(R.string.card_number_with_colon), getCardNumber());
        }

        if (!TextUtils.isEmpty(getPlateNumber())) {
            String plateNumber = getPlateNumber();
            details.put(context.getString(R.string.vehicle_plate_number_with_colon), plateNumber);
        }

        if (!TextUtils.isEmpty(getOrderNumber())) {
            details.put(context.getString(R.string.order_number_with_colon), getOrderNumber());
        }

        // Example: handleTime 0 adds no time row, while any positive value is formatted as
        // yyyy-MM-dd HH:mm.
        if (handleTime > 0) {
            details.put(context.getString(R.string.handle_time_with_colon),
                    DateUtils.format(handleTime, "yyyy-MM-dd HH:mm"));
        }

        return details;
    }
}
