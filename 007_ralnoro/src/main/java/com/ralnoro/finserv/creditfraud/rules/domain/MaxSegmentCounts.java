package com.ralnoro.finserv.creditfraud.rules.domain;

/**
 * Container for the configured maximum number of user variable segments and its override.
 *
 */
public class MaxSegmentCounts {
    /**
     * Both values start as null, which means the property was not set.
     */
    Long  maxSegmentsOverrideProperty = null;
    Long  maxSegmentsProperty = null;

    public MaxSegmentCounts() {
    }

    /**
     * Getter for the property max_user/client_input_segments_override or null if it hasn't been set.
     *
     * @return Long or null.
     */
    public Long getMaxSegmentsOverrideProperty() {
        return maxSegmentsOverrideProperty;
    }

    /**
     * Setter for the value of the property max_user/client_input_segments_override.
     *
     * @param maxSegmentsOverrideProperty override value for user/client variable segments
     */
    public void setMaxSegmentsOverrideProperty(Long maxSegmentsOverrideProperty) {
        this.maxSegmentsOverrideProperty = maxSegmentsOverrideProperty;
    }

    /**
     * Getter for the property max_user/client_input_segments or null if it hasn't been set.
     *
     * @return Long or null.
     */
    public Long getMaxSegmentsProperty() {
        return maxSegmentsProperty;
    }

    /**
     * Setter for the value of the property maxSegmentsProperty.
     *
     * @param maxSegments number of segments value for user/client variable segments
     */
    public void setMaxSegmentsProperty(Long maxSegments) {
        this.maxSegmentsProperty = maxSegments;
    }

    /**
     * Returns the value to use: the override when it is set and not negative, otherwise the
     * non-override property.
     *
     * @return Long maximum number of user variable segments.
     */
    public Long getWorkingMaxSegments() {
        // A negative override, e.g. -1, counts as unset. Override -1 with property 10 gives 10,
        // while override 0 gives 0. With both null the result is null.
        if (maxSegmentsOverrideProperty != null && maxSegmentsOverrideProperty >= 0)
            return maxSegmentsOverrideProperty;
        return maxSegmentsProperty;
    }

    /**
     * Overrides the toString method, returning a description displaying the override property,
     * the non-override property and the value that should be used for {# segments}
     *
     * @return String
     */
    @Override
    public String toString() {
        String msg = "Property max_user/client_input_segments_override is " +
                maxSegmentsOverrideProperty +
                ", property max_user/client_input_segments is " +
                maxSegmentsProperty +
                " so using " + getWorkingMaxSegments() + " as the maximum number of user variable segments";
        return msg;
    }
}
