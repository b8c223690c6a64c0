package com.ralnoro.finserv.creditfraud.fcm.web.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.struts.action.ActionForm;

/**
 * This form is used to capture data from business unit definition screen.
 */
public class BusinessUnitDefinitionForm extends ActionForm {

	private static final long serialVersionUID = -866284993224466581L;
	private String _desc, _name, _id;
    private List<Long> _users = new ArrayList<Long>();
    private String _version;
    private int _rootMultiOrgId;
    private String _deleteAllowedMsg;

    /**
     * Gets the description of the business unit.
     *
     * @return String
     */
    public String getDesc() {
        return _desc;
    }

    /**
     * Sets the description of the business unit.
     *
     * @param businessUnitDesc the business unit description.
     */
    public void setDesc(String businessUnitDesc) {
        _desc = businessUnitDesc;
    }

    /**
     * Gets the id of the business unit.
     *
     * @return String
     */
    public String getId() {
        return _id;
    }

    /**
     * Sets the id of the business unit.
     *
     * @param id the business unit id.
     */
    public void setId(String id) {
        _id = id;
    }

    /**
     * Gets the name of the business unit.
     *
     * @return String
     */
    public String getName() {
        return _name;
    }

    /**
     * Sets the name of the business unit.
     *
     * @param businessUnitName the business unit name.
     */
    public void setName(String businessUnitName) {
        _name = businessUnitName;
    }

    /**
     * Sets the user Ids associated with this business unit.
     *
     * @param id the assigned user id.
     */
    public void setAssignedUsers(Long[] id) {
        // Arrays.asList wraps the array in a fixed-size list. After this call, add or remove on
        // getUsers() throws UnsupportedOperationException, and changes to the array show through.
        // A null array throws NullPointerException.
        _users = Arrays.asList(id);
    }

    /**
     * Gets the user Ids that are associated with this business unit.
     *
     * @return List
     */
    public List<Long> getUsers() {
        // Returns the live list: the mutable ArrayList until setAssignedUsers runs, the fixed-size
        // view afterwards.
        return _users;
    }

    /**
     * Set the version of the business unit.
     *
     * @param val the version value
     */
    public void setVersion(String val) {
        _version = val;
    }

    /**
     * Gets the version of the business unit.
     *
     * @return String
     */
    public String getVersion() {
        return _version;
    }

    /**
     * Gets the root multi org id value.
     *
     * @return int
     */
    public int getRootMultiOrgId() {
        return _rootMultiOrgId;
    }

    /**
     * Sets the root multi org id value.
     *
     * @param rootMultiOrgId the root multi org id
     */
    public void setRootMultiOrgId(int rootMultiOrgId) {
        _rootMultiOrgId = rootMultiOrgId;
    }

    /**
     * Gets the delete allowed message.
     *
     * @return String
     */
    public String getDeleteAllowedMsg() {
        return _deleteAllowedMsg;
    }

    /**
     * Sets the delete allowed message.
     *
     * @param deleteAllowedMsg the message
     */
    public void setDeleteAllowedMsg(String deleteAllowedMsg) {
        _deleteAllowedMsg = deleteAllowedMsg;
    }

    /**
     * To string util.
     *
     * @return String
     */
    public String toString() {
        // Version and delete-allowed message are not included.
        StringBuffer buf = new StringBuffer();

        buf.append("Business Unit Definition").append("\n");
        buf.append("Business Unit Name: " + getName()).append("\n");
        buf.append("Business Unit ID: " + getId()).append("\n");
        buf.append("Business Unit Desc: " + getDesc()).append("\n");
        buf.append("Business Unit RootMultiOrgId: " + getRootMultiOrgId()).append("\n");
        buf.append("User Ids: ");

        Iterator<Long> iter = _users.iterator();

        while (iter.hasNext()) {
                // Every id, the last one too, is followed by ", ". With no users the line ends at
                // "User Ids: ".
                buf.append(iter.next()).append(", ");
        }

        return buf.toString();
    }
}
