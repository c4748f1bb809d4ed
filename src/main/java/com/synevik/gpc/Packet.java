/*
 * Models one message as a fixed-width header followed by an encrypted JSON payload. The byte-array
 * constructor reads the header fields at fixed offsets and decrypts the rest through the shared
 * CipherManager. toBytes writes the same fields in the same order, adds a MAC computed over the
 * plain JSON, and appends the encrypted JSON. In both directions, the key type in the header picks
 * which stored CipherManager key is used.
 */
package com.synevik.gpc;

import com.synevik.util.ByteBuilder;
import com.synevik.util.ByteUtils;
import com.synevik.util.DesCipher;
import com.synevik.util.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Packet {
	
	private String messageCode;
	
	private int keyType = 0;
	private int keyIndex = 0;
	
	private String terminalId;
	private String terminalCode;
		
	private int sequence = 0;
	
	private String transCode;
	private String transDateTime;
	
	private Object payload;
	
	DesCipher desCipher = new DesCipher(ByteUtils.fromHex(""));
	
	@SuppressWarnings("unused")
	private String mac;
	
	
	public String getTerminalId() {
		return terminalId;
	}

	public String getTerminalCode() {
		return terminalCode;
	}

	public int getSequence() {
		return sequence;
	}

	public Object getPayload() {
		return payload;
	}

	public String getTransCode() {
		return transCode;
	}

	public String getTransDateTime() {
		return transDateTime;
	}

	
	
	public Packet(String aMsgCode, String aTermId, String aTermAppCode, int aKeyType, int aKeyIndex, int aSeq,  Object aPayload) {

		this.messageCode = aMsgCode;
		this.terminalId = aTermId;
		this.terminalCode = aTermAppCode;
		
		this.keyType = aKeyType;
		this.keyIndex = aKeyIndex;
		
		this.sequence = aSeq;

		this.payload = aPayload;
				
	}
	
	public Packet(byte[] aPacket) throws Exception {
		ByteBuilder bb = new ByteBuilder(aPacket);
		
		// Offsets read here: message code 2 bytes, key type 1, key index 1, terminal id 8,
		// terminal code 12, sequence 8, time 14, trans code 8 and MAC 8, so the payload starts at
		// byte 62.
		messageCode = ByteUtils.toHex(bb.subBytes(0, 2));
		keyType = bb.byteAt(2);
		keyIndex = bb.byteAt(3);

		terminalId = new String(bb.subBytes(4, 8)).trim();
		terminalCode = new String(bb.subBytes(12, 12)).trim();
		// Integer.parseInt throws if the 8 sequence bytes do not form a decimal number.
		sequence = Integer.parseInt(new String(bb.subBytes(24, 8)));
		
		transDateTime = new String(bb.subBytes(32, 14));
		transCode = new String(bb.subBytes(46, 8)).trim();
		mac = new String(bb.subBytes(54, 8)).trim();
		
		byte[] _p = CipherManager.getInstance().decrypt(keyType, keyIndex, bb.bytesFrom(62));
		// 解析 JSON
		String json = new String(_p);
		payload = JsonUtils.parse(json);
		
	}
	
	public byte[] toBytes() throws Exception {
		
		SimpleDateFormat sdf = new SimpleDateFormat("");
		String strTransDateTime = sdf.format(new Date());
		
		String strSequence = ByteUtils.pad(String.valueOf(sequence), '0', 8, true);
		
		ByteBuilder bb = new ByteBuilder();
		
		bb.append(ByteUtils.fromHex(this.messageCode));
		bb.append(new byte[]{(byte)keyType, (byte)keyIndex});
		
		// These fields are written without padding, so terminalId must be 8 bytes and terminalCode
		// 12 bytes for the reader's offsets to line up.
		bb.append(terminalId.getBytes());
		bb.append(terminalCode.getBytes());
		bb.append(strSequence.getBytes());
		bb.append(strTransDateTime.getBytes());
		bb.append("00000000".getBytes());
		
		// 准备JSON
		String json = JsonUtils.toJson(payload);
		byte[] jsonBlock = json.getBytes();
		// The MAC key is taken from terminalCode after its first 4 characters. The result fills
		// the 8-byte MAC slot as 8 hex characters.
		byte[] mable = computeMac(terminalCode.substring(4), strSequence, jsonBlock).getBytes();
		bb.append(mable);
		
		// Encrypt the JSON data.
		byte[] encrypted = CipherManager.getInstance().encrypt(keyType, keyIndex, jsonBlock);
		bb.append(encrypted);
		return bb.toByteArray();
		
	}

	/**
	 * Builds a 16-byte key from the first 8 bytes of aSubNo and their bitwise complement, each run
	 * through desCipher. It then XORs every zero-padded 8-byte data block into the sequence bytes
	 * and encrypts that single block once. Example: 13 JSON bytes pad to 16, so two blocks are
	 * folded in. aSubNo and aSeq each need at least 8 bytes.
	 */
	private String computeMac(String aSubNo, String aSeq, byte[] aBlocks) {
		String _r = null;
		
		byte[] _tk = aSubNo.getBytes();
		byte[] _tka = new byte[8];
		for (int i=0; i<8; i++) {
			_tka[i] = (byte)(~(_tk[i]));
		}
		desCipher.encrypt(_tk, _tk);
		desCipher.encrypt(_tka, _tka);		
		
		ByteBuilder bb1 = new ByteBuilder(_tk);
		bb1.append(_tka);
		
		DesCipher cp = new DesCipher(bb1.toByteArray());
		
		bb1.clear();
		bb1.append(aBlocks);
		while (bb1.length() % 8 > 0) {
			bb1.appendByte((byte)0);
		}		
		
		byte[] _enc = aSeq.getBytes();
		for (int i=0; i<bb1.length(); i+=8) {
			byte[] _mi = bb1.subBytes(i, 8);
			
			for (int j=0; j<8; j++) {
				_enc[j] = (byte)(_enc[j] ^ _mi[j]);
			}
		}
		
		cp.encryptBlock(_enc, _enc);
		bb1.clear();
		bb1.append(_enc);
		
		// Only the first 4 bytes of the encrypted block are kept, which hex-encode to 8
		// characters.
		_r = ByteUtils.toHex(bb1.subBytes(0, 4));
		
		return _r;
	}
	
}
