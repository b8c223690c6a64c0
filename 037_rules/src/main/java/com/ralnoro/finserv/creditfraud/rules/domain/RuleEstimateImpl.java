/*
 * Mutable estimate record that implements RuleEstimate with plain fields and a few derived values.
 * The options string feeds a lazily built name-to-value map, and getOption and getThreadCount read
 * from that map, so the map is built on first use and then stays cached. getDaysInRun turns the
 * two range dates into a whole-day count. The UTC-millis getters delegate to
 * DateRanger.getUtcMillis. toString also forces the options map to be built.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.rules.util.DateRanger;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Rule Estimator holds the estimate information for each rule. This is used by
 * the rule estimation feature.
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
    /**
     * Raw space-delimited options; getOptions turns a null value into "" the first time it is
     * read.
     */
    private String options;
    /**
     * Cache of the parsed options. getOptionsMap fills it once, and setOptions does not reset it,
     * so a later setOptions call is not reflected here.
     */
    private Map<String, String> optionsMap;
    private Date rangeStartDate;
    private Date rangeEndDate;
    /**
     * Not part of RuleEstimate; only this class exposes it.
     */
    private Short lockVersion;
    private Date createTimestamp;
    private String createUser;
    private Long businessUnitId;
    private String  businessUnitName;

    /**
     * 86,400,000 ms; the int product fits in an int before it is widened to long.
     */
    private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

    // <editor-fold desc="getters and setters">

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getJobEndTime()
     */
    public Date getJobEndTime() {
        return jobEndTime;
    }

    /**
     * 
     * {@inheritDoc}
     */
    public long getJobEndTimeUtcMillis() {
        return DateRanger.getUtcMillis(this.jobEndTime);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setJobEndTime(java.util.Date)
     */
    public void setJobEndTime(Date jobEndTime) {
        this.jobEndTime = jobEndTime;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getJobId()
     */
    public Integer getJobId() {
        return jobId;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setJobId(java.lang.Integer)
     */
    public void setJobId(Integer jobId) {
        this.jobId = jobId;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getJobStartTime()
     */
    public Date getJobStartTime() {
        return jobStartTime;
    }

    /**
     * 
     * {@inheritDoc}
     */
    public long getJobStartTimeUtcMillis() {
        return DateRanger.getUtcMillis(this.jobStartTime);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setJobStartTime(java.util.Date)
     */
    public void setJobStartTime(Date jobStartTime) {
        this.jobStartTime = jobStartTime;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getBusinessUnitId()
     */
    public Long getBusinessUnitId() {
        return businessUnitId;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setBusinessUnitId(java.lang.Long)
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

    /**
     * 
     * {@inheritDoc}
     */
    public long getRangeEndDateUtcMillis() {
        return DateRanger.getUtcMillis(this.rangeEndDate);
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

    /**
     * 
     * {@inheritDoc}
     */
    public long getRangeStartDateUtcMillis() {
        return DateRanger.getUtcMillis(this.rangeStartDate);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setRangeStartDate(java.util.Date)
     */
    public void setRangeStartDate(Date rangeStartDate) {
        this.rangeStartDate = rangeStartDate;
    }

    /**
     * 
     * {@inheritDoc}
     */
    public long getDaysInRun() {
        // Both range dates must be set, because Calendar.setTime dereferences the Date and a null
        // date throws NullPointerException.
        Calendar end = Calendar.getInstance();
        end.setTime(this.rangeEndDate);
        Calendar start = Calendar.getInstance();
        start.setTime(this.rangeStartDate);

        // Adds the default zone's offset at each instant, which turns both values into local
        // wall-clock millis, so a daylight-saving shift between the dates does not cost a day.
        // Example: local midnights 30 days apart across a +1h shift are 719 raw hours apart,
        // giving 29 days; after the offsets are added they are 720 hours apart, giving 30.
        long endL = end.getTimeInMillis() + end.getTimeZone().getOffset(end.getTimeInMillis());
        long startL = start.getTimeInMillis() + start.getTimeZone().getOffset(start.getTimeInMillis());

        // Integer division drops partial days, and if the end is before the start the result is
        // negative.
        long daysInRun = (endL - startL) / MILLISECS_PER_DAY;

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

    public Short getLockVersion() {
        return lockVersion;
    }

    public void setLockVersion(Short lockVersion) {
        this.lockVersion = lockVersion;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getOptions()
     */
    public String getOptions() {
        // Normalising null to "" keeps the split in getOptionsMap from failing, and it also stores
        // the "" in the field.
        if (options == null) {
            options = "";
        }
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getTransactionCount()
     */
    public Integer getTransactionCount() {
        return transactionCount;
    }

    public Integer getThreadCount() {
        Integer threadCount = 0;
        // Reads the "Sample" option, whose value is expected as two parts joined by a slash.
        // Example: options "Sample=10/4" give "10/4", which splits to ["10","4"] and returns 4.
        String sampleOptions = this.getOption("Sample");
        // When there is no Sample option or it is blank by StringUtil's test, the count is 0.
        if (StringUtil.isEmptyIgnoreSpace(sampleOptions)) {
            return 0;
        }
        // A value with no slash throws ArrayIndexOutOfBoundsException, and a non-numeric part
        // after the slash throws NumberFormatException.
        threadCount = new Integer(sampleOptions.split("/")[1]);
        return threadCount;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setTransactionCount(java.lang.Integer)
     */
    public void setTransactionCount(Integer transactionCount) {
        this.transactionCount = transactionCount;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getTransactionFiredCount()
     */
    public Integer getTransactionFiredCount() {
        return transactionFiredCount;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setTransactionFiredCount(java.lang.Integer)
     */
    public void setTransactionFiredCount(Integer transactionFiredCount) {
        this.transactionFiredCount = transactionFiredCount;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getCreateTimestamp()
     */
    public Date getCreateTimestamp() {
        return createTimestamp;
    }

    /**
     * 
     * {@inheritDoc}
     */
    public long getCreateTimestampUtcMillis() {
        return DateRanger.getUtcMillis(this.createTimestamp);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setCreateTimestamp(java.util.Date)
     */
    public void setCreateTimestamp(Date createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#getCreateUser()
     */
    public String getCreateUser() {
        return createUser;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate#setCreateUser(java.lang.String)
     */
    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    /**
     * Parses the space-delimited options string into a map. A token of the
     * form name=value maps name to value; any other token maps to itself.
     * 
     * @return map of the options, built once and cached
     */
    public Map<String, String> getOptionsMap() {
        // Built only once; the field is checked so that repeated getOption calls reuse the parsed
        // map.
        if (optionsMap == null) {
            this.optionsMap = new HashMap<String, String>();
            // Splits on single spaces, so "" or doubled spaces produce empty tokens, and each of
            // these ends up as the entry "" mapped to "".
            String[] optionsArray = getOptions().split(" ");
            for (int i = 0; i < optionsArray.length; i++) {
                String opt = optionsArray[i];
                if (opt.indexOf("=") >= 0) {
                    // Only the first two pieces are kept. Example: "a=b=c" maps a to "b". "x="
                    // splits to just ["x"] because trailing empty strings are dropped, so x maps
                    // to "". A later duplicate name overwrites an earlier one.
                    String[] nameValue = opt.split("=");
                    optionsMap.put(nameValue[0], (nameValue.length > 1) ? nameValue[1] : "");
                } else {
                    // A bare flag such as "verbose" maps to itself, so a caller can test its
                    // presence with getOption.
                    optionsMap.put(opt, opt);
                }
            }
        }
        return optionsMap;

    }
    /**
     * an accessor for a single entry of the options string.
     * @param optionName
     * @return the option value, or null if not present
     */
    public String getOption(String optionName) {
        // Returns null when the name is absent; the map is built on the first call.
        return getOptionsMap().get(optionName);
    }

    // </editor-fold>

    public String getBusinessUnitName() {
        return businessUnitName;
    }

    public void setBusinessUnitName(String businessUnitName) {
        this.businessUnitName = businessUnitName;
    }

    /**
     * Get toString
     * 
     * @return String containing fields in this Object
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("{");
        sb.append("id=").append(this.id).append(" ");
        sb.append("name=").append(this.name).append(" ");
        sb.append("status=").append(this.status).append(" ");
        sb.append("jobStartTime=").append(this.jobStartTime).append(" ");
        sb.append("jobEndTime=").append(this.jobEndTime).append(" ");
        sb.append("jobId=").append(this.jobId).append(" ");
        // Prints the field directly, so it shows null if getOptions has never run, even though the
        // next line then builds the map from "".
        sb.append("options=").append(this.options).append(" ");
        sb.append("optionsMap=").append(StringUtils.toString(this.getOptionsMap())).append(" ");
        sb.append("transactionCount=").append(this.transactionCount).append(" ");
        sb.append("transactionFiredCount=").append(this.transactionFiredCount).append(" ");
        sb.append("rangeStartDate=").append(this.rangeStartDate).append(" ");
        sb.append("rangeEndDate=").append(this.rangeEndDate).append(" ");
        sb.append("lockVersion=").append(this.lockVersion).append(" ");
        sb.append("createTimestamp=").append(this.createTimestamp).append(" ");
        sb.append("createUser=").append(this.createUser).append(" ");
        sb.append("businessUnitId=").append(this.getBusinessUnitId()).append(" ");
        sb.append("}");
        return sb.toString();
    }
}
