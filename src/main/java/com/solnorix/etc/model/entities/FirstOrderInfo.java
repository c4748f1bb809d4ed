/*
 * Serializable holder of three string flags and a nested FirstOrder, itself Serializable so the
 * whole object serializes.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class FirstOrderInfo implements Serializable {
    public FirstOrder firstOrder;
    public String haveFirst;
    public String isHcbCard;
    public String gxChangeSuccess;

    public static class FirstOrder implements Serializable {
        public String firstDepositAmount;
    }
}
