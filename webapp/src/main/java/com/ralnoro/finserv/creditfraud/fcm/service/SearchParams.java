package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.util.StringUtil;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>Title: SearchParams</p>
 * 
 * <p>Description:
 * Provides a class to hold parameters of a Search.
 * <p/>  
 *
 */
public class SearchParams implements Serializable {

	/**
	 * Stored instances are deserialized against this value, so changing it makes previously
	 * serialized objects fail to load.
	 */
	private static final long serialVersionUID = 1845713790064582083L;
	/**
	 * Starting value of _numRows; toString leaves it out by name.
	 */
	public static final int DEFAULT_NUM_ROWS = 51;
	/**
	 * Static, so it is not part of the serialized state; toString also skips it by name.
	 */
	private static final Logger log = LogManager.getLogger( SearchParams.class );

	private String _entityNum;
	private String _entityType;
	private String _parentEntityID;
	private String _parentEntityType;
	private String _encodedParentEntityID;
	private String _personalId;
	private String _lastName;
	private String _encodedLastName;
	private String _firstName;
	private String _encodedFirstName;
	private String _phone;
	private String _address;
	private String _encodedAddress;
	private String _city;
	private String _state;
	private String _postalCode;
	private String _encodedPostalCode;
	private Long _alertId;
	private String _email;
	private String _encodedEmail;
	private String _lastNameMatchType;

	private String _addressMatchType;
	private String _encodedEntityNum;
	private String _loginUser;
	private String _searchType;
	private String _returnType;
	
	
	/**
	 * Every new instance starts at DEFAULT_NUM_ROWS until setNumRows is called; toString never
	 * prints it.
	 */
	private int _numRows = DEFAULT_NUM_ROWS;
    
	private String _contactID;
    private String _contactType;
	private String _encodedContactID;
	private String _encodedPersonalID;
	
	/**
	 * @return the address
	 */
	public String getAddress() {
		return _address;
	}

	/**
	 * @param address the address to set
	 */
	public void setAddress(String address) {
		_address = address;
		// The encoded copy is refreshed only for a non-empty address, so null or "" keeps the
		// earlier encoded value while the raw field is cleared.
		if (!StringUtil.isEmpty(address)) {
		    _encodedAddress = StringUtil.encodeSqlLikeOperatorTarget(address);
		}
	}

	/**
	 * @return the city
	 */
	public String getCity() {
		return _city;
	}

	/**
	 * @param city the city to set
	 */
	public void setCity(String city) {
		_city = city;
	}

	/**
	 * @return the firstName
	 */
	public String getFirstName() {
		return _firstName;
	}

	/**
	 * @param firstName the firstName to set
	 */
	public void setFirstName(String firstName) {
		_firstName = firstName;
		if (!StringUtil.isEmpty(firstName)) {
		    _encodedFirstName = StringUtil.encodeSqlLikeOperatorTarget(firstName);
		}
	}

	/**
	 * @return the lastName
	 */
	public String getLastName() {
		return _lastName;
	}

	/**
	 * @param lastName the lastName to set
	 */
	public void setLastName(String lastName) {
		_lastName = lastName;
		if (!StringUtil.isEmpty(lastName)) {
		    _encodedLastName = StringUtil.encodeSqlLikeOperatorTarget(lastName);
		}
	}

	/**
	 * @return phone number in the format it was entered.
	 */
	public String getPhone() {
		return _phone;
	}

	/**
	 * @return the phone stripped of dashes, parentheses, plus signs and spaces for use in a query.
	 */
	public String getPhoneValue() {
		// Null or empty input comes back unchanged. Otherwise, for example, "+1 (919) 555-0100"
		// becomes "19195550100"; the parentheses and plus are escaped because replaceAll takes a
		// regex.
		String phoneValue = _phone;
		
		if (!StringUtil.isEmpty(_phone)){
			phoneValue=phoneValue.replaceAll("-", "");
			phoneValue=phoneValue.replaceAll("\\(", "");
			phoneValue=phoneValue.replaceAll("\\)", "");
			phoneValue=phoneValue.replaceAll("\\+", "");
			phoneValue=phoneValue.replaceAll(" ", "");						
		}
		
		return phoneValue;
	}	
	
	/**
	 * @param phone the phone to set
	 */
	public void setPhone(String phone) {
		_phone = phone;
	}

	/**
	 * @return the state
	 */
	public String getState() {
		return _state;
	}

	/**
	 * @param state the state to set
	 */
	public void setState(String state) {
		_state = state;
	}

	/**
	 * @return the postalCode
	 */
	public String getPostalCode() {
		return _postalCode;
	}
	
	/**
	 * @return the postalCode
	 */
	public String getPostalCodeValue() {
		// Returns the raw postal code, the same value as getPostalCode.
		return _postalCode;
	}

	/**
	 * @param postalCode the postalCode to set
	 */
	public void setPostalCode(String postalCode) {
		_postalCode = postalCode;
		if (!StringUtil.isEmpty(postalCode)) {
		    _encodedPostalCode = StringUtil.encodeSqlLikeOperatorTarget(postalCode);
		}
	}

	/**
	 * @return the entityNum
	 */
	public String getEntityNum() {
		return _entityNum;
	}

	/**
	 * @param entityNum the entityNum to set; the first '*' is dropped from the encoded value
	 */
	public void setEntityNum(String entityNum) {
		// Null or empty input is ignored entirely, so both the raw and encoded values keep
		// whatever was set before.
		if (!StringUtil.isEmpty(entityNum)) {
		    _entityNum = entityNum;
		    // Only the first '*' is dropped before encoding, so "*12*3" is encoded from "12*3".
		    _encodedEntityNum = StringUtil.encodeSqlLikeOperatorTarget(entityNum.replaceFirst("\\*", ""));
		}
	}

	/**
	 * @return the parentEntityID
	 */
	public String getParentEntityID() {
		return _parentEntityID;
	}

	/**
	 * @param parentEntityID the parentEntityID to set
	 */
	public void setParentEntityID(String parentEntityID) {
		// Same rule as setEntityNum: empty input changes nothing, and only the first '*' is
		// removed from the encoded form.
		if (!StringUtil.isEmpty(parentEntityID)) {
		    _parentEntityID = parentEntityID;
		    _encodedParentEntityID = StringUtil.encodeSqlLikeOperatorTarget(parentEntityID.replaceFirst("\\*", ""));
	    }
	}

	/**
	 * @return the contactID
	 */
	public String getContactID() {
		return _contactID;
	}
	
	/**
	 * @return the personal id
	 */
	public String getPersonalId() {
		return _personalId;
	}

	/**
	 * @param personalId the personal id to set
	 */
	public void setPersonalId(String personalId) {
		// Empty input leaves both fields untouched.
		if (!StringUtil.isEmpty(personalId)) {
			_personalId = personalId;
			// Drops the first '*' and every dash and space before encoding, so "*123-45 6789" is
			// encoded from "123456789".
			_encodedPersonalID = StringUtil.encodeSqlLikeOperatorTarget(personalId.replaceFirst("\\*", "").replaceAll("-", "")
					                                                     .replaceAll(" ", ""));
		}
	}
	
	/**
	 * @return the encoded personal ID to allow for string pattern matching in a query
	 */	
	public String getEncodedPersonalId(){
		return _encodedPersonalID;
	}

	/**
	 * @return the encodedContactID
	 */
	public String getEncodedContactID() {
		return _encodedContactID;
	}

	/**
	 * @return the alertId
	 */
	public Long getAlertId() {
		return _alertId;
	}

	/**
	 * @param alertId the alertId to set
	 */
	public void setAlertId(Long alertId) {
		_alertId = alertId;
	}
	
	public String getEmail() {
		return _email;
	}

	/**
	 * @param email the email to set
	 */
	public void setEmail(String email) {
		_email = email;
		if (!StringUtil.isEmpty(email)) {
		    _encodedEmail = StringUtil.encodeSqlLikeOperatorTarget(email);
		}
	}

	/**
	 * @return the encodedEntityNum
	 */
	public String getEncodedEntityNum() {
		return _encodedEntityNum;
	}

	/**
	 * @return the encodedParentEntityID
	 */
	public String getEncodedParentEntityID() {
		return _encodedParentEntityID;
	}

	/**
	 * @return the encodedLastName
	 */
	public String getEncodedLastName() {
		return _encodedLastName;
	}

	/**
	 * @return the encodedFirstName
	 */
	public String getEncodedFirstName() {
		return _encodedFirstName;
	}

	/**
	 * @return the lastNameMatchType
	 */
	public String getLastNameMatchType() {
		return _lastNameMatchType;
	}

	/**
	 * @param lastNameMatchType the lastNameMatchType to set
	 */
	public void setLastNameMatchType(String lastNameMatchType) {
		_lastNameMatchType = lastNameMatchType;    
	}
	

	/**
	 * @return the addressMatchType
	 */
	public String getAddressMatchType() {
		return _addressMatchType;
	}

	/**
	 * @param addressMatchType the addressMatchType to set
	 */
	public void setAddressMatchType(String addressMatchType) {
		_addressMatchType = addressMatchType;    
	}



	/**
	 * @return the encodedAddress
	 */
	public String getEncodedAddress() {
		return _encodedAddress;
	}

	/**
	 * @return the encodedPostalCode
	 */
	public String getEncodedPostalCode() {
		return _encodedPostalCode;
	}

	/**
	 * @return the encodedEmail
	 */
	public String getEncodedEmail() {
		return _encodedEmail;
	}
	

	/**
	 * @return the number of rows
	 */
    public int getNumRows() {
        return _numRows;
    }
    

    /**
     * @param numRows the number of rows to set
     */
    public void setNumRows(int numRows) {
        _numRows = numRows;
    }


    /**
     * @return a String containing all the non-null search
     * field values of this object.
     */
    @Override
    public String toString() {
		StringBuffer sb = new StringBuffer();
		// getClass() means a subclass lists its own declared fields here, not the ones declared in
		// this class.
		Field[] fields = getClass().getDeclaredFields();
		for (Field element : fields) {

			try {
			    // Any new constant, logger or encoded field must be added to this list or it will
			    // show up in the output. Names are compared ignoring case, and null or "" values
			    // are skipped.
			    if((!"serialVersionUID".equalsIgnoreCase(element.getName())) &&
			    	(!"DEFAULT_NUM_ROWS".equalsIgnoreCase(element.getName())) &&
			    	(!"_numRows".equalsIgnoreCase(element.getName())) &&
			    	(!"_encodedAddress".equalsIgnoreCase(element.getName())) &&
			    	(!"_encodedContactID".equalsIgnoreCase(element.getName())) &&
			    	(!"_encodedEmail".equalsIgnoreCase(element.getName())) &&
			    	(!"_encodedEntityNum".equalsIgnoreCase(element.getName())) &&
			    	(!"_encodedFirstName".equalsIgnoreCase(element.getName())) &&
			    	(!"_encodedLastName".equalsIgnoreCase(element.getName())) &&
			    	(!"_encodedParentEntityID".equalsIgnoreCase(element.getName())) &&
			    	(!"_encodedPersonalID".equalsIgnoreCase(element.getName())) &&
			    	(!"_encodedPostalCode".equalsIgnoreCase(element.getName())) &&
			    	(!"log".equalsIgnoreCase(element.getName())) &&
			    	(element.get(this) != null) &&
			    	(!"".equals(element.get(this)))
			        )
			    {
			    // The separator goes only between entries, so the result has no leading or
			    // trailing comma.
			    if (sb.length() > 0)
					sb.append(", ");
                    sb.append(element.getName()).append("=").append(element.get(this));
			    }
			} catch (Exception e) {
				// A field that cannot be read is logged and left out, and the remaining fields are
				// still appended.
				log.error(" Error appending search String --- "+e.getMessage());
			}
			
		}

		return sb.toString();
    }

    /**
     * @return the loginUser
     */
	public String getLoginUser() {
		return _loginUser;
	}

	/**
	 * @param loginUser the loginUser to set
	 */
	public void setLoginUser(String loginUser) {
		_loginUser = loginUser;
	}

	public String getSearchType() {
		return _searchType;
	}


	public void setSearchType(String searchType) {
		_searchType = searchType;
	}
	
	/**
	 * Delegates to toString, so it yields the same non-empty field list.
	 */
	public String getSearchParams () {
		return toString();
	}

    /**
     * Getter for return type
     */
    public String getReturnType() {
		return _returnType;
	}


    /**
     * Setter for return type
     *
     * @param returnType return type of search   
     */
	public void setReturnType(String returnType) {
		_returnType = returnType;
	}

	/**
     * Getter for parent entity Type
     */
	public String getParentEntityType() {
		return _parentEntityType;
	}

	/**
     * Setter for parent entity Type
     *
     * @param parentEntityType 
     */
	public void setParentEntityType(String parentEntityType) {
		_parentEntityType = parentEntityType;
	}
	
	/**
	 * Getter for contact type
	 */
    public String getContactType() {
		return _contactType;
	}


    /**
     * Setter for contact type
     *
     * @param contactType 
     */
	public void setContactType(String contactType) {
		_contactType = contactType;
	}

	/**
	 * Getter for entity type
	 */
	public String getEntityType() {
		return _entityType;
	}



	/**
     * Setter for entity type
     *
     * @param entityType 
     */
	public void setEntityType(String entityType) {
		_entityType = entityType;
	}
	
	public boolean isSearchForAlert(){
		// The match is exact and case-sensitive; a null search type gives false.
		return "searchByAlert".equals(_searchType);
	}

	/**
	 * Writes the same field as setReturnType and setReturnTypeDemo, so whichever is called last
	 * wins.
	 */
	public void setReturnTypeEntity(String returnType) {
		_returnType = returnType;
	}
	
	/**
	 * Shares _returnType with setReturnType and setReturnTypeEntity.
	 */
	public void setReturnTypeDemo(String returnTypeDemo){
		_returnType = returnTypeDemo;
	}
}
