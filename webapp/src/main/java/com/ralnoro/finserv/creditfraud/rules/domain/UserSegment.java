/*
 * Holds one user-defined segment record and derives its key details and display defaults. The two
 * constructors stamp the current user as creator and last updater through init(), and the
 * Segment-based constructor also copies the id, version, length, acronym, description and audit
 * fields. Key information comes from a SegmentKeys object, which getSegmentKeys() builds on first
 * use from the segment id and multi-org id. Every getSegmentKey* method delegates to that object.
 * The getters for prefix, acronym, vintage, last-update user and last-update timestamp supply
 * fallbacks when the field is null, and isVxxSegment and isClientSegment classify the segment by
 * the first letter of its trimmed acronym.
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
	 * Built on demand by getSegmentKeys() or replaced by setSegmentKeyFieldIds(), so the keys
	 * reflect the segment id and multi-org id in effect at that moment.
	 */
	private SegmentKeys segmentKeys;
	
	private int lstUpdtNbr;
	private Integer segmentMultiOrgId;
	private String segmentMultiOrgKey;
	private String segmentMultiOrgLabel;
	
	// Segment Business Unit
	private Long segmentBusinessUnitId;
	private String segmentBusinessUnitName;
	
	// Template Flag
	private Boolean segmentTemplate;
	
	/**
	 * Raw list, empty when the no-argument constructor is used but set to null by the Segment
	 * constructor.
	 */
	private List variables = new ArrayList();
	
	private String definer;
	
	/**
	 * Only the create and last-update users are filled in; ints stay 0 and object fields stay null
	 * until the setters are called.
	 */
	public UserSegment() throws AuthorizationException { init(); }

	/**
	 * Copies the audit and descriptive fields from the Segment after init() runs. The copied
	 * create and last-update users replace the names that init() just stamped.
	 */
	public UserSegment( Segment segment ) throws AuthorizationException { 
		
		init();
		
		this.segmentId = segment.getId();
		this.segmentIdVersion = segment.getVersion();
		this.segmentLength = segment.getLength();
		this.segmentAcronym = segment.getAcronym();
		// Left null here, so getSegmentPrefixChar() returns "" and getSegmentMetadataVintage()
		// returns "0" for segments built this way.
		this.segmentPrefixChar = null;
		this.segmentDesc = segment.getDescription();
		this.createUser = segment.getCreateUser();
		this.createTimestamp = segment.getCreateTimestamp();
		this.lstUpdtUser = segment.getLstupdtUser();
		this.lstUpdtTimestamp = segment.getLstupdtTimestamp();
		this.segmentMetadataVintage = null;
		// Every segment built from a Segment gets the indicator "1".
		this.logicalDelInd = "1";

		// The multi-org id is still null at this point because nothing has assigned it yet, so the
		// keys are created with a null multi-org id.
		this.segmentKeys = new SegmentKeys(segment.getId(), this.segmentMultiOrgId);
		this.lstUpdtNbr = 0;
		
		// Overrides the empty-list initializer, so callers of getVariables() on such an instance
		// get null.
		this.variables = null;
		this.definer = null;

	}
	
	// Stamps the current user as creator and last updater, falling back to the OS user.
	private void init() throws AuthorizationException{
		
		String userName;
		// The catch covers only AuthorizationException. Any other failure while reaching the
		// registry or the manager propagates to the constructor.
		try {
			AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
			AuthorizationManager authMgr = (AuthorizationManager)appRegistry.getBean("authorizationManager");
			userName = authMgr.getUsername();
		}
		catch ( com.ralnoro.finserv.common.security.authorization.AuthorizationException aex ) {
			userName = System.getProperty("user.name");
		}

		// Both audit users receive the same name, so right after construction getLstUpdtUser()
		// never needs its createUser fallback.
		setCreateUser(userName);
		setLstUpdtUser(userName);
	}
	
	@Override
	public String toString() {
		// The prefix goes through its getter and prints "" instead of null. The variables list is
		// rendered by StringUtils.toString.
		return "userSegment: segmentId="+this.segmentId
			+" segmentIdVersion="+this.segmentIdVersion
			+" segmentAcronym="+this.segmentAcronym
			+" segmentPrefixChar="+this.getSegmentPrefixChar()
      +" segmentLength="+this.segmentLength
      +" segmentDesc="+this.segmentDesc
      +" createUser="+this.createUser
			+" createTimestamp="+this.createTimestamp
			+" lstUpdtUser="+this.lstUpdtUser
			+" lstUpdtTimestamp="+this.lstUpdtTimestamp
			+" segmentMetadataVintage="+this.segmentMetadataVintage
			+" logicalDelInd="+this.logicalDelInd
			+" segmentKeys="+this.segmentKeys
			+" lstUpdtNbr="+this.lstUpdtNbr
			+" segmentMultiOrg_id="+this.segmentMultiOrgId
			+" segmentBusinessUnitId="+this.segmentBusinessUnitId
			+" segmentBusinessUnitName="+this.segmentBusinessUnitName
			+" segmentTemplate="+this.segmentTemplate
			+" variables="+StringUtils.toString(this.variables);
	}

    public Date getCreateTimestamp() {
    	return createTimestamp;
    }
    /**
     * Converts the create timestamp to UTC milliseconds through DateRanger.
     */
    public long getCreateTimestampUtcMillis() {
    	return DateRanger.getUtcMillis( createTimestamp );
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
    public Date getLstUpdtTimestamp() {
    	// Falls back to the create timestamp for records never updated
    	return lstUpdtTimestamp == null ? createTimestamp : lstUpdtTimestamp;
    }
    /**
     * Uses the fallback getter, so a record that was never updated reports its create time here.
     */
    public long getLstUpdtTimestampUtcMillis() {
    	return DateRanger.getUtcMillis( this.getLstUpdtTimestamp() );
    }
    public void setLstUpdtTimestamp(Date lstUpdtTimestamp) {
    	this.lstUpdtTimestamp = lstUpdtTimestamp;
    }
    
    public String getSegmentMetadataVintage() {
    	// A null vintage is reported as "0".
    	return segmentMetadataVintage == null ? "0" : segmentMetadataVintage;
    }
    public void setSegmentMetadataVintage(String vintage) { 
    	this.segmentMetadataVintage = vintage;
    }
    
    public String getLstUpdtUser() {
    	// Falls back to the creator when no last-update user is set.
    	return lstUpdtUser == null ? createUser : lstUpdtUser;
    }
    public void setLstUpdtUser(String lstUpdtUser) {
    	this.lstUpdtUser = lstUpdtUser;
    }
    
    /**
     * Null is reported as an empty string, which keeps string concatenation and comparisons free
     * of null checks.
     */
    public String getSegmentPrefixChar() { return segmentPrefixChar == null ? "" : segmentPrefixChar; } 
    public void setSegmentPrefixChar(String segmentVariablePrefixChar) { this.segmentPrefixChar = segmentVariablePrefixChar; } 
    
    /**
     * Trims on read, so a stored " V12 " comes back as "V12", and a null acronym comes back as "".
     */
    public String getSegmentAcronym() { return segmentAcronym == null ? "" : segmentAcronym.trim(); }
    public void setSegmentAcronym(String segmentAcronym) { this.segmentAcronym = segmentAcronym; }
    public String getSegmentDesc() { return segmentDesc; }
    public void setSegmentDesc(String segmentDesc) { this.segmentDesc = segmentDesc; }
    
    public int getSegmentId() { return segmentId; }
    public void setSegmentId(int segmentId) { this.segmentId = segmentId; }
    
    public String getSegmentIdVersion() { return segmentIdVersion; }
    public void setSegmentIdVersion(String segmentIdVersion) { this.segmentIdVersion = segmentIdVersion; }
    
    public int getSegmentLength() { return segmentLength; }
    public void setSegmentLength(int segmentLength) { this.segmentLength = segmentLength; }
    
    public List getVariables(){ return variables; }
    public void setVariables(List variables){ this.variables = variables; }
    
    public int getLstUpdtNbr() { return lstUpdtNbr; }
    public void setLstUpdtNbr(int lstUpdtNbr) { this.lstUpdtNbr = lstUpdtNbr; }

    
    /**
     * Lazily creates the keys from the current segment id and multi-org id. Once created, later
     * calls to setSegmentId or setSegmentMultiOrgId do not rebuild them.
     */
    public SegmentKeys getSegmentKeys() {
    	
    	if ( segmentKeys == null )
    		this.segmentKeys = new SegmentKeys( this.getSegmentId(), this.segmentMultiOrgId );
    	
		return this.segmentKeys;
	}
    public void setSegmentKeys(SegmentKeys segmentKeys) { this.segmentKeys = segmentKeys; }
	/**
	 * Like every getSegmentKey* accessor below, this one goes through getSegmentKeys(), so calling
	 * it can trigger the lazy creation.
	 */
	public int getSegmentKeyFieldCount(){
		return this.getSegmentKeys().getKeyFieldCount();
	}
	/**
	 * Replaces any existing keys. Set the segment id and multi-org id first, because their current
	 * values are captured here.
	 */
	public void setSegmentKeyFieldIds( String segmentKeyFieldIds ) {
		this.segmentKeys = new SegmentKeys( this.segmentId, this.segmentMultiOrgId, segmentKeyFieldIds);
	}
	/**
	 * Sums the key field lengths, so lengths [4, 10, 2] give 16 and no key fields give 0.
	 */
	public int getSegmentKeyFieldsTotalSize(){
		
		int segmentKeyFieldsTotalSize = 0;
		
		for ( Integer len : this.getSegmentKeyFieldLengths() )
			segmentKeyFieldsTotalSize += len;
		
		return segmentKeyFieldsTotalSize;
	}
	/**
	 * The accessors from here on are pure pass-throughs. The dlm overloads return one string
	 * joined with the given delimiter instead of a list.
	 */
	public List<Map<String,Integer>> getSegmentKeySortOrder(){ return this.getSegmentKeys().getFieldsWithSortOrder(); }
	public List<Integer> getSegmentKeyFieldIds() { return this.getSegmentKeys().getKeyFieldIds(); }
	public String getSegmentKeyFieldIds(String dlm){ return this.getSegmentKeys().getKeyFieldIds( dlm ); }
	public List<Integer> getSegmentKeyFieldLengths() { return this.getSegmentKeys().getFieldLengths(); }
	public String getSegmentKeyFieldLengths(String dlm){ return this.getSegmentKeys().getFieldLengths( dlm ); }
	public List<String> getSegmentKeyFieldNames() { return this.getSegmentKeys().getFieldNames(); }
	public List<String> getSegmentKeyFieldNames(boolean useBusinessNamesForRuas) { return this.getSegmentKeys().getFieldNames( useBusinessNamesForRuas ); }  
	public List<String> getSegmentKeyFieldBusinessNames() { return this.getSegmentKeys().getFieldNames(true); }
	public String getSegmentKeyFieldNames(String dlm){ return this.getSegmentKeys().getFieldNames( dlm ); }
	public String getSegmentKeyFieldNames(String dlm, boolean useBusinessNamesForRuas){ return this.getSegmentKeys().getFieldNames( dlm, useBusinessNamesForRuas ); }
	/**
	 * Unlike its neighbours, this pass-through declares ServiceException from the underlying key
	 * lookup.
	 */
	public List<String> getSegmentKeyFieldDisplayFormats() throws ServiceException { return this.getSegmentKeys().getFieldDisplayFormats(); }
	public List<String> getSegmentKeyVariableTypes() { return this.getSegmentKeys().getVariableTypes(); }
	public String getSegmentKeyVariableTypes(String dlm) { return this.getSegmentKeys().getVariableTypes( dlm ); }
	public List<String> getSegmentKeyFieldDescs() { return this.getSegmentKeys().getFieldDescs(); }
	public String getSegmentKeyFieldDescs(String dlm) { return this.getSegmentKeys().getFieldDescs( dlm ); }
	public List<String> getSegmentKeySegmentAcronyms() { return this.getSegmentKeys().getSegmentAcronyms(); }
	public String getSegmentKeySegmentAcronyms(String dlm) { return this.getSegmentKeys().getSegmentAcronyms( dlm ); }
	public List<String> getSegmentKeySegmentDescs() { return this.getSegmentKeys().getSegmentDescs(); }
	public String getSegmentKeySegmentDescs(String dlm) { return this.getSegmentKeys().getSegmentDescs( dlm ); }
	public List<Integer> getSegmentKeySegmentIds() { return this.getSegmentKeys().getSegmentIds(); }
	public String getSegmentKeySegmentIds(String dlm) { return this.getSegmentKeys().getSegmentIds( dlm ); }
	

	public Integer getSegmentMultiOrgId() { return segmentMultiOrgId; }

	public void setSegmentMultiOrgId(Integer segmentMultiOrgId) { this.segmentMultiOrgId = segmentMultiOrgId; }
  
	public Long getSegmentBusinessUnitId() { return segmentBusinessUnitId; }

	public void setSegmentBusinessUnitId(Long segmentBusinessUnitId) { this.segmentBusinessUnitId = segmentBusinessUnitId; }

	public String getSegmentBusinessUnitName() { return segmentBusinessUnitName; }

	public void setSegmentBusinessUnitName(String segmentBusinessUnitName) { this.segmentBusinessUnitName = segmentBusinessUnitName; }

	public String getSegmentMultiOrgLabel() { return segmentMultiOrgLabel;	}

	public void setSegmentMultiOrgLabel(String segmentMultiOrgLabel) { this.segmentMultiOrgLabel = segmentMultiOrgLabel; }
	   
	public Boolean getSegmentTemplate() { return segmentTemplate; }

	public void setSegmentTemplate(Boolean segmentTemplate) { this.segmentTemplate = segmentTemplate; }
  
   
    public String getDefiner() { return definer; }
    public void setDefiner(String definer) { this.definer = definer; }
    
    // Vendor segments have acronyms starting with "V"
    public boolean isVxxSegment(){
    	// Because the acronym is trimmed and null becomes "", " V12 " is a vendor segment and a
    	// null acronym is not.
    	return this.getSegmentAcronym().startsWith( "V" );
    }
    
    // Client segments have acronyms starting with "I" or "O"
    public boolean isClientSegment(){
    	String acronym = this.getSegmentAcronym();
    	// For example, "I05" and "O10" qualify, while "V01" and "" do not.
    	return acronym.startsWith( "I" )
    			|| acronym.startsWith( "O" );
    }

	/**
	 * Returns the same Boolean as getSegmentTemplate(), which is null until setSegmentTemplate is
	 * called.
	 */
	public Boolean isSegmentTemplate() {
		return segmentTemplate;
	}
}
