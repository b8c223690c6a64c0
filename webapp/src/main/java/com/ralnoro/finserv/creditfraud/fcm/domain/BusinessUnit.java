package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.mapper.builder.BusinessUnitBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
* A BusinessUnit definition
*/
@JsonAutoDetect
@JsonPropertyOrder({ "version", "id", "name", "description", "tenantMultiOrgId" })
public class BusinessUnit implements Serializable {

    private static final long serialVersionUID = -1663062905348180624L;
    // One builder instance is created when the class loads and is shared by every caller.
    public static final transient BusinessUnitBuilder newBuilder = BusinessUnitBuilder.aBusinessUnit(); 
    // Serialized to JSON as "version". This is the REST schema version, not the persisted
    // _version, which is ignored in JSON.
    @JsonProperty("version")
    private int restSchemaVersion = 1;
    private long    _id;
    private String  _name;
    private String  _desc = "";
    // Exposed in JSON as "tenantMultiOrgId" through its getter.
    private int     _rootMultiOrgId;
    private @JsonIgnore String _lastUpdateUser;
    private @JsonIgnore List<User>  _users;
    private @JsonIgnore String _deleteAllowedMsg;
    private @JsonIgnore int      _version;
    /**
     * @return the _version
     */
    @JsonIgnore
    public int getVersion() {
        return _version;
    }
    /**
     * @return the _deleteAllowedMsg
     */
    @JsonIgnore
    public String getDeleteAllowedMsg() {
        return _deleteAllowedMsg;
    }
    /**
     * @param deleteAllowedMsg the _deleteAllowedMsg to set
     */
    public void setDeleteAllowedMsg(String deleteAllowedMsg) {
        this._deleteAllowedMsg = deleteAllowedMsg;
    }
    /**
     * @param businessUnitVersion the _version to set
     */
    public void setVersion(int businessUnitVersion) {
        _version = businessUnitVersion;
    }
    /**
     * @return the _lastUpdateUser
     */
    @JsonIgnore
    public String getLastUpdateUser() {
        return _lastUpdateUser;
    }
    /**
     * @param lastUpdateUser the _lastUpdateUser to set
     */
    public void setLastUpdateUser(String lastUpdateUser) {
        this._lastUpdateUser = lastUpdateUser;
    }
    /**
     * @return the _rootMultiOrgId
     */
    @JsonProperty("tenantMultiOrgId")
    public int getRootMultiOrgId() {
        return _rootMultiOrgId;
    }
    /**
     * @param rootMultiOrgId the _rootMultiOrgId to set
     */
    public void setRootMultiOrgId(int rootMultiOrgId) {
        this._rootMultiOrgId = rootMultiOrgId;
    }
    /**
     * No-args Constructor
     */
    public BusinessUnit() {
        _name = "";
        // An id of -1 marks the unit as unsaved, so isNew() returns true. The name and description
        // start as "" so that equals never dereferences null.
        _id = -1;
        _users = new ArrayList<User>();
    }
    /**
     * @return the _desc
     */
    @JsonProperty("description")
    public String getDesc() {
        return _desc;
    }
    /**
     * @param businessUnitDesc the _desc to set
     */
    public void setDesc(String businessUnitDesc) {
        // Null or empty input becomes "", and anything else is trimmed, e.g. "  Retail " becomes
        // "Retail". This keeps _desc non-null for equals.
        this._desc = !StringUtil.isEmpty(businessUnitDesc) ? businessUnitDesc.trim() : "";
    }
    /**
     * @return the _id
     */
    public long getId() {
        return _id;
    }
    /**
     * @param businessUnitID the _id to set
     */
    public void setId(long businessUnitID) {
        _id = businessUnitID;
    }
    /**
     * @return the _name
     */
    public String getName() {
        return _name;
    }
    /**
     * @param businessUnitName the _name to set
     */
    public void setName(String businessUnitName) {
        // Same normalization as setDesc, which keeps _name non-null for equals.
        this._name = !StringUtil.isEmpty(businessUnitName) ? businessUnitName.trim() : "";
    }
    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // A null argument fails instanceof and yields false. Only id, description, name and
        // version are compared; users, rootMultiOrgId and lastUpdateUser are ignored.
        if (!(obj instanceof BusinessUnit)) return false;
        BusinessUnit businessUnit = (BusinessUnit)obj;
        return ((_id == businessUnit._id)
                && _desc.equals(businessUnit._desc)
                && _name.equals(businessUnit._name)
                && _version == businessUnit._version);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the same fields as equals: id, description, name and version.
        int result = (int) (_id ^ (_id >>> 32));
        result = 31 * result + (_desc == null ? 0 : _desc.hashCode());
        result = 31 * result + (_name == null ? 0 : _name.hashCode());
        result = 31 * result + _version;
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The output lists only name, id and description.
        StringBuffer buf = new StringBuffer();
        buf.append("Business Unit Definition").append("\n");
        buf.append("Business Unit Name: " + getName()).append("\n");
        buf.append("Business Unit ID: " + getId()).append("\n");
        buf.append("Business Unit Desc: " + getDesc()).append("\n");
        return buf.toString();
    }

    /**
     * @return true if the business unit has not been persisted yet
     */
    @JsonIgnore
    public boolean isNew() {
        // Any id of 0 or below counts as unsaved, including the -1 default.
        return (_id <= 0);
    }
    /**
     * @return the users
     */
    @JsonIgnore
    public List<User> getUsers() {
      return _users;
    }
    /**
     * @param users the users to set
     */
    public void setUsers(List<User> users) {
      // The list is stored as given, with no copy, so later changes by the caller show through.
      _users = users;
    }
}
