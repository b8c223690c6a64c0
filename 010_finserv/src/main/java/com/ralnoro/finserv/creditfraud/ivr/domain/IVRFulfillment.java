/*
 * A plain bean holding alert id, alert version, strategy id, queue id, fulfillment type and an
 * optional boxed action id, for the auto-fulfillments response. Its static method writes alert id,
 * version, strategy id, queue id and fulfillment type as elements, in that order, inside whatever
 * element the caller has opened. Numbers are converted with the JiBX Utility serializers.
 */
package com.ralnoro.finserv.creditfraud.ivr.domain;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;

public class IVRFulfillment implements IMarshallable {

    private long _alertID;
    private int _alertVersion;
    private long _strategyID;
    private long _queueID;
    private String _fulfillmentType;
    /**
     * Boxed, so unlike the primitive ids above it can be null.
     */
    private Long _actionID;

    public IVRFulfillment() {}

    public long getAlertID() {
        return _alertID;
    }

    public void setAlertID(long alertID) {
        _alertID = alertID;
    }

    public int getAlertVersion() {
        return _alertVersion;
    }

    public void setAlertVersion(int alertVersion) {
        _alertVersion = alertVersion;
    }

    public long getStrategyID() {
        return _strategyID;
    }

    public void setStrategyID(long strategyID) {
        _strategyID = strategyID;
    }

    public long getQueueID() {
        return _queueID;
    }

    public void setQueueID(long queueID) {
        _queueID = queueID;
    }

    public String getFulfillmentType() {
        return _fulfillmentType;
    }

    public void setFulfillmentType(String fulfillmentType) {
        _fulfillmentType = fulfillmentType;
    }

    public void setActionID( Long value ) {
        _actionID = value;
    }

    public Long getActionID() {
        return _actionID;
    }

    public static final String JiBX_bindingList =
        "|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_sendAutoFulfillmentsResponseFactory"
      + "|";

    /**
     * pushObject and popObject keep the context's object stack balanced around the writes. The
     * primitive fields always produce an element, defaulting to 0 if never set.
     */
    public static void JiBX_sendAutoFulfillmentsResponse_marshal_1_0( IVRFulfillment obj, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(obj);

        ctx.element(3,"alertID", Utility.serializeLong(obj._alertID))
           .element(3,"alertVersion", Utility.serializeInt(obj._alertVersion))
           .element(3,"strategyID", Utility.serializeLong(obj._strategyID))
           .element(3,"queueID",Utility.serializeLong(obj._queueID))
           .element(3,"fulfillmentType", obj._fulfillmentType);

        ctx.popObject();
    }

    /**
     * Delegates to the marshaller registered under this class's name in the context.
     */
    public void marshal(IMarshallingContext ctx) throws JiBXException {
        ctx.getMarshaller("com.ralnoro.finserv.creditfraud.ivr.domain.IVRFulfillment").marshal(this,ctx);
    }
    public String JiBX_getName() {
        return "com.ralnoro.finserv.creditfraud.ivr.domain.IVRFulfillment";
    }
}
