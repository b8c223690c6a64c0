package com.ralnoro.finserv.creditfraud.fcm;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceEntry;

/**
 * Exception class that is thrown for navigation errors.
 */
public class NavigationException extends ApplicationException {

    /** The serialVersionUID */
    private static final long serialVersionUID = 2368153434916984502L;

    /**
     * Creates a new NavigationException.
     */
    public NavigationException() {
        // The message text is always taken from this resource key; the constructor accepts no
        // custom message or cause.
        super(new ResourceEntry("fcm.navigationException.msg.txt"));
    }
}
