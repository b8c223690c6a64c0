/*
 * Declares the shared names the web layer uses as keys, nearly all public static final String
 * literals in camelCase. A few entries are not keys: an Integer of 100, the Locale.US default
 * locale and a line of readable text. Names are grouped by prefix and topic, such as messages,
 * alerts, entities, search, strategies and queues, grid templates, notifications, reports and
 * alert administration. Values are not unique, though: some pairs of names hold the same string,
 * and two differ only by letter case. Nothing is computed, so the class holds no state beyond
 * these fields.
 */
package com.ralnoro.finserv.creditfraud.webapp.constants;

import java.util.Locale;

/**
 * Every String field is set from a literal, which makes it a compile-time constant that the
 * compiler copies into each class referring to it. After changing a value, recompile those classes
 * too, or they keep the old string.
 */
public class AppConstants
{
	// Properties keys
	public static final String SASFCM_CONFIRMATION_MESSAGE = "confirmationMessage";
	/**
	 * Message keys come in pairs, a text key followed by a parameters key, for confirmation, error
	 * and error details, and all six values are distinct.
	 */
	public static final String SASFCM_CONFIRMATION_MSG_PARAMS = "confirmationMsgParams";
	public static final String SASFCM_ERROR_MESSAGE = "errorMessage";
	public static final String SASFCM_ERROR_MSG_PARAMS = "errorMsgParams";
    public static final String SASFCM_ERROR_DETAILS = "errorDetails";
    public static final String SASFCM_ERROR_DETAILS_PARAMS = "errorDetailsParams";
	/**
	 * "analystMainMenu" here and "analystMain" below differ only by the suffix Menu, and they are
	 * two separate keys.
	 */
	public static final String SASFCM_APP_ANALYST_MAINMENU = "analystMainMenu";
   
	public static final String SASFCM_APP_MANAGER_MAIN = "managerMain";
	public static final String SASFCM_APP_ANALYST_MAIN = "analystMain";
	public static final String SASFCM_APP_ANALYST_MAIN_EXCEPTION = "analystMainException";
	/**
	 * Matching against "success" and "failure" compares strings case-sensitively, so only these
	 * exact lowercase spellings match.
	 */
	public static final String SASFCM_APP_SUCCESS = "success";
	public static final String SASFCM_APP_FAILURE ="failure";
	public static final String SASFCM_APP_ACTION_STATUS = "actionStatus";
	public static final String SASFCM_CHECKED_OUT_ALERTS = "checkedOutAlerts";
	public static final String SASFCM_CHECKOUT_ALERT_IDS = "checkoutAlertIDSet";
	public static final String SASFCM_CHECKOUT_AVAILABLE = "checkoutAvailable";
	public static final String SASFCM_ALERT = "alert";
	public static final String SASFCM_ALERT_ID = "alertId";
	public static final String SASFCM_DISPLAY_TYPE = "displayType";
	public static final String SASFCM_DISPLAY_ENTITY = "displayEntity";
	public static final String SASFCM_VIEW_ENTITY = "viewEntity";
	public static final String SASFCM_VIEW_CARD = "viewCard";
	public static final String SASFCM_VIEW_ACCT = "viewAccount";
	public static final String SASFCM_VIEW_CUST = "viewCustomer";
	public static final String SASFCM_VIEW_PB_LOGIN ="viewPhoneBankingLogin";
	public static final String SASFCM_VIEW_OB_LOGIN ="viewOnlineBankingLogin";
	public static final String SASFCM_STRATEGY = "strategy";
	public static final String SASFCM_OUTBOUND_ALERT = "outboundAlert";
	public static final String SASFCM_INBOUND_ALERT = "inboundAlert";
	public static final String SASFCM_CURRENT_ALERT = "currentAlert";
	/**
	 * The key "sasfcmServiceType" is followed by two further names, "directService" and
	 * "priorityBased", which are distinct from each other and from that key.
	 */
	public static final String SASFCM_SERVICE_TYPE = "sasfcmServiceType";
	public static final String SASFCM_SERVICE_DIRECT = "directService";
	public static final String SASFCM_SERVICE_PRIORITY = "priorityBased";
	public static final String SASFCM_VIEW_ALERT = "viewAlert";
	public static final String SASFCM_PREV_STRATEGY = "prevStrategy";
	public static final String SASFCM_CHANGED_STRATEGY = "changedStrategy";
	public static final String ALERT_CALL_SCRIPTS = "alertCallScripts";
    public static final String SASFCM_DEFAULT_TIMEZONE_MAP = "defaultMap";
    public static final String SASFCM_WORK_LIST = "workList";
	public static final String SASFCM_DEFAULT_SYSTEM_BLOCK_DATE = "systemBlockDate";
    public static final String SASFCM_DEFAULT_TRANSACTION_BLOCK_DATE = "transactionBlockDate";
    public static final String SASFCM_ENABLE_CREATE_ALERT_ON_TRANS = "enableCreateAlertOnTrans";
	/**
	 * This is a number, not a key. Being a boxed Integer rather than a String literal, it is not a
	 * compile-time constant, so other classes read it from this class at run time instead of
	 * holding a copy. It sits next to the "maxLinkedEntities" key only by name, since nothing here
	 * links the two.
	 */
	public static final Integer SASFCM_DEFAULT_MAX_LINKED_ENTITIES = 100;
	public static final String SASFCM_MAX_LINKED_ENTITIES = "maxLinkedEntities";
	public static final String SASFCM_DATE_FORMAT = "dateFormat";
	public static final String SASFCM_TIME_FORMAT = "timeFormat";
    public static final String SASFCM_DATE_TIME_FORMAT = "dateTimeFormat";
	public static final String SASFCM_SHOW_WARNING = "showWarning";
	public static final String SASFCM_WARNING_STYLE = "warningStyle";
	public static final String SASFCM_ALERT_VALUE = "alertValue";
    public static final String SASFCM_CARD_NUM = "cardNum";
    public static final String SASFCM_ACCT_NUM = "accountNum";
	public static final String SASFCM_ENTITY_ID = "entityID";
	/**
	 * Holds the same string as SASFCM_FORM_ENTITY, so the two names address one and the same key.
	 * Equal literals are also interned, so even == between them is true.
	 */
	public static final String SASFCM_ENTITY  = "entity";
	public static final String SASFCM_ENTITY_TYPE = "entityType";
	public static final String SASFCM_ACCT = "acct";
	public static final String SASFCM_CUST = "customer";
	public static final String SASFCM_ORG_NAME = "orgName";
	public static final String SASFCM_SEARCH_TYPE = "searchType";
	public static final String SASFCM_SEARCH_BY_CARD = "searchByCard";
	public static final String SASFCM_SEARCH_BY_ALERT = "searchByAlert";
	public static final String SASFCM_ALERTS_SERVICED_LIST = "alertsServicedList";
    public static final String SASFCM_SEARCH_RESULTS = "searchResultsList";
    public static final String SASFCM_KEEP_SEARCH_RESULTS = "keepSearchResults";
    /**
     * The name says CRITERIA but the value is "searchParams", so to trace where this key is
     * stored, search for the value.
     */
    public static final String SASFCM_SEARCH_CRITERIA = "searchParams";
	public static final String SASFCM_SA_STRATEGY = "sa_strategy";
	public static final String SASFCM_SA_STRATEGIES = "sa_strategies";
	public static final String SASFCM_SA_STRATEGYID = "sa_strategyId";
	public static final String SASFCM_SA_DEFINE_STRATEGY = "defineStrategy";
	public static final String SASFCM_SA_STRATEGY_PRIORITIES ="strategyPriorityList";
	public static final String SASFCM_SA_TREEVIEW = "treeView";
	/**
	 * The value is only "list", so a search for this short string also turns up many unrelated
	 * uses.
	 */
	public static final String SASFCM_SA_TREE_LIST = "list";
	/**
	 * Shares the value "priorityList" with SASFCM_QA_PRIORITY_LIST, so the two names address a
	 * single key.
	 */
	public static final String SASFCM_SA_PRIORITY_LIST = "priorityList";
    public static final String SASFCM_QA_QUEUE = "qa_queue";
    public static final String SASFCM_QA_QUEUES = "qa_queues";
    public static final String SASFCM_QA_QUEUEID = "qa_queueId";
    public static final String SASFCM_QA_CALL_RESULTS = "qa_callResults";
    public static final String SASFCM_QA_QUEUE_PRIORITIES = "queuePriorityList";
    public static final String SASFCM_QA_DEFINE_QUEUE = "defineQueue";
    public static final String SASFCM_QA_PRIORITY_LIST = "priorityList";
	public static final String SASFCM_GRID_TEMPLATEID = "grid_templateId";
	public static final String SASFCM_GRID_TEMPLATE = "grid_template";
	public static final String SASFCM_GRID_TEMPLATES = "grid_templates";
	public static final String SASFCM_GRID_ACCOUNTID = "grid_accountId";
	public static final String SASFCM_GRID_ACTIVITYID = "grid_activityId";
	public static final String SASFCM_LIST_GRID_TEMPLATES = "listGridTemplates";
	public static final String SASFCM_LIST_GRID_TEMPLATE = "listGridTemplate";
	public static final String SASFCM_LIST_ACCOUNT_TYPE = "listAccountType";
	public static final String SASFCM_VIEW_GRID_TEMPLATE = "viewGridTemplate";
	public static final String SASFCM_VIEW_ACCOUNT_TYPE = "viewAccountType";
	public static final String SASFCM_VIEW_ACTIVITY_TYPE = "viewActivityType";
	public static final String SASFCM_HAS_ASSIGNED_STRATEGY = "hasAssignedStrategy";
	public static final String SASFCM_NOTIFICATIONS = "notifications";
	public static final String SASFCM_NEW_NOTIFICATIONS = "newNotifications";
	public static final String SASFCM_POLL_NOTIFICATIONS = "pollNotifications";
	/**
	 * The key itself states the unit, minutes.
	 */
	public static final String SASFCM_POLL_NOTIFICATIONS_INTERVAL = "pollIntervalInMinutes";
	public static final String SASFCM_NOTIFICATIONS_EXPIRATION_DAYS = "notificationExpirationDays";
	public static final String SASFCM_USER_GROUP_CODE = "userGroupCode";
	/**
	 * These three names end in _LIST, but their values ("businessUnit", "alertType", "multiOrg")
	 * do not; what is stored or looked up is the value, not the name.
	 */
	public static final String SASFCM_BU_LIST = "businessUnit";
	public static final String SASFCM_ALERT_TYPE_LIST = "alertType";
	public static final String SASFCM_MULTI_ORG_LIST = "multiOrg";
	public static final String SASFCM_REPORT_HEADER_DIVISION = "division";
	public static final String SASFCM_REPORT_HEADER_DATE = "reportHeaderDate";
	public static final String SASFCM_REPORT_COMPANY_FOOTER = "reportFooter";
	public static final String SASFCM_REPORTING_SERVICE = "reportingService";
	public static final String SASFCM_SUPERVISOR_LIST = "supervisorList";
    public static final String SASFCM_QUEUE_LIST = "queueList";
    public static final String SASFCM_STRATEGY_LIST = "strategyList";
	public static final String SASFCM_STRATEGY_LIST_R = "strategyListR";
	public static final String SASFCM_AGENT_LIST = "agentList";
    public static final String SASFCM_BLOCK_CODE_LIST = "blockCodeList";
    public static final String SASFCM_FRAUD_TYPE_LIST = "fraudTypeList";
    public static final String SASFCM_TRANSACTION_TYPE_LIST = "transactionTypeList";
	public static final String SASFCM_ACTIVITY_TYPE_LIST = "activityTypeList";
	public static final String SASFCM_COUNTRY_CODE_LIST = "countryCodeList";
    public static final String SASFCM_RULE_LIST = "ruleList";
    /**
     * The value matches the ruleState property name of RuleDetailForm character for character,
     * just as "queueId" under SASFCM_ADMIN_QUEUEID matches its queueId property.
     */
    public static final String SASFCM_RULE_STATE = "ruleState";
    public static final String SASFCM_MIN_SCORE = "minScore";
    public static final String SASFCM_MAX_SCORE = "maxScore";
    public static final String SASFCM_MCC = "mcc";
    public static final String SASFCM_MER_COUNTRY = "merCountry";
    public static final String SASFCM_RESULT_NAME_LIST = "resultNameList";
    public static final String SASFCM_MER_COUNTRY_LIST = "merCountryList";
	/**
	 * These FORM keys carry short, generic values such as "date", "time" and "country", and
	 * SASFCM_FORM_ENTITY already coincides with SASFCM_ENTITY.
	 */
	public static final String SASFCM_FORM_DATE_TYPE = "dateType";
	public static final String SASFCM_FORM_DATE = "date";
	public static final String SASFCM_FORM_START_DATE = "startDate";
	public static final String SASFCM_FORM_END_DATE = "endDate";
	public static final String SASFCM_FORM_TIME = "time";
	public static final String SASFCM_FORM_ENTITY = "entity";
	public static final String SASFCM_FORM_SERVICE_MODE = "serviceMode";
	public static final String SASFCM_FORM_NEW_SCHED = "newSched";
	public static final String SASFCM_FORM_SUPERVISOR = "supervisor";
	public static final String SASFCM_FORM_SORT = "sortBy";
	public static final String SASFCM_FORM_COUNTRY = "country";
	/**
	 * Shares the value "report" with SASFCM_REPORT_OUTPUT, so both names address one key.
	 */
	public static final String SASFCM_FORM_REPORT = "report";
	public static final String SASFCM_FORM_REPORT_TYPE = "reportType";
    public static final String SASFCM_GROUP_LIST = "groupList";
    public static final String SASFCM_GROUP_MAP = "groupMap";
    public static final String SASFCM_AGENT_MAP = "agentMap";
    public static final String SASFCM_QUEUE_MAP = "queueMap";
    public static final String SASFCM_STRATEGY_MAP = "strategyMap";
	/**
	 * The key is this literal exactly as spelled, not a form derived from the constant's name, so
	 * code that writes the key out by hand must copy it letter for letter.
	 */
	public static final String SASFCM_SUPERVISOR_MAP = "supservisorMap";
	public static final String SASFCM_REPORT_HEADERS = "reportHeaders";
	public static final String SASFCM_REPORT_OUTPUT = "report";
	public static final String SASFCM_REPORT_PARAMS = "params";
    public static final String SASFCM_REPORT_HEADER_PARAMS = "headerParams";
	public static final String SASFCM_REPORT_LABELS = "labels";
	public static final String SASFCM_REPORT_REPORT_SPECS = "reportSpecs";
	public static final String SASFCM_REPORT_TZ = "tz";
	public static final String SASFCM_REPORT_HEADER_TRANSLATIONS = "headerTranslations";
	public static final String SASFCM_REPORT_TRANSLATIONS = "translations";
	public static final String SASFCM_REPORT_BASE_PATH = "basePath";
    public static final String SASFCM_REPORT_DATA_SOURCE = "reportDataSource";
    public static final String SASFCM_REPORT_SCORE_MULTI = "scoreMulti";
    public static final String SASFCM_REPORT_SCORE_SINGLE = "scoreSingle";
    public static final String SASFCM_REPORT_CALL_RESULT_LIST = "callResultList";
	public static final String SASFCM_ADMIN_ALERTSELECTIONS = "alertSelections";
	/**
	 * Its value "queueId" differs from the "queueID" of SASFCM_QUEUE_ID only in the case of the
	 * last letter. String comparison is case-sensitive, so these are two separate keys, and each
	 * must be paired with the matching reader.
	 */
	public static final String SASFCM_ADMIN_QUEUEID = "queueId";
	public static final String SASFCM_ADMIN_ALERTS_LIST = "alertsList";
	public static final String SASFCM_ADMIN_QUEUES_LIST = "queuesList";
	public static final String SASFCM_ADMIN_BUILD_HIDDEN = "buildHiddenField";
	public static final String SASFCM_ADMIN_LAST_ACTION = "lastActionPerformed";
	public static final String SASFCM_ADMIN_SELECTED_QUEUE = "selectedQueue";	
	public static final String SASFCM_ADMIN_REQUEST = "alertAdminRequest";
	public static final String SASFCM_PREVIOUS_SELECTIONS = "previousSelections";
	/**
	 * A Locale object rather than a key; Locale is immutable, so all users can share this one
	 * instance.
	 */
	public static final Locale DEFAULT_LOCALE = Locale.US;
	public static final String SASFCM_ANALYST_SESSION = "analystSession";
	public static final String SASFCM_STRATEGY_SESSION = "strategySession";
	public static final String SASFCM_ALERT_SESSION_ACTIVATION_LISTENER = "alertSessionActivationListener";
	public static final String SASFCM_MESSAGE_FAILURES = "messageFailures";
	public static final String SASFCM_VIEW_FAILURES = "viewMessageFailures";
	public static final String SASFCM_VIEW_FAILURES_DETAILS = "viewMessageFailuresDetails";
	/**
	 * Readable text with spaces, unlike the camelCase keys around it.
	 */
	public static final String SASFCM_MESSAGE_EMAIL_SUBJECT = "Message Send Failure";
	public static final String SASFCM_QUEUE_ID = "queueID";
	public static final String SASFCM_NO_INBOUND_QUEUES = "noInboundQueues";
	public static final String SASFCM_MANUAL_ALERT_PERMITTED = "manualAlertPermitted";
	public static final String SASFCM_MANUAL_ALERT_NOT_PERMITTED_REASON = "manualAlertNotPermittedReason";
	public static final String SASFCM_INBOUND_QUEUE_LIST = "inboundQueueList";
    /**
     * The name and the value share no word, so searching for either one does not find the other.
     */
    public static final String SASFCM_RTF_ENABLED = "realTimeDemographicsEnabled";
}
