/*
 * Segment that registers itself as a fixed segment of the transaction it is built with, and
 * publishes attribute descriptors for a long transaction id and a creation timestamp.
 */
package com.ralnoro.finserv.common.model.domain.transactions;

import com.ralnoro.finserv.common.model.domain.util.Attribute;

public class CMXSegment extends Segment {
	private static final long serialVersionUID = -8972138978451814953L;
	
	//Attributes for Segment
	public static final Attribute CMX_TRAN_ID = new Attribute("CMX_TRAN_ID", Attribute.DataType.LONG);
	public static final Attribute CMX_CREATE_TIMESTAMP = new Attribute("CMX_CREATE_TIMESTAMP",Attribute.DataType.TIMESTAMP);
		
	public CMXSegment() {
		this(null);
	}
	
	public CMXSegment(Transaction parent) {
		super(parent);
		// The no-argument constructor passes null here, so a segment built that way stays detached
		// from any transaction.
		if (parent != null) {
			parent.addFixedSegment(this);
		}
	}	
	
}
