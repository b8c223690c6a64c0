-- The alert generation server's tables and rows that the rules console transactions (bean
-- _transactionService, an ags TranDataService) read at start, in the application's database: its
-- settings (fcm_property), the message layout (fcm_segment_definition, a view of the rules' segment
-- table, and fcm_field_definition), transaction types, builds and root multi-org. Table layouts and
-- rows are those of the alert server's ags_schema.sql and ags_seed.sql, so that running those
-- scripts on this database later (README, one case database) finds them in place. Rows are added
-- only when missing.
CREATE TABLE IF NOT EXISTS fcm_property (
  property_name VARCHAR(64) NOT NULL,
  property_value VARCHAR(512),
  property_sub_type VARCHAR(32) NOT NULL DEFAULT 'DEFAULT',
  PRIMARY KEY (property_name, property_sub_type));

CREATE TABLE IF NOT EXISTS fcm_transaction_definition (
  transaction_id INT NOT NULL PRIMARY KEY,
  transaction_acronym VARCHAR(8) NOT NULL,
  sor_table_name VARCHAR(64) NOT NULL,
  rh_table_name VARCHAR(64) NOT NULL);

CREATE TABLE IF NOT EXISTS fcm_build (
  build_id INT NOT NULL PRIMARY KEY,
  build_status VARCHAR(16),
  deployed_timestamp DATETIME(6),
  build_timestamp DATETIME(6));

CREATE TABLE IF NOT EXISTS fcm_multi_org (
  multi_org_id INT NOT NULL PRIMARY KEY,
  multi_org_name VARCHAR(64) NOT NULL,
  multi_org_node_key VARCHAR(64) NOT NULL,
  parent_multi_org_id INT,
  tenant_multi_org_id INT);

ALTER TABLE fcm_field_definition ADD COLUMN IF NOT EXISTS start_position INT, ADD COLUMN IF NOT EXISTS sort_order INT, ADD COLUMN IF NOT EXISTS db_type VARCHAR(32), MODIFY COLUMN IF EXISTS FIELD_STARTING_POS INT NOT NULL DEFAULT 0;

-- MQ settings and queues of the alert server; the console's data files folder and USC data queue
INSERT IGNORE INTO fcm_property (property_name, property_value, property_sub_type) VALUES
 ('ags_mq_host', '127.0.0.1', 'DEFAULT'),
 ('ags_mq_port', '1414', 'DEFAULT'),
 ('ags_mq_channel', 'AGS.SVRCONN', 'DEFAULT'),
 ('ags_mq_queue_manager', 'AGSQM', 'DEFAULT'),
 ('ags_mq_queue', 'AGS.DATA', 'DEFAULT'),
 ('ags_mq_saf_queue', 'AGS.SAF', 'DEFAULT'),
 ('ags_mq_reject_queue', 'AGS.REJECT', 'DEFAULT'),
 ('webapp.trandata.location', '/tmp/fraud-trandata/', 'DEFAULT'),
 ('webapp.uscdata.queue', 'USC.DATA', 'DEFAULT');

-- message layout of transaction type CCPU (ASCII text, positions within the segment)
INSERT IGNORE INTO fcm_segment_definition (segment_id, seg_id_version, segment_length, segment_acronym) VALUES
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
UPDATE fcm_segment_definition SET segment_id_version = seg_id_version WHERE segment_id <= 10 AND segment_id_version IS NULL;

INSERT IGNORE INTO fcm_field_definition (field_id, segment_id, field_name, start_position, field_length, sort_order, db_type, sas_informat) VALUES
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
UPDATE fcm_field_definition SET field_starting_pos = start_position WHERE field_id <= 44 AND field_starting_pos = 0 AND start_position > 0;

INSERT IGNORE INTO fcm_transaction_definition (transaction_id, transaction_acronym, sor_table_name, rh_table_name) VALUES
 (1, 'CCPU', 'fcm_ccpu_tran', 'frh_ccpu');

INSERT IGNORE INTO fcm_build (build_id, build_status, deployed_timestamp, build_timestamp) VALUES
 (101, 'DEPLOYED', '2026-01-01 00:00:00', '2026-01-01 00:00:00');

INSERT IGNORE INTO fcm_multi_org (multi_org_id, multi_org_name, multi_org_node_key, parent_multi_org_id, tenant_multi_org_id) VALUES
 (1, 'ROOT', 'ROOT', NULL, 1);

-- the alert generation server's controller port, which the console's AGS page pings (AgsServiceImpl)
INSERT INTO FCM_SYSTEM_PROPERTY (TYPE, NAME, VALUE, LABEL) SELECT 'Rules', 'ags_host', '127.0.0.1', 'Alert generation server host' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM FCM_SYSTEM_PROPERTY WHERE NAME = 'ags_host');
INSERT INTO FCM_SYSTEM_PROPERTY (TYPE, NAME, VALUE, LABEL) SELECT 'Rules', 'ags_listener_port', '17571', 'Alert generation server controller port' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM FCM_SYSTEM_PROPERTY WHERE NAME = 'ags_listener_port');
-- the transaction columns the console lists first (ConsoleTranAction)
INSERT INTO FCM_SYSTEM_PROPERTY (TYPE, NAME, VALUE, LABEL) SELECT 'Rules', 'common_rule_results_columns', 'cmx_tran_id aqo_acct_num smh_acct_type smh_activity_type', 'Transaction columns of the console' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM FCM_SYSTEM_PROPERTY WHERE NAME = 'common_rule_results_columns');
