// Stand-in for the maker's byte library (com.synevik.util.ByteBuilder): a growable byte buffer.
package com.synevik.util;

import java.util.Arrays;

public class ByteBuilder {

	private byte[] buf;
	private int len;

	public ByteBuilder() {
		buf = new byte[32];
	}

	public ByteBuilder(byte[] data) {
		buf = data.clone();
		len = data.length;
	}

	private void ensure(int extra) {
		if (len + extra > buf.length) {
			buf = Arrays.copyOf(buf, Math.max(buf.length * 2, len + extra));
		}
	}

	public ByteBuilder append(byte[] data, int off, int n) {
		ensure(n);
		System.arraycopy(data, off, buf, len, n);
		len += n;
		return this;
	}

	public ByteBuilder append(byte[] data) {
		return append(data, 0, data.length);
	}

	public ByteBuilder append(byte b) {
		ensure(1);
		buf[len++] = b;
		return this;
	}

	public ByteBuilder appendRange(byte[] data, int off, int n) {
		return append(data, off, n);
	}

	public ByteBuilder appendBytes(byte[] data) {
		return append(data);
	}

	public ByteBuilder appendByte(byte b) {
		return append(b);
	}

	public ByteBuilder insert(int pos, byte[] data) {
		ensure(data.length);
		System.arraycopy(buf, pos, buf, pos + data.length, len - pos);
		System.arraycopy(data, 0, buf, pos, data.length);
		len += data.length;
		return this;
	}

	public int length() {
		return len;
	}

	public void clear() {
		len = 0;
	}

	/** n bytes from off; throws when they are not all there. */
	public byte[] subBytes(int off, int n) {
		if (off < 0 || n < 0 || off + n > len) {
			throw new ArrayIndexOutOfBoundsException("range " + off + "+" + n + " outside " + len);
		}
		return Arrays.copyOfRange(buf, off, off + n);
	}

	public byte[] subBytes(int off) {
		return subBytes(off, len - off);
	}

	public byte[] read(int off, int n) {
		return subBytes(off, n);
	}

	public byte[] getBytes(int off, int n) {
		return subBytes(off, n);
	}

	public byte[] slice(int off, int n) {
		return subBytes(off, n);
	}

	public byte[] readFrom(int off) {
		return subBytes(off);
	}

	public byte[] bytesFrom(int off) {
		return subBytes(off);
	}

	public byte byteAt(int i) {
		if (i < 0 || i >= len) {
			throw new ArrayIndexOutOfBoundsException(i);
		}
		return buf[i];
	}

	public byte getByte(int i) {
		return byteAt(i);
	}

	public byte[] toByteArray() {
		return Arrays.copyOf(buf, len);
	}

	public byte[] toBytes() {
		return toByteArray();
	}
}
