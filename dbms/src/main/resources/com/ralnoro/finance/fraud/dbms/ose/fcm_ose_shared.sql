-- The scoring engine on the web application's database (run after the application created its
-- tables, webapp sql/*.sql). Table names are case-sensitive on MariaDB here: the application keeps
-- the rules of each build in an upper-case table (FCM_BUILD_ITEM), which the engine reads through a
-- lower-case view under its own column names (its rules and builds: fcm_ose_rules.sql, fcm_ose_builds.sql).
-- The case and queue tables (fcm_alert, fcm_alert_action, fcm_alert_type, fcm_call_result,
-- fcm_field_definition, fcm_queue, fcm_queue_call_result) are the same tables for both; they get the
-- columns the engine reads and writes. Oracle SQL run by MariaDB with sql_mode=ORACLE.
CREATE VIEW fcm_build_package AS SELECT RULE_ID AS rule_id, BUILD_ID AS build_id, RULE_STATE AS state,
  RULE_SLOT_ID AS slot_id, CASE WHEN DELETED_IND = 0 THEN '0' ELSE '1' END AS logical_del_ind FROM FCM_BUILD_ITEM;
ALTER TABLE fcm_queue ADD COLUMN IF NOT EXISTS logical_del_ind CHAR(1) DEFAULT '0' NOT NULL;
ALTER TABLE fcm_call_result ADD COLUMN IF NOT EXISTS logical_del_ind CHAR(1) DEFAULT '0' NOT NULL;
ALTER TABLE fcm_queue_call_result
  ADD COLUMN IF NOT EXISTS wake_on_score_1_ind CHAR(1), ADD COLUMN IF NOT EXISTS wake_on_score_2_ind CHAR(1),
  ADD COLUMN IF NOT EXISTS wake_on_score_3_ind CHAR(1), ADD COLUMN IF NOT EXISTS wake_on_score_4_ind CHAR(1),
  ADD COLUMN IF NOT EXISTS wake_on_score_1 NUMBER(10), ADD COLUMN IF NOT EXISTS wake_on_score_2 NUMBER(10),
  ADD COLUMN IF NOT EXISTS wake_on_score_3 NUMBER(10), ADD COLUMN IF NOT EXISTS wake_on_score_4 NUMBER(10),
  ADD COLUMN IF NOT EXISTS wake_on_score_1_increase_ind CHAR(1), ADD COLUMN IF NOT EXISTS wake_on_score_2_increase_ind CHAR(1),
  ADD COLUMN IF NOT EXISTS wake_on_score_3_increase_ind CHAR(1), ADD COLUMN IF NOT EXISTS wake_on_score_4_increase_ind CHAR(1),
  ADD COLUMN IF NOT EXISTS wake_on_score_1_increase NUMBER(10), ADD COLUMN IF NOT EXISTS wake_on_score_2_increase NUMBER(10),
  ADD COLUMN IF NOT EXISTS wake_on_score_3_increase NUMBER(10), ADD COLUMN IF NOT EXISTS wake_on_score_4_increase NUMBER(10),
  ADD COLUMN IF NOT EXISTS logical_del_ind CHAR(1) DEFAULT '0' NOT NULL;
-- the application names an alert type's key field (field_name); the engine joins it by id
ALTER TABLE fcm_alert_type ADD COLUMN IF NOT EXISTS key_field_id NUMBER(10);
ALTER TABLE fcm_field_definition ADD COLUMN IF NOT EXISTS xml_field_name VARCHAR2(60);
ALTER TABLE fcm_alert
  ADD COLUMN IF NOT EXISTS fraud_score_1 NUMBER(10), ADD COLUMN IF NOT EXISTS fraud_score_2 NUMBER(10),
  ADD COLUMN IF NOT EXISTS fraud_score_3 NUMBER(10), ADD COLUMN IF NOT EXISTS fraud_score_4 NUMBER(10),
  ADD COLUMN IF NOT EXISTS hwm_fraud_score_1 NUMBER(10), ADD COLUMN IF NOT EXISTS hwm_fraud_score_2 NUMBER(10),
  ADD COLUMN IF NOT EXISTS hwm_fraud_score_3 NUMBER(10), ADD COLUMN IF NOT EXISTS hwm_fraud_score_4 NUMBER(10),
  ADD COLUMN IF NOT EXISTS init_fraud_score_1 NUMBER(10), ADD COLUMN IF NOT EXISTS init_fraud_score_2 NUMBER(10),
  ADD COLUMN IF NOT EXISTS init_fraud_score_3 NUMBER(10), ADD COLUMN IF NOT EXISTS init_fraud_score_4 NUMBER(10),
  ADD COLUMN IF NOT EXISTS init_transaction_mod_amt NUMBER(15,2), ADD COLUMN IF NOT EXISTS lst_transaction_mod_amt NUMBER(15,2),
  ADD COLUMN IF NOT EXISTS final_disposition_timestamp TIMESTAMP NULL, ADD COLUMN IF NOT EXISTS pause_timestamp TIMESTAMP NULL,
  ADD COLUMN IF NOT EXISTS pause_elapsed_time NUMBER(18), ADD COLUMN IF NOT EXISTS fraud_type_code VARCHAR2(10),
  ADD COLUMN IF NOT EXISTS src_alert_id NUMBER(18), ADD COLUMN IF NOT EXISTS src_alert_type VARCHAR2(10),
  ADD COLUMN IF NOT EXISTS src_alert_version_nbr NUMBER(10), ADD COLUMN IF NOT EXISTS checkout_user VARCHAR2(60);
-- the engine's action types are up to 19 characters long (UPDTALERT RESURFACE)
ALTER TABLE fcm_alert_action MODIFY action_type VARCHAR2(20),
  ADD COLUMN IF NOT EXISTS alert_version_nbr NUMBER(10), ADD COLUMN IF NOT EXISTS fraud_score_1 NUMBER(10),
  ADD COLUMN IF NOT EXISTS lst_transaction_amt NUMBER(15,2), ADD COLUMN IF NOT EXISTS tenant_multi_org_id NUMBER(10);
UPDATE fcm_alert_type SET key_field_id = (SELECT MIN(fd.field_id) FROM fcm_field_definition fd WHERE LOWER(fd.field_name) = LOWER(fcm_alert_type.field_name)) WHERE key_field_id IS NULL;
