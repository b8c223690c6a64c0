/*
 * Keeps a fixed-length byte counter, advances it under the object lock like an odometer, and
 * copies it into the target field of each transaction. start must size and fill the counter first.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodec;

import java.beans.ConstructorProperties;
import java.util.Arrays;

/**
 * sets an incrementing key that identifies the transaction. Text fields count in digits
 * of the message encoding; other fields count in raw bytes.
 */
public class SetTransactionId extends FieldAction {
	private byte[] bytes;
	private byte beg;
	private byte end;
	
	@ConstructorProperties("field")
	public SetTransactionId(String field){
		super(field);
	}
	
	@Override public void start(StartContext ctx) throws Exception {
		super.start(ctx);
		// Text fields count each byte from the encoding's zero digit to nine above it. Other
		// fields count from 0 to -1, which is 0xFF, so they use all 256 byte values.
		if (targetField.codec.type == FieldCodec.Type.Text){
			this.beg = ctx.getMessageApiEncoding().encoding.zero;
			this.end = (byte)(beg + 9);
		} else {
			this.beg = 0;
			this.end = -1;
		}
		this.bytes = new byte[targetField.length];
		Arrays.fill(bytes, beg);
	}

	@Override public synchronized void execute(Transaction txn){
		int i = bytes.length;
		int e = end;
		// Increments from the rightmost byte with carry, so 0,0,9,9 becomes 0,1,0,0; when every
		// byte is at its top value, all of them wrap back to beg.
		while (--i >= 0){
			byte b = bytes[i];
			if (b != e){
				bytes[i] = (byte)(b+1);
				break;
			} else
				bytes[i] = beg;
		}
		targetField.setByteArray(txn, bytes, 0);
	}
}
