/*
 * Describes an estimation run: its name, status, job id, job start and end times, the date range
 * it covers, transaction and fired-transaction counts, creator, business unit and options. Each
 * Date property also has a UtcMillis getter that returns a long. Options are available as a raw
 * string, as a map and by name, alongside typed accessors for thread count, fired-transaction
 * limit, verbosity, user-variable priming, result version and parallelization. Most values are
 * boxed types and so can be null, while the millisecond getters, getDaysInRun and isCurrentversion
 * return primitives.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import java.util.Date;
import java.util.Map;

/**
 * Base interface for rule estimates.
 * 
 */
public interface RuleEstimate {
	public Integer getId();
	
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
	
	public String getStatus();
	
	public void setStatus(String status);
	
	public Integer getTransactionCount();
	
	public void setTransactionCount(Integer transactionCount);

	public Integer getTransactionFiredCount();
	
	public void setTransactionFiredCount(Integer transactionFiredCount);

	public String getOptions();

	public Date getCreateTimestamp();

	public long getCreateTimestampUtcMillis();

	public void setCreateTimestamp(Date createTimestamp);

	public String getCreateUser();

	public void setCreateUser(String createUser);

	public long getDaysInRun();

	public Map<String, String> getOptionsMap();
	
	public String getOption(String optionName);

	public Integer getThreadCount(); 
	
	public Long getBusinessUnitId();
	
	public void setBusinessUnitId(Long businessUnitId);
	
	public String getBusinessUnitName();

	public void setBusinessUnitName(String businessUnitName);

	public Integer getFiredTransactionLimit();
	
	public Boolean isVerbose();
	
	public Integer getUserVariablePrimingValue();
	
	public EstimationParameters.PrimingUnits getUserVariablePrimingUnits();
	
	public Integer getResultVersion();
	
	public boolean isCurrentversion();
	
	public String getParallelizeBy();
	
	public Boolean forceUserVariableRecalculation();
}
