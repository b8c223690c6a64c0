-- IVR service: alerts held by the voice-response system while it calls the customer, and the
-- last run of the auto-fulfilment timer (one row, shared by every server of the application)
CREATE TABLE IF NOT EXISTS FCM_IVR_ALERT (
  ALERT_ID BIGINT NOT NULL PRIMARY KEY,
  USER_ID BIGINT,
  HOLD_TIMESTAMP DATETIME(6)
);
CREATE TABLE IF NOT EXISTS FCM_IVR_TIMER (
  TIMER_NAME VARCHAR(32) NOT NULL PRIMARY KEY,
  LAST_RUN_TIMESTAMP DATETIME(6)
);
INSERT INTO FCM_IVR_TIMER (TIMER_NAME) SELECT 'autoFulfillment' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM FCM_IVR_TIMER WHERE TIMER_NAME = 'autoFulfillment');
-- queues whose alerts are sent an automatic fulfilment (SMS, EML e-mail or LTR letter) by the timer
CREATE TABLE IF NOT EXISTS FCM_IVR_AUTO_FULFILLMENT (
  QUEUE_ID BIGINT NOT NULL PRIMARY KEY,
  SERVICE_METHOD VARCHAR(8) NOT NULL
);
