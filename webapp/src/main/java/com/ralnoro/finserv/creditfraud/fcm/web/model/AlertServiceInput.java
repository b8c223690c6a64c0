package com.ralnoro.finserv.creditfraud.fcm.web.model;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Details from client to pass back and from alert service to pass to calling host system.
 * <p>
 * Object values match methods so they can be bound directly to this object. The object gives access on
 * all fields that are relevant for a specific action like hold or save.
 * 
 */
public class AlertServiceInput implements Serializable
{
	/** Serial version ID. */
	private static final long serialVersionUID = 4481604969129400399L;
	/** Configuration service. */
	private static ConfigurationService CONFIG_SERVICE = (ConfigurationService) AppRegistryFactory
			.getAppRegistry().getBean("configurationService");
	// formats and timezones
	/** Date and time format from properties file. */
	private String dateTimeFormat;
	/** Date format from properties file (so displayed without time). */
	private String dateFormat;

	/**
	 * Constructor.
	 */
	public AlertServiceInput() {
		// default formatter for all dates in this class
		dateTimeFormat = CONFIG_SERVICE.getSystemPropertyValue("webapp_date_time_format",
				"dd/MM/yyyy HH:mm:ss");
		// dateTimeFormat serves the block and resurface strings, and dateFormat serves the
		// transaction start and end strings. Both are read once per instance, and reset() leaves
		// them unchanged.
		dateFormat = CONFIG_SERVICE.getSystemPropertyValue("webapp_date_format",
				"dd/MM/yyyy");
	}

	// general input
	/** Alert ID. */
	private long alertID;
	/** Alert version number. */
	private int alertVersion;

	/** Result of call. */
	private String callResult;

	// blocks
	/** System block string. */
	private String systemBlock;
	/** System blocked until date string. */
	private String systemBlockUntilStr;
	/** Date and time of system block. */
	private Date systemBlockUntil;
	/** Transaction block. */
	private String transactionBlock;
	/** Date until transaction block date. */
	private Date transactionBlockUntil;
	/** Transaction blocked until date string. */
	private String transactionBlockUntilStr;
	/** Alert resurface date. */
	private Date resurfaceDateTime;
	/** Alert resurface date string. */
	private String resurfaceDateStr;
	/** Alert queue. */
	private String rerouteToQueue;
	/** Fraud type. */
	private String fraudType;

	// memo
	/** Memo template ID. */
	private String memoTemplateID;
	/** Memo text for saved memo. */
	private String memoText;

	// knowledge DB
	/** Confirmed fraud transactions by type. */
	private Map<String, String> confirmedFraudTransactionsMap = new HashMap<String, String>();
	/** Non fraud transactions by type. */
	private Map<String, String> nonFraudTransactionsMap = new HashMap<String, String>();

	// alerting; template values are passed as id_hostKey
	/** letter template ID. */
	private String letterTemplateID;
	/** Email template ID. */
	private String emailTemplateID;
	/** Invalid contact details. */
	private boolean invalidContactDetails;
	/** Send email flag. */
	private boolean sendEmailFlag;
	/** SMS template ID. */
	private String smsTemplateID;
	/** SMS template host key. */
	private String smsTemplateHostKey;

	/** Host key for letter template. */
	private String letterTemplateHostKey;
	/** Host key for email template. */
	private String emailTemplateHostKey;

	/** Send secure message flag. */
	private boolean sendSecureMessage;

	/** Send SMS flag. */
	private boolean sendSmsFlag;
	/** Text proof code 1. */
	private String textProofCode1;
	/** Text proof code 2. */
	private String textProofCode2;
	/** Text proof code 3. */
	private String textProofCode3;
	/** Send letter flag. */
	private boolean sendLetterFlag;
	/** Home phone flag. */
	private boolean msgHomePhoneFlag;
	/** Work phone flag. */
	private boolean msgWorkPhoneFlag;
	/** Mobile phone flag. */
	private boolean msgMobilePhoneFlag;
	/** alternative address name 1. */
	private String altName1;
	/** Alternative address name 2. */
	private String altName2;
	/** Alternative address 1. */
	private String altAddress1;
	/** Alternative address 2. */
	private String altAddress2;
	/** Alternative city. */
	private String altCity;
	/** Alternative state/province. */
	private String altStateProvinceCode;
	/** Alternative postal code. */
	private String altPostalCode;
	/** Transactions start date string. */
	private String transactionsStartDateStr;
	/** Transactions end date string. */
	private String transactionsEndDateStr;
	/** Total transaction amount. */
	private String totalTransactionAmount;
	/** Merchants that are in transactions. */
	private String merchantCountryNames;
	/** Notes. */
	private String notes;
	/** Analyst time zone. */
	private String analystTimeZone;

	/** Locale. */
	private Locale locale;
	/** What to do after the alert is saved. */
	public enum AfterSaveOption {
		/**
		 * setAfterSaveOption maps a posted string with valueOf, and getAfterSaveOption returns
		 * name(). Renaming a constant therefore changes the strings that clients must send and
		 * will receive.
		 */
		STAY, CONTINUE, FINISH
	};

	/** Options. */
	private AfterSaveOption afterSaveOption = AfterSaveOption.STAY;
	/** Next alert id. */
	private Long nextAlertID; // Long to allow null value on Save Continue

	/** Dirty flag. */
	private boolean dirty;

	/**
	 * Get alert id.
	 * 
	 * @return alert id
	 */
	public long getAlertID() {
		return alertID;
	}

	/**
	 * Set the alert id.
	 * 
	 * @param id
	 *            value to set
	 */
	public void setAlertID(long id) {
		alertID = id;
	}

	/**
	 * Return alert version number.
	 * 
	 * @return alert version number
	 */
	public int getAlertVersion() {
		return alertVersion;
	}

	/**
	 * Set alert version number.
	 * 
	 * @param alertVersion
	 *            value to set
	 */
	public void setAlertVersion(int alertVersion) {
		this.alertVersion = alertVersion;
	}

	/**
	 * Case call result.
	 * 
	 * @return case call result
	 */
	public String getCallResult() {
		return callResult;
	}

	/**
	 * Case call result .
	 * 
	 * @param callResult
	 *            case call result
	 */
	public void setCallResult(String callResult) {
		this.callResult = callResult;
	}

	/**
	 * Return fraud type.
	 * 
	 * @return fraud type
	 */
	public String getFraudType() {
		return fraudType;
	}

	/**
	 * Set fraud type.
	 * 
	 * @param fraudType
	 *            value to set
	 */
	public void setFraudType(String fraudType) {
		this.fraudType = fraudType;
	}

	/**
	 * Return memo text.
	 * 
	 * @return memo text
	 */
	public String getMemoText() {
		return memoText;
	}

	/**
	 * Set new memo text.
	 * 
	 * @param memoText
	 *            value to set
	 */
	public void setMemoText(String memoText) {
		this.memoText = memoText;
	}

	/**
	 * Return id to be used by host.
	 * 
	 * @return id to be used by host
	 */
	public String getMemoTemplateID() {
		return memoTemplateID;
	}

	/**
	 * Set template id as it was send back by host.
	 * 
	 * @param memoTemplateID
	 *            host id memo template
	 */
	public void setMemoTemplateID(String memoTemplateID) {
		this.memoTemplateID = memoTemplateID;
	}

	/**
	 * Forward to queue.
	 * 
	 * @return forward to queue
	 */
	public String getRerouteToQueue() {
		return rerouteToQueue;

	}

	/**
	 * Forward to queue.
	 * 
	 * @param rerouteToQueue
	 *            forward to queue
	 */
	public void setRerouteToQueue(String rerouteToQueue) {
		this.rerouteToQueue = rerouteToQueue;
	}

	/**
	 * System block until date, parsed from the string on first use.
	 * 
	 * @return block until
	 */
	public Date getSystemBlockUntil() {
		// The parsed Date is cached, so the format, analyst time zone and locale in force at the
		// first call decide the result for later calls. While the field is still null, each call
		// parses again.
		if (systemBlockUntil == null) {
			systemBlockUntil = convertToDate(systemBlockUntilStr);
		}
		return systemBlockUntil;
	}

	/**
	 * System block until string (String).
	 * 
	 * @param systemBlockUntilStr
	 *            system block until string (String)
	 */
	public void setSystemBlockUntilStr(String systemBlockUntilStr) {
		// Setting a new string does not clear a Date already cached by getSystemBlockUntil. The
		// old Date is returned until reset() nulls both.
		this.systemBlockUntilStr = systemBlockUntilStr;
	}

	// System block
	/**
	 * Gets the system block.
	 * 
	 * @return system block
	 */
	public String getSystemBlock() {
		return systemBlock;
	}

	/**
	 * Sets the system block.
	 * 
	 * @param systemBlock
	 *            systemBlock
	 */
	public void setSystemBlock(String systemBlock) {
		this.systemBlock = systemBlock;
	}

	/**
	 * Get the letter template id as it was send back by host.
	 * 
	 * @return id to be used by host
	 */
	public String getLetterTemplateID() {
		return letterTemplateID;
	}

	/**
	 * Set letter template as it was send back by host.
	 * 
	 * @param letterTemplateID
	 *            letter template id which is a concatenation of short id and host key
	 */
	public void setLetterTemplate(String letterTemplateID) {
		// The value must hold an underscore. The part before the first '_' becomes the template ID
		// and everything after it the host key, so "12_AB_C" gives "12" and "AB_C". Without an
		// underscore indexOf returns -1 and substring(0, -1) throws
		// StringIndexOutOfBoundsException. The bound property is "letterTemplate", not
		// "letterTemplateID".
		this.letterTemplateID = letterTemplateID.substring(0, letterTemplateID.indexOf('_'));
		letterTemplateHostKey = letterTemplateID.substring(letterTemplateID.indexOf('_') + 1);
	}

	/**
	 * get the email template id as it was send back by host.
	 * 
	 * @return id to be used by host
	 */
	public String getEmailTemplateID() {
		return emailTemplateID;
	}

	/**
	 * Set email template id as it was send back by host.
	 * 
	 * @param emailTemplateID
	 *            emailTemplate id which is a concatenation of short id and host key
	 */
	public void setEmailTemplate(String emailTemplateID) {
		// Split the same way as the letter template: the ID is the part before the first '_' and
		// the host key is the rest. A value with no '_' throws.
		this.emailTemplateID = emailTemplateID.substring(0, emailTemplateID.indexOf('_'));
		emailTemplateHostKey = emailTemplateID.substring(emailTemplateID.indexOf('_') + 1);
	}

	/**
	 * get the SMS template id as it was send back by host.
	 * 
	 * @return id to be used by host
	 */
	public String getSmsTemplateID() {
		return smsTemplateID;
	}

	/**
	 * Set sms template id as it was send back by host.
	 * 
	 * @param smsTemplateID
	 *            smsTemplate id which is a concatenation of short id and host key
	 */
	public void setSmsTemplate(String smsTemplateID) {
		// Split the same way: the ID is before the first '_' and the host key after it, so the
		// host key may itself contain '_'. A value with no '_' throws.
		this.smsTemplateID = smsTemplateID.substring(0, smsTemplateID.indexOf('_'));
		smsTemplateHostKey = smsTemplateID.substring(smsTemplateID.indexOf('_') + 1);
	}

	/**
	 * get the template host key as it was send back by host.
	 * 
	 * @return string with host key
	 */
	public String getLetterTemplateHostKey() {
		return letterTemplateHostKey;
	}

	/**
	 * get the email template host key as it was send back by host.
	 * 
	 * @return string with host key
	 */
	public String getEmailTemplateHostKey() {
		return emailTemplateHostKey;
	}

	/**
	 * get the SMS template host key as it was send back by host.
	 * 
	 * @return string with host key
	 */
	public String getSmsTemplateHostKey() {
		return smsTemplateHostKey;
	}

	/**
	 * Text Proof Sector 1.
	 * 
	 * @return text proof sector 1
	 */
	public String getTextProofCode1() {
		return textProofCode1;
	}

	/**
	 * Text Proof Sector 1.
	 * 
	 * @param textProofCode1
	 *            Text Proof Sector 1.
	 */
	public void setTextProofCode1(String textProofCode1) {
		this.textProofCode1 = textProofCode1;
	}

	/**
	 * Text Proof Sector 2.
	 * 
	 * @return text proof sector 2
	 */
	public String getTextProofCode2() {
		return textProofCode2;
	}

	/**
	 * Text Proof Sector 2.
	 * 
	 * @param textProofCode2
	 *            Text Proof Sector 2.
	 */
	public void setTextProofCode2(String textProofCode2) {
		this.textProofCode2 = textProofCode2;
	}

	/**
	 * Text Proof Sector 3.
	 * 
	 * @return text proof sector 3
	 */
	public String getTextProofCode3() {
		return textProofCode3;
	}

	/**
	 * Text Proof Sector 3.
	 * 
	 * @param textProofCode3
	 *            Text Proof Sector 3.
	 */
	public void setTextProofCode3(String textProofCode3) {
		this.textProofCode3 = textProofCode3;
	}

	/**
	 * Get address name 1 for alternative address .
	 * 
	 * @return address name 1
	 */
	public String getAltName1() {
		return altName1;
	}

	/**
	 * Set address name 1 for alternative address .
	 * 
	 * @param altName1
	 *            for the alternative address for this alert
	 */
	public void setAltName1(String altName1) {
		this.altName1 = altName1;
	}

	/**
	 * Get address name 2 for alternative address .
	 * 
	 * @return address name 2
	 */
	public String getAltName2() {
		return altName2;
	}

	/**
	 * Set address name 2 for alternative address .
	 * 
	 * @param altName2
	 *            for the alternative address for this alert
	 */
	public void setAltName2(String altName2) {
		this.altName2 = altName2;
	}

	/**
	 * Get address  1 for alternative address .
	 * 
	 * @return address 1
	 */
	public String getAltAddress1() {
		return altAddress1;
	}

	/**
	 * Set address 1 for alternative address .
	 * 
	 * @param altAddress1
	 *            for the alternative address for this alert
	 */
	public void setAltAddress1(String altAddress1) {
		this.altAddress1 = altAddress1;
	}

	/**
	 * Get address 2 for alternative address .
	 * 
	 * @return address 2
	 */
	public String getAltAddress2() {
		return altAddress2;
	}

	/**
	 * Set address 2 for alternative address .
	 * 
	 * @param altAddress2
	 *            for the alternative address for this alert
	 */
	public void setAltAddress2(String altAddress2) {
		this.altAddress2 = altAddress2;
	}

	/**
	 * Get city for alternative address .
	 * 
	 * @return city
	 */
	public String getAltCity() {
		return altCity;
	}

	/**
	 * Set city for alternative address .
	 * 
	 * @param altCity
	 *            for the alternative address for this alert
	 */
	public void setAltCity(String altCity) {
		this.altCity = altCity;
	}

	/**
	 * Get state or province for alternative address .
	 * 
	 * @return state or province code
	 */
	public String getAltStateProvinceCode() {
		return altStateProvinceCode;
	}

	/**
	 * Set state or province for alternative address .
	 * 
	 * @param altStateProvinceCode
	 *            for the alternative address for this alert
	 */
	public void setAltStateProvinceCode(String altStateProvinceCode) {
		this.altStateProvinceCode = altStateProvinceCode;
	}

	/**
	 * Get postal code for alternative address .
	 * 
	 * @return postal code
	 */
	public String getAltPostalCode() {
		return altPostalCode;
	}

	/**
	 * Set postal code for alternative address .
	 * 
	 * @param altPostalCode
	 *            for the alternative address for this alert
	 */
	public void setAltPostalCode(String altPostalCode) {
		this.altPostalCode = altPostalCode;
	}

	/**
	 * True indicates send alert details to home phone number.
	 * 
	 * @return indicates if the alert must be send to the home phone number
	 */
	public boolean isMsgHomePhoneFlag() {
		return msgHomePhoneFlag;
	}

	/**
	 * True indicates send alert details to home phone number.
	 * 
	 * @param msgHomePhoneFlag
	 *            indicates if the alert must be send to the home phone number
	 */
	public void setMsgHomePhoneFlag(boolean msgHomePhoneFlag) {
		this.msgHomePhoneFlag = msgHomePhoneFlag;
	}

	/**
	 * True indicates send alert details to work phone number.
	 * 
	 * @param msgWorkPhoneFlag
	 *            indicates if the alert must be send to the work phone number
	 */
	public void setMsgWorkPhoneFlag(boolean msgWorkPhoneFlag) {
		this.msgWorkPhoneFlag = msgWorkPhoneFlag;
	}

	/**
	 * True indicates send alert details to work phone number.
	 * 
	 * @return indicates if the alert must be send to the work phone number
	 */
	public boolean isMsgWorkPhoneFlag() {
		return msgWorkPhoneFlag;
	}

	/**
	 * True indicates send alert details to mobile phone number.
	 * 
	 * @param msgMobilePhoneFlag
	 *            indicates if the alert must be send to the mobile phone number
	 */
	public void setMsgMobilePhoneFlag(boolean msgMobilePhoneFlag) {
		this.msgMobilePhoneFlag = msgMobilePhoneFlag;
	}

	/**
	 * True indicates send alert details to mobile phone number.
	 * 
	 * @return indicates if the alert must be send to the mobile phone number
	 */
	public boolean isMsgMobilePhoneFlag() {
		return msgMobilePhoneFlag;
	}

	/**
	 * True indicates send alert as a secure message .
	 * 
	 * @param sendSecureMessage
	 *            send alert as secure message
	 */
	public void setSendSecureMessage(boolean sendSecureMessage) {
		this.sendSecureMessage = sendSecureMessage;
	}

	/**
	 * True indicates send alert as a secure message .
	 * 
	 * @return indicates if the alert must be send as a secure message .
	 */
	public boolean isSendSecureMessage() {
		return sendSecureMessage;
	}

	/**
	 * True indicates send alert as a email.
	 * 
	 * @param sendEmailFlag
	 *            send alert as email
	 */
	public void setSendEmailFlag(boolean sendEmailFlag) {
		this.sendEmailFlag = sendEmailFlag;
	}

	/**
	 * True indicates send alert as a email.
	 * 
	 * @return indicates if the alert must be send as email
	 */
	public boolean isSendEmailFlag() {
		return sendEmailFlag;
	}

	/**
	 * True indicates send alert as a letter.
	 * 
	 * @param sendLetterFlag
	 *            send alert as letter
	 */
	public void setSendLetterFlag(boolean sendLetterFlag) {
		this.sendLetterFlag = sendLetterFlag;
	}

	/**
	 * the alert is send by letter.
	 * 
	 * @return indicates if the alert must be send as letter
	 */
	public boolean isSendLetterFlag() {
		return sendLetterFlag;
	}

	/**
	 * True indicates send alert as a SMS.
	 * 
	 * @param sendSmsFlag
	 *            send alert as SMS
	 */
	public void setSendSmsFlag(boolean sendSmsFlag) {
		this.sendSmsFlag = sendSmsFlag;
	}

	/**
	 * the alert is send by SMS.
	 * 
	 * @return indicates if the alert must be send as SMS
	 */
	public boolean isSendSmsFlag() {
		return sendSmsFlag;
	}

	/**
	 * Returns the given string unchanged.
	 * 
	 * @param str
	 *            string
	 * @return input
	 */
	public String getTrans(String str) {
		// Returns the argument as given, whatever this object holds.
		return str;
	}

	/**
	 * Indicates the alert is a invalid because of invalid contact data.
	 * 
	 * @return indicates if the alert must is invalid because of invalid contact data
	 */
	public boolean isInvalidContactDetails() {
		return invalidContactDetails;
	}

	/**
	 * Indicates the alert is a invalid because of invalid contact data.
	 * 
	 * @param invalidContactDetails
	 *            indicates if the alert must is invalid because of invalid contact data
	 */
	public void setInvalidContactDetails(boolean invalidContactDetails) {
		this.invalidContactDetails = invalidContactDetails;
	}

	/**
	 * Get transaction block reason.
	 * 
	 * @return transaction block
	 */
	public String getTransactionBlock() {
		return transactionBlock;
	}

	/**
	 * Set transaction block reason.
	 * 
	 * @param transactionBlock
	 *            transaction block
	 */
	public void setTransactionBlock(String transactionBlock) {
		this.transactionBlock = transactionBlock;
	}

	/**
	 * Gets block until date and time.
	 * 
	 * @return block until Date and time
	 */
	public Date getTransactionBlockUntil() {
		if (transactionBlockUntil == null) {
			// Cached like the system block date: parsed once, with the analyst time zone and
			// locale current at this call.
			transactionBlockUntil = convertToDate(transactionBlockUntilStr);
		}
		return transactionBlockUntil;
	}

	/**
	 * Set block until date and time (String).
	 * 
	 * @param transactionBlockUntilStr
	 *            block until Date and time
	 */
	public void setTransactionBlockUntilStr(String transactionBlockUntilStr) {
		// Does not clear a cached transactionBlockUntil; only reset() does.
		this.transactionBlockUntilStr = transactionBlockUntilStr;
	}

	/**
	 * Gets resurface date and time.
	 * 
	 * @return resurface Date and time
	 */
	public Date getResurfaceDateTime() {
		if (resurfaceDateTime == null) {
			// Cached after the first non-null result, like the block dates.
			resurfaceDateTime = convertToDate(resurfaceDateStr);
		}
		return resurfaceDateTime;
	}

	/**
	 * Set Resurface date and time (String).
	 * 
	 * @param resurfaceDateStr
	 *            resurface Date and time (String)
	 */
	public void setResurfaceStr(String resurfaceDateStr) {
		// The bound property is "resurfaceStr". Once a Date is cached, a new string is not seen by
		// getResurfaceDateTime.
		this.resurfaceDateStr = resurfaceDateStr;
	}

	/**
	 * get the analysts time zone.
	 * 
	 * @return analysts timezone id
	 */
	public String getAnalystTimeZone() {
		return analystTimeZone;
	}

	/**
	 * Set the analyst's time zone.
	 * 
	 * @param analystTimeZone
	 *            timezone id
	 */
	public void setAnalystTimeZone(String analystTimeZone) {
		this.analystTimeZone = analystTimeZone;
	}

	/**
	 * set of confirmed fraudulent transactions the alert.
	 * 
	 * @param type
	 *            the type of transaction (Cash dispense, Authorisations, etc
	 * @param confirmedFraudTransactionsStr
	 *            string with confirmed fraudulent transactions the alert; ignored if blank
	 */
	public void setCfTrans(String type, String confirmedFraudTransactionsStr) {
		// Blank values are not stored, so an earlier entry for the same type survives, while a
		// non-blank value replaces it. The map holds one string per type.
		if (!StringUtil.isEmptyIgnoreSpace(confirmedFraudTransactionsStr)) {
			confirmedFraudTransactionsMap.put(type, confirmedFraudTransactionsStr);
		}
	}

	/**
	 * Set of non fraudulent transactions.
	 * 
	 * @param type
	 *            the type of transaction (Cash dispense, Authorisations, etc
	 * @param nonFraudTransactionsStr
	 *            string with deemed not fraudulent transactions; ignored if blank
	 */
	public void setOkTrans(String type, String nonFraudTransactionsStr) {
		// Same rule as setCfTrans: blank values leave the map unchanged, and non-blank ones
		// replace the entry for that type.
		if (!StringUtil.isEmptyIgnoreSpace(nonFraudTransactionsStr)) {
			nonFraudTransactionsMap.put(type, nonFraudTransactionsStr);
		}
	}

	/**
	 * confirmedFraudTransactionsMap .
	 * 
	 * @return map of confirmed Fraudulent Transactions Map
	 */
	public Map<String, String> getConfirmedFraudTransactionsMap() {
		// Returns the map itself, not a copy. reset() clears this same map in place, so a caller
		// holding it sees it emptied.
		return confirmedFraudTransactionsMap;
	}

	/**
	 * nonFraudTransactionsMap .
	 * 
	 * @return map of non Fraudulent Transactions Map
	 */
	public Map<String, String> getNonFraudTransactionsMap() {
		return nonFraudTransactionsMap;
	}

	/**
	 * Converts a date and time string using the analyst's time zone and locale.
	 * 
	 * @param sDateTime
	 *            date and time string
	 * @return Date and time for the passed string
	 */
	private Date convertToDate(String sDateTime) {
		// The time zone is looked up by ID on every parse. TimeZone.getTimeZone returns GMT for an
		// ID it does not recognise, so an unknown ID parses the string as GMT rather than failing.
		return DateUtil.convertToDate(sDateTime, dateTimeFormat, TimeZone.getTimeZone(analystTimeZone), locale);
	}

	/**
	 * Gets the date from a date-only string.
	 * 
	 * @param sDate
	 *            date string
	 * @return Date converted for provided date string
	 */
	private Date convertToDateOnly(String sDate) {
		// Unlike the date-time parse, no time zone is passed here, and the result is not cached.
		return DateUtil.convertToDate(sDate, dateFormat, locale);
	}

	/**
	 * Reset all values.
	 */
	public void reset() {
		// Clears per-alert state so the instance can be reused. alertVersion, nextAlertID, the
		// three template host keys and the two date formats are not changed here.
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
		// replacement address
		altName1 = null;
		altName2 = null;
		altAddress1 = null;
		altAddress2 = null;
		altCity = null;
		altStateProvinceCode = null;
		altPostalCode = null;
		// message log
		msgHomePhoneFlag = false;
		msgWorkPhoneFlag = false;
		msgMobilePhoneFlag = false;
		// alerting
		sendSecureMessage = false;
		sendEmailFlag = false;
		sendLetterFlag = false;
		sendSmsFlag = false;
		// set block
		systemBlockUntil = null;
		systemBlockUntilStr = null;
		// systemBlock goes back to an empty string rather than null.
		systemBlock = "";
		transactionBlock = "";
		// KB multiple fields
		confirmedFraudTransactionsMap.clear();
		nonFraudTransactionsMap.clear();
		invalidContactDetails = false;
		transactionBlock = null;
		transactionBlockUntil = null;
		transactionBlockUntilStr = null;
		resurfaceDateTime = null;
		resurfaceDateStr = null;
		analystTimeZone = null;

		// transactions date
		transactionsStartDateStr = null;
		transactionsEndDateStr = null;
		totalTransactionAmount = null;
		notes = null;
		merchantCountryNames = null;
		locale = null;
		// Matches the field's initial value.
		afterSaveOption = AfterSaveOption.STAY;
		dirty = false;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(3000);
		// getDeclaredFields lists only the runtime class's own fields, including the static
		// configuration service and serialVersionUID. When the runtime class is this one, private
		// fields can be read without setAccessible because the reading code is in the same class.
		Field fields[] = this.getClass().getDeclaredFields();
		String tab = "\t";
		sb.append("FORM-------------------------------------------------\r\n");
		for (int i = 0; i < fields.length; i++) {
			try {
				if (fields[i].get(this) == null) {
					sb.append(fields[i].getName()).append(" =").append(tab).append("[null]\r\n");
				} else {
					// Lists and maps are printed inside braces. The map cast relies on every Map
					// field here mapping String to String.
					if (fields[i].get(this) instanceof List<?>) {
						sb.append(fields[i].getName()).append(" [List] =").append(tab).append("{")
								.append(ListUtil.convertToString((List<?>) fields[i].get(this), "")).append("}\r\n");
					} else if (fields[i].get(this) instanceof Map<?, ?>) {
						sb.append(fields[i].getName()).append(" [Map] =").append(tab).append("{")
								.append(convertMapToString((Map<String, String>) fields[i].get(this))).append("}\r\n");
					} else {
						sb.append(fields[i].getName()).append(" =").append(tab).append(fields[i].get(this)).append("\r\n");
					}
				}
			} catch (IllegalArgumentException e) {
				// A field that cannot be read is logged to standard error and skipped, and the
				// remaining fields are still printed.
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Converts a map to a string for output in toString().
	 * 
	 * @param map
	 *            the map
	 * @return String the converted map
	 */
	@SuppressWarnings("rawtypes")
	private String convertMapToString(Map<String, String> map) {
		// A null or empty map prints as an empty string, giving "{}" in toString.
		if (map != null && map.size() > 0) {
			StringBuffer buf = new StringBuffer();
			for (String name : map.keySet()) {
				buf.append("[").append(name).append("]=\t\"");
				String value = map.get(name);
				// Each entry ends with CRLF and a tab indent, so the next entry lines up under the
				// first in the toString output.
				buf.append(value).append("\"\r\n").append(" \t\t\t\t\t ");
			}
			return buf.toString();
		}
		return "";
	}

	/**
	 * Gets the transactions start date.
	 * 
	 * @return transactionsStartDate the start date of the transactions
	 */
	public Date getTransactionsStartDate() {
		// Parsed again on every call from the stored string, using the date-only format.
		return convertToDateOnly(transactionsStartDateStr);
	}

	/**
	 * Set transactions start date.
	 * 
	 * @param transactionsStartDateStr
	 *            transactions start date
	 */
	public void setTransactionsStartDateStr(String transactionsStartDateStr) {
		this.transactionsStartDateStr = transactionsStartDateStr;
	}

	/**
	 * Gets the transactions end date.
	 * 
	 * @return transactionsEndDate the end date of the transactions
	 */
	public Date getTransactionsEndDate() {
		return convertToDateOnly(transactionsEndDateStr);
	}

	/**
	 * Set transactions end date.
	 * 
	 * @param transactionsEndDateStr
	 *            transactions end date
	 */
	public void setTransactionsEndDateStr(String transactionsEndDateStr) {
		this.transactionsEndDateStr = transactionsEndDateStr;
	}

	/**
	 * Gets the total transaction amount.
	 * 
	 * @return totalTransactionAmount the total transaction amount
	 */
	public String getTotalTransactionAmount() {
		return totalTransactionAmount;
	}

	/**
	 * Set the total transaction amount.
	 * 
	 * @param totalTransactionAmount
	 *            total transaction amount
	 */
	public void setTotalTransactionAmount(String totalTransactionAmount) {
		this.totalTransactionAmount = totalTransactionAmount;
	}

	/**
	 * Gets the notes display on the alert for all transactions in the alert.
	 * 
	 * @return alertNotes the notes display on the alert for all transactions in the alert
	 */
	public String getNotes() {
		return notes;
	}

	/**
	 * Set the notes.
	 * 
	 * @param notes
	 *            set notes
	 */
	public void setNotes(String notes) {
		this.notes = notes;
	}

	/**
	 * Gets the merchant country names.
	 * 
	 * @return merchantCountry the merchant country names
	 */
	public String getMerchantCountryNames() {
		return merchantCountryNames;
	}

	/**
	 * Set the merchantCountry.
	 * 
	 * @param merchantCountryNames
	 *            the merchant country name(s)
	 */
	public void setMerchantCountryNames(String merchantCountryNames) {
		this.merchantCountryNames = merchantCountryNames;
	}

	/**
	 * Get the analyst's locale.
	 * 
	 * @return locale for the analyst
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * Set the analyst's locale.
	 * 
	 * @param locale
	 *            locale for the analyst
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Get the option which indicates what to show when the caseFile is saved.
	 * 
	 * @return the after save option
	 */
	public AfterSaveOption getAfterSaveOptionEnum() {
		return afterSaveOption;
	}

	/**
	 * Get the option which indicates what to show when the caseFile is saved.
	 * 
	 * @return name of the after save option
	 */
	public String getAfterSaveOption() {
		// Returns the constant name, such as "CONTINUE", which setAfterSaveOption accepts back
		// unchanged.
		return afterSaveOption.name();
	}

	/**
	 * Set the option which indicates what to show when the caseFile is saved.
	 * 
	 * @param afterSaveOption
	 *            name of the after save option
	 */
	public void setAfterSaveOption(String afterSaveOption) {
		// valueOf is case-sensitive: "STAY" works, "stay" throws IllegalArgumentException and null
		// throws NullPointerException. In either failure the previous option stays in place.
		this.afterSaveOption = AfterSaveOption.valueOf(afterSaveOption);
	}

	/**
	 * Get the nextAlertID for Save/Continue.
	 * 
	 * @return nextAlertID the nextAlertID
	 */
	public Long getNextAlertID() {
		return nextAlertID;
	}

	/**
	 * Set the nextAlertID for Save/Continue; zero is stored as null.
	 * 
	 * @param nextAlertID
	 *            the nextAlertID
	 */
	public void setNextAlertID(Long nextAlertID) {
		// The null check must come first, because comparing a null Long with 0 unboxes it and
		// throws. A posted 0 is stored as null, so 0 and no value both read back as null.
		if (nextAlertID != null && nextAlertID == 0) {
			this.nextAlertID = null;
		} else {
			this.nextAlertID = nextAlertID;
		}
	}

	/**
	 * Gets the dirty.
	 * 
	 * @return dirty the dirty
	 */
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Set the dirty .
	 * 
	 * @param dirty
	 *            dirty
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
}
