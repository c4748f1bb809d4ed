// Stand-in for the maker's crypto library (com.synevik.util.KeyCipher): encrypts one 8-byte key block with a key-encryption key (DES/3DES ECB).
package com.synevik.util;

public class KeyCipher {

	private final DesCipher des;

	public KeyCipher(byte[] key) {
		des = new DesCipher(key);
	}

	public void encrypt(byte[] in, byte[] out) {
		des.encryptBlock(in, out);
	}

	public void encryptAt(byte[] in, int inOff, byte[] out, int outOff) {
		des.encryptAt(in, inOff, out, outOff);
	}
}
