/*
 * Holds one team's name, description, group, supervisor, business unit, status and version, plus
 * the chosen users, as plain bean properties with no validation.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.struts.action.ActionForm;

/**
 * Captures a team from the team definition screen. The selected users are kept as the submitted id strings.
 */
public class TeamDefinitionForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private long _id;
	private String _name;
	private String _desc;
	private long _groupId;
	private long _supervisor;
	/**
	 * Unlike the message form's Long business unit, this is a primitive long and reads 0 until
	 * set, as do the group and supervisor ids.
	 */
	private long _businessUnit;
	private String _status;
	private int _version;
	private List<String> _users = new ArrayList<String>();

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

	public String getDesc() {
		return _desc;
	}

	public void setDesc(String value) {
		_desc = value;
	}

	public long getGroupId() {
		return _groupId;
	}

	public void setGroupId(long value) {
		_groupId = value;
	}

	public long getSupervisor() {
		return _supervisor;
	}

	public void setSupervisor(long value) {
		_supervisor = value;
	}

	public long getBusinessUnit() {
		return _businessUnit;
	}

	public void setBusinessUnit(long value) {
		_businessUnit = value;
	}

	public String getStatus() {
		return _status;
	}

	public void setStatus(String value) {
		_status = value;
	}

	public int getVersion() {
		return _version;
	}

	public void setVersion(int value) {
		_version = value;
	}

	public List<String> getUsers() {
		return _users;
	}

	/** Takes the ids selected on the screen. */
	public void setAssignedUsers(String[] ids) {
		// Read back through getUsers under a different property name. A null array gives an empty
		// list. Otherwise the strings are copied as submitted, so no blank or duplicate entry is
		// removed.
		_users = ids == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(ids));
	}

}
