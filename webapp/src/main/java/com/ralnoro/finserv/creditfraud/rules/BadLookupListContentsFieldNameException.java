/*
 * Carries the details of a rejected uploaded column name and turns them into a locale-specific
 * message on request. The stored details are the reason, the file, the column, whether it is a key
 * or a data column, and, for length failures, the actual and allowed lengths. Callers pick the
 * constructor that matches the reason. getLocalizedMessage then chooses a resource key from the
 * reason and fills its placeholders from the stored fields, using the application registry's
 * resource bundle helper.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;

import java.util.Locale;

/**
 * Signal exception to the UI to display an error message when a uploaded CSV column 
 * name is invalid
 */
public class BadLookupListContentsFieldNameException extends Exception {

	private static final long serialVersionUID = -149420356848080436L;
	
	/**
	 * Reason for the failure; getLocalizedMessage picks its resource key from this value, and
	 * NO_COLUMNS makes that method return an empty string.
	 */
	public enum FieldNameExceptionType {
	    NO_COLUMNS,
	    MAX_LEN_EXCEEDED,
	    BAD_CHARS_IN_NAME
	}
	
	private boolean keyColumn = false;
	private Integer maxLength;
	private FieldNameExceptionType type;
	private String fieldname;
	private String filename;
	private Integer fieldLength;
	
	public BadLookupListContentsFieldNameException() {
		// default
	}
	
	public BadLookupListContentsFieldNameException(FieldNameExceptionType type) {
		this.type = type;
	}
	
	public BadLookupListContentsFieldNameException(FieldNameExceptionType type, String filename, String fieldname, boolean keyColumn) {
		this.type = type; 
		this.fieldname = fieldname; 
		this.filename = filename;
		this.keyColumn = keyColumn;
	}
	
	/**
	 * Records both the allowed and the actual length, so fieldname must not be null because its
	 * length is read here. For example, "customer_id" with maxLength 8 as a key column in a.csv
	 * gives the placeholders a.csv, customer_id, 11, key, 8 in the length message.
	 */
	public BadLookupListContentsFieldNameException(FieldNameExceptionType type, String filename, String fieldname, int maxLength, boolean keyColumn) {
		this.type = type;
		this.maxLength = maxLength;
		this.keyColumn = keyColumn;
		this.fieldname = fieldname;
		this.fieldLength = fieldname.length();
		this.filename = filename;
	}
	
	
	public BadLookupListContentsFieldNameException(Throwable cause) {
		super(cause);
	}

	public BadLookupListContentsFieldNameException(String message,
			Throwable cause) {
		super(message, cause);
	}
	
	public Integer getMaxLength() {		
		return maxLength;
	}
	
	public boolean isKeyColumn() {
		return keyColumn;
	}
	
	public String getLocalizedMessage(Locale locale) {
		ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
		String msg = getMessage();
		
		// With no type set, the generic message puts the exception's own message text first; no
		// later branch matches null, so this text is what the method returns.
		if (type == null) {
		    ResourceEntry entry = new ResourceEntry("rules.lookupLists.unknown.error.fmt.txt", new String[] {getMessage(), filename, fieldname, ""+maxLength});
		    msg = resourceBundleUtil.getString(entry, locale);
		}
		
		if (type == FieldNameExceptionType.MAX_LEN_EXCEEDED) {
		    ResourceEntry entry = new ResourceEntry("rules.lookupLists.badlen.column.fmt.txt", new String[] {filename, fieldname, ""+fieldLength, isKeyColumn() ? "key" : "data", ""+maxLength});
		    msg = resourceBundleUtil.getString(entry, locale);
		} else if (type == FieldNameExceptionType.BAD_CHARS_IN_NAME) {
		    ResourceEntry entry = new ResourceEntry("rules.lookupLists.bad.column.fmt.txt", new String[] {filename, fieldname, ""+maxLength, isKeyColumn() ? "key" : "data"});
		    msg = resourceBundleUtil.getString(entry, locale);
		} else if (type == FieldNameExceptionType.NO_COLUMNS) {
		    msg = "";
		}
		
		return msg;
	}
}
