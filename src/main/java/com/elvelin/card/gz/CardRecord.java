/*
 * Holds a 70-byte card record. Parsing zero-extends shorter input to 70 bytes, then slices fields
 * at fixed offsets. toBytes passes each array field through padBytes, so it is zero-filled or cut
 * to its width. The output is always 8+1+4+1+1+30+1+7+1+4+4+2+6 = 70 bytes. Setters can therefore
 * store arrays of any length, such as a GBK name longer than 30 bytes.
 */
package com.elvelin.card.gz;

import com.synevik.util.ByteBuilder;
import com.synevik.util.ByteUtils;

import java.io.UnsupportedEncodingException;

public class CardRecord {
	/**
	 * 卡号
	 */
	private byte[] cardNumber;
	/**
	 * 卡类型
	 */
	private byte cardType;
	/**
	 * 发行日期
	 */
	private byte[] issueDate;
	/**
	 * 卡状态
	 */
	private byte status;
	/**
	 * 版本号
	 */
	private byte version;
	/**
	 * 卡名称
	 */
	private byte[] cardName;
	private byte flag;
	/**
	 * 保留
	 */
	private byte[] reserved;
	private byte cardClass;
	/**
	 * 卡余额最高限额
	 */
	private byte[] balanceLimit;
	/**
	 * 卡有效期
	 */
	private byte[] expiryDate;
	private byte[] sequenceNo;
	/**
	 * 签名区
	 */
	private byte[] signature;

	public CardRecord() {
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public void setVersion(byte version) {
		this.version = version;
	}

	public byte[] getCardName() {
		return this.cardName;
	}

	/**
	 * The GBK bytes are stored at their full length; toBytes later fits them to 30.
	 */
	public void setCardName(String cardName) {
		try {
			this.cardName = cardName.getBytes("gbk");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public byte getFlag() {
		return this.flag;
	}

	public void setFlag(byte flag) {
		this.flag = flag;
	}

	public byte[] getReserved() {
		return this.reserved;
	}

	public void setReserved(byte[] reserved) {
		this.reserved = reserved;
	}

	public void setSequenceNo(int sequenceNo) {
		// The digits are read as hex. The last four decimal digits, zero-padded, fill the 2-byte
		// field, e.g. 5 becomes "0005", bytes 00 05.
		this.sequenceNo = ByteUtils.fromHex(String.format("%04d", sequenceNo % 10000));
	}

	public byte[] getSignature() {
		return this.signature;
	}

	/**
	 * Input longer than 70 bytes is not cut here; the extra bytes end up in signature.
	 */
	public CardRecord(byte[] data) {
		ByteBuilder bb = new ByteBuilder(data);
		// 数据不足70字节时补零
		while (bb.length() < 70)
			bb.appendBytes(new byte[1]);
		this.cardNumber = bb.read(0, 8);
		this.cardType = bb.byteAt(8);
		this.issueDate = bb.read(9, 4);
		this.status = bb.byteAt(13);
		this.version = bb.byteAt(14);
		this.cardName = bb.read(15, 30);
		this.flag = bb.byteAt(45);
		this.reserved = bb.read(46, 7);
		this.cardClass = bb.byteAt(53);
		this.balanceLimit = bb.read(54, 4);
		this.expiryDate = bb.read(58, 4);
		this.sequenceNo = bb.read(62, 2);
		// For exactly 70 input bytes this takes 6 bytes, the width toBytes writes back.
		this.signature = bb.readFrom(64);
	}

	public byte[] toBytes() {
		ByteBuilder bb = new ByteBuilder();

		bb.appendBytes(this.padBytes(this.cardNumber, 8));
		bb.appendByte(this.cardType);
		bb.appendBytes(this.padBytes(this.issueDate, 4));
		bb.appendByte(this.status);
		bb.appendByte(this.version);
		bb.appendBytes(this.padBytes(this.cardName, 30));
		bb.appendByte(this.flag);
		bb.appendBytes(this.padBytes(this.reserved, 7));
		bb.appendByte(this.cardClass);
		bb.appendBytes(this.padBytes(this.balanceLimit, 4));
		bb.appendBytes(this.padBytes(this.expiryDate, 4));
		bb.appendBytes(this.padBytes(this.sequenceNo, 2));
		bb.appendBytes(this.padBytes(this.signature, 6));
		return bb.toBytes();
	}

	/**
	 * Zero-fills to len, then takes the first len bytes, so longer data is cut. For example, 3
	 * bytes padded to 8 get 5 zeros, and 10 bytes become their first 8.
	 */
	private byte[] padBytes(byte[] data, int len) {
		ByteBuilder bb = new ByteBuilder(data);
		while (bb.length() < len)
			bb.appendByte((byte) 0x00);
		return bb.read(0, len);
	}
}
