/*
 * Serializable holder of a code string and an int returnMoney, which defaults to 0.
 */
package com.solnorix.etc.guangxi.bean;

import java.io.Serializable;

public class UploadCheckResult implements Serializable {

    public String code;
    public int returnMoney;

}
