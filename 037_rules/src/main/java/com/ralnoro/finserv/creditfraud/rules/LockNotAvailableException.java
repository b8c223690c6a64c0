/*
 * Application exception for a lock that could not be obtained, optionally holding a map that
 * describes the lock.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;

import java.util.Map;

public class LockNotAvailableException extends ApplicationException 
{
	private static final long serialVersionUID = -1492378080434L;
	
	/**
	 * Null unless setLockInfo is called; getExtendedMessage checks for that.
	 */
	private Map lockInfo;

	public LockNotAvailableException() { super(); }
	public LockNotAvailableException( String message ) { super( message ); }
	public LockNotAvailableException( Throwable cause ) { super( cause ); }
	public LockNotAvailableException( String message, Throwable cause ) 
	{ 
		super( message );
		_cause = cause; 
	}
	public Map getLockInfo()
	{
		return lockInfo;
	}

	public void setLockInfo( Map lockInfo )
	{
		this.lockInfo = lockInfo;
	}
	
	/**
	 * Appends the map's text after " Lock: " when one is set, e.g. message Busy with map {user=a}
	 * gives "Busy Lock: {user=a}"; with no map the plain message is returned.
	 */
	public String getExtendedMessage() {
		return this.getMessage() + (lockInfo == null ? "" : " Lock: " + lockInfo);
	}

}
