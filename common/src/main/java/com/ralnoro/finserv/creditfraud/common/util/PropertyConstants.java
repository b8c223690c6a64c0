/*
 * Gathers the string keys of the configuration properties used across the program into one
 * interface, so that callers refer to a named constant instead of typing the key text. Each field
 * is implicitly public, static and final because it sits in an interface. Each value is a
 * compile-time constant, so any class that uses one gets the literal text copied in when it
 * compiles, and changing a value only takes effect in those classes after they are recompiled too.
 * A class can implement the interface to use the bare names, or refer to each one as
 * PropertyConstants.NAME. The interface holds keys only, with no defaults or values.
 */
package com.ralnoro.finserv.creditfraud.common.util;

/*
 * This class contains static final constants that are the names of the properties.
 */

public interface PropertyConstants {

	/**
	 * The analyst constants keep the key's words but drop the underscores inside each group, so
	 * ANALYST_ALERT_ALERTINFOPANELDISPLAY maps to analyst_alert_alert_info_panel_display; search
	 * for the lowercase value, not the constant name, when tracing a key through properties text.
	 */
	public static final String ANALYST_ALERT_ALERTINFOPANELDISPLAY = "analyst_alert_alert_info_panel_display";
	/**
	 * The block-days keys come in pairs, a default and a max, for both system and transaction
	 * blocks (this line and the next, then the two max keys below); keep the four names aligned
	 * when adding another block kind.
	 */
	public static final String ANALYST_ALERT_DEFAULTSYSTEMBLOCKDAYS = "analyst_alert_default_system_block_days";
	public static final String ANALYST_ALERT_DEFAULTTRANSACTIONBLOCKDAYS = "analyst_alert_default_transaction_block_days";
	public static final String ANALYST_ALERT_ENABLEALERTUPDATE = "analyst_alert_enable_alert_update";
	/**
	 * The value keeps createalert as one word, analyst_alert_enable_createalert_on_trans, so it
	 * does not follow the word-splitting pattern of its neighbours, and a key built by splitting
	 * the constant name would not match it.
	 */
	public static final String ANALYST_ALERT_ENABLECREATEALERTONTRANS = "analyst_alert_enable_createalert_on_trans";
	public static final String ANALYST_ALERT_ENABLETEMPLATESELECTION = "analyst_alert_enable_template_selection";
	public static final String ANALYST_ALERT_MAXSYSTEMBLOCKDAYS = "analyst_alert_max_system_block_days";
	public static final String ANALYST_ALERT_MAXTRANSACTIONBLOCKDAYS = "analyst_alert_max_transaction_block_days";
	public static final String ANALYST_ALERT_RESCHEDULECALENDARDAYS = "analyst_alert_reschedule_calendar_days";
	public static final String ANALYST_ALERT_SUSPEND_ENABLED = "analyst_alert_suspend_enabled";
	/**
	 * Both block kinds also have a date-time key here, so system and transaction each have a
	 * default, a max and a date-time key.
	 */
	public static final String ANALYST_ALERT_SYSTEMBLOCKENABLEDATETIME = "analyst_alert_system_block_enable_date_time";
	public static final String ANALYST_ALERT_TRANSACTIONBLOCKENABLEDATETIME = "analyst_alert_transaction_block_enable_date_time";
	/**
	 * UNCHECKOUT_INTERVAL and SUSPEND_ENABLED keep an underscore before the last word in the
	 * constant name, unlike the run-together words above; the value text is what any lookup
	 * matches.
	 */
	public static final String ANALYST_ALERT_UNCHECKOUT_INTERVAL = "analyst_alert_uncheckout_interval";
	public static final String ANALYST_CARD_DND = "analyst_card_dnd";
	public static final String ANALYST_CARD_DNDDATE = "analyst_card_dnd_date";
	/**
	 * The analyst keys below have no alert sub-group, so the value starts directly with analyst_
	 * followed by the joined words.
	 */
	public static final String ANALYST_DEFAULTTIMEZONEMAP = "analyst_default_time_zone_map";
	public static final String ANALYST_DISABLEREALTIMEFETCH = "analyst_disable_real_time_fetch";
	public static final String ANALYST_MAXLINKEDENTITIES = "analyst_max_linked_entities";
	public static final String ANALYST_MAXNUMBEROFALERTS = "analyst_max_number_of_alerts";
	public static final String ANALYST_MAXNUMBEROFCHECKOUTS = "analyst_max_number_of_checkouts";
	public static final String ANALYST_MAXTRANSACTIONS = "analyst_max_transactions";
	public static final String ANALYST_MEMO_ENABLEHTML = "analyst_memo_enable_html";
	public static final String ANALYST_MEMO_MAXSIZE = "analyst_memo_max_size";
	public static final String ANALYST_NOTIFICATIONS_EXPIRATIONDAYS = "analyst_notifications_expiration_days";
	public static final String ANALYST_SHOWEMPTYGRIDS = "analyst_show_empty_grids";
	public static final String ANALYST_SUMMARY_STRATEGIESREFRESHINTERVAL = "analyst_summary_strategies_refresh_interval";
	public static final String ANALYST_SUMMARY_STRATEGIESSHOWMANUALREFRESH = "analyst_summary_strategies_show_manual_refresh";

	/**
	 * The constant names start with FULFILLMENT_EMAIL but the keys start with
	 * auto_fulfillment_email, so the name prefix does not match the key prefix.
	 */
	public static final String FULFILLMENT_EMAIL_MAXEMAILNOTIFICATIONS = "auto_fulfillment_email_max_notifications";
	public static final String FULFILLMENT_EMAIL_USEHTML = "auto_fulfillment_email_use_html";

	/**
	 * Only the first key here lacks the ose prefix; the MQ keys that follow share ose_console_mq
	 * and differ only in their last words.
	 */
	public static final String CONSOLE_RESULTS_DIR_WEBAPP = "console_results_dir_webapp";
	public static final String OSE_CONSOLE_MQ_CHANNEL = "ose_console_mq_channel";
	public static final String OSE_CONSOLE_MQ_HOST = "ose_console_mq_host";
	public static final String OSE_CONSOLE_MQ_PORT = "ose_console_mq_port";
	public static final String OSE_CONSOLE_MQ_QUEUE_MANAGER = "ose_console_mq_queue_manager";
	public static final String OSE_CONSOLE_MQ_RESPONSE_QUEUE_NAME = "ose_console_mq_response_queue_name";
	/**
	 * The monitor keys below all share the ose_monitor prefix and end in _names, one for each of
	 * bar, config, counter, gauge and rate.
	 */
	public static final String OSE_CONSOLE_SERVER_LIST = "ose_console_server_list";
	public static final String OSE_MONITOR_BAR_NAMES = "ose_monitor_bar_names";
	public static final String OSE_MONITOR_CONFIG_NAMES = "ose_monitor_config_names";
	public static final String OSE_MONITOR_COUNTER_NAMES = "ose_monitor_counter_names";
	public static final String OSE_MONITOR_GAUGE_NAMES = "ose_monitor_gauge_names";
	public static final String OSE_MONITOR_RATE_NAMES = "ose_monitor_rate_names";

	/**
	 * Each consort key is the constant name in lower case with its underscores unchanged, so
	 * abbreviated names such as BUFNO and FILENM appear exactly as written in the key.
	 */
	public static final String CONSORT_BUFNO = "consort_bufno";
	public static final String CONSORT_DAYS = "consort_days";
	public static final String CONSORT_EXTRACT_READER = "consort_extract_reader";
	public static final String CONSORT_FILENM_PREFIX = "consort_filenm_prefix";
	public static final String CONSORT_FILENM_SUFFIX = "consort_filenm_suffix";
	public static final String CONSORT_FLOPT = "consort_flopt";
	public static final String CONSORT_MAX_LAYOUTS = "consort_max_layouts";
	public static final String CONSORT_OBF = "consort_obf";
	public static final String CONSORT_OBF_FIELDS = "consort_obf_fields";
	public static final String CONSORT_OUTDIR = "consort_outdir";
	public static final String CONSORT_READBUFF = "consort_readbuff";

	/**
	 * DEPLOYMENT and DEPLOY_TESTING use two different prefixes, and each key follows its own
	 * constant name.
	 */
	public static final String DEPLOYMENT_EXPIRES_AFTER = "deployment_expires_after";
	public static final String DEPLOYMENT_LOCATION_WEBAPP = "deployment_location_webapp";
	public static final String DEPLOY_TESTING_RULES_IND = "deploy_testing_rules_ind";

	/**
	 * The key carries the ose prefix, like the console and monitor keys above, though it stands
	 * alone.
	 */
	public static final String OSE_OS_TYPE = "ose_os_type";

	/**
	 * Two of the three ESTIMATE_ keys end with a location word after _dir, sasiom and webapp, so
	 * the same kind of setting can be given once for each.
	 */
	public static final String ESTIMATE_ALT_TDR_URL = "estimate_alt_tdr_url";
	public static final String ESTIMATE_RESULTS_DIR_SASIOM = "estimate_results_dir_sasiom";
	public static final String ESTIMATE_RESULTS_DIR_WEBAPP = "estimate_results_dir_webapp";

	/**
	 * The estimation keys use the singular-noun prefix estimation_, while the block above uses
	 * estimate_, so the two groups cannot be matched with one prefix.
	 */
	public static final String ESTIMATION_ALLOW_DBSLICE_IND = "estimation_allow_dbslice_ind";
	public static final String ESTIMATION_DEFAULT_THREAD_COUNT = "estimation_default_thread_count";
	public static final String ESTIMATION_DEFAULT_TRANSACTION_SPLIT_FIELD_NAME = "estimation_default_transaction_split_field_name";
	public static final String ESTIMATION_ENABLE_FORCE_CALCULATION = "estimation_enable_force_calculation";
	public static final String ESTIMATION_MAX_FIRED_TRANSACTIONS = "estimation_max_fired_transactions";
	public static final String ESTIMATION_MAX_LOG_LINES = "estimation_max_log_lines";
	public static final String ESTIMATION_MAX_THREAD_COUNT = "estimation_max_thread_count";
        /**
         * Strong and weak dependency bypass form a pair that differs only in one word.
         */
        public static final String ESTIMATION_PREP_BYPASS_STRONG_DEPENDENCIES = "estimation_prep_bypass_strong_dependencies";
        public static final String ESTIMATION_PREP_BYPASS_WEAK_DEPENDENCIES = "estimation_prep_bypass_weak_dependencies";
	public static final String ESTIMATION_SASCMD = "estimation_sascmd";
	public static final String ESTIMATION_THREAD_WORK_AREAS = "estimation_thread_work_areas";
	public static final String ESTIMATION_TRANSACTION_STATUS_REPORT_SECONDS = "estimation_transaction_status_report_seconds";
	public static final String ESTIMATION_VIEW_LOG_COMMAND = "estimation_view_log_command";

	/**
	 * The explore key here is separate from DEFAULT_RELATED_ROWS_COLUMNS further down; the two
	 * keys differ only in the explore_ prefix.
	 */
	public static final String EXPLORE_DEFAULT_RELATED_ROWS_COLUMNS = "explore_default_related_rows_columns";
	public static final String EXPLORE_FIELDS = "explore_fields";

	public static final String ESTEST_LOOKUP_LIST_LOCATION = "estest_lookup_list_location";

	public static final String MACRO_CATALOG_DIRECTORY_PATH = "macro_catalog_directory_path";

	/**
	 * Each SAS program format key has a matching webapp key in the WEBAPP block, with the same
	 * last words for currency, date, date-time, numeric and time.
	 */
	public static final String SASPGM_CURRENCY_FORMAT = "saspgm_currency_format";
	public static final String SASPGM_DATE_FORMAT = "saspgm_date_format";
	public static final String SASPGM_DATE_TIME_FORMAT = "saspgm_date_time_format";
	public static final String SASPGM_NUMERIC_FORMAT = "saspgm_numeric_format";
	public static final String SASPGM_TIME_FORMAT = "saspgm_time_format";

	/**
	 * The constant names drop the underscore in AUTOFULFILLMENT, but the keys keep
	 * auto_fulfillment, matching the email keys near the top.
	 */
	public static final String AUTOFULFILLMENT_MAXFULFILLMENTS = "auto_fulfillment_max_fulfillments";
	public static final String AUTOFULFILLMENT_TIMER_PERIOD = "auto_fulfillment_timer_period";
	public static final String AUTOFULFILLMENT_TIMER_SCHEDULEONSTARTUP = "auto_fulfillment_timer_schedule_on_startup";
	public static final String AUTOFULFILLMENT_TIMER_SUSPENDPROCESSING = "auto_fulfillment_timer_suspend_processing";

	/**
	 * All five IVR constants map to keys that begin with automation_, and this one's key,
	 * automation_alert_on_hold_time_period, shares no words with the constant name.
	 */
	public static final String IVR_ACKNOWLEDGMENT_TIMEOUT = "automation_alert_on_hold_time_period";
	public static final String IVR_AUTOLOADDEMOGRAPHICS = "automation_auto_load_demographics";
	public static final String IVR_FRAUDSCOREBUCKETSIZE = "automation_fraud_score_bucket_size";
	/**
	 * The JAAS login-context key shares the automation_jaas prefix with WEBAPP_JAAS_REALMSEPARATOR
	 * further down, even though that constant sits in the webapp group.
	 */
	public static final String IVR_JAAS_LOGINCONTEXTNAME = "automation_jaas_login_context_name";
	public static final String IVR_MAXTRANSACTIONS = "automation_max_transactions";

	/**
	 * The JMS constants join words in the name but split them in the key, for example
	 * JMS_RECEIVETIMEOUT maps to jms_receive_timeout.
	 */
	public static final String JMS_DEMOFFVERSION = "jms_demo_ff_version";
	public static final String JMS_ECMIVERSION = "jms_ecmi_version";
	public static final String JMS_RECEIVETIMEOUT = "jms_receive_timeout";
	public static final String JMS_REQUEST_SYSTEMSITEID = "jms_request_system_site_id";
	public static final String JMS_VALIDATEXML = "jms_validate_xml";

	/**
	 * The queue defaults include a lower and an upper call bound as a pair, and a sort field and a
	 * sort order as a pair.
	 */
	public static final String QUEUE_DEFAULTAUTOCLOSENEWALERT = "queue_default_auto_close_new_alert";
	public static final String QUEUE_DEFAULTCALLLOWERBOUND = "queue_default_call_lower_bound";
	public static final String QUEUE_DEFAULTCALLSUPERSEDEDENABLED = "queue_default_call_superseded_enabled";
	public static final String QUEUE_DEFAULTCALLUPPERBOUND = "queue_default_call_upper_bound";
	public static final String QUEUE_DEFAULTROUTEALERTSINBOUNDALLOWED = "queue_default_route_alerts_inbound_allowed";
	public static final String QUEUE_DEFAULTSORTFIELD = "queue_default_sort_field";
	public static final String QUEUE_DEFAULTSORTORDER = "queue_default_sort_order";
	public static final String QUEUE_DEFAULTSTATUS = "queue_default_status";
	public static final String QUEUE_DEFAULTSTICKYQUEUEENABLED = "queue_default_sticky_queue_enabled";

	/**
	 * All three strategy keys begin with strategy_default_ and hold the service mode, status and
	 * type.
	 */
	public static final String STRATEGY_DEFAULTSERVICEMODE = "strategy_default_service_mode";
	public static final String STRATEGY_DEFAULTSTATUS = "strategy_default_status";
	public static final String STRATEGY_DEFAULTTYPE = "strategy_default_type";

	/**
	 * This is the only template key, and its value splits callscript into call_script.
	 */
	public static final String TEMPLATE_CALLSCRIPT_MAXSIZE = "template_call_script_max_size";

	/**
	 * The multiorg version key and the on-mismatch key further down name the same version, one
	 * holding it and one the action on a mismatch.
	 */
	public static final String IMPLEMENTATION_NAME = "implementation_name";
	public static final String MIGRATION_RULE_IMPORT_IND = "migration_rule_import_ind";
	public static final String MSG_API_VERSION = "msg_api_version";
	public static final String MULTIORG_VERSION = "multiorg_version";
	public static final String ON_MULTIORG_VERSION_MISMATCH = "on_multiorg_version_mismatch";
	public static final String TENANT_MULTI_ORG_LEVEL = "tenant_multi_org_level";
	public static final String OR_BIND_NUMBER_TO_BINARY_DOUBLE = "or_bind_number_to_binary_double";

	/**
	 * The results-columns keys that follow are for authorization, common, highlight and queue rule
	 * results, plus default alert and related-rows columns; each is a separate key.
	 */
	public static final String AUTHORIZATION_RULE_RESULTS_COLUMNS = "authorization_rule_results_columns";
	public static final String COMMON_RULE_RESULTS_COLUMNS = "common_rule_results_columns";
	public static final String DEFAULT_ALERT_COLUMNS = "default_alert_columns";
	public static final String DEFAULT_RELATED_ROWS_COLUMNS = "default_related_rows_columns";
	public static final String ESTIMATION_PARALLELIZE_WHEN = "estimation_parallelize_when";
	public static final String ESTIMATION_SORT_IN_SAS = "estimation_sort_in_sas";
	public static final String HIGHLIGHT_RESULTS_COLUMNS = "highlight_results_columns";
	public static final String IGNORE_SHIFT_SPACE_IND = "ignore_shift_space_ind";
	/**
	 * Encoding keys come in FOR_JAVA and FOR_SAS pairs for both mainframe and midtier, four keys
	 * in all, so a change to one tier should be checked against its partner.
	 */
	public static final String MAINFRAME_ENCODING_CHARSET_NAME_FOR_JAVA = "mainframe_encoding_charset_name_for_java";
	public static final String MAINFRAME_ENCODING_CHARSET_NAME_FOR_SAS = "mainframe_encoding_charset_name_for_sas";
	/**
	 * Client input and client output each have three limits, segment length, segment count and
	 * total length, and user segments further down repeat the same three.
	 */
	public static final String MAX_CLIENT_INPUT_SEGMENT_LENGTH = "max_client_input_segment_length";
	public static final String MAX_CLIENT_INPUT_SEGMENTS = "max_client_input_segments";
	public static final String MAX_CLIENT_INPUT_SEGMENTS_TOTAL_LENGTH = "max_client_input_segments_total_length";
	public static final String MAX_CLIENT_OUTPUT_SEGMENT_LENGTH = "max_client_output_segment_length";
	public static final String MAX_CLIENT_OUTPUT_SEGMENTS = "max_client_output_segments";
	public static final String MAX_CLIENT_OUTPUT_SEGMENTS_TOTAL_LENGTH = "max_client_output_segments_total_length";
	/**
	 * The rule code size, rows-per-page, test and time-limit keys below all start with rule_ or
	 * max_rule_, apart from RULE_CODE_80_COLUMNS_IND whose key also starts rule_.
	 */
	public static final String MAX_RULE_CODE_SIZE = "max_rule_code_size";
	public static final String MAX_USER_SEGMENT_LENGTH = "max_user_segment_length";
	public static final String MAX_USER_SEGMENTS = "max_user_segments";
	public static final String MAX_USER_SEGMENTS_TOTAL_LENGTH = "max_user_segments_total_length";
	public static final String MIDTIER_ENCODING_CHARSET_NAME_FOR_JAVA = "midtier_encoding_charset_name_for_java";
	public static final String MIDTIER_ENCODING_CHARSET_NAME_FOR_SAS = "midtier_encoding_charset_name_for_sas";
	public static final String QUEUE_RULE_RESULTS_COLUMNS = "queue_rule_results_columns";
	/**
	 * Keys ending in _ind, here and in the deploy, migration, estimation and shift-space keys,
	 * share that suffix.
	 */
	public static final String RULE_CODE_80_COLUMNS_IND = "rule_code_80_columns_ind";
	public static final String RULE_ENABLE_GUIDED = "rule_enable_guided";
	public static final String RULE_INITIAL_ROWS_PER_PAGE = "rule_initial_rows_per_page";
	public static final String RULE_MAX_ROWS_PER_PAGE = "rule_max_rows_per_page";
	public static final String RULE_TEST_DAY_DURATION = "rule_test_day_duration";
	public static final String RULE_TEST_TRANSACTION_LIMIT = "rule_test_transaction_limit";
	public static final String RULE_TIME_LIMIT = "rule_time_limit";
	public static final String TDR_DATE_RANGE_TABLE = "tdr_date_range_table";
	public static final String TEST_AREA_PATH = "test_area_path";
	public static final String TEST_AREA_PATH_WEBAPP = "test_area_path_webapp";

	/**
	 * The key contains system2 as written.
	 */
	public static final String ALERT_ACTION_SYSTEM2_PURGE_DAYS = "alert_action_system2_purge_days";

	public static final String BUILD_NUM_PRIOR_RULE_EXP = "build_num_prior_rule_exp";

	public static final String DEFAULT_ADMIN_EMAIL_ID = "default_admin_email_id";

	// Properties for lookup list encoding and validation
	public static final String DEFAULT_CLIENT_FILE_ENCODING = "default_client_file_encoding";
	/**
	 * The lookup-list keys share the lookup_list_ prefix, while the default client file encoding
	 * key above them does not.
	 */
	public static final String LOOKUP_LIST_FAIL_ON_ENCODING_ERROR = "lookup_list_fail_on_encoding_error";
	public static final String LOOKUP_LIST_INVALID_CHARACTER_MESSAGES = "lookup_list_invalid_character_messages";
	public static final String LOOKUP_LIST_TOGGLE_RAPTOR_3605 = "lookup_list_toggle_raptor_3605";

	/**
	 * These two rule keys use rule_ and rules_ as different prefixes, so a search for one prefix
	 * misses the other.
	 */
	public static final String RULE_SLOT_LIMIT = "rule_slot_limit";
	public static final String RULES_VIEW = "rules_view";

	// Properties used for the WEBAPP mid-tier
	public static final String WEBAPP_AUDIT_IDMASKING_PATTERN = "webapp_audit_id_masking_pattern";
	/**
	 * The id-masking pattern and replacement form a pair in the audit group.
	 */
	public static final String WEBAPP_AUDIT_IDMASKING_REPLACEMENT = "webapp_audit_id_masking_replacement";
	public static final String WEBAPP_AUDIT_LOGGERS = "webapp_audit_loggers";
	public static final String WEBAPP_CACHECONTROLENABLED = "webapp_cache_control_enabled";
	public static final String WEBAPP_COMPATIBILITY_MODE = "webapp_compatibility_mode";
	public static final String WEBAPP_CURRENCY_FORMAT = "webapp_currency_format";
	public static final String WEBAPP_DATE_FORMAT = "webapp_date_format";
	public static final String WEBAPP_DATE_TIME_FORMAT = "webapp_date_time_format";
	public static final String WEBAPP_DECIMAL_FORMAT = "webapp_decimal_format";
	public static final String WEBAPP_DONE_TYPING_INTERVAL = "webapp_done_typing_interval";
	public static final String WEBAPP_ENABLE_AUTOCOMPLETER = "webapp_enable_autocompleter";
	public static final String WEBAPP_ENABLEXAMS = "webapp_enable_xams";
	/**
	 * The constant is named WEBAPP_ but its key is automation_jaas_realm_separator, so it will not
	 * be found by searching for webapp_ keys.
	 */
	public static final String WEBAPP_JAAS_REALMSEPARATOR = "automation_jaas_realm_separator";
	public static final String WEBAPP_LOOKUP_LIST_LOADER_SCRIPT_OSE = "webapp_lookup_list_loader_script_ose";
	public static final String WEBAPP_LOOKUP_LIST_LOCATION = "webapp_lookup_list_location";
	public static final String WEBAPP_MAIL_DEFAULTRECIPIENTS = "webapp_mail_default_recipients";
	public static final String WEBAPP_MODEL_LOCATION = "webapp_model_location";
	public static final String WEBAPP_NUMERIC_FORMAT = "webapp_numeric_format";
	public static final String WEBAPP_PRODUCT_NAME = "webapp_product_name";
	public static final String WEBAPP_PRODUCT_TYPE = "webapp_product_type";
	public static final String WEBAPP_PROTOC_LOCATION = "webapp_protoc_location";
	public static final String WEBAPP_SHOW_RULE_SYNTAX_BUTTON = "webapp_show_rule_syntax_button";
	public static final String WEBAPP_SYSGRID_XMLNAME_EDITABLE = "webapp_sys_grid_xml_name_editable";
	public static final String WEBAPP_SYSTEMUSER = "webapp_system_user";
	public static final String WEBAPP_TIME_FORMAT = "webapp_time_format";
	/**
	 * Most webapp constants join words in the name and split them in the key, as with
	 * WEBAPP_CACHECONTROLENABLED to webapp_cache_control_enabled; this last one already has
	 * underscores in its name.
	 */
	public static final String WEBAPP_MAX_GRID_FIELDS = "webapp_max_grid_fields";

}
