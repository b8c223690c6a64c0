/*
 * Holds one address record as three current fields (line, city, state or province code) and a
 * matching set of orig fields, plus the loader state inherited from IncrementalLoader. Each field
 * is set and read on its own. Nothing here copies current values into the orig fields or compares
 * them, so callers fill both sets themselves.
 */
package com.ralnoro.finserv.creditfraud.fcm.sysmgmt;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
 * AddressException bean
 *
 */
public class AddressException extends IncrementalLoader  
{

	private static final Logger log = LogManager.getLogger(AddressException.class);

	/**
	 * All six fields start as empty strings, so an unset value reads back as "" rather than null;
	 * the setters store null as given.
	 */
	private String mexAddrLine1="";
	private String mexAddrCityName="";
    private String mexAddrStateProvCode="";
    private String origMexAddrLine1="";
    private String origMexAddrCityName="";
    private String origMexAddrStateProvCode="";
    /**
     * Table name constant, shared by every instance; nothing in this class reads it.
     */
    public static String ADDR_TABLE_NAME = "FMX_ME_ADDR";

    public String getMexAddrCityName() {
        return mexAddrCityName;
    }

    public void setMexAddrCityName(String cityName) {
        this.mexAddrCityName = cityName;
    }

    public String getMexAddrLine1() {
        return mexAddrLine1;
    }

    public void setMexAddrLine1(String addrLine1) {
        this.mexAddrLine1 = addrLine1;
    }

    public String getMexAddrStateProvCode() {
        return mexAddrStateProvCode;
    }
    public void setMexAddrStateProvCode(String stateProvCode) {
        this.mexAddrStateProvCode = stateProvCode;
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
