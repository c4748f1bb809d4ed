/*
 * Serializable holder of status and reqId strings, null until set.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class GxLevelInfo implements Serializable {
    public String status;
    public String reqId;
}
