/*
 * Fixed segment registered with its parent transaction. Its CMX_CREATE_TIMESTAMP attribute is
 * keyed by the name RQO_PROC_UTC_DATETIME.
 */
package com.ralnoro.finserv.common.model.domain.transactions;

import com.ralnoro.finserv.common.model.domain.util.Attribute;

public class RQOSegment extends Segment {
	
	private static final long serialVersionUID = -8972138978451814953L;
	
	//Attributes for Segment
	public static final Attribute CMX_CREATE_TIMESTAMP = new Attribute("RQO_PROC_UTC_DATETIME",Attribute.DataType.TIMESTAMP);
	
	public RQOSegment() {
		this(null);
	}
	
	public RQOSegment(Transaction parent) {
		super(parent);
		if (parent != null) {
			parent.addFixedSegment(this);
		}
	}
	
}
