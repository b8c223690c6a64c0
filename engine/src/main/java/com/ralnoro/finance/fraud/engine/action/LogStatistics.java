/*
 * Logs engine statistics either on a schedule through run or as an action through execute, and
 * both paths go through the synchronized log method. Each call walks the OSE with a fresh
 * Collector, which keeps stats whose names match the regex, or do not match it when exclude is
 * set. That collector then becomes the baseline for the next call. Unless cumulative is set, each
 * stat is printed as its difference from the previous snapshot, with the current snapshot passed
 * as totals.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogStatistics extends Action implements Runnable {

	private final Stat.PrintContext printContext = new Stat.PrintContext();
	private final StringBuilder sb = new StringBuilder();
	/**
	 * Holds the previous snapshot; before the first log it carries only the pattern and exclude
	 * flag, and its match-all pattern applies if setRegex is never called.
	 */
	private Collector last = new Collector(Pattern.compile(".*"),false);

	private Logger logger = Logger.getLogger(LogStatistics.class);
	private Level logLevel = Level.INFO;
	private boolean cumulative = false;
	private OSE ose;

	public void setPrintBucketCount(boolean value) {
		this.printContext.printBucketCount = value;
	}

	public void setPrintBucketPercent(boolean value) {
		this.printContext.printBucketPercent = value;
	}

	public void setPrintEmpty(boolean value) {
		this.printContext.printEmpty = value;
	}

	public void setCumulative(boolean value) {
		this.cumulative = value;
	}

	public void setExclude(boolean value) {
		this.last.exclude = value;
	}

	public void setLogLevel(Level level) {
		logLevel = level;
	}

	public void setOse(OSE ose) {
		this.ose = ose;
	}

	@Override
	public void start(StartContext ctx) throws Exception {
		super.start(ctx);
		// start replaces any OSE given through setOse with the server context's OSE.
		this.ose = ((ServerContext)ctx).ose;
	}

	public void run() {
		log();
	}

	private synchronized void log() {
		// Stats are collected whenever the level is enabled, and also while OSE initialization is
		// still incomplete.
		if (!ose.isInitializationComplete()
				|| logger.isEnabledFor(logLevel)) {
			Collector prev = last;
			// The new collector inherits the pattern and exclude flag, so changes made by setRegex
			// or setExclude carry forward.
			Collector c = new Collector(prev.pattern, prev.exclude);
			ose.accept(c);
			last = c;
			Stat[] stats = new Stat[c.statsByName.size()];
			c.statsByName.values().toArray(stats);
			// A stat with no entry in the previous snapshot, such as one seen for the first time,
			// is printed whole.
			if (!cumulative) { // convert stats to diffs
				HashMap<String, Stat> prevStats = prev.statsByName;
				for (int i = 0, n = stats.length; i < n; i++) {
					Stat crntStat = stats[i];
					Stat prevStat = prevStats.get(crntStat.name);
					if (prevStat != null) {
						stats[i] = crntStat.remove(prevStat);
					}
				}
			}
			Arrays.sort(stats);
			List<Stat> list = Arrays.asList(stats);
			sb.setLength(0);
			// totals is set only while printing and is cleared in finally, so a failing print
			// leaves no stale totals behind.
			if (!cumulative)
				printContext.totals = c.statsByName;
			try {
				printContext.print(sb, list);
			} finally {
				printContext.totals = null;
			}
			// Nothing is logged when printing produced no text.
			if (sb.length() > 0)
				logger.log(logLevel, sb);
		}
	}

	public void setRegex(String regex) {
		last.pattern = Pattern.compile(regex);
	}

	public void setLoggerName(String name) {
		logger = Logger.getLogger(name);
	}

	public void execute(Transaction txn) {
		log();
	}

	private static class Collector implements Stat.Visitor {
		final HashMap<String, Stat> statsByName;
		Pattern pattern;
		boolean exclude;

		public Collector(Pattern pattern, boolean exclude) {
			this.pattern = pattern;
			this.exclude = exclude;
			statsByName = new HashMap<>(100);
		}

		@Override
		public void visit(Stat stat) {
			Matcher m = pattern.matcher(stat.name);
			// XOR keeps matching names when exclude is false and non-matching names when it is
			// true; each kept stat is stored through toJMX, and a later stat with the same name
			// replaces an earlier one.
			if (exclude ^ m.matches()) {
				statsByName.put(stat.name, stat.toJMX());
			}
		}

	}
}
