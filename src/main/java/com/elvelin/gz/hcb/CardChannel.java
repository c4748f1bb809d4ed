/*
 * Contract for sending a request, optionally given as hex, and returning response bytes.
 */
package com.elvelin.gz.hcb;

public interface CardChannel {

	public byte[] transmit() throws Exception;

	public byte[] transmitHex(String hex) throws Exception;

}
