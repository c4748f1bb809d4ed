/*
 * Serializable terminal record set once through the constructor. getTerminalNo returns tNo and
 * getMerchantNo returns nNo.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
    public String tNo;
    public String nNo;
    /**
     * Has no getter and is read through the field.
     */
    public int version;

    public DeviceInfo(String tNo, String nNo, int version) {
        this.tNo = tNo;
        this.nNo = nNo;
        this.version = version;
    }

    public String getTerminalNo() {
        return tNo;
    }

    public String getMerchantNo() {
        return nNo;
    }
}
