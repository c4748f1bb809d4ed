/*
 * Serializable holder of one tradeNo string, null until set.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class EtcBillBankApplyInfo implements Serializable {
    public String tradeNo;
}
