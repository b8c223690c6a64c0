/*
 * Holds the criteria for one search and derives query-ready forms of several of them. Setters for
 * names, address, postal code, email, entity and parent ids and personal id also store a copy
 * produced by StringUtil.encodeSqlLikeOperatorTarget, read back through the getEncoded getters.
 * getPhoneValue strips formatting characters when read instead. toString walks the declared fields
 * by reflection to list the non-empty ones, and getSearchParams exposes that text.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.util.StringUtil;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wrapper for all of the search params. Includes logic to filter out params
 * that are blank and weed them out.  Also used to provide toString().
 *
 */

public class SearchParams implements Serializable {
	private static final long serialVersionUID = 1845713790064582083L;
	/**
	 * Starting value of _numRows, used until setNumRows replaces it.
	 */
	public static final int DEFAULT_NUM_ROWS = 51; // default number of search rows to return

	private static final Log log = LogFactory.getLog(SearchParams.class);

	private String _entityNum = null;
	private String _entityType = null;
	private String _parentEntityID = null;
	private String _parentEntityType;
	private String _encodedParentEntityID = null;
	private String _personalId = null;
	private String _lastName = null;
	private String _encodedLastName = null;
	private String _firstName = null;
	private String _encodedFirstName = null;
	private String _phone = null;
	private String _address = null;
	private String _encodedAddress = null;
	private String _city = null;
	private String _state = null;
	private String _postalCode = null;
	private String _encodedPostalCode = null;
	private Long _alertId = null;
	private String _email = null;
	private String _encodedEmail = null;
	private String _lastNameMatchType = null;
	private String _addressMatchType = null;
	private String _loginUser = null;
	// whether this is a search or an alert
	private String _searchType = null;

	// the way results are returned
	private String _returnType = null;

	/**
	 * Row limit for results; any int passed to setNumRows is stored as is.
	 */
	private int _numRows = DEFAULT_NUM_ROWS;
	private String _contactID = null;
	private String _contactType;
	private String _encodedContactID = null;
	private String _encodedEntityNum;
	private String _encodedPersonalID;


	public SearchParams() {
	}

	public String getAddress() {
		return _address;
	}

	public void setAddress(String address) {
		this._address = address;
		if (!StringUtil.isEmpty(address)) {
			// The encoded copy is refreshed only for a non-empty address; setting null or empty
			// clears _address but leaves any earlier encoded value in place. First name, last
			// name, postal code and email follow the same rule.
			this._encodedAddress = StringUtil.encodeSqlLikeOperatorTarget(address);
		}
	}

	public String getCity() {
		return _city;
	}

	public void setCity(String city) {
		this._city = city;
	}

	public String getFirstName() {
		return _firstName;
	}

	public void setFirstName(String firstName) {
		this._firstName = firstName;
		if (!StringUtil.isEmpty (firstName)) {
			this._encodedFirstName = StringUtil.encodeSqlLikeOperatorTarget(firstName);
		}
	}

	public String getLastName() {
		return _lastName;
	}

	public void setLastName(String lastName) {
		this._lastName = lastName;
		if (!StringUtil.isEmpty(lastName)) {
			this._encodedLastName = StringUtil.encodeSqlLikeOperatorTarget(lastName);
		}
	}

	public String getPhone() {
		return _phone;
	}

	/**
	 * Returns the phone with hyphens, parentheses, plus signs and spaces removed, leaving _phone
	 * unchanged; e.g. "+1 (555) 010-0000" becomes "15550100000". Null or empty is returned as
	 * stored.
	 */
	public String getPhoneValue() {
		String phoneValue = _phone;
		if (!StringUtil.isEmpty(_phone)) {
			phoneValue = phoneValue.replaceAll("-", "");
			phoneValue = phoneValue.replaceAll("\\(", "");
			phoneValue = phoneValue.replaceAll("\\)", "");
			phoneValue = phoneValue.replaceAll("\\+", "");
			phoneValue = phoneValue.replaceAll(" ", "");
		}
		return phoneValue;
	}

	public void setPhone(String phone) {
		this._phone = phone;
	}

	public String getState() {
		return _state;
	}

	public void setState(String state) {
		this._state = state;
	}

	public String getPostalCode() {
		return _postalCode;
	}

	/**
	 * Returns the postal code as stored, with none of the stripping getPhoneValue does.
	 */
	public String getPostalCodeValue() {
		return _postalCode;
	}

	public void setPostalCode(String postalCode) {
		this._postalCode = postalCode;
		if (!StringUtil.isEmpty(postalCode)) {
			this._encodedPostalCode = StringUtil.encodeSqlLikeOperatorTarget(postalCode);
		}
	}

	public String getEntityNum() {
		return _entityNum;
	}

	public void setEntityNum(String entityNum) {
		// Unlike the name setters, an empty value is ignored entirely, so the previous raw and
		// encoded values stay. Only the first asterisk is removed before encoding: "12*34*" is
		// encoded from "1234*".
		if (!StringUtil.isEmpty(entityNum)) {
			this._entityNum = entityNum;
			this._encodedEntityNum = StringUtil.encodeSqlLikeOperatorTarget(entityNum.replaceFirst("\\*", ""));
		}
	}

	public String getParentEntityID() {
		return _parentEntityID;
	}

	public void setParentEntityID(String parentEntityID) {
		if (!StringUtil.isEmpty(parentEntityID)) {
			this._parentEntityID = parentEntityID;
			// Same rule as setEntityNum: empty input is ignored and only the first asterisk is
			// dropped before encoding.
			this._encodedParentEntityID = StringUtil.encodeSqlLikeOperatorTarget(parentEntityID.replaceFirst("\\*",""));
		}
	}

	public String getContactID() {
		return _contactID;
	}

	public String getPersonalId() {
		return _personalId;
	}

	public void setPersonalId( String personalId) {
		if (!StringUtil.isEmpty(personalId)) {
			this._personalId = personalId;
			// Removes the first asterisk, then every hyphen and space, before encoding; e.g.
			// "*12-34 5" is encoded from "12345". The raw value keeps its formatting, and empty
			// input leaves both fields as they were.
			this._encodedPersonalID = StringUtil.encodeSqlLikeOperatorTarget(personalId
					.replaceFirst("\\*","")
					.replaceAll("-", "")
					.replaceAll(" ",""));
		}
	}
	public String getEncodedPersonalId() {
		return _encodedPersonalID;
	}

	public String getEncodedContactID() {
		return _encodedContactID;
	}

	public Long getAlertId() {
		return _alertId;
	}

	public void setAlertId(Long alertId) {
		_alertId = alertId;
	}

	public String getEmail() {
		return _email;
	}

	public void setEmail(String email) {
		this._email = email;
		if (!StringUtil.isEmpty(email)) {
			this._encodedEmail = StringUtil.encodeSqlLikeOperatorTarget(email);
		}
	}

	public String getEncodedEntityNum() {
		return _encodedEntityNum;
	}

	public String getEncodedParentEntityID() {
			return _encodedParentEntityID;
	}

	public String getEncodedLastName() {
		return _encodedLastName;
	}

	public String getEncodedFirstName() {
		return _encodedFirstName;
	}

	public String getLastNameMatchType() {
		return _lastNameMatchType;
	}

	public void setLastNameMatchType(String lastNameMatchType) {
		this._lastNameMatchType = lastNameMatchType;
	}

	public String getAddressMatchType() {
		return _addressMatchType;
	}

	public void setAddressMatchType(String addressMatchType) {
		this._addressMatchType = addressMatchType;
	}

	public String getEncodedAddress() {
		return _encodedAddress;
	}

	public String getEncodedPostalCode() {
		return _encodedPostalCode;
	}

	public String getEncodedEmail() {
		return _encodedEmail;
	}

	public int getNumRows() {
		return _numRows;
	}

	public void setNumRows(int numRows) {
		_numRows = numRows;
	}

	/**
	 * Print out valid non-null search params. Returns them delimited by "|".
	 * Note that this uses reflection on the class, so the params can change
	 * without changing this method.
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(3000);
		// getDeclaredFields returns the stored names with their leading underscores, such as
		// _city, and a field is left out only when its name matches an entry in the list below
		// case-insensitively.
		Field[] fields = this.getClass().getDeclaredFields();
		for (Field element : fields) {
			try {
				// leave out the ones we don't care about for toString()
				if (!"serialVersionUID".equalsIgnoreCase(element.getName())
						&& ! "DEFAULT_NUM_ROWS".equalsIgnoreCase(element.getName())
						&& ! "numRows".equalsIgnoreCase(element.getName())
						&& ! "searchParams".equalsIgnoreCase(element.getName())
						&& ! "alertId".equalsIgnoreCase(element.getName())
						&& ! "encodedEntityNum".equalsIgnoreCase(element.getName())
						&& ! "encodedParentEntityID".equalsIgnoreCase(element.getName())
						&& ! "encodedLastName".equalsIgnoreCase(element.getName())
						&& ! "encodedFirstName".equalsIgnoreCase(element.getName())
						&& ! "encodedAddress".equalsIgnoreCase(element.getName())
						&& ! "encodedPostalCode".equalsIgnoreCase(element.getName())
						&& ! "encodedEmail".equalsIgnoreCase(element.getName())
						&& ! "encodedContactID".equalsIgnoreCase(element.getName())
						&& ! "log".equalsIgnoreCase(element.getName())
						&& null != element.get(this) && !"".equals(element.get(this))) {
					// Each kept field adds name|value|, so a field _city holding Springfield
					// contributes _city|Springfield|; null values and empty strings are skipped.
					sb.append(element.getName()).append("|").append(element.get(this)).append("|");
				}
			}
			catch (Exception e) {
				// A field that cannot be read is logged and skipped, and the loop goes on with the
				// next field.
				log.error(" Error appending search String --- " + e.getMessage());
			}

		}
		return sb.toString();
	}

	public String getLoginUser() {
		return _loginUser;
	}

	public void setLoginUser(String loginUser) {
		_loginUser = loginUser;
	}

	/**
	 * Returns searchType, e.g. 'searchByAlert' or 'searchByContact' or ''
	 */
	public String getSearchType() {
		return _searchType;
	}
	/**
	 * Sets searchType, e.g. 'searchByAlert' or 'searchByContact' or ''
	 */
	public void setSearchType(String searchType) {
		_searchType = searchType;
	}

	/**
	 * Exposes the toString text through a getter.
	 */
	public String getSearchParams() {
		return toString();
	}
	/**
	 * Returns true if it is a search based on an alert
	 */
	public boolean isSearchForAlert() {
		// True only for an exact, case-sensitive match of "searchByAlert"; null gives false.
		return "searchByAlert".equals(_searchType) ? true : false;
	}

	public void setReturnType(String returnType) {
		this._returnType = returnType;
	}

	public String getReturnType() {
		return _returnType;
	}

	public String getParentEntityType() {
		return this._parentEntityType;
	}

	public void setParentEntityType(String parentEntityType) {
		this._parentEntityType = parentEntityType;
	}

	public String getContactType() {
		return this._contactType;
	}

	public void setContactType(String contactType) {
		this._contactType = contactType;
	}

	public String getEntityType() {
		return _entityType;
	}

	public void setEntityType(String entityType) {
		_entityType = entityType;
	}


}
