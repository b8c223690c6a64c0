/*
 * Holds one data masking definition for the incremental loaders: its type, name, option and
 * description, plus an origMaskingType, a last update user and a version. It has only getters and
 * setters, with strings starting empty and the version at -1.
 */
package com.ralnoro.finserv.creditfraud.fcm.sysmgmt;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is the JavaBean object for the FCM_DATA_MASKING_DEFINITION table.
 */
public class DataMasking extends IncrementalLoader {
  /**
   * Same number as in EntityDetails; Java serialization also matches on class name, so sharing it
   * causes no clash.
   */
  private static final long serialVersionUID = -6581348150873895204L;
  private final static Log log = LogFactory.getLog(DataMasking.class);
  private String origMaskingType = "";
  private String maskingType = "";
  private String maskingName = "";
  private String maskingOption = "";
  private String maskingDesc = "";
  /**
   * Separate from the lastUpdatedUser field inherited from IncrementalLoader; the two are set and
   * read independently.
   */
  private String lastUpdateUser = "";
  /**
   * Starts at -1 rather than 0, unlike the inherited lstUpdtNbr counter.
   */
  private int version = -1;
  public static String DATA_MASKING_DEFINITION_TABLE_NAME = "FCM_DATA_MASKING_DEFINITION";
  
  public String getMaskingType() {
    return maskingType;
  }
  public void setMaskingType(String maskingType) {
    this.maskingType = maskingType;
  }
  public String getMaskingName() {
    return maskingName;
  }
  public void setMaskingName(String maskingName) {
    this.maskingName = maskingName;
  }
  public String getMaskingOption() {
    return maskingOption;
  }
  public void setMaskingOption(String maskingOption) {
    this.maskingOption = maskingOption;
  }
  public String getMaskingDesc() {
    return maskingDesc;
  }
  public void setMaskingDesc(String maskingDesc) {
    this.maskingDesc = maskingDesc;
  }
  public String getOrigMaskingType() {
    return origMaskingType;
  }
  public void setOrigMaskingType(String origMaskingType) {
    this.origMaskingType = origMaskingType;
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
