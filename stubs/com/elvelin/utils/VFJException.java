// Stand-in for the maker's card library (com.elvelin.utils.VFJException): a card-server (VFJ) failure.
package com.elvelin.utils;

public class VFJException extends Exception {

	public VFJException(String message) {
		super(message);
	}

	public VFJException(String message, Throwable cause) {
		super(message, cause);
	}
}
