/*
 * Struts form bean that carries an analyst's work on one alert between the page and the action:
 * the call outcome, fraud type, memo and letter, email and SMS template choices, alternate contact
 * details, block settings, transactions marked as fraud or not fraud, and what to do after saving.
 * Dates arrive as strings and are parsed with formats read from configuration when each instance
 * is built, in the analyst's time zone and locale, so setAnalystTimeZone and setLocale should be
 * populated before any date getter runs. reset clears the per-request state, and toString dumps
 * every declared field through reflection.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.form;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class AlertForm extends ActionForm {

	private static final long serialVersionUID = 4481604969129400399L;

	/**
	 * Looked up once when the class loads and shared by every instance, so the application
	 * registry must already hold the configurationService bean by then.
	 */
	private static ConfigurationService CONFIG_SERVICE = (ConfigurationService)AppRegistryFactory.getAppRegistry().getBean("configurationService");

	/**
	 * Pattern used by convertToDate for the date-and-time fields; dateFormat below serves
	 * convertToDateOnly.
	 */
	private String dateTimeFormat;
	private String dateFormat;

	{
		// Runs for each new instance before any constructor body, so both formats are set before
		// population; the second argument is the fallback returned when the property is absent.
		dateTimeFormat = CONFIG_SERVICE.getSystemPropertyValue (
				"webapp.date.time.format",			// property name  
				"dd/MM/yyyy HH:mm:ss");				// property default if not found
		
		dateFormat = CONFIG_SERVICE.getSystemPropertyValue (
				"webapp.date.format",				// property name  
				"dd/MM/yyyy");						// property default if not found
	}
	
	private long alertID;
	private String callResult;
	private String resurfaceDateStr;
	/**
	 * Cache of the parsed resurfaceDateStr, filled by getResurfaceDateTime and cleared only by
	 * reset.
	 */
	private Date resurfaceDateTime;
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
	private String transactionBlock; // todo can this be a boolean?
	private Date transactionBlockUntil;
	private String transactionBlockUntilStr;
    /**
     * Keyed by the posted type with the transaction id string as value; reset clears these
     * instances rather than replacing them, so callers holding the map see it emptied.
     */
    private Map<String, String> confirmedFraudTransactionsMap = new HashMap<String, String>();
    private Map<String, String> nonFraudTransactionsMap = new HashMap<String, String>();
	private boolean lastCall;	
	private String analystTimeZone;
	
    private String transactionsStartDateStr;
    private String transactionsEndDateStr;
    private String totalTransactionAmount; // amount as a string
    private String notes; // blankOk String
    private String merchantCountryNames;
       
	private Locale locale;
	/** What to do after the alert is saved. */
	public enum AfterSaveOption {
		STAY, CONTINUE, FINISH
	};
	private AfterSaveOption afterSaveOption = AfterSaveOption.STAY;
	/**
	 * Null means no next alert; setNextAlertID turns a posted 0 into null.
	 */
	private Long nextAlertID; // Long to allow null value on Save Continue
	private boolean dirty;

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
	
        public String getMemoText(){
        	return memoText;
        }
        public void setMemoText(String memoText){
        	this.memoText = memoText;
        }
        public String getMemoTemplateID(){
        	return memoTemplateID;
        }
        public void setMemoTemplateID(String memoTemplateID){
        	this.memoTemplateID = memoTemplateID;
        }

	public String getRerouteToQueue() {
		return rerouteToQueue;
	}
	public void setRerouteToQueue(String rerouteToQueue) {
		this.rerouteToQueue = rerouteToQueue;
	}

    /**
     * Parses systemBlockUntilStr on first call and caches the result, so a later
     * setSystemBlockUntilStr does not change the returned Date until reset clears the cache; a
     * null parse result is retried on each call.
     */
    public Date getSystemBlockUntil() {
        if (systemBlockUntil == null) {
            systemBlockUntil = convertToDate(systemBlockUntilStr);
        }        
        return systemBlockUntil;
    }    
    public void setSystemBlockUntilStr(String systemBlockUntilStr) {
        this.systemBlockUntilStr = systemBlockUntilStr;
    }

    public String getSystemBlock() {
        return systemBlock;
    }	    
    public void setSystemBlock(String systemBlock) {
        this.systemBlock = systemBlock;
    }	
    
    public String getLetterTemplateID(){
        return letterTemplateID;
    }
    /**
     * Splits the posted value at its first underscore: "12_AB_C" gives ID "12" and host key
     * "AB_C". A value with no underscore makes indexOf return -1 and substring(0, -1) throw
     * StringIndexOutOfBoundsException; a null value throws NullPointerException.
     */
    public void setLetterTemplate(String template){
    	letterTemplateID = template.substring(0, template.indexOf('_'));
    	letterTemplateHostKey = template.substring(template.indexOf('_')+1);
    }

    public String getEmailTemplateID(){
        return emailTemplateID;
    }
    /**
     * Same split rule as setLetterTemplate, applied to the email template ID and host key.
     */
    public void setEmailTemplate(String template){
    	emailTemplateID = template.substring(0, template.indexOf('_'));
    	emailTemplateHostKey = template.substring(template.indexOf('_')+1);
    }
    public String getSmsTemplateID(){
        return smsTemplateID;
    }
    /**
     * Same split rule as setLetterTemplate, applied to the SMS template ID and host key.
     */
    public void setSmsTemplate(String template){
    	smsTemplateID = template.substring(0, template.indexOf('_'));
    	smsTemplateHostKey = template.substring(template.indexOf('_')+1);
    }
    public String getLetterTemplateHostKey(){
        return letterTemplateHostKey;
    }
    public String getEmailTemplateHostKey(){
        return emailTemplateHostKey;
    }
    public String getSmsTemplateHostKey(){
        return smsTemplateHostKey;
    }
    
    public String getTextProofCode1(){
    	return textProofCode1;
    }
    public void setTextProofCode1(String textProofCode1){
		this.textProofCode1 = textProofCode1;
	}

    public String getTextProofCode2(){
    	return textProofCode2;
    }
    public void setTextProofCode2(String textProofCode2){
    	this.textProofCode2 = textProofCode2;
    }

    public String getTextProofCode3(){
    	return textProofCode3;
    }
    public void setTextProofCode3(String textProofCode3){
    	this.textProofCode3 = textProofCode3;
    }
    public String getAltName1(){
    	return altName1;
    }
    public void setAltName1(String altName1){
    	this.altName1 = altName1;
    }
    public String getAltName2(){
    	return altName2;
    }
    public void setAltName2(String altName2){
    	this.altName2 = altName2;
    }
    public String getAltAddress1(){
    	return altAddress1;
    }
    public void setAltAddress1(String altAddress1){
    	this.altAddress1 = altAddress1;
    }
    public String getAltAddress2(){
    	return altAddress2;
    }
    public void setAltAddress2(String altAddress2){
    	this.altAddress2 = altAddress2;
    }
    public String getAltCity(){
    	return altCity;
    }
    public void setAltCity(String altCity){
    	this.altCity = altCity;
    }
    public String getAltStateProvinceCode(){
    	return altStateProvinceCode;
    }
    public void setAltStateProvinceCode(String altStateProvinceCode){
    	this.altStateProvinceCode = altStateProvinceCode;
    }
    public String getAltPostalCode(){
    	return altPostalCode;
    }
    public void setAltPostalCode(String postalCode){
    	this.altPostalCode = postalCode;
    }
    
    public boolean isMsgHomePhoneFlag(){
    	return msgHomePhoneFlag;
    }
    public void setMsgHomePhoneFlag(boolean msgHomePhoneFlag) {
    	this.msgHomePhoneFlag = msgHomePhoneFlag;
	}
    public boolean isMsgWorkPhoneFlag(){
    	return msgWorkPhoneFlag;
    }
    public void setMsgWorkPhoneFlag(boolean msgWorkPhoneFlag) {
    	this.msgWorkPhoneFlag = msgWorkPhoneFlag;
	}
    public boolean isMsgMobilePhoneFlag(){
    	return msgMobilePhoneFlag;
    }    
    public void setMsgMobilePhoneFlag(boolean msgMobilePhoneFlag) {
    	this.msgMobilePhoneFlag = msgMobilePhoneFlag;
	}

	
    // getters/setters required. TODO this should be enum?
	
      public boolean isSendSecureMessage(){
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
	public void setSendLetterFlag(boolean sendLetter) {
		this.sendLetterFlag = sendLetter;
	}    
	public boolean isSendSmsFlag(){
		return sendSmsFlag;
    }
	public void setSendSmsFlag(boolean sendSmsFlag) {
		this.sendSmsFlag = sendSmsFlag;
	}
	
	
	/**
	 * Returns its argument unchanged; no form state is read.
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
    /**
     * Same lazy parse-and-cache pattern as getSystemBlockUntil, using transactionBlockUntilStr.
     */
    public Date getTransactionBlockUntil() {
        if (transactionBlockUntil == null) {
            transactionBlockUntil = convertToDate(transactionBlockUntilStr);
        }        
        return transactionBlockUntil;
    }    
    public void setTransactionBlockUntilStr(String transactionBlockUntilStr) {
        this.transactionBlockUntilStr = transactionBlockUntilStr;
    }
    /**
     * Same lazy parse-and-cache pattern, using the string given to setResurfaceStr.
     */
    public Date getResurfaceDateTime() {
        if (resurfaceDateTime == null) {
            resurfaceDateTime = convertToDate(resurfaceDateStr);
        }        
        return resurfaceDateTime;
    }    
    public void setResurfaceStr(String resurfaceDateStr) {
        this.resurfaceDateStr = resurfaceDateStr;
    }
    
	public String getAnalystTimeZone() {
		return analystTimeZone;
    }	      
	public void setAnalystTimeZone(String analystTimeZone) {
		this.analystTimeZone = analystTimeZone;
    }

	/**
	 * Blank or whitespace-only ids are ignored, so setCfTrans("T1", "  ") leaves the map as it
	 * was; a second non-blank id for the same type replaces the first.
	 */
	public void setCfTrans(String type, String idStr) {
		if (!StringUtil.isEmptyIgnoreSpace(idStr))
		confirmedFraudTransactionsMap.put(type, idStr);		
	}	
	/**
	 * Same blank-skipping and replace-by-type rule as setCfTrans, for the non-fraud map.
	 */
	public void setOkTrans(String type, String idStr) {
		if (!StringUtil.isEmptyIgnoreSpace(idStr))
			nonFraudTransactionsMap.put(type, idStr);		
	}	
	
	public Map<String, String> getConfirmedFraudTransactionsMap() {
		return confirmedFraudTransactionsMap;
	}		
	public Map<String, String> getNonFraudTransactionsMap() {
		return nonFraudTransactionsMap;
	}		

	// Parse date strings with the configured formats, in the analyst's time zone and locale
	
	private Date convertToDate(String sDate) {		
			// Parses with the date-and-time pattern in the analyst's zone; TimeZone.getTimeZone
			// falls back to GMT for an ID it does not recognise.
			return DateUtil.convertToDate(sDate, dateTimeFormat, TimeZone.getTimeZone(analystTimeZone), locale);
	}
	private Date convertToDateOnly(String sDate) {		
			// Date-only parse with no time zone argument, used for the transactions start and end
			// dates.
			return DateUtil.convertToDate(sDate, dateFormat, locale);
	}
	
	/**
	 * Struts calls this before populating the form from a request, so delegating to reset() stops
	 * values from an earlier alert carrying over.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		reset();
	}
	
	/**
	 * The three template host keys, alertVersion and the two configured formats are not touched
	 * here and keep their values across resets. systemBlock ends as an empty string while
	 * transactionBlock ends as null, because its later null assignment wins.
	 */
	public void reset() { 
		alertID = 0;
		afterSaveOption = AfterSaveOption.STAY;
		nextAlertID = null;
		dirty = false;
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
		// Clearing in place keeps the final map fields pointing at the same instances.
		confirmedFraudTransactionsMap.clear();		
		nonFraudTransactionsMap.clear();
		lastCall = false;
		invalidContactDetails = false;
		transactionBlock = null;
		transactionBlockUntil = null;
		transactionBlockUntilStr = null;
		resurfaceDateTime = null;
		resurfaceDateStr = null;
		analystTimeZone = null;
		transactionsStartDateStr = null;
	    transactionsEndDateStr = null;
	    totalTransactionAmount = null;
	    notes = null; 
	    merchantCountryNames = null;
		locale = null;
	}
	
	@Override
	public String toString() {
		// getDeclaredFields covers the runtime class's private and static fields, including
		// serialVersionUID and CONFIG_SERVICE; Field.get ignores the instance for a static field.
		// Output starts with a banner line, then one CRLF-terminated line per field.
		StringBuffer sb = new StringBuffer(3000);
		Field[] fields = getClass().getDeclaredFields();
		sb.append("FORM-------------------------------------------------" + "\r\n");
		for (int i = 0; i < fields.length; i++) {
			try {				
				// Each field is read once per check, so a non-null field is fetched up to four
				// times.
				if (fields[i].get(this) == null) {					
					sb.append(fields[i].getName()).append(" =\t[null]" + "\r\n");
				} else if (fields[i].get(this) instanceof List) {
					sb.append(fields[i].getName()).append(" [List] =\t{").append(ListUtil.convertToString((List) fields[i].get(this), "")).append("}\r\n");
				} else if (fields[i].get(this) instanceof Map) {
					// Map fields, such as the two transaction maps, are rendered entry by entry
					// through convertMapToString.
					sb.append(fields[i].getName()).append(" [Map] =\t{").append(convertMapToString((Map) fields[i].get(this))).append("}\r\n");					
				} else {
					sb.append(fields[i].getName()).append(" =\t").append(fields[i].get(this)).append("\r\n");					
				} 
			} catch (IllegalArgumentException e) {
				// A field that cannot be read is skipped after its stack trace prints, and the
				// rest of the dump is still returned.
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	/**
	 * Writes each entry as [key]= then a tab and the quoted value, followed by CRLF and
	 * indentation, so {"CF": "77"} gives [CF]=, a tab, "77" and a line break; a null or empty map
	 * yields an empty string.
	 */
	private String convertMapToString(Map<String, String> map) {
		if (map != null && map.size() > 0) {
			StringBuffer buf = new StringBuffer();
			for(String name:map.keySet()) {
				buf.append("[").append(name).append("]=\t\"");
				String value = map.get(name);
				buf.append(value).append("\"\r\n \t\t\t\t\t ");
			}		
			return buf.toString();
		}
		return "";
	}
	
	// start date/end date strings in the configured date-only format
	public Date getTransactionsStartDate() {
		// Unlike the date-time getters this one does not cache, so the string is parsed again on
		// every call.
		return convertToDateOnly(transactionsStartDateStr);
	}
	public void setTransactionsStartDateStr(String transactionsStartDateStr) {
		this.transactionsStartDateStr = transactionsStartDateStr;
	}
	public Date getTransactionsEndDate() {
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
	
    public String getNotes(){
    	return notes;
    }
    public void setNotes(String notes){
    	this.notes = notes;
    }
    
    public String getMerchantCountryNames() {
		return merchantCountryNames;
	}
	public void setMerchantCountryNames(String merchantCountryNames) {
		this.merchantCountryNames = merchantCountryNames;
	}
	
	public Locale getLocale() {
		return locale;
	}
	public void setLocale(Locale locale) {
		this.locale = locale;
	}


	/**
	 * Typed access for code that switches on the option; the String getter and setter pair serves
	 * the posted page field.
	 */
	public AfterSaveOption getAfterSaveOptionEnum() {
		return afterSaveOption;
	}

	public String getAfterSaveOption() {
		return afterSaveOption.name();
	}

	/**
	 * Enum.valueOf needs the exact constant name, such as "CONTINUE"; any other text throws
	 * IllegalArgumentException and null throws NullPointerException, leaving the previous option
	 * in place.
	 */
	public void setAfterSaveOption(String afterSaveOption) {
		this.afterSaveOption = AfterSaveOption.valueOf(afterSaveOption);
	}

	public Long getNextAlertID() {
		return nextAlertID;
	}

	/** A posted 0 is stored as null. */
	public void setNextAlertID(Long nextAlertID) {
		// The null check comes first so the comparison never unboxes a null; 0 becomes null and 42
		// stays 42.
		if (nextAlertID != null && nextAlertID == 0) {
			this.nextAlertID = null;
		} else {
			this.nextAlertID = nextAlertID;
		}
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
}
