-- Database of the scoring front-end server (ose.startup.OseSystem) on MariaDB in Oracle mode.
-- Run with: mariadb -h 127.0.0.1 -u root < ose_schema.sql   (ose/bin/ose-server does this)
CREATE DATABASE IF NOT EXISTS fraud_osefe;
USE fraud_osefe;
-- the server's own database user (dbUser/dbPswd.MehInterface in ose_server.properties)
CREATE USER IF NOT EXISTS 'osefe'@'%' IDENTIFIED BY 'osefe';
CREATE USER IF NOT EXISTS 'osefe'@'localhost' IDENTIFIED BY 'osefe';
GRANT ALL PRIVILEGES ON fraud_osefe.* TO 'osefe'@'%';
GRANT ALL PRIVILEGES ON fraud_osefe.* TO 'osefe'@'localhost';
SET SESSION sql_mode = 'ORACLE';

CREATE SEQUENCE IF NOT EXISTS CMX_TRAN_ID_SEQ START WITH 1 INCREMENT BY 1 CACHE 20;

-- Oracle's catalog view of the sequences, as PropertyHelper reads the increment from it
CREATE OR REPLACE VIEW all_sequences AS
  SELECT 'fraud_osefe' AS sequence_owner, 'CMX_TRAN_ID_SEQ' AS SEQUENCE_NAME,
         CAST(increment AS DECIMAL(28,0)) AS increment_by, CAST(cache_size AS DECIMAL(28,0)) AS cache_size
    FROM CMX_TRAN_ID_SEQ;

CREATE TABLE IF NOT EXISTS FMH_PROPERTY (
  PROPERTY_NAME            VARCHAR2(100) NOT NULL,
  PROPERTY_VALUE           VARCHAR2(4000),
  PROPERTY_DESC            VARCHAR2(400),
  PROPERTY_LABEL           VARCHAR2(100),
  PROPERTY_TYPE            VARCHAR2(40),
  PROPERTY_SUB_TYPE        VARCHAR2(100) NOT NULL,
  PROPERTY_SUB_TYPE_LABEL  VARCHAR2(100),
  PROPERTY_EDITABLE_IND    CHAR(1) DEFAULT '1',
  CREATE_USER              VARCHAR2(40),
  CREATE_TIMESTAMP         TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
  LOGICAL_DEL_IND          CHAR(1) DEFAULT '0',
  PRIMARY KEY (PROPERTY_SUB_TYPE, PROPERTY_NAME)
);

-- property rows the server named Server1 reads at start (PROPERTY_SUB_TYPE = serverName)
INSERT IGNORE INTO FMH_PROPERTY (PROPERTY_NAME, PROPERTY_VALUE, PROPERTY_DESC, PROPERTY_TYPE, PROPERTY_SUB_TYPE, CREATE_USER)
  VALUES ('tranProcNumScore', '1', 'scoring engines per input task', 'OSE', 'Server1', 'install');

-- keyed history (MEH) of the V segments (MehTableParams defaults for Oracle: all V segments in
-- one table, the segment data in 11 character columns of Base64 chunks)
CREATE TABLE IF NOT EXISTS FMH_V_DATA (
  V_UVR_KEY        VARCHAR2(100) NOT NULL,
  V_PART_IDX       NUMBER(10) NOT NULL,
  V_MULTI_ORG_ID   NUMBER(10) NOT NULL,
  V_UVR_ID         VARCHAR2(2) NOT NULL,
  V_LAST_UPDT_TS   TIMESTAMP,
  V_UVR_DATA_00    VARCHAR2(4000), V_UVR_DATA_01 VARCHAR2(4000), V_UVR_DATA_02 VARCHAR2(4000),
  V_UVR_DATA_03    VARCHAR2(4000), V_UVR_DATA_04 VARCHAR2(4000), V_UVR_DATA_05 VARCHAR2(4000),
  V_UVR_DATA_06    VARCHAR2(4000), V_UVR_DATA_07 VARCHAR2(4000), V_UVR_DATA_08 VARCHAR2(4000),
  V_UVR_DATA_09    VARCHAR2(4000), V_UVR_DATA_10 VARCHAR2(4000),
  V_BUILD_NUM      VARCHAR2(12),
  PRIMARY KEY (V_PART_IDX, V_UVR_KEY, V_MULTI_ORG_ID, V_UVR_ID)
) DEFAULT CHARSET=latin1;

-- keyed history (MEH) of the Z segments (the model data of an entity), same layout as FMH_V_DATA
CREATE TABLE IF NOT EXISTS FMH_Z_DATA (
  Z_MDL_KEY            VARCHAR2(100) NOT NULL,
  Z_PART_IDX           NUMBER(10) NOT NULL,
  Z_MULTI_ORG_ID       NUMBER(10) NOT NULL,
  Z_MDL_ID             VARCHAR2(2) NOT NULL,
  Z_LAST_UPDT_TS       TIMESTAMP,
  Z_MDL_DATA_00        VARCHAR2(4000), Z_MDL_DATA_01 VARCHAR2(4000), Z_MDL_DATA_02 VARCHAR2(4000),
  Z_MDL_DATA_03        VARCHAR2(4000), Z_MDL_DATA_04 VARCHAR2(4000), Z_MDL_DATA_05 VARCHAR2(4000),
  Z_MDL_DATA_06        VARCHAR2(4000), Z_MDL_DATA_07 VARCHAR2(4000), Z_MDL_DATA_08 VARCHAR2(4000),
  Z_MDL_DATA_09        VARCHAR2(4000), Z_MDL_DATA_10 VARCHAR2(4000),
  Z_CONTENT_ID_VERSION VARCHAR2(12),
  PRIMARY KEY (Z_PART_IDX, Z_MDL_KEY, Z_MULTI_ORG_ID, Z_MDL_ID)
) DEFAULT CHARSET=latin1;

-- lookup table of the L00 segment (read by the server, loaded from outside)
CREATE TABLE IF NOT EXISTS FMH_L00_DATA (
  L00_LKP_KEY            VARCHAR2(100) NOT NULL,
  L00_PART_IDX           NUMBER(10) NOT NULL,
  L00_LAST_UPDT_TS       TIMESTAMP,
  L00_LKP_DATA           VARCHAR2(4000),
  L00_CONTENT_ID_VERSION VARCHAR2(12),
  PRIMARY KEY (L00_PART_IDX, L00_LKP_KEY)
) DEFAULT CHARSET=latin1;
