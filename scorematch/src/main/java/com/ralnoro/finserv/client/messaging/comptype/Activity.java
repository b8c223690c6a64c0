/*
 * Maps each activity code to its required segment acronyms in listed order. SH, BF, CK, DP, CW and
 * AE add TPP after their own segments. M2 and M3 combine TMI and TMC, which MI and MC use alone.
 */
package com.ralnoro.finserv.client.messaging.comptype;

import java.util.ArrayList;
import java.util.List;

public enum Activity {
	CA(new String[] {"TCA"}),

	CP(new String[] {"TCP"}),

	SH(new String[] {"TSH", "TPP"}),
	
	BF(new String[] {"TBT", "TPP"}),
	
	CK(new String[] {"TCK", "TPP"}),
	 
	DP(new String[] {"TDP", "TPP"}),
	
	CW(new String[] {"TCW", "TPP"}),
	
	/**
	 * AB and AE both start with TAQ, but only AE also needs TPP.
	 */
	AB(new String[] {"TAQ", "TAB"}),

	AE(new String[] {"TAQ", "TAE", "TPP"}),
	 
	NM(new String[] {"TNG"}),
	 
	MI(new String[] {"TMI"}),
	
	MB(new String[] {"TMB"}),
	
	MR(new String[] {"TMR"}),

	MD(new String[] {"TMD"}),
	
	MS(new String[] {"TMS"}),
	
	ML(new String[] {"TML"}),
	
	MC(new String[] {"TMC"}),
	
	MO(new String[] {"TMO"}),
	 
	MP(new String[] {"TMP"}),

	M2(new String[] {"TMI", "TMR", "TMC"}),

	M3(new String[] {"TMI", "TMC"}),
	
	ST(new String[] {"TST", "TSR"}),

	// Requires no segments
	UK(new String[] {});

	private final List<String> requiredSegments = new ArrayList<String>();

	private Activity(String[] requiredSegments) {
		for (String segmentAcronym : requiredSegments) {
			this.requiredSegments.add(segmentAcronym);
		}
	}

	/**
	 * Returns the constant's own list rather than a copy, so a caller's changes reach every later
	 * lookup.
	 */
	public List<String> getRequiredSegments() { return this.requiredSegments; }
}
