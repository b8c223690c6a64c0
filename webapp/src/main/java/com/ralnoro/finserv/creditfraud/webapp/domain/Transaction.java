/*
 * Holds one transaction definition together with its list of segments, and derives from that list
 * the segments that rules may use. getRuleRelatedSegments walks the segments and drops those that
 * Segment classifies as model signature, system infrastructure or rules fired. It caches the
 * remainder in a field on the first call that finds a non-null list.
 */
package com.ralnoro.finserv.creditfraud.webapp.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This is a Transaction Class
 */
public class Transaction implements TransactionType, Serializable {
	private Integer id;
	private String type;
	private String rootTranId;
	private List segments;
	private String  msgTranId ;
	private Integer length ;
	private String  acronym ;
	private String  description ;
	private String version ;
    private String createUser;
    private Date createTimestamp;
    private String lstupdtUser;
    private Date lstupdtTimestamp;
    private String logicalDelInd;
    public Transaction(){
    	
    }
    
    
    /**
     * Sets only the id; every other property stays null until it is set.
     */
    public Transaction(Integer id) {
        this.id = id;
    }
    @Override
    public Integer getId () {
		return id;
	}
	public void setId (Integer id) {
		this.id = id;
	}

	public String getType () {
		return type;
	}
	public void setType (String type) {
		this.type = type;
	}
	@Override
	public String getRootTranId() {
		return rootTranId;
	}

	public void setRootTranId(String rootTransactionId) {
		this.rootTranId = rootTransactionId;
	}



	public List getSegments () {
		return segments;
	}
	public void setSegments (List segments) {
		this.segments = segments;
	}
	@Override
	public String getMsgTranId () {
		return msgTranId;
	}
	public void setMsgTranId (String trxd_id) {
		this.msgTranId = trxd_id;
	}
	public Integer getLength () {
		return length;
	}
	public void setLength (Integer trxd_length_in_bytes) {
		this.length = trxd_length_in_bytes;
	}
	@Override
	public String getAcronym () {
		return acronym;
	}
	public void setAcronym (String trxd_acronym) {
		this.acronym = trxd_acronym;
	}
	public String getDescription () {
		return description;
	}
	public void setDescription (String trxd_description) {
		this.description = trxd_description;
	}
	public String getVersion () {
		return version;
	}
	public void setVersion (String trxd_version) {
		this.version = trxd_version;
	}

    public String getCreateUser() {
        return createUser;
    }
    public void setCreateUser(String trxd_create_user) {
        this.createUser = trxd_create_user;
    }
    public Date getCreateTimestamp() {
        return createTimestamp;
    }
    public void setCreateTimestamp(Date trxd_create_timestamp) {
        this.createTimestamp = trxd_create_timestamp;
    }
    public String getLstupdtUser() {
        return lstupdtUser;
    }
    public void setLstupdtUser(String trxd_lstupdt_user) {
        this.lstupdtUser = trxd_lstupdt_user;
    }
    public Date getLstupdtTimestamp() {
        return lstupdtTimestamp;
    }
    public void setLstupdtTimestamp(Date trxd_lstupdt_timestamp) {
        this.lstupdtTimestamp = trxd_lstupdt_timestamp;
    }
    public String getLogicalDelInd() {
        return logicalDelInd;
    }
    public void setLogicalDelInd(String trxd_logdel_ind) {
        this.logicalDelInd = trxd_logdel_ind;
    }
    /**
     * Creates a Transaction with the given definition values, stamped with
     * a default create user and the current time.
     */
	public Transaction(String trxd_id, int trxd_length_in_bytes, 
			String trxd_acronym, String trxd_description, String trxd_version, List segments ){
		this.msgTranId=trxd_id ;
		this.length = new Integer(trxd_length_in_bytes);
		this.acronym = trxd_acronym ;
		this.description = trxd_description ;
		this.version = trxd_version ;
		this.segments = segments;
		// The creation audit fields get a fixed user name, the current time and a logical-delete
		// indicator of "0". The id, type, root id and last-update fields are left null.
		this.createUser = "user" ;
		this.createTimestamp = new Date() ;
		this.logicalDelInd = "0" ;
	}
	@Override
	public String toString(){
		// Only acronym and description appear, each printed as "null" when unset.
		StringBuffer sb = new StringBuffer("acronym=" + acronym);
		sb.append(" description=" + description);
		return sb.toString();
	}

	/**
	 * Cache for getRuleRelatedSegments. Once it is filled it is returned as is, so later calls to
	 * setSegments do not change the result.
	 */
	List ruleRelatedSegments = null;
	/**
	 * Get the Rule Related Segments
	 * 
	 * @return the List of Segment Objects
	 */
	@Override
	public List getRuleRelatedSegments() {
		if (ruleRelatedSegments == null) {
			List result = new ArrayList();
			// A null segment list yields a new empty list that is not cached, so a call made after
			// setSegments still computes the filter.
			if(this.segments == null)
				return result;
			// Every element must be a Segment, or the cast below throws.
			Iterator it = this.segments.iterator();
			while (it.hasNext()) {
				Segment segment = (Segment)it.next();
				// The tests short-circuit in order, so the version is read only when the acronym
				// prefix is not a model signature one. For example, acronyms "RMD1" and "RRF1" and
				// version "0010" are each dropped, while acronym "ABC1" with version "105" is
				// kept.
				if (segment.isModelSignatureSegment() || segment.isSystemInfrastructureSegment() || segment.isRulesFiredSegment())
					continue;
				result.add(segment);
			}
			// The cached list is the same object returned to every caller, so changes a caller
			// makes to it show up in later calls.
			ruleRelatedSegments = result;
		}
		return ruleRelatedSegments;
	}	
}
