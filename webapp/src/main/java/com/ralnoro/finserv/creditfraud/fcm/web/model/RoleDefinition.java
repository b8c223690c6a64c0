package com.ralnoro.finserv.creditfraud.fcm.web.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * RoleDefinition is a POJO for holding onto form values when adding/editing a role: its name,
 * description, version, and the ids of the privileges it grants and of the users assigned to it.
 */
public class RoleDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private String description;
	private int version;
	private List<Long> privileges = new ArrayList<Long>();
	private List<Long> assignedUsers = new ArrayList<Long>();

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public List<Long> getPrivileges() {
		return privileges;
	}
	public void setPrivileges(List<Long> privileges) {
		this.privileges = privileges;
	}
	public List<Long> getAssignedUsers() {
		return assignedUsers;
	}
	public void setAssignedUsers(List<Long> assignedUsers) {
		this.assignedUsers = assignedUsers;
	}
}
