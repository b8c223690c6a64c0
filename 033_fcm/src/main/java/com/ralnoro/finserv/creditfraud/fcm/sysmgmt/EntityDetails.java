/*
 * Holds one entity detail metadata record for the incremental loaders. It has a group and property
 * pair with origGroup and origProperty counterparts, a type, a secured value kept as a string,
 * fulfillment and call script vars, a masking type, a last update user and a version. It has only
 * getters and setters, with strings starting empty and the version at -1.
 */
package com.ralnoro.finserv.creditfraud.fcm.sysmgmt;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is the JavaBean object for the FCM_ENTITY_DETAIL_METADATA table.
 */
public class EntityDetails extends IncrementalLoader {
  /**
   * Equal to the value in DataMasking; serialization also matches on class name, so both classes
   * can share it.
   */
  private static final long serialVersionUID = -6581348150873895204L;
  private final static Log log = LogFactory.getLog(EntityDetails.class);
  /**
   * The orig pair is held apart from group and property and changes only through its own setters.
   */
  private String origGroup = "";
  private String origProperty = "";
  private String group = "";
  private String property = "";
  private String type = "";
  /**
   * A String rather than a boolean, so whatever text the caller sets is kept as is.
   */
  private String secured = "";
  private String fulfillmentVar = "";
  private String callScriptVar = "";
  /**
   * Stored as a plain string; nothing here checks it against the maskingType of a DataMasking
   * record.
   */
  private String maskingType = "";
  /**
   * Not the inherited lastUpdatedUser; both exist on every instance and are set separately.
   */
  private String lastUpdateUser = "";
  private int version = -1;
  public static String ENTITY_DETAILS_TABLE_NAME = "FCM_ENTITY_DETAIL_METADATA";
  
  public String getGroup() {
    return group;
  }
  public void setGroup(String group) {
    this.group = group;
  }
  public String getProperty() {
    return property;
  }
  public void setProperty(String property) {
    this.property = property;
  }
  public String getType() {
    return type;
  }
  public void setType(String type) {
    this.type = type;
  }
  public String getSecured() {
    return secured;
  }
  public void setSecured(String secured) {
    this.secured = secured;
  }
  public String getFulfillmentVar() {
    return fulfillmentVar;
  }
  public void setFulfillmentVar(String fulfillmentVar) {
    this.fulfillmentVar = fulfillmentVar;
  }
  public String getCallScriptVar() {
    return callScriptVar;
  }
  public void setCallScriptVar(String callScriptVar) {
    this.callScriptVar = callScriptVar;
  }
  public String getOrigGroup() {
    return origGroup;
  }
  public void setOrigGroup(String origGroup) {
    this.origGroup = origGroup;
  }
  public String getOrigProperty() {
    return origProperty;
  }
  public void setOrigProperty(String origProperty) {
    this.origProperty = origProperty;
  }
  public String getMaskingType() {
    return maskingType;
  }
  public void setMaskingType(String maskingType) {
    this.maskingType = maskingType;
  }
  public String getLastUpdateUser() {
    return lastUpdateUser;
  }
  public void setLastUpdateUser(String lastUpdateUser) {
    this.lastUpdateUser = lastUpdateUser;
  }
  public int getVersion() {
    return version;
  }
  public void setVersion(int version) {
    this.version = version;
  }
}
