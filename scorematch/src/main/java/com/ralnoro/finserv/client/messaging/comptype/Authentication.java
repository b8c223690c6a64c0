/*
 * Maps authentication codes to their required segments: CP needs UCM then UCC, and CD needs UCM
 * alone.
 */
package com.ralnoro.finserv.client.messaging.comptype;

import java.util.ArrayList;
import java.util.List;

public enum Authentication {
	CP(new String[] {"UCM", "UCC"}),
	CD(new String[] {"UCM"}),
	NC(new String[] {"UNM"}),
	BT(new String[] {"UBT"}),
	/**
	 * UK and NA both require no segments.
	 */
	UK(new String[] {}),
	NA(new String[] {});

	private final List<String> requiredSegments = new ArrayList<String>();

	private Authentication(String[] requiredSegments) {
		for (String segmentAcronym : requiredSegments) {
			this.requiredSegments.add(segmentAcronym);
		}
	}

	/**
	 * Returns the constant's own mutable list.
	 */
	public List<String> getRequiredSegments() { return this.requiredSegments; }
}
