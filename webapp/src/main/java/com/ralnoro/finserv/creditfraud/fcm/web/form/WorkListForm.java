/*
 * Holds alert, member, address and contact values for a work list, bound from a Struts request.
 * Most fields are plain properties with matching getters and setters. The exception is the String
 * field type, which is exposed as the entityType property. reset clears the alert, member and
 * address fields but leaves contactID, contactType, parentEntityID, parentEntityType, orgNodeName,
 * suspendUser and mask as they were, so those values carry over when the same instance is reused.
 * toString dumps every declared field by reflection.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.form;

import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.lang.reflect.Field;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class WorkListForm extends ActionForm {
    
    private static final long serialVersionUID = -4855015250589999103L;

    private String entityID;
    
    private String contactID;
    
    /**
     * Typed as EntityType, unlike the field type below, which holds an entity type as a String.
     */
    private EntityType contactType;
    
    private String parentEntityID;
    
    private EntityType parentEntityType;
    
    private String orgNodeName;
    
    private String memberName;
    
    private String memberHomePhone;
    
    private String addressLine1;
    
    private String cityName;
    
    private String stateProvinceName;
    
    private String postalCode;
    
    private String country;
    
    private String alertId;
    
    private String alertStatus;
    
    private String checkoutUser;
    
    /**
     * Integer rather than int so reset can set it to null; lastCallResultId is declared the same
     * way for the same reason.
     */
    private Integer alertVersion; 
    
    private Integer lastCallResultId;

    private String strategy;
    
    private String queue;
    
    /**
     * Read and written only through getEntityType and setEntityType, so request parameters and
     * pages address it as entityType, not type.
     */
    private String type;
    
    private String suspendUser;
    
    /**
     * A primitive boolean, so it starts false and reset leaves it unchanged.
     */
    private boolean mask;
    
    public boolean isMask() {
        return mask;
    }

    public void setMask(boolean mask) {
        this.mask = mask;
    }

    public String getEntityID() {
        return entityID;
    }

    public void setEntityID(String entityID) {
        this.entityID = entityID;
    }
    
    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }
    
    public String getMemberHomePhone() {
        return memberHomePhone;
    }

    public void setMemberHomePhone(String memberHomePhone) {
        this.memberHomePhone = memberHomePhone;
    }
    
    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }
    
    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }
    
    public String getStateProvinceName() {
        return stateProvinceName;
    }

    public void setStateProvinceName(String stateProvinceName) {
        this.stateProvinceName = stateProvinceName;
    }
    
    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }
    
    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
    
    public String getAlertId() {
        return alertId;
    }

    public void setAlertId(String alertId) {
        this.alertId = alertId;
    }
    
    public String getAlertStatus() {
        return alertStatus;
    }

    public void setAlertStatus(String alertStatus) {
        this.alertStatus = alertStatus;
    }
    
    public String getCheckoutUser() {
        return checkoutUser;
    }

    public void setCheckoutUser(String checkoutUser) {
        this.checkoutUser = checkoutUser;
    }
    
    public Integer getAlertVersion() {
        return alertVersion;
    }

    public void setAlertVersion(Integer alertVersion) {
        this.alertVersion = alertVersion;
    }
    
    public Integer getLastCallResultId() {
        return lastCallResultId;
    }

    public void setLastCallResultId(Integer lastCallResultId) {
        this.lastCallResultId = lastCallResultId;
    }
    
    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }
    
    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    /**
     * Returns the raw string kept in type; it is not converted to the EntityType used by
     * contactType and parentEntityType.
     */
    public String getEntityType() {
        return type;
    }

    public void setEntityType(String type) {
        this.type = type;
    }

    /**
     * Skips the ActionForm superclass reset and runs only the clearing below.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        reset();
    }
    
    /**
     * Clears sixteen fields; the contact, parent entity, org node, suspend user and mask values
     * survive a reset.
     */
    public void reset() {
        this.entityID = null;
        this.memberName = null;
        this.memberHomePhone = null;
        this.addressLine1 = null;
        this.cityName = null;
        this.stateProvinceName = null;
        this.postalCode = null;
        this.country = null;
        this.alertId = null;
        this.alertStatus = null;
        this.checkoutUser = null;
        this.alertVersion = null;
        this.lastCallResultId = null;
        this.strategy = null;
        this.queue = null;
        this.type = null;
    }
    
    /**
     * Each declared field, including the static serialVersionUID, becomes a "name = value" line
     * after a dashed header; a field whose read fails keeps its name and tab but gets no value or
     * line break.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(3000);
        Class cls = this.getClass();
        Field[] fields = cls.getDeclaredFields();          
        sb.append("FORM-------------------------------------------------\r\n");
        for (int i = 0; i < fields.length; i++) {
            try {
                 sb.append(fields[i].getName()).append(" =\t").append(fields[i].get(this)).append("\r\n");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }     
        return sb.toString();
    }

    public String getOrgNodeName() {
        return orgNodeName;
    }

    /**
     * The parameter name differs, but the value is stored in orgNodeName unchanged and read back
     * by getOrgNodeName.
     */
    public void setOrgNodeName(String multiOrgName) {
        this.orgNodeName = multiOrgName;
    }

    public String getSuspendUser() {
        return suspendUser;
    }

    public void setSuspendUser(String suspendUser) {
        this.suspendUser = suspendUser;
    }

	public String getContactID() 
	{
		return contactID;
	}

	public void setContactID(String contactID) {
		this.contactID = contactID;
	}

	public EntityType getContactType() {
		return contactType;
	}

	/**
	 * Takes an EntityType directly, so any conversion from request text must happen before this
	 * setter is called.
	 */
	public void setContactType(EntityType contactType) {
		this.contactType = contactType;
	}

	public String getParentEntityID() {
		return parentEntityID;
	}

	public void setParentEntityID(String parentEntityID) {
		this.parentEntityID = parentEntityID;
	}

	public EntityType getParentEntityType() {
		return parentEntityType;
	}

	/**
	 * Stored as given; like contactType, it is not cleared by reset.
	 */
	public void setParentEntityType(EntityType parentEntityType) {
		this.parentEntityType = parentEntityType;
	}

}
