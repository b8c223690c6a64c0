package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Call result setting.
 */
public class ResultSetting implements Serializable {

	/**
	 * These three are the only values setType accepts and isTypeSupported recognises. Input is
	 * trimmed, but the comparison is case-sensitive, so "positive" is rejected while " POSITIVE "
	 * is stored as "POSITIVE".
	 */
	public static final String CR_TYPE_UNKNOWN = "UNKNOWN";
	public static final String CR_TYPE_POSITIVE = "POSITIVE";
	public static final String CR_TYPE_NEGATIVE = "NEGATIVE";

	private static final Logger log = LogManager.getLogger(ResultSetting.class);

	private static final long serialVersionUID = -6083124996102752914L;

	/**
	 * The bean is fetched from the registry on every call rather than held in a field. The
	 * registry must therefore be initialised before either lookup runs.
	 */
	private static QueueService queueService() {
		return (QueueService) AppRegistryFactory.getAppRegistry().getBean("queueService");
	}

	/**
	 * Every failure reaches the caller as an IllegalArgumentException: a null id, an id the
	 * service does not know, and a ServiceException, which is wrapped with the original as its
	 * cause.
	 */
	public static ResultSetting getSystemCallResult(Integer id) throws IllegalArgumentException {
		if (id == null) {
			String msg = "Call Result id cannot be null.";
			log.error(msg);
			throw new IllegalArgumentException(msg);
		}
		try {
			ResultSetting rs = queueService().getCallResultSetting(id);
			// The not-found exception is raised inside the try, but it is not a ServiceException,
			// so it passes out unwrapped with its own message.
			if (rs == null) {
				String msg = String.format("Call Result id (%s) does not exist.", id);
				log.error(msg);
				throw new IllegalArgumentException(msg);
			}
			return rs;
		} catch (ServiceException e) {
			String msg = String.format("Error when retrieving Call Result by id: %s", id);
			log.error(msg);
			throw new IllegalArgumentException(msg, e);
		}
	}

	/**
	 * Same contract as the id lookup, but an empty name is rejected too. The name is not trimmed,
	 * so "  " reaches the service as given.
	 */
	public static ResultSetting getSystemCallResult(String name) throws IllegalArgumentException {
		if (name == null || name.isEmpty()) {
			String msg = "Call Result name cannot be null or empty.";
			log.error(msg);
			throw new IllegalArgumentException(msg);
		}
		try {
			ResultSetting rs = queueService().getCallResultSetting(name);
			if (rs == null) {
				String msg = String.format("Call Result name (%s) does not exist, or has been changed or deleted.", name);
				log.error(msg);
				throw new IllegalArgumentException(msg);
			}
			return rs;
		} catch (ServiceException e) {
			String msg = String.format("Error when retrieving Call Result by name: %s", name);
			log.error(msg);
			throw new IllegalArgumentException(msg, e);
		}
	}

	/**
	 * id, sortOrder and version start at -1 rather than 0, while queueId starts at 0.
	 */
	private int				_id = -1;
	private String			_callResult;
	private String			_type;
	private String			_status;
	private int				_sortOrder = -1;
	private boolean			_newQueueDefault = false;
	private String			_lastUpdateUser;
	private int				_version = -1;
	private boolean			_minutesEnabled = false;
	private Integer			_minutes;
	private boolean			_nextDayEnabled = false;

	private boolean			_score1IncreaseEnabled = false;
	private Integer			_score1Increase;
	private boolean			_score1Enabled = false;
	private Integer			_score1;

	private boolean			_score2IncreaseEnabled = false;
	private Integer			_score2Increase;
	private boolean			_score2Enabled = false;
	private Integer			_score2;

	private boolean			_score3IncreaseEnabled = false;
	private Integer			_score3Increase;
	private boolean			_score3Enabled = false;
	private Integer			_score3;

	private boolean			_score4IncreaseEnabled = false;
	private Integer			_score4Increase;
	private boolean			_score4Enabled = false;
	private Integer			_score4;

	private boolean			_amountEnabled = false;
	private Double			_amount;
	private boolean			_immediatelyEnabled = false;
	private boolean			_timestampEnabled = false;
	private Integer			_autoClose;
	private long			_queueId;
	private boolean			_merchantCountryEnabled = false;
	private List			_merchantCountryCodes;
	private boolean			_notMerchantCountryEnabled = false;
	private List			_notMerchantCountryCodes;
	private boolean			_sicEnabled = false;
	private List			_sicCodes;
	private boolean			_notSicEnabled = false;
	private List			_notSicCodes;
	private boolean			_ardEnabled = false;
	private List			_ardCodes;

	private boolean			_posEnabled = false;
	private List			_posCodes;

	private boolean			_applySystemBlock = false;
	private boolean			_removeSystemBlock = false;
	private boolean			_applyTransactionBlock = false;
	private boolean			_removeTransactionBlock = false;
	private List			_systemBlocks;
	private List			_transactionBlocks;

	private boolean			_allowRerouteToEnabled = false;
	private List<Long>		_allowRerouteTo;
	private List<String>	_fraudTypes;

	private boolean			_suppressAutoFulfill = false;

	/**
	 * get an amount setting
	 *
	 * @return Double
	 */
	public Double getAmount() {
		return _amount;
	}

	/**
	 * set an amount setting
	 *
	 * @param amount
	 */
	public void setAmount(Double amount) {
		_amount = amount;
	}

	/**
	 * return true if amount has been enabled for this ResultSetting
	 *
	 * @return <code>true</code> if amount has been enabled for this ResultSetting
	 */
	public boolean isAmountEnabled() {
		return this._amountEnabled;
	}

	/**
	 * set if amount has been enabled for this ResultSetting
	 *
	 * @param amountEnabled
	 */
	public void setAmountEnabled(boolean amountEnabled) {
		this._amountEnabled = amountEnabled;
	}

	/**
	 * get a auto close setting
	 *
	 * @return Integer
	 */
	public Integer getAutoClose() {
		return _autoClose;
	}

	/**
	 * set a auto close setting
	 *
	 * @param autoClose
	 */
	public void setAutoClose(Integer autoClose) {
		_autoClose = autoClose;
	}

	/**
	 * get a call result setting
	 *
	 * @return String
	 */
	public String getCallResult() {
		return _callResult;
	}

	/**
	 * set a call result setting
	 *
	 * @param callResult
	 */
	public void setCallResult(String callResult) {
		_callResult = callResult;
	}

	/**
	 * get an id for this ResultSetting
	 *
	 * @return int
	 */
	public int getId() {
		return _id;
	}

	/**
	 * set an id for this ResultSetting
	 *
	 * @param id
	 */
	public void setId(int id) {
		_id = id;
	}

	/**
	 * get the version of this ResultSetting
	 *
	 * @return int
	 */
	public int getVersion() {
		return _version;
	}

	/**
	 * set the version of this ResultSetting
	 *
	 * @param version
	 */
	public void setVersion(int version) {
		_version = version;
	}

	/**
	 * get the list of merchantCountry setting
	 *
	 * @return List
	 */
	public List getMerchantCountryCodes() {
		return _merchantCountryCodes;
	}

	/**
	 * set the list merchantCountry setting
	 *
	 * @param merchantCountry
	 */
	public void setMerchantCountryCodes(List merchantCountry) {
		_merchantCountryCodes = merchantCountry;
	}

	/**
	 * @return Returns the merchant country enabled.
	 */
	public boolean isMerchantCountryEnabled() {
		return _merchantCountryEnabled;
	}

	/**
	 * @param merchantCountryEnabled The merchant country enabled to set.
	 */
	public void setMerchantCountryEnabled(boolean merchantCountryEnabled) {
		_merchantCountryEnabled = merchantCountryEnabled;
	}

	/**
	 * get a minutes time setting
	 *
	 * @return Integer
	 */
	public Integer getMinutes() {
		return _minutes;
	}

	/**
	 * set a minutes time setting
	 *
	 * @param minutes time
	 */
	public void setMinutes(Integer minutes) {
		_minutes = minutes;
	}

	/**
	 * @return Returns the enabled.
	 */
	public boolean isMinutesEnabled() {
		return _minutesEnabled;
	}

	/**
	 * @param minutesEnabled The enabled to set.
	 */
	public void setMinutesEnabled(boolean minutesEnabled) {
		_minutesEnabled = minutesEnabled;
	}

	/**
	 * @return Returns the enabled.
	 */
	public boolean isNextDayEnabled() {
		return _nextDayEnabled;
	}

	/**
	 * @param nextDayEnabled The enabled to set.
	 */
	public void setNextDayEnabled(boolean nextDayEnabled) {
		_nextDayEnabled = nextDayEnabled;
	}

	/**
	 * get a queue id for this ResultSetting
	 *
	 * @return long
	 */
	public long getQueueId() {
		return _queueId;
	}

	/**
	 * set a queue id for this ResultSetting
	 *
	 * @param queueId
	 */
	public void setQueueId(long queueId) {
		_queueId = queueId;
	}

	/**
	 * get a score setting
	 *
	 * @return Integer
	 */
	public Integer getScore1() {
		return _score1;
	}

	/**
	 * set a score setting
	 *
	 * @param score score
	 */
	public void setScore1(Integer score) {
		// Setting the value also derives the flag: a null score disables it and any non-null score
		// enables it. A later setScore1Enabled call overrides this, so call order matters when
		// both are set.
		_score1 = score;
		_score1Enabled = (score != null);
	}

	/**
	 * @return Returns the enabled.
	 */
	public boolean isScore1Enabled() {
		return _score1Enabled;
	}

	/**
	 * @param scoreEnabled The enabled to set.
	 */
	public void setScore1Enabled(boolean scoreEnabled) {
		_score1Enabled = scoreEnabled;
	}

	/**
	 * get a score increase setting
	 *
	 * @return Integer
	 */
	public Integer getScore1Increase() {
		return _score1Increase;
	}

	/**
	 * set a score increase setting
	 *
	 * @param scoreIncrease score increase
	 */
	public void setScore1Increase(Integer scoreIncrease) {
		// The flag follows null-ness of the increase. For example, setScore1Increase(5) turns it
		// on and setScore1Increase(null) turns it off. An explicit setScore1IncreaseEnabled
		// afterwards wins.
		_score1Increase = scoreIncrease;
		_score1IncreaseEnabled = (scoreIncrease != null);
	}

	/**
	 * @return Returns the enabled.
	 */
	public boolean isScore1IncreaseEnabled() {
		return _score1IncreaseEnabled;
	}

	/**
	 * @param scoreIncreaseEnabled The enabled to set.
	 */
	public void setScore1IncreaseEnabled(boolean scoreIncreaseEnabled) {
		_score1IncreaseEnabled = scoreIncreaseEnabled;
	}

	/**
	 * get a score setting
	 *
	 * @return Integer
	 */
	public Integer getScore2() {
		return _score2;
	}

	/**
	 * set a score setting
	 *
	 * @param score score
	 */
	public void setScore2(Integer score) {
		// Same coupling as score 1: the value's null-ness sets the flag, and a later explicit flag
		// call overrides it.
		_score2 = score;
		_score2Enabled = (score != null);
	}

	/**
	 * @return Returns the enabled.
	 */
	public boolean isScore2Enabled() {
		return _score2Enabled;
	}

	/**
	 * @param scoreEnabled The enabled to set.
	 */
	public void setScore2Enabled(boolean scoreEnabled) {
		_score2Enabled = scoreEnabled;
	}

	/**
	 * get a score increase setting
	 *
	 * @return Integer
	 */
	public Integer getScore2Increase() {
		return _score2Increase;
	}

	/**
	 * set a score increase setting
	 *
	 * @param scoreIncrease score increase
	 */
	public void setScore2Increase(Integer scoreIncrease) {
		_score2Increase = scoreIncrease;
		_score2IncreaseEnabled = (scoreIncrease != null);
	}

	/**
	 * @return Returns the enabled.
	 */
	public boolean isScore2IncreaseEnabled() {
		return _score2IncreaseEnabled;
	}

	/**
	 * @param scoreIncreaseEnabled The enabled to set.
	 */
	public void setScore2IncreaseEnabled(boolean scoreIncreaseEnabled) {
		_score2IncreaseEnabled = scoreIncreaseEnabled;
	}

	/**
	 * get a score setting
	 *
	 * @return Integer
	 */
	public Integer getScore3() {
		return _score3;
	}

	/**
	 * set a score setting
	 *
	 * @param score score
	 */
	public void setScore3(Integer score) {
		// Same coupling as score 1: the value's null-ness sets the flag, and a later explicit flag
		// call overrides it.
		_score3 = score;
		_score3Enabled = (score != null);
	}

	/**
	 * @return Returns the enabled.
	 */
	public boolean isScore3Enabled() {
		return _score3Enabled;
	}

	/**
	 * @param scoreEnabled The enabled to set.
	 */
	public void setScore3Enabled(boolean scoreEnabled) {
		_score3Enabled = scoreEnabled;
	}

	/**
	 * get a score increase setting
	 *
	 * @return Integer
	 */
	public Integer getScore3Increase() {
		return _score3Increase;
	}

	/**
	 * set a score increase setting
	 *
	 * @param scoreIncrease score increase
	 */
	public void setScore3Increase(Integer scoreIncrease) {
		_score3Increase = scoreIncrease;
		_score3IncreaseEnabled = (scoreIncrease != null);
	}

	/**
	 * @return Returns the enabled.
	 */
	public boolean isScore3IncreaseEnabled() {
		return _score3IncreaseEnabled;
	}

	/**
	 * @param scoreIncreaseEnabled The enabled to set.
	 */
	public void setScore3IncreaseEnabled(boolean scoreIncreaseEnabled) {
		_score3IncreaseEnabled = scoreIncreaseEnabled;
	}

	/**
	 * get a score setting
	 *
	 * @return Integer
	 */
	public Integer getScore4() {
		return _score4;
	}

	/**
	 * set a score setting
	 *
	 * @param score score
	 */
	public void setScore4(Integer score) {
		// Same coupling as score 1: the value's null-ness sets the flag, and a later explicit flag
		// call overrides it.
		_score4 = score;
		_score4Enabled = (score != null);
	}

	/**
	 * @return Returns the enabled.
	 */
	public boolean isScore4Enabled() {
		return _score4Enabled;
	}

	/**
	 * @param scoreEnabled The enabled to set.
	 */
	public void setScore4Enabled(boolean scoreEnabled) {
		_score4Enabled = scoreEnabled;
	}

	/**
	 * get a score increase setting
	 *
	 * @return Integer
	 */
	public Integer getScore4Increase() {
		return _score4Increase;
	}

	/**
	 * set a score increase setting
	 *
	 * @param scoreIncrease score increase
	 */
	public void setScore4Increase(Integer scoreIncrease) {
		_score4Increase = scoreIncrease;
		_score4IncreaseEnabled = (scoreIncrease != null);
	}

	/**
	 * @return Returns the enabled.
	 */
	public boolean isScore4IncreaseEnabled() {
		return _score4IncreaseEnabled;
	}

	/**
	 * @param scoreIncreaseEnabled The enabled to set.
	 */
	public void setScore4IncreaseEnabled(boolean scoreIncreaseEnabled) {
		_score4IncreaseEnabled = scoreIncreaseEnabled;
	}

	/**
	 * return true if any Score value is enabled
	 * @return boolean
	 */
	public boolean isAnyScoreEnabled() {
		// Reads only the flags, not the values. After setScore2Enabled(true) with a null score2,
		// this still returns true.
		return _score1Enabled || _score2Enabled || _score3Enabled || _score4Enabled;
	}

	/**
	 * return true if any Score Increase value is enabled
	 * @return boolean
	 */
	public boolean isAnyScoreIncreaseEnabled() {
		return _score1IncreaseEnabled || _score2IncreaseEnabled || _score3IncreaseEnabled || _score4IncreaseEnabled;
	}

	/**
	 * @return Returns the enabled.
	 */
	public boolean isTimestampEnabled() {
		return _timestampEnabled;
	}

	/**
	 * @param timestampEnabled The enabled to set.
	 */
	public void setTimestampEnabled(boolean timestampEnabled) {
		_timestampEnabled = timestampEnabled;
	}

	/**
	 * return true if the give call result is matched with the one from this ResultSetting. Trimming and case-insensitive are applied.
	 *
	 * @param callResult callResult
	 * @return boolean
	 */
	public boolean matches(String callResult) {
		// A null argument never matches. Only the argument is trimmed; the stored call result is
		// compared as stored and ignoring case. For example, " fraud " matches a stored "FRAUD".
		if (callResult == null) {
			return false;
		}
		return _callResult.equalsIgnoreCase(callResult.trim());
	}

	/**
	 * @return Returns the not merchant country enabled.
	 */
	public boolean isNotMerchantCountryEnabled() {
		return _notMerchantCountryEnabled;
	}

	/**
	 * @param enabled The not merchant country enabled to set.
	 */
	public void setNotMerchantCountryEnabled(boolean enabled) {
		_notMerchantCountryEnabled = enabled;
	}

	/**
	 * get the list of not merchant country codes
	 *
	 * @return List
	 */
	public List getNotMerchantCountryCodes() {
		return _notMerchantCountryCodes;
	}

	/**
	 * set the list of not merchant country codes
	 *
	 * @param notMerchantCountryCodes
	 */
	public void setNotMerchantCountryCodes(List notMerchantCountryCodes) {
		_notMerchantCountryCodes = notMerchantCountryCodes;
	}

	/**
	 * @return Returns the sic enabled.
	 */
	public boolean isSicEnabled() {
		return _sicEnabled;
	}

	/**
	 * @param sicEnabled The sic enabled to set.
	 */
	public void setSicEnabled(boolean sicEnabled) {
		_sicEnabled = sicEnabled;
	}

	/**
	 * @return List
	 */
	public List getSicCodes() {
		return _sicCodes;
	}

	/**
	 * @param sicCodes The codes to set.
	 */
	public void setSicCodes(List sicCodes) {
		_sicCodes = sicCodes;
	}

	/**
	 * get not sic enabled.
	 *
	 * @return if not sic enabled or not
	 */
	public boolean isNotSicEnabled() {
		return _notSicEnabled;
	}

	/**
	 * set not sic enabled.
	 *
	 * @param notSicEnabled
	 */
	public void setNotSicEnabled(boolean notSicEnabled) {
		_notSicEnabled = notSicEnabled;
	}

	/**
	 * get a list of not sic codes
	 *
	 * @return List
	 */
	public List getNotSicCodes() {
		return _notSicCodes;
	}

	/**
	 * @param notSicCodes The codes to set.
	 */
	public void setNotSicCodes(List notSicCodes) {
		_notSicCodes = notSicCodes;
	}

	/**
	 * @return Returns the ard enabled.
	 */
	public boolean isArdEnabled() {
		return _ardEnabled;
	}

	/**
	 * @param ardEnabled The ard enabled to set.
	 */
	public void setArdEnabled(boolean ardEnabled) {
		_ardEnabled = ardEnabled;
	}

	/**
	 * @return Returns the ard codes.
	 */
	public List getArdCodes() {
		return _ardCodes;
	}

	/**
	 * @param ardCodes The codes to set.
	 */
	public void setArdCodes(List ardCodes) {
		_ardCodes = ardCodes;
	}

	/**
	 * @return a boolean value
	 */
	public boolean isApplySystemBlock() {
		return _applySystemBlock;
	}

	/**
	 * @param applySystemBlock The value to set.
	 */
	public void setApplySystemBlock(boolean applySystemBlock) {
		_applySystemBlock = applySystemBlock;
	}

	/**
	 * @return a boolean value
	 */
	public boolean isRemoveSystemBlock() {
		return _removeSystemBlock;
	}

	/**
	 * @param removeSystemBlock The value to set.
	 */
	public void setRemoveSystemBlock(boolean removeSystemBlock) {
		_removeSystemBlock = removeSystemBlock;
	}

	/**
	 * @return a boolean value
	 */
	public boolean isApplyTransactionBlock() {
		return _applyTransactionBlock;
	}

	/**
	 * @param applyTransactionBlock The value to set.
	 */
	public void setApplyTransactionBlock(boolean applyTransactionBlock) {
		_applyTransactionBlock = applyTransactionBlock;
	}

	/**
	 * @return a boolean value
	 */
	public boolean isRemoveTransactionBlock() {
		return _removeTransactionBlock;
	}

	/**
	 * @param removeTransactionBlock The value to set.
	 */
	public void setRemoveTransactionBlock(boolean removeTransactionBlock) {
		_removeTransactionBlock = removeTransactionBlock;
	}

	/**
	 * @return the list of system block maps
	 */
	public List getSystemBlocks() {
		return _systemBlocks;
	}

	/**
	 * @param systemBlocks The blocks to set.
	 */
	public void setSystemBlocks(List systemBlocks) {
		_systemBlocks = systemBlocks;
	}

	/**
	 * @return the list of transaction block maps
	 */
	public List getTransactionBlocks() {
		return _transactionBlocks;
	}

	/**
	 * @param transactionBlocks The blocks to set.
	 */
	public void setTransactionBlocks(List transactionBlocks) {
		_transactionBlocks = transactionBlocks;
	}

	/**
	 * Gets Point Of Sale Data Mode Codes
	 * @return codes Point Of Sale Data Mode Codes
	 */
	public List getPosCodes() {
		return _posCodes;
	}

	/**
	 * Sets Point Of Sale Data Mode Codes
	 * @param codes Point Of Sale Data Mode Codes
	 */
	public void setPosCodes(List codes) {
		_posCodes = codes;
	}

	/**
	 * Get if PosEnabled
	 * @return the pos enabled flag
	 */
	public boolean isPosEnabled() {
		return _posEnabled;
	}

	/**
	 * Sets PosEnabled
	 * @param enabled PosEnabled
	 */
	public void setPosEnabled(boolean enabled) {
		_posEnabled = enabled;
	}

	/**
	 * @return the lastUpdateUser
	 */
	public String getLastUpdateUser() {
		return _lastUpdateUser;
	}

	/**
	 * @param lastUpdateUser The lastUpdateUser to set
	 */
	public void setLastUpdateUser(String lastUpdateUser) {
		_lastUpdateUser = lastUpdateUser;
	}

	/**
	 * Check to see if given block code is in the system blocks
	 * @param code
	 * @return boolean
	 */
	public boolean isSystemBlockAllowed(String code) {
		// A code that StringUtil.isEmptyIgnoreSpace reports as empty is never allowed. Other codes
		// must equal a "blockCode" entry exactly, without trimming and with case counted.
		if (StringUtil.isEmptyIgnoreSpace(code)) {
			return false;
		}
		// The block list must be set before calling, and every element must be a Map.
		// setSystemBlocksStr builds lists in that shape; lists passed to setSystemBlocks must
		// match it.
		for (int i = 0; i < this.getSystemBlocks().size(); i++) {
			Map block = (Map) this.getSystemBlocks().get(i);
			if (code.equals(block.get("blockCode"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check to see if given block code is in the transaction blocks
	 * @param code
	 * @return boolean
	 */
	public boolean isTransactionBlockAllowed(String code) {
		// Same rules as isSystemBlockAllowed, applied to the transaction block list.
		if (StringUtil.isEmptyIgnoreSpace(code)) {
			return false;
		}
		for (int i = 0; i < this.getTransactionBlocks().size(); i++) {
			Map block = (Map) this.getTransactionBlocks().get(i);
			if (code.equals(block.get("blockCode"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return allowRerouteTo
	 */
	public List<Long> getAllowRerouteTo() {
		return _allowRerouteTo;
	}

	/**
	 * @param allowRerouteTo - The allowRerouteTo to set
	 */
	public void setAllowRerouteTo(List<Long> allowRerouteTo) {
		_allowRerouteTo = allowRerouteTo;
	}

	/**
	 * @return the user selected fraud type
	 */
	public List<String> getFraudTypes() {
		return _fraudTypes;
	}

	/**
	 * @param fraudTypes - the user selected fraud types
	 */
	public void setFraudTypes(List<String> fraudTypes) {
		_fraudTypes = fraudTypes;
	}

	/**
	 * @return the call result type
	 */
	public String getType() {
		return _type;
	}

	/**
	 * @param type - call result type; ignored if not supported
	 */
	public void setType(String type) {
		// An unsupported or null type leaves the previous value in place instead of clearing it. A
		// supported one is stored trimmed.
		if (isTypeSupported(type)) {
			_type = type.trim();
		}
	}

	public String getStatus() {
		return _status;
	}

	public void setStatus(String status) {
		_status = status;
	}

	/**
	 * @return suppressAutoFulfill
	 */
	public boolean isSuppressAutoFulfill() {
		return _suppressAutoFulfill;
	}

	/**
	 * @param enabled suppressAutoFulfill to set
	 */
	public void setSuppressAutoFulfill(boolean enabled) {
		_suppressAutoFulfill = enabled;
	}

	/**
	 * @return the enabled
	 */
	public boolean isImmediatelyEnabled() {
		return _immediatelyEnabled;
	}

	public void setImmediatelyEnabled(boolean enabled) {
		_immediatelyEnabled = enabled;
	}

	/**
	 * @return the allowRerouteToEnabled
	 */
	public boolean isAllowRerouteToEnabled() {
		return _allowRerouteToEnabled;
	}

	public void setAllowRerouteToEnabled(boolean enabled) {
		_allowRerouteToEnabled = enabled;
	}

	/**
	 * @return the sort order for display
	 */
	public int getSortOrder() {
		return _sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		_sortOrder = sortOrder;
	}

	/**
	 * @return the new queue default flag
	 */
	public boolean isNewQueueDefault() {
		return _newQueueDefault;
	}

	/**
	 * @param enabled the new queue default flag to set
	 */
	public void setNewQueueDefault(boolean enabled) {
		_newQueueDefault = enabled;
	}

	/**
	 * @return list of supported call result types
	 */
	public static String[] getSupportedTypes() {
		// A new array is built on each call, so a caller changing its contents does not affect
		// later callers.
		String[] types = new String[] { CR_TYPE_UNKNOWN, CR_TYPE_POSITIVE, CR_TYPE_NEGATIVE };
		return types;
	}

	/**
	 * if the call type is support
	 *
	 * @param type
	 * @return true if the trimmed type is one of the supported types
	 */
	public static boolean isTypeSupported(String type) {
		// Null is unsupported. Any other value is trimmed before an exact, case-sensitive
		// comparison with the three constants.
		boolean supported = false;
		if (type != null) {
			type = type.trim();
			supported = CR_TYPE_UNKNOWN.equals(type) || CR_TYPE_POSITIVE.equals(type) || CR_TYPE_NEGATIVE.equals(type);
		}
		return supported;
	}

	public boolean isTypeUnknown() {
		// If no supported type was ever set, _type is null and all three isType checks return
		// false.
		return CR_TYPE_UNKNOWN.equals(_type);
	}

	public boolean isTypePositive() {
		return CR_TYPE_POSITIVE.equals(_type);
	}

	public boolean isTypeNegative() {
		return CR_TYPE_NEGATIVE.equals(_type);
	}

	/**
	 * Lists the declared fields of this class with their current values.
	 *
	 * @return an instance of String representing the current values of the private variable in this class.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(3000);
		// getClass() is used, so a subclass or proxy lists its own declared fields, not these.
		// Static fields such as the logger are listed along with instance fields.
		Field[] fields = getClass().getDeclaredFields();
		sb.append("\nResult Setting -------------------------------------------------\r\n");
		int nFieldNotAccessible = 0;
		for (int i = 0; i < fields.length; i++) {
			try {
				sb.append(fields[i].getName()).append(" =\t").append(fields[i].get(this)).append("\r\n");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				sb.append("<field not accessible>\r\n");
				nFieldNotAccessible++;
			}
		}
		// toString() result from a proxy object contains nothing useful
		// in that case, don't bother to put out blanks for all fields, Just output a message so no confusion
		if (nFieldNotAccessible == fields.length) {
			sb.replace(0, sb.length(), "Appears to be a proxy object.. no accessible fields");
		}

		return sb.toString();
	}

	// enables exactly one time flag: 0 immediately, 1 minutes, 2 next day, 3 timestamp
	public void setTimeOption(Integer mode) {
		// A null mode leaves all four time flags as they were.
		if (mode == null) {
			return;
		}
		// All flags are cleared first so at most one stays on. A mode outside 0–3 leaves every
		// time flag disabled.
		resetTimeOption();
		switch (mode) {
			case 0:
				setImmediatelyEnabled(true);
				break;
			case 1:
				setMinutesEnabled(true);
				break;
			case 2:
				setNextDayEnabled(true);
				break;
			case 3:
				setTimestampEnabled(true);
				break;
		}
	}

	private void resetTimeOption() {
		setImmediatelyEnabled(false);
		setMinutesEnabled(false);
		setNextDayEnabled(false);
		setTimestampEnabled(false);
	}

	// wraps each block code in a map under the "blockCode" key
	public void setSystemBlocksStr(List<String> systemBlocksStr) {
		// Null clears the list instead of leaving the old one. Any other input replaces it with a
		// new list of maps, keeping order and duplicates.
		if (systemBlocksStr == null) {
			_systemBlocks = null;
			return;
		}
		_systemBlocks = new ArrayList<>();
		for (String blockCode : systemBlocksStr) {
			Map<String, String> blockMap = new HashMap<>();
			// The key must match the "blockCode" lookup in isSystemBlockAllowed. A null code is
			// stored but can never match, because empty codes are rejected there.
			blockMap.put("blockCode", blockCode);
			_systemBlocks.add(blockMap);
		}
	}

	// wraps each block code in a map under the "blockCode" key
	public void setTransactionBlocksStr(List<String> transactionBlocksStr) {
		// Null clears the list. Otherwise the previous list is replaced, keeping order and
		// duplicates.
		if (transactionBlocksStr == null) {
			_transactionBlocks = null;
			return;
		}
		_transactionBlocks = new ArrayList<>();
		for (String blockCode : transactionBlocksStr) {
			Map<String, String> blockMap = new HashMap<>();
			// The key must match the "blockCode" lookup in isTransactionBlockAllowed.
			blockMap.put("blockCode", blockCode);
			_transactionBlocks.add(blockMap);
		}
	}
}
