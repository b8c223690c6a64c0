/*
 * Holds one data masking definition: type, name, option and description, with a separate orig
 * type, an update user and a version, plus inherited loader state. Each accessor reads or writes
 * one field directly.
 */
package com.ralnoro.finserv.creditfraud.fcm.sysmgmt;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
 * com/ralnoro/finserv/creditfraud/fcm/sysmgmt/DataMasking bean
 *
 */
public class DataMasking extends IncrementalLoader 
{
	private static final long serialVersionUID = -6581348150873895204L;
	private static final Logger log = LogManager.getLogger(DataMasking.class);

	/**
	 * origMaskingType changes only through its own setter, never when maskingType is set, so a
	 * caller editing the type sets both.
	 */
	private String origMaskingType = "";
	private String maskingType = "";
    private String maskingName="";
    private String maskingOption ="";
    private String maskingDesc ="";
    /**
     * lastUpdateUser and version are separate from the inherited lastUpdatedUser and lstUpdtNbr;
     * setting one pair leaves the other untouched.
     */
    private String lastUpdateUser="";
    /**
     * Starts at -1, unlike the inherited lstUpdtNbr, which starts at 0.
     */
    private int version=-1;
    public static String DATA_MASKING_DEFINITION_TABLE_NAME = "FCM_DATA_MASKING_DEFINITION";

	public String getMaskingType() {
		return maskingType;
	}
	public void setMaskingType(String maskingType) {
		this.maskingType = maskingType;
	}
	public String getMaskingName() {
		return maskingName;
	}
	public void setMaskingName(String maskingName) {
		this.maskingName = maskingName;
	}
	public String getMaskingOption() {
		return maskingOption;
	}
	public void setMaskingOption(String maskingOption) {
		this.maskingOption = maskingOption;
	}
	public String getMaskingDesc() {
		return maskingDesc;
	}
	public void setMaskingDesc(String maskingDesc) {
		this.maskingDesc = maskingDesc;
	}
	public String getOrigMaskingType() {
		return origMaskingType;
	}
	public void setOrigMaskingType(String origMaskingType) {
		this.origMaskingType = origMaskingType;
	}
	public String getLastUpdateUser() {
		return lastUpdateUser;
	}
	public void setLastUpdateUser(String lastUpdateUser) {
		this.lastUpdateUser = lastUpdateUser;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
 
}
