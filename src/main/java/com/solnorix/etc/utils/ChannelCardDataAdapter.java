package com.solnorix.etc.utils;

import android.text.TextUtils;

import com.storage.cache.CacheStore;
import com.elvelin.card.gz.CardHolder;
import com.solnorix.etc.carddata.AccountRecord;
import com.solnorix.etc.vfj.CardHandleClient;

public class ChannelCardDataAdapter {

    protected CardHolder gzCard;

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

    public String getCardNumber() {
        String cardNumber;
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            cardNumber = gzCard.getName();
        } else if (isSupportedChannel()){
            cardNumber = fallbackCard.getName();
        } else {
            cardNumber = gzCard.getName();
        }
        if (cardNumber == null) {
            return cardNumber;
        }
        cardNumber = cardNumber.replaceAll("", "");
        if (TextUtils.isEmpty(cardNumber)) {
            cardNumber = "";
        }
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            gzCard.setName(cardNumber);
        } else if (isSupportedChannel()){
            fallbackCard.setName(cardNumber);
        } else {
            gzCard.setName(cardNumber);
        }
    }

    public String getCardHolder() {
        String cardHolder;
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            cardHolder = gzCard.getIdNumber();
        } else if (isSupportedChannel()){
            cardHolder = fallbackCard.getIdNumber();
        } else {
            cardHolder = gzCard.getIdNumber();
        }
        if (cardHolder == null) {
            return cardHolder;
        }
        cardHolder = cardHolder.replaceAll("", "");
        return cardHolder;
    }

    public int getCardType() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzCard.getLevel();
        } else if (isSupportedChannel()){
            return fallbackCard.getLevel();
        } else {
            return gzCard.getLevel();
        }
    }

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
