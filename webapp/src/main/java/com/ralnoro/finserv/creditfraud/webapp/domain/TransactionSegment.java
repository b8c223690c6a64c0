package com.ralnoro.finserv.creditfraud.webapp.domain;

import java.io.Serializable;
import java.util.List;

/**
 * This is the TransactionSegment Interface
 */
public interface TransactionSegment extends Serializable {

	/**
	 * Returns List value
	 * @return List 
	 */
	public List getFields ();

}
