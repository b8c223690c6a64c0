/*
 * Serializable bean for one work-list row, carrying identifiers, member contact and address data,
 * and alert state such as id, status, checkout user, version, strategy, queue and suspend user.
 * The accessors only read and write fields. Equality prefers the alert id and otherwise falls back
 * to the entity id and entity type string. toString dumps every declared field by reflection, so
 * new fields appear in it without edits.
 */
package com.ralnoro.finserv.creditfraud.fcm.web;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.domain.EntityType;

import java.io.Serializable;
import java.lang.reflect.Field;

public class WorkListItem implements Serializable {
	
	/**
	 * Fixed serial version, so serialized instances stay readable across recompiles as long as the
	 * field layout stays compatible.
	 */
	private static final long serialVersionUID = 3725472738904510922L;
	
	private String _entityID;
	private String _contactID;
	private EntityType _contactType;
	private String _parentEntityID;
	private EntityType _parentEntityType;
	private String _orgNodeName;	
	private String _memberName;
	private String _memberHomePhone;
	private String _addressLine1;
	private String _cityName;
	private String _stateProvinceName;
	private String _postalCode;
	private String _country;
	/**
	 * When both items being compared have a non-null alert id, this field alone decides equals.
	 */
	private Long _alertId;
	private String _alertStatus;
	private String _checkoutUser;
	private Integer _alertVersion;
	private Integer _lastCallResultId;
	private String _strategy;
	private String _queue;
	/**
	 * Held as a plain String, unlike the EntityType contact and parent fields; equals compares it
	 * with String.equals.
	 */
	private String _entityType;
	private String _suspendUser;
	
	public WorkListItem() {
	}
	
	public String getEntityID() {
		return _entityID;
	}
	public void setEntityID(String entityID) {
		_entityID = entityID;
	}
	public String getMemberName() {
		return _memberName;
	}
	public void setMemberName(String memberName) {
		_memberName = memberName;
	}
	public String getMemberHomePhone() {
		return _memberHomePhone;
	}
	public void setMemberHomePhone(String memberHomePhone) {
		_memberHomePhone = memberHomePhone;
	}
	public String getAddressLine1() {
		return _addressLine1;
	}
	public void setAddressLine1(String addressLine1) {
		_addressLine1 = addressLine1;
	}
	public String getCityName() {
		return _cityName;
	}

	public void setCityName(String cityName) {
		_cityName = cityName;
	}

	public String getStateProvinceName() {
		return _stateProvinceName;
	}

	public void setStateProvinceName(String stateProvinceName) {
		_stateProvinceName = stateProvinceName;
	}

	public String getPostalCode() {
		return _postalCode;
	}

	public void setPostalCode(String postalCode) {
		_postalCode = postalCode;
	}

	public String getCountry() {
		return _country;
	}

	public void setCountry(String country) {
		_country = country;
	}

	public Long getAlertId() {
		return _alertId;
	}
	public void setAlertId(Long alertId) {
		_alertId = alertId;
	}
	public String getAlertStatus() {
		return _alertStatus;
	}
	public void setAlertStatus(String alertStatus) {
		_alertStatus = alertStatus;
	}
	public String getCheckoutUser() {
		return _checkoutUser;
	}
	public void setCheckoutUser(String checkoutUser) {
		_checkoutUser = checkoutUser;
	}
	public Integer getAlertVersion() {
		return _alertVersion;
	}
	public void setAlertVersion(Integer alertVersion) {
		_alertVersion = alertVersion;
	}
	public Integer getLastCallResultId() {
		return _lastCallResultId;
	}
	public void setLastCallResultId(Integer lastCallResultId) {
		_lastCallResultId = lastCallResultId;
	}
	public String getStrategy() {
		return _strategy;
	}
	public void setStrategy(String strategy) {
		_strategy = strategy;
	}
	public String getQueue() {
		return _queue;
	}
	public void setQueue(String queue) {
		_queue = queue;
	}

	public String getEntityType() {
		return _entityType;
	}

	public void setEntityType(String type) {
		_entityType = type;
	}
	
	/**
	 * If both alert ids are non-null, the result is just whether they are equal, whatever the
	 * entities: alert 5 on entity E1 equals alert 5 on entity E2. If either id is null, entity ids
	 * are compared through StringUtil.equalsIgnoreTrailingSpaces and entity types with equals. On
	 * that path this item's entity type must be non-null, or getEntityType().equals throws
	 * NullPointerException.
	 */
	public boolean equals(Object o) {
		if(!(o instanceof WorkListItem)) {
			return false;
		}
		WorkListItem w = (WorkListItem) o;
		if(getAlertId() != null && w.getAlertId() != null) {
			return getAlertId().equals(w.getAlertId());
		} else {
			return StringUtil.equalsIgnoreTrailingSpaces(this.getEntityID(), w.getEntityID())
			&& this.getEntityType().equals(w.getEntityType());
		}
	}

	public String toString() {
		// 3000 is only the starting capacity; the buffer grows if the dump is longer.
		StringBuffer sb = new StringBuffer(3000);
		// getDeclaredFields includes the static serialVersionUID and returns fields in an order
		// the platform does not specify, so the dump's line order is not guaranteed.
		Field[] fields = getClass().getDeclaredFields();
		sb.append("WorkListItem -------------------------------------------------\r\n");
		for(int i = 0;i < fields.length;i++) {
			try {
				// Each field prints as name, tab, value, CRLF. A field whose read fails has its
				// stack trace printed and is left out, and the loop carries on with the rest.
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
		return _orgNodeName;
	}

	public void setOrgNodeName(String multiOrgName) {
		_orgNodeName = multiOrgName;
	}

	public String getSuspendUser() {
		return _suspendUser;
	}

	public void setSuspendUser(String suspendUser) {
		_suspendUser = suspendUser;
	}
    
    public String getContactID(){
    	return _contactID;
    }
    
    public void setContactID(String contactID){
    	_contactID = contactID;
    }
    
    public EntityType getContactType(){
    	return _contactType;
    }
    
    public void setContactType(EntityType contactType){
    	_contactType = contactType;
    }
	public String getParentEntityID() {
		return _parentEntityID;
	}

	public void setParentEntityID(String parentEntityID) {
		this._parentEntityID = parentEntityID;
	}

	public EntityType getParentEntityType() {
		return _parentEntityType;
	}

	public void setParentEntityType(EntityType parentEntityType) {
		this._parentEntityType = parentEntityType;
	}
	
}
