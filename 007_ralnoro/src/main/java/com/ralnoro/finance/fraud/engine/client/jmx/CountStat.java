/*
 * Holds a named long counter that the stats printer formats through the print context. A
 * "cummulative" flag decides how `remove` treats another count of the same kind: a cumulative
 * count returns the difference as a new stat, and a non-cumulative count returns itself unchanged.
 */
package com.ralnoro.finance.fraud.engine.client.jmx;

import com.ralnoro.finance.fraud.engine.client.utils.UsedByFsm42M1WebApp;

import java.beans.ConstructorProperties;

@UsedByFsm42M1WebApp
public class CountStat extends Stat {
	private long count;
	private final boolean cummulative;

	@ConstructorProperties({ "name", "description", "count" })
	public CountStat(String name, String desc, long count) {
		// The three-argument form treats the count as cumulative.
		this(name, desc, count, true);
	}

	@ConstructorProperties({ "name", "description", "count", "cummulative" })
	public CountStat(String name, String desc, long count, boolean cummulative) {
		super(name, desc);
		this.count = count;
		this.cummulative = cummulative;
	}

	public long getCount() {
		return count;
	}

	@Override
	public void printValue(StringBuilder sb, Stat.PrintContext ctx) {
		sb.append(ctx.printCount(count));
	}

	@Override
	public CountStat remove(Stat stat) {
		if (isCummulative()) {
			// Casts the argument, so passing any other `Stat` type throws `ClassCastException`.
			// For example, 120 minus 45 gives a new stat with count 75, which can go negative if
			// the argument is larger.
			long newCount = count - ((CountStat) stat).count;
			return new CountStat(name, description, newCount, isCummulative());
		}
		// A non-cumulative value such as a rate or state cannot be differenced, so it is returned
		// as is.
		return this;
	}

	/**
	 * @return true if this stat accumulates over time. Non-cummulative means it's typically a rate or a percentage or a state.
	 */
	public boolean isCummulative() {
		return cummulative;
	}

}
