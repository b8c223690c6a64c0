package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;
import java.util.Arrays;

/**
 * Setting the transaction id could involve either:
 * <ul>
 * <li>writing a random value</li>
 * <li>incrementing a counter</li>
 * <li>writing some other data that matches to keep at incoming messages (like the primary key of a dataset)</li>
 * </ul>
 * 
 * This implementation increments a counter stored in the field's bytes.
 *
 * TODO speed this up
 */
public class SetTransactionId extends FieldAction { 
	
	private byte[] bytes = null;
	private byte beg;
	private byte end;
	
	@ConstructorProperties({"field"})
	public SetTransactionId(String field) {
		super(field);
	}

	@Override
	public void start(StartContext ctx) throws Exception {
		super.start(ctx);
		if (targetField.format.isText) {
			this.beg = ctx.getMessageApiEncoding().encoding.zero;
			// Text fields count in decimal digits, from zero through zero+9 in each byte. Binary
			// fields count in base 256.
			this.end = (byte)(this.beg + 9);
		}
		else {
			this.beg = 0;
			this.end = (byte)255;
		}
		this.bytes = new byte[targetField.length];
		// The field starts at all zeros, so the first transaction gets ...001.
		Arrays.fill(this.bytes, this.beg);
	}

	// TODO enhance this increment by threads with their own copy of bytes.
	@Override
	public synchronized void execute(Transaction txn) {
		// Increments from the last byte, carrying left. For example, text "0099" becomes "0100".
		// When every byte is at end, all bytes reset to beg. Synchronized because the shared array
		// is mutated.
		int i = this.bytes.length;
		byte e = this.end;
		while (--i >= 0) {
			byte b = this.bytes[i];
			if (b != e) {
				this.bytes[i] = (byte) (b+1);
				break;
			}
			else {
				this.bytes[i] = this.beg;
			}
		}
		targetField.setByteArray(txn, bytes, 0);
	}
}
