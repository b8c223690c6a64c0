package com.ralnoro.finance.fraud.txserver.common;

import java.util.List;

/**
 * Consumer of rows delivered in lists, ended by flush. QueueCallback passes the lists on to
 * another thread.
 */
public interface ResultCallback<T>
	{
  /**
   * Implement this method
   * @param dataList A {@link List} of abstract {@link T} data. If more than one
   * {@link T} object is passed in to this method, then the consumer can chose
   * to process the list.  In most cases, this method will be called with a list
   * of one record.
   */
	public void callback(List<T> dataList);

	/**
	 * Close, flush, etc.  Could do nothing in some cases
	 */
	public void flush();
}
