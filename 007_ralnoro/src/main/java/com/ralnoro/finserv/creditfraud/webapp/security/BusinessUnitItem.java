/*
 * Holds one business unit's id, name and root org-node id and key, and orders units by name alone.
 * The name also serves as the display text, with a null name shown as empty.
 */
package com.ralnoro.finserv.creditfraud.webapp.security;

import java.io.Serializable;
import java.util.Comparator;

import org.apache.commons.collections.comparators.NullComparator;

public class BusinessUnitItem implements Comparable<BusinessUnitItem>, Serializable
{
	/**
	 * Shared by all instances. It wraps case-insensitive order so null names compare without
	 * throwing, and with this constructor nulls sort after non-null names. For example, "apple"
	 * comes before "Banana", which comes before null.
	 */
	static Comparator<String> comparator = new NullComparator(String.CASE_INSENSITIVE_ORDER);
	
	private Long _buId;
	private String _buName;
	
	// Hierarchical tree OrgNode info...
	private Integer _rootMultiOrgId;
	private String _rootMultiOrgNodeKey;

	public Long getBuId() 
	{
		return _buId;
	}
	public void setBuId(Long buId) 
	{
		_buId = buId;
	}
	
	public String getBuName() 
	{
		return _buName;
	}
	public void setBuName(String buName) 
	{
		_buName = buName;
	}

	public Integer getRootMultiOrgId() {
		return _rootMultiOrgId;
	}
	public void setRootMultiOrgId(Integer rootMultiOrgId) {
		this._rootMultiOrgId = rootMultiOrgId;
	}

	public String getRootMultiOrgNodeKey() {
		return _rootMultiOrgNodeKey;
	}
	public void setRootMultiOrgNodeKey(String rootMultiOrgNodeKey) {
		this._rootMultiOrgNodeKey = rootMultiOrgNodeKey;
	}

	@Override
	public String toString() 
	{
		// An empty string is returned for a null name, so display code never shows the text
		// "null".
		return _buName != null ? _buName : "";
	}
	
	public int compareTo(BusinessUnitItem o) {
		// Only names are compared, so items named "Ops" and "OPS" with different ids compare as 0.
		// The argument must not be null, because its getter is called directly.
		return comparator.compare(_buName, o.getBuName());
	}

}
