package com.ralnoro.finserv.creditfraud.ose.messaging;

import com.ibm.mq.MQException;
import com.ralnoro.finserv.creditfraud.ose.BaseThread;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * provides monitoring capabilities and abstract methods for running the connetion
 * code
 *
 */
public abstract class ConnectionThread extends BaseThread
{
    public abstract Logger getLog();

	protected final ConnectionServerContext _ctx;
	public final ConnectionParams _params;
    
	public ConnectionThread(ConnectionParams cp, ConnectionServerContext csc)
    	{
        super(csc.getName());
	    
		this._ctx = csc;
		this._params = cp;
    }

	public abstract OseMessageService connect() throws MQException, OseCodedException, IOException;

	public abstract boolean handleNewConnection(OseMessageService msg);
	
	public OseErrorContextInterface getErrorContext() {
	    return this._ctx ;
    }

    public boolean isDead() {
	    ConnectionServerContext csc = this._ctx ;
	    if(csc == null)
		return true;
	    return csc.isDead();
    }

 
    /*
     * override subclasses if they need differing connect logic to be shown (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
	    StringBuilder sb = new StringBuilder();
	    if(this._ctx == null){
		sb.append("no ConnectionServerContext available");
	    }else{
		sb.append(this._ctx.toString());
	    }
	    sb.append(", ");
	   
	    return sb.toString();
    }

	 /**
	  * Unlike ConnectionServerThread, any connect error other than a timeout marks the context
	  * dead and ends the loop. A null connection is also treated as shutdown.
	  */
	 public void run()
	    {
		 // Tags every log line from this thread with the connection id.
		 this.pushCDC();
		 
	        // Process the request in a separate Context to allow multitasking of
	        // each client concurrently.
	        while (!Thread.currentThread().isInterrupted())
	        {
	    		OseMessageService ams = null;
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
	            	// A timeout retries only while the thread is not interrupted.
	            	if(Thread.currentThread().isInterrupted())
	            		break;
	            	continue;
	            }
	            catch (IOException ie)
	            {
	            	this._ctx.connState.dead(ie);
	            	break;
	            }
	            catch (MQException me)
	            {
	            	this._ctx.connState.dead(me);
	            	break;
	            }
	            catch (OseCodedException ge)
	            {
	            	this._ctx.connState.dead(ge);
	            	break;
	            }
	       	
	            if(null == ams)
            	{
	            	getLog().info("must be shutting down, connect failed " + toString());
	            	break;
	            }
            	else 
	            {			
	            		
		            // At this point a valid connection was accepted
		           
		             this._ctx.traceListenerAcceptConnection(getLog(), getConnOpenedCount());
		            
		            // On false this thread closes the connection. On true the handler owns it.
		            if(!handleNewConnection(ams))
		            {
		            	if(getLog().isTraceEnabled())
		            		getLog().info("new connection not properly handled, closing it" + ams.toString() );
		            	ams.close();
		            	
		            }
		            else
		            {
		            	if(getLog().isTraceEnabled())
		            		getLog().info("new connection handled" + ams.toString() );
		            }
		            
	            } // new connection accepted
	        } // thread loop
	        
	       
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
    
    public void pushCDC()
    {
    	NDC.clear();
    	NDC.push(this.getConIdStr());
    }

    /**
     * "R" for a client, "P" otherwise, followed by the opened count at the time of the call. For
     * example, a client after 3 connections gives "R con=3".
     */
    public String getConIdStr()
	{
	    	
			StringBuilder sb = new StringBuilder();
    	
			if(_params.isClient())
			{	
				sb.append("R ");
			}
			else
			{
				sb.append("P ");
			}
			
			sb.append("con=" + _ctx.getConnOpenedCount());
	
	    	return sb.toString();
		}
    
    /**
     * closeAll closes every connection and then closes the server context again.
     */
    public void shutdown()
    {
    	if(_ctx != null)
    	{
    		// need to close the connection in case serverThread is dying
    		_ctx.close();
    		_ctx.closeAll();
    	}
    }
}
