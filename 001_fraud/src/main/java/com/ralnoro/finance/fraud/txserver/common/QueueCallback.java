package com.ralnoro.finance.fraud.txserver.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

/**
 * A {@link ResultCallback} that queues the incoming data lists and hands them to
 * a wrapped callback from the thread calling {@link #get()}.
 */
public class QueueCallback
    implements ResultCallback<Map<String, ?>>
    {
	private static final Logger trace = Logger.getLogger(QueueCallback.class);

  private final ResultCallback<Map<String,?>> cb;

  /**
   * The queue has a fixed capacity, so callback() blocks producers while get() falls behind.
   * queueSize must be at least 1, or ArrayBlockingQueue rejects it.
   */
  private final ArrayBlockingQueue<List<Map<String,?>>> queue;
  
  /**
   * Marker put on the queue by {@link QueueCallback#flush()} to stop {@link QueueCallback#get()}
   */
  static class PoisonList<E>
		extends ArrayList<E>
	  {
		private static final long serialVersionUID = -1669190749863244016L;

		@Override
	  public int size()
	  {
	  	// get() recognises the marker by its negative size, which no ordinary list reports.
	  	return -1;
	  }
	  }
  
  /**
   * Construct an instance
   * @param cb The callback that receives the queued data
   * @param queueSize The maximum size of the queue before blocking
   */
  public QueueCallback(ResultCallback<Map<String,?>> cb, int queueSize)
  {
  	super();
  	this.cb = cb;
  	queue = new ArrayBlockingQueue<List<Map<String,?>>>(queueSize);
  }
  
	/**
   * Put the data list on the queue, blocking while the queue is full.
   */
	public void callback(List<Map<String, ?>> dataList)
	{
		try
    {
	    queue.put(dataList);
    }
    catch(InterruptedException e)
    {
    	// On interrupt the list is not queued, and the interrupt flag is restored for the caller.
    	Thread.currentThread().interrupt();
    }
	}

	/**
	 * Get and process the data queue.  Continue processing until the marker
	 * from {@link #flush()} arrives.  i.e. call this in a separate thread.
	 */
	public void get()
	{
		do
		{
			List<Map<String, ?>> uow = null;
			try
      {
				long start = System.currentTimeMillis();
	      uow = queue.take();
	      long stop = System.currentTimeMillis();
	      trace.info("#Waited(ms):" + (stop-start));
      }
      catch(InterruptedException e)
      {
      	// After an interrupt, the flag is restored and processing stops.
      	Thread.currentThread().interrupt();
      	break;
      }
			if(uow != null && uow.size() < 0)
			{
				uow = null;
				break;
			}
			if(uow != null)
			{
  			cb.callback(uow);
			}
		}
		while(true);
		cb.flush();
	}
	
	/**
	 * Call this when finished filling the queue to stop the thread
	 */
	@SuppressWarnings("unchecked")
  public void flush()
	{
		callback((List<Map<String, ?>>)new PoisonList());
		// The thread running get() flushes the wrapped callback once the marker arrives.
	}
}
