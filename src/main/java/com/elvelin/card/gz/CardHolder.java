/*
 * Converts a 55-byte cardholder record to fields and back: type at 0, flag at 1, a 20-byte GBK
 * name at 2, a 32-byte id number at 22 and a level byte at 54. toBytes zero-fills after the name
 * and id so the id starts at 22 and the level lands at 54.
 */
package com.elvelin.card.gz;

import com.synevik.util.ByteBuilder;

import java.io.UnsupportedEncodingException;

/**
 * 持卡人信息
 * 
 */
public class CardHolder {
	private byte holderType = 0x00;
	private byte holderFlag = 0x00;
	private String name = "";
	private String idNumber = "";
	private int level = 0x01;

	public CardHolder() {
	}

	public CardHolder(byte[] data) {
		ByteBuilder bb = new ByteBuilder(data);
		this.holderType = bb.byteAt(0);
		this.holderFlag = bb.byteAt(1);
		try {
			// Zero bytes padding the 20-byte slot stay in the string as NUL characters.
			this.name = new String(bb.read(2, 20), "gbk");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Decoded with the platform default charset, unlike the GBK name.
		this.idNumber = new String(bb.read(22, 32));
		this.level = bb.byteAt(54);
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIdNumber() {
		return this.idNumber;
	}

	public void setIdNumber(String idNumber) {
		this.idNumber = idNumber;
	}

	public int getLevel() {
		return this.level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public byte[] toBytes() {
		ByteBuilder bb = new ByteBuilder();
		bb.appendByte(this.holderType);
		bb.appendByte(this.holderFlag);
		try {
			bb.appendBytes(this.name.getBytes("gbk"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Zero-fills up to offset 22, e.g. a 6-byte GBK name gets 14 zeros after the 2 header
		// bytes.
		while (bb.length() < 22)
			bb.appendByte((byte) 0);
		bb.appendBytes(this.idNumber.getBytes());
		while (bb.length() < 54)
			bb.appendByte((byte) 0);
		// The cast keeps the low 8 bits, so 257 is written as 1.
		bb.appendByte((byte) this.level);
		return bb.toBytes();
	}
}
