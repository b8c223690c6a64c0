-- Procedures of the case-management (fcm) statements, in the server's own SQL (statements end with
-- $$). Run at every start by the fcmProceduresInitializer bean (finserv-fcm.xml).
SET SESSION sql_mode = ''$$

-- The name of the rule that made an alert: the alert server's (its table fcm_rule, on this database where the
-- server's scripts or the engine's installer made it; the installer copies the application's rules there),
-- else the application's (FCM_RULE).
DROP FUNCTION IF EXISTS FCM_ALERT_RULE_NAME$$
CREATE FUNCTION FCM_ALERT_RULE_NAME(p_base_rule_id BIGINT, p_version INT) RETURNS VARCHAR(128) READS SQL DATA
BEGIN
  DECLARE v_name VARCHAR(128) DEFAULT NULL;
  IF EXISTS (SELECT 1 FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND BINARY TABLE_NAME = 'fcm_rule') THEN
    SELECT MAX(rule_name) INTO v_name FROM fcm_rule WHERE base_rule_id = p_base_rule_id AND rule_version_nbr = p_version;
  END IF;
  RETURN COALESCE(v_name, (SELECT MAX(NAME) FROM FCM_RULE WHERE BASE_RULE_ID = p_base_rule_id AND VERSION = p_version));
END$$

-- Checks an alert out to a user and returns it. A closed alert, or one another user holds, is
-- returned to nobody (no row); with p_force = 1 another user's checkout is taken over.
DROP PROCEDURE IF EXISTS FCM_CHECKOUT_ALERT$$
CREATE PROCEDURE FCM_CHECKOUT_ALERT(IN p_alert_id BIGINT, IN p_username VARCHAR(64), IN p_force INT)
BEGIN
  IF p_force = 1 THEN
    DELETE FROM FCM_ALERT_CHECKOUT WHERE ALERT_ID = p_alert_id AND USERNAME <> p_username;
  END IF;
  INSERT INTO FCM_ALERT_CHECKOUT (ALERT_ID, USERNAME, CHECKOUT_TIMESTAMP)
    SELECT A.alert_id, p_username, CURRENT_TIMESTAMP FROM fcm_alert A
     WHERE A.alert_id = p_alert_id AND COALESCE(A.alert_status, 'OPEN') <> 'CLOSED'
       AND NOT EXISTS (SELECT 1 FROM FCM_ALERT_CHECKOUT C WHERE C.ALERT_ID = p_alert_id);
  SELECT A.alert_id AS ID, COALESCE(A.alert_version_nbr, 0) AS VERSION, A.alert_type, A.alert_value, A.alert_status,
         A.alert_origin, A.alert_service_cnt, A.queue_id, A.strategy_id, A.result_id, A.base_rule_id, A.rule_version_nbr,
         A.contact_type, A.contact_value, A.parent_alert_type, A.parent_alert_value, A.gmt_offset, A.fraud_score,
         A.hwm_fraud_score, A.init_fraud_score, A.init_cmx_tran_id, A.init_smh_acct_type, A.init_smh_activity_type,
         A.lst_transaction_amt, A.lst_transaction_timestamp, A.create_user, A.create_timestamp, A.lstupdt_user,
         A.lstupdt_timestamp, A.next_service_timestamp, A.system_service_timestamp,
         C.USERNAME AS CHECKOUT_USER, C.CHECKOUT_TIMESTAMP, A.tenant_multi_org_id, MO.NAME AS ORG_NODE_NAME, S.NAME AS STRATEGY_DESCRIPTION,
         COALESCE(S.GRID_TEMPLATE_ID, -1) AS STRATEGY_GRID_TEMPLATE_ID, A.alert_reason,
         FCM_ALERT_RULE_NAME(A.base_rule_id, A.rule_version_nbr) AS RULE_NAME, T.NAME AS TENANT_ORG_NODE_NAME
    FROM fcm_alert A JOIN FCM_ALERT_CHECKOUT C ON C.ALERT_ID = A.alert_id
      LEFT JOIN FCM_MULTI_ORG MO ON MO.MULTI_ORG_ID = A.multi_org_id LEFT JOIN FCM_STRATEGY S ON S.STRATEGY_ID = A.strategy_id
      LEFT JOIN FCM_MULTI_ORG T ON T.MULTI_ORG_ID = COALESCE(A.tenant_multi_org_id, MO.TENANT_MULTI_ORG_ID)
   WHERE A.alert_id = p_alert_id AND C.USERNAME = p_username;
END$$

-- Saves an analyst's action on an alert of the given version: the action is recorded, the alert takes
-- the call result (a result that does not pend closes it), the reroute queue and the next service
-- time, and the checkout ends unless it is kept. The alert update comes last, so its row count is
-- the procedure's: 0 when another user changed the alert first.
DROP PROCEDURE IF EXISTS FCM_SAVE_ACTION$$
CREATE PROCEDURE FCM_SAVE_ACTION(IN p_alert_id BIGINT, IN p_version INT, IN p_result_id INT, IN p_reroute_queue_id BIGINT,
    IN p_next_service DATETIME(6), IN p_action_type VARCHAR(8), IN p_username VARCHAR(64), IN p_keep_checkout CHAR(1),
    IN p_fraud_type VARCHAR(8), IN p_memo_text VARCHAR(4000), IN p_sys_block_code VARCHAR(8), IN p_sys_block_action VARCHAR(16),
    IN p_sys_block_until DATETIME(6), IN p_tran_block_code VARCHAR(8), IN p_tran_block_action VARCHAR(16), IN p_tran_block_until DATETIME(6))
BEGIN
  INSERT INTO fcm_alert_action (alert_id, alert_type, alert_value, action_type, action_timestamp, queue_id, strategy_id,
      result_id, fraud_score, create_user, create_timestamp, fraud_type_code, memo_text, system_block_code, system_block_action,
      system_block_until, transaction_block_code, transaction_block_action, transaction_block_until)
    SELECT alert_id, alert_type, alert_value, COALESCE(p_action_type, 'UPDATE'), CURRENT_TIMESTAMP, queue_id, strategy_id,
      p_result_id, fraud_score, p_username, CURRENT_TIMESTAMP, p_fraud_type, p_memo_text, p_sys_block_code, p_sys_block_action,
      p_sys_block_until, p_tran_block_code, p_tran_block_action, p_tran_block_until
      FROM fcm_alert WHERE alert_id = p_alert_id AND COALESCE(alert_version_nbr, 0) = p_version;
  IF COALESCE(p_keep_checkout, 'N') <> 'Y' THEN
    DELETE FROM FCM_ALERT_CHECKOUT WHERE ALERT_ID = p_alert_id AND USERNAME = p_username
       AND EXISTS (SELECT 1 FROM fcm_alert A WHERE A.alert_id = p_alert_id AND COALESCE(A.alert_version_nbr, 0) = p_version);
  END IF;
  UPDATE fcm_alert
     SET result_id = COALESCE(p_result_id, result_id),
         alert_status = CASE WHEN p_reroute_queue_id IS NULL
                              AND EXISTS (SELECT 1 FROM fcm_call_result R WHERE R.result_id = p_result_id AND R.pend_ind = '0')
                             THEN 'CLOSED' ELSE alert_status END,
         queue_id = COALESCE(p_reroute_queue_id, queue_id),
         next_service_timestamp = p_next_service,
         alert_service_cnt = COALESCE(alert_service_cnt, 0) + 1,
         user_service_timestamp = CURRENT_TIMESTAMP,
         alert_version_nbr = COALESCE(alert_version_nbr, 0) + 1,
         lstupdt_user = p_username, lstupdt_timestamp = CURRENT_TIMESTAMP
   WHERE alert_id = p_alert_id AND COALESCE(alert_version_nbr, 0) = p_version;
END$$

-- Checks out the next alert to work: the highest-scored open alert due for service in an active
-- queue of the strategy (or, without a strategy, of the active priority (P, A) strategies of the user's business units that name no users or the user), not held by
-- anybody; the queue priority comes first. Returns it as FCM_CHECKOUT_ALERT does (no row: none left).
DROP PROCEDURE IF EXISTS FCM_NEXT_ALERT$$
CREATE PROCEDURE FCM_NEXT_ALERT(IN p_strategy_id BIGINT, IN p_username VARCHAR(64))
BEGIN
  DECLARE v_alert_id BIGINT DEFAULT NULL;
  SELECT MIN(X.alert_id) INTO v_alert_id FROM (
    SELECT A.alert_id FROM fcm_alert A JOIN fcm_queue Q ON Q.queue_id = A.queue_id
     WHERE COALESCE(A.alert_status, 'OPEN') <> 'CLOSED' AND COALESCE(Q.queue_status, 'ACTIVE') = 'ACTIVE'
       AND (A.next_service_timestamp IS NULL OR A.next_service_timestamp <= CURRENT_TIMESTAMP)
       AND NOT EXISTS (SELECT 1 FROM FCM_ALERT_CHECKOUT C WHERE C.ALERT_ID = A.alert_id)
       AND ((p_strategy_id IS NOT NULL AND Q.strategy_id = p_strategy_id)
         OR (p_strategy_id IS NULL AND Q.strategy_id IN (SELECT S.STRATEGY_ID FROM FCM_STRATEGY S JOIN FCM_USER U ON U.USERNAME = p_username
               WHERE S.STATUS = 'ACTIVE' AND S.SERVICE_MODE IN ('P', 'A') AND EXISTS (SELECT 1 FROM FCM_USER_BUSINESS_UNIT UB
                 WHERE UB.USER_ID = U.USER_ID AND UB.BUSINESS_UNIT_ID = COALESCE(S.BUSINESS_UNIT_ID, -1))
               AND (NOT EXISTS (SELECT 1 FROM FCM_STRATEGY_USER SU WHERE SU.STRATEGY_ID = S.STRATEGY_ID)
                 OR EXISTS (SELECT 1 FROM FCM_STRATEGY_USER SU WHERE SU.STRATEGY_ID = S.STRATEGY_ID AND SU.USER_ID = U.USER_ID)))))
     ORDER BY COALESCE(Q.queue_priority, 0), A.fraud_score DESC, A.alert_id
     LIMIT 1) X;
  CALL FCM_CHECKOUT_ALERT(v_alert_id, p_username, 0);
END$$

-- Creates an alert an analyst raises by hand on an entity, in the given queue and multi-org node,
-- and checks it out to the analyst (returned as FCM_CHECKOUT_ALERT does).
DROP PROCEDURE IF EXISTS FCM_NEW_MANUAL_ALERT$$
CREATE PROCEDURE FCM_NEW_MANUAL_ALERT(IN p_alert_type VARCHAR(16), IN p_alert_value VARCHAR(100), IN p_parent_type VARCHAR(16),
    IN p_parent_value VARCHAR(100), IN p_contact_type VARCHAR(16), IN p_contact_value VARCHAR(64), IN p_queue_id BIGINT,
    IN p_multi_org_name VARCHAR(64), IN p_username VARCHAR(64), IN p_alert_reason VARCHAR(256))
BEGIN
  INSERT INTO fcm_alert (alert_type, alert_value, alert_version_nbr, alert_status, alert_origin, alert_service_cnt, tenant_multi_org_id,
      multi_org_id, queue_id, strategy_id, contact_type, contact_value, parent_alert_type, parent_alert_value, fraud_score,
      create_user, create_timestamp, queue_entry_timestamp, alert_reason)
    SELECT p_alert_type, p_alert_value, 0, 'ACTIVE', 'MANUAL', 0, M.TENANT_MULTI_ORG_ID, M.MULTI_ORG_ID, p_queue_id, Q.strategy_id,
      p_contact_type, p_contact_value, p_parent_type, p_parent_value, 0, p_username, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, p_alert_reason
      FROM fcm_queue Q LEFT JOIN FCM_MULTI_ORG M ON M.NAME = p_multi_org_name
     WHERE Q.queue_id = p_queue_id;
  IF ROW_COUNT() > 0 THEN
    CALL FCM_CHECKOUT_ALERT(LASTVAL(fcm_alert_seq), p_username, 0);
  END IF;
END$$
