/*
 * Response entry for one saved alert, marshalled to XML through JiBX. It carries the alert id or
 * item identity from the request, a status, an optional error text and warnings. The JiBX_
 * accessors give the binding the raw fields, and marshal() hands the work to the marshaller
 * registered under this class name.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm.util;

import com.ralnoro.finserv.creditfraud.ivr.domain.IVRItemIdentity;
import com.ralnoro.finserv.creditfraud.ivr.service.IVRAlertUpdateWarning;

import java.util.List;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;

public class SaveAlertResponse implements IMarshallable
{
	private long _id;
	private IVRItemIdentity _entityIdentity;
	private AlertStatus _alertStatus;
	private String _errorDescription;
	private List<IVRAlertUpdateWarning> _warnings;
	public static final String JiBX_bindingList = "|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_saveAlertsResponseFactory|";

	public long getId()
	{
		return _id;
	}

	public void setId(long id)
	{
		_id = id;
	}
	
	public IVRItemIdentity getEntityIdentity() {
		return _entityIdentity;
	}

	public void setEntityIdentity(IVRItemIdentity entityIdentity) {
		this._entityIdentity = entityIdentity;
	}
	
	/**
	 * Routes the request identity by runtime type. An IVRItemIdentity sets the entity identity, a
	 * Long is unboxed into the id, and null or any other type changes nothing.
	 */
	public void setRequestIdentity(Object identity) {
		if (IVRItemIdentity.class.isInstance(identity)) {
			_entityIdentity = (IVRItemIdentity)identity;
		}
		else if (Long.class.isInstance(identity)) {
			_id = (Long)identity;
		}
	}

	/**
	 * Calls toString on the status field, so setAlertStatus must be called first, or this throws
	 * NullPointerException.
	 */
	public String getStatus()
	{
		return _alertStatus.toString();
	}

	public void setAlertStatus(AlertStatus alertStatus)
	{
		_alertStatus = alertStatus;
	}

	public String getErrorDescription()
	{
		return _errorDescription;
	}

	public void setErrorDescription(String errorDescription)
	{
		_errorDescription = errorDescription;
	}
	
	public List<IVRAlertUpdateWarning> getWarnings() {
		return _warnings;
	}
	
	public void setWarnings(List<IVRAlertUpdateWarning> warnings) {
		_warnings = warnings;
	}

	public long JiBX_access_load__id_1_0()
	{
		return _id;
	}

	/**
	 * Returns the AlertStatus object itself, not its text, for the binding to convert.
	 */
	public AlertStatus JiBX_access_load__alertStatus_1_0()
	{
		return _alertStatus;
	}

	public String JiBX_access_load__errorDescription_1_0()
	{
		return _errorDescription;
	}

	public void marshal(IMarshallingContext ctx) throws JiBXException
	{
		// The marshaller is looked up by the fully qualified class name, so it must match the name
		// that JiBX_getName returns.
		IMarshaller marshaller = ctx
				.getMarshaller("com.ralnoro.finserv.creditfraud.ivr.oxm.util.SaveAlertResponse");
		marshaller.marshal(this, ctx);

	}

	public String JiBX_getName()
	{
		return "com.ralnoro.finserv.creditfraud.ivr.oxm.util.SaveAlertResponse";
	}

}
