/*
 * Form values for adding or editing an analyst: contact fields, a status, id and version, a team
 * with its old values, and arrays of selected roles, business units, multi-org entries and alert
 * types. Array setters take the raw selections. getBusinessUnits, getMultiOrgs, getRoles and
 * getAlertTypes offer those selections as lists, and alert types go through EntityType.valueOf.
 * setTeam fills the team id and version from one colon-joined string, and toString dumps every
 * declared field by reflection.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.model;

import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Userdefinition is a POJO for holding onto form values when adding/editing analyst(s)
 */
public class UserDefinition implements Serializable {
	
	private static final long serialVersionUID = 3524794549973395495L;
	/**
	 * Separator for the combined team string read by setTeam.
	 */
	private static final String DELIMETER = ":";
	
	/**
	 * id and version default to 0, which reset also restores.
	 */
	private long id;
	private String username;
	private String lastName;
	private String firstName;
	private String status;
	private String phoneNumber;
	/**
	 * Selections are stored as arrays, and the list getters below build their lists from them on
	 * each call.
	 */
	private Integer[] multiOrgSels;
	private Long[] businessUnitSels;
	private String[] alertTypeSels;
	private String emailAddress;
	private Integer[] roleSels;
	private int version;
	private String teamId;
    private String oldTeamId;
	private String teamVersion;
    private String oldTeamVersion;

	public String getEmailAddress() {
		return emailAddress;
	}
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	public Integer[] getMultiOrgSels() {
		return multiOrgSels;
	}
	
	public Long[] getBusinessUnitSels() {
		return businessUnitSels;
	}
	
	public void setBusinessUnitSels(Long[] businessUnitSels) {
		this.businessUnitSels = businessUnitSels;
	}
	
	/**
	 * Built by ListUtil from the current array each time it is called.
	 */
	public List<Long> getBusinessUnits() {
		return ListUtil.asList(this.businessUnitSels);
	}
	
	public String[] getAlertTypeSels() {
		return alertTypeSels;
	}
	
	public void setAlertTypeSels(String[] alertTypeSels) {
		this.alertTypeSels = alertTypeSels;
	}
	
	/**
	 * Returns null, not an empty list, when no alert types were set. Otherwise it converts each
	 * string in array order through EntityType.valueOf, so the list has the same length as
	 * alertTypeSels.
	 */
	public List<EntityType> getAlertTypes() {
		if (alertTypeSels == null) {
			return null;
		}
		List<EntityType> list = new ArrayList<EntityType>(this.alertTypeSels.length);
		for (String val : this.alertTypeSels) { list.add(EntityType.valueOf(val)); }
		return list;
	}
	
	public void setMultiOrgSels(Integer[] multiOrgs) {
		this.multiOrgSels  = multiOrgs;
	}
	
	public List<Integer> getMultiOrgs() {
		return ListUtil.asList(this.multiOrgSels);
	}
	
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public Integer[] getRoleSels() {
		return roleSels;
	}
	
	public void setRoleSels(Integer[] roles) {
		this.roleSels = roles;
	}

	public List<Integer> getRoles() {
		return ListUtil.asList(this.roleSels);
	}

	/**
	 * Expects "id:version"; for example "42:3" sets teamId to "42" and teamVersion to "3". A null
	 * or empty value, or one without a colon, changes nothing, and parts past the second are
	 * ignored.
	 */
	public void setTeam(String team) {
		if (team != null && team.length() > 0) {
			String[] values = team.split(DELIMETER);
			if (values.length > 1) {
				setTeamId(values[0]);
				setTeamVersion(values[1]);
			}
		}
	}
	public String getOldTeamId() {
		return oldTeamId;
	}
	public void setOldTeamId(String oldTeamId) {
		this.oldTeamId = oldTeamId;
	}
	public String getOldTeamVersion() {
		return oldTeamVersion;
	}
	public void setOldTeamVersion(String oldTeamVersion) {
		this.oldTeamVersion = oldTeamVersion;
	}
	public String getTeamId() {
		return teamId;
	}
	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}
	public String getTeamVersion() {
		return teamVersion;
	}
	public void setTeamVersion(String teamVersion) {
		this.teamVersion = teamVersion;
	}


	/**
	 * Clears every field, setting id and version to 0 and each reference field to null.
	 */
	public void reset()
	{
		this.id = 0;
		this.username = null;
		this.firstName = null;
		this.lastName = null;
		this.phoneNumber = null;
		this.status = null;
		this.emailAddress = null;
		this.roleSels = null;
		this.businessUnitSels = null;
		this.multiOrgSels = null;
		this.alertTypeSels = null;
		this.version = 0;
		this.teamId = null;
		this.oldTeamId = null;
		this.teamVersion = null;
		this.oldTeamVersion = null;
	}
	
	/**
	 * Lists each field declared on the runtime class, in reflection's unspecified order, as name,
	 * tab, value and CRLF, including the static constants. Arrays print as their type and hash,
	 * not their contents. A field that throws is reported by printStackTrace and skipped.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer(3000);
		Field[] fields = this.getClass().getDeclaredFields();
		sb.append("FORM-------------------------------------------------\r\n");
		for (int i=0; i < fields.length; i++) {
			try {
				sb.append(fields[i].getName()).append(" =\t").append(fields[i].get(this)).append("\r\n");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
}
