/*
 * Static helpers that shut down one service, a collection or an array of them. Null inputs are
 * skipped, and any Throwable is logged at debug level, so one failure does not stop the rest of a
 * batch.
 */
package com.ralnoro.finance.fraud.engine.client.utils;

import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.Logger;

public final class Services
{
	private final static Logger logger = Logger.getLogger(Services.class);

	public static void shutdown(Shutdownable svc)
	{
		if (svc != null)
		{
			try
			{
				svc.shutdown();
			}
			catch (Throwable t)
			{
				logger.debug("shutdown of [" + svc + "] failed: " + t.getMessage(), t);
			}
		}
	}

	public static void shutdown(Collection<? extends Shutdownable> shutdownables)
	{
		if (shutdownables != null)
		{
			for (Shutdownable svc : shutdownables)
			{
				shutdown(svc);
			}
		}
	}

	public static void shutdown(Shutdownable[] shutdownables)
	{
		if (shutdownables != null)
		{
			// Reuses the collection overload, so each element gets the same per-item handling.
			shutdown(Arrays.asList(shutdownables));
		}
	}

	private Services()
	{
	}
}
