package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Collects Estimator metrics read from a data map and produces metric names and metric values.<br>
 * <br>
 * Each metric is listed in METRIC_ATTRIBUTES with a four-character string that decides whether the
 * metric is reported for a given fire type, dampening setting, alert type and option set. Calculated
 * metrics are read through the matching getter of this class.
 */
public class EstimationMetrics {
    public static final String ESTIMATION_NO_RECONTACT_DAYS_OPTION = "NoRecon";

    public static final String ESTIMATION_REPORT_PER_KEY_TYPES_OPTION = "KeyTypes";

    public static final String ESTIMATION_DAMPEN_FIRINGS_OPTION = "Dampen";

    public static final String ESTIMATION_REPORT_PER_RULE_OPTION = "PerRule";

    public static final String ESTIMATION_REPORT_PER_FRAUD_TYPE_OPTION = "PerFraud";

    public static final String ESTIMATION_REPORT_TOTAL_COUNTS_OPTION = "TotalCounts";

    public static final String ESTIMATION_PIPE_RESULTS_TO_SUMMARY_OPTION = "PipeSum";

    public static final String ESTIMATION_CACHE_USER_VARIABLES_OPTION = "CacheVars";

    public static final String ESTIMATION_SORT_IN_SAS_OPTION = "SASSort";

    public static final String ESTIMATION_SAMPLE_OPTION = "Sample";

    public static final String ESTIMATION_REPORT_REDISTRIBUTABLE_ALERTS_OPTION = "Redist";

    public static final String ESTIMATION_EXCLUDE_TESTING_RULES_OPTION = "ExcTest";

    public static final String ESTIMATION_ACCOUNT_PREFIX_FILTER_OPTION = "Acct=";

    private String fireTypeChar;

    private Map<String, String> options;

    private boolean transactionInd;

    private Long daysInRun;

    private Long processedCount;

    private Long fraudCount;

    private Long firedFraudCount;

    private Long rawFiredCount;

    private Long damFiredCount;

    private Long rawReferCount;

    private Long damReferCount;

    public static final String FIRE_TYPE_ARD = "ARD";

    public static final String FIRE_TYPE_QUE = "QUE";

    private static Log log = LogFactory.getLog("EstimatorMetrics");

    /**
     * Read once at class load, so later changes to the logger level do not turn this output on or
     * off. The messages it guards are written at info level.
     */
    private static boolean _isDebug = log.isDebugEnabled();

    private static final String PROCESSED_COUNT = "PROCESSED_COUNT";

    private static final String FRAUD_COUNT = "FRAUD_COUNT";

    private static final String FIRED_FRAUD_COUNT = "FIRED_FRAUD_COUNT";

    private static final String RAW_FIRED_COUNT = "RAW_FIRED_COUNT";

    private static final String DAM_FIRED_COUNT = "DAM_FIRED_COUNT";

    private static final String RAW_REFER_COUNT = "RAW_REFER_COUNT";

    private static final String DAM_REFER_COUNT = "DAM_REFER_COUNT";

    // Synthetic metrics
    private static final String E_DETECTION_RATE = "E_DETECTION_RATE";

    private static final String RAW_FIRED_VOLUME_BASIS_POINTS = "RAW_FIRED_VOLUME_BASIS_POINTS";

    private static final String DAM_FIRED_VOLUME_BASIS_POINTS = "DAM_FIRED_VOLUME_BASIS_POINTS";

    private static final String RAW_FIRED_DAILY_VOLUME = "RAW_FIRED_DAILY_VOLUME";

    private static final String DAM_FIRED_DAILY_VOLUME = "DAM_FIRED_DAILY_VOLUME";

    private static final String RAW_REFER_VOLUME_BASIS_POINTS = "RAW_REFER_VOLUME_BASIS_POINTS";

    private static final String DAM_REFER_VOLUME_BASIS_POINTS = "DAM_REFER_VOLUME_BASIS_POINTS";

    private static final String RAW_REFER_DAILY_VOLUME = "RAW_REFER_DAILY_VOLUME";

    private static final String DAM_REFER_DAILY_VOLUME = "DAM_REFER_DAILY_VOLUME";

    private static final String RAW_E_FALSE_POSITIVE_RATIO = "RAW_E_FALSE_POSITIVE_RATIO";

    private static final String DAM_E_FALSE_POSITIVE_RATIO = "DAM_E_FALSE_POSITIVE_RATIO";

    /*
     * 1st char: fire type (Q = Queue, A = Real Time, . = any) 2nd char: dampening (N = No Dampening, D =
     * Dampening, . = any) 3rd char: report by (A = Per key type, T = Total, . = any) 4th char: anything
     * other than "." is only reported when the TotalCounts option is set
     */
    private static final Map<String, String> METRIC_ATTRIBUTES = new LinkedHashMap<String, String>() {
        private static final long serialVersionUID = 1845844504070386298L;

        {
            put(PROCESSED_COUNT, "...A");
            put(RAW_FIRED_COUNT, "....");
            put(DAM_FIRED_COUNT, ".DT.");
            put(FRAUD_COUNT, "....");
            put(FIRED_FRAUD_COUNT, "....");
            put(RAW_E_FALSE_POSITIVE_RATIO, "..T.");
            put(DAM_E_FALSE_POSITIVE_RATIO, ".DT.");
            put(RAW_FIRED_VOLUME_BASIS_POINTS, "A.TA");
            put(DAM_FIRED_VOLUME_BASIS_POINTS, "ADTA");
            put(RAW_FIRED_DAILY_VOLUME, "A.T.");
            put(DAM_FIRED_DAILY_VOLUME, "ADT.");
            put(RAW_REFER_COUNT, "A.T.");
            put(DAM_REFER_COUNT, "ADT.");
            put(RAW_REFER_VOLUME_BASIS_POINTS, "A.TA");
            put(DAM_REFER_VOLUME_BASIS_POINTS, "ADTA");
            put(RAW_REFER_DAILY_VOLUME, "A.T.");
            put(DAM_REFER_DAILY_VOLUME, "ADT.");
            put(E_DETECTION_RATE, "....");
        }
    };

    /**
     * Create a new EstimationMetrics
     *
     * @param fireTypeChar
     *        Fire type character (e.g., Q, ARD, ...)
     * @param options
     *        Estimation options. See various ESTIMATION_XXX public static final Strings in this class.
     * @param columnPrefix
     *        data property name prefix or "" for no prefix
     * @param daysInRun
     *        number of days covered by the run
     * @param data
     *        The data containing metric values that this EstimationMetrics collects
     */
    public EstimationMetrics(
        String fireTypeChar,
        Map<String, String> options,
        String columnPrefix,
        long daysInRun,
        Map<String, Object> data) {
        if (_isDebug)
            log.info("New EstimationMetrics: fireType=" + fireTypeChar + " options=" + options + " columnPrefix=" + columnPrefix + " daysInRun=" +
                daysInRun + " data=" + StringUtils.toString(data));
        // Only the first character is kept, upper-cased: "ARD" becomes "A", "QUE" becomes "Q", and
        // a blank value becomes null. A null fire type disables the fire type check in isOkMetric.
        this.fireTypeChar = StringUtil.isEmptyIgnoreSpace(fireTypeChar) ? null : fireTypeChar.substring(0, 1).toUpperCase();
        this.options = options;
        this.daysInRun = daysInRun;
        // An empty prefix marks transaction counts
        if (columnPrefix.equals("")) transactionInd = true;
        else transactionInd = false;
        // getLongValue returns 0 for a missing key, so these fields are never null after
        // construction. The null checks in the calculations matter only after a setter stores
        // null.
        processedCount = getLongValue(columnPrefix, PROCESSED_COUNT, data);
        fraudCount = getLongValue(columnPrefix, FRAUD_COUNT, data);
        firedFraudCount = getLongValue(columnPrefix, FIRED_FRAUD_COUNT, data);
        rawFiredCount = getLongValue(columnPrefix, RAW_FIRED_COUNT, data);
        damFiredCount = getLongValue(columnPrefix, DAM_FIRED_COUNT, data);
        rawReferCount = getLongValue(columnPrefix, RAW_REFER_COUNT, data);
        damReferCount = getLongValue(columnPrefix, DAM_REFER_COUNT, data);
    }

    /**
     * Get the fire type character (Q or A)
     *
     * @return The fire type character (Q or A)
     */
    public String getFireTypeChar() {
        return fireTypeChar;
    }

    /**
     * Set the fire type character
     *
     * @param fireTypeChar
     *        New fire type character (q or Q or a or A)
     */
    public void setFireTypeChar(String fireTypeChar) {
        this.fireTypeChar = StringUtil.isEmptyIgnoreSpace(fireTypeChar) ? null : fireTypeChar.substring(0, 1).toUpperCase();
    }

    /**
     * Get the estimation options
     *
     * @return The estimation options
     */
    public Map<String, String> getOptions() {
        return options;
    }

    /**
     * Set the estimation options. See various ESTIMATION_XXX public static final Strings.
     *
     * @param options
     *        New options map
     */
    public void setOptions(Map<String, String> options) {
        this.options = options;
    }

    /**
     * Get the transaction indicator
     *
     * @return True if these statistics are transaction-based, false if account-based
     */
    public boolean isTransactionInd() {
        return transactionInd;
    }

    /**
     * Set the transaction indicator.
     *
     * @param transactionInd
     *        True if these statistics are transactions-based, false if account-based
     */
    public void setTransactionInd(boolean transactionInd) {
        this.transactionInd = transactionInd;
    }

    // --- Getters and Setters
    private Long noNull(Long num) {
        // Makes every count getter return 0 instead of null.
        if (num == null) return (long) 0;
        return num;
    }

    // ------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------------
    // / Metric data values
    // ------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------------

    public Long getProcessedCount() {
        return noNull(processedCount);
    }

    public void setProcessedCount(Long processedCount) {
        this.processedCount = processedCount;
    }

    public Long getFraudCount() {
        return noNull(fraudCount);
    }

    public void setFraudCount(Long fraudCount) {
        this.fraudCount = fraudCount;
    }

    public Long getFiredFraudCount() {
        return noNull(firedFraudCount);
    }

    public void setFiredFraudCount(Long firedFraudCount) {
        this.firedFraudCount = firedFraudCount;
    }

    public Long getRawFiredCount() {
        return noNull(rawFiredCount);
    }

    public void setRawFiredCount(Long rawFiredCount) {
        this.rawFiredCount = rawFiredCount;
    }

    public Long getDamFiredCount() {
        return noNull(damFiredCount);
    }

    public void setDamFiredCount(Long damFiredCount) {
        this.damFiredCount = damFiredCount;
    }

    public Long getRawReferCount() {
        return noNull(rawReferCount);
    }

    public void setRawReferCount(Long rawReferCount) {
        this.rawReferCount = rawReferCount;
    }

    public Long getDamReferCount() {
        return noNull(damReferCount);
    }

    public void setDamReferCount(Long damReferCount) {
        this.damReferCount = damReferCount;
    }

    // ------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------------
    // / Metric calculations
    // ------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------------

    public Long getDaysInRun() {
        return noNull(daysInRun);
    }

    public void setDaysInRun(Long daysInRun) {
        this.daysInRun = daysInRun;
    }

    public Long getEDetectionRate() {
        if (fraudCount == null || fraudCount == 0 || firedFraudCount == null) return (long) 0;
        // Integer division truncates the percentage: 45 fired frauds out of 60 frauds gives 75,
        // and 2 out of 3 gives 66.
        return (firedFraudCount * 100 / fraudCount);
    }

    public Long getRawFiredVolumeBasisPoints() {
        if (processedCount == null || processedCount == 0 || rawFiredCount == null) return (long) 0;
        // The result is in basis points, truncated: 37 fired out of 12000 processed gives 370000 /
        // 12000 = 30 rather than 30.83.
        return (rawFiredCount * 10000 / processedCount);
    }

    public Long getDamFiredVolumeBasisPoints() {
        if (processedCount == null || processedCount == 0 || damFiredCount == null) return (long) 0;
        return (damFiredCount * 10000 / processedCount);
    }

    public Double getRawFiredDailyVolume() {
        if (daysInRun == null || rawFiredCount == null || daysInRun == 0 || rawFiredCount == 0) return 0.0;
        // Floating point division, so 150 firings over 7 days gives about 21.43.
        return ((double) rawFiredCount) / ((double) daysInRun);
    }

    public Double getDamFiredDailyVolume() {
        if (daysInRun == null || damFiredCount == null || daysInRun == 0 || rawFiredCount == 0) return 0.0;
        return ((double) damFiredCount) / ((double) daysInRun);
    }

    public Long getRawReferVolumeBasisPoints() {
        if (processedCount == null || processedCount == 0 || rawReferCount == null) return (long) 0;
        return (rawReferCount * 10000 / processedCount);
    }

    public Long getDamReferVolumeBasisPoints() {
        if (processedCount == null || processedCount == 0 || damReferCount == null) return (long) 0;
        return (damReferCount * 10000 / processedCount);
    }

    public Double getRawReferDailyVolume() {
        if (daysInRun == null || rawReferCount == null || daysInRun == 0 || rawReferCount == 0) return 0.0;
        return ((double) rawReferCount) / ((double) daysInRun);
    }

    public Double getDamReferDailyVolume() {
        if (daysInRun == null || damReferCount == null || daysInRun == 0 || damReferCount == 0) return 0.0;
        return ((double) damReferCount) / ((double) daysInRun);
    }

    /**
     * Creates the ratio of false positives to the number of frauds detected
     *
     * @return String format of false positives to number of confirmed frauds
     */
    public String getRawEFalsePositiveRatio() {
        Long[] ratio = new Long[2];
        if (rawFiredCount == null || firedFraudCount == null) {
            ratio[0] = (long) 0;
        } else {
            // If firedFraudCount exceeds rawFiredCount this goes negative. getReducedRatio then
            // leaves the pair unreduced because the first element is not above 1.
            ratio[0] = (rawFiredCount - firedFraudCount);
        }
        // A null firedFraudCount reaches getReducedRatio and becomes 0, giving a result such as
        // "12:0".
        ratio[1] = firedFraudCount;
        return StringUtils.join(getReducedRatio(ratio), ":");
    }

    public String getDamEFalsePositiveRatio() {
        Long[] ratio = new Long[2];
        if (damFiredCount == null || firedFraudCount == null) {
            ratio[0] = (long) 0;
        } else {
            // Same rule as the raw ratio, using the damped fired count.
            ratio[0] = (damFiredCount - firedFraudCount);
        }
        ratio[1] = firedFraudCount;
        return StringUtils.join(getReducedRatio(ratio), ":");
    }

    /**
     * Get the value of a long property by reading a double value from the data.
     *
     * @param columnPrefix
     *        prefix of column name, used to construct property name
     * @param name
     *        column name, used to construct property name
     * @param data
     *        to get the value from
     * @return the value, or 0 if it is missing
     */
    private Long getLongValue(String columnPrefix, String name, Map<String, Object> data) {
        // Just in case it is not uppercase
        Double dbl = (Double) data.get((columnPrefix + name).toUpperCase());
        if (dbl == null) return 0L;
        else return dbl.longValue();
    }

    // ----------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------
    // Lists of statistics
    // ----------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------

    /**
     * Gets a list of the metric names (with the alert type name prepended in front of each name) for
     * the fire type, alert type code, and alert type name
     *
     * @param fireTypeName
     *        for which to return metric names
     * @param options
     *        are the estimator options
     * @param alertTypeCode
     *        for which to return metric names
     * @param alertTypeLongName
     *        is the name of the alert type (transaction, person, etc)
     * @return list of metric names that can be used for a file or table header
     */
    public static List<String> getMetricNames(String fireTypeName, Map<String, String> options, String alertTypeCode, String alertTypeLongName) {
        String fireTypeChar = StringUtil.isEmptyIgnoreSpace(fireTypeName) ? null : fireTypeName.substring(0, 1).toUpperCase();
        List<String> metricNames = new ArrayList<String>();
        for (Iterator<String> it = METRIC_ATTRIBUTES.keySet().iterator(); it.hasNext();) {
            String name = it.next();
            // Skip damped metrics other than the damped counts
            if (isOkMetric(name, fireTypeChar, options, alertTypeCode) &&
                ((name.equals(DAM_FIRED_COUNT) || name.equals(DAM_REFER_COUNT) || !name.startsWith("DAM_")))) {
                // A non-empty alert type name is joined with "_", so "X" and RAW_FIRED_COUNT give
                // "X_RAW_FIRED_COUNT". alertTypeLongName must be non-null.
                metricNames.add(alertTypeLongName + (alertTypeLongName.equals("") ? "" : "_") + name);
            }
        }
        if (_isDebug)
            log.info("MetricNames for fireTypeChar=" + fireTypeChar + ", alertTypeCode=" + alertTypeCode + ", alertTypeLongName=" + alertTypeLongName +
                ", options" + options + ": " + metricNames);
        return metricNames;
    }

    /**
     * Returns a map of metric name and value pairs, in the order of METRIC_ATTRIBUTES.
     *
     * @param alertTypeCode
     *        for which to return metrics
     * @param alertTypeLongName
     *        is the name of the alert type (transaction, person, etc)
     * @return map of metric names and their values
     */
    public Map<String, Object> getMetricsMap(String alertTypeCode, String alertTypeLongName) throws ServiceException {
        Map<String, Object> metricsMap = new LinkedHashMap<String, Object>();
        for (Iterator<String> it = METRIC_ATTRIBUTES.keySet().iterator(); it.hasNext();) {
            String name = it.next();
            if (isOkMetric(name, fireTypeChar, options, alertTypeCode)) {
                metricsMap.put(alertTypeLongName + (alertTypeLongName.equals("") ? "" : "_") + name, getMetricValueFromName(name));
            }
        }
        if (_isDebug)
            log.info("Metrics for fireTypeChar=" + fireTypeChar + ", alertTypeCode=" + alertTypeCode + ", alertTypeLongName=" + alertTypeLongName +
                ", options" + options + ": " + metricsMap.keySet());
        return metricsMap;
    }

    /**
     * Use reflection to call the get___ method for the indicated metric.
     *
     * @param name
     *        is the name of the metric whose method will be called
     * @return metric value
     *
     * @throws ServiceException
     *         if an exception occurs that cannot be handled gracefully
     */
    private Object getMetricValueFromName(String name) throws ServiceException {
        Object value;
        try {
            // Class.getMethod finds only public methods, so a non-public or misnamed getter fails
            // here. Any failure, including an exception thrown inside the getter, is rethrown as a
            // ServiceException naming the metric.
            Method meth = getClass().getMethod(StringUtils.camelize("GET_" + name));
            value = meth.invoke(this);
        } catch (Throwable e) {
            log.error("Exception accessing metric " + name + " " + this);
            e.printStackTrace();
            throw new ServiceException("Exception accessing metric " + name + " " + this);
        }
        return value;
    }

    /**
     * True if the indicated metricName is okay according to the arguments, false if there is some rule
     * dissatisfied.
     *
     * @param name
     *        is the metric name
     * @param fireTypeChar
     *        is the fire type
     * @param options
     *        are the estimator options
     * @param alertTypeCode
     *        is the alert type code
     * @return true if metricName is okay, false if not
     */
    private static boolean isOkMetric(String name, String fireTypeChar, Map<String, String> options, String alertTypeCode) {
        // The name must be a key of METRIC_ATTRIBUTES and options must be non-null, or this throws
        // a NullPointerException. Every attribute string must be exactly four characters long.
        String attrs = METRIC_ATTRIBUTES.get(name);
        String fireTypeAttribute = attrs.substring(0, 1);
        String damAttribute = attrs.substring(1, 2);
        String tranAttribute = attrs.substring(2, 3);
        String totalsAttribute = attrs.substring(3, 4);
        String keyTypes = options.get(ESTIMATION_REPORT_PER_KEY_TYPES_OPTION);
        if (_isDebug) log.info(name + " " + fireTypeChar + " " + options + " " + alertTypeCode + " " + keyTypes);
        // A "." in any attribute position matches anything. Otherwise the metric is dropped when a
        // fire type is given and differs from the first character, or the dampening code differs
        // from the second, or the transaction code differs from the third, or a non-"." fourth
        // character is present without the TotalCounts option. A non-blank alert type code also
        // needs the KeyTypes option to contain that code. Containment is a substring match, so
        // code "A" is accepted by a KeyTypes value of "AB".
        if ((!".".equals(fireTypeAttribute) && !StringUtil.isEmptyIgnoreSpace(fireTypeChar) && !fireTypeChar.equals(fireTypeAttribute)) ||
            (!".".equals(damAttribute) && !getDampenCode(fireTypeChar, options).equals(damAttribute)) ||
            (!".".equals(tranAttribute) && !getTransactionCode(alertTypeCode).equals(tranAttribute)) ||
            (!".".equals(totalsAttribute) && !options.containsKey(ESTIMATION_REPORT_TOTAL_COUNTS_OPTION)) ||
            (!StringUtil.isEmptyIgnoreSpace(alertTypeCode) && (keyTypes == null || !keyTypes.contains(alertTypeCode)))) {
            if (_isDebug)
                log.info("NOK metric: name=" + name + " fireTypeChar=" + fireTypeChar + " options=" + options + " alertTypeCode=" + alertTypeCode);
            return false;
        }
        if (_isDebug)
            log.info("OK  metric: name=" + name + " fireTypeChar=" + fireTypeChar + " options=" + options + " alertTypeCode=" + alertTypeCode);
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------------
    // Utilities
    // ------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------------

    private final static DecimalFormat NUM = new DecimalFormat("0.00%");

    // Candidate denominators for the reduced ratio
    private final static int[] SMALLISH_NUMBERS = new int[] { 1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 23, 29 };

    /**
     * Approximates the ratio ratio[0] : ratio[1] with a small denominator. The original ratio is kept when
     * either element is not greater than 1 or no candidate comes within 10%. Null elements are set to 0.
     *
     * @param ratio
     *        array whose elements are the numerator and denominator
     * @return the same array holding the reduced numerator and denominator
     */
    public static Long[] getReducedRatio(Long[] ratio) {
        // The array is changed in place and returned, so callers see the reduced values in the
        // array they passed. Each element ends up non-null, and a 0 or 1 in either slot leaves
        // both values as they are.
        if (ratio[0] == null) ratio[0] = (long) 0; // Synthetically assume this is zero
        if (ratio[1] == null) ratio[1] = (long) 0; // Synthetically assume this is zero
        // Only reduce when both elements exceed 1
        if (ratio[0] > 1 && ratio[1] > 1) {
            double origNumer = ratio[0].doubleValue();
            double origDenom = ratio[1].doubleValue();
            double origRatio = origNumer / origDenom;
            double bestDenom = origDenom;
            double bestNumer = origNumer;
            // Assign to large value
            double bestError = 999999999.0;
            // Candidates are tried in array order, and the first one within 1% ends the search.
            // Otherwise the candidate with the smallest relative error is kept. For 53:20 (2.65),
            // denominator 1 gives 3 (13.2% off), 2 gives 5:2 (5.7% off) and 3 gives 8:3 (0.63%
            // off), so the result is 8:3.
            for (int i = 0; i < SMALLISH_NUMBERS.length; ++i) {
                double newDenom = SMALLISH_NUMBERS[i];
                double newNumer = Math.round(origNumer * newDenom / origDenom);
                double newRatio = newNumer / newDenom;
                double newError = Math.abs(newRatio - origRatio) / origRatio;
                if (_isDebug) log.info(newNumer + "/" + newDenom + " error=" + NUM.format(newError));
                // If we match to within 1%
                if (newError < 0.01) {
                    bestDenom = newDenom;
                    bestNumer = newNumer;
                    bestError = newError;
                    break;
                } else if (newError < bestError) {
                    bestDenom = newDenom;
                    bestNumer = newNumer;
                    bestError = newError;
                }
            }
            // Worst case could be that we end up with 1/1 with a huge error
            // In that case revert to original ratio
            if (bestError > 0.10) {
                // For 2:100 (0.02), every candidate rounds to 0 or 1 over a denominator, which is
                // 72% off at best. The error is above 10%, so 2:100 is returned unchanged.
                bestError = 0.0;
                bestDenom = origDenom;
                bestNumer = origNumer;
            }
            if (_isDebug)
                log.info("Best=" + Math.round(bestNumer) + ":" + Math.round(bestDenom) + " Orig=" + ratio[0] + ":" + ratio[1] + " Error=" +
                    NUM.format(bestError));

            // Math.round on a double gives a long, which is boxed back into the Long slots.
            ratio[0] = Math.round(bestNumer);
            ratio[1] = Math.round(bestDenom);
            return ratio;
        }
        return ratio;
    }

    /**
     * Get the dampen code given the fire type and the estimation options.
     *
     * @param fireTypeChar
     *        is the fire type
     * @param options
     *        Estimation options. See various ESTIMATION_XXX public static final Strings
     * @return One-character code, which denotes N=No, D=Yes
     */
    private static String getDampenCode(String fireTypeChar, Map<String, String> options) {
        String dampenCode;
        // Dampening is on when the Dampen option is present. It is also on for fire type Q or a
        // blank fire type, unless NoRecon is exactly "0". A missing NoRecon entry counts as not
        // "0", so Q with no NoRecon gives "D". Fire type A without Dampen gives "N".
        if (options.containsKey(ESTIMATION_DAMPEN_FIRINGS_OPTION) ||
            (("Q".equals(fireTypeChar) || StringUtil.isEmptyIgnoreSpace(fireTypeChar)) &&
                !"0".equals(options.get(ESTIMATION_NO_RECONTACT_DAYS_OPTION)))) {
            dampenCode = "D";
        } else {
            dampenCode = "N";
        }
        return dampenCode;
    }

    /**
     * Get the transaction code given the alert type code
     *
     * @param alertTypeCode
     *        alert type code
     * @return single character that denotes the alert type
     */
    private static String getTransactionCode(String alertTypeCode) {
        // A blank alert type code means totals ("T"); any other code means per key type ("A").
        return StringUtil.isEmptyIgnoreSpace(alertTypeCode) ? "T" : "A";
    }

    @Override
    public String toString() {
        // Calls the calculating getters, so the text holds derived values as well as the raw
        // fields. Each metric is followed by its attribute string.
        List<String> fields = new ArrayList<String>();
        fields.add("fireTypeChar=" + fireTypeChar);
        fields.add("options=" + options);
        fields.add("transactionInd=" + transactionInd);
        fields.add("daysInRun=" + daysInRun);
        // Data metrics
        fields.add(PROCESSED_COUNT + "=" + processedCount + ":" + METRIC_ATTRIBUTES.get(PROCESSED_COUNT));
        fields.add(FRAUD_COUNT + "=" + fraudCount + ":" + METRIC_ATTRIBUTES.get(FRAUD_COUNT));
        fields.add(FIRED_FRAUD_COUNT + "=" + firedFraudCount + ":" + METRIC_ATTRIBUTES.get(FIRED_FRAUD_COUNT));
        fields.add(RAW_FIRED_COUNT + "=" + rawFiredCount + ":" + METRIC_ATTRIBUTES.get(RAW_FIRED_COUNT));
        fields.add(DAM_FIRED_COUNT + "=" + damFiredCount + ":" + METRIC_ATTRIBUTES.get(DAM_FIRED_COUNT));
        fields.add(RAW_REFER_COUNT + "=" + rawReferCount + ":" + METRIC_ATTRIBUTES.get(RAW_REFER_COUNT));
        fields.add(DAM_REFER_COUNT + "=" + damReferCount + ":" + METRIC_ATTRIBUTES.get(DAM_REFER_COUNT));
        // Synthesized metrics
        fields.add(E_DETECTION_RATE + "=" + getEDetectionRate() + ":" + METRIC_ATTRIBUTES.get(E_DETECTION_RATE));
        fields.add(RAW_E_FALSE_POSITIVE_RATIO + "=" + StringUtils.toString(getRawEFalsePositiveRatio()) + ":" +
            METRIC_ATTRIBUTES.get(RAW_E_FALSE_POSITIVE_RATIO));
        fields.add(DAM_E_FALSE_POSITIVE_RATIO + "=" + StringUtils.toString(getDamEFalsePositiveRatio()) + ":" +
            METRIC_ATTRIBUTES.get(DAM_E_FALSE_POSITIVE_RATIO));
        fields.add(RAW_FIRED_VOLUME_BASIS_POINTS + "=" + getRawFiredVolumeBasisPoints() + ":" + METRIC_ATTRIBUTES.get(RAW_FIRED_VOLUME_BASIS_POINTS));
        fields.add(DAM_FIRED_VOLUME_BASIS_POINTS + "=" + getDamFiredVolumeBasisPoints() + ":" + METRIC_ATTRIBUTES.get(DAM_FIRED_VOLUME_BASIS_POINTS));
        fields.add(RAW_FIRED_DAILY_VOLUME + "=" + getRawFiredDailyVolume() + ":" + METRIC_ATTRIBUTES.get(RAW_FIRED_DAILY_VOLUME));
        fields.add(DAM_FIRED_DAILY_VOLUME + "=" + getDamFiredDailyVolume() + ":" + METRIC_ATTRIBUTES.get(DAM_FIRED_DAILY_VOLUME));
        fields.add(RAW_REFER_VOLUME_BASIS_POINTS + "=" + getRawReferVolumeBasisPoints() + ":" + METRIC_ATTRIBUTES.get(RAW_REFER_VOLUME_BASIS_POINTS));
        fields.add(DAM_REFER_VOLUME_BASIS_POINTS + "=" + getDamReferVolumeBasisPoints() + ":" + METRIC_ATTRIBUTES.get(DAM_REFER_VOLUME_BASIS_POINTS));
        fields.add(RAW_REFER_DAILY_VOLUME + "=" + getRawReferDailyVolume() + ":" + METRIC_ATTRIBUTES.get(RAW_REFER_DAILY_VOLUME));
        fields.add(DAM_REFER_DAILY_VOLUME + "=" + getDamReferDailyVolume() + ":" + METRIC_ATTRIBUTES.get(DAM_REFER_DAILY_VOLUME));
        return StringUtils.join(fields, ",");
    }

    /**
     * Get the longest known metric name contained in the given name.
     *
     * @param name
     *        of metric
     * @return base metric name, or "" if none matches
     */
    public static String getBaseMetricName(String name) {
        String result = "";
        for (String metricName : METRIC_ATTRIBUTES.keySet()) {
            // The longest match wins, so a name containing FIRED_FRAUD_COUNT maps to that key
            // rather than to FRAUD_COUNT. A name matching no key gives "", and a null name throws
            // a NullPointerException.
            if (name.contains(metricName) && metricName.length() > result.length()) result = metricName;
        }
        return result;
    }

}
