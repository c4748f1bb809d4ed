package com.elvelin.card.gz;

import com.synevik.util.ByteBuilder;
import com.synevik.util.ByteUtils;

import java.io.UnsupportedEncodingException;

/**
 * The 43-byte card file 0015 (card issue info): issuer id 8, card type, card version, net no. 2,
 * card number 8, start date 4, end date 4, plate number 12 (GBK), user type, plate colour,
 * vehicle class 1.
 */
public class TerminalInfo {
	protected byte[] issuerId;
	protected byte cardType;
	protected byte cardVersion;
	protected byte SAM_KEY_TYPE;
	protected String netNo;
	protected byte[] cardNumber;
	protected String startDate;
	protected String endDate;
	protected String plateNumber;
	protected byte userType;
	protected byte plateColor;
	protected String vehicleClass;

	/**
	 * Every default below except SAM_KEY_TYPE is overwritten by the parse. A failed read throws
	 * out of the constructor, so the defaults never survive alone.
	 */
	public TerminalInfo(byte[] data) throws Exception {
		this.issuerId = "示例单位".getBytes("GBK");
		// This is a constant int expression narrowed to byte; its value is 22.
		this.cardType = (byte) 16 + 6;
		this.cardVersion = (byte) 1;
		this.SAM_KEY_TYPE = (byte) 32;
		this.cardNumber = new byte[8];
		this.netNo = "52";
		this.startDate = "0000";
		this.endDate = "0000";
		this.plateNumber = "            ";
		this.userType = (byte) 0;
		this.plateColor = (byte) 48;
		this.vehicleClass = "01";
		ByteBuilder bb = new ByteBuilder(data);
		this.issuerId = bb.read(0, 8);
		this.cardType = bb.byteAt(8);
		this.cardVersion = bb.byteAt(9);
		this.netNo = ByteUtils.toHex(bb.read(10, 2));
		this.cardNumber = bb.read(12, 8);
		this.startDate = ByteUtils.toHex(bb.read(20, 4));
		this.endDate = ByteUtils.toHex(bb.read(24, 4));
		this.plateNumber = new String(bb.read(28, 12), "GBK");
		this.userType = bb.byteAt(40);
		this.plateColor = bb.byteAt(41);
		this.vehicleClass = ByteUtils.toHex(bb.read(42, 1));
	}

	public byte[] toBytes() {
		ByteBuilder bb = new ByteBuilder();
		bb.appendBytes(this.issuerId);
		bb.appendByte(this.cardType);
		// Version and type share one output byte, e.g. 1 | 32 = 0x21. Parsing reads that byte back
		// into version alone.
		bb.appendByte((byte) (this.cardVersion | this.SAM_KEY_TYPE));
		bb.appendBytes(ByteUtils.fromHex(this.netNo));
		bb.appendBytes(ByteUtils.fromHex(ByteUtils.toHex(this.cardNumber, 8)));
		bb.appendBytes(this.padBytes(ByteUtils.fromHex(this.startDate), 4));
		bb.appendBytes(this.padBytes(ByteUtils.fromHex(this.endDate), 4));
		try {
			bb.appendBytes(this.padBytes(this.plateNumber.getBytes("GBK"), 12));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		bb.appendByte(this.userType);
		bb.appendByte(this.plateColor);
		// Only the first two hex characters are used, matching the 1-byte vehicle class read at offset
		// 42.
		bb.appendBytes(ByteUtils.fromHex(this.vehicleClass.substring(0, 2)));
		return bb.toBytes();
	}

	/**
	 * 卡内编号
	 * 
	 * @param cardNumber
	 *            8位或16位
	 * @throws Exception
	 */
	public void setCardNumber(String cardNumber) throws Exception {
		// 8 or 16 hex characters give a 4- or 8-byte card number.
		if (cardNumber.length() != 8 && cardNumber.length() != 16)
			throw new Exception("卡号不符合规则");
		this.cardNumber = ByteUtils.fromHex(cardNumber);
	}

	/**
	 * Padded or truncated to the 8 bytes the block reserves.
	 */
	public byte[] getIssuerId() {
		return this.padBytes(this.issuerId, 8);
	}

	public byte getCardType() {
		return this.cardType;
	}

	public byte getCardVersion() {
		return this.cardVersion;
	}

	public byte[] getNetNoBytes() {
		return ByteUtils.fromHex(this.netNo);
	}

	public String getCardNumber() {
		return ByteUtils.toHex(this.cardNumber);
	}

	public String getStartDate() {
		return this.startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return this.endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getPlateNumber() {
		return this.plateNumber;
	}

	/**
	 * 车牌号码
	 * 
	 * @param plateNumber
	 * @throws UnsupportedEncodingException
	 */
	public void setPlateNumber(String plateNumber) throws UnsupportedEncodingException {
		// The added NUL and the space padding are both removed by trim, which strips characters up
		// to U+0020. So the stored plate number is bare text, and toBytes zero-fills it to 12 bytes.
		ByteBuilder bb = new ByteBuilder(plateNumber.getBytes("gbk"));
		bb.appendByte((byte) 0x00);
		this.plateNumber = ByteUtils.pad(new String(bb.toBytes(), "gbk"), (char) 32, 12, false).trim();
	}

	public void setTextField(String text) throws UnsupportedEncodingException {
		setPlateNumber(text);
	}

	public byte getUserType() {
		return this.userType;
	}

	public byte getCardClass() {
		return this.userType;
	}

	public void setUserType(byte userType) {
		this.userType = userType;
	}

	public byte getPlateColor() {
		return this.plateColor;
	}

	public void setPlateColor(byte plateColor) {
		this.plateColor = plateColor;
	}

	public String getVehicleClass() {
		return this.vehicleClass;
	}

	public void setVehicleClass(String vehicleClass) {
		this.vehicleClass = vehicleClass.substring(0, 2);
	}

	protected byte[] padBytes(byte[] data, int len) {
		ByteBuilder bb = new ByteBuilder(data);
		while (bb.length() < len)
			bb.appendByte((byte) 0x00);
		return bb.read(0, len);
	}

}
