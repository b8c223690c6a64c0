/*
 * Checked exception for a rejected lookup-list contents field name that can also carry a maximum
 * length and a key-column flag, which a handler reads through the getters to explain the
 * rejection.
 */
package com.ralnoro.finserv.creditfraud.rules;

public class BadLookupListContentsFieldNameException extends Exception
{
	private static final long serialVersionUID = -149420356848080436L;
	
	/**
	 * Stays null unless one of the two length-taking constructors is used, so callers must
	 * null-check getMaxLength before unboxing it.
	 */
	private Integer maxLength;
	/**
	 * Set only by the three-argument constructor; false otherwise.
	 */
	private boolean keyColumn = false;
	
	public BadLookupListContentsFieldNameException() { super(); }
	public BadLookupListContentsFieldNameException(String message) { super(message); }
	public BadLookupListContentsFieldNameException(String message, int maxLength) { super(message); this.maxLength=maxLength; }
	public BadLookupListContentsFieldNameException(String message, int maxLength, boolean keyColumn) { super(message); this.maxLength=maxLength; this.keyColumn=keyColumn; }
	public BadLookupListContentsFieldNameException(Throwable cause) { super(cause); }
	public BadLookupListContentsFieldNameException(String message, Throwable cause) { super(message); }
	
	public Integer getMaxLength() {
		return maxLength;
	}
	public boolean isKeyColumn() {
		return keyColumn;
	}
	
}
