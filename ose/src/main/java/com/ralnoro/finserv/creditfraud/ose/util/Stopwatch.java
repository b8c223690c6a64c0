/*
 * Measures throughput for a named task. The constructor fixes the start time and an optional
 * starting counter. Each markInterval call turns the counter change since the previous mark into
 * the TPS of the latest interval and the TPS since start, kept in lastIntervalTPS and overAllTPS.
 * Passing true to markInterval marks the series finished, after which interval and elapsed times
 * run from start to the last mark. toString joins the name, the finish time and both rates.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.TPS;

import java.util.Date;

public class Stopwatch {
	private Date startDate = null;
	private boolean isFinsihed = false;
	public final long start;
	private Date lastinterval = null;

	private long initialcount = 0; // counter value at construction, excluded from the overall TPS
	private long counter = 0;

	private String task = null;

	public TPS lastIntervalTPS = null;
	public TPS overAllTPS = null;

	public Stopwatch(String taskname) {
		task = taskname.trim();
		startDate = new Date();
		start = startDate.getTime();
		lastinterval = null;
	}
	/**
	 * counter and initialcount both start at c, so the first mark counts only n - c.
	 */
	public Stopwatch(String t, long c) {
		this(t);
		counter=c;
		initialcount=c;
	}


	/**
	 *
	 * @param n current counter value, e.g. msg count
	 * @param f flag this as last of a series of intervals
	 * @return computes interval and total TPS
	 */
	public synchronized TPS markInterval(long n, boolean f) {
		// Example: constructed with c=100, a mark at n=250 gives 150 for both the interval and the
		// overall count. A mark at n=400 then gives 150 for the interval and 300 overall, measured
		// from start. The finished flag is tested before f is applied, so the finishing call
		// itself still measures a normal interval.
		long istart=0;
		long iend=0;
		if (lastinterval == null) {
			istart = start;
			iend = System.currentTimeMillis();
		} else if (isFinsihed) {
			istart = start;
			iend = lastinterval.getTime();
		} else {
			istart = lastinterval.getTime();
			iend = System.currentTimeMillis();
		}
		if (f){
			isFinsihed=true;
		}
		// The next interval starts from this moment, taken after iend was read.
		lastinterval = new Date();
		long count=counter;
		counter=n;
		TPS tps = new TPS(istart, iend, n - count);
		lastIntervalTPS = tps;
		// Subtracting initialcount keeps the starting counter out of the overall rate.
		TPS averageTPS = new TPS(start, iend, counter - initialcount);
		overAllTPS = averageTPS;
		return tps;
	}

	/**
	 * Uses the same interval choice as markInterval but records nothing, returning milliseconds.
	 */
	public synchronized double intervalTime() {
		double istart=0.0;
		double iend=0.0;
		if (lastinterval == null) {
			istart = start;
			iend = System.currentTimeMillis();
		} else if (isFinsihed) {
			istart = start;
			iend = lastinterval.getTime();
		} else {
			istart = lastinterval.getTime();
			iend = System.currentTimeMillis();
		}
		return iend-istart;
	}

	/**
	 * Once finished, the elapsed time is frozen at the last mark; before that it runs up to now.
	 */
	public synchronized double elapsedTime() {
		if (isFinsihed) {
			return (double)(lastinterval.getTime() - start);
		}
		double now = System.currentTimeMillis();
		return now  - start;
	}

	public   synchronized String getTaskName() {
		return task + "Timer";
	}
	public   synchronized String getName() {
		return task;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(task);

		if (isFinsihed) {
			sb.append(" finished:");
			sb.append(lastinterval.toString());
		}
		if (overAllTPS != null) {
			sb.append(toStringOverallTPS());
			// After the first mark both TPS values share the same count, so the interval part is
			// only shown once a later mark makes them differ.
			if (lastIntervalTPS !=null && (lastIntervalTPS.count != overAllTPS.count)) {
				sb.append(toStringMostRecentIntervalTPS());
			}
		}

		return sb.toString();
	}

	public String toStringMostRecentIntervalTPS() {
		StringBuilder sb = new StringBuilder();
		// markInterval sets lastIntervalTPS and overAllTPS together, so overAllTPS is set whenever
		// lastIntervalTPS is.
		if (lastIntervalTPS != null && (lastIntervalTPS.count != overAllTPS.count)) {
			sb.append(", since ");
			sb.append(lastinterval.toString());
			sb.append(" ");
			sb.append(lastIntervalTPS.toString());
		}
		return sb.toString();
	}
	public String toStringOverallTPS() {
		StringBuilder sb = new StringBuilder();
		if (overAllTPS != null) {
			sb.append(", since ");
			sb.append(startDate.toString());
			sb.append(" ");
			sb.append(overAllTPS.toString());
		}
		return sb.toString();
	}

}
