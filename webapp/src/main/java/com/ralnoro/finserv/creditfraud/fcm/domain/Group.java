/*
 * Holds a group record: name, description, code and status strings, a supervisor id, a current and
 * previous business unit, and lists of team and user ids, plus id, version and last-update user.
 * The no-arg constructor and the trimming setters keep name, description and code non-null, which
 * equals relies on when it calls equals on them. isNew treats an id of zero or below as not yet
 * stored.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
* FCM Group Entity
* 
*/
public class Group implements Serializable
{
  private static final long serialVersionUID   = -1663062905348180624L;

  private long              _id;

  private String            _name;

  private String            _status;

  private String            _groupCode;

  private String            _desc;

  private Long              _supervisor;

  /**
   * Only ids are kept, not Team objects; addTeam extracts the id from the Team it is given.
   */
  private List<Long>           _teams;
  private List<Long>           _users;

  private Long              _businessUnit;
  /**
   * Only read and written through its own accessors; nothing in this class copies _businessUnit
   * into it.
   */
  private Long              _oldBusinessUnit;

  private int               _version;
  private String            _lastUpdateUser;

  public int getVersion()
  {
    return _version;
  }

  public void setVersion(int groupVersion)
  {
    _version = groupVersion;
  }

  public String getLastUpdateUser()
  {
    return _lastUpdateUser;
  }

  public void setLastUpdateUser(String lastUpdateUser)
  {
    _lastUpdateUser = lastUpdateUser;
  }

  public List<Long> getTeams()
  {
    return _teams;
  }

  public void setTeams(List<Long> teams)
  {
    _teams = teams;
  }

  /**
   * Creates the list on demand because setTeams may have stored null; only team.getId() is added,
   * and duplicates are not checked.
   */
  public void addTeam(Team team)
  {
    if(getTeams() == null)
    {

      _teams = new ArrayList<Long>();
    }
    
    _teams.add(team.getId());
  }

  /**
   * Strings start empty and lists start empty rather than null; _id stays 0, so a fresh group
   * reports isNew() as true.
   */
  public Group()
  {
    _desc = "";
    _name = "";
    _status = "";
    _groupCode = "";
    _teams = new ArrayList<Long>();
    _users =  new ArrayList<Long>();
  }

  /**
   * Copies nothing: every field keeps its Java default, so strings and lists are null and the
   * defaults of the no-arg constructor are not applied.
   */
  public Group(Group group)
  {
  }

  public String getDesc()
  {
    return _desc;
  }

  /**
   * Values StringUtil.isEmpty accepts become "", others are trimmed, e.g. "  Ops " is stored as
   * "Ops"; setName and setGroupCode follow the same rule.
   */
  public void setDesc(String groupDesc)
  {
    _desc = (!StringUtil.isEmpty(groupDesc) ? groupDesc.trim() : "");
  }

  public long getId()
  {
    return _id;
  }

  public void setId(long groupID)
  {
    this._id = groupID;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String groupName)
  {
    _name = (!StringUtil.isEmpty(groupName) ? groupName.trim() : "");
  }

  public String getStatus()
  {
    return _status;
  }

  public void setStatus(String groupStatus)
  {
    _status = groupStatus;
  }

  public String getGroupCode()
  {
    return _groupCode;
  }

  public void setGroupCode(String groupTypeCode)
  {
    _groupCode = (!StringUtil.isEmpty(groupTypeCode) ? groupTypeCode.trim() : "");
  }

  public void setSupervisor(Long userId)
  {
    _supervisor = userId;
  }

  public Long getSupervisor()
  {
    return _supervisor;
  }
  
  public void setBusinessUnit(Long businessUnit)
  {
    this._businessUnit = businessUnit;
  }

  public Long getBusinessUnit()
  {
    return _businessUnit;
  }

  /**
   * Matches on id, description, name, status, group code and version; status is compared
   * null-safely because setStatus stores its argument as given. Teams, users, supervisor and
   * business units are ignored.
   */
  public boolean equals(Object obj)
  {

    if (!(obj instanceof Group)) { return false; }

    Group group = (Group) obj;

    if (_id == group._id && _desc.equals(group._desc) && _name.equals(group._name)
        && (_status == null ? group._status == null : _status.equals(group._status))
        && _groupCode.equals(group._groupCode)
        && _version == group._version)
      return true;
    return false;
  }

  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("Group Definition").append("\n");
    buf.append("Group Name: " + getName()).append("\n");
    buf.append("Group ID: " + getId()).append("\n");
    buf.append("Group Desc: " + getDesc()).append("\n");
    buf.append("Group TypeCode: " + getGroupCode()).append("\n");
    buf.append("Teams: ").append("\n");
    // Team ids are appended with no separator, so teams 3 and 14 print as "314".
    for (Iterator<Long> teamIter = getTeams().iterator(); teamIter.hasNext();)
    {
      buf.append(teamIter.next().toString());
    }
    return buf.toString();
  }

  /**
   * Zero or negative ids count as unsaved, e.g. the default 0 or -1.
   */
  public boolean isNew()
  {
    return _id <= 0;
  }

public List<Long> getUsers() {
	return _users;
}

public void setUsers(List<Long> users) {
	_users = users;
}

public Long getOldBusinessUnit() {
	return _oldBusinessUnit;
}

public void setOldBusinessUnit(Long oldBusinessUnit) {
	_oldBusinessUnit = oldBusinessUnit;
}
}
