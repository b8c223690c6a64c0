/*
 * Holds shared string keys, number patterns and small two-slot arrays for the PDF report code,
 * with no behaviour or state beyond public static final constants. PdfAutoGenerateColumnsImpl uses
 * STRATEGY, BUSINESS_UNIT, MULTI_ORG and ALERT_TYPE as its fixed column properties and compares
 * them with equals, so changing a value changes which branch a column takes. It also reads TZ from
 * the "params" request attribute and passes _NUMBER_FORMAT, AVG_TOTAL_CALC and MIN_HEADER_SPACE
 * into every cell it builds. String matching is case-sensitive, so the exact spelling of each
 * value matters.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;

public class PdfConstants
{
	public static final String ALERT_SERVICE = "alertService";
	public static final String SERVICE_TIMESTAMP = "serviceTimestamp";
	
	public static final String SENT_SECURE_MSG = "sentSecureMsg";
	public static final String SENT_SMS = "sentSms";
	public static final String INVALID_CONTACT_DETAILS = "invalidContactDetails";
	public static final String SENT_EMAIL = "sentEmail";
	public static final String SENT_LETTER = "sentLetter";
	public static final String LEFT_MESSAGE = "leftMessage";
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
    public static final String NUM = "num";
    
	/**
	 * CONTACT_ID ends in upper-case "ID" ("contactID") while ALERT_ID ends in "Id" ("alertId"), so
	 * each key must be spelled exactly as written.
	 */
	public static final String CONTACT_ID = "contactID";
	public static final String CONTACT_TYPE = "contactType";
	public static final String ALERT_ID = "alertId";
	public static final String FRAUD_SCORE = "fraudScore";
	public static final String SCORE_MULTI = "scoreMulti";
	public static final String TIME_WORKING = "timeWorking";
	public static final String ACTION_TYPE = "actionType";
	public static final String MEMO_TEXT = "memoText";

	public static final String CONTACT_HOME_PHONE = "contactHomePhone";
	public static final String CONTACT_WORK_PHONE = "contactWorkPhone";
	public static final String CONTACT_MOBILE_PHONE = "contactMobilePhone";

	/**
	 * The count keys here all end in "Count", and they are separate from the bare action keys
	 * further down, such as SKIP "skip" and REROUTE "reroute".
	 */
	public static final String USER_NAME = "userName";
	public static final String SKIP_COUNT = "skipCount";
	public static final String RESCHEDULE_COUNT = "rescheduleCount";
	public static final String SAVE_PENDING_COUNT = "savePendingCount";
	public static final String SAVE_PENDING_WITH_BLOCK_COUNT = "savePendingWithBlockCount";
	public static final String REROUTE_COUNT = "rerouteCount";
	public static final String VERIFIED_ACTIVITY_COUNT = "verifiedActivityCount";
	public static final String CONFIRMED_FRAUD_COUNT = "confirmedFraudCount";

	public static final String STATUS_DATE = "statusDate";
	public static final String STATUS_TIME = "statusTime";
	public static final String AVAILABLE = "available";
	public static final String AGENTS_ON = "agentsOn";
	public static final String SIGN_ON = "signOn";
	public static final String ALERT_VALUE = "alertValue";
	public static final String ACTION_TIMESTAMP = "actionTimestamp";

	/**
	 * Eight prefix pairs follow, each made of a "<prefix>Frauds" key and a "<prefix>FP" key, with
	 * the TK pair listing FP first. The prefix part of each value is upper case and the suffix
	 * keeps mixed case, e.g. "CNPFrauds".
	 */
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
	public static final String TKFP = "TKFP";
	public static final String TKFRAUDS = "TKFrauds";
	public static final String CNPFRAUDS = "CNPFrauds";
	public static final String CNPFP = "CNPFP";
	public static final String LOFRAUDS = "LOFrauds";
	public static final String LOFP = "LOFP";
	
	/**
	 * A ninth pair of the same shape. The totals below switch to lower camel case instead,
	 * "totalFrauds" and "totalFP".
	 */
	public static final String STFRAUDS = "STFrauds";
	public static final String STFP = "STFP";
	

	
	public static final String TOTAL_FRAUDS = "totalFrauds";
	public static final String TOTAL_FP = "totalFP";
	public static final String FRAUD_TYPE_CODE = "fraudTypeCode";
	public static final String FRAUD_COUNT = "fraudCount";
	public static final String PENETRATION_RATE = "penetrationRate";

	public static final String ROUTE_TO_QUEUE = "routeToQueue";
	public static final String SKIPPED = "skipped";
	/**
	 * RESCHEDULED ("rescheduled") and SKIPPED ("skipped") are distinct from RESCHEDULE and SKIP
	 * declared later, which lack the "d" or "ped" ending.
	 */
	public static final String RESCHEDULED = "rescheduled";

	/**
	 * Each value spells its constant name in lower camel case, e.g. PREV_DAY_WORK_UNIT_CARRY_OVER
	 * is "prevDayWorkUnitCarryOver".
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

	/**
	 * These shorter keys never collide with the work-unit family above: CARRY_OVER is "carryOver",
	 * not "prevDayWorkUnitCarryOver", and PENETRATION is "penetration", not "penetrationRate".
	 */
	public static final String CLOSED_ALERTS = "closedAlerts";
        public static final String UNSCHEDULED_REVIEWED = "unscheduledReviewed";
	public static final String PENETRATION = "penetration";
	public static final String SCHEDULED_REVIEWED = "scheduledReviewed";
	public static final String UNSCHEDULED = "unscheduled";
	public static final String NEW_ALERTS = "newAlerts";
	public static final String CARRY_OVER = "carryOver";
	public static final String SCHEDULED = "scheduled";
	public static final String TOTAL_ALERTS = "totalAlerts";

	public static final String LAG_TIME = "lagTime";
	public static final String CALL_RESULT = "callResult";
	public static final String TOTAL_TIME = "totalTime";
	public static final String CALL_DATE = "callDate";
	public static final String DAY_PART = "dayPart";
	public static final String ACTION_TAKEN = "actionTaken";
	public static final String CONFIRMED_FRAUD = "confirmedFraud";
	public static final String PREVENTED = "prevented";
	public static final String TOTAL_HOURS = "totalHours";
	public static final String FP_RATIO = "fpRatio";


	public static final String VERIFIED_OK = "verifiedOk";
	public static final String PEND_BLOCK = "pendBlock";
	/**
	 * PEND's value is a prefix of PEND_BLOCK's value ("pendBlock"), so only whole-value comparison
	 * keeps the two apart.
	 */
	public static final String PEND = "pend";
	public static final String RESCHEDULE = "reschedule";
	public static final String REROUTE = "reroute";
	public static final String SKIP = "skip";
	public static final String ANALYST_ACTIONS = "analystActions";
	public static final String RESOLVED_RATE = "resolvedRate";
	public static final String FRAUD_PCT = "fraudPct";
	public static final String FRAUDS = "frauds";
	public static final String FRAUD = "fraud";
	public static final String RESOLVED_PCT = "resolvedPct";
	public static final String RESOLVED = "resolved";


	public static final String UNKNOWN_BLOCK = "unknownBlock";

	/**
	 * These two values equal their upper-case constant names, so a lower-case "upht" would not
	 * match under case-sensitive comparison.
	 */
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

	/**
	 * NEGATIVE_RESPONSE and NEGATIVE_RESPONSES differ only by a trailing "s", as FRAUD and FRAUDS
	 * do above; each pair is two separate keys.
	 */
	public static final String NEGATIVE_RESPONSE = "negativeResponse";
	public static final String NEGATIVE_RESPONSES = "negativeResponses";
	public static final String ACTIONED = "actioned";

	public static final String AGENT = "agent";
	public static final String PCT_SAVED = "pctSaved";
	public static final String CREDIT_LIMIT = "creditLimit";
	/**
	 * AVAILABLE_CREDIT ("availableCredit") is separate from AVAIL_CREDIT ("availCredit") further
	 * down and from AVAILABLE ("available").
	 */
	public static final String AVAILABLE_CREDIT = "availableCredit";

	public static final String AVG_SCORE = "avgScore";
	public static final String MIN_SCORE = "minScore";
	public static final String MAX_SCORE = "maxScore";
	public static final String HIGH_SCORE = "highScore";

	/**
	 * Singular and plural forms are distinct keys: FRAUD_TYPE "fraudType" vs FRAUD_TYPES
	 * "fraudTypes", and AGENT "agent" vs AGENTS "agents".
	 */
	public static final String FRAUD_TYPE = "fraudType";
	public static final String TEAM = "team";
	public static final String ANALYST = "analyst";
	public static final String SUPERVISOR = "supervisor";	
	public static final String HOURS = "hours";
	public static final String DHMS = "dhms";	
	public static final String CURRENCY_FORMAT = "currencyFormat";
	public static final String CURRENCY = "currency";
	public static final String PERCENT = "percent";

    // Fraud Entities	
	public static final String FRAUD_ENTITIES = "fraudEntities";
	public static final String FRAUD_ENTITY = "fraudEntity";

    
	/**
	 * These arrays have two slots in the same order as AVG_TOTAL_TITLE, so slot 0 lines up with
	 * the average title and slot 1 with the total title. NO_CALC puts "n/a" in both slots.
	 */
	public static final String[] NO_CALC = { "n/a", "n/a" };

	/**
	 * Fills only the first slot with "average" and leaves the second as "n/a".
	 */
	public static final String[] AVG_NA_CALC = { "average", "n/a" };

	/**
	 * These are English titles. PdfAutoGenerateColumnsImpl builds its own localized array under
	 * the same name and passes that array instead of this one.
	 */
	public static final String[] AVG_TOTAL_TITLE = { "Average", "Total" };

	/**
	 * Passed with the title array to each hourly NumberValueCell, so "average" pairs with the
	 * first title and "total" with the second.
	 */
	public static final String[] AVG_TOTAL_CALC = { "average", "total" };

	/**
	 * Each of these five values is two lower-case words joined by a single comma with no space, so
	 * splitting on "," yields exactly two parts: "timestamp,date" gives "timestamp" and "date".
	 */
	public static final String TIMESTAMP_TIME = "timestamp,time";

	public static final String TIMESTAMP_TIMESTAMP = "timestamp,timestamp";

	public static final String TIMESTAMP_DATE = "timestamp,date";
	public static final String DATE_DATE = "date,date";

	public static final String TIME_DATE = "time,date";
	/**
	 * Key of the offset in the "params" request attribute. convertToGMT parses its value as
	 * integer minutes and divides it by 60, so the entry must be present and numeric.
	 */
	public static final String TZ = "tz";
    /**
     * Together with BUSINESS_UNIT, MULTI_ORG and ALERT_TYPE, this forms the four fixed leading
     * columns; columnToAdd tests these four before treating a property as an hour.
     */
    public static final String STRATEGY = "strategy";
    public static final String QUEUE = "queue";
    public static final String LOCAL_TIME = "localTime";
	
	public static final String VALUE_TO_IMG = "valueToImg";
	public static final String DECIMAL = "decimal";
	/**
	 * Read as a DecimalFormat pattern, # is an optional digit and 0 a required one, so 3.14159
	 * formats as "3.1" and 7 as "7.0".
	 */
	public static final String _1DECIMAL_FORMAT = "##0.0";
	/**
	 * The % suffix multiplies by 100 before formatting, so 0.1234 becomes "12.3%".
	 */
	public static final String _1DECIMAL_PERCENT = "#0.0%";
	/**
	 * Also scaled by 100 but with no decimals, so 0.5 becomes "50%".
	 */
	public static final String _NUMBER_PERCENT = "###0%";
	/**
	 * Always two decimals, so 2.5 becomes "2.50" and 0 becomes "0.00".
	 */
	public static final String _2DECIMAL_FORMAT = "#0.00";
	/**
	 * Whole numbers only, so 42.0 prints as "42". This is the format given to every cell that
	 * PdfAutoGenerateColumnsImpl builds.
	 */
	public static final String _NUMBER_FORMAT   = "###0";
	
	/**
	 * Hourly cells pass MIN_HEADER_SPACE - 3, which is 0 while this stays 3; raising this raises
	 * that argument by the same amount.
	 */
	public static final int MIN_HEADER_SPACE = 3;
	
	public static final String AMPERSAND = "&";
	/**
	 * "&amp;" is the XML and HTML entity for the character in AMPERSAND.
	 */
	public static final String AMP = "&amp;";
	
	public static final String SERVICE_MODE = "serviceMode";
	
    //Report Parameters
	public static final String ACTIVITY_TYPE = "activityType";
	/**
	 * CARD ("card") and CARD_NUMBER ("cardNumber") are different keys. SYS_BLOCK_CODES and
	 * TRANS_BLOCK_CODES are plural keys distinct from the singular SYS_BLOCK_CODE and
	 * TRANS_BLOCK_CODE declared earlier.
	 */
	public static final String CARD = "card";
	public static final String CARD_NUMBER = "cardNumber";
	public static final String ENTITY = "entity";
	public static final String ACCOUNT = "account";
	public static final String COUNTRY = "country";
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
	/**
	 * STRATEGIES ("strategies") is not interchangeable with STRATEGY ("strategy"), and only the
	 * singular form is one of the fixed column properties.
	 */
	public static final String STRATEGIES = "strategies";
	public static final String BUSINESS_UNIT = "businessUnit";
	
	/**
	 * Header and plain variants are separate keys, e.g. "headerStartTime" and "startTime", so
	 * setting one never sets the other.
	 */
	public static final String HEADER_END_TIME = "headerEndTime";
	public static final String END_TIME = "endTime";
	public static final String START_TIME = "startTime";
	public static final String HEADER_START_TIME = "headerStartTime";
	public static final String HEADER_END_DATE = "headerEndDate";
	public static final String HEADER_START_DATE = "headerStartDate";
	public static final String HEADER_DATE = "headerDate";
	
	/**
	 * REPORT_ID is "reportID" with upper-case ID, unlike RULE_ID "ruleId", so lookups must match
	 * that spelling.
	 */
	public static final String REPORT_ID = "reportID";
	public static final String REPORT_NAME = "reportName";
    public static final String REPORT = "report";
	public static final String MASK = "mask";
	public static final String REPORT_DATE = "reportDate";

	/**
	 * BUSINESS_UNIT_NAME ("businessUnitName") and MULTI_ORG_NAME ("multiOrgName") extend the fixed
	 * column keys without being equal to them.
	 */
	public static final String STRATEGY_NAME = "strategyName";
	public static final String QUEUE_NAME = "queueName";
	public static final String RULE_NAME = "ruleName";
	public static final String RULE_ID = "ruleId";
	public static final String RULE_TYPE = "ruleType";
	public static final String BUSINESS_UNIT_NAME = "businessUnitName";
	public static final String MULTI_ORG_NAME = "multiOrgName";
	/**
	 * The CNT in these names does not appear in the values: RULES_FIRING_CNT is "ruleFiringCount"
	 * and ALERT_GEN_CNT is "alertGenCount".
	 */
	public static final String RULES_FIRING_CNT = "ruleFiringCount";
	public static final String ALERT_GEN_CNT = "alertGenCount";
	
	// Rule Frequency (rf)

	public final static String STRATEGY_RF = "strategy_rh";
	/**
	 * Every name in this group ends in RF, but every value ends in "_rh", e.g. "strategy_rh";
	 * lookups must use the value.
	 */
	public final static String QUEUE_RF = "queue_rh";
	public final static String BU_RF = "bu_rh";
	
	public final static String MULTI_ORG_RF = "multiOrg_rh";
	public final static String ALERT_TYPE_RF = "alertType_rh";	
	
	public final static String RULE_RF = "rule_rh";
	public final static String RULE_STATE_RF = "ruleState_rh";
	
	/**
	 * RULE and RULE_STATE are the same words as RULE_RF and RULE_STATE_RF without the "_rh"
	 * suffix, and they are distinct keys.
	 */
	public final static String RULE = "rule";
	public static final String RULE_STATE = "ruleState";
	
	public static final String SCORE_RANGE = "scoreRange";
	
	/**
	 * Twenty-four keys share the "CNT_INTERVAL" prefix with a number from 1 to 24 appended and no
	 * padding. This makes "CNT_INTERVAL1" a prefix of "CNT_INTERVAL10" through "CNT_INTERVAL19",
	 * so whole values must be compared.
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
	 * TOTAL is "total", the same text as slot 1 of AVG_TOTAL_CALC, although the two are separate
	 * constants.
	 */
	public static final String TOTAL = "total";

	public static final String ALERTS_GEN = "alertsGen";
	/**
	 * CONF_FRAUD ("confFraud") is a separate key from CONFIRMED_FRAUD ("confirmedFraud").
	 */
	public static final String CONF_FRAUD = "confFraud";
	public static final String NOT_CONF_FRAUD = "notConfFraud";
	public static final String PEND_ACTIONED = "pendActioned";
	public static final String OUTSTANDING_NOT_ACTIONED = "outstandingNotActioned";
	public static final String FRAUD_TYPE_DESC = "fraudTypeDesc";
	public static final String PENDING_PCT = "pendingPct";
	public static final String RESOLVED_FP_RATIO = "resolvedFPRatio";
	/**
	 * FPRATIO ("FPRatio") and FP_RATIO ("fpRatio") differ only in case and never match each other
	 * under String.equals.
	 */
	public static final String FPRATIO = "FPRatio";
	
	public static final String FRAUD_TYPE_CNT = "fraudTypeCnt";
	public static final String RESULT_NAME = "resultName";
	public static final String AVAIL_CREDIT = "availCredit";
	public static final String GAIN_BLOCK_TO_CLOSE = "gainBlockToClose";
	public static final String NON_FRAUD_CNT = "nonFraudCnt";
	public static final String OTHER_FRAUD_CNT = "otherFraudCnt";

	/**
	 * MCC ("mcc") and MCC_CD ("mccCD") are different keys, as are MERCHANT_COUNTRY ("merCountry")
	 * and MER_CNTRY_CD ("merCntryCd").
	 */
	public static final String MCC = "mcc";
	public static final String MERCHANT_COUNTRY = "merCountry";
	public static final String CREATE_SCORE = "createScore";
	public static final String TRAN_DATE = "tranDate";
	public static final String TRAN_TIME = "tranTime";
	public static final String TRAN_AMT = "tranAmt";
	public static final String MER_NAME = "merName";
	public static final String MER_CITY = "merCity";
	public static final String MER_CNTRY_CD = "merCntryCd";
	public static final String MCC_CD = "mccCD";
	public static final String POS_CODE = "posCode";
	
    
	public static final String AUTH_DECISION = "authDecision";
	public static final String AVL_CRD_AT_CRT = "avlCrdAtCrt";
	public static final String LOSS_CRT_TO_CLOSE = "lossCrtToClose";
	public static final String LOSS_OPEN_TO_CLOSE = "lossOpenToClose";
	public static final String LOSS_CRT_TO_OPEN = "lossCrtToOpen";
	
	public static final String VERIFY_RESULT = "verifyResult";
	
	public static final String AGENT_BLOCK = "agentBlock";
	/**
	 * AGENT_CF keeps CF in upper case, giving "agentCF".
	 */
	public static final String AGENT_CF = "agentCF";
	
}
