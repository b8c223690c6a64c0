/*
 * Holds the settings for one estimation run: the GMT date range of input data, a name, which rule
 * IDs to compute, user-variable priming, and a set of debugging and reporting options, each with a
 * default. Most setters return the same instance, so calls can be chained. The setters for thread
 * count, sample percent, parallelize key, priming, forced recalculation and version return nothing
 * and end a chain. Every setter stores its argument without range or null checks, so readers of
 * these values must handle out-of-range input. The rule-ID list is created on first read and
 * handed out by reference.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.creditfraud.rules.RulesConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class EstimationParameters {
	private static final long serialVersionUID = 1L;

	// version of this object's content
	private Integer version = RulesConstants.ESTIMATION_CONTENT_VERSION;

    // date range of input data
    private Date startGmtDate = null;
    /**
     * Both dates start null, meaning no range has been given; nothing here checks that the start
     * comes before the end.
     */
    private Date endGmtDate = null;

    /**
     * Starts as an empty string rather than null, so getName on an unnamed instance returns "".
     */
    private String name = "";

    private boolean isDebug = false;
    private int firedTransactionsLimit = 1000; // limit on the fired transaction results
    /**
     * Stays null until setRuleIds or getRuleIds runs; the getter turns a null list into an empty
     * one.
     */
    private Collection<Integer> ruleIds = null; // list of rules IDs to compute
    // the estimate.
    private boolean excludeTestingRules = false; // excludes testing rules from
    // the estimate.
    
    // user variable priming
    private int userVariablePrimingValue = 0;
    /**
     * Together with the value above, a default of 0 days; setUserVariablePrimingValue is the only
     * way to change either.
     */
    private PrimingUnits userVariablePrimingUnits = PrimingUnits.DAYS;
    /**
     * A Boolean rather than a boolean, so null is a third state meaning no choice was made;
     * unboxing the getter's null result in a condition throws NullPointerException.
     */
    private Boolean forceUserVariableRecalculation = null;

    //
    // estimation debugging parameters
    //
    private int noRecontactDays = 0;
    /**
     * Defaults to -1 where the other counts here default to 0; the setter accepts any int,
     * negative or not.
     */
    private int pastDayCount = -1;
    /**
     * A single string, not a collection; null by default.
     */
    private String requestedAlertTypes = null;
    /**
     * One thread and an empty parallelize key by default.
     */
    private int threadCount = 1;
    private String parallelizeBy = "";
    /**
     * Stored as given; nothing limits it to 0 through 100.
     */
    private int samplePercent = 0;

    private boolean cacheUserVars = true;
    private boolean dampenFirings = false;
    private boolean reportPerFraudType = true;
    private boolean reportPerRule = true;
    private boolean reportRedistributableAlerts = false;
    private boolean reportTotalCounts = true;
    private boolean sortInSas = false;
    private boolean generatedCodeOnly = false;

    /**
     * A limit of 0, an empty where clause and a null account filter are the defaults.
     */
    private int transactionLimit = 0;
    private String whereClause = "";
    private String filterAccount = null;
    
    /**
     * Unit in which the priming value is counted; for example, a value of 12 means twelve hours
     * with HOURS and twelve days with DAYS.
     */
    public enum PrimingUnits {
    	DAYS,
    	HOURS
    }

    public String getParallelizeBy() {
        return parallelizeBy;
    }

    /**
     * The argument is stored as parallelizeBy despite its parameter name; returns void, so it
     * cannot be chained.
     */
    public void setParallelizeBy(String sampleKey) {
        this.parallelizeBy = sampleKey;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public int getSamplePercent() {
        return samplePercent;
    }

    public void setSamplePercent(int samplePercent) {
        this.samplePercent = samplePercent;
    }

    public Date getEndGmtDate() {
        return endGmtDate;
    }

    public String getName() {
        return name;
    }

    public int getNoRecontactDays() {
        return noRecontactDays;
    }

    public int getPastDayCount() {
        return pastDayCount;
    }

    public String getRequestedAlertTypes() {
        return requestedAlertTypes;
    }

    /**
     * Never returns null: a null list is replaced by a new empty ArrayList and kept. The caller
     * gets the live collection, so adding to it changes these parameters. A collection passed to
     * setRuleIds comes back as the same object, with whatever mutability it had.
     */
    public Collection<Integer> getRuleIds() {
        if (ruleIds == null) {
            ruleIds = new ArrayList<Integer>();
        }
        return ruleIds;
    }

    public Date getStartGmtDate() {
        return startGmtDate;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public boolean isCacheUserVars() {
        return cacheUserVars;
    }

    public boolean isDampenFirings() {
        return dampenFirings;
    }

    public boolean isExcludeTestingRules() {
        return excludeTestingRules;
    }

    public boolean isReportPerFraudType() {
        return reportPerFraudType;
    }

    public boolean isReportPerRule() {
        return reportPerRule;
    }

    public boolean isReportRedistributableAlerts() {
        return reportRedistributableAlerts;
    }

    public boolean isReportTotalCounts() {
        return reportTotalCounts;
    }

    public boolean isSortInSas() {
        return sortInSas;
    }

    public EstimationParameters setEndGmtDate(Date endGMTDate) {
        this.endGmtDate = endGMTDate;
        return this;
    }

    public EstimationParameters setName(String name) {
        this.name = name;
        return this;
    }

    public String getFilterAccount() {
        return filterAccount;
    }

    public EstimationParameters setFilterAccount(String filterAccount) {
        this.filterAccount = filterAccount;
        return this;
    }

    public EstimationParameters setDebug(boolean isDebug) {
        this.isDebug = isDebug;
        return this;
    }

    public EstimationParameters setNoRecontactDays(int noRecontactDays) {
        this.noRecontactDays = noRecontactDays;
        return this;
    }

    public EstimationParameters setPastDayCount(int pastDayCount) {
        this.pastDayCount = pastDayCount;
        return this;
    }

    public EstimationParameters setRequestedAlertTypes(String requestedAlertTypes) {
        this.requestedAlertTypes = requestedAlertTypes;
        return this;
    }

    /**
     * Stores the reference, not a copy; null is allowed and becomes an empty list on the next
     * getRuleIds.
     */
    public EstimationParameters setRuleIds(Collection<Integer> ruleIds) {
        this.ruleIds = ruleIds;
        return this;
    }

    /**
     * Replaces any earlier list rather than adding to it: setRuleIds([1, 2]) then setRuleId(7)
     * leaves [7]. A null argument gives a one-element list holding null.
     */
    public EstimationParameters setRuleId(Integer ruleId) {
        Collection<Integer> ruleIds = new ArrayList<Integer>();
        ruleIds.add(ruleId);
        setRuleIds(ruleIds);
        return this;
    }


    public EstimationParameters setStartGmtDate(Date startGMTDate) {
        this.startGmtDate = startGMTDate;
        return this;
    }

    public EstimationParameters setCacheUserVars(boolean cacheUserVars) {
        this.cacheUserVars = cacheUserVars;
        return this;
    }

    public EstimationParameters setDampenFirings(boolean dampenFirings) {
        this.dampenFirings = dampenFirings;
        return this;
    }

    public EstimationParameters setExcludeTestingRules(boolean excludeTestingRules) {
        this.excludeTestingRules = excludeTestingRules;
        return this;
    }

    public EstimationParameters setReportPerFraudType(boolean reportPerFraudType) {
        this.reportPerFraudType = reportPerFraudType;
        return this;
    }

    public EstimationParameters setReportPerRule(boolean reportPerRule) {
        this.reportPerRule = reportPerRule;
        return this;
    }

    public EstimationParameters setReportRedistributableAlerts(boolean reportRedistributableAlerts) {
        this.reportRedistributableAlerts = reportRedistributableAlerts;
        return this;
    }

    public EstimationParameters setReportTotalCounts(boolean reportTotalCounts) {
        this.reportTotalCounts = reportTotalCounts;
        return this;
    }

    public EstimationParameters setSortInSas(boolean sortInSas) {
        this.sortInSas = sortInSas;
        return this;
    }

    public boolean isGeneratedCodeOnly() {
        return generatedCodeOnly;
    }

    public EstimationParameters setGeneratedCodeOnly(boolean generatedCodeOnly) {
        this.generatedCodeOnly = generatedCodeOnly;
        return this;
    }

    /**
     * Defaults to 1000 fired transactions.
     */
    public int getFiredTransactionsLimit() { return firedTransactionsLimit; }

    public EstimationParameters setFiredTransactionsLimit(int firedTransactionsLimit) {
        this.firedTransactionsLimit = firedTransactionsLimit;
        return this;
    }

    public int getTransactionLimit() {
        return transactionLimit;
    }

    public EstimationParameters setTransactionLimit(int transactionLimit) {
        this.transactionLimit = transactionLimit;
        return this;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public EstimationParameters setWhereClause(String whereClause) {
        this.whereClause = whereClause;
        return this;
    }

	public int getUserVariablePrimingValue() {
		return userVariablePrimingValue;
	}

	public PrimingUnits getUserVariablePrimingUnits() {
		return userVariablePrimingUnits;
	}

	/**
	 * Sets value and unit together so they cannot disagree; a null unit replaces the DAYS default
	 * with null.
	 */
	public void setUserVariablePrimingValue(int value, PrimingUnits units) {
		this.userVariablePrimingValue = value;
		userVariablePrimingUnits = units;
	}

	/**
	 * Returns the raw Boolean, which may be null.
	 */
	public Boolean isForceUserVariableRecalculation() {
		return forceUserVariableRecalculation;
	}

	public void setForceUserVariableRecalculation(Boolean forceUserVariableRecalculation) {
		this.forceUserVariableRecalculation = forceUserVariableRecalculation;
	}

	public Integer getVersion() {
		return version;
	}

	/**
	 * Overrides the content-version constant that every new instance starts with.
	 */
	public void setVersion(Integer version) {
		this.version = version;
	}
}
