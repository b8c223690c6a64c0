package com.ralnoro.finserv.creditfraud.ivr.oxm.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;

/**
 * This class is a convenience.  It can be used to model the outer Data element,
 * enclosing the dynamic elements (FieldNames, FieldValues, and various table types)
 * that are sent to the IVR controller.
 */
public class RootElementContainer implements IMarshallable {

    /**
     * Keyed by element name, so a second child added under the same name replaces the first, and
     * iteration order is not insertion order.
     */
    private Map _children = new HashMap();
    /**
     * Null until setAlerts is called.
     */
    private List _alerts;

    /**
     * Add a nested element to be included in an IVR controller message
     */
    public void addChild(String elementName, Object child) {
        _children.put(elementName, child);
    }

    /**
     * Retrieve a nested element stored in this container
     */
    public Object getChild(String elementName) {
        return _children.get(elementName);
    }

    /**
     * List of alert objects stored in this container, if any.
     */
    public List getAlerts() {
        return _alerts;
    }

    /**
     * Stores the list of alert objects for this container.
     * @param alerts the alerts to include in the message
     */
    public void setAlerts(List alerts) {
        _alerts = alerts;
    }

    /**
     * Internal jibx marshalling method
     */
    public Map JiBX_access_load__children_1_0() {
        return _children;
    }

    @Override
    public void marshal(IMarshallingContext marshallingContext) throws JiBXException {
        // This name must match JiBX_getName and the mapping in the bindings listed below, or no
        // marshaller is found.
        final String BINDING_NAME = "com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer";
        IMarshaller marshaller = marshallingContext.getMarshaller(BINDING_NAME);
        marshaller.marshal(this, marshallingContext);
    }

    /**
     * Every response factory whose binding can marshal this container, with each entry bounded by
     * '|'.
     */
    public static final String JiBX_bindingList = "|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_sendAutoFulfillmentsResponseFactory|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getAlertsResponseFactory|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getAvailabilityOfAlertsResponseFactory|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getAvailableAlertCountResponseFactory|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getNewAlertsResponseFactory|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getVersionResponseFactory|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_saveAlertsResponseFactory|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_updateAlertsResponseFactory|";


    public String JiBX_getName() {
        return "com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer";
    }

}
