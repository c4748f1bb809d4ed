/*
 * Gives the CardHolder record several setter names for the same fields. The four name setters all
 * call setName, the two number setters call setIdNumber, and the two type setters call setLevel,
 * so each group writes one field.
 */
package com.solnorix.etc.carddata;

import com.elvelin.card.gz.CardHolder;

/**
 * 卡内0016文件(持卡人基本信息), the CardHolder layout; the id type is its last byte.
 */
public class AccountRecord extends CardHolder {

    public AccountRecord(byte[] data) {
        super(data);
    }

    public void setAccountName(String name) {
        setName(name);
    }

    public void setCustomName(String name) {
        setName(name);
    }

    public void setHolderName(String name) {
        setName(name);
    }

    public void setOwnerName(String name) {
        setName(name);
    }

    public void setIdCard(String idNumber) {
        setIdNumber(idNumber);
    }

    public void setCredentialNo(String idNumber) {
        setIdNumber(idNumber);
    }

    /**
     * setIdType takes an int and setCredentialType a byte; both pass the value straight to
     * setLevel.
     */
    public void setIdType(int idType) {
        setLevel(idType);
    }

    public void setCredentialType(byte idType) {
        setLevel(idType);
    }
}
