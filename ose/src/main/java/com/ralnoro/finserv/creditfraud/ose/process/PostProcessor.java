package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.AtomicState;
import com.ralnoro.finserv.creditfraud.ose.BaseRunnable;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * Base for worker threads that drain a PostProcessQueue and hand each message to
 * postProcessMessage. Subclasses supply the logger and may override canWrite, close,
 * handleIdleTime and postProcessMessage.
 */
public abstract class PostProcessor   extends BaseRunnable
{
	protected final ErrorHandler        _errH;
	protected final PostProcessQueue    _inQueue;
	protected final ArrayBlockingQueue<TransactionMeas>    _ppMeas;
	protected final AtomicLong         _tranCount = new AtomicLong();
	/**
	 * Constructor
	 */
	public  	PostProcessor( String name, PostProcessQueue inQ, 
					ArrayBlockingQueue<TransactionMeas> postProcMeas,
				ErrorHandler eh )
    {
		super( name );
		_errH = eh;
		_ppMeas = postProcMeas;
		_inQueue = inQ;
    }
	/**
	 *  Queues the measurement without waiting; counts it as dropped if the queue is full
	 */
	public void addToMeasQueue( TransactionMeas tm )
	{
		// offer never blocks, so a full measurement queue loses the measurement and only
		// increments measDropped, instead of stalling output.
		if ( !_ppMeas.offer( tm ) )
  	  	{
  		   _inQueue.measDropped.incrementAndGet();
  	  	}		
	}
	public boolean canWrite( boolean isPrimary ) { 
		 return true; 
	}
	/**
	 *  Should be overridden if derived class has more resources to close
	 *
	 */
	public void close() 
	{
	}
	/**
	 * Ends the timing under the primary or the secondary task id, as selected by isPrimary.
	 */
	public void finish( ProcessorMessage m, boolean isPrimary, boolean isRetry )
	{
		 m.getTranMeas().finishTask( getTaskId(isPrimary), isRetry, false );
	}
	/**
     * getErrorContext
     * 
     * @return Error Context
     */  
	public OseErrorContextInterface getErrorContext() { 
		return _errH._errCtx;
	}
	public String getPrimaryTaskName() { 
		return _inQueue.getPrimaryTaskName();
	}

	/**
	 *  Returns the Log4J Logger
	 */
	abstract public Logger getLog();
	/**
	 *  Called after each idle pause; does nothing by default
	 *
	 */
	public void handleIdleTime()
	{	 
	}
	public AtomicState getPrimaryState() { 
		return _inQueue.getPrimaryState();
	}
	public int getPrimaryTaskId() { 
		return _inQueue.getPrimaryTaskId();
	}
	public AtomicState getSecondaryState() { 
		return _inQueue.getSecondaryState();
	}
	public int getSecondaryTaskId() { 
		return _inQueue.getSecondaryTaskId();
	}
 	public AtomicState getState(boolean isPrimary)
	{
		return _inQueue.getState( isPrimary );
	}
 	/*
 	 * returns the appropriate task identifier (primary or secondary)
 	 */
 	public int getTaskId(boolean isPrimary)
	{
		if ( isPrimary )
		{
			return getPrimaryTaskId();
		}
		return getSecondaryTaskId();
	}
	
	/**
	 *  Passes the failure to the error handler for the primary or
	 *  secondary task.
	 *
	 *  @param  moreInfo -- the extra data about the failure
	 *  @param  ex       -- the exception that created the failure
	 */
	public void handleError( String moreInfo, Exception ex, boolean isPrimary)
	{
		 handleError( moreInfo, ex, null, isPrimary );
	}
	/**
	 *  Passes the failure to the error handler for the primary or
	 *  secondary task.
	 *
	 *  @param  tctx     -- Transaction Context (optional is OK)
	 *  @param  moreInfo -- the extra data about the failure
	 *  @param  ex       -- the exception that created the failure
	 */
	public void handleError( String moreInfo, Exception ex, TransactionContext tctx, boolean isPrimary)
	{
		 _errH.handlePostProcessorException( getTaskId(isPrimary), ex, tctx );
	}
	/**
	 * Counts the message both on this processor and on the shared queue, and returns the queue's
	 * count.
	 */
	public long handleRead()
	{
        _tranCount.incrementAndGet();
		return _inQueue.incOutputHandled();
	}
	public boolean hasSecondary()
	{
		 return _inQueue.hasSecondary.get();
	}
	public void postProcessMessage(ProcessorMessage m) {}
	/**
	 * Synchronized on this processor, so concurrent drains through the same instance run one at a
	 * time.
	 */
	public synchronized int drainTo( Collection<ProcessorMessage> c )
    {
		return _inQueue.drainTo( getErrorContext(), c );	
    }
	/**
	 *  Drains the input queue and post-processes each message until interrupted
	 */
	public void run() 
	{
        try 
        {
        	running( "pausing for " + _inQueue.getPauseMs() + "ms betweeen drains" + toString() );
            startWritingOutput( true);
            if ( hasSecondary() )
            {
            	// The secondary output is started only when the queue has one.
            	startWritingOutput( false);
            }
    		while ( !Thread.currentThread().isInterrupted() ) 
    		{
    			// Cleared before each drain so diagnostic context from earlier transactions does
    			// not carry over.
    			NDC.clear();
    			Collection<ProcessorMessage> drain = new ArrayList<ProcessorMessage>();
    	        int num = drainTo( drain );   
    	        if ( num != 0 )
    	        {
	    	        if ( getLog().isTraceEnabled() )
	    	        {
	    	        	getLog().trace( "drained .... " + num + " items from " + _inQueue.toString() );
	    	        }
   	    	        for ( ProcessorMessage pm : drain )
	    	        {	        
	    	        	pm.tctx.pushDiagContext();
	    	        	handleRead();
	    	        	TransactionParser tp = pm.getParser();
	    	        	if ( tp != null )
	    	        	{
		    	        	// The message counter is stamped on the parser before
		    	        	// postProcessMessage runs; messages without a parser are processed
		    	        	// without it.
		    	        	int smc_msg_cnt = _inQueue.getSmcMsgCounter();
		    	        	tp.setSmcMsgCount( smc_msg_cnt );
	    	        	}
	                	    if (pm.tctx.isTraceInstance())
	                	    {
	                		    TraceHelper.traceHeading( getLog(), "Step 10: PostProcessor handling -----", getPrimaryTaskName() );
	                		    TraceHelper.trace( getLog(), "    handling ", getPrimaryTaskName() + " " + pm.toString() );
	                	    }
                    
	                	    // Timing order: end the queue-wait task, then time postProcessMessage
	                	    // under the primary task id. The measurement is queued only after that
	                	    // task is finished.
	                	    pm.getTranMeas().finishTask(_inQueue.getWaitTaskId());
	                	    pm.getTranMeas().startTask(_inQueue.getPrimaryTaskId());
	                	    postProcessMessage( pm);
	                	    pm.getTranMeas().finishTask(_inQueue.getPrimaryTaskId());
	                	    //This is a no-wait call
	                	    addToMeasQueue( pm.getTranMeas() );
	    	        }
	    	        NDC.clear();
    	        }
    	        else
    	        {
    				try
    				{
    					// An empty drain sleeps for the pause before polling again. An interrupt
    					// during the sleep ends the loop.
    					Thread.sleep( _inQueue.getPauseMs() );
    					handleIdleTime();
    				}
    				catch ( InterruptedException e ) 
    				{
    					traceInterruptedException( getLog(), e );
    					break;
    				}
    	        	
    	        }
    		}
   		}
   		catch ( Exception ex ) 
   		{
   			// Any exception ends this thread after logging; nothing restarts it here.
   			getLog().error( "8509", ex );
   		}
   		finally
   		{
            close();
            doneRunning();
            NDC.clear();
     	}
	}
	/**
	 *  Starts the primary or secondary output, degrading its state
	 *  when it cannot be written.
	 */
	public void startWritingOutput( boolean isPrimary ) 
	{
			// Never throws when the output cannot be written. The state is degraded with code 8007
			// for primary or 8008 for secondary, and the caller continues.
			AtomicState s = getState(isPrimary);
			s.start();
	        if ( canWrite( isPrimary ) )
	        {
	            getLog().info( "OK,  can start " + toTraceString() );
	            s.startComplete();
	            if ( getTraceInit() ||
	                 getTraceRecovery( getLog() ) )
	            {
	               getLog().trace( "done starting " + toTraceString());
	            }
	        }
	        else
	        {
	           getLog().error( "ERROR,  cannot start, degrading state " + toTraceString() );
	           String code = "8007";
	           if (!isPrimary)
	           {
	        	   code = "8008";
	           }
	           s.degrade( code );
	           throttleError( code);
	            if ( getTraceInit() ||
	 	                 getTraceRecovery( getLog()))
	 	            {
	 	               getLog().trace( "done degrading " + toTraceString() );
	 	            }
	               
	        }
	        	
	}
	/**
	 * throttleError
	 * 
	 * logs the error through the throttling of the error context
	 * 
	 * @param code the output code that identifies the exception
	 */
	public void throttleError( String code)
	{
		_errH._errCtx.throttleError( getLog(), code, _inQueue.toString() );
	}
	/**
	 * throttleWarn
	 * 
	 * logs the warning through the throttling of the error context
	 * 
	 * @param code the output code that identifies the exception
	 */
	public void throttleWarn( String code)
	{
		_errH._errCtx.throttleWarn( getLog(), code, _inQueue.toString() );
	}
    public String toTraceString()
    {
    	StringBuilder sb = new StringBuilder();
        sb.append( toString() );
	   	sb.append( _inQueue.toTraceString() );
	   	
       return sb.toString();
    }
	@Override
    public String toString()
    {
    	StringBuilder sb = new StringBuilder();
        sb.append( super.toString() );
        sb.append( " Number of transactions: " + _tranCount.toString() );
        sb.append( " ");
       	return sb.toString();
    }
	
	
}
