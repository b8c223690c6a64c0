package com.ralnoro.finserv.creditfraud.ivr.oxm.util;

/**
 * Class used to define types of status used in for alert responses.
 */
public class AlertStatus {

    /** Success status. */
    public static final AlertStatus SUCCESS = new AlertStatus("SUCCESS");

    /** Error status. */
    public static final AlertStatus ERROR = new AlertStatus("ERROR");

    /** Status value. */
    private String _status;

    /**
     * Constructs an AlertStatus arbitrary string value.
     */
    private AlertStatus(String status) {
        // The private constructor keeps SUCCESS and ERROR as the only instances, so they can be
        // compared by identity.
        _status = status;
    }

    /**
     * Overrides default object toString function (arbitrary string status value).
     */
    public String toString() {
        return _status;
    }

}
