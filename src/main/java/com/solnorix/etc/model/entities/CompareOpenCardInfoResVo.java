/*
 * Serializable result of an open-card info comparison: five string fields with no accessors.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class CompareOpenCardInfoResVo implements Serializable {
    public String result;
    public String reason;
    public String systemFailReason;
    public String needReplyMsg;
    public String openCardInfoId;
}
