/*
 * Holds the outcome of saving one alert, keyed either by a numeric id or by an IVRItemIdentity,
 * with a status and an optional error description. It marshals itself by looking up the marshaller
 * stored under its own class name. The JiBX_access_load methods give the binding direct reads of
 * the id, status and error fields.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm.util;

import com.ralnoro.finserv.creditfraud.ivr.domain.IVRItemIdentity;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;

/**
 * Object representation of SaveAlertResponse XML.
 */
public class SaveAlertResponse implements IMarshallable
{
	private long _id;

	private IVRItemIdentity _entityIdentity;

	private AlertStatus _alertStatus;

	private String _errorDescription;

	/**
	 * Names the binding factory this class belongs to, wrapped in bar delimiters.
	 */
	public static final String JiBX_bindingList = "|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_saveAlertsResponseFactory|";

	public long getId()
	{
		return _id;
	}

	public void setId(long val)
	{
		_id = val;
	}
	
	public IVRItemIdentity getEntityIdentity()
	{
		return _entityIdentity;
	}

	public void setEntityIdentity(IVRItemIdentity val)
	{
		_entityIdentity = val;
	}

	/**
	 * An IVRItemIdentity sets the entity identity and a Long sets the id; null or any other type
	 * changes nothing. Passing 42L sets the id to 42 and keeps the entity identity.
	 */
	public void setRequestIdentity(Object val)
	{
		if(IVRItemIdentity.class.isInstance( val ))
		{
			_entityIdentity = (IVRItemIdentity)val;
		}
		else if(Long.class.isInstance( val ))
		{
			_id = ((Long)val).longValue();
		}
	}

	public String getStatus()
	{
		// setAlertStatus must be called first, since the text comes from the status's toString.
		return _alertStatus.toString();
	}

	public void setAlertStatus(AlertStatus val)
	{
		_alertStatus = val;
	}

	/**
	 * Gets the errorDescription.
	 *
	 * @return the errorDescription.
	 */
	public String getErrorDescription()
	{
		return _errorDescription;
	}

	/**
	 * Sets the errorDescription.
	 *
	 * @param errorDescription 
	 *        the errorDescription to set.
	 */
	public void setErrorDescription(String errorDescription)
	{
		_errorDescription = errorDescription;
	}

	public long JiBX_access_load__id_1_0()
	{
		return _id;
	}

	public AlertStatus JiBX_access_load__alertStatus_1_0()
	{
		return _alertStatus;
	}

	public String JiBX_access_load__errorDescription_1_0()
	{
		return _errorDescription;
	}

	@Override
	public void marshal(IMarshallingContext ictx) throws JiBXException
	{ // begin marshal
		// The lookup key is the same class name that JiBX_getName returns.
		IMarshaller mar = ictx.getMarshaller(
				"com.ralnoro.finserv.creditfraud.ivr.oxm.util.SaveAlertResponse");
		mar.marshal(this, ictx);
	} // end marshal

	public String JiBX_getName()
	{
		return "com.ralnoro.finserv.creditfraud.ivr.oxm.util.SaveAlertResponse";
	}
}
