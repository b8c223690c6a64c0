/*
 * Writes the current wall-clock time into a long field, counted from 1900 or 1970 and converted to
 * the configured time unit.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.beans.ConstructorProperties;
import java.util.concurrent.TimeUnit;

public class TimestampValue extends AssignableValue.Abstract {
	private final Since since;
	private final TimeUnit timeUnit;

	@ConstructorProperties({"since", "timeUnit"})
	public TimestampValue(Since since, TimeUnit timeUnit) {
		this.since = since;
		this.timeUnit = timeUnit;
	}

	@Override
	public boolean assignValue(Transaction txn, Field field) {
		// TimeUnit.convert truncates, so with SECONDS a millisecond time of 1500 becomes 1. The
		// field is always written and true is always returned.
		long v = timeUnit.convert(since.milliTime(), TimeUnit.MILLISECONDS);
		field.setLong(txn, v);
		return true;
	}

	public enum Since {
		JAN1900 {
			@Override
			long milliTime() {
				return System.currentTimeMillis() + MILLISECONDS_BETWEEN_01JAN1900_AND_01JAN1970;
			}
		},
		JAN1970;
		/**
		 * The two epochs are 2208988800 seconds apart. JAN1900 adds that gap, in milliseconds, to
		 * the Unix clock, while JAN1970 uses the default milliTime unchanged.
		 */
		private static final long MILLISECONDS_BETWEEN_01JAN1900_AND_01JAN1970 = 2208988800L * 1000L;

		long milliTime() {
			return System.currentTimeMillis();
		}
	}
}
