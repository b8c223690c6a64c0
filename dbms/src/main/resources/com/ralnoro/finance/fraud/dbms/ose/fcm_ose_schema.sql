-- Tables, sequences and seed rows the scoring engine (OSE) reads, in Oracle SQL
-- (MariaDB runs it with sql_mode=ORACLE). Applied by DdlInstaller -resource=ose update. On the web
-- application's database the tables it shares already exist (fcm_ose_shared.sql ran first), so each
-- table is created only when missing and the seed rows only go into empty tables (multi-org BANK:
-- fcm_ose_alerts.sql).
CREATE TABLE IF NOT EXISTS fcm_property (
  property_name VARCHAR2(100) NOT NULL PRIMARY KEY,
  property_value VARCHAR2(400)
);
CREATE TABLE IF NOT EXISTS fcm_multi_org (
  multi_org_id NUMBER(10) NOT NULL PRIMARY KEY,
  multi_org_name VARCHAR2(40) NOT NULL,
  tenant_multi_org_id NUMBER(10) NOT NULL,
  multi_org_node_key VARCHAR2(40),
  logical_del_ind CHAR(1) DEFAULT '0' NOT NULL
);
CREATE TABLE IF NOT EXISTS fcm_segment_definition (
  segment_id NUMBER(10) NOT NULL PRIMARY KEY,
  segment_acronym VARCHAR2(3) NOT NULL,
  segment_id_version VARCHAR2(8),
  tenant_multi_org_id NUMBER(10),
  logical_del_ind CHAR(1) DEFAULT '0' NOT NULL
);
CREATE TABLE IF NOT EXISTS fcm_field_definition (
  field_id NUMBER(10) NOT NULL PRIMARY KEY,
  field_name VARCHAR2(40) NOT NULL,
  xml_field_name VARCHAR2(60),
  segment_id NUMBER(10)
);
CREATE TABLE IF NOT EXISTS fcm_alert_type (
  alert_type VARCHAR2(10) NOT NULL PRIMARY KEY,
  parent_alert_type VARCHAR2(10),
  contact_type VARCHAR2(10) NOT NULL,
  key_field_id NUMBER(10) NOT NULL
);
CREATE TABLE IF NOT EXISTS fcm_queue (
  queue_id NUMBER(18) NOT NULL PRIMARY KEY,
  queue_priority NUMBER(10),
  queue_sticky_ind CHAR(1) DEFAULT '0',
  queue_status VARCHAR2(20),
  strategy_id NUMBER(18),
  logical_del_ind CHAR(1) DEFAULT '0' NOT NULL
);
CREATE TABLE IF NOT EXISTS fcm_call_result (
  result_id NUMBER(18) NOT NULL PRIMARY KEY,
  result_type VARCHAR2(20),
  logical_del_ind CHAR(1) DEFAULT '0' NOT NULL
);
CREATE TABLE IF NOT EXISTS fcm_queue_call_result (
  queue_call_result_id NUMBER(18) NOT NULL PRIMARY KEY,
  queue_id NUMBER(18) NOT NULL,
  result_id NUMBER(18) NOT NULL,
  wake_on_amt_ind CHAR(1),
  wake_on_amt NUMBER(15,2),
  wake_on_ard_ind CHAR(1),
  wake_on_pos_ind CHAR(1),
  wake_on_country_code_ind CHAR(1),
  wake_on_not_country_code_ind CHAR(1),
  wake_on_sic_ind CHAR(1),
  wake_on_not_sic_ind CHAR(1),
  wake_on_score_1_ind CHAR(1),
  wake_on_score_2_ind CHAR(1),
  wake_on_score_3_ind CHAR(1),
  wake_on_score_4_ind CHAR(1),
  wake_on_score_1 NUMBER(10),
  wake_on_score_2 NUMBER(10),
  wake_on_score_3 NUMBER(10),
  wake_on_score_4 NUMBER(10),
  wake_on_score_1_increase_ind CHAR(1),
  wake_on_score_2_increase_ind CHAR(1),
  wake_on_score_3_increase_ind CHAR(1),
  wake_on_score_4_increase_ind CHAR(1),
  wake_on_score_1_increase NUMBER(10),
  wake_on_score_2_increase NUMBER(10),
  wake_on_score_3_increase NUMBER(10),
  wake_on_score_4_increase NUMBER(10),
  logical_del_ind CHAR(1) DEFAULT '0' NOT NULL
);
CREATE TABLE IF NOT EXISTS fcm_ard_bbw (
  queue_call_result_id NUMBER(18) NOT NULL,
  rrr_action_code VARCHAR2(2),
  logical_del_ind CHAR(1) DEFAULT '0' NOT NULL
);
CREATE TABLE IF NOT EXISTS fcm_sic_bbw (
  queue_call_result_id NUMBER(18) NOT NULL,
  not_in_ind CHAR(1) DEFAULT '0',
  hct_mer_mcc VARCHAR2(4),
  logical_del_ind CHAR(1) DEFAULT '0' NOT NULL
);
CREATE TABLE IF NOT EXISTS fcm_pos_bbw (
  queue_call_result_id NUMBER(18) NOT NULL,
  ucm_pos VARCHAR2(2),
  logical_del_ind CHAR(1) DEFAULT '0' NOT NULL
);
CREATE TABLE IF NOT EXISTS fcm_merchant_bbw (
  queue_call_result_id NUMBER(18) NOT NULL,
  not_in_ind CHAR(1) DEFAULT '0',
  hct_term_cntry_code VARCHAR2(3),
  logical_del_ind CHAR(1) DEFAULT '0' NOT NULL
);
CREATE TABLE IF NOT EXISTS fcm_rule (
  rule_id NUMBER(18) NOT NULL PRIMARY KEY,
  base_rule_id NUMBER(18),
  rule_version_nbr NUMBER(10),
  queue_id NUMBER(18),
  alert_reason VARCHAR2(200),
  alert_type VARCHAR2(10),
  rule_name VARCHAR2(100),
  logical_del_ind CHAR(1) DEFAULT '0' NOT NULL
);
CREATE TABLE IF NOT EXISTS fcm_build (
  build_id NUMBER(18) NOT NULL PRIMARY KEY,
  build_status VARCHAR2(20),
  lstupdt_timestamp TIMESTAMP,
  logical_del_ind CHAR(1) DEFAULT '0' NOT NULL
);
CREATE TABLE IF NOT EXISTS fcm_build_package (
  rule_id NUMBER(18) NOT NULL,
  build_id NUMBER(18) NOT NULL,
  state VARCHAR2(20),
  slot_id NUMBER(10),
  logical_del_ind CHAR(1) DEFAULT '0' NOT NULL
);
CREATE TABLE IF NOT EXISTS fcm_transaction_definition (
  transaction_id VARCHAR2(10) NOT NULL PRIMARY KEY,
  transaction_acronym VARCHAR2(10),
  tdr_table_name VARCHAR2(60),
  stock_definition_ind CHAR(1) DEFAULT '1',
  logical_del_ind CHAR(1) DEFAULT '0' NOT NULL
);
CREATE TABLE IF NOT EXISTS fcm_grid_tmplt (
  grid_template_id NUMBER(18) NOT NULL PRIMARY KEY,
  grid_template_type VARCHAR2(20)
);
CREATE TABLE IF NOT EXISTS fcm_grid_tmplt_account_cfg (
  grid_template_id NUMBER(18) NOT NULL,
  account_type_id NUMBER(18) NOT NULL,
  acct_type_selected_ind CHAR(1) DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS fcm_grid_tmplt_activity_cfg (
  grid_template_id NUMBER(18) NOT NULL,
  account_type_id NUMBER(18) NOT NULL,
  trans_activity_id VARCHAR2(10) NOT NULL,
  trans_type_selected_ind CHAR(1) DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS fcm_grid_tmplt_field_cfg (
  grid_template_id NUMBER(18) NOT NULL,
  account_type_id NUMBER(18) NOT NULL,
  trans_activity_id VARCHAR2(10) NOT NULL,
  grid_field_id NUMBER(10) NOT NULL,
  field_order NUMBER(10),
  field_selected_ind CHAR(1) DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS fcm_contact (
  contact_type VARCHAR2(10) NOT NULL,
  contact_value VARCHAR2(60) NOT NULL,
  tenant_multi_org_id NUMBER(10) NOT NULL,
  gmt_offset NUMBER(6,2)
);
CREATE TABLE IF NOT EXISTS fcm_ccpt_txn (
  smh_tran_type VARCHAR2(3),
  smh_acct_type VARCHAR2(2),
  smh_activity_type VARCHAR2(2),
  smh_multi_org_name VARCHAR2(40),
  rqo_tran_amt NUMBER(15,2),
  rqo_tran_curr_code VARCHAR2(3),
  aqo_acct_num VARCHAR2(40),
  aqo_cust_num VARCHAR2(40)
);
-- tables of the same name made by the web application (for the alert server's console: its
-- sql/ags-schema.sql) get the columns the engine reads
ALTER TABLE fcm_multi_org ADD COLUMN IF NOT EXISTS logical_del_ind CHAR(1) DEFAULT '0' NOT NULL;
ALTER TABLE fcm_transaction_definition ADD COLUMN IF NOT EXISTS tdr_table_name VARCHAR2(60),
  ADD COLUMN IF NOT EXISTS stock_definition_ind CHAR(1) DEFAULT '1', ADD COLUMN IF NOT EXISTS logical_del_ind CHAR(1) DEFAULT '0' NOT NULL;
ALTER TABLE fcm_build ADD COLUMN IF NOT EXISTS lstupdt_timestamp TIMESTAMP NULL, ADD COLUMN IF NOT EXISTS logical_del_ind CHAR(1) DEFAULT '0' NOT NULL;
CREATE SEQUENCE IF NOT EXISTS alert_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS alert_action_seq START WITH 1 INCREMENT BY 1;
INSERT INTO fcm_property (property_name, property_value) SELECT 'msg_api_version', '06.01.00' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM fcm_property);
INSERT INTO fcm_transaction_definition (transaction_id, transaction_acronym, tdr_table_name, stock_definition_ind) SELECT '1', 'CCPT', 'fcm_ccpt_txn', '1' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM fcm_transaction_definition);
