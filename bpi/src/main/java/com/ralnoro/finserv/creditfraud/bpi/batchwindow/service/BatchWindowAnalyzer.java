package com.ralnoro.finserv.creditfraud.bpi.batchwindow.service;

import com.ralnoro.finserv.creditfraud.bpi.batchwindow.BatchWindow;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.BatchWindowList;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.filter.BatchWindowDescriptor;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.filter.TimeOfDay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Analyzes a list of batch windows and categorizes those windows accordingly:
 * <UL>
 * <LI> Windows that end before the current time
 * <LI> Windows that contain the current time
 * <LI> Windows that begin after the curent time
 * </UL>
 */
public class BatchWindowAnalyzer
{
	private static final Logger log = Logger.getLogger( BatchWindowAnalyzer.class );

	private BatchWindowList windowsBeforeTime;
	private BatchWindowList windowsContainingTime;
	private BatchWindowList windowsAfterTime;
	
	/**
	 * Constructor.
	 * 
	 * @param descriptors The descriptors to apply.  (Order is important!)
	 * @param d The time against which to analyze the windows.
	 */
	public BatchWindowAnalyzer(
			List<BatchWindowDescriptor> descriptors,
			Date d )
	{
		// Sort descriptors into their natural order
		
		List<BatchWindowDescriptor> sortedDescriptors = new ArrayList<BatchWindowDescriptor>();
		// The caller's list is copied so that sorting here never reorders it.
		sortedDescriptors.addAll( descriptors );
		// Descriptors are applied in their natural order, not the caller's order. Because the sort
		// is stable, the caller's order only decides between descriptors that compare equal.
		Collections.sort( sortedDescriptors );
		
		// Filter descriptors
		
        BatchWindowList list = new BatchWindowList( d );
        try
        {
        	for( BatchWindowDescriptor descriptor : sortedDescriptors )
        	{
        		// Only descriptors whose date filter accepts d contribute. Their times are placed
        		// on d's date.
        		if( descriptor.getDateFilter().accept( d ))
        		{
        			TimeOfDay fromTime = descriptor.getTimeInterval().getFromTime();
        			TimeOfDay toTime = descriptor.getTimeInterval().getToTime();
        			long startTime = fromTime.onDate( d );
        			// The end is inclusive of its whole minute. A to-time of 17:30 becomes
        			// 17:30:59.999 after the adjustment below.
        			long endTime = toTime.onDate( d );
        			
        			// push the end of the window to the last millisecond of its end minute
        			
        			endTime += 59999;
        			
        			BatchWindow batchWindow = new BatchWindow( startTime, endTime );
        			if( descriptor.isIncluded())
        			{
        				list.add( batchWindow );
        			}
        			else
        			{
        				// An exclusion only affects windows already added by descriptors that sort
        				// before it.
        				list.remove( batchWindow );
        			}
        		}
        	}
    		// Windows are partitioned only after every descriptor has been applied.
    		this.windowsBeforeTime = new BatchWindowList( d );
    		this.windowsContainingTime = new BatchWindowList( d );
    		this.windowsAfterTime = new BatchWindowList( d );
    		long time = d.getTime();
        	for( BatchWindow w : list.getList())
        	{
        		// Both ends are inclusive. A window starting or ending exactly at the time counts
        		// as containing it.
        		if( w.getEndTime() < time )
        		{
        			this.windowsBeforeTime.add( w );
        		}
        		else if( w.getStartTime() > time )
        		{
        			this.windowsAfterTime.add( w );
        		}
        		else
        		{
        			this.windowsContainingTime.add( w );
        		}
        	}
        }
        catch( InvalidTimeIntervalException e )
        {
        	// If this is raised, the three lists are left empty.
        	log.warn( e.getMessage(), e );
    		this.windowsBeforeTime = new BatchWindowList( d );
    		this.windowsContainingTime = new BatchWindowList( d );
    		this.windowsAfterTime = new BatchWindowList( d );
        }

	}

    public BatchWindowList getWindowsBeforeTime()
    {
    	return windowsBeforeTime;
    }
    
    public BatchWindowList getWindowsContainingTime()
    {
    	return windowsContainingTime;
    }

    public BatchWindowList getWindowsAfterTime()
    {
    	return windowsAfterTime;
    }

}
