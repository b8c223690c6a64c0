/*
 * Holds one FCM_ENUM entry for the incremental loaders: a numeric id, a segment with its code,
 * var, locale and description, and a parent code and var. It has only getters and setters. Every
 * field starts at 0 or an empty string, and the shared mode, action, error and update fields come
 * from IncrementalLoader.
 */
package com.ralnoro.finserv.creditfraud.fcm.sysmgmt;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is the JavaBean object for the FCM_ENUM table.
 */
public class CodeDescription extends IncrementalLoader  {
	private final static Log log = LogFactory.getLog(CodeDescription.class);
	private long enumId=0;
    /**
     * The five segment strings are stored independently; no setter checks that code, var, locale
     * and description belong together.
     */
    private String enumSegment="";
    private String enumSegmentCode="";
    private String enumSegmentVar="";
    private String enumSegmentLocale="";
    private String enumSegmentDesc="";
    /**
     * Parent code and var are kept as strings only; nothing here links them to another
     * CodeDescription instance.
     */
    private String enumParentCode="";
    private String  enumParentVar="";
    /**
     * Not final, so it can be reassigned at run time for every user of the class.
     */
    public static String ENUM_TABLE_NAME="FCM_ENUM";
    public long getEnumId() {
        return enumId;
    }
    public void setEnumId(long enumId) {
        this.enumId = enumId;
    }
    public String getEnumParentCode() {
        return enumParentCode;
    }
    public void setEnumParentCode(String enumParentCode) {
        this.enumParentCode = enumParentCode;
    }
    public String getEnumParentVar() {
        return enumParentVar;
    }
    public void setEnumParentVar(String enumParentVar) {
        this.enumParentVar = enumParentVar;
    }
    public String getEnumSegment() {
        return enumSegment;
    }
    public void setEnumSegment(String enumSegment) {
        this.enumSegment = enumSegment;
    }
    public String getEnumSegmentCode() {
        return enumSegmentCode;
    }
    public void setEnumSegmentCode(String enumSegmentCode) {
        this.enumSegmentCode = enumSegmentCode;
    }
    public String getEnumSegmentDesc() {
        return enumSegmentDesc;
    }
    public void setEnumSegmentDesc(String enumSegmentDesc) {
        this.enumSegmentDesc = enumSegmentDesc;
    }
    public String getEnumSegmentLocale() {
        return enumSegmentLocale;
    }
    public void setEnumSegmentLocale(String enumSegmentLocale) {
        this.enumSegmentLocale = enumSegmentLocale;
    }
    public String getEnumSegmentVar() {
        return enumSegmentVar;
    }
    public void setEnumSegmentVar(String enumSegmentVar) {
        this.enumSegmentVar = enumSegmentVar;
    }
}
