/*
 * Holds one contact phone value and its orig counterpart, with loader state from
 * IncrementalLoader. Both start as "", and each setter changes only its own field, so callers set
 * the orig value themselves.
 */
package com.ralnoro.finserv.creditfraud.fcm.sysmgmt;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
 * PhoneException bean
 *
 */
public class PhoneException extends IncrementalLoader  
{

	private static final Logger log = LogManager.getLogger(PhoneException.class);

	private String mexContactPhone1="";
    private String origMexContactPhone1="";

    /**
     * Table name constant, shared by every instance; nothing in this class reads it.
     */
    public static String PHONE_TABLE_NAME = "FMX_ME_PHONE";

    public String getOrigMexContactPhone1() {
        return origMexContactPhone1;
    }

    public void setOrigMexContactPhone1(String origcontactPhone1) {
        this.origMexContactPhone1 = origcontactPhone1;
    }

    public String getMexContactPhone1() {
        return mexContactPhone1;
    }

    public void setMexContactPhone1(String contactPhone1) {
        this.mexContactPhone1 = contactPhone1;
    }

}
