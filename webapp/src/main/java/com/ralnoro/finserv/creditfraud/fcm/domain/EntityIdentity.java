/*
 * Carries the identity of one entity together with a snapshot of its alert: queue, status,
 * checkout and suspend users, org and tenant nodes, and service timestamps. Equality and hashing
 * rest only on the trimmed entity id and the entity type, so two identities for the same entity
 * compare equal whatever their alert data. Most string setters trim their input, which keeps
 * stored ids and statuses free of surrounding spaces. isPendingForService combines the status, the
 * checkout user, the suspend user and the next service time to decide whether the alert is due for
 * service for a given user.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.security.authorization.OwnedItem;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.taglib.Functions;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Date;

public class EntityIdentity implements OwnedItem, Serializable {

    /**
     * Fixes the version of the serialized form; changing it makes copies serialized earlier
     * unreadable.
     */
    private static final long serialVersionUID = 8270346824537721463L;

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

    private String _orgNodeName;

    private String _orgNodeLabel;

    private String _suspendUser;
    
    private Integer _tenantOrgNodeId;

    private String _tenantOrgNodeName;

    private String _tenantOrgNodeLabel;
    
    private String _tenantType;
    
    /**
     * A primitive, so it reads 0.0 when never set, while the other numeric fields stay null.
     */
    private double _transactionAmt;
    
    private Date _nextServiceTimestamp;
    
    private Date _expirationTimestamp;
    
    private Date _lastDispositionTimestamp;
    
    private String _lastDispositionUser;
    
    private Integer _suspendUserCheckouts;

    public String getEntityID() {
        return _entityId;
    }

    public void setEntityID(String entityId) {
        this._entityId = (entityId == null) ? null : entityId.trim();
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

    /**
     * Trimming here lets a stored " ACTIVE " still match the exact status checks in
     * isPendingForService.
     */
    public void setAlertStatus(String alertStatus) {
        this._alertStatus = (alertStatus == null) ? null : alertStatus.trim();
    }

    public String getCheckoutUser() {
        return _checkoutUser;
    }

    public void setCheckoutUser(String checkoutUser) {
        this._checkoutUser = (checkoutUser == null) ? null : checkoutUser.trim();
    }

    public Integer getAlertVersion() {
        return _alertVersion;
    }

    public void setAlertVersion(Integer alertVersion) {
        this._alertVersion = alertVersion;
    }

    public Integer getLastCallResultId() {
        return _lastCallResultId;
    }

    /**
     * Turns the stored id into a call result through ResultSetting. With no id the result is null,
     * and an id the lookup rejects with IllegalArgumentException also gives null instead of an
     * exception.
     */
    public String getLastCallResult() {
        String lastCallResult = null;
        if (_lastCallResultId != null) {
            try {
                ResultSetting rs = ResultSetting.getSystemCallResult(_lastCallResultId);
                lastCallResult = rs.getCallResult();
            } catch (IllegalArgumentException e) {
                lastCallResult = null;
            }
        }
        return lastCallResult;
    }

    public void setLastCallResultId(Integer lastCallResultId) {
        this._lastCallResultId = lastCallResultId;
    }

    public String getAlertStrategy() {
        return _alertStrategy;
    }

    public void setAlertStrategy(String alertStrategy) {
        this._alertStrategy = (alertStrategy == null) ? null : alertStrategy.trim();
    }

    public String getAlertQueue() {
        return _alertQueue;
    }

    public void setAlertQueue(String alertQueue) {
        this._alertQueue = (alertQueue == null) ? null : alertQueue.trim();
    }

    public Integer getOrgNodeId() {
        return _orgNodeId;
    }

    public void setOrgNodeId(Integer multiOrgID) {
        this._orgNodeId = multiOrgID;
    }
    
    /**
     * Reports the org node id as the owner required by OwnedItem, so ownership follows whatever
     * setOrgNodeId last stored.
     */
    public Object getItemOwner() {
      return _orgNodeId;
    }

    public String getOrgNodeName() {
        return _orgNodeName;
    }

    public void setOrgNodeName(String name) {
        this._orgNodeName = (name == null) ? null : name.trim();
    }
    
    public String getOrgNodeLabel() {
        return _orgNodeLabel;
    }

    public void setOrgNodeLabel(String label) {
        this._orgNodeLabel = (label == null) ? null : label.trim();
    }

    public Integer getTenantOrgNodeId() {
        return _tenantOrgNodeId;
    }

    public void setTenantOrgNodeId(Integer multiOrgID) {
        this._tenantOrgNodeId = multiOrgID;
    }

    public String getTenantOrgNodeName() {
        return _tenantOrgNodeName;
    }

    public void setTenantOrgNodeName(String name) {
        this._tenantOrgNodeName = (name == null) ? null : name.trim();
    }
    
    public String getTenantOrgNodeLabel() {
        return _tenantOrgNodeLabel;
    }

    public void setTenantOrgNodeLabel(String label) {
        this._tenantOrgNodeLabel = (label == null) ? null : label.trim();
    }
    
    public String getTenantType() {
        return _tenantType;
    }

    public void setTenantType(String tenantType) {
        this._tenantType = (tenantType == null) ? null : tenantType.trim();
    }
    
    /**
     * Lists every field declared in this class through reflection, with one name and value per
     * line. A field whose read is refused is counted, and if all were refused, the whole text
     * becomes a proxy notice.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer( 3000 );

        Field[] fields = this.getClass().getDeclaredFields();

        sb.append( "EntityIdentity -------------------------------------------------\r\n" );
        int nFieldNotAccessible = 0;
        for ( int i = 0; i < fields.length; i++ ) {
            try {
                sb.append( fields[i].getName() ).append( " =\t" ).append( fields[i].get( this ) ).append( "\r\n" );
            } catch ( IllegalArgumentException e ) {
                e.printStackTrace();
            } catch ( IllegalAccessException e ) {
                sb.append( "<field not accessible>\r\n" );
                nFieldNotAccessible++;
            }
        }

        if ( nFieldNotAccessible == fields.length ) {
            sb.replace( 0, sb.length(), "Appears to be a proxy object.. no accessible fields" );
        }

        return sb.toString();
    }

    public String getSuspendUser() {
        return _suspendUser;
    }

    public void setSuspendUser(String suspendUser) {
        this._suspendUser = (suspendUser == null) ? null : suspendUser.trim();
    }

    

    /**
     * Overrides default equality to check equality on the EntityID and
     * EntityType attributes.
     */
    @Override
    public boolean equals(Object obj) {
        // Any object that is not an EntityIdentity, null included, is unequal. Ids are trimmed on
        // both sides, so "A1 " equals "A1" when the types match.
        if (obj instanceof EntityIdentity) {
            EntityIdentity entityIdentity = (EntityIdentity) obj;
            
            // entity ids may carry trailing white space
            if (_entityId.trim().equals(entityIdentity.getEntityID().trim()) &&
                _entityType.equals(entityIdentity.getEntityType())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Trims the id the same way equals does, so "A1 " and "A1" of the same type hash alike.
        // Each null part contributes 0, and the id hash is multiplied by 31 before the type hash
        // is added.
        int result = (_entityId == null) ? 0 : _entityId.trim().hashCode();
        return 31 * result + ((_entityType == null) ? 0 : _entityType.hashCode());
    }

    public String getContactID() {
        return _contactID;
    }

    public void setContactID(String contactID) {
        this._contactID = (contactID == null) ? null : contactID.trim();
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
        this._parentEntityID = (parentEntityID == null) ? null : parentEntityID.trim();
    }

    public EntityType getParentEntityType() {
        return _parentEntityType;
    }

    public void setParentEntityType(EntityType parentEntityType) {
        this._parentEntityType = parentEntityType;
    }

    
    
    public double getTransactionAmt() {
        return _transactionAmt;
    }

    
    public void setTransactionAmt(double transactionAmt) {
        this._transactionAmt = transactionAmt;
    }

    
    public Date getNextServiceTimestamp() {
        return _nextServiceTimestamp;
    }

    
    public void setNextServiceTimestamp(Date nextServiceTimestamp) {
        this._nextServiceTimestamp = nextServiceTimestamp;
    }

    
    public Date getExpirationTimestamp() {
        return _expirationTimestamp;
    }

    
    public void setExpirationTimestamp(Date expirationTimestamp) {
        this._expirationTimestamp = expirationTimestamp;
    }

    
    public Date getLastDispositionTimestamp() {
        return _lastDispositionTimestamp;
    }

    
    public void setLastDispositionTimestamp(Date lastDispositionTimestamp) {
        this._lastDispositionTimestamp = lastDispositionTimestamp;
    }

    
    public String getLastDispositionUser() {
        return _lastDispositionUser;
    }

    
    /**
     * Unlike most string setters here, stores the value without trimming it.
     */
    public void setLastDispositionUser(String lastDispositionUser) {
        this._lastDispositionUser = lastDispositionUser;
    }

    
    public Integer getSuspendUserCheckouts() {
        return _suspendUserCheckouts;
    }

    
    public void setSuspendUserCheckouts(Integer suspendUserCheckouts) {
        this._suspendUserCheckouts = suspendUserCheckouts;
    }

    /**
     * Never pending when no alert id is set. An ACTIVE alert is pending when its next service time
     * is not in the future by Functions.isFutureTime and no suspend user is recorded. A CHECKOUT
     * alert is pending only for the user holding the checkout, and only when due. Any other
     * status, or a null currUser on a checked-out alert, gives false. Status matching is exact and
     * case-sensitive, so "active" does not count as ACTIVE.
     */
    public boolean isPendingForService(String currUser) {
        boolean pendingForService = false;
        // alert exists?
        if (_alertId != null) {
           // is alert in an ACTIVE status?
           if ("ACTIVE".equals(_alertStatus)) {
              // is the alert due and not suspended?
            pendingForService = (!Functions.isFutureTime(_nextServiceTimestamp) && _suspendUser == null);
           } else if ("CHECKOUT".equals(_alertStatus)) {
              // is the alert checked out by the current user?
              if (currUser != null && currUser.equals(_checkoutUser)) {
                  // is the alert due?
                 pendingForService = !Functions.isFutureTime(_nextServiceTimestamp);
              }
           } 
        }
        return pendingForService;
     }
    
}
