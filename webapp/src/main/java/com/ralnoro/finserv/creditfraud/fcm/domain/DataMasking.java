package com.ralnoro.finserv.creditfraud.fcm.domain;

import java.io.Serializable;

/**
 * Data transfer object for the Data Masking feature.
 * It holds the field name, field masking option, and associated regex and replacement.
 */
public class DataMasking implements Serializable {
/** Serialized version id */
	private static final long serialVersionUID = 831649600251878208L;

	/** The data masking version */
	private int _version = -1;
	/** data masking type description. It is a label. */
	private	 	 String   _maskingType;
	/** data masking name as described on screen. It is the field id*/
	private 	 String   _maskingName;
	/** data masking option description. It is the masking function. */
	private 		 String   _maskingOption;
	/** data masking option name as described on screen */
	private      String   _maskingOptName;
	/** data masking option regular expression. It could be Null.*/
	private        String   _maskingOptionRegex;
	/** data masking option replacement value. It could be Null. */
	private        String   _maskingOptionRepl;
	/** data masking description. */
	private        String   _maskingDesc;
	/** The user responsible for the last update of data masking*/
	private        String   _lastUpdateUser;
	/**
	 * Gets the data masking version.
	 * @return version The data masking version
	 */
	public int getVersion() {
		// Stays -1 until setVersion is called.
		return _version;
	}
	/**
	 * Sets the data masking version.
	 * @param version  the data masking version
	 */
	public void setVersion(int version) {
		this._version = version;
	}

	/**
	 * Gets the data masking type.
	 * @return type The data masking type.
	 */
	public String getMaskingType() {
		// The type is a display label, while the masking name holds the field ID.
		return _maskingType;
	}

	/**
	 * Sets the data masking type.
	 * @param type  the data masking type
	 */
	public void setMaskingType(String type) {
		_maskingType= type;
	}

	/**
	 * Gets the data masking name.
	 * @return name  the data masking name
	 */
	public String getMaskingName() {
		return _maskingName;
	}

	/**
	 * Sets the data masking name.
	 * @param name  the data masking name
	 */
	public void setMaskingName(String name) {
		this._maskingName = name;
	}
	/**
	 * Gets the data masking option .
	 * @return option  the data masking option
	 */
	public String getMaskingOption() {
		// The option holds the masking function. Its screen name is stored separately in the
		// option name.
		return _maskingOption;
	}

	/**
	 * Sets the data masking option.
	 * @param option  the data masking option type
	 */
	public void setMaskingOption(String option) {
		_maskingOption = option;
	}
	/**
	 * Gets the data masking option name.
	 * @return optName  the data masking option name
	 */
	public String getMaskingOptName() {
		return _maskingOptName;
	}

	/**
	 * Sets the data masking option name.
	 * @param optName  the data masking option name
	 */
	public void setMaskingOptName(String optName) {
		_maskingOptName = optName;
	}
	/**
	 * Gets the data masking option regular expression. Could be NULL
	 * @return optionRegex  the data masking option regular expression
	 */
	public String getMaskingOptionRegex() {
		// May be null. A caller applying the mask must check for null before using the regex.
		return _maskingOptionRegex;
	}

	/**
	 * Sets the data masking option regular expression.
	 * @param  optionRegex  the data masking option regular expression
	 */
	public void setMaskingOptionRegex(String optionRegex) {
		_maskingOptionRegex = optionRegex;
	}
	/**
	 * Gets the data masking option replacement value. Could be NULL
	 * @return optionRepl  the data masking option replacement value
	 */
	public String getMaskingOptionRepl() {
		// May be null, so a caller must handle a missing replacement value.
		return _maskingOptionRepl;
	}

	/**
	 * Sets the data masking option replacement value.
	 * @param  optionRepl  the data masking option replacement value
	 */
	public void setMaskingOptionRepl(String optionRepl) {
		_maskingOptionRepl = optionRepl;
	}
	/**
	 * Gets the data masking description.
	 * @return desc  the data masking description
	 */
	public String getMaskingDesc() {
		return _maskingDesc;
	}

	/**
	 * Sets the data masking description.
	 * @param  desc  the data masking description.
	 */
	public void setMaskingDesc(String desc) {
		_maskingDesc = desc;
	}

	/**
	 * Gets the user who last updated the data masking.
	 * @return  the last user updated
	 */
	public String getLastUpdateUser() {
		return _lastUpdateUser;
	}
	/**
	 * Sets the user who last updated the data masking.
	 * @param  updateUser  last user updated
	 */
	public void setLastUpdateUser(String updateUser) {
		// Stored as given, with no trimming or empty check, unlike the name setters in
		// BusinessUnit.
		_lastUpdateUser = updateUser;
	}
}
