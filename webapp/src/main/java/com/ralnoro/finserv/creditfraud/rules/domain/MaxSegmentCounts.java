package com.ralnoro.finserv.creditfraud.rules.domain;

/** An object to represent the maximum number of segments allowed as user variables in internal rules. */
public class MaxSegmentCounts{
    /** Value of the override property. */
    Long maxSegmentsOverrideProperty = null;
    
    /** Value of the base property. */
    Long maxSegmentsProperty = null;
    
	/**
	 * @return the maxSegmentsOverrideProperty
	 */
	public Long getMaxSegmentsOverrideProperty() {
		return maxSegmentsOverrideProperty;
	}
	/**
	 * @param maxClientInputSegmentsOverrideProperty the maxSegmentsOverrideProperty to set
	 */
	public void setMaxSegmentsOverrideProperty(Long maxClientInputSegmentsOverrideProperty) {
		this.maxSegmentsOverrideProperty = maxClientInputSegmentsOverrideProperty;
	}
	/**
	 * @return the maxSegmentsProperty
	 */
	public Long getMaxSegmentsProperty() {
		return maxSegmentsProperty;
	}
	/**
	 * @param maxSegments the maxSegmentsProperty to set
	 */
	public void setMaxSegmentsProperty(Long maxSegments) {
		this.maxSegmentsProperty = maxSegments;
	}
	
	/**
	 * Get the number of segments to use.
	 * If override is set to a value >= 0, that value is used, otherwise the base property is used.
	 * @return Long to use.
	 */
	public Long getWorkingMaxSegments(){
		// A negative override counts as unset. With override -1 and base 50 the result is 50. An
		// override of 0 returns 0. If the override is unusable and no base is set, the result is
		// null.
		if((maxSegmentsOverrideProperty != null) && ( maxSegmentsOverrideProperty >= 0)){
			return maxSegmentsOverrideProperty;
		}
		
		return maxSegmentsProperty;
	}
	
	public String toString(){
		String msg = "Property max_user/client_input_segments_override is " + maxSegmentsOverrideProperty + ", property max_user/client_input_segments is " + maxSegmentsProperty + " so using " + this.getWorkingMaxSegments() + " as the maximum number of user variable segments";
		return msg;
	}
}
