-- Tables, sequences and seed rows the alert generation server reads and writes (SOR and RH,
-- both in database fraud_ags). Run by bin/ags (and AgsSchema) against MariaDB; the server
-- itself connects with sql_mode=ORACLE. Statements end with ';' at the end of a line.
CREATE DATABASE IF NOT EXISTS fraud_ags;
USE fraud_ags;

-- SYS_EXTRACT_UTC, used by the server's Oracle SQL, for MariaDB
CREATE OR REPLACE FUNCTION SYS_EXTRACT_UTC(ts DATETIME(6)) RETURNS DATETIME(6) DETERMINISTIC RETURN CONVERT_TZ(ts, @@session.time_zone, '+00:00');

CREATE TABLE IF NOT EXISTS fcm_property (
  property_name VARCHAR(64) NOT NULL,
  property_value VARCHAR(512),
  property_sub_type VARCHAR(32) NOT NULL DEFAULT 'DEFAULT',
  PRIMARY KEY (property_name, property_sub_type));

CREATE TABLE IF NOT EXISTS frh_property (
  property_name VARCHAR(64) NOT NULL PRIMARY KEY,
  property_value VARCHAR(512));

-- message metadata
CREATE TABLE IF NOT EXISTS fcm_segment_definition (
  segment_id INT NOT NULL PRIMARY KEY,
  seg_id_version CHAR(6) NOT NULL,
  segment_length INT NOT NULL,
  segment_acronym VARCHAR(8) NOT NULL,
  rule_accessible_ind CHAR(1) DEFAULT 'Y');

CREATE TABLE IF NOT EXISTS fcm_field_definition (
  field_id INT NOT NULL PRIMARY KEY,
  segment_id INT NOT NULL,
  field_name VARCHAR(64) NOT NULL,
  start_position INT NOT NULL,
  field_length INT NOT NULL,
  sort_order INT NOT NULL,
  db_type VARCHAR(32),
  sas_informat VARCHAR(32));

CREATE TABLE IF NOT EXISTS fcm_transaction_definition (
  transaction_id INT NOT NULL PRIMARY KEY,
  transaction_acronym VARCHAR(8) NOT NULL,
  sor_table_name VARCHAR(64) NOT NULL,
  rh_table_name VARCHAR(64) NOT NULL);

CREATE TABLE IF NOT EXISTS fcm_transaction_segment (
  transaction_id INT NOT NULL,
  component_type VARCHAR(16) NOT NULL,
  component_value VARCHAR(16) NOT NULL,
  segment_id INT NOT NULL);

CREATE TABLE IF NOT EXISTS fcm_build (
  build_id INT NOT NULL PRIMARY KEY,
  build_status VARCHAR(16),
  deployed_timestamp DATETIME(6),
  build_timestamp DATETIME(6));

CREATE TABLE IF NOT EXISTS fcm_alert_type (
  alert_type CHAR(1) NOT NULL PRIMARY KEY,
  alert_type_name VARCHAR(32) NOT NULL,
  field_name VARCHAR(64) NOT NULL,
  contact_type CHAR(1) NOT NULL,
  parent_alert_type CHAR(1));

CREATE TABLE IF NOT EXISTS fcm_multi_org (
  multi_org_id INT NOT NULL PRIMARY KEY,
  multi_org_name VARCHAR(64) NOT NULL,
  multi_org_node_key VARCHAR(64) NOT NULL,
  parent_multi_org_id INT,
  tenant_multi_org_id INT);

-- queues and rules
CREATE TABLE IF NOT EXISTS fcm_queue (
  queue_id BIGINT NOT NULL PRIMARY KEY,
  queue_name VARCHAR(64),
  queue_status VARCHAR(16),
  queue_priority INT,
  business_unit_id BIGINT,
  strategy_id BIGINT,
  queue_sticky_ind CHAR(1) DEFAULT '0',
  lstupdt_timestamp DATETIME(6));

CREATE TABLE IF NOT EXISTS fcm_call_result (
  result_id INT NOT NULL PRIMARY KEY,
  result_name VARCHAR(64),
  pend_ind CHAR(1) DEFAULT '0');

CREATE TABLE IF NOT EXISTS fcm_queue_call_result (
  queue_call_result_id BIGINT NOT NULL PRIMARY KEY,
  queue_id BIGINT NOT NULL,
  result_id INT NOT NULL,
  wake_on_amt_ind CHAR(1) DEFAULT '0', wake_on_amt DOUBLE,
  wake_on_score_ind CHAR(1) DEFAULT '0', wake_on_score INT,
  wake_on_score_increase_ind CHAR(1) DEFAULT '0', wake_on_score_increase INT,
  wake_on_country_code_ind CHAR(1) DEFAULT '0', wake_on_not_country_code_ind CHAR(1) DEFAULT '0',
  wake_on_sic_ind CHAR(1) DEFAULT '0', wake_on_not_sic_ind CHAR(1) DEFAULT '0',
  wake_on_ard_ind CHAR(1) DEFAULT '0', wake_on_pos_ind CHAR(1) DEFAULT '0');

CREATE TABLE IF NOT EXISTS fcm_queue_call_result_bbw (
  queue_call_result_id BIGINT NOT NULL,
  bbw_type VARCHAR(8) NOT NULL,
  bbw_value VARCHAR(32) NOT NULL,
  not_in_ind CHAR(1) DEFAULT '0');

CREATE TABLE IF NOT EXISTS fcm_rule (
  rule_id INT NOT NULL PRIMARY KEY,
  base_rule_id INT NOT NULL,
  rule_version_nbr INT NOT NULL,
  rule_name VARCHAR(100),
  alert_reason VARCHAR(255),
  rule_type_name VARCHAR(16) NOT NULL,
  alert_type CHAR(1),
  queue_id BIGINT);

CREATE TABLE IF NOT EXISTS fcm_deployed_rule (
  build_id INT NOT NULL,
  rule_id INT NOT NULL,
  slot_id INT NOT NULL,
  exec_order INT NOT NULL,
  rule_state VARCHAR(16) NOT NULL,
  tenant_multi_org_id INT NOT NULL,
  PRIMARY KEY (build_id, rule_id));

CREATE TABLE IF NOT EXISTS fcm_contact_gmt_offset (
  contact_value VARCHAR(64) NOT NULL,
  contact_type CHAR(1) NOT NULL,
  tenant_multi_org_id INT NOT NULL,
  gmt_offset DOUBLE);

CREATE TABLE IF NOT EXISTS fcm_job_status (
  job_id INT NOT NULL PRIMARY KEY,
  job_status VARCHAR(16));

CREATE TABLE IF NOT EXISTS fsx_queue (queue_id BIGINT);
CREATE TABLE IF NOT EXISTS fsx_rule (rule_id INT);

-- alerts
CREATE SEQUENCE IF NOT EXISTS alert_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS alert_action_seq START WITH 1 INCREMENT BY 1;

CREATE TABLE IF NOT EXISTS fcm_alert (
  alert_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  alert_type CHAR(1) NOT NULL,
  alert_value VARCHAR(100) NOT NULL,
  alert_version_nbr INT,
  alert_status VARCHAR(8),
  alert_origin VARCHAR(8),
  alert_service_cnt INT,
  tenant_multi_org_id INT,
  multi_org_id INT,
  queue_id BIGINT,
  strategy_id BIGINT,
  result_id INT,
  base_rule_id INT,
  rule_version_nbr INT,
  contact_type CHAR(1),
  contact_value VARCHAR(64),
  parent_alert_type CHAR(1),
  parent_alert_value VARCHAR(100),
  gmt_offset DOUBLE,
  fraud_score INT,
  hwm_fraud_score INT,
  init_fraud_score INT,
  init_cmx_tran_id BIGINT,
  init_smh_acct_type CHAR(2),
  init_smh_activity_type CHAR(2),
  init_transaction_amt DOUBLE,
  lst_transaction_amt DOUBLE,
  init_transaction_timestamp DATETIME(6),
  lst_transaction_timestamp DATETIME(6),
  pend_reason_code VARCHAR(8),
  logical_del_ind CHAR(1) DEFAULT '0',
  create_user VARCHAR(32),
  create_timestamp DATETIME(6),
  lstupdt_user VARCHAR(32),
  lstupdt_timestamp DATETIME(6),
  lstupdt_nbr INT,
  next_service_timestamp DATETIME(6),
  queue_entry_timestamp DATETIME(6),
  system_service_timestamp DATETIME(6),
  user_service_timestamp DATETIME(6));

CREATE TABLE IF NOT EXISTS fcm_alert_action (
  alert_action_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  alert_id BIGINT NOT NULL,
  alert_type CHAR(1),
  alert_value VARCHAR(100),
  action_type VARCHAR(32),
  action_timestamp DATETIME(6),
  queue_id BIGINT,
  strategy_id BIGINT,
  result_id INT,
  cmx_tran_id BIGINT,
  base_rule_id INT,
  rule_version_nbr INT,
  fraud_score INT,
  sent_sms_ind CHAR(1), sent_email_ind CHAR(1), sent_letter_ind CHAR(1),
  contact_work_phone_ind CHAR(1), contact_home_phone_ind CHAR(1), contact_mobile_phone_ind CHAR(1),
  failed_contact_ind CHAR(1),
  create_user VARCHAR(32),
  create_timestamp DATETIME(6));

-- the server reads alerts under their upper-case names (MariaDB table names are case-sensitive)
CREATE OR REPLACE VIEW FCM_ALERT AS SELECT * FROM fcm_alert;
CREATE OR REPLACE VIEW FCM_ALERT_ACTION AS SELECT * FROM fcm_alert_action;

-- a case database shared with the web application (its tables made first): the server's columns
ALTER TABLE fcm_alert_type ADD COLUMN IF NOT EXISTS highlightable_ind CHAR(1), ADD COLUMN IF NOT EXISTS highlight_key_field VARCHAR(64);
ALTER TABLE fcm_field_definition ADD COLUMN IF NOT EXISTS start_position INT, ADD COLUMN IF NOT EXISTS sort_order INT, ADD COLUMN IF NOT EXISTS db_type VARCHAR(32), MODIFY COLUMN IF EXISTS FIELD_STARTING_POS INT NOT NULL DEFAULT 0;
ALTER TABLE fcm_queue MODIFY business_unit_id BIGINT;
-- the server reads scores as integers
ALTER TABLE fcm_alert MODIFY fraud_score INT, MODIFY hwm_fraud_score INT, MODIFY init_fraud_score INT;
ALTER TABLE fcm_alert_action MODIFY action_type VARCHAR(32), MODIFY fraud_score INT;
-- the server updates an alert at the lstupdt_nbr it read (none matches NULL): the application's alerts start at 0 as the server's
ALTER TABLE fcm_alert ALTER COLUMN lstupdt_nbr SET DEFAULT 0;
UPDATE fcm_alert SET lstupdt_nbr = 0 WHERE lstupdt_nbr IS NULL;
ALTER TABLE fcm_queue_call_result MODIFY wake_on_score INT, MODIFY wake_on_score_increase INT;
-- alert ids from the sequences follow the alerts already there (the application numbers its own alerts)
SET @ags_next_id = (SELECT GREATEST(NEXTVAL(alert_seq), COALESCE(MAX(alert_id), 0) + 1) FROM fcm_alert);
EXECUTE IMMEDIATE CONCAT('ALTER SEQUENCE alert_seq RESTART WITH ', @ags_next_id);
SET @ags_next_id = (SELECT GREATEST(NEXTVAL(alert_action_seq), COALESCE(MAX(alert_action_id), 0) + 1) FROM fcm_alert_action);
EXECUTE IMMEDIATE CONCAT('ALTER SEQUENCE alert_action_seq RESTART WITH ', @ags_next_id);

-- master/slave and other semaphores
CREATE SEQUENCE IF NOT EXISTS ags_semaphore_seq START WITH 1 INCREMENT BY 1;
CREATE TABLE IF NOT EXISTS ags_semaphore (
  semaphore_id BIGINT NOT NULL PRIMARY KEY,
  semaphore_name VARCHAR(64) NOT NULL UNIQUE,
  semaphore_value VARCHAR(256),
  semaphore_description VARCHAR(256),
  create_user VARCHAR(32),
  create_timestamp DATETIME(6),
  lstupdt_user VARCHAR(32),
  lstupdt_timestamp DATETIME(6),
  lstupdt_nbr INT);

-- transactions of type CCPU (card purchase): SOR table, its _vxx twin, RH copies; a transaction
-- id may come again (the load generator repeats its message file), so it is no unique key
CREATE TABLE IF NOT EXISTS fcm_ccpu_tran (
  cmx_tran_id BIGINT NOT NULL,
  smh_build_num INT,
  smh_multi_org_id INT,
  smh_acct_type CHAR(2),
  smh_activity_type CHAR(2),
  smh_channel_type CHAR(1),
  smh_cust_type CHAR(1),
  aqo_acct_num VARCHAR(19),
  rrr_score_1 DOUBLE,
  rrr_action_code CHAR(2),
  rqo_proc_utc_datetime TIMESTAMP(6) NULL,
  smc_msg_cnt BIGINT,
  smc_usc_inst_id VARCHAR(8),
  cmx_client_amt DOUBLE,
  cmx_mod_amt DOUBLE,
  cqf_build_num INT,
  cqf_queue_timestamp TIMESTAMP(6) NULL,
  cqf_create_alert_a_ind CHAR(1),
  cqf_alert_a_id BIGINT,
  cqf_alert_version_a_nbr INT,
  cqf_rule_a_id INT,
  cqf_rule_version_a_nbr INT,
  cmx_create_timestamp TIMESTAMP(6) NULL,
  INDEX (cmx_tran_id));

CREATE TABLE IF NOT EXISTS fcm_ccpu_tran_vxx (
  cmx_tran_id BIGINT NOT NULL,
  cmx_create_user VARCHAR(32),
  cmx_create_timestamp TIMESTAMP(6) NULL,
  rqo_proc_utc_datetime TIMESTAMP(6) NULL,
  rqo_tran_date_alt DATE,
  rqo_tran_time_alt TIME,
  xqo_cust_num VARCHAR(32),
  encoding CHAR(1),
  segment_data LONGTEXT,
  variable_data_00 TEXT, variable_data_01 TEXT, variable_data_02 TEXT,
  variable_data_03 TEXT, variable_data_04 TEXT, variable_data_05 TEXT,
  variable_data_06 TEXT, variable_data_07 TEXT, variable_data_08 TEXT,
  variable_data_09 TEXT, variable_data_10 TEXT, variable_data_11 TEXT,
  INDEX (cmx_tran_id));

CREATE TABLE IF NOT EXISTS frh_ccpu LIKE fcm_ccpu_tran;
ALTER TABLE frh_ccpu ADD COLUMN IF NOT EXISTS rhx_date_key DATE, ADD COLUMN IF NOT EXISTS rhx_time_key TIME,
  ADD COLUMN IF NOT EXISTS rhx_create_timestamp TIMESTAMP(6) NULL, ADD COLUMN IF NOT EXISTS rhx_lstupdt_timestamp TIMESTAMP(6) NULL,
  ADD COLUMN IF NOT EXISTS rhx_merchant_digest VARCHAR(64);
CREATE TABLE IF NOT EXISTS frh_ccpu_vxx LIKE fcm_ccpu_tran_vxx;
ALTER TABLE frh_ccpu_vxx ADD COLUMN IF NOT EXISTS rhx_create_timestamp TIMESTAMP(6) NULL,
  ADD COLUMN IF NOT EXISTS rhx_date_key DATE, ADD COLUMN IF NOT EXISTS rhx_time_key TIME;

-- the columns TransactionWriter fills: the rule is the one of fcm_deployed_rule with the fact's build_id and slot_id
CREATE TABLE IF NOT EXISTS frh_rule_fire_fact (
  transaction_id BIGINT NOT NULL,
  cmx_tran_id BIGINT,
  build_id INT,
  slot_id INT,
  rule_state VARCHAR(16),
  multi_org_id INT,
  alert_id BIGINT,
  alert_version_nbr INT,
  create_alert_ind CHAR(1),
  rrr_action_code CHAR(2),
  rrr_score_1 DOUBLE, rrr_score_2 DOUBLE, rrr_score_3 DOUBLE, rrr_score_4 DOUBLE,
  cqf_entity_value_a VARCHAR(19),
  rhx_merchant_digest VARCHAR(64),
  rhx_count_eq_1 INT,
  rff_record_source CHAR(1),
  rhx_date_key DATE,
  rhx_time_key TIME,
  rhx_create_timestamp TIMESTAMP(6) NULL);

CREATE TABLE IF NOT EXISTS frh_merchant_dim (
  rhx_merchant_digest VARCHAR(64) NOT NULL PRIMARY KEY,
  hct_term_cntry_code VARCHAR(3),
  hcta_mer_mcc VARCHAR(4),
  rhx_create_timestamp TIMESTAMP(6) NULL,
  rhx_lstupdt_timestamp TIMESTAMP(6) NULL);

-- highlight and hyperlink expressions of XAMS alerts (names as the server's SQL writes them);
-- utf8mb4 keeps the arguments off-page, so the row fits also where the server's default is latin1
CREATE SEQUENCE IF NOT EXISTS frh_expression_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS frh_expression_alert_seq START WITH 1 INCREMENT BY 1;
CREATE TABLE IF NOT EXISTS FRH_EXPRESSION_ARGUMENTS (
  expression_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  rule_template_id BIGINT NOT NULL,
  arg_1 VARCHAR(255),
  arg_2 VARCHAR(255),
  arg_3 VARCHAR(255),
  arg_4 VARCHAR(255),
  arg_5 VARCHAR(255),
  arg_6 VARCHAR(255),
  arg_7 VARCHAR(255),
  arg_8 VARCHAR(255),
  arg_9 VARCHAR(255),
  arg_10 VARCHAR(255),
  arg_11 VARCHAR(255),
  arg_12 VARCHAR(255),
  arg_13 VARCHAR(255),
  arg_14 VARCHAR(255),
  arg_15 VARCHAR(255),
  arg_16 VARCHAR(255),
  arg_17 VARCHAR(255),
  arg_18 VARCHAR(255),
  arg_19 VARCHAR(255),
  arg_20 VARCHAR(255),
  arg_21 VARCHAR(255),
  arg_22 VARCHAR(255),
  arg_23 VARCHAR(255),
  arg_24 VARCHAR(255),
  arg_25 VARCHAR(255),
  arg_26 VARCHAR(255),
  arg_27 VARCHAR(255),
  arg_28 VARCHAR(255),
  arg_29 VARCHAR(255),
  arg_30 VARCHAR(255),
  arg_31 VARCHAR(255),
  arg_32 VARCHAR(255)) CHARACTER SET utf8mb4;
CREATE TABLE IF NOT EXISTS FRH_EXPRESSION_ALERT (
  expression_alert_id BIGINT NOT NULL PRIMARY KEY,
  cmx_tran_id BIGINT NOT NULL,
  entity_value VARCHAR(100),
  rule_id INT,
  rule_version_nbr INT,
  highlight_tran_id BIGINT,
  highlight_expression_id BIGINT,
  link_tran_id BIGINT,
  link_expression_id BIGINT);
CREATE TABLE IF NOT EXISTS fcm_expression_template (
  expression_template_id BIGINT NOT NULL PRIMARY KEY,
  transaction_table_name VARCHAR(64) NOT NULL,
  template_text VARCHAR(2000) NOT NULL);
ALTER TABLE fcm_alert_type ADD COLUMN IF NOT EXISTS highlightable_ind CHAR(1) DEFAULT '0',
  ADD COLUMN IF NOT EXISTS highlight_key_field VARCHAR(64);
