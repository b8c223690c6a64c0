/*
 * Gathers three optional limits and resolves them into one working maximum for user variable
 * segments, and toString explains that choice in words. The fields are package-private and start
 * as null, so callers set whichever values they have before asking for the result.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

public class MaxUserSegmentCounts {
	
	Long maxUserSegmentsOverrideProperty = null;
	Long mehPartitionCount = null;
	Long maxUserSegmentsProperty = null;
	
	public Long getMaxUserSegmentsOverrideProperty() {
		return maxUserSegmentsOverrideProperty;
	}
	public void setMaxUserSegmentsOverrideProperty(
			Long maxUserSegmentsOverrideProperty) {
		this.maxUserSegmentsOverrideProperty = maxUserSegmentsOverrideProperty;
	}
	public Long getMehPartitionCount() {
		return mehPartitionCount;
	}
	public void setMehPartitionCount(Long mehPartitionCount) {
		this.mehPartitionCount = mehPartitionCount;
	}
	public Long getMaxUserSegmentsProperty() {
		return maxUserSegmentsProperty;
	}
	public void setMaxUserSegmentsProperty(Long maxUserSegments) {
		this.maxUserSegmentsProperty = maxUserSegments;
	}
	/**
	 * This returns:
	 * * Override number, if not null and not  < zero.
	 * * min( MaxUserSegmentsProperty and  MehPartitionCount  ) if both
	 * are not null
	 * * or MaxUserSegmentsProperty, which may be null
	 * 
	 * @return
	 */
	public Long getWorkingMaxUserSegments() {
		
		// An override of 0 is accepted, and only null or negative values fall through. For
		// example, override -1, property 40 and partition count 16 give min(40, 16) = 16.
		if ( this.maxUserSegmentsOverrideProperty != null &&
			 this.maxUserSegmentsOverrideProperty >= 0 ) {
			return this.maxUserSegmentsOverrideProperty;
		}
		
		if ( this.mehPartitionCount != null   &&
			 this.maxUserSegmentsProperty != null ) {
			// Math.min unboxes both Longs, and the long result is boxed again on return.
			return Math.min( this.maxUserSegmentsProperty, this.mehPartitionCount );
					
		}
				
		// With a partition count but no property this returns null, and the count is ignored.
		return this.maxUserSegmentsProperty;
	}
	
	@Override
	public String toString() {
		// Builds the message from getWorkingMaxUserSegments, so it names the same value a caller
		// would get.
		String msg = "Property max_user_segments_override is " 
			+ this.maxUserSegmentsOverrideProperty 
			+ ", property max_user_segments is " 
			+ this.maxUserSegmentsProperty 
			+ ", and the number of partitions in the MEH is " 
			+ this.mehPartitionCount
			+ " so using " 
			+ this.getWorkingMaxUserSegments() 
			+ " as the maximum number of user variable segments";
		
		return msg;
	}
	

}
