/*
 * Hands out scratch objects held in static fields, so every instance, including each one made by
 * Factory, shares the same string-builder source, calendar source and byte-array factory.
 */
package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.util.ByteArrayFactory;
import com.ralnoro.finance.fraud.transaction.util.ThreadLocalCalendar;
import com.ralnoro.finance.fraud.transaction.util.ThreadLocalStringBuilder;
import com.ralnoro.finance.fraud.transaction.util.Utils;

import java.util.Calendar;

/**
 * TransactionContext carries <i>ENVIRONMENTAL</i> aka global aka static state shared
 * by all instances.
 */
@Deprecated
public class TransactionContext extends ValidationContext {

	private static final ThreadLocalStringBuilder stringBuilder = new ThreadLocalStringBuilder();
	private static final ThreadLocalCalendar calendar = new ThreadLocalCalendar(Utils.UTC);
	private static final ByteArrayFactory staticByteArrayFactory = new ByteArrayFactory();

	public final ByteArrayFactory byteArrayFactory = staticByteArrayFactory;

	public StringBuilder getStringBuilder() {
		return stringBuilder.get();
	}

	public Calendar getCalendar() {
		Calendar rv = calendar.get();
		// The calendar object is reused across calls, so it is cleared before it is returned; the
		// string builder above is returned without being reset.
		rv.clear();
		return rv;
	}

	@Deprecated
	public static class Factory implements com.ralnoro.finance.fraud.transaction.util.Factory<TransactionContext> {

		@Override
		public TransactionContext next() {
			return new TransactionContext();
		}

	}
}
