package com.ralnoro.finserv.creditfraud.common.domain;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Definition of one segment within a transaction layout. The classification methods below read the
 * acronym and version prefixes, so those two fields must be set before any of them is called.
 */
public class Segment implements TransactionSegment, Serializable {

	private Integer id;
	private List fields;
	private String version;
	private String lcid;
	private Integer length;
	private String acronym;
	private String description;
	private Boolean loadable;
	private String createUser;
	private Date createTimestamp;
	private String lstupdtUser;
	private Date lstupdtTimestamp;
	private boolean logicalDelInd;

	/**
	 * @return Returns the id.
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * @param aSegmentId The id to set.
	 */
	public void setId(Integer aSegmentId) {
		id = aSegmentId;
	}

	/**
	 * @return Returns the FieldList.
	 */
	public List getFields() {
		return fields;
	}

	/**
	 * @param fields The FieldList to set.
	 */
	public void setFields(List fields) {
		this.fields = fields;
	}

	/**
	 * @return Returns the version.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param segd_id_version The version to set.
	 */
	public void setVersion(String segd_id_version) {
		version = segd_id_version;
	}

	/**
	 * @return Returns the LCID.
	 */
	public String getLcid() {
		return lcid;
	}

	/**
	 * @param segd_lcid The LCID to set.
	 */
	public void setLcid(String segd_lcid) {
		lcid = segd_lcid;
	}

	/**
	 * @return Returns the segd_length_in_bytes.
	 */
	public Integer getLength() {
		return length;
	}

	/**
	 * @param segd_length_in_bytes The segd_length_in_bytes to set.
	 */
	public void setLength(Integer segd_length_in_bytes) {
		length = segd_length_in_bytes;
	}

	/**
	 * @return Returns the acronym.
	 */
	public String getAcronym() {
		return acronym;
	}

	/**
	 * @param segd_acronym The acronym to set.
	 */
	public void setAcronym(String segd_acronym) {
		acronym = segd_acronym;
	}

	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param segd_description The description to set.
	 */
	public void setDescription(String segd_description) {
		description = segd_description;
	}

	/**
	 * @return True if this segment's data is used as input to scoring - false otherwise
	 */
	public Boolean getLoadable() {
		return loadable;
	}

	/**
	 * @return True if this segment's data is used as input to scoring - false otherwise
	 */
	public Boolean isLoadable() {
		return loadable;
	}

	/**
	 * @param flag The loadable to set.
	 */
	public void setLoadable(Boolean flag) {
		loadable = flag;
	}

	/**
	 * @return Returns the segd_create_user.
	 */
	public String getCreateUser() {
		return createUser;
	}

	/**
	 * @param segd_create_user The segd_create_user to set.
	 */
	public void setCreateUser(String segd_create_user) {
		createUser = segd_create_user;
	}

	/**
	 * @return Returns the segd_create_timestamp.
	 */
	public Date getCreateTimestamp() {
		return createTimestamp;
	}

	/**
	 * @param segd_create_timestamp The segd_create_timestamp to set.
	 */
	public void setCreateTimestamp(Date segd_create_timestamp) {
		createTimestamp = segd_create_timestamp;
	}

	/**
	 * @return Returns the segd_lstupdt_user.
	 */
	public String getLstupdtUser() {
		return lstupdtUser;
	}

	/**
	 * @param segd_lstupdt_user The segd_lstupdt_user to set.
	 */
	public void setLstupdtUser(String segd_lstupdt_user) {
		lstupdtUser = segd_lstupdt_user;
	}

	/**
	 * @return Returns the segd_lstupdt_timestamp.
	 */
	public Date getLstupdtTimestamp() {
		return lstupdtTimestamp;
	}

	/**
	 * @param segd_lstupdt_timestamp The segd_lstupdt_timestamp to set.
	 */
	public void setLstupdtTimestamp(Date segd_lstupdt_timestamp) {
		lstupdtTimestamp = segd_lstupdt_timestamp;
	}

	/**
	 * @return Returns the segd_logdel_ind.
	 */
	public boolean isLogicalDelInd() {
		return logicalDelInd;
	}

	/**
	 * @param segd_logdel_ind The segd_logdel_ind to set.
	 */
	public void setLogicalDelInd(boolean segd_logdel_ind) {
		logicalDelInd = segd_logdel_ind;
	}

	public boolean isUserVariableSegment() {
		// The acronym must be non-null and at least three characters long, or substring throws.
		// Only the prefix is compared, so "RUVX" also counts as a user-variable segment.
		if (acronym.substring(0, 3).equalsIgnoreCase("RUV")) return true;
		if (acronym.substring(0, 3).equalsIgnoreCase("RAV")) return true;
		else
			return false;
	}

	public boolean isModelSignatureSegment() {
		// The same three-character precondition applies. Any of the three prefixes marks a model
		// signature segment.
		if (acronym.substring(0, 3).equalsIgnoreCase("RMD")) return true;
		if (acronym.substring(0, 3).equalsIgnoreCase("RAM")) return true;
		if (acronym.substring(0, 3).equalsIgnoreCase("RMM")) return true;
		else
			return false;
	}

	public boolean isSystemInfrastructureSegment() {
		// The version must be non-null and at least two characters long. For example, "0012" is
		// infrastructure and "0112" is not.
		return version.substring(0, 2).equalsIgnoreCase("00");
	}

	public boolean isDynamicContentSegment() {
		// These are exact matches on the trimmed acronym, unlike the prefix checks above, so
		// "RUVX" is not excluded here.
		if (acronym.trim().equalsIgnoreCase("RUV")) return false;
		if (acronym.trim().equalsIgnoreCase("RAV")) return false;
		return (version.startsWith("1"));
	}

	public boolean isAggregationSegment() {
		if (acronym.trim().equalsIgnoreCase("RUV")) return true;
		if (acronym.trim().equalsIgnoreCase("RAV")) return true;
		else
			return false;
	}

	public boolean isEmptyDynamicSegment() {
		// "    " is four characters long, so the length check does not catch it and it needs its
		// own test. Non-dynamic segments are never reported as empty.
		if (isDynamicContentSegment()
			&& ((lcid == null)
				|| (lcid.length() < 4)
				|| lcid.equalsIgnoreCase("    ")
				|| lcid.equalsIgnoreCase("NONE"))) return true;
		else
			return false;
	}

	public boolean isRulesFiredSegment() {
		// Needs at least three acronym characters, as in the other prefix checks.
		return acronym.substring(0, 3).equalsIgnoreCase("RRF");
	}
	
	public String toString(){
		// Yields "null" when no id has been set.
		return ""+id;
	}
}
