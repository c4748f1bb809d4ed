/*
 * Serializable holder of two strings, mac2 and fileData, null until set.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class Gx001BInfo implements Serializable {
    public String mac2;
    public String fileData;
}
