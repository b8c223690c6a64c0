package com.ralnoro.finserv.creditfraud.rules.domain;

/**
 * Maximum user variable segments override carrier
 *  
 * 
 */
public class MaxUserSegmentCounts
{
	Long maxUserSegmentsOverrideProperty = null ;
	Long maxUserSegmentsProperty = null ;

	/**
	 * @return Returns the maxUserSegmentsOverrideProperty.
	 */
	public Long getMaxUserSegmentsOverrideProperty()
	{
		return this.maxUserSegmentsOverrideProperty ;
	}

	/**
	 * @param maxUserSegmentsOverrideProperty The maxUserSegmentsOverrideProperty to set.
	 */
	public void setMaxUserSegmentsOverrideProperty(Long maxUserSegmentsOverrideProperty)
	{
		this.maxUserSegmentsOverrideProperty = maxUserSegmentsOverrideProperty ;
	}

	/**
	 * @return Returns the maxUserSegmentsProperty.
	 */
	public Long getMaxUserSegmentsProperty()
	{
		return this.maxUserSegmentsProperty ;
	}

	/**
	 * @param maxUserSegments The maxUserSegmentsProperty to set.
	 */
	public void setMaxUserSegmentsProperty(Long maxUserSegments)
	{
		this.maxUserSegmentsProperty = maxUserSegments ;
	}
	
	/**
	 * @return the working maximum number of user variable segments taking into account the defaulting
	 */
	public Long getWorkingMaxUserSegments()
	{
	    // A null or negative override falls back to max_user_segments, so override -1 with
	    // property 20 gives 20, while an override of 0 is honoured and gives 0. The result is null
	    // when neither value is set.
	    if ((this.maxUserSegmentsOverrideProperty != null) && (this.maxUserSegmentsOverrideProperty >= 0))
		{
			return this.maxUserSegmentsOverrideProperty ;
		}
		return this.maxUserSegmentsProperty ;
	}
	
	/**
	 * @return the values of the properties and the working maximum as a human readable string
	 */
	public String toString()
	{
		// Goes through getWorkingMaxUserSegments so the logged choice follows the same defaulting
		// rule. Unset values print as "null".
		String msg = "Property max_user_segments_override is " + this.maxUserSegmentsOverrideProperty + 
						   ", property max_user_segments is " + this.maxUserSegmentsProperty + 
						   " so using " + getWorkingMaxUserSegments() + 
						   " as the maximum number of user variable segments";
		return msg ;
	}
}
