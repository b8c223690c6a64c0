/*
 * Describes the property table's columns and builds its select, insert and update fragments.
 * Insert and update return parallel name and value lists that callers bind in order, while the
 * subtype lookup builds a complete statement with the subtype inlined as a literal. This table
 * takes no row-locking clause and supplies an empty where fragment from buildWhere.
 */
package com.ralnoro.finserv.creditfraud.ose.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters for the FMH_PROPERTY table
 */
public class PropertyTableParams extends DbTableParams {
	
	public static final String pName = "PROPERTY_NAME";
	public static final String pValue = "PROPERTY_VALUE";
	public static final String pDesc = "PROPERTY_DESC";
	public static final String pLabel = "PROPERTY_LABEL";
	public static final String pType = "PROPERTY_TYPE";
	public static final String pSubType = "PROPERTY_SUB_TYPE";
	public static final String pSubTypeLabel = "PROPERTY_SUB_TYPE_LABEL";
	public static final String isEditable = "PROPERTY_EDITABLE_IND";
	public static final String pUser = "CREATE_USER";
	public static final String pTs = "CREATE_TIMESTAMP";
	public static final String pTsVal = "CURRENT TIMESTAMP";
	public static String pDelInd = "LOGICAL_DEL_IND";
	public static final String isDeleted = "LOGICAL_DEL_IND";
	
	public PropertyTableParams(DbParams db) {
		super(db);
		setTableName("FMH_PROPERTY");
	}
	
	/**
	 * Builds a select of the name/value pairs of all non-deleted properties with the given sub type
	 */
	public String buildSelectBySubType(String subtype) {
	    // Only name and value are returned, in that order.
	    String cols = "PROPERTY_NAME, PROPERTY_VALUE";
	    StringBuilder sb = new StringBuilder();
	    sb.append("select " + cols + " from " + getTableName());
	    // quotes are doubled so the value stays a single SQL literal
	    sb.append(" where PROPERTY_SUB_TYPE = '" + String.valueOf(subtype).replace("'", "''") + "'");
	    // Only rows whose delete flag is '0' are returned; a null subtype becomes the literal text
	    // "null" through String.valueOf.
	    sb.append(" and LOGICAL_DEL_IND = '0'");
	    log.info(sb.toString());
	    return sb.toString();
	}

	@Override
	public String buildSelectForUpdateClause(int opt, int timout) {
		StringBuilder sb = new StringBuilder();
	    // This table never adds a locking clause, so the row count and timeout arguments are
	    // ignored.
	    return sb.toString();  // skip
	}

	@Override
	public String buildWhere() {
	    StringBuilder sb = new StringBuilder();
	    return sb.toString();
	}

	@Override
	public List<String> getColInsertNames() {
		List<String> cols = new ArrayList<String>();
		cols.add(pName);  
		cols.add(pValue);
		cols.add(pDesc);
		cols.add(pLabel);
		cols.add(pType);
		cols.add(pSubType);
		cols.add(pSubTypeLabel);
		cols.add(isEditable);
		cols.add(pUser);
		cols.add(pTs);
		return cols;
	}

	@Override
	public List<String> getColInsertVals() {
		List<String> cols = new ArrayList<String>();
		cols.add("?");
		cols.add("?");
		cols.add("?");
		cols.add("?");
		cols.add("?");
		cols.add("?");
		cols.add("?");
		cols.add("?");
		cols.add("?");
		cols.add(getTimeVal());
		return cols;
	}

	@Override
	public List<String> getColUpdateNames() {
		List<String> cols = new ArrayList<String>();
		cols.add(pName);  
		cols.add(pValue);
		cols.add(pType);
		cols.add(pSubType);
		cols.add(isEditable);
		return cols;
	}

	@Override
	public List<String> getColUpdateVals() {
		// The fifth entry is the literal 1 rather than a placeholder, so each update sets the
		// editable flag to 1 and callers bind only four values.
		List<String> cols = new ArrayList<String>();
		cols.add("?");  
		cols.add("?");
		cols.add("?");
		cols.add("?");
		cols.add("1");
		return cols;
	}
	

}
