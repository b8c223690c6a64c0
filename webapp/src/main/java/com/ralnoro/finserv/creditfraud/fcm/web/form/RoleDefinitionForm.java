/*
 * Holds one role's name, description and version, plus two id selections, privileges and assigned
 * users, as plain bean properties.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.struts.action.ActionForm;

/**
 * Captures a role from the role definition screen.
 */
public class RoleDefinitionForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private long _id;
	private String _name;
	private String _description;
	private int _version;
	private List<Long> _privileges = new ArrayList<Long>();
	private List<Long> _assignedUsers = new ArrayList<Long>();

	public long getId() {
		return _id;
	}

	public void setId(long value) {
		_id = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(String value) {
		_name = value;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String value) {
		_description = value;
	}

	public int getVersion() {
		return _version;
	}

	public void setVersion(int value) {
		_version = value;
	}

	public List<Long> getPrivileges() {
		return _privileges;
	}

	/** Takes the ids selected on the screen. */
	public void setAssignedPrivileges(Long[] ids) {
		_privileges = ids == null ? new ArrayList<Long>() : new ArrayList<Long>(Arrays.asList(ids));
	}

	/**
	 * The read property is assignedUsers but the write property is assignedUserIds, so the same
	 * list goes by two names.
	 */
	public List<Long> getAssignedUsers() {
		return _assignedUsers;
	}

	/** Takes the ids selected on the screen. */
	public void setAssignedUserIds(Long[] ids) {
		// A null array yields an empty list, so neither list getter returns null. Otherwise the
		// ids are copied, duplicates included.
		_assignedUsers = ids == null ? new ArrayList<Long>() : new ArrayList<Long>(Arrays.asList(ids));
	}

}
