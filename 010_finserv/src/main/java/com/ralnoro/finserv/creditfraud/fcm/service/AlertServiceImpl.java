/*
 * Runs the analyst side of alert handling: checking out an alert, taking the next one from a user
 * or strategy queue, creating alerts by hand or from a transaction, and saving the analyst's
 * action on an alert. Each public method builds a parameter map, always including the logged-on
 * username from the authorization manager, and hands it to a named DAO statement. Saving an action
 * first goes through setActionProperties, which checks the action against the queue's result
 * setting and fills in derived fields such as next-service date, template ids, group code and
 * block codes. When the DAO updates no rows, the save is reported as an optimistic lock failure.
 * Text proofs are loaded once through the setter and then read per locale.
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

/**
 * This class handles the initiation of the analyst workflow process within the FCM application. Calls to checkout,
 * claim the next available alert, send an email/sms/letter are all handled via this service.
 */
public class AlertServiceImpl extends BaseService implements AlertService
{
	/**
	 * Sentinel value an analyst sends as the system or transaction block to ask for the entity's
	 * current block to be removed rather than a new one added.
	 */
	private final static String CLEAR_BLOCK = "clearBlock";

	/**
	 * Far-future date used as the next-service time when a result gives no resurface time, so the
	 * alert is not scheduled to come back.
	 */
	private static Date END_OF_TIME = DateUtil.convertToDate("31-DEC-9999 23:59:59:999", "dd-MMM-yyyy HH:mm:ss:SSS",
		DateUtil.GMT_TIMEZONE, Locale.US);

	/**
	 * Block action codes written to the action: no change, add and remove.
	 */
	private final static String BLOCK_ACTION_NO_CHANGE = "NC";

	private final static String BLOCK_ACTION_ADD = "AD";

	private final static String BLOCK_ACTION_REMOVE = "RM";

	/**
	 * Block code stored when the block action is no change.
	 */
	private static final String SPACE = " ";

	private static final Log log = LogFactory.getLog(AlertServiceImpl.class);

	/**
	 * Log levels are read once when the class loads, so later changes to the logger level do not
	 * affect these guards.
	 */
	private static final boolean DEBUG = log.isDebugEnabled();

	private static final boolean WARN = log.isWarnEnabled();

	protected MessageRecoveryService _messageRecoveryService;

	protected QueueService _queueService;

	// Text proofs grouped by locale
	private Map<String, List<DataTransferMap<String, Object>>> _textProofs;

	/**
	 * Groups consecutive entries by their trimmed "locale" value, starting a new list each time
	 * the locale changes from the previous entry. The input must therefore be ordered so each
	 * locale's entries are contiguous; a locale that reappears later gets a fresh list that
	 * replaces the earlier one in the map.
	 */
	public void setTextProofs(List<DataTransferMap<String, Object>> textProofs)
	{
		String prevLocale = null;

		_textProofs = new HashMap<String, List<DataTransferMap<String, Object>>>();

		List<DataTransferMap<String, Object>> currLocaleList = null;
		for(DataTransferMap<String, Object> dtm : textProofs)
		{
			String currLocale = dtm.getString("locale").trim();

			if(!currLocale.equals(prevLocale))
			{
				prevLocale = currLocale;
				currLocaleList = new ArrayList<DataTransferMap<String, Object>>();

				_textProofs.put(currLocale, currLocaleList);
			}

			currLocaleList.add(dtm);
		}

		if (DEBUG)
		{
			log.debug("Loaded Text Proofs.");
		}
	}

	/**
	 * Looks up by Locale.toString(), so keys must match forms such as "en_US"; returns null for a
	 * locale with no proofs.
	 */
	public List<DataTransferMap<String, Object>> getTextProofs(Locale locale) throws ServiceException
	{
		return _textProofs.get(locale.toString());
	}

	/**
	 * Checks out the alert for the current user, using the version number as an optimistic lock.
	 * With force set, a different statement is used that takes the alert even when another user
	 * holds it.
	 */
	public Alert checkoutAlert(Long alertID, int version, boolean force) throws ServiceException,
		OptimisticLockException
	{

		Map<String, Object> params = new HashMap<String, Object>();

		params.put("alertID", alertID);

		// Use Name of authenticated/logged on user for checkout by
		params.put("username", this._authorizationManager.getUsername());

		params.put("alertVersion", new Integer(version));

		Alert alert;
		if(force)
		{
			try
			{
				alert = (Alert) _dao.retrieve("forceCheckoutAndGetAlert", params);
				log.debug("Force checkout of alert:" + alertID + " From user:" + params.get("prevUser") + " To user"
					+ params.get("username") + ".....");
			}
			catch (NoRecordsUpdatedException e)
			{
				// The DAO signals a stale version or changed status by updating no rows; callers
				// see it as an optimistic lock failure.
				throw new OptimisticLockException(new ResourceEntry(
					"fcm.exp.alertServiceImpl.alertStatusChanged.txt"));
			}
		}

		else
		{
			try
			{
				alert = (Alert) _dao.retrieve("checkoutAndGetAlert", params);
			}
			catch (NoRecordsUpdatedException e)
			{
				throw new OptimisticLockException(new ResourceEntry(
					"fcm.exp.alertServiceImpl.alertStatusChanged.txt"));
			}
		}

		// A null result means the checkout statement found no alert to return, which is reported
		// with the id in the message.
		if(alert == null)
		{
			throw new ServiceException(new ResourceEntry(
				"fcm.exp.alertServiceImpl.checkoutAlert.msg1.fmt.txt", new String[]
				{ alertID.toString() }));
		}

		return alert;
	}

	/**
	 * Reads an alert without checking it out; the username is passed so the statement can apply
	 * user-specific rules.
	 */
	public Alert getAlert(Long alertID) throws ServiceException
	{

		Map<String, Object> params = new HashMap<String, Object>();

		params.put("alertID", alertID);

		params.put("username", this._authorizationManager.getUsername());

		Alert alert = (Alert) _dao.retrieve("getAlert", params);

		if(alert == null)
		{
			throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.getAlert.msg1.txt"));
		}

		return alert;
	}

	/**
	 * This method finds the next available alert for the user and checks it out.
	 */
	public Alert getNextAlert() throws ServiceException, NoMoreAlertsException
	{

		// Use Name of authenticated/logged on user as the username that needs to
		// checkout
		// the next available alert. getNextAlertForUser
		Alert alert = (Alert) _dao.retrieve("getNextAlertForUser", this._authorizationManager.getUsername());

		// No alert available for this user is a normal outcome signalled by its own exception, not
		// a ServiceException.
		if(alert == null)
		{
			throw new NoMoreAlertsException();
		}

		return alert;
	}

	/**
	 * Same as getNextAlert() but restricted to alerts of the given strategy.
	 */
	public Alert getNextAlert(Long strategyId) throws ServiceException, NoMoreAlertsException
	{

		Map<String, Object> params = new HashMap<String, Object>();

		params.put("strategyID", strategyId);
		params.put("username", this._authorizationManager.getUsername());

		Alert alert = (Alert) _dao.retrieve("getNextAlertForStrategy", params);

		if(alert == null)
		{
			throw new NoMoreAlertsException();
		}

		return alert;
	}

	/**
	 * Creates a new Alert via a manual operation. No rule set or scoring algorithm notifies the fraud analyst of this
	 * alert
	 */
	public Alert createManualAlert(EntityType alertType, String alertValue, String parentEntityID,
		EntityType parentEntityType, String contactID, EntityType contactType, String multiOrgName,
		String userGroupCode, Long queueID) throws ServiceException
	{

		// Alert value, organisation name, group code, queue and alert type are required; parent
		// and contact details are optional.
		if (StringUtils.isEmpty(alertValue) || StringUtils.isEmpty(multiOrgName)
				|| StringUtils.isEmpty(userGroupCode) || queueID == null || alertType == null)
		{
			throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.createManualAlert.illegalArguments.txt"));
		}

		// Check if Alert Type is allowed for analyst creation
		if(!isAuthorizedForAlertType(alertType))
		{
			throw new AuthorizationException(new ResourceEntry("fcm.exp.alertServiceImpl.createManualAlert.alertType.txt"));
		}

		// Checks run in this order, so the first failure decides the message: arguments,
		// alert-type access, an existing alert for the same value, then contact suspension.
		if (isAlertExisting(alertType, alertValue, multiOrgName))
		{
                        if (WARN)
                        { 
                                log.warn("An existing alert was found so the create manual alert process was cancelled");
                        }

			// If the alert exists, don't create a new one.
			throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.createManualAlert.alertExists.txt"));
		}

		// A non-null user means another analyst has suspended this contact, which blocks manual
		// creation.
		String user = this.getSuspendUser(contactID, contactType, multiOrgName);

		if(user != null)
		{
			throw new ServiceException(new ResourceEntry(
				"fcm.exp.alertServiceImpl.createManualAlert.suspended.txt"));
		}

		Map<String, Object> params = new HashMap<String, Object>();

		params.put("alertType", alertType.getType());
		params.put("alertValue", alertValue);
		params.put("parentEntityID", parentEntityID);

		// Optional types are put into the map only when present, so the statement sees the key as
		// absent rather than a null type.
		if(parentEntityType != null)
		{
			params.put("parentEntityType", parentEntityType.getType());
		}

		params.put("contactID", contactID);

		if(contactType != null)
		{
			params.put("contactType", contactType.getType());
		}

		params.put("queueID", queueID);

		params.put("username", this._authorizationManager.getUsername());

		params.put("multiOrgName", multiOrgName);

		params.put("groupCode", userGroupCode);

		// The insert statement returns the created alert; null is treated as a failed creation.
		Alert alert = (Alert) _dao.retrieve("newManualAlert", params);

		if(alert == null)
		{
			throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.createManualAlert.msg1.txt"));
		}

		return alert;
	}

	/**
	 * Check if an alert alread exists
	 */
	private Boolean isAlertExisting(EntityType alertType, String alertValue, String multiOrgName)
		throws ServiceException
	{
		// Any id returned for the type, value and organisation counts as an existing alert.
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("alertType", alertType);
		params.put("alertValue", alertValue);
		params.put("multiOrgName", multiOrgName);

		Long id = (Long) _dao.retrieve("checkForAlertExistence", params);

		return id != null;
	}

	/**
	 * Check if Analyst is authorized create Alert
	 */
	private Boolean isAuthorizedForAlertType(EntityType alertType) throws ServiceException
	{
		// Access is granted when the lookup returns any row for this user id and alert type.
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("alertType", alertType);
		params.put("userid", this._authorizationManager.getUserID());

		Integer check = (Integer) _dao.retrieve("getAlertTypeAccess", params);

		return check != null;
	}

	/**
	 * This method returns the alert for the given card number.
	 */
	public Alert getAlert(String cardNum) throws ServiceException
	{

		// Looks up the alert by card number; failure messages include the card number.
		Map<String, String> params = new HashMap<String, String>();

		params.put("cardNum", cardNum);

		params.put("username", this._authorizationManager.getUsername());

		Alert alert = (Alert) _dao.retrieve("getAlertByCardNum", params);

		if(alert == null)
		{
			throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.getAlert.msg1.fmt.txt", new String[]
				{ cardNum }));
		}
		return alert;
	}

	/**
	 * Lists the alerts this user has serviced, passing both username and user id to the statement.
	 */
	public List<DataTransferMap<String, Object>> getAlertsServiced() throws ServiceException
	{
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("username", this._authorizationManager.getUsername());
		params.put("userid", this._authorizationManager.getUserID());

		return _dao.retrieveList("getAlertsServiced", params);
	}

	public void saveAction(Action userAction) throws ServiceException, OptimisticLockException
	{
		// Validation and field derivation run before any write, so an invalid action throws a
		// ServiceException and nothing is saved.
		setActionProperties(userAction);

		log.info("Saving Action for Alert=" + userAction.getAlertID());

		if(DEBUG)
		{
			log.debug(userAction.toString());
		}

		try
		{
			this._dao.update("saveAction", new ActionWrapper(userAction));
		}
		catch (NoRecordsUpdatedException e)
		{
			// No rows updated means the alert changed since it was loaded.
			throw new OptimisticLockException(new ResourceEntry("fcm.exp.alertServiceImpl.alertStatusChanged.txt"));
		}
		catch (PartialUpdateException pue)
		{
                        // A partial update is recorded as a fulfillment failure for later recovery
                        // and is not rethrown, so the caller sees the save as successful.
                        pue.printStackTrace();
			this._messageRecoveryService.saveMessageFailure(MessageRecoveryService.MessageType.FULFILLMENT, Long.valueOf(userAction.getActionID()), Long.valueOf(userAction.getAlertID()), pue.getErrorCode(), pue.getMessage());
		}
	}

	/**
	 * Same flow as saveAction, but also flattens the confirmed-fraud and non-fraud transaction
	 * maps into strings stored on the action before saving.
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

		if(DEBUG)
		{
			log.debug(userAction.toString());
		}

		try
		{
			this._dao.update("saveActionAndTransactions", new ActionWrapper(userAction));
		}
		catch (NoRecordsUpdatedException e)
		{
			throw new OptimisticLockException(new ResourceEntry("fcm.exp.alertServiceImpl.alertStatusChanged.txt"));
		}
		catch (PartialUpdateException pue)
		{
                        pue.printStackTrace();
			this._messageRecoveryService.saveMessageFailure(MessageRecoveryService.MessageType.FULFILLMENT, Long.valueOf(userAction.getActionID()), Long.valueOf(userAction.getAlertID()), pue.getErrorCode(), pue.getMessage());
		}

	}

	/**
	 * Joins entries as key=value separated by "|", in the map's iteration order. A null value
	 * keeps its slot as an empty field: {A=1, B=null} builds "A=1||" and, after the trailing bar
	 * is removed, gives "A=1|". A null map gives null and an empty map gives "".
	 */
	private String toTransactionString(Map<String, String> txnMap)
	{

		if(txnMap == null)
		{
			return null;
		}

		StringBuilder cfBuffer = new StringBuilder();

		for (Map.Entry<String, String> e : txnMap.entrySet())
		{
			String txnType = e.getKey();

			if(e.getValue() != null)
			{
				cfBuffer.append(txnType).append("=").append(e.getValue());
			}

			cfBuffer.append("|");
		}

		if(cfBuffer.length() > 0)
		{
			cfBuffer.deleteCharAt(cfBuffer.length() - 1);
		}

		return cfBuffer.toString();
	}

	/**
	 * Lists the alerts currently checked out by this user.
	 */
	public List<DataTransferMap<String, Object>> getCheckedOutAlerts() throws ServiceException
	{
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("username", this._authorizationManager.getUsername());
		params.put("userid", this._authorizationManager.getUserID());

		return _dao.retrieveList("getCheckedOutAlerts", params);
	}

	/**
	 * Checks the action against the result setting of its call result and fills in derived fields,
	 * throwing a ServiceException on the first rule broken. The order is: result type rules,
	 * next-service date, templates, memo type, group code, system block, transaction block, then
	 * the action timestamp. The same nowDT is used for an immediate resurface and for the action
	 * date.
	 */
	private void setActionProperties(Action action) throws ServiceException
	{
		Date nowDT = new Date();

		DataTransferMap<String, String> props = this.getConfigurationService()
			.getSystemPropertyValuesByPrefix("analyst.alert");

		boolean enableTemplateSelection = props.getBooleanValue("analyst.alert.enableTemplateSelection");

		String result = action.getCallResult();

		if(StringUtil.isEmptyIgnoreSpace(result))
		{
			throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg1.txt"));
		}

		// The result setting comes from the alert's queue, so a call result not configured on that
		// queue is rejected.
		ResultSetting rs = action.getAlertQueue().getCallResultSetting(result);

		if(rs == null)
		{
			throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg2.txt"));
		}

		action.setResultId(rs.getId());

		// Unknown-type results may reroute and resurface the alert. Reroute needs a target queue
		// that is in the allowed list; when rerouting is disabled, any target queue is cleared.
		if(rs.isTypeUnknown())
		{
			action.setFraudType(null);

			if(rs.isAllowRerouteToEnabled())
			{
				if(action.getRerouteToQueue() == null)
				{
					throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg3.txt"));
				}
				if(!rs.getAllowRerouteTo().contains(action.getRerouteToQueue()))
				{
					throw new ServiceException(new ResourceEntry(
						"fcm.exp.alertServiceImpl.setActionProperties.invalidRerouteQueue.txt"));
				}
			}
			else
			{
				action.setRerouteToQueue(null);
			}

			// Resurface options are checked in priority order. Immediately applies only when
			// rerouting is enabled. Minutes adds minutes times 60,000 ms, so 30 gives now plus
			// 1,800,000 ms. Next day adds a fixed 86,400,000 ms. Timestamp keeps the analyst's own
			// date, which is then required. Any other case clears it.
			if(rs.isImmediatelyEnabled() && rs.isAllowRerouteToEnabled())
			{
				action.setResurfaceDateTime(nowDT);
			}
			else if(rs.isMinutesEnabled() && rs.getMinutes() != null)
			{
				action.setResurfaceDateTime(new Date(System.currentTimeMillis() + rs.getMinutes().intValue() * 60 * 1000L));
			}
			else if(rs.isNextDayEnabled())
			{
				action.setResurfaceDateTime(new Date(System.currentTimeMillis() + 86400000L));
			}
			else if(rs.isTimestampEnabled())
			{
				if(action.getResurfaceDateTime() == null)
				{
					throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg4.txt"));
				}
			}
			else
			{
				action.setResurfaceDateTime(null);
			}
		}
		else if(rs.isTypePositive())
		{
			action.setRerouteToQueue(null);
			action.setFraudType(null);
			action.setResurfaceDateTime(null);
		}
		else if(rs.isTypeNegative())
		{
			// A negative result needs a fraud type, and it must be one the result setting lists.
			if(StringUtil.isEmptyIgnoreSpace(action.getFraudType()))
			{
				throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg5.txt"));
			}
			if(!rs.getFraudTypes().contains(action.getFraudType()))
			{
				throw new ServiceException(new ResourceEntry(
					"fcm.exp.alertServiceImpl.setActionProperties.invalidFraudType.txt"));
			}
			action.setRerouteToQueue(null);
			action.setResurfaceDateTime(null);
		}

		// The next-service date is the resurface time when one was set, otherwise the far-future
		// sentinel.
		resurface(action, action.getResurfaceDateTime() != null ? action.getResurfaceDateTime() : END_OF_TIME);

		if(action.getNextService() == null)
		{
			throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg6.txt"));
		}

		// When template selection is enabled, each channel whose send flag is set must carry a
		// template host key, and channels not being sent have their template fields cleared. When
		// it is disabled, all template fields are cleared.
		if(enableTemplateSelection)
		{
			if(action.isSendEmailFlag())
			{
				if(action.getEmailTemplateHostKey() == null)
				{
					throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg7.txt"));
				}
			}
			else
			{
				action.setEmailTemplateID(null);
				action.setEmailTemplateHostKey(null);
			}
			if(action.isSendLetterFlag())
			{
				if(action.getLetterTemplateHostKey() == null)
				{
					throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg8.txt"));
				}
			}
			else
			{
				action.setLetterTemplateID(null);
				action.setLetterTemplateHostKey(null);
			}
			if(action.isSendSmsFlag())
			{
				if(action.getSmsTemplateHostKey() == null)
				{
					throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg9.txt"));
				}
			}
			else
			{
				action.setSmsTemplateID(null);
				action.setSmsTemplateHostKey(null);
			}
		}

		// it's not configurable
		else
		{
			action.setLetterTemplateID(null);
			action.setLetterTemplateHostKey(null);
			action.setSmsTemplateID(null);
			action.setSmsTemplateHostKey(null);
			action.setEmailTemplateID(null);
			action.setEmailTemplateHostKey(null);
		}

		// Unless already set, memo type is "T" when a memo template is chosen and "F" otherwise.
		if(action.getMemoType() == null)
		{
			if(action.getMemoTemplateID() != null)
			{
				action.setMemoType("T");
			}
			else
			{
				action.setMemoType("F");
			}
		}

		action.setUsername(_authorizationManager.getUsername());

		// The strategy group code takes precedence over the user group code; blank values count as
		// missing, and one of them must be present.
		String groupCode = action.getStrategyGroupCode();

		if(groupCode != null && groupCode.trim().length() > 0)
		{
			action.setGroupCode(groupCode);
		}
		else
		{
			groupCode = action.getUserGroupCode();

			if(groupCode != null && groupCode.trim().length() > 0)
			{
				action.setGroupCode(groupCode);
			}
			else
			{
				throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg10.txt"));
			}
		}

		setSystemBlockProperties(action, result, rs, props);

		setTransactionBlockProperties(action, result, rs, props);

		action.setActionDateTime(nowDT);
	}

	/**
	 * Works out the system block action. A blank request means no change. The clear sentinel
	 * removes the entity's current first system block, which the result must allow. Any other
	 * value adds that code, which the result must allow, and is rejected if it equals an active,
	 * unexpired first system block. The result argument is not read here.
	 */
	private void setSystemBlockProperties(Action action, String result, ResultSetting settings,
			DataTransferMap<String, String> props) throws ServiceException
	{
		int maxSystemBlockDays = props.getIntValue("analyst.alert.maxSystemBlockDays");

		if(StringUtil.isEmptyIgnoreSpace(action.getSystemBlock()))
		{
			action.setSystemBlockAction(BLOCK_ACTION_NO_CHANGE);
			action.setSystemBlockCode(SPACE);
			action.setSystemBlockUntil(null);
		}
		else if(CLEAR_BLOCK.equals(action.getSystemBlock()))
		{
			if(!settings.isRemoveSystemBlock())
			{
				throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setSystemBlockProperties.msg2.txt"));
			}
			action.setSystemBlockAction(BLOCK_ACTION_REMOVE);
			action.setSystemBlockCode(action.getEntity().getSystemBlock1().getCode());
			action.setSystemBlockUntil(null);
		}
		else
		{
			if(!settings.isApplySystemBlock())
			{
				throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setSystemBlockProperties.msg3.txt"));
			}
			if(!settings.isSystemBlockAllowed(action.getSystemBlock()))
			{
				throw new ServiceException(new ResourceEntry(
					"fcm.exp.alertServiceImpl.setSystemBlockProperties.msg4.fmt.txt", new String[]
					{ action.getSystemBlock() }));
			}
			SystemBlock sysCode1 = action.getEntity().getSystemBlock1();
			// Compared against the trimmed stored code, since stored codes may be space-padded.
			if(sysCode1.hasCode() && !sysCode1.isExpired() && action.getSystemBlock().equals(sysCode1.getCode().trim()))
			{
				throw new ServiceException(new ResourceEntry(
					"fcm.exp.alertServiceImpl.setSystemBlockProperties.msg5.fmt.txt", new String[]
					{ action.getSystemBlock() }));
			}

			action.setSystemBlockAction(BLOCK_ACTION_ADD);
			action.setSystemBlockCode(action.getSystemBlock());

			Date blockUntil = action.getSystemBlockUntil();

			// The lower bound is the current time moved into the analyst's time zone, so a
			// block-until date earlier than that is rejected.
			Date todayAnalystTimeZone = DateUtil.convertTimeZoneOnly(new Date(), TimeZone.getTimeZone(action
				.getAnalystTimeZone()));

			// Cannot block before today.
			if(blockUntil != null && blockUntil.before(todayAnalystTimeZone))
			{
				throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setSystemBlockProperties.msg6.txt"));
			}
			// The upper bound is now plus the configured days, moved to the end of that day in the
			// analyst's zone. With 30 days this adds 2,592,000,000 ms before rounding to end of
			// day. A null block-until skips both bounds.
			Date maxActionUntilDate = DateUtil.setTimeToEndOfDay(System.currentTimeMillis()
				+ maxSystemBlockDays * 24 * 60 * 60 * 1000L, TimeZone.getTimeZone(action
				.getAnalystTimeZone()));

			// cannot block past the max number of days.
			if(blockUntil != null && blockUntil.after(maxActionUntilDate))
			{
				throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setSystemBlockProperties.msg7.txt"));
			}
		}
	}

	/**
	 * Same rules as system blocks for transaction blocks, with a different configured day limit.
	 * Any non-blank request, including a clear, is refused for a do-not-disturb contact. Adding is
	 * not compared with the entity's current transaction block.
	 */
	private void setTransactionBlockProperties(Action action, String result, ResultSetting settings,
			DataTransferMap<String, String> props) throws ServiceException
	{
		int maxTransactionBlockDays = props.getIntValue("analyst.alert.maxTransactionBlockDays");

		if(StringUtil.isEmptyIgnoreSpace(action.getTransactionBlock()))
		{
			action.setTransactionBlockAction(BLOCK_ACTION_NO_CHANGE);
			action.setTransactionBlockCode(SPACE);
			action.setTransactionBlockUntil(null);
		}
		else
		{
			// Don't block transactions if on a DND list.
			if(action.getEntity().isDndContact())
			{
				throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setTransactionBlockProperties.msg1.txt"));
			}
			if(CLEAR_BLOCK.equals(action.getTransactionBlock()))
			{
				if(!settings.isRemoveTransactionBlock())
				{
					throw new ServiceException(new ResourceEntry(
						"fcm.exp.alertServiceImpl.setTransactionBlockProperties.msg3.txt"));
				}
				action.setTransactionBlockAction(BLOCK_ACTION_REMOVE);
				action.setTransactionBlockCode(action.getEntity().getTransactionBlock().getCode());
				action.setTransactionBlockUntil(null);
			}
			else
			{
				if(!settings.isTransactionBlockAllowed(action.getTransactionBlock()))
				{
					throw new ServiceException(new ResourceEntry(
						"fcm.exp.alertServiceImpl.setTransactionBlockProperties.msg4.fmt.txt", new String[]
						{ action.getTransactionBlock() }));
				}

				action.setTransactionBlockAction(BLOCK_ACTION_ADD);
				action.setTransactionBlockCode(action.getTransactionBlock());

				Date blockUntil = action.getTransactionBlockUntil();

				Date todayAnalystTimeZone = DateUtil.convertTimeZoneOnly(new Date(), TimeZone.getTimeZone(action
					.getAnalystTimeZone()));

				// Cannot block before today.
				if(blockUntil != null && blockUntil.before(todayAnalystTimeZone))
				{
					throw new ServiceException(new ResourceEntry(
						"fcm.exp.alertServiceImpl.setTransactionBlockProperties.msg5.txt"));
				}
				Date maxActionUntilDate = DateUtil.setTimeToEndOfDay(System.currentTimeMillis()
					+ maxTransactionBlockDays * 24 * 60 * 60 * 1000L, TimeZone.getTimeZone(action
					.getAnalystTimeZone()));

				// cannot block past the max number of days.
				if(blockUntil != null && blockUntil.after(maxActionUntilDate))
				{
					throw new ServiceException(new ResourceEntry(
						"fcm.exp.alertServiceImpl.setTransactionBlockProperties.msg6.txt"));
				}
			}
		}
	}

	/**
	 * Converts epoch milliseconds to a Date and delegates; the Date overload just sets the
	 * next-service time.
	 */
	private void resurface(Action action, long millis)
	{
		resurface(action, new Date(millis));
	}

	private void resurface(Action action, Date date)
	{
		action.setNextService(date);
	}

	public void setMessageRecoveryService(MessageRecoveryService messageRecoveryService)
	{
		_messageRecoveryService = messageRecoveryService;
	}

	public void setQueueService(QueueService queueService)
	{
		_queueService = queueService;
	}

	/**
	 * Throws a ServiceException naming the first reason a manual alert cannot be created for the
	 * entity, and returns normally when one is allowed. A current alert that is closed has its
	 * organisation details copied onto the entity before the checks, so later checks use them.
	 */
	public void validateManualAlertCreation(Entity entity) throws ServiceException
	{
		String ID = entity.getEntityID();
		EntityType entityType = entity.getEntityType();
		Alert alert = entity.getCurrentAlert();

		if(alert != null && "CLOSED".equals(StringUtils.trim(alert.getAlertStatus())))
		{
			EntityLoaderUtil.copyMultiOrgItem(entity, alert);
		}

		// The existence query runs only when the entity has no current alert. With a current
		// alert, creation is refused only if its trimmed status is not CLOSED.
		if(entity.getCurrentAlert() == null && isAlertExisting(entityType, ID, entity.getOrgNodeName()))
		{
			if(DEBUG)
			{
				log.debug("Alert already exists for " + entityType + " " + ID);
			}
			throw new ServiceException(new ResourceEntry(
				"fcm.alert.manualAlertNotPermitted.activeAlertExists.txt"));
		}

		if(entity.getCurrentAlert() != null
				&& !"CLOSED".equals(entity.getCurrentAlert().getAlertStatus().trim()))
		{
			if(DEBUG)
			{
				log.debug("A non-closed alert already exists for " + entityType + " " + ID);
			}
			throw new ServiceException(new ResourceEntry(
				"fcm.alert.manualAlertNotPermitted.activeAlertExists.txt"));
		}

		if(!this.isAuthorizedForAlertType(entityType))
		{
			if(DEBUG)
			{
				log.debug("User is not authorized to create an alert for " + entityType);
			}
			throw new ServiceException(new ResourceEntry(
				"fcm.alert.manualAlertNotPermitted.userAccessRestriction.txt"));
		}

		if(StringUtil.isEmptyIgnoreSpace(ID))
		{
			if(DEBUG)
			{
				log.debug("Entity ID is missing");
			}
			throw new ServiceException(new ResourceEntry(
				"fcm.alert.manualAlertNotPermitted.idsMissing.txt"));
		}

		// A missing organisation node is reported as missing demographics for non-real-time
		// entities and as a missing organisation otherwise.
		if(entity.getOrgNodeId() == null)
		{
			if(DEBUG)
			{
				log.debug("Multi-org ID is missing");
			}

			if(!entity.isRealTime())
			{
				throw new ServiceException(new ResourceEntry(
					"fcm.alert.manualAlertNotPermitted.demograhicsMissing.txt"));
			}

			throw new ServiceException(new ResourceEntry(
				"fcm.alert.manualAlertNotPermitted.multiOrgMissing.txt"));
		}

		String suspendUser = this.getSuspendUser(entity.getContactID(), entity.getContactType(),
			entity.getOrgNodeName());

		if(suspendUser != null)
		{
			if(DEBUG)
			{
				log.debug("Contact ID is currently suspended by " + suspendUser);
			}
			throw new ServiceException(new ResourceEntry(
				"fcm.alert.manualAlertNotPermitted.suspended.fmt.txt", new String[]
				{ suspendUser }));
		}

		return;
	}

	/**
	 * Returns the username of the analyst who has suspended this contact, or null when none has.
	 * No query is made when the contact id or type is null, so such a contact is treated as not
	 * suspended.
	 */
	private String getSuspendUser(String contactID, EntityType contactType, String multiOrgName)
		throws ServiceException
	{

		if(contactID == null || contactType == null)
		{
			return null;
		}

		Map<String, Object> params = new HashMap<String, Object>();

		params.put("username", this._authorizationManager.getUsername());
		params.put("contactID", contactID);
		params.put("contactType", contactType.getType());
		params.put("multiOrgName", multiOrgName);

		return (String) _dao.retrieve("getSuspendUser", params);
	}

	/**
	 * Creates a new alert of the given type from one transaction of the source alert, in the
	 * source alert's queue and linked to the source alert's id, init version and type. The contact
	 * and parent types are derived from the alert type's names and used only if a matching
	 * transaction supports them.
	 */
	public Alert createAlertFromTransaction(Long txnID, String txnAcronym, EntityType alertType, Alert sourceAlert)
			throws ServiceException
	{
		// null checking
		if ((txnID == null) || txnAcronym == null || alertType == null || sourceAlert == null)
		{
			throw new ServiceException(new ResourceEntry(
					"fcm.exp.alertServiceImpl.createAlertFromTxn.illegalArguments.txt"));
		}

		// Gather values from the source alert.
		Long sourceAlertID = sourceAlert.getId();
		Integer sourceAlertInitVersion = sourceAlert.getInitVersion();
		EntityType sourceAlertType = sourceAlert.getAlertType();

		Long queueID = sourceAlert.getQueue().getId();

		// Check if Alert Type is allowed for analyst creation
		if(!isAuthorizedForAlertType(alertType))
		{
			throw new AuthorizationException(new ResourceEntry("fcm.exp.alertServiceImpl.createAlertFromTxn.alertType.txt"));
		}

		// Derived by name from the alert type's configured contact and parent type names.
		EntityType contactType = EntityType.valueOf(alertType.getContactType());
		EntityType parentAlertType = EntityType.valueOf(alertType.getParentType());

		// The contact type falls back to the alert type itself and the parent type to none. A
		// transaction with the same acronym that supports the derived type switches it in; with
		// several matching transactions, support from any one is enough, since nothing resets
		// these.
		EntityType existingContactType = alertType;
		EntityType existingParentAlertType = null;

		List<TransactionData> txns = sourceAlert.getEntity().getTransactions();

		for (TransactionData txn : txns)
		{
			if (txn.getAcronym().equals(txnAcronym))
			{
				List<EntityType> alertTypes = txn.getSupportedAlertTypes();

				if (alertTypes.contains(contactType))
				{
					existingContactType = contactType;
				}

				if (alertTypes.contains(parentAlertType))
				{
					existingParentAlertType = parentAlertType;
				}
			}
		}

		Map<String, Object> params = new HashMap<String, Object>();

		params.put("txnAcronym", txnAcronym);
		params.put("txnID", txnID);

		// New Alert Parameters
		params.put("alertType", alertType.getType());

		if(existingParentAlertType != null)
		{
			params.put("parentAlertType", existingParentAlertType.getType());
		}

		params.put("contactType", existingContactType.getType());

		// Queue from source alert.
		params.put("queueID", queueID);

		// Alert information from source alert
		params.put("sourceAlertID", sourceAlertID);
		params.put("sourceAlertInitVersion", sourceAlertInitVersion);
		params.put("sourceAlertType", sourceAlertType.getType());

		// Linked by username
		params.put("username", this._authorizationManager.getUsername());

		// The statement creates the alert and returns it; null is reported as a failed creation.
		Alert alert = (Alert) _dao.retrieve("createAlertFromTransaction", params);

		if(alert == null)
		{
			throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.createAlertFromTxn.msg1.txt"));
		}

		return alert;
	}
}
