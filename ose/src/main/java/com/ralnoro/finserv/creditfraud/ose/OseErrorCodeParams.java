/*
 * Holds the tuning values for one error code: a count limit, a time window and an auto-reset
 * window. The limit and window arrive as atomics from the caller, so other holders of them see
 * updates, while the auto-reset window belongs to this object. use applies a property subset to
 * all three and registers each as writable under its key.
 */
package com.ralnoro.finserv.creditfraud.ose;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class OseErrorCodeParams extends BaseParams
{
	public static final String PerrorCodeLimit = "errorCodeLimit";
	public static final String PerrorCodeWindowMs = "errorCodeWindowMs";
	public static final String PautoResetWindowMs = "autoResetWindowMs";

	public final String errorCode;
	public final AtomicInteger errorLimit;
	public final AtomicLong errorWindowMs;

	public final AtomicLong autoResetWindowMs = new AtomicLong();

	public OseErrorCodeParams(String c, AtomicInteger lim, AtomicLong window)
	{
		errorCode = c;
		errorLimit = lim;
		errorWindowMs = window;
	}

	public int getLimit()
	{
		return errorLimit.get();
	}

	@Override
	public void use(Properties subset)
	{
		super.use(subset);

		parseInt(subset, PerrorCodeLimit, errorLimit);
		putWritable(PerrorCodeLimit, errorLimit);

		parseLong(subset, PerrorCodeWindowMs, errorWindowMs);
		putWritable(PerrorCodeWindowMs, errorWindowMs);

		parseLong(subset, PautoResetWindowMs, autoResetWindowMs);
		putWritable(PautoResetWindowMs, autoResetWindowMs);
	}

	@Override
	public String getPropType()
	{
		return "Error/Tracing";
	}

}
