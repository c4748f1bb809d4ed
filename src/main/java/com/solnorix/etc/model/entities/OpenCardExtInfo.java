/*
 * Serializable holder of a userId string and an isNewProcess flag, false until set.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class OpenCardExtInfo implements Serializable {
    public String userId;
    public boolean isNewProcess;
}
