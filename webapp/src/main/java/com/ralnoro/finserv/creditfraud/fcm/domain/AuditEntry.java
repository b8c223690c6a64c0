/*
 * Audit entries are raw HashMaps that hold their fields under the string key constants declared
 * below, so callers put and get values by those names.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import java.util.HashMap;

/**
 * Domain object for Audit Entries
 */
public class AuditEntry extends HashMap
{
  private static final long serialVersionUID = -8232194292451934465L;

  /**
   * These constants are map keys, not values; because the map is raw, any object type may be
   * stored under them.
   */
  public static final String ALERT_ID = "alertID";
  public static final String QUEUE_ID = "queueID";
  public static final String ELAPSED_TIME = "elapsedTime";
  public static final String DESC = "desc";
  public static final String USERID = "userID";
  public static final String TYPE = "type";
}
