/*
 * Holds a verification id and its id type, each paired with an orig field, plus loader state from
 * IncrementalLoader. The four fields are independent: setting the id changes neither its type nor
 * either orig value, so a caller editing an entry sets each one it needs.
 */
package com.ralnoro.finserv.creditfraud.fcm.sysmgmt;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
 * PinCode Exception bean
 *
 */
public class PinCodeException extends IncrementalLoader  
{

	private static final Logger log = LogManager.getLogger(PinCodeException.class);

	/**
	 * All four start as "", so unset fields read as empty strings, not null.
	 */
	private String mexVerificationId = "";
    private String origMexVerificationId = "";
    private String mexVerificationIdType = "";
    private String origMexVerificationIdType = "";

    /**
     * Table name constant, shared by every instance; nothing in this class reads it.
     */
    public static String PIN_TABLE_NAME = "FMX_ME_VID";

    public String getMexVerificationIdType() {
        return mexVerificationIdType;
    }

    public void setMexVerificationIdType(String mexVerificationIdType) {
        this.mexVerificationIdType = mexVerificationIdType;
    }

    public String getMexVerificationId() {
        return mexVerificationId;
    }

    public void setMexVerificationId(String mexVerificationId) {
        this.mexVerificationId = mexVerificationId;
    }

    public String getOrigMexVerificationId() {
        return origMexVerificationId;
    }

    public void setOrigMexVerificationId(String origmexVerificationId) {
        this.origMexVerificationId = origmexVerificationId;
    }

    public String getOrigMexVerificationIdType() {
        return origMexVerificationIdType;
    }

    public void setOrigMexVerificationIdType(String origMexVerificationIdType) {
        this.origMexVerificationIdType = origMexVerificationIdType;
    }
 
}
