/*
 * Holds, for a Struts action, a group's name, id, version, code, description, supervisor, business
 * unit and previous business unit as strings, plus a list of team ids. Team ids are written
 * through setTeamList and read through getTeams, so the write and read sides use different bean
 * property names.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.struts.action.ActionForm;

public class GroupDefinitionForm extends ActionForm {
    private static final long serialVersionUID = -866284993224466580L;
    private String _desc;
    private String _name;
    private String _id;
    private String _version;
    private String _groupCode;
    private String _supervisor;
    private String _businessUnit;
    private String _oldBusinessUnit;
    /**
     * Starts as an empty mutable ArrayList, so getTeams and toString work before any team is set.
     */
    private List<Long> _teams = new ArrayList<Long>();

    public String getDesc() {
        return _desc;
    }

    public void setDesc(final String groupDesc) {
        this._desc = groupDesc;
    }

    public String getId() {
        return _id;
    }

    public void setId(final String id) {
        this._id = id;
    }

    public void setVersion(final String val) {
        _version = val;
    }

    public String getVersion() {
        return _version;
    }

    public String getName() {
        return _name;
    }

    public void setName(final String groupName) {
        this._name = groupName;
    }

    public String getGroupCode() {
        return _groupCode;
    }

    public void setGroupCode(final String groupCode) {
        this._groupCode = groupCode;
    }

    public void setSupervisor(final String userId) {
        _supervisor = userId;
    }

    public String getSupervisor() {
        return _supervisor;
    }

    public List<Long> getTeams() {
        return _teams;
    }

    /**
     * Arrays.asList wraps the given array in a fixed-size list backed by that array. Add or remove
     * on the list from getTeams then throws UnsupportedOperationException, and later writes to the
     * array show through. A null array throws NullPointerException.
     */
    public void setTeamList(final Long teamIds[]) {
        _teams = Arrays.asList(teamIds);
    }

    public String getBusinessUnit() {
        return _businessUnit;
    }

    public void setBusinessUnit(final String businessUnit) {
        this._businessUnit = businessUnit;
    }

    public String getOldBusinessUnit() {
        return _oldBusinessUnit;
    }

    public void setOldBusinessUnit(final String oldBusinessUnit) {
        this._oldBusinessUnit = oldBusinessUnit;
    }

    @Override
    public String toString() {
        final StringBuffer buf = new StringBuffer();

        buf.append("Group Definition").append("\n");
        buf.append("Group Name: " + getName()).append("\n");
        buf.append("Group ID: " + getId()).append("\n");
        buf.append("Group Desc: " + getDesc()).append("\n");
        buf.append("Group Code: " + getGroupCode()).append("\n");
        buf.append("Group Version: " + getVersion()).append("\n");
        buf.append("Team Ids: ");

        // Each team id is followed by a comma and a space, so teams 3 and 7 give "Team Ids: 3, 7,
        // ". Supervisor and the business units are not printed.
        final Iterator<Long> iter = _teams.iterator();
        while (iter.hasNext()) {
            buf.append(iter.next()).append(", ");
        }

        return buf.toString();
    }
}
