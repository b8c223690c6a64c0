/*
 * Holds one analyst action taken on an alert and carries it as XML through JAXB: alert and queue
 * identity, contact channel choices, block settings, memo text, template references, transaction
 * ranges and results. With field access, JAXB reads and writes the private fields directly under
 * the names in each XmlElement, while the getters and setters serve Java callers. The linked
 * Entity is the one piece of state not marshalled; getEntity loads it lazily through the
 * registry's entityService, using request parameters built from the alert type, entity, parent and
 * contact fields plus the inherited org node name. Boolean flags are also exposed as "1"/"0"
 * indicator strings, and toString dumps every field by reflection.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityRequestParameters;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityService;
import com.ralnoro.finserv.creditfraud.fcm.util.EntityLoaderUtil;
import com.ralnoro.finserv.creditfraud.fcm.util.MemoUtil;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.security.MultiOrgItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * Because access is FIELD, the XML element names come from the name attributes on the fields, not
 * from the Java field or accessor names. Renaming a field leaves the XML unchanged, but editing a
 * name attribute changes the wire format.
 */
@XmlRootElement(name="Action")
@XmlAccessorType(XmlAccessType.FIELD)
public class Action extends MultiOrgItem {
	/**
	 * The two indicator values returned by every get...Ind method: TRUE_STRING for a set flag and
	 * FALSE_STRING for a clear one. For example, getSendSmsInd returns "1" when sendSmsFlag is
	 * true and "0" otherwise.
	 */
	private static final String TRUE_STRING = "1";
	private static final String FALSE_STRING = "0";
	/**
	 * Primitive long, so it reads 0 rather than null when the element is absent from the XML or
	 * the setter is never called.
	 */
	@XmlElement(name="alertID")
	private long _alertID;
	@XmlElement(name="alertInitVersion")
	private int _alertInitVersion;
	@XmlElement(name="alertQueue")
	private Queue _alertQueue;
	@XmlElement(name="username")
	private String _username;
	@XmlElement(name="alertType")
	private EntityType _alertType;
	@XmlElement(name="contactID")
	private String _contactID;
	@XmlElement(name="contactType")
	private EntityType _contactType;
	@XmlElement(name="parentEntityID")
	private String _parentEntityID;
	@XmlElement(name="parentEntityType")
	private EntityType _parentEntityType;
	@XmlElement(name="callResult")
	private String _callResult;
	@XmlElement(name="entityID")
	private String _entityID;
	@XmlElement(name="fraudType")
	private String _fraudType;
	@XmlElement(name="reasonCode")
	private String _reasonCode;
	/**
	 * Boxed Long, so an absent element leaves null, which stays distinct from a queue id of 0.
	 */
	@XmlElement(name="rerouteToQueue")
	private Long _rerouteToQueue;
	@XmlElement(name="resurfaceDateTime")
	private Date _resurfaceDateTime;
	@XmlElement(name="analystTimeZone")
	private String _analystTimeZone;
	/**
	 * The three template ids are boxed Longs, each paired with a host key string below; either can
	 * be null on its own.
	 */
	@XmlElement(name="letterTemplateID")
	private Long _letterTemplateID;
	@XmlElement(name="emailTemplateID")
	private Long _emailTemplateID;
	@XmlElement(name="smsTemplateID")
	private Long _smsTemplateID;
	@XmlElement(name="letterTemplateHostKey")
	private String _letterTemplateHostKey;
	@XmlElement(name="emailTemplateHostKey")
	private String _emailTemplateHostKey;
	@XmlElement(name="smsTemplateHostKey")
	private String _smsTemplateHostKey;
	@XmlElement(name="textProofCode1")
	private String _textProofCode1;
	@XmlElement(name="textProofCode2")
	private String _textProofCode2;
	@XmlElement(name="textProofCode3")
	private String _textProofCode3;
	@XmlElement(name="attnName")
	private String _attnName;
	@XmlElement(name="altName1")
	private String _altName1;
	@XmlElement(name="altName2")
	private String _altName2;
	@XmlElement(name="altAddress1")
	private String _altAddress1;
	@XmlElement(name="altAddress2")
	private String _altAddress2;
	@XmlElement(name="altCity")
	private String _altCity;
	@XmlElement(name="altStateProvinceCode")
	private String _altStateProvinceCode;
	@XmlElement(name="altPostalCode")
	private String _altPostalCode;
	/**
	 * Has no setter of its own; Java callers change it only through setMemoText. JAXB with field
	 * access can still fill it straight from XML, so after unmarshalling it holds whatever the XML
	 * carried.
	 */
	@XmlElement(name="memoPreview")
	private String _memoPreview;
	@XmlElement(name="memoText")
	private String _memoText;
	@XmlElement(name="memoTemplateID")
	private Long _memoTemplateID;
	@XmlElement(name="memoType")
	private String _memoType;
	@XmlElement(name="merchantCountryNames")
	private String _merchantCountryNames;
	
	/**
	 * Primitive booleans default to false when absent. Each of these eight flags has a matching
	 * get...Ind method that renders it as "1" or "0".
	 */
	@XmlElement(name="msgHomePhoneFlag")
	private boolean _msgHomePhoneFlag;
	@XmlElement(name="msgWorkPhoneFlag")
	private boolean _msgWorkPhoneFlag;
	@XmlElement(name="msgMobilePhoneFlag")
	private boolean _msgMobilePhoneFlag;
	@XmlElement(name="sendSecureMessage")
	private boolean _sendSecureMessage;
	@XmlElement(name="sendEmailFlag")
	private boolean _sendEmailFlag;
	@XmlElement(name="sendLetterFlag")
	private boolean _sendLetterFlag;
	@XmlElement(name="sendSmsFlag")
	private boolean _sendSmsFlag;
	@XmlElement(name="invalidContactDetails")
	private boolean _invalidContactDetails;
	
	/**
	 * The system and transaction block groups each carry a block value, an action, a code and an
	 * until date, all set independently with no checks between them.
	 */
	@XmlElement(name="systemBlock")
	private String _systemBlock;
	@XmlElement(name="systemBlockAction")
	private String _systemBlockAction;
	@XmlElement(name="systemBlockCode")
	private String _systemBlockCode;
	@XmlElement(name="systemBlockUntil")
	private Date _systemBlockUntil;	
	@XmlElement(name="transactionBlock")
	private String _transactionBlock;
	@XmlElement(name="transactionBlockAction")
	private String _transactionBlockAction;
	@XmlElement(name="transactionBlockCode")
	private String _transactionBlockCode;	
	@XmlElement(name="transactionBlockUntil")
	private Date _transactionBlockUntil;
	@XmlElement(name="transactionsStartDate")
	private Date _transactionsStartDate;
	@XmlElement(name="transactionsEndDate")
	private Date _transactionsEndDate;
	@XmlElement(name="totalTransactionAmount")
	private Double _totalTransactionAmount;	
	@XmlElement(name="notes")
	private String _notes;
	@XmlElement(name="groupCode")
	private String _groupCode;
	@XmlElement(name="strategyGroupCode")
	private String _strategyGroupCode;
	@XmlElement(name="userGroupCode")
	private String _userGroupCode;
	@XmlElement(name="removeSystemBlock")
	private boolean _removeSystemBlock;	
	@XmlElement(name="removeTransactionBlock")
	private boolean _removeTransactionBlock;
	/**
	 * Boxed, so getResultId returns null until a result is assigned.
	 */
	@XmlElement(name="resultId")
	private Integer _resultId;
	@XmlElement(name="resultType")
	private String _resultType;
	@XmlElement(name="nextService")
	private Date _nextService;
	/**
	 * Boxed Integer, unlike alertInitVersion, which is a primitive int and defaults to 0.
	 */
	@XmlElement(name="alertVersion")
	private Integer _alertVersion;
	@XmlElement(name="updateTransaction")
	private boolean _updateTransaction;
	@XmlElement(name="alertServiceCnt")
	private int _alertServiceCnt;
	@XmlElement(name="serviceMethod")
	private String _serviceMethod;
	@XmlElement(name="strategyId")
	private long _strategyId;
	@XmlElement(name="confirmedFraudTxnString")
	private String _confirmedFraudTxnString;
	@XmlElement(name="nonFraudTxnString")
	private String _nonFraudTxnString;
	/**
	 * Excluded from XML by XmlTransient; acts as the cache that getEntity fills on first use.
	 */
	@XmlTransient
	private Entity _entity;
	@XmlElement(name="actionDateTime")
	private Date _actionDateTime;
	@XmlElement(name = "actionID")
	private long _actionID;

	/**
	 * Looks the service up in the application registry by the bean name "entityService" on every
	 * call instead of keeping it in a field. The cast throws ClassCastException if that bean is
	 * not an EntityService.
	 */
	private EntityService entityService() {
		return (EntityService) AppRegistryFactory.getAppRegistry().getBean("entityService");
	}

	public Integer getAlertVersion() {
		return _alertVersion;
	}

	public void setAlertVersion(Integer ver) {
		_alertVersion = ver;
	}

	public String getContactID() {
		return _contactID;
	}

	public void setContactID(String contactID) {
		_contactID = contactID;
	}

	public EntityType getContactType() {
		return _contactType;
	}

	public void setContactType(EntityType contactType) {
		_contactType = contactType;
	}

	public String getParentEntityID() {
		return _parentEntityID;
	}

	public void setParentEntityID(String parentEntityID) {
		_parentEntityID = parentEntityID;
	}

	public EntityType getParentEntityType() {
		return _parentEntityType;
	}

	public void setParentEntityType(EntityType parentEntityType) {
		_parentEntityType = parentEntityType;
	}

	public String getServiceMethod() {
		return this._serviceMethod;
	}

	public void setServiceMethod(String serviceMethod) {
		this._serviceMethod = serviceMethod;
	}

	public long getAlertID() {
		return _alertID;
	}

	public void setAlertID(long alertID) {
		_alertID = alertID;
	}

	public String getCallResult() {
		return _callResult;
	}

	public void setCallResult(String callResult) {
		_callResult = callResult;
	}

	public String getMemoPreview() {
		return _memoPreview;
	}

	public String getMemoText() {
		return _memoText;
	}

	/**
	 * Recomputes the preview on every call so memoText and memoPreview stay in step; the preview
	 * is whatever MemoUtil.getMemoPreview derives from the new text.
	 */
	public void setMemoText(String memoText) {
		_memoText = memoText;
		_memoPreview = MemoUtil.getMemoPreview(memoText);
	}

	public String getSystemBlockAction() {
		return _systemBlockAction;
	}

	public void setSystemBlockAction(String blockAction) {
		_systemBlockAction = blockAction;
	}

	public String getSystemBlockCode() {
		return _systemBlockCode;
	}

	public void setSystemBlockCode(String blockCode) {
		_systemBlockCode = blockCode;
	}

	public String getTransactionBlockAction() {
		return _transactionBlockAction;
	}

	public void setTransactionBlockAction(String blockAction) {
		_transactionBlockAction = blockAction;
	}

	public String getTransactionBlockCode() {
		return _transactionBlockCode;
	}

	public void setTransactionBlockCode(String blockCode) {
		_transactionBlockCode = blockCode;
	}

	public String getGroupCode() {
		return _groupCode;
	}

	public void setGroupCode(String groupCode) {
		_groupCode = groupCode;
	}

	public String getStrategyGroupCode() {
		return _strategyGroupCode;
	}

	public void setStrategyGroupCode(String strategyGroupCode) {
		_strategyGroupCode = strategyGroupCode;
	}

	public String getUserGroupCode() {
		return _userGroupCode;
	}

	public void setUserGroupCode(String userGroupCode) {
		_userGroupCode = userGroupCode;
	}

	public String getUsername() {
		return _username;
	}

	public void setUsername(String username) {
		_username = username;
	}

	public String getFraudType() {
		return _fraudType;
	}

	public void setFraudType(String type) {
		_fraudType = type;
	}

	public String getReasonCode() {
		return _reasonCode;
	}

	public void setReasonCode(String reasonCode) {
		_reasonCode = reasonCode;
	}

	public Long getMemoTemplateID() {
		return _memoTemplateID;
	}

	public void setMemoTemplateID(Long memoTemplateID) {
		_memoTemplateID = memoTemplateID;
	}

	public String getMemoType() {
		return _memoType;
	}

	public void setMemoType(String memoType) {
		_memoType = memoType;
	}

	public Long getLetterTemplateID() {
		return _letterTemplateID;
	}

	public void setLetterTemplateID(Long letterTemplateID) {
		_letterTemplateID = letterTemplateID;
	}

	public Long getEmailTemplateID() {
		return _emailTemplateID;
	}

	public void setEmailTemplateID(Long emailTemplateID) {
		_emailTemplateID = emailTemplateID;
	}

	public Long getSmsTemplateID() {
		return _smsTemplateID;
	}

	public void setSmsTemplateID(Long smsTemplateID) {
		_smsTemplateID = smsTemplateID;
	}

	public String getLetterTemplateHostKey() {
		return _letterTemplateHostKey;
	}

	public void setLetterTemplateHostKey(String letterTemplateHostKey) {
		_letterTemplateHostKey = letterTemplateHostKey;
	}

	public String getEmailTemplateHostKey() {
		return _emailTemplateHostKey;
	}

	public void setEmailTemplateHostKey(String emailTemplateHostKey) {
		_emailTemplateHostKey = emailTemplateHostKey;
	}

	public String getSmsTemplateHostKey() {
		return _smsTemplateHostKey;
	}

	public void setSmsTemplateHostKey(String smsTemplateHostKey) {
		_smsTemplateHostKey = smsTemplateHostKey;
	}

	public String getTextProofCode1() {
		return _textProofCode1;
	}

	public void setTextProofCode1(String textProofCode1) {
		_textProofCode1 = textProofCode1;
	}

	public String getTextProofCode2() {
		return _textProofCode2;
	}

	public void setTextProofCode2(String textProofCode2) {
		_textProofCode2 = textProofCode2;
	}

	public String getTextProofCode3() {
		return _textProofCode3;
	}

	public void setTextProofCode3(String textProofCode3) {
		_textProofCode3 = textProofCode3;
	}

	public String getAttnName() {
		return _attnName;
	}

	public void setAttnName(String attnName) {
		_attnName = attnName;
	}

	public String getAltName1() {
		return _altName1;
	}

	public void setAltName1(String altName1) {
		_altName1 = altName1;
	}

	public String getAltName2() {
		return _altName2;
	}

	public void setAltName2(String altName2) {
		_altName2 = altName2;
	}

	public String getAltAddress1() {
		return _altAddress1;
	}

	public void setAltAddress1(String altAddress1) {
		_altAddress1 = altAddress1;
	}

	public String getAltAddress2() {
		return _altAddress2;
	}

	public void setAltAddress2(String altAddress2) {
		_altAddress2 = altAddress2;
	}

	public String getAltCity() {
		return _altCity;
	}

	public void setAltCity(String altCity) {
		_altCity = altCity;
	}

	public String getAltStateProvinceCode() {
		return _altStateProvinceCode;
	}

	public void setAltStateProvinceCode(String altStateProvinceCode) {
		_altStateProvinceCode = altStateProvinceCode;
	}

	public String getAltPostalCode() {
		return _altPostalCode;
	}

	public void setAltPostalCode(String altPostalCode) {
		_altPostalCode = altPostalCode;
	}

	public boolean isMsgHomePhoneFlag() {
		return _msgHomePhoneFlag;
	}

	public void setMsgHomePhoneFlag(boolean msgHomePhoneFlag) {
		_msgHomePhoneFlag = msgHomePhoneFlag;
	}

	public boolean isMsgWorkPhoneFlag() {
		return _msgWorkPhoneFlag;
	}

	public void setMsgWorkPhoneFlag(boolean msgWorkPhoneFlag) {
		_msgWorkPhoneFlag = msgWorkPhoneFlag;
	}

	public boolean isMsgMobilePhoneFlag() {
		return _msgMobilePhoneFlag;
	}

	public void setMsgMobilePhoneFlag(boolean msgMobilePhoneFlag) {
		_msgMobilePhoneFlag = msgMobilePhoneFlag;
	}

	public boolean isSendSecureMessage() {
		return _sendSecureMessage;
	}

	public void setSendSecureMessage(boolean sendSecureMessage) {
		_sendSecureMessage = sendSecureMessage;
	}

	public boolean isSendEmailFlag() {
		return _sendEmailFlag;
	}

	public void setSendEmailFlag(boolean sendEmailFlag) {
		_sendEmailFlag = sendEmailFlag;
	}

	public boolean isSendLetterFlag() {
		return _sendLetterFlag;
	}

	public void setSendLetterFlag(boolean sendLetterFlag) {
		_sendLetterFlag = sendLetterFlag;
	}

	public boolean isSendSmsFlag() {
		return _sendSmsFlag;
	}

	public void setSendSmsFlag(boolean sendSmsFlag) {
		_sendSmsFlag = sendSmsFlag;
	}

	/**
	 * Each indicator getter goes through the matching is... accessor, so a subclass that overrides
	 * the accessor also changes the indicator.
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

	public Long getRerouteToQueue() {
		return _rerouteToQueue;
	}

	public void setRerouteToQueue(Long rerouteToQueue) {
		_rerouteToQueue = rerouteToQueue;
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
		_alertServiceCnt = alertServiceCnt;
	}

	public Queue getAlertQueue() {
		return _alertQueue;
	}

	public void setAlertQueue(Queue queue) {
		_alertQueue = queue;
	}

	public void setResultId(Integer resultId) {
		_resultId = resultId;
	}

	public String getResultType() {
		return _resultType;
	}

	public void setResultType(String resultType) {
		_resultType = resultType;
	}

	public Integer getResultId() {
		return _resultId;
	}

	public Date getNextService() {
		return _nextService;
	}

	public void setNextService(Date nextService) {
		_nextService = nextService;
	}

	public String getSystemBlock() {
		return _systemBlock;
	}

	public void setSystemBlock(String accountBlock) {
		_systemBlock = accountBlock;
	}

	public Date getSystemBlockUntil() {
		return _systemBlockUntil;
	}
	public void setSystemBlockUntil(Date systemBlockUntil) {
		_systemBlockUntil = systemBlockUntil;
	}
	public Date getTransactionBlockUntil() {
		return _transactionBlockUntil;
	}
	public void setTransactionBlockUntil(Date transactionBlockUntil) {
		_transactionBlockUntil = transactionBlockUntil;
	}
	public String getTransactionBlock() {
		return _transactionBlock;
	}

	public void setTransactionBlock(String systemBlock) {
		_transactionBlock = systemBlock;
	}

	public long getStrategyId() {
		return _strategyId;
	}

	public void setStrategyId(long strategyId) {
		_strategyId = strategyId;
	}

	public Date getResurfaceDateTime() {
		return _resurfaceDateTime;
	}

	public void setResurfaceDateTime(Date resurfaceDateTime) {
		_resurfaceDateTime = resurfaceDateTime;
	}

	public String getAnalystTimeZone() {
		return _analystTimeZone;
	}

	public void setAnalystTimeZone(String analystTimeZone) {
		_analystTimeZone = analystTimeZone;
	}
	
	public boolean isInvalidContactDetails() {
		return _invalidContactDetails;
	}
	public void setInvalidContactDetails(boolean invalidContactDetails) {
		_invalidContactDetails = invalidContactDetails;
	}
	public String getInvalidContactDetailsInd() {
		return isInvalidContactDetails()?TRUE_STRING:FALSE_STRING;
	}

	/**
	 * Snapshots the current alert type, entity, parent and contact fields into a new parameter
	 * object. The org node name comes from the inherited multi-org state, so that state must be
	 * set before the entity is first loaded.
	 */
	private EntityRequestParameters getEntityRequestParameters() {
		final EntityRequestParameters params = new EntityRequestParameters(this._alertType, this._entityID, 
				this._parentEntityID, this._parentEntityType, this._contactID, this._contactType); 
		
		params.setOrgNodeName(this.getOrgNodeName());
		return params;

	}

	/**
	 * Loads the entity only while the cache is null; after that it returns the cached object even
	 * if entityID or the other key fields change. Call setEntity(null) to force a fresh lookup.
	 */
	public Entity getEntity() {
		if (this._entity == null) {
			Entity newEntity = null;
			try {
				newEntity = entityService().getEntity(getEntityRequestParameters());
				// A loaded entity that lacks an org node id takes this action's multi-org values,
				// so the entity belongs to the same org as the action that loaded it.
				if (newEntity != null && newEntity.getOrgNodeId() == null) {
					EntityLoaderUtil.copyMultiOrgItem(newEntity, this);
				}
			} catch (ServiceException e) {
				e.printStackTrace();
			}
			// If the service returned null or threw, the cache gets an empty entity built from the
			// same alert type, entity, parent and contact fields, with this action supplying the
			// rest. Because the cache is then non-null, a failed lookup is not retried on later
			// calls.
			this._entity = newEntity != null ? newEntity
					: EntityLoaderUtil.getEmptyEntity(getAlertType(),
							getEntityID(), getParentEntityID(), getParentEntityType(),
							getContactID(), getContactType(), this);
		}
		return this._entity;
	}

	/**
	 * Replaces the cached entity directly, bypassing the service lookup; passing null makes the
	 * next getEntity call reload.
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
	public long getActionID() {
		return _actionID;
	}

	public void setActionID(long actionID) {
		this._actionID = actionID;
	}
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
	 * Builds a human readable dump of all declared fields and their values,
	 * walking up the class hierarchy via reflection.
	 */
	@Override
	public String toString()
	{
		// StringBuffer presized to 3000 characters, enough that the buffer rarely has to grow
		// while all the fields are appended.
		StringBuffer sb = new StringBuffer(3000);
		
		// Walks from the runtime class up through each superclass and stops before Object, so
		// fields declared in MultiOrgItem and any subclass are included.
		for (Class<?> c = this.getClass(); c != Object.class;  c = c.getSuperclass()) 
		{
			// getDeclaredFields also returns static fields, so TRUE_STRING and FALSE_STRING appear
			// in the dump alongside the instance fields.
			Field fields[] = c.getDeclaredFields();
			
			// Writes one header line per class so each field can be told apart by the class that
			// declares it.
			sb.append("\n" + c.getName() + "-------------------------------------------------\r\n" );
		 
			int nFieldNotAccessible=0;
			
			for (int i = 0; i < fields.length; i++) 
			{
				try 
				{
					// Needed so private fields can be read; without it, get would throw
					// IllegalAccessException for every private field here.
					fields[i].setAccessible(true);
					
					// A null field value is appended as the text "null", since
					// StringBuffer.append(Object) turns null into that word.
					sb.append( fields[ i ].getName() ).append( " =\t" ).append( fields[ i ].get(this) ).append( "\r\n" );
				} 
				catch (IllegalArgumentException e) 
				{
					e.printStackTrace();
				} 
				catch (IllegalAccessException e) 
				{
					// Writes a placeholder line in place of the value and counts the miss; this
					// count drives the check after the loop.
					sb.append( "<field not accessible>" + "\r\n" );
					nFieldNotAccessible++;
				}	
			}
			
			// when no field of a class is accessible, assume a proxy object,
			// stop processing and replace the buffer with a fixed message
			if( nFieldNotAccessible == fields.length )
			{
				// Discards everything appended so far, including output for classes already
				// walked, and break ends the walk at this class.
				sb.replace( 0, sb.length(), "Appears to be a proxy object.. no accessible fields" );
				
				break;
			}
		}
		
		// Returns either the full per-class dump or the single fixed message, never a mix of both.
		return sb.toString();
	}
	/**
	 * Also read by getEntity when it builds the empty fallback entity.
	 */
	public EntityType getAlertType() {
		return _alertType;
	}

	public void setAlertType(EntityType type) {
		_alertType = type;
	}

	public String getEntityID() {
		return _entityID;
	}

	public void setEntityID(String entityID) {
		_entityID = entityID;
	}

	/**
	 * The start and end dates are stored as given; nothing here checks that start precedes end.
	 */
	public Date getTransactionsStartDate() {
		return _transactionsStartDate;
	}

	public void setTransactionsStartDate(Date startDate) {
		_transactionsStartDate = startDate;
	}

	public Date getTransactionsEndDate() {
		return _transactionsEndDate;
	}

	public void setTransactionsEndDate(Date endDate) {
		_transactionsEndDate = endDate;
	}

	/**
	 * Boxed Double, so null means no total was supplied, as opposed to 0.0.
	 */
	public Double getTotalTransactionAmount() {
		return _totalTransactionAmount;
	}

	public void setTotalTransactionAmount(Double transactionAmount) {
		_totalTransactionAmount = transactionAmount;
	}

	public String getNotes() {
		return _notes;
	}

	public void setNotes(String text) {
		_notes = text;
	}

	public String getMerchantCountryNames() {
		return _merchantCountryNames;
	}

	public void setMerchantCountryNames(String merchantCountryNames) {
		_merchantCountryNames = merchantCountryNames;
	}

	/**
	 * Primitive int, so it reads 0 when unset, whereas getAlertVersion can return null.
	 */
	public int getAlertInitVersion() {
		return _alertInitVersion;
	}

	public void setAlertInitVersion(int alertInitVersion) {
		_alertInitVersion = alertInitVersion;
	}	
}
