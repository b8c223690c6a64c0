package com.ralnoro.finance.fraud.engine.client.utils;

/**
 * After release() the instance may go to another holder, so any retained reference must no longer
 * be used.
 */
public interface Pooled
{
	/**
	 * returns this instance back into the pool. any holders of a reference
	 * after release may encounter inconsistencies.
	 */
	public void release();
}
