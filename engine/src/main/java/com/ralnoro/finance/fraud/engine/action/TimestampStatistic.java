/*
 * Records the elapsed time between two timestamps of each transaction into a named elapsed-time
 * statistic. Field names given at construction are resolved to fields in start, and execute reads
 * both endpoints as microseconds since 1960, recording their difference only when enabled. A
 * missing field name makes that endpoint the transaction's start time.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.action.ActionPrinter;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.field.codec.S370FIB;

import java.beans.ConstructorProperties;

public class TimestampStatistic extends Action {
	private final ElapsedTimeStats stats;
	private final String field1Name;
	private final String field2Name;
	private Field field1;
	private Field field2;
	private boolean enabled;

	/**
	 * Puts every endpoint on one scale: the transaction start time or a milliseconds field is
	 * shifted and scaled, while an S370FIB-coded field is taken as already in that unit.
	 */
	private static long microTime1960(Field field, Transaction txn) {
		if (field == null)
			return toMicroTime1960(((ServerTransaction) txn).startMilliTime);
		else if ((Object) field.codec instanceof S370FIB)
			return field.decodeLong(txn);
		else
			return toMicroTime1960(field.decodeMilliTime(txn));
	}

	// 315619200000 ms is the span from 1960-01-01 to 1970-01-01
	private static long toMicroTime1960(long milliTime) {
		// For example, milliTime 0 yields 315,619,200,000,000 microseconds.
		return 1000L * (milliTime + 315619200000L);
	}
	
	@ConstructorProperties({ "name", "field1", "field2" })
	public TimestampStatistic(String name, String field1, String field2) {
		this.stats = new ElapsedTimeStats(name);
		this.field1Name = field1;
		this.field2Name = field2;
	}

	public void setEnabled(boolean b) {
		this.enabled = b;
	}
	
	@Override
	public void start(StartContext ctx) throws Exception {
		super.start(ctx);
		MessageAPI api = ctx.getMessageApiEncoding().api;
		// Fields stay null until start runs, so execute before start measures start time against
		// itself.
		this.field1 = (field1Name == null) ? null : api.getField(field1Name);
		this.field2 = (field2Name == null) ? null : api.getField(field2Name);
	}

	@Override
	public void execute(Transaction txn) {
		if (!this.enabled)
			return;
		long t1 = microTime1960(this.field1, txn);
		// A non-positive timestamp is treated as absent and nothing is recorded.
		if (t1 <= 0)
			return;
		long t2 = microTime1960(this.field2, txn);
		if (t2 <= 0)
			return;
		long t = t2 - t1;
		// Negative spans are dropped; for example, t1 1,000,000 and t2 1,250,000 give 250,000
		// microseconds, recorded as 250,000,000 nanoseconds.
		if (t >= 0)
			stats.addElapsedNanos(t * 1000);
	}

	@Override
	public void accept(Stat.Visitor visitor) {
		super.accept(visitor);
		visitor.visit(stats);
	}

	@Override
	public void print(ActionPrinter printer) {
		printName(printer);
		printer.printId(getBeanName());
		printer.print(String.format("%-20s ", '"' + stats.getName() + "\" "));
		// A null second field is labelled "ArrivalDateTime" in the printout.
		String name = field2Name == null ? "ArrivalDateTime" : field2Name;
		printer.print(name + " - " + field1Name + " ");
	}

}
