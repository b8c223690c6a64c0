package com.ralnoro.finserv.creditfraud.rules.domain;

import java.util.Date;

/**
 * This interface represents the summary of a run of the historical rule
 * estimation feature.
 */
public interface RuleEstimateSummary {

	/**
	 * The id is a Long here, while RuleEstimate ids are Integer.
	 */
	public abstract Long getId();

	public abstract String getStatus();

	public abstract Date getStartTime();

	public abstract Date getEndTime();

	public abstract int getRecordsRead();

	public abstract RuleEstimate getEstimate();

}
