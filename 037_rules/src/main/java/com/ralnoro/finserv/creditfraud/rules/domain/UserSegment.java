/*
 * Holds a user-defined segment record: its id, version, length, acronym, description, audit
 * fields, multi-org and business-unit settings, and a list of variables. Each constructor first
 * stamps the creator and the last updater with the current user name, and the Segment-based one
 * then copies the segment's own values over them. Several getters fill gaps when read rather than
 * when written: a missing last-update user or timestamp falls back to the creation values, and a
 * missing prefix or metadata vintage is reported as empty or "0". All key-field queries go through
 * getSegmentKeys, which builds a SegmentKeys from the id and multi-org id on first use and caches
 * it, so the id should be set before any key getter runs.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.domain.Segment;
import com.ralnoro.finserv.creditfraud.rules.util.DateRanger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class UserSegment {
    private int segmentId;
    private String segmentIdVersion;
    private int segmentLength;
    private String segmentAcronym;
    /**
     * Read through getSegmentPrefixChar, which reports null as an empty string.
     */
    private String segmentPrefixChar;
    private String segmentDesc;
    private String createUser;
    private Date createTimestamp;
    /**
     * May stay null; getLstUpdtUser then reports createUser instead.
     */
    private String lstUpdtUser;
    private Date lstUpdtTimestamp;
    /**
     * Read through getSegmentMetadataVintage, which reports null as "0"; the field itself stays
     * null.
     */
    private String segmentMetadataVintage;
    /**
     * The Segment constructor sets this to "1"; the no-arg constructor leaves it null.
     */
    private String logicalDelInd;
    /**
     * Cached key description: null until first needed, and not rebuilt when segmentId or
     * segmentMultiOrgId change afterwards.
     */
    private SegmentKeys segmentKeys;
    private int lstUpdtNbr;
    private Integer segmentMultiOrgId;
    private String segmentMultiOrgKey;
    private String segmentMultiOrgLabel;
    private Long segmentBusinessUnitId;
    private String segmentBusinessUnitName;
    private Boolean segmentTemplate;
    /**
     * Starts as an empty list, but the Segment constructor sets it to null, so readers of
     * getVariables can see either.
     */
    private List variables = new ArrayList();
    
    /**
     * Sets only the two audit users; createTimestamp stays null, so the last-update timestamp
     * getter also returns null until a time is set.
     */
    public UserSegment() throws AuthorizationException {
        this.init();
    }
    
    public
    UserSegment(Segment seg) throws AuthorizationException {
        // init runs first, so the seg values copied below replace the user names it set; if seg
        // has no last-update user, getLstUpdtUser still falls back to the copied create user.
        this.init();
        this.segmentId = seg.getId();
        this.segmentIdVersion = seg.getVersion();
        this.segmentLength = seg.getLength();
        this.segmentAcronym = seg.getAcronym();
        // Prefix and metadata vintage are left null, so their getters report "" and "0".
        this.segmentPrefixChar = null;
        this.segmentDesc = seg.getDescription();
        this.createUser = seg.getCreateUser();
        this.createTimestamp = seg.getCreateTimestamp();
        this.lstUpdtUser = seg.getLstupdtUser();
        this.lstUpdtTimestamp = seg.getLstupdtTimestamp();
        this.segmentMetadataVintage = null;
        this.logicalDelInd = "1";
        // Keys are built here from the segment id and the multi-org id held at this point, so
        // getSegmentKeys returns these rather than building its own.
        this.segmentKeys = new SegmentKeys(seg.getId(), segmentMultiOrgId);
        this.lstUpdtNbr = 0;
        this.variables = null;
    }
    
    // Falls back to the OS user when no authenticated user is available.
    private void init() throws
            AuthorizationException {
        String userName;
        // Only AuthorizationException is caught; any other failure from the registry lookup or the
        // cast reaches the caller.
        try {
            AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
            AuthorizationManager authMgr = (AuthorizationManager) appRegistry.getBean("authorizationManager");
            userName = authMgr.getUsername();
        } catch (AuthorizationException aex) {
            userName = System.getProperty("user.name");
        }
        // Both audit users start equal, so a new segment reads as last updated by its creator.
        setCreateUser(userName);
        setLstUpdtUser(userName);
    }
    
    public String toString() {
        // The prefix is printed through its getter, so null shows as empty, while the acronym is
        // printed raw, without the trimming that getSegmentAcronym applies.
        return "userSegment: "+
               "segmentId="+ segmentId+
               " segmentIdVersion="+ segmentIdVersion+
               " segmentAcronym="+ segmentAcronym+
               " segmentPrefixChar="+ getSegmentPrefixChar()+
               " segmentLength="+ segmentLength+
               " segmentDesc="+ segmentDesc+
               " createUser="+ createUser+
               " createTimestamp="+ createTimestamp+
               " lstUpdtUser="+ lstUpdtUser+
               " lstUpdtTimestamp="+ lstUpdtTimestamp+
               " segmentMetadataVintage="+ segmentMetadataVintage+
               " logicalDelInd="+ logicalDelInd+
               " segmentKeys="+ segmentKeys+
               " lstUpdtNbr="+ lstUpdtNbr+
               " segmentMultiOrg_id="+ segmentMultiOrgId+
               " segmentBusinessUnitId="+ segmentBusinessUnitId+
               " segmentBusinessUnitName="+ segmentBusinessUnitName+
               " segmentTemplate="+ segmentTemplate+
               " variables="+ StringUtils.toString(variables);
    }
    
    public Date getCreateTimestamp() {
        return this.createTimestamp;
    }

    public long getCreateTimestampUtcMillis() {
        return DateRanger.getUtcMillis(this.createTimestamp);
    }

    public void setCreateTimestamp(Date t) {
        this.createTimestamp = t;
    }
    
    public String getCreateUser() {
        return this.createUser;
    }
    
    public void setCreateUser(String cu) {
        this.createUser = cu;
    }
    
    public String getLogicalDelInd() {
        return this.logicalDelInd;
    }
    
    public void setLogicalDelInd(String ldi) {
        this.logicalDelInd = ldi;
    }
    
    /**
     * Falls back to the creation time when no update time is set, so an unedited record reports
     * when it was created; both may be null.
     */
    public Date getLstUpdtTimestamp() {
        if (this.lstUpdtTimestamp == null)
            return createTimestamp;
        else
            return this.lstUpdtTimestamp;
    }

    public long getLstUpdtTimestampUtcMillis() {
        // Goes through getLstUpdtTimestamp, so the fallback to the creation time applies here as
        // well.
        return DateRanger.getUtcMillis(this.getLstUpdtTimestamp());
    }

    public void setLstUpdtTimestamp(Date t) {
        this.lstUpdtTimestamp = t;
    }
    
    public String getSegmentMetadataVintage() {
        return (this.segmentMetadataVintage == null ? "0" : this.segmentMetadataVintage);
    }
    
    public void setSegmentMetadataVintage(String vt) {
        this.segmentMetadataVintage = vt;
    }

    public String getLstUpdtUser() {
        // Falls back to the creator when no updater is recorded.
        if (this.lstUpdtUser == null)
            return this.createUser;
        else
            return this.lstUpdtUser;
    }
    
    public void setLstUpdtUser(String u) {
        this.lstUpdtUser = u;
    }

    public String getSegmentPrefixChar() {
        return (this.segmentPrefixChar == null ? "" : this.segmentPrefixChar);
    }
    
    public void setSegmentPrefixChar(String pc) {
        this.segmentPrefixChar = pc;
    }
    
    public String getSegmentAcronym() {
        // Trims only on read: an acronym stored as "ABC  " comes back as "ABC", while the field
        // keeps the padding.
        return this.segmentAcronym.trim();
    }
    
    public void setSegmentAcronym(String a) {
        this.segmentAcronym = a;
    }
    
    public String getSegmentDesc() {
        return this.segmentDesc;
    }
 
    public void setSegmentDesc(String cd) {
        this.segmentDesc = cd;
    }
    
    public int getSegmentId() {
        return segmentId;
    }
    
    public void setSegmentId(int pc) {
        this.segmentId = pc;
    }
    
    public String getSegmentIdVersion() {
        return segmentIdVersion;
    }

    public void setSegmentIdVersion(String pc) {
        this.segmentIdVersion = pc;
    }
    
    public int getSegmentLength() {
        return this.segmentLength;
    }
        
    public void setSegmentLength(int sl) {
        this.segmentLength = sl;
    }

    public List getVariables() {
        // Returns the held list itself, which is null after the Segment constructor.
        return variables;
    }
    
    public void setVariables(List variables) {
        this.variables = variables;
    }
    
    public int getLstUpdtNbr() {
        return this.lstUpdtNbr;
    }
    
    public void setLstUpdtNbr(int lun) {
        this.lstUpdtNbr = lun;
    }
    
    // Lazily builds the keys from the segment id and multi-org id.
    public SegmentKeys getSegmentKeys() {
        // Once built, the keys are reused even if the id or multi-org id change later;
        // setSegmentKeys(null) makes the next call build them afresh.
        if (this.segmentKeys == null)
            this.segmentKeys = new SegmentKeys(Integer.valueOf(this.getSegmentId()), this.segmentMultiOrgId);
        return this.segmentKeys;
    }

    public void setSegmentKeys(SegmentKeys s) {
        this.segmentKeys = s;
    }

    public int getSegmentKeyFieldCount() {
        // Like each key getter below, this builds the keys first if none are cached and then
        // delegates to them.
        return this.getSegmentKeys().getKeyFieldCount();
    }
    
    public void setSegmentKeyFieldIds(String fi) {
        // Replaces any cached keys with ones built from the current id and multi-org id plus the
        // given field id string, so both ids should be set before this call.
        this.segmentKeys = new SegmentKeys(Integer.valueOf(this.segmentId), this.segmentMultiOrgId, fi);
    }

    public int getSegmentKeyFieldsTotalSize() {
        // Sums the key field lengths: lengths 4, 10 and 2 give 16, and no key fields give 0.
        int size = 0;
        for (Integer len : this.getSegmentKeyFieldLengths()) {
            size += len; // auto-un-boxed
        }
        return size;
    }
    
    public List<Map<String, Integer>> getSegmentKeySortOrder() {
        return this.getSegmentKeys().getFieldsWithSortOrder();
    }

    public List<Integer> getSegmentKeyFieldIds() {
        return this.getSegmentKeys().getKeyFieldIds();
    }
    
    public String getSegmentKeyFieldIds(String dlm) {
        // Each String overload taking dlm passes the delimiter to the matching SegmentKeys method
        // and returns that method's string.
        return this.getSegmentKeys().getKeyFieldIds(dlm);
    }
	
    public List<Integer> getSegmentKeyFieldLengths() {
        return this.getSegmentKeys().getFieldLengths();
    }
    
    public String getSegmentKeyFieldLengths(String dlm) {
        return this.getSegmentKeys().getFieldLengths(dlm);
    }
	
    public List<String> getSegmentKeyFieldNames() {
        return this.getSegmentKeys().getFieldNames();
    }
	
    public List<String> getSegmentKeyFieldNames(boolean idKey) {
        return this.getSegmentKeys().getFieldNames(idKey);
    }        

    public List<String> getSegmentKeyFieldBusinessNames() {
        // Gives the same result as getSegmentKeyFieldNames(true).
        return this.getSegmentKeys().getFieldNames(true);
    }        
	
    public String getSegmentKeyFieldNames(String dlm) {
        return this.getSegmentKeys().getFieldNames(dlm);
    }
	
    public String getSegmentKeyFieldNames(String dlm, boolean idKey) {
        return this.getSegmentKeys().getFieldNames(dlm, idKey);
    }
	
    public List<String> getSegmentKeyFieldDisplayFormats() throws ServiceException {
        // Unlike the other key getters, the display-format ones can throw ServiceException from
        // SegmentKeys.
        return this.getSegmentKeys().getFieldDisplayFormats();
    }
    
    public String getSegmentKeyFieldDisplayFormats(String dlm) throws ServiceException {
        return this.getSegmentKeys().getFieldDisplayFormats(dlm);
    }

    public List<String> getSegmentKeyVariableTypes() {
        return this.getSegmentKeys().getVariableTypes();
    }
    
    public String getSegmentKeyVariableTypes(String dlm) {
        return this.getSegmentKeys().getVariableTypes(dlm);
    }

    public List<String> getSegmentKeyFieldDescs() {
        return this.getSegmentKeys().getFieldDescs();
    }
    
    public String getSegmentKeyFieldDescs(String dlm) {
        return this.getSegmentKeys().getFieldDescs(dlm);
    }
	
    public List<String> getSegmentKeySegmentAcronyms() {
        return this.getSegmentKeys().getSegmentAcronyms();
    }
    
    public String getSegmentKeySegmentAcronyms(String dlm) {
        return this.getSegmentKeys().getSegmentAcronyms(dlm);
    }
	
    public List<String> getSegmentKeySegmentDescs() {
        return this.getSegmentKeys().getSegmentDescs();
    }
    
    public String getSegmentKeySegmentDescs(String dlm) {
        return this.getSegmentKeys().getSegmentDescs(dlm);
    }
	
    public List<Integer> getSegmentKeySegmentIds() {
        return this.getSegmentKeys().getSegmentIds();
    }

    public String getSegmentKeySegmentIds(String dlm) {
        return this.getSegmentKeys().getSegmentIds(dlm);
    }

    public Integer getSegmentMultiOrgId() {
        return segmentMultiOrgId;
    }

    public void setSegmentMultiOrgId(Integer segmentMultiOrgId) {
        // Used whenever the keys are built, but changing it after they are cached does not update
        // them.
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

    public void setSegmentMultiOrgLabel(String multiOrgLabel) {
        this.segmentMultiOrgLabel = multiOrgLabel;
    }

    public Boolean isSegmentTemplate() {
        // Returns the same Boolean as getSegmentTemplate, which is null until set, so unboxing it
        // in a condition needs a null check.
        return segmentTemplate;
    }

    public Boolean getSegmentTemplate() {
        return segmentTemplate;
    }

    public void setSegmentTemplate(Boolean segmentTemplate) {
        this.segmentTemplate = segmentTemplate;
    }  
}
