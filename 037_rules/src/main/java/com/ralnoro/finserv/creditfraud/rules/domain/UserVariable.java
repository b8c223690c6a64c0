/*
 * Extends SystemVariable with what a user-defined variable adds: an initial value, a build id and
 * built flag, and segment details such as length, prefix, multi-org id and key. The constructor
 * stamps both audit users with the current user name. Segment-key queries go through
 * getSegmentKeys, which builds the keys from the inherited segment id and the multi-org id on
 * first use and then caches them. Two type getters map the inherited variable type onto char or
 * int.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;

import java.util.List;

public class UserVariable
        extends SystemVariable
        implements ListableVariable {
    /**
     * Null until set; both accessors turn null into an empty string.
     */
    private String initialValue;
    private int buildId;
    private boolean hasBeenBuilt;
    private SegmentKeys segmentKeys;
    /**
     * An Integer rather than an int, so it stays null until set.
     */
    private Integer segmentLength;
    private String segmentPrefixChar;
    private Integer segmentMultiOrgId;
    private String segmentMultiOrgKey;

    // Falls back to the OS user when no authenticated user is available.
    public UserVariable() throws
            AuthorizationException {
        String userName;
        // Only AuthorizationException is caught here; other failures from the registry lookup or
        // the cast reach the caller.
        try {
            AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
            AuthorizationManager authMgr = (AuthorizationManager) appRegistry.getBean("authorizationManager");
            userName = authMgr.getUsername();
        } catch (AuthorizationException aex) {
            userName = System.getProperty("user.name");
        }
        setCreateUser(userName);
        setLstUpdtUser(userName);
    }

    public String toString() {
        // Appends this class's fields to SystemVariable's own string; segmentMultiOrgKey is not
        // included.
        return
                super.toString() +
                ", initialValue=" + initialValue +
                ", buildId=" + buildId +
                ", hasBeenBuilt=" + hasBeenBuilt +
                " segmentPrefixChar=" + segmentPrefixChar +
                " segmentMultiOrgId=" + segmentMultiOrgId +
                " segmentKeys=" + segmentKeys +
                " segmentLength=" + segmentLength;
    }

    public int getBuildId() {
        return buildId;
    }

    public void setBuildId(int buildId) {
        this.buildId = buildId;
    }

    public boolean getHasBeenBuilt() {
        return hasBeenBuilt;
    }

    public void setHasBeenBuilt(boolean hasBeenBuilt) {
        this.hasBeenBuilt = hasBeenBuilt;
    }

    public String getInitialValue() {
        // Normalizing on both read and write means setInitialValue(null) and a never-set value
        // both read as "".
        return (initialValue == null ? "" : initialValue);
    }

    public void setInitialValue(String initialValue) {
        this.initialValue = (initialValue == null ? "" : initialValue);
    }

    public Integer getSegmentLength() {
        return segmentLength;
    }

    public void setSegmentLength(Integer segmentLength) {
        this.segmentLength = segmentLength;
    }

    // Lazily builds the keys from the segment id and multi-org id.
    public SegmentKeys getSegmentKeys() {
        // Built once from the inherited segment id; later changes to that id or to
        // segmentMultiOrgId are not seen until setSegmentKeys(null) clears the cache.
        if (this.segmentKeys == null) this.segmentKeys = new SegmentKeys(Integer.valueOf(this.getSegmentId()), this.segmentMultiOrgId);
        return this.segmentKeys;
    }

    public void setSegmentKeys(SegmentKeys s) {
        this.segmentKeys = s;
    }

    public List<String> getSegmentKeyFieldNames() {
        return this.getSegmentKeys().getFieldNames();
    }

    public List<String> getSegmentKeyFieldNames(boolean useBusinessNamesForRuas) {
        return this.getSegmentKeys().getFieldNames(useBusinessNamesForRuas);
    }

    public String getSegmentKeyFieldNames(String dlm) {
        return this.getSegmentKeys().getFieldNames(dlm);
    }

    public String getSegmentKeyFieldNames(String dlm, boolean useBusinessNamesForRuas) {
        return this.getSegmentKeys().getFieldNames(dlm, useBusinessNamesForRuas);
    }

    public List<Integer> getSegmentKeySegmentIds() {
        return this.getSegmentKeys().getSegmentIds();
    }

    public String getSegmentKeySegmentIds(String dlm) {
        return this.getSegmentKeys().getSegmentIds(dlm);
    }

    public String getCcVariableType() {
        // Any variable type starting with C in either case, such as "char" or "Char", maps to
        // "char"; every other type, for example "NUM", maps to "int".
        if (this.getVariableType().toUpperCase().
            startsWith("C"))
            return "char";
        else
            return "int";
    }

    public String getJavaVariableType() {
        // Uses the same mapping as getCcVariableType.
        if (this.getVariableType().toUpperCase().
            startsWith("C"))
            return "char";
        else
            return "int";
    }

    public String getSegmentPrefixChar() {
        return segmentPrefixChar;
    }

    public void setSegmentPrefixChar(String segmentPrefixChar) {
        this.segmentPrefixChar = segmentPrefixChar;
    }

    public Integer getSegmentMultiOrgId() {
        return segmentMultiOrgId;
    }

    public void setSegmentMultiOrgId(Integer val) {
        this.segmentMultiOrgId = val;
    }

    public void setSegmentMultiOrgKey(String sm) {
        this.segmentMultiOrgKey = sm;
    }

    public String getSegmentMultiOrgKey() {
        return segmentMultiOrgKey;
    }

    public boolean isSystemVariable() {
        // Returns false for every UserVariable.
        return false;
    }
}
