/*
 * Runs the fraud-alert workflow for the current user: checking alerts out, fetching them, creating
 * manual or transaction-based alerts, and saving analyst actions. Most methods build a parameter
 * map that includes the username from the inherited _authorizationManager and run a named
 * statement on the inherited _dao. Null results or NoRecordsUpdatedException become
 * ServiceException or OptimisticLockException. Both save methods run setActionProperties first,
 * which checks the action against its queue's ResultSetting and fills resurface, template, group
 * and block fields before any update. setTextProofs must be called before getTextProofs, and both
 * save methods need the injected message-recovery and transaction services.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.persistence.PartialUpdateException;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.fcm.domain.ResultSetting;
import com.ralnoro.finserv.creditfraud.fcm.domain.SystemBlock;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionData;
import com.ralnoro.finserv.creditfraud.fcm.util.ActionWrapper;
import com.ralnoro.finserv.creditfraud.fcm.util.EntityLoaderUtil;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlertServiceImpl extends BaseService implements AlertService
{
	/**
	 * Sentinel value of an action's system or transaction block selection meaning "remove the
	 * current block" rather than add a block with that code.
	 */
	private static final String CLEAR_BLOCK						= "clearBlock";
	/**
	 * Next-service date used when an action ends up with no resurface date. It is parsed in GMT
	 * with Locale.US so that parsing the "DEC" month abbreviation does not depend on the JVM's
	 * default locale.
	 */
	private static Date		END_OF_TIME							= DateUtil.convertToDate("31-DEC-9999 23:59:59:999",
                                                                    "dd-MMM-yyyy HH:mm:ss:SSS",
                                                                    DateUtil.GMT_TIMEZONE, Locale.US);

	/**
	 * Codes written to the system and transaction block action fields; each block helper picks
	 * exactly one of these three per action.
	 */
	private static final String		BLOCK_ACTION_NO_CHANGE		= "NC";
	private static final String		BLOCK_ACTION_ADD           	= "AD";
	private static final String		BLOCK_ACTION_REMOVE			= "RM";
	
	/**
	 * Block code stored when a block does not change: a single space, not null.
	 */
	private static final String SPACE                   =   " ";

	private static final Log								log		= LogFactory.getLog(AlertServiceImpl.class);

    /**
     * Injected through the setters near the end; saveAction, saveActionAndTransactions and
     * createAlertFromTransaction call them without a null check.
     */
    protected MessageRecoveryService _messageRecoveryService;
    protected TransactionService     _transactionService;

	
	/**
	 * Text-proof rows grouped by their trimmed "locale" value, for example "en_US", filled only by
	 * setTextProofs.
	 */
	private Map<String, List<DataTransferMap<String, Object>>>	_textProofs;

	/**
	 * Starts a new list whenever a row's locale differs from the previous row's, so rows must
	 * arrive grouped by locale. If one locale's rows are split, the later group's put replaces the
	 * earlier list. For example, en_US, en_US, fr_FR, en_US leaves en_US mapped to a list holding
	 * only the last row. A row with a null locale fails on trim().
	 */
	public void setTextProofs(List<DataTransferMap<String, Object>> textProofs)
	{
		String prevLocale = null;
		_textProofs = new HashMap<String, List<DataTransferMap<String, Object>>>();
		List<DataTransferMap<String, Object>> currLocaleList = null;
		for (DataTransferMap<String, Object> dtm : textProofs) {
			String currLocale = dtm.getString("locale").trim();
			if (!currLocale.equals(prevLocale)) {
				prevLocale = currLocale;
				currLocaleList = new ArrayList<DataTransferMap<String, Object>>();
				_textProofs.put(currLocale, currLocaleList);
			}
			currLocaleList.add(dtm);
		}
		log.debug("Loaded Text Proofs.");
	}

	/**
	 * Looks up by Locale.toString(), such as "en_US", so keys must match that format exactly; a
	 * locale with no rows gives null.
	 */
	public List<DataTransferMap<String, Object>> getTextProofs(Locale locale) throws ServiceException
	{
		return _textProofs.get(locale.toString());
	}

	/**
	 * The version is passed to the checkout statement for optimistic locking. With force, a
	 * different statement takes the alert over even if another user holds it. On either path, a
	 * statement that updates no rows becomes OptimisticLockException with the same "status
	 * changed" message. An update that succeeds but returns no alert becomes ServiceException.
	 */
	public Alert checkoutAlert(Long alertID, int version, boolean force) throws ServiceException,
    		OptimisticLockException
	{
		Alert alert = null;

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("alertID", alertID);
		params.put("username", _authorizationManager.getUsername());
		params.put("alertVersion", new Integer(version));

		if (force) {
			try {
				alert = (Alert) _dao.retrieve("forceCheckoutAndGetAlert", params);
				log.debug("Force checkout of alert:" + alertID + " From user:" + params.get("prevUser")
						+ " To user" + params.get("username") + ".....");
			} catch (NoRecordsUpdatedException e) {
				// If a record can not be checked out by a user and can not be force checked out by a supervisor
				// then it means it was checked out by another supervisor between the force check out attempt
				// of user1 and supervisor1
				throw new OptimisticLockException(new ResourceEntry(
						"fcm.exp.alertServiceImpl.alertStatusChanged.txt"));
			}
		} else {
			try {
				alert = (Alert) _dao.retrieve("checkoutAndGetAlert", params);
			} catch (NoRecordsUpdatedException e) {
				// A user is checking out something that either:
				// 1. Doesn't exist
				// 2. Has already been checked out by another user
				// 3. Is being serviced by another user
				throw new OptimisticLockException(new ResourceEntry(
						"fcm.exp.alertServiceImpl.alertStatusChanged.txt"));
			}
		}
		if (alert == null) {
			// Alert does not exist in entity table
			throw new ServiceException(new ResourceEntry(
					"fcm.exp.alertServiceImpl.checkoutAlert.msg1.fmt.txt",
					new String[] { alertID.toString() }));
		}
		return alert;
	}

	/**
	 * Retrieves an alert by ID for the current user without checking it out; a missing alert is an
	 * error, never a null return.
	 */
	public Alert getAlert(Long alertID) throws ServiceException
	{
		Alert alert = null;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("alertID", alertID);
		params.put("username", _authorizationManager.getUsername());

		alert = (Alert) _dao.retrieve("getAlert", params);
		if (alert == null)
			throw new ServiceException(new ResourceEntry(
					"fcm.exp.alertServiceImpl.getAlert.msg1.txt"));
		return alert;

	}

	/**
	 * Passes the bare username rather than a map. An empty queue is signalled by
	 * NoMoreAlertsException, so callers never receive null.
	 */
	public Alert getNextAlert() throws ServiceException, NoMoreAlertsException
	{
		Alert alert = null;

		alert = (Alert) _dao.retrieve("getNextAlertForUser", _authorizationManager.getUsername());
		if (alert == null)
			throw new NoMoreAlertsException();

		return alert;
	}

	/**
	 * Same as getNextAlert() but limited to one strategy; the strategy ID goes into the map
	 * unchecked, so a null ID reaches the statement as null.
	 */
	public Alert getNextAlert(Long strategyId) throws ServiceException, NoMoreAlertsException
	{
		Alert alert = null;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("strategyID", strategyId);
		params.put("username", _authorizationManager.getUsername());

		alert = (Alert) _dao.retrieve("getNextAlertForStrategy", params);
		if (alert == null)
			throw new NoMoreAlertsException();

		return alert;
	}

	/**
	 * Checks run in this order: required arguments, alert-type access, contact suspension, then
	 * the insert. parentEntityID, parentEntityType, contactID and contactType may be null. A user
	 * without access to the type gets AuthorizationException rather than ServiceException.
	 */
	public Alert createManualAlert(EntityType alertType, String alertValue, String parentEntityID,
			EntityType parentEntityType, String contactID, EntityType contactType,
			String multiOrgName, String userGroupCode, Long queueID) throws ServiceException
	{
		if (StringUtils.isEmpty(alertValue) || StringUtils.isEmpty(multiOrgName)
				|| StringUtils.isEmpty(userGroupCode) || queueID == null || alertType == null)
			throw new ServiceException(new ResourceEntry(
					"fcm.exp.alertServiceImpl.createManualAlert.illegalArguments.txt"));
		
	   if (isAuthorizedForAlertType(alertType))
       {
	    		
		  // getSuspendUser returns null when contactID or contactType is null, so alerts without a
		  // contact skip the suspension check.
		  if (getSuspendUser(contactID, contactType, multiOrgName) != null)
			throw new ServiceException(new ResourceEntry(
					"fcm.exp.alertServiceImpl.createManualAlert.suspended.txt"));

			Map<String, Object> params = new HashMap<String, Object>();

			params.put("alertType", alertType.getType());
			params.put("alertValue", alertValue);
			params.put("parentEntityID", parentEntityID);
			// Optional types are added only when present, so the statement sees the key as absent
			// rather than mapped to null.
			if (parentEntityType != null)
				params.put("parentEntityType", parentEntityType.getType());
			params.put("contactID", contactID);
			if (contactType != null)
				params.put("contactType", contactType.getType());
			params.put("queueID", queueID);
			params.put("username", _authorizationManager.getUsername());
			params.put("multiOrgName", multiOrgName);
			params.put("groupCode", userGroupCode);

			Alert alert = (Alert) _dao.retrieve("newManualAlert", params);
			if (alert == null)
				throw new ServiceException(new ResourceEntry(
						"fcm.exp.alertServiceImpl.createManualAlert.msg1.txt"));

			return alert;
		} else {
			throw new AuthorizationException(
					new ResourceEntry(
							"fcm.exp.alertServiceImpl.createManualAlert.alertType.txt"));
		}
	}

	/**
	 * Any non-null ID from the existence query counts as an existing alert. Unlike
	 * createManualAlert, this passes the EntityType object itself, not its getType() string.
	 */
	private Boolean isAlertExisting(EntityType alertType, String alertValue, String multiOrgName)
			throws ServiceException
	{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("alertType", alertType);
		params.put("alertValue", alertValue);
		params.put("multiOrgName", multiOrgName);

		Long id = (Long) _dao.retrieve("checkForAlertExistence", params);

		if (id != null) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Access is keyed on the user ID, not the username. Any non-null result from the access query
	 * grants the type.
	 */
	private Boolean isAuthorizedForAlertType(EntityType alertType) throws ServiceException
	{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("alertType", alertType);
		params.put("userid", _authorizationManager.getUserID());
		
		Integer check = (Integer) _dao.retrieve("getAlertTypeAccess", params);

		if (check != null) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Looks an alert up by card number for the current user; the card number is put into the error
	 * message when nothing is found.
	 */
	public Alert getAlert(String cardNum) throws ServiceException
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("cardNum", cardNum);
		params.put("username", _authorizationManager.getUsername());

		Alert alert = (Alert) _dao.retrieve("getAlertByCardNum", params);
		if (alert == null) {
			throw new ServiceException(new ResourceEntry(
					"fcm.exp.alertServiceImpl.getAlert.msg1.fmt.txt", new String[] { cardNum }));
		}
		return alert;
	}

	/**
	 * Returns the rows exactly as the list statement gives them, keyed by both username and user
	 * ID.
	 */
	public List<DataTransferMap<String, Object>> getAlertsServiced() throws ServiceException
	{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", _authorizationManager.getUsername());
		params.put("userid", _authorizationManager.getUserID());
		return _dao.retrieveList("getAlertsServiced", params);
	}

	/**
	 * setActionProperties may throw ServiceException before anything is written. A
	 * PartialUpdateException is not rethrown. It is recorded through the message-recovery service
	 * as a FULFILLMENT failure, so the caller returns normally even though part of the update
	 * failed.
	 */
	public void saveAction(Action userAction) throws ServiceException, OptimisticLockException
	{
		setActionProperties(userAction);
		log.info("Saving Action for Alert=" + userAction.getAlertID());
		if (log.isDebugEnabled())
			log.debug(userAction.toString());

		try {
			_dao.update("saveAction", new ActionWrapper(userAction));
		} catch (NoRecordsUpdatedException e) {
			throw new OptimisticLockException(new ResourceEntry(
					"fcm.exp.alertServiceImpl.alertStatusChanged.txt"));
        } catch (PartialUpdateException pue) {
            pue.printStackTrace();
            _messageRecoveryService.saveMessageFailure(MessageRecoveryService.MessageType.FULFILLMENT,
                    Long.valueOf(userAction.getActionID()),
                    Long.valueOf(userAction.getAlertID()),
                    pue.getErrorCode(),
                    pue.getMessage());
        }
	}

	/**
	 * The transaction strings are built before the wrapper is created so that the same
	 * ActionWrapper carries them to both calls. Transaction markings are saved before the action
	 * row. If the markings call throws, the action update is never attempted.
	 */
	public void saveActionAndTransactions(Action userAction, Map<String, String> confirmedFraudTxnMap,
			Map<String, String> nonFraudTxnMap) throws ServiceException, OptimisticLockException
	{
		setActionProperties(userAction);

		String cfTrans = toTransactionString(confirmedFraudTxnMap);
		String okTrans = toTransactionString(nonFraudTxnMap);
		
		userAction.setConfirmedFraudTxnString(cfTrans);
		userAction.setNonFraudTxnString(okTrans);

		log.info("Saving Action & Transaction for Alert=" + userAction.getAlertID());
		if (log.isDebugEnabled())
			log.debug(userAction.toString());
		
		ActionWrapper wrapper = new ActionWrapper(userAction);
		
		try {
			_transactionService.saveTransactionMarkings(wrapper);  
			_dao.update("saveAction", wrapper); 
		} catch (NoRecordsUpdatedException e) {
			throw new OptimisticLockException(new ResourceEntry(
					"fcm.exp.alertServiceImpl.alertStatusChanged.txt"));
        } catch (PartialUpdateException pue) {
        	log.error(pue);
            _messageRecoveryService.saveMessageFailure(MessageRecoveryService.MessageType.FULFILLMENT,
                    Long.valueOf(userAction.getActionID()),
                    Long.valueOf(userAction.getAlertID()),
                    pue.getErrorCode(),
                    pue.getMessage());
        }
	}

	/**
	 * Joins each entry as table=value with "|" between entries, skipping keys whose table name is
	 * unknown. For example, A→1, B→null, C→3 with tables TA, TB, TC gives "TA=1||TC=3": a null
	 * value still adds its separator. A null map gives null; an empty map gives "". Entry order
	 * follows the map's iteration order.
	 */
	private String toTransactionString(Map<String, String> txnMap)
	{
		if (txnMap == null) return null;
		
		StringBuilder cfBuffer = new StringBuilder();
		for(Map.Entry<String, String> e: txnMap.entrySet()) {
			String txnTable = _transactionService.getTransactionTableName(e.getKey());
			if (txnTable != null) {
				if (e.getValue() != null)
					cfBuffer.append(txnTable).append("=").append(e.getValue());
				cfBuffer.append("|");
			}
		}
		if (cfBuffer.length() > 0)
			cfBuffer.deleteCharAt(cfBuffer.length()-1);		// remove trailing |
		return cfBuffer.toString();
	}

	public List<DataTransferMap<String, Object>> getCheckedOutAlerts() throws ServiceException
	{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", _authorizationManager.getUsername());
		params.put("userid", _authorizationManager.getUserID());

		return _dao.retrieveList("getCheckedOutAlerts", params);
	}

	/**
	 * nowDT is captured once, so an immediate resurface and the action date share the same
	 * instant. The "analyst.alert" properties are read once and passed to both block helpers. The
	 * action is changed in place step by step, so a later validation failure leaves it partly
	 * updated.
	 */
	private void setActionProperties(Action action) throws ServiceException
	{
		Date nowDT = new Date();
		DataTransferMap<String, String> props = getConfigurationService().getSystemPropertyValuesByPrefix("analyst.alert");
		boolean enableTemplateSelection = props.getBooleanValue("analyst.alert.enableTemplateSelection");
		
		String result = action.getCallResult();
		if (StringUtil.isEmptyIgnoreSpace(result))
			throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg1.txt"));

		// The call result must be configured on the action's own queue; its ID and type then
		// decide which of the branches below applies.
		ResultSetting rs = action.getAlertQueue().getCallResultSetting(result);
		if (rs == null)
			throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg2.txt"));
			
		action.setResultId(rs.getId());
		action.setResultType(rs.getType());

		// Unknown outcome: no fraud type is kept. A reroute queue is required and must be on the
		// allowed list when rerouting is enabled; otherwise any reroute value is dropped.
		if (rs.isTypeUnknown()) {
			action.setFraudType(null);
			if (rs.isAllowRerouteToEnabled()) {
				if (action.getRerouteToQueue() == null)
					throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg3.txt"));

				if (!rs.getAllowRerouteTo().contains(action.getRerouteToQueue()))
					throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.invalidRerouteQueue.txt"));

			} else {
				action.setRerouteToQueue(null);	// Remove invalid values
			}

			// Determine next ResurfaceDateTime from ResultSetting # of minutes
			if (rs.isImmediatelyEnabled() && rs.isAllowRerouteToEnabled()) {
				action.setResurfaceDateTime(nowDT);
				
			} else if (rs.isMinutesEnabled() && rs.getMinutes() != null) {
				action.setResurfaceDateTime(new Date(System.currentTimeMillis()
						+ (rs.getMinutes().intValue() * 60 * 1000L)));
			} else if (rs.isNextDayEnabled()) {
				action.setResurfaceDateTime(new Date(System.currentTimeMillis()
						+ (24 * 60 * 60 * 1000)));
			} else if (rs.isTimestampEnabled()) {
				if (action.getResurfaceDateTime() == null)
					throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg4.txt"));
			} else {
				action.setResurfaceDateTime(null);
			}
		} else if (rs.isTypePositive()) {
			action.setRerouteToQueue(null);
			action.setFraudType(null);
			action.setResurfaceDateTime(null);
		} else if (rs.isTypeNegative()){
			if (StringUtil.isEmptyIgnoreSpace(action.getFraudType()))
				throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg5.txt"));

			if (!rs.getFraudTypes().contains(action.getFraudType())) {
				throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.invalidFraudType.txt"));
			}

			action.setRerouteToQueue(null);
			action.setResurfaceDateTime(null);			
		}

		// If a resurface date is set then resurface at that date, otherwise
		// resurface at the end of time.
		resurface(action, (action.getResurfaceDateTime() != null ? action.getResurfaceDateTime()
				: END_OF_TIME));

		if (action.getNextService() == null)
			throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg6.txt"));
		
		// When template selection is on, each channel whose send flag is set must carry a template
		// host key, and unflagged channels have their template fields cleared. When it is off, all
		// six template fields are cleared whatever the flags say.
		if (enableTemplateSelection) {
			if (action.isSendEmailFlag()) {
				if (action.getEmailTemplateHostKey() == null) {
					throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg7.txt"));
				}
			} else {
				action.setEmailTemplateID(null);
				action.setEmailTemplateHostKey(null);
			}
			
			if (action.isSendLetterFlag()) {
				if (action.getLetterTemplateHostKey() == null) { 
					throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg8.txt"));
				} 
			} else { 
				action.setLetterTemplateID(null);
				action.setLetterTemplateHostKey(null);
			}
			
			if (action.isSendSmsFlag()) {
				if (action.getSmsTemplateHostKey() == null) { 
					throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg9.txt"));
				} 
			} else { 
				action.setSmsTemplateID(null);
				action.setSmsTemplateHostKey(null);
			}	
		} else {
			action.setLetterTemplateID(null);
			action.setLetterTemplateHostKey(null);
			action.setSmsTemplateID(null);
			action.setSmsTemplateHostKey(null);
			action.setEmailTemplateID(null);
			action.setEmailTemplateHostKey(null);
		}
		
		// An explicit memo type is kept. Otherwise "T" is used when a memo template is chosen and
		// "F" when none is.
		if (action.getMemoType() == null) {
			if (action.getMemoTemplateID() != null) {
				action.setMemoType("T");
			} else {
				action.setMemoType("F");
			}	
		}
		
		action.setUsername(_authorizationManager.getUsername());
		
		// Strategy group takes precedence over the user's own group. A code of only whitespace
		// counts as absent, and having neither is an error.
		String groupCode = action.getStrategyGroupCode();
		if (groupCode != null && groupCode.trim().length() > 0) {
			action.setGroupCode(groupCode);	// Use strategy's user group, if defined
		} else {
			groupCode = action.getUserGroupCode();
			if (groupCode != null && groupCode.trim().length() > 0) {
				action.setGroupCode(groupCode);
			} else {
				throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg10.txt"));
			}
		}
		
		// ------------------------------------------------------------------
		// Determine System Block Action RM = removed, AD = added, NC = no change
		// ------------------------------------------------------------------

		setSystemBlockProperties(action, result, rs, props);

		// ------------------------------------------------------------------
		// Determine Transaction Block Action RM = removed, AD = added, NC = no change
		// ------------------------------------------------------------------
		setTransactionBlockProperties(action, result, rs, props);

		// Set last, after every validation has passed, using the same instant captured at the
		// start.
		action.setActionDateTime(nowDT);

	}

	/**
	 * Three cases decided by the action's system block selection: empty means no change,
	 * CLEAR_BLOCK means remove, and any other value is a code to add. Only the add case has a date
	 * range to validate.
	 */
	private void setSystemBlockProperties(Action action, String result, ResultSetting settings,
                                          DataTransferMap<String, String> props) throws ServiceException
	{
		// Read on every call, even when the selection turns out to be empty.
		int maxSystemBlockDays = props.getIntValue("analyst.alert.maxSystemBlockDays");
		if (StringUtil.isEmptyIgnoreSpace(action.getSystemBlock())) {
			// no change - move along
			action.setSystemBlockAction(BLOCK_ACTION_NO_CHANGE);
			action.setSystemBlockCode(SPACE);
			action.setSystemBlockUntil(null);

		} else if (CLEAR_BLOCK.equals(action.getSystemBlock())) {
			// remove block - first case: if user choose clear systemBlock 
			if (!settings.isRemoveSystemBlock()) { 
				throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setSystemBlockProperties.msg2.txt"));
			} 
			action.setSystemBlockAction(BLOCK_ACTION_REMOVE); 
			// Removal records the code currently in the entity's systemBlock1, not the sentinel
			// value.
			action.setSystemBlockCode(action.getEntity().getSystemBlock1().getCode()); 
			action.setSystemBlockUntil(null);
		} else {
			// add block - see if the block is allowed
			// 1. If ResultSetting for this call result does not allow application of systemBlock, then display error message 
			if (!settings.isApplySystemBlock())
			{
				throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setSystemBlockProperties.msg3.txt"));
			} 

			// 2. If ResultSetting contains a system block list and it does not contain the selected system block, then display error message
			if (!settings.isSystemBlockAllowed(action.getSystemBlock()))
			{
				throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setSystemBlockProperties.msg4.fmt.txt", 
															 new String[] {action.getSystemBlock()}));
			}

			// 3. If the system block is currently active and is found in systemBlock1 on the entity, then display error message.
			SystemBlock sysCode1 = action.getEntity().getSystemBlock1();
			// The duplicate check compares only against an active, unexpired systemBlock1 and
			// trims its code first. An expired block with the same code can be added again.
			if (sysCode1.hasCode() && !sysCode1.isExpired()) { 
				if (action.getSystemBlock().equals(sysCode1.getCode().trim())) {	
					throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setSystemBlockProperties.msg5.fmt.txt", 
							  									 new String[] {action.getSystemBlock()}));
				}
			}
			
			action.setSystemBlockAction(BLOCK_ACTION_ADD);
			action.setSystemBlockCode(action.getSystemBlock());

			Date blockUntil = action.getSystemBlockUntil();
			// Today is taken in the analyst's time zone, so an until-date earlier than that
			// instant is rejected. A null until-date skips both range checks and leaves the block
			// open-ended.
			Date todayAnalystTimeZone = DateUtil.convertTimeZoneOnly(new Date(), TimeZone.getTimeZone(action.getAnalystTimeZone()));

            // 4. If the blockUntil date is specified and the date is set to be before today (using the analyst time zone), then display error message
			if (blockUntil != null && blockUntil.before(todayAnalystTimeZone))
            {
				throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setSystemBlockProperties.msg6.txt"));
			} 
			// Upper bound is the end of the day maxSystemBlockDays from now in the analyst's zone.
			// For 30 days, 30*24*60*60*1000 = 2,592,000,000 exceeds Integer.MAX_VALUE
			// (2,147,483,647), so the trailing L is what keeps the product from overflowing.
			Date maxActionUntilDate = DateUtil.setTimeToEndOfDay(System.currentTimeMillis() + (maxSystemBlockDays*24*60*60*1000L),
					TimeZone.getTimeZone(action.getAnalystTimeZone()));
  			
			// 5. If the blockUntil date is specified and the blockUntil date is later than the configured maximum
  			//    then display error message.
			if (blockUntil != null && blockUntil.after(maxActionUntilDate)) { 
				throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setSystemBlockProperties.msg7.txt"));
			}
		}
	}

	/**
	 * Same three-way choice as system blocks. Any add or remove is refused for do-not-disturb
	 * contacts, and that check runs before the CLEAR_BLOCK test. Adding checks only
	 * isTransactionBlockAllowed, with no apply flag or duplicate check.
	 */
	private void setTransactionBlockProperties(Action action, String result, ResultSetting settings,
			DataTransferMap<String, String> props) throws ServiceException {

		int maxTransactionBlockDays = props.getIntValue("analyst.alert.maxTransactionBlockDays");
		Date blockUntil;
		Date todayAnalystTimeZone ;
		Date maxActionUntilDate; 
			
		if ( StringUtil.isEmptyIgnoreSpace(action.getTransactionBlock()) ) {
			// no change to transaction block id ..move on
			action.setTransactionBlockAction(BLOCK_ACTION_NO_CHANGE);
			action.setTransactionBlockCode(SPACE);
			action.setTransactionBlockUntil(null);			
		} else {
			// add or remove block  
			// if cardholder currently opted in to do not disturb program then can not apply block
			if ( action.getEntity().isDndContact() ) {
				throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setTransactionBlockProperties.msg1.txt"));
			} 
			if ( CLEAR_BLOCK.equals(action.getTransactionBlock()) ) {
				// remove block 
				if (!settings.isRemoveTransactionBlock()) {					
					throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setTransactionBlockProperties.msg3.txt"));
				} 
				action.setTransactionBlockAction(BLOCK_ACTION_REMOVE); 
				// Removal records the code of the entity's current transaction block, not the
				// sentinel value.
				action.setTransactionBlockCode(action.getEntity().getTransactionBlock().getCode());
				action.setTransactionBlockUntil(null); 
			} else {
				// add block see if the block is allowed 
				
				if (!settings.isTransactionBlockAllowed(action.getTransactionBlock())) {
					throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setTransactionBlockProperties.msg4.fmt.txt",
													 new String[] {action.getTransactionBlock()}));
				}

				action.setTransactionBlockAction(BLOCK_ACTION_ADD);
				action.setTransactionBlockCode(action.getTransactionBlock());
				
				blockUntil = action.getTransactionBlockUntil();
				todayAnalystTimeZone = DateUtil.convertTimeZoneOnly(new Date(), TimeZone
						.getTimeZone(action.getAnalystTimeZone()));
	
				if ( blockUntil != null && blockUntil.before(todayAnalystTimeZone) ) {
					throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setTransactionBlockProperties.msg5.txt"));
				} 
								
				// Same end-of-day bound as system blocks, using maxTransactionBlockDays; the 1000L
				// again keeps the product in long range.
				maxActionUntilDate = DateUtil.setTimeToEndOfDay(System.currentTimeMillis()
						+ (maxTransactionBlockDays * 24 * 60 * 60 * 1000L), TimeZone
						.getTimeZone(action.getAnalystTimeZone()));
				if ( blockUntil != null && blockUntil.after(maxActionUntilDate) ) {
					throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setTransactionBlockProperties.msg6.txt"));
				}
			}
		}
		
	}
	
	private void resurface(Action action, long millis) {
		resurface(action, new Date(millis));
	}

	/**
	 * The next-service date is the only field this sets.
	 */
	private void resurface(Action action, Date date) {
		action.setNextService(date);
	}

    public void setMessageRecoveryService(MessageRecoveryService messageRecoveryService)
    {
        _messageRecoveryService = messageRecoveryService;
    }
	
	public void setTransactionService(TransactionService transactionService)
	{
		_transactionService = transactionService;
	}

	/**
	 * Rejects manual creation in this order: an alert already stored when the entity has none
	 * loaded, a loaded alert that is not CLOSED, no access to the type, empty entity ID, missing
	 * org node, then a suspended contact. Passing every check returns normally.
	 */
	public void validateManualAlertCreation(Entity entity) throws ServiceException
	{
		String ID = entity.getEntityID();
		EntityType entityType = entity.getEntityType();
		Alert alert = entity.getCurrentAlert();

		// A closed alert lets a new one be created, so its multi-org values are copied onto the
		// entity first; StringUtils.trim tolerates a null status here.
		if(alert != null && ("CLOSED".equals(StringUtils.trim(alert.getAlertStatus()))))
		{
			// If alert status is closed, copy relevant values from old alert into
			// the entity's multi-org item so the new alert gets the multi-org id
			EntityLoaderUtil.copyMultiOrgItem(entity, alert);
		}

		// The stored-alert lookup runs only when the entity has no loaded alert.
		if (entity.getCurrentAlert() == null && isAlertExisting(entityType, ID, entity.getOrgNodeName())) {
			if (log.isDebugEnabled())
				log.debug("Alert already exists for " + entityType + " " + ID);
			throw new ServiceException(new ResourceEntry(
					"fcm.alert.manualAlertNotPermitted.activeAlertExists.txt"));
		} else if (entity.getCurrentAlert() != null
				&& !"CLOSED".equals(entity.getCurrentAlert().getAlertStatus().trim())) {
			if (log.isDebugEnabled())
				log.debug("A non-closed alert already exists for " + entityType + " " + ID);
			throw new ServiceException(new ResourceEntry(
					"fcm.alert.manualAlertNotPermitted.activeAlertExists.txt"));
		} else if (!isAuthorizedForAlertType(entityType)) {
			if (log.isDebugEnabled())
				log.debug("User is not authorized to create an alert for " + entityType);
			throw new ServiceException(new ResourceEntry(
					"fcm.alert.manualAlertNotPermitted.userAccessRestriction.txt"));
		} else if (StringUtil.isEmptyIgnoreSpace(ID)) {
			if (log.isDebugEnabled())
				log.debug("Entity ID is missing");
			throw new ServiceException(new ResourceEntry(
					"fcm.alert.manualAlertNotPermitted.idsMissing.txt"));
		} else if (entity.getOrgNodeId() == null ) {
			// Without an org node, real-time entities report a missing multi-org while others
			// report missing demographics.
			log.debug("Multi-org ID is missing");
			if (!entity.isRealTime()) {
				throw new ServiceException(new ResourceEntry(
						"fcm.alert.manualAlertNotPermitted.demograhicsMissing.txt"));
			}
			throw new ServiceException(new ResourceEntry(
					"fcm.alert.manualAlertNotPermitted.multiOrgMissing.txt"));
		}

		String suspendUser = getSuspendUser(entity.getContactID(), entity.getContactType(),
                                            entity.getOrgNodeName());

		if (suspendUser != null) {
			if (log.isDebugEnabled())
				log.debug("Contact ID is currently suspended by " + suspendUser);
			throw new ServiceException(new ResourceEntry(
					"fcm.alert.manualAlertNotPermitted.suspended.fmt.txt", new String[] { suspendUser }
			));
		}
	}

	/**
	 * Returns the name of the user who suspended the contact, or null when no suspension exists or
	 * when contact ID or type is null.
	 */
	private String getSuspendUser(String contactID, EntityType contactType, String multiOrgName)
        throws ServiceException
    {
		if (contactID == null || contactType == null)
			return null;

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", _authorizationManager.getUsername());
		params.put("contactID", contactID);
		params.put("contactType", contactType.getType());
		params.put("multiOrgName", multiOrgName);

		return (String) _dao.retrieve("getSuspendUser", params);
	}
	
	/**
	 * All four arguments are required. The new alert reuses the source alert's queue and records
	 * the source's ID, initial version and type. Field values are read from the transaction
	 * through the transaction service, then inserted via the DAO. A user without access to the
	 * target type gets AuthorizationException.
	 */
	public Alert createAlertFromTransaction(Long txnID, String txnAcronym, EntityType alertType, Alert sourceAlert) 
	        throws ServiceException {
		
		if (txnID == null || txnAcronym == null || alertType == null || sourceAlert == null) {
			throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.createAlertFromTxn.illegalArguments.txt"));
		}
		Long sourceAlertID = sourceAlert.getId();
		Integer sourceAlertInitVersion = sourceAlert.getInitVersion();
		EntityType sourceAlertType = sourceAlert.getAlertType();
		Long queueID = sourceAlert.getQueue().getId();
		
	    if (isAuthorizedForAlertType(alertType)) {
	    		
			String tranTableName = txnAcronym;		
			EntityType contactType = EntityType.valueOf(alertType.getContactType());
			EntityType parentAlertType = EntityType.valueOf(alertType.getParentType());
			
		    // Verify that the transaction information exists and for this extract support both
		    // the main and parent entities.
			EntityType existingContactType = alertType;
			EntityType existingParentAlertType = null;
			List<TransactionData> txns = sourceAlert.getEntity().getTransactions();

			// The first transaction with a matching acronym decides the table name and whether the
			// related contact and parent types are supported; unsupported types keep the defaults
			// above.
			for (TransactionData txn : txns) {
				if (!txn.getAcronym().equals(txnAcronym)) {
					continue;
				}
				tranTableName = txn.getTranTableName();
				List<EntityType> alertTypes = txn.getSupportedAlertTypes();
				if (alertTypes.contains(contactType)) {
					existingContactType = contactType;
				}
				if (alertTypes.contains(parentAlertType)) {
					existingParentAlertType = parentAlertType;
				}
				break;
			}

			// Field names are passed only for supported related types; null tells the transaction
			// service not to read that field.
			Map<String, Object> params = _transactionService.getTransactionReclassfyAlertData(txnID, tranTableName,
					alertType.getFieldName(), 
					existingParentAlertType != null ? existingParentAlertType.getFieldName() : null,
					existingContactType != null ? existingContactType.getFieldName() : null
			);
			// An empty result is reported with the same illegal-arguments message as missing
			// inputs, after logging the ID and table.
			if (params == null || params.isEmpty()) {
				log.error("Failed to retrive transaction data for alert creation, tran_id=" + txnID +
						", table=" + tranTableName);
				throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.createAlertFromTxn.illegalArguments.txt"));
			}

			// The type, queue, source and user keys are added to the map returned by the
			// transaction service before it is passed to the create statement.
			params.put("entityType", alertType.getType());
			params.put("parentType", existingParentAlertType != null ? existingParentAlertType.getType() : null);
			params.put("contactType", existingContactType != null ? existingContactType.getType() : null);
			params.put("queueID", queueID);
			params.put("sourceAlertID", sourceAlertID);
			params.put("sourceAlertInitVersion", sourceAlertInitVersion);
			params.put("sourceAlertType", sourceAlertType.getType());
			params.put("username", _authorizationManager.getUsername());

			Alert alert = (Alert) _dao.get("createAlertFromTransaction", params, Alert.class);
			if (alert == null) {
				throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.createAlertFromTxn.msg1.txt"));
			}
			return alert;				
		} else {
			throw new AuthorizationException(
					new ResourceEntry("fcm.exp.alertServiceImpl.createAlertFromTxn.alertType.txt"));
		}
	}
}
