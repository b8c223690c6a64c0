/*
 * Holds the position of the current transaction in its input: byte offset and transaction count as
 * AtomicLong counters, plus plain string fields for file name, directory and free-text info.
 * toString writes each value as a name/value pair through StringHelper.toStringNameVal, using the
 * KEY_ constants as the names.
 */
package com.ralnoro.finserv.creditfraud.ose.metadata;

import com.ralnoro.finserv.creditfraud.ose.StringHelper;

import java.util.concurrent.atomic.AtomicLong;

/**
 * TransactionLocationData contains the location of the current transaction in the information stream.
 */
public class TransactionLocationData {
	/**
	 * These keys are the labels used in toString output.
	 */
	public static final String KEY_OFFSET = "tranByteOffset";
	public static final String KEY_TRANSACTION_NUMBER = "tranNum";
	public static final String KEY_TRANSACTION_FILE = "tranFile";
	public static final String KEY_TRANSACTION_INFO = "tranInfo";
	public static final String KEY_TRANSACTION_DIR = "tranDir";

	public String info0 = "noinfo";
	public String fileName = "defaulname";
	public String fileDir = "defaultdir";
	/**
	 * The counters are final AtomicLong objects, so callers advance them in place
	 * (incrementAndGet, addAndGet) rather than replacing them; the string fields are replaced by
	 * plain assignment.
	 */
	public final AtomicLong tranByteOffset = new AtomicLong(0);
	public final AtomicLong tranNum = new AtomicLong(0);

	@Override
	public String toString() {
		// Output order is offset, number, file, directory, then info, which differs from the order
		// the keys are declared in.
		StringBuilder sb = new StringBuilder ();
		sb.append (StringHelper.toStringNameVal(KEY_OFFSET, tranByteOffset.get()));
		sb.append (StringHelper.toStringNameVal(KEY_TRANSACTION_NUMBER, tranNum.get()));
		sb.append (StringHelper.toStringNameVal(KEY_TRANSACTION_FILE, fileName));
		sb.append (StringHelper.toStringNameVal(KEY_TRANSACTION_DIR, fileDir));
		sb.append (StringHelper.toStringNameVal(KEY_TRANSACTION_INFO, info0));
		return sb.toString();
	}
}
