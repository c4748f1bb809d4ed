/*
 * Parses a fixed-layout byte record into fields by offset and writes them back with toBytes in the
 * same order. The first 39 bytes have fixed positions and widths; tail takes whatever follows. The
 * only setter is setRecordFlag, so the flag byte is the one field that can change between parsing
 * and re-serializing.
 */
package com.elvelin.card.gz;

import com.synevik.util.ByteBuilder;

public class CardData {
	/**
	 * 记录类型
	 */
	byte recordType;
	/**
	 * 版本号
	 */
	byte recordVersion;
	byte recordFlag;
	/**
	 * 发卡机构信息
	 */
	byte[] issuerCode;
	/**
	 * 发卡城市代码
	 */
	byte[] cityCode;
	/**
	 * 应用序号
	 */
	byte sequence;
	/**
	 * 卡启用日期
	 */
	byte[] startDate;
	byte reserved1;
	byte reserved2;
	byte[] serialBlock;
	/**
	 * 有效期
	 */
	byte[] expiry;
	/**
	 * 校验码
	 */
	byte checksum;
	byte[] devicePart;
	byte[] tail;

	/**
	 * Offsets run with no gaps: 3 single header bytes, issuer 2 at 3, city 2 at 5, sequence at 7,
	 * start date 4 at 8, two reserved bytes, serial 9 at 14, expiry 3 at 23, checksum at 26,
	 * device 12 at 27.
	 */
	public CardData(byte[] data) {
		ByteBuilder bb = new ByteBuilder(data);
		this.recordType = bb.byteAt(0);
		this.recordVersion = bb.byteAt(1);
		this.recordFlag = bb.byteAt(2);
		this.issuerCode = bb.read(3, 2);
		this.cityCode = bb.read(5, 2);
		this.sequence = bb.byteAt(7);
		this.startDate = bb.read(8, 4);
		this.reserved1 = bb.byteAt(12);
		this.reserved2 = bb.byteAt(13);
		this.serialBlock = bb.read(14, 9);
		this.expiry = bb.read(23, 3);
		this.checksum = bb.byteAt(26);
		this.devicePart = bb.read(27, 12);
		this.tail = bb.readFrom(39);
	}

	/**
	 * Every array field stays null here.
	 */
	public CardData() {

	}

	public void setRecordFlag(byte recordFlag) {
		this.recordFlag = recordFlag;
	}

	/**
	 * Arrays are appended at whatever length they hold, so the output width equals the parsed
	 * input width only while no array was replaced.
	 */
	public byte[] toBytes() {
		ByteBuilder bb = new ByteBuilder(new byte[] { this.recordType, this.recordVersion, this.recordFlag });

		bb.appendBytes(this.issuerCode);
		bb.appendBytes(this.cityCode);
		bb.appendByte(this.sequence);
		bb.appendBytes(this.startDate);
		bb.appendByte(this.reserved1);
		bb.appendByte(this.reserved2);
		bb.appendBytes(this.serialBlock);
		bb.appendBytes(this.expiry);
		bb.appendByte(this.checksum);
		bb.appendBytes(this.devicePart);
		bb.appendBytes(this.tail);
		return bb.toBytes();
	}
}
