/*
 * Holds one segment definition as plain properties and classifies it with predicates over its
 * acronym and version strings. Most acronym tests look at the first three characters. The
 * infrastructure test looks at the first two characters of the version, and the dynamic tests look
 * at the trimmed acronym and the version's leading character. Transaction.getRuleRelatedSegments
 * combines isModelSignatureSegment, isSystemInfrastructureSegment and isRulesFiredSegment to drop
 * segments that are not rule related.
 */
package com.ralnoro.finserv.creditfraud.webapp.domain;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * This is a Segment Class
 */
public class Segment implements  TransactionSegment, Serializable {
	private Integer id;
	private List fields ;
	private String version ;
	private String lcid ;
	private Integer length ;
	private String  acronym ;
	private String  description ;
	private Boolean loadable;
    private String createUser;
    private Date createTimestamp;
    private String lstupdtUser;
    private Date lstupdtTimestamp;
    private boolean logicalDelInd;

    public Integer getId () {
		return id;
	}
	public void setId (Integer id) {
		this.id = id;
	}
	@Override
	public List getFields () {
		return fields;
	}
	public void setFields (List Fields) {
		this.fields = Fields;
	}
	public String getVersion () {
		return version;
	}
	public void setVersion (String segd_id_version) {
		this.version = segd_id_version;
	}
	public String getLcid () {
		return lcid;
	}
	public void setLcid (String segd_lcid) {
		this.lcid = segd_lcid;
	}
	public Integer getLength () {
		return length;
	}
	public void setLength (Integer segd_length_in_bytes) {
		this.length = segd_length_in_bytes;
	}
	public String getAcronym () {
		return acronym;
	}
	public void setAcronym (String segd_acronym) {
		this.acronym = segd_acronym;
	}
	public String getDescription () {
		return description;
	}
	public void setDescription (String segd_description) {
		this.description = segd_description;
	}
	public Boolean getLoadable () {
		return loadable;
	}
	/**
	 * Returns the same Boolean as getLoadable, so it may be null, and unboxing that null in a
	 * boolean context throws NullPointerException.
	 */
	public Boolean isLoadable () {
		return loadable;
	}
	public void setLoadable (Boolean flag) {
		this.loadable = flag;
	}
    public String getCreateUser() {
        return createUser;
    }
    public void setCreateUser(String segd_create_user) {
        this.createUser = segd_create_user;
    }
    public Date getCreateTimestamp() {
        return createTimestamp;
    }
    public void setCreateTimestamp(Date segd_create_timestamp) {
        this.createTimestamp = segd_create_timestamp;
    }
    public String getLstupdtUser() {
        return lstupdtUser;
    }
    public void setLstupdtUser(String segd_lstupdt_user) {
        this.lstupdtUser = segd_lstupdt_user;
    }
    public Date getLstupdtTimestamp() {
        return lstupdtTimestamp;
    }
    public void setLstupdtTimestamp(Date segd_lstupdt_timestamp) {
        this.lstupdtTimestamp = segd_lstupdt_timestamp;
    }
    public boolean isLogicalDelInd() {
        return logicalDelInd;
    }
    public void setLogicalDelInd(boolean segd_logdel_ind) {
        this.logicalDelInd = segd_logdel_ind;
    }
    /**
     * This is a User Variable Segment
     * 
     * @return boolean
     */
    public boolean isUserVariableSegment(){
        // The acronym must be non-null and at least three characters long, since substring(0,3) is
        // taken. The match is on the prefix, ignoring case, so "ruvX" counts as a user variable
        // segment.
        if(this.acronym.substring(0,3).equalsIgnoreCase("RUV"))
            return true;
        if(this.acronym.substring(0,3).equalsIgnoreCase("RAV"))
            return true;
        return false;
    }
    
    /**
     * This is a Model Signature Segment
     * 
     * @return boolean
     */
    public boolean isModelSignatureSegment(){
        // Same three-character prefix rule as isUserVariableSegment: "RMM1" matches, while an
        // acronym of "RM" makes substring throw StringIndexOutOfBoundsException.
        if(this.acronym.substring(0,3).equalsIgnoreCase("RMD"))
            return true;
        if(this.acronym.substring(0,3).equalsIgnoreCase("RAM"))
            return true;
        if(this.acronym.substring(0,3).equalsIgnoreCase("RMM"))
            return true;
        return false;
    }
    
    /**
     * This is a System Infrastructure Segment
     * 
     * @return boolean
     */
    public boolean isSystemInfrastructureSegment(){
        // Needs a non-null version of at least two characters: "0012" gives true and "0102" gives
        // false.
        return this.version.substring(0,2).equalsIgnoreCase("00");
    }
    
    /**
     * This is a Dynamic Content Segment
     * 
     * @return boolean
     */
    public boolean isDynamicContentSegment(){
        // These compare the whole trimmed acronym, unlike the prefix test in
        // isUserVariableSegment, so "RUV " is excluded here while "RUVX" is not. Otherwise a
        // version starting with "1", such as "105", marks the segment dynamic.
        if(this.acronym.trim().equalsIgnoreCase("RUV"))
        	return false;
        if(this.acronym.trim().equalsIgnoreCase("RAV"))
            return false;
        if(this.version.startsWith("1"))
            return true;
        return false;
    }
    
    /**
     * This is a Rule Aggregation Variables Segment
     * 
     * @return boolean
     */
    public boolean isAggregationSegment(){
        if(this.acronym.trim().equalsIgnoreCase("RUV"))
            return true;
        if(this.acronym.trim().equalsIgnoreCase("RAV"))
            return true;
        return false;
    }
    
    /**
     * This is an Empty Dynamic Segment
     * 
     * @return boolean
     */
    public boolean isEmptyDynamicSegment(){
        // Four spaces has length four and so passes the length check, which is why it is tested on
        // its own. "NONE" matches in any case, and only a dynamic segment can count as empty.
        if((this.isDynamicContentSegment()) && 
        		((this.lcid == null )|| ( this.lcid.length() < 4 ) || this.lcid.equalsIgnoreCase("    ") || this.lcid.equalsIgnoreCase("NONE")))
            return true;
        return false;
    }
    
    /**
     * This is a Rules Fired Segment
     * 
     * @return boolean
     */
    public boolean isRulesFiredSegment(){
        // Same three-character, non-null acronym precondition as the other prefix tests.
        return this.acronym.substring(0,3).equalsIgnoreCase("RRF");
    }
    
    @Override
    public String toString() {
        // String concatenation yields "null" when id is unset instead of throwing.
        return "" + id;
    }
    

}
