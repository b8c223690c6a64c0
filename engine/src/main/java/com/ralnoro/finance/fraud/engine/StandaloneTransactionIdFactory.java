/*
 * Issues numeric transaction ids from the clock without coordination. Each server owns a block of
 * 10^14 ids starting at serverId times 10^14. start seeds an atomic counter from the current time,
 * and each assignTransactionId takes the next value, so ids stay unique within one server and
 * start from the time of startup.
 */
package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.field.codec.Z;
import com.ralnoro.finance.fraud.transaction.util.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class StandaloneTransactionIdFactory extends TransactionIdFactory
{
	private static final Logger logger = Logger.getLogger(StandaloneTransactionIdFactory.class);
	private static final long max = 99999999999999l;

	private final AtomicLong next = new AtomicLong();
	private final int multiplier;
	private final long epoch;
	private long transactionIdLimit;

	public StandaloneTransactionIdFactory()
	{
		this("2005.01.01", 50);
	}

	public StandaloneTransactionIdFactory(String epoch, int multiplier)
	{
		this.epoch = toMilliTime(epoch);
		this.multiplier = multiplier;
	}

	public long getEpoch()
	{
		return epoch;
	}

	/**
	 * Scales milliseconds since the epoch by the multiplier into the server's block; with serverId
	 * 3, multiplier 50 and 1000 ms after the epoch, the id is 300000000000000 + 50000.
	 */
	public long computeTransactionId(long milliTime)
	{
		long offset = (milliTime - epoch) * multiplier;
		return serverId * 100000000000000l + offset;
	}

	/**
	 * Reverses computeTransactionId; integer division folds every id in the same millisecond
	 * together, so 300000000050049 and 300000000050000 both map to 1000 ms after the epoch.
	 */
	public long computeMilliTime(long txnId)
	{
		long rv = txnId - serverId * 100000000000000l;
		rv /= multiplier;
		rv += epoch;
		return rv;
	}

	@Override
	public void start(StartContext ctx) throws Exception
	{
		super.start(ctx);
		// The last id of this server's block, computed after the base start has run.
		transactionIdLimit = (serverId+1) * 100000000000000l - 1;
		next.set(computeTransactionId(System.currentTimeMillis()));
		if (logger.isDebugEnabled())
		{
			DateFormat df = newDateFormat();
			logger.debug(String.format(
				"epoch='%s' multiplier='%s' exhaustion='%s'",
				df.format(new Date(epoch)),
				multiplier,
				df.format(new Date(getExaustionMilliTime()))));
		}
	}

	/**
	 * The time at which the clock-derived id reaches the end of the block.
	 */
	public long getExaustionMilliTime()
	{
		return computeMilliTime(transactionIdLimit);
	}

	private static SimpleDateFormat newDateFormat()
	{
		SimpleDateFormat rv = new SimpleDateFormat("yyyy.MM.dd"); 
		rv.setTimeZone(Utils.UTC);
		return rv;
	}

	/**
	 * Parses yyyy.MM.dd in UTC; any other form stops configuration with a ConfigurationException.
	 */
	private static long toMilliTime(String dateTime)
	{
		SimpleDateFormat df = newDateFormat();
		try
		{
			return df.parse(dateTime).getTime();
		}
		catch (ParseException e)
		{
			throw new ConfigurationException("\"" + dateTime + "\" is not of the form " + df.toPattern(), e);
		}
	}

	@Override
	public void assignTransactionId(ServerTransaction txn, Field field)
	{
		// The id is written as a 16-digit Z field, and getAndIncrement lets threads take ids
		// concurrently without locks.
		assert field.length == 16 && field.codec.getClass() == Z.class;
		long val = next.getAndIncrement();
		field.encodeLong(txn, val);
	}

	public int getMultiplier()
	{
		return multiplier;
	}

	public long getTransactionIdLimit()
	{
		return transactionIdLimit;
	}
}
