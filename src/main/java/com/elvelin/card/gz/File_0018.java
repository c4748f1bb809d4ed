/*
 * Maps a 23-byte transaction record to fields. Six byte groups become hex strings, 4 bytes become
 * the int amount, and one byte is the type. toBytes reverses this and takes fixed-length hex
 * prefixes so each field keeps its width: 2+3+4+1+6+4+3 = 23. getFile0018List cuts a buffer into
 * consecutive 23-byte records.
 */
package com.elvelin.card.gz;

import com.synevik.util.ByteBuilder;
import com.synevik.util.ByteUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 
 * 交易记录结构
 * 
 */
public class File_0018 implements Serializable {
	/**
	 * 交易渠道
	 */
	private String transactionTrack;
	/**
	 * 透支限额
	 */
	private String overdraftLimit;
	/**
	 * 消费/充值金额
	 */
	private int amount;
	/**
	 * 交易类型
	 */
	private byte transactionType = 0x02;
	/**
	 * 终端号
	 */
	private String terminalNumber;
	/**
	 * 交易日期
	 */
	private String transactionDate;
	/**
	 * 交易时间
	 */
	private String transactionTime;

	/**
	 * Each hex string has twice as many characters as its byte field, e.g. the 3-byte limit
	 * becomes 6 characters.
	 */
	public File_0018(byte[] data) throws Exception {
		ByteBuilder bb = new ByteBuilder(data);
		this.transactionTrack = ByteUtils.toHex(bb.read(0, 2));
		this.overdraftLimit = ByteUtils.toHex(bb.read(2, 3));
		this.amount = ByteUtils.toInt(bb.read(5, 4));
		this.transactionType = bb.byteAt(9);
		this.terminalNumber = ByteUtils.toHex(bb.read(10, 6));
		this.transactionDate = ByteUtils.toHex(bb.read(16, 4));
		this.transactionTime = ByteUtils.toHex(bb.read(20, 3));
	}

	public byte[] toBytes() {
		ByteBuilder bb = new ByteBuilder();
		// Written at its full hex length without a prefix cut, so its byte width is half the
		// string length.
		bb.appendBytes(ByteUtils.fromHex(this.transactionTrack));
		// substring throws StringIndexOutOfBoundsException if the string is shorter than the
		// prefix length.
		bb.appendBytes(ByteUtils.fromHex(this.overdraftLimit.substring(0, 6)));
		bb.appendBytes(ByteUtils.fromInt(this.amount));
		bb.appendByte(this.transactionType);
		bb.appendBytes(ByteUtils.fromHex(this.terminalNumber.substring(0, 12)));
		bb.appendBytes(ByteUtils.fromHex(this.transactionDate.substring(0, 8)));
		bb.appendBytes(ByteUtils.fromHex(this.transactionTime.substring(0, 6)));
		return bb.toBytes();
	}

	/**
	 * 全部交易记录解析函数
	 * 
	 * @param trles
	 *            交易记录字节数组，每条23字节
	 * @return 交易记录队列
	 */
	public static List<File_0018> getFile0018List(byte[] trles) {
		// Parses records back to back, e.g. 46 bytes give records at 0 and 23, then index 46
		// equals size and the loop ends.
		ByteBuilder bb = new ByteBuilder(trles);
		List<File_0018> trl = new ArrayList<File_0018>();

		File_0018 temp;
		byte[] tempByte;
		int aRTLength = 23;
		int index = 0;
		int size = trles.length;
		while (true) {
			try {
				if (!(index < size))
					break;
				// A last chunk shorter than 23 bytes is passed to bb.read as is; any exception it
				// or the constructor raises ends the loop.
				tempByte = bb.read(index, aRTLength);
				temp = new File_0018(tempByte);
				// index moves and the record is added only after parsing succeeded, so the list
				// holds whole records only.
				index += aRTLength;
				trl.add(temp);
			} catch (Exception e) {
				// 解析出错时停止，返回已解析的记录
				e.printStackTrace();
				break;
			}
		}
		return trl;
	}

	/**
	 * Encodes as GBK, zero-fills and cuts to len; if encoding throws, the read still runs on what
	 * was appended.
	 */
	protected byte[] getBytes(String data, int len) {
		ByteBuilder bb = new ByteBuilder();
		try {
			bb.appendBytes(data.getBytes("GBK"));
			while (bb.length() < len)
				bb.appendByte((byte) 0x00);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bb.read(0, len);
	}

	protected byte[] getBytes(byte[] data, int len) {
		ByteBuilder bb = new ByteBuilder(data);
		while (bb.length() < len)
			bb.appendByte((byte) 0x00);
		return bb.read(0, len);
	}

	public String getTransactionTrack() {
		return this.transactionTrack;
	}

	public void setTransactionTrack(String transactionTrack) {
		// Keeps the first two characters and throws for shorter input.
		this.transactionTrack = transactionTrack.substring(0, 2);
	}

	public String getOverdraftLimit() {
		return this.overdraftLimit;
	}

	public int getAmount() {
		return this.amount;
	}

	public byte getTransactionType() {
		return this.transactionType;
	}

	public String getTerminalNumber() {
		return this.terminalNumber;
	}

	public String getTransactionDate() {
		return this.transactionDate;
	}

	public String getTransactionTime() {
		return this.transactionTime;
	}

	@Override
	public String toString() {
		return "File_0018{" + "transactionTrack='" + this.transactionTrack + '\'' + ", overdraftLimit='" + this.overdraftLimit + '\'' + ", amount='"
				+ this.amount + '\'' + ", transactionType=" + this.transactionType + ", terminalNumber='" + this.terminalNumber + '\''
				+ ", transactionDate='" + this.transactionDate + '\'' + ", transactionTime='" + this.transactionTime + '\'' + '}';
	}

}
