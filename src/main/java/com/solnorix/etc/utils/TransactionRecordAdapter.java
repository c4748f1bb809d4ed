/*
 * Wraps transaction records read from a card and exposes their fields through a File_0018 or a
 * TransactionRecord parser, chosen by the net number cached under cardNetNumber. parseRecords cuts
 * a byte block into fixed 23-byte pieces and builds one adapter per piece. Every accessor re-reads
 * the cache and repeats the constructor's three-way choice. The cached number therefore has to
 * stay the same from parsing until the last field is read.
 */
package com.solnorix.etc.utils;

import android.text.TextUtils;

import com.storage.cache.CacheStore;
import com.elvelin.card.gz.File_0018;
import com.synevik.util.ByteBuilder;
import com.solnorix.etc.carddata.TransactionRecord;
import com.solnorix.etc.vfj.CardHandleClient;

import java.util.ArrayList;
import java.util.List;

public class TransactionRecordAdapter {

    /**
     * Parser used for GUI_ZHOU and for every net number isSupportedChannel rejects; null
     * otherwise.
     */
    protected File_0018 gzRecord;

    /**
     * Set only for the listed channels, in which case gzRecord is null.
     */
    protected TransactionRecord fallbackRecord;

    /**
     * Exceptions from either parser escape, and parseRecords relies on this to end at the first
     * record it cannot build.
     */
    public TransactionRecordAdapter(byte[] record) throws Exception {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            gzRecord = new File_0018(record);
        } else if (isSupportedChannel()) {
            fallbackRecord = new TransactionRecord(record);
        } else {
            gzRecord = new File_0018(record);
        }
    }

    /**
     * 按每条 23 字节拆分记录，解析失败时停止
     */
    public static List<TransactionRecordAdapter> parseRecords(byte[] bytes) {
        ByteBuilder bb = new ByteBuilder(bytes);
        List<TransactionRecordAdapter> detailList = new ArrayList<>();
        int order = 0;
        // order is the start offset of the next record and advances only after a record is built.
        // For 69 bytes the loop runs at offsets 0, 23 and 46 and, if each succeeds, returns three
        // adapters.
        while (order < bytes.length) {
            try {
                byte[] recordByte = bb.subBytes(order, 23);
                TransactionRecordAdapter record = new TransactionRecordAdapter(recordByte);
                order += 23;
                detailList.add(record);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        return detailList;
    }

    public String getTransactionTrack() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzRecord.getTransactionTrack();
        } else if (isSupportedChannel()) {
            return fallbackRecord.getTransactionTrack();
        } else {
            return gzRecord.getTransactionTrack();
        }
    }

    public String getOverdraftLimit() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzRecord.getOverdraftLimit();
        } else if (isSupportedChannel()) {
            return fallbackRecord.getOverdraftLimit();
        } else {
            return gzRecord.getOverdraftLimit();
        }
    }

    /**
     * The amount is returned as the parser's int value, with no unit conversion here.
     */
    public int getAmount() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzRecord.getAmount();
        } else if (isSupportedChannel()) {
            return fallbackRecord.getAmount();
        } else {
            return gzRecord.getAmount();
        }
    }

    public byte getTransactionType() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzRecord.getTransactionType();
        } else if (isSupportedChannel()) {
            return fallbackRecord.getTransactionType();
        } else {
            return gzRecord.getTransactionType();
        }
    }

    public String getTerminalNumber() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzRecord.getTerminalNumber();
        } else if (isSupportedChannel()) {
            return fallbackRecord.getTerminalNumber();
        } else {
            return gzRecord.getTerminalNumber();
        }
    }

    public String getTransactionDate() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzRecord.getTransactionDate();
        } else if (isSupportedChannel()) {
            return fallbackRecord.getTransactionDate();
        } else {
            return gzRecord.getTransactionDate();
        }
    }

    public String getTransactionTime() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzRecord.getTransactionTime();
        } else if (isSupportedChannel()) {
            return fallbackRecord.getTransactionTime();
        } else {
            return gzRecord.getTransactionTime();
        }
    }

    /**
     * Same eight-channel list as the other two adapters; keep them identical so all three pick the
     * same parser for a card.
     */
    private boolean isSupportedChannel() {
        String netNo = CacheStore.getString("cardNetNumber");
        return !TextUtils.isEmpty(netNo) && (CardHandleClient.EtcChannel.SHAN_XI.getNetNo().equals(netNo)
                || CardHandleClient.EtcChannel.JIANG_SU.getNetNo().equals(netNo)
                || CardHandleClient.EtcChannel.GUANG_XI.getNetNo().equals(netNo)
                || CardHandleClient.EtcChannel.GUANG_DONG.getNetNo().equals(netNo)
                || CardHandleClient.EtcChannel.SHAN_DONG.getNetNo().equals(netNo)
                || CardHandleClient.EtcChannel.SHAN_DONG_02.getNetNo().equals(netNo)
                || CardHandleClient.EtcChannel.GAN_SU.getNetNo().equals(netNo)
                || CardHandleClient.EtcChannel.LIAO_NING.getNetNo().equals(netNo));
    }
}
