/*
 * Serializable type whose one method hands out its raw field list.
 */
package com.ralnoro.finserv.creditfraud.common.domain;

import java.io.Serializable;
import java.util.List;

public interface TransactionSegment extends Serializable {
	
	public List getFields();
	

}
