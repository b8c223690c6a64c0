package com.ralnoro.finserv.creditfraud.ivr.oxm.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

/**
 * Common object for unmarshalling root elements into. Has generic setter/getter with name keys.
 */
public class RootElementContainer implements IMarshallable {
	
	//
	// fields
	//
    
    /** A map that stores child elements */
	private Map _children = new HashMap();
	
	/** Alerts held directly by the container */
	private List _alerts;
	
	//
    // getters and setters
	//
	
	/**
	 * Adds a child object. 
	 * @param key
	 * @param value
	 */
	public void addChild(String key, Object value) {
		// A repeated key replaces the earlier value. HashMap accepts null keys and values and
		// keeps no insertion order.
		_children.put(key, value);
	}
	
	/**
	 * Returns the requested child
	 * @param key
	 * @return
	 */
	public Object getChild(String key) {
		// Returns null both for an absent key and for a key stored with a null value.
		return _children.get(key);
	}
	
	public List getAlerts() { return _alerts; }
	public void setAlerts(List alerts) { _alerts = alerts; }
	
	/* (non-Javadoc)
     * @see org.jibx.runtime.IMarshallable#marshal(org.jibx.runtime.IMarshallingContext)
     */
    public void marshal(IMarshallingContext ictx) throws JiBXException {
        // Delegates to the marshaller the active binding registers under this class name. The root
        // element written therefore depends on which factory created the context.
        ictx.getMarshaller("com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer").marshal(this,ictx);
    }
    
    public String JiBX_getName() { return "com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer"; }
    
    /**
     * Shared body writer called by both the sendAutoFulfillments and updateAlerts marshallers. The
     * pushObject and popObject calls bracket the write so the context tracks the current object.
     */
    public static void JiBX_sendAutoFulfillmentsResponse_marshal_1_0(RootElementContainer _obj, MarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(_obj);
        // The field is read directly. It is never null, because it is initialised at construction
        // and has no setter.
        Map _value0 = _obj._children;
        ((IMarshallingContext)ctx).getMarshaller("java.util.Map-0").marshal(_value0, ctx);
        ctx.popObject();
    }

    /**
     * Lists the binding factories associated with this class.
     */
    public static final String JiBX_bindingList =
        "|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_sendAutoFulfillmentsResponseFactory"
        + "|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getAlertsResponseFactory"
        + "|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getAvailabilityOfAlertsResponseFactory"
        + "|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getAvailableAlertCountResponseFactory"
        + "|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getNewAlertsResponseFactory"
        + "|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getVersionResponseFactory"
        + "|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_saveAlertsResponseFactory"
        + "|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_updateAlertsResponseFactory"
        + "|";
}
