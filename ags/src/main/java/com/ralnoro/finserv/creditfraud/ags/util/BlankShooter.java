package com.ralnoro.finserv.creditfraud.ags.util;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Used by the test services (ags_internal_use_test_service): instead of a database action the
 * calling thread sleeps a random time around an average (milliseconds), and a made-up id is
 * returned in place of the key the database would have given.
 */
public class BlankShooter {

	public static long alertSleepAvg = 2;
	public static long alertSleepStd = 1;
	public static long transactionSleepAvg = 1;
	public static long transactionSleepStd = 1;
	public static long transactionSingleSleepAvg = 2;
	public static long transactionSingleSleepStd = 1;

	private static final Random random = new Random();
	private static final AtomicLong nextId = new AtomicLong(1);

	public static Long sleepInstead(long avg, long std) {
		return sleepInstead(avg, std, null);
	}

	/** The label is only used to tell the sleeps apart when debugging. */
	public static Long sleepInstead(long avg, long std, String label) {
		long millis = Math.max(0, Math.round(avg + random.nextGaussian() * std));
		if (millis > 0) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return Long.valueOf(nextId.getAndIncrement());
	}
}
