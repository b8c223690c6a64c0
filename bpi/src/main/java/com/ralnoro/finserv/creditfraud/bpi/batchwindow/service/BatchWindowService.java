package com.ralnoro.finserv.creditfraud.bpi.batchwindow.service;

import com.ralnoro.finserv.creditfraud.bpi.BPI;
import com.ralnoro.finserv.creditfraud.bpi.Stoppable;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.BatchWindow;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.BatchWindowList;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.filter.BatchWindowDescriptor;
import com.ralnoro.finserv.creditfraud.bpi.configuration.Configuration;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Service that issues events when the current time is within a
 * configured batch window.
 * 
 * Subclasses provide the Date used to determine the current time
 * (for example it might be the system time) and decide how the
 * service waits for midnight and for windows to open and close.
 */
public abstract class BatchWindowService implements Runnable, Stoppable
{
	private static final Logger log = Logger.getLogger( BatchWindowService.class );

	/**
	 * Checked by both loops and set from another thread by shutdown().
	 */
	private boolean shutdown;

	/**
	 * Guarded by this. Add and remove synchronize on the service.
	 */
	private final List<BatchWindowEventListener> listeners = new ArrayList<BatchWindowEventListener>();
	
	// Methods from Runnable interface
	
	public void run()
	{
		{
			String txt = "Running batch window service in thread ''{0}''";
			String msg = MessageFormat.format( txt,
						Thread.currentThread().getName());
			log.info( msg );
		}
		try
		{
			// Each pass handles one window: wait for it to open, fire STARTED, wait for it to
			// close, fire ENDED.
			while( !this.shutdown )
			{
				// Get the next window
				
				log.info( "Looking for next batch window" );
				BatchWindow w = getNextBatchWindow(); // May return null once shutdown is received
				{
					String txt = "Waiting until batch window opens: ''{0}''";
					String msg = MessageFormat.format( txt, w );
					log.info( msg );
				}

				// Null means shutdown was received while looking. The loop then ends without
				// firing events.
				if( w == null )
				{
					break;
				}
				
				// A window that already contains the current time also reaches this wait. How long
				// the wait lasts is up to the subclass.
				waitUntilWindowOpens( w );
				{
					String txt = "Batch window is opening: ''{0}''";
					String msg = MessageFormat.format( txt, w );
					log.info( msg );
				}
				fireEvent( BatchWindowEvent.Type.STARTED, w );
				{
					String txt = "Waiting until batch window closes: ''{0}''";
					String msg = MessageFormat.format( txt, w );
					log.info( msg );
				}
				waitUntilWindowCloses( w );
				{
					String txt = "Batch window is closing: ''{0}''";
					String msg = MessageFormat.format( txt, w );
					log.info( msg );
				}
				fireEvent( BatchWindowEvent.Type.ENDED, w );
			}
		}
		catch( InterruptedException e )
		{
			// An interrupt from shutdown() lands here. If a window was open, ENDED is not fired
			// for it.
			log.info( "Shutdown interrupted the batch window service thread" );
		}
		log.info( "Terminating batch window service in thread" + Thread.currentThread().getName() );
	}
	
	/**
	 * Look forwards in time to see if a batch window contains the current date.
	 * If not, block until one comes along.
	 * 
	 * @return The next batch window or null if shutdown was received.
	 * @throws InterruptedException
	 */
	public BatchWindow getNextBatchWindow()
	throws InterruptedException
	{
		while( !this.shutdown )
		{
			// Configuration is fetched on every pass, so descriptor changes apply from the next
			// lookup.
			Configuration c = BPI.getConfiguration();
			List<BatchWindowDescriptor> descriptors = c.getBatchWindowDescriptors();
			Date today = getCurrentTime();

			{
				String txt = "Looking for batch windows for date ''{0,date,yyyy/MM/dd HH:mm:ss}''";
				String msg = MessageFormat.format( txt, today );
				log.info( msg );
			}

			BatchWindowAnalyzer batchWindowAnalyzer = new BatchWindowAnalyzer( descriptors, today );
			BatchWindowList current = batchWindowAnalyzer.getWindowsContainingTime();
			// A window containing the current time is preferred over any later one, and the first
			// entry is taken.
			if( current.size() > 0 )
			{
				BatchWindow w = current.getList().get( 0 );
				{
					String txt = "Found batch window containing current time: ''{0}''";
					String msg = MessageFormat.format( txt, w );
					log.info( msg );
				}
				return w;
			}
			log.info( "No window contains the current time" );

			// No windows contains the current date so look for the next later today
			
			BatchWindowList laterToday = batchWindowAnalyzer.getWindowsAfterTime();
			if( laterToday.size() > 0 )
			{
				BatchWindow w = laterToday.getList().get( 0 );
				{
					String txt = "Next batch window today will be ''{0}''";
					String msg = MessageFormat.format( txt, w );
					log.info( msg );
				}
				return w;
			}

			// Wait until midnight and then start looking for a window again...

			log.info( "No batch windows remain today" );
			log.info( "Waiting until midnight to try again" );
			// After the wait the loop rebuilds windows for the new date, unless shutdown was set
			// meanwhile.
			waitUntilMidnight();
			log.info( "Done waiting" );
		}
		// Reached only once the shutdown flag is set.
		return null;
	}

	// Subclasses are responsible for implementing the methods below
	/**
	 * Return the current time.  Used to coordinate the stop and start of
	 * BatchWindowEvents produced by this service.
	 * 
	 * @return The current time.
	 */
	public abstract Date getCurrentTime();
	
	/**
	 * Wait until midnight.  (For a real-time implementing class this
	 * is just sleeping until 00:00 according to the system clock.)
	 * @throws InterruptedException
	 */
	public abstract void waitUntilMidnight()
	throws InterruptedException;
	
	/**
	 * Wait until the given batch window opens.
	 * @param w The window
	 * @throws InterruptedException
	 */
	public abstract void waitUntilWindowOpens( BatchWindow w )
	throws InterruptedException;
	
	/**
	 * Wait until the given batch window closes.
	 * @param w The window
	 * @throws InterruptedException
	 */
	public abstract void waitUntilWindowCloses( BatchWindow w )
	throws InterruptedException;
	
    public void fireEvent(
    		BatchWindowEvent.Type type,
    		BatchWindow w )
    {
    	BatchWindowEvent e = new BatchWindowEvent( type, w );
    	// The listeners are snapshotted under the lock and called outside it. A listener may add
    	// or remove listeners during its callback.
    	List<BatchWindowEventListener> list = new ArrayList<BatchWindowEventListener>();
    	synchronized( this )
    	{
    		list.addAll( this.listeners );
    	}
    	for( BatchWindowEventListener l : list )
    	{
    		// Listeners run on the calling thread in registration order. A runtime exception from
    		// one skips the rest and propagates to the caller.
    		l.handleBatchWindowEvent( e );
    	}
    }

    /**
     * Register a listener for BatchWindowEvents from this
     * service.
     * 
     * @param l The listener.
     */
    public synchronized void addBatchWindowEventListener( BatchWindowEventListener l )
    {
    	this.listeners.add( l );
    }
    
    /**
     * Remove the event listener.
     * @param l The listener to be removed.
     */
    public synchronized void removeBatchWindowEventListener( BatchWindowEventListener l )
    {
    	this.listeners.remove( l );
    }
    
    public void shutdown()
    {
    	log.debug( "Entering shutdown" );
    	// The flag is set before interrupting, so the woken thread sees it when a loop rechecks.
    	this.shutdown = true;
    	Thread serviceThread = BPI.getBatchWindowServiceThread();
    	// With no registered thread, only the flag stops the service, at its next loop check.
    	if( serviceThread == null )
    	{
        	log.debug( "There is no service thread to interrupt" );
    	}
    	else
    	{
        	log.debug( "Interrupting service thread " + serviceThread.getName() );
    		serviceThread.interrupt();
    	}
    }
    
    public boolean shutdownReceived()
    {
    	return this.shutdown;
    }
}
