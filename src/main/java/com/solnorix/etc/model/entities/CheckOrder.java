/*
 * Serializable order-check result with order number, rated, pay identify code, an int status and
 * sourceId; every field except sourceId has a getter.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class CheckOrder implements Serializable {
    public String orderNo;
    public String rated;
    public String payIdentifyCode;
    public int status;
    public String sourceId;

    public String getOrderNo() {
        return orderNo;
    }

    public String getRated() {
        return rated;
    }

    public String getPayIdentifyCode() {
        return payIdentifyCode;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Separate from the int status field; nothing here converts between them.
     */
    public enum Status {
        CHARGE_SUCCESS, UN_PAY, PAYED, APPLY_WRITE_CARD
    }
}
