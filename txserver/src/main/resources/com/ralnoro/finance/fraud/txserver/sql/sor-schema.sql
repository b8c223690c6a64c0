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
  db_table_name VARCHAR(64),
  stock TINYINT DEFAULT 1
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
CREATE TABLE IF NOT EXISTS fcm_rule_component (
  rule_component_id BIGINT PRIMARY KEY,
  rule_id BIGINT NOT NULL,
  build_id INT NOT NULL,
  field_type_id BIGINT NOT NULL,
  acronym VARCHAR(40) NOT NULL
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

-- Field type names are lower case, as the field type model looks them up.
INSERT IGNORE INTO fcm_field_type (field_type_id, name, display_name, description, variable_type, db_type, field_length, start_position, rule_accessible, seg_acronym) VALUES
  (1, 'cmx_tran_id', 'CMX_TRAN_ID', 'Transaction id', 'Numeric', 'BIGINT', 19, 1, 0, 'CMX'),
  (2, 'cmx_create_timestamp', 'CMX_CREATE_TIMESTAMP', 'Creation time', 'DateTime', 'TIMESTAMP', 26, 20, 0, 'CMX'),
  (3, 'smh_multi_org_node_key', 'SMH_MULTI_ORG_NODE_KEY', 'Organisation key', 'Character', 'VARCHAR', 40, 1, 1, 'SMH'),
  (4, 'smh_acct_type', 'SMH_ACCT_TYPE', 'Account type', 'Character', 'VARCHAR', 2, 41, 1, 'SMH'),
  (5, 'smh_activity_type', 'SMH_ACTIVITY_TYPE', 'Activity type', 'Character', 'VARCHAR', 2, 43, 1, 'SMH'),
  (6, 'tca_client_amt', 'TCA_CLIENT_AMT', 'Amount', 'Currency', 'DECIMAL', 19, 1, 1, 'TCA'),
  (7, 'hct_term_city', 'HCT_TERM_CITY', 'Terminal city', 'Character', 'VARCHAR', 30, 1, 1, 'HCT'),
  (8, 'smh_tran_type', 'SMH_TRAN_TYPE', 'Transaction type', 'Character', 'VARCHAR', 3, 16, 1, 'SMH'),
  (9, 'smh_cust_type', 'SMH_CUST_TYPE', 'Customer type', 'Character', 'VARCHAR', 1, 42, 1, 'SMH'),
  (10, 'smh_authenticate_mtd', 'SMH_AUTHENTICATE_MTD', 'Authentication method', 'Character', 'VARCHAR', 2, 1, 1, 'SMH'),
  (11, 'smh_channel_type', 'SMH_CHANNEL_TYPE', 'Channel type', 'Character', 'VARCHAR', 1, 1, 1, 'SMH'),
  (12, 'smh_activity_detail1', 'SMH_ACTIVITY_DETAIL1', 'Activity detail 1', 'Character', 'VARCHAR', 3, 1, 1, 'SMH'),
  (13, 'smh_activity_detail2', 'SMH_ACTIVITY_DETAIL2', 'Activity detail 2', 'Character', 'VARCHAR', 3, 1, 1, 'SMH'),
  (14, 'smh_activity_detail3', 'SMH_ACTIVITY_DETAIL3', 'Activity detail 3', 'Character', 'VARCHAR', 3, 1, 1, 'SMH'),
  (15, 'smh_multi_org_id', 'SMH_MULTI_ORG_ID', 'Organisation id', 'Numeric', 'INTEGER', 10, 50, 1, 'SMH'),
  (16, 'rrf_rule_id', 'RRF_RULE_ID', 'Rule id', 'Numeric', 'INTEGER', 10, 18, 0, 'RRF'),
  (17, 'rrf_build_num', 'RRF_BUILD_NUM', 'Rule build', 'Numeric', 'INTEGER', 10, 8, 0, 'RRF'),
  (18, 'rrf_rule_data', 'RRF_RULE_DATA', 'Rules fired', 'Character', 'VARCHAR', 128, 43, 0, 'RRF');

INSERT IGNORE INTO fcm_runtime_rule (rule_id, build_id, name, display_name, description, tenant_id, multi_org_id, multi_org_node_key, transaction_type_id, slot_id, operational_state) VALUES
  (101, 1, 'HIGH_AMOUNT', 'High amount', 'Amount above limit', 1, 1, 'BANK', 1, 1, 1),
  (102, 1, 'FOREIGN_CITY', 'Foreign city', 'Terminal abroad', 1, 1, 'BANK', 1, 2, 1);

-- Conditions of the runtime rules: the value (acronym) a transaction field must hold.
INSERT IGNORE INTO fcm_rule_component (rule_component_id, rule_id, build_id, field_type_id, acronym) VALUES
  (1, 101, 1, 4, 'CC'),
  (2, 102, 1, 4, 'DC');
