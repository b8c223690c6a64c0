package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.creditfraud.common.util.Encryption;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * Member details held as plain nullable fields. Only setDob and setPersonalID do more than assign:
 * each also stores an encrypted form of its value, read through getDobHash and getPersonalIDHash.
 * Neither of those two has a setter.
 */
public class Member {

	private String _addressLine1;
	private String _addressLine2;
	private String _addressLine3;
	private String _addressLine4;
	private Double _averageBalance;
	private String _businessNature;
	private String _classification;
	private String _city;
	private String _country;
	private String _countryRegistration;
	private Date _dob;
	private String _email;
	private String _employerName;
	private String _facilityGrading;
	private String _fullName;
	private String _fullNameLocal;
	private String _gender;
	private String _homePhone1;
	private String _homePhone2;
	private Double _incomeAmount;
	private String _languageCode;
	private String _mobilePhone1;
	private String _mobilePhone2;
	private String _nationality;
	private String _personalID;
	private String _personalIDType;
	private String _postalCode;
	private String _relationshipType;
	private String _stateProvinceName;
	private String _workPhone1;
	private String _workPhone2;
	/**
	 * Written only by setDob and setPersonalID. They stay null until those setters get a non-null
	 * value, and a later null argument leaves the previous value in place.
	 */
	private String _dobHash;
	private String _personalIdHash;
	
	/**
	 * @return member address line1, may be null
	 */
	public String getAddressLine1() {
		return _addressLine1;
	}
	/**
	 * @param addressLine1 member address line1, may be null
	 */
	public void setAddressLine1(String addressLine1) {
		this._addressLine1 = addressLine1;
	}
	/**
	 * @return member address line2, may be null
	 */
	public String getAddressLine2() {
		return _addressLine2;
	}
	/**
	 * @param addressLine2 member address line2, may be null
	 */
	public void setAddressLine2(String addressLine2) {
		this._addressLine2 = addressLine2;
	}
	/**
	 * @return member address line3, may be null
	 */
	public String getAddressLine3() {
		return _addressLine3;
	}
	/**
	 * @param addressLine3 member address line3, may be null
	 */
	public void setAddressLine3(String addressLine3) {
		this._addressLine3 = addressLine3;
	}
	/**
	 * @return member address line4, may be null
	 */
	public String getAddressLine4() {
		return _addressLine4;
	}
	/**
	 * @param addressLine4 member address line4, may be null
	 */
	public void setAddressLine4(String addressLine4) {
		this._addressLine4 = addressLine4;
	}
	/**
	 * @return member average balance, may be null
	 */
	public Double getAverageBalance() {
		return _averageBalance;
	}
	/**
	 * @param averageBalance member average balance, may be null
	 */
	public void setAverageBalance(Double averageBalance) {
		this._averageBalance = averageBalance;
	}
	/**
	 * @return member business nature, may be null
	 */
	public String getBusinessNature() {
		return _businessNature;
	}
	/**
	 * @param businessNature member business nature, may be null
	 */
	public void setBusinessNature(String businessNature) {
		this._businessNature = businessNature;
	}
	/**
	 * @return member classification, may be null
	 */
	public String getClassification() {
		return _classification;
	}
	/**
	 * @param classification member classification, may be null
	 */
	public void setClassification(String classification) {
		this._classification = classification;
	}
	/**
	 * @return member city, may be null
	 */
	public String getCity() {
		return _city;
	}
	/**
	 * @param city member city, may be null
	 */
	public void setCity(String city) {
		this._city = city;
	}
	/**
	 * @return member country, may be null
	 */
	public String getCountry() {
		return _country;
	}
	/**
	 * @param country member country, may be null
	 */
	public void setCountry(String country) {
		this._country = country;
	}
	/**
	 * @return member country registration, may be null
	 */
	public String getCountryRegistration() {
		return _countryRegistration;
	}
	/**
	 * @param countryRegistration member country registration, may be null
	 */
	public void setCountryRegistration(String countryRegistration) {
		this._countryRegistration = countryRegistration;
	}
	/**
	 * @return the member's dob, may be null.
	 */
	public Date getDob() {
		return _dob;
	}
	/**
	 * @param dob the member's dob. If provided, the dob hash is set.
	 */
	public void setDob(Date dob) {
		this._dob = dob;
		// The input to Encryption.encrypt is the millisecond timestamp as decimal text. A dob of
		// 86400000 ms after the epoch is passed as "86400000". The time of day is part of the
		// input, so two dates on the same day but at different times give different inputs.
		if (_dob != null)
			this._dobHash = Encryption.encrypt(String.valueOf(dob.getTime()));
	}
	/**
	 * Null until setDob has been called with a non-null date.
	 */
	public String getDobHash() {
		return _dobHash;
	}
	/**
	 * @return member email, may be null
	 */
	public String getEmail() {
		return _email;
	}
	/**
	 * @param email member email, may be null
	 */
	public void setEmail(String email) {
		this._email = email;
	}
	/**
	 * @return member employer name, may be null
	 */
	public String getEmployerName() {
		return _employerName;
	}
	/**
	 * @param employerName member employer name, may be null
	 */
	public void setEmployerName(String employerName) {
		this._employerName = employerName;
	}
	/**
	 * @return member facility grading, may be null
	 */
	public String getFacilityGrading() {
		return _facilityGrading;
	}
	/**
	 * @param facilityGrading member facility grading, may be null
	 */
	public void setFacilityGrading(String facilityGrading) {
		this._facilityGrading = facilityGrading;
	}
	
	/**
	 * @return member full name, may be null
	 */
	public String getFullName() {
		return _fullName;
	}
	/**
	 * @param fullName member full name, may be null
	 */
	public void setFullName(String fullName) {
		this._fullName = fullName;
	}
	/**
	 * @return member full name, local value, may be null
	 */
	public String getFullNameLocal() {
		return _fullNameLocal;
	}
	/**
	 * @param fullNameLocal member full name, local value, may be null
	 */
	public void setFullNameLocal(String fullNameLocal) {
		this._fullNameLocal = fullNameLocal;
	}
	/**
	 * @return member gender, may be null
	 */
	public String getGender() {
		return _gender;
	}
	/**
	 * @param gender member gender, may be null
	 */
	public void setGender(String gender) {
		this._gender = gender;
	}
	/**
	 * @return member home phone, may be null
	 */
	public String getHomePhone1() {
		return _homePhone1;
	}
	/**
	 * @param homePhone1 member home phone, may be null
	 */
	public void setHomePhone1(String homePhone1) {
		this._homePhone1 = homePhone1;
	}
	/**
	 * @return member home phone, may be null
	 */
	public String getHomePhone2() {
		return _homePhone2;
	}
	/**
	 * @param homePhone2 member home phone, may be null
	 */
	public void setHomePhone2(String homePhone2) {
		this._homePhone2 = homePhone2;
	}
	/**
	 * @return member income amount, may be null
	 */
	public Double getIncomeAmount() {
		return _incomeAmount;
	}
	/**
	 * @param incomeAmount member income amount, may be null
	 */
	public void setIncomeAmount(Double incomeAmount) {
		this._incomeAmount = incomeAmount;
	}
	/**
	 * @return member language code, may be null
	 */
	public String getLanguageCode() {
		return _languageCode;
	}
	/**
	 * @param languageCode member language code, may be null
	 */
	public void setLanguageCode(String languageCode) {
		this._languageCode = languageCode;
	}
	/**
	 * @return member mobile phone, may be null
	 */
	public String getMobilePhone1() {
		return _mobilePhone1;
	}
	/**
	 * @param mobilePhone1 member mobile phone, may be null
	 */
	public void setMobilePhone1(String mobilePhone1) {
		this._mobilePhone1 = mobilePhone1;
	}
	/**
	 * @return member mobile phone, may be null
	 */
	public String getMobilePhone2() {
		return _mobilePhone2;
	}
	/**
	 * @param mobilePhone2 member mobile phone, may be null
	 */
	public void setMobilePhone2(String mobilePhone2) {
		this._mobilePhone2 = mobilePhone2;
	}
	/**
	 * @return member nationality, may be null
	 */
	public String getNationality() {
		return _nationality;
	}
	/**
	 * @param nationality member nationality, may be null
	 */
	public void setNationality(String nationality) {
		this._nationality = nationality;
	}
	/**
	 * @return member personal ID, may be null
	 */
	public String getPersonalID() {
		return _personalID;
	}
	/**
	 * @param personalID member personal ID. If provided, the personal ID hash is set.
	 */
	public void setPersonalID(String personalID) {
		this._personalID = personalID;
		// Only the text passed to Encryption.encrypt is trimmed; the stored ID keeps its spaces. "
		// AB12 " and "AB12" both give the encrypted input "AB12", while getPersonalID returns each
		// exactly as it was set.
		if (_personalID != null)
			this._personalIdHash = Encryption.encrypt(personalID.trim());
	}
	/**
	 * Null until setPersonalID has been called with a non-null value.
	 */
	public String getPersonalIDHash() {
		return _personalIdHash;
	}
	/**
	 * @return member personal ID type, may be null
	 */
	public String getPersonalIDType() {
		return _personalIDType;
	}
	/**
	 * @param personalIDType member personal ID type, may be null
	 */
	public void setPersonalIDType(String personalIDType) {
		this._personalIDType = personalIDType;
	}
	/**
	 * @return member postal code, may be null
	 */
	public String getPostalCode() {
		return _postalCode;
	}
	/**
	 * @param postalCode member postal code, may be null
	 */
	public void setPostalCode(String postalCode) {
		this._postalCode = postalCode;
	}
	/**
	 * @return member relationship type, may be null
	 */
	public String getRelationshipType() {
		return _relationshipType;
	}
	/**
	 * @param relationshipType member relationship type, may be null
	 */
	public void setRelationshipType(String relationshipType) {
		this._relationshipType = relationshipType;
	}
	/**
	 * @return member state/province, may be null
	 */
	public String getStateProvinceName() {
		return _stateProvinceName;
	}
	/**
	 * @param stateProvinceName member state/province, may be null
	 */
	public void setStateProvinceName(String stateProvinceName) {
		this._stateProvinceName = stateProvinceName;
	}
	/**
	 * @return member work phone, may be null
	 */
	public String getWorkPhone1() {
		return _workPhone1;
	}
	/**
	 * @param workPhone1 member work phone, may be null
	 */
	public void setWorkPhone1(String workPhone1) {
		this._workPhone1 = workPhone1;
	}
	/**
	 * @return member work phone, may be null
	 */
	public String getWorkPhone2() {
		return _workPhone2;
	}
	
	/**
	 * @param workPhone2 member work phone, may be null
	 */
	public void setWorkPhone2(String workPhone2) {
		this._workPhone2 = workPhone2;
	}
	
	/**
	 * Lists every non-null field as "name =\tvalue, ", including the dob and personal ID hashes.
	 * Field order follows getDeclaredFields, which the platform does not guarantee. A field that
	 * cannot be read is printed as a stack trace and left out.
	 */
	@Override
	public String toString()	{
		// Because this uses getClass(), a subclass would list only its own declared fields, not
		// the ones here.
		Field[] fields = this.getClass().getDeclaredFields();

		// Now loop through and write out the non-null values to the string.
		StringBuffer sb = new StringBuffer(3000);

		sb.append("\nMember -------------------------------------------------\r\n");
		for (int i = 0; i < fields.length; i++)	{
			try {
				// The field is read twice, once for the null check and once for the value that is
				// appended.
				if (fields[i].get(this) != null){
					sb.append(fields[i].getName()).append(" =\t").append(fields[i].get(this)).append(", ");
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}		
		return sb.toString();
	}

}
