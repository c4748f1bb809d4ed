/*
 * Maps the 43-byte 0015 card file to fields and back. The constructor slices the data at fixed
 * offsets (card number 0-7, version 8, type 9, network 10-11, reserved 12-19, dates 20-27, plate
 * 28-39, then category, class and colour at 40-42) and turns the network number, dates and colour
 * into hex strings. The setters change plate, dates, class and colour. toBytes writes the fields
 * back in the same order, padding the dates and plate to their widths.
 */
package com.solnorix.etc.card;

import com.synevik.util.ByteBuilder;
import com.synevik.util.ByteUtils;

import java.io.UnsupportedEncodingException;

/**
 * 卡内0015文件内容
 */
public class CardFileRecord {
    protected byte[] cardNumber = "".getBytes(""); // 8字节物理卡号
    protected byte cardVersion = (byte) 0x0016;
    protected byte cardType = (byte) 0x01;
    protected String netNo = "52";                              // 2字节网络编号
    protected byte[] reserved = new byte[8];                     // 保留

    protected String validStart = "0000";    // 4字节有效起始日期
    protected String validEnd = "0000";      // 4字节有效结束日期
    protected String plateNumber = "            ";   // 12字节车牌号
    protected byte issueCategory = 0;                // 1字节发行车辆种类
    protected byte vehicleClass = (byte) 0x30;       // 1字节车辆物理种类
    protected String vehicleColor = "01";

    /**
     * 用二进制数据填充本类
     *
     * @param data     二进制数据
     */
    public CardFileRecord(byte[] data) throws Exception {
        ByteBuilder builder = new ByteBuilder(data);
        cardNumber = builder.getBytes(0, 8);
        cardVersion = builder.getByte(8);
        cardType = builder.getByte(9);
        // Bytes 10-11 become a four-character hex string, and an all-zero network number is
        // replaced by 6201 before it is stored.
        netNo = ByteUtils.toHex(builder.getBytes(10, 2));
        if("0000".equals(netNo)){
            netNo = "6201";
        }
        reserved = builder.getBytes(12, 8);
        validStart = ByteUtils.toHex(builder.getBytes(20, 4));
        validEnd = ByteUtils.toHex(builder.getBytes(24, 4));
        // The plate keeps any padding bytes from positions 28-39 inside the string.
        plateNumber = new String(builder.getBytes(28, 12), "");
        issueCategory = builder.getByte(40);
        vehicleClass = builder.getByte(41);
        vehicleColor = ByteUtils.toHex(builder.getBytes(42, 1));
    }

    // 打包到文件内容
    public byte[] toBytes() {
        ByteBuilder builder = new ByteBuilder();
        builder.append(cardNumber);
        builder.append(cardVersion);
        builder.append(cardType);
        // netNo is written unpadded, so the output keeps the 43-byte layout only while netNo holds
        // exactly four hex characters.
        builder.append(ByteUtils.hexToBytes(netNo));
        builder.append(reserved);
        // Each date is fitted to 4 bytes: an eight-digit hex string passes as is, and a shorter
        // one gets trailing 0x00 bytes.
        builder.append(padTo(ByteUtils.hexToBytes(validStart), 4));
        builder.append(padTo(ByteUtils.hexToBytes(validEnd), 4));
        try {
            builder.append(padTo(plateNumber.getBytes(""), 12));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        builder.append(issueCategory);
        builder.append(vehicleClass);
        // Only the first two hex characters, one byte, of the colour are written, and a shorter
        // string throws.
        builder.append(ByteUtils.hexToBytes(vehicleColor.substring(0, 2)));
        return builder.toBytes();
    }

    /**
     * Returns exactly paddedLength bytes: shorter input gets trailing 0x00 bytes and longer input
     * is cut, so 14 plate bytes become the first 12.
     */
    protected byte[] padTo(byte[] data, int paddedLength) {
        ByteBuilder builder = new ByteBuilder(data);
        while (builder.length() < paddedLength)
            builder.append((byte) 0x00);
        return builder.getBytes(0, paddedLength);
    }


    public void setValidStart(String validStart) {
        this.validStart = validStart;
    }

    public void setValidEnd(String validEnd) {
        this.validEnd = validEnd;
    }

    /**
     * Appends a 0x00 byte, space-pads the text toward 12 characters, then trims it. trim drops
     * leading and trailing characters up to U+0020, so the stored plate has no edge spaces, and
     * toBytes fills it back to 12 bytes with 0x00.
     */
    public void setPlateNumber(String plateNumber) throws UnsupportedEncodingException {
        ByteBuilder builder = new ByteBuilder(plateNumber.getBytes(""));
        builder.append((byte) 0x00);

        String padded = new String(builder.toBytes(), "");
        this.plateNumber = ByteUtils.padString(padded, ' ', 12, false).trim();

    }

    public void setVehicleClass(byte vehicleClass) {
        this.vehicleClass = vehicleClass;
    }

    /**
     * Keeps the first two characters, and a shorter string throws StringIndexOutOfBoundsException.
     */
    public void setVehicleColor(String vehicleColor) {
        this.vehicleColor = vehicleColor.substring(0, 2);
    }
}
