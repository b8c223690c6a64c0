/*
 * Shared base of the loader record beans such as BlockCode and EntityDetails. It adds the last
 * updated user, mode, action, update counter and error text, and makes each subclass Serializable.
 */
package com.ralnoro.finserv.creditfraud.fcm.sysmgmt;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base bean holding the fields common to the incremental loader records.
 */
public class IncrementalLoader implements Serializable {
    private final static Log log = LogFactory.getLog(IncrementalLoader.class);
    private String lastUpdatedUser = "";
    private String mode = "";
    private String action = "";
    /**
     * Starts at 0; setLstUpdtNbr stores any int as given, with no checks.
     */
    private int lstUpdtNbr = 0;
    /**
     * Starts empty, so getError returns an empty string rather than null until a caller stores
     * null.
     */
    private String error = "";

    public int getLstUpdtNbr() {
        return lstUpdtNbr;
    }

    public void setLstUpdtNbr(int lstUpdtNbr) {
        this.lstUpdtNbr = lstUpdtNbr;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getLastUpdatedUser() {
        return lastUpdatedUser;
    }

    public void setLastUpdatedUser(String lastUpdatedUser) {
        this.lastUpdatedUser = lastUpdatedUser;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

}
