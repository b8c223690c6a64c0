/*
 * Declares a lookup list: its contents and columns, storage and loader locations, refresh time,
 * row counts, state and type, tenant and business unit, and the rules and strategies that use it.
 * The nested enums fix the allowed query scopes, list types, states and storage places. The type
 * and state enums map free-form strings onto one of their two values.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;

import java.util.Date;
import java.util.List;

public interface LookupList {
    
	static public enum LookupListQueryType {
	    	ACTIVE,
	    	INACTIVE,
	    	ALL
	  	};
	static public enum LookupListType {
		ANALYST,
		RULEONLY;
	    	/**
	    	 * Returns ANALYST for null, for empty, or for a value that trims to exactly ANALYST,
	    	 * and RULEONLY for anything else. The match is case-sensitive, so analyst gives
	    	 * RULEONLY. A blank of spaces also gives RULEONLY, since it is not empty and trims to
	    	 * an empty string.
	    	 */
	    	public static LookupListType validate(String s) { return s == null || s.isEmpty() || s.trim().equals("ANALYST") ? LookupListType.ANALYST : LookupListType.RULEONLY; }
	  	/**
	  	 * Normalizes any string to a canonical type name: for example, x gives RULEONLY and null
	  	 * gives ANALYST.
	  	 */
	  	public static String reflect(String s) { return LookupListType.validate(s).toString(); }

	  	};
	static public enum LookupListState {
		ACTIVE, 
		INACTIVE;
	    	/**
	    	 * Follows the same scheme as the type enum: null, empty or trimmed ACTIVE give ACTIVE,
	    	 * and anything else, including inactive or Active, gives INACTIVE.
	    	 */
	    	public static LookupListState validate(String s) { return s == null || s.isEmpty() || s.trim().equals("ACTIVE") ? LookupListState.ACTIVE : LookupListState.INACTIVE; }
	  	public static String reflect(String s) { return LookupListState.validate(s).toString(); }
	  	};
	static public enum LookupListStorageType {
		SOR,		// in system of record
		FILESYSTEM,  // in filesystem
	};			


  List getContents();
  
  void setContents(List contents);
  
  String getDesc();
  
  void setDesc(String desc);
  
  String getInds();
  
  void setInds(String inds);
  
  String getName();
  
  void setName(String name);
  
  String getSasLocation();
  
  void setSasLocation(String location);

  String getWebLocation();
  
  void setWebLocation(String location);
  
  String getLoaderLocation();
  
  void setLoaderLocation(String location);
  
  String getCreateUser();
  
  void setCreateUser(String user);
  
  /**
   * No Date setter is declared; the refresh time is written through the Long millisecond setter
   * below.
   */
  Date getRefreshDate();
  
  Long getRefreshDateUtcMillis();
  
  void setRefreshDateUtcMillis(Long date);
  
  Integer getFirstRow();
  
  void setFirstRow(Integer nbr);
  
  String getUntypedKeyColumns();
  
  String getUntypedDataColumns();
  
  String getUntypedColumns();
 
  String getTypedColumns();
  
  void setTypedColumns(String columns);
  
  String getTypedKeyColumns();
  
  String getTypedDataColumns();
 
  Integer getTotalRows();
  
  void setTotalRows(Integer num);
  
  Integer getId();

  void setId(Integer id);

  Integer getLstupdtNbr();
  
  void setLstupdtNbr(Integer num);
 
  List getRules();
  
  void setRules(List rules);
  
  Integer getRuleCount();
  
  void setRuleCount(Integer count);
  
  Integer getStrategyCount();
  
  void setStrategyCount(Integer count);
  
  Long getBusinessUnitId();
  
  void setBusinessUnitId(Long id);
  
  String getBusinessUnitName();
  
  void setBusinessUnitName(String name);
  
  void setTenantMultiOrgId(Integer id);
  
  Integer getTenantMultiOrgId();
  
  void setState(LookupListState state);
  
  LookupListState getState();
  
  void setExpirationDays(Integer days);
  
  Integer getExpirationDays();
  
  LookupListType getType();
  
  void setType(LookupListType type);
  
  LookupListStorageType getStorageType();
  
  List<LookupListColumn> getColumns();
  
  void setColumns(List<LookupListColumn> columns);
  
  
  String getStateStr();
  
  void setStateStr(String state);
  
  List<Strategy> getStrategies();
  
  void setStrategies(List<Strategy> strategies);
  

	/** @return true when the uploaded contents file is to be deleted once it is loaded */
	public boolean getDeleteFile();

	public void setDeleteFile(boolean delete);
}
