package com.ralnoro.finserv.creditfraud.ivr.service;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRItemIdentity;

/**
 * Exception class to report errors while updating an alert.
 * Specific to an alert id or an entity identity.
 */
public class IVRAlertUpdateException extends RuntimeException
{
	/**
	 * Default serial version uid.
	 */
	private static final long serialVersionUID = 4270753987343634148L;

	/**
	 * The alert id for which the update operation failed.
	 */
	protected Long _alertId;

	/**
	 * The entity identity for which the update operation failed.
	 */
	protected IVRItemIdentity _entityIdentity;

	public IVRAlertUpdateException( Long alertId, Exception e )
	{
		super(e);
		_alertId = alertId;
	}

	public IVRAlertUpdateException( Long alertId, String message )
	{
		super(message);
		_alertId = alertId;
	}

	/**
	 * Stores the identity by runtime type: an IVRItemIdentity fills the entity identity and a Long
	 * fills the alert id. Null or other types leave both null. An argument statically typed Long
	 * binds to the Long constructor instead.
	 */
	public IVRAlertUpdateException( Object requestIdentity, Exception e )
	{
		super(e);
		if(IVRItemIdentity.class.isInstance( requestIdentity ))
		{
			_entityIdentity = (IVRItemIdentity)requestIdentity;
		}
		else if(Long.class.isInstance( requestIdentity ))
		{
			_alertId = (Long)requestIdentity;
		}
	}

	public IVRAlertUpdateException( Object requestIdentity, String message )
	{
		super(message);
		if(IVRItemIdentity.class.isInstance( requestIdentity ))
		{
			_entityIdentity = (IVRItemIdentity)requestIdentity;
		}
		else if(Long.class.isInstance( requestIdentity ))
		{
			_alertId = (Long)requestIdentity;
		}
	}

	public Long getAlertId()
	{
		return _alertId;
	}

	public IVRItemIdentity getEntityIdentity()
	{
		return _entityIdentity;
	}

	public Object getRequestIdentity()
	{
		// The entity identity wins when both are set; the result is null when neither is.
		if(_entityIdentity != null)
		{
			return _entityIdentity;
		}

		return _alertId;
	}

	@Override
	public String getMessage()
	{
		// With a cause, only an ApplicationException's message passes through, and any other cause
		// gets fixed generic text. Without a cause, the constructor message is used.
		Throwable cause = getCause();
		if(cause == null)
		{
			return super.getMessage();
		}

		if(cause instanceof ApplicationException)
		{
			return cause.getMessage();
		}
		return "Unexpected exception occurred while updating an alert";
	}

	/**
	 * Only prints the cause.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		Throwable cause = getCause();
		// Ends with a newline so entries concatenated by IVRAlertsUpdateException stay on separate
		// lines.
		sb.append(cause != null ? cause.toString() : super.toString()).append("\n");
		return sb.toString();
	}
}
