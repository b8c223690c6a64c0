/*
 * A checked exception that carries two key strings, old and new, beside the usual message and
 * cause, which handlers read through the getters.
 */
package com.ralnoro.finserv.creditfraud.rules;

public class LookupListNonMatchingKeysException extends Exception
{
	private static final long serialVersionUID = -149420354808046536L;
	
	/**
	 * Both key strings stay null unless set after construction; no constructor fills them.
	 */
	private String oldKeys;
	private String newKeys;
	
	/**
	 * Each constructor only forwards to Exception, so the key strings must be set through the
	 * setters before throwing if a handler is to see them.
	 */
	public LookupListNonMatchingKeysException() { super(); }
	public LookupListNonMatchingKeysException(String message) { super(message); }
	public LookupListNonMatchingKeysException(Throwable cause) { super(cause); }
	public LookupListNonMatchingKeysException(String message, Throwable cause) { super(message, cause); }
	
	public String getNewKeys() {
		return newKeys;
	}
	public void setNewKeys(String newKeys) {
		this.newKeys = newKeys;
	}
	public String getOldKeys() {
		return oldKeys;
	}
	public void setOldKeys(String oldKeys) {
		this.oldKeys = oldKeys;
	}
	
	
}
