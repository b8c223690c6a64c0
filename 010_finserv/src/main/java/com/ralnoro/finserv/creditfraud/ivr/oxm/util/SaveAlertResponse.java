/*
 * Carries the outcome of saving one alert: its id, a status and optional error text. Calling
 * marshal hands the object to the marshaller registered under this class name. The static marshal
 * method writes id, status and errorDescription as child elements, in that order.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm.util;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;

/**
 * Holds response (outbound) for saveAlert operation
 */
public class SaveAlertResponse implements IMarshallable
{
	private long _id;
	/**
	 * Must be set before getStatus or marshalling, both of which call toString on it.
	 */
	private AlertStatus _alertStatus;
	private String _errorDescription;
	
	public long getId() { return _id; }
	public void setId(long id) { _id = id; }
	
	/**
	 * Throws NullPointerException when no status has been set.
	 */
	public String getStatus() { return _alertStatus.toString(); }
	public void setAlertStatus(AlertStatus alertStatus) { _alertStatus = alertStatus; }
	
	public String getErrorDescription() { return _errorDescription; }
	public void setErrorDescription(String errorDescription) { _errorDescription = errorDescription; }
	
	/**
	 * For example, id 42 with no error description yields an id element holding 42 and a status
	 * element, and nothing more. An absent error therefore leaves no empty element behind.
	 */
	public static void JiBX_saveAlertsResponse_marshal_1_0(SaveAlertResponse _obj, MarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(_obj);
        // Each element call returns the context, which lets the calls chain. serializeLong renders
        // the id as decimal text.
        MarshallingContext _ctx = ctx.element(3, "id",
            Utility.serializeLong(_obj._id)).element(3, "status",
            _obj._alertStatus.toString());
        if (_obj._errorDescription != null) {
            _ctx.element(3, "errorDescription", _obj._errorDescription);
        }
        // Pops the object pushed above, which keeps the context's object stack balanced.
        ctx.popObject();
    }
	
	public void marshal(IMarshallingContext ictx) throws JiBXException {
        ictx.getMarshaller("com.ralnoro.finserv.creditfraud.ivr.oxm.util.SaveAlertResponse").marshal(this,ictx);
    }
    
    /**
     * The same name string is used by marshal to look up the marshaller.
     */
    public String JiBX_getName() { return "com.ralnoro.finserv.creditfraud.ivr.oxm.util.SaveAlertResponse"; }
    
    /**
     * Lists the binding factories associated with this class.
     */
    public static final String JiBX_bindingList =
        "|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_saveAlertsResponseFactory"
        + "|";
}
