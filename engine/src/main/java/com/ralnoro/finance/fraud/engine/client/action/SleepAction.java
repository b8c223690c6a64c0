/*
 * An action that pauses the calling thread for a fixed number of milliseconds given at
 * construction.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SleepAction extends Action
{
	private static final Logger logger = LogManager.getLogger(SleepAction.class);
	private final int millis;
	
	@ConstructorProperties("millis")
	public SleepAction(int millis)
	{
		this.millis = millis;
	}
	
	@Override
	public void execute(Transaction txn)
	{
		try
		{
			if(logger.isTraceEnabled())
			{
				logger.trace("sleeping " + millis + "ms");
			}
			// A negative millis makes Thread.sleep throw IllegalArgumentException, which is not
			// caught here.
			Thread.sleep(millis);
		}
		catch(InterruptedException e)
		{
			logger.info("sleep interrupted");
			// Re-sets the interrupt flag that the exception cleared, so callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
		}
	}
}
