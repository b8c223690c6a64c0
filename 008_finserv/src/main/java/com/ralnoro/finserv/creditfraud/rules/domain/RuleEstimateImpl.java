/*
 * Holds one rule estimate's fields as a mutable bean and derives extra values from them on demand.
 * Date fields are exposed both as Date and, through DateRanger.getUtcMillis, as UTC millisecond
 * longs. The option string feeds getOptionsMap, which parses it once into a cached name/value map.
 * getOption and getThreadCount read through that map, and toString also triggers the parse.
 * getDaysInRun works from the two range dates, so both must be set before it is called.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
import com.ralnoro.finserv.creditfraud.rules.util.DateRanger;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RuleEstimateImpl
	implements RuleEstimate
{
	private Integer id ;
	private String name ;
	private String status ;
	private Date jobStartTime ;
	private Date jobEndTime ;
	private Integer jobId ;
	private Integer transactionCount ;
	private Integer transactionFiredCount ;
	private String options ;
	/**
	 * Built lazily from options by getOptionsMap and then kept; null means the option string has
	 * not been parsed yet.
	 */
	private Map<String, String> optionsMap ;
	private Date rangeStartDate ;
	private Date rangeEndDate ;
	private Short lockVersion ;
	private Date createTimestamp ;
	private String createUser ;
	private Long businessUnitId ;
	private String businessUnitName ;
	private boolean useSimulatedMEH ;
	private RulesConstants.TransactionSource transactionSource ;

	/**
	 * 86,400,000 ms, a fixed 24-hour day, so getDaysInRun counts whole 24-hour blocks of local
	 * wall-clock time.
	 */
	private static final long   MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getId()
	 */
	public Integer getId()
	{
		return id ;
	}

	public void setId(Integer id)
	{
		this.id = id ;
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getJobEndTime()
	 */
	public Date getJobEndTime()
	{
		return this.jobEndTime ;
	}

    /**
    *
    * @return time in UTC millis to be rendered client-side into another time zone via the passed in Date object
    */
   public long getJobEndTimeUtcMillis()
   {
       return DateRanger.getUtcMillis(this.jobEndTime);
   }

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setJobEndTime(java.util.Date)
	 */
	public void setJobEndTime(Date jobEndTime)
	{
		this.jobEndTime = jobEndTime ;
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getJobId()
	 */
	public Integer getJobId()
	{
		return jobId ;
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setJobId(java.lang.Integer)
	 */
	public void setJobId(Integer jobId)
	{
		this.jobId = jobId ;
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getJobStartTime()
	 */
	public Date getJobStartTime()
	{
		return jobStartTime ;
	}

    /**
    *
    * @return time in UTC millis to be rendered client-side into another time zone via the passed in Date object
    */
   public long getJobStartTimeUtcMillis()
   {
       return DateRanger.getUtcMillis(this.jobStartTime);
   }

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setJobStartTime(java.util.Date)
	 */
	public void setJobStartTime(Date jobStartTime)
	{
		this.jobStartTime = jobStartTime ;
	}

	public Long getBusinessUnitId()
	{
		return businessUnitId ;
	}

	public void setBusinessUnitId(Long businessUnitId)
	{
		this.businessUnitId = businessUnitId ;
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getName()
	 */
	public String getName()
	{
		return name ;
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setName(java.lang.String)
	 */
	public void setName(String name)
	{
		this.name = name ;
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getRangeEndDate()
	 */
	public Date getRangeEndDate()
	{
		return rangeEndDate ;
	}

    /**
    *
    * @return time in UTC millis to be rendered client-side into another time zone via the passed in Date object
    */
   public long getRangeEndDateUtcMillis()
   {
       return DateRanger.getUtcMillis(this.rangeEndDate);
   }

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setRangeEndDate(java.util.Date)
	 */
	public void setRangeEndDate(Date rangeEndDate)
	{
		this.rangeEndDate = rangeEndDate ;
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getRangeStartDate()
	 */
	public Date getRangeStartDate()
	{
		return rangeStartDate ;
	}

    /**
    *
    * @return time in UTC millis to be rendered client-side into another time zone via the passed in Date object
    */
   public long getRangeStartDateUtcMillis()
   {
       return DateRanger.getUtcMillis(this.rangeStartDate);
   }

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setRangeStartDate(java.util.Date)
	 */
	public void setRangeStartDate(Date rangeStartDate)
	{
		this.rangeStartDate = rangeStartDate ;
	}

	public long getDaysInRun()
	{
		long daysInRun;
		// Calendar.getInstance uses the JVM's default time zone, so the offsets added below are
		// those of that zone.
		Calendar end = Calendar.getInstance();
		end.setTime(this.rangeEndDate);
		Calendar start = Calendar.getInstance();
		start.setTime(this.rangeStartDate);

		// Adding each instant's own zone offset turns both values into local wall-clock millis, so
		// a daylight-saving change inside the range does not shift the result: local midnight on
		// the 1st to local midnight on the 3rd gives 48 hours and so 2, even when one of those
		// days was only 23 hours long.
		long endL  = end.getTimeInMillis() + end.getTimeZone().getOffset(end.getTimeInMillis());
		long startL = start.getTimeInMillis() + start.getTimeZone().getOffset(start.getTimeInMillis());
		// Integer division drops partial days: a start at 00:00 on the 1st and an end at 23:59 on
		// the 3rd is 2 days 23h59m, giving 2. An end before the start gives zero or a negative
		// count.
		daysInRun = (endL - startL)/MILLISECS_PER_DAY;

		return daysInRun ;
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getStatus()
	 */
	public String getStatus()
	{
		return status ;
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setStatus(java.lang.String)
	 */
	public void setStatus(String status)
	{
		this.status = status ;
	}

	public Short getLockVersion()
	{
		return this.lockVersion ;
	}

	/**
	 * @param lockVersion The lockVersion to set.
	 */
	public void setLockVersion(Short lockVersion)
	{
		this.lockVersion = lockVersion ;
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getOptions()
	 */
	public String getOptions()
	{
		// Replaces a null option string with an empty one and stores it, so getOptionsMap can call
		// contains and split on the result without a null check.
		if (options == null)
		{
			options = "" ;
		}
		return options ;
	}

	/**
	 * @param options The options to set.
	 */
	public void setOptions(String options)
	{
		this.options = options ;
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getTransactionCount()
	 */
	public Integer getTransactionCount()
	{
		return transactionCount ;
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getThreadCount()
	 */
	public Integer getThreadCount()
	{
		Integer threadCount = 0;
		// The Sample option's value is read as parts separated by slashes, and the thread count is
		// the second part: with options "Sample=10/4" this returns 4. When the value is reported
		// empty, the count is 0.
		String sampleOptions = getOption("Sample");
		if (StringUtil.isEmptyIgnoreSpace(sampleOptions))
		{
			return 0;
		}else{
			// A value with no slash throws ArrayIndexOutOfBoundsException, and a non-numeric
			// second part throws NumberFormatException. Parts after a second slash are ignored.
			threadCount = new Integer(sampleOptions.split("/")[1]);
		}

		return threadCount ;
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setTransactionCount(java.lang.Integer)
	 */
	public void setTransactionCount(Integer transactionCount)
	{
		this.transactionCount = transactionCount ;
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getTransactionFiredCount()
	 */
	public Integer getTransactionFiredCount()
	{
		return transactionFiredCount ;
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setTransactionFiredCount(java.lang.Integer)
	 */
	public void setTransactionFiredCount(Integer transactionFiredCount)
	{
		this.transactionFiredCount = transactionFiredCount ;
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getCreateTimestamp()
	 */
	public Date getCreateTimestamp()
	{
		return createTimestamp ;
	}

    /**
    *
    * @return time in UTC millis to be rendered client-side into another time zone via the passed in Date object
    */
   public long getCreateTimestampUtcMillis()
   {
       return DateRanger.getUtcMillis(this.createTimestamp);
   }

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setCreateTimestamp(java.util.Date)
	 */
	public void setCreateTimestamp(Date createTimestamp)
	{
		this.createTimestamp = createTimestamp ;
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getCreateUser()
	 */
	public String getCreateUser()
	{
		return createUser ;
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setCreateUser(java.lang.String)
	 */
	public void setCreateUser(String createUser)
	{
		this.createUser = createUser ;
	}

    /**
 	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getOptionsMap()
     */
    public Map<String, String> getOptionsMap()
    {
        // The map is built only on the first call. A later setOptions does not rebuild it, so
        // options should be set before anything reads the map, including toString.
        if (optionsMap == null)
        {
            optionsMap = new HashMap<String,String>();
            String options = getOptions() ;
            if (options.contains("***")) {
                // Each pass drops the first three characters and then everything up to and
                // including the next ***. This removes a leading ***...*** block: "***note***a=1
                // b" becomes "a=1 b".
                while (options.contains("***")) {
                	options = options.substring(3);
                	int pos = options.indexOf("***");
                	options = options.substring(pos + 3);
                }
            }
            // Options are separated by single spaces. Consecutive spaces produce empty tokens, and
            // an empty options string yields one empty token. Each empty token is stored as an
            // empty key with an empty value.
            String[] optionsArray = options.split(" ") ;
            for (int i = 0; i < optionsArray.length; i++)
            {
                String opt = optionsArray[i];
	            if (opt.indexOf("=") >= 0)
	            {
		            // split drops trailing empty parts, so "x=" gives only a name and maps to "".
		            // For "a=b=c" only "b" is kept as the value.
		            String[] nameValue = opt.split("=") ;
		            optionsMap.put(nameValue[0], (nameValue.length > 1 ? nameValue[1] : ""));
	            }
	            else
	            {
		            // A bare flag such as "verbose" maps to itself, so getOption("verbose")
		            // returns "verbose". A null result from getOption means the name is absent.
		            optionsMap.put(opt, opt) ;
	            }
            }
        }
        return optionsMap ;
    }

    /**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getOption(String)
     */
    public String getOption(String optionName)
    {
        return getOptionsMap().get(optionName);
    }

    public String getBusinessUnitName()
    {
        return this.businessUnitName ;
    }

    public void setBusinessUnitName(String businessUnitName)
    {
        this.businessUnitName = businessUnitName ;
    }
    /**
    * @return the useSimulatedMEH
    */
   public boolean useSimulatedMEH()
   {
       return useSimulatedMEH ;
   }

   /**
    * @param value the useSimulatedMEH to set
    */
   public void setUseSimulatedMEH(boolean value)
   {
       this.useSimulatedMEH = value ;
   }
    /**
	 * @see java.lang.Object#toString()
	 */
	@Override
    public String toString()
	{
		StringBuffer sb = new StringBuffer("{");

		sb.append("id=").append(this.id).append(" ") ;
		sb.append("name=").append(this.name).append(" ") ;
		sb.append("status=").append(this.status).append(" ") ;
		sb.append("jobStartTime=").append(this.jobStartTime).append(" ") ;
		sb.append("jobEndTime=").append(this.jobEndTime).append(" ") ;
		sb.append("jobId=").append(this.jobId).append(" ") ;
		// options is printed from the field before getOptionsMap runs. On the first toString with
		// a null option string it therefore shows null, even though the map call then stores an
		// empty string in the field.
		sb.append("options=").append(this.options).append(" ") ;
		sb.append("optionsMap=").append(StringUtils.toString(this.getOptionsMap())).append(" ") ;
		sb.append("transactionCount=").append(this.transactionCount).append(" ") ;
		sb.append("transactionFiredCount=").append(this.transactionFiredCount).append(" ") ;
		sb.append("rangeStartDate=").append(this.rangeStartDate).append(" ") ;
		sb.append("rangeEndDate=").append(this.rangeEndDate).append(" ") ;
		sb.append("lockVersion=").append(this.lockVersion).append(" ") ;
		sb.append("createTimestamp=").append(this.createTimestamp).append(" ") ;
		sb.append("createUser=").append(this.createUser).append(" ") ;
		// businessUnitName, the simulated-MEH flag and transactionSource are not included in the
		// output.
		sb.append("businessUnitId=").append(this.getBusinessUnitId()).append(" ") ;
        sb.append("}") ;
		return sb.toString() ;
	}
}
