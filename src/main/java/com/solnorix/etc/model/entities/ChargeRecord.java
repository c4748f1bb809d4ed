/*
 * Serializable charge order record with public fields. Getters cover most fields, but only
 * orderNo, amount and time have setters, and sourceId and chargeTip have no accessors. The nested
 * OrderState enum pairs each state with a Chinese text returned by getDisplayText.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class ChargeRecord implements Serializable {
    public long id;
    public String orderNo;
    public String amount;
    public long time;
    /**
     * A plain int; nothing in this class maps it to OrderState.
     */
    public int status;
    public String deviceNo;
    public String rated;
    public String payIdentifyCode;
    public String sourceId;
    public String chargeTip;

    public long getId() {
        return id;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getStatus() {
        return status;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public String getRated() {
        return rated;
    }

    public String getPayIdentifyCode() {
        return payIdentifyCode;
    }

    /**
     * Adding or reordering constants changes their ordinal() values.
     */
    public enum OrderState {
        /**
         * Each label is written as Unicode escapes.
         */
        Charged("\u5145\u503c\u6210\u529f"),
        ApplyRefund("\u7533\u8bf7\u9000\u6b3e"),
        NewOrder("\u672a\u652f\u4ed8"),
        Payed("\u5df2\u652f\u4ed8\uff0c\u672a\u5199\u5361"),
        WriteCard("\u5199\u5361\u4e2d"),
        Cancel("\u5df2\u53d6\u6d88"),
        ChargeFailure("\u5145\u503c\u5931\u8d25"),
        RefundSuccess("\u9000\u6b3e\u6210\u529f"),
        RefundFail("\u9000\u6b3e\u5931\u8d25");

        /**
         * The field is public and final, so getDisplayText only mirrors it.
         */
        public final String displayText;

        OrderState(String displayText) {
            this.displayText = displayText;
        }

        public String getDisplayText() {
            return displayText;
        }
    }
}
