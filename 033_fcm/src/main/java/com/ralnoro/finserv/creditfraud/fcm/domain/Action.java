/*
 * Holds the details of one action taken on an alert, mostly as get/set properties: alert identity
 * and queue, contact and parent entity keys, block and reroute settings, letter, email and SMS
 * template choices, alternate address lines, memo text and transaction ranges. Boolean flags have
 * matching Ind getters that render them as "1" or "0" strings. The one piece of real behaviour is
 * getEntity, which builds request parameters from the key fields and the inherited org node name,
 * asks the registry's entityService once, and caches the result or an empty placeholder in
 * _entity. toString dumps the fields of this class and its superclasses by reflection.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.domain.EntityType;
import com.ralnoro.finserv.creditfraud.common.security.MultiOrgItem;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityRequestParameters;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityService;
import com.ralnoro.finserv.creditfraud.fcm.util.EntityLoaderUtil;

import java.lang.reflect.Field;
import java.util.Date;

public class Action extends MultiOrgItem {
	/**
	 * Shared by every Ind getter below, so a true flag always renders as "1" and a false one as
	 * "0"; changing these changes every indicator at once.
	 */
	private static final String TRUE_STRING = "1";
	private static final String FALSE_STRING = "0";
	
	/**
	 * Primitive, so it reads 0 until setAlertID is called; nothing here checks that it was set.
	 */
	private long _alertID;
	private int _alertInitVersion;
	private Queue _alertQueue;
	private String _username;
	/**
	 * This field, _entityID, the parent ID and type, and the contact ID and type are the six key
	 * fields passed, in that order, to both the entity lookup and the empty-entity fallback in
	 * getEntity.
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
	 * Boxed rather than primitive, so null can mean that no reroute queue was given; callers must
	 * check for null before unboxing.
	 */
	private Long _rerouteToQueue;
	private Date _rerouteDateTime;
	private Date _rescheduleDateTime;
	private Date _resurfaceDateTime;
	private String _analystTimeZone;

	/**
	 * The three template IDs are boxed Longs that stay null until set, while the matching host
	 * keys below are separate strings that are not derived from them here.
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
	 * All channel flags default to false; each is read through an is getter and also through a
	 * "1"/"0" Ind getter.
	 */
	private boolean _msgHomePhoneFlag;
	private boolean _msgWorkPhoneFlag;
	private boolean _msgMobilePhoneFlag;
	private boolean _sendSecureMessage;

	private boolean _sendEmailFlag;
	private boolean _sendLetterFlag;
	private boolean _sendSmsFlag;
	private boolean _invalidContactDetails;
	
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

	private Double _totalTransactionAmount;

	private String _notes;
	
	private String _groupCode;
	private String _strategyGroupCode;
	private String _userGroupCode;
	
	private boolean _removeSystemBlock;
	private boolean _removeTransactionBlock;
	private int _resultId;	
	private Date _nextService;
	/**
	 * Boxed and nullable, unlike _alertInitVersion, which is a primitive int that defaults to 0;
	 * the two are set independently.
	 */
	private Integer _alertVersion;
	private boolean _updateTransaction;

	private int _alertServiceCnt;
	private String _serviceMethod;
	private long _strategyId;
	
	private String _confirmedFraudTxnString;
	private String _nonFraudTxnString;
	/**
	 * Lazily filled by getEntity and kept until setEntity replaces it, so later changes to the key
	 * fields do not refresh it on their own.
	 */
	private Entity _entity;
	
	private Date _actionDateTime;
	private long _actionID;
	
	/**
	 * Looks the bean up by the name "entityService" on each call rather than caching it; the cast
	 * fails with a ClassCastException if that bean is not an EntityService.
	 */
	private EntityService entityService() {
		return (EntityService) AppRegistryFactory.getAppRegistry().getBean(
				"entityService");
		
	}	
	/**
	 * All fields keep their Java defaults (null, false, 0) until set.
	 */
	public Action() {
		super();
	}
	
	
	/**
	 * May be null; see _alertInitVersion for the separate primitive counterpart.
	 */
	public Integer getAlertVersion() {
		return _alertVersion;
	}

	public void setAlertVersion(Integer ver) {
		this._alertVersion = ver;
	}
	
	public String getContactID() {
		return _contactID;
	}

	public void setContactID( String contactID ) {
		this._contactID = contactID;
	}
	
	 public EntityType getContactType() {
		return _contactType;
	 }
	 
	 public void setContactType( EntityType contactType ) {
	 	_contactType = contactType;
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
	
	 /**
	  * Returns 0 for an action whose alert ID was never set.
	  */
	 public long getAlertID() {
		return _alertID;
	 }
	 
	 public void setAlertID( long alertID ) {
	 	this._alertID = alertID;
	 }
	 
		 	
	 /**
	  * @return the callResult
	  */
	 public String getCallResult() {
		return _callResult;
	 }

	 /**
	  * @param callResult the callResult to set
	  */
	 public void setCallResult(String callResult) {
		this._callResult = callResult;
	 }
	 
	 public String getMemoText() {
	 	return _memoText;
	 }
	 

	 
	 public void setMemoText( String memoText ) {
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


	 /**
	  * @return the username
	  */
	 public String getUsername() {
		return _username;
	 }

	 /**
	  * @param username the username to set
	  */
	 public void setUsername(String username) {
		this._username = username;
	 }


	 public String getFraudType() {
		return _fraudType;
	 }
	 
	 public void setFraudType( String type ) {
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
	 
	 public void setLetterTemplateID( Long letterTemplateID ) {
	 	this._letterTemplateID = letterTemplateID;
	 }
	 
	 public Long getEmailTemplateID() {
		return _emailTemplateID;
	 }
	 
	 public void setEmailTemplateID( Long emailTemplateID ) {
	 	this._emailTemplateID = emailTemplateID;
	 }
	 
	 public Long getSmsTemplateID() {
		return _smsTemplateID;
	 }
	 
	 public void setSmsTemplateID( Long smsTemplateID ) {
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


	 public void setAttnName(String attnName) {
		this._attnName = attnName;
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


	 public void setAltAddress1(String altAddress1) {
		this._altAddress1 = altAddress1;
	 }


	 public String getAltAddress2() {
		return _altAddress2;
	 }


	 public void setAltAddress2(String altAddress2) {
		this._altAddress2 = altAddress2;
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


	 public void setAltStateProvinceCode(String altStateProvinceCode) {
		this._altStateProvinceCode = altStateProvinceCode;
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
	 * Example: after setSendEmailFlag(true) this returns "1"; with the default false flag it
	 * returns "0".
	 */
	public String getSendEmailInd() {
		return isSendEmailFlag() ? TRUE_STRING : FALSE_STRING;
	}


	public String getSendLetterInd() {
		return isSendLetterFlag() ? TRUE_STRING : FALSE_STRING;
	}


	public String getSendSmsInd() {
		return isSendSmsFlag() ? TRUE_STRING : FALSE_STRING;
	}


	public String getMsgAtHomeInd() {
		return isMsgHomePhoneFlag() ? TRUE_STRING : FALSE_STRING;
	}


	public String getMsgAtWorkInd() {
		return isMsgWorkPhoneFlag() ? TRUE_STRING : FALSE_STRING;
	}	
	
	public String getMsgAtMobileInd() {
		return isMsgMobilePhoneFlag() ? TRUE_STRING : FALSE_STRING;
	}


	public String getMsgSecureInd() {
		return isSendSecureMessage() ? TRUE_STRING : FALSE_STRING;
	}

	/**
	 * Null when no reroute target was set.
	 */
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
		_updateTransaction = transaction;
	}


	public int getAlertServiceCnt() {
		return _alertServiceCnt;
	}


	public void setAlertServiceCnt(int alertServiceCnt) {
		this._alertServiceCnt = alertServiceCnt;
	}


	/**
	 * Returns whatever Queue object was last set, without any lookup.
	 */
	public Queue getAlertQueue() {
		return _alertQueue;
	}


	public void setAlertQueue(Queue queue) {
		_alertQueue = queue;
	}

	
	
		/**
		 * Primitive, so an unset result reads as 0.
		 */
		public void setResultId(int resultId) {
		this._resultId = resultId;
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


	/**
	 * Stores the argument as the system block; the parameter name does not matter to the
	 * behaviour.
	 */
	public void setSystemBlock( String accountBlock ) {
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


	/**
	 * Despite the parameter name, this sets only _transactionBlock and leaves _systemBlock
	 * untouched.
	 */
	public void setTransactionBlock(String systemBlock) {
		this._transactionBlock = systemBlock;
	}

	public long getStrategyId() {
		return _strategyId;
	}


	public void setStrategyId(long strategyId) {
		this._strategyId = strategyId;
	}


	public Date getRerouteDateTime() {
		return _rerouteDateTime;
	}


	public void setRerouteDateTime(Date rerouteDateTime) {
		this._rerouteDateTime = rerouteDateTime;
	}


	/**
	 * Stored as given; no method in this class applies _analystTimeZone to this or the other
	 * dates.
	 */
	public Date getRescheduleDateTime() {
		return _rescheduleDateTime;
	}


	public void setRescheduleDateTime(Date rescheduleDateTime) {
		this._rescheduleDateTime = rescheduleDateTime;
	}


	public Date getResurfaceDateTime() {
		return _resurfaceDateTime;
	}


	public void setResurfaceDateTime(Date resurfaceDateTime) {
		this._resurfaceDateTime = resurfaceDateTime;
	}


	/**
	 * Kept as a plain string; nothing here parses or validates it.
	 */
	public String getAnalystTimeZone() {
		return _analystTimeZone;
	}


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
	 * Follows the same mapping as the other Ind getters: true gives "1", false gives "0".
	 */
	public String getInvalidContactDetailsInd() {
		return isInvalidContactDetails() ? TRUE_STRING : FALSE_STRING;
	}
	
	
	/**
	 * Assembles the lookup key from the six key fields and adds the org node name inherited from
	 * MultiOrgItem, so the entity is resolved within this action's organisation.
	 */
	private EntityRequestParameters getEntityRequestParameters( ) {
		EntityRequestParameters p = new EntityRequestParameters( _alertType, _entityID, _parentEntityID, _parentEntityType, _contactID, _contactType );
		p.setOrgNodeName( this.getOrgNodeName() );
		return p;
	}
	
	
	/**
	 * Returns the cached entity if there is one; otherwise it fetches it once through
	 * entityService, falls back to an empty entity built from the same key fields, and stores
	 * whichever it got for later calls.
	 */
	public Entity getEntity() {
		// Only a null cache triggers a load, so a call after setEntity(null) fetches again, while
		// any non-null entity is returned as is.
		if( _entity == null ) {
			Entity newEntity = null;
			try {
				newEntity = entityService().getEntity( getEntityRequestParameters() );
				// An entity with no org node ID is handed to EntityLoaderUtil.copyMultiOrgItem
				// together with this action before it is cached.
				if( newEntity != null && newEntity.getOrgNodeId() == null ) { // i.e. no org details
					// take the org details from this item
					EntityLoaderUtil.copyMultiOrgItem( newEntity, this );
				}


			} catch( ServiceException e ) {
				// A failed lookup is only printed, not rethrown, so the caller still gets the
				// empty-entity fallback below.
				e.printStackTrace();
			}
			// Covers both a null result and a ServiceException; example: if the service returns
			// null, the empty entity gets this action's alert type, entity ID, parent and contact
			// keys instead.
			_entity = newEntity != null ? newEntity : EntityLoaderUtil.getEmptyEntity( getAlertType(), getEntityID(), getParentEntityID(), getParentEntityType(), getContactID(), getContactType(), this );
		}
		return _entity;
	}
	
	/**
	 * Bypasses the lookup entirely; the given entity is returned by getEntity from then on.
	 */
	public void setEntity( Entity entity ) {
		this._entity = entity;
	}


	public Date getActionDateTime() {
		return _actionDateTime;
	}


	public void setActionDateTime(Date actionDateTime) {
		this._actionDateTime = actionDateTime;
	}


	public long getActionID() {
		return _actionID;
	}


	public void setActionID(long actionID) {
		this._actionID = actionID;
	}


	/**
	 * Stored as a single string; no parsing into transactions happens in this class.
	 */
	public String getConfirmedFraudTxnString() {
		return _confirmedFraudTxnString;
	}


	public void setConfirmedFraudTxnString(String confirmedFraudTxnString) {
		this._confirmedFraudTxnString = confirmedFraudTxnString;
	}


	public String getNonFraudTxnString() {
		return _nonFraudTxnString;
	}


	public void setNonFraudTxnString(String nonFraudTxnString) {
		this._nonFraudTxnString = nonFraudTxnString;
	}
	/**
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The 3000 is only the starting capacity; the buffer grows as needed.
		StringBuffer sb = new StringBuffer(3000);
		// Walks from the runtime class up through each superclass, stopping before Object, so
		// MultiOrgItem's fields are included.
		for (Class<?> c = this.getClass() ; c != Object.class ; c = c.getSuperclass()) {
			// Includes private and static fields, so the TRUE_STRING and FALSE_STRING constants
			// also appear in the output.
			Field[] fields = c.getDeclaredFields();
			sb.append("\n" + c.getName()+ "-------------------------------------------------\r\n"); //$NON-NLS-1$ 
			for (int i = 0; i < fields.length; i++) {
				try {
					// Needed because nearly all fields are private.
					fields[i].setAccessible(true);
					// Reads _entity directly rather than through getEntity, so printing never
					// triggers a service lookup, and an unloaded entity shows as null.
					sb.append(fields[i].getName()).append(" =\t").append(fields[i].get(this)).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$					
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		
		return sb.toString();
	}


	/**
	 * @return the alertType
	 */
	public EntityType getAlertType() {
		return _alertType;
	}


	/**
	 * @param type the alertType to set
	 */
	public void setAlertType(EntityType type) {
		this._alertType = type;
	}


	/**
	 * @return the entityID
	 */
	public String getEntityID() {
		return _entityID;
	}


	/**
	 * @param entityID the entityID to set
	 */
	public void setEntityID(String entityID) {
		this._entityID = entityID;
	}


	/**
	 * @return the transactionsStartDate
	 */
	public Date getTransactionsStartDate() {
		// No check here that the start date precedes the end date, and either may be null.
		return _transactionsStartDate;
	}


	/**
	 * @param startDate the transactionsStartDate to set
	 */
	public void setTransactionsStartDate( Date startDate ) {
		this._transactionsStartDate = startDate;
	}


	/**
	 * @return the transactionsEndDate
	 */
	public Date getTransactionsEndDate() {
		return _transactionsEndDate;
	}


	/**
	 * @param endDate the transactionsEndDate to set
	 */
	public void setTransactionsEndDate( Date endDate ) {
		this._transactionsEndDate = endDate;
	}


	/**
	 * @return the totalTransactionAmount
	 */
	public Double getTotalTransactionAmount() {
		// Null when no total has been set, as opposed to 0.0.
		return _totalTransactionAmount;
	}


	/**
	 * @param transactionAmount the totalTransactionAmount to set
	 */
	public void setTotalTransactionAmount( Double transactionAmount ) {
		this._totalTransactionAmount = transactionAmount;
	}


	/**
	 * @return the notes
	 */
	public String getNotes() {
		return _notes;
	}


	/**
	 * @param text the notes to set
	 */
	public void setNotes( String text ) {
		this._notes = text;
	}


	/**
	 * @return the merchantCountryNames
	 */
	public String getMerchantCountryNames() {
		// Held as one string; any splitting into separate countries is left to the caller.
		return _merchantCountryNames;
	}


	/**
	 * @param merchantCountryNames the merchantCountryNames to set
	 */
	public void setMerchantCountryNames(String merchantCountryNames) {
		this._merchantCountryNames = merchantCountryNames;
	}


	/**
	 * Primitive, defaulting to 0, and independent of the nullable getAlertVersion value.
	 */
	public int getAlertInitVersion() {
		return _alertInitVersion;
	}


	public void setAlertInitVersion(int alertInitVersion) {
		_alertInitVersion = alertInitVersion;
	}
}
