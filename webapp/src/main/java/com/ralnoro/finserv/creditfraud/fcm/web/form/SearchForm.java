/*
 * Holds the criteria of one search request as string fields plus a row count, with no parsing or
 * validation. Values reach the fields through the setters and leave through the getters.
 * getSearchCriteria is the only derived output: a single log line built from a subset of the
 * criteria.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.form;

import org.apache.struts.action.ActionForm;

/**
 * Captures the alert/entity search criteria of the inbound search screen.
 */
public class SearchForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String _alertId;
	private String _address;
	private String _city;
	private String _firstName;
	private String _lastName;
	private String _phone;
	private String _state;
	private String _postalCode;
	private String _entityNum;
	/**
	 * The name ends in "ID" while its neighbours use "Id", so the bean property is parentEntityID.
	 */
	private String _parentEntityID;
	private String _personalId;
	private String _email;
	/**
	 * The match types, searchType, returnType and the entity and contact types are free strings,
	 * and no allowed values are enforced here.
	 */
	private String _lastNameMatchType;
	private String _addressMatchType;
	private String _searchType;
	private String _returnType;
	private String _parentEntityType;
	private String _contactType;
	private String _entityType;
	/**
	 * An int, so it reads 0 until set. No upper or lower bound is applied.
	 */
	private int _numRows;

	public String getAlertId() {
		return _alertId;
	}

	public void setAlertId(String value) {
		_alertId = value;
	}

	public String getAddress() {
		return _address;
	}

	public void setAddress(String value) {
		_address = value;
	}

	public String getCity() {
		return _city;
	}

	public void setCity(String value) {
		_city = value;
	}

	public String getFirstName() {
		return _firstName;
	}

	public void setFirstName(String value) {
		_firstName = value;
	}

	public String getLastName() {
		return _lastName;
	}

	public void setLastName(String value) {
		_lastName = value;
	}

	public String getPhone() {
		return _phone;
	}

	public void setPhone(String value) {
		_phone = value;
	}

	public String getState() {
		return _state;
	}

	public void setState(String value) {
		_state = value;
	}

	public String getPostalCode() {
		return _postalCode;
	}

	public void setPostalCode(String value) {
		_postalCode = value;
	}

	public String getEntityNum() {
		return _entityNum;
	}

	public void setEntityNum(String value) {
		_entityNum = value;
	}

	public String getParentEntityID() {
		return _parentEntityID;
	}

	public void setParentEntityID(String value) {
		_parentEntityID = value;
	}

	public String getPersonalId() {
		return _personalId;
	}

	public void setPersonalId(String value) {
		_personalId = value;
	}

	public String getEmail() {
		return _email;
	}

	public void setEmail(String value) {
		_email = value;
	}

	public String getLastNameMatchType() {
		return _lastNameMatchType;
	}

	public void setLastNameMatchType(String value) {
		_lastNameMatchType = value;
	}

	public String getAddressMatchType() {
		return _addressMatchType;
	}

	public void setAddressMatchType(String value) {
		_addressMatchType = value;
	}

	public String getSearchType() {
		return _searchType;
	}

	public void setSearchType(String value) {
		_searchType = value;
	}

	public String getReturnType() {
		return _returnType;
	}

	public void setReturnType(String value) {
		_returnType = value;
	}

	public String getParentEntityType() {
		return _parentEntityType;
	}

	public void setParentEntityType(String value) {
		_parentEntityType = value;
	}

	public String getContactType() {
		return _contactType;
	}

	public void setContactType(String value) {
		_contactType = value;
	}

	public String getEntityType() {
		return _entityType;
	}

	public void setEntityType(String value) {
		_entityType = value;
	}

	public int getNumRows() {
		return _numRows;
	}

	public void setNumRows(int value) {
		_numRows = value;
	}

	/** Returns the criteria as text for logging. */
	public String getSearchCriteria() {
		// Only eight fields appear, always in this order. Address, city, state, personalId, the
		// match types and the rest are left out. Unset fields print as "null", so searchType
		// "alert" with alertId "42" and nothing else gives "searchType=alert, alertId=42,
		// entityNum=null, lastName=null, firstName=null, phone=null, email=null, postalCode=null".
		return "searchType=" + _searchType + ", alertId=" + _alertId + ", entityNum=" + _entityNum
				+ ", lastName=" + _lastName + ", firstName=" + _firstName + ", phone=" + _phone
				+ ", email=" + _email + ", postalCode=" + _postalCode;
	}

}
