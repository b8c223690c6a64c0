/*
 * Carries a user's name, contact details, status and roles for the REST layer. The id is a Long,
 * and equality comes from AnyDTO, so none of the fields here, roles included, affect equals or the
 * hash. Roles keep the order they were added in.
 */
package com.ralnoro.finserv.creditfraud.mapper.dto;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A user as the REST API shows it: name, contact details, status and roles.
 */
public class UserDTO extends AnyDTO<Long> {

	private static final long serialVersionUID = 1L;

	private String firstName;
	private String lastName;
	private String emailAddress;
	private String phoneNumber;
	private String status;
	private Set<RoleDTO> roles = new LinkedHashSet<RoleDTO>();

	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; }
	public String getLastName() { return lastName; }
	public void setLastName(String lastName) { this.lastName = lastName; }
	public String getEmailAddress() { return emailAddress; }
	public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }
	public String getPhoneNumber() { return phoneNumber; }
	public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }

	public Set<RoleDTO> getRoles() {
		// Callers get a read-only view. It shows later addRole calls, and calling add on it throws
		// UnsupportedOperationException.
		return Collections.unmodifiableSet(roles);
	}

	public void addRole(RoleDTO role) {
		// A null role is dropped without error. A role equal to one already held is not added
		// twice.
		if (role != null) roles.add(role);
	}
}
