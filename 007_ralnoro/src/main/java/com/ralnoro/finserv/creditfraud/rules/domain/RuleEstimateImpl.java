/*
 * Carries one rule estimate run between layers: its identity, status, job start and end times,
 * transaction and fired counts, the date range it covers, audit fields and business unit. Besides
 * plain accessors it derives values from those fields: UTC milliseconds through DateRanger, the
 * whole days in the range, and a name/value map parsed once from the free-text options string,
 * which getOption and getThreadCount read.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.util.DateRanger;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of rule estimate transfer object
 * 
 *
 */
public class RuleEstimateImpl implements RuleEstimate {

	private Integer id;
	private String name;
	private String status;
	private Date jobStartTime;
	private Date jobEndTime;
	private Integer jobId;
	private Integer transactionCount;
	private Integer transactionFiredCount;
	private String options;
	/**
	 * Cache of the parsed options, built by the first getOptionsMap call; setOptions does not
	 * clear it, so later reads reflect the text present at that first call.
	 */
	private Map<String, String> optionsMap;
	private Date rangeStartDate;
	private Date rangeEndDate;
	private Short lockVersion;
	private Date createTimestamp;
	private String createUser;
	private Long businessUnitId;
	private String businessUnitName;
	private boolean useSimulatedMEH;

	/**
	 * 24*60*60*1000 = 86,400,000 is computed in int arithmetic, which it fits, before widening to
	 * long.
	 */
	private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

	@Override
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	@Override
	public Date getJobEndTime() {
		return jobEndTime;
	}

	@Override
	public long getJobEndTimeUtcMillis() {
		return DateRanger.getUtcMillis(jobEndTime);
	}

	@Override
	public void setJobEndTime(Date jobEndTime) {
		this.jobEndTime = jobEndTime;
	}

	@Override
	public Integer getJobId() {
		return jobId;
	}

	@Override
	public void setJobId(Integer jobId) {
		this.jobId = jobId;
	}

	@Override
	public Date getJobStartTime() {
		return jobStartTime;
	}

	@Override
	public long getJobStartTimeUtcMillis() {
		return DateRanger.getUtcMillis(jobStartTime);
	}

	@Override
	public void setJobStartTime(Date jobStartTime) {
		this.jobStartTime = jobStartTime;
	}

	@Override
	public Long getBusinessUnitId() {
		return businessUnitId;
	}

	@Override
	public void setBusinessUnitId(Long businessUnitId) {
		this.businessUnitId = businessUnitId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Date getRangeEndDate() {
		return rangeEndDate;
	}

	@Override
	public long getRangeEndDateUtcMillis() {
		return DateRanger.getUtcMillis(rangeEndDate);
	}

	@Override
	public void setRangeEndDate(Date rangeEndDate) {
		this.rangeEndDate = rangeEndDate;

	}

	@Override
	public Date getRangeStartDate() {
		return rangeStartDate;
	}

	@Override
	public long getRangeStartDateUtcMillis() {
		return DateRanger.getUtcMillis(rangeStartDate);
	}

	@Override
	public void setRangeStartDate(Date rangeStartDate) {
		this.rangeStartDate = rangeStartDate;
	}

	@Override
	public long getDaysInRun() {

		// Both dates are shifted by the default time zone's offset at that instant, so days are
		// counted on local clock time: a 23-hour span over a daylight-saving start gains one hour
		// of offset and gives 24h/24h = 1 day instead of 0. Both range dates must be set, since
		// Calendar.setTime reads the Date.
		Calendar end = Calendar.getInstance();
		end.setTime(rangeEndDate);
		Calendar start = Calendar.getInstance();
		start.setTime(rangeStartDate);
		long endL = end.getTimeInMillis() + end.getTimeZone().getOffset(end.getTimeInMillis());
		long startL = start.getTimeInMillis() + start.getTimeZone().getOffset(start.getTimeInMillis());
		// Integer division truncates toward zero, so a partial last day is dropped and an end
		// before the start gives zero or a negative count.
		long daysInRun = (endL - startL) / (MILLISECS_PER_DAY);

		return daysInRun;

	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public void setStatus(String status) {
		this.status = status;
	}

	public Short getLockVersion() {
		return lockVersion;
	}

	public void setLockVersion(Short lockVersion) {
		this.lockVersion = lockVersion;
	}

	@Override
	public String getOptions() {
		if (options == null) {
			// Writes the empty string back into the field, so getOptionsMap never splits a null.
			options = "";
		}
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	@Override
	public Integer getTransactionCount() {
		return transactionCount;
	}

	@Override
	public Integer getThreadCount() {
		Integer threadCount = 0;
		// For Sample=10/4 the map value is 10/4 and the result is 4, the second slash-separated
		// piece; a value without a slash, or with a non-integer there, throws from the array
		// access or the Integer parse.
		String sampleOptions = getOption("Sample");
		if (StringUtil.isEmptyIgnoreSpace(sampleOptions))
			return 0;
		threadCount = new Integer(sampleOptions.split("/")[1]);
		return threadCount;
	}

	@Override
	public void setTransactionCount(Integer transactionCount) {
		this.transactionCount = transactionCount;
	}

	@Override
	public Integer getTransactionFiredCount() {
		return transactionFiredCount;
	}

	@Override
	public void setTransactionFiredCount(Integer transactionFiredCount) {
		this.transactionFiredCount = transactionFiredCount;
	}

	@Override
	public Date getCreateTimestamp() {
		return createTimestamp;
	}

	@Override
	public long getCreateTimestampUtcMillis() {
		return DateRanger.getUtcMillis(createTimestamp);
	}

	@Override
	public void setCreateTimestamp(Date createTimestamp) {
		this.createTimestamp = createTimestamp;
	}

	@Override
	public String getCreateUser() {
		return createUser;
	}

	@Override
	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	@Override
	public Map<String, String> getOptionsMap() {

		if (optionsMap == null) {
			optionsMap = new HashMap<String, String>();
			String options = getOptions();
			// if this is the default message, then remove it and save just the
			// remaining contents
			if (options.contains("***")) {
				// Each pass drops the first three characters, then everything up to and including
				// the next ***; for ***default text*** A=1 B one pass leaves ' A=1 B' and the loop
				// stops.
				while (options.contains("***")) {
					// trim off first preceeding string ***
					options = options.substring(3);
					// remove rest leading to next string ***, if there
					int pos = options.indexOf("***");
					options = options.substring(pos + 3);
				}
			}

			// Splitting on single spaces turns a leading or doubled space into an empty token,
			// which the else branch stores as an empty key with an empty value.
			String[] optionsArray = options.split(" ");
			for (int i = 0; i < optionsArray.length; i++) {
				String opt = optionsArray[i];
				if (opt.indexOf("=") >= 0) {
					// A=b maps A to b; A= maps A to an empty string because split drops the
					// trailing empty piece; A=b=c keeps only b. A repeated name overwrites its
					// earlier entry.
					String[] nameValue = opt.split("=");
					optionsMap.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
				} else {
					// A token with no = is a flag stored with itself as value, so getOption
					// returns the flag's own name when present and null otherwise.
					optionsMap.put(opt, opt);
				}
			}

		}
		return optionsMap;
	}

	@Override
	public String getOption(String optionName) {
		return getOptionsMap().get(optionName);
	}

	@Override
	public String getBusinessUnitName() {
		return businessUnitName;
	}

	@Override
	public void setBusinessUnitName(String businessUnitName) {
		this.businessUnitName = businessUnitName;
	}

	@Override
	public boolean useSimulatedMEH() {
		return this.useSimulatedMEH;
	}

	@Override
	public void setUseSimulatedMEH(boolean value) {
		this.useSimulatedMEH = value;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("{");
		sb.append("id=").append(id).append(" ");
		sb.append("name=").append(name).append(" ");
		sb.append("status=").append(status).append(" ");
		sb.append("jobStartTime=").append(jobStartTime).append(" ");
		sb.append("jobEndTime=").append(jobEndTime).append(" ");
		sb.append("jobId=").append(jobId).append(" ");
		sb.append("options=").append(options).append(" ");
		// This call builds and caches the map as a side effect; the options printed just before
		// are the raw field, still null if nothing has read options yet.
		sb.append("optionsMap=").append(StringUtils.toString(getOptionsMap())).append(" ");
		sb.append("transactionCount=").append(transactionCount).append(" ");
		sb.append("transactionFiredCount=").append(transactionFiredCount).append(" ");
		sb.append("rangeStartDate=").append(rangeStartDate).append(" ");
		sb.append("rangeEndDate=").append(rangeEndDate).append(" ");
		sb.append("lockVersion=").append(lockVersion).append(" ");
		sb.append("createTimestamp=").append(createTimestamp).append(" ");
		sb.append("createUser=").append(createUser).append(" ");
		sb.append("businessUnitId=").append(getBusinessUnitId()).append(" ");
		sb.append("}");
		return sb.toString();
	}

}
