/*
 * UserSegment holds one segment definition: its id, version, length, acronym, description, audit
 * users and timestamps, multi-organization and business-unit fields, and a list of variables. Both
 * constructors run init first, which records the current user from the authorization manager bean
 * as both create and last-update user. Key-field details are not stored here but delegated to a
 * SegmentKeys object, which getSegmentKeys builds on first use from the segment id and multi-org
 * id when none has been set. Several getters substitute defaults for null fields, so what callers
 * read can differ from what was set.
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
import java.util.Iterator;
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
	 * Stays null after the no-argument constructor until a setter, setSegmentKeyFieldIds or the
	 * first getSegmentKeys call fills it.
	 */
	private SegmentKeys segmentKeys;
	private int lstUpdtNbr;

	// Multiple Organizations Segments fields below
	private Integer segmentMultiOrgId;
	private String segmentMultiOrgKey; // Not needed in UserSegment
	private String segmentMultiOrgLabel;
	private Long segmentBusinessUnitId;
	private String segmentBusinessUnitName;
	private Boolean segmentTemplate;

	/**
	 * Starts as an empty list for the no-argument constructor, but the Segment-based constructor
	 * replaces it with null, so getVariables callers must handle both.
	 */
	private List variables = new ArrayList();

	// Constructors
	public UserSegment() throws AuthorizationException {
		init();
	}

	/**
	 * Runs init first and then copies the Segment's own audit users over the ones init set, so the
	 * current user survives only where the Segment's values are copied in as they are.
	 */
	public UserSegment(Segment segment) throws AuthorizationException {
		init();
		segmentId = segment.getId();
		segmentIdVersion = segment.getVersion();
		segmentLength = segment.getLength();
		segmentAcronym = segment.getAcronym();
		// Left null on purpose here, because getSegmentPrefixChar reports a null prefix as an
		// empty string.
		segmentPrefixChar = null;
		segmentDesc = segment.getDescription();
		createUser = segment.getCreateUser();
		createTimestamp = segment.getCreateTimestamp();
		lstUpdtUser = segment.getLstupdtUser();
		lstUpdtTimestamp = segment.getLstupdtTimestamp();
		// A null vintage is reported as "0" by getSegmentMetadataVintage.
		segmentMetadataVintage = null;
		// Objects built from a Segment always start with the indicator "1", while the no-argument
		// constructor leaves it null.
		logicalDelInd = "1";
		// segmentMultiOrgId is still null at this point because no setter has run yet, so these
		// keys carry a null multi-org id. A later setSegmentMultiOrgId call does not rebuild them.
		segmentKeys = new SegmentKeys(segment.getId(),segmentMultiOrgId);
		lstUpdtNbr = 0;
		// Replaces the empty list from the field initializer, so getVariables returns null for
		// segments built this way.
		variables = null;
	}

	// Sets the create and last update user to the current user, falling back to the OS user
	private void init() throws AuthorizationException {
		String userName;
		// Only AuthorizationException from the lookup falls back to the operating-system user. Any
		// other exception from getBean or the cast propagates out of the constructor.
		try {
			AppRegistry appReg = AppRegistryFactory.getAppRegistry();
			AuthorizationManager authMgr = (AuthorizationManager) appReg
					.getBean("authorizationManager");
			userName = authMgr.getUsername();
		} catch (AuthorizationException ue) {
			userName = System.getProperty("user.name");
		}
		setCreateUser(userName);
		setLstUpdtUser(userName);
	}

	/**
	 * The prefix goes through its getter and prints as empty when null. Every other field prints
	 * raw, so a null last-update user shows as "null" here even though getLstUpdtUser would fall
	 * back to the create user.
	 */
	public String toString() {
		return "userSegment: segmentId=" + segmentId + " segmentIdVersion=" + segmentIdVersion + " segmentAcronym=" + segmentAcronym
				+ " segmentPrefixChar=" + getSegmentPrefixChar() + " segmentLength="
				+ segmentLength + " segmentDesc=" + segmentDesc
				+ " createUser=" + createUser + " createTimestamp="
				+ createTimestamp + " lstUpdtUser=" + lstUpdtUser
				+ " lstUpdtTimestamp=" + lstUpdtTimestamp
				+ " segmentMetadataVintage=" + segmentMetadataVintage
				+ " logicalDelInd=" + logicalDelInd +
				" segmentKeys=" + segmentKeys +
				" lstUpdtNbr=" + lstUpdtNbr + 
				" segmentMultiOrg_id=" + segmentMultiOrgId + 
				" segmentBusinessUnitId=" + segmentBusinessUnitId +
				" segmentBusinessUnitName=" + segmentBusinessUnitName +
				" segmentTemplate=" + segmentTemplate + 
				" variables=" + StringUtils.toString(variables);
	}

	public Date getCreateTimestamp() {
		return createTimestamp;
	}

	/**
	 * Returns the create timestamp as UTC milliseconds.
	 */
	public long getCreateTimestampUtcMillis() {
		return DateRanger.getUtcMillis(createTimestamp);
	}

	/**
	 * Set the createTimestamp.
	 * 
	 * @param createTimestamp
	 *            The createTimestamp to set.
	 */
	public void setCreateTimestamp(Date createTimestamp) {
		this.createTimestamp = createTimestamp;
	}

	public String getCreateUser() {
		return createUser;
	}

	/**
	 * Set the createUser.
	 * 
	 * @param createUser
	 *            The createUser to set.
	 */
	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	/**
	 * Null for objects from the no-argument constructor until set, and "1" for objects built from
	 * a Segment.
	 */
	public String getLogicalDelInd() {
		return logicalDelInd;
	}

	/**
	 * Set the logicalDelInd.
	 * 
	 * @param logicalDelInd
	 *            The logicalDelInd to set.
	 */
	public void setLogicalDelInd(String logicalDelInd) {
		this.logicalDelInd = logicalDelInd;
	}

	public Date getLstUpdtTimestamp() {
		if (lstUpdtTimestamp == null)
			return createTimestamp; // return create date if the last update
									// timestamp isn't set
		else
			return lstUpdtTimestamp;
	}

	/**
	 * Returns the last update timestamp as UTC milliseconds.
	 */
	public long getLstUpdtTimestampUtcMillis() {
		// Goes through getLstUpdtTimestamp, so a segment never updated reports its create
		// timestamp in milliseconds.
		return DateRanger.getUtcMillis(getLstUpdtTimestamp());
	}

	/**
	 * Set the lstUpdtTimestamp.
	 * 
	 * @param lstUpdtTimestamp
	 *            The lstUpdtTimestamp to set.
	 */
	public void setLstUpdtTimestamp(Date lstUpdtTimestamp) {
		this.lstUpdtTimestamp = lstUpdtTimestamp;
	}

	public String getSegmentMetadataVintage() {
		// Setting the vintage back to null restores the "0" reading, so callers never see null
		// from this getter.
		return segmentMetadataVintage == null ? "0" : segmentMetadataVintage;
	}

	/**
	 * Set the segmentMetadataVintage.
	 * 
	 * @param vintage
	 *            The segmentMetadataVintage to set.
	 */
	public void setSegmentMetadataVintage(String vintage) {
		segmentMetadataVintage = vintage;
	}

	public String getLstUpdtUser() {
		if (lstUpdtUser == null)
			return createUser; // return create user if last update user isn't
							   // set
		else
			return lstUpdtUser;
	}

	/**
	 * Set the lstUpdtUser.
	 * 
	 * @param lstUpdtUser
	 *            The lstUpdtUser to set.
	 */
	public void setLstUpdtUser(String lstUpdtUser) {
		this.lstUpdtUser = lstUpdtUser;
	}

	public String getSegmentPrefixChar() {
		// Returns "" rather than null, so callers can concatenate the prefix without a null check.
		return segmentPrefixChar == null ? "" : segmentPrefixChar;
	}

	/**
	 * Set the segmentPrefixChar.
	 * 
	 * @param segmentVariablePrefixChar
	 *            The segmentPrefixChar to set.
	 */
	public void setSegmentPrefixChar(String segmentVariablePrefixChar) {
		segmentPrefixChar = segmentVariablePrefixChar;
	}

	public String getSegmentAcronym() {
		// Trims on every read while the setter stores the raw value. For example " ABC " is stored
		// as given but returned as "ABC", and null returns "".
		return segmentAcronym == null ? "" : segmentAcronym.trim();
	}

	/**
	 * Set the segmentAcronym.
	 * 
	 * @param segmentAcronym
	 *            The segmentAcronym to set.
	 */
	public void setSegmentAcronym(String segmentAcronym) {
		this.segmentAcronym = segmentAcronym;
	}

	public String getSegmentDesc() {
		return segmentDesc;
	}

	/**
	 * Set the segmentDesc.
	 * 
	 * @param segmentDesc
	 *            The segmentDesc to set.
	 */
	public void setSegmentDesc(String segmentDesc) {
		this.segmentDesc = segmentDesc;
	}

	public int getSegmentId() {
		return segmentId;
	}

	/**
	 * Set the segmentId.
	 * 
	 * @param segmentId
	 *            The segmentId to set.
	 */
	public void setSegmentId(int segmentId) {
		this.segmentId = segmentId;
	}

	public String getSegmentIdVersion() {
		return segmentIdVersion;
	}

	/**
	 * Set the segmentIdVersion.
	 * 
	 * @param segmentIdVersion
	 *            The segmentIdVersion to set.
	 */
	public void setSegmentIdVersion(String segmentIdVersion) {
		this.segmentIdVersion = segmentIdVersion;
	}

	public int getSegmentLength() {
		return segmentLength;
	}

	/**
	 * Set the segmentLength.
	 * 
	 * @param segmentLength
	 *            The segmentLength to set.
	 */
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

	/**
	 * Set the lstUpdtNbr.
	 * 
	 * @param lstUpdtNbr
	 *            The lstUpdtNbr to set.
	 */
	public void setLstUpdtNbr(int lstUpdtNbr) {
		this.lstUpdtNbr = lstUpdtNbr;
	}

	public SegmentKeys getSegmentKeys() {
		// If unset somehow then set to the segment id
		if (segmentKeys == null)
			segmentKeys = new SegmentKeys(Integer.valueOf(getSegmentId()),segmentMultiOrgId);
		// The lazily built keys are stored, so every later call returns the same object. That
		// object keeps whatever multi-org id was current on the first call.
		return segmentKeys;
	}

	public void setSegmentKeys(SegmentKeys segmentKeys) {
		this.segmentKeys = segmentKeys;
	}
	
	public void setSegmentKeyFieldIds(String keyFieldIds) {
		// Discards any existing keys object and builds a new one from the segment id and multi-org
		// id current at this moment. Set those two fields before calling, or the keys will carry
		// stale values.
		this.segmentKeys = new SegmentKeys(Integer.valueOf(segmentId),segmentMultiOrgId, keyFieldIds);
	}

	public int getSegmentKeyFieldCount() {
		return getSegmentKeys().getKeyFieldCount();
	}

	/**
	 * Adds up the lengths reported by the key object. For example, field lengths 4, 10 and 2 give
	 * 16, and no key fields give 0.
	 */
	public int getSegmentKeyFieldsTotalSize() {
		int size = 0;
		Iterator iter = getSegmentKeyFieldLengths().iterator();
		while (iter.hasNext()) {
			size += ((Integer) iter.next()).intValue();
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

	public List<String> getSegmentKeyFieldBusinessNames() {
		// Same as getSegmentKeyFieldNames(true), which asks the key object for business names.
		return getSegmentKeys().getFieldNames(true);
	}

	/**
	 * Returns the key field names joined into one string with the given delimiter, which the key
	 * object produces.
	 */
	public String getSegmentKeyFieldNames(String dlm) {
		return getSegmentKeys().getFieldNames(dlm);
	}

	public String getSegmentKeyFieldNames(String dlm, boolean useBusinessNamesForRuas) {
		return getSegmentKeys().getFieldNames(dlm, useBusinessNamesForRuas);
	}

	public List<String> getSegmentKeyFieldDisplayFormats()
			throws ServiceException {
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

	// Multi Org Segments
	public Integer getSegmentMultiOrgId() {
		return segmentMultiOrgId;
	}

	/**
	 * Changing the multi-org id here leaves an already built SegmentKeys untouched. Call
	 * setSegmentKeyFieldIds afterwards to rebuild the keys with the new id.
	 */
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
	 * Returns the boxed flag, which is null until set. Unboxing it into a boolean without a null
	 * check throws NullPointerException.
	 */
	public Boolean isSegmentTemplate() {
		return segmentTemplate;
	}
	
	/**
	 * Same value as isSegmentTemplate, exposed under the get prefix as well.
	 */
	public Boolean getSegmentTemplate() {
		return segmentTemplate;
	}

	public void setSegmentTemplate(Boolean segmentTemplate) {
		this.segmentTemplate = segmentTemplate;
	}
	
}
