package com.ralnoro.finserv.creditfraud.fcm;

/**
 * Data types of values shown to the client (grid fields, entity detail properties, reference
 * table columns). Type names are stored in lower or upper case ("string", "DATE" ...).
 */
public enum ClientDataType {
	CHARACTER, STRING, NUMBER, NUMERIC, CURRENCY, DATE, DATETIME, TIME, TIMESTAMP, HYPERLINK;

	/**
	 * Returns the type named by dataType, ignoring case and surrounding blanks. A null, empty or
	 * unknown name is taken as STRING.
	 */
	public static ClientDataType convert(String dataType) {
		if (dataType != null) {
			String name = dataType.trim().toUpperCase();
			for (ClientDataType type : values()) {
				if (type.name().equals(name)) {
					return type;
				}
			}
		}
		return STRING;
	}
}
