package com.solnorix.etc.carddata;

import com.synevik.util.ByteUtils;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * 卡内0015文件(卡片发行基本信息): issuer 0-7, card type 8, version 9, net no. 10-11, inner card no.
 * 12-19, start date 20-23, end date 24-27, plate 28-39 (GBK), user type 40, then plate colour and
 * vehicle class: 41 and 42, or 41-42 and 43 on version 0x40 cards. Bytes past these are kept.
 */
public class Card15File {
    private static final Charset GBK = Charset.forName("GBK");

    private byte[] data;

    public Card15File(byte[] data) {
        if (data == null || data.length < 43) {
            throw new IllegalArgumentException("0015文件长度不足: " + (data == null ? 0 : data.length));
        }
        this.data = data.clone();
    }

    private byte[] read(int off, int n) {
        return Arrays.copyOfRange(data, off, off + n);
    }

    private void write(int off, byte[] b) {
        if (data.length < off + b.length) {
            data = Arrays.copyOf(data, off + b.length);
        }
        System.arraycopy(b, 0, data, off, b.length);
    }

    private static byte[] pad(byte[] b, int n) {
        return Arrays.copyOf(b, n);
    }

    public byte[] toBytes() {
        return data.clone();
    }

    public byte[] getRawBytes() {
        return toBytes();
    }

    /** 发卡方标识 */
    public byte[] getIssuerId() {
        return read(0, 8);
    }

    public String getSerialNo() {
        return ByteUtils.toHex(getIssuerId());
    }

    /** 卡片类型 */
    public byte getCardType() {
        return data[8];
    }

    /** 卡片版本号 */
    public byte getVersion() {
        return data[9];
    }

    public byte getCardVersion() {
        return getVersion();
    }

    public byte getKeyVersion() {
        return getVersion();
    }

    /** 卡片网络编号 */
    public byte[] getNetNoBytes() {
        return read(10, 2);
    }

    public byte[] getNetNo() {
        return getNetNoBytes();
    }

    public byte[] getNetworkId() {
        return getNetNoBytes();
    }

    public byte[] getNetworkIdBytes() {
        return getNetNoBytes();
    }

    public byte[] getNetworkNo() {
        return getNetNoBytes();
    }

    public byte[] getCardNoPrefix() {
        return getNetNoBytes();
    }

    public byte[] getAreaCodeBytes() {
        return getNetNoBytes();
    }

    /** 卡内编号, hex */
    public String getCardSerial() {
        return ByteUtils.toHex(read(12, 8));
    }

    public String getInnerCardNo() {
        return getCardSerial();
    }

    public String getCardNoSuffix() {
        return getCardSerial();
    }

    public String getCardNumber() {
        return getCardSerial();
    }

    /** 8 or 16 hex characters; 8 fill the low half. */
    public void setCardNumber(String cardNumber) throws Exception {
        if (cardNumber.length() != 8 && cardNumber.length() != 16)
            throw new Exception("卡号不符合规则");
        write(12, ByteUtils.fromHex(ByteUtils.pad(cardNumber, '0', 16, true)));
    }

    /** 启用时间, yyyyMMdd */
    public String getStartDate() {
        return ByteUtils.toHex(read(20, 4));
    }

    /** 到期时间, yyyyMMdd */
    public String getEndDate() {
        return ByteUtils.toHex(read(24, 4));
    }

    /** Dates as yyyyMMdd (dashes are dropped), stored as BCD. */
    public void setStartDate(String date) {
        write(20, pad(ByteUtils.fromHex(date.replace("-", "")), 4));
    }

    public void setOpenDate(String date) {
        setStartDate(date);
    }

    public void setEndDate(String date) {
        write(24, pad(ByteUtils.fromHex(date.replace("-", "")), 4));
    }

    public void setExpireDate(String date) {
        setEndDate(date);
    }

    /** 车牌号码 */
    public String getPlateNumber() {
        return new String(read(28, 12), GBK).replace("\u0000", "").trim();
    }

    public void setPlateNumber(String plate) {
        write(28, pad(plate.getBytes(GBK), 12));
    }

    public void setPlateNo(String plate) {
        setPlateNumber(plate);
    }

    public void setTextField(String text) {
        setPlateNumber(text);
    }

    /** 用户类型 */
    public byte getCardClass() {
        return data[40];
    }

    public void setUserType(byte userType) {
        data[40] = userType;
    }

    private boolean isVersion40() {
        return getVersion() == 0x40;
    }

    /** 车牌颜色 as a decimal number */
    public void setPlateColor(String color) {
        int c = Integer.parseInt(color);
        if (isVersion40()) {
            write(41, new byte[]{(byte) (c >> 8), (byte) c});
        } else {
            data[41] = (byte) c;
        }
    }

    public String getPlateColor() {
        int c = isVersion40() ? ((data[41] & 0xFF) << 8) | (data[42] & 0xFF) : data[41] & 0xFF;
        return String.valueOf(c);
    }

    /** 车型 as hex, e.g. "0b" */
    public void setVehicleType(String hex) {
        write(isVersion40() ? 43 : 42, new byte[]{ByteUtils.fromHex(hex)[0]});
    }

    public void setVehicleTypeName(String hex) {
        setVehicleType(hex);
    }

    public void setVehicleClass(String hex) {
        setVehicleType(hex);
    }

    public String getVehicleClassHex() {
        return ByteUtils.toHex(read(42, 1));
    }
}
