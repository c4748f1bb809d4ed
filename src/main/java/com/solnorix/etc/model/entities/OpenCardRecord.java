/*
 * Serializable record with read-only getters over public fields, so values are set by direct
 * assignment; all fields are strings except the long time.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class OpenCardRecord implements Serializable {
    public String cardNo;
    public String motorCard;
    public String orderNo;
    public String owen;
    public String creater;
    public String creatCompany;
    public long time;

    public String getCardNo() {
        return cardNo;
    }

    public String getMotorCard() {
        return motorCard;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getOwen() {
        return owen;
    }

    public String getCreater() {
        return creater;
    }

    public String getCreatCompany() {
        return creatCompany;
    }

    /**
     * Reads 0 when time was never assigned.
     */
    public long getTime() {
        return time;
    }
}
