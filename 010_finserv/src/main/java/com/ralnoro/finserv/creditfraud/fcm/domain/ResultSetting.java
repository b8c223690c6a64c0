package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements the domain object evaluating incident call results.
 */
public class ResultSetting implements Serializable 
{
	
	/**
	 * Possible call result types.
	 */
	public static final String CR_TYPE_UNKNOWN  = "UNKNOWN";
	public static final String CR_TYPE_POSITIVE = "POSITIVE";
	public static final String CR_TYPE_NEGATIVE = "NEGATIVE";
	
	private static final Log log = LogFactory.getLog(ResultSetting.class);
	private static final long serialVersionUID = -6083124996102752914L;

	/**
	 * The bean is fetched from the application registry on every call rather than held in a field.
	 * The registry must define "queueService" as a QueueService.
	 */
	private static QueueService queueService()
	{ return (QueueService) AppRegistryFactory.getAppRegistry().getBean("queueService"); }
	
	/**
	 * Get the specified system call result
	 * 
	 * @param callResultId
	 * @return ResultSetting
	 * @throws IllegalArgumentException
	 */
	public static ResultSetting getSystemCallResult(Integer callResultId)
		throws IllegalArgumentException
	{
		// Checked before any service call, so a null id never reaches the lookup.
		if (callResultId == null)
		{
			final String sError = "Call Result id cannot be null.";
			
			log.error(sError);
			throw new IllegalArgumentException(sError);
		}
		
		try
		{
			ResultSetting rst = queueService().getCallResultSetting(callResultId);
			
			// An unknown id is reported the same way as a bad argument. Callers get
			// IllegalArgumentException for a null id, an unknown id and a lookup failure alike.
			if (rst == null)
			{
				String sError = String.format("Call Result id (%s) does not exist.",callResultId);
				
				log.error(sError);
				throw new IllegalArgumentException(sError);				
			}
			
			return rst;
		}
		catch (ServiceException e)
		{
			// The checked ServiceException becomes an IllegalArgumentException that keeps the
			// original as its cause, so callers need no checked catch.
			String sError = String.format("Error when retrieving Call Result by id: %s",callResultId);
			
			log.error(sError);
			throw new IllegalArgumentException(sError,e);
		}
	}
	
	/**
	 * Get the specified system call result
	 * 
	 * @param callResultName
	 * @return ResultSetting
	 * @throws IllegalArgumentException
	 */
	public static ResultSetting getSystemCallResult(String callResultName)
		throws IllegalArgumentException
	{
		// Only null and "" are rejected. A name of spaces passes and is looked up as given,
		// without trimming.
		if ((callResultName == null) || (callResultName.isEmpty()))
		{
			final String sError = "Call Result name cannot be null or empty.";
			
			log.error(sError);
			throw new IllegalArgumentException(sError);
		}
		
		try
		{
			ResultSetting rst = queueService().getCallResultSetting(callResultName);
			
			// An unknown name ends the same way as an unknown id: logged, then thrown as
			// IllegalArgumentException.
			if (rst == null)
			{
				String sError = String.format(
					"Call Result name (%s) does not exist, or has been changed or deleted.",
					callResultName);
				
				log.error(sError);
				throw new IllegalArgumentException(sError);				
			}
			
			return rst;
		}
		catch (ServiceException e)
		{
			String sError = String.format(
				"Error when retrieving Call Result by name: %s",callResultName);
			
			log.error(sError);
			throw new IllegalArgumentException(sError,e);
		}
	}
	

	
	/**
	 * The primary internal key for this object
	 */
	private int _id = -1;
	
	/**
	 * The result name is used for displaying it on the call entry page.
	 * It is also the unique key for this result (here and in the DB).
	 */
	private String _callResult;
	
	/**
	 * The type can be either negative or positive or none.
	 * The type affects which results are listed for which call confirmations.
	 */
	private String _type;

	/**
	 * The status can be either active for inactive
	 */
	private String _status;
	
	/**
	 * Each call result comes with a sort order, which is used to arrange them on the call entry page.
	 */
	private int _sortOrder = -1;
	
	/**
	 * Indicate whether this call result will be the default one to display when a queue is being created.
	 */
	private boolean _newQueueDefault = false;
	
	/**
	 * The last user to update this result setting
	 */
	private String _lastUpdateUser;

	/**
	 * The result setting version number
	 */
	private int _version = -1;
	
	/**
	 * Minutes until the alert should appear in the officers queue again.
	 * 
	 * Valid entries: Minutes >= 0
	 */
	private boolean _minutesEnabled = false;
	/**
	 * Nullable. The range stated above (minutes >= 0) is not checked by setMinutes.
	 */
	private Integer _minutes;
	
	/**
	 * Next Day - The alert should appear the next day in
	 * the officers queue.
	 */
	private boolean _nextDayEnabled = false;

	/**
	 * Score 1 should be increased as well as the extra score.
	 */
	private boolean _score1IncreaseEnabled = false;
	private Integer _score1Increase;
	
	/**
	 * Score1 will be set to the score.
	 */
	private boolean _score1Enabled = false;
	private Integer _score1;
	
	/**
	 * Score 2 should be increased as well as the extra score.
	 */
	private boolean _score2IncreaseEnabled = false;
	private Integer _score2Increase;
	
	/**
	 * Score2 will be set to the score.
	 */
	private boolean _score2Enabled = false;
	private Integer _score2;
	
	/**
	 * Score 3 should be increased as well as the extra score.
	 */
	private boolean _score3IncreaseEnabled = false;
	private Integer _score3Increase;
	
	/**
	 * Score3 will be set to the score.
	 */
	private boolean _score3Enabled = false;
	private Integer _score3;
	
	/**
	 * Score 4 should be increased as well as the extra score.
	 */
	private boolean _score4IncreaseEnabled = false;
	private Integer _score4Increase;
	
	/**
	 * Score4 will be set to the score.
	 */
	private boolean _score4Enabled = false;
	private Integer _score4;
	
	/**
	 * Recompute average transaction amount.
	 * 
	 * Valid entries: amount
	 */
	private boolean _amountEnabled = false;
	private Double _amount;

	/**
	 * Alert should be resubmitted in next queue immediately.
	 */
	private boolean _immediatelyEnabled = false;
	
	/**
	 * Timestamp will be set to the last process date of the alert.
	 */
	private boolean _timestampEnabled = false;

	/**
	 * Number of minutes for auto close the new alert, which created
	 * after block cards or dispute transaction
	 */
	private Integer _autoClose;
	
	/**
	 * An alert is queued to either the next open call queue, any call queue or a specifically 
	 * targeted call queue based on the queueId.  The queueId identifies the associated call
	 * queue for queueName.
	 */
	private long _queueId;
	
	/**
	 * List of country codes where alert should be assigned to a queue with 'enabled'
	 * Only used when a new alert is being generated.
	 */
	private boolean _merchantCountryEnabled = false;
	private List _merchantCountryCodes;

	/**
	 * List of country codes where alert should NOT be assigned to queue with 'enabled'
	 * Only used when a new alert is being generated.
	 */
	private boolean _notMerchantCountryEnabled = false;
	private List _notMerchantCountryCodes;

	/**
	 * List of SIC codes where alert should be assigned to a queue with 'enabled'
	 * Only used when a new alert is being generated.
	 */
	private boolean _sicEnabled = false;
	private List _sicCodes;
	
	/**
	 * List of SIC codes where alert should NOT be assigned to the queue with 'enabled'
	 * Only used when a new alert is being generated.
	 */
	private boolean _notSicEnabled = false;
	private List _notSicCodes;

	/**
	 * List of ARD codes where alert should be assigned to a queue with 'enabled'
	 * Only used when a new alert is being generated.
	 */
	private boolean _ardEnabled = false;
	private List _ardCodes;

	/**
	 * List of POS code where alert should be assigned to a queue with 'enabled'
	 * Only used when a new alert is being generated.
	 */
	private boolean _posEnabled = false;
	private List _posCodes;

	/**
	 * System block to issue
	 */
	private boolean _applySystemBlock = false;
	private boolean _removeSystemBlock = false;
	
	/**
	 * Transaction block to issue
	 */
	private boolean _applyTransactionBlock = false;
	private boolean _removeTransactionBlock = false;

	/**
	 * System blocks being allowed or disallowed and applied for 
	 * 
	 * list of strings, where the applyBlock flag determines if any of the code list 
	 * should be applied or not
	 */
	private List _systemBlocks;

	/**
	 * Transaction blocks being allowed or disallowed 
	 * 
	 * list of strings, where the applyBlock flag determines if any of the code list 
	 * should be applied or not
	 */
	private List _transactionBlocks;
	
	/**
	 * List of queue IDs the alert is eligible to reroute to.
	 */
	private boolean _allowRerouteToEnabled = false;
	private List<Long> _allowRerouteTo;

	/**
	 * List of fraud types this result setting allows a fraud incident to be changed to.
	 */
	private List<String> _fraudTypes;
	
	private boolean _suppressAutoFulfill = false;

	
	/**
	 * Amount getter
	 * 
	 * @return Double
	 */
	public Double getAmount()
	{ return _amount; }
	
	/**
	 * Amount setter
	 * 
	 * @param amount
	 * 
	 * @return void
	 */
	public void setAmount(Double amount)
	{ this._amount = amount; }
	
	/**
	 * Average transaction amount enabled accessor.
	 * 
	 * @return boolean
	 */
	public boolean isAmountEnabled()
	{ return _amountEnabled; }
	
	/**
	 * Average transaction amount enabled mutator.
	 * 
	 * @param amountEnabled
	 * 
	 * @return void
	 */
	public void setAmountEnabled(boolean amountEnabled)
	{ _amountEnabled = amountEnabled; }
	
	/**
	 * Auto close time accessor.
	 * 
	 * @return Integer
	 */
	public Integer getAutoClose()
	{ return _autoClose; }
	
	/**
	 * Auto close time mutator.
	 * 
	 * @param autoClose
	 * 
	 * @return void
	 */
	public void setAutoClose(Integer autoClose)
	{ _autoClose = autoClose; }
	
	/**
	 * Call result accessor
	 * 
	 * @return String
	 */
	public String getCallResult()
	{ return this._callResult; }

	/**
	 * Call result setter
	 * 
	 * @param callResult
	 * 
	 * @return void
	 */
	public void setCallResult(String callResult)
	{ this._callResult = callResult; }	
	
	/**
	 * Id getter
	 * 
	 * @return int
	 */
	public int getId()
	{ return this._id; }

	/**
	 * Id setter
	 * 
	 * @param id
	 * 
	 * @return void
	 */
	public void setId(int id)
	{ this._id = id; }	

	/**
	 * Version getter
	 * 
	 * @return int
	 */
	public int getVersion()
	{ return this._version; }

	/**
	 * Version setter
	 * 
	 * @param version
	 * 
	 * @return void
	 */
	public void setVersion(int version)
	{ this._version = version; }	

	/**
	 * @return Returns the merchantCodes.
	 */
	public List getMerchantCountryCodes() {
		return _merchantCountryCodes;
	}
	/**
	 * @param merchantCountry The merchantCodes to set.
	 */
	public void setMerchantCountryCodes(List merchantCountry) {
		this._merchantCountryCodes = merchantCountry;
	}

	/**
	 * @return Returns the checkMerchantCountry.
	 */
	public boolean isMerchantCountryEnabled() {
		return _merchantCountryEnabled;
	}
	/**
	 * @param merchantCountryEnabled The checkMerchantCountry to set.
	 */
	public void setMerchantCountryEnabled(boolean merchantCountryEnabled) {
		this._merchantCountryEnabled = merchantCountryEnabled;
	}
	/**
	 * @return Returns the minutes.
	 */
	public Integer getMinutes() {
		return _minutes;
	}
	/**
	 * @param minutes The minutes to set.
	 */
	public void setMinutes(Integer minutes) {
		this._minutes = minutes;
	}
	/**
	 * @return Returns the minutesEnabled.
	 */
	public boolean isMinutesEnabled() {
		return _minutesEnabled;
	}
	/**
	 * @param minutesEnabled The minutesEnabled to set.
	 */
	public void setMinutesEnabled(boolean minutesEnabled) {
		this._minutesEnabled = minutesEnabled;
	}
	/**
	 * @return Returns the nextDayEnabled.
	 */
	public boolean isNextDayEnabled() {
		return _nextDayEnabled;
	}
	/**
	 * @param nextDayEnabled The nextDayEnabled to set.
	 */
	public void setNextDayEnabled(boolean nextDayEnabled) {
		this._nextDayEnabled = nextDayEnabled;
	}
	/**
	 * @return the queueId
	 */
	public long getQueueId() {
		return _queueId;
	}
	/**
	 * @param queueId the queueId to set
	 */
	public void setQueueId(long queueId) {
		this._queueId = queueId;
	}
	
	/**
	 * @return the _score1
	 */
	public Integer getScore1() {
		return _score1;
	}
	/**
	 * @param score the _score1 to set
	 */
	public void setScore1(Integer score) {
		this._score1 = score;
	}
	/**
	 * @return the _score1Enabled
	 */
	public boolean isScore1Enabled() {
		return _score1Enabled;
	}
	/**
	 * @param scoreEnabled the _score1Enabled to set
	 */
	public void setScore1Enabled(boolean scoreEnabled) {
		this._score1Enabled = scoreEnabled;
	}
	/**
	 * @return the _score1Increase
	 */
	public Integer getScore1Increase() {
		return _score1Increase;
	}
	/**
	 * @param scoreIncrease the _score1Increase to set
	 */
	public void setScore1Increase(Integer scoreIncrease) {
		this._score1Increase = scoreIncrease;
	}
	/**
	 * @return the _score1IncreaseEnabled
	 */
	public boolean isScore1IncreaseEnabled() {
		return _score1IncreaseEnabled;
	}
	/**
	 * @param scoreIncreaseEnabled the _score1IncreaseEnabled to set
	 */
	public void setScore1IncreaseEnabled(boolean scoreIncreaseEnabled) {
		this._score1IncreaseEnabled = scoreIncreaseEnabled;
	}
	
	/**
	 * @return the _score2
	 */
	public Integer getScore2() {
		return _score2;
	}
	/**
	 * @param score the _score2 to set
	 */
	public void setScore2(Integer score) {
		this._score2 = score;
	}
	/**
	 * @return the _score2Enabled
	 */
	public boolean isScore2Enabled() {
		return _score2Enabled;
	}
	/**
	 * @param scoreEnabled the _score2Enabled to set
	 */
	public void setScore2Enabled(boolean scoreEnabled) {
		this._score2Enabled = scoreEnabled;
	}
	/**
	 * @return the _score2Increase
	 */
	public Integer getScore2Increase() {
		return _score2Increase;
	}
	/**
	 * @param scoreIncrease the _score2Increase to set
	 */
	public void setScore2Increase(Integer scoreIncrease) {
		this._score2Increase = scoreIncrease;
	}
	/**
	 * @return the _score2IncreaseEnabled
	 */
	public boolean isScore2IncreaseEnabled() {
		return _score2IncreaseEnabled;
	}
	/**
	 * @param scoreIncreaseEnabled the _score2IncreaseEnabled to set
	 */
	public void setScore2IncreaseEnabled(boolean scoreIncreaseEnabled) {
		this._score2IncreaseEnabled = scoreIncreaseEnabled;
	}
	
	/**
	 * @return the _score3
	 */
	public Integer getScore3() {
		return _score3;
	}
	/**
	 * @param score the _score3 to set
	 */
	public void setScore3(Integer score) {
		this._score3 = score;
	}
	/**
	 * @return the _score3Enabled
	 */
	public boolean isScore3Enabled() {
		return _score3Enabled;
	}
	/**
	 * @param scoreEnabled the _score3Enabled to set
	 */
	public void setScore3Enabled(boolean scoreEnabled) {
		this._score3Enabled = scoreEnabled;
	}
	/**
	 * @return the _score3Increase
	 */
	public Integer getScore3Increase() {
		return _score3Increase;
	}
	/**
	 * @param scoreIncrease the _score3Increase to set
	 */
	public void setScore3Increase(Integer scoreIncrease) {
		this._score3Increase = scoreIncrease;
	}
	/**
	 * @return the _score3IncreaseEnabled
	 */
	public boolean isScore3IncreaseEnabled() {
		return _score3IncreaseEnabled;
	}
	/**
	 * @param scoreIncreaseEnabled the _score3IncreaseEnabled to set
	 */
	public void setScore3IncreaseEnabled(boolean scoreIncreaseEnabled) {
		this._score3IncreaseEnabled = scoreIncreaseEnabled;
	}

	/**
	 * @return the _score4
	 */
	public Integer getScore4() {
		return _score4;
	}
	/**
	 * @param score the _score4 to set
	 */
	public void setScore4(Integer score) {
		this._score4 = score;
	}
	/**
	 * @return the _score4Enabled
	 */
	public boolean isScore4Enabled() {
		return _score4Enabled;
	}
	/**
	 * @param scoreEnabled the _score4Enabled to set
	 */
	public void setScore4Enabled(boolean scoreEnabled) {
		this._score4Enabled = scoreEnabled;
	}
	/**
	 * @return the _score4Increase
	 */
	public Integer getScore4Increase() {
		return _score4Increase;
	}
	/**
	 * @param scoreIncrease the _score4Increase to set
	 */
	public void setScore4Increase(Integer scoreIncrease) {
		this._score4Increase = scoreIncrease;
	}
	/**
	 * @return the _score4IncreaseEnabled
	 */
	public boolean isScore4IncreaseEnabled() {
		return _score4IncreaseEnabled;
	}
	/**
	 * @param scoreIncreaseEnabled the _score4IncreaseEnabled to set
	 */
	public void setScore4IncreaseEnabled(boolean scoreIncreaseEnabled) {
		this._score4IncreaseEnabled = scoreIncreaseEnabled;
	}
	
	/**
	 * Only the four set-score flags count here. The increase flags are checked separately by
	 * isAnyScoreIncreaseEnabled.
	 */
	public boolean isAnyScoreEnabled() {
		return _score1Enabled || _score2Enabled || _score3Enabled || _score4Enabled;
	}
	
	public boolean isAnyScoreIncreaseEnabled() {
		return _score1IncreaseEnabled || _score2IncreaseEnabled || _score3IncreaseEnabled || _score4IncreaseEnabled;
	}
	
	/**
	 * @return the timestampEnabled
	 */
	public boolean isTimestampEnabled() {
		return _timestampEnabled;
	}
	/**
	 * @param timestampEnabled the _timestampEnabled to set
	 */
	public void setTimestampEnabled(boolean timestampEnabled) {
		this._timestampEnabled = timestampEnabled;
	}
	
	/**
	 * Determine if the call result setting matches the specified call result name
	 * 
	 * @param callResult
	 * 
	 * @return boolean
	 */
	public boolean matches(String callResult)
	{
		// A null argument never matches.
		if(callResult == null)
			return false;
		
		// Only the argument is trimmed, and case is ignored. For example, " fraud " matches a
		// stored "FRAUD", while a stored "FRAUD " does not match "FRAUD".
		return this._callResult.equalsIgnoreCase(callResult.trim()); 
	}	
	
	
	/**
	 * @return the _notMerchantCountryEnabled
	 */
	public boolean isNotMerchantCountryEnabled() {
		return _notMerchantCountryEnabled;
	}
	/**
	 * @param notMerchantCountryEnabled the _notMerchantCountryEnabled to set
	 */
	public void setNotMerchantCountryEnabled(boolean notMerchantCountryEnabled) {
		this._notMerchantCountryEnabled = notMerchantCountryEnabled;
	}
	/**
	 * @return the _notMerchantCountryCodes
	 */
	public List getNotMerchantCountryCodes() {
		return _notMerchantCountryCodes;
	}
	/**
	 * @param notMerchantCountryCodes the _notMerchantCountryCodes to set
	 */
	public void setNotMerchantCountryCodes(List notMerchantCountryCodes) {
		this._notMerchantCountryCodes = notMerchantCountryCodes;
	}
	/**
	 * @return the _sicEnabled
	 */
	public boolean isSicEnabled() {
		return _sicEnabled;
	}
	/**
	 * @param sicEnabled the _sicEnabled to set
	 */
	public void setSicEnabled(boolean sicEnabled) {
		this._sicEnabled = sicEnabled;
	}
	/**
	 * @return the _sicCodes
	 */
	public List getSicCodes() {
		return _sicCodes;
	}
	/**
	 * @param sicCodes the _sicCodes to set
	 */
	public void setSicCodes(List sicCodes) {
		this._sicCodes = sicCodes;
	}
	/**
	 * @return the _notSicEnabled
	 */
	public boolean isNotSicEnabled() {
		return _notSicEnabled;
	}
	/**
	 * @param notSicEnabled the _notSicEnabled to set
	 */
	public void setNotSicEnabled(boolean notSicEnabled) {
		this._notSicEnabled = notSicEnabled;
	}
	/**
	 * @return the _notSicCodes
	 */
	public List getNotSicCodes() {
		return _notSicCodes;
	}
	/**
	 * @param notSicCodes the _notSicCodes to set
	 */
	public void setNotSicCodes(List notSicCodes) {
		this._notSicCodes = notSicCodes;
	}
	
	/**
	 * @return the _ardEnabled
	 */
	public boolean isArdEnabled() {
		return _ardEnabled;
	}
	
	/**
	 * @param ardEnabled the ardEnabled to set
	 */
	public void setArdEnabled(boolean ardEnabled) {
		this._ardEnabled = ardEnabled;
	}
	
	/**
	 * @return the _ardCodes
	 */
	public List getArdCodes() {
		return _ardCodes;
	}
	/**
	 * @param ardCodes the _ardCodes to set
	 */
	public void setArdCodes(List ardCodes) {
		this._ardCodes = ardCodes;
	}
	
	/**
	 * @return the _applySystemBlock
	 */
	public boolean isApplySystemBlock() {
		return _applySystemBlock;
	}
	/**
	 * @param applySystemBlock the applySystemBlock to set
	 */
	public void setApplySystemBlock(boolean applySystemBlock) {
		this._applySystemBlock = applySystemBlock;
	}
	/**
	 * @return the _removeSystemBlock
	 */
	public boolean isRemoveSystemBlock() {
		return _removeSystemBlock;
	}
	/**
	 * @param removeSystemBlock the removeSystemBlock to set
	 */
	public void setRemoveSystemBlock(boolean removeSystemBlock) {
		this._removeSystemBlock = removeSystemBlock;
	}	
	/**
	 * @return the _applyTransactionBlock
	 */
	public boolean isApplyTransactionBlock() {
		return _applyTransactionBlock;
	}
	/**
	 * @param applyTransactionBlock the applyTransactionBlock to set
	 */
	public void setApplyTransactionBlock(boolean applyTransactionBlock) {
		this._applyTransactionBlock = applyTransactionBlock;
	}
	/**
	 * @return the _removeTransactionBlock
	 */
	public boolean isRemoveTransactionBlock() {
		return _removeTransactionBlock;
	}
	/**
	 * @param removeTransactionBlock the removeTransactionBlock to set
	 */
	public void setRemoveTransactionBlock(boolean removeTransactionBlock) {
		this._removeTransactionBlock = removeTransactionBlock;
	}
	/**
	 * @return the _systemBlocks
	 */
	public List getSystemBlocks() {
		return _systemBlocks;
	}
	/**
	 * @param systemBlocks the _systemBlocks to set
	 */
	public void setSystemBlocks(List systemBlocks) {
		this._systemBlocks = systemBlocks;
	}
	/**
	 * @return the _transactionBlocks
	 */
	public List getTransactionBlocks() {
		return _transactionBlocks;
	}

	/**
	 * @param transactionBlocks the _transactionBlocks to set
	 */
	public void setTransactionBlocks(List transactionBlocks) {
		this._transactionBlocks = transactionBlocks;
	}
	
	/**
	 * @return the _posCodes
	 */
	public List getPosCodes() {
		return this._posCodes;
	}
	
	/**
	 * @param codes to set
	 */
	public void setPosCodes(List codes)
	{ this._posCodes = codes; }
	
	/**
	 * @return the _posEnabled
	 */
	public boolean isPosEnabled() {
		return this._posEnabled;
	}
	
	/**
	 * @param enabled
	 */
	public void setPosEnabled(boolean enabled)
	{ this._posEnabled = enabled; }
	
	/**
	 * @return the lastUpdateUser
	 */
	public String getLastUpdateUser() {
		return _lastUpdateUser;
	}
	/**
	 * @param lastUpdateUser the lastUpdateUser to set
	 */
	public void setLastUpdateUser(String lastUpdateUser) {
		this._lastUpdateUser = lastUpdateUser;
	}
	
	/**
	 * Indicate whether a block is allowed by the policy
	 * @param code
	 * @return boolean 
	 */
	public boolean isSystemBlockAllowed(String code){
		// Null, empty and whitespace-only codes are never allowed, whatever the block list holds.
		if(StringUtil.isEmptyIgnoreSpace(code)){
			return false;
		}
		
		// Check the allowed codes
		for(int i=0; i<getSystemBlocks().size(); i++){
			// Each entry must be a Map. The code matches only when it equals that entry's
			// "blockCode" value exactly, with case and spaces counted. An empty list, or one with
			// no such entry, gives false.
			Map block = (Map)getSystemBlocks().get(i);
			if(code.equals(block.get("blockCode"))){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Indicate whether a block is allowed by the policy
	 * @param code
	 * @return boolean 
	 */
	public boolean isTransactionBlockAllowed(String code){
		if(StringUtil.isEmptyIgnoreSpace(code)){
			return false;
		}
		
		// Check the allowed codes
		for(int i=0; i<getTransactionBlocks().size(); i++){
			// Same rule as isSystemBlockAllowed, applied to the transaction block list. Entries
			// must be Maps, and "blockCode" is compared exactly.
			Map block = (Map)getTransactionBlocks().get(i);
			
			if(code.equals(block.get("blockCode"))){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Get the queue ids the alert is eligible to reroute to.
	 * 
	 * @return List
	 */
	public List<Long> getAllowRerouteTo()
	{ return _allowRerouteTo; }
	
	/**
	 * Set the list of eligible reroute queue ids.
	 * @param allowRerouteTo List to set
	 */
	public void setAllowRerouteTo(List<Long> allowRerouteTo)
	{ this._allowRerouteTo = allowRerouteTo; }

	/**
	 * @return The list of fraud types this settings allows the incident to be changed to.
	 */
	public List<String> getFraudTypes()
	{ return _fraudTypes; }
	
	/**
	 * @param fraudTypes The list of fraud types this settings allows the incident to be changed to.
	 */
	public void setFraudTypes(List<String> fraudTypes)
	{ this._fraudTypes = fraudTypes; }

	/**
	 * @return _type of the result (positive, negative, unknown)
	 * 
	 */
	public String getType()
	{ return _type; }

	/**
	 * Set the type of the result settings.
	 * 
	 * @param type String keyed to [positive, negative, unknown] indicating
	 *        the type of this result setting.
	 * 
	 */
	public void setType(String type)
	{ 
		// Null or unsupported values are ignored and the previous type stays in place. Accepted
		// values are stored trimmed, so " NEGATIVE " becomes "NEGATIVE".
		if (isTypeSupported(type)) { _type = type.trim(); }
	}
	
	/**
	 * @return the status ( active or inactive )
	 */
	public String getStatus()
	{ return _status; }
	
	/**
	 * Set the status of the result settings.
	 */
	public void setStatus(String status)
	{ 
		// Unlike setType, nothing is checked here. Any string, including null, is stored.
		_status = status;
	}
	
	public boolean isSuppressAutoFulfill()
	{ return _suppressAutoFulfill; }

	/**
	 * @param enabled
	 */
	public void setSuppressAutoFulfill(boolean enabled)
	{ _suppressAutoFulfill = enabled; }
	
	/**
	 * accessor
	 */
	public boolean isImmediatelyEnabled()
	{ return _immediatelyEnabled; }
	
	/**
	 * @param enabled
	 */
	public void setImmediatelyEnabled(boolean enabled)
	{ _immediatelyEnabled = enabled; }
	
	/**
	 * @return the allowRerouteToEnabled
	 */
	public boolean isAllowRerouteToEnabled()
	{ return _allowRerouteToEnabled; }
	
	/**
	 * @param enabled
	 */
	public void setAllowRerouteToEnabled(boolean enabled)
	{ _allowRerouteToEnabled = enabled; }
	
	/**
	 * @return the sortOrder
	 */
	public int getSortOrder()
	{ return _sortOrder; }
	
	/**
	 * @param sortOrder
	 */
	public void setSortOrder(int sortOrder)
	{ _sortOrder = sortOrder; }
	
	/**
	 * @return the newQueueDefault
	 */
	public boolean isNewQueueDefault()
	{ return _newQueueDefault; }
	
	/**
	 * @param enabled
	 */
	public void setNewQueueDefault(boolean enabled)
	{ _newQueueDefault = enabled; }
	
	
	/**
	 * The system supported types.
	 * Used to display them via a drop down box.
	 * 
	 * @return
	 */
	public static String[] getSupportedTypes() {
		// A new array is built on each call, so a caller that changes it does not affect other
		// callers. This order is the order the drop down shows.
		String[] sTypes = { 
				CR_TYPE_UNKNOWN, 
				CR_TYPE_POSITIVE,
				CR_TYPE_NEGATIVE };
		return sTypes;
	}


	/**
	 * Check if the type of the call result setting is supported.
	 * Type checking in {@link #setType(String)} relies on this method.
	 * @param type
	 * @return
	 */
	public static boolean isTypeSupported(String type) {
		if (type == null) return false;
		// Trimming applies only to this check. The comparison is case-sensitive, so " POSITIVE"
		// passes while "positive" is rejected.
		type = type.trim();
		return CR_TYPE_UNKNOWN.equals(type) 
			|| CR_TYPE_POSITIVE.equals(type) 
			|| CR_TYPE_NEGATIVE.equals(type);
	}

	
	/**
	 * All three return false until a supported type has been set, because _type starts as null.
	 */
	public boolean isTypeUnknown() { return CR_TYPE_UNKNOWN.equals(_type);  }
	public boolean isTypePositive() { return CR_TYPE_POSITIVE.equals(_type);  }
	public boolean isTypeNegative() { return CR_TYPE_NEGATIVE.equals(_type);  }

	
	
	/**
	 * To string
	 * 
	 * @return String
	 */
	@Override
	public String toString() 
	{ 
		StringBuffer sb = new StringBuffer(3000);		
		// Static fields such as the type constants, the logger and serialVersionUID are listed
		// too. For them Field.get ignores the instance passed.
		Field[] aFields = getClass().getDeclaredFields();
		// Counts fields that threw IllegalAccessException. If every declared field does, the whole
		// output is replaced by the proxy message. A class that declares no fields also meets that
		// test, since 0 equals 0.
		int nFieldNotAccessible = 0;

		sb.append("\nResult Setting -------------------------------------------------\r\n");
		
		for (int i = 0; i < aFields.length; i++)
		{
			try 
			{
				// Private fields are readable here because the calling code is the declaring
				// class. When getClass() is a subclass, that subclass's private fields are not
				// readable and fall into the IllegalAccessException branch.
				sb.append(aFields[i].getName()).append(" =\t").append(aFields[i].get(this)).append("\r\n");
			}
			catch (IllegalArgumentException e) 
			{
				// Such a field is skipped with no output line and is not counted as inaccessible.
				e.printStackTrace();
			} 
			catch (IllegalAccessException e) 
			{
				sb.append("<field not accessible>\r\n");
				nFieldNotAccessible++;
			}
		}

		//
		// looks like a proxy object
		//
		if (nFieldNotAccessible == aFields.length)
			sb.replace(0,sb.length(),"Appears to be a proxy object.. no accessible fields");
		
		return sb.toString();
	}

	
}
