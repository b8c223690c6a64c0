-- Seed rows of the alert generation server: settings, message layout of transaction type CCPU,
-- one build with two deployed rules on one queue, alert type A (account), root multi-org.
-- Re-runnable: rows are replaced. Folders (results, rule code, macro catalog) are relative to the
-- folder the server runs in (bin/ags: AGS_HOME).
USE fraud_ags;

REPLACE INTO fcm_property (property_name, property_value, property_sub_type) VALUES
 ('ags_host', '127.0.0.1', 'DEFAULT'),
 ('ags_listener_port', '17571', 'DEFAULT'),
 ('ags_enable_sor', 'true', 'DEFAULT'),
 ('ags_enable_etl', 'false', 'DEFAULT'),
 ('ags_enable_xams', 'false', 'DEFAULT'),
 ('ags_mq_host', '127.0.0.1', 'DEFAULT'),
 ('ags_mq_port', '1414', 'DEFAULT'),
 ('ags_mq_channel', 'AGS.SVRCONN', 'DEFAULT'),
 ('ags_mq_queue_manager', 'AGSQM', 'DEFAULT'),
 ('ags_mq_queue', 'AGS.DATA', 'DEFAULT'),
 ('ags_mq_saf_queue', 'AGS.SAF', 'DEFAULT'),
 ('ags_mq_reject_queue', 'AGS.REJECT', 'DEFAULT'),
 ('ags_mq_bindings_mode', 'false', 'DEFAULT'),
 ('ags_mq_inflight_count', '10000', 'DEFAULT'),
 ('ags_number_of_processors', '1', 'DEFAULT'),
 ('ags_number_of_saf_processors', '1', 'DEFAULT'),
 ('ags_number_of_tran_writers', '1', 'DEFAULT'),
 ('ags_number_of_highlight_processors', '1', 'DEFAULT'),
 ('ags_tran_batch_size', '1', 'DEFAULT'),
 ('ags_tran_flush_timeout_secs', '1', 'DEFAULT'),
 ('ags_saf_batch_size', '10', 'DEFAULT'),
 ('ags_saf_start_threshold_percent', '80', 'DEFAULT'),
 ('ags_saf_stop_threshold_percent', '50', 'DEFAULT'),
 ('ags_saf_wait_interval_in_sec', '5', 'DEFAULT'),
 ('ags_unsaf_start_threshold_percent', '20', 'DEFAULT'),
 ('ags_max_allowable_errors', '1000', 'DEFAULT'),
 ('ags_error_threshold', '1000', 'DEFAULT'),
 ('ags_error_threshold_minutes', '5', 'DEFAULT'),
 ('ags_should_instrument', 'false', 'DEFAULT'),
 ('ags_timestamps', 'false', 'DEFAULT'),
 ('ags_alert_target_milliseconds', '1000', 'DEFAULT'),
 ('ags_transaction_target_milliseconds', '1000', 'DEFAULT'),
 ('ags_mainframe_clock_adjustment', '0', 'DEFAULT'),
 ('ags_queuerule_refresh_interval_minutes', '60', 'DEFAULT'),
 ('ags_run_dim_jobs', 'false', 'DEFAULT'),
 ('ags_master_slave_check_time_seconds', '5', 'DEFAULT'),
 ('ags_max_errors_master_slave_check', '3', 'DEFAULT'),
 ('ags_autoclose_verified_ok', 'false', 'DEFAULT'),
 ('ags_autoclose_confirmed_fraud', 'false', 'DEFAULT'),
 ('ags_disable_merchant_dim_update', 'true', 'DEFAULT'),
 ('ags_disable_insert_vxx', 'false', 'DEFAULT'),
 ('ags_force_error_on_insert', 'false', 'DEFAULT'),
 ('ags_start_sas_command', 'ags-rulehost', 'DEFAULT'),
 ('ags_results_dir_sasiom', 'results', 'DEFAULT'),
 ('ags_generated_rule_code_dir_sasiom', 'results', 'DEFAULT'),
 ('ags_macro_catalog_directory_path', 'results', 'DEFAULT'),
 ('ags_iom_host', '127.0.0.1', 'DEFAULT'),
 ('ags_iom_port', '8591', 'DEFAULT'),
 ('ags_internal_sas_debug', 'false', 'DEFAULT'),
 ('ags_sas_log_retention_days', '7', 'DEFAULT'),
 ('ags_jvm_log_retention_days', '7', 'DEFAULT'),
 ('ags_validate_xml', 'true', 'DEFAULT'),
 ('ags_add_notes_xml_declaration', 'false', 'DEFAULT'),
 ('ags_disable_highlights_to_db', 'false', 'DEFAULT'),
 ('ags_disable_expression_cache', 'false', 'DEFAULT'),
 ('ags_max_highlights_from_expressions', '100', 'DEFAULT'),
 ('ags_xams_max_delete_expression_alert', '100', 'DEFAULT'),
 ('ags_highlights_max_wait_for_idle_seconds', '2', 'DEFAULT'),
 ('ags_highlights_check_idle_time_seconds', '1', 'DEFAULT'),
 ('ags_xams_jms_provider_factory', 'org.apache.activemq.jndi.ActiveMQInitialContextFactory', 'DEFAULT'),
 ('ags_xams_jms_provider_url', 'tcp://127.0.0.1:61616', 'DEFAULT'),
 ('ags_xams_jms_queue', 'AGS.XAMS.ALERTS', 'DEFAULT'),
 ('ags_xams_mq_queue_manager', 'AGSQM', 'DEFAULT'),
 ('ags_xams_use_bindings_mode', 'false', 'DEFAULT'),
 ('ags_xams_ssl_fips_required', 'false', 'DEFAULT'),
 ('ags_internal_use_test_service', 'false', 'DEFAULT'),
 ('ags_internal_usc_available', 'false', 'DEFAULT'),
 ('ags_internal_validate_performance_stats', 'false', 'DEFAULT'),
 ('ags_internal_mq_message_location', 'etc/messages.dat', 'DEFAULT'),
 ('ags_internal_pumper_iterations', '1', 'DEFAULT'),
 ('ags_internal_pumper_threads', '1', 'DEFAULT'),
 ('ags_internal_pumper_target_tps', '10', 'DEFAULT'),
 ('ags_internal_pumper_fixed_account_percent', '50', 'DEFAULT'),
 ('ags_internal_burst_size', '5', 'DEFAULT'),
 ('midtier_encoding_charset_name_for_java', 'US-ASCII', 'DEFAULT'),
 ('mainframe_encoding_charset_name_for_java', 'Cp1047', 'DEFAULT');

REPLACE INTO frh_property (property_name, property_value) VALUES ('rh_version', '1');

-- message layout: segments SMH, SRP, CMX, SMC, RQO, TCA, RRF (a transaction, in this order) and SCC
-- (command messages: SMH + SCC); CQF holds what the server adds; CQV (last, optional) carries the
-- rules' variable data (values, highlights, notes); ASCII text, positions within the segment. RQO
-- carries the transaction's date and time (YYMMDD8., TIME8.: the alert's first and last transaction
-- time) before its processing time, as the message API's RQO; TCA its amounts (E22., as the message
-- API's TCA: the server takes tca_client_amt as the transaction amount, cmx_client_amt)
REPLACE INTO fcm_segment_definition (segment_id, seg_id_version, segment_length, segment_acronym) VALUES
 (1, '000010', 68, 'SMH'),
 (2, '000030', 46, 'CMX'),
 (3, '000040', 24, 'SMC'),
 (4, '000050', 35, 'RQO'),
 (5, '000060', 1139, 'RRF'),
 (6, '000070', 42, 'SCC'),
 (7, '000020', 30, 'SRP'),
 (8, '000080', 6, 'CQF'),
 (9, '000090', 25, 'CQV'),
 (10, '000100', 50, 'TCA');

REPLACE INTO fcm_field_definition (field_id, segment_id, field_name, start_position, field_length, sort_order, db_type, sas_informat) VALUES
 (1, 1, 'smh_seg_id_version', 0, 6, 1, 'CHAR', '$char6.'),
 (2, 1, 'smh_build_num', 6, 8, 2, 'INTEGER', '8.'),
 (3, 1, 'smh_multi_org_id', 14, 5, 3, 'INTEGER', '5.'),
 (4, 1, 'smh_acct_type', 19, 2, 4, 'CHAR', '$char2.'),
 (5, 1, 'smh_activity_type', 21, 2, 5, 'CHAR', '$char2.'),
 (6, 1, 'smh_channel_type', 23, 1, 6, 'CHAR', '$char1.'),
 (7, 1, 'smh_cust_type', 24, 1, 7, 'CHAR', '$char1.'),
 (8, 1, 'smh_priority', 25, 1, 8, 'CHAR', '$char1.'),
 (9, 1, 'smh_tran_type', 26, 4, 9, 'CHAR', '$char4.'),
 (10, 1, 'smh_msg_type', 30, 4, 10, 'CHAR', '$char4.'),
 (11, 1, 'smh_resp_req', 34, 1, 11, 'CHAR', '$char1.'),
 (12, 1, 'smh_sdd_ind', 35, 1, 12, 'CHAR', '$char1.'),
 (13, 1, 'smh_source', 36, 8, 13, 'CHAR', '$char8.'),
 (14, 1, 'smh_dest', 44, 8, 14, 'CHAR', '$char8.'),
 (15, 1, 'smh_multi_org_node_key', 52, 16, 15, 'CHAR', '$char16.'),
 (16, 2, 'cmx_seg_id_version', 0, 6, 1, 'CHAR', '$char6.'),
 (17, 2, 'cmx_tran_id', 6, 15, 2, 'BIGINT', '15.'),
 (18, 2, 'aqo_acct_num', 21, 19, 3, 'VARCHAR', '$char19.'),
 (19, 2, 'rrr_score_1', 40, 4, 4, 'DOUBLE', '4.'),
 (20, 2, 'rrr_action_code', 44, 2, 5, 'CHAR', '$char2.'),
 (21, 3, 'smc_seg_id_version', 0, 6, 1, 'CHAR', '$char6.'),
 (22, 3, 'smc_msg_cnt', 6, 10, 2, 'BIGINT', '10.'),
 (23, 3, 'smc_usc_inst_id', 16, 8, 3, 'CHAR', '$char8.'),
 (24, 4, 'rqo_seg_id_version', 0, 6, 1, 'CHAR', '$char6.'),
 (25, 4, 'rqo_proc_utc_datetime', 22, 13, 4, 'TIMESTAMP', '13.'),
 (40, 4, 'rqo_tran_date', 6, 8, 2, 'DATE', 'yymmdd8.'),
 (41, 4, 'rqo_tran_time', 14, 8, 3, 'TIME', 'time8.'),
 (26, 5, 'rrf_seg_id_version', 0, 6, 1, 'CHAR', '$char6.'),
 (27, 5, 'rrf_build_num', 6, 8, 2, 'INTEGER', '8.'),
 (28, 5, 'rrf_rule_data', 14, 1125, 3, 'BINARY', '$char1125.'),
 (29, 6, 'scc_seg_id_version', 0, 6, 1, 'CHAR', '$char6.'),
 (30, 6, 'scc_cmd_code', 6, 4, 2, 'CHAR', '$char4.'),
 (31, 6, 'scc_cmd_info', 10, 32, 3, 'CHAR', '$char32.'),
 (32, 7, 'srp_seg_id_version', 0, 6, 1, 'CHAR', '$char6.'),
 (33, 7, 'srp_timestamp_5', 6, 8, 2, 'BINARY', '$char8.'),
 (34, 7, 'srp_timestamp_6', 14, 8, 3, 'BINARY', '$char8.'),
 (35, 7, 'srp_timestamp_7', 22, 8, 4, 'BINARY', '$char8.'),
 (36, 8, 'cqf_seg_id_version', 0, 6, 1, 'CHAR', '$char6.'),
 (37, 9, 'cqv_seg_id_version', 0, 6, 1, 'CHAR', '$char6.'),
 (38, 9, 'cqv_variable_data_length', 6, 19, 2, 'DOUBLE', '19.'),
 (39, 9, 'cqv_variable_data', 25, 0, 3, 'BINARY', '$char0.'),
 (42, 10, 'tca_seg_id_version', 0, 6, 1, 'CHAR', '$char6.'),
 (43, 10, 'tca_client_amt', 6, 22, 2, 'DOUBLE', 'E22.'),
 (44, 10, 'tca_mod_amt', 28, 22, 3, 'DOUBLE', 'E22.');

REPLACE INTO fcm_transaction_definition (transaction_id, transaction_acronym, sor_table_name, rh_table_name) VALUES
 (1, 'CCPU', 'fcm_ccpu_tran', 'frh_ccpu');

REPLACE INTO fcm_build (build_id, build_status, deployed_timestamp, build_timestamp) VALUES
 (101, 'DEPLOYED', '2026-01-01 00:00:00', '2026-01-01 00:00:00');

REPLACE INTO fcm_alert_type (alert_type, alert_type_name, field_name, contact_type, parent_alert_type, highlightable_ind, highlight_key_field) VALUES
 ('A', 'Account', 'aqo_acct_num', 'A', NULL, '1', 'cmx_tran_id');

-- highlight expression 7: the transactions of the same account
REPLACE INTO fcm_expression_template (expression_template_id, transaction_table_name, template_text) VALUES
 (7, 'fcm_ccpu_tran', 'T.aqo_acct_num = A.arg_1');

REPLACE INTO fcm_multi_org (multi_org_id, multi_org_name, multi_org_node_key, parent_multi_org_id, tenant_multi_org_id) VALUES
 (1, 'ROOT', 'ROOT', NULL, 1);
-- a case database shared with the web application (its FCM_MULTI_ORG there): the root multi-org is the application's too
SET @ags_app_orgs = (SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE() AND BINARY table_name = 'FCM_MULTI_ORG');
EXECUTE IMMEDIATE IF(@ags_app_orgs = 0, 'DO 0', 'INSERT INTO FCM_MULTI_ORG (MULTI_ORG_ID, PARENT_ID, NODE_KEY, NAME, LABEL, TENANT_MULTI_ORG_ID, LAST_UPDATE_USER) SELECT M.multi_org_id, 0, M.multi_org_node_key, M.multi_org_name, M.multi_org_name, M.tenant_multi_org_id, ''ags'' FROM fcm_multi_org M WHERE M.parent_multi_org_id IS NULL AND NOT EXISTS (SELECT 1 FROM FCM_MULTI_ORG X WHERE X.MULTI_ORG_ID = M.multi_org_id OR X.NODE_KEY = M.multi_org_node_key)');

REPLACE INTO fcm_queue (queue_id, queue_name, queue_status, queue_priority, business_unit_id, strategy_id, queue_sticky_ind, lstupdt_timestamp) VALUES
 (10, 'High risk', 'ACTIVE', 1, -1, NULL, '0', '2026-01-01 00:00:00'),
 (20, 'Low risk', 'ACTIVE', 5, -1, NULL, '0', '2026-01-01 00:00:00');

INSERT IGNORE INTO fcm_call_result (result_id, result_name, pend_ind) VALUES (1, 'Verified OK', '0'), (2, 'Confirmed fraud', '0');

REPLACE INTO fcm_rule (rule_id, base_rule_id, rule_version_nbr, rule_name, alert_reason, rule_type_name, alert_type, queue_id) VALUES
 (1001, 1001, 1, 'Large purchase', 'Purchase above the usual amount', 'Alert', 'A', 10),
 (1002, 1002, 1, 'Foreign purchase', 'Purchase in a foreign country', 'Alert', 'A', 20);

REPLACE INTO fcm_deployed_rule (build_id, rule_id, slot_id, exec_order, rule_state, tenant_multi_org_id) VALUES
 (101, 1001, 1, 1, 'Production', 1),
 (101, 1002, 2, 2, 'Production', 1);
