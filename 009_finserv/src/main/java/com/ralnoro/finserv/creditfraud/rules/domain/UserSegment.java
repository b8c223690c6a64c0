/*
 * Holds one segment's descriptive and audit data, and answers questions about its key fields by
 * handing them to a SegmentKeys object. Both constructors first stamp the creating and
 * last-updating user from the registry's authorization manager, falling back to the JVM's
 * user.name property. The Segment-based constructor then copies the segment's own values over
 * those. The key object is built lazily from segmentId and segmentMultiOrgId on first use, so
 * those two must be set before any key getter or setSegmentKeyFieldIds is called. Several getters
 * return defaults in place of null fields.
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
	/**
	 * Built lazily by getSegmentKeys, or replaced outright by setSegmentKeys and
	 * setSegmentKeyFieldIds; once present it is not rebuilt when segmentId or segmentMultiOrgId
	 * change later.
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
	 * Raw list that starts empty for the no-argument constructor; the Segment constructor sets it
	 * to null, so callers of getVariables must handle both an empty list and null.
	 */
	private List variables = new ArrayList();
    private String definer;
    
	/**
	 * Only the two user fields are filled here; every other field keeps its Java default or
	 * initializer until a setter runs.
	 */
	public UserSegment() throws AuthorizationException {
    	init();
	}
    /**
     * Copies identity, length, acronym, description and audit fields from the web-layer Segment.
     * Fields the Segment does not supply are set explicitly to null, "1" or 0.
     */
    public UserSegment(Segment segment) throws AuthorizationException {
    	init();
    	segmentId = segment.getId();
    	segmentIdVersion = segment.getVersion();
    	segmentLength = segment.getLength();
    	segmentAcronym = segment.getAcronym();
    	segmentPrefixChar = null;
    	segmentDesc= segment.getDescription();
    	// These overwrite the user names init just stored; if the Segment's last-update user is
    	// null, getLstUpdtUser still falls back to the copied createUser.
    	createUser= segment.getCreateUser();
    	createTimestamp= segment.getCreateTimestamp();
    	lstUpdtUser= segment.getLstupdtUser();
    	lstUpdtTimestamp= segment.getLstupdtTimestamp();
    	segmentMetadataVintage = null;
    	logicalDelInd = "1";
    	// segmentMultiOrgId has not been assigned at this point, so the key object is built with a
    	// null multi-org id, and a later setSegmentMultiOrgId leaves it as it is.
    	segmentKeys = new SegmentKeys(segment.getId(), segmentMultiOrgId);
    	lstUpdtNbr = 0;
        variables = null;
        definer = null;
    }
    /**
     * Fills createUser and lstUpdtUser with the current user's name. Only AuthorizationException
     * is caught, and then the JVM's user.name system property is used; any unchecked exception
     * from the registry lookup reaches the constructor's caller.
     */
    private void init() throws AuthorizationException {
    	String userName;
		try {
			AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
			AuthorizationManager authMgr = (AuthorizationManager) appRegistry.getBean("authorizationManager");
			userName = authMgr.getUsername();
		} catch (AuthorizationException aex) {
			// Fall back to the operating system user
			userName = System.getProperty("user.name");
		}
		setCreateUser(userName);
		setLstUpdtUser(userName);
    }
    /**
     * The prefix goes through getSegmentPrefixChar, so a null prefix prints as empty, and
     * variables is rendered through StringUtils.toString; other null fields print as "null".
     */
    public String toString() {
    	return 	"userSegment: segmentId="+segmentId+
    			" segmentIdVersion="+segmentIdVersion+
    			" segmentAcronym="+segmentAcronym+
    			" segmentPrefixChar="+getSegmentPrefixChar()+
    			" segmentLength="+segmentLength+
    			" segmentDesc="+segmentDesc+
    			" createUser="+createUser+
    			" createTimestamp="+createTimestamp+
    			" lstUpdtUser="+lstUpdtUser+
    			" lstUpdtTimestamp="+lstUpdtTimestamp+
    			" segmentMetadataVintage="+segmentMetadataVintage+
    			" logicalDelInd="+logicalDelInd+
    			" segmentKeys="+segmentKeys+
    			" lstUpdtNbr="+lstUpdtNbr+
    			" segmentMultiOrg_id="+segmentMultiOrgId+
    			" segmentBusinessUnitId="+segmentBusinessUnitId+
    			" segmentBusinessUnitName="+segmentBusinessUnitName+
    			" segmentTemplate="+segmentTemplate+
    			" variables="+StringUtils.toString(variables);
    }
	public Date getCreateTimestamp() {
		return createTimestamp;
	}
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
	 * Falls back to createTimestamp when no update has been recorded, so a segment created at time
	 * T and never updated reports T as its last update; it returns null only when both are null.
	 */
	public Date getLstUpdtTimestamp() {
		if (lstUpdtTimestamp == null)
			return createTimestamp;
		else
			return lstUpdtTimestamp;
	}
	/**
	 * Goes through getLstUpdtTimestamp, so the create-time fallback applies before the conversion.
	 */
	public long getLstUpdtTimestampUtcMillis() {
		return DateRanger.getUtcMillis(getLstUpdtTimestamp());
	}
	public void setLstUpdtTimestamp(Date lstUpdtTimestamp) {
		this.lstUpdtTimestamp = lstUpdtTimestamp;
	}
	public String getSegmentMetadataVintage() {
		// A vintage that was never set reads as "0", and passing null to the setter restores that
		// default.
		return (segmentMetadataVintage == null) ? "0" : segmentMetadataVintage;
	}
	public void setSegmentMetadataVintage(String vintage) {
		segmentMetadataVintage = vintage;
	}
	/**
	 * Same fallback as the timestamp: when lstUpdtUser is null, the creator's name is returned.
	 */
	public String getLstUpdtUser() {
		if (lstUpdtUser == null)
			return createUser;
		else
			return lstUpdtUser;
	}
	public void setLstUpdtUser(String lstUpdtUser) {
		this.lstUpdtUser = lstUpdtUser;
	}
	/**
	 * Null reads as an empty string, which is also what VariableImportResult receives when it
	 * builds its error arguments from this segment.
	 */
	public String getSegmentPrefixChar() {
		return (segmentPrefixChar == null) ? "" : this.segmentPrefixChar ;
	}
	public void setSegmentPrefixChar(String segmentVariablePrefixChar) {
		this.segmentPrefixChar = segmentVariablePrefixChar;
	}
	/**
	 * Trims surrounding whitespace and maps null to an empty string, so " V12 " reads as "V12" and
	 * the prefix checks in isVxxSegment and isClientSegment never see null.
	 */
	public String getSegmentAcronym() {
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

	/**
	 * Creates and caches the key object on the first call, using the current segmentId and
	 * segmentMultiOrgId. Every key-related getter below goes through here, so none of them works
	 * on a null key object.
	 */
	public SegmentKeys getSegmentKeys() {
		if (segmentKeys == null) {
			this.segmentKeys = new SegmentKeys(getSegmentId(), this.segmentMultiOrgId);
		}
		return segmentKeys;
	}
	public void setSegmentKeys(SegmentKeys segmentKeys) {
		this.segmentKeys = segmentKeys;
	}
	public int getSegmentKeyFieldCount() {
		return getSegmentKeys().getKeyFieldCount();
	}
	/**
	 * Discards any existing key object and builds a new one from the given field id string plus
	 * the current segmentId and segmentMultiOrgId, so set those two first.
	 */
	public void setSegmentKeyFieldIds(String segmentKeyFieldIds) {
		this.segmentKeys = new SegmentKeys(segmentId, segmentMultiOrgId, segmentKeyFieldIds);
	}
	/**
	 * Adds up the per-field lengths from the key object: lengths 4, 10 and 2 give 16, and no key
	 * fields give 0.
	 */
	public int getSegmentKeyFieldsTotalSize() {
		int size = 0;
		for (Integer len: getSegmentKeyFieldLengths()) {
			size += len;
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
	public List<String> getSegmentKeyFieldNames(boolean useBusinessNamesForRuas) {
		return getSegmentKeys().getFieldNames(useBusinessNamesForRuas);
	}
	/**
	 * The same call as getSegmentKeyFieldNames(true), with the flag fixed.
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
	 * Both this method and getSegmentTemplate return the same boxed value, which is null until
	 * setSegmentTemplate is called.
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
	/**
	 * Is this a vxx segment (acronym starts with "V")
	 */
	public boolean isVxxSegment() {
		// Case-sensitive test on the trimmed acronym; an empty acronym gives false.
		return getSegmentAcronym().startsWith("V");
	}
	/**
	 * Is this a client defined segment (acronym starts with "I" or "O")
	 */
	public boolean isClientSegment() {
		// Uses the same trimmed, null-free acronym as isVxxSegment: "I12" or "O3" give true,
		// lowercase "i12" gives false, and no acronym can be both a client and a Vxx segment.
		String acronym = getSegmentAcronym();
		return (acronym.startsWith("I") || acronym.startsWith("O"));
	}


}
