/*
 * Wraps one raw card file and exposes its fields through whichever parser fits the card's net
 * number, cached under cardNetNumber. The constructor builds a TerminalInfo for the GUI_ZHOU
 * number and for any number isSupportedChannel rejects, and a Card15File for the listed ones, so
 * only one of the two fields is set. Every getter and setter re-reads the cache and repeats the
 * same three-way choice. The cached number must therefore stay unchanged between construction and
 * use, or the branch taken can reach the field that was left null.
 */
package com.solnorix.etc.utils;

import android.text.TextUtils;

import com.storage.cache.CacheStore;
import com.elvelin.card.gz.TerminalInfo;
import com.synevik.util.ByteUtils;
import com.solnorix.etc.carddata.Card15File;
import com.solnorix.etc.vfj.CardHandleClient;

import java.io.UnsupportedEncodingException;

public class ChannelCardAdapter {

    /**
     * Set when the cached net number is GUI_ZHOU's or not in the supported list; null otherwise.
     */
    protected TerminalInfo gzCard;

    /**
     * Set only when isSupportedChannel held at construction; null otherwise.
     */
    protected Card15File fallbackCard;

    /**
     * Any exception from either parser's constructor propagates to the caller, so no adapter is
     * returned for bytes that could not be wrapped.
     */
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

    public byte[] getIssuerId() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzCard.getIssuerId();
        } else if (isSupportedChannel()){
            return fallbackCard.getIssuerId();
        } else {
            return gzCard.getIssuerId();
        }
    }

    public byte getCardType() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzCard.getCardType();
        } else if (isSupportedChannel()){
            return fallbackCard.getCardType();
        } else {
            return gzCard.getCardType();
        }
    }

    /**
     * For listed channels the card version is taken from the Card15File key version field.
     */
    public byte getCardVersion() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzCard.getCardVersion();
        } else if (isSupportedChannel()){
            return fallbackCard.getKeyVersion();
        } else {
            return gzCard.getCardVersion();
        }
    }

    /**
     * For listed channels the net number bytes come from the Card15File area code bytes.
     */
    public byte[] getNetNoBytes() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzCard.getNetNoBytes();
        } else if (isSupportedChannel()){
            return fallbackCard.getAreaCodeBytes();
        } else {
            return gzCard.getNetNoBytes();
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

    public String getStartDate() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzCard.getStartDate();
        } else if (isSupportedChannel()){
            return fallbackCard.getStartDate();
        } else {
            return gzCard.getStartDate();
        }
    }

    public String getEndDate() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzCard.getEndDate();
        } else if (isSupportedChannel()){
            return fallbackCard.getEndDate();
        } else {
            return gzCard.getEndDate();
        }
    }

    public String getPlateNumber() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzCard.getPlateNumber();
        } else if (isSupportedChannel()){
            return fallbackCard.getPlateNumber();
        } else {
            return gzCard.getPlateNumber();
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

    /**
     * Both parsers store the plate text through setTextField, and the encoding exception they may
     * raise is passed on.
     */
    public void setPlateNumber(String text) throws UnsupportedEncodingException {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            gzCard.setTextField(text);
        } else if (isSupportedChannel()){
            fallbackCard.setTextField(text);
        } else {
            gzCard.setTextField(text);
        }
    }

    /**
     * The user type is read from each parser's card class byte.
     */
    public byte getUserType() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzCard.getCardClass();
        } else if (isSupportedChannel()){
            return fallbackCard.getCardClass();
        } else {
            return gzCard.getCardClass();
        }
    }

    /**
     * TerminalInfo's plate color is turned into text with String.valueOf, while Card15File already
     * returns a String, so callers always get a String.
     */
    public String getPlateColor() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return String.valueOf(gzCard.getPlateColor());
        } else if (isSupportedChannel()){
            return fallbackCard.getPlateColor();
        } else {
            return String.valueOf(gzCard.getPlateColor());
        }
    }

    public String getVehicleClass() {
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(CacheStore.getString("cardNetNumber"))) {
            return gzCard.getVehicleClass();
        } else if (isSupportedChannel()){
            // The string from getVehicleClassHex is converted by ByteUtils.toBytes and only the
            // first resulting byte is used, printed by String.valueOf as a signed decimal. For
            // example, a first byte of 0x05 gives "5" and 0x85 gives "-123".
            byte[] b2 = ByteUtils.toBytes(fallbackCard.getVehicleClassHex());
            return b2.length > 0 ? String.valueOf(b2[0]) : gzCard.getVehicleClass();
        } else {
            return gzCard.getVehicleClass();
        }
    }

    /**
     * True only for a non-empty cached net number that equals one of the eight listed channels'
     * numbers. The same list is repeated in ChannelCardDataAdapter and TransactionRecordAdapter,
     * so a new channel must be added to all three or the adapters will pick different parsers for
     * one card.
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
