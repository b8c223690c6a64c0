/*
 * Holds one entry of a coded lookup: an id, a segment with its code, variable, locale and
 * description, and a parent code and variable, with loader state from IncrementalLoader. Accessors
 * are plain reads and writes with no validation, so keeping the segment and parent fields
 * consistent is left to the caller.
 */
package com.ralnoro.finserv.creditfraud.fcm.sysmgmt;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
 * CodeDescription bean
 *
 */
public class CodeDescription extends IncrementalLoader  
{
	private static final Logger log = LogManager.getLogger(CodeDescription.class);

    /**
     * enumId starts at 0 and every string at "", so a fresh instance never returns null unless a
     * setter is passed null.
     */
    private long enumId = 0;
    private String enumSegment ="";
    private String enumSegmentCode ="";
    private String enumSegmentVar = "";
    private String enumSegmentLocale ="";
    private String enumSegmentDesc ="";
    /**
     * Parent code and variable sit beside the segment's own code and variable; nothing here checks
     * that the parent exists or differs from the segment.
     */
    private String enumParentCode ="";
    private String enumParentVar = "";
    public static String ENUM_TABLE_NAME = "FCM_ENUM";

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
