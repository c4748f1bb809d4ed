package com.solnorix.etc.carddata;

import com.elvelin.card.gz.File_0018;

/**
 * One 0018 transaction record, the File_0018 layout.
 */
public class TransactionRecord extends File_0018 {

    public TransactionRecord(byte[] data) throws Exception {
        super(data);
    }
}
