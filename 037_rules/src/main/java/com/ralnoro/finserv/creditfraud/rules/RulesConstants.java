/*
 * Gathers the fixed values shared by the credit-fraud rules code: configuration setting names, SAS
 * Access engine names, lookup-list parameter names and types, component types, displayable
 * estimate statuses, tree node types, rule states and views, delimiters, a few numeric limits and
 * one compiled regular expression. The class has no methods and reads nothing, so each field holds
 * the same value for the life of the program. Most setting names are snake_case, but some are
 * camelCase and the format names are dotted. USER_VARIABLE_NAME_PATTERN must match the whole
 * string: 'v', two digits, '_', any three characters, '_', digits, '_', digits. So 'v12_abc_3_45'
 * matches and 'v1_abc_3_45' fails.
 */
package com.ralnoro.finserv.creditfraud.rules;

import java.util.regex.Pattern;

/**
 * Every member is a public static final field. The String and int values are compile-time
 * constants, which the compiler copies into each class that reads them, so changing one means
 * recompiling those classes. The Pattern field is built once, when the class initialises.
 */
public class RulesConstants
{

   // Resource file basename
   public static final String RESOURCE_FILE_BASENAME = "com.ralnoro.finserv.application-resources-creditfraud";
   
   // SAS Access engine names
   public static final String ORACLE_SAS_ACCESS_ENGINE_NAME   = "Oracle";
   /**
    * These two and the Oracle name above mix case styles: 'DB2' is in capitals and the others are
    * capitalised words. A String.equals comparison against them must match that case exactly.
    */
   public static final String DB2_SAS_ACCESS_ENGINE_NAME      = "DB2";
   public static final String TERADATA_SAS_ACCESS_ENGINE_NAME = "Teradata";

   // Configuration constants
   public static final String MSG_API_VERSION = "msg_api_version";
   /**
    * These three names are camelCase, unlike the two snake_case table names right after them.
    */
   public static final String TRANSACTION_EARLIEST_DATE_NAME = "transactionEarliestDate";
   public static final String TRANSACTION_LATEST_DATE_NAME = "transactionLatestDate";
   public static final String TRANSACTION_DATE_RANGE_FRESHNESS_INDICATOR_NAME = "transactionLatestDateFreshnessIndicator";
   public static final String SOR_DATE_RANGE_TABLE = "sor_date_range_table";
   public static final String RHW_DATE_RANGE_TABLE = "rhw_date_range_table";
   public static final String WEBAPP_LOOKUP_LIST_LOCATION = "webapp_lookup_list_location";
   public static final String ESTEST_LOOKUP_LIST_LOCATION = "estest_lookup_list_location";
   /**
    * Both prefixes end in an underscore, so appending a suffix gives a single snake_case name. For
    * example, LOADER_LOOKUP_LIST_LOCATION_PREFIX + AGE_ENGINE_NAME_FOR_LOOKUP_LISTS gives
    * 'loader_lookup_list_location_age'.
    */
   public static final String LOADER_LOOKUP_LIST_LOCATION_PREFIX = "loader_lookup_list_location_";
   public static final String WEBAPP_LOOKUP_LIST_LOADER_SCRIPT_PREFIX = "webapp_lookup_list_loader_script_";
   /**
    * The lower-case 'age' and 'ose' here and the upper-case 'AGE' and 'OSE' below are separate
    * constants. String.equals treats them as different, while equalsIgnoreCase treats them as
    * equal.
    */
   public static final String AGE_ENGINE_NAME_FOR_LOOKUP_LISTS = "age";
   public static final String OSE_ENGINE_NAME_FOR_LOOKUP_LISTS = "ose";
   /**
    * These six parameter names are all upper case, like the engine values AGE, OSE and ALL that
    * follow them.
    */
   public static final String LOOKUP_LIST_NAME_PARM_NAME = "NAME";
   public static final String LOOKUP_LIST_INDS_PARM_NAME = "INDS";
   public static final String LOOKUP_LIST_COLS_PARM_NAME = "COLS";
   public static final String LOOKUP_LIST_LABEL_PARM_NAME = "LABEL";
   public static final String LOOKUP_LIST_ENGINE_PARM_NAME = "ENGINE";
   public static final String LOOKUP_LIST_RULE_COUNT_NAME = "RULECOUNT";
   public static final String LOOKUP_LIST_ENGINE_AGE = "AGE";
   public static final String LOOKUP_LIST_ENGINE_OSE = "OSE";
   /**
    * The engine value 'ALL' and the type value 'all' on the next line differ only in case. They
    * belong to different groups: engine values above, list types from here on.
    */
   public static final String LOOKUP_LIST_ENGINE_ALL = "ALL";
   public static final String LOOKUP_LIST_TYPE_ALL = "all";
   /**
    * The four type values mix lower case ('all', 'direct') with camelCase ('sasCode', 'csvFile').
    */
   public static final String LOOKUP_LIST_TYPE_DIRECT = "direct";
   public static final String LOOKUP_LIST_TYPE_SAS_CODE = "sasCode";
   public static final String LOOKUP_LIST_TYPE_CSV_FILE = "csvFile";
   
   /**
    * There are six component types, and each value is spelled the same as the end of its constant
    * name.
    */
   public static final String COMPONENT_TYPE_SYSTEM = "SYSTEM";
   public static final String COMPONENT_TYPE_CUSTOMER = "CUSTOMER";
   public static final String COMPONENT_TYPE_ACCOUNT = "ACCOUNT";
   public static final String COMPONENT_TYPE_AUTHENTICATION = "AUTHENTICATION";
   public static final String COMPONENT_TYPE_CHANNEL = "CHANNEL";
   public static final String COMPONENT_TYPE_ACTIVITY = "ACTIVITY";

   /**
    * These are displayable estimate statuses. Each is one capitalised word except 'Start Failed',
    * the only one that contains a space.
    */
   public static final String ESTIMATE_BUILDING_SAS_CODE_TEXT = "Building";
   public static final String ESTIMATE_CANCELED_TEXT = "Canceled";  // Cancelled should be spelled with Canceled, in displayable text.
   public static final String ESTIMATE_COMPLETED_TEXT = "Completed";
   public static final String ESTIMATE_STOPPED_TEXT = "Stopped";
   public static final String ESTIMATE_FAILED_TEXT = "Failed";
   public static final String ESTIMATE_RUNNING_TEXT = "Running";
   public static final String ESTIMATE_START_FAILED_TEXT = "Start Failed";
   public static final String ESTIMATE_THROTTLED_TEXT = "Throttled";
   /**
    * From here the values switch back from display text to snake_case setting names for estimation
    * and rule limits.
    */
   public static final String ESTIMATION_MAX_LOG_LINES = "estimation_max_log_lines";
   public static final String RULE_MAX_ROW_COUNT = "rule_max_row_count";
   public static final String RULE_INITIAL_ROWS_PER_PAGE = "rule_initial_rows_per_page";
   public static final String MAX_HIGHLIGHT_EXPRESSION_LENGTH = "max_highlight_expression_length";
   public static final String ESTIMATION_DEFAULT_TRANSACTION_SPLIT_FIELD_NAME =  "estimation_default_transaction_split_field_name";
   public static final String ESTIMATION_SASCMD = "estimation_sascmd";
   public static final String ESTIMATION_VIEW_LOG_COMMAND = "estimation_view_log_command";
   /**
    * The maximum and default thread counts are two separate setting names; this class holds no
    * numbers for either.
    */
   public static final String ESTIMATION_MAX_THREAD_COUNT = "estimation_max_thread_count";
   public static final String ESTIMATION_DEFAULT_THREAD_COUNT = "estimation_default_thread_count";
   public static final String ESTIMATION_THREAD_WORK_AREAS = "estimation_thread_work_areas";
   /**
    * These two names are camelCase, unlike the snake_case names around them, and they share no
    * text with the system_of_record_* and reporting_history_* names further down.
    */
   public static final String SYSTEM_OF_RECORD_NAME = "systemOfRecord";
   public static final String REPORTING_HISTORY_WAREHOUSE_NAME =  "reportingHistoryWarehouse";
   
   /**
    * These are generic connection names. The iom_-prefixed set below repeats host, port, userName
    * and password with a prefix, and both sets keep the camelCase 'userName'.
    */
   public static final String HOST = "host";
   public static final String PORT = "port";
   public static final String USERNAME = "userName";
   public static final String PASSWORD = "password";
   public static final String DOMAIN = "domain";
   public static final String WORKSPACE_SERVER_NAME = "workspace_server_name";

   /**
    * These three values are the standard Java system property names, readable through
    * System.getProperty. UnsatisfiedDependencyException reads LINE_SEPARATOR that way, so its
    * message line breaks follow the host platform.
    */
   public static final String LINE_SEPARATOR = "line.separator";
   public static final String FILE_SEPARATOR = "file.separator";
   public static final String USER_NAME = "user.name";
   public static final String IOM_RESET_SEMAPHORE = "iom_reset_semaphore";
   public static final String FIELD_SEGMENT_METADATA_LOCK_NAME = "field_segment_metadata_semaphore";

   public static final String ALLOW_SMH_AS_SEGMENT_KEY = "allow_smh_as_segment_key";

   public static final String OSE_ALERT_IND = "ose_alert_ind";
   public static final String REPORTING_HISTORY_WAREHOUSE_IND =  "reporting_history_warehouse_ind";
   public static final String ESTIMATE_TEMPLATE = "estimate_template";

   public static final String IOM_HOST = "iom_host";
   public static final String IOM_PORT = "iom_port";
   public static final String IOM_USERNAME = "iom_userName";
   public static final String IOM_PASSWORD = "iom_password";
   public static final String IOM_LOGICAL_WORKSPACE_SERVER_NAME = "iom_logical_workspace_server_name";
   
   public static final String COMMON_RULE_RESULTS_COLUMNS = "common_rule_results_columns";
   public static final String AUTHORIZATION_RULE_RESULTS_COLUMNS = "authorization_rule_results_columns";
   public static final String QUEUE_RULE_RESULTS_COLUMNS = "queue_rule_results_columns";
   public static final String HIGHLIGHT_RESULTS_COLUMNS = "highlight_results_columns";
   /**
    * Results directories come in pairs, one name ending in _webapp and one ending in _sasiom, for
    * both console and estimate results.
    */
   public static final String CONSOLE_RESULTS_DIR_WEBAPP = "console_results_dir_webapp";
   public static final String CONSOLE_RESULTS_DIR_SASIOM = "console_results_dir_sasiom";
   public static final String ESTIMATE_RESULTS_DIR_WEBAPP = "estimate_results_dir_webapp";
   public static final String ESTIMATE_RESULTS_DIR_SASIOM = "estimate_results_dir_sasiom";
   public static final String DEFAULT_ADMIN_EMAIL_ID = "default_admin_email_id";
   public static final String RULES_VIEW            = "rules_view";
   public static final String IOM_MONITOR_WAIT_MINUTES =  "iom_monitor_wait_minutes";
   /**
    * The system_of_record_* and reporting_history_* groups use the same eight suffixes (user,
    * password, schema, database, server, path, jndi_path, engine), so each connection setting has
    * one name per group.
    */
   public static final String SYSTEM_OF_RECORD_USER = "system_of_record_user";
   public static final String SYSTEM_OF_RECORD_PASSWORD = "system_of_record_password";
   public static final String SYSTEM_OF_RECORD_SCHEMA = "system_of_record_schema";
   public static final String SYSTEM_OF_RECORD_DATABASE = "system_of_record_database";
   public static final String SYSTEM_OF_RECORD_SERVER = "system_of_record_server";
   public static final String SYSTEM_OF_RECORD_PATH = "system_of_record_path";
   public static final String SYSTEM_OF_RECORD_JNDI_PATH = "system_of_record_jndi_path";
   public static final String SYSTEM_OF_RECORD_ENGINE = "system_of_record_engine";
   public static final String REPORTING_HISTORY_USER = "reporting_history_user";
   public static final String REPORTING_HISTORY_PASSWORD = "reporting_history_password";
   public static final String REPORTING_HISTORY_SCHEMA = "reporting_history_schema" ;
   public static final String REPORTING_HISTORY_DATABASE = "reporting_history_database";
   public static final String REPORTING_HISTORY_SERVER = "reporting_history_server";
   public static final String REPORTING_HISTORY_PATH =  "reporting_history_path";
   public static final String REPORTING_HISTORY_JNDI_PATH =  "reporting_history_jndi_path";
   public static final String REPORTING_HISTORY_ENGINE =  "reporting_history_engine";

   /**
    * The test area path names follow the same pairing as the results directories above: one plain
    * name and one ending in _webapp.
    */
   public static final String TEST_AREA_PATH = "test_area_path";
   public static final String TEST_AREA_PATH_WEBAPP = "test_area_path_webapp";
   public static final String CHECK_FIELD_SEGMENT_METADATA_IND = "check_field_segment_metadata_ind";

   public static final String MACRO_CATALOG_DIRECTORY_PATH = "macro_catalog_directory_path";
   public static final String RULE_CODE_80_COLUMNS_IND = "rule_code_80_columns_ind";
   public static final String ESTIMATION_AND_RULE_TEST_OVERRIDE_SAS_STATEMENTS = "estimation_and_rule_test_override_sas_statements";
   /**
    * These are four charset setting names, one for each pairing of mainframe or midtier with Java
    * or SAS.
    */
   public static final String MAINFRAME_ENCODING_CHARSET_NAME_FOR_JAVA = "mainframe_encoding_charset_name_for_java";
   public static final String MAINFRAME_ENCODING_CHARSET_NAME_FOR_SAS = "mainframe_encoding_charset_name_for_sas";
   public static final String MIDTIER_ENCODING_CHARSET_NAME_FOR_JAVA = "midtier_encoding_charset_name_for_java";
   public static final String MIDTIER_ENCODING_CHARSET_NAME_FOR_SAS = "midtier_encoding_charset_name_for_sas";
   
   public static final String DEPLOYMENT_LOCATION_WEBAPP = "deployment_location_webapp";
   public static final String DEPLOYMENT_SCRIPT_WEBAPP = "deployment_script_webapp";
   public static final String DEPLOYMENT_TEMPLATE = "deployment_template";
   public static final String DEPLOYMENT_EXPIRES_AFTER = "deployment_expires_after";
   public static final String DEPLOY_TESTING_RULES_IND = "deploy_testing_rules_ind";
   public static final String MIGRATION_RULE_IMPORT_IND = "migration_rule_import_ind";

   // Multiorg
   public static final String MULTIORG_VERSION = "multiorg_version";
   
   // Multi Tenant
   public static final String ENABLE_XAMS = "webapp.enableXAMS";

   // Format property names
   public static final String SASPGM_NUMERIC_FORMAT = "saspgm.numeric.format";
   /**
    * The format names use dotted segments instead of underscores: five begin with 'saspgm.' and
    * three begin with 'webapp.'.
    */
   public static final String SASPGM_DATETIME_FORMAT = "saspgm.date.time.format";
   public static final String SASPGM_DATE_FORMAT = "saspgm.date.format";
   public static final String SASPGM_TIME_FORMAT = "saspgm.time.format";
   public static final String SASPGM_CURRENCY_FORMAT = "saspgm.currency.format";
   public static final String WEBAPP_DATE_TIME_FORMAT = "webapp.date.time.format";
   public static final String WEBAPP_TIME_FORMAT = "webapp.time.format";
   public static final String WEBAPP_DATE_FORMAT = "webapp.date.format"; 
   public static final String LIST_FOREIGN_BUSINESS_UNITS_IND = "list_foreign_business_units_ind";

   public static final String IGNORE_SHIFT_SPACE_IND = "ignore_shift_space_ind";
   public static final String IMPLEMENTATION_NAME = "implementation_name";
   // State and configuration delimiters
   public static final String DELIMITER = "|";
   
   /**
    * An underscore has no special meaning in a regular expression, so it can be passed to
    * String.split as it is, unlike a bare '|'.
    */
   public static final String UI_IDENTIFIER_DELIMITER = "_";    
   
   /**
    * This is a fixed '/', whatever the platform. FILE_SEPARATOR above only names the system
    * property that holds the platform's own separator.
    */
   public static final String SEPARATOR = "/";    
   
   public static final String CONTROL_TYPE_ACTION = "ACTION";
    public static final String DATA_SOURCE = "DATA_SOURCE";
   // Assignment to Tree objects
   public static final String TOP_LEVEL_PARENT_ID = "0";
   
   /**
    * The value is Integer.MAX_VALUE, 2147483647, so no int build number can exceed it. Adding 1 to
    * it wraps around to Integer.MIN_VALUE.
    */
   public static final int BUILD_NUMBER_FOR_TESTS = Integer.MAX_VALUE; 
   
   // Node Types
   public static final String ACTION_VARIABLE = "User Variable";
   public static final String ACTION_AUTH = "ARD";
   public static final String ACTION_QUEUE = "Queue";
   /**
    * This equals ACTION_AUTH + SEPARATOR + ACTION_QUEUE: 'ARD' + '/' + 'Queue' gives 'ARD/Queue'.
    * Splitting it on SEPARATOR therefore yields the two single action names.
    */
   public static final String ACTION_AUTH_QUEUE = "ARD/Queue";
   /**
    * From here the node type values are lower-case words, while the action values above are mixed
    * text such as 'User Variable'.
    */
   public static final String TYPE_STATE = "state";
   
/** something within a specific rule  */
   public static final String TYPE_RULE = "rule";
   public static final String TYPE_FOLDER = "folder";
   public static final String TYPE_TABLE = "table";
   
   // Rule states
   public static final String STATE_ARCHIVE = "0";
/** rule is in the testing area but not available to the events queue  */
   public static final String STATE_TESTING_PENDING = "TestingPending";  
/** rule is in the production area but not yet available to the events queue  */
   public static final String STATE_PRODUCTION_PENDING = "ProductionPending";  

   // Rule views
   public static final String VIEW_ALL_RULES = "allRules";
   public static final String VIEW_FOUND_RULES = "foundRules";
   public static final String VIEW_VERSIONS = "versions";

   // Misc
   public static final String ROOT_FOLDER = "RootFolder";
   
   // Maximum number of notes
   public static final int MAX_UI_NOTES = 10;
   
public static final int blocking_new_version = 2;
   
    public static final String Log_Not_Available = "Logs Not Available";

   // Pattern used to help check for valid User Variable names.
/** The pattern v##_..._#_# This helps identify rows that might conflict with user variable name maintenance */  
public static final Pattern USER_VARIABLE_NAME_PATTERN = Pattern.compile("^v\\d\\d_..._\\d+_\\d+$");

   public static final String TENANT_MULTI_ORG_LEVEL = "tenant_multi_org_level";

   // Length of each one of the rules within the compacted RULES_RULE_FIRED_TST_DS table
   public static final int RRF_RULE_DATA_BYTE_COUNT = 375;
}
