package com.elvelin.card.gz;

import com.synevik.util.ByteBuilder;
import com.synevik.util.ByteUtils;

import java.io.UnsupportedEncodingException;

/**
 * A 43-byte SAM/terminal block: serial 8, key index, key version, area 2, card 8, station 4,
 * device 4, operator 12 (GBK), status, mode, channel 1.
 */
public class TerminalInfo {
	protected byte[] SAM_SERIAL;
	protected byte SAM_KEY_INDEX;
	protected byte SAM_KEY_VERSON;
	protected byte SAM_KEY_TYPE;
	protected String SAM_AREA_CODE;
	protected byte[] SAM_CARD_NUMBER;
	protected String stationCode;
	protected String deviceCode;
	protected String operatorName;
	protected byte status;
	protected byte mode;
	protected String channel;

	/**
	 * Every default below except SAM_KEY_TYPE is overwritten by the parse. A failed read throws
	 * out of the constructor, so the defaults never survive alone.
	 */
	public TerminalInfo(byte[] data) throws Exception {
		this.SAM_SERIAL = "示例单位".getBytes("GBK");
		// This is a constant int expression narrowed to byte; its value is 22.
		this.SAM_KEY_INDEX = (byte) 16 + 6;
		this.SAM_KEY_VERSON = (byte) 1;
		this.SAM_KEY_TYPE = (byte) 32;
		this.SAM_CARD_NUMBER = new byte[8];
		this.SAM_AREA_CODE = "52";
		this.stationCode = "0000";
		this.deviceCode = "0000";
		this.operatorName = "            ";
		this.status = (byte) 0;
		this.mode = (byte) 48;
		this.channel = "01";
		ByteBuilder bb = new ByteBuilder(data);
		this.SAM_SERIAL = bb.read(0, 8);
		this.SAM_KEY_INDEX = bb.byteAt(8);
		this.SAM_KEY_VERSON = bb.byteAt(9);
		this.SAM_AREA_CODE = ByteUtils.toHex(bb.read(10, 2));
		this.SAM_CARD_NUMBER = bb.read(12, 8);
		this.stationCode = ByteUtils.toHex(bb.read(20, 4));
		this.deviceCode = ByteUtils.toHex(bb.read(24, 4));
		this.operatorName = new String(bb.read(28, 12), "GBK");
		this.status = bb.byteAt(40);
		this.mode = bb.byteAt(41);
		this.channel = ByteUtils.toHex(bb.read(42, 1));
	}

	public byte[] toBytes() {
		ByteBuilder bb = new ByteBuilder();
		bb.appendBytes(this.SAM_SERIAL);
		bb.appendByte(this.SAM_KEY_INDEX);
		// Version and type share one output byte, e.g. 1 | 32 = 0x21. Parsing reads that byte back
		// into version alone.
		bb.appendByte((byte) (this.SAM_KEY_VERSON | this.SAM_KEY_TYPE));
		bb.appendBytes(ByteUtils.fromHex(this.SAM_AREA_CODE));
		bb.appendBytes(ByteUtils.fromHex(ByteUtils.toHex(this.SAM_CARD_NUMBER, 8)));
		bb.appendBytes(this.padBytes(ByteUtils.fromHex(this.stationCode), 4));
		bb.appendBytes(this.padBytes(ByteUtils.fromHex(this.deviceCode), 4));
		try {
			bb.appendBytes(this.padBytes(this.operatorName.getBytes("GBK"), 12));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		bb.appendByte(this.status);
		bb.appendByte(this.mode);
		// Only the first two hex characters are used, matching the 1-byte channel read at offset
		// 42.
		bb.appendBytes(ByteUtils.fromHex(this.channel.substring(0, 2)));
		return bb.toBytes();
	}

	/**
	 * SAM卡号
	 * 
	 * @param cardNumber
	 *            8位或16位
	 * @throws Exception
	 */
	public void setCardNumber(String cardNumber) throws Exception {
		// 8 or 16 hex characters give a 4- or 8-byte card number.
		if (cardNumber.length() != 8 && cardNumber.length() != 16)
			throw new Exception("卡号不符合规则");
		this.SAM_CARD_NUMBER = ByteUtils.fromHex(cardNumber);
	}

	/**
	 * Padded or truncated to the 8 bytes the block reserves.
	 */
	public byte[] getSerialNumber() {
		return this.padBytes(this.SAM_SERIAL, 8);
	}

	public byte getKeyIndex() {
		return this.SAM_KEY_INDEX;
	}

	public byte getKeyVersion() {
		return this.SAM_KEY_VERSON;
	}

	public byte[] getAreaCodeBytes() {
		return ByteUtils.fromHex(this.SAM_AREA_CODE);
	}

	public String getCardNumber() {
		return ByteUtils.toHex(this.SAM_CARD_NUMBER);
	}

	public String getStationCode() {
		return this.stationCode;
	}

	public void setStationCode(String stationCode) {
		this.stationCode = stationCode;
	}

	public String getDeviceCode() {
		return this.deviceCode;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

	public String getOperatorName() {
		return this.operatorName;
	}

	/**
	 * 操作员
	 * 
	 * @param name
	 * @throws UnsupportedEncodingException
	 */
	public void setOperatorName(String name) throws UnsupportedEncodingException {
		// The added NUL and the space padding are both removed by trim, which strips characters up
		// to U+0020. So the stored name is bare text, and toBytes zero-fills it to 12 bytes.
		ByteBuilder bb = new ByteBuilder(name.getBytes("gbk"));
		bb.appendByte((byte) 0x00);
		this.operatorName = ByteUtils.pad(new String(bb.toBytes(), "gbk"), (char) 32, 12, false).trim();
	}

	public void setTextField(String text) throws UnsupportedEncodingException {
		setOperatorName(text);
	}

	public byte getStatus() {
		return this.status;
	}

	public byte getCardClass() {
		return this.status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public byte getMode() {
		return this.mode;
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}

	public String getChannel() {
		return this.channel;
	}

	public void setChannel(String channel) {
		this.channel = channel.substring(0, 2);
	}

	protected byte[] padBytes(byte[] data, int len) {
		ByteBuilder bb = new ByteBuilder(data);
		while (bb.length() < len)
			bb.appendByte((byte) 0x00);
		return bb.read(0, len);
	}

}
