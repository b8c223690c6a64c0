/*
 * Carries one analyst's decision on a fraud alert between a Struts request and the action code:
 * the call result, reroute or reschedule, memo, outbound letter, email and SMS choices, alternate
 * contact details, blocks, and which transactions were marked fraud or non-fraud. Date inputs
 * arrive as strings and are parsed only when their getters are first called, using configured
 * formats and the analyst's time zone, so `analystTimeZone` must be populated before any date-time
 * getter runs. `reset` returns the fields to their empty state before each population, and
 * `toString` dumps every declared field by reflection for logging.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.form;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class AlertForm extends ActionForm {

    private static final long serialVersionUID = 4481604969129400399L;
    /**
     * Looked up from the application registry once, when the class is loaded, and shared by all
     * instances; the two format fields below read their properties through it.
     */
    private static ConfigurationService CONFIG_SERVICE = (ConfigurationService) AppRegistryFactory.getAppRegistry()
            .getBean("configurationService");

    /**
     * Pattern used for every date-time string this form parses. It is read again for each new
     * instance, so a changed property applies to forms created afterwards. It falls back to
     * day/month/year with 24-hour time when the property is absent.
     */
    private String dateTimeFormat = CONFIG_SERVICE.getSystemPropertyValue("webapp.date.time.format", "dd/MM/yyyy HH:mm:ss");
    /**
     * Date-only pattern used just by the transaction start and end date getters.
     */
    private String dateFormat = CONFIG_SERVICE.getSystemPropertyValue("webapp.date.format", "dd/MM/yyyy");

    private long alertID;
    private String callResult;
    private String rescheduleDateStr;
    private Date rescheduleDateTime;
    private String rerouteDateStr;
    private Date rerouteDateTime;
    private String rerouteToQueue;
    private String fraudType;
    private String memoTemplateID;
    private String memoText;
    private String letterTemplateID;
    private String emailTemplateID;
    private String smsTemplateID;
    private String letterTemplateHostKey;
    private String emailTemplateHostKey;
    private String smsTemplateHostKey;
    private String textProofCode1;
    private String textProofCode2;
    private String textProofCode3;
    private String altName1;
    private String altName2;
    private String altAddress1;
    private String altAddress2;
    private String altCity;
    private String altStateProvinceCode;
    private String altPostalCode;
    private boolean msgHomePhoneFlag;
    private boolean msgWorkPhoneFlag;
    private boolean msgMobilePhoneFlag;

    private boolean sendSecureMessage;
    private boolean sendEmailFlag;
    private boolean sendLetterFlag;
    private boolean sendSmsFlag;

    private boolean invalidContactDetails;
    private int alertVersion;

    private String systemBlock;
    private String systemBlockUntilStr;
    private Date systemBlockUntil;

    private String transactionBlock;
    private Date transactionBlockUntil;
    private String transactionBlockUntilStr;

    /**
     * Keys come from the first argument of `setCfTrans` and values from its second. The map
     * instance is created once and cleared by `reset`, never replaced, so any reference handed out
     * by the getter sees later changes.
     */
    private Map<String, String> confirmedFraudTransactionsMap = new HashMap<String, String>();
    private Map<String, String> nonFraudTransactionsMap = new HashMap<String, String>();
    private boolean lastCall;
    private String analystTimeZone;

    private String transactionsStartDateStr;
    private String transactionsEndDateStr;
    private String totalTransactionAmount;
    private String notes;

    private String merchantCountryNames;

    public boolean isLastCall() {
        return lastCall;
    }

    public void setLastCall(boolean lastCall) {
        this.lastCall = lastCall;
    }

    public long getAlertID() {
        return alertID;
    }

    public void setAlertID(long id) {
        this.alertID = id;
    }

    public int getAlertVersion() {
        return alertVersion;
    }

    public void setAlertVersion(int alertVersion) {
        this.alertVersion = alertVersion;
    }

    public String getCallResult() {
        return callResult;
    }

    public void setCallResult(String callResult) {
        this.callResult = callResult;
    }

    public String getFraudType() {
        return fraudType;
    }

    public void setFraudType(String fraudType) {
        this.fraudType = fraudType;
    }

    public String getMemoText() {
        return memoText;
    }

    public void setMemoText(String memoText) {
        this.memoText = memoText;
    }

    public String getMemoTemplateID() {
        return memoTemplateID;
    }

    public void setMemoTemplateID(String memoTemplateID) {
        this.memoTemplateID = memoTemplateID;
    }

    public String getRerouteToQueue() {
        return rerouteToQueue;
    }

    public void setRerouteToQueue(String queue) {
        this.rerouteToQueue = queue;
    }

    public Date getSystemBlockUntil() {
        // Parses lazily and caches the result. Once a non-null date is cached, a later
        // `setSystemBlockUntilStr` has no effect until `reset` clears the cache. A null parse
        // result is not cached, so the next call parses again.
        if (systemBlockUntil == null) {
            systemBlockUntil = convertToDate(systemBlockUntilStr);
        }
        return systemBlockUntil;
    }

    public void setSystemBlockUntilStr(String untilStr) {
        this.systemBlockUntilStr = untilStr;
    }

    public String getSystemBlock() {
        return systemBlock;
    }

    public void setSystemBlock(String systemBlock) {
        this.systemBlock = systemBlock;
    }

    public String getLetterTemplateID() {
        return letterTemplateID;
    }

    public void setLetterTemplate(String template) {
        // Splits at the first underscore: "12_ABC" gives ID "12" and host key "ABC", and "12_A_B"
        // gives "12" and "A_B". A value without an underscore makes `indexOf` return -1, so
        // `substring(0, -1)` throws `StringIndexOutOfBoundsException`; a null value throws
        // `NullPointerException`.
        this.letterTemplateID = template.substring(0, template.indexOf('_'));
        this.letterTemplateHostKey = template.substring(template.indexOf('_') + 1);
    }

    public String getEmailTemplateID() {
        return emailTemplateID;
    }

    public void setEmailTemplate(String template) {
        // Same split as the letter template: the text before the first underscore is the ID and
        // the rest is the host key, and the value must contain an underscore.
        this.emailTemplateID = template.substring(0, template.indexOf('_'));
        this.emailTemplateHostKey = template.substring(template.indexOf('_') + 1);
    }

    public String getSmsTemplateID() {
        return smsTemplateID;
    }

    public void setSmsTemplate(String template) {
        // Same split as the letter and email templates; a value like "7_SMSKEY" yields ID "7" and
        // host key "SMSKEY".
        this.smsTemplateID = template.substring(0, template.indexOf('_'));
        this.smsTemplateHostKey = template.substring(template.indexOf('_') + 1);
    }

    public String getLetterTemplateHostKey() {
        return letterTemplateHostKey;
    }

    public String getEmailTemplateHostKey() {
        return emailTemplateHostKey;
    }

    public String getSmsTemplateHostKey() {
        return smsTemplateHostKey;
    }

    public String getTextProofCode1() {
        return textProofCode1;
    }

    public void setTextProofCode1(String textProofCode1) {
        this.textProofCode1 = textProofCode1;
    }

    public String getTextProofCode2() {
        return textProofCode2;
    }

    public void setTextProofCode2(String textProofCode2) {
        this.textProofCode2 = textProofCode2;
    }

    public String getTextProofCode3() {
        return textProofCode3;
    }

    public void setTextProofCode3(String textProofCode3) {
        this.textProofCode3 = textProofCode3;
    }

    public String getAltName1() {
        return altName1;
    }

    public void setAltName1(String altName1) {
        this.altName1 = altName1;
    }

    public String getAltName2() {
        return altName2;
    }

    public void setAltName2(String altName2) {
        this.altName2 = altName2;
    }

    public String getAltAddress1() {
        return altAddress1;
    }

    public void setAltAddress1(String altAddress1) {
        this.altAddress1 = altAddress1;
    }

    public String getAltAddress2() {
        return altAddress2;
    }

    public void setAltAddress2(String altAddress2) {
        this.altAddress2 = altAddress2;
    }

    public String getAltCity() {
        return altCity;
    }

    public void setAltCity(String altCity) {
        this.altCity = altCity;
    }

    public String getAltStateProvinceCode() {
        return altStateProvinceCode;
    }

    public void setAltStateProvinceCode(String altStateProvinceCode) {
        this.altStateProvinceCode = altStateProvinceCode;
    }

    public String getAltPostalCode() {
        return altPostalCode;
    }

    public void setAltPostalCode(String altPostalCode) {
        this.altPostalCode = altPostalCode;
    }

    public boolean isMsgHomePhoneFlag() {
        return msgHomePhoneFlag;
    }

    public void setMsgHomePhoneFlag(boolean msgHomePhoneFlag) {
        this.msgHomePhoneFlag = msgHomePhoneFlag;
    }

    public boolean isMsgWorkPhoneFlag() {
        return msgWorkPhoneFlag;
    }

    public void setMsgWorkPhoneFlag(boolean msgWorkPhoneFlag) {
        this.msgWorkPhoneFlag = msgWorkPhoneFlag;
    }

    public boolean isMsgMobilePhoneFlag() {
        return msgMobilePhoneFlag;
    }

    public void setMsgMobilePhoneFlag(boolean msgMobilePhoneFlag) {
        this.msgMobilePhoneFlag = msgMobilePhoneFlag;
    }

    public boolean isSendSecureMessage() {
        return sendSecureMessage;
    }

    public void setSendSecureMessage(boolean sendSecureMessage) {
        this.sendSecureMessage = sendSecureMessage;
    }

    public boolean isSendEmailFlag() {
        return sendEmailFlag;
    }

    public void setSendEmailFlag(boolean sendEmailFlag) {
        this.sendEmailFlag = sendEmailFlag;
    }

    public boolean isSendLetterFlag() {
        return sendLetterFlag;
    }

    public void setSendLetterFlag(boolean sendLetterFlag) {
        this.sendLetterFlag = sendLetterFlag;
    }

    public boolean isSendSmsFlag() {
        return sendSmsFlag;
    }

    public void setSendSmsFlag(boolean sendSmsFlag) {
        this.sendSmsFlag = sendSmsFlag;
    }

    /**
     * Returns its argument unchanged and reads no field, so nothing stored by `setCfTrans` or
     * `setOkTrans` is ever returned here.
     */
    public String getTrans(String id) {
        return id;
    }

    public boolean isInvalidContactDetails() {
        return invalidContactDetails;
    }

    public void setInvalidContactDetails(boolean invalidContactDetails) {
        this.invalidContactDetails = invalidContactDetails;
    }

    public String getTransactionBlock() {
        return transactionBlock;
    }

    public void setTransactionBlock(String transactionBlock) {
        this.transactionBlock = transactionBlock;
    }

    public Date getTransactionBlockUntil() {
        // Same lazy parse-and-cache as the system block date, in the analyst time zone current at
        // the first call.
        if (transactionBlockUntil == null) {
            transactionBlockUntil = convertToDate(transactionBlockUntilStr);
        }
        return transactionBlockUntil;
    }

    public void setTransactionBlockUntilStr(String untilStr) {
        this.transactionBlockUntilStr = untilStr;
    }

    public Date getRescheduleDateTime() {
        // Parses the string given to `setRescheduleStr`. The setter and getter names do not form a
        // matching bean property pair, so the string arrives only through `setRescheduleStr`.
        if (rescheduleDateTime == null) {
            rescheduleDateTime = convertToDate(rescheduleDateStr);
        }
        return rescheduleDateTime;
    }

    public void setRescheduleStr(String dateStr) {
        this.rescheduleDateStr = dateStr;
    }

    public String getAnalystTimeZone() {
        return analystTimeZone;
    }

    public void setAnalystTimeZone(String analystTimeZone) {
        this.analystTimeZone = analystTimeZone;
    }

    public Date getRerouteDateTime() {
        // Parses the string given to `setRerouteStr`, with the same caching rule: a non-null date,
        // once parsed, stays until `reset`.
        if (rerouteDateTime == null) {
            rerouteDateTime = convertToDate(rerouteDateStr);
        }
        return rerouteDateTime;
    }

    public void setRerouteStr(String dateStr) {
        this.rerouteDateStr = dateStr;
    }

    public void setCfTrans(String type, String idStr) {
        // Blank or all-space IDs are skipped, so an unticked or empty input leaves the map
        // unchanged. A repeated `type` key replaces the earlier ID.
        if (!StringUtil.isEmptyIgnoreSpace(idStr)) {
            confirmedFraudTransactionsMap.put(type, idStr);
        }
    }

    public void setOkTrans(String type, String idStr) {
        // Same rule as `setCfTrans`, but into the non-fraud map. A type may end up in both maps if
        // both setters receive it.
        if (!StringUtil.isEmptyIgnoreSpace(idStr)) {
            nonFraudTransactionsMap.put(type, idStr);
        }
    }

    /**
     * Returns the live map rather than a copy, so callers see entries added later and lose them
     * when `reset` clears it.
     */
    public Map<String, String> getConfirmedFraudTransactionsMap() {
        return confirmedFraudTransactionsMap;
    }

    public Map<String, String> getNonFraudTransactionsMap() {
        return nonFraudTransactionsMap;
    }

    private Date convertToDate(String sDate) {
        // Uses the analyst time zone as set at call time. `TimeZone.getTimeZone` returns GMT for
        // an ID it does not recognise, so a bad zone string shifts parsed times instead of
        // failing.
        return DateUtil.convertToDate(sDate, dateTimeFormat, TimeZone.getTimeZone(analystTimeZone));
    }

    private Date convertToDateOnly(String sDate) {
        // No time zone is passed here, unlike `convertToDate`, so date-only values are parsed
        // without the analyst's zone.
        return DateUtil.convertToDate(sDate, dateFormat);
    }

    public void reset(ActionMapping mapping, HttpServletRequest request) {
        // Struts calls this before copying request parameters into the form, so every field starts
        // empty for each request and flags missing from the request stay false.
        reset();
    }

    public void reset() {
        alertID = 0;
        callResult = null;
        fraudType = null;
        rerouteToQueue = null;
        memoText = null;
        memoTemplateID = null;
        letterTemplateID = null;
        emailTemplateID = null;
        smsTemplateID = null;
        textProofCode1 = null;
        textProofCode2 = null;
        textProofCode3 = null;
        altName1 = null;
        altName2 = null;
        altAddress1 = null;
        altAddress2 = null;
        altCity = null;
        altStateProvinceCode = null;
        altPostalCode = null;
        msgHomePhoneFlag = false;
        msgWorkPhoneFlag = false;
        msgMobilePhoneFlag = false;
        sendSecureMessage = false;
        sendEmailFlag = false;
        sendLetterFlag = false;
        sendSmsFlag = false;
        systemBlockUntil = null;
        systemBlockUntilStr = null;
        systemBlock = "";
        transactionBlock = "";
        // The maps are cleared in place instead of replaced, keeping the same instances the
        // getters return.
        confirmedFraudTransactionsMap.clear();
        nonFraudTransactionsMap.clear();
        lastCall = false;
        invalidContactDetails = false;
        transactionBlock = null;
        transactionBlockUntil = null;
        transactionBlockUntilStr = null;
        rescheduleDateTime = null;
        rescheduleDateStr = null;
        rerouteDateTime = null;
        rerouteDateStr = null;
        analystTimeZone = null;
        transactionsStartDateStr = null;
        transactionsEndDateStr = null;
        totalTransactionAmount = null;
        notes = null;
        merchantCountryNames = null;
    }

    public String toString() {
        // The capacity of 3000 characters only presizes the buffer; longer output grows it.
        StringBuffer sb = new StringBuffer(3000);
        // Reads the fields declared on the runtime class, including static ones such as the
        // configuration service and serial version. A subclass instance would list only the
        // subclass's own fields.
        Field fields[] = this.getClass().getDeclaredFields();
        sb.append("FORM-------------------------------------------------\r\n");
        for (int i = 0; i < fields.length; i++) {
            try {
                // Each branch calls `get` again instead of reusing one value, so a field is read
                // up to three times. Null is printed as [null] before any type test, which keeps
                // the `instanceof` checks from seeing null.
                if (fields[i].get(this) == null) {
                    sb.append(fields[i].getName()).append(" =\t[null]\r\n");
                } else if (fields[i].get(this) instanceof List) {
                    sb.append(fields[i].getName()).append(" [List] =\t")
                            .append("{").append(ListUtil.convertToString((List) fields[i].get(this), "")).append("}\r\n");
                } else if (fields[i].get(this) instanceof Map) {
                    sb.append(fields[i].getName()).append(" [Map] =\t")
                            .append("{").append(convertMapToString((Map<String, String>) fields[i].get(this))).append("}\r\n");
                } else {
                    sb.append(fields[i].getName()).append(" =\t").append(fields[i].get(this)).append("\r\n");
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    private String convertMapToString(Map<String, String> map) {
        // Null and empty maps both give an empty string, so the caller prints "{}" for them.
        if ((map == null) || (map.size() <= 0)) return "";
        StringBuffer buf = new StringBuffer();
        Set<String> set = map.keySet();
        String name;
        Iterator<String> iter = set.iterator();
        while (iter.hasNext()) {
            name = iter.next();
            // Each entry becomes [key]=, a tab, then the quoted value and a line break plus
            // indentation. For example, {"ATM" -> "55"} gives [ATM]=\t"55" followed by the indent.
            // Entry order follows `HashMap` iteration, which is unspecified.
            buf.append("[").append(name).append("]=\t\"");
            String value = map.get(name);
            buf.append(value).append("\"\r\n \t\t\t\t\t ");
        }
        return buf.toString();
    }

    public Date getTransactionsStartDate() {
        // Unlike the date-time getters, this is not cached: it parses `transactionsStartDateStr`
        // with the date-only format on every call.
        return convertToDateOnly(transactionsStartDateStr);
    }

    public void setTransactionsStartDateStr(String transactionsStartDateStr) {
        this.transactionsStartDateStr = transactionsStartDateStr;
    }

    public Date getTransactionsEndDate() {
        // Parses `transactionsEndDateStr` on every call with the same date-only format, so a later
        // setter call is always reflected.
        return convertToDateOnly(transactionsEndDateStr);
    }

    public void setTransactionsEndDateStr(String transactionsEndDateStr) {
        this.transactionsEndDateStr = transactionsEndDateStr;
    }

    public String getTotalTransactionAmount() {
        return totalTransactionAmount;
    }

    public void setTotalTransactionAmount(String totalTransactionAmount) {
        this.totalTransactionAmount = totalTransactionAmount;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getMerchantCountryNames() {
        return merchantCountryNames;
    }

    public void setMerchantCountryNames(String merchantCountryNames) {
        this.merchantCountryNames = merchantCountryNames;
    }

}
