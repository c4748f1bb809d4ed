// Stand-in for the maker's byte library (com.synevik.util.ByteUtils): hex, integer and padding helpers.
package com.synevik.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ByteUtils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String toHex(byte[] data) {
		return data == null ? "" : toHex(data, data.length);
	}

	/** Hex of exactly n bytes: the first n, left-filled with 00 when data is shorter. */
	public static String toHex(byte[] data, int n) {
		StringBuilder sb = new StringBuilder(n * 2);
		int have = data == null ? 0 : Math.min(n, data.length);
		for (int i = have; i < n; i++) {
			sb.append("00");
		}
		for (int i = 0; i < have; i++) {
			sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	public static String bytesToHex(byte[] data) {
		return toHex(data);
	}

	public static String bytesToHex(byte[] data, int n) {
		return toHex(data, n);
	}

	public static String toHexString(byte[] data) {
		return toHex(data);
	}

	public static String toHexString(byte[] data, int n) {
		return toHex(data, n);
	}

	public static String bytesToHexString(byte[] data) {
		return toHex(data);
	}

	public static String toPaddedHex(byte[] data, int n) {
		return toHex(data, n);
	}

	public static String bytesToFixedHex(byte[] data, int n) {
		return toHex(data, n);
	}

	public static String toHexPadded(byte[] data, int n) {
		return toHex(data, n);
	}

	public static String formatHex(byte[] data, int n) {
		return toHex(data, n);
	}

	public static String toHexFixed(byte[] data, int n) {
		return toHex(data, n);
	}

	public static byte[] hexToBytes(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length: " + hex);
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not hex: " + hex);
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	public static byte[] fromHex(String hex) {
		return hexToBytes(hex);
	}

	public static byte[] toBytes(String hex) {
		return hexToBytes(hex);
	}

	/** Big-endian value of up to 4 bytes from off. */
	public static int bytesToInt(byte[] data, int off) {
		int v = 0;
		int end = Math.min(data.length, off + 4);
		for (int i = off; i < end; i++) {
			v = (v << 8) | (data[i] & 0xFF);
		}
		return v;
	}

	public static int bytesToInt(byte[] data) {
		return bytesToInt(data, 0);
	}

	public static int toInt(byte[] data) {
		return bytesToInt(data, 0);
	}

	public static int toBalance(byte[] data) {
		return bytesToInt(data, 0);
	}

	public static int toRecord(byte[] data) {
		return bytesToInt(data, 0);
	}

	public static byte[] intToBytes(int v) {
		return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
	}

	public static byte[] fromInt(int v) {
		return intToBytes(v);
	}

	/** Pads s with c up to n characters, on the left when left is true; longer text is kept. */
	public static String pad(String s, char c, int n, boolean left) {
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < n; i++) {
			sb.append(c);
		}
		return left ? sb + s : s + sb;
	}

	public static String padString(String s, char c, int n, boolean left) {
		return pad(s, c, n, left);
	}

	public static byte[] readBytes(InputStream in, int n) throws IOException {
		byte[] out = new byte[n];
		int got = 0;
		while (got < n) {
			int r = in.read(out, got, n - got);
			if (r < 0) {
				throw new EOFException("expected " + n + " bytes, got " + got);
			}
			got += r;
		}
		return out;
	}
}
