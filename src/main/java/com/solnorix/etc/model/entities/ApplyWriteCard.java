/*
 * Serializable holder of one write-card request: card number, order, the blance field, apply time,
 * payment account and type, trade bill and deposit history. The fields are public and the setters
 * only assign; cardNo and blance have no setter.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class ApplyWriteCard implements Serializable {
    public String cardNo;
    public String orderNo;
    public String blance;
    /**
     * A long, unlike the string fields around it.
     */
    public long applyTime;
    public String payAccount;
    public String payType;
    public String tradeBill;
    public String depositHistory;

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setApplyTime(long applyTime) {
        this.applyTime = applyTime;
    }

    public void setPayAccount(String payAccount) {
        this.payAccount = payAccount;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public void setTradeBill(String tradeBill) {
        this.tradeBill = tradeBill;
    }

    public void setDepositHistory(String depositHistory) {
        this.depositHistory = depositHistory;
    }
}
