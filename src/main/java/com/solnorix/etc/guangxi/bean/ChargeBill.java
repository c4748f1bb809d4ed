/*
 * Serializable holder of two public strings, billno and code, with no behaviour.
 */
package com.solnorix.etc.guangxi.bean;

import java.io.Serializable;

public class ChargeBill implements Serializable {

    public String billno;
    public String code;

}
