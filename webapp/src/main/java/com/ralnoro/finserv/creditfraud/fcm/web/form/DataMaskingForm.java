package com.ralnoro.finserv.creditfraud.fcm.web.form;

import org.apache.struts.action.ActionForm;

/**
 * ActionForm for working with the DataMasking nodes in the FCM application
 *
 */
public class DataMaskingForm extends ActionForm {

    /**
     * Marker that setMaskingTypes matches case-insensitively ("NA", "na", "Na") and replaces with
     * null.
     */
    private static final String NA = "NA";

    private static final long serialVersionUID = 4481604969129400398L;

    private String dataMaskingNodeId;
    private String transDataMaskingNodeId;
    private String[] names;
    private String[] maskingTypes;
    private String[] maskingOptions;
    private String[] groups;
    private String[] properties;
    private Long[] ids;
    private String[] hyperlinkTemplates;
    /**
     * Starts as an empty array, so getVersions returns an empty array rather than null until
     * setVersions is called, possibly with null.
     */
    private int[] versions = new int[0];
    /**
     * Transient, so it is not serialized with the form and is null after deserialization.
     */
    private transient String lastUpdateUser;

    /**
     * Getter for the Data Masking Node Id
     * @return the dataMaskingNodeId
     */
    public String getDataMaskingNodeId() {
        return dataMaskingNodeId;
    }
    /**
     * Setter for the Data Masking Node Id
     * @param dataMaskingNodeId the dataMaskingNodeId to set
     */
    public void setDataMaskingNodeId(String dataMaskingNodeId) {
        this.dataMaskingNodeId = dataMaskingNodeId;
    }
    /**
     * Getter for the Transaction Data Masking Node Id
     * @return the transDataMaskingNodeId
     */
    public String getTransDataMaskingNodeId() {
        return transDataMaskingNodeId;
    }
    /**
     * Setter for the Transaction Data Masking Node Id
     * @param transDataMaskingNodeId the transDataMaskingNodeId to set
     */
    public void setTransDataMaskingNodeId(String transDataMaskingNodeId) {
        this.transDataMaskingNodeId = transDataMaskingNodeId;
    }
    /**
     * Getter for the attribute names for the Data Masking Node
     * @return the names
     */
    public String[] getNames() {
        return names;
    }
    /**
     * Setter for the attribute names for the Data Masking Node
     * @param names the names to set
     */
    public void setNames(String[] names) {
        this.names = names;
    }
    /**
     * Getter for the masking type
     * @return the maskingType
     */
    public String[] getMaskingTypes() {
        return maskingTypes;
    }
    /**
     * Setter for the masking type
     * @param maskingTypes the maskingType to set
     */
    public void setMaskingTypes(String[] maskingTypes) {
        /* substitute NA with null for the type */
        if (maskingTypes != null) {
            // The caller's array is modified in place, so the caller also sees the nulls. Null
            // entries are left as they are, and a null array is stored as null.
            for (int i = 0; i < maskingTypes.length; i++) {
                if (maskingTypes[i] != null && maskingTypes[i].equalsIgnoreCase(NA)) {
                    maskingTypes[i] = null;
                }
            }
        }
        this.maskingTypes = maskingTypes;
    }
    /**
     * Getter for the masking options
     * @return the maskingOptions
     */
    public String[] getMaskingOptions() {
        return maskingOptions;
    }
    /**
     * Setter for the masking options
     * @param maskingOptions the maskingOptions to set
     */
    public void setMaskingOptions(String[] maskingOptions) {
        this.maskingOptions = maskingOptions;
    }
    /**
     * Getter for the IDs of the Attribute Groups
     * @return the groups
     */
    public String[] getGroups() {
        return groups;
    }
    /**
     * Setter for the IDs of the Attribute Groups
     * @param groups the groups to set
     */
    public void setGroups(String[] groups) {
        this.groups = groups;
    }
    /**
     * Getter for the Attributes
     * @return the properties
     */
    public String[] getProperties() {
        return properties;
    }
    /**
     * Setter for the Attributes
     * @param properties the properties to set
     */
    public void setProperties(String[] properties) {
        this.properties = properties;
    }
    /**
     * @return the lastUpdateUser
     */
    public String getLastUpdateUser() {
        return lastUpdateUser;
    }
    /**
     * @param lastUpdateUser the lastUpdateUser to set
     */
    public void setLastUpdateUser(String lastUpdateUser) {
        this.lastUpdateUser = lastUpdateUser;
    }
    /**
     * Getter for the version for each groups and attributes
     * @return the versions
     */
    public int[] getVersions() {
        return versions;
    }
    /**
     * Setter for the version for each groups and attributes
     * @param versions the versions to set
     */
    public void setVersions(int[] versions) {
        this.versions = versions;
    }
    public Long[] getIds() {
        return ids;
    }
    public void setIds(Long[] ids) {
        this.ids = ids;
    }
    public String[] getHyperlinkTemplates() {
        return hyperlinkTemplates;
    }
    public void setHyperlinkTemplates(String[] hyperlinkTemplates) {
        this.hyperlinkTemplates = hyperlinkTemplates;
    }
}
