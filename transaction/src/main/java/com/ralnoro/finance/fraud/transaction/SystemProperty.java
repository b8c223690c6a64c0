package com.ralnoro.finance.fraud.transaction;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Each constant reads its system property once, when the enum is initialised. Changing a system
 * property later has no effect on value or isDefault.
 */
public enum SystemProperty {
	/*
	 * The MessageAPI version to load.
	 */

	API_VERSION("transaction.apiVersion", "06.01.00"),

	/*
	 * Whether fields marked as locked are locked. This behavior can be disabled by
	 * setting this property to "false".
	 */

	FIELD_LOCKS_ENABLED("transaction.fieldLocksEnabled", "true"),

	/*
	 * Allow the system to load the MessageAPI from a specific URL.
	 * By default the property is not defined.
	 */

	API_URL("transaction.apiURL", ""),

	/*
	 * Allow the system to load an addendum file. The value is either the addendum file
	 * URL or a base URL to which "<version>-addendum.xml" is appended. If empty the
	 * "/<version>-addendum.xml" resource is used. By default the property is not defined.
	 */

	API_ADDENDUM_URL("transaction.apiAddendumURL",""),
	
	/*
	 * Specify a MessageAPI Encoding.
	 * Default is "ASCII"
	 */

	ENCODING("transaction.apiEncoding", "ASCII"),

	TRANSACTION_ID_FIELD("transaction.messageIdField", "yyy_transaction_id"),

	/*
	 * Charset used for ASCII encoded messages.
	 */

	ASCII_ENCODING_CHARSET("ascii.encoding", "ISO8859_1"),

	EBCDIC_ENCODING_CHARSET("ebcdic.encoding", "cp1047"),

	/*
	 * Encoding used for doubles.
	 */

	DOUBLE_ENCODING("double.encoding", "IEEE"),

	/*
	 * If you don't know what to set it to leave it alone.
	 */

	EBCDIC_SQL_VALUE("ebcdic.type", "F"),

	/*
	 * Cutoff year used when interpreting 2-digit years.
	 */

	TWO_DIGIT_YEAR_CUTOFF("sas.yearcutoff", "1926");

	public final String key;
	public final String value;
	public final boolean isDefault;

	static {
		// This block runs after every constant has been constructed, so each key and value is
		// logged. Overridden properties are logged at INFO and defaults at DEBUG.
		Logger logger = Logger.getLogger(SystemProperty.class);
		for (SystemProperty p: SystemProperty.values()) {
			Level lvl = p.isDefault ? Level.DEBUG : Level.INFO;
			if (logger.isEnabledFor(lvl)) {
				logger.log(lvl, p.key+"='"+p.value+"'");
			}
		}
	}

	/**
	 * isDefault is true only when the property is unset. A property set to the same text as the
	 * default still counts as not default.
	 */
	SystemProperty(String key, String dflt) {
		this.key = key;
		this.isDefault = System.getProperty(key) == null;
		this.value = System.getProperty(key, dflt);
	}

	/**
	 * Surrounding whitespace is ignored. A non-numeric value, such as the "IEEE" default of
	 * DOUBLE_ENCODING, throws ConfigurationException naming the key and value.
	 */
	public int intValue() {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new ConfigurationException(key+"="+value, e);
		}
	}
}
