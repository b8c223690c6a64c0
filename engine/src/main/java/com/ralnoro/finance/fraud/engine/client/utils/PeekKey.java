/*
 * Holds the bytes of one field, read straight from a message stream, so they can be compared with
 * the same field of a Transaction without first decoding a Transaction. The field's offset is
 * added to the message offset when the key is built, peek fills the key's bytes, and hashCode and
 * equals work only on those bytes.
 */
package com.ralnoro.finance.fraud.engine.client.utils;

import com.ralnoro.finance.fraud.engine.client.ClientTransaction;
import com.ralnoro.finance.fraud.engine.client.io.netty.ByteBufInputStream;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.util.Arrays;

public class PeekKey
{
	public final Field		field;
	private final byte[]	thisBytes;
	private final byte[]	thatBytes;
	private final int		offset;

	public PeekKey(Field field, int messageOffset)
	{
		this.field = field;
		this.offset = messageOffset + field.offset;
		int len = field.getLength();
		this.thisBytes = new byte[len];
		// Scratch buffer that equals refills from each transaction it is compared with, so a
		// comparison does not allocate.
		this.thatBytes = new byte[len];
	}

	public void peek(ByteBufInputStream stream)
	{
		// Must be called before hashCode or equals, since the buffer starts out all zeros.
		stream.peek(this.offset, this.thisBytes, 0, this.thisBytes.length);
	}

	@Override
	public int hashCode()
	{
		return ClientTransaction.hashCode(this.thisBytes, 0, this.field.length);
	}

	@Override
	public boolean equals(Object o)
	{
		Transaction t = (Transaction) o;
		byte[] expected = this.thisBytes;
		byte[] actual = this.thatBytes;
		// copy the transaction's field value into the scratch buffer for comparison
		this.field.getByteArray(t, actual, 0);
		return ClientTransaction.equals(expected, actual, 0, this.field.length);
	}

	@Override
	public String toString()
	{
		return Arrays.toString(this.thisBytes);
	}
}
