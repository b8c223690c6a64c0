/*
 * Maps one-letter channel codes to required segments. Most codes start with HQO followed by one
 * channel segment, and W adds HDF.
 */
package com.ralnoro.finserv.client.messaging.comptype;

import java.util.ArrayList;
import java.util.List;

public enum Channel {
	C(new String[] {"HQO", "HCT"}),
	O(new String[] {"HQO", "HOB"}),
	W(new String[] {"HQO", "HOB", "HDF"}),
	P(new String[] {"HQO", "HPB"}),
	H(new String[] {"HQO", "HBB"}),
	M(new String[] {"HQO", "HCP"}),
	B(new String[] {"HQO", "HBP"}),
	R(new String[] {"HQO", "HOT"}),
	/**
	 * F needs only HFC without HQO, U needs only HQO, and N needs nothing.
	 */
	F(new String[] {"HFC"}),
	U(new String[] {"HQO"}),
	N(new String[] {});

	private final List<String> requiredSegments = new ArrayList<String>();
	
	private Channel(String[] requiredSegments) {
		for (String segmentAcronym : requiredSegments) {
			this.requiredSegments.add(segmentAcronym);
		}
	}

	/**
	 * Returns the constant's own mutable list, shared by all callers.
	 */
	public List<String> getRequiredSegments() { return this.requiredSegments; }
}
