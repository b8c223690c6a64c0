package com.ralnoro.finserv.creditfraud.webapp.web;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Key Component part of Tabs Construct
 * 
 */
public class Tab implements Serializable
{
    /** Requisite Serialisable Version Id */
    private static final long serialVersionUID = 1L;

    /** Name of Tab */
    private String _name;
    /** internationalized label */
    private String _label;
    /** url for the tab */
    private String _url;
    /** Privilege needed to have access to this tab. */
    private String _privilege;
    /** List of subAccess. */
    private transient List<TabFilter.AccessContent> _subAccess = new ArrayList<TabFilter.AccessContent>();

    /** Constructor */
    public Tab() {}
    /** Constructor.
     * @param name Tab Name
     * @param label Tab Label
     * @param url Tab url
     * @param privilege Tab Privilege
     */
    public Tab(final String name, final String label, final String url, final String privilege)
    {
        // No validation is done; any argument may be null.
        _name = name;
        _label = label;
        _url = url;
        _privilege = privilege;
    }

    /** Method to get the tab privilege.
     * @return String
     */
    public String getPrivilege()
    {
        return _privilege;
    }

    /** Method to set a tab privilege.
     * @param privilege Privilege
     */
    public void setPrivilege(final String privilege)
    {
        _privilege = privilege;
    }

    /**
     * Get this tab's label.
     * 
     * @return label
     */
    public String getLabel()
    {
        return _label;
    }

    /**
     * Set this tab's label.
     * 
     * @param label
     */
    public void setLabel(final String label)
    {
        _label = label;
    }

    /**
     * Get this tab's name.
     * 
     * @return name
     */
    public String getName()
    {
        return _name;
    }

    /**
     * Set this tab's name.
     * 
     * @param name
     */
    public void setName(final String name)
    {
        _name = name;
    }

    /**
     * Get this tab's url.
     * 
     * @return url
     */
    public String getUrl()
    {
        return _url;
    }

    /**
     * Set this tab's url.
     * 
     * @param url
     */
    public void setUrl(final String url)
    {
        _url = url;
    }

    /** Method to get the subAccess.
     * @return List(AccessContent)
     */
    List<TabFilter.AccessContent> getSubAccess()
    {
        // This returns the live list, not a copy, so callers change the tab's contents directly.
        // It is null after deserialization, because the field is transient and its initializer
        // does not run then.
        return _subAccess;
    }

    /** @return String */
    @Override
    public String toString()
    {
        // Null fields appear as "null". Each property is printed on its own line, for example "Tab
        // Name: home" followed by "Tab Url: ...".
        StringBuffer buf = new StringBuffer();
        buf.append("Tab Name: " + this.getName()).append("\n");
        buf.append("Tab Url: " + this.getUrl()).append("\n");
        buf.append("Tab Label: " + this.getLabel()).append("\n");
        buf.append("Tab privilege: " + getPrivilege()).append("\n");
        return buf.toString();
    }

}
