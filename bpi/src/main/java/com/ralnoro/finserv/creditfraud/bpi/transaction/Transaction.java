/*
 * Exposes a transaction's raw bytes, their length and a response-request flag.
 */
package com.ralnoro.finserv.creditfraud.bpi.transaction;

public interface Transaction {
	public int getLength();
	public byte[] getBytes();
	public void setResponseRequest(boolean responseRequested);
}
