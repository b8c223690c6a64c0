package com.ralnoro.finserv.creditfraud.rules;

import java.util.regex.Pattern;

/**
 * Helper class that defines some often used String constants.
 */
public class RulesConstants {

    // Used to get the basename of the resource file.
    public static final String RESOURCE_FILE_BASENAME = "com.ralnoro.finserv.application-resources-creditfraud";

    /**
     * These three hold engine name values, not property names like most entries below.
     */
    public static final String ORACLE_SAS_ACCESS_ENGINE_NAME = "Oracle";
    public static final String DB2_SAS_ACCESS_ENGINE_NAME = "DB2";
    public static final String POSTGRES_SAS_ACCESS_ENGINE_NAME = "Postgres";

    // Macro variable holding the message API version
    public static final String MSG_API_VERSION = "msg_api_version";

    // The following are all required custom-properties:
    public static final String TRANSACTION_EARLIEST_DATE_NAME = "transactionEarliestDate";
    /**
     * The date-range keys are camelCase, while most keys here are snake_case. Keep the exact text
     * when changing or configuring them.
     */
    public static final String TRANSACTION_LATEST_DATE_NAME = "transactionLatestDate";
    public static final String TRANSACTION_DATE_RANGE_FRESHNESS_INDICATOR_NAME = "transactionLatestDateFreshnessIndicator";

    // the following is an optional custom-property
    public static final String TDR_DATE_RANGE_TABLE = "tdr_date_range_table";


    // The following are all optional custom-properties
    public static final String DEFAULT_UPLOAD_FILE_ENCODING = "default_upload_file_encoding";
    public static final String WEBAPP_LOOKUP_LIST_LOCATION = "webapp_lookup_list_location";
    public static final String ESTEST_LOOKUP_LIST_LOCATION = "estest_lookup_list_location";
    /**
     * These are prefixes, not complete keys. They end in an underscore and need a further part
     * appended to name a property.
     */
    public static final String LOADER_LOOKUP_LIST_LOCATION_PREFIX = "loader_lookup_list_location_";
    public static final String WEBAPP_LOOKUP_LIST_LOADER_SCRIPT_PREFIX = "webapp_lookup_list_loader_script_";
    /**
     * Lowercase "ose" is a different value from LOOKUP_LIST_ENGINE_OSE ("OSE"). A case-sensitive
     * comparison will not match one against the other.
     */
    public static final String OSE_ENGINE_NAME_FOR_LOOKUP_LISTS = "ose";
    public static final String OSE_OS_TYPE = "ose_os_type";


    // rdm lookup list names
    public static final String LOOKUP_LIST_NAME_PARM_NAME = "NAME";
    public static final String LOOKUP_LIST_INDS_PARM_NAME = "INDS";
    public static final String LOOKUP_LIST_COLS_PARM_NAME = "COLS";
    public static final String LOOKUP_LIST_ID_PARM_NAME = "ID";
    public static final String LOOKUP_LIST_LABEL_PARM_NAME = "LABEL";
    public static final String LOOKUP_LIST_ENGINE_PARM_NAME = "ENGINE";
    public static final String LOOKUP_LIST_RULE_COUNT_NAME = "RULECOUNT";

    // lookup list engine code values
    public static final String LOOKUP_LIST_ENGINE_OSE = "OSE";
    public static final String LOOKUP_LIST_ENGINE_ALL = "ALL";

    //lookup list type code values
    public static final String LOOKUP_LIST_TYPE_ALL = "all";
    /**
     * The type codes are lowercase or camelCase. "all" here differs in case from
     * LOOKUP_LIST_ENGINE_ALL ("ALL").
     */
    public static final String LOOKUP_LIST_TYPE_DIRECT = "direct";
    public static final String LOOKUP_LIST_TYPE_SAS_CODE = "sasCode";
    public static final String LOOKUP_LIST_TYPE_CSV_FILE = "csvFile";

    // sidebar node types
    public static final String COMPONENT_TYPE_SYSTEM = "SYSTEM";
    public static final String COMPONENT_TYPE_CUSTOMER = "CUSTOMER";
    public static final String COMPONENT_TYPE_ACCOUNT = "ACCOUNT";
    public static final String COMPONENT_TYPE_AUTHENTICATION = "AUTHENTICATION";
    public static final String COMPONENT_TYPE_CHANNEL = "CHANNEL";
    public static final String COMPONENT_TYPE_ACTIVITY = "ACTIVITY";

    // define keys for maximum segment usage parameters
    public static final String MAX_USER_SEGMENTS = "max_user_segments";
    public static final String MAX_CLIENT_INPUT_SEGMENTS = "max_client_input_segments";
    public static final String MAX_CLIENT_OUTPUT_SEGMENTS = "max_client_output_segments";

    /**
     * Each override key is its base key plus "_override". For example, max_user_segments becomes
     * max_user_segments_override.
     */
    public static final String MAX_USER_SEGMENTS_OVERRIDE = "max_user_segments_override";
    public static final String MAX_CLIENT_INPUT_SEGMENTS_OVERRIDE = "max_client_input_segments_override";
    public static final String MAX_CLIENT_OUTPUT_SEGMENTS_OVERRIDE = "max_client_output_segments_override";

    /**
     * This is a boxed Integer outside the range Integer caching guarantees. Compare with equals or
     * intValue, since == on two Integer objects can be false for equal values.
     */
    public static final Integer ESTIMATION_CONTENT_VERSION = 20190404;

    public static final String ESTIMATE_BUILDING_SAS_CODE_TEXT = "Building";


    // base/parent text for each ui
    public static final String ESTIMATE_CANCELED_TEXT = "Canceled";
    public static final String ESTIMATE_COMPLETED_TEXT = "Completed";
    public static final String ESTIMATE_STOPPED_TEXT = "Stopped";
    public static final String ESTIMATE_FINISHED_TEXT = "Finished";
    public static final String ESTIMATE_FAILED_TEXT = "Failed";
    public static final String ESTIMATE_RUNNING_TEXT = "Running";
    /**
     * Unlike the other status texts, this one contains a space.
     */
    public static final String ESTIMATE_START_FAILED_TEXT = "Start Failed";
    public static final String ESTIMATE_THROTTLED_TEXT = "Throttled";

    // this is the max number of lines of reach of license, proxymode, and iom (three logs) that will be read from a log file
    public static final String ESTIMATION_MAX_LOG_LINES = "estimation_max_log_lines";


    /**
     * The constant name and its key differ: RULE_MAX_ROW_COUNT holds rule_max_rows_per_page.
     * Search by the key text when tracing its use.
     */
    public static final String RULE_MAX_ROW_COUNT = "rule_max_rows_per_page";
    public static final String MAX_RULE_CODE_SIZE = "max_rule_code_size";
    public static final String RULE_INITIAL_ROWS_PER_PAGE = "rule_initial_rows_per_page";
    public static final String MAX_HIGHLIGHT_EXPRESSION_LENGTH = "max_highlight_expression_length";
    public static final String ESTIMATION_DEFAULT_TRANSACTION_SPLIT_FIELD_NAME = "estimation_default_transaction_split_field_name";
    public static final String ESTIMATION_SASCMD = "estimation_sascmd";
    public static final String ESTIMATION_VIEW_LOG_COMMAND = "estimation_view_log_command";

    // Used by multi-threading
    public static final String ESTIMATION_MAX_THREAD_COUNT = "estimation_max_thread_count";
    public static final String ESTIMATION_DEFAULT_THREAD_COUNT = "estimation_default_thread_count";
    public static final String ESTIMATION_THREAD_WORK_AREAS = "estimation_thread_work_areas";
    public static final String ESTIMATION_PARALLELIZE_WHEN = "estimation_parallelize_when";

    // if-true, sort data in SAS and save sorted dataset to library;
    public static final String ESTIMATION_SORT_IN_SAS = "estimation_sort_in_sas";

    // The name of the sasEntity representing the system of record
    public static final String SYSTEM_OF_RECORD_NAME = "systemOfRecord";

    // name of transaction repository
    public static final String TRANSACTION_REPOSITORY_NAME = "reportingHistoryWarehouse";

    // Used by the Rules Service to construct sasEntity information
    public static final String ESTIMATION_NAMESPACE = "estimation";
    public static final String RULE_NAMESPACE = "rule";
    public static final String HOST = "host";
    public static final String PORT = "port";
    public static final String USERNAME = "userName";
    /**
     * These are property names for credentials, not the credentials themselves. The same holds for
     * the other PASSWORD constants in this class.
     */
    public static final String PASSWORD = "password";

    // used by Estimation
    public static final String DOMAIN = "domain";

    public static final String WORKSPACE_SERVER_NAME = "workspace_server_name";
    /**
     * These three are standard Java system property names, usable with System.getProperty.
     */
    public static final String LINE_SEPARATOR = "line.separator";
    public static final String FILE_SEPARATOR = "file.separator";
    public static final String USER_NAME = "user.name";

    // These define locks used when reading/resetting the IOMs
    public static final String IOM_RESET_SEMAPHORE = "iom_reset_semaphore";

    public static final String FIELD_SEGMENT_METADATA_LOCK_NAME = "field_segment_metadata_semaphore";

    // This is what is passed to the Estimation Engine to decide where to get data from
    public static final String ESTIMATE_TRANSACTION_SOURCE = "estimate_transaction_source";

    // These two tell how many of the most recent builds, or build hours, should be used for estimation.
    public static final String ESTIMATE_NPRIOR_BUILDS = "estimate_lookback_nprior_builds";
    public static final String ESTIMATE_NPRIOR_HOURS  = "estimate_lookback_nprior_hours";

    // This is the name of a property that holds how many fired transactions are passed to the estimation engine.
    public static final String ESTIMATION_MAX_FIRED_TRANSACTIONS_PROPERTY = "estimation_max_fired_transactions";

    // if true, when editing foundational-rule,
    // we will attempt to use attribute smh attribute key
    public static final String ALLOW_SMH_AS_SEGMENT_KEY = "allow_smh_as_segment_key";

    // This defines whether or not ose alerts will be used
    public static final String OSE_ALERT_IND = "ose_alert_ind";

    // This defines the largest amount of data transmittable to the ose console
    public static final String MAX_ALERT_VARIABLE_DATA_SIZE = "max_alert_variable_data_size";

    // This is the base estimation file, that is goes from any estimate scenario
    public static final String ESTIMATE_TEMPLATE = "estimate_template";

    // These define connections to the engine
    public static final String ENGINE_JMX_SERVER_LIST = "engine_JMX_serverList";
    /**
     * The JMX keys mix case inside the key text, as in engine_JMX_userName and engine_JMX_useSSL.
     */
    public static final String ENGINE_JMX_USERNAME = "engine_JMX_userName";
    public static final String ENGINE_JMX_PASSWORD = "engine_JMX_password";
    public static final String ENGINE_JMX_USESSL = "engine_JMX_useSSL";
    public static final String IOM_HOST = "iom_host";
    public static final String IOM_PORT = "iom_port";
    public static final String IOM_USERNAME = "iom_userName";
    public static final String IOM_PASSWORD = "iom_password";
    public static final String IOM_LOGICAL_WORKSPACE_SERVER_NAME = "iom_logical_workspace_server_name";

    // This is the value true or false to tell the client if this is dev environment or not.
    public static final String IS_DEV_ENV = "is_dev_env";

    // Defines what fields will be used to hash the small rule results file
    public static final String COMMON_RULE_RESULTS_COLUMNS = "common_rule_results_columns";
    public static final String AUTHORIZATION_RULE_RESULTS_COLUMNS = "authorization_rule_results_columns";
    public static final String QUEUE_RULE_RESULTS_COLUMNS = "queue_rule_results_columns";

    // Column labels to display in the rule results table of highlight result pages
    public static final String HIGHLIGHT_RESULTS_COLUMNS = "highlight_results_columns";

    // Where the later console logs are stored on the webapp.
    public static final String CONSOLE_RESULTS_DIR_WEBAPP = "console_results_dir_webapp";

    // Where the later console logs are stored by SAS/IOM.
    public static final String CONSOLE_RESULTS_DIR_SASIOM = "console_results_dir_sasiom";


    // Where the later estimate results are stored on the webapp.
    public static final String ESTIMATE_RESULTS_DIR_WEBAPP = "estimate_results_dir_webapp";

    // Where the later estimate results are stored by SAS/IOM.
    public static final String ESTIMATE_RESULTS_DIR_SASIOM = "estimate_results_dir_sasiom";

    // used for emails
    public static final String DEFAULT_ADMIN_EMAIL_ID = "default_admin_email_id";

    //specifies which view to display in Rules Manager
    public static final String RULES_VIEW = "rules_view";

    // Specifies how many minutes to wait in an infinite loop for a connection, before erroring out,
    // and trying the next IOM in the list.
    public static final String IOM_MONITOR_WAIT_MINUTES = "iom_monitor_wait_minutes";

    // Used to define what engine, and what db credentials, to use to look for the system of record.
    public static final String SYSTEM_OF_RECORD_USER = "system_of_record_user";
    public static final String SYSTEM_OF_RECORD_PASSWORD = "system_of_record_password";
    public static final String SYSTEM_OF_RECORD_SCHEMA = "system_of_record_schema";
    public static final String SYSTEM_OF_RECORD_DATABASE = "system_of_record_database";
    public static final String SYSTEM_OF_RECORD_SERVER = "system_of_record_server";
    public static final String SYSTEM_OF_RECORD_PATH = "system_of_record_path";
    public static final String SYSTEM_OF_RECORD_PORT = "system_of_record_port";
    public static final String SYSTEM_OF_RECORD_JNDI_PATH = "system_of_record_jndi_path";
    public static final String SYSTEM_OF_RECORD_ENGINE = "system_of_record_engine";

    // Used to define what engine, and what db credentials, to use to look for trans repository
    public static final String TRANSACTION_REPOSITORY_USER = "reporting_history_user";
    public static final String TRANSACTION_REPOSITORY_PASSWORD = "reporting_history_password";
    public static final String TRANSACTION_REPOSITORY_SCHEMA = "reporting_history_schema";
    public static final String TRANSACTION_REPOSITORY_DATABASE = "reporting_history_database";
    public static final String TRANSACTION_REPOSITORY_SERVER = "reporting_history_server";
    public static final String TRANSACTION_REPOSITORY_PATH = "reporting_history_path";
    public static final String TRANSACTION_REPOSITORY_PORT = "reporting_history_port";
    public static final String TRANSACTION_REPOSITORY_JNDI_PATH = "reporting_history_jndi_path";
    public static final String TRANSACTION_REPOSITORY_ENGINE = "reporting_history_engine";

    public static final String TEST_AREA_PATH = "test_area_path";
    public static final String TEST_AREA_PATH_WEBAPP = "test_area_path_webapp";
    public static final String CHECK_FIELD_SEGMENT_METADATA_IND ="check_field_segment_metadata_ind";

    // This property specifies whether, when the sas macro UTIL.RLS_RULE_XLATE is build sas, 70 or 80 columns of the rules are used.
    public static final String MACRO_CATALOG_DIRECTORY_PATH = "macro_catalog_directory_path";
    public static final String RULE_CODE_80_COLUMNS_IND = "rule_code_80_columns_ind";

    // specifies the max amount of time a rule can run during rule testing.
    public static final String RULE_TIME_LIMIT = "rule_time_limit";
    /**
     * This is also a boxed Integer. 1000 is outside the guaranteed Integer cache, so compare by
     * value, not with ==.
     */
    public static final Integer DEFAULT_RULE_TIME_LIMIT = 1000;

    // Used in Estimation to determine if any sas statements (usually options or macros) are to be overridden at runtime
    public static final String ESTIMATION_AND_RULE_TEST_OVERRIDE_SAS_STATEMENTS = "estimation_and_rule_test_override_sas_statements";

    // Used during translation for Rule Testing and Rule Estimation
    public static final String MAINFRAME_ENCODING_CHARSET_NAME_FOR_JAVA = "mainframe_encoding_charset_name_for_java";
    public static final String MAINFRAME_ENCODING_CHARSET_NAME_FOR_SAS = "mainframe_encoding_charset_name_for_sas";
    public static final String MIDTIER_ENCODING_CHARSET_NAME_FOR_JAVA = "midtier_encoding_charset_name_for_java";
    public static final String MIDTIER_ENCODING_CHARSET_NAME_FOR_SAS = "midtier_encoding_charset_name_for_sas";

    // To retreive the locations from .properties file
    public static final String DEPLOYMENT_LOCATION_WEBAPP = "deployment_location_webapp";
    public static final String DEPLOYMENT_SCRIPT_WEBAPP = "deployment_script_webapp";

    // identifies the name of pre-existing rules-deployer script to use as a template
    public static final String DEPLOYMENT_TEMPLATE = "deployment_template";

    // specifies the number of days for which to retain existing rule deployment versions.
    public static final String DEPLOYMENT_EXPIRES_AFTER = "deployment_expires_after";

    // If true then Testing Rules can be imported into production catalog.
    public static final String DEPLOY_TESTING_RULES_IND = "deploy_testing_rules_ind";

    // If true then purged rules can be re-imported into ProductionPending state
    public static final String MIGRATION_RULE_IMPORT_IND = "migration_rule_import_ind";

    // Used to pass to estimation engine so it knows which of the 'options msorgs' sets to use
    public static final String MULTIORG_VERSION = "multiorg_version";

    // enable XAMS sidescreen and redactions
    public static final String ENABLE_XAMS = "webapp.enableXAMS";

    // set the following properties with the feed metadata.
    public static final String SASPGM_NUMERIC_FORMAT = "saspgm.numeric.format";
    /**
     * Keys in this group and the next use dots rather than underscores. The date-time key is
     * saspgm.date.time.format, with a dot between date and time.
     */
    public static final String SASPGM_DATETIME_FORMAT = "saspgm.date.time.format";
    public static final String SASPGM_DATE_FORMAT = "saspgm.date.format";
    public static final String SASPGM_TIME_FORMAT = "saspgm.time.format";
    public static final String SASPGM_CURRENCY_FORMAT = "saspgm.currency.format";

    // set the following three properties to help sas summary processing
    public static final String WEBAPP_DATE_TIME_FORMAT = "webapp.date.time.format";
    public static final String WEBAPP_TIME_FORMAT = "webapp.time.format";
    public static final String WEBAPP_DATE_FORMAT = "webapp.date.format";

    // when uploading attribute file, should we reject that list of allowed business units that does not contain it
    // default is false; reject.  if true, do not reject!
    public static final String LIST_FOREIGN_BUSINESS_UNITS_IND = "list_foreign_business_units_ind";

    // If true, will cause special ui handling to permit shift-space as variable name
    public static final String IGNORE_SHIFT_SPACE_IND = "ignore_shift_space_ind";

    // so if could debug on local or server...
    public static final String IMPLEMENTATION_NAME = "implementation_name";

    // This section defines static values to be used for data handling
    public static final String DELIMITER = "|";
    public static final String UI_IDENTIFIER_DELIMITER = "_";
    public static final String SEPARATOR = "/";
    /**
     * Same text as STATE_ARCHIVE below. The two are separate constants and should not be used in
     * place of each other.
     */
    public static final String TOP_LEVEL_PARENT_ID = "0";

    // theses define what action types, or other action type strings
    public static final String ACTION_VARIABLE = "User Variable";
    public static final String ACTION_AUTH = "ARD";
    public static final String ACTION_QUEUE = "Queue";
    /**
     * Matches ACTION_AUTH + SEPARATOR + ACTION_QUEUE, that is "ARD" + "/" + "Queue".
     */
    public static final String ACTION_AUTH_QUEUE = "ARD/Queue";

    // These are types of "config" files that can be downloaded as zip files.
    public static final String TYPE_STATE = "state";
    /**
     * Same text as RULE_NAMESPACE, but the two are separate constants.
     */
    public static final String TYPE_RULE = "rule";
    public static final String TYPE_FOLDER = "folder";
    public static final String TYPE_TABLE = "table";

    // default state names
    public static final String STATE_ARCHIVE = "0";
    public static final String STATE_TESTING_PENDING = "TestingPending";
    /**
     * State names are camelCase words, except STATE_ARCHIVE, which is the code "0".
     */
    public static final String STATE_PRODUCTION_PENDING = "ProductionPending";

    public static final String VIEW_ALL_RULES = "allRules";
    public static final String VIEW_FOUND_RULES = "foundRules";
    public static final String VIEW_VERSIONS = "versions";
    public static final String ROOT_FOLDER = "RootFolder";


    // The maximum number of notes that can exist on rules, rulesets, folders, customer attributes, or authentication attributes
    public static final int MAX_UI_NOTES = 10;

    // used for optimistic locking
    public static final int blocking_new_version = 2;

    // Control types used by the customer and authentication attribute apps
    public static final String CONTROL_TYPE_ACTION = "ACTION";
    public static final String DATA_SOURCE = "DATA_SOURCE";

    // build number to use for ease of testing
    public static final int BUILD_NUMBER_FOR_TESTS = Integer.MAX_VALUE;

    // data location for upload feed to be tested against

    public static final String TRANSACTION_DATA_FILE_LOCATION = "webapp.trandata.location";

     // This is the string be passed to the client when the logs are not available.
    public static final String Log_Not_Available = "Logs Not Available";

    // This property dictates what type of multi-org we're supporting in this release.
    public static final String TENANT_MULTI_ORG_LEVEL = "tenant_multi_org_level";

    // e.g. v01_smh_1_2365
    public static final Pattern VARIABLE_NAME_PATTERN = Pattern.compile("^[vio]\\d\\d_..._\\d+_\\d+$");

    /**
     * valueOf accepts only the exact names SOR and TDR. Any other text, including lowercase,
     * throws IllegalArgumentException.
     */
    public enum TransactionSource { SOR, TDR };

    public static final int RRF_RULE_DATA_BYTE_COUNT = 375;

    /**
     * The 'Z' is quoted, so it is written and matched as a literal letter and no offset is
     * produced or read. The formatter's time zone must be set to UTC for the text to be accurate.
     * HH is the 0-23 hour.
     */
    public static final String ISO8601 = "yyyy-MM-dd'T'HH:mm:ss'Z'";
}
