package com.ralnoro.finserv.creditfraud.ivr.service;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This exception is thrown from the inner loop of a multiple alert update statement
 * when an exception occurs for one or more alert actions.  Most caller's should
 * catch it rather than RuntimeException although a runtime exception could actually
 * be thrown. 
 */
public class IVRAlertsUpdateException extends RuntimeException {
	
	private static final long serialVersionUID = 8349335365915656902L;
	/**
	 * Shared empty arrays for looking up and invoking no-argument methods reflectively.
	 */
	private static final Class[] EMPTY_CLASS_ARGS = {};
	private static final Object[] EMPTY_ARGS = {};
	
	protected List _alertUpdateExceptions;

	
	public IVRAlertsUpdateException() {
		super();
		_alertUpdateExceptions = new ArrayList();
	}
	
	/**
	 * The given list is kept as is and not copied, so later changes by the caller show here. A
	 * null list leaves the field null, and add() then fails.
	 */
	public IVRAlertsUpdateException(List alertUpdateExceptions) {
		super();
		if (alertUpdateExceptions != null) {
			_alertUpdateExceptions = alertUpdateExceptions;
		}
	}
	
	public void add(IVRAlertUpdateException e) {
		_alertUpdateExceptions.add(e);
	}

	
	public List getIVRAlertUpdateExceptions() {
		return _alertUpdateExceptions;
	}
	
	/**
	 * This method will return exactly one or null.
	 */
	public IVRAlertUpdateException getIVRAlertUpdateException(Long alertId) {
		IVRAlertUpdateException result = null;
		// A null ID returns null without scanning.
		if (alertId == null) return result;
		Iterator it = _alertUpdateExceptions.iterator();
		IVRAlertUpdateException aue;
		while (it.hasNext()) {
			aue = (IVRAlertUpdateException)it.next();
			// The first entry with a matching ID wins, and every entry must have a non-null alert
			// ID.
			if (aue.getAlertId().equals(alertId)) {
				result = aue;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Concatenates the result of the named no-argument method of each contained exception.
	 */
	private String getString(String methodName) {
		StringBuffer buff = new StringBuffer();
		Iterator it;
		Object o;
		Class c;
		Method m;
		IVRAlertUpdateException e;
		// Any reflection, cast or null-list failure is swallowed and the text built so far is
		// returned. For example, a null list yields only the begin banner, so these overrides
		// never throw.
		try {
	    	c = IVRAlertUpdateException.class;
	    	// Resolved on IVRAlertUpdateException and invoked per entry, so its overrides of
	    	// getMessage and toString apply.
	    	m = c.getMethod(methodName, EMPTY_CLASS_ARGS);
	    	buff.append("Begin IVRAlertsUpdateException===================\n");
		    it = _alertUpdateExceptions.iterator();
			int i = 0;
			while (it.hasNext()) {
				o = it.next();
				e = (IVRAlertUpdateException)o;
				// Drops the "class " prefix of Class.toString(), e.g. "class com.x.Foo" becomes
				// "com.x.Foo".
				buff.append(o.getClass().toString().substring(6)).append(" [").append(i).append("]\n");
				buff.append( m.invoke(e, EMPTY_ARGS));
				i++;
			}
			buff.append("\nEnd IVRAlertsUpdateException===================\n");
		} catch (Exception e1) {
		}
		return buff.toString();
	}
	
    /**
     * Overrides {@link Throwable#getLocalizedMessage()}.
     */
    @Override
    public String getLocalizedMessage() {
    	return getString("getLocalizedMessage");
    }
    
    /**
     * Overrides {@link Throwable#getMessage()}.
     */
	@Override
	public String getMessage() {
		return getString("getMessage");
	}
	
    /**
     * Overrides {@link Throwable#toString()}.
     */
	@Override
	public String toString() {
		return getString("toString");
	}

	/**
	 * Hash and equality depend only on the contained list. Since add() mutates it, the hash
	 * changes after construction, so avoid hashed collections while still adding.
	 */
	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		result = 31 * result + (_alertUpdateExceptions == null ? 0 : _alertUpdateExceptions.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		IVRAlertsUpdateException other = (IVRAlertsUpdateException) obj;
		// Two instances with null lists are equal.
		if (_alertUpdateExceptions == null) {
			if (other._alertUpdateExceptions != null) {
				return false;
			}
		} else if (!_alertUpdateExceptions.equals(other._alertUpdateExceptions)) {
			return false;
		}
		return true;
	}
}
