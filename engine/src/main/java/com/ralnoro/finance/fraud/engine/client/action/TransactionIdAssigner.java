package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.transaction.Transaction;

public class TransactionIdAssigner extends FieldAction {
	// ten ASCII decimal digits, incremented as a counter
	private static final byte[] bytes;
	static {
		bytes = new byte[]{0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30};
	}

	public TransactionIdAssigner(String targetField) {
		super(targetField);
	}

	@Override
	public void execute(Transaction txn) {
		set(txn);
	}

	/**
	 * Increments the ten-digit counter from the rightmost digit, carrying left past '9'. It locks
	 * the static array itself because every instance shares it. The first id is 0000000001, and
	 * 9999999999 wraps to all zeros.
	 */
	protected void set(Transaction txn) {
		assert targetField.length == 10;
		synchronized (bytes) {
			for (int i = 9; i >= 0; i--) {
				byte b = bytes[i];
				if (b != 0x39) {
					bytes[i] = (byte)(b + 1);
					break;
				}
				bytes[i] = 0x30;
			}
			targetField.setByteArray(txn, bytes, 0);
		}
	}
}
