package com.ralnoro.finserv.creditfraud.common.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Transaction definition with its ordered segment list.
 */
public class Transaction implements TransactionType, Serializable {

	private Integer id;

    private String type;

	private String rootTranId;

    private List segments;

	/**
	 *  TRXD_ID
	 */
	private String msgTranId;

	/**
	 *  TRXD_LENGTH_IN_BYTES
	 */

	private Integer length;

	/**
	 *  TRXD_ACRONYM
	 */

	private String acronym;

	/**
	 *  TRXD_DESCRIPTION
	 */

	private String description;

	/**
	 *  TRXD_VERSION
	 */

	private String version;

	/**
	 *  TRXD_CREATE_USER
	 */

	private String createUser;

	/**
	 *  TRXD_CREATE_TIMESTAMP
	 */

	private Date createTimestamp;

	/**
	 *  TRXD_LSTUPDT_USER
	 */

	private String lstupdtUser;

	/**
	 *  TRXD_LSTUPDT_TIMESTAMP
	 */

	private Date lstupdtTimestamp;

	/**
	 *  TRXD_LOGDEL_IND
	 */
	private String logicalDelInd;

    public Transaction() {
    }

    public Transaction(Integer id) {
        this.id=id;
    }

	/**
	 * @return the id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the root transaction id
	 */
	public String getRootTranId() {
		return rootTranId;
	}

	/**
	 * @param rootTransactionId
	 *            the root transaction id to set
	 */
	public void setRootTranId(String rootTransactionId) {
		this.rootTranId=rootTransactionId;
	}


    /**
	 * @return Returns the SegmentList.
	 */
	public List getSegments() {
		return segments;
	}

	/**
	 * @param segmentList
	 *            The SegmentList to set.
	 */
	public void setSegments(List segmentList) {
		segments = segmentList;
	}



	/**
	 * @return Returns the trxd_id.
	 */
	public String getMsgTranId() {
		return msgTranId;
	}

	/**
	 * @param trxd_id
	 *            The trxd_id to set.
	 */
	public void setMsgTranId(String trxd_id) {
		msgTranId = trxd_id;
	}

	/**
	 * @return Returns the trxd_length_in_bytes.
	 */
	public Integer getLength() {
		return length;
	}

	/**
	 * @param trxd_length_in_bytes
	 *            The trxd_length_in_bytes to set.
	 */
	public void setLength(Integer trxd_length_in_bytes) {
		length = trxd_length_in_bytes;
	}

	/**
	 * @return Returns the acronym.
	 */
	public String getAcronym() {
		return acronym;
	}

	/**
	 * @param trxd_acronym
	 *            The acronym to set.
	 */
	public void setAcronym(String trxd_acronym) {
		acronym = trxd_acronym;
	}

	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param trxd_description
	 *            The description to set.
	 */
	public void setDescription(String trxd_description) {
		description = trxd_description;
	}

	/**
	 * @return Returns the version.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param trxd_version
	 *            The version to set.
	 */
	public void setVersion(String trxd_version) {
		version = trxd_version;
	}

	/**
	 * @return Returns the trxd_create_user.
	 */
	public String getCreateUser() {
		return createUser;
	}

	/**
	 * @param trxd_create_user
	 *            The trxd_create_user to set.
	 */
	public void setCreateUser(String trxd_create_user) {
		createUser = trxd_create_user;
	}

	/**
	 * @return Returns the trxd_create_timestamp.
	 */
	public Date getCreateTimestamp() {
		return createTimestamp;
	}

	/**
	 * @param trxd_create_timestamp
	 *            The trxd_create_timestamp to set.
	 */
	public void setCreateTimestamp(Date trxd_create_timestamp) {
		createTimestamp = trxd_create_timestamp;
	}

	/**
	 * @return Returns the trxd_lstupdt_user.
	 */
	public String getLstupdtUser() {
		return lstupdtUser;
	}

	/**
	 * @param trxd_lstupdt_user
	 *            The trxd_lstupdt_user to set.
	 */
	public void setLstupdtUser(String trxd_lstupdt_user) {
		lstupdtUser = trxd_lstupdt_user;
	}

	/**
	 * @return Returns the trxd_lstupdt_timestamp.
	 */
	public Date getLstupdtTimestamp() {
		return lstupdtTimestamp;
	}

	/**
	 * @param trxd_lstupdt_timestamp
	 *            The trxd_lstupdt_timestamp to set.
	 */
	public void setLstupdtTimestamp(Date trxd_lstupdt_timestamp) {
		lstupdtTimestamp = trxd_lstupdt_timestamp;
	}

	/**
	 * @return Returns the trxd_logdel_ind.
	 */
	public String getLogicalDelInd() {
		return logicalDelInd;
	}

	/**
	 * @param trxd_logdel_ind
	 *            The trxd_logdel_ind to set.
	 */
	public void setLogicalDelInd(String trxd_logdel_ind) {
		logicalDelInd = trxd_logdel_ind;
	}

	/**
	 * 
	 * @param trxd_id
	 * @param trxd_length_in_bytes
	 * @param trxd_acronym
	 * @param trxd_description
	 * @param trxd_version
	 * @param segments
	 */
	public Transaction(
		String trxd_id,
		int trxd_length_in_bytes,
		String trxd_acronym,
		String trxd_description,
		String trxd_version,
        List segments) {
        msgTranId = trxd_id;
        length = new Integer(trxd_length_in_bytes);
        acronym = trxd_acronym;
        description = trxd_description;
        version = trxd_version;
        this.segments = segments;
        createUser = "user";
        createTimestamp = new Date();
        logicalDelInd="0";
	}



    /** {@inheritDoc} */

	public String toString() {
		// Only the acronym and description are printed. Two transactions with the same pair look
		// identical.
		StringBuffer sb = new StringBuffer("acronym=" + acronym);
		sb.append(" description=" + description);

		return (sb.toString());

	}

    /* Returns only the segments containing the fields relevant to the rules
     * modeling: model signature, system infrastructure and rules fired
     * segments are left out. */
    List ruleRelatedSegments = null;
    /**
     * The result is computed on the first call and cached. Calling setSegments afterwards does not
     * change what this returns. Every element must be a Segment, or the cast throws
     * ClassCastException. Each one must also meet the acronym and version length rules of the
     * Segment classifiers.
     */
    public List getRuleRelatedSegments() {
        if (ruleRelatedSegments == null) {
            List result = new ArrayList();
            // make sure that the segments are loaded
            if (segments == null) {
                // getSegments only returns the field, so segments is still null on the next line
                // when it was null here.
                getSegments();
            }
            if (segments == null) {
                return result;
            }
            Iterator it = segments.iterator();
            while (it.hasNext()) {
                Segment segment = (Segment) it.next();
                if (!segment.isModelSignatureSegment()
                        && !segment.isSystemInfrastructureSegment()
                        && !segment.isRulesFiredSegment())
                    result.add(segment);
            }
            ruleRelatedSegments = result;
        }
        return ruleRelatedSegments;
    }



}
