package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Team of users. Name, description and code start as "" and are never null through the setters
 * shown, which equals relies on.
 */
public class Team implements Serializable {

	private static final long serialVersionUID = 755155523573957186L;

	private long _id ;
	private long _groupId;
	private String _name="";
	private String _groupName;
	private String _code;
	private String _desc;
	private List<User> _users;
	private int _version;
	private String _lastUpdateUser;
	private String _status;
	private long _supervisor;

	private long _businessUnit;

	public Team() {
		// Ids of 0 or below mark an unsaved team; see isNew.
		_id = -1;
		_desc = "";
		_code = "";
		_users = new ArrayList<User>();
	}

	public int getVersion() {
		return _version;
	}

	public void setVersion(int teamVersion) {
		_version = teamVersion;
	}
	

	public String getLastUpdateUser() {
		return _lastUpdateUser;
	}

	public void setLastUpdateUser( String lastUpdateUser ) {
		_lastUpdateUser = lastUpdateUser;
	}

	public List<User> getUsers() {
		return _users;
	}

	public void setUsers( List<User> users ) {
		_users = users;
	}


	public String getDesc() {
		return _desc;
	}

	public void setDesc(String teamDesc) {
		// Values that StringUtil.isEmpty accepts are stored as "", others trimmed. " Ops " becomes
		// "Ops".
		_desc = StringUtil.isEmpty(teamDesc)? "": teamDesc.trim();
	}

	public long getId() {
		return _id;
	}

	public void setId(long teamID) {
		_id = teamID;
	}

	public long getGroupId() {
		return _groupId;
	}

	public void setGroupId(long groupID ) {
		this._groupId = groupID ;
	}

	public String getName() {
		return _name;
	}

	public void setName(String teamName) {
		this._name = StringUtil.isEmpty(teamName)? "" : teamName.trim();
	}

	public String getGroupName() {
		return _groupName;
	}

	public void setGroupName(String groupName) {
		this._groupName = StringUtil.isEmpty(groupName)? "": groupName.trim();
	}

	public void setSupervisor(long userId) {
		this._supervisor = userId;
	}

	public long getSupervisor() {
		return _supervisor;
	}

	public long getBusinessUnit() {
		return _businessUnit;
	}

	public void setBusinessUnit( long businessUnit ) {
		_businessUnit = businessUnit;
	}

	/**
	 * Equal when id, group id, description, name, code and version match. Users, status,
	 * supervisor and business unit are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if ( obj instanceof Team == false) {
			return false;
		}

		Team team = (Team) obj;

		if ((this._id != team._id) 
				|| (this._groupId != team._groupId)				
				|| !this._desc.equals(team._desc )
				|| !this._name.equals(team._name)
				|| !this._code.equals(team._code)
				|| (this._version != team._version) ) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result = (int) (_id ^ (_id >>> 32));
		result = 31 * result + (int) (_groupId ^ (_groupId >>> 32));
		result = 31 * result + _desc.hashCode();
		result = 31 * result + _name.hashCode();
		result = 31 * result + _code.hashCode();
		result = 31 * result + _version;
		return result;
	}
	/**
	 * @return true if this is a new team object that has not been persisted
	 */
	public boolean isNew() {
		return this._id <= 0L;
	}

	public void setStatus(String teamStatus) {
		this._status=teamStatus;
	}
	
	public String getStatus()
	{
		return this._status;
	}

	/**
	 * dump content to string
	 */
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		buf.append("Team Name: " + this.getName()).append("\n");
		buf.append("Team ID: " +this.getId()).append("\n");
		buf.append("Group ID: " + this.getGroupId()).append("\n");
		buf.append("Team Desc: " +this.getDesc()).append("\n");
		buf.append("Users:" );

		// Needs a non-null user list; setUsers accepts null.
		for (int i=0 ; i<this.getUsers().size();i++)
		{
			buf.append(this.getUsers().get(i).toString());
		}

		return buf.toString();
	}
}
