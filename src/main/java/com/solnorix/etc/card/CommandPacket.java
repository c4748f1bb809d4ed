/*
 * Holds the fields written to a card and turns them into one fixed-layout byte array. Setters map
 * app-side codes to card codes, and buildPacket writes the fields in a fixed order: a 2-byte type
 * code, 16 GBK plate bytes, four single bytes, four 2-byte amounts, a status byte, then the flag
 * bytes (8 with the default 16 hex digits). With defaults that gives 39 bytes.
 */
package com.solnorix.etc.card;

import com.synevik.util.ByteBuilder;
import com.synevik.util.ByteUtils;

import java.io.UnsupportedEncodingException;

public class CommandPacket {

    public String cardTypeCode; // 卡片类别代码 2 HEX
    public String plateNumber; // 车牌号码 16 GBK
    public int vehicleType;
    public int plateColor;// 车牌颜色
    public int channel; // 交易通道号
    public int usageType; // 用途类型代码
    public int depositAmount; // 押金余额
    public int previousBalance; // 充值前卡上电子钱包余额
    public int frozenAmount; // 黑名单冻结金额
    public int limitAmount; // 透支额度
    public int statusFlag; // 卡片状态标识
    public String extraFlags; // 当前备案标识，8字节16进制字符串

    /**
     * Defaults give a complete packet even if no setter is called.
     */
    public CommandPacket() {
        cardTypeCode = "B21D";
        plateNumber = "            ";
        vehicleType = 0x02;
        plateColor = 0x01;
        channel = 0x01;
        usageType = 0x00;
        depositAmount = 0;
        previousBalance = 0;
        frozenAmount = 0;
        limitAmount = 0;
        statusFlag = 0;
        extraFlags = "0100" + "0000" + "0000" + "0000";
    }

    /**
     * App codes 0 to 5 map to card codes, for example 3 to 0x01; any other input leaves the
     * previous value.
     */
    public void setVehicleType(int vehicleType) {
        if (vehicleType == 0) {
            this.vehicleType = 0x02;
        } else if (vehicleType == 1) {
            this.vehicleType = 0x03;
        } else if (vehicleType == 2) {
            this.vehicleType = 0x04;
        } else if (vehicleType == 3) {
            this.vehicleType = 0x01;
        } else if (vehicleType == 4) {
            this.vehicleType = 0x05;
        } else if (vehicleType == 5) {
            this.vehicleType = 0x06;
        }
    }

    /**
     * Colors 11 to 15 map to 1 to 5; any other input keeps the current value.
     */
    public void setPlateColor(int plateColor) {
        if (plateColor == 11) {
            this.plateColor = 0x01;
        } else if (plateColor == 12) {
            this.plateColor = 0x02;
        } else if (plateColor == 13) {
            this.plateColor = 0x03;
        } else if (plateColor == 14) {
            this.plateColor = 0x04;
        } else if (plateColor == 15) {
            this.plateColor = 0x05;
        }
    }

    public void setUsageType(int usageType) {
        this.usageType = usageType;
    }

    public void setDepositAmount(int depositAmount) {
        this.depositAmount = depositAmount;
    }

    public void setPreviousBalance(int previousBalance) {
        this.previousBalance = previousBalance;
    }

    public void setFrozenAmount(int frozenAmount) {
        this.frozenAmount = frozenAmount;
    }

    public void setLimitAmount(int limitAmount) {
        this.limitAmount = limitAmount;
    }

    public void setStatusFlag(int statusFlag) {
        this.statusFlag = statusFlag;
    }

    /**
     * Appends a zero byte after the GBK bytes, decodes the result back, pads it to 16 with spaces
     * through ByteUtils.pad, then trims it.
     */
    public void setPlateNumber(String plateNumber) throws UnsupportedEncodingException {
        ByteBuilder plateBytes = new ByteBuilder(plateNumber.getBytes("GBK"));
        plateBytes.appendByte((byte) 0);
        this.plateNumber = ByteUtils.pad(new String(plateBytes.toByteArray(), "GBK"), ' ', 16,
                false).trim();
    }

    public byte[] buildPacket() {
        ByteBuilder bb = new ByteBuilder();
        // padBytes makes each field exactly its width: shorter input is zero-filled and longer
        // input is cut.
        bb.append(padBytes(ByteUtils.hexToBytes(this.cardTypeCode), 2));
        try {
            bb.append(padBytes(this.plateNumber.getBytes("GBK"), 16));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Each int field is cast to a byte, so only its low 8 bits are written.
        bb.append(new byte[]{(byte) this.vehicleType});
        bb.append(new byte[]{(byte) this.plateColor});
        bb.append(new byte[]{(byte) this.channel});
        bb.append(new byte[]{(byte) this.usageType});
        bb.append(encodeAmount(this.depositAmount));
        bb.append(encodeAmount(this.previousBalance));
        bb.append(encodeAmount(this.frozenAmount));
        bb.append(encodeAmount(this.limitAmount));
        bb.append(new byte[]{(byte) this.statusFlag});
        bb.append(ByteUtils.hexToBytes(extraFlags));
        return bb.toByteArray();
    }

    // 取低两字节，并交换两字节的顺序
    private byte[] encodeAmount(int value) {
        // Assuming intToBytes yields 4 bytes, substring(4) keeps the last four hex digits; 1000
        // gives "03E8", then "E803", so E8 03 is written.
        String content = ByteUtils.bytesToHex(ByteUtils.intToBytes(value)).substring(4);
        if (content.length() == 4) {
            return ByteUtils.hexToBytes(content.substring(content.length() - 2)
                    + content.substring(0, content.length() - 2));
        }
        // Any content whose length is not four hex digits is written unswapped.
        return ByteUtils.hexToBytes(content);
    }

    /**
     * For example, 3 bytes with len 5 gain two zero bytes, and 20 bytes with len 16 are cut to the
     * first 16.
     */
    public byte[] padBytes(byte[] bytes, int len) {
        ByteBuilder bb = new ByteBuilder(bytes);
        while (bb.length() < len) {
            bb.appendByte((byte) 0);
        }
        return bb.subBytes(0, len);
    }
}
