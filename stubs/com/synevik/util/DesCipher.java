// Stand-in for the maker's crypto library (com.synevik.util.DesCipher): DES (8-byte key) or 3DES (16/24-byte key) in ECB over 8-byte blocks.
package com.synevik.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher {

	private final byte[] key;

	public DesCipher(byte[] key) {
		this.key = key;
	}

	/** Encrypts the 8-byte block at inOff into out at outOff. */
	public void encryptAt(byte[] in, int inOff, byte[] out, int outOff) {
		try {
			Cipher c;
			if (key.length == 8) {
				c = Cipher.getInstance("DES/ECB/NoPadding");
				c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			} else if (key.length == 16 || key.length == 24) {
				byte[] k = new byte[24];
				System.arraycopy(key, 0, k, 0, key.length);
				if (key.length == 16) {
					System.arraycopy(key, 0, k, 16, 8);
				}
				c = Cipher.getInstance("DESede/ECB/NoPadding");
				c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
			} else {
				throw new IllegalStateException("DES key must be 8, 16 or 24 bytes, got " + key.length);
			}
			byte[] block = c.doFinal(in, inOff, 8);
			System.arraycopy(block, 0, out, outOff, 8);
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public void encryptBlock(byte[] in, byte[] out) {
		encryptAt(in, 0, out, 0);
	}

	/** Encrypts every whole 8-byte block of in. */
	public void encrypt(byte[] in, byte[] out) {
		for (int i = 0; i + 8 <= in.length; i += 8) {
			encryptAt(in, i, out, i);
		}
	}
}
