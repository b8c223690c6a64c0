package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.security.authorization.OwnedItem;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.lang.reflect.Field;

/**
 * Model of a simple Entity identity. Used primarily in the entity linking use
 * case.
 *
 */
public class EntityIdentity implements OwnedItem {

    /**
     * Only the entity id and entity type take part in equals; every other field is ignored for
     * equality.
     */
    private String _entityId;
    private EntityType _entityType;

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
    private String  _orgNodeName;
    private String  _orgNodeLabel;
    
    private String _suspendUser;
    
    private Integer _tenantOrgNodeId;
    private String  _tenantOrgNodeName;
    private String  _tenantOrgNodeLabel;
    private String _tenantType;

    
    /**
     * Gets the entity id.
     *
     * @return the entity id
     */
    public String getEntityID() {
        return _entityId;
    }

    /**
     * Sets the entity id.
     *
     * @param entityId the new entity id
     */
    public void setEntityID(String entityId) {
        this._entityId = entityId;
    }

    /**
     * Gets the entity type.
     *
     * @return the entity type
     */
    public EntityType getEntityType() {
        return _entityType;
    }

    /**
     * Sets the entity type.
     *
     * @param entityType the new entity type
     */
    public void setEntityType(EntityType entityType) {
        this._entityType = entityType;
    }

    /**
     * Gets the alert id.
     *
     * @return the alert id
     */
    public Long getAlertId() {
        return _alertId;
    }

    /**
     * Sets the alert id.
     *
     * @param alertId the new alert id
     */
    public void setAlertId(Long alertId) {
        this._alertId = alertId;
    }

    /**
     * Gets the alert status.
     *
     * @return the alert status
     */
    public String getAlertStatus() {
        return _alertStatus;
    }

    /**
     * Sets the alert status.
     *
     * @param alertStatus the new alert status
     */
    public void setAlertStatus(String alertStatus) {
        this._alertStatus = alertStatus;
    }

    /**
     * Gets the checkout user.
     *
     * @return the checkout user
     */
    public String getCheckoutUser() {
        return _checkoutUser;
    }

    /**
     * Sets the checkout user.
     *
     * @param checkoutUser the new checkout user
     */
    public void setCheckoutUser(String checkoutUser) {
        this._checkoutUser = checkoutUser;
    }

    /**
     * Gets the alert version.
     *
     * @return the alert version
     */
    public Integer getAlertVersion() {
        return _alertVersion;
    }

    /**
     * Sets the alert version.
     *
     * @param alertVersion the new alert version
     */
    public void setAlertVersion(Integer alertVersion) {
        this._alertVersion = alertVersion;
    }

    /**
     * Gets the last call result id.
     *
     * @return the last call result id
     */
    public Integer getLastCallResultId() {
        return _lastCallResultId;
    }
    
    public String getLastCallResult() {
        // A missing id yields null without a lookup.
        if ( _lastCallResultId == null ){
            return null;
        }
        // An id that getSystemCallResult rejects with IllegalArgumentException also yields null
        // instead of propagating the exception.
        try { 
            return ResultSetting.getSystemCallResult( _lastCallResultId ).getCallResult();
        }
        catch ( IllegalArgumentException e ){
            return null;
        }
    }

    /**
     * Sets the last call result id.
     *
     * @param lastCallResultId the new last call result id
     */
    public void setLastCallResultId(Integer lastCallResultId) {
        this._lastCallResultId = lastCallResultId;
    }

    /**
     * Gets the alert strategy.
     *
     * @return the alert strategy
     */
    public String getAlertStrategy() {
        return _alertStrategy;
    }

    /**
     * Sets the alert strategy.
     *
     * @param alertStrategy the new alert strategy
     */
    public void setAlertStrategy(String alertStrategy) {
        this._alertStrategy = alertStrategy;
    }

    /**
     * Gets the alert queue.
     *
     * @return the alert queue
     */
    public String getAlertQueue() {
        return _alertQueue;
    }

    /**
     * Sets the alert queue.
     *
     * @param alertQueue the new alert queue
     */
    public void setAlertQueue(String alertQueue) {
        this._alertQueue = alertQueue;
    }

    /**
     * Gets the owner id.
     *
     * @return the owner id
     */
    public Integer getOrgNodeId() {
        return _orgNodeId;
    }

    /**
     * Sets the owner id.
     *
     * @param multiOrgID the new owner id
     */
    public void setOrgNodeId(Integer multiOrgID) {
        this._orgNodeId = multiOrgID;
    }

    /**
     * Gets the item owner.
     *
     * @return the item owner
     */
    @Override
    public Object getItemOwner() {
        // The owner reported through OwnedItem is the org node id; the tenant org node id plays no
        // part.
        return _orgNodeId;
    }

    /**
     * Gets the owner name.
     *
     * @return the owner name
     */
    public String getOrgNodeName() {
        return _orgNodeName;
    }

    /**
     * Sets the owner name.
     *
     * @param name the new owner name
     */
    public void setOrgNodeName(String name) {
        _orgNodeName = name;
    }

    /**
     * Gets the label.
     *
     * @return the label
     */
    public String getOrgNodeLabel() {
        return _orgNodeLabel;
    }

    /**
     * Sets the label.
     *
     * @param label the new label
     */
    public void setOrgNodeLabel(String label) {
        _orgNodeLabel = label;
    }
    
    /**
     * Gets the tenant org node id.
     *
     * @return the tenant org node id
     */
    public Integer getTenantOrgNodeId() {
        return _tenantOrgNodeId;
    }

    /**
     * Sets the tenant org node id.
     *
     * @param multiOrgID the new tenant org node id
     */
    public void setTenantOrgNodeId(Integer multiOrgID) {
        this._tenantOrgNodeId = multiOrgID;
    }

    /**
     * Gets the tenant org node name.
     *
     * @return the tenant org node name
     */
    public String getTenantOrgNodeName() {
        return _tenantOrgNodeName;
    }

    /**
     * Sets the tenant org node name.
     *
     * @param name the new tenant org node name
     */
    public void setTenantOrgNodeName(String name) {
        _tenantOrgNodeName = name;
    }

    /**
     * Gets the tenant org node label.
     *
     * @return the tenant org node label
     */
    public String getTenantOrgNodeLabel() {
        return _tenantOrgNodeLabel;
    }

    /**
     * Sets the tenant org node label.
     *
     * @param label the new tenant org node label
     */
    public void setTenantOrgNodeLabel(String label) {
        _tenantOrgNodeLabel = label;
    }
    
    
    /**
     * Gets the tenant type.
     *
     * @return the tenant type
     */
    public String getTenantType() {
        return _tenantType;
    }

    /**
     * Sets the tenant type.
     *
     * @param tenantType the new tenant type
     */
    public void setTenantType(String tenantType) {
        this._tenantType = tenantType;
    }
    
    /**
     * To string.
     *
     * @return the string
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(3000);
        // Fields declared on this class are readable here. For a subclass instance, only the
        // subclass's own fields are listed.
        Field f[] = this.getClass().getDeclaredFields();
        sb.append("EntityIdentity -------------------------------------------------\r\n");
        int nFieldNotAccessible = 0;
        for (int i = 0; i < f.length; i++) {
            try {
                sb.append(f[i].getName()).append(" =\t").append(f[i].get(this)).append("\r\n");
            } catch (IllegalArgumentException e) {
                // A field that throws here gets no output line and is not counted as inaccessible.
                e.printStackTrace();
            } catch (IllegalAccessException iae) {
                sb.append("<field not accessible>\r\n");
                nFieldNotAccessible++;
            }
        }
        // Also true for a class with no declared fields, since 0 equals 0.
        if (nFieldNotAccessible == f.length) {
            sb.replace(0, sb.length(), "Appears to be a proxy object.. no accessible fields");
        }
        return sb.toString();
    }
    
    
    
    /**
     * Gets the suspend user.
     *
     * @return the suspend user
     */
    public String getSuspendUser() {
        return _suspendUser;
    }

    /**
     * Sets the suspend user.
     *
     * @param suspendUser the new suspend user
     */
    public void setSuspendUser(String suspendUser) {
        _suspendUser = suspendUser;
    }

    /**
     * Base equality on its identity: the trimmed entity id and the entity type.
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof EntityIdentity) {
            final EntityIdentity entityIdentity = (EntityIdentity) obj;
            // Ids are compared after trimming, so "123 " and "123" with the same type are equal.
            // This entity id and type and the other identity's id must be non-null. Alert, owner
            // and tenant fields are ignored, so identities differing only there compare equal.
            if (_entityId.trim().equals(entityIdentity.getEntityID().trim())
                    && _entityType.equals(entityIdentity.getEntityType())
                    ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hash on the same identity as equals: the trimmed entity id and the entity type.
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int result = _entityId == null ? 0 : _entityId.trim().hashCode();
        return 31 * result + (_entityType == null ? 0 : _entityType.hashCode());
    }

    public String getContactID() {
        return _contactID;
    }

    public void setContactID(String contactID) {
        _contactID = contactID;
    }

    public EntityType getContactType() {
        return _contactType;
    }
    public void setContactType(EntityType contactType) {
        _contactType = contactType;
    }

    public String getParentEntityID() {
        return _parentEntityID;
    }

    public void setParentEntityID(String parentEntityID) {
        _parentEntityID = parentEntityID;
    }

    public EntityType getParentEntityType() {
        return _parentEntityType;
    }

    public void setParentEntityType(EntityType parentEntityType) {
        _parentEntityType = parentEntityType;
    }

}
