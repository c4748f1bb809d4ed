/*
 * Wraps one cardholder record and exposes the holder name, ID number and ID type through a
 * CardHolder or an AccountRecord, chosen by the net number cached under cardNetNumber. The
 * constructor picks AccountRecord only for the channels isSupportedChannel accepts, and CardHolder
 * otherwise. Each accessor repeats that choice by re-reading the cache, so the cached number must
 * not change while an instance is in use.
 */
package com.solnorix.etc.utils;

import android.text.TextUtils;

import com.storage.cache.CacheStore;
import com.elvelin.card.gz.CardHolder;
import com.solnorix.etc.carddata.AccountRecord;
import com.solnorix.etc.vfj.CardHandleClient;

public class ChannelCardDataAdapter {

    /**
     * Null whenever the constructor chose AccountRecord.
     */
    protected CardHolder gzCard;

    /**
     * Null unless the cached net number was one of the listed channels at construction.
     */
    protected AccountRecord fallbackCard;

    public ChannelCardDataAdapter(byte[] card) {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            gzCard = new CardHolder(card);
        } else if (isSupportedChannel()){
            fallbackCard = new AccountRecord(card);
        } else {
            gzCard = new CardHolder(card);
        }
    }

    public byte[] getCardBytes() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzCard.toBytes();
        } else if (isSupportedChannel()){
            return fallbackCard.toBytes();
        } else {
            return gzCard.toBytes();
        }
    }

    public String getHolderName() {
        String holderName;
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            holderName = gzCard.getName();
        } else if (isSupportedChannel()){
            holderName = fallbackCard.getName();
        } else {
            holderName = gzCard.getName();
        }
        // A null name from the parser is passed through as null rather than turned into text.
        if (holderName == null) {
            return holderName;
        }
        holderName = holderName.replaceAll("", "");
        if (TextUtils.isEmpty(holderName)) {
            holderName = "";
        }
        return holderName;
    }

    public void setHolderName(String holderName) {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            gzCard.setName(holderName);
        } else if (isSupportedChannel()){
            fallbackCard.setName(holderName);
        } else {
            gzCard.setName(holderName);
        }
    }

    public String getIdNumber() {
        String idNumber;
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            idNumber = gzCard.getIdNumber();
        } else if (isSupportedChannel()){
            idNumber = fallbackCard.getIdNumber();
        } else {
            idNumber = gzCard.getIdNumber();
        }
        // A null ID number is passed straight back, so callers must handle null.
        if (idNumber == null) {
            return idNumber;
        }
        idNumber = idNumber.replaceAll("", "");
        return idNumber;
    }

    /**
     * The ID type is taken from each parser's getLevel value.
     */
    public int getIdType() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzCard.getLevel();
        } else if (isSupportedChannel()){
            return fallbackCard.getLevel();
        } else {
            return gzCard.getLevel();
        }
    }

    /**
     * Same eight-channel test as in ChannelCardAdapter; an empty or null cached number counts as
     * unsupported, which sends it to CardHolder.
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
