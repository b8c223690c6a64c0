/*
 * Holds one address record for the incremental loaders: a first address line, a city name and a
 * state or province code, each paired with an orig field of the same kind. All six start as empty
 * strings, so the getters return non-null until a setter is given null. Mode, action, error and
 * the update counter come from IncrementalLoader.
 */
package com.ralnoro.finserv.creditfraud.fcm.sysmgmt;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is the JavaBean object for the FMX_ME_ADDR table.
 */
public class AddressException extends IncrementalLoader  {
	private static final Log log = LogFactory.getLog(AddressException.class);
	private String mexAddrLine1="";
    private String mexAddrCityName="";
    private String mexAddrStateProvCode="";
    /**
     * The orig fields are plain values set on their own; nothing in this class copies the current
     * values into them.
     */
    private String origMexAddrLine1="";
    private String origMexAddrCityName="";
    private String origMexAddrStateProvCode="";
    /**
     * Public, static and not final, so an assignment anywhere changes the name seen by every user
     * of the class.
     */
    public static String ADDR_TABLE_NAME="FMX_ME_ADDR";

    public String getMexAddrCityName() {
        return mexAddrCityName;
    }
    public void setMexAddrCityName(String mexAddrCityName) {
        this.mexAddrCityName = mexAddrCityName;
    }
    public String getMexAddrLine1() {
        return mexAddrLine1;
    }
    public void setMexAddrLine1(String mexAddrLine1) {
        this.mexAddrLine1 = mexAddrLine1;
    }
    public String getMexAddrStateProvCode() {
        return mexAddrStateProvCode;
    }
    public void setMexAddrStateProvCode(String mexAddrStateProvCode) {
        this.mexAddrStateProvCode = mexAddrStateProvCode;
    }
    public String getOrigMexAddrCityName() {
        return origMexAddrCityName;
    }
    public void setOrigMexAddrCityName(String origMexAddrCityName) {
        this.origMexAddrCityName = origMexAddrCityName;
    }
    public String getOrigMexAddrLine1() {
        return origMexAddrLine1;
    }
    public void setOrigMexAddrLine1(String origMexAddrLine1) {
        this.origMexAddrLine1 = origMexAddrLine1;
    }
    public String getOrigMexAddrStateProvCode() {
        return origMexAddrStateProvCode;
    }
    public void setOrigMexAddrStateProvCode(String origMexAddrStateProvCode) {
        this.origMexAddrStateProvCode = origMexAddrStateProvCode;
    }
}
