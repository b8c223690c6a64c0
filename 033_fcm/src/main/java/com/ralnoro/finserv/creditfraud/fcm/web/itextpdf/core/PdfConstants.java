/*
 * Holds the string keys and number patterns shared by the PDF report table code, grouped by
 * report. Most String values are property or parameter names compared with equals, so a value here
 * must match its counterpart exactly, including case. PdfAutoGenerateColumnsImpl compares column
 * names against STRATEGY, BUSINESS_UNIT, MULTI_ORG and ALERT_TYPE, reads TZ from the params map
 * and gives every cell _NUMBER_FORMAT. The String arrays pair an average slot with a total slot.
 * The class has no methods and no state beyond these constants.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;

/**
 * Contains constants used in PDF report tables.
 * 
 *
 */
public class PdfConstants {
	
	/**
	 * Column keys are camelCase strings matched case-sensitively, so the casing differs between
	 * CONTACT_ID's "contactID" and ALERT_ID's "alertId". Code must use the exact value.
	 */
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
	public static final String BLOCK_CODE = "blockCode";
	public static final String BLOCK_DATE = "blockDate";
	public static final String MAX_TIME = "maxTime";
	public static final String MIN_TIME = "minTime";
	public static final String NUM_CHECKED_OUT = "numCheckedOut";	
	public static final String NUM = "num";
	public static final String CONTACT_ID = "contactID";
	public static final String CONTACT_TYPE = "contactType";
	public static final String ALERT_ID = "alertId";
	public static final String FRAUD_SCORE = "fraudScore";
	public static final String TIME_WORKING = "timeWorking";
	public static final String ACTION_TYPE = "actionType";
	public static final String MEMO_TEXT = "memoText";
	public static final String CONTACT_HOME_PHONE = "contactHomePhone";
	public static final String CONTACT_WORK_PHONE = "contactWorkPhone";
	public static final String CONTACT_MOBILE_PHONE = "contactMobilePhone";
	public static final String USER_NAME = "userName";
	/**
	 * SKIP_COUNT and SKIP further down hold different strings, "skipCount" and "skip", so they are
	 * separate keys; the same holds for RESCHEDULE_COUNT and RESCHEDULE.
	 */
	public static final String SKIP_COUNT="skipCount";
	public static final String RESCHEDULE_COUNT="rescheduleCount";
	public static final String SAVE_PENDING_COUNT="savePendingCount";
	public static final String SAVE_PENDING_WITH_BLOCK_COUNT="savePendingWithBlockCount";
	public static final String REROUTE_COUNT="rerouteCount";
	public static final String VERIFIED_ACTIVITY_COUNT="verifiedActivityCount";
	public static final String CONFIRMED_FRAUD_COUNT="confirmedFraudCount";	
	public static final String STATUS_DATE="statusDate";
	public static final String STATUS_TIME="statusTime";
	public static final String AVAILABLE="available";
	public static final String AGENTS_ON="agentsOn";
	public static final String SIGN_ON="signOn";
	public static final String ALERT_VALUE = "alertValue";
	public static final String ACTION_TIMESTAMP = "actionTimestamp";
	// Effectiveness Report - Event Sensor/SPA Report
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
	public static final String STFRAUDS = "STFrauds";
	public static final String STFP = "STFP";
	/**
	 * The totals switch back to a lowercase first letter, so "totalFrauds" is not the same key as
	 * any "...Frauds" prefix key above.
	 */
	public static final String TOTAL_FRAUDS = "totalFrauds";
	public static final String TOTAL_FP = "totalFP";
	
	// Effectiveness Report - Scoring Model Report
	public static final String FRAUD_TYPE_CODE = "fraudTypeCode";
	public static final String FRAUD_COUNT = "fraudCount";
	public static final String PENETRATION_RATE = "penetrationRate";
	
	//  Effectiveness Report - Work Unit Report
	public static final String ROUTE_TO_QUEUE = "routeToQueue";  //"ROUTE to Queue"
	public static final String SKIPPED = "skipped"; 
	public static final String RESCHEDULED = "rescheduled"; 
	public static final String WORK_UNIT_RESOLVED_RATE = "workUnitResolvedRate"; //"Work UNIT resolved rate"
	public static final String RESOLVED_WORK_UNITS = "resolvedWorkUnits";  //"resolved work units"
	public static final String ACTIONED_WORK_UNITS = "actionedWorkUnits"; //"actioned work units"
	public static final String UNSCHEDULED_REVIEWED_WORK_UNITS = "unscheduledReviewedWorkUnits"; //"Unscheduled reviewed work units"
	public static final String WORK_UNIT_PENETRATION_RATE = "workUnitPenetrationRate"; //"Work UNIT penetration rate"
	public static final String SCHEDULED_ACTIONED_WORK_UNITS = "scheduledActionedWorkUnits"; //"scheduled actioned work units"
	public static final String UNSCHEDULED_WORK_UNITS = "unscheduledWorkUnits";  //"unscheduled work units"
	public static final String NEW_WORK_UNITS = "newWorkUnits"; //"New work units"
	public static final String WORK_UNIT_OPPORTUNITIES = "workUnitOpportunities"; //"Work UNIT opportunities"
	public static final String PREV_DAY_WORK_UNIT_CARRY_OVER = "prevDayWorkUnitCarryOver";  //"Prev. day work unit carry over"
	public static final String SCHEDULED_WORK_UNITS = "scheduledWorkUnits"; //"scheduled work units"
	public static final String TOTAL_WORK_UNITS = "totalWorkUnits"; //"Total work units"
	public static final String ALERT_MOVEMENT = "alertMovement";  //"ALERT movement
	public static final String NEXT_DAY_WORK_UNIT_CARRY_OVER = "nextDayWorkUnitCarryOver";  //"NEXT DAY work unit carry over"
	public static final String CLOSED_ALERTS = "closedAlerts"; //"Closed alerts"
	public static final String UNSCHEDULED_REVIEWED = "unscheduledReviewed";  //"Unscheduled reviewed"
	public static final String PENETRATION = "penetration"; //"penetration"
	public static final String SCHEDULED_REVIEWED = "scheduledReviewed";  //"scheduled reviewed"
	public static final String UNSCHEDULED = "unscheduled";  //"unscheduled"
	public static final String NEW_ALERTS = "newAlerts"; //"New ALERTS"
	public static final String CARRY_OVER = "carryOver";  //"carry over"
	public static final String SCHEDULED = "scheduled"; //"scheduled"
	public static final String TOTAL_ALERTS = "totalAlerts"; //"Total ALERTS"
	/**
	 * FRAUDS "frauds" and FRAUD "fraud" are distinct strings, as are RESOLVED_RATE, RESOLVED_PCT
	 * and RESOLVED. Each must be used where its column expects it.
	 */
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
	public static final String PEND = "pend";
	public static final String RESCHEDULE  = "reschedule";
	public static final String REROUTE = "reroute";
	public static final String SKIP = "skip";
	public static final String ANALYST_ACTIONS = "analystActions";
	public static final String RESOLVED_RATE = "resolvedRate";
	public static final String FRAUD_PCT= "fraudPct";
	public static final String  FRAUDS = "frauds";
	public static final String  FRAUD ="fraud";
	public static final String RESOLVED_PCT = "resolvedPct";
	public static final String RESOLVED = "resolved";
	public static final String PENDING_BLOCK = "pendingBlock";
	// Efficiency Report Hourly Report
	public static final String UPHT = "UPHT";  // Updates per hour of Time
	public static final String UPWH = "UPWH";  // Updates per hour of Work
	
	// Efficiency Report User Output Report
	public static final String FPH_WORK = "fphWork";  // Frauds per hour of work
	public static final String FPH_STRATEGY = "fphStrategy";  // Frauds per hour in Strategy 
	public static final String PCT_IDLE = "pctIdle"; //  % Idle Time
	public static final String PCT_WORK = "pctWork"; // % Work Time
	public static final String AVG_IDLE_TIME = "avgIdleTime";  // Avg Idle Time
	public static final String AVG_WORK_TIME= "avgWorkTime"; // avg Work Time	
	public static final String AVG_TIME = "avgTime";
	public static final String IDLE_TIME = "idleTime";
	public static final String PAUSE_TIME = "pauseTime";
	public static final String WORK_TIME = "workTime";
	public static final String OUTBOUND_WORK_TIME = "outboundWorkTime";
	public static final String INBOUND_WORK_TIME = "inboundWorkTime";
	public static final String TOTAL_TIME_IN_STRATEGY = "totalTimeInStrategy";
	
	// Alert Action Report
	public static final String CONFIRMED_FRAUDS = "confirmedFrauds";
	
	/**
	 * ACTIONED is a standalone key, separate from ACTIONED_WORK_UNITS above.
	 */
	public static final String ACTIONED = "actioned";
	
	// Case Summary Report
	public static final String AGENT = "agent";
	/**
	 * Keys for the case summary table; AVG_SCORE, MIN_SCORE and HIGH_SCORE are three separate
	 * columns.
	 */
	public static final String PCT_SAVED = "pctSaved";
	public static final String CREDIT_LIMIT = "creditLimit";
	public static final String AVAILABLE_CREDIT = "availableCredit";
	public static final String AVG_SCORE = "avgScore";
	public static final String MIN_SCORE = "minScore";
	public static final String HIGH_SCORE = "highScore";
	
	// Fraud Summary Report
	public static final String FRAUD_TYPE = "fraudType";
	/**
	 * TEAM, ANALYST and SUPERVISOR are singular column keys. The plural parameter keys, such as
	 * SUPERVISORS, sit under the other parameters below.
	 */
	public static final String TEAM = "team";
	public static final String ANALYST = "analyst";
	public static final String SUPERVISOR = "supervisor";
	
	public static final String HOURS = "hours";
	public static final String DHMS = "dhms";
	
	
	//Formats
	public static final String CURRENCY_FORMAT = "currencyFormat";
	/**
	 * These name a kind of format rather than holding a pattern; the actual patterns are the
	 * underscore-prefixed constants further down.
	 */
	public static final String CURRENCY="currency";	
	public static final String PERCENT="percent";
	
	//For ConfirmedFraudsReport
	
	public static final String FRAUD_ENTITIES = "fraudEntities";
	/**
	 * FRAUD_ENTITY and FRAUD_ENTITIES differ only by the plural ending, so each lookup must use
	 * the intended one.
	 */
	public static final String FRAUD_ENTITY = "fraudEntity";
	
	/**
	 * Two-element arrays with the average slot first and the total slot second, matching
	 * AVG_TOTAL_TITLE. PdfAutoGenerateColumnsImpl builds a localized counterpart of
	 * AVG_TOTAL_TITLE and passes each hour cell a fresh array equal in content to AVG_TOTAL_CALC.
	 */
	public static final String[] 	NO_CALC = {"n/a", "n/a"};
	public static final String[] 	AVG_NA_CALC = {"average", "n/a"};
	public static final String[] AVG_TOTAL_TITLE = {"Average", "Total"};
	public static final String[] AVG_TOTAL_CALC = {"average", "total"};
	
	/**
	 * Each value joins two lowercase words with a comma, so code matching one must compare the
	 * whole string or split it on the comma. Three of the four start with "timestamp".
	 */
	public static final String TIMESTAMP_TIME= "timestamp,time";
	public static final String TIMESTAMP_TIMESTAMP = "timestamp,timestamp";
	public static final String TIMESTAMP_DATE = "timestamp,date";
	public static final String DATE_DATE = "date,date";
	
	/**
	 * PdfAutoGenerateColumnsImpl reads this entry from the params map, parses it as an int and
	 * divides it by 60 before adding it to an hour, so it must be an integer string; 120 shifts
	 * hours by 2.
	 */
	public static final String TZ = "tz";
	/**
	 * STRATEGY is also the property name of the first fixed column built by
	 * PdfAutoGenerateColumnsImpl.
	 */
	public static final String STRATEGY = "strategy";
	public static final String QUEUE = "queue";
	public static final String LOCAL_TIME = "localTime";
	public static final String VALUE_TO_IMG  = "valueToImg";
	public static final String DECIMAL = "decimal";
	
	// Formats
	public static final String _1DECIMAL_FORMAT = "##0.0";
	public static final String _1DECIMAL_PERCENT = "#0.0%";
	public static final String _NUMBER_PERCENT = "###0%";
	public static final String _2DECIMAL_FORMAT = "#0.00";
	/**
	 * PdfAutoGenerateColumnsImpl gives this pattern to every column it creates; under
	 * DecimalFormat, 12.7 formats as "13".
	 */
	public static final String _NUMBER_FORMAT = "###0";

	// New Constants for PDF
	public static final int MIN_HEADER_SPACE = 3;		// MIN HEIGHT (or) SPACE NEEDED IN A PAGE
	/**
	 * AMPERSAND is the raw character and AMP its escaped form, so replacing one with the other
	 * turns "R&D" into "R&amp;D".
	 */
	public static final String AMPERSAND="&";			// FOR REPORTS WITH STRATEGY NAME AS RULE NAME, FORMAT THE STRING
	/**
	 * AMP is the HTML/XML character reference for AMPERSAND. Apply the replacement only once:
	 * applying it to text that already holds "&amp;" produces "&amp;amp;".
	 */
	public static final String AMP="&amp;";				// TO APPEAR IN RECOGNISED FORM EITHER IN PDF OR HTML FORM
	
	// Other parameters
	public static final String SERVICE_MODE =  "serviceMode";
	/**
	 * Parameter keys for filters. Plural forms such as AGENTS, QUEUES and STRATEGIES are distinct
	 * from the singular column keys like AGENT, QUEUE and STRATEGY.
	 */
	public static final String ACTIVITY_TYPE =  "activityType";
	public static final String CARD =  "card";
	public static final String CARD_NUMBER =  "cardNumber";
	public static final String ENTITY  =  "entity";
	public static final String ACCOUNT =  "account";
	public static final String COUNTRY =  "country";
	public static final String BLOCK_CODES  =  "blockCodes";
	public static final String FRAUD_TYPES  =  "fraudTypes";
	public static final String AGENTS =  "agents";
	public static final String SUPERVISORS =  "supervisors";
	public static final String GROUPS =  "groups";
	public static final String QUEUES  =  "queues";
	/**
	 * These four values are the fixed column names that PdfAutoGenerateColumnsImpl checks with
	 * equals, together with STRATEGY above.
	 */
	public static final String ALERT_TYPE = "alertType";
	public static final String MULTI_ORG = "multiOrg";
	public static final String STRATEGIES  =  "strategies";
	public static final String BUSINESS_UNIT =  "businessUnit";
	/**
	 * Header label keys come in start/end pairs for time and date, plus HEADER_DATE for a single
	 * date. END_TIME and START_TIME are the non-header counterparts.
	 */
	public static final String HEADER_END_TIME =  "headerEndTime";			// Time Label RELATED CONSTANTS
	public static final String END_TIME =  "endTime";
	public static final String START_TIME =  "startTime";
	public static final String HEADER_START_TIME =  "headerStartTime";		// Time Label RELATED CONSTANTS
	public static final String HEADER_END_DATE =  "headerEndDate";			// Date Label RELATED CONSTANTS
	public static final String HEADER_START_DATE =  "headerStartDate";		// Date Label RELATED CONSTANTS
	public static final String HEADER_DATE =  "headerDate";					// Date Label RELATED CONSTANTS
	
	// Report Identifiers
	public static final String REPORT_ID = "reportID";
	/**
	 * Identifiers and names of a report and its selections; RULES_FIRING_CNT holds
	 * "ruleFiringCount" and ALERT_GEN_CNT holds "alertGenCount", not their constant names.
	 */
	public static final String REPORT_NAME = "reportName"; 
	public static final String REPORT = "report"; 
	public static final String MASK = "mask"; 
	public static final String REPORT_DATE =  "reportDate";		
	public static final String STRATEGY_NAME = "strategyName"; 
	public static final String QUEUE_NAME = "queueName"; 
	public static final String RULE_NAME = "ruleName";
	public static final String RULE_ID = "ruleId";
	public static final String RULE_TYPE = "ruleType";
	public static final String BUSINESS_UNIT_NAME = "businessUnitName";  
	public static final String MULTI_ORG_NAME = "multiOrgName";
	public static final String RULES_FIRING_CNT = "ruleFiringCount";
	public static final String ALERT_GEN_CNT = "alertGenCount";
	/**
	 * Each _RF constant holds a value ending in "_rh", so code must use the constant rather than
	 * build a value from the constant's name.
	 */
	public static final String STRATEGY_RF = "strategy_rh";
	public static final String QUEUE_RF = "queue_rh";
	public static final String BU_RF = "bu_rh";
	public static final String MULTI_ORG_RF = "multiOrg_rh";
	public static final String ALERT_TYPE_RF = "alertType_rh";
	public static final String RULE_RF = "rule_rh";
	public static final String RULE_STATE_RF = "ruleState_rh";
	public static final String RULE  =  "rule";	
	public static final String RULE_STATE = "ruleState";
	public static final String SCORE_RANGE = "scoreRange";
	/**
	 * Twenty-four interval count keys numbered 1 through 24. Unlike the camelCase keys, these
	 * values are uppercase with a CNT_ prefix and must be matched exactly.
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
	 * TOTAL equals "total", the second entry of AVG_TOTAL_CALC.
	 */
	public static final String TOTAL = "total";

}
