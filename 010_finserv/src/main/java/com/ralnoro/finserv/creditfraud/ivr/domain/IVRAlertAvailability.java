/*
 * Holds an alert id and whether that alert is available, for the availability-of-alerts response.
 * Its access marshaller opens the enclosing alert element and then calls the static method here,
 * which writes id and available elements.
 */
package com.ralnoro.finserv.creditfraud.ivr.domain;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;

public class IVRAlertAvailability implements IMarshallable {

    private Long _id;
    private boolean _available;

    public IVRAlertAvailability() {}

    public Long getId() { return _id; }

    public void setId(Long id) {
        _id = id;
    }

    public boolean isAvailable() {
        return _available;
    }

    public void setAvailable(boolean available) {
        _available = available;
    }

    public static final String JiBX_bindingList =
        "|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getAvailabilityOfAlertsResponseFactory"
      + "|";

    /**
     * The id is dereferenced with toString, so it must be set before marshalling. available is
     * written as "true" or "false" either way.
     */
    public static void JiBX_getAvailabilityOfAlertsResponse_marshal_1_0( IVRAlertAvailability obj, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(obj);

        ctx.element(3,"id", obj._id.toString() )
           .element(3,"available", Utility.serializeBoolean(obj._available) );

        ctx.popObject();
    }

    /**
     * Delegates to the marshaller registered under this class's name in the context.
     */
    public void marshal(IMarshallingContext ctx) throws JiBXException {
        ctx.getMarshaller("com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlertAvailability").marshal(this,ctx);
    }

    public String JiBX_getName() {
        return "com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlertAvailability";
    }

}
