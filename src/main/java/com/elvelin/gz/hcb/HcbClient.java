/*
 * Abstract base for a card client. It holds connection and terminal settings, a pluggable
 * CardChannel and a gpcClient that starts null and must be set by a subclass. Subclasses supply
 * the card reads and PIN operations. Init4LoadData splits a 16-byte response into named fields.
 * The exception classes only carry a message. All nested classes here are inner, non-static
 * classes, so creating one needs an enclosing HcbClient instance.
 */
package com.elvelin.gz.hcb;

import com.synevik.gpc.TdwGenPClient2;
import com.synevik.util.ByteBuilder;
import com.synevik.util.ByteUtils;

import java.util.HashMap;

public abstract class HcbClient {

	/**
	 * These are static but not final, and currentMode starts at MODE_TEST.
	 */
	public static int MODE_NORMAL = 1;
	public static int MODE_SPECIAL = 2;
	public static int MODE_TEST = 3;

	public CardChannel cardChannel;
	protected HashMap<String, String> properties = new HashMap<String, String>();
	protected TdwGenPClient2 gpcClient = null;
	protected String host;
	protected int port;
	protected String terminalCode;
	protected int timeoutMs;
	protected String publicKey;
	protected String fullCardNo;
	protected int currentMode = MODE_TEST;
	protected int timeout;
	protected String deviceSerial;
	protected String terminalId;
	protected String merchantId;
	protected String operatorId;
	protected String cardNo;

	protected int retryCount;
	protected int sequenceNo;

	/**
	 * 设置通道
	 * 
	 * @param cardChannel
	 */
	public void setCardChannel(CardChannel cardChannel) {
		this.cardChannel = cardChannel;
	}

	/**
	 * 获取当前通道
	 * 
	 * @return 通道
	 */
	public CardChannel getCardChannel() {
		return this.cardChannel;
	}

	public abstract void unblockPin() throws Exception;

	public abstract boolean isPinBlocked() throws Exception;

	public void disconnect() throws Exception {
		// gpcClient starts null, so a subclass must assign it before this is called.
		this.gpcClient.logoff();
	}

	/**
	 * 读取用户卡片信息
	 * 
	 * @return
	 * @throws Exception
	 */
	public abstract UserCard readUserCard() throws Exception;

	/**
	 * 读取用户卡片信息
	 * 
	 * @param burst
	 * @return
	 * @throws Exception
	 */
	public abstract UserCard readUserCard(boolean burst) throws Exception;

	public abstract byte[] readTransactionRecords(int count) throws Exception;

	/**
	 * 异常
	 * 
	 */
	class TestException extends Exception {

		/**
		 * The message is the code in uppercase hex, e.g. 255 gives "FF".
		 */
		public TestException(int errorCode) {
			super(Integer.toHexString(errorCode).toUpperCase());
		}

		public TestException(String string) {
			super(string);
		}
	}

	/**
	 * 初始化充值返回数据
	 */
	public class Init4LoadData {

		private byte[] balance;

		private byte[] trace;

		private byte version;

		private byte algorithm;

		private byte[] random;

		private byte[] mac1;

		/**
		 * The layout is 16 bytes: balance 4 at 0, trace 2 at 4, version byte at 6, algorithm byte
		 * at 7, random 4 at 8 and MAC1 4 at 12.
		 */
		public Init4LoadData(byte[] data) {
			ByteBuilder b = new ByteBuilder(data);
			this.balance = b.read(0, 4);
			this.trace = b.read(4, 2);
			byte[] b_version = b.read(6, 2);
			this.version = b_version[0];
			this.algorithm = b_version[1];
			this.random = b.read(8, 4);
			this.mac1 = b.read(12, 4);
		}

		public byte[] getBalance() {
			return balance;
		}

		public byte[] getTrace() {
			return trace;
		}

		public byte getAlgorithm() {
			return algorithm;
		}

		public byte getVersion() {
			return version;
		}

		public byte[] getRandom() {
			return random;
		}

		public byte[] getMac1() {
			return mac1;
		}

		/**
		 * Boxes the ByteUtils.toInt result of the 4 balance bytes.
		 */
		public Integer getBalanceValue() {
			return ByteUtils.toInt(this.balance);
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("===================BEGIN INIT4LOAD DATA=====================\n");
			sb.append("TRACE\t\t=\t" + ByteUtils.toHex(trace)).append("\n");
			sb.append("BALANCE[H]\t=\t" + ByteUtils.toHex(balance)).append("\n");
			sb.append("BALANCE\t\t=\t" + getBalanceValue()).append("\n");
			sb.append("MAC1\t\t\t=\t" + ByteUtils.toHex(mac1)).append("\n");
			sb.append("RANDOM\t\t=\t" + ByteUtils.toHex(random)).append("\n");
			sb.append("ALGORITHM\t=\t" + algorithm).append("\n");
			sb.append("VER\t\t\t=\t" + version).append("\n");
			sb.append("========================  END 4 DATA  ======================\n");
			return sb.toString();
		}
	}

	/**
	 * 四口初始化充值操作异常
	 * 
	 */
	public class Apply4LoadException extends Exception {

		/**
		 * Carries the cause so the failure behind the exception is kept.
		 */
		public Apply4LoadException(String msg, Throwable t) {
			super(msg, t);
		}

		public Apply4LoadException(String msg) {
			super(msg);
		}
	}

	/**
	 * 四口初始化消费异常
	 * 
	 */
	public class Apply4PurchaseException extends Exception {

		public Apply4PurchaseException(String msg, Throwable t) {
			super(msg, t);
		}

		public Apply4PurchaseException(String msg) {
			super(msg);
		}
	}

}
