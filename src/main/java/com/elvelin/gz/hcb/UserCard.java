/*
 * Serializable holder for five raw byte arrays keyed by file id plus an int balance. The full
 * constructor and the setters store the given array references directly, so later changes by the
 * caller show up here. toString prints them as hex in the order 000E, 000F, 0015, 0016, 0019.
 */
package com.elvelin.gz.hcb;

import com.synevik.util.ByteUtils;

import java.io.Serializable;

public class UserCard implements Serializable {

	private byte[] f000E;

	private byte[] f000F;

	private byte[] f0015;

	private byte[] f0016;

	private byte[] f0019;

	private int balance;

	public UserCard() {
	}

	/**
	 * Parameter order (0015, 0016, 000E, 000F, 0019, balance) differs from field order, so callers
	 * must pass arrays in this order.
	 */
	public UserCard(byte[] f0015, byte[] f0016, byte[] f000E, byte[] f000F, byte[] f0019, int balance) {
		this.f000E = f000E;
		this.f000F = f000F;
		this.f0015 = f0015;
		this.f0016 = f0016;
		this.f0019 = f0019;
		this.balance = balance;
	}

	public byte[] getF0015() {
		return f0015;
	}

	public void setF0015(byte[] f0015) {
		this.f0015 = f0015;
	}

	public byte[] getF0016() {
		return f0016;
	}

	public void setF0016(byte[] f0016) {
		this.f0016 = f0016;
	}

	public byte[] getF000E() {
		return f000E;
	}

	public void setF000E(byte[] f000E) {
		this.f000E = f000E;
	}

	public byte[] getF000F() {
		return f000F;
	}

	public void setF000F(byte[] f000F) {
		this.f000F = f000F;
	}

	public byte[] getF0019() {
		return f0019;
	}

	public void setF0019(byte[] f0019) {
		this.f0019 = f0019;
	}

	public int getBalance() {
		return balance;
	}

	public void setBalance(int balance) {
		this.balance = balance;
	}

	@Override
	public String toString() {
		return "f000E:" + ByteUtils.toHex(f000E) + "\nf000F:" + ByteUtils.toHex(f000F) + "\nf0015:" + ByteUtils.toHex(f0015) + "\nf0016:" + ByteUtils.toHex(f0016)
				+ "\nf0019:" + ByteUtils.toHex(f0019) + "\n";
	}
}
