/*
 * Contract for components whose thread count can be read, set and named by property.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

public interface ThreadCountInterface
	{
	public void setNumThreads( int value ) ;
	public int getNumThreads() ;
	public String getThreadPropName() ;
	}
