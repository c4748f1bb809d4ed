/*
 * Serializable holder of one creditApplicantId string, null until set.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class EtcBillAddCreditApplicantInfo implements Serializable {
    public String creditApplicantId;
}
