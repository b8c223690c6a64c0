package com.ralnoro.finserv.creditfraud.ivr.oxm.util;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;

/**
 * This class holds the data sent to the IVR controller about an updated alert,
 * for use with jibx marshalling.
 */
public class UpdateAlertResponse implements IMarshallable {

    /**
     * Both are primitives, so the id is 0 and availability is false until set.
     */
    private long _id;
    private boolean _available;
    private AlertStatus _alertStatus;
    private String _errorDescription;


    public long getId() {
        return _id;
    }

    public void setId(long id) {
        this._id = id;
    }

    public boolean isAvailable() {
        return _available;
    }

    public void setAvailable(boolean available) {
        this._available = available;
    }

    /**
     * Throws NullPointerException until setAlertStatus is called, since the status has no default.
     */
    public String getStatus() {
        return _alertStatus.toString();
    }

    public void setAlertStatus(AlertStatus alertStatus) {
        this._alertStatus = alertStatus;
    }

    public String getErrorDescription() {
        return _errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this._errorDescription = errorDescription;
    }

    /**
     * Jibx marshalling method for id of alert updated
     */
    public long JiBX_access_load__id_1_0() {
        return _id;
    }

    /**
     * Jibx marshalling method for availability of alert updated
     */
    public boolean JiBX_access_load__available_1_0() {
        return _available;
    }

    /**
     * Jibx marshalling method for status of alert updated
     */
    public AlertStatus JiBX_access_load__alertStatus_1_0() {
        // Returns the AlertStatus object, not the string from getStatus, so the binding decides
        // its written form.
        return _alertStatus;
    }

    /**
     * Jibx marshalling method for error description of alert updated, if any
     */
    public String JiBX_access_load__errorDescription_1_0() {
        return _errorDescription;
    }

    @Override
    public void marshal(IMarshallingContext marshallingContext) throws JiBXException {
        // The lookup key is the fully qualified class name and must stay equal to JiBX_getName and
        // to the binding's mapping.
        IMarshaller marshaller = marshallingContext.getMarshaller(
                "com.ralnoro.finserv.creditfraud.ivr.oxm.util.UpdateAlertResponse");
        marshaller.marshal(this, marshallingContext);
    }

    /**
     * Only the update-alerts response factory binds this class.
     */
    public static final String JiBX_bindingList = "|com.ralnoro.finserv.creditfraud.ivr.oxm." +
            "JiBX_updateAlertsResponseFactory|";

    public String JiBX_getName() {
        return "com.ralnoro.finserv.creditfraud.ivr.oxm.util.UpdateAlertResponse";
    }

}
