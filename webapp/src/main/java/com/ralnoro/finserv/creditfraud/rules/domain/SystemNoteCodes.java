/*
 * Enumerates system note kinds, each pairing a numeric code from 0 to 17 with a display label,
 * with lookups in both directions that scan values().
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

public enum SystemNoteCodes {
	NO_NOTE(0, "Unknown"),
	CREATED(1, "Created"),
	REQUESTED_PRODUCTION(2, "Requested Production"),
	APPROVED_PRODUCTION(3, "Approved Production"),
	DEACTIVATED(4, "Deactivated"),
	TRASH(5, "Trashed"),
	RECYCLED(6, "Recycled"),
	NEW_VERSION(7, "New version"),
	REACTIVATED(8, "Reactivated"),
	ARCHIVED(9, "Archived"),
	CODING(10, "Coding"),
	TESTING(11, "Testing"),
	PRIORITY_CHANGED(12, "Changed Priority"),
	REQUESTED_DEACTIVATED(13, "Requested Deactivation"),
	APPROVED_DEACTIVATED(14, "Approved Deactivation"),
	DEPLOYED(15, "Deployed"),
	DISABLED(16, "Disabled"),
	ENABLED(17, "Enabled");
	
	private Integer code;
	private String codeAsString;
	
	private SystemNoteCodes(int code, String codeAsString) {
		this.code = code;
		this.codeAsString = codeAsString;
	}
	
	public String getCodeAsString() {
		return codeAsString;
	}
	
	public Integer getCode() {
		return code;
	}
	
	/**
	 * Linear scan by code: 15 gives "Deployed", while an unmatched code such as 99 gives null.
	 */
	public static String GetCodeAsString(int code) {
		for (SystemNoteCodes note:SystemNoteCodes.values()) {
			if (note.code.intValue() == code) {
				return note.codeAsString;
			}
		}	
		
		return null;
	}

	/**
	 * Matches the label exactly and case-sensitively, not the constant name: "Trashed" gives 5,
	 * but "TRASH" gives null.
	 */
	public static Integer getCode(String codeAsString) {
		for (SystemNoteCodes note:SystemNoteCodes.values()) {
			if (note.codeAsString.equals(codeAsString)) {
				return note.code;
			}
		}	
		
		return null;
	}
}
