/*
 * Implements Build as a persisted bean that can be written to JSON. Alongside the interface's id,
 * status, audit data, items and segment map, it keeps a raw list of build contents, last-update
 * audit data, a lock version, a deleted flag and a tenant multi-org id. Most accessors only store
 * or return a field. Two do more: the contents getter creates an empty list on demand, and the
 * tenant getter turns an absent id into 0.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.creditfraud.webapp.domain.AbstractPersistedEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonAutoDetect
@JsonPropertyOrder({ "version", "id", "tenantMultiOrg", "status", "buildContents", "lastUpdateUser", "lastUpdateTimestamp" })
public class BuildImpl extends AbstractPersistedEntity implements Build {

	// Private with no accessor; the annotation makes the mapper write it as version, which the
	// order above places first.
	@JsonProperty("version")
	private int restSchemaVersion = 1;

	private static final long serialVersionUID = 3976731484658872885L;

	private Integer id;

	private String status;

	@SuppressWarnings("rawtypes")
	private List buildContents;

	private String createUser;

	private Date createTimestamp;

	private String lastUpdateUser;

	private Date lastUpdateTimestamp;

	private Short lockVersion;

	private boolean deleted;

	private Integer tenantMultiOrgId;

	private List<BuildItem> buildItems;

	private Map<Integer,  List<Map<String, Object>>> updatedClientSegmentMap;


	// Leaves out build items, the tenant id and the segment map. The last-update user is labelled
	// lstUpdateUser, and buildContents prints through its own list toString.
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("id=" + id);
		sb.append(",status=" + status);
		sb.append(",buildContents=" + buildContents);
		sb.append(",createUser=" + createUser);
		sb.append(",createTimestamp=" + createTimestamp);
		sb.append(",lstUpdateUser=" + lastUpdateUser);
		sb.append(",lastUpdateTimestamp=" + lastUpdateTimestamp);
		sb.append(",lockVersion=" + lockVersion);
		sb.append(",deleted=" + deleted);
		return sb.toString();
	}

	public Integer getId() {
		return id;
	}

	public void setId( Integer id ) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus( String status ) {
		this.status = status;
	}

	// Creates and stores an empty list on the first call when none is set, so it never returns
	// null and anything the caller adds lands in the stored list. A null passed to the setter is
	// replaced the same way on the next read.
	public List getBuildContents() {
		if ( buildContents == null ) {
			buildContents = new ArrayList();
		}
		return buildContents;
	}

	public void setBuildContents( List buildContents ) {
		this.buildContents = buildContents;
	}

	@JsonIgnore
	public Short getLockVersion() {
		return lockVersion;
	}

	public void setLockVersion( Short lockVersion ) {
		this.lockVersion = lockVersion;
	}

	public Date getCreateTimestamp() {
		return createTimestamp;
	}

	public void setCreateTimestamp( Date createTimestamp ) {
		this.createTimestamp = createTimestamp;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser( String createUser ) {
		this.createUser = createUser;
	}

	public Date getLastUpdateTimestamp() {
		return lastUpdateTimestamp;
	}

	public void setLastUpdateTimestamp( Date lastUpdateTimestamp ) {
		this.lastUpdateTimestamp = lastUpdateTimestamp;
	}

	public String getLastUpdateUser() {
		return lastUpdateUser;
	}

	public void setLastUpdateUser( String lastUpdateUser ) {
		this.lastUpdateUser = lastUpdateUser;
	}

	// Final, so subclasses cannot change how the deleted flag is read or written; the getter is
	// left out of JSON.
	@JsonIgnore
	final public boolean getDeleted() {
		return deleted;
	}

	final public void setDeleted( boolean deleted ) {
		this.deleted = deleted;
	}

	public void setTenantMultiOrgId( Integer id ) {
		this.tenantMultiOrgId = id;
	}

	// Returns a primitive, so an unset or null id comes back as 0 rather than null; for example,
	// after setTenantMultiOrgId(null) this yields 0.
	public int getTenantMultiOrgId() {
		return tenantMultiOrgId == null ? 0 : tenantMultiOrgId;
	}

	public List<BuildItem> getBuildItems() {
		return buildItems;
	}

	public void setBuildItems( List<BuildItem> items) {
		this.buildItems = items;
	}

	public List<BuildItem> getHistoricalRules( RuleType ruleType ) {
		return null;
	}

	public boolean useTransactionSampleForRuleFiredBits() {
		return false;
	}

	public boolean useSimulatedMEH() {
		return false;
	}

	// Keeps the caller's map itself, not a copy, so later changes to that map show through
	// getUpdatedClientSegmentMap.
	@Override
	public void setUpdatedClientSegmentMap( Map<Integer, List<Map<String, Object>>> acronymnMap ) {
		this.updatedClientSegmentMap = acronymnMap;
	}
	@Override
	public Map<Integer, List<Map<String, Object>>> getUpdatedClientSegmentMap() {
		return updatedClientSegmentMap;
	}


}
