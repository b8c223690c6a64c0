/*
 * Declares the read and write surface of a rule estimation record: its name and status, the run's
 * job start and end times, the date range covered, the transaction counts, an options string with
 * parsed views of it, its creator and its business unit. Every Date getter has a companion method
 * that returns the same instant as UTC milliseconds. Id and options can only be read through this
 * interface.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import java.util.Date;
import java.util.Map;

public interface RuleEstimate {

	public abstract Integer getId();

	public abstract Date getJobEndTime();

	/**
	 * Long-millisecond form of getJobEndTime, for callers that work in UTC millis.
	 */
	public abstract long getJobEndTimeUtcMillis();

	public abstract void setJobEndTime(Date jobEndTime);

	public abstract Integer getJobId();

	public abstract void setJobId(Integer jobId);

	public abstract Date getJobStartTime();

	public abstract long getJobStartTimeUtcMillis();

	public abstract void setJobStartTime(Date jobStartTime);

	public abstract String getName();

	public abstract void setName(String name);

	public abstract Date getRangeEndDate();

	public abstract long getRangeEndDateUtcMillis();

	public abstract void setRangeEndDate(Date rangeEndDate);

	public abstract Date getRangeStartDate();

	public abstract long getRangeStartDateUtcMillis();

	public abstract void setRangeStartDate(Date rangeStartDate);

	public abstract String getStatus();

	public abstract void setStatus(String status);

	public abstract Integer getTransactionCount();

	public abstract void setTransactionCount(Integer transactionCount);

	public abstract Integer getTransactionFiredCount();

	public abstract void setTransactionFiredCount(Integer transactionFiredCount);

	public abstract String getOptions();

	public abstract Date getCreateTimestamp();

	public abstract long getCreateTimestampUtcMillis();

	public abstract void setCreateTimestamp(Date createTimestamp);

	public abstract String getCreateUser();

	public abstract void setCreateUser(String createUser);

	/**
	 * Whole days between the range start and end dates; computed, not stored.
	 */
	public abstract long getDaysInRun();

	/**
	 * getOptionsMap, getOption and getThreadCount are derived from the getOptions string.
	 */
	public abstract Map<String, String> getOptionsMap();

	public abstract String getOption(String optionName);

	public abstract Integer getThreadCount();

	public abstract Long getBusinessUnitId();

	public abstract void setBusinessUnitId(Long businessUnitId);

	public abstract String getBusinessUnitName();

	public abstract void setBusinessUnitName(String businessUnitName);

}
