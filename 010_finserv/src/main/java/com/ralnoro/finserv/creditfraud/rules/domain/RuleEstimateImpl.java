package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
import com.ralnoro.finserv.creditfraud.rules.util.DateRanger;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 *  Provides access to the rule estimate domain information.
 */

public class RuleEstimateImpl implements RuleEstimate {

	/** Identifier field */
	private Integer id;

	/** job name */
    private String name;

    /** status  */
     private String status;

    /** start time  */
     private Date jobStartTime;

     /** endtime  */
     private Date jobEndTime;

     /** target job id  */
     private Integer jobId;

     /** transaction count - total transactions sampled*/
     private Integer transactionCount;

     /** transaction count - total transactions that fired*/
     private Integer transactionFiredCount;

     /** space separated options, each either name=value or a single flag */
     private String options;

     /**
      * Parsed from options on first use and then kept, so a later setOptions does not rebuild it.
      */
     private Map<String, String> optionsMap;

     /** date range: start */
     private Date rangeStartDate;

     /** date range: end */
     private Date rangeEndDate;

    /** lock version  */
     private Short lockVersion;

     /** create timestamp */
     private Date createTimestamp;

     /** user name  */
     private String createUser;

     private Long businessUnitId;

     private String businessUnitName;
     
     private boolean useSimulatedMEH;
     
     private RulesConstants.TransactionSource transactionSource;

 	/**
 	 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int, so the int product does not overflow
 	 * before it is widened to long.
 	 */
 	private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getId()
	 */
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getJobEndTime()
	 */
	public Date getJobEndTime() {
		return jobEndTime;
	}

	public long getJobEndTimeUtcMillis() {

		return DateRanger.getUtcMillis(jobEndTime);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setJobEndTime(java.util.Date)
	 */
	public void setJobEndTime(Date jobEndTime) {
		this.jobEndTime = jobEndTime;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getJobId()
	 */
	public Integer getJobId() {
		return jobId;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setJobId(java.lang.Integer)
	 */
	public void setJobId(Integer jobId) {
		this.jobId = jobId;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getJobStartTime()
	 */
	public Date getJobStartTime() {
		return jobStartTime;
	}

	public long getJobStartTimeUtcMillis() {

		return DateRanger.getUtcMillis(jobStartTime);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setJobStartTime(java.util.Date)
	 */
	public void setJobStartTime(Date jobStartTime) {
		this.jobStartTime = jobStartTime;
	}

	/**
	 * @return Returns the businessUnitId.
	 */
	public Long getBusinessUnitId() {
		return businessUnitId;
	}

	/**
	 * @param businessUnitId The businessUnitId to set.
	 */
	public void setBusinessUnitId(Long businessUnitId) {
		this.businessUnitId = businessUnitId;
	}

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getName()
     */
    public String getName() {
        return name;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setName(java.lang.String)
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getRangeEndDate()
     */
    public Date getRangeEndDate() {
        return rangeEndDate;
    }

    public long getRangeEndDateUtcMillis() {

    	return DateRanger.getUtcMillis(rangeEndDate);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setRangeEndDate(java.util.Date)
     */
    public void setRangeEndDate(Date rangeEndDate) {
        this.rangeEndDate = rangeEndDate;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getRangeStartDate()
     */
    public Date getRangeStartDate() {
        return rangeStartDate;
    }

    public long getRangeStartDateUtcMillis() {

    	return DateRanger.getUtcMillis(rangeStartDate);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setRangeStartDate(java.util.Date)
     */
    public void setRangeStartDate(Date rangeStartDate) {
        this.rangeStartDate = rangeStartDate;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getDaysInRun()
     */
    public long getDaysInRun() {

    	Calendar end = Calendar.getInstance();
    	end.setTime(rangeEndDate);

    	Calendar start = Calendar.getInstance();
    	start.setTime(rangeStartDate);

		// Each instant is shifted by its own zone offset so that a daylight-saving change inside
		// the range does not add or remove an hour. Local midnight to local midnight then divides
		// into whole days.
		long endL = end.getTimeInMillis() +  end.getTimeZone().getOffset(end.getTimeInMillis());
		long startL = start.getTimeInMillis() +  start.getTimeZone().getOffset(start.getTimeInMillis());

		// Integer division drops any part of a day. A start at 00:00 and an end 60 hours later
		// gives 216,000,000 / 86,400,000 = 2.5, truncated to 2. An end before the start gives a
		// negative count.
		long daysInRun = (endL - startL) / MILLISECS_PER_DAY;  //86400000 = 1 day

		return daysInRun;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getStatus()
     */
    public String getStatus() {
        return status;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setStatus(java.lang.String)
     */
    public void setStatus(String status) {
        this.status = status;
    }

	/**
	 * @return Returns the lockVersion.
	 */
	public Short getLockVersion() {
		return lockVersion;
	}

	/**
	 * @param lockVersion The lockVersion to set.
	 */
	public void setLockVersion(Short lockVersion) {
		this.lockVersion = lockVersion;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getOptions()
	 */
	public String getOptions() {
	        // A null options string is replaced by "" and stored, so the field is non-null after
	        // the first call.
	        if (options == null)
	                options = "";
	        return options;
	}

	/**
	 * @param options The options to set.
	 */
	public void setOptions(String options) {
	        this.options = options;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getTransactionCount()
	 */
	public Integer getTransactionCount() {
		return transactionCount;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getThreadCount()
	 */
	public Integer getThreadCount() {

		Integer threadCount = 0;

		// the thread count is the part after the "/" of the Sample option
		String sampleOptions = getOption ("Sample");
		// When the Sample option is reported empty, 0 is returned without parsing.
		if (StringUtil.isEmptyIgnoreSpace (sampleOptions))
		{
			return 0;
		}

		// For Sample=1000/4 this returns 4.
		String [] sampleParts = sampleOptions.split ("/");
		// With no part after the "/" there is no thread count, so 0 is returned.
		if (sampleParts.length < 2)
		{
			return 0;
		}
		threadCount = new Integer (sampleParts[1]);
		return threadCount;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setTransactionCount(java.lang.Integer)
	 */
	public void setTransactionCount(Integer transactionCount) {
		this.transactionCount = transactionCount;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getTransactionFiredCount()
	 */
	public Integer getTransactionFiredCount() {
		return transactionFiredCount;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setTransactionFiredCount(java.lang.Integer)
	 */
	public void setTransactionFiredCount(Integer transactionFiredCount) {
		this.transactionFiredCount = transactionFiredCount;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getCreateTimestamp()
	 */
	public Date getCreateTimestamp() {
		return createTimestamp;
	}

	public long getCreateTimestampUtcMillis() {

		return DateRanger.getUtcMillis(createTimestamp);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setCreateTimestamp(java.util.Date)
	 */
	public void setCreateTimestamp(Date createTimestamp) {
		this.createTimestamp = createTimestamp;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getCreateUser()
	 */
	public String getCreateUser() {
		return createUser;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setCreateUser(java.lang.String)
	 */
	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getOptionsMap()
	 */
	public Map<String, String> getOptionsMap() {

	        if (optionsMap == null)
	        {
	        	optionsMap = new HashMap <String, String> ();

	        	// Tokens are split on single spaces, so two spaces in a row give an empty token,
	        	// which maps "" to "". An empty options string likewise gives one entry, "" to "".
	        	String [] optionsArray = getOptions ().split (" ");
	        	for (int i=0; i<optionsArray.length; i++)
	        	{
	        		// A name that appears twice keeps its last value.
	        		String opt = optionsArray[i];

	        		if (opt.indexOf ("=") >= 0)
	        		{
	        			// Only the first two pieces count. "a=b" gives a to b, "a=" gives a to ""
	        			// because split drops trailing empty strings, and "a=b=c" gives a to b.
	        			String [] nameValue = opt.split ("=");
	        			optionsMap.put (nameValue [0], nameValue.length>1?nameValue [1]:"");
	        		}
	        		else
	        		{
	        			// A bare flag maps to itself, so "Debug" gives Debug to Debug, and
	        			// getOption returns the flag name when the flag is present.
	        			optionsMap.put (opt, opt);
	        		}
	        	}
	        }

	        return optionsMap;
	}

	public String getOption (String optionName)
	{
		// Returns null when the option is absent.
		return getOptionsMap().get (optionName);
	}

	/**
	 * @return Returns the businessUnitName.
	 */
	public String getBusinessUnitName() {
		return businessUnitName;
	}

	/**
	 * @param businessUnitName The businessUnitName to set.
	 */
	public void setBusinessUnitName(String businessUnitName) {
		this.businessUnitName = businessUnitName;
	}

	/**
	 * @return useSimulatedMEH - whether a SimulatedMEH is being used instead of the real one.
	 */
	public boolean useSimulatedMEH() {
		return this.useSimulatedMEH;
	}

	/** 
	 * @param useSimulatedMEH the boolean value for whether to use SimulatedMEH or not
	 */
	public void setUseSimulatedMEH(boolean useSimulatedMEH)
	{
		this.useSimulatedMEH = useSimulatedMEH;
	}
	
	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getTransactionSource()
	 */
	public RulesConstants.TransactionSource getTransactionSource() {
		return transactionSource;
	}
	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setTransactionSource(RulesConstants.TransactionSource)
	 */
	public void setTransactionSource(RulesConstants.TransactionSource value) {
		this.transactionSource = value;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("{");

		sb.append("id=").append(id).append(" ");
		sb.append("name=").append(name).append(" ");
		sb.append("status=").append(status).append(" ");
		sb.append("jobStartTime=").append(jobStartTime).append(" ");
		sb.append("jobEndTime=").append(jobEndTime).append(" ");
		sb.append("jobId=").append(jobId).append(" ");
		sb.append("options=").append(options).append(" ");
		// Building the string builds and caches the options map. It also calls getOptions, which
		// turns a null options field into "". Since the field is appended first, the first call
		// can print options=null and later calls print options= with nothing after it.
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
