-- Entity history of the scoring engine kept by SQLMEH (engine ose-sqlmeh.xml): the model records
-- (Z segments), one row per segment index, key, tenant multi-org and hash bucket.
CREATE TABLE fmh_z_data (
  segment_idx NUMBER(2) NOT NULL,
  meh_key VARCHAR2(40) NOT NULL,
  multi_org_id NUMBER(10) NOT NULL,
  hash_value NUMBER(10) NOT NULL,
  content_id_version VARCHAR2(20),
  lstupdt_timestamp TIMESTAMP,
  content_data BLOB,
  PRIMARY KEY (segment_idx, meh_key, multi_org_id, hash_value)
);
