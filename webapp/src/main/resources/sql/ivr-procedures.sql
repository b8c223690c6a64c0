-- stored procedures of the IVR statements (mybatis/ivr/alerts-ivr.xml), in the database's Oracle
-- mode; statements end with $$
CREATE OR REPLACE PROCEDURE IVR_INSERT_ALERT_ACTION (
  p_alert_id IN NUMBER, p_username IN VARCHAR2, p_call_result IN VARCHAR2, p_need_to_commit IN VARCHAR2,
  p_available OUT NUMBER, p_err_number OUT NUMBER)
AS
  v_count NUMBER;
BEGIN
  p_err_number := 0;
  SELECT COUNT(*) INTO v_count FROM fcm_alert a
   WHERE a.alert_id = p_alert_id AND NVL(a.logical_del_ind, '0') = '0' AND NVL(a.alert_status, ' ') <> 'CLOSED'
     AND NOT EXISTS (SELECT 1 FROM FCM_ALERT_CHECKOUT c WHERE c.ALERT_ID = a.alert_id AND c.USERNAME <> p_username);
  IF v_count = 0 THEN
    p_available := 0;
    p_err_number := 1;
    RETURN;
  END IF;
  p_available := 1;
  INSERT INTO fcm_alert_action (alert_id, alert_type, alert_value, action_type, action_timestamp, queue_id,
                                strategy_id, result_id, create_user, create_timestamp)
  SELECT a.alert_id, a.alert_type, a.alert_value, 'IVR', SYSDATE, a.queue_id, a.strategy_id,
         (SELECT MIN(r.result_id) FROM fcm_call_result r WHERE r.result_name = p_call_result), p_username, SYSDATE
    FROM fcm_alert a WHERE a.alert_id = p_alert_id;
  UPDATE fcm_alert SET system_service_timestamp = SYSDATE, lstupdt_user = p_username, lstupdt_timestamp = SYSDATE
   WHERE alert_id = p_alert_id;
  IF p_need_to_commit = 'Y' THEN
    COMMIT;
  END IF;
END;
$$
CREATE OR REPLACE PROCEDURE IVR_CAN_PROCESS_AUTO_FF (p_threshold_seconds IN NUMBER, p_result OUT VARCHAR2)
AS
BEGIN
  UPDATE FCM_IVR_TIMER SET LAST_RUN_TIMESTAMP = SYSDATE
   WHERE TIMER_NAME = 'autoFulfillment'
     AND (LAST_RUN_TIMESTAMP IS NULL OR LAST_RUN_TIMESTAMP <= DATE_SUB(SYSDATE, INTERVAL p_threshold_seconds SECOND));
  IF SQL%ROWCOUNT > 0 THEN
    p_result := 'true';
  ELSE
    p_result := 'false';
  END IF;
END;
$$
