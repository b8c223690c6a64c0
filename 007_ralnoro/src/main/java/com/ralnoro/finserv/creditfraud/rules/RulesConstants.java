package com.ralnoro.finserv.creditfraud.rules;

import java.util.regex.Pattern;

/**
 * Contains all constants defined for the rules engine
 */
public class RulesConstants {
	/**
	 * The base name for property files containing resources for the rules engine
	 */
	public static final String RESOURCE_FILE_BASENAME = "com.ralnoro.finserv.application-resources-creditfraud";
	
	/**
	 * The name associated with the Oracle sasaccess engine as recorded in sashelp.vlibnam
	 */
	public static final String ORACLE_SAS_ACCESS_ENGINE_NAME = "Oracle";
	
	/**
	 * Name of DB2 sasaccess engine as recorded in sashelp.vlibnam
	 */
	public static final String DB2_SAS_ACCESS_ENGINE_NAME = "DB2";

	/**
	 * Name of the Teradata sasaccess engine as recorded in sashelp.vlibnam
	 */
	public static final String TERADATA_SAS_ACCESS_ENGINE_NAME = "Teradata";

	/**
	 * Key name of the rules deployment API version
	 */
	public static final String MSG_API_VERSION = "msg_api_version";

	/**
	 * Name of the earliest transaction date
	 */
	public static final String TRANSACTION_EARLIEST_DATE_NAME = "transactionEarliestDate";

	/**
	 * Name of the latest transaction date
	 */
	public static final String TRANSACTION_LATEST_DATE_NAME = "transactionLatestDate";

	/**
	 * Name of the freshness indicator of the transaction date range
	 */
	public static final String TRANSACTION_DATE_RANGE_FRESHNESS_INDICATOR_NAME = "transactionLatestDateFreshnessIndicator";

	/**
	 * Name of the table holding the transaction date range of the TDR
	 */
	public static final String TDR_DATE_RANGE_TABLE = "tdr_date_range_table";
	
	/**
	 * The name of the parameter in the WEB-INF/web.xml file that specifies the location 
	 * of the lookup lists displayed in the back office interface.
	 */
	public static final String WEBAPP_LOOKUP_LIST_LOCATION = "webapp_lookup_list_location";

	/**
	 * Name of parameter containing lookup list instructions for use in plots
	 */
	public static final String ESTEST_LOOKUP_LIST_LOCATION = "estest_lookup_list_location";
	
	/**
	 * Prefix of parameter name of the location of loader lookup list meta data
	 */
	public static final String LOADER_LOOKUP_LIST_LOCATION_PREFIX = "loader_lookup_list_location_";
	
	/**
	 * Prefix of parameter name of the location of scripts callable by the loader that will load
	 * a particular lookup list
	 */
	public static final String WEBAPP_LOOKUP_LIST_LOADER_SCRIPT_PREFIX = "webapp_lookup_list_loader_script_";
	
	/**
	 * Value of engine parameter indicating that version found in the OSE is what should
	 * be loaded in the IOM version
	 */
	public static final String OSE_ENGINE_NAME_FOR_LOOKUP_LISTS = "ose";
	
	/**
	 * Key name of OSE type, used to determine appropriate rules deployment SAS Code
	 */
	public static final String OSE_OS_TYPE = "ose_os_type";
	
	/**
	 * The name of the parameter specifying the (mixed case) name of the lookup list
	 */
	public static final String LOOKUP_LIST_NAME_PARM_NAME = "NAME";
	
	/**
	 * The name of the parameter specifying whether an entry is required for each of the segments
	 * in the lookup list
	 */
	public static final String LOOKUP_LIST_INDS_PARM_NAME = "INDS";
	
	/**
	 * The name of the parameter specifying the SAS code for the lookup list columns
	 */
	public static final String LOOKUP_LIST_COLS_PARM_NAME = "COLS";
	
	/**
	 * The name of the parameter specifying the SAS customLookup ID for the lookup list
	 */
	public static final String LOOKUP_LIST_ID_PARM_NAME = "ID";
	
	/**
	 * The name of the parameter specifying the menu label for the lookup list
	 */
	public static final String LOOKUP_LIST_LABEL_PARM_NAME = "LABEL";
	
	/**
	 * The name of the parameter specifying the SAS analytics engine the lookup list should be loaded on
	 */
	public static final String LOOKUP_LIST_ENGINE_PARM_NAME = "ENGINE";
	
	/**
	 * Name of parameter indicating to loader how many rules use the list
	 */
	public static final String LOOKUP_LIST_RULE_COUNT_NAME = "RULECOUNT";
	
	/**
	 * Value of lookup list ENGINE parameter that indicates the lookup list should be loaded
	 * onto the OSE
	 */
	public static final String LOOKUP_LIST_ENGINE_OSE = "OSE";
	
	/**
	 * Value of lookup list ENGINE parameter that indicates the lookup list should be loaded
	 * onto all engines
	 */
	public static final String LOOKUP_LIST_ENGINE_ALL = "ALL";
	
	/**
	 * Value of lookup list TYPE parameter that indicates all customLookups should be considered
	 */
	public static final String LOOKUP_LIST_TYPE_ALL = "all";
	
	/**
	 * Value of lookup list TYPE parameter that indicates only direct customLookups should be considered
	 */
	public static final String LOOKUP_LIST_TYPE_DIRECT = "direct";
	
	/**
	 * Value of lookup list TYPE parameter that indicates only sasCode customLookups should be considered
	 */
	public static final String LOOKUP_LIST_TYPE_SAS_CODE = "sasCode";
	
	/**
	 * Value of lookup list TYPE parameter that indicates only csvFile customLookups should be considered
	 */
	public static final String LOOKUP_LIST_TYPE_CSV_FILE = "csvFile";
	
	
	/**
	 * Identifies the type of rule component for the system
	 * Used as a building block for UI identifiers
	 */
	public static final String COMPONENT_TYPE_SYSTEM = "SYSTEM";

	/**
	 * Identifies the type of rule component for customer data
	 * Used as a building block for UI identifiers
	 */
	public static final String COMPONENT_TYPE_CUSTOMER = "CUSTOMER";

	/**
	 * Identifies the type of rule component for account data
	 * Used as a building block for UI identifiers
	 */
	public static final String COMPONENT_TYPE_ACCOUNT = "ACCOUNT";

	/**
	 * Identifies the type of rule component for authentication data
	 * Used as a building block for UI identifiers
	 */
	public static final String COMPONENT_TYPE_AUTHENTICATION = "AUTHENTICATION";

	/**
	 * Identifies the type of rule component for channel data
	 * Used as a building block for UI identifiers
	 */
	public static final String COMPONENT_TYPE_CHANNEL = "CHANNEL";

	/**
	 * Identifies the type of rule component for activity data
	 * Used as a building block for UI identifiers
	 */
	public static final String COMPONENT_TYPE_ACTIVITY = "ACTIVITY";


	/**
	 * Upper bound on number of segments that can be defined for a core entity
	 */
	public static final String MAX_USER_SEGMENTS = "max_user_segments";

	/**
	 * Upper bound on number of segments that can be defined for the client input
	 */
	public static final String MAX_CLIENT_INPUT_SEGMENTS = "max_client_input_segments";
	
	/**
	 * Upper bound on number of segments that can be defined for a core entity plus additional datasets.
	 * Does not include client input datasets or segments, which are controlled by 
	 * MAX_CLIENT_INPUT_SEGMENTS.
	 */
	public static final String MAX_USER_SEGMENTS_OVERRIDE = "max_user_segments_override";


	/**
	 * Upper bound on number of segments that can be defined for client input plus additional datasets.
	 * Does not include core entity datasets or segments, which are controlled by 
	 * MAX_USER_SEGMENTS.
	 */
	public static final String MAX_CLIENT_INPUT_SEGMENTS_OVERRIDE = "max_client_input_segments_override";

	/**
	 * Display text for the state of a rule test when the test is still building
	 */
	public static final String ESTIMATE_BUILDING_SAS_CODE_TEXT = "Building";

	/**
	 * Display text for the state of a rule test when the test has been canceled by the user
	 */
	public static final String ESTIMATE_CANCELED_TEXT = "Canceled";

	/**
	 * Display text for the state of a rule test when the test has been completed
	 */
	public static final String ESTIMATE_COMPLETED_TEXT = "Completed";

	/**
	 * Display text for the state of a rule test when the test was stopped before all
	 * transactions were processed.
	 */
	public static final String ESTIMATE_STOPPED_TEXT = "Stopped";

	/**
	 * Display text for the state of a rule test when the test has failed to complete successfully.
	 */
	public static final String ESTIMATE_FAILED_TEXT = "Failed";

	/**
	 * Display text for the state of a rule test when the test is running.
	 */
	public static final String ESTIMATE_RUNNING_TEXT = "Running";

	/**
	 * Display text for the state of a rule test when the test was unable to start.
	 */
	public static final String ESTIMATE_START_FAILED_TEXT = "Start Failed";

	/**
	 * Display text for the state of a rule test when the test is being throttled.
	 */
	public static final String ESTIMATE_THROTTLED_TEXT = "Throttled";

	/**
	 * Upper bound on number of log lines returned for a rule test estimate
	 */
	public static final String ESTIMATION_MAX_LOG_LINES = "estimation_max_log_lines";
	
	/**
	 * Limit the number of rows that will be returned in a query of the deployment status or estimate logs.
	 */
	public static final String RULE_MAX_ROW_COUNT = "rule_max_row_count";

	/**
	 * Limit the number of characters allowed for rule code
	 */
	public static final String MAX_RULE_CODE_SIZE = "max_rule_code_size";
	

	/**
	 * Number of rows to display initially in deployment status or rule test results
	 */
	public static final String RULE_INITIAL_ROWS_PER_PAGE = "rule_initial_rows_per_page";
	

	/**
	 * Maximum length of an expression that can be highlighted in a rule test.
	 */
	public static final String MAX_HIGHLIGHT_EXPRESSION_LENGTH = "max_highlight_expression_length";
	
	/**
	 * Name of parameter containing default transaction split field for use in plots
	 */
	public static final String ESTIMATION_DEFAULT_TRANSACTION_SPLIT_FIELD_NAME = "estimation_default_transaction_split_field_name";
	
	
	/**
	 * The name of the parameter in the WEB-INF/web.xml file that specifies the location of 
	 * the SAS executable for use by the rule testing environment.
	 */
	public static final String ESTIMATION_SASCMD = "estimation_sascmd";
	
	/**
	 * The name of the parameter in the WEB-INF/web.xml file that specifies the command needed to 
	 * view a rule test log
	 */
	public static final String ESTIMATION_VIEW_LOG_COMMAND = "estimation_view_log_command";
	
	/**
	 * Upper bound on number of threads that can be defined to test a rule
	 */
	public static final String ESTIMATION_MAX_THREAD_COUNT = "estimation_max_thread_count";
	
	/**
	 * Name of parameter containing the default number of threads to use
	 */
	public static final String ESTIMATION_DEFAULT_THREAD_COUNT = "estimation_default_thread_count";

	
	/**
	 * Name of parameter identifying the work areas of the rule test threads
	 */
	public static final String ESTIMATION_THREAD_WORK_AREAS = "estimation_thread_work_areas";
	

	/**
	 * Logical name of the system of record. It is a separate string from the system_of_record_*
	 * keys below, which hold that source's connection settings.
	 */
	public static final String SYSTEM_OF_RECORD_NAME = "systemOfRecord";

	
	/**
	 * The value reads reportingHistoryWarehouse, not transactionRepository. The matching
	 * TRANSACTION_REPOSITORY_* keys likewise start with reporting_history_, so search
	 * configuration by these values rather than by the constant names.
	 */
	public static final String TRANSACTION_REPOSITORY_NAME = "reportingHistoryWarehouse";
	
	/**
	 * Prefix for HOST parameter name within the envElements array
	 */
	public static final String HOST = "host";
	
	/**
	 * Prefix for PORT parameter name within the envElements array
	 */
	public static final String PORT = "port";
	
	/**
	 * Prefix for USERNAME parameter name within the envElements array
	 */
	public static final String USERNAME = "userName";
	
	/**
	 * Prefix for PASSWORD parameter name within the envElements array
	 */
	public static final String PASSWORD = "password";
	
	/**
	 * Prefix for DOMAIN parameter name within the envElements array
	 */
	public static final String DOMAIN = "domain";

	
	
	/**
	 * Parameter key, separate from IOM_LOGICAL_WORKSPACE_SERVER_NAME. Like every key here, the
	 * value must match the configured parameter name exactly, or the existing setting is no longer
	 * found.
	 */
	public static final String WORKSPACE_SERVER_NAME = "workspace_server_name";
	
	/**
	 * Standard Java system property keys for System.getProperty. The platform fixes these values,
	 * so they cannot be renamed the way the application keys can.
	 */
	public static final String LINE_SEPARATOR = "line.separator";
	/**
	 * This resolves to the platform's path separator. SEPARATOR below is a fixed / and does not
	 * follow the platform.
	 */
	public static final String FILE_SEPARATOR = "file.separator";
	/**
	 * This resolves to the account the JVM runs under, not to an application user.
	 */
	public static final String USER_NAME = "user.name";
	
	/**
	 * Lock name that every party coordinating on it must share. A change to the string has to be
	 * matched wherever the name is looked up.
	 */
	public static final String IOM_RESET_SEMAPHORE = "iom_reset_semaphore";
	/**
	 * The value ends in _semaphore although the constant name says LOCK_NAME, so search by value.
	 */
	public static final String FIELD_SEGMENT_METADATA_LOCK_NAME = "field_segment_metadata_semaphore";
	
	
	/**
	 * Estimation parameter keys without Javadoc. Each holds only a parameter name; the settings
	 * come from configuration.
	 */
	public static final String ESTIMATE_TRANSACTION_SOURCE = "estimate_transaction_source";
	/**
	 * Both lookback values contain the word lookback, which the constant names leave out.
	 */
	public static final String ESTIMATE_NPRIOR_BUILDS = "estimate_lookback_nprior_builds";
	public static final String ESTIMATE_NPRIOR_HOURS = "estimate_lookback_nprior_hours";

	/**
	 * Indicator key only. The constant says nothing about whether the setting is on.
	 */
	public static final String ALLOW_SMH_AS_SEGMENT_KEY = "allow_smh_as_segment_key";

	public static final String OSE_ALERT_IND = "ose_alert_ind";

	/**
	 * This is a String key, not a number. The limit is the configured value and must be parsed by
	 * the reader. The same holds for the MAX_ constants above whose Javadoc speaks of an upper
	 * bound or limit.
	 */
	public static final String MAX_ALERT_VARIABLE_DATA_SIZE = "max_alert_variable_data_size";

	/**
	 * Name of parameter specifying system metadata template used to create system metadata for rule tests
	 * and rule monitoring programs
	 */
	public static final String ESTIMATE_TEMPLATE = "estimate_template";
	
	/**
	 * The name of the parameter in the WEB-INF/web.xml file that contains the
	 * server list for the engine JMX connection
	 */
	public static final String ENGINE_JMX_SERVER_LIST = "engine_JMX_serverList";
	
	/**
	 * The name of the parameter in the WEB-INF/web.xml file that contains the JMX
	 * engine user name
	 */
	public static final String ENGINE_JMX_USERNAME = "engine_JMX_userName";

	/**
	 * The name of the parameter in the WEB-INF/web.xml file that contains the JMX
	 * engine password
	 */
	public static final String ENGINE_JMX_PASSWORD = "engine_JMX_password";
	
	/**
	 * The name of the parameter in the WEB-INF/web.xml file that indicates whether
	 * or not SSL will be used for the engine JMX connection
	 */	
	public static final String ENGINE_JMX_USESSL = "engine_JMX_useSSL";	

	/**
	 * IOM host name
	 */
	public static final String IOM_HOST = "iom_host";
	
	/**
	 * IOM port number
	 */
	public static final String IOM_PORT = "iom_port";
	
	/**
	 * IOM user name
	 */
	public static final String IOM_USERNAME = "iom_userName";
	
	/**
	 * IOM password
	 */
	public static final String IOM_PASSWORD = "iom_password";
	
	/**
	 * IOM Logical Workspace Server Name
	 */
	public static final String IOM_LOGICAL_WORKSPACE_SERVER_NAME = "iom_logical_workspace_server_name";

	
	/**
	 * Parameter key only. Whether this is a development environment depends on the configured
	 * value, not on this constant.
	 */
	public static final String IS_DEV_ENV = "is_dev_env";
	
	
	/**
	 * Name of parameter containing additional columns in RRF_RULE_RESULTS fed by
	 * all operators
	 */
	public static final String COMMON_RULE_RESULTS_COLUMNS = "common_rule_results_columns";
	
	/**
	 * Name of parameter containing additional columns in RRF_RULE_RESULTS fed by
	 * rules with action variable
	 */
	public static final String AUTHORIZATION_RULE_RESULTS_COLUMNS = "authorization_rule_results_columns";
	
	/**
	 * Name of parameter containing additional columns in RRF_RULE_RESULTS fed by
	 * rules with Queue action
	 */
	public static final String QUEUE_RULE_RESULTS_COLUMNS = "queue_rule_results_columns";
	
	/**
	 * Name of parameter containing names of columns in RRF_RULE_RESULTS that can
	 * be used in highlighting plots
	 */
	public static final String HIGHLIGHT_RESULTS_COLUMNS = "highlight_results_columns";
	
	/**
	 * The name of the parameter in the WEB-INF/web.xml file that specifies the location of
	 * logs for rule test status as seen from the application server.
	 */
	public static final String CONSOLE_RESULTS_DIR_WEBAPP = "console_results_dir_webapp";

	/**
	 * The name of the parameter in the WEB-INF/web.xml file that specifies the location of
	 * logs for rule test status as seen from SAS.
	 */
	public static final String CONSOLE_RESULTS_DIR_SASIOM = "console_results_dir_sasiom";

	
	/**
	 * The name of the parameter in the WEB-INF/web.xml file that specifies the location of
	 * logs for rule estimation status as seen from the application server.
	 */
	public static final String ESTIMATE_RESULTS_DIR_WEBAPP = "estimate_results_dir_webapp";

	/**
	 * The name of the parameter in the WEB-INF/web.xml file that specifies the location of
	 * logs for rule estimation status as seen from SAS.
	 */
	public static final String ESTIMATE_RESULTS_DIR_SASIOM = "estimate_results_dir_sasiom";

	
	
	/**
	 * Name of parameter indicating the email address of the administrator who should be notified
	 */
	public static final String DEFAULT_ADMIN_EMAIL_ID = "default_admin_email_id";


	/**
	 * Name of parameter indicating the name of the rules deployment view.
	 */
	public static final String RULES_VIEW = "rules_view";
	
	/**
	 * Number of minutes to wait in the situation where the IOM is blocking and the monitor indicates
	 * a rule test is stopping before taking specific action to correct the situation.
	 */
	public static final String IOM_MONITOR_WAIT_MINUTES = "iom_monitor_wait_minutes";
	
	/**
	 * Database user name to get to the system of record if there is one
	 */
	public static final String SYSTEM_OF_RECORD_USER = "system_of_record_user";
	
	/**
	 * Database password to get to the system of record if there is one
	 */
	public static final String SYSTEM_OF_RECORD_PASSWORD = "system_of_record_password";
	
	/**
	 * Database schema indicating where to find the system of record if there is one
	 */
	public static final String SYSTEM_OF_RECORD_SCHEMA = "system_of_record_schema";
	
	/**
	 * Database name for the system of record if there is one
	 */
	public static final String SYSTEM_OF_RECORD_DATABASE = "system_of_record_database";
	
	/**
	 * Database server for the system of record if there is one
	 */
	public static final String SYSTEM_OF_RECORD_SERVER = "system_of_record_server";
	
	/**
	 * Database path for the system of record if there is one
	 */
	public static final String SYSTEM_OF_RECORD_PATH = "system_of_record_path";
	
	/**
	 * JNDI path to connect to the system of record if there is one
	 */
	public static final String SYSTEM_OF_RECORD_JNDI_PATH = "system_of_record_jndi_path";

	
	
	/**
	 * DBMS engine for the system of record if there is one
	 */
	public static final String SYSTEM_OF_RECORD_ENGINE = "system_of_record_engine";
	
	/**
	 * Database user name to get to the transaction repository if there is one
	 */
	public static final String TRANSACTION_REPOSITORY_USER = "reporting_history_user";
	
	/**
	 * Database password to get to the transaction repository if there is one
	 */
	public static final String TRANSACTION_REPOSITORY_PASSWORD = "reporting_history_password";
	
	/**
	 * Database schema indicating where to find the transaction repository if there is one
	 */
	public static final String TRANSACTION_REPOSITORY_SCHEMA = "reporting_history_schema";
	
	/**
	 * Database name for the transaction repository if there is one
	 */
	public static final String TRANSACTION_REPOSITORY_DATABASE = "reporting_history_database";
	
	/**
	 * Database server for the transaction repository if there is one
	 */
	public static final String TRANSACTION_REPOSITORY_SERVER = "reporting_history_server";
	
	/**
	 * Database path for the transaction repository if there is one
	 */
	public static final String TRANSACTION_REPOSITORY_PATH = "reporting_history_path";
	
	/**
	 * JNDI path to connect to the transaction repository if there is one
	 */
	public static final String TRANSACTION_REPOSITORY_JNDI_PATH = "reporting_history_jndi_path";
	

	/**
	 * DBMS engine for the transaction repository if there is one
	 */
	public static final String TRANSACTION_REPOSITORY_ENGINE = "reporting_history_engine";
	
	/**
	 * Directory pointing to the location in which logs, SAS programs, rule test tables, 
	 * RRF files and so on will be created.
	 */
	public static final String TEST_AREA_PATH = "test_area_path";
	
	/**
	 * Directory location from which the web application can access rule test artifacts specified
	 * by TEST_AREA_PATH
	 */
	public static final String TEST_AREA_PATH_WEBAPP = "test_area_path_webapp";
	
	/**
	 * If Y compare the segments in RRF_FIELD_SEGMENT_META_DATA and RRF_FIELD_SEGMENT to ensure the
	 * user has not done anything that would disrupt the system
	 */
	public static final String CHECK_FIELD_SEGMENT_METADATA_IND = "check_field_segment_metadata_ind";
	
	/**
	 * Path to the macro catalog
	 */
	public static final String MACRO_CATALOG_DIRECTORY_PATH = "macro_catalog_directory_path";
	
	/**
	 * Indicator (Y or N) whether a rule test SAS program will truncate rule code lines to 80 columns
	 */
	public static final String RULE_CODE_80_COLUMNS_IND = "rule_code_80_columns_ind";
	
	/**
	 * SAS statements that should be included as overrides in estimations and rule tests
	 */
	public static final String ESTIMATION_AND_RULE_TEST_OVERRIDE_SAS_STATEMENTS = "estimation_and_rule_test_override_sas_statements";
	
	
	
	/**
	 * Name of character set used to translate mainframe encoded byte streams into Java Strings
	 */
	public static final String MAINFRAME_ENCODING_CHARSET_NAME_FOR_JAVA = "mainframe_encoding_charset_name_for_java";
	
	/**
	 * Name of character set used to translate mainframe encoded byte streams into SAS Strings
	 */
	public static final String MAINFRAME_ENCODING_CHARSET_NAME_FOR_SAS = "mainframe_encoding_charset_name_for_sas";
	
	/**
	 * Name of character set used to translate middle-tier encoded byte streams into Java Strings
	 */
	public static final String MIDTIER_ENCODING_CHARSET_NAME_FOR_JAVA = "midtier_encoding_charset_name_for_java";
	
	/**
	 * Name of character set used to translate middle-tier encoded byte streams into SAS Strings
	 */
	public static final String MIDTIER_ENCODING_CHARSET_NAME_FOR_SAS = "midtier_encoding_charset_name_for_sas";
	
	/**
	 * Deployment keys as seen from the web application. They follow the same _webapp pattern as
	 * TEST_AREA_PATH_WEBAPP and the results directory keys.
	 */
	public static final String DEPLOYMENT_LOCATION_WEBAPP = "deployment_location_webapp";
	public static final String DEPLOYMENT_SCRIPT_WEBAPP = "deployment_script_webapp";

	
	/**
	 * Deployment counterpart of ESTIMATE_TEMPLATE. The two are separate keys and are configured
	 * separately.
	 */
	public static final String DEPLOYMENT_TEMPLATE = "deployment_template";
	
	/**
	 * Key only. This class does not fix the unit of the configured expiry, so the readers and the
	 * configuration must agree on it.
	 */
	public static final String DEPLOYMENT_EXPIRES_AFTER = "deployment_expires_after";

	/**
	 * Parameter key. It is unrelated to STATE_TESTING_PENDING below, which is a rule state value
	 * and not a parameter name.
	 */
	public static final String DEPLOY_TESTING_RULES_IND = "deploy_testing_rules_ind";

	/**
	 * If Y, allow user to import rules written for migration purposes. Otherwise, prohibit.
	 */
	public static final String MIGRATION_RULE_IMPORT_IND = "migration_rule_import_ind";
	
	/**
	 * Separate key from TENANT_MULTI_ORG_LEVEL below, despite the shared multi-org wording.
	 */
	public static final String MULTIORG_VERSION = "multiorg_version";
	
	/**
	 * If false, do not allow access to the expert mode of the system
	 */
	public static final String ENABLE_XAMS = "webapp.enableXAMS";
	
	/**
	 * Parameters defining the formats used in SAS programs
	 */
	public static final String SASPGM_NUMERIC_FORMAT = "saspgm.numeric.format";
	/**
	 * The value spells date.time with a dot, while the constant name writes DATETIME as one word,
	 * so search by value. These keys use dots, unlike the underscore keys elsewhere.
	 */
	public static final String SASPGM_DATETIME_FORMAT = "saspgm.date.time.format";
	public static final String SASPGM_DATE_FORMAT = "saspgm.date.format";
	public static final String SASPGM_TIME_FORMAT = "saspgm.time.format";
	public static final String SASPGM_CURRENCY_FORMAT = "saspgm.currency.format";
	
	/**
	 * Default formats for use in webapp by UI
	 */
	public static final String WEBAPP_DATE_TIME_FORMAT = "webapp.date.time.format";
	/**
	 * These follow WEBAPP_DATE_TIME_FORMAT and share its Javadoc. They are separate keys from the
	 * saspgm formats, so the UI and SAS programs can be formatted differently.
	 */
	public static final String WEBAPP_TIME_FORMAT = "webapp.time.format";
	public static final String WEBAPP_DATE_FORMAT = "webapp.date.format";
	
	/**
	 * Include foreign business units in left navigation of back end
	 */
	public static final String LIST_FOREIGN_BUSINESS_UNITS_IND = "list_foreign_business_units_ind";
	
	/**
	 * Indicator key without Javadoc. The value must match the configured parameter name exactly.
	 */
	public static final String IGNORE_SHIFT_SPACE_IND = "ignore_shift_space_ind";
	
	/**
	 * Name of implementation
	 */
	public static final String IMPLEMENTATION_NAME = "implementation_name";
	/**
	 * In a regular expression | means alternation, so "a|b".split(DELIMITER) yields a, | and b
	 * instead of a and b. Wrap the delimiter in Pattern.quote before splitting.
	 */
	public static final String DELIMITER = "|";
	/**
	 * Underscore joiner. A part that itself contains an underscore cannot be split back without
	 * ambiguity.
	 */
	public static final String UI_IDENTIFIER_DELIMITER = "_";
	/**
	 * Always a forward slash, whatever the platform. ACTION_AUTH_QUEUE contains the same
	 * character.
	 */
	public static final String SEPARATOR = "/";
	/**
	 * This is a String, not a number, so compare it with equals; == compares references.
	 */
	public static final String TOP_LEVEL_PARENT_ID = "0";
	/**
	 * Action values are exact display text with spaces and mixed case. A comparison that trims or
	 * changes case will not match them.
	 */
	public static final String ACTION_VARIABLE = "User Variable";
	public static final String ACTION_AUTH = "ARD";
	public static final String ACTION_QUEUE = "Queue";
	/**
	 * Equals ACTION_AUTH + SEPARATOR + ACTION_QUEUE, that is ARD + / + Queue. Keep it in step if
	 * any of those three changes.
	 */
	public static final String ACTION_AUTH_QUEUE = "ARD/Queue";

	/**
	 * Type values are lower case, unlike the upper-case COMPONENT_TYPE_ values, and String
	 * comparison is case-sensitive.
	 */
	public static final String TYPE_STATE = "state";
	public static final String TYPE_RULE = "rule";
	public static final String TYPE_FOLDER = "folder";

	public static final String TYPE_TABLE = "table";

	/**
	 * Same text as TOP_LEVEL_PARENT_ID but a different meaning. Do not merge the two or compare
	 * one against the other.
	 */
	public static final String STATE_ARCHIVE = "0";
	/**
	 * Unlike STATE_ARCHIVE, these states are words rather than a numeric string.
	 */
	public static final String STATE_TESTING_PENDING = "TestingPending";
	public static final String STATE_PRODUCTION_PENDING = "ProductionPending";
	
	public static final String VIEW_ALL_RULES = "allRules";
	public static final String VIEW_FOUND_RULES = "foundRules";
	public static final String VIEW_VERSIONS = "versions";

	public static final String ROOT_FOLDER = "RootFolder";

	/**
	 * A fixed limit, not a parameter key like most constants here. Static final primitives and
	 * literal Strings are inlined at compile time, so changing any of them means recompiling every
	 * class that uses it.
	 */
	public static final int MAX_UI_NOTES = 10;

	/**
	 * Fixed int value used as it stands. It is inlined into callers in the same way as
	 * MAX_UI_NOTES.
	 */
	public static final int blocking_new_version = 2;
	public static final String CONTROL_TYPE_ACTION = "ACTION";
	
	public static final String DATA_SOURCE = "DATA_SOURCE";
	
	/**
	 * Build number used to identify rule code and writeup records used for tests
	 */
	public static final int BUILD_NUMBER_FOR_TESTS = Integer.MAX_VALUE;
	
	/**
	 * Name of application setting in web.xml indicating source for transaction data if not the repository
	 */
	public static final String TRANSACTION_DATA_FILE_LOCATION = "webapp.trandata.location";
	
	/**
	 * Pattern of a valid user variable name
	 */
	public static final Pattern VARIABLE_NAME_PATTERN = Pattern.compile("^[vio]\\d\\d_..._\\d+_\\d+$");

	/**
	 * String used in Logs display when no log is available
	 */
	public static final String Log_Not_Available = "Logs Not Available";
	
	/**
	 * Number of bytes in each user variable added to staged RRF_RULE_DATA and RRF_HIGHLIGHT files
	 */
	public static final int RRF_RULE_DATA_BYTE_COUNT = 375;

	/**
	 * Multi-organizational tenant to which user is assigned
	 */
	public static final String TENANT_MULTI_ORG_LEVEL = "tenant_multi_org_level" ;

	/**
	 * SimpleDateFormat-style pattern whose output is always 20 characters
	 * (4+1+2+1+2+1+2+1+2+1+2+1). The quoted 'T' and 'Z' are literal text, so Z is not a zone
	 * offset, and the formatter's zone must be UTC for the suffix to be true.
	 */
	public static final String ISO8601 = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	
	/**
	 * COMMENTS:
	 * Transaction source from which to draw transactions for estimation
	 */
	public static enum TransactionSource {
		/**
		 * Enum.valueOf matches these names exactly and case-sensitively. SOR pairs with the
		 * SYSTEM_OF_RECORD_* keys.
		 */
		SOR, // transaction source is currently the system of record
		/**
		 * TDR pairs with the TRANSACTION_REPOSITORY_* keys. Inserting a constant before it shifts
		 * its ordinal().
		 */
		TDR; // transaction source is currently the reporting transaction data repository
	}
}
