-- The web application's rules (FCM_RULE, written by its rules pages) in the table the engine reads them
-- from (fcm_rule; on a case database shared with the alert server also the server's own rules, with
-- their rule_type_name): the rules made so far, then each new or changed rule by trigger. The columns
-- keep the alert server's types (it reads rule_id, base_rule_id and rule_version_nbr as integers,
-- queue_id as a long) and take the application's values. Oracle SQL run by MariaDB with
-- sql_mode=ORACLE (:NEW is the row of the trigger). An earlier installer made fcm_rule a view of FCM_RULE: the
-- table takes its place.
DROP VIEW IF EXISTS fcm_rule;
CREATE TABLE IF NOT EXISTS fcm_rule (rule_id INT NOT NULL PRIMARY KEY, base_rule_id INT, rule_version_nbr INT, rule_name VARCHAR(128),
  alert_reason VARCHAR(256), rule_type_name VARCHAR(16), alert_type VARCHAR(16), queue_id BIGINT, logical_del_ind CHAR(1) DEFAULT '0' NOT NULL);
ALTER TABLE fcm_rule ADD COLUMN IF NOT EXISTS rule_type_name VARCHAR(16), ADD COLUMN IF NOT EXISTS logical_del_ind CHAR(1) DEFAULT '0' NOT NULL;
ALTER TABLE fcm_rule MODIFY rule_id INT NOT NULL, MODIFY base_rule_id INT, MODIFY rule_version_nbr INT, MODIFY queue_id BIGINT,
  MODIFY rule_name VARCHAR(128), MODIFY alert_reason VARCHAR(256), MODIFY alert_type VARCHAR(16), MODIFY rule_type_name VARCHAR(16);
INSERT INTO fcm_rule (rule_id, base_rule_id, rule_version_nbr, queue_id, alert_reason, alert_type, rule_name, rule_type_name, logical_del_ind)
  SELECT r.RULE_ID, r.BASE_RULE_ID, r.VERSION, r.QUEUE_ID, r.ALERT_REASON, r.ALERT_TYPE_CODE, r.NAME,
    (SELECT t.NAME FROM FCM_RULE_TYPE t WHERE t.RULE_TYPE_ID = r.RULE_TYPE_ID), CASE WHEN r.DELETED_IND = 0 THEN '0' ELSE '1' END
  FROM FCM_RULE r WHERE NOT EXISTS (SELECT 1 FROM fcm_rule f WHERE f.rule_id = r.RULE_ID);
CREATE TRIGGER fcm_rule_app_insert AFTER INSERT ON FCM_RULE FOR EACH ROW
  INSERT INTO fcm_rule (rule_id, base_rule_id, rule_version_nbr, queue_id, alert_reason, alert_type, rule_name, rule_type_name, logical_del_ind)
  VALUES (:NEW.RULE_ID, :NEW.BASE_RULE_ID, :NEW.VERSION, :NEW.QUEUE_ID, :NEW.ALERT_REASON, :NEW.ALERT_TYPE_CODE, :NEW.NAME,
    (SELECT t.NAME FROM FCM_RULE_TYPE t WHERE t.RULE_TYPE_ID = :NEW.RULE_TYPE_ID), CASE WHEN :NEW.DELETED_IND = 0 THEN '0' ELSE '1' END)
  ON DUPLICATE KEY UPDATE base_rule_id = :NEW.BASE_RULE_ID, rule_version_nbr = :NEW.VERSION, queue_id = :NEW.QUEUE_ID,
    alert_reason = :NEW.ALERT_REASON, alert_type = :NEW.ALERT_TYPE_CODE, rule_name = :NEW.NAME,
    rule_type_name = (SELECT t.NAME FROM FCM_RULE_TYPE t WHERE t.RULE_TYPE_ID = :NEW.RULE_TYPE_ID),
    logical_del_ind = CASE WHEN :NEW.DELETED_IND = 0 THEN '0' ELSE '1' END;
CREATE TRIGGER fcm_rule_app_update AFTER UPDATE ON FCM_RULE FOR EACH ROW
  UPDATE fcm_rule SET base_rule_id = :NEW.BASE_RULE_ID, rule_version_nbr = :NEW.VERSION, queue_id = :NEW.QUEUE_ID,
    alert_reason = :NEW.ALERT_REASON, alert_type = :NEW.ALERT_TYPE_CODE, rule_name = :NEW.NAME,
    rule_type_name = (SELECT t.NAME FROM FCM_RULE_TYPE t WHERE t.RULE_TYPE_ID = :NEW.RULE_TYPE_ID),
    logical_del_ind = CASE WHEN :NEW.DELETED_IND = 0 THEN '0' ELSE '1' END
  WHERE rule_id = :NEW.RULE_ID;
