// Stand-in for the maker's card library (com.elvelin.utils.ApduException): an APDU failure whose message is the status word or reason.
package com.elvelin.utils;

public class ApduException extends Exception {

	public ApduException(String message) {
		super(message);
	}

	public ApduException(int code) {
		super(String.valueOf(code));
	}
}
