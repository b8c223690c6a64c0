/*
 * Holds one rule estimation run as a JSON-serializable bean: its identity, status, job times,
 * scoring date range, transaction counts and a free-form options string. getOptionsMap parses the
 * options string into a name-to-value map on first demand and keeps it. getOption reads that map,
 * and the getters for thread count, fire limit, priming, result version, parallel split, force
 * flags and verbose all go through it; isSlowPath instead searches the raw string. The status
 * flags turn the stored status into an EstimationStatus constant name and read the enum, so a
 * status must be set before they are called.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
import com.ralnoro.finserv.creditfraud.rules.util.DateRanger;
import com.ralnoro.finserv.rest.controller.estimation.EstimationStatus;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
public class RuleEstimateImpl implements RuleEstimate {

	/**
	 * Marker text that makes isSlowPath return true when found anywhere in the raw options;
	 * getOptionsMap strips ***-delimited blocks, so the marker never shows up as an option.
	 */
	static final String SLOW_PATH_INDICATOR = "***Calculate User Variables***";

	/**
	 * Serialized as "version" and fixed at 1.
	 */
	@JsonProperty("version")
	private int restSchemaVersion = 1;

	private Integer id;
	private String name;
	private String status;
	private Date jobStartTime;
	private Date jobEndTime;
	private Integer jobId;
	private Integer transactionCount;
	private Integer transactionFiredCount;

	/**
	 * Raw text of space-separated name=value or bare-name entries, possibly preceded by
	 * ***-delimited blocks; kept out of the JSON.
	 */
	@JsonIgnore
	private String options;

	/**
	 * Built from options by getOptionsMap on first use and then kept, so a later setOptions
	 * doesn't rebuild it.
	 */
	@JsonIgnore
	private Map<String, String> optionsMap;

	/** the first date to score */
	private Date rangeStartDate;

	/** the last date to score */
	private Date rangeEndDate;

	private Short lockVersion;
	private Date createTimestamp;

	private String createUser;
	private Long businessUnitId;
	private String businessUnitName;

	private boolean useSimulatedMEH;
	
	/**
	 * 86,400,000; the product fits in an int before it is widened to long.
	 */
	private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getId()
	 */
	@Override
	public Integer getId() {

		return id;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setId(java.lang
	 * .Integer)
	 */
	public void setId(Integer id) {

		this.id = id;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getJobEndTime
	 * ()
	 */
	@Override
	public Date getJobEndTime() {

		return jobEndTime;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getJobEndTimeUtcMillis() 
	 */
	@Override
	@JsonIgnore
	public long getJobEndTimeUtcMillis() {
		
		return DateRanger.getUtcMillis(jobEndTime);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setJobEndTime(java
	 * .util.Date)
	 */
	@Override
	public void setJobEndTime(Date jobEndTime) {

		this.jobEndTime = jobEndTime;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getJobId()
	 */
	@Override
	public Integer getJobId() {

		return jobId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setJobId(java
	 * .lang.Integer)
	 */
	@Override
	public void setJobId(Integer jobId) {

		this.jobId = jobId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getJobStartTime()
	 */
	@Override
	public Date getJobStartTime() {

		return jobStartTime;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getJobStartTimeUtcMillis()
	 */
	@Override
	@JsonIgnore
	public long getJobStartTimeUtcMillis() {

		return DateRanger.getUtcMillis(jobStartTime);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setJobStartTime(
	 * java.util.Date)
	 */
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

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getName()
	 */
	@Override
	public String getName() {

		return name;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setName(java.lang
	 * .String)
	 */
	@Override
	public void setName(String name) {

		this.name = name;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getRangeEndDate()
	 */
	@Override
	public Date getRangeEndDate() {

		return rangeEndDate;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getRangeEndDateUtcMillis() 
	 */
	@Override
	@JsonIgnore
	public long getRangeEndDateUtcMillis() {
		
		return DateRanger.getUtcMillis(rangeEndDate);
		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setRangeEndDate
	 * (java.util.Date)
	 */
	@Override
	public void setRangeEndDate(Date rangeEndDate) {

		this.rangeEndDate = rangeEndDate;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getRangeStartDate
	 * ()
	 */
	@Override
	public Date getRangeStartDate() {

		return rangeStartDate;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getRangeStartDateUtcMillis() 
	 */
	@Override
	@JsonIgnore
	public long getRangeStartDateUtcMillis() {
		
		return DateRanger.getUtcMillis(rangeStartDate);
		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setRangeStartDate
	 * (java.util.Date)
	 */
	@Override
	public void setRangeStartDate(Date rangeStartDate) {

		this.rangeStartDate = rangeStartDate;
	}

	/**
	 * Compute the number of days in this run.
	 */
	@Override
	public long getDaysInRun() {

		// Both range dates must be set, since Calendar.setTime reads the Date. Each instant is
		// shifted by its own zone offset so a daylight-saving change inside the range doesn't lose
		// a day: from local midnight to local midnight nine days later across a one-hour
		// spring-forward, the raw gap is 215 hours and truncates to 8, while the shifted gap is
		// 216 hours and gives 9.
		final Calendar end = Calendar.getInstance();
		end.setTime(rangeEndDate);

		final Calendar start = Calendar.getInstance();
		start.setTime(rangeStartDate);

		// incorporate the time zone offset, including daylight savings
		long endL = end.getTimeInMillis() + end.getTimeZone().getOffset(end.getTimeInMillis());
		long startL = start.getTimeInMillis() + start.getTimeZone().getOffset(start.getTimeInMillis());

		// Integer division drops partial days, so 1.5 days gives 1, and an end before the start
		// gives zero or a negative count.
		long runInDays = (endL - startL) / MILLISECS_PER_DAY;

		return runInDays;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getStatus()
	 */
	@Override
	public String getStatus() {

		return status;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setStatus(java
	 * .lang.String)
	 */
	@Override
	public void setStatus(String aStatus) {

		// aStatus must not be null. Only STOPPED, in any case, is rewritten, to "finished"; any
		// other value is stored trimmed with its case kept, and the status checks below ignore
		// case.
		final String statusInput = aStatus.trim();

		// swap STOPPED for a lower case FINISHED
		status = statusInput.equalsIgnoreCase(EstimationStatus.STOPPED.name()) ? EstimationStatus.FINISHED.name()
				.toLowerCase() : statusInput;

	}

	public Short getLockVersion() {

		return lockVersion;
	}

	public void setLockVersion(Short lockVersion) {

		this.lockVersion = lockVersion;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getOptions()
	 */
	@Override
	public String getOptions() {

		if (options == null) {
			options = "";
		}

		return options;
	}

	public void setOptions(String options) {

		this.options = options;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#
	 * getTransactionCount()
	 */
	@Override
	public Integer getTransactionCount() {

		return transactionCount;
	}

	@Override
	public Integer getThreadCount() {

		Integer threadCount = 0;

		// The thread count is the integer after the '/' of the Sample value. For example, "x/4" gives 4.
		// A missing option, or one that is blank or only spaces, gives 0.
		String sampleOptions = getOption("Sample");

		if (StringUtil.isEmptyIgnoreSpace(sampleOptions)) {
			return 0;
		}

		// split drops a trailing empty part, so "x/" yields one part and returns 0.
		String[] sampleParts = sampleOptions.split("/");
		// With no part after the "/" there is no thread count, so 0 is returned.
		if (sampleParts.length < 2) {
			return 0;
		}
		// The second part is taken even if more follow, so "x/4/8" gives 4; a non-numeric part, as
		// in "x/all", throws NumberFormatException.
		threadCount = new Integer(sampleParts[1]);

		return threadCount;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setTransactionCount
	 * (java.lang.Integer)
	 */
	@Override
	public void setTransactionCount(Integer transactionCount) {

		this.transactionCount = transactionCount;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getTransactionFiredCount
	 * ()
	 */
	@Override
	public Integer getTransactionFiredCount() {

		return transactionFiredCount;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setTransactionFiredCount
	 * (java.lang.Integer)
	 */
	@Override
	public void setTransactionFiredCount(Integer transactionFiredCount) {

		this.transactionFiredCount = transactionFiredCount;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getCreateTimestamp
	 * ()
	 */
	@Override
	public Date getCreateTimestamp() {

		return createTimestamp;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getCreateTimestampUtcMillis() 
	 */
	@Override
	@JsonIgnore
	public long getCreateTimestampUtcMillis() {
		
		return DateRanger.getUtcMillis(createTimestamp);
		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setCreateTimestamp
	 * (java.util.Date)
	 */
	@Override
	public void setCreateTimestamp(Date createTimestamp) {

		this.createTimestamp = createTimestamp;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getCreateUser()
	 */
	@Override
	public String getCreateUser() {

		return createUser;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setCreateUser(java
	 * .lang.String)
	 */
	@Override
	public void setCreateUser(String createUser) {

		this.createUser = createUser;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getOptionsMap()
	 */
	@Override
	public Map<String, String> getOptionsMap() {

		// The map is built on the first call only; options changed afterward are not seen here.
		if (optionsMap == null) {
			optionsMap = new HashMap<String, String>();

			// skip past the virtual function stuff
			String executionOptions = getOptions();

			// Each pass drops three leading characters as an opening marker, then everything
			// through the next "***", and repeats while a marker remains. For "***Calculate User
			// Variables*** Sample=x/4 Debug" this leaves " Sample=x/4 Debug". The loop takes each
			// marked block to open the remaining text.
			if (executionOptions.contains("***")) {
				int pos;
				do {
					executionOptions = executionOptions.substring(3);
					pos = executionOptions.indexOf("***");
					executionOptions = executionOptions.substring(pos + 3);
				} while (executionOptions.contains("***"));
			}

			// Splitting on single spaces keeps empty entries: the leading space above yields "",
			// stored as key "" with value "", and two spaces in a row do the same.
			final String[] optionsArray = executionOptions.split(" ");

			for (String opttion : optionsArray) {
				// The name is the text before the first "=" and the value the text up to any
				// second "=", so "a=b=c" maps a to b and "a=" maps a to "". A later entry with the
				// same name replaces an earlier one.
				if (opttion.indexOf('=') >= 0) {
					final String[] nameValue = opttion.split("=");
					optionsMap.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
				} else {
					// A bare entry maps to itself, so "Debug" gives Debug -> "Debug"; a numeric
					// getter below then sees a non-empty, non-numeric value.
					optionsMap.put(opttion, opttion);
				}
			}
		}

		return optionsMap;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getOption(java.lang.String)
	 */
	@Override
	public String getOption(final String optionName) {

		// Null when the option is absent, "" when it was given as "name=".
		return getOptionsMap().get(optionName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getBusinessUnitName
	 * ()
	 */
	@Override
	public String getBusinessUnitName() {

		return businessUnitName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setBusinessUnitName
	 * (java.lang.String)
	 */
	@Override
	public void setBusinessUnitName(String businessUnitName) {

		this.businessUnitName = businessUnitName;
	}

	public boolean useSimulatedMEH() {

		return useSimulatedMEH;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {

		// Calls the option-based getters, so it builds and caches the options map and turns a null
		// options into "". A non-numeric FireLimit or PrimingValue, or an unknown PrimingUnits,
		// makes it throw. The "optionsMap=" entry shows the raw options string.
		final StringBuilder sb = new StringBuilder("{");
		sb.append("id=").append(this.id);
		sb.append(" name=").append(this.name);
		sb.append(" status=").append(this.status);
		sb.append(" jobStartTime=").append(this.jobStartTime);
		sb.append(" jobEndTime=").append(this.jobEndTime);
		sb.append(" jobId=").append(this.jobId);
		sb.append(" options=").append(this.options);
		sb.append(" optionsMap=").append(this.getOptions());
		sb.append(" transactionCount=").append(this.transactionCount);
		sb.append(" transactionFiredCount=").append(this.transactionFiredCount);
		sb.append(" rangeStartDate=").append(this.rangeStartDate);
		sb.append(" rangeEndDate=").append(this.rangeEndDate);
		sb.append(" lockVersion=").append(this.lockVersion);
		sb.append(" createTimestamp=").append(this.createTimestamp);
		sb.append(" createUser=").append(this.createUser);
		sb.append(" businessUnitId=").append(this.getBusinessUnitId());
		sb.append(" isVerbose=").append(this.isVerbose());

		sb.append(" firedTransactionLimit=").append(
				this.getFiredTransactionLimit() == null ? "none" : this.getFiredTransactionLimit());
		sb.append(" primingValue=")
				.append(this.getUserVariablePrimingValue() == null ? "none" : this.getUserVariablePrimingValue());

		sb.append("primingUnits=")
				.append(this.getUserVariablePrimingUnits() == null ? "none" : this.getUserVariablePrimingUnits());

		sb.append("}");

		return sb.toString();
	}

	@JsonProperty("isCanBeCancelled")
	public boolean isCanBeCancelled() {

		// Throws NullPointerException when no status is set; true only for BUILDING or RUNNING, in
		// any case.
		return status.equalsIgnoreCase(EstimationStatus.BUILDING.name())
				|| status.equalsIgnoreCase(EstimationStatus.RUNNING.name());
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#isCanBeDeleted()
	 */
	@JsonProperty("isCanBeDeleted")
	public boolean isCanBeDeleted() {

		// The exact complement, so a run can be deleted in every status except BUILDING and
		// RUNNING.
		return !isCanBeCancelled();
	}

	String getStatusConstantName() {

		// Maps a stored status to an EstimationStatus constant name: " start failed " becomes
		// "START_FAILED". A null status throws, because trim returns null and toUpperCase is then
		// called on it.
		return StringUtils.trim(status).toUpperCase().replace(' ', '_');
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#isResultAvaiable()
	 */
	@JsonProperty("isResultAvaiable")
	public boolean isResultAvaiable() {

		// valueOf throws IllegalArgumentException when the normalized status names no constant;
		// the same holds for isLogAvaiable.
		return EstimationStatus.valueOf(getStatusConstantName()).isResultsAvailable;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#isLogAvaiable()
	 */
	@JsonProperty("isLogAvaiable")
	public boolean isLogAvaiable() {

		return EstimationStatus.valueOf(getStatusConstantName()).isLogAvailable;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#isSlowPath()
	 */
	@JsonProperty("isSlowPath")
	public boolean isSlowPath() {

		// Searches the raw string because getOptionsMap strips the ***-delimited block that holds
		// the marker.
		return getOptions().indexOf(SLOW_PATH_INDICATOR) != -1;

	}

	/**
	 * Entries are constant names, matching the form getStatusConstantName produces.
	 */
	private static final List<String> STATUSES_INDICATING_TIMING_METRICS_NOT_AVAILABLE = Arrays.asList(

	EstimationStatus.BUILDING.name(), EstimationStatus.FAILED.name(), EstimationStatus.START_FAILED.name()
	);

	@JsonProperty("isTimingMetricsAvailable")
	public boolean isTimingMetricsAvailable() {

		// The comparison ignores case and turns spaces into underscores.
		return !STATUSES_INDICATING_TIMING_METRICS_NOT_AVAILABLE.contains(getStatusConstantName());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getFiredTransactionLimit
	 * ()
	 */
	@Override
	public Integer getFiredTransactionLimit() {

		final String value = getOption("FireLimit");

		// An absent option or "FireLimit=" gives null; a bare "FireLimit" entry maps to its own
		// name and makes parseInt throw NumberFormatException.
		return StringUtils.isEmpty(value) ? null : Integer.valueOf(Integer.parseInt(value));

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#isVerbose
	 * ()
	 */
	@Override
	public Boolean isVerbose() {

		// True for a bare "Debug" entry or "Debug=x"; false when the option is absent or given as
		// "Debug=".
		return StringUtils.isNotEmpty(getOption("Debug"));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getUserVariablePrimingValue
	 * ()
	 */
	@Override
	public Integer getUserVariablePrimingValue() {

		final String value = getOption("PrimingValue");

		// Follows the same rules as getFiredTransactionLimit, for the PrimingValue option.
		return StringUtils.isEmpty(value) ? null : Integer.valueOf(Integer.parseInt(value));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getUserVariablePrimingUnits
	 * ()
	 */
	@Override
	public EstimationParameters.PrimingUnits getUserVariablePrimingUnits() {

		final String value = getOption("PrimingUnits");

		// valueOf is case-sensitive and throws IllegalArgumentException for a value that names no
		// PrimingUnits constant.
		return (StringUtils.isEmpty(value) ? null : EstimationParameters.PrimingUnits.valueOf(value));
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getResultVersion()
	 */
	@Override
	public Integer getResultVersion() {

		final String version = getOption("Version");
		if (StringUtils.isEmpty(version)) {
			return null;
		}

		// A non-numeric Version value throws NumberFormatException.
		return Integer.parseInt(version);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#isCurrentversion()
	 */
	@Override
	public boolean isCurrentversion() {

		final Integer estimationVersion = getResultVersion();

		// A missing or empty Version counts as not current.
		if (estimationVersion == null) {
			return false;
		}

		return estimationVersion.equals(RulesConstants.ESTIMATION_CONTENT_VERSION);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getParallelizeBy()
	 */
	@Override
	public String getParallelizeBy() {

        final String value = getOption("Sample");

        if (StringUtil.isEmpty(value)) {
            return null;
        }
        // Returns the text between the first and second % or # separator, so "x%y/4" gives "y/4"
        // and "x%y#z" gives "y". With no separator there is no second part, and the index access
        // throws ArrayIndexOutOfBoundsException.
        String[] parts = value.split("[%#]");
        return parts[1];
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#forceUserVariableRecalculation()
	 */
	@Override
	public Boolean forceUserVariableRecalculation() {

		// Three-way result: Force gives true and wins when both options are present, NoForce alone
		// gives false, and neither gives null.
		final String force = getOption("Force");

		if (!StringUtils.isEmpty(force)) {
			return true;
		}

		final String noForce = getOption("NoForce");
        
		if (!StringUtils.isEmpty(noForce)) {
            return false;
        }

		return null;
	}
}
