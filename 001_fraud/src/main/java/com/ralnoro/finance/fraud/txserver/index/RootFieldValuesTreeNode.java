/*
 * Root node of a field-values tree, built by passing "ALL" to the parent constructor. It also
 * converts a score into a level using transient, JSON-ignored thresholds.
 */
package com.ralnoro.finance.fraud.txserver.index;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

@JsonAutoDetect
public class RootFieldValuesTreeNode extends FieldValuesTreeNode {
	private transient double[] scoreRanges;
	
	public RootFieldValuesTreeNode() {
		super("ALL", null);
	}
	
	@JsonIgnore
	public void setScoreRanges(double[] scoreRanges) {
		this.scoreRanges = scoreRanges;
	} 

	/**
	 * Requires at least two thresholds. Example with [0.3, 0.7]: 0.5 gives 1, 0.8 gives 2, and 0.2
	 * or 1.5 give 0.
	 */
	@JsonIgnore
	public byte getScoreLevel(double val) {
		byte ret = 0; // none
		if (scoreRanges != null) {
			if (val > scoreRanges[0] && val <= scoreRanges[1]) {
				ret = 1; // some
			} else if (val > scoreRanges[1] && val <= 1) {
				ret = 2; // many
			}
		}
		return ret;
	}

}
