/*
 * Carries the outcome of updating one alert: its id, an availability flag, a status and optional
 * error text. Calling marshal hands the object to the marshaller registered under this class name.
 * The static marshal method writes id, available, status and errorDescription as child elements,
 * in that order.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm.util;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;

/**
 * Holds response (outbound) for updateAlert operation
 */
public class UpdateAlertResponse implements IMarshallable
{
	private long _id;
	/**
	 * Defaults to false when setAvailable is never called, and marshalling then writes false.
	 */
	private boolean _available;
	/**
	 * Must be non-null before getStatus or marshalling, both of which call toString on it.
	 */
	private AlertStatus _alertStatus;
	private String _errorDescription;
	
	public long getId() { return _id; }
	public void setId(long id) { _id = id; }
	
	public boolean isAvailable() { return _available; }
	public void setAvailable(boolean available) { _available = available; }
	
	public String getStatus() { return _alertStatus.toString(); }
	public void setAlertStatus(AlertStatus alertStatus) { _alertStatus = alertStatus; }
	
	public String getErrorDescription() { return _errorDescription; }
	public void setErrorDescription(String errorDescription) { _errorDescription = errorDescription; }
	
	/**
	 * For example, id 7, available true and no error description produce elements holding 7, true
	 * and the status text. No errorDescription element is written.
	 */
	public static void JiBX_updateAlertsResponse_marshal_1_0(UpdateAlertResponse _obj, MarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(_obj);
        // serializeBoolean writes the flag as the text true or false, and serializeLong writes the
        // id in decimal.
        MarshallingContext _ctx = ctx.element(3, "id",
            Utility.serializeLong(_obj._id)).element(3, "available",
            Utility.serializeBoolean(_obj._available)).element(3, "status", _obj._alertStatus.toString());
        // A null description is skipped entirely rather than written as an empty element.
        if (_obj._errorDescription != null) {
            _ctx.element(3, "errorDescription", _obj._errorDescription);
        }
        // Matches the earlier pushObject so the context's object stack stays balanced for the
        // caller.
        ctx.popObject();
    }
	
	public void marshal(IMarshallingContext ictx) throws JiBXException {
        ictx.getMarshaller("com.ralnoro.finserv.creditfraud.ivr.oxm.util.UpdateAlertResponse").marshal(this,ictx);
    }
    
    /**
     * Returns the same key that marshal uses for the marshaller lookup.
     */
    public String JiBX_getName() { return "com.ralnoro.finserv.creditfraud.ivr.oxm.util.UpdateAlertResponse"; }
    
    /**
     * Lists the binding factories associated with this class.
     */
    public static final String JiBX_bindingList =
        "|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_updateAlertsResponseFactory"
        + "|";
}
