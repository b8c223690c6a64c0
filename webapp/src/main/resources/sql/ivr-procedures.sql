-- stored procedures of the IVR statements (mybatis/ivr/alerts-ivr.xml), in the database's Oracle
-- mode; statements end with $$
CREATE OR REPLACE PROCEDURE IVR_INSERT_ALERT_ACTION (
  p_alert_id IN NUMBER, p_username IN VARCHAR2, p_call_result IN VARCHAR2, p_memo_text IN VARCHAR2, p_need_to_commit IN VARCHAR2,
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
                                strategy_id, result_id, create_user, create_timestamp, memo_text)
  SELECT a.alert_id, a.alert_type, a.alert_value, 'IVR', SYSDATE, a.queue_id, a.strategy_id,
         (SELECT MIN(r.result_id) FROM fcm_call_result r WHERE r.result_name = p_call_result), p_username, SYSDATE, p_memo_text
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
-- alerts for the IVR: outbound, up to p_max_alerts alerts of a queue that are available are held
-- for the calling user and returned; inbound, the alerts of the comma-separated IDs are returned
CREATE OR REPLACE PROCEDURE IVR_GET_ALERTS (
  p_service_type IN VARCHAR2, p_queue_id IN NUMBER, p_alert_ids IN VARCHAR2, p_user_id IN NUMBER,
  p_username IN VARCHAR2, p_timeout IN NUMBER, p_max_alerts IN NUMBER, p_suppress IN VARCHAR2, p_load_demographics IN VARCHAR2)
AS
  v_now DATETIME(6);
  v_max INT;
BEGIN
  v_now := NOW(6);
  v_max := p_max_alerts;
  IF p_service_type = 'outbound' THEN
    DELETE FROM FCM_IVR_ALERT WHERE HOLD_TIMESTAMP <= DATE_SUB(v_now, INTERVAL p_timeout MINUTE);
    INSERT INTO FCM_IVR_ALERT (ALERT_ID, USER_ID, HOLD_TIMESTAMP)
    SELECT a.alert_id, p_user_id, v_now FROM fcm_alert a
     WHERE a.queue_id = p_queue_id AND NVL(a.logical_del_ind, '0') = '0' AND NVL(a.alert_status, ' ') <> 'CLOSED'
       AND NOT EXISTS (SELECT 1 FROM FCM_ALERT_CHECKOUT c WHERE c.ALERT_ID = a.alert_id AND c.USERNAME <> p_username)
       AND NOT EXISTS (SELECT 1 FROM FCM_IVR_ALERT h WHERE h.ALERT_ID = a.alert_id)
     ORDER BY a.alert_id LIMIT v_max;
  END IF;
  SELECT a.alert_id AS "id", NVL(a.alert_version_nbr, 0) AS "version", a.alert_type AS "alertType", a.alert_value AS "entityID",
         a.contact_value AS "contactID", a.contact_type AS "contactType", a.parent_alert_value AS "parentEntityID",
         a.parent_alert_type AS "parentEntityType", a.create_timestamp AS "createDateTime", NVL(a.queue_id, 0) AS "queueId",
         NVL(a.base_rule_id, 0) AS "ruleId", NVL(a.rule_version_nbr, 0) AS "ruleVersion",
         NVL(a.system_service_timestamp, a.create_timestamp) AS "lastService", a.multi_org_id AS "orgNodeId",
         m.NODE_KEY AS "orgNodeKey", m.NAME AS "orgNodeName", r.result_name AS "lastCallResult",
         a.init_cmx_tran_id AS "alertTransID", a.init_smh_acct_type AS "alertTransAccountType",
         a.init_smh_activity_type AS "alertTransActivityType",
         CASE WHEN p_suppress = '1' THEN 1 ELSE 0 END AS "suppressAlertData",
         CASE WHEN p_load_demographics = '1' THEN 1 ELSE 0 END AS "autoLoadDemographics"
    FROM fcm_alert a
    LEFT JOIN FCM_MULTI_ORG m ON m.MULTI_ORG_ID = a.multi_org_id
    LEFT JOIN fcm_call_result r ON r.result_id = a.result_id
   WHERE (p_service_type = 'outbound' AND a.alert_id IN (SELECT h.ALERT_ID FROM FCM_IVR_ALERT h WHERE h.USER_ID = p_user_id AND h.HOLD_TIMESTAMP = v_now))
      OR (p_service_type <> 'outbound' AND FIND_IN_SET(a.alert_id, p_alert_ids) > 0)
   ORDER BY a.alert_id;
END;
$$
-- an auto-fulfilment action (FF) on an open alert that nobody has checked out; returns the alert's
-- version and the new action's id (no row when the alert is no longer free)
CREATE OR REPLACE PROCEDURE IVR_INSERT_FF_ALERT_ACTION (p_alert_id IN NUMBER, p_username IN VARCHAR2)
AS
  v_count NUMBER;
BEGIN
  SELECT COUNT(*) INTO v_count FROM fcm_alert a
   WHERE a.alert_id = p_alert_id AND NVL(a.logical_del_ind, '0') = '0' AND NVL(a.alert_status, ' ') <> 'CLOSED'
     AND NOT EXISTS (SELECT 1 FROM FCM_ALERT_CHECKOUT c WHERE c.ALERT_ID = a.alert_id);
  IF v_count > 0 THEN
    INSERT INTO fcm_alert_action (alert_id, alert_type, alert_value, action_type, action_timestamp, queue_id,
                                  strategy_id, sent_sms_ind, sent_email_ind, sent_letter_ind, create_user, create_timestamp)
    SELECT a.alert_id, a.alert_type, a.alert_value, 'FF', SYSDATE, a.queue_id, a.strategy_id, '0', '0', '0', p_username, SYSDATE
      FROM fcm_alert a WHERE a.alert_id = p_alert_id;
    UPDATE fcm_alert SET system_service_timestamp = SYSDATE, lstupdt_user = p_username, lstupdt_timestamp = SYSDATE
     WHERE alert_id = p_alert_id;
  END IF;
  SELECT NVL(a.alert_version_nbr, 0) AS "alertVersion", LASTVAL(fcm_alert_action_seq) AS "alertActionID"
    FROM fcm_alert a WHERE a.alert_id = p_alert_id AND v_count > 0;
END;
$$
