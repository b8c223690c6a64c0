/*
 * Maps each account type to the ordered segment acronyms it requires; all but NA begin with AQO,
 * and BR needs two more.
 */
package com.ralnoro.finserv.client.messaging.comptype;

import java.util.ArrayList;
import java.util.List;

public enum Account {
	CC(new String[] {"AQO", "AQC"}),
	CS(new String[] {"AQO", "AQD"}),
	SL(new String[] {"AQO", "AQS"}),
	LC(new String[] {"AQO", "AQL"}),
	BR(new String[] {"AQO", "AQB", "AQR"}),
	NA(new String[] {});
	
	private final List<String> requiredSegments = new ArrayList<String>();
	
	private Account(String[] requiredSegments) {
		for (String segmentAcronym : requiredSegments) {
			this.requiredSegments.add(segmentAcronym);
		}
	}
	
	/**
	 * Returns the constant's own mutable list, shared by every caller.
	 */
	public List<String> getRequiredSegments() { return this.requiredSegments; }
}
