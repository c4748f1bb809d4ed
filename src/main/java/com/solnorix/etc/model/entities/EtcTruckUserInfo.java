/*
 * Serializable holder of one userId string, null until set.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class EtcTruckUserInfo implements Serializable {
    public String userId;
}
