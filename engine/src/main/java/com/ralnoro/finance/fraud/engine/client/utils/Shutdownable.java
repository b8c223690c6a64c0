package com.ralnoro.finance.fraud.engine.client.utils;

/**
 * an object that can be shutdown. see
 * {@linkplain Services#shutdown(Shutdownable)} for shutting down an instance
 * while ignoring failures.
 */
public interface Shutdownable
{
	/**
	 * shutdown this object. the object should not be referenced on completion
	 * of this method.
	 */
	public void shutdown();
}
