package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Represent a Business Unit.
 *
 * BUs in the system are assigned to users.
 */
@JsonAutoDetect
@JsonPropertyOrder({"version", "id", "name", "description", "tenantMultiOrgId"})
public class BusinessUnit implements Serializable {

    private static final long serialVersionUID   = -1663062905348180624L;

    @JsonProperty("version")
    private int  restSchemaVersion = 1; // version of the REST field definitions, exposed as JSON field "version"

    private long _id;
    private String _name;
    private String _desc        = "";    // default value is empty string
    private int _rootMultiOrgId;
    @JsonIgnore()
    private String _lastUpdateUser;
    @JsonIgnore()
    private List<User> _users;
    @JsonIgnore()
    private String _deleteAllowedMsg;
    @JsonIgnore()
    private int _version;

    /**
     * Empty constructor, needed for serialization of object to JSON.
     * Starts with an empty name, an unassigned ID and no users.
     */
    public BusinessUnit() {
        // Together with the setters, these defaults keep _name and _desc non-null, which equals
        // relies on when it calls equals on them.
        this._name = "";			// default value is empty string
        this._id = -1L;				// unassigned ID
        this._users = new ArrayList<User>();
    }

    /**
     * JSON field "description". Long textual description of the Business Unit.
     * @return The business unit description.
     */
    @JsonProperty("description")
    public String getDesc() {
        return this._desc;
    }

    /**
     * Setter for JSON field "description". Long textual description of the Business Unit.
     * The value is trimmed; null or empty becomes an empty string.
     *
     * @param businessUnitDesc Description.
     */
    public void setDesc(String businessUnitDesc) {
        // Input that StringUtil.isEmpty accepts is stored as an empty string. Anything else is
        // trimmed.
        this._desc = !StringUtil.isEmpty(businessUnitDesc) ? businessUnitDesc.trim() : "";
    }

    /**
      * The ID for this business unit.
      * JSON field "id".
      *
      * @return The ID of this object.
      */
    public long getId() {
        return this._id;
    }

    /**
     * Setter for JSON field "id". The ID for this business unit.
     *
     * @param businessUnitID New ID.
     */
    public void setId(long businessUnitID) {
        this._id = businessUnitID;
    }

    /**
     * Name of the business unit. JSON field "name".
     *
     * @return Name of the business unit
     */
    public String getName() {
        return this._name;
    }

    /**
     * Set a new name for this business unit.
     * The value is trimmed; null or empty becomes an empty string.
     *
     * @param businessUnitName New name
     */
    public void setName(String businessUnitName) {
        this._name = !StringUtil.isEmpty(businessUnitName) ? businessUnitName.trim() : "";
    }

    /**
     * Compute whether two business units are equal. This is done by checking that these
     * key members are the same:
     *   - ID
     *   - Description
     *   - Name
     *   - Version
     *
     * @param obj Object to compare to. This method checks that the object is
     *  a business unit object, and ensures that a number of fields are the same.
     * @return <code>true</code> if the object is, in fact, a business unit and all
     *  key fields are the same as this one's. <code>false</code> otherwise (i.e. not a BU
     *   object or mismatch in key fields).
     */
    @Override
    public boolean equals(Object obj) {
        // is it a BU ? If not, false
        if (!(obj instanceof BusinessUnit))
            return false;
        else {
     // we have two BUs. Check key characteristics
            BusinessUnit businessUnit = (BusinessUnit) obj;
            // Root multi-org ID, users, last update user and delete message take no part in
            // equality.
            if (this._id == businessUnit._id
                   && this._desc.equals(businessUnit._desc)
                   && this._name.equals(businessUnit._name)
                   && this._version == businessUnit._version)
                return true;
            else
                return false;
        }
    }

    @Override
    public int hashCode() {
        // Built from the same key members that equals compares.
        int result = (int) (this._id ^ (this._id >>> 32));
        result = 31 * result + this._desc.hashCode();
        result = 31 * result + this._name.hashCode();
        result = 31 * result + this._version;
        return result;
    }

    /**
     * Provide a human-readable description of this business unit. Prints name, desc and id.
     *
     * Mainly for debug purposes.
     *
     * @return A human-readable description of this entity.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Business Unit Definition").append("\n");
        buf.append("Business Unit Name: " + this.getName()).append("\n");
        buf.append("Business Unit ID: " + this.getId()).append("\n");
        buf.append("Business Unit Desc: " + this.getDesc()).append("\n");
        return buf.toString();
    }

    /**
     * Compute whether or not this is a new BU, based on ID.
     *
     * Objects with negative or 0 IDs are new.
     *
     * @return <code>true</code> if this is a new BU (with negative, unassigned ID). <code>false</code>
     *   otherwise.
     */
    @JsonIgnore
    public boolean isNew() {
        // The -1 set by the constructor and an ID of 0 both count as new.
        return this._id <= 0;
    }

    /**
     * Get the version of this business unit.
     *
     * @return The BU version. It is NOT the version of the REST API field definitions.
     */
    @JsonIgnore
    public int getVersion() {
        return _version;
    }

    /**
     * Set a new version.
     *
     * @param businessUnitVersion The new version.
     */
    public void setVersion(int businessUnitVersion) {
        _version = businessUnitVersion;
    }

    @JsonIgnore
    public String getLastUpdateUser() {
        return _lastUpdateUser;
    }

    public void setLastUpdateUser(String lastUpdateUser) {
        _lastUpdateUser = lastUpdateUser;
    }

    @JsonIgnore
    public List<User> getUsers() {
        return _users;
    }

    public void setUsers(List<User> users) {
        // Stored as given. Passing null replaces the empty list the constructor created.
        _users = users;
    }

    @JsonIgnore
    public String getDeleteAllowedMsg() {
        return _deleteAllowedMsg;
    }

    public void setDeleteAllowedMsg(String deleteAllowedMsg) {
        _deleteAllowedMsg = deleteAllowedMsg;
    }

    /**
     * Get root multi-org ID associated with this business unit.
     * JSON field "tenantMultiOrgId".
     *
     * @return The root multiorg ID.
     */
    @JsonProperty("tenantMultiOrgId")
    public int getRootMultiOrgId() {
        // Serialized as JSON "tenantMultiOrgId". 0 when never set.
        return _rootMultiOrgId;
    }

    /**
     * Set root multi-org ID for this business unit.
     *
     * @param rootMultiOrgId The new MultiOrg ID.
     */
    public void setRootMultiOrgId(int rootMultiOrgId) {
        _rootMultiOrgId = rootMultiOrgId;
    }

}
