// Stand-in for the AiSiTe OBU SDK (com.aitesiwagz): one 0018 record; the same type as etc.obu.data.CardTransactionRecord.
package com.aitesiwagz.bean;

public class CardTransactionRecord extends etc.obu.data.CardTransactionRecord {
    public CardTransactionRecord(byte[] record) {
        super(record);
    }
}
