/*
 * Serializable carrier of an amount and its two recharge limits plus code and billno; the long
 * fields start at 0 and the strings at null until assigned.
 */
package com.solnorix.etc.guangxi.bean;

import java.io.Serializable;

/**
 * Comment：充值限额
 */

public class ChargeLimit implements Serializable {

    /**
     * 金额
     */
    public long amount;
    /**
     * 充值上限
     */
    public long rechargeUpperLimit;
    /**
     * 充值下限
     */
    public long rechargeDownLimit;
    public String code;
    public String billno;

}
