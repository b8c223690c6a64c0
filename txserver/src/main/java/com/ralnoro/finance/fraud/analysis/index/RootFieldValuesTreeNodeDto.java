package com.ralnoro.finance.fraud.analysis.index;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

@JsonAutoDetect
@Deprecated
public class RootFieldValuesTreeNodeDto extends FieldValuesTreeNodeDto {

    /**
     * transient and for internal use only
     */
    private transient double[] scoreRanges;
    
	public RootFieldValuesTreeNodeDto() {
		super("ALL", null);
	}

    /**
     * Not serialized, so after deserialization the ranges must be set again or every level is 0.
     */
    @JsonIgnore
    public void setScoreRanges(double[] scoreRanges) {
        this.scoreRanges = scoreRanges;
    }

    /**
     * @return 1 if val lies in (scoreRanges[0], scoreRanges[1]], 2 if it lies in (scoreRanges[1], 1], else 0
     */
    @JsonIgnore
    public byte getScoreLevel(double val) {
        byte ret = 0;

        // Only indexes 0 and 1 are read, so the array needs at least two entries.
        if (scoreRanges != null) {
            if (val > scoreRanges[0] && val <= scoreRanges[1]) {
                ret = 1;
            } else if (val > scoreRanges[1] && val <= 1) {
                ret = 2;
            }
        }

        return ret;
    }

}
