/*
 * Serializable order record with string ids, amount and rated text, and a long createTime.
 * Accessors are uneven: tradeNo, rated and sourceId have only getters and createTime only a
 * setter, so those are otherwise reached through the public fields, and createTime reads 0 until
 * set.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class TradeOrder implements Serializable {
    public String orderNo;
    public String tradeNo;
    public String amount;
    public String rated;
    public String seller;
    public String sourceId;
    public long createTime;

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getRated() {
        return rated;
    }

    public String getSeller() {
        return seller;
    }

    public void setSeller(String seller) {
        this.seller = seller;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
