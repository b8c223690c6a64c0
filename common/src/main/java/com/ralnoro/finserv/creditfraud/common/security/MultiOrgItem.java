package com.ralnoro.finserv.creditfraud.common.security;

import com.ralnoro.finserv.common.security.authorization.OwnedItem;

/**
 * Base class for items that follow the multi-org conventions.
 */
public abstract class MultiOrgItem implements OwnedItem {

	// IMPROVE TODO: Integer id vs. String code: Make this intelligent enough for either if possible
	private transient Integer _orgNodeId;
	private transient String _orgNodeKey;
	private transient String _orgNodeName;
	
	public Integer getOrgNodeId() {
		return _orgNodeId;
	}
	
	public void setOrgNodeId(Integer orgNodeId) {
		_orgNodeId = orgNodeId;
	}

	public String getOrgNodeKey() {
		return _orgNodeKey;
	}
	
	public void setOrgNodeKey(String orgNodeKey) {
		_orgNodeKey = orgNodeKey;
	}

	public String getOrgNodeName() {
		return _orgNodeName;
	}
	
	public void setOrgNodeName(String orgNodeName) {
		_orgNodeName = orgNodeName; 
	}
	
	public Object getItemOwner(){
		return getOrgNodeId();
	}
}
