package com.ralnoro.finserv.creditfraud.webapp.domain;

import java.io.Serializable;
import java.util.List;

/**
 * This is the TransactionType Interface
 */
public interface TransactionType extends Serializable {

	/**
	 * Returns Integer value
	 * @return Integer 
	 */
	public Integer getId();
	/**
	 * Get the Rule Related Segments from the list segments
	 * @return List
	 */
	public List getRuleRelatedSegments();
	/**
	 * Returns String value
	 * @return String 
	 */
	public String getRootTranId();
	/**
	 * Returns String value
	 * @return String 
	 */
	public String getAcronym();
	/**
	 * Returns String value
	 * @return String 
	 */
	public String getMsgTranId();
}
