/*
 * String constants used as XML tag and property names for PDF report tables, grouped under
 * comments by report section, plus report parameter tags, number format patterns, a header spacing
 * count and the ampersand entity. Every member is a public static final field, so other classes
 * read them straight from the class without making an instance. Most values are camel-case words,
 * but some keep upper-case letters or prefixes, and several values differ from their constant
 * names. Any lookup must use the value exactly as written here.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;

/**
 * PDF report table property and field XML tag names
 *
 *
 */
public class PdfConstants
{

    //
    // Alert Detail
    //

    // Activity
    public static final String ALERT_SERVICE = "alertService";
    /**
     * XML element names are case-sensitive, so each value must match the tag in the report data
     * letter for letter: "serviceTimestamp" and "servicetimestamp" would name different elements.
     */
    public static final String SERVICE_TIMESTAMP = "serviceTimestamp";

    // Automated
    public static final String SENT_SECURE_MSG = "sentSecureMsg";
    public static final String SENT_SMS = "sentSms";
    /**
     * Only the value's spelling matters to a lookup, so renaming a constant is harmless, but
     * editing a value breaks every table that reads that tag from existing data.
     */
    public static final String INVALID_CONTACT_DETAILS = "invalidContactDetails";

    // Manual
    public static final String SENT_EMAIL = "sentEmail";
    public static final String SENT_LETTER = "sentLetter";
    public static final String LEFT_MESSAGE = "leftMessage";

    // Account Status
    public static final String FVP = "fvp";
    public static final String LAST_AGENT = "lastAgent";
    public static final String LAST_SUPERVISOR = "lastSupervisor";
    public static final String LAST_ACTION = "lastAction";
    public static final String SYS_BLOCK_CODE = "sysBlockCode";
    public static final String TRANS_BLOCK_CODE = "transBlockCode";
    public static final String BLOCK_DATE = "blockDate";
    public static final String MAX_TIME = "maxTime";
    public static final String MIN_TIME = "minTime";
    public static final String NUM_CHECKED_OUT = "numCheckedOut";
    /**
     * The bare value "num" is a separate tag from "numCheckedOut" above, even though a starts-with
     * test on "num" would match both.
     */
    public static final String NUM = "num";

    // Contact Results
    public static final String CONTACT_ID = "contactID";
    public static final String CONTACT_TYPE = "contactType";

    // alert info
    public static final String ALERT_ID = "alertId";
    public static final String FRAUD_SCORE = "fraudScore";
    public static final String SCORE_MULTI = "scoreMulti";
    public static final String TIME_WORKING = "timeWorking";

    // Open Transaction
    public static final String ACTION_TYPE = "actionType";
    public static final String MEMO_TEXT = "memoText";

    // Case Information
    public static final String CONTACT_HOME_PHONE = "contactHomePhone";
    public static final String CONTACT_WORK_PHONE = "contactWorkPhone";
    public static final String CONTACT_MOBILE_PHONE = "contactMobilePhone";

    //
    // Activity Summary
    //

    // Activity Summary
    public static final String USER_NAME = "userName";
    public static final String SKIP_COUNT = "skipCount";
    public static final String RESCHEDULE_COUNT = "rescheduleCount";
    public static final String SAVE_PENDING_COUNT = "savePendingCount";
    /**
     * This holds a different tag from SAVE_PENDING_COUNT rather than an extension of it:
     * "savePendingWithBlockCount" does not start with "savePendingCount".
     */
    public static final String SAVE_PENDING_WITH_BLOCK_COUNT = "savePendingWithBlockCount";
    public static final String REROUTE_COUNT = "rerouteCount";
    public static final String VERIFIED_ACTIVITY_COUNT = "verifiedActivityCount";
    public static final String CONFIRMED_FRAUD_COUNT = "confirmedFraudCount";
    public static final String STATUS_DATE = "statusDate";
    public static final String STATUS_TIME = "statusTime";
    public static final String AVAILABLE = "available";

    public static final String AGENTS_ON = "agentsOn";
    public static final String SIGN_ON = "signOn";
    
    // Alert Summary
    public static final String ALERT_VALUE = "alertValue";
    public static final String ACTION_TIMESTAMP = "actionTimestamp";

    // Alert Indicators
    public static final String FAFRAUDS = "FAFrauds";
    public static final String FAFP = "FAFP";
    public static final String COFRAUDS = "COFrauds";
    public static final String COFP = "COFP";
    public static final String CSFRAUDS = "CSFrauds";
    public static final String CSFP = "CSFP";
    public static final String BOFRAUDS = "BOFrauds";
    public static final String BOFP = "BOFP";
    public static final String NRFRAUDS = "NRFrauds";
    public static final String NRFP = "NRFP";
    /**
     * In this pair the FP key is listed before the Frauds key, unlike the other pairs. Declaration
     * order has no effect on the values.
     */
    public static final String TKFP = "TKFP";
    public static final String TKFRAUDS = "TKFrauds";
    public static final String CNPFRAUDS = "CNPFrauds";
    public static final String CNPFP = "CNPFP";
    public static final String LOFRAUDS = "LOFrauds";
    public static final String LOFP = "LOFP";
    public static final String STFRAUDS = "STFrauds";
    public static final String STFP = "STFP";
    public static final String TOTAL_FRAUDS = "totalFrauds";
    public static final String TOTAL_FP = "totalFP";
    public static final String FRAUD_TYPE_CODE = "fraudTypeCode";
    public static final String FRAUD_COUNT = "fraudCount";

    // DWCS
    public static final String PENETRATION_RATE = "penetrationRate";
    public static final String ROUTE_TO_QUEUE = "routeToQueue";
    public static final String SKIPPED = "skipped";
    public static final String RESCHEDULED = "rescheduled";

    /**
     * Work-unit keys and the alert-level keys after them share stems, such as
     * "workUnitResolvedRate" against RESOLVED_RATE's "resolvedRate" and "unscheduledWorkUnits"
     * against "unscheduled". A table must use the exact form its XML carries.
     */
    public static final String WORK_UNIT_RESOLVED_RATE = "workUnitResolvedRate";
    public static final String RESOLVED_WORK_UNITS = "resolvedWorkUnits";
    public static final String ACTIONED_WORK_UNITS = "actionedWorkUnits";
    public static final String UNSCHEDULED_REVIEWED_WORK_UNITS = "unscheduledReviewedWorkUnits";
    public static final String WORK_UNIT_PENETRATION_RATE = "workUnitPenetrationRate";
    public static final String SCHEDULED_ACTIONED_WORK_UNITS = "scheduledActionedWorkUnits";
    public static final String UNSCHEDULED_WORK_UNITS = "unscheduledWorkUnits";
    public static final String NEW_WORK_UNITS = "newWorkUnits";
    public static final String WORK_UNIT_OPPORTUNITIES = "workUnitOpportunities";
    public static final String PREV_DAY_WORK_UNIT_CARRY_OVER = "prevDayWorkUnitCarryOver";
    public static final String SCHEDULED_WORK_UNITS = "scheduledWorkUnits";
    public static final String TOTAL_WORK_UNITS = "totalWorkUnits";
    public static final String ALERT_MOVEMENT = "alertMovement";
    public static final String NEXT_DAY_WORK_UNIT_CARRY_OVER = "nextDayWorkUnitCarryOver";
    public static final String CLOSED_ALERTS = "closedAlerts";
    /**
     * "unscheduledReviewed" is a separate tag from UNSCHEDULED_REVIEWED_WORK_UNITS'
     * "unscheduledReviewedWorkUnits", so the two values are not interchangeable.
     */
    public static final String UNSCHEDULED_REVIEWED = "unscheduledReviewed";
    public static final String PENETRATION = "penetration";
    public static final String SCHEDULED_REVIEWED = "scheduledReviewed";
    public static final String UNSCHEDULED = "unscheduled";
    public static final String NEW_ALERTS = "newAlerts";
    public static final String CARRY_OVER = "carryOver";
    public static final String SCHEDULED = "scheduled";
    public static final String TOTAL_ALERTS = "totalAlerts";
    public static final String LAG_TIME = "lagTime";

    // Activity Detail
    public static final String CALL_RESULT = "callResult";
    public static final String TOTAL_TIME = "totalTime";
    public static final String CALL_DATE = "callDate";
    public static final String DAY_PART = "dayPart";
    public static final String ACTION_TAKEN = "actionTaken";

    // Activity Reporting
    public static final String CONFIRMED_FRAUD = "confirmedFraud";
    public static final String PREVENTED = "prevented";
    public static final String TOTAL_HOURS = "totalHours";
    /**
     * "fpRatio" is a different tag from FPRATIO's "FPRatio" because the names differ only by case,
     * and XML treats them as two elements.
     */
    public static final String FP_RATIO = "fpRatio";
    public static final String VERIFIED_OK = "verifiedOk";
    public static final String PEND_BLOCK = "pendBlock";
    /**
     * "pend" shares a prefix with "pendBlock" and with PENDING_PCT's "pendingPct", so only an
     * exact comparison separates them.
     */
    public static final String PEND = "pend";
    public static final String RESCHEDULE = "reschedule";
    public static final String REROUTE = "reroute";
    public static final String SKIP = "skip";
    public static final String ANALYST_ACTIONS = "analystActions";
    public static final String RESOLVED_RATE = "resolvedRate";

    // Advanced Defeat Step
    public static final String FRAUD_PCT = "fraudPct";
    public static final String FRAUDS = "frauds";
    public static final String FRAUD = "fraud";
    public static final String RESOLVED_PCT = "resolvedPct";
    public static final String RESOLVED = "resolved";
    public static final String UNKNOWN_BLOCK = "unknownBlock";

    // Operational Results and Agent ratios
    public static final String UPHT = "UPHT";
    public static final String UPWH = "UPWH";
    public static final String FPH_WORK = "fphWork";
    public static final String FPH_STRATEGY = "fphStrategy";
    public static final String PCT_IDLE = "pctIdle";
    public static final String PCT_WORK = "pctWork";
    public static final String AVG_IDLE_TIME = "avgIdleTime";
    public static final String AVG_WORK_TIME = "avgWorkTime";
    public static final String AVG_TIME = "avgTime";
    public static final String IDLE_TIME = "idleTime";
    public static final String PAUSE_TIME = "pauseTime";
    public static final String WORK_TIME = "workTime";
    public static final String OUTBOUND_WORK_TIME = "outboundWorkTime";
    public static final String INBOUND_WORK_TIME = "inboundWorkTime";
    public static final String TOTAL_TIME_IN_STRATEGY = "totalTimeInStrategy";

    // Negative Response Rate
    public static final String NEGATIVE_RESPONSE = "negativeResponse";
    public static final String NEGATIVE_RESPONSES = "negativeResponses";
    public static final String ACTIONED = "actioned";

    // Savings
    public static final String AGENT = "agent";
    public static final String PCT_SAVED = "pctSaved";

    /**
     * "availableCredit" differs from AVAIL_CREDIT's "availCredit" under Risk Assessment, so the
     * two constants read different tags.
     */
    public static final String CREDIT_LIMIT = "creditLimit";
    public static final String AVAILABLE_CREDIT = "availableCredit";

    public static final String AVG_SCORE = "avgScore";
    public static final String MIN_SCORE = "minScore";
    public static final String MAX_SCORE = "maxScore";
    public static final String HIGH_SCORE = "highScore";
    public static final String FRAUD_TYPE = "fraudType";

    public static final String TEAM = "team";
    public static final String ANALYST = "analyst";
    public static final String SUPERVISOR = "supervisor";

    /**
     * "hours" is its own tag and differs from TOTAL_HOURS' "totalHours".
     */
    public static final String HOURS = "hours";
    public static final String DHMS = "dhms";

    public static final String CURRENCY_FORMAT = "currencyFormat";
    public static final String CURRENCY = "currency";

    public static final String PERCENT = "percent";

    /**
     * As with FRAUDS and FRAUD, the plural and singular keys differ only by the trailing letters
     * "ies" and "y".
     */
    public static final String FRAUD_ENTITIES = "fraudEntities";
    public static final String FRAUD_ENTITY = "fraudEntity";

    // for reports that have an average column plus a total column
    public static final String AVG_TOTAL_TITLE[] = {"Average", "Total"};
    /**
     * The two arrays run in parallel by index. Index 0 pairs the title "Average" with the key
     * "average", and index 1 pairs "Total" with "total". Each key is its title in lower case, and
     * AVG_TOTAL_CALC[1] equals TOTAL's value, so both arrays must keep the same length and order.
     */
    public static final String AVG_TOTAL_CALC[] = {"average", "total"};

    /**
     * Each value joins two words with a comma. Splitting TIMESTAMP_DATE on "," gives "timestamp"
     * then "date", and the order of the two parts differs between TIMESTAMP_DATE and TIME_DATE.
     */
    public static final String TIMESTAMP_TIME = "timestamp,time";
    public static final String TIMESTAMP_TIMESTAMP = "timestamp,timestamp";
    public static final String TIMESTAMP_DATE = "timestamp,date";
    public static final String DATE_DATE = "date,date";
    public static final String TIME_DATE = "time,date";

    public static final String TZ = "tz";
    public static final String STRATEGY = "strategy";
    public static final String QUEUE = "queue";

    public static final String LOCAL_TIME = "localTime";
    public static final String VALUE_TO_IMG = "valueToImg";
    public static final String DECIMAL = "decimal";


    /**
     * Read as java.text.DecimalFormat patterns, "##0.0" turns 3.456 into "3.5", and "#0.00" turns
     * it into "3.46".
     */
    public static final String _1DECIMAL_FORMAT = "##0.0";
    /**
     * Under DecimalFormat a "%" suffix multiplies by 100 before rounding, so 0.1234 prints as
     * "12.3%" with this pattern and as "12%" with _NUMBER_PERCENT.
     */
    public static final String _1DECIMAL_PERCENT = "#0.0%";
    public static final String _NUMBER_PERCENT = "###0%";
    public static final String _2DECIMAL_FORMAT = "#0.00";
    /**
     * With no decimal places in the pattern, DecimalFormat rounds 41.6 to "42", and a "#" digit
     * only prints where a digit is needed.
     */
    public static final String _NUMBER_FORMAT = "###0";

    //---------------------------------------------------------------------------------------------
    // The minimum number of whitespace characters between generated headers.
    //---------------------------------------------------------------------------------------------
    public static final int MIN_HEADER_SPACE = 3;

    public static final String AMPERSAND = "&";
    /**
     * XML entity for a literal ampersand, since a bare "&" in XML text is not well-formed. Escape
     * only once: replacing AMPERSAND with AMP in text that is already escaped turns "&amp;" into
     * "&amp;amp;".
     */
    public static final String AMP = "&amp;";

    // report parameter tag names
    public static final String SERVICE_MODE = "serviceMode";
    /**
     * The report parameter tag names start here.
     */
    public static final String ACTIVITY_TYPE = "activityType";
    public static final String CARD = "card";
    public static final String CARD_NUMBER = "cardNumber";
    public static final String ENTITY = "entity";
    public static final String ACCOUNT = "account";
    public static final String COUNTRY = "country";
    /**
     * These plural parameter tags differ from the singular column keys "sysBlockCode" and
     * "transBlockCode" declared under Account Status by one trailing "s".
     */
    public static final String BLOCK_CODES = "blockCodes";
    public static final String SYS_BLOCK_CODES = "sysBlockCodes";
    public static final String TRANS_BLOCK_CODES = "transBlockCodes";
    public static final String FRAUD_TYPES = "fraudTypes";
    public static final String AGENTS = "agents";
    public static final String SUPERVISORS = "supervisors";
    public static final String GROUPS = "groups";
    public static final String QUEUES = "queues";
    public static final String ALERT_TYPE = "alertType";
    public static final String MULTI_ORG = "multiOrg";
    public static final String STRATEGIES = "strategies";
    public static final String BUSINESS_UNIT = "businessUnit";

    /**
     * Header date and time tags are separate from the plain START_TIME and END_TIME keys, so a
     * report can carry both forms under different names.
     */
    public static final String HEADER_END_TIME = "headerEndTime";
    public static final String END_TIME = "endTime";
    public static final String START_TIME = "startTime";
    public static final String HEADER_START_TIME = "headerStartTime";
    public static final String HEADER_END_DATE = "headerEndDate";
    public static final String HEADER_START_DATE = "headerStartDate";
    public static final String HEADER_DATE = "headerDate";

    /**
     * Like CONTACT_ID, the value ends in an upper-case "ID", while RULE_ID's value ends in "Id".
     */
    public static final String REPORT_ID = "reportID";
    public static final String REPORT_NAME = "reportName";
    public static final String REPORT = "report";
    public static final String MASK = "mask";
    public static final String REPORT_DATE = "reportDate";

    public static final String STRATEGY_NAME = "strategyName";
    public static final String QUEUE_NAME = "queueName";
    public static final String RULE_NAME = "ruleName";
    public static final String RULE_ID = "ruleId";
    public static final String RULE_TYPE = "ruleType";
    public static final String BUSINESS_UNIT_NAME = "businessUnitName";

    public static final String MULTI_ORG_NAME = "multiOrgName";
    /**
     * The value spells out "Count" and uses the singular "rule", so code must search by
     * "ruleFiringCount" and not by the constant's name.
     */
    public static final String RULES_FIRING_CNT = "ruleFiringCount";
    public static final String ALERT_GEN_CNT = "alertGenCount";
    /**
     * Every value in this group ends in "_rh", whatever the constant name says. Six values are
     * another key here plus that suffix: STRATEGY "strategy" gives "strategy_rh" and RULE_STATE
     * "ruleState" gives "ruleState_rh". BU_RF's "bu_rh" uses a stem that no other constant holds
     * as its value.
     */
    public static final String STRATEGY_RF = "strategy_rh";
    public static final String QUEUE_RF = "queue_rh";
    public static final String BU_RF = "bu_rh";
    public static final String MULTI_ORG_RF = "multiOrg_rh";
    public static final String ALERT_TYPE_RF = "alertType_rh";
    public static final String RULE_RF = "rule_rh";
    public static final String RULE_STATE_RF = "ruleState_rh";
    public static final String RULE = "rule";
    public static final String RULE_STATE = "ruleState";
    public static final String SCORE_RANGE = "scoreRange";

    /**
     * Twenty-four keys numbered 1 to 24, each value carrying a "CNT_" prefix that the constant
     * name leaves out. A loop building "CNT_INTERVAL" + i for i from 1 to 24 yields the same
     * strings in the same order.
     */
    public static final String INTERVAL1 = "CNT_INTERVAL1";
    public static final String INTERVAL2 = "CNT_INTERVAL2";
    public static final String INTERVAL3 = "CNT_INTERVAL3";
    public static final String INTERVAL4 = "CNT_INTERVAL4";
    public static final String INTERVAL5 = "CNT_INTERVAL5";
    public static final String INTERVAL6 = "CNT_INTERVAL6";
    public static final String INTERVAL7 = "CNT_INTERVAL7";
    public static final String INTERVAL8 = "CNT_INTERVAL8";
    public static final String INTERVAL9 = "CNT_INTERVAL9";
    public static final String INTERVAL10 = "CNT_INTERVAL10";
    public static final String INTERVAL11 = "CNT_INTERVAL11";
    public static final String INTERVAL12 = "CNT_INTERVAL12";
    public static final String INTERVAL13 = "CNT_INTERVAL13";
    public static final String INTERVAL14 = "CNT_INTERVAL14";
    public static final String INTERVAL15 = "CNT_INTERVAL15";
    public static final String INTERVAL16 = "CNT_INTERVAL16";
    public static final String INTERVAL17 = "CNT_INTERVAL17";
    public static final String INTERVAL18 = "CNT_INTERVAL18";
    public static final String INTERVAL19 = "CNT_INTERVAL19";
    public static final String INTERVAL20 = "CNT_INTERVAL20";
    public static final String INTERVAL21 = "CNT_INTERVAL21";
    public static final String INTERVAL22 = "CNT_INTERVAL22";
    public static final String INTERVAL23 = "CNT_INTERVAL23";
    public static final String INTERVAL24 = "CNT_INTERVAL24";
    /**
     * "total" is also the second entry of AVG_TOTAL_CALC, so both name the same tag.
     */
    public static final String TOTAL = "total";

    // Strategy Response Rate Report
    public static final String ALERTS_GEN = "alertsGen";
    public static final String CONF_FRAUD = "confFraud";
    public static final String NOT_CONF_FRAUD = "notConfFraud";
    /**
     * "pendActioned", "outstandingNotActioned" and ACTIONED's "actioned" are three distinct tags
     * despite sharing the word.
     */
    public static final String PEND_ACTIONED = "pendActioned";
    public static final String OUTSTANDING_NOT_ACTIONED = "outstandingNotActioned";

    // Fraud Type Report
    public static final String FRAUD_TYPE_DESC = "fraudTypeDesc";

    // Strategy Performance Report
    public static final String PENDING_PCT = "pendingPct";
    /**
     * The value keeps "FP" in upper case mid-word, in contrast to FP_RATIO's "fpRatio".
     */
    public static final String RESOLVED_FP_RATIO = "resolvedFPRatio";

    // Strategy Response Rate Time of Day Report
    public static final String FPRATIO = "FPRatio";
    /**
     * The value abbreviates to "Cnt", unlike FRAUD_COUNT's "fraudCount", so the two constants read
     * different tags.
     */
    public static final String FRAUD_TYPE_CNT = "fraudTypeCnt";

    // Card Detail
    public static final String RESULT_NAME = "resultName";

    // Risk Assessment
    public static final String AVAIL_CREDIT = "availCredit";
    public static final String GAIN_BLOCK_TO_CLOSE = "gainBlockToClose";
    /**
     * The Cnt abbreviation here matches FRAUD_TYPE_CNT's style rather than the spelled-out Count
     * keys.
     */
    public static final String NON_FRAUD_CNT = "nonFraudCnt";
    public static final String OTHER_FRAUD_CNT = "otherFraudCnt";

    //Fraud Pattern Detail
    public static final String MCC = "mcc";
    /**
     * The value uses the short "mer" prefix, and it differs from MER_CNTRY_CD's "merCntryCd" in
     * the Recent 10 transactions group.
     */
    public static final String MERCHANT_COUNTRY = "merCountry";
    public static final String CREATE_SCORE = "createScore";

    //Recent 10 transactions
    public static final String TRAN_DATE = "tranDate";
    public static final String TRAN_TIME = "tranTime";
    public static final String TRAN_AMT = "tranAmt";
    public static final String MER_NAME = "merName";
    public static final String MER_CITY = "merCity";
    public static final String MER_CNTRY_CD = "merCntryCd";
    /**
     * "mccCD" ends in upper-case "CD" and is a separate tag from MCC's "mcc", while MER_CNTRY_CD's
     * value ends in "Cd".
     */
    public static final String MCC_CD = "mccCD";
    public static final String POS_CODE = "posCode";
    public static final String AUTH_DECISION = "authDecision";
    
    //Fraud Loss and Recovery Report
    public static final String AVL_CRD_AT_CRT = "avlCrdAtCrt";
    /**
     * The three loss keys share the "loss" prefix and differ only by the range words in the
     * middle, so each table column must use its exact value.
     */
    public static final String LOSS_CRT_TO_CLOSE = "lossCrtToClose";
    public static final String LOSS_OPEN_TO_CLOSE = "lossOpenToClose";
    public static final String LOSS_CRT_TO_OPEN = "lossCrtToOpen";
  
    //Fraud Pattern Detail
    public static final String VERIFY_RESULT = "verifyResult";
    
    public static final String AGENT_BLOCK = "agentBlock";
    /**
     * The value keeps "CF" in upper case after the "agent" prefix, so "agentCf" would not match
     * it.
     */
    public static final String AGENT_CF ="agentCF";
    
    

}
