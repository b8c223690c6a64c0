package com.ralnoro.finserv.creditfraud.bpi.batchwindow.service;

import com.ralnoro.finserv.creditfraud.bpi.DateUtil;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.BatchWindow;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Implementation of the BatchWindowService that issues events based on real time.
 * 
 * In other words, this implementation is intended for use in a real world situation
 * where the service should wait until the current system time falls within a batch
 * window.
 */
public class SystemClockBatchWindowService extends BatchWindowService
{

	private static final Logger log = Logger.getLogger( SystemClockBatchWindowService.class );
	
	/**
	 * Implements the abstract method by returning the current time on the system clock.
	 */
	@Override
	public Date getCurrentTime()
	{
		long millis = System.currentTimeMillis();
		Date date = new Date( millis );
		return date;
	}

	/**
	 * Implements the abstract method to causes the current thread to
	 * sleep until midnight (00:00) on the system's clock.
	 * 
	 * @throws InterruptedException If the sleep is interrupted.
	 */
	@Override
	public void waitUntilMidnight()
	throws InterruptedException
	{
		// The current time is read once, so both the target and the duration come from the same
		// instant.
		long timeNow = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis( timeNow );
		// Next day with zeroed time fields, in the default time zone. At 22:15 on the 3rd this
		// gives 00:00:00.000 on the 4th.
		cal.add( Calendar.DATE, 1 );
		cal.set( Calendar.HOUR_OF_DAY, 0 );
		cal.set( Calendar.MINUTE, 0 );
		cal.set( Calendar.SECOND, 0 );
		cal.set( Calendar.MILLISECOND, 0 );
		
		long timeThen = cal.getTimeInMillis();
		long millis = timeThen - timeNow;
		sleep( millis );
	}

	/**
	 * Implements the abstract method to cause the current thread to sleep
	 * until the start of the given batch window according to the system's
	 * clock.
	 * 
	 * @param w The batch window
	 * @throws InterruptedException If the sleep is interrupted.
	 */
	@Override
	public void waitUntilWindowOpens( BatchWindow w )
	throws InterruptedException
	{
		long timeNow = System.currentTimeMillis();
		long timeThen = w.getStartTime();
		// Negative when the window is already open, in which case sleep returns at once.
		long millis = timeThen - timeNow;
		sleep( millis );

	}

	/**
	 * Implements the abstract method to cause the current thread to sleep
	 * until the end of the given batch window according to the system's
	 * clock.
	 * 
	 * @param w The batch window
	 * @throws InterruptedException If the sleep is interrupted.
	 */
	@Override
	public void waitUntilWindowCloses( BatchWindow w )
	throws InterruptedException
	{
		long timeNow = System.currentTimeMillis();
		long timeThen = w.getEndTime();
		long millis = timeThen - timeNow;
		// The end time is the last millisecond of the end minute, so the thread wakes at
		// ...:59.999.
		sleep( millis );
	}
	
	private void sleep( long millis )
	throws InterruptedException
	{
		// Zero or negative durations skip the sleep. Thread.sleep rejects negative values.
		if( millis <= 0L )
		{
			return;
		}
		if( log.isDebugEnabled())
		{
			String waitString = DateUtil.millisToString( millis );
			log.debug( waitString );
		}
		// An interrupt from shutdown() surfaces here as InterruptedException.
		Thread.sleep( millis );
	}
	
	@Override
    public String toString()
    {
        return "SystemClockBatchWindowService";
    }

}
