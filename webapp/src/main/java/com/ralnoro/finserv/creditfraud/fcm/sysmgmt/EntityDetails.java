/*
 * Holds one entity detail metadata record: a group and property with orig copies of both, a type,
 * a secured value kept as a string, fulfillment and call script variables, a masking type, an
 * update user and a version. The orig fields change only through their own setters, so callers
 * keep current and orig values in step. Like DataMasking, it adds lastUpdateUser and version
 * beside the inherited lastUpdatedUser and lstUpdtNbr; the two pairs are independent fields.
 */
package com.ralnoro.finserv.creditfraud.fcm.sysmgmt;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
 * com/ralnoro/finserv/creditfraud/fcm/sysmgmt/EntityDetails bean
 *
 */
public class EntityDetails extends IncrementalLoader 
{
	private static final long serialVersionUID = -6581348150873895204L;
	private static final Logger log = LogManager.getLogger(EntityDetails.class);

	private String origGroup = "";
    private String origProperty="";
    private String group = "";
    private String property = "";

    /**
     * type and secured are free strings; the class applies no format or allowed set to either.
     */
    private String type = "";
    private String secured ="";

    private String fulfillmentVar="";
    private String callScriptVar = "";

    /**
     * maskingType is a plain string; the class holds no reference to a DataMasking object.
     */
    private String maskingType ="";
    private String lastUpdateUser="";
    /**
     * Starts at -1 while the inherited lstUpdtNbr starts at 0, so the two counters differ on a
     * fresh instance.
     */
    private int version=-1;

    /**
     * Table name constant, shared by every instance; nothing in this class reads it.
     */
    public static String ENTITY_DETAILS_TABLE_NAME = "FCM_ENTITY_DETAIL_METADATA";

	  public String getGroup() {
	        return group;
	    }

	    public void setGroup(String group) {
	        this.group = group;
	    }

	    public String getProperty() {
	        return property;
	    }

	    public void setProperty(String property) {
	        this.property = property;
	    }

	    public String getType() {
	        return type;
	    }

	    public void setType(String type) {
	        this.type = type;
	    }

	    public String getSecured() {
	        return secured;
	    }

	    public void setSecured(String secured) {
	        this.secured = secured;
	    }

	    public String getFulfillmentVar() {
	        return fulfillmentVar;
	    }

	    public void setFulfillmentVar(String fufillmentVar) {
	        this.fulfillmentVar = fufillmentVar;
	    }

	    public String getCallScriptVar() {
	        return callScriptVar;
	    }

	    public void setCallScriptVar(String callScriptVar) {
	        this.callScriptVar = callScriptVar;
	    }
	    public String getOrigGroup() {
	        return origGroup;
	    }

	    public void setOrigGroup(String origGroup) {
	        this.origGroup = origGroup;
	    }

	    public String getOrigProperty() {
	        return origProperty;
	    }

	    public void setOrigProperty(String origProperty) {
	        this.origProperty = origProperty;
	    }
		public String getMaskingType() {
			return maskingType;
		}
		public void setMaskingType(String maskingType) {
			this.maskingType = maskingType;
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
