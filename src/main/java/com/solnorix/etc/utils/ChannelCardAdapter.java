package com.solnorix.etc.utils;

import android.text.TextUtils;

import com.storage.cache.CacheStore;
import com.elvelin.card.gz.TerminalInfo;
import com.synevik.util.ByteUtils;
import com.solnorix.etc.carddata.Card15File;
import com.solnorix.etc.vfj.CardHandleClient;

import java.io.UnsupportedEncodingException;

public class ChannelCardAdapter {

    protected TerminalInfo gzCard;

    protected Card15File fallbackCard;

    public ChannelCardAdapter(byte[] card) throws Exception{
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            gzCard = new TerminalInfo(card);
        } else if (isSupportedChannel()){
            fallbackCard = new Card15File(card);
        } else {
            gzCard = new TerminalInfo(card);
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

    public byte[] getCardAuth() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzCard.getSerialNumber();
        } else if (isSupportedChannel()){
            return fallbackCard.getSerialNumber();
        } else {
            return gzCard.getSerialNumber();
        }
    }

    public byte getCardStatus() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzCard.getKeyIndex();
        } else if (isSupportedChannel()){
            return fallbackCard.getKeyIndex();
        } else {
            return gzCard.getKeyIndex();
        }
    }

    public byte getCardFlag() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzCard.getKeyVersion();
        } else if (isSupportedChannel()){
            return fallbackCard.getKeyVersion();
        } else {
            return gzCard.getKeyVersion();
        }
    }

    public byte[] getCardSerial() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzCard.getAreaCodeBytes();
        } else if (isSupportedChannel()){
            return fallbackCard.getAreaCodeBytes();
        } else {
            return gzCard.getAreaCodeBytes();
        }
    }

    public String getCardNumber() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzCard.getCardNumber();
        } else if (isSupportedChannel()){
            return fallbackCard.getCardNumber();
        } else {
            return gzCard.getCardNumber();
        }
    }

    public String getCardHolder() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzCard.getStationCode();
        } else if (isSupportedChannel()){
            return fallbackCard.getStationCode();
        } else {
            return gzCard.getStationCode();
        }
    }

    public String getCardType() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzCard.getDeviceCode();
        } else if (isSupportedChannel()){
            return fallbackCard.getDeviceCode();
        } else {
            return gzCard.getDeviceCode();
        }
    }

    public String getCardIssuer() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzCard.getOperatorName();
        } else if (isSupportedChannel()){
            return fallbackCard.getOperatorName();
        } else {
            return gzCard.getOperatorName();
        }
    }

    public void setCardNumber(String cardNumber) throws Exception{
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            gzCard.setCardNumber(cardNumber);
        } else if (isSupportedChannel()){
            fallbackCard.setCardNumber(cardNumber);
        } else {
            gzCard.setCardNumber(cardNumber);
        }
    }

    public void setCardText(String text) throws UnsupportedEncodingException {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            gzCard.setTextField(text);
        } else if (isSupportedChannel()){
            fallbackCard.setTextField(text);
        } else {
            gzCard.setTextField(text);
        }
    }

    public byte getCardClass() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzCard.getCardClass();
        } else if (isSupportedChannel()){
            return fallbackCard.getCardClass();
        } else {
            return gzCard.getCardClass();
        }
    }

    public String getCardBalance() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return String.valueOf(gzCard.getMode());
        } else if (isSupportedChannel()){
            return fallbackCard.getMode();
        } else {
            return String.valueOf(gzCard.getMode());
        }
    }

    public String getCardMoney() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzCard.getChannel();
        } else if (isSupportedChannel()){
            byte[] b2 = ByteUtils.toBytes(fallbackCard.getChannelHex());
            return b2.length > 0 ? String.valueOf(b2[0]) : gzCard.getChannel();
        } else {
            return gzCard.getChannel();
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
