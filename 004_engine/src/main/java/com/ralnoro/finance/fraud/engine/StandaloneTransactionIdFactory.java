/*
 * Generates transaction ids by putting the server id in the digits at and above 10^14, and below
 * them the milliseconds since a UTC epoch times a multiplier. start seeds a shared atomic counter
 * from the current time once. After that, each assignTransactionId takes the next counter value,
 * so ids rise by one per transaction instead of following the clock. computeMilliTime inverts the
 * mapping to report when this server's id block is used up.
 */
package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.field.codec.Z;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class StandaloneTransactionIdFactory extends TransactionIdFactory {
	private static final Logger logger = Logger.getLogger(StandaloneTransactionIdFactory.class);
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	private static final long max = 99999999999999l;
	private final AtomicLong next = new AtomicLong();
	private final int multiplier;
	private final long epoch;
	private long transactionIdLimit;

	/**
	 * Uses an epoch of 2005.01.01 and a multiplier of 50.
	 */
	public StandaloneTransactionIdFactory() {
		this("2005.01.01", 50);
	}

	public StandaloneTransactionIdFactory(String epoch, int multiplier) {
		this.epoch = toMilliTime(epoch);
		this.multiplier = multiplier;
	}

	public long getEpoch() {
		return epoch;
	}

	public long computeTransactionId(long milliTime) {
		// Example: with serverId 3 and multiplier 50, a time 1000 ms after the epoch gives offset
		// 50000 and id 300000000050000.
		long offset = (milliTime - epoch) * multiplier;
		return (serverId * 100000000000000L) + offset;
	}

	public long computeMilliTime(long txnId) {
		long rv = txnId - (serverId * 100000000000000L);
		// Integer division drops the remainder, so all multiplier ids that fall within one
		// millisecond map back to that same millisecond.
		rv /= multiplier;
		rv += epoch;
		return rv;
	}

	@Override
	public void start(StartContext ctx) throws Exception {
		super.start(ctx);
		// Highest id below the next server's block; serverId 3 gives 399999999999999.
		transactionIdLimit = ((serverId + 1) * 100000000000000L) - 1;
		next.set(computeTransactionId(System.currentTimeMillis()));
		if (logger.isDebugEnabled()) {
			DateFormat df = newDateFormat();
			logger.debug(String.format("epoch='%s' multiplier='%s' exhaustion='%s'",
			    df.format(new Date(epoch)), multiplier, df.format(new Date(getExaustionMilliTime()))));
		}
	}

	public long getExaustionMilliTime() {
		return computeMilliTime(transactionIdLimit);
	}

	private static SimpleDateFormat newDateFormat() {
		SimpleDateFormat rv = new SimpleDateFormat("yyyy.MM.dd");
		rv.setTimeZone(UTC);
		return rv;
	}

	private static long toMilliTime(String dateTime) {
		SimpleDateFormat df = newDateFormat();
		try {
			return df.parse(dateTime).getTime();
		} catch (ParseException e) {
			throw new ConfigurationException("\"" + dateTime + "\" is not of the form "
			    + df.toPattern(), e);
		}
	}

	@Override
	public void assignTransactionId(ServerTransaction txn, Field field) {
		assert field.length == 16 && field.format.getClass() == Z.class;
		// getAndIncrement gives each concurrent caller a distinct id.
		final long val = next.getAndIncrement();
		field.setLong(txn, val);
	}

	public int getMultiplier() {
		return multiplier;
	}

	public long getTransactionIdLimit() {
		return transactionIdLimit;
	}
}
