-- System of record (SOR) tables the transaction analysis server reads, with seed rows.
-- Run by the server's own start (txserver-spring-config.xml, jdbc:initialize-database).
CREATE TABLE IF NOT EXISTS fcm_property (
  property_id INT PRIMARY KEY,
  property_name VARCHAR(100) NOT NULL,
  property_value VARCHAR(4000),
  logical_del_ind CHAR(1) DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS fcm_transaction_type (
  transaction_type_id BIGINT PRIMARY KEY,
  name VARCHAR(100) NOT NULL,
  display_name VARCHAR(100),
  description VARCHAR(400),
  acronym VARCHAR(10),
  db_table_name VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS fcm_segment_type (
  segment_type_id BIGINT PRIMARY KEY,
  name VARCHAR(100) NOT NULL,
  display_name VARCHAR(100),
  description VARCHAR(400),
  version VARCHAR(10),
  seg_length SMALLINT
);
CREATE TABLE IF NOT EXISTS fcm_component_type (
  component_type_id BIGINT PRIMARY KEY,
  name VARCHAR(100) NOT NULL,
  display_name VARCHAR(100),
  description VARCHAR(400),
  acronym VARCHAR(10),
  category VARCHAR(40),
  short_description VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS fcm_field_type (
  field_type_id BIGINT PRIMARY KEY,
  name VARCHAR(100) NOT NULL,
  display_name VARCHAR(100),
  description VARCHAR(400),
  variable_type VARCHAR(20),
  db_type VARCHAR(20),
  field_length SMALLINT,
  start_position INT,
  rule_accessible TINYINT DEFAULT 0,
  seg_acronym VARCHAR(10)
);
CREATE TABLE IF NOT EXISTS fcm_runtime_rule (
  rule_id BIGINT NOT NULL,
  build_id INT NOT NULL,
  name VARCHAR(100),
  display_name VARCHAR(100),
  description VARCHAR(400),
  tenant_id INT DEFAULT 1,
  multi_org_id INT DEFAULT 1,
  multi_org_node_key VARCHAR(40),
  transaction_type_id INT,
  slot_id INT,
  operational_state INT DEFAULT 1,
  PRIMARY KEY (rule_id, build_id)
);

INSERT IGNORE INTO fcm_property (property_id, property_name, property_value, logical_del_ind) VALUES
  (1, 'explore_fields', 'CMX_TRAN_ID CMX_CREATE_TIMESTAMP RQO_PROC_UTC_DATETIME SMH_MULTI_ORG_NODE_KEY SMH_ACCT_TYPE SMH_ACTIVITY_TYPE TCA_CLIENT_AMT HCT_TERM_CITY FRAUD_IND', '0');

INSERT IGNORE INTO fcm_transaction_type (transaction_type_id, name, display_name, description, acronym, db_table_name) VALUES
  (1, 'CARD', 'Card', 'Card transactions', 'CRD', 'TDR_CARD');

INSERT IGNORE INTO fcm_segment_type (segment_type_id, name, display_name, description, version, seg_length) VALUES
  (1, 'SMH', 'Signature message header', 'Message header', '1.0', 200),
  (2, 'CMX', 'Common message extension', 'Transaction identity', '1.0', 100),
  (3, 'RRF', 'Rule firing', 'Rules fired', '1.0', 100);

INSERT IGNORE INTO fcm_component_type (component_type_id, name, display_name, description, acronym, category, short_description) VALUES
  (1, 'CARD_PURCHASE', 'Card purchase', 'Card purchase', 'CP', 'ACTIVITY', 'Activity Details purchase');

INSERT IGNORE INTO fcm_field_type (field_type_id, name, display_name, description, variable_type, db_type, field_length, start_position, rule_accessible, seg_acronym) VALUES
  (1, 'CMX_TRAN_ID', 'CMX_TRAN_ID', 'Transaction id', 'Numeric', 'BIGINT', 19, 1, 0, 'CMX'),
  (2, 'CMX_CREATE_TIMESTAMP', 'CMX_CREATE_TIMESTAMP', 'Creation time', 'DateTime', 'TIMESTAMP', 26, 20, 0, 'CMX'),
  (3, 'SMH_MULTI_ORG_NODE_KEY', 'SMH_MULTI_ORG_NODE_KEY', 'Organisation key', 'Character', 'VARCHAR', 40, 1, 1, 'SMH'),
  (4, 'SMH_ACCT_TYPE', 'SMH_ACCT_TYPE', 'Account type', 'Character', 'VARCHAR', 2, 41, 1, 'SMH'),
  (5, 'SMH_ACTIVITY_TYPE', 'SMH_ACTIVITY_TYPE', 'Activity type', 'Character', 'VARCHAR', 2, 43, 1, 'SMH'),
  (6, 'TCA_CLIENT_AMT', 'TCA_CLIENT_AMT', 'Amount', 'Currency', 'DECIMAL', 19, 1, 1, 'TCA'),
  (7, 'HCT_TERM_CITY', 'HCT_TERM_CITY', 'Terminal city', 'Character', 'VARCHAR', 30, 1, 1, 'HCT');

INSERT IGNORE INTO fcm_runtime_rule (rule_id, build_id, name, display_name, description, tenant_id, multi_org_id, multi_org_node_key, transaction_type_id, slot_id, operational_state) VALUES
  (101, 1, 'HIGH_AMOUNT', 'High amount', 'Amount above limit', 1, 1, 'BANK', 1, 1, 1),
  (102, 1, 'FOREIGN_CITY', 'Foreign city', 'Terminal abroad', 1, 1, 'BANK', 1, 2, 1);
