/*
 * Holds the shared constant values for the AGS code. These are string keys for settings, record
 * fields, console statistics and semaphores; fixed status, action and error code strings; format
 * patterns with a %s slot; a few int sizes and offsets; four byte arrays; and one millisecond span
 * computed from two calendar dates. No field is ever reassigned and there are no methods, so the
 * only ordering concern is initialization. Values written as plain literals or constant
 * expressions are compile-time constants, which the compiler copies into every class that reads
 * them, so a changed literal reaches only classes recompiled afterwards. Values built by method
 * calls, such as the monitor names, byte arrays and the long span, are computed once, when the
 * interface is initialized on first access to one of them.
 */
package com.ralnoro.finserv.creditfraud.ags;

import java.util.GregorianCalendar;

/**
 * Every field declared in an interface is implicitly public, static and final, whatever modifiers
 * are written. A class that implements this interface can therefore use each name unqualified,
 * while any other class reads it as Constants.NAME.
 */
public interface Constants {
	/**
	 * In this run each value is the constant's name in lower case, so AGS_HOST is "ags_host" and
	 * AGS_MQ_SAF_QUEUE is "ags_mq_saf_queue". The exceptions are AGS_IOM_USER and AGS_IOM_PASSWD,
	 * noted where they are declared.
	 */
	public static final String	AGS_MAX_ALLOWABLE_ERRORS					= "ags_max_allowable_errors";
	public static final String	AGS_ERROR_THRESHOLD_MINUTES					= "ags_error_threshold_minutes";
	public static final String	AGS_MAINFRAME_CLOCK_ADJUSTMENT				= "ags_mainframe_clock_adjustment";
	public static final String	AGS_SAF_BATCH_SIZE							= "ags_saf_batch_size";
	public static final String	AGS_TRAN_BATCH_SIZE							= "ags_tran_batch_size";
	public static final String 	AGS_GENERATED_RULE_CODE_DIR_SASIOM			= "ags_generated_rule_code_dir_sasiom";
	public static final String	AGS_HOST									= "ags_host";
	public static final String	AGS_LISTENER_PORT							= "ags_listener_port";
	public static final String	AGS_MQ_BINDINGS_MODE						= "ags_mq_bindings_mode";
	public static final String	AGS_MQ_CHANNEL								= "ags_mq_channel";
	public static final String	AGS_MQ_HOST									= "ags_mq_host";
	public static final String	AGS_MQ_PORT									= "ags_mq_port";
	public static final String	AGS_MQ_QUEUE								= "ags_mq_queue";
	public static final String	AGS_MQ_SAF_QUEUE							= "ags_mq_saf_queue";
	public static final String	AGS_MQ_REJECT_QUEUE							= "ags_mq_reject_queue";
	public static final String	AGS_MQ_QUEUE_MANAGER						= "ags_mq_queue_manager";
	public static final String	AGS_MQ_WAIT_INTERVAL_MILLISECONDS			= "ags_mq_wait_interval_milliseconds";
	public static final String	AGS_NUMBER_OF_PROCESSORS					= "ags_number_of_processors";
	public static final String	AGS_NUMBER_OF_SAF_PROCESSORS				= "ags_number_of_saf_processors";
	public static final String	AGS_NUMBER_OF_TRAN_WRITERS					= "ags_number_of_tran_writers";
	public static final String  AGS_RESULTS_DIR_SASIOM				 		= "ags_results_dir_sasiom";
	public static final String	AGS_SHOULD_INSTRUMENT						= "ags_should_instrument";
	public static final String  AGS_START_COMMAND_FROM_WEBAPP				= "ags_start_command_from_webapp";
	public static final String  AGS_LIST_JVM_LOG_COMMAND_FROM_WEBAPP		= "ags_list_jvm_log_command_from_webapp";
	public static final String  AGS_LIST_SAS_LOG_COMMAND_FROM_WEBAPP		= "ags_list_sas_log_command_from_webapp";
	public static final String AGS_ALERT_TARGET_MILLISECONDS				= "ags_alert_target_milliseconds";
	public static final String AGS_TRANSACTION_TARGET_MILLISECONDS			= "ags_transaction_target_milliseconds";
	public static final String AGS_TRAN_FLUSH_TIMEOUT_SECS					= "ags_tran_flush_timeout_secs";
	public static final String AGS_EXCLUDE_TRANSACTION_TYPES_FROM_BBW		= "ags_exclude_transaction_types_from_bbw";
	public static final String AGS_TIMESTAMPS								= "ags_timestamps";
	public static final String	AGS_MQ_INFLIGHT_COUNT						= "ags_mq_inflight_count";
	public static final String	AGS_SAF_START_THRESHOLD_PERCENT				= "ags_saf_start_threshold_percent";
	public static final String	AGS_SAF_STOP_THRESHOLD_PERCENT				= "ags_saf_stop_threshold_percent";
	public static final String	AGS_UNSAF_START_THRESHOLD_PERCENT			= "ags_unsaf_start_threshold_percent";
	public static final String	AGS_SAF_WAIT_INTERVAL_IN_SEC				= "ags_saf_wait_interval_in_sec";
	public static final String	AGS_INTERNAL_PUMPER_TARGET_TPS				= "ags_internal_pumper_target_tps";
	public static final String	AGS_INTERNAL_PUMPER_GENERATE_NUMBERS		= "ags_internal_pumper_generate_numbers";
	public static final String	AGS_INTERNAL_PUMPER_FIXED_ACCOUNT_PERCENT	= "ags_internal_pumper_fixed_account_percent";
	public static final String	AGS_INTERNAL_PUMPER_ITERATIONS				= "ags_internal_pumper_iterations";
	public static final String	AGS_INTERNAL_USE_NATIVE_CODE				= "ags_internal_use_native_code";
	public static final String	AGS_IOM_HOST								= "ags_iom_host";
	public static final String	AGS_IOM_PORT								= "ags_iom_port";
	/**
	 * The value ends in "userName" with a capital N. String.equals and hash-based lookups are
	 * case-sensitive, so "ags_iom_username" would not match this key.
	 */
	public static final String	AGS_IOM_USER								= "ags_iom_userName";
	/**
	 * The value spells out "password" even though the constant name ends in PASSWD, so the key is
	 * "ags_iom_password".
	 */
	public static final String	AGS_IOM_PASSWD								= "ags_iom_password";
	public static final String	AGS_START_SAS_COMMAND						= "ags_start_sas_command";
	public static final String  MAX_ALERT_VARIABLE_DATA_SIZE				= "max_alert_variable_data_size";
	public static final String  AGS_JVM_LOG_RETENTION_DAYS					= "ags_jvm_log_retention_days";
	public static final String  AGS_SAS_LOG_RETENTION_DAYS					= "ags_sas_log_retention_days";
	public static final String  AGS_INTERNAL_MQ_MESSAGE_LOCATION			= "ags_internal_mq_message_location";
	public static final String  AGS_INTERNAL_USC_AVAILABLE					= "ags_internal_usc_available";
	public static final String  AGS_INTERNAL_USE_TEST_SERVICE				= "ags_internal_use_test_service";
	public static final String  AGS_INTERNAL_SAS_DEBUG						= "ags_internal_sas_debug";
	public static final String  AGS_INTERNAL_VALIDATE_PERFORMANCE_STATS		= "ags_internal_validate_performance_stats";
	/**
	 * The four encoding keys form a two-by-two set, mainframe or midtier crossed with java or sas,
	 * and each value differs from its neighbours only in those words.
	 */
	public static final String	MAINFRAME_ENCODING_CHARSET_NAME_FOR_JAVA					= "mainframe_encoding_charset_name_for_java";
	public static final String	MAINFRAME_ENCODING_CHARSET_NAME_FOR_SAS						= "mainframe_encoding_charset_name_for_sas";
	public static final String	MIDTIER_ENCODING_CHARSET_NAME_FOR_JAVA						= "midtier_encoding_charset_name_for_java";
	public static final String	MIDTIER_ENCODING_CHARSET_NAME_FOR_SAS						= "midtier_encoding_charset_name_for_sas";

	/**
	 * These command-line keys drop the "ags_" prefix. AGS_CMDLINE_PUMPER_TARGET_TPS is the bare
	 * "tps", which is a different key from AGS_INTERNAL_PUMPER_TARGET_TPS
	 * ("ags_internal_pumper_target_tps") even though both names end in TARGET_TPS.
	 */
	public static final String  AGS_CMDLINE_PUMPER_INPUT_MESSAGE_LOCATION	= "input";
	public static final String  AGS_CMDLINE_PUMPER_TARGET_TPS				= "tps";
	
	/**
	 * The datastore names equal the prefixes of the two key groups below. For example,
	 * AGS_SOR_DATASTORE + "_DBHOST" gives "SOR_DBHOST", the value of AGS_SOR_HOST, and
	 * AGS_RH_DATASTORE + "_DSN" gives "RH_DSN", the value of AGS_RH_DSN.
	 */
	public static final String  AGS_SOR_DATASTORE							= "SOR";
	public static final String  AGS_RH_DATASTORE							= "RH";

	/**
	 * Engine names are all lower case, so equals against "Oracle" or "DB2" matches none of them;
	 * only equalsIgnoreCase would.
	 */
	public static final String AGS_TERADATA_ENGINE = "teradata";
	public static final String AGS_DB2_ENGINE      = "db2";
	public static final String AGS_ORACLE_ENGINE   = "oracle";

	/**
	 * The SOR and RH groups each hold eight keys with the same suffixes in the same order (ENGINE,
	 * DBHOST, DBPORT, DSN, SCHEMA, USERID, PW, DBHOME) and differ only in the SOR_ or RH_ prefix.
	 * A key added to one group has no counterpart in the other until it is added there too.
	 */
	public static final String AGS_SOR_DB_ENGINE	= "SOR_ENGINE";
	public static final String AGS_SOR_HOST			= "SOR_DBHOST";
	public static final String AGS_SOR_PORT			= "SOR_DBPORT";
	public static final String AGS_SOR_DSN			= "SOR_DSN";
	public static final String AGS_SOR_SCHEMA		= "SOR_SCHEMA";
	public static final String AGS_SOR_USER			= "SOR_USERID";
	public static final String AGS_SOR_PASSWD		= "SOR_PW";
	public static final String AGS_SOR_DB_HOME		= "SOR_DBHOME";

	public static final String AGS_RH_DB_ENGINE		= "RH_ENGINE";
	public static final String AGS_RH_HOST			= "RH_DBHOST";
	public static final String AGS_RH_PORT			= "RH_DBPORT";
	public static final String AGS_RH_DSN			= "RH_DSN";
	public static final String AGS_RH_SCHEMA		= "RH_SCHEMA";
	public static final String AGS_RH_USER			= "RH_USERID";
	public static final String AGS_RH_PASSWD		= "RH_PW";
	public static final String AGS_RH_DB_HOME		= "RH_DBHOME";

	public static final String AGS_METASERVER_HOST		= "METASERVER";
	public static final String AGS_METASERVER_PORT		= "METAPORT";
	public static final String AGS_METASERVER_REPOSITORY	= "METAREPOSITORY";
	public static final String AGS_METASERVER_AUTHDOMAIN = "AUTHDOMAIN";
	
	public static final String AGS_USERID				= "AGSUSERID";
	public static final String AGS_MQ_HOME				= "MQ_HOME";
	
	public static final String AGS_CMDLINE_CURRENT_SCHEMA = "currentSchema";   // parameter that can optionally be appended to the JDBC driver
	public static final String AGS_INITIAL_DB_POOL_SIZE   = "jdbc.initialPool";    // Number of connections to create at the beginning of a database pool  
	public static final String AGS_MAX_ACTIVE_DB_CONNECTIONS = "jdbc.maxActive"; // Maximum number of connections in a database pool.
	/**
	 * Like the two pool keys above it, this key is dotted ("jdbc.") rather than
	 * underscore-separated, so it sits in a different naming family from the ags_ settings keys.
	 */
	public static final String AGS_JDBC_ISOLATION_LEVEL		 = "jdbc.isolationLevel";
	/**
	 * The value differs from AGS_MACRO_CATALOG_DIRECTORY only by the leading "ags_". They are two
	 * separate keys, and a value stored under one is not found under the other.
	 */
	public static final String MACRO_CATALOG_DIRECTORY			= "macro_catalog_directory_path";
	public static final String AGS_MACRO_CATALOG_DIRECTORY		= "ags_macro_catalog_directory_path";
	/**
	 * The initializer is another constant name, which is itself a constant expression. Both names
	 * are therefore compile-time constants holding "ags_generated_rule_code_dir_sasiom", and
	 * equals between them is always true.
	 */
	public static final String GENERATED_CODE_DIRECTORY			= AGS_GENERATED_RULE_CODE_DIR_SASIOM;


	
  public static final String AGS_COMMAND_PROP			= "command";
  public static final String AGS_ADMIN                    = "admin";
  
  public static final String AGS_PROP_TRACE				= "trace";

  public static final String AGS_ALERT_VALUE			= "alert_value";
  public static final String AGS_ALERT_TYPE				= "alert_type";
  public static final String AGS_ALERT_LEVEL			= "alert_level";
  /**
   * From here most values name record fields in lower case, and several values appear under two
   * constant names. AGS_ACCOUNT_NUM and AGS_AQO_ACCT_NUM are both "aqo_acct_num", and
   * AGS_CUSTOMER_NUM and AGS_XQO_CUST_NUM are both "xqo_cust_num", so either name selects the same
   * field.
   */
  public static final String AGS_ACCOUNT_NUM			= "aqo_acct_num";
  public static final String AGS_CUSTOMER_NUM			= "xqo_cust_num";
  public static final String AGS_BBW_NOT_IN_IND         = "not_in_ind";
  
  /**
   * Action values are upper-case words compared as whole strings. AGS_ACTION_AUTO_CLOSE includes
   * an inner space, "AUTO CLOSE", which is part of the value.
   */
  public static final String AGS_ACTION_ALERTINIT       = "ALERTINIT";
  public static final String AGS_ACTION_INITCLOSED      = "INITCLOSED";
  public static final String AGS_ACTION_CHECKEDOUT      = "CHECKEDOUT";
  public static final String AGS_ACTION_AUTO_CLOSE      = "AUTO CLOSE";
  
  public static final String AGS_ACTION_TIMESTAMP	    = "action_timestamp";
  public static final String AGS_ACTION_TYPE			= "action_type";

  /**
   * The five UPDTALERT values all begin with "UPDTALERT " (with the space), so
   * startsWith("UPDTALERT") selects exactly those five among the action constants. The longest
   * action value is "UPDTALERT RESURFACE" at 19 characters, which bounds any fixed width that
   * holds these values.
   */
  public static final String AGS_ACTION_UNKNOWN_QPRIORITY    = "UNKNWN QPRIOR CHNG";
  public static final String AGS_ACTION_UPDTALERT_RESURFACE  = "UPDTALERT RESURFACE";
  public static final String AGS_ACTION_UPDTALERT_QUEUE      = "UPDTALERT Q-UP";
  public static final String AGS_ACTION_UPDTALERT_HWM        = "UPDTALERT HWM";
  public static final String AGS_ACTION_UPDTALERT_FRAUD_SCORE= "UPDTALERT SCORE";
  public static final String AGS_ACTION_UPDTALERT_TRAN_AMT   = "UPDTALERT TRAN AMT";
  
  public static final String AGS_ALERT_ACTION_ID		= "alert_action_id";
  
  /**
   * Alert statuses are distinct from the action values above. AGS_ALERT_CHECKOUT is "CHECKOUT"
   * while AGS_ACTION_CHECKEDOUT is "CHECKEDOUT", so the two never compare equal.
   */
  public static final String AGS_ALERT_ACTIVE			= "ACTIVE";
  public static final String AGS_ALERT_CHECKOUT			= "CHECKOUT";
  public static final String AGS_ALERT_CLOSED			= "CLOSED";

  public static final String AGS_ALERT_ID				= "alert_id";

  /**
   * These two values repeat AGS_CHECKOUT_TIMESTAMP and AGS_CHECKOUT_USER further down
   * ("checkout_timestamp" and "checkout_user"), so both pairs of names refer to the same fields.
   */
  public static final String AGS_ALERT_CHECKOUT_TIMESTAMP = "checkout_timestamp";
  public static final String AGS_ALERT_CHECKOUT_USER	 = "checkout_user";
  public static final String AGS_ALERT_ORIGIN			 = "alert_origin";
  public static final String AGS_ALERT_ORIGIN_ONDEMAND	 = "ONDEMAND";
  public static final String AGS_ALERT_SERVICE_CNT		 = "alert_service_cnt";
  public static final String AGS_ALERT_SERVICEABLE		 = "alert_serviceable";
  public static final String AGS_ALERT_STATUS			 = "alert_status";
  public static final String AGS_BASE_RULE_ID			 = "base_rule_id";
  
  /**
   * These are plain ints, unlike the string error codes below, so they compare with ==. They are
   * declared in the order 7, 4, 6 and do not form a contiguous range.
   */
  public static final int AGS_CALL_RESULT_CONF_FRAUD       = 7;
  public static final int AGS_CALL_RESULT_SAVE_PENDING_BLOCK_1 = 4;
  public static final int AGS_CALL_RESULT_VERIFIED_ACTIVITY = 6;
	  
  public static final String HQO_CARD_NUM				= "hqo_card_num";
  
  public static final String AGS_CHECKOUT_USER		    = "checkout_user";

  public static final String AGS_CHECKOUT_TIMESTAMP	    = "checkout_timestamp";

  public static final String AGS_CMS_CARD_NUM			= "cms_card_num";
  public static final String AGS_CMS_ACCOUNT_GMT_OFFSET = "cms_account_gmt_offset";
  public static final String AGS_CMS_GMT_OFFSET			= "cms_gmt_offset";

  public static final String AGS_CMX_ALERT_QID			= "cmx_alert_qid";
  public static final String AGS_CMX_ALERT_QPRIORITY	= "cmx_alert_qpriority";
  public static final String AGS_CMX_BASE_RULE_ID       = "cmx_base_rule_id";
  public static final String AGS_CMX_BUILD_ID           = "cmx_build_id";
  public static final String AGS_CMX_RULE_VERSION       = "cmx_rule_version_nbr";
  public static final String AGS_CMX_CARD_FOUND_IND		= "cmx_card_found_ind";
  public static final String AGS_CMX_ACCT_FOUND_IND		= "cmx_acct_found_ind";
  public static final String AGS_CMX_CHARGEBACK_FRAUD_IND = "cmx_chargeback_fraud_ind";
  public static final String AGS_CMX_CONFIRM_FRAUD_IND	= "cmx_confirm_fraud_ind";
  public static final String AGS_CMX_CREATE_ALERT_IND	= "cmx_create_alert_ind";
  public static final String AGS_CMX_CREATE_TIMESTAMP	= "cmx_create_timestamp";
  public static final String AGS_CMX_LSTUPDT_USER		= "cmx_lstupdt_user";
  public static final String AGS_CMX_GMT_OFFSET			= "cmx_gmt_offset";
  public static final String AGS_CMX_SYSTEM_FRAUD_IND	= "cmx_system_fraud_ind";
  public static final String AGS_CMX_TRAN_ID			= "cmx_tran_id";
  public static final String AGS_CMX_USER_FRAUD_IND		= "cmx_user_fraud_ind";
  /**
   * The trailing underscore is part of the prefix, so a name built by appending a suffix to it
   * needs no separator of its own.
   */
  public static final String AGS_CMX_TIMESTAMP_PREFIX	= "cmx_timestamp_";
  
  public static final String AGS_CONTACT_HOME_PHONE_IND   = "contact_home_phone_ind";
  public static final String AGS_CONTACT_MOBILE_PHONE_IND = "contact_mobile_phone_ind";
  public static final String AGS_CONTACT_WORK_PHONE_IND   = "contact_work_phone_ind";
  public static final String AGS_FAILED_CONTACT_IND       = "failed_contact_ind";
  
  public static final String AGS_CREATE_TIMESTAMP        = "create_timestamp";
  public static final String AGS_CREATE_USER             = "create_user";
  /**
   * Same values as AGS_CUSTOMER_NUM and AGS_ACCOUNT_NUM above: "xqo_cust_num" and "aqo_acct_num".
   */
  public static final String AGS_XQO_CUST_NUM			= "xqo_cust_num";
  public static final String AGS_AQO_ACCT_NUM			= "aqo_acct_num";
  public static final String AGS_FINAL_DISPOSITION_TIMESTAMP	= "final_disposition_timestamp";
  public static final String AGS_FRAUD_SCORE			= "fraud_score";
  public static final String AGS_FRAUD_SCORE_REASON_CODE_1	= "fraud_score_reason_code_1";
  public static final String AGS_FRAUD_SCORE_REASON_CODE_2	= "fraud_score_reason_code_2";
  public static final String AGS_FRAUD_SCORE_REASON_CODE_3	= "fraud_score_reason_code_3";
  public static final String AGS_FRAUD_TYPE_CODE		= "fraud_type_code";
  /**
   * The three score families, plain, hwm_ and init_, each have a score name plus reason codes
   * numbered 1 to 3. The hwm_ and init_ names are the plain names with that prefix, e.g. "init_" +
   * "fraud_score_reason_code_2".
   */
  public static final String AGS_HWM_FRAUD_SCORE		= "hwm_fraud_score";
  public static final String AGS_HWM_FRAUD_SCORE_REASON_CODE_1	= "hwm_fraud_score_reason_code_1";
  public static final String AGS_HWM_FRAUD_SCORE_REASON_CODE_2	= "hwm_fraud_score_reason_code_2";
  public static final String AGS_HWM_FRAUD_SCORE_REASON_CODE_3	= "hwm_fraud_score_reason_code_3";
  public static final String AGS_INIT_FRAUD_SCORE		= "init_fraud_score";
  public static final String AGS_INIT_FRAUD_SCORE_REASON_CODE_1 = "init_fraud_score_reason_code_1";
  public static final String AGS_INIT_FRAUD_SCORE_REASON_CODE_2 = "init_fraud_score_reason_code_2";
  public static final String AGS_INIT_FRAUD_SCORE_REASON_CODE_3 = "init_fraud_score_reason_code_3";
  public static final String AGS_INIT_TRANSACTION_AMT	= "init_transaction_amt";
  public static final String AGS_INIT_TRANSACTION_MOD_AMT	= "init_transaction_mod_amt";
  public static final String AGS_INIT_TRANSACTION_TIMESTAMP	= "init_transaction_timestamp";
  public static final String AGS_LOGICAL_DEL_IND		= "logical_del_ind";
  public static final String AGS_LSTUPDT_NBR			= "lstupdt_nbr";
  public static final String AGS_NEW_LSTUPDT_NBR		= "new_lstupdt_nbr";
  public static final String AGS_LSTUPDT_TIMESTAMP		= "lstupdt_timestamp";
  public static final String AGS_LSTUPDT_USER		    = "lstupdt_user";
  public static final String AGS_LST_TRANSACTION_AMT	= "lst_transaction_amt";
  public static final String AGS_LST_TRANSACTION_MOD_AMT	= "lst_transaction_mod_amt";
  public static final String AGS_LST_TRANSACTION_TIMESTAMP	= "lst_transaction_timestamp";
  public static final String AGS_MULTI_ORG_ID		    = "multi_org_id";
  /**
   * Unlike the lower-case field names around it, this value is upper case ("MULTI_ORG_NODE_KEY"),
   * and a case-sensitive lookup of "multi_org_node_key" would miss it.
   */
  public static final String AGS_MULTI_ORG_NODE_KEY		= "MULTI_ORG_NODE_KEY";
  public static final String AGS_NEXT_SERVICE_TIMESTAMP	= "next_service_timestamp";
  public static final String AGS_PAUSE_ELAPSED_TIME 	= "pause_elapsed_time";
  public static final String AGS_PAUSE_TIMESTAMP		= "pause_timestamp";
  public static final String AGS_PEND_REASON_CODE		= "pend_reason_code";
  public static final String AGS_PREV_LSTUPDT_NBR		= "prev_lstupdt_nbr";
  public static final String AGS_QUEUE_ENTRY_TIMESTAMP	= "queue_entry_timestamp";
  public static final String AGS_QUEUE_ID			    = "queue_id";
  public static final String AGS_STRATEGY_ID			= "strategy_id";
  public static final String AGS_QUEUE_CALL_RESULT_ID   = "queue_call_result_id";
  public static final String AGS_QUEUE_PRIORITY			= "queue_priority";
  public static final String AGS_QUEUE_STICKY_IND       = "queue_sticky_ind";
  public static final String AGS_RAC_CYC_DELQ			= "rac_cyc_delq";
  public static final String AGS_RCA_MERCH_AMT			= "rca_merch_amt";
  public static final String AGS_RCA_ISSUER_AMT			= "rca_issuer_amt";
  public static final String AGS_RCA_MOD_AMT			= "rca_mod_amt";
  public static final String AGS_RIA_MERCH_AMT			= "ria_merch_amt";
  public static final String AGS_RIA_ISSUER_AMT			= "ria_issuer_amt";
  public static final String AGS_RIA_MOD_AMT			= "ria_mod_amt";
  /**
   * There are nine _MOD_AMT names and nine _CLIENT_AMT names, built on the same eight prefixes
   * (tca, tcp, tck, tcw, tsh, tbt, tae, tdp), with tdp having an extra cash variant in each set.
   * The two tables below group them by prefix.
   */
  public static final String AGS_TCA_MOD_AMT			= "tca_mod_amt";
  public static final String AGS_TCP_MOD_AMT			= "tcp_mod_amt";
  public static final String AGS_TCK_MOD_AMT			= "tck_mod_amt";
  public static final String AGS_TCW_MOD_AMT			= "tcw_mod_amt";
  public static final String AGS_TSH_MOD_AMT			= "tsh_mod_amt";
  public static final String AGS_TBT_MOD_AMT			= "tbt_mod_amt";
  public static final String AGS_TAE_MOD_AMT			= "tae_mod_amt";
  public static final String AGS_TDP_MOD_AMT			= "tdp_mod_amt";
  public static final String AGS_TDP_MOD_CASH_AMT		= "tdp_mod_cash_amt";
  public static final String AGS_TCA_CLIENT_AMT			= "tca_client_amt";
  public static final String AGS_TCP_CLIENT_AMT			= "tcp_client_amt";
  public static final String AGS_TCK_CLIENT_AMT			= "tck_client_amt";
  public static final String AGS_TCW_CLIENT_AMT			= "tcw_client_amt";
  public static final String AGS_TSH_CLIENT_AMT			= "tsh_client_amt";
  public static final String AGS_TBT_CLIENT_AMT			= "tbt_client_amt";
  public static final String AGS_TAE_CLIENT_AMT			= "tae_client_amt";
  public static final String AGS_TDP_CLIENT_AMT			= "tdp_client_amt";
  public static final String AGS_TDP_CLIENT_CASH_AMT	= "tdp_client_cash_amt";
  public static final String AGS_RESULT_ID				= "result_id";
  
  public static final String AGS_HCT_TERM_CNTRY_CODE	= "hct_term_cntry_code";
  /**
   * The value begins with "hcta_", not the "hct_" of the names beside it, so it matches only a
   * field spelled that way.
   */
  public static final String AGS_HCT_MER_MCC			= "hcta_mer_mcc";
  public static final String AGS_HCT_TERM_ID			= "hct_term_id";
  public static final String AGS_UCM_POS				= "ucm_pos";
  
  /**
   * These two values are mixed case ("RPT_Alert_QID", "RPT_Alert_Qpriority"), while the two RPT
   * rule values below are all upper case. Case-sensitive comparisons must use each exactly as
   * written.
   */
  public static final String AGS_RPT_ALERT_QID			= "RPT_Alert_QID";
  public static final String AGS_RPT_ALERT_QPRIORITY	= "RPT_Alert_Qpriority";

  public static final String AGS_RPT_ALERT_RULE_ID	            = "RPT_ALERT_RULE_ID";
  public static final String AGS_RPT_ALERT_RULE_VERSION	        = "RPT_ALERT_RULE_VERSION";

  public static final String AGS_RAQ_ACCT_NUM			= "raq_acct_num";
  public static final String AGS_RCQ_CARD_NUM			= "rcq_card_num";
  public static final String AGS_RXQ_CUST_NUM			= "rxq_cust_num";
  public static final String AGS_RQO_TRAN_DATE			= "rqo_tran_date";
  public static final String AGS_RQO_TRAN_TIME			= "rqo_tran_time";
  public static final String AGS_RRF_RULE_DATA			= "rrf_rule_data";
  public static final String AGS_RRR_ACTION_CODE		= "rrr_action_code";
  public static final String AGS_RRR_PRELIM_DEC_CODE	= "rrr_prelim_dec_code";
  /**
   * The risk reason names number the reason before the underscore and end in _1, whereas the score
   * names number only at the end, 1 to 4.
   */
  public static final String AGS_RRR_RISK_REASON1_1		= "rrr_risk_reason1_1";
  public static final String AGS_RRR_RISK_REASON2_1		= "rrr_risk_reason2_1";
  public static final String AGS_RRR_RISK_REASON3_1		= "rrr_risk_reason3_1";
  public static final String AGS_RRR_SCORE_1	  		= "rrr_score_1";
  public static final String AGS_RRR_SCORE_2	  		= "rrr_score_2";
  public static final String AGS_RRR_SCORE_3	  		= "rrr_score_3";
  public static final String AGS_RRR_SCORE_4	  		= "rrr_score_4";
  public static final String AGS_RULE_VERSION_NBR		= "rule_version_nbr";
  
  public static final String AGS_SENT_EMAIL_IND			= "sent_email_ind";
  public static final String AGS_SENT_LETTER_IND		= "sent_letter_ind";
  public static final String AGS_SENT_SMS_IND			= "sent_sms_ind";
  public static final String AGS_SERVICE_METHOD_CODE	= "service_method_code";
  public static final String AGS_SMC_MSG_CNT			= "smc_msg_cnt";
  public static final String AGS_SMC_USC_INST_ID		= "smc_usc_inst_id";
  public static final String AGS_SMH_MULTI_ORG_ID		= "smh_multi_org_id";
  public static final String AGS_SMH_ACCT_TYPE		= "smh_acct_type";
  public static final String AGS_SMH_ACTIVITY_TYPE	= "smh_activity_type";
  public static final String AGS_SMH_BUILD_NUM			= "smh_build_num";
  public static final String AGS_RQO_PROC_UTC_DATETIME  = "rqo_proc_utc_datetime";
  public static final String AGS_SYSTEM_SERVICE_TIMESTAMP = "system_service_timestamp";
  public static final String AGS_USER_SERVICE_TIMESTAMP = "user_service_timestamp";
  
  /**
   * "updateAlertClosed" here and "updateAlertClose" under AGS_UPDATE_CLOSE differ only by the
   * trailing "d". They are distinct values, and mixing them up makes an equals test fail without
   * error.
   */
  public static final String AGS_UPDATE_CLOSED			= "updateAlertClosed";
  public static final String AGS_UPDATE_QUEUE			= "updateAlertQueue";
  public static final String AGS_UPDATE_RESURFACE		= "updateAlertResurface";  
  public static final String AGS_UPDATE_OTHER			= "updateAlertOther";  
  public static final String AGS_UPDATE_CLOSE			= "updateAlertClose";  
  
  /**
   * Three wake-on thresholds (amt, score, score_increase) have both a value name and a matching
   * _ind name. The other wake-on entries are _ind names only, apart from wake_on_merch_cntry_code.
   */
  public static final String AGS_WAKE_ON_AMT					= "wake_on_amt";
  public static final String AGS_WAKE_ON_AMT_IND				= "wake_on_amt_ind";
  public static final String AGS_WAKE_ON_ARD_IND				= "wake_on_ard_ind";
  public static final String AGS_WAKE_ON_MERCH_CNTRY_CODE		= "wake_on_merch_cntry_code";
  public static final String AGS_WAKE_ON_COUNTRY_CODE_IND		= "wake_on_country_code_ind";
  public static final String AGS_WAKE_ON_NOT_COUNTRY_CODE_IND	= "wake_on_not_country_code_ind";
  public static final String AGS_WAKE_ON_POS_IND				= "wake_on_pos_ind";
  public static final String AGS_WAKE_ON_SIC_IND				= "wake_on_sic_ind";
  public static final String AGS_WAKE_ON_NOT_SIC_IND			= "wake_on_not_sic_ind";
  public static final String AGS_WAKE_ON_SCORE					= "wake_on_score";
  public static final String AGS_WAKE_ON_SCORE_INCREASE			= "wake_on_score_increase";
  public static final String AGS_WAKE_ON_SCORE_INCREASE_IND		= "wake_on_score_increase_ind";
  public static final String AGS_WAKE_ON_SCORE_IND				= "wake_on_score_ind";
  
  public static final String AGS_CQF_SYS_RTN_CODE = "cqf_sys_rtn_code";
  public static final String AGS_CQF_SYS_ERR_CODE = "cqf_sys_err_code";
  
  /**
   * Eight rows in a fixed order, one per amount prefix: tca, tcp, tck, tcw, tsh, tbt, tae, tdp.
   * Each row holds one name except index 7, the last, which holds tdp_mod_amt and
   * tdp_mod_cash_amt, so a loop over a row must handle lengths 1 and 2. Row i here lines up with
   * row i of AGS_TRANSACTION_CLIENT_AMTS. final fixes only the outer reference, so an element
   * written by any caller is seen by every reader.
   */
  public static final String[][] AGS_TRANSACTION_MOD_AMTS =
	{
		{   AGS_TCA_MOD_AMT   },
		{   AGS_TCP_MOD_AMT   },
		{   AGS_TCK_MOD_AMT   },
		{   AGS_TCW_MOD_AMT   },
		{   AGS_TSH_MOD_AMT   },
		{   AGS_TBT_MOD_AMT   },
		{   AGS_TAE_MOD_AMT   },
		{   AGS_TDP_MOD_AMT, AGS_TDP_MOD_CASH_AMT }
	};

  /**
   * Built like AGS_TRANSACTION_MOD_AMTS, with the same prefixes in the same order and the tdp cash
   * variant again as the only second entry. One index therefore picks the matching client names,
   * e.g. index 2 gives tck_client_amt here and tck_mod_amt there.
   */
  public static final String[][] AGS_TRANSACTION_CLIENT_AMTS =
	{
		{   AGS_TCA_CLIENT_AMT },
		{   AGS_TCP_CLIENT_AMT },
		{   AGS_TCK_CLIENT_AMT },
		{   AGS_TCW_CLIENT_AMT },
		{   AGS_TSH_CLIENT_AMT },
		{   AGS_TBT_CLIENT_AMT },
		{   AGS_TAE_CLIENT_AMT },
		{   AGS_TDP_CLIENT_AMT, AGS_TDP_CLIENT_CASH_AMT }
	};

	
  /**
   * The value "ags_error_threshold" is a different key from AGS_ERROR_THRESHOLD_MINUTES
   * ("ags_error_threshold_minutes"); a lookup of one never returns the other.
   */
  public static final String       AGS_ERROR_THREASHOLD         = "ags_error_threshold";
  /**
   * Both prefixes are two characters long. Every RC_ code below starts with AGS_ERROR_PREFIX "00"
   * and none with AGS_FATAL_ERROR_PREFIX "10", while no RUL_ code, all in the 50xx and 60xx
   * ranges, starts with either.
   */
  public static final String       AGS_FATAL_ERROR_PREFIX   	= "10";
  public static final String       AGS_ERROR_PREFIX   			= "00";
  
  /**
   * The return codes step by 4 from "0000" to "0020" and are zero-padded to four characters.
   * String.compareTo therefore orders them as their numbers do ("0008" before "0012"), whereas
   * unpadded "8" would sort after "12". Since they are strings, values built at run time must be
   * compared with equals, not ==.
   */
  public static final String		RC_NO_ERROR                 = "0000";
  public static final String		RC_RUNTIME_WARNING			= "0004";
  public static final String		RC_RUNTIME_ERROR            = "0008";
  public static final String		RC_CONFIG_PROBLEM           = "0012";
  public static final String		RC_ABEND					= "0016";
  public static final String		RC_LOGIC_PROBLEM            = "0020";

  /**
   * Rule error codes use 5001 to 5012 and 6001 to 6033 with no gaps. AGS_ERROR_TRANSCODING and
   * AGS_ERROR_NO_BUILT_RULES (5010 and 5011) sit inside the 50xx run, so the next unused numbers
   * are 5013 and 6034.
   */
  public static final String		RUL_ERROR_BAD_TRAN_LEN			= "5001";
  public static final String		RUL_ERROR_UNRECOG_TRAN_TYPE		= "5002";
  public static final String		RUL_ERROR_INFMT					= "5003";
  public static final String		RUL_ERROR_UNRECOG_CMD			= "5004";
  public static final String		RUL_ERROR_UNRECOG_SEG_TYPE		= "5005";
  public static final String		RUL_ERROR_WRONG_PRESENT_TRANSEG = "5006";
  public static final String		RUL_ERROR_WRONG_ABSENT_TRANSEG  = "5007";
  public static final String		RUL_ERROR_WRONG_COMPONENT_VALUES= "5008";
  public static final String		RUL_ERROR_MISMATCH_BUILD_NUM    = "5009";
  public static final String		AGS_ERROR_TRANSCODING			= "5010";
  public static final String		AGS_ERROR_NO_BUILT_RULES		= "5011";
  public static final String        RUL_ERROR_UPDATE_MARK_HASH      = "5012";
	
  public static final String		RUL_ERROR_BAD_LOOKUP_LIST		= "6001";
  public static final String		RUL_ERROR_NO_RULE_CODE			= "6002";
  public static final String		RUL_ERROR_MAKING_METADATA_TABS  = "6003";
  public static final String		RUL_ERROR_LOADING_METADATA_TABS = "6004";
  public static final String		RUL_ERROR_GENING_TRANS_CODE		= "6005";
  public static final String		RUL_ERROR_READING_PROPERTIES	= "6006";
  public static final String		RUL_ERROR_GENCODE_PROP_MISSING  = "6007";
  public static final String		RUL_ERROR_CREATING_FORMATS      = "6008";
  public static final String		RUL_ERROR_ENV_INIT              = "6009";
  public static final String		RUL_ERROR_ACCT_LOOKUP           = "6010";
  public static final String        RUL_ERROR_CARD_LOOKUP           = "6011";
  public static final String        RUL_ERROR_DURING_INITIALIZATION = "6012";
  /**
   * This is message text, not a code. It pairs by name with RUL_ERROR_DURING_INITIALIZATION
   * ("6012") and does not follow the four-digit pattern.
   */
  public static final String        RUL_ERROR_DURING_INITIALIZATION_TEXT = "Error encountered during server initialization so unable to start SAS via IOM";
  public static final String        RUL_ERROR_INITIAL_PROPERTY_BLANK = "6013";
  public static final String        RUL_ERROR_INITIAL_PROPERTY_GONE = "6014";
  public static final String        RUL_ERROR_INITIAL_PROPERTY_BAD = "6015";
  public static final String        RUL_ERROR_DB_LIBNAME_STMT_FAILED = "6016";
  public static final String        RUL_ERROR_CAPTURING_SAS_LOG    = "6017";
  public static final String        RUL_ERROR_VERSION_MISMATCH = "6018";
  public static final String        RUL_ERROR_BAD_USER_VARS = "6019";
  public static final String        RUL_ERROR_BAD_ENCODING = "6020";
  public static final String        RUL_ERROR_DATA_STEP_FAILED = "6021";
  public static final String        RUL_ERROR_UNKNOWN_ERROR    = "6022";
  public static final String	RUL_ERROR_FCM_QUEUE_READ_FAILED = "6023";
  public static final String        RUL_ERROR_DEFINING_TRANSACTIONS = "6024";
  public static final String        RUL_ERROR_DEFINING_SEGMENTS     = "6025";
  public static final String        RUL_ERROR_DEFINING_FIELDS       = "6026";
  public static final String        RUL_ERROR_CUST_LOOKUP = "6027";
  public static final String        RUL_ERROR_GENING_COMP_CODE = "6028";
  public static final String        RUL_ERROR_DEFINING_COMPONENTS = "6029";
  public static final String        RUL_ERROR_PHON_LOOKUP = "6030";
  public static final String        RUL_ERROR_OLIN_LOOKUP = "6031";
  public static final String        RUL_ERROR_BAD_RULE_VERSION = "6032";
  public static final String        RUL_ERROR_CREATE_MARK_HASH = "6033";
  
  /**
   * Each names key is a kind plus CONSOLE_ACTIVITY_NAMES_SUFFIX ("bar" + "Names" gives
   * "barNames"). Its count key is that value plus "Count", giving "barNamesCount", and the same
   * holds for rate, config, counter and gauge.
   */
  public static final String          CONSOLE_ACTIVITY_BAR_NAMES 				= "barNames";
  public static final String          CONSOLE_ACTIVITY_BAR_NAMES_COUNT			= "barNamesCount";
  public static final String          CONSOLE_ACTIVITY_RATE_NAMES 				= "rateNames";
  public static final String          CONSOLE_ACTIVITY_RATE_NAMES_COUNT			= "rateNamesCount";
  public static final String          CONSOLE_ACTIVITY_CONFIG_NAMES 			= "configNames";
  public static final String          CONSOLE_ACTIVITY_CONFIG_NAMES_COUNT		= "configNamesCount";
  public static final String          CONSOLE_ACTIVITY_COUNTER_NAMES 			= "counterNames";
  public static final String          CONSOLE_ACTIVITY_COUNTER_NAMES_COUNT		= "counterNamesCount";
  public static final String          CONSOLE_ACTIVITY_GAUGE_NAMES 				= "gaugeNames";
  public static final String          CONSOLE_ACTIVITY_GAUGE_NAMES_COUNT		= "gaugeNamesCount";
  /**
   * "processor" and "processors" differ only by the final s, and "processor" also equals
   * AGS_PERFORMANCE_PROCESSOR_PREFIX below. A startsWith("processor") test matches both stats
   * names.
   */
  public static final String          CONSOLE_ACTIVITY_PROCESSOR_STATS_PREFIX	= "processor";
  public static final String          CONSOLE_ACTIVITY_PROCESSORS_STATS_NAME		= "processors";
  public static final String          CONSOLE_ACTIVITY_SERVER_STATS_NAME		= "server";
  public static final String          CONSOLE_ACTIVITY_NAMES_SUFFIX 			= "Names";
  public static final String          CONSOLE_ACTIVITY_NAMES_PROPERTY_PATTERN 	= "*_monitor_*_names";	// will be expanded to an AGS-only matching pattern
  /**
   * replaceFirst takes a regular expression, so the star is escaped as "\\*"; a bare "*" is a
   * dangling quantifier and throws PatternSyntaxException. The calls run in order: the first turns
   * "*_monitor_*_names" into "ags_monitor_*_names", and the second gives "ags_monitor_bar_names".
   * Method calls make this a run-time value, computed at interface initialization rather than
   * copied into callers.
   */
  public static final String          AGS_MONITOR_BAR_NAMES						= CONSOLE_ACTIVITY_NAMES_PROPERTY_PATTERN.replaceFirst("\\*", "ags").replaceFirst("\\*", "bar");
  /**
   * Same two-step expansion, giving "ags_monitor_rate_names".
   */
  public static final String          AGS_MONITOR_RATE_NAMES					= CONSOLE_ACTIVITY_NAMES_PROPERTY_PATTERN.replaceFirst("\\*", "ags").replaceFirst("\\*", "rate");
  /**
   * Same two-step expansion, giving "ags_monitor_config_names".
   */
  public static final String          AGS_MONITOR_CONFIG_NAMES					= CONSOLE_ACTIVITY_NAMES_PROPERTY_PATTERN.replaceFirst("\\*", "ags").replaceFirst("\\*", "config");
  /**
   * Same two-step expansion, giving "ags_monitor_counter_names".
   */
  public static final String          AGS_MONITOR_COUNTER_NAMES					= CONSOLE_ACTIVITY_NAMES_PROPERTY_PATTERN.replaceFirst("\\*", "ags").replaceFirst("\\*", "counter");
  /**
   * Same two-step expansion, giving "ags_monitor_gauge_names". The replacement words contain no $
   * or backslash, which replaceFirst would otherwise treat as group references or escapes.
   */
  public static final String          AGS_MONITOR_GAUGE_NAMES					= CONSOLE_ACTIVITY_NAMES_PROPERTY_PATTERN.replaceFirst("\\*", "ags").replaceFirst("\\*", "gauge");

  public static final String		  AGS_PERFORMANCE_SERVER_STAT_TOD 						= "tod";
  public static final String		  AGS_PERFORMANCE_SERVER_STAT_INCOMPLETE 				= "complete";
  public static final String		  AGS_PERFORMANCE_SERVER_STAT_QUIESCING 				= "quiescing";
  public static final String		  AGS_PERFORMANCE_SERVER_STAT_STOPPING 					= "stopping";
  public static final String		  AGS_PERFORMANCE_SERVER_STAT_PROCESSOR_COUNT 			= "agsThreadCount";
  public static final String          AGS_PERFORMANCE_SERVER_STAT_PROCESSOR_NAME			= "PROCESSOR_NAME";
  public static final String          AGS_PERFORMANCE_SERVER_STAT_TOTAL_ERROR_COUNT			= "totalErrorCount";
  public static final String		  AGS_PERFORMANCE_SERVER_STAT_ACTIVE_PROCESSOR_COUNT 	= "agsActiveThreadCount";
  public static final String		  AGS_PERFORMANCE_SERVER_STAT_SAF_PROCESSOR_COUNT 		= "agsSafThreadCount";
  public static final String		  AGS_PERFORMANCE_SERVER_STAT_ACTIVE_SAF_PROCESSOR_COUNT = "agsActiveSafThreadCount";
  public static final String		  AGS_PERFORMANCE_SERVER_STAT_WRITE_TRAN_THREAD_COUNT 	= "writeThreadCount";
  public static final String		  AGS_PERFORMANCE_SERVER_STAT_BATCH_SIZE 				= "batchSize";
  public static final String		  AGS_PERFORMANCE_SERVER_STAT_ELAPSED_MILLIS 			= "elapsedMsec";
  public static final String		  AGS_PERFORMANCE_SERVER_STAT_BIRTH_DATE_TIME 			= "birthDateTime";
  public static final String		  AGS_PERFORMANCE_SERVER_STAT_USC_AVAILABLE				= "uscAvailable";
  public static final String		  AGS_PERFORMANCE_SERVER_STAT_USE_TEST_SERVICE			= "useTestService";
  public static final String		  AGS_PERFORMANCE_SERVER_STAT_IN_FLIGHT_LIMIT			= "inFlightLimit";
  public static final String		  AGS_PERFORMANCE_SERVER_STAT_MAINFRAME_QUEUE_DEPTH		= "readQueueDepth";
  public static final String		  AGS_PERFORMANCE_SERVER_STAT_SAF_QUEUE_DEPTH			= "safQueueDepth";
  public static final String		  AGS_PERFORMANCE_SERVER_STAT_START_SAF_THRESHOLD		= "startSafThreshold";
  public static final String		  AGS_PERFORMANCE_SERVER_STAT_STOP_SAF_THRESHOLD		= "stopSafThreshold";
  public static final String		  AGS_PERFORMANCE_SERVER_STAT_START_UNSAF_THRESHOLD		= "startUnsafThreshold";
  public static final String		  AGS_PERFORMANCE_SERVER_STAT_SAF_WAIT_INTERVAL			= "safWaitInterval";
  public static final String		  AGS_PERFORMANCE_SERVER_STAT_ALERT_TARGET_MILLISECONDS = "alertTargetMilliseconds";
  public static final String		  AGS_PERFORMANCE_SERVER_STAT_TRANSACTION_TARGET_MILLISECONDS = "transactionTargetMilliseconds";

  public static final String          AGS_PERFORMANCE_TRANSACTION_STATS 			= "transactionStats";
  public static final String          AGS_PERFORMANCE_PROCESS_STATS					= "messageStats";
  /**
   * SRP timestamp numbering continues further down with srp_timestamp_5 to srp_timestamp_7
   * (AGS_SRP_TIMESTAMPT_5 to 7). The three cmx_age_ names that follow all end in
   * "_done_timestamp".
   */
  public static final String          AGS_PERFORMANCE_MAINFRAME_PROCESS_DONE		= "srp_timestamp_4";
  public static final String          AGS_PERFORMANCE_PARSE_MESSAGE_DONE			= "cmx_age_read_done_timestamp";
  public static final String          AGS_PERFORMANCE_LOOKUP_DEMOG_DONE				= "cmx_age_prep_done_timestamp";
  public static final String          AGS_PERFORMANCE_RUN_RULES_DONE				= "cmx_age_rules_done_timestamp";
  /**
   * Same value, "PROCESSOR_NAME", as AGS_PERFORMANCE_SERVER_STAT_PROCESSOR_NAME, so both names
   * select one key.
   */
  public static final String          AGS_PERFORMANCE_PROCESSOR_NAME				= "PROCESSOR_NAME";
  public static final String          AGS_PERFORMANCE_PROCESSOR_PREFIX				= "processor";
  /**
   * "unsafProcessor" does not start with "processor", which is lower case and sits at a different
   * position. A startsWith test on one prefix therefore never matches names built from the other.
   */
  public static final String          AGS_PERFORMANCE_UNSAF_PROCESSOR_PREFIX		= "unsafProcessor";
  public static final String          AGS_PERFORMANCE_SAFER_NAME					= "safer";

  /**
   * getBytes() with no argument encodes with the platform default charset, so the bytes depend on
   * the running JVM; under an ASCII-compatible default, "AGSETL" gives 6 bytes and "AGSINTERNAL"
   * gives 11. Arrays use identity for equals, so matching received bytes needs Arrays.equals.
   * final fixes only the reference, so a write into an array is seen by every user.
   */
  public static final byte[]          AGS_ETL_CORREL_ID        	= "AGSETL".getBytes();
  public static final byte[]          AGS_SAF_CORREL_ID        	= "AGSSAF".getBytes();
  public static final byte[]          AGS_INTERNAL_CORREL_ID   	= "AGSINTERNAL".getBytes();
  public static final byte[]          AGS_REJECT_CORREL_ID     	= "AGSREJECT".getBytes();

  public static final String          USC_DATA_QUEUE = "webapp.uscdata.queue";	// Name of the JMS queue where usc data is placed.
  
  public static final String          AGS_INSTANCE					= "instance";
  public static final String				AGE_LOOKUP_LIST_LOCATION	= "age_lookup_list_location";
  public static final String				AGS_QUEUERULE_REFRESH_INTERVAL_MINUTES	= "ags_queuerule_refresh_interval_minutes";

  public static final String				LIBPATH						= "LIBPATH";

  /**
   * "enableEtl" and "disableEtl" are camel case and distinct from AGS_ENABLE_ETL
   * ("ags_enable_etl"), so none of the three matches another.
   */
  public static final String				ENABLE_ETL					= "enableEtl";
  public static final String				DISABLE_ETL					= "disableEtl";

  /**
   * The suffix includes its leading underscore, so appending it to a name adds both "_" and "vxx".
   */
  public static final String              AGS_VXX_TABLE_SUFFIX          = "_vxx";
  public static final String              AGS_DISABLE_SPLIT_TRANTABLES	= "ags_disable_split_trantables";  
  public static final String              AGS_XML_CONFIG_FILE           = "agsXmlConfigFile";
  
  public static final String			  AGS_ENABLE_XAMS				= "ags_enable_xams";
  public static final String			  AGS_ENABLE_SOR				= "ags_enable_sor";
  public static final String	          AGS_ENABLE_ETL                = "ags_enable_etl";

  public static final String              AGS_XAMS_JMS_PROVIDER_FACTORY			= "ags_xams_jms_provider_factory";
  public static final String              AGS_XAMS_JMS_PROVIDER_URL				= "ags_xams_jms_provider_url";
  public static final String              AGS_XAMS_MQ_QUEUE_MANAGER				= "ags_xams_mq_queue_manager";
  public static final String              AGS_XAMS_JMS_QUEUE					= "ags_xams_jms_queue";
  public static final String              AGS_XAMS_ENABLE_SSL					= "ags_xams_enable_ssl";
  /**
   * These values switch to camel case inside the key ("trustStore", "keyStore"), and
   * case-sensitive lookups need that exact spelling.
   */
  public static final String              AGS_XAMS_SSL_TRUSTSTORE				= "ags_xams_ssl_trustStore";
  public static final String              AGS_XAMS_SSL_KEYSTORE					= "ags_xams_ssl_keyStore";
  public static final String              AGS_XAMS_SSL_KEYSTORE_PASSWORD		= "ags_xams_ssl_keyStore_password";
  public static final String              AGS_XAMS_SSL_CIPHER_SUITE				= "ags_xams_ssl_cipher_suite";
  public static final String              AGS_XAMS_SSL_FIPS_REQUIRED			= "ags_xams_ssl_fips_required";

  /**
   * CMX_LSTUPDT_USER repeats AGS_CMX_LSTUPDT_USER ("cmx_lstupdt_user"). The rhx_ and cmx_ pairs
   * share suffixes, create_user and lstupdt_user.
   */
  public static final String			  RHX_LSTUPDT_USER						= "rhx_lstupdt_user";
  public static final String			  RHX_CREATE_USER						= "rhx_create_user";
  public static final String			  CMX_CREATE_USER						= "cmx_create_user";
  public static final String			  CMX_LSTUPDT_USER						= "cmx_lstupdt_user";
  public static final String			  CMX_USER_FRAUD_x_IND					= "cmx_user_fraud_%s_ind";   //  o = blue = false positive; p = red = potential testing; x = blue = false negative; c = red = confirmed fraud; a = blue = account takeover
  /**
   * Each pattern here has a single %s. String.format fills it with the first argument, ignores
   * extra arguments, and throws MissingFormatArgumentException if none is given. For example,
   * String.format(CQF_ENTITY_VALUE_x, "2") gives "cqf_entity_value_2".
   */
  public static final String			  CMX_CF_ALERT_x_ID						= "cmx_cf_alert_%s_id";
  public static final String			  CMX_CF_ALERT_VERSION_x_NBR			= "cmx_cf_alert_version_%s_nbr";
  public static final String			  CQF_ENTITY_VALUE_x					= "cqf_entity_value_%s";
  
  /**
   * Each fixed name equals String.format(CMX_USER_FRAUD_x_IND, letter) for the letters o, p, x, c
   * and a; for example, "o" gives "cmx_user_fraud_o_ind".
   */
  public static final String			  CMX_USER_FRAUD_O_IND					= "cmx_user_fraud_o_ind"; 
  public static final String			  CMX_USER_FRAUD_P_IND					= "cmx_user_fraud_p_ind"; 
  public static final String			  CMX_USER_FRAUD_X_IND					= "cmx_user_fraud_x_ind"; 
  public static final String			  CMX_USER_FRAUD_C_IND					= "cmx_user_fraud_c_ind"; 
  public static final String			  CMX_USER_FRAUD_A_IND					= "cmx_user_fraud_a_ind"; 
  public static final String			  CMX_CONFIRM_FRAUD_x_IND				= "cmx_confirm_fraud_%s_ind";   //  o = blue = false positive; p = red = potential testing; x = blue = false negative; c = red = confirmed fraud; a = blue = account takeover
  /**
   * As with the user fraud names, String.format(CMX_CONFIRM_FRAUD_x_IND, "c") gives
   * "cmx_confirm_fraud_c_ind", the value of CMX_CONFIRM_FRAUD_C_IND.
   */
  public static final String			  CMX_CONFIRM_FRAUD_O_IND				= "cmx_confirm_fraud_o_ind"; 
  public static final String			  CMX_CONFIRM_FRAUD_P_IND				= "cmx_confirm_fraud_p_ind"; 
  public static final String			  CMX_CONFIRM_FRAUD_X_IND				= "cmx_confirm_fraud_x_ind"; 
  public static final String			  CMX_CONFIRM_FRAUD_C_IND				= "cmx_confirm_fraud_c_ind"; 
  public static final String			  CMX_CONFIRM_FRAUD_A_IND				= "cmx_confirm_fraud_a_ind"; 
  public static final String			  ALERT_VERSION_NBR						= "alert_version_nbr";
  public static final String			  SMH_BUILD_NUM							= "smh_build_num";
  public static final String			  CMX_SEG_ID_VERSION					= "cmx_seg_id_version";
  public static final String			  CQF_SEG_ID_VERSION					= "cqf_seg_id_version";
  public static final String			  ALERT_SERVICEABLE						= "alert_serviceable";
  /**
   * These amount names repeat the AGS_ versions above with the same values, listed here from tdp
   * back to tca. For example, TDP_MOD_CASH_AMT.equals(AGS_TDP_MOD_CASH_AMT) is true.
   */
  public static final String			  TDP_MOD_CASH_AMT						= "tdp_mod_cash_amt";
  public static final String			  TDP_MOD_AMT							= "tdp_mod_amt";
  public static final String			  TAE_MOD_AMT							= "tae_mod_amt";
  public static final String			  TBT_MOD_AMT							= "tbt_mod_amt";
  public static final String			  TSH_MOD_AMT							= "tsh_mod_amt";
  public static final String			  TCW_MOD_AMT							= "tcw_mod_amt";
  public static final String			  TCK_MOD_AMT							= "tck_mod_amt";
  public static final String			  TCP_MOD_AMT							= "tcp_mod_amt";
  public static final String			  TCA_MOD_AMT							= "tca_mod_amt";
  public static final String			  TDP_CLIENT_CASH_AMT					= "tdp_client_cash_amt";
  public static final String			  TDP_CLIENT_AMT						= "tdp_client_amt";
  public static final String			  TAE_CLIENT_AMT						= "tae_client_amt";
  public static final String			  TBT_CLIENT_AMT						= "tbt_client_amt";
  public static final String			  TSH_CLIENT_AMT						= "tsh_client_amt";
  public static final String			  TCW_CLIENT_AMT						= "tcw_client_amt";
  public static final String			  TCK_CLIENT_AMT						= "tck_client_amt";
  public static final String			  TCP_CLIENT_AMT						= "tcp_client_amt";
  public static final String			  TCA_CLIENT_AMT						= "tca_client_amt";
  /**
   * "INACTIVE" ends with the alert status "ACTIVE", so contains or endsWith cannot tell them
   * apart; only equals does.
   */
  public static final String			  QUEUE_STATUS_INACTIVE					= "INACTIVE";
  public static final String			  QUEUE_STATUS_QUIESCE					= "QUIESCE";
  public static final String			  BUSINESS_UNIT_ID						= "business_unit_id";
  public static final String			  ALERT_REASON							= "alert_reason";
  public static final String			  RULE_TYPE_NAME						= "rule_type_name";
  /**
   * "Queue" and WORKFLOW_PRODUCTION ("Production") are capitalized words, unlike the lower-case
   * field names around them, and compare case-sensitively.
   */
  public static final String			  RULE_TYPE_QUEUE						= "Queue";
  public static final String			  RULE_NAME								= "rule_name";
  /**
   * ALERT_TYPE, QUEUE_ID, RULE_VERSION_NBR and BASE_RULE_ID hold the same values as their AGS_
   * counterparts above.
   */
  public static final String			  ALERT_TYPE							= "alert_type";
  public static final String			  QUEUE_ID								= "queue_id";
  public static final String			  RULE_VERSION_NBR						= "rule_version_nbr";
  public static final String			  BASE_RULE_ID							= "base_rule_id";
  public static final String			  CMX_FIRED_IND							= "cmx_fired_ind";
  public static final String			  WORKFLOW_PRODUCTION					= "Production";
  public static final String			  QUEUE_STATUS							= "queue_status";
  public static final String			  RULE_STATE							= "rule_state";
  public static final String			  EXEC_ORDER							= "exec_order";
  public static final String			  RULE_ID								= "rule_id";
  public static final String			  SLOT_ID								= "slot_id";
  public static final String			  RHX_RULE_KEY							= "rhx_rule_key";
  public static final String			  RHX_BUSINESS_UNIT_KEY					= "rhx_business_unit_key";
  public static final String			  RHX_QUEUE_KEY							= "rhx_queue_key";
  public static final String			  RFF_RECORD_SOURCE						= "rff_record_source";
  public static final String			  RHX_COUNT_EQ_1						= "rhx_count_eq_1";
  
  public static final String			  BUILD_ID								= "build_id";
  public static final String			  HQO_PB_USERID							= "hqo_pb_userid";
  public static final String			  HQO_OB_USERID							= "hqo_ob_userid";
  public static final String			  CREATE_ALERT_IND						= "create_alert_ind";
  public static final String			  MULTI_ORG_ID							= "multi_org_id";
  /**
   * "transaction_id" is a different name from CMX_TRAN_ID ("cmx_tran_id"), which repeats
   * AGS_CMX_TRAN_ID.
   */
  public static final String			  TRANSACTION_ID						= "transaction_id";
  public static final String			  CMX_TRAN_ID							= "cmx_tran_id";
  public static final String			  CQV_VARIABLE_DATA_LENGTH				= "cqv_variable_data_length";
  public static final String			  CQV_VARIABLE_DATA						= "cqv_variable_data";
  public static final String			  RHX_LSTUPDT_TIMESTAMP					= "rhx_lstupdt_timestamp";
  public static final String			  RHX_CREATE_TIMESTAMP					= "rhx_create_timestamp";
  /**
   * Each acronym, lower-cased and followed by "_seg_id_version", gives its segment version name:
   * "RHX" gives "rhx_seg_id_version" (RHX_SEG_ID_VERSION) and "RUX" gives "rux_seg_id_version"
   * (RUX_SEG_ID_VERSION).
   */
  public static final String			  RHX_ACRONYM							= "RHX";
  public static final String			  RHX_SEG_ID_VERSION					= "rhx_seg_id_version";
  public static final String			  RUX_ACRONYM							= "RUX";
  public static final String			  RUX_SEG_ID_VERSION					= "rux_seg_id_version";
  public static final String			  RHX_TIME_KEY							= "rhx_time_key";
  public static final String			  RHX_DATE_KEY							= "rhx_date_key";
  public static final String			  RQO_PROC_UTC_DATETIME					= "rqo_proc_utc_datetime";
  public static final String			  RHX_MERCHANT_DIGEST					= "rhx_merchant_digest";
  public static final String			  HCT_SEG_ID_VERSION					= "hct_seg_id_version";
  public static final String			  BUILD_TIMESTAMP						= "build_timestamp";
  public static final String			  PACKAGE_TIMESTAMP						= "package_timestamp";
  
  /**
   * The path is slash-separated with no leading slash, the form ClassLoader.getResource expects.
   * Class.getResource would resolve such a name relative to the calling class's package instead.
   */
  public static final String              HIGHLIGHTS_SQL_PROPS                  = "com/ralnoro/finserv/creditfraud/ags/sqlMaps/ags-highlights-sql.properties";
  public static final String			  HIGHLIGHTS_SQL_DUMMY_VALUE			= "@#$DUMMY#@$";

  public static final String			  AGS_MAX_HIGHLIGHTS_FROM_EXPRESSIONS	= "ags_max_highlights_from_expressions";  
  public static final String			  AGS_HIGHLIGHTS_MAX_WAIT_FOR_IDLE_SECONDS	= "ags_highlights_max_wait_for_idle_seconds";
  public static final String			  AGS_HIGHLIGHTS_CHECK_IDLE_TIME_SECONDS = "ags_highlights_check_idle_time_seconds";
  public static final String			  AGS_HIGHLIGHTS_RESOLVE_COMMAND	= "ags_highlights_resolve_complete_cmd";
  public static final String			  AGS_VALIDATE_XML						= "ags_validate_xml";
  public static final String			  AGS_DISABLE_HIGHLIGHTS_TO_DB			= "ags_disable_highlights_to_db";
  public static final String			  AGS_ADD_NOTES_XML_DECLARATION			= "ags_add_notes_xml_declaration";
  
  /**
   * Each highlights status starts with its own digit, 0 to 4, followed by a colon, and ends in
   * "SENT=", so the leading character alone tells the statuses apart.
   */
  public static final String			  HIGHLIGHTS_PASSED						= "0: PASSED - SENT=";
  public static final String			  HIGHLIGHTS_PARTIAL_SUCCESS			= "1: PARTIAL_SUCCESS - SENT=";
  public static final String			  HIGHLIGHTS_OVERFLOWED					= "2: TOO_MANY_RESULTS - SENT=";
  public static final String			  HIGHLIGHTS_FAILED						= "3: FAILED - SENT=";
  public static final String			  HIGHLIGHTS_NOT_SEM_OWNER				= "4: SEMAPHORE ERROR - SENT=";
  /**
   * The declaration names UTF-8. A parser trusts it, so text carrying this line must actually be
   * encoded as UTF-8 to read back correctly.
   */
  public static final String			  NOTE_XML_DECLARATION					= "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
  /**
   * The escaped quotes put the id inside double quotes. For example, String.format(NOTE_BASEMSG,
   * "42") + String.format(NOTE_TEXT, "hi") + NOTE_END gives <note id="42"><t>hi</t></note>.
   * String.format inserts arguments verbatim, with no XML escaping of &, < or quotes.
   */
  public static final String			  NOTE_BASEMSG							= "<note id=\"%s\">";
  public static final String			  NOTE_TEXT								= "<t>%s</t>";
  public static final String			  NOTE_END								= "</note>";
  
  public static final String			  AGS_NUMBER_OF_HIGHLIGHT_PROCESSORS	= "ags_number_of_highlight_processors";

  public static final String	AGS_XAMS_USE_BINDINGS_MODE	= "ags_xams_use_bindings_mode";

  public static final String  AGS_MASTER_SLAVE_CHECK_TIME_SECONDS	= "ags_master_slave_check_time_seconds";
  public static final String  AGS_MAX_ERRORS_MASTER_SLAVE_CHECK		= "ags_max_errors_master_slave_check";
  /**
   * This semaphore name and AGS_HIGHLIGHTS_SEMAPHORE_NAME ("ags_highlights_active_semaphore") are
   * distinct, so the two semaphores never share a name.
   */
  public static final String  AGS_MASTER_SLAVE_SEMAPHORE_NAME			= "ags_master_semaphore";
  public static final String  AGS_MASTER_SLAVE_SEMAPHORE_DESC			= "Ags semaphore to indicate which AGS instance is master";

  public static final String  AGS_CONTACT_VALUE			= "contact_value";
  public static final String  AGS_CONTACT_TYPE			= "contact_type";
  public static final String  AGS_PARENT_ALERT_VALUE		= "parent_alert_value";
  public static final String  AGS_PARENT_ALERT_TYPE		= "parent_alert_type";
  public static final String  AGS_SRC_ALERT_ID			= "src_alert_id";
  public static final String  AGS_SRC_ALERT_TYPE			= "src_alert_type";
  public static final String  AGS_SRC_ALERT_VERSION_NBR	= "src_alert_version_nbr";
  /**
   * The init_ names are "init_" plus an existing field name: init_cmx_tran_id from cmx_tran_id,
   * and init_smh_acct_type and init_smh_activity_type from the smh_ names.
   */
  public static final String  AGS_INIT_CMX_TRAN_ID		= "init_cmx_tran_id";
  public static final String  AGS_INIT_SMH_ACCT_TYPE		= "init_smh_acct_type";
  public static final String  AGS_INIT_SMH_ACTIVITY_TYPE	= "init_smh_activity_type";
  
  public static final String  CMX_CLIENT_AMT				= "cmx_client_amt";
  public static final String  CMX_MOD_AMT					= "cmx_mod_amt";

  public static final String  AGS_EXECUTE_LOCALLY_ONLY    = "localOnly"; // don't try to execute this command remotely
  
  public static final String	TAQ_BATCH_ID			= "taq_batch_id";
  public static final String	TBT_REF_NUM				= "tbt_ref_num"; 
  public static final String	TST_UNQ_TRADE_ID		= "tst_unq_trade_id";
  /**
   * These htc_ names differ from the hct_ names above; for example, "htc_term_id" is not
   * AGS_HCT_TERM_ID ("hct_term_id").
   */
  public static final String	HTC_MER_MCC				= "htc_mer_mcc";
  public static final String	HTC_TERM_ID				= "htc_term_id";
  public static final String	HTC_TERM_OWNER_ID		= "htc_term_owner_id";
  
  public static final String  AGS_HIGHLIGHTS_SEMAPHORE_NAME			= "ags_highlights_active_semaphore";
  public static final String  AGS_HIGHLIGHTS_SEMAPHORE_DESC			= "Ags semaphore to indicate highlight processing active";
  
  //  define the number of milliseconds between 1960 and 1970
  public static final long MSEC_1960_TO_1970 = new GregorianCalendar(1970, 0, 1, 0, 0, 0).getTimeInMillis() - new GregorianCalendar(1960, 0, 1, 0, 0, 0).getTimeInMillis();
  
  public static final String  AGS_SRP_HOP1_SRC				= "srp_hop1_src";
  /**
   * The segment acronyms are upper case, while the field names that start with them are lower case
   * ("SRP" and "srp_hop1_src").
   */
  public static final String  AGS_SMH_SEG_ACRONYM			= "SMH";
  public static final String  AGS_SRP_SEG_ACRONYM			= "SRP";
  public static final String  AGS_SRP_TIMESTAMPT_5			= "srp_timestamp_5";
  public static final String  AGS_SRP_TIMESTAMPT_6			= "srp_timestamp_6";
  public static final String  AGS_SRP_TIMESTAMPT_7			= "srp_timestamp_7";
  
  /**
   * Both offsets derive from the 375 size: AGS_RRF_REALTIME_DATA_OFFSET is 375 and
   * AGS_RRF_QUEUED_DATA_OFFSET is 750. A 375-wide block starting at the queued offset spans
   * positions 750 to 1124. All three are int compile-time constants copied into callers.
   */
  public static final int	  AGS_RRF_RULE_DATA_SIZE		= 375;
  public static final int	  AGS_RRF_REALTIME_DATA_OFFSET	= AGS_RRF_RULE_DATA_SIZE;
  public static final int	  AGS_RRF_QUEUED_DATA_OFFSET	= AGS_RRF_RULE_DATA_SIZE * 2;
  
  public static final String  AGS_XAMS_MAX_DELETE_EXPRESSION_ALERT = "ags_xams_max_delete_expression_alert";
  public static final String  AGS_DISABLE_MERCHANT_DIM				= "ags_disable_merchant_dim_update";
  public static final String  AGS_DISABLE_VXX_INSERT				= "ags_disable_insert_vxx";
  /**
   * The three encoding codes are single upper-case letters, "A", "E" and "F", and AGS_VXX_ENCODING
   * ("encoding") is a separate name.
   */
  public static final String  AGS_VXX_ASCII_ENCODING				= "A";
  public static final String  AGS_VXX_R3_EBCDIC_ENCODING			= "E";
  public static final String  AGS_VXX_R4_EBCDIC_ENCODING			= "F";
  public static final String  AGS_VXX_ENCODING						= "encoding";
  /**
   * Like the CMX patterns, this has one %s; String.format(AGS_RRF_CLOSE_ALERT_FMT, "o") gives
   * "rrf_close_alert_o_ind".
   */
  public static final String  AGS_RRF_CLOSE_ALERT_FMT				= "rrf_close_alert_%s_ind";
  public static final String  AGS_RUN_DIM_JOBS						= "ags_run_dim_jobs";
  public static final String  AGS_TENANT_MULTI_ORG_ID				= "tenant_multi_org_id";
  
  /**
   * The value "ags_autoclose_confirmed_fraud" spells out the full words that the constant name
   * abbreviates, as does "ags_autoclose_verified_ok".
   */
  public static final String  AGS_AUTOCLOSE_CONF_FRAUD 			= "ags_autoclose_confirmed_fraud"; 
  public static final String  AGS_AUTOCLOSE_VER_OK 					= "ags_autoclose_verified_ok"; 

  /**
   * Both template keys are upper case and differ only in the ORACLE or DB2 prefix, matching the
   * upper-case style of the SOR_ and RH_ keys rather than the ags_ settings keys.
   */
  public static final String  AGS_ORACLE_URL_TEMPLATE				= "ORACLE_URL_TEMPLATE";
  public static final String  AGS_DB2_URL_TEMPLATE					= "DB2_URL_TEMPLATE";

}
