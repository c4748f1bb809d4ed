/*
 * Sends each request over a new TCP connection to the configured host and returns the parsed
 * response Packet. configure must run first: it stores the address, timeout and starting serial,
 * and installs the public key in CipherManager. logon sends under key type 4 and installs a fresh
 * AES key. logoff and sendTransaction send under key type 3, which uses that AES key. Each of
 * these three takes the next serial from an atomic counter.
 */
package com.synevik.gpc;

import com.elvelin.utils.VFJException;
import com.synevik.log.Log2;
import com.synevik.util.ByteUtils;
import com.synevik.util.KeyCipher;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TdwGenPClient2 {

	private String host;
	private Integer port;
	private Integer timeoutMs;
	private String terminalId;
	private String terminalCode;
	private AtomicInteger serialCounter;
	
	public void configure(
			String aHost
			, int aPort
			, String aTerminalID
			, String aTerminalCode
			, int aTimeoutMs
			, int aStartSerialNo
			, String TerminalPublicKey
			) throws Exception {
		this.host = aHost;
		this.port = aPort;
		this.terminalId = aTerminalID;
		this.terminalCode = aTerminalCode;
		this.timeoutMs = aTimeoutMs;
		serialCounter = new AtomicInteger(aStartSerialNo);
		
		// 设置公钥到加密管理类
		CipherManager.getInstance().setPublicKey(TerminalPublicKey);
	}
	
	/**
	 * Each of the exception types below marks the stage of sendRequest that failed and wraps the
	 * original cause.
	 */
	public class SocketPrepareException extends VFJException {
		public SocketPrepareException(String aM, Throwable aTh) {
			super(aM, aTh);
		}
	}
	
	public class PackagePrepareException extends VFJException {
		public PackagePrepareException(String aM, Throwable aTh) {
			super(aM, aTh);
		}
	}
	
	public class SendoutException extends VFJException {
		public SendoutException(String aM, Throwable aTh) {
			super(aM, aTh);
		}		
	}
	
	public class RecvDataException extends VFJException {
		public RecvDataException(String aM, Throwable aTh) {
			super(aM, aTh);
		}		
	}
	
	public class UnpackageException extends VFJException {
		public UnpackageException(String aM, Throwable aTh) {
			super(aM, aTh);
		}		
	}
	
	
	/**
	 * Frames the request as a 4-byte length followed by the packet bytes, and reads the reply in
	 * the same framing. The reply is decrypted with the key type named in its own header.
	 */
	protected Object sendRequest(int aKeyType, int aKeyIndex, int aSerialNo, Object aPayload) throws Exception {
		Socket _s = null;
		OutputStream _os = null;
		InputStream _is = null;
		try {
			
			// 打开链接
			try {
				_s = new Socket(host, port);
				// The timeout bounds blocking reads on the connection, not the connect done by the
				// constructor above.
				_s.setSoTimeout(timeoutMs);
				_is = _s.getInputStream();
				_os = _s.getOutputStream();				
			} catch (Throwable th) {
				throw new SocketPrepareException("", th);
			}
			
			// 准备包
			Packet _packet = null;
			byte[] _sendData;
			try {
				_packet = new Packet("0101", this.terminalId, this.terminalCode, aKeyType, aKeyIndex, aSerialNo, aPayload);
				_sendData = _packet.toBytes();
				Log2.logDebug("" + ByteUtils.toHex(_sendData));
			} catch (Throwable th) {
				throw new PackagePrepareException("", th);
			}
			
			// 发送
			try {
				_os.write(ByteUtils.intToBytes(_sendData.length));
				_os.write(_sendData);
			} catch (Throwable th) {
				throw new SendoutException("数据发送期间错误", th);
			}
			
			// 接收
			byte[] _recvData;
			try {
				byte[] _b = ByteUtils.readBytes(_is, 4);
				int _len = ByteUtils.bytesToInt(_b);
				// The 4-byte prefix gives the number of packet bytes that follow it.
				_recvData = ByteUtils.readBytes(_is, _len);
			} catch (Throwable th) {
				throw new RecvDataException("", th);
			}
			Log2.logDebug("" + ByteUtils.toHex(_recvData));
			// 解包
			Packet _resp;
			try {
				_resp = new Packet(_recvData);
			} catch (Throwable th) {
				throw new UnpackageException("", th);
			}

			return _resp;
			
		} finally {
			// The streams and socket are closed even when an earlier step throws. Close failures
			// are ignored so they do not replace the request's own result or exception.
			if (_is != null)
				try { _is.close(); } catch (Exception e) {}
			if (_os != null)
				try { _os.close(); } catch (Exception e) {}
			if (_s != null)
				try { _s.close(); } catch (Exception e) {}
			
		}
	}
	
	
	public String currentSerial() {
		// Returns the last serial handed out, because getAndIncrement leaves the counter one past
		// it. Example: after a request with serial 5 the counter holds 6, and this returns 5
		// padded with '0'. Before any request it returns the start value minus 1.
		return ByteUtils.pad(String.valueOf(serialCounter.intValue() - 1), '0', 8, true);
	}
	
	// 签到
	public Packet logon() throws Exception {
		HashMap<String, String> _buz = new HashMap<String, String>();
		_buz.put("BuzzCode", "");
		_buz.put("TransCode","TRANS_TERM_LOGON");
		
		// KeyCipher processes both 8-byte halves of the 16 random bytes. The processed bytes are
		// sent in TransferKey and also become the AES key for later type-3 requests.
		byte[] _tdwf = new byte[16];
		new SecureRandom().nextBytes(_tdwf);
		KeyCipher _fc = new KeyCipher(new byte[]{});
		_fc.encrypt(_tdwf, _tdwf);
		_fc.encryptAt(_tdwf, 8, _tdwf, 8);
		_buz.put("TransferKey", ByteUtils.toHex(_tdwf));
		// 设置交易密钥
		CipherManager.getInstance().setSymmetricKey(3, _tdwf);
		
		// The logon itself is encrypted with the RSA public key (type 4), not with the new AES
		// key.
		return (Packet) sendRequest(4, 0, serialCounter.getAndIncrement(), _buz);
	}
	
	// 注销
	public Packet logoff() throws Exception {
		HashMap<String, String> _buz = new HashMap<String, String>();
		_buz.put("BuzzCode", "");
		_buz.put("TransCode","TRANS_TERM_LOGOFF");
		
		SimpleDateFormat sdf = new SimpleDateFormat("");
		String _t = sdf.format(new Date());
		_buz.put("LogoffTime", _t);
		
		// Key type 3 needs the AES key that logon installs.
		return (Packet) sendRequest(3, 0, serialCounter.getAndIncrement(), _buz);
	}

	
	// 业务交易
	public Packet sendTransaction(String aBuzzCode, String aTransCode, HashMap<String, String> aPacketBody) throws Exception {
		// The caller's map is changed in place: BuzzCode, TransCode and LogoffTime are written
		// into it, replacing any existing values.
		HashMap<String, String> _buz = aPacketBody;
		_buz.put("BuzzCode", aBuzzCode);
		_buz.put("TransCode", aTransCode);
		
		SimpleDateFormat sdf = new SimpleDateFormat("");
		String _t = sdf.format(new Date());
		_buz.put("LogoffTime", _t);
		
		return (Packet) sendRequest(3, 0, serialCounter.getAndIncrement(), _buz);		
	}

}
