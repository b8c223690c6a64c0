/*
 * Abstract base for items owned by an org node, carrying both the item's own org-node id, key,
 * name and label and a separate set of tenant org-node fields with a tenant type. Through
 * OwnedItem it reports the org-node id as the owner. All fields are transient, so Java
 * serialization of a subclass skips them.
 */
package com.ralnoro.finserv.creditfraud.webapp.security;

import com.ralnoro.finserv.common.security.authorization.OwnedItem;

public abstract class MultiOrgItem implements OwnedItem {

	/**
	 * Being transient, this value and every field below come back null after the object is
	 * deserialized.
	 */
	private transient Integer _orgNodeId;
	private transient String _orgNodeKey;
	private transient String _orgNodeName;
	private transient String _orgNodeLabel;

	/**
	 * Tenant fields are stored apart from the item's own node and play no part in getItemOwner.
	 */
	private transient Integer _tenantOrgNodeId;
	private transient String _tenantOrgNodeLabel;
	private transient String _tenantOrgNodeKey;
	private transient String _tenantOrgNodeName;
	private transient String _tenantType;

	public Integer getOrgNodeId()
	{
		return _orgNodeId;
	}

	public void setOrgNodeId(Integer orgNodeId)
	{
		_orgNodeId = orgNodeId;
	}

	public String getOrgNodeKey()
	{
		return _orgNodeKey;
	}

	public void setOrgNodeKey(String orgNodeKey)
	{
		_orgNodeKey = orgNodeKey;
	}

	public String getOrgNodeName()
	{
		return _orgNodeName;
	}

	public void setOrgNodeName(String orgNodeName)
	{
		_orgNodeName = orgNodeName;
	}

	public String getOrgNodeLabel()
	{
		return _orgNodeLabel;
	}

	public void setOrgNodeLabel(String orgNodeLabel)
	{
		_orgNodeLabel = orgNodeLabel;
	}

	@Override
	public Object getItemOwner()
	{
		// The owner is the item's own org-node id, never the tenant id, and it stays null until
		// setOrgNodeId is called.
		return getOrgNodeId();
	}

	public Integer getTenantOrgNodeId()
	{
		return _tenantOrgNodeId;
	}

	public void setTenantOrgNodeId(Integer orgNodeId)
	{
		_tenantOrgNodeId = orgNodeId;
	}

	public String getTenantOrgNodeKey()
	{
		return _tenantOrgNodeKey;
	}

	public void setTenantOrgNodeKey(String orgNodeKey)
	{
		_tenantOrgNodeKey = orgNodeKey;
	}

	public String getTenantOrgNodeName()
	{
		return _tenantOrgNodeName;
	}

	public void setTenantOrgNodeName(String orgNodeName)
	{
		_tenantOrgNodeName = orgNodeName;
	}

	public String getTenantOrgNodeLabel()
	{
		return _tenantOrgNodeLabel;
	}

	public void setTenantOrgNodeLabel(String orgNodeLabel)
	{
		_tenantOrgNodeLabel = orgNodeLabel;
	}

	public String getTenantType()
	{
		return _tenantType;
	}

	public void setTenantType(String tenantType)
	{
		_tenantType = tenantType;
	}

}
