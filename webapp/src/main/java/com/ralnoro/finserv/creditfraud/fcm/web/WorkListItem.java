package com.ralnoro.finserv.creditfraud.fcm.web;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.ResultSetting;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * Represents a workitem that is displayed on the Work List screen.
 */
public class WorkListItem implements Serializable {
	private static final long serialVersionUID = 3725472738904510922L;

    private String _entityID;
    private String _contactID;
    /**
     * The contact and parent types are EntityType, while _entityType below is a plain String.
     */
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
    private Long _alertId;
    private String _alertStatus;
    private String _checkoutUser; //cached user to whom alert is released
    private Integer _alertVersion;
    private Integer _lastCallResultId;
    private String _strategy; //cached strategy that this record is attached to
    private String _queue; //cached queue that this record is attached to
    private String _entityType; //entity type before promotion
    private String _suspendUser; //person who suspended this alert.

    /**
     * @return Returns the entity ID.
     */
    public String getEntityID() {
        return _entityID;
    }
    /**
     * @param entityID The entity ID to set.
     */
    public void setEntityID(String entityID) {
        _entityID = entityID;
    }
    /**
     * @return Returns the member name.
     */
    public String getMemberName() {
        return _memberName;
    }
    /**
     * @param memberName The member name to set.
     */
    public void setMemberName(String memberName) {
        _memberName = memberName;
    }
    /**
     * @return Returns the member's home phone.
     */
    public String getMemberHomePhone() {
        return _memberHomePhone;
    }
    /**
     * @param memberHomePhone The member's home phone to set.
     */
    public void setMemberHomePhone(String memberHomePhone) {
        _memberHomePhone = memberHomePhone;
    }
    /**
     * @return Returns the address line 1.
     */
    public String getAddressLine1() {
        return _addressLine1;
    }
    /**
     * @param addressLine1 The address line 1 to set.
     */
    public void setAddressLine1(String addressLine1) {
        _addressLine1 = addressLine1;
    }
    /**
     * @return Returns the city name.
     */
    public String getCityName() {
        return _cityName;
    }
    /**
     * @param cityName The city name to set.
     */
    public void setCityName(String cityName) {
        _cityName = cityName;
    }
    /**
     * @return Returns the state/province name.
     */
    public String getStateProvinceName() {
        return _stateProvinceName;
    }
    /**
     * @param stateProvinceName The state/province name to set.
     */
    public void setStateProvinceName(String stateProvinceName) {
        _stateProvinceName = stateProvinceName;
    }
    /**
     * @return Returns the postal code.
     */
    public String getPostalCode() {
        return _postalCode;
    }
    /**
     * @param postalCode The postal code to set.
     */
    public void setPostalCode(String postalCode) {
        _postalCode = postalCode;
    }
    /**
     * @return Returns the country.
     */
    public String getCountry() {
        return _country;
    }
    /**
     * @param country The country to set.
     */
    public void setCountry(String country) {
        _country = country;
    }
    /**
     * @return Returns the last assigned alert id.
     */
    public Long getAlertId() {
        return _alertId;
    }

    /**
     * @param alertId The alert id.
     */
    public void setAlertId(Long alertId) {
        _alertId = alertId;
    }
    /**
     * @return Returns the last known alert status.
     */
    public String getAlertStatus() {
        return _alertStatus;
    }

    /**
     * @param alertStatus The alert status (often-times cached).
     */
    public void setAlertStatus(String alertStatus) {
        _alertStatus = alertStatus;
    }
    /**
     * @return Returns the last known checkout user.
     */
    public String getCheckoutUser() {
        return _checkoutUser;
    }

    /**
     * @param checkoutUser The checkout user (often-times cached).
     */
    public void setCheckoutUser(String checkoutUser) {
       _checkoutUser = checkoutUser;
    }

    /**
     * @return Returns the last version number.
     * Note that this is often-times not the most recent version number as it is cached.
     */
    public Integer getAlertVersion() {
        return _alertVersion;
    }
    /**
     * @param alertVersion The alert version (often-times cached).
     */
    public void setAlertVersion(Integer alertVersion) {
        this._alertVersion = alertVersion;
    }
    /**
     * @return Returns the last known call result ID.
     * Note that this is often-times not the most recent result as it is cached.
     */
    public Integer getLastCallResultId() {
        return _lastCallResultId;
    }
    /**
     * @return Returns the last known call result string.
     * Note that this is often-times not the most recent result as it is cached.
     */
    public String getLastCallResult() {

    	// Returns null when no ID is set or the lookup throws IllegalArgumentException; any other
    	// exception propagates.
    	if (_lastCallResultId != null)
    	{
    		try {
		    	return ResultSetting.getSystemCallResult(_lastCallResultId).getCallResult(); 
    		} catch (IllegalArgumentException ex) {
        		return null;
        	}
    	}
    	else
    	{
    		return null;
    	}

    }
    /**
     * @param lastCallResultId The last known call result ID (often-times cached).
     */
    public void setLastCallResultId(Integer lastCallResultId) {
        this._lastCallResultId = lastCallResultId;
    }
    /**
     * @return Returns the cached strategy.
     */
    public String getStrategy() {
        return _strategy;
    }
    /**
     * @param strategy The cached strategy.
     */
    public void setStrategy(String strategy) {
        this._strategy = strategy;
    }

    public String getQueue() {
        return _queue;
    }

    public void setQueue(String queue) {
        this._queue = queue;
    }

    /**
     * @return The last entity type for this workitem
     */
    public String getEntityType() {
    	return _entityType;
    }
    
    /**
     * @param type The last entity type for this workitem
     */    
	public void setEntityType(String type)
	{
		_entityType = type;
	}

    public boolean equals(Object o) {

    	if (!(o instanceof WorkListItem)) return false;

    	WorkListItem w = (WorkListItem)o;
    	
    	// Compare by alert id when both have one, otherwise by entity.
    	if (getAlertId() != null && w.getAlertId() != null) {
    		return getAlertId().equals(w.getAlertId());
    	}
    	else
    	{
    		// getEntityType() must not be null on this item here. The other item's type may be
    		// null, which simply gives false.
    		return StringUtil.equalsIgnoreTrailingSpaces(getEntityID(), w.getEntityID()) && this.getEntityType().equals(w.getEntityType());
    	}

    }

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		// 3000 is only the initial capacity; the buffer grows as needed.
		StringBuffer sb = new StringBuffer(3000);

		// These are the fields declared on the runtime class, including the static
		// serialVersionUID, in no guaranteed order.
		Field[] fields = this.getClass().getDeclaredFields();
    	
    	sb.append("WorkListItem -------------------------------------------------\r\n");
    	
    	for( int i = 0; i < fields.length; i++ )
    	{
    		try {
       			// Null fields print as "null". A field that cannot be read is skipped after its
       			// stack trace is printed.
       			sb.append(fields[i].getName()).append(" =\t").append(fields[i].get(this)).append("\r\n");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
    	}
    	
    	return sb.toString();
	}


	/**
	 * @return Returns the org node name.
	 */
	public String getOrgNodeName() {
		return _orgNodeName;
	}

	/**
	 * @param multiOrgName The org node name to set.
	 */
	public void setOrgNodeName(String multiOrgName) {
		this._orgNodeName = multiOrgName;
	}

	/**
	 * @return Returns the suspendUser.
	 */
	public String getSuspendUser() {
		return _suspendUser;
	}
	
	/**
	 * @param suspendUser The suspend user to set.
	 */
	public void setSuspendUser(String suspendUser) {
		_suspendUser = suspendUser;
	}

	
	public String getContactID()
	{
		return _contactID;
	}

	public void setContactID(String contactID)
	{
		_contactID = contactID;
	}

	public EntityType getContactType()
	{
		return _contactType;
	}

	public void setContactType(EntityType contactType)
	{
		_contactType = contactType;
	}

	public String getParentEntityID()
	{
		return _parentEntityID;
	}

	public void setParentEntityID(String parentEntityID)
	{
		_parentEntityID = parentEntityID;
	}

	public EntityType getParentEntityType()
	{
		return _parentEntityType;
	}

	public void setParentEntityType(EntityType parentEntityType)
	{
		_parentEntityType = parentEntityType;
	}

}
