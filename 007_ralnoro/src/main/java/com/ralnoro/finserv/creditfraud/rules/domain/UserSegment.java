/*
 * Holds the definition of a user-defined segment: its id and version, length, acronym,
 * description, audit users and timestamps, multi-org and business-unit data, and its key fields,
 * which are kept in a SegmentKeys object. Both constructors call init() first, which stamps the
 * create and last-update user with the signed-in user name. The Segment constructor then copies
 * the web-layer fields over those defaults. Every key-field accessor goes through
 * getSegmentKeys(), which builds the keys lazily from segmentId and segmentMultiOrgId, so those
 * two values should be set before keys are first read. Several getters return a fallback or
 * default in place of null.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.util.DateRanger;
import com.ralnoro.finserv.creditfraud.webapp.domain.Segment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 *  Contains all of the information necessary to define a (UDS) user-defined segment
 */
public class UserSegment {

    private int segmentId;
    private String segmentIdVersion;
    private int segmentLength;
    private String segmentAcronym;
    private String segmentPrefixChar;
    private String segmentDesc;
    private String createUser;
    private Date createTimestamp;
    private String lstUpdtUser;
    private Date lstUpdtTimestamp;
    private String segmentMetadataVintage;
    private String logicalDelInd;
    private SegmentKeys segmentKeys;
    private int lstUpdtNbr;
    private Integer segmentMultiOrgId;
    private String segmentMultiOrgKey;
    private String segmentMultiOrgLabel;
    private Long segmentBusinessUnitId;
    private String segmentBusinessUnitName;
    private Boolean segmentTemplate;

    private String definer;

    /**
     * Starts as an empty list, but the Segment constructor sets it to null, so getVariables() can
     * return null for segments built that way.
     */
    private List variables = new ArrayList();

    /**
     * Builds an empty segment whose only set values are the create and last-update users from
     * init().
     */
    public UserSegment() throws AuthorizationException {
        init();
    }

    /**
     * Runs init() before copying, so the Segment's create and last-update users replace the user
     * names init() wrote. If the Segment holds null for them, the getters fall back as described
     * there.
     */
    public UserSegment(Segment segment) throws AuthorizationException {
        init();
        segmentId = segment.getId();
        segmentIdVersion = segment.getVersion();
        segmentLength = segment.getLength();
        segmentAcronym = segment.getAcronym();
        // Leaving the prefix null makes getSegmentPrefixChar() return an empty string rather than
        // null.
        segmentPrefixChar = null;
        segmentDesc = segment.getDescription();
        createUser = segment.getCreateUser();
        createTimestamp = segment.getCreateTimestamp();
        lstUpdtUser = segment.getLstupdtUser();
        lstUpdtTimestamp = segment.getLstupdtTimestamp();
        segmentMetadataVintage = null;
        logicalDelInd = "1";            // active
        // segmentMultiOrgId has not been assigned by this point, so these keys are built with a
        // null multi-org id. Setting the multi-org id later does not rebuild them.
        segmentKeys = new SegmentKeys(segment.getId(), segmentMultiOrgId);
        lstUpdtNbr = 0;
        // Overrides the empty-list default from the field initializer.
        variables = null;
        definer = null;
    }

    /**
     * Asks the registered "authorizationManager" bean for the current user name. Only an
     * AuthorizationException triggers the fallback; any other exception propagates out of the
     * constructor.
     */
    private void init() throws AuthorizationException {
        String userName;
        try {
            AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
            AuthorizationManager authMgr = (AuthorizationManager)appRegistry.getBean("authorizationManager");
            userName = authMgr.getUsername();
        }
        catch (AuthorizationException aex) {
            // Falls back to the JVM's operating-system user name when no authorized user can be
            // resolved.
            userName = System.getProperty("user.name");
        }
        // Create user and last-update user start out equal, so a new segment looks as if its
        // creator last touched it.
        setCreateUser(userName);
        setLstUpdtUser(userName);
    }

    /**
     * Prints the prefix through its getter, so a null prefix shows as blank. The multi-org key and
     * label and the definer are not included.
     */
    public String toString() {
        return("userSegment: " +
               "segmentId=" + segmentId +
               " segmentIdVersion=" + segmentIdVersion +
               " segmentAcronym=" + segmentAcronym +
               " segmentPrefixChar=" + getSegmentPrefixChar() +
               " segmentLength=" + segmentLength +
               " segmentDesc=" + segmentDesc +
               " createUser=" + createUser +
               " createTimestamp=" + createTimestamp +
               " lstUpdtUser=" + lstUpdtUser +
               " lstUpdtTimestamp=" + lstUpdtTimestamp +
               " segmentMetadataVintage=" + segmentMetadataVintage +
               " logicalDelInd=" + logicalDelInd +
               " segmentKeys=" + segmentKeys +
               " lstUpdtNbr=" + lstUpdtNbr +
               " segmentMultiOrg_id=" + segmentMultiOrgId +
               " segmentBusinessUnitId=" + segmentBusinessUnitId +
               " segmentBusinessUnitName=" + segmentBusinessUnitName +
               " segmentTemplate=" + segmentTemplate +
               " variables=" + StringUtils.toString(variables));
    }

    public Date getCreateTimestamp() {
        return createTimestamp;
    }

    /**
     * Converts the raw create timestamp, with no fallback, through DateRanger.
     */
    public long getCreateTimestampUtcMillis() {
        return DateRanger.getUtcMillis(createTimestamp);
    }

    public void setCreateTimestamp(Date createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    public String getLogicalDelInd() {
        return logicalDelInd;
    }

    public void setLogicalDelInd(String logicalDelInd) {
        this.logicalDelInd = logicalDelInd;
    }

    /**
     * A segment that has never been updated reports its create timestamp as its last-update time.
     */
    public Date getLstUpdtTimestamp() {
        if(lstUpdtTimestamp == null) {
            return createTimestamp;
        }
        else {
            return lstUpdtTimestamp;
        }
    }

    /**
     * Goes through getLstUpdtTimestamp(), so the create-time fallback also applies to the UTC
     * value.
     */
    public long getLstUpdtTimestampUtcMillis() {
        return DateRanger.getUtcMillis(getLstUpdtTimestamp());
    }

    public void setLstUpdtTimestamp(Date lstUpdtTimestamp) {
        this.lstUpdtTimestamp = lstUpdtTimestamp;
    }

    public String getSegmentMetadataVintage() {
        // A missing vintage reads as "0", never null.
        return (segmentMetadataVintage == null) ? "0" : segmentMetadataVintage;
    }

    public void setSegmentMetadataVintage(String vintage) {
        segmentMetadataVintage = vintage;
    }

    /**
     * Returns createUser when no last-update user is set. Because init() fills both, this only
     * happens after an explicit null is set.
     */
    public String getLstUpdtUser() {
        if(lstUpdtUser == null) {
            return createUser;
        }
        else {
            return lstUpdtUser;
        }
    }

    public void setLstUpdtUser(String lstUpdtUser) {
        this.lstUpdtUser = lstUpdtUser;
    }

    public String getSegmentPrefixChar() {
        // Normalizes null to an empty string, which makes the value safe to concatenate.
        return (segmentPrefixChar == null) ? "" : segmentPrefixChar;
    }

    public void setSegmentPrefixChar(String segmentVariablePrefixChar) {
        this.segmentPrefixChar = segmentVariablePrefixChar;
    }

    public String getSegmentAcronym() {
        // Returns the acronym trimmed, so a padded value such as "AB  " comes back as "AB". Null
        // comes back as "".
        return (segmentAcronym == null) ? "" : segmentAcronym.trim();
    }

    public void setSegmentAcronym(String segmentAcronym) {
        this.segmentAcronym = segmentAcronym;
    }

    public String getSegmentDesc() {
        return segmentDesc;
    }

    public void setSegmentDesc(String segmentDesc) {
        this.segmentDesc = segmentDesc;
    }

    public int getSegmentId() {
        return segmentId;
    }

    public void setSegmentId(int segmentId) {
        this.segmentId = segmentId;
    }

    public String getSegmentIdVersion() {
        return segmentIdVersion;
    }

    public void setSegmentIdVersion(String segmentIdVersion) {
        this.segmentIdVersion = segmentIdVersion;
    }

    public int getSegmentLength() {
        return segmentLength;
    }

    public void setSegmentLength(int segmentLength) {
        this.segmentLength = segmentLength;
    }

    public List getVariables() {
        return variables;
    }

    public void setVariables(List variables) {
        this.variables = variables;
    }

    public int getLstUpdtNbr() {
        return lstUpdtNbr;
    }

    public void setLstUpdtNbr(int lstUpdtNbr) {
        this.lstUpdtNbr = lstUpdtNbr;
    }


    /* ---- segment key fields ---- */

    /**
     * Getter
     */
    public SegmentKeys getSegmentKeys() {
        // The keys are cached after the first build. Later changes to segmentId or
        // segmentMultiOrgId are not reflected until the keys are replaced through a setter.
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

    public int getSegmentKeyFieldCount() {
        return getSegmentKeys().getKeyFieldCount();
    }

    /**
     * Replaces any existing keys with new ones parsed from the given id string, using the current
     * segmentId and segmentMultiOrgId. Those two should therefore be set before this is called.
     */
    public void setSegmentKeyFieldIds(String segmentKeyFieldIds) {
        segmentKeys = new SegmentKeys(segmentId, segmentMultiOrgId, segmentKeyFieldIds);
    }

    /**
     * Adds up the key field lengths. For example, lengths 10 and 8 give 18, and a segment with no
     * key fields gives 0.
     */
    public int getSegmentKeyFieldsTotalSize() {
        int size = 0;
        for (Integer len : getSegmentKeyFieldLengths()) {
            size = size + len.intValue();
        }
        return size;
    }

    public List<Map<String, Integer>> getSegmentKeySortOrder() {
        return getSegmentKeys().getFieldsWithSortOrder();
    }

    public List<Integer> getSegmentKeyFieldIds() {
        return getSegmentKeys().getKeyFieldIds();
    }

    public String getSegmentKeyFieldIds(String dlm) {
        return getSegmentKeys().getKeyFieldIds(dlm);
    }

    public List<Integer> getSegmentKeyFieldLengths() {
        return getSegmentKeys().getFieldLengths();
    }

    public String getSegmentKeyFieldLengths(String dlm) {
        return getSegmentKeys().getFieldLengths(dlm);
    }

    public List<String> getSegmentKeyFieldNames() {
        return getSegmentKeys().getFieldNames();
    }

    /**
     * The flag chooses between plain and business field names for the key fields. The choice
     * itself is made inside SegmentKeys.
     */
    public List<String> getSegmentKeyFieldNames(boolean useBusinessNamesForRuas) {
        return getSegmentKeys().getFieldNames(useBusinessNamesForRuas);
    }

    /**
     * Same as getSegmentKeyFieldNames(true).
     */
    public List<String> getSegmentKeyFieldBusinessNames() {
        return getSegmentKeys().getFieldNames(true);
    }

    public String getSegmentKeyFieldNames(String dlm) {
        return getSegmentKeys().getFieldNames(dlm);
    }

    public String getSegmentKeyFieldNames(String dlm, boolean useBusinessNamesForRuas) {
        return getSegmentKeys().getFieldNames(dlm, useBusinessNamesForRuas);
    }

    public List<String> getSegmentKeyFieldDisplayFormats() throws ServiceException {
        return getSegmentKeys().getFieldDisplayFormats();
    }

    public List<String> getSegmentKeyVariableTypes() {
        return getSegmentKeys().getVariableTypes();
    }

    public String getSegmentKeyVariableTypes(String dlm) {
        return getSegmentKeys().getVariableTypes(dlm);
    }

    public List<String> getSegmentKeyFieldDescs() {
        return getSegmentKeys().getFieldDescs();
    }

    public String getSegmentKeyFieldDescs(String dlm) {
        return getSegmentKeys().getFieldDescs(dlm);
    }

    public List<String> getSegmentKeySegmentAcronyms() {
        return getSegmentKeys().getSegmentAcronyms();
    }

    public String getSegmentKeySegmentAcronyms(String dlm) {
        return getSegmentKeys().getSegmentAcronyms(dlm);
    }

    public List<String> getSegmentKeySegmentDescs() {
        return getSegmentKeys().getSegmentDescs();
    }

    public String getSegmentKeySegmentDescs(String dlm) {
        return getSegmentKeys().getSegmentDescs(dlm);
    }

    public List<Integer> getSegmentKeySegmentIds() {
        return getSegmentKeys().getSegmentIds();
    }

    public String getSegmentKeySegmentIds(String dlm) {
        return getSegmentKeys().getSegmentIds(dlm);
    }


    /* ---- multiOrg fields ---- */

    public Integer getSegmentMultiOrgId() {
        return segmentMultiOrgId;
    }

    public void setSegmentMultiOrgId(Integer segmentMultiOrgId) {
        this.segmentMultiOrgId = segmentMultiOrgId;
    }

    public Long getSegmentBusinessUnitId() {
        return segmentBusinessUnitId;
    }

    public void setSegmentBusinessUnitId(Long segmentBusinessUnitId) {
        this.segmentBusinessUnitId = segmentBusinessUnitId;
    }

    public String getSegmentBusinessUnitName() {
        return segmentBusinessUnitName;
    }

    public void setSegmentBusinessUnitName(String segmentBusinessUnitName) {
        this.segmentBusinessUnitName = segmentBusinessUnitName;
    }

    public String getSegmentMultiOrgLabel() {
        return segmentMultiOrgLabel;
    }

    public void setSegmentMultiOrgLabel(String segmentMultiOrgLabel) {
        this.segmentMultiOrgLabel = segmentMultiOrgLabel;
    }

    /**
     * Returns the same Boolean as getSegmentTemplate(). It may be null when the value was never
     * set.
     */
    public Boolean isSegmentTemplate() {
        return segmentTemplate;
    }

    public Boolean getSegmentTemplate() {
        return segmentTemplate;
    }

    public void setSegmentTemplate(Boolean segmentTemplate) {
        this.segmentTemplate = segmentTemplate;
    }


    public String getDefiner() {
        return definer;
    }

    public void setDefiner(String definer) {
        this.definer = definer;
    }

}
