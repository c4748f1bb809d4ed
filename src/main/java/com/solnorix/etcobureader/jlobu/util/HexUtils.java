package com.solnorix.etcobureader.jlobu.util;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Hex text helpers for the JL frames. Hex output is upper case, two characters per byte.
 */
public class HexUtils {

    /**
     * Returns null for null or odd-length text; non-hex pairs throw NumberFormatException.
     */
    public static byte[] parseHex(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        return hexToBytes(hex);
    }

    public static byte[] hexToBytes(String hex) {
        final int length = hex.length() / 2;
        final byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        return bytes == null ? "" : rangeToHex(bytes, 0, bytes.length);
    }

    /**
     * Hex of length bytes starting at offset.
     */
    public static String rangeToHex(byte[] bytes, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            sb.append(String.format(Locale.ENGLISH, "%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Prepends zeros up to minimum bytes (2 * minimum characters); longer text is left unchanged.
     */
    public static String padHex(String hex, int minimum) {
        StringBuilder sb = new StringBuilder(hex);
        while (sb.length() < minimum * 2) {
            sb.insert(0, '0');
        }
        return sb.toString().toUpperCase(Locale.ENGLISH);
    }

    /**
     * The value in hex, zero-padded to width characters.
     */
    public static String intToHex(int value, int width) {
        StringBuilder sb = new StringBuilder(Integer.toHexString(value));
        while (sb.length() < width) {
            sb.insert(0, '0');
        }
        return sb.toString().toUpperCase(Locale.ENGLISH);
    }

    public static String formatSerialNumber(String hex) {
        return hex.trim().toUpperCase(Locale.ENGLISH);
    }

    /**
     * Hex bytes read back as text, e.g. "4A4C" gives "JL".
     */
    public static String decodeHex(String hex) {
        return new String(hexToBytes(hex), StandardCharsets.UTF_8);
    }
}
