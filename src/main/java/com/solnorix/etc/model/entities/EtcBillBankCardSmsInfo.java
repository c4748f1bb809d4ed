/*
 * Serializable type with no fields, so an instance carries no data.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class EtcBillBankCardSmsInfo implements Serializable {
}
