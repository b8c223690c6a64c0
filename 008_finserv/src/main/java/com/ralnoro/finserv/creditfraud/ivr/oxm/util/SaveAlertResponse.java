package com.ralnoro.finserv.creditfraud.ivr.oxm.util;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;

/**
 * This class holds the data sent to the IVR controller about a saved alert,
 * for use with jibx marshalling.
 */
public class SaveAlertResponse implements IMarshallable {

    /**
     * A primitive, so an unset id is 0 rather than null.
     */
    private long _id;
    private AlertStatus _alertStatus;
    private String _errorDescription;


    public long getId() {
        return _id;
    }

    public void setId(long id) {
        this._id = id;
    }

    /**
     * Throws NullPointerException if setAlertStatus has not been called, since the status has no
     * default.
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
     * Jibx marshalling method for id of alert saved
     */
    public long JiBX_access_load__id_1_0() {
        return _id;
    }

    /**
     * Jibx marshalling method for save status of alert saved
     */
    public AlertStatus JiBX_access_load__alertStatus_1_0() {
        // Returns the AlertStatus object rather than the string from getStatus, so the binding
        // decides how it is written.
        return _alertStatus;
    }

    /**
     * Jibx marshalling method for save error description of alert saved, if any
     */
    public String JiBX_access_load__errorDescription_1_0() {
        return _errorDescription;
    }

    @Override
    public void marshal(IMarshallingContext marshallingContext) throws JiBXException {
        // Looked up by fully qualified class name, which must equal JiBX_getName.
        IMarshaller marshaller = marshallingContext.getMarshaller(
                "com.ralnoro.finserv.creditfraud.ivr.oxm.util.SaveAlertResponse");
        marshaller.marshal(this, marshallingContext);
    }

    public static final String JiBX_bindingList = "|com.ralnoro.finserv.creditfraud.ivr.oxm." +
            "JiBX_saveAlertsResponseFactory|";

    public String JiBX_getName() {
        return "com.ralnoro.finserv.creditfraud.ivr.oxm.util.SaveAlertResponse";
    }
}
