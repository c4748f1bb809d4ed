/*
 * Keeps one RSA public key and one symmetric key for the whole process, and encrypts or decrypts
 * byte arrays block by block. encrypt adds a length prefix, pads with zeros to the block size and
 * encrypts each block on its own. decrypt reverses these steps and uses the prefix to drop the
 * padding. The key that a given key type uses must be stored before either method runs with that
 * type.
 */
package com.synevik.gpc;

import com.synevik.log.Log2;
import com.synevik.util.ByteBuilder;
import com.synevik.util.ByteUtils;
import com.synevik.util.KeyUtils;

import java.security.Key;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CipherManager {

	private PublicKey publicKey;
	private Key key;
	
	/**
	 * Created lazily on first use. Packet and the client both reach it through getInstance, so
	 * keys that one of them sets are the keys the other uses.
	 */
	public static CipherManager instance;
	
	public static CipherManager getInstance() {
		if (instance == null) {
			instance = new CipherManager();
		}
		return instance;
	}
	
	// 公钥设置通常在初始化的时候进行
	public void setPublicKey(String aPublicKey) throws Exception {
		publicKey = KeyUtils.parsePublicKey(aPublicKey);
	}
	
	// 签到时设置对称密钥
	public void setSymmetricKey(int aKeyType, byte[] aKey) throws Exception {
		// Key types other than 1, 2 and 3 leave the stored key unchanged.
		if (3 == aKeyType) {
			key = new SecretKeySpec(aKey, "AES");
		} else if (1 == aKeyType) {
			key = new SecretKeySpec(aKey, "DES");
		} else if (2 == aKeyType) {
			key = new SecretKeySpec(aKey, "DESede");
		}
	}
        
        /**
	 * @param keyType 密钥类型，1：DES，2：DES3，3：AES，4：RSA，0：无密钥
	 * @param keyIndex 密钥索引
	 * @param aData 明文
	 * @return data 密文
	 * @throws Exception 
	 */
	public byte[] encrypt(int keyType, int keyIndex, byte[] aData) throws Exception {
		String transformation;
		int blockSize;
		byte[] data;
		Key k = null;
		if (keyType == 0) {
			return aData;
		} else if (keyType == 3) {
			blockSize = 16;
			transformation = "AES/ECB/NoPadding";
			k = key;
		} else if (keyType == 4) {
			blockSize = 128;
			transformation = "RSA/ECB/NoPadding";
			k = publicKey;
		} else if (keyType == 1) {
			blockSize = 8;
			transformation = "DES/ECB/NoPadding";
			k = key;
		} else if (keyType == 2) {
			blockSize = 8;
			transformation = "DESede/ECB/NoPadding";
			k = key;
		} else {
			// Unknown key types skip encryption, so the method returns null.
			blockSize = 0;
			transformation = "NONE";
		}
		if (blockSize > 0) {
			Cipher c = Cipher.getInstance(transformation);
			c.init(Cipher.ENCRYPT_MODE, k);
			
			ByteBuilder bb = new ByteBuilder(aData);
			// Example for AES: 10 data bytes plus the 4-byte prefix make 14, padded with zeros to
			// 16, which is one block. For DES the same 14 bytes pad to 16 and make two 8-byte
			// blocks.
			bb.insert(0, ByteUtils.intToBytes(aData.length));
			while (bb.length() % blockSize > 0) {
				bb.appendByte((byte) 0);
			}
			
			ByteBuilder cb = new ByteBuilder();
			// Each block is encrypted by its own doFinal call and does not depend on the blocks
			// before it.
			for (int pos = 0; pos < bb.length(); pos=pos+blockSize) {
				byte[] _p = bb.subBytes(pos, blockSize);
				cb.append(c.doFinal(_p));
			}
			Log2.logDebug("" + ByteUtils.toHex(cb.toByteArray()));
			data = cb.toByteArray();
		} else {
			data = null;
		}
		
		return data;
	}
        
        /**
	 * @param keyType 密钥类型，1：DES，2：DES3，3：AES，4：RSA，0：无密钥
	 * @param keyIndex 密钥索引
	 * @param aData 密文
	 * @return data 明文
	 * @throws Exception 
	 */
	public byte[] decrypt(int keyType, int keyIndex, byte[] aData) throws Exception {
		String transformation;
		int blockSize;
		byte[] data;
		Key k = null;
		if (keyType == 0) {
			return aData;
		} else if (keyType == 3) {
			blockSize = 16;
			transformation = "AES/ECB/NoPadding";
			k = key;
		} else if (keyType == 4) {
			blockSize = 128;
			transformation = "RSA/ECB/NoPadding";
			k = publicKey;
		} else if (keyType == 1) {
			blockSize = 8;
			transformation = "DES/ECB/NoPadding";
			k = key;
		} else if (keyType == 2) {
			blockSize = 8;
			transformation = "DESede/ECB/NoPadding";
			k = key;
		} else {
			blockSize = 0;
			transformation = "NONE";
		}
		if (blockSize > 0) {
			Cipher c = Cipher.getInstance(transformation);
			c.init(Cipher.DECRYPT_MODE, k);
			
			if (aData.length % blockSize != 0) {
				throw new Exception("密文长度不合法");
			}
			
			ByteBuilder bb = new ByteBuilder(aData);
			ByteBuilder cb = new ByteBuilder();
			for (int pos = 0; pos < bb.length(); pos=pos+blockSize) {
				byte[] _p = bb.subBytes(pos, blockSize);
				cb.append(c.doFinal(_p));
			}
			// The first 4 decrypted bytes hold the length that encrypt wrote. Only that many bytes
			// after them are returned, so the zero padding is dropped. Example: prefix 10 in a
			// 16-byte AES result returns bytes 4 to 13.
			data = cb.subBytes(4, ByteUtils.bytesToInt(cb.subBytes(0, 4)));
                } else {
                        data = null;
                }
		
		return data;
	}
}
