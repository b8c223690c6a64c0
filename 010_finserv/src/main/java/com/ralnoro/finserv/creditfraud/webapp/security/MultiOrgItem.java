/*
 * Base for items owned by an organization node. It carries the node's id, key, name and label,
 * plus a separate tenant node's id, label, name and type. It reports its node id as its owner, and
 * the authorization manager casts that owner to Integer and checks it against the principal's
 * multiOrgs. Subclasses supply the concrete item data.
 */
package com.ralnoro.finserv.creditfraud.webapp.security;

import com.ralnoro.finserv.common.security.authorization.OwnedItem;

/**
 * This class represents a multiOrg which the application checks in order to determine
 * authorization (through the isAuthorizedForItem method or part of items list through the
 * filterAuthorizedItems method).
 */
public abstract class MultiOrgItem implements OwnedItem {

    /**
     * Every field is transient, so Java serialization of a subclass writes none of them, and a
     * deserialized copy has them all null.
     */
    private transient Integer    _orgNodeId;
    private transient String     _orgNodeKey;
    private transient String     _orgNodeName;
    private transient String     _orgNodeLabel;
    
    /**
     * The tenant fields describe a second node, distinct from the owning node above, and play no
     * part in the owner check.
     */
    private transient Integer     _tenantOrgNodeId;
    private transient String     _tenantOrgNodeLabel;
    private transient String     _tenantOrgNodeName;
    private transient String     _tenantType;

    public MultiOrgItem() {
    }

    public Integer getOrgNodeId() {
        return _orgNodeId;
    }

    public void setOrgNodeId(Integer orgNodeId) {
        this._orgNodeId = orgNodeId;
    }

    public String getOrgNodeKey() {
        return _orgNodeKey;
    }

    public void setOrgNodeKey(String orgNodeKey) {
        this._orgNodeKey = orgNodeKey;	
    }

    public String getOrgNodeName() {
        return _orgNodeName;
    }

    public void setOrgNodeName(String orgNodeName) {
        this._orgNodeName = orgNodeName;
    }
 
    public String getOrgNodeLabel() {
        return _orgNodeLabel;
    }

    public void setOrgNodeLabel(String orgNodeLabel) {
        this._orgNodeLabel = orgNodeLabel;
    }

    /* Implementation of interface method */
    public Object getItemOwner() {
        // The owner is the Integer node id, or null if it was never set. Changing this return type
        // would break the Integer cast in the manager's isAuthorizedForItem.
        return getOrgNodeId();
    }

    public Integer getTenantOrgNodeId() {
        return _tenantOrgNodeId;
    }

    /**
     * Despite its parameter name, this sets the tenant node id, not the owning node id.
     */
    public void setTenantOrgNodeId(Integer orgNodeId) {
        this._tenantOrgNodeId = orgNodeId;
    }

    public String getTenantOrgNodeName() {
        return _tenantOrgNodeName;
    }

    public void setTenantOrgNodeName(String orgNodeName) {
        this._tenantOrgNodeName = orgNodeName;
    }
 
    public String getTenantOrgNodeLabel() {
        return _tenantOrgNodeLabel;
    }

    public void setTenantOrgNodeLabel(String orgNodeLabel) {
        this._tenantOrgNodeLabel = orgNodeLabel;
    }
    
    public String getTenantType() {
        return _tenantType;
    }

    public void setTenantType(String tenantType) {
        this._tenantType = tenantType;
    }

}
