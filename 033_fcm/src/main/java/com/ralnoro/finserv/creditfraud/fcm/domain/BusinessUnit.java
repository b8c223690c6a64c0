package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *Represents a business unit.
 */
public class BusinessUnit implements Serializable {
	/** serial version id - long */
	private static final long serialVersionUID = -1663062905348180624L;
	/** business unit id - long */
	private long _id;
	/** business unit name - String */
	private String _name;
	/** business unit description - String */
	private String _desc = "";
        /** list of business unit users */
        private List<User> _users;
        /** major org id associated with this bu */
        private int _rootMultiOrgId;
        /** version of this bu */
        private int _version;
        /** last user who updated this bu */
        private String _lastUpdateUser;
        /** info used during a delete */
        private String _deleteAllowedMsg;


    /**
     * Gets version for this BU.
     * @return  version for this BU
     */
        public int getVersion() {
            return _version;
        }


       /**
        * Gets delete allowed message.
        * @return  delete allowed message
        */
       public String getDeleteAllowedMsg() {
            return _deleteAllowedMsg;
        }


       /**
        * Sets delete allowed message.
        * @param deleteAllowedMsg  deleteAllowedMsg
        */
       public void setDeleteAllowedMsg(String deleteAllowedMsg) {
            _deleteAllowedMsg = deleteAllowedMsg;
        }


        /**
         * Sets version for this BU.
         * @param businessUnitVersion version for this BU.
         */
        public void setVersion(int businessUnitVersion) {
            _version = businessUnitVersion;
        }

       /**
        * Gets last user updated.
        * @return  last user updated.
        */
       public String getLastUpdateUser() {
            return _lastUpdateUser;
        }

       /**
        * Sets last user updated.
        * @param lastUpdateUser  last user updated.
        */
       public void setLastUpdateUser(String lastUpdateUser) {
            _lastUpdateUser = lastUpdateUser;
        }

        /**
         * Gets major org id associated with this bu
         * @return rootMultiOrgId
         */
        public int getRootMultiOrgId() {
            return _rootMultiOrgId;
        }

        /**
         * Sets rootMultiOrgId
         * @param rootMultiOrgId
         */
        public void setRootMultiOrgId(int rootMultiOrgId) {
            _rootMultiOrgId = rootMultiOrgId;
        }


        /**
	 * Creates a new BusinessUnit object.
	 */
	public BusinessUnit() {
		// A new unit has an empty name, an empty user list and an ID of -1, so isNew returns true.
		_name = "";
		_id = -1;
                _users = new ArrayList<User>();
	}

	/**
	 * Gets the business unit description.
	 * @return  business unit description
	 */
	public String getDesc() {
		return _desc;
	}

	/**
	 * Sets the business unit description.
	 * @param businessUnitDesc  business unit description
	 */
	public void setDesc(String businessUnitDesc) {
		// Null or empty input is stored as "", and other input is trimmed. Keeping the description
		// non-null lets equals call equals on it.
		this._desc = !StringUtil
		.isEmpty(businessUnitDesc) ? businessUnitDesc.trim() : "";
	}

	/**
	 * Gets the business unit id.
	 * @return  business unit id
	 */
	public long getId() {
		return _id;
	}

	/**
	 * Sets the business unit id.
	 * @param businessUnitID  business unit id
	 */
	public void setId(long businessUnitID) {
		this._id = businessUnitID;
	}

	/**
	 * Sets the business unit name.
	 * @param businessUnitName  business unit name
	 */
	public void setName(String businessUnitName) {
		// Same rule as setDesc, and it keeps the name non-null for equals.
		this._name = !StringUtil
		.isEmpty(businessUnitName) ? businessUnitName.trim() : "";
	}

        /**
	 * Gets business unit name.
	 * @return _name  business unit name
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Checks for equality of the given input object.
	 * @param obj The object to check for equality with this object.
	 *
	 * @return true if the  given object equals this object. False, otherwise
	 */
	@Override
	public boolean equals(Object obj) {
            if (!(obj instanceof BusinessUnit)) {
			return false;
		}
            BusinessUnit businessUnit = (BusinessUnit) obj;
		// Equality uses only the ID, description, name and version. Users, root org ID, last
		// update user and delete message are ignored.
		if (this._id == businessUnit._id && this._desc.equals(businessUnit._desc) &&
                        this._name.equals(businessUnit._name) && this._version == businessUnit._version) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a hash code built from the same fields that equals compares.
	 * @return hash code for this business unit
	 */
	@Override
	public int hashCode() {
		int result = (int) (_id ^ (_id >>> 32));
		result = 31 * result + _desc.hashCode();
		result = 31 * result + _name.hashCode();
		result = 31 * result + _version;
		return result;
	}

	/**
	 * Returns a line-separated string representation of a business unit object.
	 * @return String representing a business unit object
	 */
	@Override
        public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Business Unit Definition").append("\n");
		// The output lists only the name, ID and description.
		buf.append("Business Unit Name: " + this.getName()).append("\n");
		buf.append("Business Unit ID: " + this.getId()).append("\n");
		buf.append("Business Unit Desc: " + this.getDesc()).append("\n");
		return buf.toString();
          }

        /**
        * Returns boolean to determine if Business Unit is a new row.
        * @return boolean value
        */
        public boolean isNew() {
            // Any ID of zero or below counts as new, including the default -1.
            return _id <=0;
        }

        /**
         * Returns the users associated with the business unit
         * @return _users list of users
         */
        public List<User> getUsers() {
             // Returns the stored list, not a copy, so changes made by the caller change this
             // unit.
             return _users;
        }


        /**
        *Sets the users associated with the business unit.
         *@param users list of users
         */
        public void setUsers(List<User> users) {
            // Stores the given list as is, and null is accepted.
            _users = users;
        }

}
