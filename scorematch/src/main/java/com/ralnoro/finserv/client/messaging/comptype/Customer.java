/*
 * Maps both customer codes, B and I, to the same single required segment, XQO.
 */
package com.ralnoro.finserv.client.messaging.comptype;

import java.util.ArrayList;
import java.util.List;

public enum Customer {
	B(new String[] {"XQO"}),
	I(new String[] {"XQO"});

	private final List<String> requiredSegments = new ArrayList<String>();
	
	private Customer(String[] requiredSegments) {
		for (String segmentAcronym : requiredSegments) {
			this.requiredSegments.add(segmentAcronym);
		}
	}

	/**
	 * Returns each constant's own list, not a copy.
	 */
	public List<String> getRequiredSegments() { return this.requiredSegments; }
}
