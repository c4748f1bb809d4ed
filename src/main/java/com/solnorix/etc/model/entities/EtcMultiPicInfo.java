/*
 * Serializable holder of an int type plus storeId and imageUrl strings.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class EtcMultiPicInfo implements Serializable {
    public int type;
    public String storeId;
    public String imageUrl;
}
