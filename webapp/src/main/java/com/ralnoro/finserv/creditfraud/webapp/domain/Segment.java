package com.ralnoro.finserv.creditfraud.webapp.domain;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/*
 * Object representation of the Segment table in the mapper database
 *
 */
public class Segment implements TransactionSegment, Serializable
{

	private Integer id;
	private List fields ;
	private String version;
	/**
	 * Only the lcid of a dynamic segment is checked, in isEmptyDynamicSegment.
	 */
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
	
	public Segment()
	{
		// empty constructor
	}
	/**
	 * @return the id
	 */
	public Integer getId()
	{
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(Integer id)
	{
		this.id = id;
	}
	/**
	 * @return the fields
	 */
	@Override
	public List getFields()
	{
		return fields;
	}
	/**
	 * @param fields the fields to set
	 */
	public void setFields(List Fields)
	{
		this.fields = Fields;
	}
	
	/**
	 * @return the version
	 */
	public String getVersion()
	{
		return version;
	}
	/**
	 * @param version the version to set
	 */
	public void setVersion(String segd_id_version)
	{
		this.version = segd_id_version;
	}
	/**
	 * @return the lcid
	 */
	public String getLcid()
	{
		return lcid;
	}
	/**
	 * @param lcid the lcid to set
	 */
	public void setLcid(String segd_lcid)
	{
		this.lcid = segd_lcid;
	}
	/**
	 * @return the length
	 */
	public Integer getLength()
	{
		return length;
	}
	/**
	 * @param length the length to set
	 */
	public void setLength(Integer segd_length_in_bytes)
	{
		this.length = segd_length_in_bytes;
	}
	/**
	 * @return the acronym
	 */
	public String getAcronym()
	{
		return acronym;
	}
	/**
	 * @param acronym the acronym to set
	 */
	public void setAcronym(String segd_acronym)
	{
		this.acronym = segd_acronym;
	}
	/**
	 * @return the description
	 */
	public String getDescription()
	{
		return description;
	}
	/**
	 * @param description the description to set
	 */
	public void setDescription(String segd_description)
	{
		this.description = segd_description;
	}
	/**
	 * @return the loadable
	 */
	public Boolean isLoadable()
	{
		return loadable;
	}
	/**
	 * @param loadable the loadable to set
	 */
	public void setLoadable(Boolean loadable)
	{
		this.loadable = loadable;
	}
	/**
	 * @return the createUser
	 */
	public String getCreateUser()
	{
		return createUser;
	}
	/**
	 * @param createUser the createUser to set
	 */
	public void setCreateUser(String segd_create_user)
	{
		this.createUser = segd_create_user;
	}
	/**
	 * @return the createTimestamp
	 */
	public Date getCreateTimestamp()
	{
		return createTimestamp;
	}
	/**
	 * @param createTimestamp the createTimestamp to set
	 */
	public void setCreateTimestamp(Date segd_create_timestamp)
	{
		this.createTimestamp = segd_create_timestamp;
	}
	/**
	 * @return the lstupdtUser
	 */
	public String getLstupdtUser()
	{
		return lstupdtUser;
	}
	/**
	 * @param lstupdtUser the lstupdtUser to set
	 */
	public void setLstupdtUser(String segd_lstupdt_user)
	{
		this.lstupdtUser = segd_lstupdt_user;
	}
	/**
	 * @return the lstupdtTimestamp
	 */
	public Date getLstupdtTimestamp()
	{
		return lstupdtTimestamp;
	}
	/**
	 * @param lstupdtTimestamp the lstupdtTimestamp to set
	 */
	public void setLstupdtTimestamp(Date segd_lstupdt_timestamp)
	{
		this.lstupdtTimestamp = segd_lstupdt_timestamp;
	}
	/**
	 * @return the logicalDelInd
	 */
	public boolean isLogicalDelInd()
	{
		return logicalDelInd;
	}
	/**
	 * @param logicalDelInd the logicalDelInd to set
	 */
	public void setLogicalDelInd(boolean logicalDelInd)
	{
		this.logicalDelInd = logicalDelInd;
	}
	
	/** {@inheritDoc} */
	public boolean isUserVariableSegment()
	{
		// Compares the first three characters ignoring case. The acronym must be non-null and at
		// least three characters long, otherwise substring throws.
		if (acronym.substring(0,3).equalsIgnoreCase("RUV")) return true;
		if (acronym.substring(0,3).equalsIgnoreCase("RAV")) return true;
		return false;
	}
	
	/** {@inheritDoc} */
	public boolean isModelSignatureSegment()
	{
		if (acronym.substring(0,3).equalsIgnoreCase("RMD")) return true;
		if (acronym.substring(0,3).equalsIgnoreCase("RAM")) return true;
		if (acronym.substring(0,3).equalsIgnoreCase("RMM")) return true;
		return false;
	}
	
	/** {@inheritDoc} */
	public boolean isSystemInfrastructureSegment()
	{
		// Segments with version 00 are part of the system infrastructure
		// (like transaction-definition or meta-information).
		
		return (version.substring(0,2).equalsIgnoreCase("00"));
	}
	
	/** {@inheritDoc} */
	public boolean isDynamicContentSegment()
	{
		// RUV and RAV segments are excluded; other segments whose version
		// starts with 1 hold dynamic content.
		if (acronym.trim().equalsIgnoreCase("RUV")) return false;
		// These are exact matches on the trimmed acronym, unlike the three-character prefix checks
		// elsewhere. An acronym that only starts with RUV or RAV is not excluded.
		if (acronym.trim().equalsIgnoreCase("RAV")) return false;
		
		// The version must be non-null. Any version beginning with "1" counts, e.g. "10" or "12".
		return (version.startsWith("1"));
	}
	
	/** {@inheritDoc} */
	public boolean isAggregationSegment()
	{
		// RUV/RAV segments are said to be "Aggregation" deriviations
		//
		
		if (acronym.trim().equalsIgnoreCase("RUV") || acronym.trim().equalsIgnoreCase("RAV"))
		{
			// Matches only the exact trimmed acronyms RUV and RAV, ignoring case.
			return true;
		}
		
		return false;
	}
	
	/** {@inheritDoc} */
	public boolean isEmptyDynamicSegment()
	{
		// A segment that is not dynamic is never reported as empty.
		if (isDynamicContentSegment())
		{
			// A dynamic segment without a usable lcid is treated as empty
			//
			if (
					(lcid == null) ||
					(lcid.length() < 4) ||
					(lcid.equalsIgnoreCase("    ")) ||
					(lcid.equalsIgnoreCase("NONE"))
				)
			{
				// Null, fewer than four characters, exactly four spaces, or NONE in any case all
				// count as empty. Five spaces do not.
				return true;
			}
		}
		
		return false;	
	}
	
	/** {@inheritDoc} */
	public boolean isRulesFiredSegment()
	{
		// RRF segments are said to be "Rules Fired" deriviations
		//
		return acronym.substring(0,3).equalsIgnoreCase("RRF");
	}
	
	/** {@inheritDoc} */
	@Override
	public String toString()
	{
		// Prints "null" when no id is set.
		return ""+id;
	}
}
