-- Case tables the engine's alert actions write (SamsAlertAction: fcm_alert, fcm_alert_action) and the
-- metadata of one multi-org (BANK) and one alert type with one production rule: account alerts (A) keyed on aqo_acct_num,
-- rule 101 in slot 2 of completed build 1, queue 1. Oracle SQL run by MariaDB with sql_mode=ORACLE;
-- the ids are MariaDB generated keys (the engine reads them back when the database is not Oracle).
CREATE TABLE fcm_alert (
  alert_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  alert_type VARCHAR2(10) NOT NULL,
  alert_value VARCHAR2(100) NOT NULL,
  alert_status VARCHAR2(10) NOT NULL,
  alert_version_nbr NUMBER(10) DEFAULT 0 NOT NULL,
  alert_origin VARCHAR2(20),
  parent_alert_type VARCHAR2(10),
  parent_alert_value VARCHAR2(100),
  contact_type VARCHAR2(10),
  contact_value VARCHAR2(100),
  tenant_multi_org_id NUMBER(10) NOT NULL,
  multi_org_id NUMBER(10),
  queue_id NUMBER(18),
  result_id NUMBER(18),
  base_rule_id NUMBER(18),
  rule_version_nbr NUMBER(10),
  fraud_score_1 NUMBER(10),
  fraud_score_2 NUMBER(10),
  fraud_score_3 NUMBER(10),
  fraud_score_4 NUMBER(10),
  hwm_fraud_score_1 NUMBER(10),
  hwm_fraud_score_2 NUMBER(10),
  hwm_fraud_score_3 NUMBER(10),
  hwm_fraud_score_4 NUMBER(10),
  init_fraud_score_1 NUMBER(10),
  init_fraud_score_2 NUMBER(10),
  init_fraud_score_3 NUMBER(10),
  init_fraud_score_4 NUMBER(10),
  init_transaction_amt NUMBER(15,2),
  init_transaction_mod_amt NUMBER(15,2),
  lst_transaction_amt NUMBER(15,2),
  lst_transaction_mod_amt NUMBER(15,2),
  init_smh_acct_type VARCHAR2(2),
  init_smh_activity_type VARCHAR2(2),
  init_cmx_tran_id NUMBER(20),
  init_transaction_timestamp TIMESTAMP NULL,
  lst_transaction_timestamp TIMESTAMP NULL,
  create_timestamp TIMESTAMP NULL,
  next_service_timestamp TIMESTAMP NULL,
  queue_entry_timestamp TIMESTAMP NULL,
  user_service_timestamp TIMESTAMP NULL,
  system_service_timestamp TIMESTAMP NULL,
  final_disposition_timestamp TIMESTAMP NULL,
  pause_timestamp TIMESTAMP NULL,
  pause_elapsed_time NUMBER(18),
  fraud_type_code VARCHAR2(10),
  src_alert_id NUMBER(18),
  src_alert_type VARCHAR2(10),
  src_alert_version_nbr NUMBER(10),
  gmt_offset NUMBER(6,2),
  create_user VARCHAR2(60),
  checkout_user VARCHAR2(60),
  lstupdt_user VARCHAR2(60),
  lstupdt_timestamp TIMESTAMP NULL,
  lstupdt_nbr NUMBER(10) DEFAULT 0 NOT NULL
);
CREATE TABLE fcm_alert_action (
  alert_action_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  alert_id NUMBER(18) NOT NULL,
  action_type VARCHAR2(20) NOT NULL,
  action_timestamp TIMESTAMP NULL,
  strategy_id NUMBER(18),
  alert_type VARCHAR2(10),
  alert_value VARCHAR2(100),
  alert_version_nbr NUMBER(10),
  queue_id NUMBER(18),
  base_rule_id NUMBER(18),
  rule_version_nbr NUMBER(10),
  fraud_score_1 NUMBER(10),
  lst_transaction_amt NUMBER(15,2),
  tenant_multi_org_id NUMBER(10)
);
INSERT INTO fcm_multi_org (multi_org_id, multi_org_name, tenant_multi_org_id, multi_org_node_key) VALUES (1, 'BANK', 1, 'A');
INSERT INTO fcm_field_definition (field_id, field_name, xml_field_name, segment_id) VALUES (1, 'aqo_acct_num', 'acctNumber', NULL);
INSERT INTO fcm_alert_type (alert_type, parent_alert_type, contact_type, key_field_id) VALUES ('A', NULL, 'A', 1);
INSERT INTO fcm_queue (queue_id, queue_priority, queue_sticky_ind, queue_status, strategy_id) VALUES (1, 1, '0', 'Active', 1);
INSERT INTO fcm_rule (rule_id, base_rule_id, rule_version_nbr, queue_id, alert_reason, alert_type, rule_name) VALUES (1, 101, 1, 1, 'Purchase over the account limit', 'A', 'Large purchase');
INSERT INTO fcm_build (build_id, build_status, lstupdt_timestamp) VALUES (1, 'Completed', TIMESTAMP '2026-12-01 00:00:00');
-- build 0: transactions scored without a rule package (the loopback scoring host leaves smh_build_num 0)
INSERT INTO fcm_build (build_id, build_status, lstupdt_timestamp) VALUES (0, 'Completed', TIMESTAMP '2026-11-01 00:00:00');
INSERT INTO fcm_build_package (rule_id, build_id, state, slot_id) VALUES (1, 1, 'Production', 2);
