package com.ralnoro.finserv.creditfraud.fcm.web.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form bean for alert type settings. String fields start as "" and the int fields start at
 * fixed defaults, so getters read sensibly even before any setter runs.
 */
public class AlertTypeForm extends ActionForm {
    /**
     * ActionForm is Serializable. A fixed id keeps serialized instances readable after the class
     * changes.
     */
    private static final long serialVersionUID = -6063688720007244504L;
    /**
     * Defaults to "" rather than null. The setters do not check their input, so null can still be
     * stored later.
     */
    private String alertTypeName = "";
    private String alertTypeShortName = "";
    private String alertTypeLabel = "";
    private String alertTypeDesc = "";
    private String alertType = "";
    private String contactType = "";
    private String parentAlertType = "";
    private String localDemoAlertType = "";
    private String tranViewAlertType = "";
    private String imgSrc = "";
    private int version = 0;
    /**
     * Starts at -99 rather than 0. Any code comparing against the default must use -99.
     */
    private int keyfieldId = -99;
    /**
     * Also starts at -99 rather than 0.
     */
    private int ruleSegmentId = -99;
    /**
     * Default minimum length of 4. The setter stores any int without a range check.
     */
    private int localSearchMinLen = 4;
    /**
     * Default minimum length of 13. The setter stores any int without a range check.
     */
    private int realTimeFetchMinLen = 13;

    private boolean highlightable = false;
    private boolean tranMarkable = false;
    /**
     * Despite its name, this holds only a true/false flag, not a time value.
     */
    private boolean expirationTimestamp = false;
    private boolean localSuspension = false;

    /**
     * @return the alertTypeName
     */
    public String getAlertTypeName() {
        return alertTypeName;
    }
    /**
     * @param alertTypeName the alertTypeName to set
     */
    public void setAlertTypeName(String alertTypeName) {
        this.alertTypeName = alertTypeName;
    }
    /**
     * @return the alertTypeShortName
     */
    public String getAlertTypeShortName() {
        return alertTypeShortName;
    }
    /**
     * @param alertTypeShortName the alertTypeShortName to set
     */
    public void setAlertTypeShortName(String alertTypeShortName) {
        this.alertTypeShortName = alertTypeShortName;
    }
    /**
     * @return the alertTypeLabel
     */
    public String getAlertTypeLabel() {
        return alertTypeLabel;
    }
    /**
     * @param alertTypeLabel the alertTypeLabel to set
     */
    public void setAlertTypeLabel(String alertTypeLabel) {
        this.alertTypeLabel = alertTypeLabel;
    }
    /**
     * @return the alertTypeDesc
     */
    public String getAlertTypeDesc() {
        return alertTypeDesc;
    }
    /**
     * @param alertTypeDesc the alertTypeDesc to set
     */
    public void setAlertTypeDesc(String alertTypeDesc) {
        this.alertTypeDesc = alertTypeDesc;
    }
    /**
     * @return the alertType
     */
    public String getAlertType() {
        return alertType;
    }
    /**
     * @param alertType the alertType to set
     */
    public void setAlertType(String alertType) {
        this.alertType = alertType;
    }
    /**
     * @return the contactType
     */
    public String getContactType() {
        return contactType;
    }
    /**
     * @param contactType the contactType to set
     */
    public void setContactType(String contactType) {
        this.contactType = contactType;
    }
    /**
     * @return the parentAlertType
     */
    public String getParentAlertType() {
        return parentAlertType;
    }
    /**
     * @param parentAlertType the parentAlertType to set
     */
    public void setParentAlertType(String parentAlertType) {
        this.parentAlertType = parentAlertType;
    }
    /**
     * @return the localDemoAlertType
     */
    public String getLocalDemoAlertType() {
        return localDemoAlertType;
    }
    /**
     * @param localDemoAlertType the localDemoAlertType to set
     */
    public void setLocalDemoAlertType(String localDemoAlertType) {
        this.localDemoAlertType = localDemoAlertType;
    }
    /**
     * @return the tranViewAlertType
     */
    public String getTranViewAlertType() {
        return tranViewAlertType;
    }
    /**
     * @param tranViewAlertType the tranViewAlertType to set
     */
    public void setTranViewAlertType(String tranViewAlertType) {
        this.tranViewAlertType = tranViewAlertType;
    }
    /**
     * @return the imgSrc
     */
    public String getImgSrc() {
        return imgSrc;
    }
    /**
     * @param imgSrc the imgSrc to set
     */
    public void setImgSrc(String imgSrc) {
        this.imgSrc = imgSrc;
    }
    /**
     * @return the version
     */
    public int getVersion() {
        return version;
    }
    /**
     * @param version the version to set
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * @return the keyfieldId
     */
    public int getKeyfieldId() {
        return keyfieldId;
    }
    /**
     * @param keyfieldId the keyfieldId to set
     */
    public void setKeyfieldId(int keyfieldId) {
        this.keyfieldId = keyfieldId;
    }
    /**
     * @return the ruleSegmentId
     */
    public int getRuleSegmentId() {
        return ruleSegmentId;
    }
    /**
     * @param ruleSegmentId the ruleSegmentId to set
     */
    public void setRuleSegmentId(int ruleSegmentId) {
        this.ruleSegmentId = ruleSegmentId;
    }
    /**
     * @return the localSearchMinLen
     */
    public int getLocalSearchMinLen() {
        return localSearchMinLen;
    }
    /**
     * @param localSearchMinLen the localSearchMinLen to set
     */
    public void setLocalSearchMinLen(int localSearchMinLen) {
        this.localSearchMinLen = localSearchMinLen;
    }
    /**
     * @return the realTimeFetchMinLen
     */
    public int getRealTimeFetchMinLen() {
        return realTimeFetchMinLen;
    }
    /**
     * @param realTimeFetchMinLen the realTimeFetchMinLen to set
     */
    public void setRealTimeFetchMinLen(int realTimeFetchMinLen) {
        this.realTimeFetchMinLen = realTimeFetchMinLen;
    }
    /**
     * @return the highlightable
     */
    public boolean isHighlightable() {
        return highlightable;
    }
    /**
     * @param highlightable the highlightable to set
     */
    public void setHighlightable(boolean highlightable) {
        this.highlightable = highlightable;
    }
    /**
     * @return the tranMarkable
     */
    public boolean isTranMarkable() {
        return tranMarkable;
    }
    /**
     * @param tranMarkable the tranMarkable to set
     */
    public void setTranMarkable(boolean tranMarkable) {
        this.tranMarkable = tranMarkable;
    }
    /**
     * @return the expirationTimestamp
     */
    public boolean isExpirationTimestamp() {
        return expirationTimestamp;
    }
    /**
     * @param expirationTimestamp the expirationTimestamp to set
     */
    public void setExpirationTimestamp(boolean expirationTimestamp) {
        this.expirationTimestamp = expirationTimestamp;
    }
    /**
     * @return the localSuspension
     */
    public boolean isLocalSuspension() {
        return localSuspension;
    }
    /**
     * @param localSuspension the localSuspension to set
     */
    public void setLocalSuspension(boolean localSuspension) {
        this.localSuspension = localSuspension;
    }
}
