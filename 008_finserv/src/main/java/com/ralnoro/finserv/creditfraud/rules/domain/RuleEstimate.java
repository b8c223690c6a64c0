/*
 * Declares the readable and settable state of a rule estimate run: its identity, job times, date
 * range, status, transaction counts, option string, creator, business unit and a simulated-MEH
 * flag. Every Date getter has a long UtcMillis twin. The days-in-run, options map, single option
 * and thread count are read-only values that RuleEstimateImpl derives from the stored range dates
 * and option string.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import java.util.Date;
import java.util.Map;

/**
 * This is the interface definition for a Rule Estimate
 */
public interface RuleEstimate
{
	Integer getId() ;

	Date getJobEndTime() ;

	long getJobEndTimeUtcMillis() ;

	void setJobEndTime(Date jobEndTime) ;

	Integer getJobId() ;

	void setJobId(Integer jobId) ;

	Date getJobStartTime() ;

	long getJobStartTimeUtcMillis() ;

	void setJobStartTime(Date jobStartTime) ;

	String getName() ;

	void setName(String name) ;

	Date getRangeEndDate() ;

	long getRangeEndDateUtcMillis() ;

	void setRangeEndDate(Date rangeEndDate) ;

	Date getRangeStartDate() ;

	long getRangeStartDateUtcMillis() ;

	void setRangeStartDate(Date rangeStartDate) ;

	String getStatus() ;

	void setStatus(String status) ;

	Integer getTransactionCount() ;

	void setTransactionCount(Integer transactionCount) ;

	Integer getTransactionFiredCount() ;

	void setTransactionFiredCount(Integer transactionFiredCount) ;

	/**
	 * This interface has no setter for options, so code holding only a RuleEstimate can read the
	 * option string and its parsed forms but cannot replace it.
	 */
	String getOptions() ;

	Date getCreateTimestamp() ;

	long getCreateTimestampUtcMillis() ;

	void setCreateTimestamp(Date createTimestamp) ;

	String getCreateUser() ;

	void setCreateUser(String createUser) ;

	long getDaysInRun() ;

	Map<String, String> getOptionsMap() ;

	String getOption(String optionName) ;

	Integer getThreadCount() ;

	Long getBusinessUnitId() ;

	void setBusinessUnitId(Long businessUnitId) ;

	String getBusinessUnitName() ;

	void setBusinessUnitName(String businessUnitName) ;

	/**
	* @return the useSimulatedMEH
	*/
	boolean useSimulatedMEH()  ;

	/**
	* @param value the useSimulatedMEH to set
	*/
	void setUseSimulatedMEH(boolean value) ;
}
