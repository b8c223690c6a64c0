/*
 * Maps a panel display name to a constant, ignoring case, and falls back to SPLIT for null or
 * unknown names.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.util;

public enum AlertInfoPanelDisplayEnum {
	SPLIT, FIRST_TAB, SECOND_TAB, LAST_TAB ;
	
	public static AlertInfoPanelDisplayEnum fromString(String s) {
		
		if (s == null) {
			return SPLIT;
		}
		
		try {
			return Enum.valueOf(AlertInfoPanelDisplayEnum.class, s.toUpperCase());
		} catch (Exception e) {
			return SPLIT;
		}
	}
}
