/*
 * Bean holding one business unit's id, name and root multi-org id and node key, whose string form
 * and natural ordering both come from the name alone.
 */
package com.ralnoro.finserv.creditfraud.common.security;

import java.util.Comparator;

import org.apache.commons.collections.comparators.NullComparator;

/**
 * Holds Business Unit's to which a user has access to 
 */
public class BusinessUnitItem implements Comparable<BusinessUnitItem> {
	  /**
	   * Shared by all instances; null names sort after non-null ones, and non-null names compare
	   * ignoring case.
	   */
	  static Comparator<String> comparator = new NullComparator(String.CASE_INSENSITIVE_ORDER);

	private Long _buId;
	private String _buName; 
	private Integer _rootMultiOrgId;
	private String _rootMultiOrgNodeKey;
	
	public Long getBuId(){ return _buId; }
	public void setBuId(Long buId) { this._buId = buId; }
	public String getBuName() { return _buName; }
	public void setBuName(String buName) { this._buName = buName; }
	public Integer getRootMultiOrgId(){ return _rootMultiOrgId; }
	public void setRootMultiOrgId(Integer rootMultiOrgId){ this._rootMultiOrgId = rootMultiOrgId; }
	public String getRootMultiOrgNodeKey() { return _rootMultiOrgNodeKey; }
	public void setRootMultiOrgNodeKey(String rootMultiOrgKey) { this._rootMultiOrgNodeKey = rootMultiOrgKey; }
	
	public String toString() {
		// A null name prints as an empty string.
		return ( _buName != null ? _buName : "" );
	}	

	public int compareTo(BusinessUnitItem o)
	{
		// Only names are compared, so "Retail" and "RETAIL" give 0 even when their ids differ.
		return comparator.compare( _buName, o.getBuName() );
	}
}
