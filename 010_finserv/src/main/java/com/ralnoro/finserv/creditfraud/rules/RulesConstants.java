/*
 * Shared string and int constants for the credit-fraud rules code. Most are key names in
 * snake_case or dotted form, while others are literal values compared against data, such as status
 * texts, types, delimiters and engine names. Because every field is public static final with a
 * literal or constant initializer, the compiler inlines the values into the classes that use them,
 * so changing one means recompiling those users as well.
 */
package com.ralnoro.finserv.creditfraud.rules;

import java.util.regex.Pattern;

public class RulesConstants {

	/**
	 * A dotted name in resource bundle base-name style, with no file extension.
	 */
	public static final String RESOURCE_FILE_BASENAME = "com.ralnoro.finserv.application-resources-creditfraud";

	/**
	 * Engine names in mixed case. String comparison is case-sensitive unless the caller uses
	 * equalsIgnoreCase.
	 */
	public static final String ORACLE_SAS_ACCESS_ENGINE_NAME = "Oracle";
	public static final String DB2_SAS_ACCESS_ENGINE_NAME = "DB2";
	public static final String TERADATA_SAS_ACCESS_ENGINE_NAME = "Teradata";

	/**
	 * The first key is snake_case, while the three date names that follow are camelCase.
	 */
	public static final String MSG_API_VERSION = "msg_api_version";
	public static final String TRANSACTION_EARLIEST_DATE_NAME = "transactionEarliestDate";
	public static final String TRANSACTION_LATEST_DATE_NAME = "transactionLatestDate";
	public static final String TRANSACTION_DATE_RANGE_FRESHNESS_INDICATOR_NAME = "transactionLatestDateFreshnessIndicator";

	public static final String SOR_DATE_RANGE_TABLE = "sor_date_range_table";
	public static final String RHW_DATE_RANGE_TABLE = "rhw_date_range_table";

	/**
	 * The two PREFIX values end in an underscore, so text appended directly yields one
	 * underscore-separated name, for example LOADER_LOOKUP_LIST_LOCATION_PREFIX + "x" gives
	 * "loader_lookup_list_location_x".
	 */
	public static final String WEBAPP_LOOKUP_LIST_LOCATION = "webapp_lookup_list_location";
	public static final String ESTEST_LOOKUP_LIST_LOCATION = "estest_lookup_list_location";
	public static final String LOADER_LOOKUP_LIST_LOCATION_PREFIX = "loader_lookup_list_location_";
	public static final String WEBAPP_LOOKUP_LIST_LOADER_SCRIPT_PREFIX = "webapp_lookup_list_loader_script_";

	/**
	 * Lowercase "ose", while LOOKUP_LIST_ENGINE_OSE below is uppercase "OSE". With a
	 * case-sensitive equals, the two do not match each other.
	 */
	public static final String OSE_ENGINE_NAME_FOR_LOOKUP_LISTS = "ose";

	/**
	 * Parameter names are uppercase, while the LOOKUP_LIST_TYPE_* values are lowercase or
	 * camelCase, so each comparison needs the constant with the matching case.
	 */
	public static final String LOOKUP_LIST_NAME_PARM_NAME = "NAME";
	public static final String LOOKUP_LIST_INDS_PARM_NAME = "INDS";
	public static final String LOOKUP_LIST_COLS_PARM_NAME = "COLS";
	public static final String LOOKUP_LIST_LABEL_PARM_NAME = "LABEL";
	public static final String LOOKUP_LIST_ENGINE_PARM_NAME = "ENGINE";
	public static final String LOOKUP_LIST_RULE_COUNT_NAME = "RULECOUNT";
	public static final String LOOKUP_LIST_ENGINE_OSE = "OSE";
	public static final String LOOKUP_LIST_ENGINE_ALL = "ALL";
	public static final String LOOKUP_LIST_TYPE_ALL = "all";
	public static final String LOOKUP_LIST_TYPE_DIRECT = "direct";
	public static final String LOOKUP_LIST_TYPE_SAS_CODE = "sasCode";
	public static final String LOOKUP_LIST_TYPE_CSV_FILE = "csvFile";

	/**
	 * Six component type names, all uppercase.
	 */
	public static final String COMPONENT_TYPE_SYSTEM = "SYSTEM";
	public static final String COMPONENT_TYPE_CUSTOMER = "CUSTOMER";
	public static final String COMPONENT_TYPE_ACCOUNT = "ACCOUNT";
	public static final String COMPONENT_TYPE_AUTHENTICATION = "AUTHENTICATION";
	public static final String COMPONENT_TYPE_CHANNEL = "CHANNEL";
	public static final String COMPONENT_TYPE_ACTIVITY = "ACTIVITY";

	public static final String MAX_USER_SEGMENTS = "max_user_segments";
	public static final String MAX_USER_SEGMENTS_OVERRIDE = "max_user_segments_override";
	/**
	 * Status display texts. "Start Failed" contains a space, so it cannot serve as a single token
	 * in space-separated text.
	 */
	public static final String ESTIMATE_BUILDING_SAS_CODE_TEXT = "Building";
	public static final String ESTIMATE_CANCELED_TEXT = "Canceled";
	public static final String ESTIMATE_COMPLETED_TEXT = "Completed";
	public static final String ESTIMATE_STOPPED_TEXT = "Stopped";
	public static final String ESTIMATE_FAILED_TEXT = "Failed";
	public static final String ESTIMATE_RUNNING_TEXT = "Running";
	public static final String ESTIMATE_START_FAILED_TEXT = "Start Failed";
	public static final String ESTIMATE_THROTTLED_TEXT = "Throttled";
	/**
	 * From here to the end of this group the values are snake_case key names, not the values
	 * themselves.
	 */
	public static final String ESTIMATION_MAX_LOG_LINES = "estimation_max_log_lines";
	public static final String RULE_MAX_ROW_COUNT = "rule_max_row_count";
	public static final String MAX_RULE_CODE_SIZE = "max_rule_code_size";
	public static final String RULE_INITIAL_ROWS_PER_PAGE = "rule_initial_rows_per_page";
	public static final String MAX_HIGHLIGHT_EXPRESSION_LENGTH = "max_highlight_expression_length";
	public static final String ESTIMATION_DEFAULT_TRANSACTION_SPLIT_FIELD_NAME = "estimation_default_transaction_split_field_name";
	public static final String ESTIMATION_SASCMD = "estimation_sascmd";
	public static final String ESTIMATION_VIEW_LOG_COMMAND = "estimation_view_log_command";
	public static final String ESTIMATION_MAX_THREAD_COUNT = "estimation_max_thread_count";
	public static final String ESTIMATION_DEFAULT_THREAD_COUNT = "estimation_default_thread_count";
	public static final String ESTIMATION_THREAD_WORK_AREAS = "estimation_thread_work_areas";

	/**
	 * Two camelCase names, unlike the snake_case keys around them.
	 */
	public static final String SYSTEM_OF_RECORD_NAME = "systemOfRecord";
	public static final String REPORTING_HISTORY_WAREHOUSE_NAME = "reportingHistoryWarehouse";

	/**
	 * Connection keys. USERNAME is camelCase "userName", while USER_NAME further down is the
	 * dotted "user.name".
	 */
	public static final String HOST = "host";
	public static final String PORT = "port";
	public static final String USERNAME = "userName";
	public static final String PASSWORD = "password";
	public static final String DOMAIN = "domain";
	public static final String WORKSPACE_SERVER_NAME = "workspace_server_name";

	/**
	 * These three are standard Java system property names, so System.getProperty(LINE_SEPARATOR)
	 * returns the platform line separator.
	 */
	public static final String LINE_SEPARATOR = "line.separator";
	public static final String FILE_SEPARATOR = "file.separator";
	public static final String USER_NAME = "user.name";

	/**
	 * Semaphore and lock names, both given as plain strings.
	 */
	public static final String IOM_RESET_SEMAPHORE = "iom_reset_semaphore";
	public static final String FIELD_SEGMENT_METADATA_LOCK_NAME = "field_segment_metadata_semaphore";

	/**
	 * Lookback keys, with both a build-count form and an hour-count form.
	 */
	public static final String ESTIMATE_TRANSACTION_SOURCE = "estimate_transaction_source";
	public static final String ESTIMATE_NPRIOR_BUILDS = "estimate_lookback_nprior_builds";
	public static final String ESTIMATE_NPRIOR_HOURS = "estimate_lookback_nprior_hours";
	public static final String ALLOW_SMH_AS_SEGMENT_KEY = "allow_smh_as_segment_key";

	public static final String OSE_ALERT_IND = "ose_alert_ind";
	public static final String MAX_ALERT_VARIABLE_DATA_SIZE = "max_alert_variable_data_size";

	/**
	 * The IOM_* keys add an "iom_" prefix to the plain HOST, PORT, USERNAME and PASSWORD names
	 * above, and keep their case, as in "iom_userName".
	 */
	public static final String REPORTING_HISTORY_WAREHOUSE_IND = "reporting_history_warehouse_ind";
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
	 * Results directories come in pairs, a webapp path and a sasiom path, for both console and
	 * estimate results.
	 */
	public static final String CONSOLE_RESULTS_DIR_WEBAPP = "console_results_dir_webapp";
	public static final String CONSOLE_RESULTS_DIR_SASIOM = "console_results_dir_sasiom";
	public static final String ESTIMATE_RESULTS_DIR_WEBAPP = "estimate_results_dir_webapp";
	public static final String ESTIMATE_RESULTS_DIR_SASIOM = "estimate_results_dir_sasiom";
	public static final String DEFAULT_ADMIN_EMAIL_ID = "default_admin_email_id";

	public static final String RULES_VIEW = "rules_view";

	public static final String IOM_MONITOR_WAIT_MINUTES = "iom_monitor_wait_minutes";

	/**
	 * The SYSTEM_OF_RECORD_* and REPORTING_HISTORY_* groups have the same eight suffixes (user,
	 * password, schema, database, server, path, jndi_path, engine), so one set can be swapped for
	 * the other by its prefix.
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
	public static final String REPORTING_HISTORY_SCHEMA = "reporting_history_schema";
	public static final String REPORTING_HISTORY_DATABASE = "reporting_history_database";
	public static final String REPORTING_HISTORY_SERVER = "reporting_history_server";
	public static final String REPORTING_HISTORY_PATH = "reporting_history_path";
	public static final String REPORTING_HISTORY_JNDI_PATH = "reporting_history_jndi_path";
	public static final String REPORTING_HISTORY_ENGINE = "reporting_history_engine";
	public static final String TEST_AREA_PATH = "test_area_path";
	public static final String TEST_AREA_PATH_WEBAPP = "test_area_path_webapp";
	public static final String CHECK_FIELD_SEGMENT_METADATA_IND = "check_field_segment_metadata_ind";
	public static final String MACRO_CATALOG_DIRECTORY_PATH = "macro_catalog_directory_path";

	public static final String RULE_CODE_80_COLUMNS_IND = "rule_code_80_columns_ind";
	public static final String ESTIMATION_AND_RULE_TEST_OVERRIDE_SAS_STATEMENTS = "estimation_and_rule_test_override_sas_statements";

	/**
	 * Charset keys are split twice: mainframe versus midtier, and a Java name versus a SAS name
	 * for each.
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

	public static final String MULTIORG_VERSION = "multiorg_version";

	/**
	 * A dotted key with a camelCase part, unlike the snake_case deployment keys above.
	 */
	public static final String ENABLE_XAMS = "webapp.enableXAMS";

	/**
	 * Format keys use dotted names. The datetime key's value is "saspgm.date.time.format", with
	 * dots between the words.
	 */
	public static final String SASPGM_NUMERIC_FORMAT = "saspgm.numeric.format";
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

	/**
	 * "|" is a regex metacharacter. Passing DELIMITER to String.split splits between every
	 * character unless it is quoted, for example with Pattern.quote.
	 */
	public static final String DELIMITER = "|";
	public static final String UI_IDENTIFIER_DELIMITER = "_";
	public static final String SEPARATOR = "/";
	/**
	 * Has the same value "0" as STATE_ARCHIVE below, so a bare "0" cannot tell the two apart.
	 */
	public static final String TOP_LEVEL_PARENT_ID = "0";

	public static final String ACTION_VARIABLE = "User Variable";
	public static final String ACTION_AUTH = "ARD";
	public static final String ACTION_QUEUE = "Queue";
	/**
	 * Concatenated at compile time from constants, so the value is "ARD/Queue".
	 */
	public static final String ACTION_AUTH_QUEUE = ACTION_AUTH + SEPARATOR + ACTION_QUEUE;

	public static final String TYPE_STATE = "state";
	public static final String TYPE_RULE = "rule";
	public static final String TYPE_FOLDER = "folder";
	public static final String TYPE_TABLE = "table";

	/**
	 * Archive is the digit string "0", while the two pending states are camelCase words.
	 */
	public static final String STATE_ARCHIVE = "0";
	public static final String STATE_TESTING_PENDING = "TestingPending";
	public static final String STATE_PRODUCTION_PENDING = "ProductionPending";

	public static final String VIEW_ALL_RULES = "allRules";
	public static final String VIEW_FOUND_RULES = "foundRules";
	public static final String VIEW_VERSIONS = "versions";
	public static final String ROOT_FOLDER = "RootFolder";

	/**
	 * Plain int constants. The lowercase name blocking_new_version is used as it stands.
	 */
	public static final int MAX_UI_NOTES = 10;
	public static final int blocking_new_version = 2;

	public static final String CONTROL_TYPE_ACTION = "ACTION";
	public static final String DATA_SOURCE = "DATA_SOURCE";
	/**
	 * Equal to Integer.MAX_VALUE. Adding 1 to it overflows to Integer.MIN_VALUE.
	 */
	public static final int BUILD_NUMBER_FOR_TESTS = 2147483647;

	public static final String TRANSACTION_DATA_FILE_LOCATION = "webapp.trandata.location";

	/**
	 * A human-readable text, not a key.
	 */
	public static final String Log_Not_Available = "Logs Not Available";

	/**
	 * Matches a whole string made of "v", two digits, "_", any three characters other than a line
	 * terminator, "_", one or more digits, "_", then one or more digits. For example
	 * "v01_ABC_12_3" matches, while "v1_ABC_12_3" fails because there is only one digit after "v".
	 * Pattern instances are immutable, so this shared field can be used from several threads, each
	 * calling matcher(...).matches().
	 */
	public static final Pattern USER_VARIABLE_NAME_PATTERN = Pattern.compile("^v\\d\\d_..._\\d+_\\d+$");

	public static final String TENANT_MULTI_ORG_LEVEL = "tenant_multi_org_level";
	
	/**
	 * Two values. name() returns "SOR" or "RH", and valueOf accepts only those exact uppercase
	 * strings.
	 */
	public static enum TransactionSource {
		SOR, RH
	}
	
	/**
	 * A compile-time int constant, inlined into every class that reads it.
	 */
	public final static int RRF_RULE_DATA_BYTE_COUNT = 375;

}
