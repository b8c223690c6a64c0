/*
 * Describes one call result option on a queue: the result name, an optional block state it applies
 * to, and the settings attached to it as flag-and-value pairs. These cover rescheduling, score,
 * amount, merchant country, SIC, ARD and POS code lists, applying or removing blocks, reroute
 * targets and fraud types. Queue keeps a list of these and selects one with matches. All instance
 * fields are serializable state here, unlike Queue. A static table converts a numeric result id to
 * its name, and the two block checks scan lists of maps for a matching "blockCode" entry.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.util.StringUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class ResultSetting implements Serializable
{
    public static final String SKIP = "SKIP";
    public static final String RESCHEDULE = "RESCHEDULE";
    public static final String SAVE_PENDING = "SAVE PENDING";
    public static final String REROUTE = "REROUTE";
    public static final String VERIFIED_ACTIVITY = "VERIFIED ACTIVITY";
    public static final String CONFIRMED_FRAUD = "CONFIRMED FRAUD";

    /**
     * Position in this array is the result id minus one, so ids run from 1 to 7; ids 3 and 4 both
     * give SAVE PENDING.
     */
    public static final String[] CALL_RESULT_NAMES_BY_ID = new String[] {
    	SKIP, RESCHEDULE, SAVE_PENDING, SAVE_PENDING, REROUTE, VERIFIED_ACTIVITY, CONFIRMED_FRAUD};

    /**
     * Example: 5 reads index 4 and returns REROUTE. 0, negative ids or 8 and above throw
     * IllegalArgumentException instead of reaching the array.
     */
    public static String getCallResultName(int resultID)
    {
    	if (resultID >= 1 && resultID <= CALL_RESULT_NAMES_BY_ID.length)
    	{
    		return CALL_RESULT_NAMES_BY_ID[resultID-1];
    	}
    	else
    	{
    		throw new IllegalArgumentException("Result ID is out of range");
    	}
    }

    private static final long serialVersionUID = -6083124996102752914L;

    private int _id;
    private String _callResult;
    private String _lastUpdateUser;
    /**
     * A three-state flag: null makes matches accept either block state, while TRUE or FALSE
     * requires the caller's block argument to be equal.
     */
    private Boolean _blockApplied;

    /**
     * Each Enabled flag starts false and sits beside its value field; nothing in this class
     * requires the value to be non-null when its flag is on.
     */
    private boolean _minutesEnabled = false;
    private Integer _minutes;
    private boolean _nextDayEnabled = false;
    private boolean _scoreIncreaseEnabled = false;
    private Integer _scoreIncrease;
    private boolean _scoreEnabled = false;
    private Integer _score;
    private boolean _amountEnabled = false;
    private Double _amount;
    private boolean _timestampEnabled = false;
    private boolean _neverRescheduleEnabled = false;
    private Integer _autoClose;
    private long _queueId;
    private boolean _merchantCountryEnabled = false;
    /**
     * These code lists are raw List types, so their element types are not fixed by this class.
     */
    private List _merchantCountryCodes;
    private boolean _notMerchantCountryEnabled = false;
    private List _notMerchantCountryCodes;

    private boolean _sicEnabled = false;
    private List _sicCodes;
    private boolean _notSicEnabled = false;
    private List _notSicCodes;

    private boolean _ardEnabled = false;
    private List _ardCodes;
    private boolean _posEnabled = false;
    private List _posCodes;


    private boolean _applySystemBlock = false;
    private boolean _removeSystemBlock = false;
    private boolean _applyTransactionBlock = false;
    private boolean _removeTransactionBlock = false;
    /**
     * Read by isSystemBlockAllowed and isTransactionBlockAllowed as lists of Maps, each looked up
     * by the key "blockCode".
     */
    private List _systemBlocks;
    private List _transactionBlocks;


    private List<Long> _allowRerouteTo;
    
    private List<String> _fraudTypes;

    public Double getAmount()
    {
        return _amount;
    }

    public void setAmount(Double amount)
    {
        _amount = amount;
    }

    public boolean isAmountEnabled()
    {
        return _amountEnabled;
    }

    public void setAmountEnabled(boolean amountEnabled)
    {
        _amountEnabled = amountEnabled;
    }

    public Integer getAutoClose()
    {
        return _autoClose;
    }

    public void setAutoClose(Integer autoClose)
    {
        _autoClose = autoClose;
    }

    public Boolean getBlockApplied()
    {
        return _blockApplied;
    }

    public void setBlockApplied(Boolean blockApplied)
    {
        _blockApplied = blockApplied;
    }

    public String getCallResult()
    {
        return _callResult;
    }

    public void setCallResult(String callResult)
    {
        _callResult = callResult;
    }

    public int getId()
    {
        return _id;
    }

    public void setId(int id)
    {
        _id = id;
    }

    public List getMerchantCountryCodes()
    {
        return _merchantCountryCodes;
    }

    public void setMerchantCountryCodes(List merchantCountry)
    {
        _merchantCountryCodes = merchantCountry;
    }

    public boolean isMerchantCountryEnabled()
    {
        return _merchantCountryEnabled;
    }

    public void setMerchantCountryEnabled(boolean merchantCountryEnabled)
    {
        _merchantCountryEnabled = merchantCountryEnabled;
    }

    public Integer getMinutes()
    {
        return _minutes;
    }

    public void setMinutes(Integer minutes)
    {
        _minutes = minutes;
    }

    public boolean isMinutesEnabled()
    {
        return _minutesEnabled;
    }

    public void setMinutesEnabled(boolean minutesEnabled)
    {
        _minutesEnabled = minutesEnabled;
    }

    public boolean isNeverRescheduleEnabled()
    {
        return _neverRescheduleEnabled;
    }

    public void setNeverRescheduleEnabled(boolean neverRescheduleEnabled)
    {
        _neverRescheduleEnabled = neverRescheduleEnabled;
    }

    public boolean isNextDayEnabled()
    {
        return _nextDayEnabled;
    }

    public void setNextDayEnabled(boolean nextDayEnabled)
    {
        _nextDayEnabled = nextDayEnabled;
    }

    public long getQueueId()
    {
        return _queueId;
    }

    public void setQueueId(long queueId)
    {
        _queueId = queueId;
    }

    public Integer getScore()
    {
        return _score;
    }

    public void setScore(Integer score)
    {
        _score = score;
    }

    public boolean isScoreEnabled()
    {
        return _scoreEnabled;
    }

    public void setScoreEnabled(boolean scoreEnabled)
    {
        _scoreEnabled = scoreEnabled;
    }

    public Integer getScoreIncrease()
    {
        return _scoreIncrease;
    }

    public void setScoreIncrease(Integer scoreIncrease)
    {
        _scoreIncrease = scoreIncrease;
    }

    public boolean isScoreIncreaseEnabled()
    {
        return _scoreIncreaseEnabled;
    }

    public void setScoreIncreaseEnabled(boolean scoreIncreaseEnabled)
    {
        _scoreIncreaseEnabled = scoreIncreaseEnabled;
    }

    public boolean isTimestampEnabled()
    {
        return _timestampEnabled;
    }

    public void setTimestampEnabled(boolean timestampEnabled)
    {
        _timestampEnabled = timestampEnabled;
    }

    public boolean matches(String callResult, boolean block) {
        // The stored name must be non-null, since equals is called on it; a null argument simply
        // gives false. Example: blockApplied TRUE with block false gives false, while blockApplied
        // null gives true for either value.
        return _callResult.equals(callResult)
            && ((_blockApplied == null) || (_blockApplied.booleanValue() == block));
    }

	public boolean isNotMerchantCountryEnabled()
	{
		return _notMerchantCountryEnabled;
	}

	public void setNotMerchantCountryEnabled(boolean notMerchantCountryEnabled)
	{
		_notMerchantCountryEnabled = notMerchantCountryEnabled;
	}

	public List getNotMerchantCountryCodes()
	{
		return _notMerchantCountryCodes;
	}

	public void setNotMerchantCountryCodes(List notMerchantCountryCodes)
	{
		_notMerchantCountryCodes = notMerchantCountryCodes;
	}

	public boolean isSicEnabled()
	{
		return _sicEnabled;
	}

	public void setSicEnabled(boolean sicEnabled)
	{
		_sicEnabled = sicEnabled;
	}

	public List getSicCodes()
	{
		return _sicCodes;
	}

	public void setSicCodes(List sicCodes)
	{
		_sicCodes = sicCodes;
	}

	public boolean isNotSicEnabled()
	{
		return _notSicEnabled;
	}

	public void setNotSicEnabled(boolean notSicEnabled)
	{
		_notSicEnabled = notSicEnabled;
	}

	public List getNotSicCodes()
	{
		return _notSicCodes;
	}

	public void setNotSicCodes(List notSicCodes)
	{
		_notSicCodes = notSicCodes;
	}

	public boolean isArdEnabled()
	{
		return _ardEnabled;
	}

	public void setArdEnabled(boolean ardEnabled)
	{
		_ardEnabled = ardEnabled;
	}

	public List getArdCodes()
	{
		return _ardCodes;
	}

	public void setArdCodes(List ardCodes)
	{
		_ardCodes = ardCodes;
	}

	public boolean isApplySystemBlock()
	{
		return _applySystemBlock;
	}

	public void setApplySystemBlock(boolean applySystemBlock)
	{
		_applySystemBlock = applySystemBlock;
	}

	public boolean isRemoveSystemBlock()
	{
		return _removeSystemBlock;
	}

	public void setRemoveSystemBlock(boolean removeSystemBlock)
	{
		_removeSystemBlock = removeSystemBlock;
	}

	public boolean isApplyTransactionBlock()
	{
		return _applyTransactionBlock;
	}

	public void setApplyTransactionBlock(boolean applyTransactionBlock)
	{
		_applyTransactionBlock = applyTransactionBlock;
	}

	public boolean isRemoveTransactionBlock()
	{
		return _removeTransactionBlock;
	}

	public void setRemoveTransactionBlock(boolean removeTransactionBlock)
	{
		_removeTransactionBlock = removeTransactionBlock;
	}

	public List getSystemBlocks()
	{
		return _systemBlocks;
	}

	public void setSystemBlocks(List systemBlocks)
	{
		_systemBlocks = systemBlocks;
	}

	public List getTransactionBlocks()
	{
		return _transactionBlocks;
	}

	public void setTransactionBlocks(List transactionBlocks)
	{
		_transactionBlocks = transactionBlocks;
	}

	public List getPosCodes() {
		return _posCodes;
	}

	public void setPosCodes(List codes) {
		_posCodes = codes;
	}

	public boolean isPosEnabled() {
		return _posEnabled;
	}

	public void setPosEnabled(boolean enabled) {
		_posEnabled = enabled;
	}

	public String getLastUpdateUser() {
		return _lastUpdateUser;
	}

	public void setLastUpdateUser(String lastUpdateUser) {
		_lastUpdateUser = lastUpdateUser;
	}

    public boolean isSystemBlockAllowed(String code) {
        // Null, empty or blank codes return false before the list is touched. Otherwise the system
        // block list must be non-null. A match needs a block map whose "blockCode" value equals
        // the code as a String, case-sensitive and untrimmed: "A1" matches {blockCode=A1}, but "
        // A1" or a Long value does not.
        if (StringUtil.isEmptyIgnoreSpace(code)) {
            return false;
        }
        for(int i = 0; i < this.getSystemBlocks().size(); i++) {
        	Map block = (Map)this.getSystemBlocks().get(i);
        	if (code.equals((block.get("blockCode")))) {
        		return true;
        	}
        }
    	return false;
    }

    public boolean isTransactionBlockAllowed(String code) {
        // Same rules as isSystemBlockAllowed, applied to the transaction block list: blank codes
        // give false, and the list must be non-null for any other code.
        if (StringUtil.isEmptyIgnoreSpace(code)) {
            return false;
        }
        for(int i = 0; i < this.getTransactionBlocks().size(); i++) {
        	Map block = (Map)this.getTransactionBlocks().get(i);
        	if (code.equals((block.get("blockCode")))) {
        		return true;
        	}
        }
    	return false;
    }

    public List<Long> getAllowRerouteTo()
    {
        return _allowRerouteTo;
    }

    public void setAllowRerouteTo(List<Long> allowRerouteTo)
    {
        _allowRerouteTo = allowRerouteTo;
    }

	public List<String> getFraudTypes()
	{
		return _fraudTypes;
	}

	public void setFraudTypes(List<String> fraudTypes)
	{
		_fraudTypes = fraudTypes;
	}

    @Override
    public String toString()
    {
        // Lists every field declared on the runtime class, including the static constants. The id
        // name array prints as its type and hash, not its contents. A field that cannot be read
        // prints a stack trace, and output continues with the next field.
        StringBuffer sb = new StringBuffer(3000);
        Field[] fields = this.getClass().getDeclaredFields();
        sb.append("\nResult Setting -------------------------------------------------\r\n");
        for (int i = 0; i < fields.length; i++) {
            try {
                sb.append(fields[i].getName())
                    .append(" =\t")
                    .append(fields[i].get(this))
                    .append("\r\n");
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
