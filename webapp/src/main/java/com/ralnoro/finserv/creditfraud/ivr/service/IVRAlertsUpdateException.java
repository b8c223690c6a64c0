package com.ralnoro.finserv.creditfraud.ivr.service;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Wrapper exception class that holds a list of individual alert update exceptions.
 */
public class IVRAlertsUpdateException extends RuntimeException
{
	/**
	 * Default serial version uid.
	 */
	private static final long serialVersionUID = 8349335365915656902L;

	/**
	 * Shared empty arrays for the reflective no-argument lookup and call in getString.
	 */
	private static final Class[] EMPTY_CLASS_ARGS = new Class[0];

	private static final Object[] EMPTY_ARGS = new Object[0];

	/**
	 * List to hold the individual IVRAlertUpdateExceptions.
	 */
	protected List _alertUpdateExceptions = new ArrayList();

	public IVRAlertsUpdateException()
	{
		_alertUpdateExceptions = new ArrayList();
	}

	/**
	 * @param list
	 *        the individual alert update exceptions; ignored if null.
	 */
	public IVRAlertsUpdateException( List list )
	{
		if(list != null)
		{
			_alertUpdateExceptions = list;
		}
	}

	public void add( IVRAlertUpdateException e )
	{
		_alertUpdateExceptions.add(e);
	}

	public List getIVRAlertUpdateExceptions()
	{
		return _alertUpdateExceptions;
	}

	/**
	 * @param alertId
	 * @return the exception for the given alert id, or null if none.
	 */
	public IVRAlertUpdateException getIVRAlertUpdateException( Long alertId )
	{
		if(alertId == null)
		{
			return null;
		}

		// Linear scan in which the first exception whose alert id equals the argument wins.
		Iterator iter = _alertUpdateExceptions.iterator();
		IVRAlertUpdateException auErr;
		while(iter.hasNext())
		{
			auErr = (IVRAlertUpdateException)iter.next();
			if(alertId.equals( auErr.getAlertId() ))
			{
				return auErr;
			}
		}

		return null;
	}

	/**
	 * @param requestIdentity
	 * @return the exception for the given request identity, or null if none.
	 */
	public IVRAlertUpdateException getIVRAlertUpdateException( Object requestIdentity )
	{
		if(requestIdentity == null)
		{
			return null;
		}

		Iterator iter = _alertUpdateExceptions.iterator();
		IVRAlertUpdateException auErr;
		while(iter.hasNext())
		{
			auErr = (IVRAlertUpdateException)iter.next();
			// Matches on getRequestIdentity, so an entry holding an entity identity is found by
			// that identity, not by its alert id.
			if(auErr.getRequestIdentity().equals( requestIdentity ))
			{
				return auErr;
			}
		}

		return null;
	}

	/**
	 * Concatenates the result of invoking the named method on each contained exception.
	 */
	private String getString( final String methodName )
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			// The named no-argument method is called reflectively, so getMessage,
			// getLocalizedMessage and toString share one formatting loop.
			Method m = IVRAlertUpdateException.class.getMethod( methodName, EMPTY_CLASS_ARGS );
			sb.append("Begin IVRAlertsUpdateException===================\n");

			IVRAlertUpdateException e;
			int cnt = 0;
			Iterator iter = _alertUpdateExceptions.iterator();
			while(iter.hasNext())
			{
				e = (IVRAlertUpdateException)iter.next();
				// Class.toString() yields "class " plus the name, and substring(6) drops that
				// six-character prefix, so "class a.B" becomes "a.B". Entries are numbered from 0.
				sb.append(e.getClass().toString().substring( 6 )).append(" [").append(cnt++).append("]\n");
				sb.append(m.invoke( e, EMPTY_ARGS ));
			}
			sb.append("\nEnd IVRAlertsUpdateException===================\n");

		}
		catch(Exception ex)
		{
			// ignore
		}
		// Any failure inside the loop is swallowed, and the text gathered up to that point is
		// returned.
		return sb.toString();
	}

	@Override
	public String getLocalizedMessage()
	{
		return getString( "getLocalizedMessage" );
	}

	@Override
	public String getMessage()
	{
		return getString( "getMessage" );
	}

	@Override
	public String toString()
	{
		return getString( "toString" );
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Equality and hash depend only on the contained list, not on message or cause.
		result = prime * result + ((_alertUpdateExceptions == null) ? 0 : _alertUpdateExceptions.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
		{
			return true;
		}
		if(obj == null)
		{
			return false;
		}
		if(getClass() != obj.getClass())
		{
			return false;
		}
		final IVRAlertsUpdateException other = (IVRAlertsUpdateException)obj;
		if(_alertUpdateExceptions == null)
		{
			if(other._alertUpdateExceptions != null)
			{
				return false;
			}
		}
		else if(!_alertUpdateExceptions.equals( other._alertUpdateExceptions ))
		{
			return false;
		}
		return true;
	}
}
