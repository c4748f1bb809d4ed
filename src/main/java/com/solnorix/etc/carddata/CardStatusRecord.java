package com.solnorix.etc.carddata;

import com.elvelin.card.gz.CardData;

/**
 * 卡内0019文件(复合应用记录); the status is its lock flag byte.
 */
public class CardStatusRecord extends CardData {

    public CardStatusRecord(byte[] data) {
        super(data);
    }

    public void setStatus(byte status) {
        setRecordFlag(status);
    }
}
