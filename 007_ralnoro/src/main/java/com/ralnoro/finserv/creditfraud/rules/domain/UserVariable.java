/*
 * Extends SystemVariable with data specific to a user-defined variable: an initial value, build
 * tracking, segment keys and length, multi-org data, masking type and a data-pop value. The
 * constructor stamps the create and last-update user with the authorized user name, using the JVM
 * user name when authorization fails. Key-name and segment-id accessors delegate to a SegmentKeys
 * object built lazily from getSegmentId() and segmentMultiOrgId. isMehPersistedVariable() reports
 * true only when those keys contain at least one field.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;

import java.util.List;

public class UserVariable extends SystemVariable implements ListableVariable {

    private String initialValue;
    /**
     * Set by whoever builds the variable. Nothing in this class assigns it besides the setter.
     */
    private int buildId;                    // build which last created this variable
    private boolean hasBeenBuilt;           // set true, after being built/rebuilt

    private SegmentKeys segmentKeys;        // the keys ( MEH fields ( i.e. HHID, ACCTNBR ) for this UV
    /**
     * Boxed, so it may be null until it is set.
     */
    private Integer segmentLength;
    private String segmentPrefixChar;
    private Integer segmentMultiOrgId;
    private String segmentMultiOrgKey;
    private String maskingType;
    private String dataPopValue;

    /**
     * Asks the registered "authorizationManager" bean for the user name. Only an
     * AuthorizationException falls back to the "user.name" system property; any other exception
     * leaves the constructor.
     */
    public UserVariable()
            throws AuthorizationException {
        String userName;
        try {
            AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
            AuthorizationManager authMgr = (AuthorizationManager)appRegistry.getBean("authorizationManager");
            userName = authMgr.getUsername();
        }
        catch (AuthorizationException aex) {
            userName = System.getProperty("user.name");
        }
        // Create and last-update users start equal.
        setCreateUser(userName);
        setLstUpdtUser(userName);
    }

    public String toString() {
        return(super.toString() +
               ", initialValue=" + initialValue +
               ", buildId=" + buildId +
               ", hasBeenBuilt=" + hasBeenBuilt +
               " segmentPrefixChar=" + segmentPrefixChar +
               " segmentMultiOrgId=" + segmentMultiOrgId +
               " segmentKeys=" + segmentKeys +
               " segmentLength=" + segmentLength +
               " maskingType=" + maskingType +
               " dataPopValue=" + dataPopValue);
    }


    /**
     * Getter
     */
    public int getBuildId() {
        return buildId;
    }
    /**
     * Setter
     */
    public void setBuildId(int buildId) {
        this.buildId = buildId;
    }

    /**
     * Getter
     */
    public boolean getHasBeenBuilt() {
        return hasBeenBuilt;
    }
    /**
     * Setter
     */
    public void setHasBeenBuilt(boolean hasBeenBuilt) {
        this.hasBeenBuilt = hasBeenBuilt;
    }

    /**
     * Getter
     */
    public String getInitialValue() {
        // Returns "" while the field is still null, which is the case before the setter is first
        // called.
        return (initialValue == null) ? "" : initialValue;
    }
    /**
     * Setter
     */
    public void setInitialValue(String initialValue) {
        // Stores "" in place of null, so after any call to this setter the field is never null.
        this.initialValue = (initialValue == null) ? "" : initialValue;
    }

    public Integer getSegmentLength() {
        return segmentLength;
    }

    public void setSegmentLength(Integer segmentLength) {
        this.segmentLength = segmentLength;
    }

    /**
     * Getter
     */
    public SegmentKeys getSegmentKeys() {
        // Cached after the first call, so the segment id and multi-org id should be set before
        // keys are first read.
        if  (segmentKeys == null) {  /* populate, if not already */
            segmentKeys = new SegmentKeys(getSegmentId(), segmentMultiOrgId);
        }
        return segmentKeys;
    }

    /**
     * Setter
     * @param segmentKeys
     */
    public void setSegmentKeys(SegmentKeys segmentKeys) {
        this.segmentKeys = segmentKeys;
    }

    public List<String> getSegmentKeyFieldNames() {
        return getSegmentKeys().getFieldNames();
    }

    public List<String> getSegmentKeyFieldNames(boolean useBusinessNamesForRuas) {
        return getSegmentKeys().getFieldNames(useBusinessNamesForRuas);
    }

    public String getSegmentKeyFieldNames(String dlm) {
        return getSegmentKeys().getFieldNames(dlm);
    }

    public String getSegmentKeyFieldNames(String dlm, boolean useBusinessNamesForRuas) {
        return getSegmentKeys().getFieldNames(dlm, useBusinessNamesForRuas);
    }

    public List<Integer> getSegmentKeySegmentIds() {
        return getSegmentKeys().getSegmentIds();
    }

    public String getSegmentKeySegmentIds(String dlm) {
        return getSegmentKeys().getSegmentIds(dlm);
    }

    /**
     * Any type beginning with "C" in either case maps to "char", and everything else maps to
     * "int". For example, "char" and "Character" give "char", while "NUM" gives "int".
     */
    public String getCcVariableType()
    {
        if  (getVariableType().toUpperCase().startsWith("C")) {
            return "char";
        } else {
            return "int";
        }
    }

    /**
     * Uses the same mapping as getCcVariableType().
     */
    public String getJavaVariableType()
    {
        if  (getVariableType().toUpperCase().startsWith("C")) {
            return "char";
        } else {
            return "int";
        }
    }

    public String getSegmentPrefixChar() {
        return segmentPrefixChar;
    }

    public void setSegmentPrefixChar(String segmentPrefixChar) {
        this.segmentPrefixChar = segmentPrefixChar;
    }


    /*----- multiorg data ------*/

    public Integer getSegmentMultiOrgId() {
        return segmentMultiOrgId;
    }

    public void setSegmentMultiOrgId(Integer segmentMultiOrgId) {
        this.segmentMultiOrgId = segmentMultiOrgId;
    }

    public void setSegmentMultiOrgKey(String segmentMultiOrgKey) {
        this.segmentMultiOrgKey = segmentMultiOrgKey;
    }

    public String getSegmentMultiOrgKey() {
        return segmentMultiOrgKey;
    }

    /**
     * Returns false for every user variable.
     */
    public boolean isSystemVariable() {
        return false;
    }

    public String getMaskingType() {
        return maskingType;
    }

    public void setMaskingType(String maskingType) {
        this.maskingType = maskingType;
    }

    public String getDataPopValue() {
        return dataPopValue;
    }

    public void setDataPopValue(String dataPopValue) {
        this.dataPopValue = dataPopValue;
    }

    /*
     * true if this UV should be persisted to the MEH.
     */
    public boolean isMehPersistedVariable() {

        // Goes through getSegmentKeys(), so keys not yet set are built here and the result does
        // not depend on earlier calls.
        if  (getSegmentKeys() == null) {
            return false;
        }

        // Reads the field directly, which getSegmentKeys() has just filled. Keys with zero fields
        // mean the variable is not persisted.
        if  (segmentKeys.getKeyFieldCount() == 0) {
            return false;
        }
        return true;
    }

}
