/*
 * Maps each transaction type to its required segment acronyms in order. Every type begins with
 * SMH.
 */
package com.ralnoro.finserv.client.messaging.comptype;

import java.util.ArrayList;
import java.util.List;

public enum TranType {
	/**
	 * TRX needs the widest set, including the Z, L and V series numbered 00 through 07.
	 */
	TRX(new String[] {
			"SMH", "SRP", "SUS", "SMC", "RRR", "RQO", "RUA", "ROB", "RUR",
			"RRF",
			"CMX", "ZMD",
			"Z00", "Z01", "Z02", "Z03", "Z04", "Z05", "Z06", "Z07",
			"L00", "L01", "L02", "L03", "L04", "L05", "L06", "L07",
			"V00", "V01", "V02", "V03", "V04", "V05", "V06", "V07",
			"CQF", "CQV" 
			}),
	CMD(new String[] {"SMH", "SCC"}),
	MON(new String[] {"SMH"}),
	/**
	 * DMA shares SMH and SRP with TRX but ends with SDA.
	 */
	DMA(new String[] {"SMH", "SRP", "SDA"});

	private final List<String> requiredSegments = new ArrayList<String>();
	
	private TranType(String[] requiredSegments) {
		for (String segmentAcronym : requiredSegments) {
			this.requiredSegments.add(segmentAcronym);
		}
	}

	public List<String> getRequiredSegments() { return this.requiredSegments; }
}
