package com.ralnoro.finserv.creditfraud.ags;

/**
 *
 *	This interface contains common configuration and others values used throughout the code.
 *	These values should be replaced with values from configuration whenever possible
 *	to allow more flexibilty. 
 * 
 *	Taking advantage of the fact that name with an underscore matches the column name in that table
 *	we should change things here to be conventions and then refer back to these here when accessing
 *	DataRow and DbAccessor to enable help from the IDE.
 * 
 */	
public interface Constants {
	// AgsServer settings
	public final static String AGS_MAX_ALLOWABLE_ERRORS = "ags_max_allowable_errors";
	/**
	 * Every String here that is initialized from a literal, or from another such constant, is a
	 * compile-time constant, so the Java compiler copies its text into each class that uses it.
	 * After changing a value, recompile those classes as well, or they keep the old text.
	 */
	public final static String AGS_ERROR_THRESHOLD_MINUTES = "ags_error_threshold_minutes";
	public final static String AGS_MAINFRAME_CLOCK_ADJUSTMENT = "ags_mainframe_clock_adjustment";
	public final static String AGS_SAF_BATCH_SIZE = "ags_saf_batch_size";
	public final static String AGS_TRAN_BATCH_SIZE = "ags_tran_batch_size";
    public final static String AGS_GENERATED_RULE_CODE_DIR_SASIOM = "ags_generated_rule_code_dir_sasiom";	// Directory where the create rules end up
    public final static String AGS_HOST = "ags_host";
    public final static String AGS_LISTENER_PORT = "ags_listener_port";
    public final static String AGS_MQ_BINDINGS_MODE = "ags_mq_bindings_mode";
    public final static String AGS_MQ_CHANNEL = "ags_mq_channel";
    public final static String AGS_MQ_HOST = "ags_mq_host";
    public final static String AGS_MQ_PORT = "ags_mq_port";
    public final static String AGS_MQ_QUEUE = "ags_mq_queue";
     public final static String AGS_MQ_SAF_QUEUE = "ags_mq_saf_queue";
     public final static String AGS_MQ_REJECT_QUEUE = "ags_mq_reject_queue";
     public final static String AGS_MQ_QUEUE_MANAGER = "ags_mq_queue_manager";
    public final static String AGS_MQ_WAIT_INTERVAL_MILLISECONDS = "ags_mq_wait_interval_milliseconds";
    public final static String AGS_NUMBER_OF_PROCESSORS = "ags_number_of_processors";
    public final static String AGS_NUMBER_OF_SAF_PROCESSORS = "ags_number_of_saf_processors";	// Number of processor threads handling SAF messages
    public final static String AGS_NUMBER_OF_TRAN_WRITERS = "ags_number_of_tran_writers";	// number of threads for writting transaction records to file
    public final static String AGS_RESULTS_DIR_SASIOM = "ags_results_dir_sasiom";
    public final static String AGS_SHOULD_INSTRUMENT = "ags_should_instrument";	// should call out to IOM to tap into current stats
    public final static String AGS_START_COMMAND_FROM_WEBAPP = "ags_start_command_from_webapp";	// start command to use when launched by webapp
    public final static String AGS_LIST_JVM_LOG_COMMAND_FROM_WEBAPP = "ags_list_jvm_log_command_from_webapp";	// the command to list the contents of the logs directory (so webapp can find AGS JVM log files)
    public final static String AGS_LIST_SAS_LOG_COMMAND_FROM_WEBAPP = "ags_list_sas_log_command_from_webapp";	// the command to list the contents of the logs directory (so webapp can find SAS log files)
    public final static String AGS_ALERT_TARGET_MILLISECONDS = "ags_alert_target_milliseconds";	// performance target for number of milliseconds in the request to create an alert call
    public final static String AGS_TRANSACTION_TARGET_MILLISECONDS = "ags_transaction_target_milliseconds";	// performance target for number of milliseconds in the request to create an tran call
     public final static String AGS_TRAN_FLUSH_TIMEOUT_SECS = "ags_tran_flush_timeout_secs";	// number of seconds to wait for the tran writer before giving up and stopping
     public final static String AGS_EXCLUDE_TRANSACTION_TYPES_FROM_BBW = "ags_exclude_transaction_types_from_bbw";	// list of transaction types to never forward to BBW
    public final static String AGS_TIMESTAMPS = "ags_timestamps";  // name of property to override turning time stamps on for developer timing
    public final static String AGS_MQ_INFLIGHT_COUNT = "ags_mq_inflight_count";
    public final static String AGS_SAF_START_THRESHOLD_PERCENT = "ags_saf_start_threshold_percent";
    public final static String AGS_SAF_STOP_THRESHOLD_PERCENT = "ags_saf_stop_threshold_percent";
    public final static String AGS_UNSAF_START_THRESHOLD_PERCENT = "ags_unsaf_start_threshold_percent";
     /**
      * Units differ among the time settings: milliseconds for the MQ wait, seconds here and for
      * the tran flush timeout, and minutes for the error threshold. A 5 second wait expressed in
      * milliseconds is 5000, not 5.
      */
     public final static String AGS_SAF_WAIT_INTERVAL_IN_SEC = "ags_saf_wait_interval_in_sec";
     // AGS internal pumper
     public final static String AGS_INTERNAL_PUMPER_TARGET_TPS = "ags_internal_pumper_target_tps";
     public final static String AGS_INTERNAL_PUMPER_GENERATE_NUMBERS = "ags_internal_pumper_generate_numbers";
     public final static String AGS_INTERNAL_PUMPER_FIXED_ACCOUNT_PERCENT = "ags_internal_pumper_fixed_account_percent";
     public final static String AGS_INTERNAL_PUMPER_ITERATIONS = "ags_internal_pumper_iterations";
	 public final static String AGS_INTERNAL_USE_NATIVE_CODE = "ags_internal_use_native_code";
      // AGS for using IOM to get SAS macro-catalog file
     public final static String AGS_IOM_HOST = "ags_iom_host";
     public final static String AGS_IOM_PORT = "ags_iom_port";
     /**
      * The value keeps a capital N, unlike its all-lower-case neighbours, so a case-sensitive
      * lookup needs exactly "ags_iom_userName".
      */
     public final static String AGS_IOM_USER = "ags_iom_userName";
     public final static String AGS_IOM_PASSWD = "ags_iom_password";
     public final static String AGS_START_SAS_COMMAND = "ags_start_sas_command";
     // Data store information
     public final static String MAX_ALERT_VARIABLE_DATA_SIZE = "max_alert_variable_data_size";	// max length of the variable data field for an alert call
     public final static String AGS_JVM_LOG_RETENTION_DAYS =  "ags_jvm_log_retention_days"; // number of days to keep logs
     public final static String AGS_SAS_LOG_RETENTION_DAYS =  "ags_sas_log_retention_days"; // number of days to keep logs
     public final static String AGS_INTERNAL_MQ_MESSAGE_LOCATION = "ags_internal_mq_message_location";	// the location to look for messages when using internal pumper and MQ
     // Mainframe testing flags (enable to support testing against mainframe) 
          public final static String AGS_INTERNAL_USC_AVAILABLE = "ags_internal_usc_available";	// piror to ready to talk to actual mainframe list this in yes or true value
          public final static String AGS_INTERNAL_USE_TEST_SERVICE = "ags_internal_use_test_service";	// like USC, prior to direct testing with mainframe list this in yes or true value
          public final static String AGS_INTERNAL_SAS_DEBUG = "ags_internal_sas_debug";	// set to a value (like true or on) to enable SAS debug statements 
          public final static String AGS_INTERNAL_VALIDATE_PERFORMANCE_STATS = "ags_internal_validate_performance_stats";	// should performance stats be validated when the are created
     // Some values that need to have matching on each end of an interface (common places where problems and configuration mistake cause trouble)
          public final static String MAINFRAME_ENCODING_CHARSET_NAME_FOR_JAVA = "mainframe_encoding_charset_name_for_java"; 
          public final static String MAINFRAME_ENCODING_CHARSET_NAME_FOR_SAS = "mainframe_encoding_charset_name_for_sas";
          public final static String MIDTIER_ENCODING_CHARSET_NAME_FOR_JAVA = "midtier_encoding_charset_name_for_java"; 
          public final static String MIDTIER_ENCODING_CHARSET_NAME_FOR_SAS = "midtier_encoding_charset_name_for_sas";
     
    // AGS commandline arguments
    public final static String AGS_CMDLINE_PUMPER_INPUT_MESSAGE_LOCATION = "input";
    public final static String AGS_CMDLINE_PUMPER_TARGET_TPS = "tps";
    // AGS datastore
    public final static String AGS_SOR_DATASTORE = "SOR";
    public final static String AGS_RH_DATASTORE = "RH";
    /**
     * Engine names are lower case, so a case-sensitive comparison with a configured value such as
     * "DB2" would not match.
     */
    public final static String AGS_TERADATA_ENGINE = "teradata";
    public final static String AGS_DB2_ENGINE = "db2";
    public final static String AGS_ORACLE_ENGINE = "oracle";
    
    // AGS SAS config
    public final static String AGS_SOR_DB_ENGINE = "SOR_ENGINE";
    /**
     * Each key in this group is a datastore name from AGS_SOR_DATASTORE or AGS_RH_DATASTORE plus a
     * suffix, e.g. "SOR" + "_DBHOST" = "SOR_DBHOST" and "RH" + "_DBHOST" = "RH_DBHOST". The SOR
     * and RH groups use the same suffixes in the same order.
     */
    public final static String AGS_SOR_HOST = "SOR_DBHOST";
    public final static String AGS_SOR_PORT = "SOR_DBPORT";
    public final static String AGS_SOR_DSN = "SOR_DSN";
    public final static String AGS_SOR_SCHEMA = "SOR_SCHEMA";
    public final static String AGS_SOR_USER = "SOR_USERID";
    public final static String AGS_SOR_PASSWD = "SOR_PW";
    public final static String AGS_SOR_DB_HOME = "SOR_DBHOME";
    
    public final static String AGS_RH_DB_ENGINE = "RH_ENGINE";
    public final static String AGS_RH_HOST = "RH_DBHOST";
    public final static String AGS_RH_PORT = "RH_DBPORT";
    public final static String AGS_RH_DSN = "RH_DSN";
    public final static String AGS_RH_SCHEMA = "RH_SCHEMA";
    public final static String AGS_RH_USER = "RH_USERID";
    public final static String AGS_RH_PASSWD = "RH_PW";
    public final static String AGS_RH_DB_HOME = "RH_DBHOME";
    
    public final static String AGS_METASERVER_HOST = "METASERVER";
    public final static String AGS_METASERVER_PORT = "METAPORT";
    public final static String AGS_METASERVER_REPOSITORY = "METAREPOSITORY";
    public final static String AGS_METASERVER_AUTHDOMAIN = "AUTHDOMAIN";
    
    public final static String AGS_USERID = "AGSUSERID";
    public final static String AGS_MQ_HOME = "MQ_HOME";
     // Command line pumper arguments
    public final static String AGS_CMDLINE_CURRENT_SCHEMA = "currentSchema";
    // JDBC properties
    public final static String AGS_INITIAL_DB_POOL_SIZE = "jdbc.initialPool";
    public final static String AGS_MAX_ACTIVE_DB_CONNECTIONS = "jdbc.maxActive";
    public final static String AGS_JDBC_ISOLATION_LEVEL = "jdbc.isolationLevel";
     // Directories where SAS code lives
    public final static String MACRO_CATALOG_DIRECTORY = "macro_catalog_directory_path";	// older way of storing the location for dynamically generated code
    public final static String AGS_MACRO_CATALOG_DIRECTORY = "ags_macro_catalog_directory_path";
    /**
     * Same key string as AGS_GENERATED_RULE_CODE_DIR_SASIOM, so both constants read one setting.
     */
    public final static String GENERATED_CODE_DIRECTORY = "ags_generated_rule_code_dir_sasiom";
    
    // AGS commands (overloading the commands that SasServer already accepts)
    public final static String AGS_COMMAND_PROP = "command";
    /**
     * Each command value from here to the end of the block is a distinct string, so a new command
     * needs one that is not already in this list.
     */
    public final static String AGS_COMMAND_PRINT_STATS = "printStats";
    public final static String AGS_COMMAND_GET_STATS = "getStats";
    public final static String AGS_COMMAND_SHUTDOWN = "shutdown";
    public final static String AGS_COMMAND_SHUTDOWN_AND_PRINT_STATS = "shutdownWithStats";
    public final static String AGS_ADMIN = "admin";
    public final static String AGS_COMMAND_START = "start";
    public final static String AGS_COMMAND_RESTART = "restart";
    public final static String AGS_COMMAND_TRACE = "trace";
    public final static String AGS_COMMAND_ABORT = "abort";
    public final static String AGS_COMMAND_ECHO = "echo";
    public final static String AGS_COMMAND_PING = "ping";
    public final static String AGS_COMMAND_ACTIVE = "active";
    public final static String AGS_COMMAND_LISTENING = "listening";
    public final static String AGS_COMMAND_HELP = "help";
    public final static String AGS_COMMAND_QUIESCE = "quiesce";
    public final static String AGS_COMMAND_RESUME = "resume";
    public final static String AGS_COMMAND_RELOAD_QUEUE = "reloadQueue";
    public final static String AGS_COMMAND_RELOAD_QUEUE_RULE = "reloadQueueRule";
    public final static String AGS_COMMAND_ENABLE_TRACE = "traceOn";
    public final static String AGS_COMMAND_DISABLE_TRACE = "traceOff";
    public final static String AGS_COMMAND_ENABLE_ETL = "enableEtl";
    public final static String AGS_COMMAND_DISABLE_ETL = "disableEtl";
    public final static String AGS_COMMAND_GET_REJECTED_TRANSACTIONS = "getRejectedTransactions";
    public final static String AGS_COMMAND_RECYCLE_TRANSACTIONS = "recycleTran";
    public final static String AGS_COMMAND_DISCARD_TRANSACTIONS = "discardTran";
        public final static String AGS_COMMAND_GET_TRANSACTION_DATA = "getTranData";
        public final static String AGS_COMMAND_BROWSEQUEUE = "browseQueue";
        /**
         * Same text as AGS_COMMAND_TRACE. One names a command and this one names a parameter, so
         * the string "trace" alone does not say which is meant.
         */
        public final static String AGS_PROP_TRACE = "trace";	// Parameter to controle if tracing enabled or disabled
    public final static String AGS_COMMAND_TEST = "test";
    public final static String AGS_COMMAND_MESSAGEGEN = "messageGen";
    public final static String AGS_COMMAND_MESSAGEPUT = "messagePut";
    
    // ALERT:  table entries
    public final static String AGS_ALERT_VALUE = "alert_value";
    public final static String AGS_ALERT_TYPE = "alert_type";
    public final static String AGS_ALERT_LEVEL = "alert_level";
    public final static String AGS_ACCOUNT_NUM = "aqo_acct_num";
    public final static String AGS_CUSTOMER_NUM = "xqo_cust_num";
    public final static String AGS_BBW_NOT_IN_IND = "not_in_ind";	// Special indicator to pass to BBW or not.
          		
    // ALERT_ACTION:  table entries (will need to convert to case equivalents)
    public final static String AGS_ACTION_ALERTINIT = "ALERTINIT";
    public final static String AGS_ACTION_INITCLOSED = "INITCLOSED";	// when no rules fire
    public final static String AGS_ACTION_CHECKEDOUT = "CHECKEDOUT";
    public final static String AGS_ACTION_TIMESTAMP = "action_timestamp";
    public final static String AGS_ACTION_TYPE = "action_type";
    public final static String AGS_ACTION_UNKNOWN_QPRIORITY = "UNKNWN QPRIOR CHNG";	// could not find the queue priority in the alert
    /**
     * These action values are stored as written, spaces and hyphens included. The longest,
     * "UPDTALERT RESURFACE", is 19 characters, and "UNKNWN QPRIOR CHNG" and "UPDTALERT TRAN AMT"
     * are 18, so any column or buffer that holds them needs room for 19.
     */
    public final static String AGS_ACTION_UPDTALERT_RESURFACE = "UPDTALERT RESURFACE";
    public final static String AGS_ACTION_UPDTALERT_QUEUE = "UPDTALERT Q-UP";
    public final static String AGS_ACTION_UPDTALERT_HWM = "UPDTALERT HWM";
    public final static String AGS_ACTION_UPDTALERT_FRAUD_SCORE = "UPDTALERT SCORE";
    public final static String AGS_ACTION_UPDTALERT_TRAN_AMT = "UPDTALERT TRAN AMT";
    public final static String AGS_ALERT_ACTION_ID = "alert_action_id";
    
    // ALERT_HEADER:  table entries (will need to convert to case equivalents)
    public final static String AGS_ALERT_ACTIVE = "ACTIVE";
    public final static String AGS_ALERT_CHECKOUT = "CHECKOUT";
    public final static String AGS_ALERT_CLOSED = "CLOSED";
    public final static String AGS_ALERT_ID = "alert_id";
    public final static String AGS_ALERT_CHECKOUT_TIMESTAMP = "checkout_timestamp";
    public final static String AGS_ALERT_CHECKOUT_USER = "checkout_user";
    public final static String AGS_ALERT_ORIGIN = "alert_origin";
    public final static String AGS_ALERT_ORIGIN_ONDEMAND = "ONDEMAND";
    public final static String AGS_ALERT_SERVICE_CNT = "alert_service_cnt";
    public final static String AGS_ALERT_SERVICEABLE = "alert_serviceable";	// indicator to tell internal service applications that alert should not be returned to user
    public final static String AGS_ALERT_STATUS = "alert_status";

    // BASE_RULE:  table entries
    public final static String AGS_BASE_RULE_ID = "base_rule_id";
    
    // CALL_RESULT:  table entries
    public final static int AGS_CALL_RESULT_CONF_FRAUD = 7;
    /**
     * Unlike the names around them, these three are int values rather than column names, so they
     * are compared as numbers. As compile-time constants they are also copied into each class that
     * uses them.
     */
    public final static int AGS_CALL_RESULT_SAVE_PENDING_BLOCK_1 = 4;
    public final static int AGS_CALL_RESULT_VERIFIED_ACTIVITY = 6;
    
    // CARD:  table entries
    public final static String AGS_CARD_NUM = "card_num";
    /**
     * These and the next line have the same values as AGS_ALERT_CHECKOUT_USER and
     * AGS_ALERT_CHECKOUT_TIMESTAMP under ALERT_HEADER, so each pair names the same column.
     */
    public final static String AGS_CHECKOUT_USER = "checkout_user";
    public final static String AGS_CHECKOUT_TIMESTAMP = "checkout_timestamp";
    public final static String AGS_CMS_CARD_NUM = "cms_card_num";
    public final static String AGS_CMS_ACCOUNT_GMT_OFFSET = "cms_account_gmt_offset";
    public final static String AGS_CMS_GMT_OFFSET = "cms_gmt_offset";
    
    // CMX_AGE:  table entries
    public final static String AGS_CMX_ALERT_QID = "cmx_alert_qid";
    public final static String AGS_CMX_ALERT_QPRIORITY = "cmx_alert_qpriority";
    public final static String AGS_CMX_BASE_RULE_ID = "cmx_base_rule_id";
    public final static String AGS_CMX_BUILD_ID = "cmx_build_id";
    public final static String AGS_CMX_RULE_VERSION = "cmx_rule_version_nbr";
    public final static String AGS_CMX_CARD_FOUND_IND = "cmx_card_found_ind";
    public final static String AGS_CMX_ACCT_FOUND_IND = "cmx_acct_found_ind";
    public final static String AGS_CMX_CHARGEBACK_FRAUD_IND = "cmx_chargeback_fraud_ind";
    public final static String AGS_CMX_CONFIRM_FRAUD_IND = "cmx_confirm_fraud_ind";
    public final static String AGS_CMX_CREATE_ALERT_IND = "cmx_create_alert_ind";
    public final static String AGS_CMX_CREATE_TIMESTAMP = "cmx_create_timestamp";
    public final static String AGS_CMX_LSTUPDT_USER = "cmx_lstupdt_user";
    /**
     * This differs from AGS_CMS_GMT_OFFSET only in its third letter ("cmx" against "cms"), and the
     * two name different columns.
     */
    public final static String AGS_CMX_GMT_OFFSET = "cmx_gmt_offset";
    public final static String AGS_CMX_SYSTEM_FRAUD_IND = "cmx_system_fraud_ind";
    public final static String AGS_CMX_TRAN_ID = "cmx_tran_id";
    public final static String AGS_CMX_USER_FRAUD_IND = "cmx_user_fraud_ind";
    public final static String AGS_CMX_TIMESTAMP_PREFIX = "cmx_timestamp_";	// base name used for column names used to store time if tracing is turned on
    
    // Contact details from AGE input
    public final static String AGS_CONTACT_HOME_PHONE_IND = "contact_home_phone_ind";
    public final static String AGS_CONTACT_MOBILE_PHONE_IND = "contact_mobile_phone_ind";
    public final static String AGS_CONTACT_WORK_PHONE_IND = "contact_work_phone_ind";

    // CONTACT HISTORY:  table entries
    public final static String AGS_FAILED_CONTACT_IND = "failed_contact_ind";
    
    // CONTROL_STAGE:  table entries
    public final static String AGS_CREATE_TIMESTAMP = "create_timestamp";
    public final static String AGS_CREATE_USER = "create_user";
    /**
     * Same strings as AGS_CUSTOMER_NUM and AGS_ACCOUNT_NUM, so either constant of a pair addresses
     * the same column.
     */
    public final static String AGS_XQO_CUST_NUM = "xqo_cust_num";
    public final static String AGS_AQO_ACCT_NUM = "aqo_acct_num";
    public final static String AGS_FINAL_DISPOSITION_TIMESTAMP = "final_disposition_timestamp";
    public final static String AGS_FRAUD_SCORE = "fraud_score";
    public final static String AGS_FRAUD_SCORE_REASON_CODE_1 = "fraud_score_reason_code_1";
    public final static String AGS_FRAUD_SCORE_REASON_CODE_2 = "fraud_score_reason_code_2";
    public final static String AGS_FRAUD_SCORE_REASON_CODE_3 = "fraud_score_reason_code_3";
    public final static String AGS_FRAUD_TYPE_CODE = "fraud_type_code";
    public final static String AGS_HWM_FRAUD_SCORE = "hwm_fraud_score";
    /**
     * Each score column has three reason code columns, named by appending "_reason_code_1" to
     * "_reason_code_3". For example, "hwm_fraud_score" + "_reason_code_2" =
     * "hwm_fraud_score_reason_code_2". The plain, hwm and init families all follow this rule.
     */
    public final static String AGS_HWM_FRAUD_SCORE_REASON_CODE_1 = "hwm_fraud_score_reason_code_1";
    public final static String AGS_HWM_FRAUD_SCORE_REASON_CODE_2 = "hwm_fraud_score_reason_code_2";
    public final static String AGS_HWM_FRAUD_SCORE_REASON_CODE_3 = "hwm_fraud_score_reason_code_3";
    public final static String AGS_INIT_FRAUD_SCORE = "init_fraud_score";
    public final static String AGS_INIT_FRAUD_SCORE_REASON_CODE_1 = "init_fraud_score_reason_code_1";
    public final static String AGS_INIT_FRAUD_SCORE_REASON_CODE_2 = "init_fraud_score_reason_code_2";
    public final static String AGS_INIT_FRAUD_SCORE_REASON_CODE_3 = "init_fraud_score_reason_code_3";
    public final static String AGS_INIT_TRANSACTION_AMT = "init_transaction_amt";
    public final static String AGS_INIT_TRANSACTION_MOD_AMT = "init_transaction_mod_amt";
    public final static String AGS_INIT_TRANSACTION_TIMESTAMP = "init_transaction_timestamp";
    public final static String AGS_LOGICAL_DEL_IND = "logical_del_ind";
    public final static String AGS_LSTUPDT_NBR = "lstupdt_nbr";
    public final static String AGS_NEW_LSTUPDT_NBR = "new_lstupdt_nbr";
    public final static String AGS_LSTUPDT_TIMESTAMP = "lstupdt_timestamp";
    public final static String AGS_LSTUPDT_USER = "lstupdt_user";
    /**
     * The lst_ transaction names mirror the init_ ones above with only the prefix changed, e.g.
     * "init_transaction_amt" and "lst_transaction_amt".
     */
    public final static String AGS_LST_TRANSACTION_AMT = "lst_transaction_amt";
    public final static String AGS_LST_TRANSACTION_MOD_AMT = "lst_transaction_mod_amt";
    public final static String AGS_LST_TRANSACTION_TIMESTAMP = "lst_transaction_timestamp";
    public final static String AGS_MULTI_ORG_ID = "multi_org_id";
    public final static String AGS_NEXT_SERVICE_TIMESTAMP = "next_service_timestamp";
    public final static String AGS_PAUSE_ELAPSED_TIME = "pause_elapsed_time";
    public final static String AGS_PAUSE_TIMESTAMP = "pause_timestamp";
    public final static String AGS_PEND_REASON_CODE = "pend_reason_code";
    public final static String AGS_PREV_LSTUPDT_NBR = "prev_lstupdt_nbr";
    public final static String AGS_QUEUE_ENTRY_TIMESTAMP = "queue_entry_timestamp";
    public final static String AGS_QUEUE_ID = "queue_id";
    public final static String AGS_STRATEGY_ID = "strategy_id";
    public final static String AGS_QUEUE_CALL_RESULT_ID = "queue_call_result_id";
    public final static String AGS_QUEUE_PRIORITY = "queue_priority";
    public final static String AGS_QUEUE_STICKY_IND = "queue_sticky_ind";
    
    // GENERIC_TRANSACTION:  Field names from Raw transaction database
    //   Raw data fields in TRANSACTION table
    public final static String AGS_RAC_CYC_DELQ = "rac_cyc_delq";
    public final static String AGS_RCA_MERCH_AMT = "rca_merch_amt";
    public final static String AGS_RCA_ISSUER_AMT = "rca_issuer_amt";
    public final static String AGS_RCA_MOD_AMT = "rca_mod_amt";
    public final static String AGS_RIA_MERCH_AMT = "ria_merch_amt";
    public final static String AGS_RIA_ISSUER_AMT = "ria_issuer_amt";
    public final static String AGS_RIA_MOD_AMT = "ria_mod_amt";
    public final static String AGS_TCA_MOD_AMT = "tca_mod_amt";
    public final static String AGS_TCP_MOD_AMT = "tcp_mod_amt";
    public final static String AGS_TCK_MOD_AMT = "tck_mod_amt";
    public final static String AGS_TCW_MOD_AMT = "tcw_mod_amt";
    public final static String AGS_TSH_MOD_AMT = "tsh_mod_amt";
    public final static String AGS_TBT_MOD_AMT = "tbt_mod_amt";
    public final static String AGS_TAE_MOD_AMT = "tae_mod_amt";
    public final static String AGS_TDP_MOD_AMT = "tdp_mod_amt";
    public final static String AGS_TDP_MOD_CASH_AMT = "tdp_mod_cash_amt";
    public final static String AGS_TCA_CLIENT_AMT = "tca_client_amt";
    public final static String AGS_TCP_CLIENT_AMT = "tcp_client_amt";
    public final static String AGS_TCK_CLIENT_AMT = "tck_client_amt";
    public final static String AGS_TCW_CLIENT_AMT = "tcw_client_amt";
    public final static String AGS_TSH_CLIENT_AMT = "tsh_client_amt";
    public final static String AGS_TBT_CLIENT_AMT = "tbt_client_amt";
    public final static String AGS_TAE_CLIENT_AMT = "tae_client_amt";
    public final static String AGS_TDP_CLIENT_AMT = "tdp_client_amt";
    public final static String AGS_TDP_CLIENT_CASH_AMT = "tdp_client_cash_amt";
    
    // RESULT:  table entries
    public final static String AGS_RESULT_ID = "result_id";
    
    // HEADER_CONTEXT:  table entries
    public final static String AGS_HCT_TERM_CNTRY_CODE = "hct_term_cntry_code";
    public final static String AGS_HCT_MER_MCC = "hcta_mer_mcc";	// the A has to be added to the column name to be correct
    public final static String AGS_HCT_TERM_ID = "hct_term_id";	// this is optionally returned from the mainframe
    
    // RESULT_FIELD:  table entries
    public final static String AGS_UCM_POS = "ucm_pos";

    // RPT_ALERT:  table entries
    public final static String AGS_RPT_ALERT_QID = "RPT_Alert_QID";
    /**
     * These names keep the mixed case shown ("RPT_Alert_Qpriority" against the upper-case rule
     * entries below). Wherever names are matched case-sensitively they must be used exactly as
     * written.
     */
    public final static String AGS_RPT_ALERT_QPRIORITY = "RPT_Alert_Qpriority";
    public final static String AGS_RPT_ALERT_RULE_ID = "RPT_ALERT_RULE_ID";	// old A&L schema field
    public final static String AGS_RPT_ALERT_RULE_VERSION = "RPT_ALERT_RULE_VERSION";	// old A&L schema field
    
    // RQO_QOR_RESPONSE:  table entries
    public final static String AGS_RAQ_ACCT_NUM = "raq_acct_num";
    public final static String AGS_RCQ_CARD_NUM = "rcq_card_num";
    public final static String AGS_RXQ_CUST_NUM = "rxq_cust_num";
    public final static String AGS_RQO_TRAN_DATE = "rqo_tran_date";
    public final static String AGS_RQO_TRAN_TIME = "rqo_tran_time";
    public final static String AGS_RRF_RULE_DATA = "rrf_rule_data";
    public final static String AGS_RRR_ACTION_CODE = "rrr_action_code";
    public final static String AGS_RRR_PRELIM_DEC_CODE = "rrr_prelim_dec_code";
    /**
     * There are three risk reason names but four score names, so the numbering pairs one to one
     * only up to 3.
     */
    public final static String AGS_RRR_RISK_REASON1_1 = "rrr_risk_reason1_1";
    public final static String AGS_RRR_RISK_REASON2_1 = "rrr_risk_reason2_1";
    public final static String AGS_RRR_RISK_REASON3_1 = "rrr_risk_reason3_1";
    public final static String AGS_RRR_SCORE_1 = "rrr_score_1";
    public final static String AGS_RRR_SCORE_2 = "rrr_score_2";
    public final static String AGS_RRR_SCORE_3 = "rrr_score_3";
    public final static String AGS_RRR_SCORE_4 = "rrr_score_4";
    public final static String AGS_RULE_VERSION_NBR = "rule_version_nbr";
    public final static String AGS_SENT_EMAIL_IND = "sent_email_ind";
    public final static String AGS_SENT_LETTER_IND = "sent_letter_ind";
    public final static String AGS_SENT_SMS_IND = "sent_sms_ind";
    public final static String AGS_SERVICE_METHOD_CODE = "service_method_code";
    public final static String AGS_SMC_MSG_CNT = "smc_msg_cnt";
    public final static String AGS_SMC_USC_INST_ID = "smc_usc_inst_id";
    public final static String AGS_SMH_MULTI_ORG_ID = "smh_multi_org_id";
    public final static String AGS_SMH_ACCT_TYPE = "smh_acct_type";
    public final static String AGS_SMH_ACTIVITY_TYPE = "smh_activity_type";
	public final static String AGS_RQO_PROC_UTC_DATETIME = "rqo_proc_utc_datetime";
    
    // SERVICE_USER:  table entries
    public final static String AGS_SYSTEM_SERVICE_TIMESTAMP = "system_service_timestamp";
    public final static String AGS_USER_SERVICE_TIMESTAMP = "user_service_timestamp";

    // System configed update types
     public final static String AGS_UPDATE_CLOSED = "updateAlertClosed";
     public final static String AGS_UPDATE_QUEUE = "updateAlertQueue";
     public final static String AGS_UPDATE_RESURFACE = "updateAlertResurface";
     public final static String AGS_UPDATE_OTHER = "updateAlertOther";
     
     // WAKE_ON_DETAIL fields
    public final static String AGS_WAKE_ON_AMT = "wake_on_amt";
    /**
     * Value columns pair with their indicators by appending "_ind", e.g. "wake_on_amt" and
     * "wake_on_amt_ind", and likewise for the score and score increase names below.
     */
    public final static String AGS_WAKE_ON_AMT_IND = "wake_on_amt_ind";
    public final static String AGS_WAKE_ON_ARD_IND = "wake_on_ard_ind";
    public final static String AGS_WAKE_ON_MERCH_CNTRY_CODE = "wake_on_merch_cntry_code";
    /**
     * The country entries do not follow the "_ind" pairing. The value is
     * "wake_on_merch_cntry_code", while the indicators are "wake_on_country_code_ind" and
     * "wake_on_not_country_code_ind".
     */
    public final static String AGS_WAKE_ON_COUNTRY_CODE_IND = "wake_on_country_code_ind";
    public final static String AGS_WAKE_ON_NOT_COUNTRY_CODE_IND = "wake_on_not_country_code_ind";
    public final static String AGS_WAKE_ON_POS_IND = "wake_on_pos_ind";
    public final static String AGS_WAKE_ON_SIC_IND = "wake_on_sic_ind";
    public final static String AGS_WAKE_ON_NOT_SIC_IND = "wake_on_not_sic_ind";
    public final static String AGS_WAKE_ON_SCORE = "wake_on_score";
    public final static String AGS_WAKE_ON_SCORE_INCREASE = "wake_on_score_increase";
    public final static String AGS_WAKE_ON_SCORE_INCREASE_IND = "wake_on_score_increase_ind";
    public final static String AGS_WAKE_ON_SCORE_IND = "wake_on_score_ind";
    
    // AGS tables for recyling and discarding rejected transactions
    public final static String AGS_CQF_SYS_RTN_CODE = "cqf_sys_rtn_code";	// The return code from the recycle/discard call
    public final static String AGS_CQF_SYS_ERR_CODE = "cqf_sys_err_code";	// The error code from the recycle/discard call
    
    // ---------------------------------------------------------------------------------------------
    // AGS internal values
    
    // List of the data-less transaction modification amounts:
    public final static String[][] AGS_TRANSACTION_MOD_AMTS = {
        {AGS_TCA_MOD_AMT},
        {AGS_TCP_MOD_AMT},
        {AGS_TCK_MOD_AMT},
        {AGS_TCW_MOD_AMT},
        {AGS_TSH_MOD_AMT},
        {AGS_TBT_MOD_AMT},
        {AGS_TAE_MOD_AMT},
        {AGS_TDP_MOD_AMT, AGS_TDP_MOD_CASH_AMT},
    };
    
    /**
     * Must stay aligned row for row with AGS_TRANSACTION_MOD_AMTS. Both list the prefixes tca,
     * tcp, tck, tcw, tsh, tbt, tae and tdp in that order, so row i of one names the same amount
     * family as row i of the other. Rows differ in length: seven hold one name and the tdp row
     * holds two, the plain amount and the cash amount. Loops over either array must use each row's
     * own length.
     */
    public final static String[][] AGS_TRANSACTION_CLIENT_AMTS = {
        {AGS_TCA_CLIENT_AMT},
        {AGS_TCP_CLIENT_AMT},
        {AGS_TCK_CLIENT_AMT},
        {AGS_TCW_CLIENT_AMT},
        {AGS_TSH_CLIENT_AMT},
        {AGS_TBT_CLIENT_AMT},
        {AGS_TAE_CLIENT_AMT},
        {AGS_TDP_CLIENT_AMT, AGS_TDP_CLIENT_CASH_AMT},
    };
    
     // ---------------------------------------------------------------------------------------------
      // Errors and Error handling
     
    public final static String AGS_ERROR_THREASHOLD = "ags_error_threshold";	// number of errors allowed before loging stops
    /**
     * The initialization codes below run from 1001 to 1033 and so all begin with "10", while the
     * runtime codes and the RC_ return codes begin with "00". An initialization code of 1100 or
     * higher would no longer begin with this prefix.
     */
    public final static String AGS_FATAL_ERROR_PREFIX = "10";	// errors that should stop the process (e.g. we are about to die!)
    public final static String AGS_ERROR_PREFIX = "00";
    /**
     * Return codes step by 4 from "0000" to "0020", so the next one would be "0024". They are
     * four-digit zero-padded strings, so "0004" and "4" are different values.
     */
    public final static String RC_NO_ERROR  = "0000";	// No errors found.
    public final static String RC_RUNTIME_WARNING  = "0004";	// Unrecognized error from AGS.  Runtime problem. Contact support if problem continues.
    public final static String RC_RUNTIME_ERROR  = "0008";	// Unknown error from AGS.  Runtime problem. Contact support if problem continues.
    public final static String RC_CONFIG_PROBLEM  = "0012";	// Configuration problem.  Check logs for exact reason.
    public final static String RC_ABEND  = "0016";	// Abnormal ending.  Contact support.
    public final static String RC_LOGIC_PROBLEM  = "0020";	// Logic error.  Should not get here.  Contact support.
    
    // Runtime errors
    public final static String RUL_ERROR_BAD_TRAN_LEN  = "0001";	// Unexpected transaction length
    public final static String RUL_ERROR_UNRECOG_TRAN_TYPE  = "0002";	// Transaction tran-type not one recognized by Falcon
    public final static String RUL_ERROR_INFMT  = "0003";	// Problem in parsing transaction.  Probable cause is error in the rule base.
    public final static String RUL_ERROR_UNRECOG_CMD  = "0004";	// Transaction cmd not one recognized by Falcon
    public final static String RUL_ERROR_UNRECOG_SEG_TYPE  = "0005";	// Transaction contains unrecognized segment type
    public final static String RUL_ERROR_WRONG_PRESENT_TRANSEG  = "0006";	// Transaction segment found for transaction type that does not contain this segment
    public final static String RUL_ERROR_WRONG_ABSENT_TRANSEG  = "0007";	// Transaction segment not found for transaction type that requires this segment
    public final static String RUL_ERROR_WRONG_COMPONENT_VALUES  = "0008";	// Segment components do not match what is expected for this transaction type
    public final static String RUL_ERROR_MISMATCH_BUILD_NUM  = "0009";	// Build number does not match expected number.
    public final static String AGS_ERROR_TRANSCODING  = "0010";	// Error while translating message text to runnable code
    public final static String AGS_ERROR_NO_BUILT_RULES  = "0011";	// Error while no built queue rule controling package and version number
    /**
     * This shares the value "0012" with RC_CONFIG_PROBLEM, just as "0004" and "0008" appear both
     * in this list and among the RC_ codes. A bare code therefore only has meaning together with
     * the list it was taken from. The next free runtime code is "0013".
     */
    public final static String RUL_ERROR_UPDATE_MARK_HASH = "0012";	// cannot updated mark hashmap

    // Initialization errors
    public final static String RUL_ERROR_BAD_LOOKUP_LIST  = "1001";	// Cannot find the table lookup list
    public final static String RUL_ERROR_NO_RULE_CODE  = "1002";	// cannot find the packaged rule code
    public final static String RUL_ERROR_MAKING_METADATA_TABS  = "1003";
    public final static String RUL_ERROR_LOADING_METADATA_TABS  = "1004";
    public final static String RUL_ERROR_GENING_TRANS_CODE  = "1005";
    public final static String RUL_ERROR_READING_PROPERTIES  = "1006";	// cannot find master properties file
    public final static String RUL_ERROR_GENCODE_PROP_MISSING  = "1007";	// Prop to control directory where regenerated nonpackaged rule code should go is missing
    public final static String RUL_ERROR_CREATING_FORMATS  = "1008";
    public final static String RUL_ERROR_ENV_INIT  = "1009";
    public final static String RUL_ERROR_ACCT_LOOKUP  = "1010";
    public final static String RUL_ERROR_CARD_LOOKUP  = "1011";
    public final static String RUL_ERROR_DURING_INITIALIZATION  = "1012";
    /**
     * This is the message text for code 1012 just above, and the only text entry in this list.
     */
    public final static String RUL_ERROR_DURING_INITIALIZATION_TEXT  = "Error encountered during server initialization so unable to start SAS via IOM";
    public final static String RUL_ERROR_INITIAL_PROPERTY_BLANK  = "1013";
    public final static String RUL_ERROR_INITIAL_PROPERTY_GONE  = "1014";
    public final static String RUL_ERROR_INITIAL_PROPERTY_BAD  = "1015";
    public final static String RUL_ERROR_DB_LIBNAME_STMT_FAILED  = "1016";
    public final static String RUL_ERROR_CAPTURING_SAS_LOG  = "1017";
    public final static String RUL_ERROR_VERSION_MISMATCH  = "1018";
    public final static String RUL_ERROR_BAD_USER_VARS  = "1019";
    public final static String RUL_ERROR_BAD_ENCODING  = "1020";	// This also covers other errors that causes the SAS code to make effectively nonsense results and lets the Java part keep running
    public final static String RUL_ERROR_DATA_STEP_FAILED  = "1021";
    public final static String RUL_ERROR_UNKNOWN_ERROR  = "1022";
    public final static String RUL_ERROR_FCM_QUEUE_READ_FAILED  = "1023";
    public final static String RUL_ERROR_DEFINING_TRANSACTIONS  = "1024";
    public final static String RUL_ERROR_DEFINING_SEGMENTS  = "1025";
    public final static String RUL_ERROR_DEFINING_FIELDS  = "1026";
    public final static String RUL_ERROR_CUST_LOOKUP  = "1027";
    public final static String RUL_ERROR_GENING_COMP_CODE  = "1028";
    public final static String RUL_ERROR_DEFINING_COMPONENTS  = "1029";
    public final static String RUL_ERROR_PHON_LOOKUP  = "1030";
    public final static String RUL_ERROR_OLIN_LOOKUP  = "1031";
    public final static String RUL_ERROR_BAD_RULE_VERSION  = "1032";
    /**
     * The next free initialization code is "1034".
     */
    public final static String RUL_ERROR_CREATE_MARK_HASH  = "1033";
    
     // ---------------------------------------------------------------------------------------------
      // Strings we use to extract data from the performance counter JMX object
      public final static String CONSOLE_ACTIVITY_BAR_NAMES = "barNames";
      public final static String CONSOLE_ACTIVITY_BAR_NAMES_COUNT = "barNamesCount";
      public final static String CONSOLE_ACTIVITY_RATE_NAMES = "rateNames";
      public final static String CONSOLE_ACTIVITY_RATE_NAMES_COUNT = "rateNamesCount";
      public final static String CONSOLE_ACTIVITY_CONFIG_NAMES = "configNames";
      public final static String CONSOLE_ACTIVITY_CONFIG_NAMES_COUNT = "configNamesCount";
      public final static String CONSOLE_ACTIVITY_COUNTER_NAMES = "counterNames";
      public final static String CONSOLE_ACTIVITY_COUNTER_NAMES_COUNT = "counterNamesCount";
      public final static String CONSOLE_ACTIVITY_GAUGE_NAMES = "gaugeNames";
      public final static String CONSOLE_ACTIVITY_GAUGE_NAMES_COUNT = "gaugeNamesCount";
      public final static String CONSOLE_ACTIVITY_PROCESSOR_STATS_PREFIX = "processor";
      /**
       * "processors" itself begins with CONSOLE_ACTIVITY_PROCESSOR_STATS_PREFIX, "processor". A
       * prefix test meant for per-processor stats therefore also matches this name unless it is
       * excluded first.
       */
      public final static String CONSOLE_ACTIVITY_PROCESSORS_STATS_NAME = "processors";
      public final static String CONSOLE_ACTIVITY_SERVER_STATS_NAME = "server";
      /**
       * Appended to a stat kind, this gives the names entries above, e.g. "bar" + "Names" =
       * "barNames". Each count entry is that name plus "Count", e.g. "barNamesCount".
       */
      public final static String CONSOLE_ACTIVITY_NAMES_SUFFIX = "Names";
      // The names of the bars we can get stats for
      public final static String CONSOLE_ACTIVITY_NAMES_PROPERTY_PATTERN = "*_monitor_*_names";
      
      
      
      // ---------------------------------------------------------------------------------------------
       // Strings we use to build the names of the property fields with the name of the bars we will report on
      
      public final static String AGS_MONITOR_BAR_NAMES =  CONSOLE_ACTIVITY_NAMES_PROPERTY_PATTERN
    		  .replaceFirst("\\*", "ags")
    		  .replaceFirst("\\*", "bar");
      /**
       * Same substitution as the bar names above. The first replaceFirst fills the leading star
       * with "ags" and the second fills the star after "monitor", so this yields
       * "ags_monitor_rate_names". The star is escaped because replaceFirst takes a regular
       * expression, where a bare * has nothing to repeat and throws PatternSyntaxException while
       * the interface is initialized.
       */
      public final static String AGS_MONITOR_RATE_NAMES =  CONSOLE_ACTIVITY_NAMES_PROPERTY_PATTERN
    		  .replaceFirst("\\*", "ags")
    		  .replaceFirst("\\*", "rate");
      /**
       * Yields "ags_monitor_config_names". These five values come from method calls, so they are
       * not compile-time constants. They are computed when the interface is initialized, are not
       * copied into the classes that use them, and cannot serve as case labels in a switch.
       */
      public final static String AGS_MONITOR_CONFIG_NAMES =  CONSOLE_ACTIVITY_NAMES_PROPERTY_PATTERN
    		  .replaceFirst("\\*", "ags")
    		  .replaceFirst("\\*", "config");
      /**
       * Yields "ags_monitor_counter_names". The pattern must keep exactly two stars so that each
       * pair of replaceFirst calls fills both of them.
       */
      public final static String AGS_MONITOR_COUNTER_NAMES =  CONSOLE_ACTIVITY_NAMES_PROPERTY_PATTERN
    		  .replaceFirst("\\*", "ags")
    		  .replaceFirst("\\*", "counter");
      /**
       * Yields "ags_monitor_gauge_names".
       */
      public final static String AGS_MONITOR_GAUGE_NAMES =  CONSOLE_ACTIVITY_NAMES_PROPERTY_PATTERN
    		  .replaceFirst("\\*", "ags")
    		  .replaceFirst("\\*", "gauge");
      
    // ---------------------------------------------------------------------------------------------
      // Strings for identifying performance information that comes back from the mainframe
      public final static String AGS_PERFORMANCE_SERVER_STAT_TOD = "tod";
      public final static String AGS_PERFORMANCE_SERVER_STAT_INCOMPLETE = "complete";
      public final static String AGS_PERFORMANCE_SERVER_STAT_QUIESCING = "quiescing";
      public final static String AGS_PERFORMANCE_SERVER_STAT_STOPPING = "stopping";
      public final static String AGS_PERFORMANCE_SERVER_STAT_PROCESSOR_COUNT = "agsThreadCount";
      public final static String AGS_PERFORMANCE_SERVER_STAT_PROCESSOR_NAME = "PROCESSOR_NAME";
      public final static String AGS_PERFORMANCE_SERVER_STAT_TOTAL_ERROR_COUNT = "totalErrorCount";
      public final static String AGS_PERFORMANCE_SERVER_STAT_ACTIVE_PROCESSOR_COUNT = "agsActiveThreadCount";
      public final static String AGS_PERFORMANCE_SERVER_STAT_SAF_PROCESSOR_COUNT = "agsSafThreadCount";
      public final static String AGS_PERFORMANCE_SERVER_STAT_ACTIVE_SAF_PROCESSOR_COUNT = "agsActiveSafThreadCount";
      public final static String AGS_PERFORMANCE_SERVER_STAT_WRITE_TRAN_THREAD_COUNT = "writeThreadCount";
      public final static String AGS_PERFORMANCE_SERVER_STAT_BATCH_SIZE = "batchSize";
      public final static String AGS_PERFORMANCE_SERVER_STAT_ELAPSED_MILLIS = "elapsedMsec";
      public final static String AGS_PERFORMANCE_SERVER_STAT_BIRTH_DATE_TIME = "birthDateTime";
      public final static String AGS_PERFORMANCE_SERVER_STAT_USC_AVAILABLE = "uscAvailable";
      public final static String AGS_PERFORMANCE_SERVER_STAT_USE_TEST_SERVICE = "useTestService";
      public final static String AGS_PERFORMANCE_SERVER_STAT_IN_FLIGHT_LIMIT = "inFlightLimit";
      public final static String AGS_PERFORMANCE_SERVER_STAT_MAINFRAME_QUEUE_DEPTH = "readQueueDepth";
      public final static String AGS_PERFORMANCE_SERVER_STAT_SAF_QUEUE_DEPTH = "safQueueDepth";
      /**
       * The threshold stat names "startSafThreshold", "stopSafThreshold" and "startUnsafThreshold"
       * are separate strings from the config keys "ags_saf_start_threshold_percent" and its
       * siblings.
       */
      public final static String AGS_PERFORMANCE_SERVER_STAT_START_SAF_THRESHOLD = "startSafThreshold";
      public final static String AGS_PERFORMANCE_SERVER_STAT_STOP_SAF_THRESHOLD = "stopSafThreshold";
      public final static String AGS_PERFORMANCE_SERVER_STAT_START_UNSAF_THRESHOLD = "startUnsafThreshold";
      public final static String AGS_PERFORMANCE_SERVER_STAT_SAF_WAIT_INTERVAL = "safWaitInterval";
      /**
       * This stat name and the config key AGS_ALERT_TARGET_MILLISECONDS
       * ("ags_alert_target_milliseconds") are different strings and are not interchangeable; the
       * same holds for the transaction target on the next line.
       */
      public final static String AGS_PERFORMANCE_SERVER_STAT_ALERT_TARGET_MILLISECONDS = "alertTargetMilliseconds";
      public final static String AGS_PERFORMANCE_SERVER_STAT_TRANSACTION_TARGET_MILLISECONDS = "transactionTargetMilliseconds";
      
      public final static String AGS_PERFORMANCE_TRANSACTION_STATS = "transactionStats";
      public final static String AGS_PERFORMANCE_PROCESS_STATS = "messageStats";
      public final static String AGS_PERFORMANCE_MAINFRAME_PROCESS_DONE = "srp_timestamp_4";
      
      public final static String AGS_PERFORMANCE_SRP_SEG_ID_VERSION = "00000201";	// magic number marking the start of the SRP segment in messages from the mainframe
      /**
       * The marker is eight characters long. In a single-byte encoding it spans bytes 118 through
       * 125, so a message must be at least 126 bytes long before this check can read it.
       */
      public final static int AGS_PERFORMANCE_SRP_SEG_ID_VERSION_OFFSET = 118;	// byte offset from start of message to where we should be able to find the magic number
      /**
       * The three offsets below sit 8 bytes apart (256, 264, 272), so each time value can take at
       * most 8 bytes before it runs into the next one. A further slot after 272 would start at
       * 280.
       */
      public final static int AGS_PERFORMANCE_ENQUEUE_MESSAGE_DONE_OFFSET = 256;	// byte offset in transaction data segment to where mainframe enqueue call time is stored
      public final static int AGS_PERFORMANCE_PREP_READ_DONE_OFFSET = 264;	// byte offset in transaction data segment to where CPU prep read done time is stored
      public final static int AGS_PERFORMANCE_READ_MESSAGE_DONE_OFFSET = 272;	// byte offset in transaction data segment to where read MQ done time is stored
      
      public final static String AGS_PERFORMANCE_PARSE_MESSAGE_DONE = "cmx_age_read_done_timestamp";	// name we give to CMX column to hold augmented date when mainframe timing fields internal to the message are being used too
      public final static String AGS_PERFORMANCE_LOOKUP_DEMOG_DONE = "cmx_age_prep_done_timestamp";	// name we give to CMX column to hold augmented date when mainframe timing fields internal to the message are being used too
      public final static String AGS_PERFORMANCE_RUN_RULES_DONE = "cmx_age_rules_done_timestamp";	// name we give to CMX column to hold augmented date when mainframe timing fields internal to the message are being used too
      
      /**
       * This has the same value, "PROCESSOR_NAME", as AGS_PERFORMANCE_SERVER_STAT_PROCESSOR_NAME,
       * and the next line repeats the value of CONSOLE_ACTIVITY_PROCESSOR_STATS_PREFIX. Changing
       * one constant of a pair without the other makes the two names stop matching.
       */
      public final static String AGS_PERFORMANCE_PROCESSOR_NAME = "PROCESSOR_NAME";
      public final static String AGS_PERFORMANCE_PROCESSOR_PREFIX = "processor";
      /**
       * This starts with "unsaf", not "processor", so a startsWith test on
       * AGS_PERFORMANCE_PROCESSOR_PREFIX does not pick up these stats.
       */
      public final static String AGS_PERFORMANCE_UNSAF_PROCESSOR_PREFIX = "unsafProcessor";	// name to use to prefix stats for the unsaf processors that do not write transactions to MQ
      public final static String AGS_PERFORMANCE_SAFER_NAME = "safer";
      
      // ---------------------------------------------------------------------------------------------
	// Other strings
	public final static byte[] AGS_ETL_CORREL_ID = ("AGSETL").getBytes(); // Correlation ID indicating message is to be sent to SOR
	/**
	 * getBytes() with no argument encodes in the JVM's default charset, so these byte values, and
	 * the ETL one above, depend on the platform the JVM runs on. All four identifiers begin with
	 * "AGS", so a check on the first three bytes alone cannot tell them apart; they differ from
	 * the fourth character on.
	 */
	public final static byte[] AGS_SAF_CORREL_ID = ("AGSSAF").getBytes(); // Correlation ID indicating message is to be stored in SAF repository
	public final static byte[] AGS_INTERNAL_CORREL_ID = ("AGSINTERNAL").getBytes(); // Correlation ID indicating message is to be stored in Mainframe Readset because it matches internally generated MQ format
	public final static byte[] AGS_REJECT_CORREL_ID = ("AGSREJECT").getBytes(); // Correlation ID indicating message is to be stored as a reject in Mainframe IMS database
    public final static String USC_DATA_QUEUE = "webapp.uscdata.queue";

    // Names of properties in PROPERTIES table
    public final static String AGS_INSTANCE = "instance";
	public final static String AGE_LOOKUP_LIST_LOCATION = "age_lookup_list_location";
    public final static String AGS_QUEUERULE_REFRESH_INTERVAL_MINUTES = "ags_queuerule_refresh_interval_minutes";
	  public final static String LIBPATH = "LIBPATH";
	
    /**
     * Same values as AGS_COMMAND_ENABLE_ETL and AGS_COMMAND_DISABLE_ETL. AGS_ENABLE_ETL below is a
     * different key, "ags_enable_etl".
     */
    public final static String ENABLE_ETL = "enableEtl";
    public final static String DISABLE_ETL = "disableEtl";
      // SAS Table names differing by suffix
        public final static String AGS_VXX_TABLE_SUFFIX = "_vxx";
        public final static String AGS_DISABLE_SPLIT_TRANTABLES = "ags_disable_split_trantables";
    
    // Java property names for XAMS
    public final static String AGS_XML_CONFIG_FILE = "agsXmlConfigFile";
    public final static String AGS_ENABLE_XAMS = "ags_enable_xams";
    public final static String AGS_ENABLE_SOR = "ags_enable_sor";
    public final static String AGS_ENABLE_ETL = "ags_enable_etl";
    public final static String AGS_XAMS_JMS_PROVIDER_FACTORY = "ags_xams_jms_provider_factory";
    public final static String AGS_XAMS_JMS_PROVIDER_URL = "ags_xams_jms_provider_url";
	public final static String AGS_XAMS_MQ_QUEUE_MANAGER = "ags_xams_mq_queue_manager";
    public final static String AGS_XAMS_JMS_QUEUE = "ags_xams_jms_queue";
    public final static String AGS_XAMS_ENABLE_SSL = "ags_xams_enable_ssl";
    /**
     * This key and the next two use mixed case ("trustStore", "keyStore"), so a case-sensitive
     * lookup needs the exact spelling.
     */
    public final static String AGS_XAMS_SSL_TRUSTSTORE = "ags_xams_ssl_trustStore";
    public final static String AGS_XAMS_SSL_KEYSTORE = "ags_xams_ssl_keyStore";
    public final static String AGS_XAMS_SSL_KEYSTORE_PASSWORD = "ags_xams_ssl_keyStore_password";
    public final static String AGS_XAMS_SSL_CIPHER_SUITE = "ags_xams_ssl_cipher_suite";
    public final static String AGS_XAMS_SSL_FIPS_REQUIRED = "ags_xams_ssl_fips_required";

    // The database column names (so we no longer have to repeat these at all)
    public final static String RHX_LSTUPDT_USER = "rhx_lstupdt_user";
    public final static String RHX_CREATE_USER = "rhx_create_user";
    public final static String CMX_CREATE_USER = "cmx_create_user";
    /**
     * Same value as AGS_CMX_LSTUPDT_USER.
     */
    public final static String CMX_LSTUPDT_USER = "cmx_lstupdt_user";
    public final static String CMX_USER_FRAUD_O_IND = "cmx_user_fraud_o_ind";
    public final static String CMX_USER_FRAUD_P_IND = "cmx_user_fraud_p_ind";
    public final static String CMX_USER_FRAUD_X_IND = "cmx_user_fraud_x_ind";
    public final static String CMX_USER_FRAUD_C_IND = "cmx_user_fraud_c_ind";
    public final static String CMX_USER_FRAUD_A_IND = "cmx_user_fraud_a_ind";
    /**
     * The confirm indicators use the same five letters, O, P, X, C and A, in the same order as the
     * user fraud indicators above, so the two sets pair up letter by letter.
     */
    public final static String CMX_CONFIRM_FRAUD_O_IND = "cmx_confirm_fraud_o_ind";
    public final static String CMX_CONFIRM_FRAUD_P_IND = "cmx_confirm_fraud_p_ind";
    public final static String CMX_CONFIRM_FRAUD_X_IND = "cmx_confirm_fraud_x_ind";
    public final static String CMX_CONFIRM_FRAUD_C_IND = "cmx_confirm_fraud_c_ind";
    public final static String CMX_CONFIRM_FRAUD_A_IND = "cmx_confirm_fraud_a_ind";
    public final static String ALERT_VERSION_NBR = "alert_version_nbr";
    public final static String SMH_BUILD_NUM = "smh_build_num";
    public final static String CMX_SEG_ID_VERSION = "cmx_seg_id_version";
    public final static String CQF_SEG_ID_VERSION = "cqf_seg_id_version";

     /* XAMS Code Compatibility
     */
    public final static String ALERT_SERVICEABLE = AGS_ALERT_SERVICEABLE;
    public final static String TDP_MOD_CASH_AMT = AGS_TDP_MOD_CASH_AMT;
    public final static String TDP_MOD_AMT = AGS_TDP_MOD_AMT;
    public final static String TAE_MOD_AMT = AGS_TAE_MOD_AMT;
    public final static String TBT_MOD_AMT = AGS_TBT_MOD_AMT;
    public final static String TSH_MOD_AMT = AGS_TSH_MOD_AMT;
    public final static String TCW_MOD_AMT = AGS_TCW_MOD_AMT;
    public final static String TCK_MOD_AMT = AGS_TCK_MOD_AMT;
    public final static String TCP_MOD_AMT = AGS_TCP_MOD_AMT;
    public final static String TCA_MOD_AMT = AGS_TCA_MOD_AMT;
    public final static String TDP_CLIENT_CASH_AMT = AGS_TDP_CLIENT_CASH_AMT;
    public final static String TDP_CLIENT_AMT = AGS_TDP_CLIENT_AMT;
    public final static String TAE_CLIENT_AMT = AGS_TAE_CLIENT_AMT;
    public final static String TBT_CLIENT_AMT = AGS_TBT_CLIENT_AMT;
    public final static String TSH_CLIENT_AMT = AGS_TSH_CLIENT_AMT;
    public final static String TCW_CLIENT_AMT = AGS_TCW_CLIENT_AMT;
    public final static String TCK_CLIENT_AMT = AGS_TCK_CLIENT_AMT;
    public final static String TCP_CLIENT_AMT = AGS_TCP_CLIENT_AMT;
    public final static String TCA_CLIENT_AMT = AGS_TCA_CLIENT_AMT;
    /**
     * These are upper case, unlike the command "quiesce" in AGS_COMMAND_QUIESCE, so a
     * case-sensitive comparison treats them as different strings.
     */
    public final static String QUEUE_STATUS_INACTIVE = "INACTIVE";
    public final static String QUEUE_STATUS_QUIESCE = "QUIESCE";

    // column names
    public final static String BUSINESS_UNIT_ID = "business_unit_id";
    public final static String ALERT_REASON = "alert_reason";
    public final static String RULE_TYPE_NAME = "rule_type_name";
    public final static String RULE_TYPE_QUEUE = "Queue";
    public final static String RULE_NAME = "rule_name";
    /**
     * Several names in this block repeat values defined earlier under AGS_ names: alert_type,
     * queue_id, rule_version_nbr, base_rule_id, rrf_rule_data, multi_org_id and cmx_tran_id. Each
     * pair must keep the same text to refer to the same column.
     */
    public final static String ALERT_TYPE = "alert_type";
    public final static String QUEUE_ID = "queue_id";
    public final static String RULE_VERSION_NBR = "rule_version_nbr";
    public final static String BASE_RULE_ID = "base_rule_id";
    public final static String RRF_RULE_DATA = "rrf_rule_data";
    public final static String CMX_FIRED_IND = "cmx_fired_ind";
    public final static String WORKFLOW_PRODUCTION = "Production";
    public final static String QUEUE_STATUS = "queue_status";
    public final static String RULE_STATE = "rule_state";
    public final static String EXEC_ORDER = "exec_order";
    public final static String RULE_ID = "rule_id";
    public final static String SLOT_ID = "slot_id";
    public final static String RHX_RULE_KEY = "rhx_rule_key";
    public final static String RHX_BUSINESS_UNIT_KEY = "rhx_business_unit_key";
    public final static String RHX_QUEUE_KEY = "rhx_queue_key";
    public final static String RFF_RECORD_SOURCE = "rff_record_source";
    public final static String RHX_COUNT_EQ_1 = "rhx_count_eq_1";
    public final static String BUILD_ID = "build_id";
    public final static String HQO_PB_USERID = "hqo_pb_userid";
    public final static String HQO_OB_USERID = "hqo_ob_userid";
    public final static String CREATE_ALERT_IND = "create_alert_ind";
    public final static String MULTI_ORG_ID = "multi_org_id";
    public final static String TRANSACTION_ID = "transaction_id";
    public final static String CMX_TRAN_ID = "cmx_tran_id";
    
    public static final String CQV_VARIABLE_DATA_LENGTH = "cqv_variable_data_length";
    public static final String CQV_VARIABLE_DATA = "cqv_variable_data";
    public static final String RHX_LSTUPDT_TIMESTAMP = "rhx_lstupdt_timestamp";
    public static final String RHX_CREATE_TIMESTAMP = "rhx_create_timestamp";
    public final static String RHX_TIME_KEY = "rhx_time_key";
    public final static String RHX_DATE_KEY = "rhx_date_key";
    /**
     * Same value as AGS_RQO_PROC_UTC_DATETIME.
     */
    public final static String RQO_PROC_UTC_DATETIME = "rqo_proc_utc_datetime";
    public final static String RHX_MERCHANT_DIGEST = "rhx_merchant_digest";
    public final static String HCT_SEG_ID_VERSION = "hct_seg_id_version";
    public final static String BUILD_TIMESTAMP = "build_timestamp";
    public final static String PACKAGE_TIMESTAMP = "package_timestamp";

}
