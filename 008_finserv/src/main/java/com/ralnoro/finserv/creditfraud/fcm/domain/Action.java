/*
 * Holds one alert's case details and the actions chosen on it as a mutable bean. The data covers
 * contact and alternate address, letter, email and SMS templates and send flags, system and
 * transaction blocks, rerouting, memo and service results, on top of MultiOrgItem. Most members
 * are plain accessors, and the boolean channel flags also have *Ind getters that render them as
 * "1" or "0" strings. getEntity lazily fetches the related Entity through the registry's
 * entityService bean, keyed by the alert type, entity, parent and contact identifiers plus the org
 * node name, and caches either that result or a fallback empty entity. marshal hands the object to
 * the JiBX marshaller registered under its class name, and toString dumps every declared field by
 * reflection.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityRequestParameters;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityService;
import com.ralnoro.finserv.creditfraud.fcm.util.EntityLoaderUtil;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.security.MultiOrgItem;

import java.lang.reflect.Field;
import java.util.Date;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;

/**
 * Action holds the alert details of a case worked by an analyst together with
 * the actions the analyst made on it.
 */
public class Action extends MultiOrgItem implements IMarshallable {

    /**
     * Fetches the bean named "entityService" from the application registry on every call instead
     * of holding it in a field, so an Action carries no service reference and each lookup sees
     * whatever the registry holds at that moment; getEntity is its only caller here.
     */
    private EntityService entityService() {
    	return (EntityService) AppRegistryFactory.getAppRegistry().getBean("entityService");
    }
    
    /**
     * Text forms of a boolean used by each *Ind getter below: a true flag becomes "1" and a false
     * one "0".
     */
    private static final String TRUE_STRING  = "1";
    private static final String FALSE_STRING = "0";
    
    private long _alertID;
    /**
     * Primitive int, so it reads 0 until set, unlike _alertVersion, which is a nullable Integer
     * kept separately.
     */
    private int _alertInitVersion;
    private Queue _alertQueue;
    private String _username;
    /**
     * _alertType, _entityID, _parentEntityID, _parentEntityType, _contactID and _contactType are
     * the key that getEntity sends to the entity service; changing any of them after the entity is
     * cached does not reload it.
     */
    private EntityType _alertType;
    private String _contactID;
    private EntityType _contactType;
    private String _parentEntityID;
    private EntityType _parentEntityType;
    
    private String _callResult;    
    private String _entityID;
    private String _fraudType;

    /**
     * Boxed Long that stays null until a reroute queue ID is set, whereas _alertQueue holds a
     * Queue object and is set independently.
     */
    private Long _rerouteToQueue;
    
    private Date _resurfaceDateTime;
    private String _analystTimeZone;
    /**
     * The template IDs are boxed Longs that stay null until set; each channel also has a host key
     * string below, stored separately, and the send flags further down are not derived from
     * either.
     */
    private Long _letterTemplateID;
    private Long _emailTemplateID;
    private Long _smsTemplateID;
    private String _letterTemplateHostKey;
    private String _emailTemplateHostKey;
    private String _smsTemplateHostKey;
    private String _textProofCode1;
    private String _textProofCode2;
    private String _textProofCode3;
    private String _attnName;
    private String _altName1;
    private String _altName2;
    private String _altAddress1;
    private String _altAddress2;
    private String _altCity;
    private String _altStateProvinceCode;
    private String _altPostalCode;
    private String _memoText;
    private Long _memoTemplateID;
    private String _memoType;
    private String _merchantCountryNames;
    
    /**
     * Channel and contact flags default to false; each has an *Ind getter that reports it as "1"
     * or "0".
     */
    private boolean _msgHomePhoneFlag;
    private boolean _msgWorkPhoneFlag;
    private boolean _msgMobilePhoneFlag;
    private boolean _sendSecureMessage;
    private boolean _sendEmailFlag;
    private boolean _sendLetterFlag;
    private boolean _sendSmsFlag;
    private boolean _invalidContactDetails;
    
    /**
     * The system and transaction blocks each carry a block value, an action, a code and an until
     * date; the remove flags below are separate booleans and nothing in this class links them to
     * these values.
     */
    private String _systemBlock;
    private String _systemBlockAction;
    private String _systemBlockCode;
    private Date _systemBlockUntil;
    private String _transactionBlock;
    private String _transactionBlockAction;
    private String _transactionBlockCode;
    private Date _transactionBlockUntil;
    private Date _transactionsStartDate;
    private Date _transactionsEndDate;
    /**
     * Boxed Double, so an unset total reads null rather than 0.0.
     */
    private Double _totalTransactionAmount;
    private String _notes;
    private String _groupCode;    
    private String _strategyGroupCode;
    private String _userGroupCode;
    
    private boolean _removeSystemBlock;
    private boolean _removeTransactionBlock;

    
    
    // Service
    private int _resultId;
    private String _resultType;
    private Date _nextService;
    /**
     * Boxed so that null can mean no version has been set.
     */
    private Integer _alertVersion;
    
    private boolean _updateTransaction;
    private int _alertServiceCnt;  
    private String _serviceMethod;
    private long _strategyId;
    /**
     * Kept as single strings; this class neither splits nor parses them.
     */
    private String _confirmedFraudTxnString;
    private String _nonFraudTxnString;
    /**
     * Cache behind getEntity: null means not yet loaded, and setEntity can either fill it directly
     * or reset it to null so the next getEntity queries the service again.
     */
    private Entity _entity;
    private Date _actionDateTime;
    private long _actionID;
    
    /**
     * JiBX's BindingDirectory reads this static string to find the binding factory for the class;
     * it is a pipe-delimited list of factory class names, and toString prints it too because it
     * dumps static fields.
     */
    public static final String JiBX_bindingList = "|com.ralnoro.finserv.creditfraud.fcm.domain.JiBX_sendAlertToECMFactory|";

	public Integer getAlertVersion() {
		return _alertVersion;
	}

	public void setAlertVersion(Integer alertVersion) {
		this._alertVersion = alertVersion;
	}

	public String getContactID() {
		return _contactID;
	}

	public void setContactID(String contactID) {
		this._contactID = contactID;
	}

	public EntityType getContactType() {
		return _contactType;
	}

	public void setContactType(EntityType contactType) {
		this._contactType = contactType;
	}

	public String getParentEntityID() {
		return _parentEntityID;
	}

	public void setParentEntityID(String parentEntityID) {
		this._parentEntityID = parentEntityID;
	}

	public EntityType getParentEntityType() {
		return _parentEntityType;
	}

	public void setParentEntityType(EntityType parentEntityType) {
		this._parentEntityType = parentEntityType;
	}

	public String getServiceMethod() {
		return _serviceMethod;
	}

	public void setServiceMethod(String serviceMethod) {
		this._serviceMethod = serviceMethod;
	}

	public long getAlertID() {
		return _alertID;
	}

	public void setAlertID(long alertID) {
		this._alertID = alertID;
	}

	public String getCallResult() {
		return _callResult;
	}

	public void setCallResult(String callResult) {
		this._callResult = callResult;
	}

	public String getMemoText() {
		return _memoText;
	}

	public void setMemoText(String memoText) {
		this._memoText = memoText;
	}

	public String getSystemBlockAction() {
        return _systemBlockAction;
    }
    
    public void setSystemBlockAction(String blockAction) {
        this._systemBlockAction = blockAction;
    }
    
    public String getSystemBlockCode() {
        return _systemBlockCode;
    }
    
    public void setSystemBlockCode(String blockCode) {
        this._systemBlockCode = blockCode;
    }

    public String getTransactionBlockAction() {
        return _transactionBlockAction;
    }
    
    public void setTransactionBlockAction(String blockAction) {
        this._transactionBlockAction = blockAction;
    }
    
    public String getTransactionBlockCode() {
        return _transactionBlockCode;
    }
    
    public void setTransactionBlockCode(String blockCode) {
        this._transactionBlockCode = blockCode;
    }
    
    public String getGroupCode() {
		return _groupCode;
	}

	public void setGroupCode(String groupCode) {
		this._groupCode = groupCode;
	}

	public String getStrategyGroupCode() {
		return _strategyGroupCode;
	}

	public void setStrategyGroupCode(String strategyGroupCode) {
		this._strategyGroupCode = strategyGroupCode;
	}

	public String getUserGroupCode() {
		return _userGroupCode;
	}

	public void setUserGroupCode(String userGroupCode) {
		this._userGroupCode = userGroupCode;
	}

	public String getUsername() {
        return _username;
    }
    
    public void setUsername(String username) {
        this._username = username;
    }

    public String getFraudType() {
        return _fraudType;
    }
    
    public void setFraudType(String type) {
        this._fraudType = type;
    }

    public Long getMemoTemplateID() {
        return _memoTemplateID;
    }
    
    public void setMemoTemplateID(Long memoTemplateID) {
        this._memoTemplateID = memoTemplateID;
    }

    public String getMemoType() {
        return _memoType;
    }
    
    public void setMemoType(String memoType) {
        this._memoType = memoType;
    }

    public Long getLetterTemplateID() {
        return _letterTemplateID;
    }
    
    public void setLetterTemplateID(Long letterTemplateID) {
        this._letterTemplateID = letterTemplateID;
    }
    
    public Long getEmailTemplateID() {
        return _emailTemplateID;
    }
    
    public void setEmailTemplateID(Long emailTemplateID) {
        this._emailTemplateID = emailTemplateID;
    }
    
    public Long getSmsTemplateID() {
        return _smsTemplateID;
    }
    
    public void setSmsTemplateID(Long smsTemplateID) {
        this._smsTemplateID = smsTemplateID;
    }
    
    public String getLetterTemplateHostKey() {
        return _letterTemplateHostKey;
    }
    
    public void setLetterTemplateHostKey(String letterTemplateHostKey) {
        this._letterTemplateHostKey = letterTemplateHostKey;
    }

    public String getEmailTemplateHostKey() {
        return _emailTemplateHostKey;
    }
    
    public void setEmailTemplateHostKey(String emailTemplateHostKey) {
        this._emailTemplateHostKey = emailTemplateHostKey;
    }

    public String getSmsTemplateHostKey() {
        return _smsTemplateHostKey;
    }
    
    public void setSmsTemplateHostKey(String smsTemplateHostKey) {
        this._smsTemplateHostKey = smsTemplateHostKey;
    }
    
    public String getTextProofCode1() {
        return _textProofCode1;
    }
    
    public void setTextProofCode1(String textProofCode1) {
        this._textProofCode1 = textProofCode1;
    }
    
    public String getTextProofCode2() {
        return _textProofCode2;
    }
    
    public void setTextProofCode2(String textProofCode2) {
        this._textProofCode2 = textProofCode2;
    }

    public String getTextProofCode3() {
        return _textProofCode3;
    }
    
    public void setTextProofCode3(String textProofCode3) {
        this._textProofCode3 = textProofCode3;
    }
    
    public String getAttnName() {
        return _attnName;
    }

    public void setAttnName(String attnname) {
        this._attnName = attnname;
    }

    public String getAltName1() {
        return _altName1;
    }
    
    public void setAltName1(String altName1) {
        this._altName1 = altName1;
    }

    public String getAltName2() {
        return _altName2;
    }
    
    public void setAltName2(String altName2) {
        this._altName2 = altName2;
    }
    
    public String getAltAddress1() {
        return _altAddress1;
    }
    
    public void setAltAddress1(String altAddress) {
        this._altAddress1 = altAddress;
    }

    public String getAltAddress2() {
        return _altAddress2;
    }
    
    public void setAltAddress2(String altAddress) {
        this._altAddress2 = altAddress;
    }

    public String getAltCity() {
        return _altCity;
    }
    
    public void setAltCity(String altCity) {
        this._altCity = altCity;
    }

    public String getAltStateProvinceCode() {
        return _altStateProvinceCode;
    }
    
    public void setAltStateProvinceCode(String altStateProvince) {
        this._altStateProvinceCode = altStateProvince;
    }

    public String getAltPostalCode() {
        return _altPostalCode;
    }
    
    public void setAltPostalCode(String altPostalCode) {
        this._altPostalCode = altPostalCode;
    }

	public boolean isMsgHomePhoneFlag() {
		return _msgHomePhoneFlag;
	}

	public void setMsgHomePhoneFlag(boolean msgHomePhoneFlag) {
		this._msgHomePhoneFlag = msgHomePhoneFlag;
	}

	public boolean isMsgWorkPhoneFlag() {
		return _msgWorkPhoneFlag;
	}

	public void setMsgWorkPhoneFlag(boolean msgWorkPhoneFlag) {
		this._msgWorkPhoneFlag = msgWorkPhoneFlag;
	}

	public boolean isMsgMobilePhoneFlag() {
		return _msgMobilePhoneFlag;
	}

	public void setMsgMobilePhoneFlag(boolean msgMobilePhoneFlag) {
		this._msgMobilePhoneFlag = msgMobilePhoneFlag;
	}

	public boolean isSendSecureMessage() {
		return _sendSecureMessage;
	}

	public void setSendSecureMessage(boolean sendSecureMessage) {
		this._sendSecureMessage = sendSecureMessage;
	}

	public boolean isSendEmailFlag() {
		return _sendEmailFlag;
	}

	public void setSendEmailFlag(boolean sendEmailFlag) {
		this._sendEmailFlag = sendEmailFlag;
	}
	
	public boolean isSendLetterFlag() {
		return _sendLetterFlag;
	}

	public void setSendLetterFlag(boolean sendLetterFlag) {
		this._sendLetterFlag = sendLetterFlag;
	}
	
    public boolean isSendSmsFlag() {
		return _sendSmsFlag;
	}

	public void setSendSmsFlag(boolean sendSmsFlag) {
		this._sendSmsFlag = sendSmsFlag;
	}

    /**
     * Example: after setSendEmailFlag(true) this returns "1", and with the flag left at its
     * default false it returns "0"; the other *Ind getters apply the same rule to their own flag.
     */
    public String getSendEmailInd() {
        return (isSendEmailFlag()) ? TRUE_STRING : FALSE_STRING;
    }

    public String getSendLetterInd() {
        return (isSendLetterFlag()) ? TRUE_STRING : FALSE_STRING;
    }

    public String getSendSmsInd() {
        return (isSendSmsFlag()) ? TRUE_STRING : FALSE_STRING;
    }

    public String getMsgAtHomeInd() {
        return (isMsgHomePhoneFlag()) ? TRUE_STRING : FALSE_STRING;
    }
    
    public String getMsgAtWorkInd() {
        return (isMsgWorkPhoneFlag()) ? TRUE_STRING : FALSE_STRING;
    }
    
    public String getMsgAtMobileInd() {
        return (isMsgMobilePhoneFlag()) ? TRUE_STRING : FALSE_STRING;
    }
    
    public String getMsgSecureInd() {
        return (isSendSecureMessage()) ? TRUE_STRING : FALSE_STRING;
    }

    public Long getRerouteToQueue() {
		return _rerouteToQueue;
	}

	public void setRerouteToQueue(Long rerouteToQueue) {
		this._rerouteToQueue = rerouteToQueue;
	}

    public boolean isUpdateTransaction() {
        return _updateTransaction;
    }
    
    public void setUpdateTransaction(boolean transaction) {
        this._updateTransaction = transaction;
    }
    
    public int getAlertServiceCnt() {
        return _alertServiceCnt;
    }
    
    public void setAlertServiceCnt(int alertServiceCnt) {
        this._alertServiceCnt = alertServiceCnt;
    }

    public Queue getAlertQueue() {
        return _alertQueue;
    }

    public void setAlertQueue(Queue queue) {
        _alertQueue = queue;
    }

    //Service methods
    public void setResultId(int resultId) {
        this._resultId = resultId;
    }

    public String getResultType() {
        return _resultType;
    }
    
    public void setResultType(String resultType) {
        this._resultType = resultType;
    }
    
    public int getResultId() {
        return _resultId;
    }
    
    public Date getNextService() {
        return _nextService;
    }
    
    public void setNextService(Date nextService) {
        this._nextService = nextService;
    }

    public String getSystemBlock() {
        return _systemBlock;
    }
    
    public void setSystemBlock(String accountBlock) {
        this._systemBlock = accountBlock;
    }
    
    public Date getSystemBlockUntil() {
        return _systemBlockUntil;
    }
    
    public void setSystemBlockUntil(Date systemBlockUntil) {
        this._systemBlockUntil = systemBlockUntil;
    }
    
    public Date getTransactionBlockUntil() {
        return _transactionBlockUntil;
    }
    
    public void setTransactionBlockUntil(Date transactionBlockUntil) {
        this._transactionBlockUntil = transactionBlockUntil;
    }

    public String getTransactionBlock() {
        return _transactionBlock;
    }
    
    public void setTransactionBlock(String systemBlock) {
        this._transactionBlock = systemBlock;
    }
    
    public long getStrategyId() {
        return _strategyId;
    }
    
    public void setStrategyId(long strategyId) {
        this._strategyId = strategyId;
    }
	/**
	 * @return the _resurfaceDateTime
	 */
	public Date getResurfaceDateTime() {
		return _resurfaceDateTime;
	}

	/**
	 * @param resurfaceDateTime the _resurfaceDateTime to set
	 */
	public void setResurfaceDateTime(Date resurfaceDateTime) {
		this._resurfaceDateTime = resurfaceDateTime;
	}

	/**
	 * @return the _analystTimeZone
	 */
	public String getAnalystTimeZone() {
		return _analystTimeZone;
	}

	/**
	 * @param analystTimeZone the _analystTimeZone to set
	 */
	public void setAnalystTimeZone(String analystTimeZone) {
		this._analystTimeZone = analystTimeZone;
	}

	public boolean isInvalidContactDetails() {
		return _invalidContactDetails;
	}

	public void setInvalidContactDetails(boolean invalidContactDetails) {
		this._invalidContactDetails = invalidContactDetails;
	}
	
    /**
     * The same "1"/"0" conversion, applied to the invalid-contact flag.
     */
    public String getInvalidContactDetailsInd() {
        return (isInvalidContactDetails()) ? TRUE_STRING : FALSE_STRING;
    }

    /**
     * Builds the lookup key for getEntity from the alert type, entity, parent and contact fields
     * in constructor order, then adds the org node name inherited from MultiOrgItem, which is not
     * a constructor argument.
     */
    private EntityRequestParameters getEntityRequestParameters() {
		EntityRequestParameters params = new EntityRequestParameters(_alertType, _entityID, _parentEntityID, _parentEntityType, _contactID, _contactType);
		params.setOrgNodeName(getOrgNodeName());
		return params;
	}

	/**
	 * Loads lazily: a call with no cached entity asks the entity service, and the outcome is
	 * stored so later calls return the same object without another lookup.
	 */
	public Entity getEntity() {
		if (_entity == null) {
			Entity newEntity = null;
			try {
				newEntity = entityService().getEntity(getEntityRequestParameters());
				// A loaded entity with no org node ID is passed together with this action to
				// EntityLoaderUtil.copyMultiOrgItem; an entity that already has one is kept
				// exactly as returned.
				if (newEntity != null && newEntity.getOrgNodeId() == null) {
					EntityLoaderUtil.copyMultiOrgItem(newEntity, this);
				}
			} catch (ServiceException e) {
				e.printStackTrace();
			}			
			// When the service gave nothing or failed, an empty entity is built from the same
			// identifiers and this action, and it is cached like a real one, so the service is not
			// asked again until setEntity(null).
			_entity = newEntity != null ? newEntity : EntityLoaderUtil.getEmptyEntity(
			    getAlertType(), getEntityID(), getParentEntityID(), getParentEntityType(), 
			    getContactID(), getContactType(), this); 
		}
		return _entity;
	}

	/**
	 * Replaces the cache read by getEntity; passing null makes the next getEntity fetch from the
	 * service again.
	 */
	public void setEntity(Entity entity) {
		_entity = entity;
	}

	public Date getActionDateTime() {
		return _actionDateTime;
	}

	public void setActionDateTime(Date actionDateTime) {
		this._actionDateTime = actionDateTime;
	}

	/**
	 * @return the _actionID
	 */
	public long getActionID() {
		return _actionID;
	}

	/**
	 * @param actionID the _actionID to set
	 */
	public void setActionID(long actionID) {
		this._actionID = actionID;
	}
	
	public String getConfirmedFraudTxnString() {
        return _confirmedFraudTxnString;
    }

    public void setConfirmedFraudTxnString(String confirmedFraudTxnString) {
        _confirmedFraudTxnString = confirmedFraudTxnString;
    }

    public String getNonFraudTxnString() {
        return _nonFraudTxnString;
    }

    public void setNonFraudTxnString(String nonFraudTxnString) {
        _nonFraudTxnString = nonFraudTxnString;
    }

	
	/**
	 * Dumps every declared field for this class and each superclass up to but not including
	 * Object, static ones such as TRUE_STRING and JiBX_bindingList included. Each class gets its
	 * own section, headed by its name and a dashed line, with one "name = value" line per field.
	 */
	@Override
	public String toString() {
		
		// 3000 characters is only the starting capacity; the buffer grows when the dump is longer.
		StringBuffer sb = new StringBuffer(3000);
		for (Class<?> c = this.getClass(); c != Object.class;  c = c.getSuperclass()) {
			
			Field[] fields = c.getDeclaredFields();
			sb.append("\n" + c.getName() + "-------------------------------------------------\r\n");
			
			// Reset for each class, so the test below judges a class by its own fields only.
			int nFieldNotAccessible = 0;
			for (int i = 0; i < fields.length; i++) {
			    try {
		            // setAccessible(true) lets private fields, including MultiOrgItem's, be read.
		            // Each value is appended through String.valueOf, so a null field prints
		            // "null", and _entity is shown as cached without triggering getEntity's
		            // lookup.
		            fields[i].setAccessible(true);
		            sb.append(fields[i].getName()).append(" =\t").append(fields[i].get(this)).append("\r\n");
			    } catch (IllegalArgumentException e) {
                    // The field is skipped, with no line in the output, and the walk continues.
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    // An unreadable field gets a placeholder line and counts toward the test
                    // below.
                    sb.append("<field not accessible>\r\n");
                    nFieldNotAccessible++;
                }
			}
			// When every field of a class was unreadable, the whole buffer, including sections
			// already written for subclasses, is replaced by one message and the walk stops, so no
			// superclass sections follow.
			if (nFieldNotAccessible == fields.length) {
			    sb.replace(0, sb.length(), "Appears to be a proxy object.. no accessible fields");
			    break;
			}
		}
		return sb.toString();
	}

    public EntityType getAlertType() {
        return _alertType;
    }

    public void setAlertType(EntityType alertType) {
        this._alertType = alertType;
    }

    public String getEntityID() {
        return _entityID;
    }

    public void setEntityID(String entityID) {
        this._entityID = entityID;
    }

    public Date getTransactionsStartDate() {
        return _transactionsStartDate;
    }

    public void setTransactionsStartDate(Date transactionsStartDate) {
        this._transactionsStartDate = transactionsStartDate;
    }

    public Date getTransactionsEndDate() {
        return _transactionsEndDate;
    }

    public void setTransactionsEndDate(Date transactionsEndDate) {
        this._transactionsEndDate = transactionsEndDate;
    }

    public Double getTotalTransactionAmount() {
        return _totalTransactionAmount;
    }

    public void setTotalTransactionAmount(Double totalTransactionAmount) {
        this._totalTransactionAmount = totalTransactionAmount;
    }

    public String getNotes() {
        return _notes;
    }

    public void setNotes(String notes) {
        this._notes = notes;
    }

    public String getMerchantCountryNames() {
        return _merchantCountryNames;
    }

    public void setMerchantCountryNames(String merchantCountryNames) {
        this._merchantCountryNames = merchantCountryNames;
    }

    public int getAlertInitVersion() {
        return _alertInitVersion;
    }

    public void setAlertInitVersion(int alertInitVersion) {
        this._alertInitVersion = alertInitVersion;
    }

	/**
	 * Writes this object through the JiBX marshalling context by fetching the marshaller
	 * registered under the fully qualified class name and delegating to it. The string must match
	 * JiBX_getName and the binding's mapping for the lookup to succeed.
	 */
	@Override
	public void marshal(IMarshallingContext context) throws JiBXException {
		IMarshaller mrsh = context.getMarshaller("com.ralnoro.finserv.creditfraud.fcm.domain.Action");
		mrsh.marshal(this, context);
	}

	/**
	 * Returns the same class name that marshal looks up, which JiBX uses to identify this object's
	 * mapping, so the two strings must stay identical.
	 */
	public String JiBX_getName() {
		return "com.ralnoro.finserv.creditfraud.fcm.domain.Action";
	}
	
}
