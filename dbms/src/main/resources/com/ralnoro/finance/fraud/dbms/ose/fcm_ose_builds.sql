-- The web application's builds (FCM_BUILD, written by its deploy) in the table the engine reads them
-- from (fcm_build, also the alert server's): the builds made so far, then each new or changed build by
-- trigger. Oracle SQL run by MariaDB with sql_mode=ORACLE (:NEW is the row of the trigger).
INSERT INTO fcm_build (build_id, build_status, lstupdt_timestamp, logical_del_ind)
  SELECT BUILD_ID, STATUS, COALESCE(LAST_UPDATE_TIMESTAMP, CREATE_TIMESTAMP), CASE WHEN DELETED_IND = 0 THEN '0' ELSE '1' END FROM FCM_BUILD b
  WHERE NOT EXISTS (SELECT 1 FROM fcm_build f WHERE f.build_id = b.BUILD_ID);
CREATE TRIGGER fcm_build_app_insert AFTER INSERT ON FCM_BUILD FOR EACH ROW
  INSERT INTO fcm_build (build_id, build_status, lstupdt_timestamp, logical_del_ind)
  VALUES (:NEW.BUILD_ID, :NEW.STATUS, COALESCE(:NEW.LAST_UPDATE_TIMESTAMP, :NEW.CREATE_TIMESTAMP), CASE WHEN :NEW.DELETED_IND = 0 THEN '0' ELSE '1' END)
  ON DUPLICATE KEY UPDATE build_status = :NEW.STATUS, lstupdt_timestamp = COALESCE(:NEW.LAST_UPDATE_TIMESTAMP, :NEW.CREATE_TIMESTAMP),
    logical_del_ind = CASE WHEN :NEW.DELETED_IND = 0 THEN '0' ELSE '1' END;
CREATE TRIGGER fcm_build_app_update AFTER UPDATE ON FCM_BUILD FOR EACH ROW
  UPDATE fcm_build SET build_status = :NEW.STATUS, lstupdt_timestamp = COALESCE(:NEW.LAST_UPDATE_TIMESTAMP, :NEW.CREATE_TIMESTAMP),
    logical_del_ind = CASE WHEN :NEW.DELETED_IND = 0 THEN '0' ELSE '1' END
  WHERE build_id = :NEW.BUILD_ID;
