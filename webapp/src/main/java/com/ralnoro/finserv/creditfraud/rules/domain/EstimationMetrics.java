/*
 * Holds the raw counts of one estimation run, taken from a data map keyed by column name, and
 * works out detection rates, basis-point volumes, daily volumes and false-positive ratios from
 * them on demand. The constructor fills the counts through getLongValue. METRIC_ATTRIBUTES is the
 * shared table that both getMetricNames and getMetricsMap walk in insertion order, filtering each
 * entry with isOkMetric against fire type, options and alert type code. getMetricsMap then reads
 * each value by reflection through a public getter whose name is built from the metric name, so a
 * new metric needs a table entry and a matching public getter.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A set of metrics from a single run of an estimation.  One exists for each combination of the following:
 *  fireTypeChar        Q=queue firings, A=ARD firings, blank=no fire type
 *  options             map of estimation configuration options like Dampen, PerFraud, ExcTest, etc
 *  transactionInd      true when the metrics were read without a column prefix
 *  alertTypeCode       alert type code (or null if reporting overall)
 *  alertTypeLongName   used for metric name prefix
 *  metric              report metric name
 */
public class EstimationMetrics {

    /**
     * Holds only the upper-cased first letter of the fire type, or null when it is blank;
     * isOkMetric compares it with the "A" in attribute column 0 and getDampenCode compares it with
     * "Q".
     */
    private String fireTypeChar;
    /**
     * Keyed by the ESTIMATION_* constants; only Dampen and TotalCounts are tested by presence
     * alone, while NoRecon is compared with "0" and KeyTypes is searched as a string.
     */
    private Map<String,String> options;
    private boolean transactionInd;
    /**
     * The constructor never leaves these null, because getLongValue yields 0 for absent keys, but
     * the setters accept null; that is why the count getters pass through noNull and the
     * calculated getters test for null first.
     */
    private Long daysInRun;
    private Long processedCount;
    private Long fraudCount;
    private Long firedFraudCount;
    private Long rawFiredCount;
    private Long damFiredCount;
    private Long rawReferCount;
    private Long damReferCount;

    /**
     * Of these option keys, this class itself reads only NoRecon, KeyTypes, Dampen and
     * TotalCounts.
     */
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
    public static final String ESTIMATION_FIRE_LIMIT_OPTION = "FireLimit";
    public static final String ESTIMATION_DEBUG_OPTION = "Debug";
    public static final String ESTIMATION_PRIMING_VALUE_OPTION = "PrimingValue";  // not accessible to command line
    public static final String ESTIMATION_PRIMING_UNITS_OPTION = "PrimingUnits";  // not accessible to command line
    public static final String ESTIMATION_RESULTS_VERSION = "Version";
    public static final String ESTIMATION_FORCE_RECALCULATE_OPTION = "Force";
    public static final String ESTIMATION_NOFORCE_RECALCULATE_OPTION = "NoForce";

    /**
     * Only the first letter is kept when these are passed in, so "ARD" becomes "A" and "QUE"
     * becomes "Q".
     */
    public static final String FIRE_TYPE_ARD = "ARD";
    public static final String FIRE_TYPE_QUE = "QUE";

    private static Log log = LogFactory.getLog("EstimatorMetrics");
    /**
     * Captured once at class load, so a later change of log level has no effect here; the guarded
     * messages are written at info level.
     */
    private static boolean _isDebug = log.isDebugEnabled();

    // these are read from the run data
    private static final String PROCESSED_COUNT = "PROCESSED_COUNT";
    /**
     * The constructor looks these up as column prefix plus name, upper-cased.
     */
    private static final String FRAUD_COUNT = "FRAUD_COUNT";
    private static final String FIRED_FRAUD_COUNT = "FIRED_FRAUD_COUNT";
    private static final String RAW_FIRED_COUNT = "RAW_FIRED_COUNT";
    private static final String DAM_FIRED_COUNT = "DAM_FIRED_COUNT";
    private static final String RAW_REFER_COUNT = "RAW_REFER_COUNT";
    private static final String DAM_REFER_COUNT = "DAM_REFER_COUNT";

    // these are calculated from the counts
    private static final String E_DETECTION_RATE = "E_DETECTION_RATE";
    /**
     * getMetricValueFromName builds the getter name from "GET_" plus one of these constants, so
     * renaming a constant or its getter must keep the two in step.
     */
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

    // attribute columns for each metric, '.' means no restriction:
    //  0:   A=only for ARD firings (or no fire type)
    //  1:   D=only when firings are dampened
    //  2:   T=only without an alert type code
    //  3:   A=only with the TotalCounts option
    private static final Map<String,String> METRIC_ATTRIBUTES = new LinkedHashMap<String,String>() {
        // The map is an anonymous LinkedHashMap subclass filled by an instance initializer; this
        // serial field belongs to that subclass.
        private static final long serialVersionUID = 1845844504070386298L;

        {
        // metric name                          attribute column
        //- --------------------------------    ---------------
        put(PROCESSED_COUNT,                    "...A");
        // Insertion order here fixes the order of getMetricNames and getMetricsMap results; "...A"
        // means PROCESSED_COUNT is reported only when the TotalCounts option key is present,
        // whatever the fire type, dampening or alert type code.
        put(RAW_FIRED_COUNT,                    "....");
        put(DAM_FIRED_COUNT,                    ".DT.");
        put(FRAUD_COUNT,                        "....");
        put(FIRED_FRAUD_COUNT,                  "....");
        put(RAW_E_FALSE_POSITIVE_RATIO,         "..T.");  // calculated in code
        put(DAM_E_FALSE_POSITIVE_RATIO,         ".DT.");  // calculated in code
        // "A.TA" here means an ARD or blank fire type, no alert type code, and the TotalCounts
        // option all must hold for this metric to be reported.
        put(RAW_FIRED_VOLUME_BASIS_POINTS,      "A.TA");  // calculated in code
        put(DAM_FIRED_VOLUME_BASIS_POINTS,      "ADTA");  // calculated in code
        put(RAW_FIRED_DAILY_VOLUME,             "A.T.");  // calculated in code
        put(DAM_FIRED_DAILY_VOLUME,             "ADT.");  // calculated in code
        put(RAW_REFER_COUNT,                    "A.T.");
        put(DAM_REFER_COUNT,                    "ADT.");
        put(RAW_REFER_VOLUME_BASIS_POINTS,      "A.TA");  // calculated in code
        put(DAM_REFER_VOLUME_BASIS_POINTS,      "ADTA");  // calculated in code
        put(RAW_REFER_DAILY_VOLUME,             "A.T.");  // calculated in code
        put(DAM_REFER_DAILY_VOLUME,             "ADT.");  // calculated in code
        put(E_DETECTION_RATE,                   "....");  // calculated in code
        }
    };

    /**
     * columnPrefix must not be null because equals is called on it, and every present value in
     * data must be a Double, as getLongValue casts it.
     */
    public EstimationMetrics (String fireType, Map<String,String> options, String columnPrefix, long daysInRun, Map<String, Object> data) {
        if (_isDebug) log.info("New EstimationMetrics:"
                + " fireType=" + fireType + " options=" + options + " columnPrefix=" + columnPrefix + " daysInRun=" + daysInRun + " data=" + StringUtils.toString(data));

        // For example "ARD" gives "A", "que" gives "Q", and null or all-blank gives null.
        this.fireTypeChar = StringUtil.isEmptyIgnoreSpace(fireType) ? null : fireType.substring(0,1).toUpperCase();
        this.options = options;
        this.daysInRun = daysInRun;

        // an empty prefix selects the transaction level columns
        if (columnPrefix.equals(""))
            transactionInd = true;
        else
            transactionInd = false;

        // Each key is prefix plus name upper-cased, so a prefix "q_" reads "Q_PROCESSED_COUNT"; an
        // absent key gives 0.
        this.processedCount = getLongValue(columnPrefix, PROCESSED_COUNT,    data);
        this.fraudCount = getLongValue(columnPrefix, FRAUD_COUNT,         data);
        this.firedFraudCount = getLongValue(columnPrefix, FIRED_FRAUD_COUNT,   data);
        this.rawFiredCount = getLongValue(columnPrefix, RAW_FIRED_COUNT,     data);
        this.damFiredCount = getLongValue(columnPrefix, DAM_FIRED_COUNT,     data);
        this.rawReferCount = getLongValue(columnPrefix, RAW_REFER_COUNT,     data);
        this.damReferCount = getLongValue(columnPrefix, DAM_REFER_COUNT,     data);
    }

    public String getFireTypeChar() {
        return fireTypeChar;
    }

    public void setFireTypeChar(String fireTypeChar) {
        // Applies the same first-letter normalization as the constructor so getDampenCode and
        // isOkMetric see the same form.
        this.fireTypeChar = StringUtil.isEmptyIgnoreSpace(fireTypeChar) ? null : fireTypeChar.substring(0,1).toUpperCase();
    }

    public Map<String,String> getOptions() {
        return options;
    }

    public void setOptions(Map<String,String> options) {
        this.options = options;
    }

    public boolean isTransactionInd() {
        return transactionInd;
    }

    public void setTransactionInd(boolean transactionInd) {
        this.transactionInd = transactionInd;
    }

    /**
     * Lets every count getter return 0 instead of null after a setter stored null.
     */
    private Long noNull(Long num) {
        if (num == null)
            return 0L;
        else
            return num;
    }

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

    public Long getDaysInRun() {
        return noNull(daysInRun);
    }

    public void setDaysInRun(Long daysInRun) {
        this.daysInRun = daysInRun;
    }


    // Calculated metrics

    // Detection rate: % of the fraud that fired
    public Long getEDetectionRate() {
        // Integer division truncates the percentage: 7 fired of 9 fraud gives 700 / 9 = 77; zero
        // or null fraud gives 0 instead of dividing by zero.
        if (fraudCount==null || fraudCount==0 || firedFraudCount==null)
            return 0L;
        else
            return firedFraudCount * 100 / fraudCount;
    }

    // firings per 10,000 processed (basis points, 1bp=0.01%)
    public Long getRawFiredVolumeBasisPoints() {
        // Truncating integer division: 37 firings over 120000 processed gives 370000 / 120000 = 3
        // basis points; zero processed gives 0.
        if (processedCount==null || processedCount==0 || rawFiredCount==null)
            return 0L;
        else
            return rawFiredCount * 10000 / processedCount;
    }
    public Long getDamFiredVolumeBasisPoints() {
        // Same calculation as the raw version, using dampened firings as the numerator.
        if (processedCount==null || processedCount==0 || damFiredCount==null)
            return 0L;
        else
            return damFiredCount * 10000 / processedCount;
    }

    // firings per day
    // only when > 0
    public Double getRawFiredDailyVolume() {
        // Floating-point division keeps fractions, so 45 firings over 30 days gives 1.5; zero days
        // gives 0 rather than infinity.
        if (daysInRun==null || rawFiredCount==null || daysInRun==0 || rawFiredCount==0)
            return 0D;
        else
            return (double) rawFiredCount / (double) daysInRun;
    }
    public Double getDamFiredDailyVolume() {
        // Divides dampened firings by days in run as doubles; zero or null days gives 0 rather
        // than infinity or an exception.
        if (daysInRun==null || damFiredCount==null || daysInRun==0 || rawFiredCount==0)
            return 0D;
        else
            return (double) damFiredCount / (double) daysInRun;
    }


    // METRICS BASED ON REFER COUNTS

    public Long getRawReferVolumeBasisPoints() {
        // Refer counts per 10,000 processed with the same truncation, so 5 refers over 40000
        // processed gives 50000 / 40000 = 1.
        if (processedCount==null || processedCount==0 || rawReferCount==null)
            return 0L;
        else
            return rawReferCount * 10000 / processedCount;
    }
    public Long getDamReferVolumeBasisPoints() {
        if (processedCount==null || processedCount==0 || damReferCount==null)
            return 0L;
        else
            return damReferCount * 10000 / processedCount;
    }

    // only when > 0
    public Double getRawReferDailyVolume() {
        // Refers per day as a double, so 12 refers over 8 days gives 1.5.
        if (daysInRun==null || rawReferCount==null || daysInRun==0 || rawReferCount==0)
            return 0D;
        else
            return (double) rawReferCount / (double) daysInRun;
    }

    // only when > 0
    public Double getDamReferDailyVolume() {
        if (daysInRun==null || damReferCount==null || daysInRun==0 || damReferCount==0)
            return 0D;
        else
            return (double) damReferCount / (double) daysInRun;
    }

    public String getRawEFalsePositiveRatio() {
        // Element 0 holds the false positives, firings that were not fired fraud, and element 1
        // holds the fired fraud count.
        Long ratio[] = new Long[2];
        if (rawFiredCount==null || firedFraudCount==null)
            ratio[0] = 0L;
        else
            ratio[0] = rawFiredCount - firedFraudCount;
        // With 60 raw firings and 15 fired fraud the array is [45, 15], which reduces by 15 to
        // give "3:1"; with no fired fraud, 40 firings stay unreduced as "40:0".
        ratio[1] = firedFraudCount;
        return StringUtils.join(getReducedRatio(ratio), ":");
    }

    public String getDamEFalsePositiveRatio() {
        // Same ratio as the raw version but counting dampened firings, so 30 dampened firings with
        // 10 fired fraud gives [20, 10] and "2:1".
        Long ratio[] = new Long[2];
        if (damFiredCount==null || firedFraudCount==null)
            ratio[0] = 0L;
        else
            ratio[0] = damFiredCount - firedFraudCount;
        ratio[1] = firedFraudCount;
        return StringUtils.join(getReducedRatio(ratio), ":");
    }

    /**
     * The cast means a non-Double value throws ClassCastException; longValue drops any fraction,
     * so 12.9 becomes 12.
     */
    private Long getLongValue(String columnPrefix, String name, Map<String, Object> data) {
        Double dbl = (Double) (data.get((columnPrefix+name).toUpperCase()));
        if (dbl==null)
            return 0L;
        else
            return dbl.longValue();
    }

    // returns names of metrics that are valid
    // order of metrics is internal to this class.
    public static List<String> getMetricNames(String fireTypeName, Map<String,String> options, String alertTypeCode, String alertTypeLongName) {
        // Static so callers can get the list of names for a fire type, options and alert type
        // without an instance; fireTypeName is normalized the same way as in the constructor.
        String fireTypeChar = StringUtil.isEmptyIgnoreSpace(fireTypeName) ? null : fireTypeName.substring(0,1).toUpperCase();
        List<String> metricNames = new ArrayList<String>();
        for (Iterator<String> it=METRIC_ATTRIBUTES.keySet().iterator(); it.hasNext(); ) {
            String name = it.next();
            if (isOkMetric(name, fireTypeChar, options, alertTypeCode)) {
                // Of the DAM_ metrics only the two dampened counts are put in this name list,
                // while getMetricsMap also includes the other DAM_ metrics that pass isOkMetric.
                if (name.equals(DAM_FIRED_COUNT) || name.equals(DAM_REFER_COUNT) || !name.startsWith("DAM_"))
                    metricNames.add(alertTypeLongName + (alertTypeLongName.equals("") ? "" : "_") + name);
            }
        }
        if (_isDebug) log.info("MetricNames for fireTypeChar=" + fireTypeChar + ", alertTypeCode=" + alertTypeCode + ", alertTypeLongName=" + alertTypeLongName + ", options" + options + ": " + metricNames);
        return metricNames;
    }

    // returns map of metrics that are valid
    // order of metrics is internal to this class.
    public Map<String,Object> getMetricsMap(String alertTypeCode, String alertTypeLongName) throws ServiceException {
        // LinkedHashMap keeps the table order; keys get the same prefixing as in getMetricNames,
        // so alertTypeLongName must not be null.
        Map<String,Object> metricsMap = new LinkedHashMap<String, Object>();
        for (Iterator<String> it=METRIC_ATTRIBUTES.keySet().iterator(); it.hasNext(); ) {
            String name = it.next();
            if (isOkMetric(name, fireTypeChar, options, alertTypeCode)) {
               // Value types follow the getters: Long for counts, rates and basis points, Double
               // for daily volumes, and String for the ratios.
               metricsMap.put(alertTypeLongName + (alertTypeLongName.equals("") ? "" : "_") + name, getMetricValueFromName(name));
            }
        }
        if (_isDebug) log.info("Metrics for fireTypeChar=" + fireTypeChar + ", alertTypeCode=" + alertTypeCode + ", alertTypeLongName=" + alertTypeLongName + ", options" + options + ": " + metricsMap.keySet());
        return metricsMap;
    }

    // call get routine for specified metric
    private Object getMetricValueFromName(String name) throws ServiceException {
        try {
            // getMethod finds only public methods with no parameters, so the getters must stay
            // public; any failure, including a getter that cannot be found, is logged and rethrown
            // as ServiceException.
            Method meth = getClass().getMethod(StringUtils.camelize("GET_" + name));
            Object value = meth.invoke(this);
            return value;
        }
        catch (Throwable e) {
            log.error("Exception accessing metric " + name + " " + this);
            e.printStackTrace();
            throw new ServiceException("Exception accessing metric " + name + " " + this);
        }
    }

    /**
     * A metric is rejected if any attribute column other than "." fails its test, or if the alert
     * type code is not listed in KeyTypes. For DAM_FIRED_COUNT (".DT.") with fire type "Q", no
     * Dampen option and no NoRecon key, getDampenCode gives "D" and a null alert code gives "T",
     * so the metric passes.
     */
    private static boolean isOkMetric(String name, String fireTypeChar, Map<String,String> options, String alertTypeCode) {
        String attrs = METRIC_ATTRIBUTES.get(name);
        // The name must be a key of the table with a four-character value, or these calls throw.
        String fireTypeAttribute = attrs.substring(0,1);
        String damAttribute      = attrs.substring(1,2);
        String tranAttribute     = attrs.substring(2,3);
        String totalsAttribute = attrs.substring(3,4);

        // Checked by substring, so KeyTypes "ABC,DEF" accepts code "DEF"; when KeyTypes is absent,
        // any non-blank alert type code rejects every metric.
        String keyTypes = options.get(ESTIMATION_REPORT_PER_KEY_TYPES_OPTION);

        if (_isDebug) log.info(name + " " + fireTypeChar + " " + options + " " + alertTypeCode + " " + keyTypes);
                // fire type valid
        if (       (!".".equals(fireTypeAttribute)  && !StringUtil.isEmptyIgnoreSpace(fireTypeChar) && !fireTypeChar.equals(fireTypeAttribute))
                // damped or not valid
                || (!".".equals(damAttribute)       && !getDampenCode(fireTypeChar, options).equals(damAttribute))
                // alert ind or tran ind is valid
                || (!".".equals(tranAttribute)      && !getTransactionCode(alertTypeCode).equals(tranAttribute))
                // totals are valid
                || (!".".equals(totalsAttribute)    && !options.containsKey(ESTIMATION_REPORT_TOTAL_COUNTS_OPTION))
                // key type valid
                || (!StringUtil.isEmptyIgnoreSpace(alertTypeCode) && (keyTypes==null || !keyTypes.contains(alertTypeCode)))
        )
        {
            if (_isDebug) log.info("NOK metric: name="+name + " fireTypeChar="+fireTypeChar+" options="+options + " alertTypeCode="+alertTypeCode); 
            return false;
        }
        else {
            if (_isDebug) log.info("OK  metric: name="+name + " fireTypeChar="+fireTypeChar+" options="+options + " alertTypeCode="+alertTypeCode);
            return true;
        }
    }

    /**
     * Euclid's recursion: gcd(45, 15) calls gcd(15, 0) and returns 15.
     */
    static long gcd(long a, long b) {
        return (b==0) ? a : gcd(b, a%b);
    }

    /**
     * When either term is zero the same array is returned unchanged, since there is nothing to
     * reduce by.
     */
    static Long[] doGetReducedRatio(Long ratio[]) {
        Long answer[] = ratio;
        long a = ratio[0];
        long b = ratio[1];
        if ( a != 0L && b != 0L ) {
            long gcd = gcd(a, b);
            answer = new Long[] { a / gcd, b / gcd };
        }
        return answer;
    }

    /**
     * Rejects arrays that do not have exactly two elements before reducing them.
     */
    public static Long [] getReducedRatio(Long[] ratio) {
        if (ratio.length != 2) {
            String errorMessage = String.format("Input parameter ratio must have 2 elements. Input: %s",
                                                Arrays.deepToString(ratio));
            log.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
        return doGetReducedRatio(ratio);
    }


    /**
     * Gives "D" when the Dampen key is present, or when the fire type is "Q" or blank and NoRecon
     * is not exactly "0"; an absent NoRecon counts as not "0". So ARD without Dampen gives "N",
     * while a queue run with NoRecon "3" gives "D".
     */
    private static String getDampenCode(String fireTypeChar, Map<String,String> options) {
        return
            (options.containsKey(ESTIMATION_DAMPEN_FIRINGS_OPTION) || (("Q".equals(fireTypeChar) || StringUtil.isEmptyIgnoreSpace(fireTypeChar)) && !"0".equals(options.get(EstimationMetrics.ESTIMATION_NO_RECONTACT_DAYS_OPTION))))
            ? "D"
            : "N";
    }

    private static String getTransactionCode(String alertTypeCode) {
        // "T" stands for overall transaction-level reporting, with no alert type code; "A" stands
        // for reporting under a given alert type code.
        return StringUtil.isEmptyIgnoreSpace(alertTypeCode) ? "T" : "A";
    }

    @Override
    public String toString() {
        // Raw fields are shown as stored, so a count set to null prints "null"; each metric value
        // is followed by its attribute string, such as "RAW_FIRED_COUNT=60:....".
        List<String> fields = new ArrayList<String>();
        fields.add("fireTypeChar=" + fireTypeChar);
        fields.add("options=" + options);
        fields.add("transactionInd=" + transactionInd);

        fields.add("daysInRun=" + daysInRun);
        fields.add(PROCESSED_COUNT + "=" + processedCount + ":" + METRIC_ATTRIBUTES.get(PROCESSED_COUNT));
        fields.add(FRAUD_COUNT + "=" + fraudCount + ":" + METRIC_ATTRIBUTES.get(FRAUD_COUNT));
        fields.add(FIRED_FRAUD_COUNT + "=" + firedFraudCount + ":" + METRIC_ATTRIBUTES.get(FIRED_FRAUD_COUNT));
        fields.add(RAW_FIRED_COUNT + "=" + rawFiredCount + ":" + METRIC_ATTRIBUTES.get(RAW_FIRED_COUNT));
        fields.add(DAM_FIRED_COUNT + "=" + damFiredCount + ":" + METRIC_ATTRIBUTES.get(DAM_FIRED_COUNT));
        fields.add(RAW_REFER_COUNT + "=" + rawReferCount + ":" + METRIC_ATTRIBUTES.get(RAW_REFER_COUNT));
        fields.add(DAM_REFER_COUNT + "=" + damReferCount + ":" + METRIC_ATTRIBUTES.get(DAM_REFER_COUNT));
        fields.add(E_DETECTION_RATE + "=" + getEDetectionRate() + ":" + METRIC_ATTRIBUTES.get(E_DETECTION_RATE));
        fields.add(RAW_E_FALSE_POSITIVE_RATIO + "=" + StringUtils.toString(getRawEFalsePositiveRatio()) + ":" + METRIC_ATTRIBUTES.get(RAW_E_FALSE_POSITIVE_RATIO));
        fields.add(DAM_E_FALSE_POSITIVE_RATIO + "=" + StringUtils.toString(getDamEFalsePositiveRatio()) + ":" + METRIC_ATTRIBUTES.get(DAM_E_FALSE_POSITIVE_RATIO));
        fields.add(RAW_FIRED_VOLUME_BASIS_POINTS + "=" + getRawFiredVolumeBasisPoints() + ":" + METRIC_ATTRIBUTES.get(RAW_FIRED_VOLUME_BASIS_POINTS));
        fields.add(DAM_FIRED_VOLUME_BASIS_POINTS + "=" + getDamFiredVolumeBasisPoints() + ":" + METRIC_ATTRIBUTES.get(DAM_FIRED_VOLUME_BASIS_POINTS));
        fields.add(RAW_FIRED_DAILY_VOLUME + "=" + getRawFiredDailyVolume() + ":" + METRIC_ATTRIBUTES.get(RAW_FIRED_DAILY_VOLUME));
        fields.add(DAM_FIRED_DAILY_VOLUME + "=" + getDamFiredDailyVolume() + ":" + METRIC_ATTRIBUTES.get(DAM_FIRED_DAILY_VOLUME));
        fields.add(RAW_REFER_VOLUME_BASIS_POINTS + "=" + getRawReferVolumeBasisPoints() + ":" + METRIC_ATTRIBUTES.get(RAW_REFER_VOLUME_BASIS_POINTS));
        fields.add(DAM_REFER_VOLUME_BASIS_POINTS + "=" + getDamReferVolumeBasisPoints() + ":" + METRIC_ATTRIBUTES.get(DAM_REFER_VOLUME_BASIS_POINTS));
        fields.add(RAW_REFER_DAILY_VOLUME + "=" + getRawReferDailyVolume() + ":" + METRIC_ATTRIBUTES.get(RAW_REFER_DAILY_VOLUME));
        fields.add(DAM_REFER_DAILY_VOLUME + "=" + getDamReferDailyVolume() + ":" + METRIC_ATTRIBUTES.get(DAM_REFER_DAILY_VOLUME));

        return (StringUtils.join(fields, ","));
    }

    /**
     * The longest table name contained in the given name wins, so "X_FIRED_FRAUD_COUNT" maps to
     * FIRED_FRAUD_COUNT rather than FRAUD_COUNT; a name containing none gives "".
     */
    public static String getBaseMetricName(String name) {
        String result = "";
        for (String metricName : METRIC_ATTRIBUTES.keySet()) {
            if (name.contains(metricName) && metricName.length() > result.length())
                result = metricName;
        }
        return  result;
    }
}
