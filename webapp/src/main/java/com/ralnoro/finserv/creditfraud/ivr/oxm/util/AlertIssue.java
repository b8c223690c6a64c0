package com.ralnoro.finserv.creditfraud.ivr.oxm.util;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;

/**
 * Holds the id and message of an alert issue, for jibx marshalling as a child of an alert
 * in a message to the IVR controller.
 */
public class AlertIssue implements IMarshallable {

    private Long _id;
    private String _message;

    public AlertIssue(Long id, String message) {
        this._id = id;
        this._message = message;
    }

    /**
     * Alert issue id
     */
    public Long getID() {
        return _id;
    }

    /**
     * Alert issue description
     */
    public String getMessage() {
        return _message;
    }

    /**
     * Jibx marshalling method for alert issue id
     */
    public Long JiBX_access_load__id_1_0() {
        return _id;
    }

    /**
     * Jibx marshalling method for alert issue description
     */
    public String JiBX_access_load__message_1_0() {
        return _message;
    }


    /**
     * Looks up the marshaller registered under this class's fully qualified name. The string must
     * match JiBX_getName and the binding, or the lookup fails.
     */
    @Override
    public void marshal(IMarshallingContext marshallingContext) throws JiBXException {
        IMarshaller marshaller = marshallingContext.getMarshaller(
                "com.ralnoro.finserv.creditfraud.ivr.oxm.util.AlertIssue");
        marshaller.marshal(this, marshallingContext);
    }

    /**
     * Binding factories that include this class, each bounded by '|'.
     */
    public static final String JiBX_bindingList = "|com.ralnoro.finserv.creditfraud.ivr.oxm." +
            "JiBX_getAlertsResponseFactory|";

    public String JiBX_getName() {
        return "com.ralnoro.finserv.creditfraud.ivr.oxm.util.AlertIssue";
    }
}
