/*
 * Holds the settings of one alert type as a serializable bean, with a private field and a getter
 * and setter pair for each value. Every field starts with a default, so a new instance already has
 * empty strings for most text, a default image path, fixed numeric ids and lengths, a version of
 * zero and all four flags false. Only the parent alert type starts as null. None of the setters
 * check or convert their input.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import java.io.Serializable;

public class AlertType implements Serializable {

  /**
   * A fixed serial version id; changing it makes instances serialized under the old value fail to
   * deserialize.
   */
  private static final long serialVersionUID = 6963331606473971890L;

  private String  _alertType = "";
  private String  _contactType = "";
  private String  _parentAlertType = null; // nullable
  private String  _localDemoAlertType = "";
  private String  _alertTypeName = "";
  private String  _alertTypeShortName = "";
  private String  _alertTypeDesc = "";
  private String  _alertTypeLabel = "";
  private String  _imgSrc = "analyst/images/entityType.DEFAULT.gif";
  private String  _tranViewAlertType = "";
  private String  _lastUpdateUser = "";
  /**
   * Starts at 0, and setVersion stores whatever the caller passes, since nothing in this bean
   * increments it.
   */
  private int  _version = 0;
  /**
   * Default key field id, carried by every new instance until setKeyfieldId replaces it.
   */
  private int  _keyfieldId = 1202;
  private int  _ruleSegmentId = 73;
  /**
   * The minimum lengths start at 4 and 13, and their setters accept any int, including zero or a
   * negative value.
   */
  private int  _localSearchMinLen = 4;
  private int  _realTimeFetchMinLen = 13;

  private boolean _highlightable = false;
  private boolean _tranMarkable = false;
  /**
   * Despite its name this is a plain flag, not a time value, and like the other three flags it
   * starts false.
   */
  private boolean _expirationTimestamp = false;
  private boolean _localSuspension = false;
 
  public String getAlertType() {
    return _alertType;
  }
  /**
   * Setters store the argument as given, with no trimming or null check, so passing null replaces
   * the empty default and the getter then returns null.
   */
  public void setAlertType(String alertType) {
    _alertType = alertType;
  }
  public String getContactType() {
    return _contactType;
  }
  public void setContactType(String contactType) {
    _contactType = contactType;
  }
  /**
   * Returns null when no parent was ever set, unlike the other text getters, which start out
   * empty.
   */
  public String getParentAlertType() {
    return _parentAlertType;
  }
  public void setParentAlertType(String parentAlertType) {
    _parentAlertType = parentAlertType;
  }
  public String getLocalDemoAlertType() {
    return _localDemoAlertType;
  }
  public void setLocalDemoAlertType(String localDemoAlertType) {
    _localDemoAlertType = localDemoAlertType;
  }
  public String getAlertTypeName() {
    return _alertTypeName;
  }
  public void setAlertTypeName(String alertTypeName) {
    _alertTypeName = alertTypeName;
  }
  public String getAlertTypeShortName() {
    return _alertTypeShortName;
  }
  public void setAlertTypeShortName(String alertTypeShortName) {
    _alertTypeShortName = alertTypeShortName;
  }
  public String getAlertTypeDesc() {
    return _alertTypeDesc;
  }
  public void setAlertTypeDesc(String alertTypeDesc) {
    _alertTypeDesc = alertTypeDesc;
  }
  public String getAlertTypeLabel() {
    return _alertTypeLabel;
  }
  public void setAlertTypeLabel(String alertTypeLabel) {
    _alertTypeLabel = alertTypeLabel;
  }
  public String getImgSrc() {
    return _imgSrc;
  }
  public void setImgSrc(String imgSrc) {
    _imgSrc = imgSrc;
  }
  public String getTranViewAlertType() {
    return _tranViewAlertType;
  }
  public void setTranViewAlertType(String tranViewAlertType) {
    _tranViewAlertType = tranViewAlertType;
  }
  public int getKeyfieldId() {
    return _keyfieldId;
  }
  public void setKeyfieldId(int keyfieldId) {
    _keyfieldId = keyfieldId;
  }
  public int getRuleSegmentId() {
    return _ruleSegmentId;
  }
  public void setRuleSegmentId(int ruleSegmentId) {
    _ruleSegmentId = ruleSegmentId;
  }
  public int getLocalSearchMinLen() {
    return _localSearchMinLen;
  }
  public void setLocalSearchMinLen(int localSearchMinLen) {
    _localSearchMinLen = localSearchMinLen;
  }
  public int getRealTimeFetchMinLen() {
    return _realTimeFetchMinLen;
  }
  public void setRealTimeFetchMinLen(int realTimeFetchMinLen) {
    _realTimeFetchMinLen = realTimeFetchMinLen;
  }
  public boolean isHighlightable() {
    return _highlightable;
  }
  public void setHighlightable(boolean highlightable) {
    _highlightable = highlightable;
  }
  public boolean isTranMarkable() {
    return _tranMarkable;
  }
  public void setTranMarkable(boolean tranMarkable) {
    _tranMarkable = tranMarkable;
  }
  public boolean isExpirationTimestamp() {
    return _expirationTimestamp;
  }
  public void setExpirationTimestamp(boolean expirationTimestamp) {
    _expirationTimestamp = expirationTimestamp;
  }
  public boolean isLocalSuspension() {
    return _localSuspension;
  }
  public void setLocalSuspension(boolean localSuspension) {
    _localSuspension = localSuspension;
  }
  public int getVersion() {
    return _version;
  }
  public void setVersion(int version) {
    _version = version;
  }
  public String getLastUpdateUser() {
    return _lastUpdateUser;
  }
  public void setLastUpdateUser(String lastUpdateUser) {
    _lastUpdateUser = lastUpdateUser;
  }
}
