/*
 * Carries the identity of one entity together with a snapshot of its alert (ID, status, version,
 * strategy, queue, checkout and suspend users, timestamps) and of its multi-org and tenant nodes.
 * Most string setters trim their input and keep null as null. Two instances are equal when the
 * trimmed entity ID and the entity type match, and hashCode uses the same two values, so no other
 * field affects set or map membership. getItemOwner reports the org node ID for OwnedItem checks,
 * and toString lists declared fields by reflection.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.security.authorization.OwnedItem;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * The purpose of this class is to provide a simple object 
 * for clients to send to server.
 * 
 * It contains no business logic and only contains
 * info about the entity (and the entity alerts).
 *
 */
public class EntityIdentity implements OwnedItem {

	private String _entityId;
	private EntityType _entityType ;

	private String _contactID;
	private EntityType _contactType;
	private String _parentEntityID;
	private EntityType _parentEntityType;

	private Long _alertId;
	private String _alertStatus;
	private String _checkoutUser;
	private Integer _alertVersion;
	private Integer _lastCallResultId;
	private String _alertStrategy;
	private String _alertQueue;
	private Integer _orgNodeId;
	private String _orgNodeName;
	private String _orgNodeLabel;
	private String _suspendUser;
    private Integer _tenantOrgNodeId;
    private String _tenantOrgNodeName;
    private String _tenantOrgNodeLabel;
    private String _tenantType;
    
    /**
     * Primitive, so it reads 0.0 until set, while the boxed and object fields read null.
     */
    private double _transactionAmt;
    private Date _nextServiceTimestamp;
    private Date _expirationTimestamp;
    private Date _lastDispositionTimestamp;
    private String _lastDispositionUser;
    private Integer _suspendUserCheckouts;
        
	public String getEntityID() {
		return this._entityId;
	}

	public void setEntityID(String entityId) {
		this._entityId = entityId == null ? null : entityId.trim();
	}

	public EntityType getEntityType() {
		return _entityType;
	}

	public void setEntityType(EntityType entityType) {
		this._entityType = entityType;
	}

	public Long getAlertId() {
		return _alertId;
	}

	public void setAlertId(Long alertId) {
		this._alertId = alertId;
	}

	public String getAlertStatus() {
		return _alertStatus;
	}

	public void setAlertStatus(String alertStatus) {
		this._alertStatus = alertStatus == null ? null : alertStatus.trim();
	}

	public String getCheckoutUser() {
		return _checkoutUser;
	}

	public void setCheckoutUser(String checkoutUser) {
		this._checkoutUser = checkoutUser == null ? null : checkoutUser.trim();
	}

	public Integer getAlertVersion() {
		return _alertVersion;
	}

	public void setAlertVersion(Integer alertVersion) {
		this._alertVersion = alertVersion;
	}
	
	public Integer getLastCallResultId() {
		return this._lastCallResultId;
	}

	public String getLastCallResult() {
		// A null ID gives null without any lookup.
		if (_lastCallResultId != null) {
			try {
				// An ID that ResultSetting rejects with IllegalArgumentException also yields null,
				// so callers cannot tell an unknown ID from an unset one.
				return ResultSetting.getSystemCallResult(this._lastCallResultId).getCallResult();
			} catch (IllegalArgumentException iae) {
				return null;
			}
		}
		return null;
	}

	public void setLastCallResultId(Integer lastCallResultId) {
		this._lastCallResultId = lastCallResultId;
	}

	public String getAlertStrategy() {
		return _alertStrategy;
	}

	public void setAlertStrategy(String alertStrategy) {
		this._alertStrategy = alertStrategy == null ? null : alertStrategy.trim();
	}
	
	public String getAlertQueue() {
		return _alertQueue;
	}
	
	public void setAlertQueue(String alertQueue) {
		this._alertQueue = alertQueue == null ? null : alertQueue.trim();
	}
	
	public Integer getOrgNodeId() {
		return this._orgNodeId;
	}

	/**
	 * The same value is what getItemOwner returns as the owner.
	 */
	public void setOrgNodeId(Integer multiOrgID) {
		this._orgNodeId = multiOrgID;
	}

	/**
	 * Returns the multi-org node ID that owns this item.
	 * 
	 * {@inheritDoc}
	 */
	public Object getItemOwner() {
		// Null until setOrgNodeId runs, so authorization code then sees no owner.
		return _orgNodeId;
	}
	
	public String getOrgNodeName() {
		return this._orgNodeName;
	}
	
	public void setOrgNodeName(String name) {
		this._orgNodeName = name == null ? null : name.trim();
	}
	
	public String getOrgNodeLabel() {
		return _orgNodeLabel;
	}
	
	public void setOrgNodeLabel(String label) {
		this._orgNodeLabel = label == null ? null : label.trim();
	}
	
	public Integer getTenantOrgNodeId() {
		return this._tenantOrgNodeId;
	}

	public void setTenantOrgNodeId(Integer multiOrgID) {
		this._tenantOrgNodeId = multiOrgID;
	}
	
	public String getTenantOrgNodeName() {
		return this._tenantOrgNodeName;
	}
	
	public void setTenantOrgNodeName(String name) {
		this._tenantOrgNodeName = name == null ? null : name.trim();
	}
	
	public String getTenantOrgNodeLabel() {
		return _tenantOrgNodeLabel;
	}
	
	public void setTenantOrgNodeLabel(String label) {
		this._tenantOrgNodeLabel = label == null ? null : label.trim();
	}
	
	public String getTenantType() {
		return _tenantType;
	}
	
	public void setTenantType(String tenantType) {
		this._tenantType = tenantType == null ? null : tenantType.trim();
	}
	
	public String toString() {
		// 3000 is only the starting capacity; the buffer grows as needed.
		StringBuffer sb = new StringBuffer(3000);
		// Uses the runtime class, so for a subclass only that subclass's own declared fields are
		// listed, not the ones declared here.
		Field fields[] = getClass().getDeclaredFields();
		sb.append("EntityIdentity -------------------------------------------------\r\n");
		
		int nFieldNotAccessible = 0;
		
		for( int i = 0; i < fields.length; i++ ) {
		    try {
				// Each read goes through Java's reflective access check; a field that fails gets a
				// placeholder line and is counted.
				sb.append(fields[i].getName()).append(" =\t").append(fields[i].get(this)).append("\r\n");
			} catch (IllegalArgumentException e) {
				// A field that throws IllegalArgumentException gets a stack trace and no line in
				// the output.
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				sb.append("<field not accessible>\r\n");
				nFieldNotAccessible++;
			}
		}
		
		// If every field failed, or the class declares none (0 equals 0), the whole dump is
		// replaced by a single notice.
		if (nFieldNotAccessible == fields.length) {
			sb.replace(0, sb.length(), "Appears to be a proxy object.. no accessible fields");
		}
		return sb.toString();
	}
	
	public String getSuspendUser() {
		return this._suspendUser;
	}

	public void setSuspendUser(String suspendUser) {
		this._suspendUser = suspendUser == null ? null : suspendUser.trim();
	} 
    
	/**
	 * Entity objects are logically identified based on their
	 * type and their entity ID.  Both of these values must be 
	 * the same before equals returns true.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		
		if(obj instanceof EntityIdentity) {
			
			EntityIdentity entityIdentity = (EntityIdentity)obj;
			
			// Both IDs are trimmed before comparing, and the type must also match, so "123" with
			// one type never equals "123" with another type.
			if(_entityId.trim().equals(entityIdentity.getEntityID().trim()) &&
					_entityType.equals(entityIdentity.getEntityType())) {
				
				return true;
			}
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Uses the same trimmed ID and type as equals so that equal objects share a hash; a null
		// part counts as 0, e.g. ID "A1" with a null type gives 31 * "A1".hashCode().
		int result = _entityId == null ? 0 : _entityId.trim().hashCode();
		return 31 * result + (_entityType == null ? 0 : _entityType.hashCode());
	}
	
	public String getContactID() {
		return _contactID;
	}

	public void setContactID(String contactID) {
		this._contactID = contactID == null ? null : contactID.trim();
	}

	public EntityType getContactType() {
		return _contactType;
	}

	public void setContactType(EntityType contactType) {
		this._contactType = contactType;
	}

	public String getParentEntityID() {
		return _parentEntityID;
	}

	public void setParentEntityID(String parentEntityID) {
		this._parentEntityID = parentEntityID == null ? null : parentEntityID.trim();
	}

	public EntityType getParentEntityType() {
		return _parentEntityType;
	}
	
	public void setParentEntityType(EntityType parentEntityType) {
		this._parentEntityType = parentEntityType;
	}

	/**
	 * @return the _transactionAmt
	 */
	public double getTransactionAmt() {
		return _transactionAmt;
	}

	/**
	 * @param _transactionAmt the _transactionAmt to set
	 */
	public void setTransactionAmt(double _transactionAmt) {
		this._transactionAmt = _transactionAmt;
	}

	/**
	 * @return the _nextServiceTimestamp
	 */
	public Date getNextServiceTimestamp() {
		return _nextServiceTimestamp;
	}

	/**
	 * @param _nextServiceTimestamp the _nextServiceTimestamp to set
	 */
	public void setNextServiceTimestamp(Date _nextServiceTimestamp) {
		this._nextServiceTimestamp = _nextServiceTimestamp;
	}

	/**
	 * @return the _expirationTimestamp
	 */
	public Date getExpirationTimestamp() {
		return _expirationTimestamp;
	}

	/**
	 * @param _expirationTimestamp the _expirationTimestamp to set
	 */
	public void setExpirationTimestamp(Date _expirationTimestamp) {
		this._expirationTimestamp = _expirationTimestamp;
	}

	/**
	 * @return the _lastDispositionTimestamp
	 */
	public Date getLastDispositionTimestamp() {
		return _lastDispositionTimestamp;
	}

	/**
	 * @param _lastDispositionTimestamp the _lastDispositionTimestamp to set
	 */
	public void setLastDispositionTimestamp(Date _lastDispositionTimestamp) {
		this._lastDispositionTimestamp = _lastDispositionTimestamp;
	}
	
	/**
	 * @return the _lastDispositionUser
	 */
	public String getLastDispositionUser() {
		return _lastDispositionUser;
	}

	/**
	 * @param _lastDispositionUser the _lastDispositionUser to set
	 */
	public void setLastDispositionUser(String _lastDispositionUser) {
		// Unlike the other string setters, this value is stored without trimming.
		this._lastDispositionUser = _lastDispositionUser;
	}
	
	/**
	 * @return the _suspendUserCheckouts
	 */
	public Integer getSuspendUserCheckouts() {
		return _suspendUserCheckouts;
	}

	/**
	 * @param suspendUserCheckouts the _suspendUserCheckouts to set
	 */
	public void setSuspendUserCheckouts(Integer suspendUserCheckouts) {
		this._suspendUserCheckouts = suspendUserCheckouts;
	}

}
