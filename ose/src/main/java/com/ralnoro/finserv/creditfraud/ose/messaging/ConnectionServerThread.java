package com.ralnoro.finserv.creditfraud.ose.messaging;

import com.ibm.mq.MQException;
import com.ralnoro.finserv.creditfraud.ose.AtomicState;
import com.ralnoro.finserv.creditfraud.ose.BaseRunnable;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Accepts connections in a loop and hands each one to a new instance of _processingThread, which
 * runs on _connPool.
 */
public abstract class ConnectionServerThread extends BaseRunnable {
	public abstract Logger getLog();

	
	protected Class<?> _processingThread = null;
	protected ExecutorService _connPool = null;
	protected ExecutorService _workPool = null;

	protected final ConnectionServerContext _ctx;
	public ConnectionParams _params = null;
    protected final AtomicLong _workMaxMs; // max time allowed for a request handler
    protected final AtomicLong _workMaxApiMs;
    /**
     * A value of zero or less disables the concurrent limit, since it is only checked when > 0.
     */
    protected int _connectConcurrentMax=1; // max number of open connections; throttles accept by # of work threads
    
    private final AtomicState connState;
   
    
	public ConnectionServerThread(ConnectionParams cp,ConnectionServerContext csc, ExecutorService conn, ExecutorService work, int connectConcurrentMax, 
			 final AtomicLong workMaxApiMs, final AtomicLong workMaxMs) {
		super("");
		this._connPool = conn;
		this._workPool = work;
		this._workMaxMs=workMaxMs;
		this._workMaxApiMs=workMaxApiMs;
		this._connectConcurrentMax=connectConcurrentMax; 
		this._ctx = csc;
		this._params = cp;
		this.connState=new AtomicState(csc.getName());
		this.connState.start();
	}

	

	public abstract OseMessageService connect() throws MQException, OseCodedException, IOException;

	public void handlePause() {
		;
	}

	public void handleFull() {
		;
	}
	
	/**
	 * Within these classes this is the only caller of signalSetupComplete. An override that skips
	 * it leaves waitForSetup callers blocked.
	 */
	public void handleInit() throws OseCodedException, IOException{
		this._ctx.signalSetupComplete();
	}

	public OseErrorContextInterface getErrorContext() {
		return this._ctx;
	}

	/**
	 * retrieves the standard pool for created processing connections
	 * 
	 * @return ThreadPoolExecutor
	 */
	public ExecutorService getConnectionThreadPool() {
		return this._connPool;
	}

	public boolean isDead() {
		ConnectionServerContext csc = this._ctx;
		if (csc == null)
			return true;
		return csc.isDead();
	}

	/*
	 * override subclasses if they need differing connect logic to be shown
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (this._ctx == null) {
			sb.append("no ConnectionServerContext available");
		} else {
			sb.append(this._ctx.toString());
		}
		sb.append(", ");
		sb.append(_connectConcurrentMax + " threads allowed, ");
		sb.append(_workMaxMs +"ms max transaction time");
		return sb.toString();
	}

	 public void run()
	    {
			Thread.currentThread().setUncaughtExceptionHandler(ConnectionServerThread.this);
			this.getLog().info("Listener is initializing ");
			
			try
			{
				// An init failure marks the context dead and returns before the loop, so
				// doneRunning and shutdown are not called on this path.
				this.handleInit();
			}
			catch (OseCodedException ie)
			{
				this.getErrorContext().throttleError(getLog(), ie, toString());
				this._ctx.getState().dead(ie);
				return;
				
			}
			catch (IOException ie)
			{
				this.getErrorContext().throttleException(getLog(), ie, "9052", "0000", toString() );
				this._ctx.getState().dead(ie);
				return;
			}
			
			this.getLog().info("Listener is running ");
			
			// Defaults to 1000 ms unless recoveryPeriodMs is positive.
			int recoveryMs = 1000;
			if(_params.recoveryPeriodMs > 0 )
				recoveryMs = _params.recoveryPeriodMs;
			
	        // Process the request in a separate Context to allow multitasking of
	        // each client concurrently.
	        while (!Thread.currentThread().isInterrupted())
	        {
	        	// connectMax caps connections ever opened, not concurrent ones. Once it is reached
	        	// the listener exits for good.
	        	if(_params.connectMax > 0  && this.getConnOpenedCount() >= _params.connectMax)
	        	{
	        		_ctx.traceConnectInfo(getLog(), "connection max exceeded ");
		  			break;
	        	}
	  			// servers are problably stopped to shutdown things are tried 
	        	if(_ctx.isStopping() || _ctx.isStopping() || _ctx.isDead())
	  			{
	        		_ctx.traceConnectInfo(getLog(), "stopping ");
		  			break;
	  			}
	    	
	        	boolean acceptConnection = true;
	        	if(_ctx.isPaused())
	        	{
	        		acceptConnection = false;
	        		this.handlePause();
	        	}
	        	// This limit counts open connections, so it frees up as connections are deleted.
	        	if(this._connectConcurrentMax > 0 && this.getConnOpenCount() >= this._connectConcurrentMax )
	        	{
	        		// obviously overloaded
	        		_ctx.traceConnectInfo(getLog(), "concurrent connection max exceeded ");
	        		acceptConnection = false;
	        		this.handleFull();
	        	}
	        	
	        	if(acceptConnection && 
	        			this._ctx.getProcType() != 500000000 && 
	        			this._ctx.isRunning() != true )
	        	{
	        		// if we are not associated with global server then delegate
	        		_ctx.traceConnectInfo(getLog(), "not running");
	        		acceptConnection = false;
	        	}
	        	
	        	OseMessageService ams = null;
	        	if(!acceptConnection)
	        	{
	        		// While not accepting, the loop sleeps and then rechecks. An interrupt during
	        		// the sleep ends the loop.
	        		_ctx.traceConnectInfo(getLog(), "sleeping " + recoveryMs);
	    			try 
	    			{
						Thread.sleep(recoveryMs);
	    			} catch (InterruptedException e1) 
	    			{
						this.traceInterruptedException(this.getLog(), e1);
						break;
					}
	        		continue;
	        	}
	        	else
	        	{
	        		// The state is recovered before signalReady. This branch is also reached for
	        		// procType 500000000 while not running. Repeated signalReady calls are
	        		// harmless on the latch.
	        		if(!_ctx.isRunning())
	        			this._ctx.getState().recover();
	        		
	        		this._ctx.signalReady();
	        	}
	        	
	        	try
	            {
	            	// get new connection. This can be caused by close if we are not staying up
	            	ams = connect();
	           	}
	            catch (SocketTimeoutException se)
	            {
	            	if(this.getLog().isTraceEnabled())
	            		this.getLog().trace("connect timed out", se);
	            	else if(this.getLog().isDebugEnabled())
	            		this.getLog().debug(se);
	            	continue;
	            }
	            catch (IOException ie)
	            {
	            	this.getErrorContext().throttleException(getLog(), ie, "9052", "0000", toString() );
	            	this._ctx.getState().degrade("9052");
	            	continue;
	            }
	            catch (MQException me)
	            {
	            	this.getErrorContext().throttleException(getLog(), me, "9051", "0000", toString() );
	            	this._ctx.getState().degrade("9051");
	            	continue;
	            }
	            catch (OseCodedException ge)
	            {
	            	this.getErrorContext().throttleError(getLog(), ge, toString());
	            	this._ctx.getState().degrade(ge.error_code);
	            	continue;
	            }
	            finally
	            {
	            	// stop if interrupted
	            	if(Thread.currentThread().isInterrupted())
	            		break;
	            }
	            
	            // A null connection is logged and the loop goes on to the next iteration.
	            if(null == ams)
            	{
	            	getLog().info("connect failed " + toString());
	            }
            	else 
	            {			
            		// A connection accepted while paused is closed at once rather than handed off.
            		if(_ctx.isPaused())
            		{
        	            this.handlePause();
        	            ams.close();
        	            ams = null;
      
        	            //continue to close/reset the state instead of sleeping ??
        	            continue;
            		}
	            	if(_ctx.isStopping() || _ctx.isStopping() || _ctx.isDead())
	    			{
	    				ams.close();
	    				ams = null;
	    				_ctx.traceConnectInfo(getLog(), "stopping ");
	    				break;
	    			}

		            _ctx.traceListenerAcceptConnection(getLog(), getConnOpenedCount());
		            
		            // At this point a valid connection was accepted
		           
		            // Create server class for the new connection
		            Object ct = null;
		            try
		            {
		            	// _processingThread must be set through setProcessingThread before run().
		            	// It needs an accessible no-arg constructor and must be both a
		            	// ConnectedClientThread and a Runnable. Instantiation failure is fatal and
		            	// ends the listener.
		            	ct = _processingThread.newInstance();
		            }
		            catch (InstantiationException e)
		            {
		            	handleFatalException(e);
		            	break;
		            }
		            catch (IllegalAccessException e)
		            {
		            	handleFatalException(e);
		            	break;
		            }
		            _ctx.traceConnectInit(getLog(), "creating ConnectedClientThread for new connection");
	
		            //save all the connections based on the appcontext in scc
		            
		            ConnectionContext cctx = this._ctx.create(ams);
		            
		            //start the thread
		            ((ConnectedClientThread) ct).init(cctx, _params, _workPool, _workMaxApiMs, _workMaxMs);
		            
		            // _connPool must be a ThreadPoolExecutor or this cast throws.
		            ThreadPoolExecutor tpe = (ThreadPoolExecutor) getConnectionThreadPool();
		            
		            tpe.execute((Runnable) ct); // runs when not busy and no errors
		            // loop
		            _ctx.traceConnectInit(getLog(), "ConnectedClientThread submitted to thread pool");
		            
		        	// Recovery is marked complete only after a connection has been handed to the
		        	// pool.
		        	if(this._ctx.getState().isRecovering())
		        		this._ctx.getState().recoverComplete();
		        	
		        	cctx.startComplete();
	            } // new connection accepted
	        } // thread loop
	        
	       
	        // The server context is closed on every loop exit. The init failure path returns
	        // before this point.
	        doneRunning();
	        
	        // close listener and this context in case we fail for some other reason
	        // this is not being called at dead and inactive points.
	        this.shutdown();
	    } // run()
	 
    public long getConnOpenedCount()
    {
    	return this._ctx.getConnOpenedCount();
    }
    
    public long getConnOpenCount()
    {
    	return this._ctx.getConnOpenCount();
    }
    
 
   
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ralnoro.finserv.creditfraud.ose.BaseRunnable#handleFatalException(java.
     * lang.Throwable)
     */
    public void handleFatalException(Throwable e)
    {
        // After this, run() breaks out of its loop and calls doneRunning and shutdown a second
        // time.
        super.handleFatalException(e);
        _ctx.connState.dead(e);
        doneRunning();
        // close listener and this context in case we fail for some other reason
	    // this is not being called at dead and inactive points.
        this.shutdown();
    }
    
 
    
    public void setProcessingThread(Class<?> processingThread)
    {
        this._processingThread = processingThread;
    }
    
    public void shutdown()
    {
    	if(_ctx != null)
    	{
    		// need to close the connection in case serverThread is dying
    		_ctx.close();
    	}
    }
}
