/*
 * Holds one e-mail record for the incremental loaders: a current e-mail value and an orig value,
 * both starting as empty strings, with the shared loader fields inherited from IncrementalLoader.
 */
package com.ralnoro.finserv.creditfraud.fcm.sysmgmt;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is the JavaBean object for the FMX_ME_EMAIL table.
 */
public class EmailException extends IncrementalLoader {
    private static final Log log = LogFactory.getLog(EmailException.class);
    private String mexChEmail1 = "";
    private String origMexChEmail1 = "";
    /**
     * Public, static and not final, so it can be reassigned at run time.
     */
    public static String EMAIL_TABLE_NAME = "FMX_ME_EMAIL";

    public String getMexChEmail1() {
        return mexChEmail1;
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
