package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.creditfraud.rules.RulesConstants;

import java.util.Date;
import java.util.Map;

/**
 *  Provides access to the rule estimate domain information.
 */

public interface RuleEstimate {

	/**
	 * Returns the unique id for this estimate
	 * @return the id of this estimate
	 */
	public Integer getId();

	/**
	 * Each date property here also has a ...UtcMillis getter that returns it as a long number of
	 * milliseconds.
	 */
	public Date getJobEndTime();
	
	public long getJobEndTimeUtcMillis();

	public void setJobEndTime(Date jobEndTime);

	public Integer getJobId();

	public void setJobId(Integer jobId);

	public Date getJobStartTime();
	
	public long getJobStartTimeUtcMillis();

	public void setJobStartTime(Date jobStartTime);

	public String getName();

	public void setName(String name);

	public Date getRangeEndDate();
	
	public long getRangeEndDateUtcMillis();

	public void setRangeEndDate(Date rangeEndDate);

	public Date getRangeStartDate();
	
	public long getRangeStartDateUtcMillis();

	public void setRangeStartDate(Date rangeStartDate);

	/**
	 * @return the number of days between the range start and end dates
	 */
	public long getDaysInRun();

	public String getStatus();

	public void setStatus(String status);

	/**
	 * Total transactions sampled. getTransactionFiredCount gives how many of those fired.
	 */
	public Integer getTransactionCount();

	public void setTransactionCount(Integer transactionCount);

	public Integer getTransactionFiredCount();

	public void setTransactionFiredCount(Integer transactionFiredCount);

	/**
	 * Space-separated options, each either name=value or a bare flag. This interface gives read
	 * access only.
	 */
	public String getOptions();

	public Date getCreateTimestamp();

	public long getCreateTimestampUtcMillis();

	public void setCreateTimestamp(Date createTimestamp);

	public String getCreateUser();

	public void setCreateUser(String createUser);

	/**
	 * @return the options parsed into name/value pairs
	 */
	public Map<String, String> getOptionsMap();

	/**
	 * @param optionName
	 * @return the value of the named option
	 */
	public String getOption(String optionName);
	
	/**
	 * In RuleEstimateImpl this is read from the Sample option, and is 0 when that option is not
	 * set.
	 */
	public Integer getThreadCount();

	/**
	 * @return Returns the businessUnitId.
	 */
	public Long getBusinessUnitId();

	/**
	 * @param businessUnitId The businessUnitId to set.
	 */
	public void setBusinessUnitId(Long businessUnitId);
	
	/**
	 * @return Returns the businessUnitName.
	 */
	public String getBusinessUnitName();

	/**
	 * @param businessUnitName The name of the BU
	 */
	public void setBusinessUnitName(String businessUnitName);
	
	/**
	 * @return whether a SimulatedMEH is being used instead of the real one.
	 */
	public boolean useSimulatedMEH();
	
	/**
	 * @param useSimulatedMEH the boolean value for whether to use SimulatedMEH or not
	 */
	public void setUseSimulatedMEH(boolean useSimulatedMEH);
	
	public void setTransactionSource(RulesConstants.TransactionSource value);
	
	public RulesConstants.TransactionSource getTransactionSource();
}
