/*
 * Holds one alert issue as an ID and a message, with no setters, and writes it as XML through
 * JiBX. marshal hands the object to the marshaller the context has for this class name, and the
 * static method writes the two child elements inside the tag that marshaller opened.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm.util;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

/**
 * JiBX binding class for providing access to and information about customer alert issues.
 */
public class AlertIssue implements IMarshallable {

    public final static String JiBX_bindingList = "|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getAlertsResponseFactory|";

    private Long _id;

    private String _message;

    public AlertIssue(Long id, String message) {
        _id = id;
        _message = message;
    }

    public Long getID() {
        return _id;
    }

    public String getMessage() {
        return _message;
    }

    public static void JiBX_getAlertsResponse_marshal_1_0(AlertIssue obj,
            MarshallingContext mctx) throws JiBXException {
        // The object is pushed before the children and popped after them to keep the context's
        // object stack in step. _id is turned to text with toString, so a null ID throws
        // NullPointerException before any element is written.
        mctx.pushObject(obj);
        mctx.element(3, "id", obj._id.toString()).element(3, "message",
                obj._message);
        mctx.popObject();
    }

    /* (non-Javadoc)
     * @see org.jibx.runtime.IMarshallable#marshal(org.jibx.runtime.IMarshallingContext)
     */
    public void marshal(IMarshallingContext arg0) throws JiBXException {
        // The element name and namespaces come from the marshaller looked up under this class
        // name, not from this class.
        arg0.getMarshaller("com.ralnoro.finserv.creditfraud.ivr.oxm.util.AlertIssue")
                .marshal(this, arg0);

    }

    /* (non-Javadoc)
     * @see org.jibx.runtime.IMarshallable#JiBX_getName()
     */
    public String JiBX_getName() {
        return "com.ralnoro.finserv.creditfraud.ivr.oxm.util.AlertIssue";
    }

}
