/*
 * Holds one email value and its orig counterpart, each with a plain getter and setter, plus loader
 * state from IncrementalLoader. Both start as "", and neither setter touches the other field.
 */
package com.ralnoro.finserv.creditfraud.fcm.sysmgmt;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
 * EmailException bean
 *
 */
public class EmailException extends IncrementalLoader  
{

	private static final Logger log = LogManager.getLogger(EmailException.class);

	private String mexChEmail1="";
    private String origMexChEmail1="";

    /**
     * Table name constant, shared by every instance; nothing in this class reads it.
     */
    public static String EMAIL_TABLE_NAME = "FMX_ME_EMAIL";

    public String getMexChEmail1() {
        return this.mexChEmail1;
    }

    public void setMexChEmail1(String mexChEmail1) {
        this.mexChEmail1 = mexChEmail1;
    }

    public String getOrigMexChEmail1() {
        return origMexChEmail1;
    }

    public void setOrigMexChEmail1(String origMexChEmail1) {
        this.origMexChEmail1 = origMexChEmail1;
    }
 
}
