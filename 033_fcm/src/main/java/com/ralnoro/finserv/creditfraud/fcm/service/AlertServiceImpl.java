/*
 * Serves fraud alerts: it reads them, checks them out, creates manual and transaction-derived
 * alerts, and validates and saves analyst actions. Each public method builds a parameter map,
 * usually carrying the current username from the inherited `_authorizationManager`, and passes it
 * with a named statement to the inherited `_dao`. Saving an action first runs
 * `setActionProperties`, which validates the action and fills in its fields. It checks the call
 * result against the queue's `ResultSetting`, then sets the next-service time, templates, memo
 * type, group code and block fields, and only then issues the update. Text proofs are grouped by
 * locale when injected, so `setTextProofs` must run before `getTextProofs`.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.domain.EntityType;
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

public class AlertServiceImpl
  extends BaseService
  implements AlertService
  {
  /**
   * Sentinel held in an action's system or transaction block field, meaning the existing block is
   * to be removed rather than a new code applied.
   */
  private static final String CLEAR_BLOCK = "clearBlock";
  
  /**
   * A far-future GMT instant used as the next-service time when a result must never resurface on
   * its own schedule.
   */
  private static Date END_OF_TIME = DateUtil.convertToDate(
      "31-DEC-9999 23:59:59:999",
      "dd-MMM-yyyy HH:mm:ss:SSS",
      DateUtil.GMT_TIMEZONE, Locale.US);
  
  /**
   * The three block action codes are written to the action's system and transaction block action
   * fields: NC when no block was requested, AD when a code is applied, and RM when a block is
   * cleared.
   */
  private static final String BLOCK_ACTION_NO_CHANGE = "NC";
  
  private static final String BLOCK_ACTION_ADD = "AD";
  
  private static final String BLOCK_ACTION_REMOVE = "RM";
  
  /**
   * Stored as the block code when no block change was requested, so the code field is a single
   * space rather than null.
   */
  private static final String SPACE = " ";
  
  private static final Log log = LogFactory.getLog(AlertServiceImpl.class);
  
  /**
   * The debug and warn levels are read once at class load, so the guards below do not follow later
   * log-level changes.
   */
  private final static boolean DEBUG = log.isDebugEnabled();
  
  private final static boolean WARN = log.isWarnEnabled();
                               
  /** The injected MessageRecoveryService for message recovery. */
  protected MessageRecoveryService _messageRecoveryService;
  
  /** The injected QueueService. */
  protected QueueService _queueService;
  
  /** Text proofs grouped by locale. */
  private Map<String,List<DataTransferMap<String,Object>>> _textProofs;
  
  /**
   * Starts a new list only when an entry's trimmed locale differs from the previous entry's, so
   * the input must be contiguous by locale. For example, en_US, en_US, fr_FR yields lists of 2 and
   * 1. For en_US, fr_FR, en_US, the second en_US list replaces the first, leaving en_US with only
   * the last entry.
   */
  public void setTextProofs(
      List<DataTransferMap<String,Object>> textProofs
      )
    {
    String prevLocale = null;
    // Each call discards the previous grouping entirely.
    this._textProofs = new HashMap<String,List<DataTransferMap<String,Object>>>();
    List<DataTransferMap<String,Object>> currLocaleList = null;
    for(DataTransferMap<String,Object> dtm: textProofs)
      {
      String currLocale = ((String)dtm.getString("locale")).trim();
      if(!currLocale.equals(prevLocale))
        {
        prevLocale = currLocale;
        currLocaleList = new ArrayList<DataTransferMap<String,Object>>();
        this._textProofs.put(currLocale, currLocaleList);
        }
      currLocaleList.add(dtm);
      }
    if(DEBUG)
      {
      log.debug("Loaded Text Proofs.");
      }
    }
  
  @Override
  public List<DataTransferMap<String,Object>> getTextProofs(Locale locale)
    throws ServiceException
    {
    // The key is `Locale.toString()`, for example "en_US", matching the trimmed "locale" strings
    // stored above. A locale with no proofs returns null.
    return this._textProofs.get(locale.toString());
    }
  
  /**
   * 
   * @see com.ralnoro.finserv.creditfraud.fcm.service.AlertService#checkoutAlert(Long, int, boolean)
   */
  @Override
  public Alert checkoutAlert(
      Long alertID,
      int version,
      boolean force
      )
    throws ServiceException, OptimisticLockException 
    {
    // The version is passed to the checkout statement, so a stale version is expected to update no
    // rows.
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("alertID", alertID);
    params.put("username", this._authorizationManager.getUsername());
    params.put("alertVersion", new Integer(version));
    Alert alert;
    
    // A forced checkout uses a different statement, but both paths treat zero updated rows as the
    // alert having changed under the caller.
    if(force)
      {
      try
        {
        alert = (Alert) this._dao.updateAndRetrieve("forceCheckoutAndGetAlert", params);
        // "prevUser" is never put into the map by this method, so the logged value is whatever the
        // update leaves in the map, or null.
        log.debug(
            "Force checkout of alert:"
            + alertID
            + " From user:"
            + params.get("prevUser")
            + " To user"
            + params.get("username")
            + ".....");
        }
      catch (NoRecordsUpdatedException e)
        {
        throw new OptimisticLockException(new ResourceEntry("fcm.exp.alertServiceImpl.alertStatusChanged.txt"));
        }
      }
    else
      {
      try
        {
        alert = (Alert) this._dao.updateAndRetrieve("checkoutAndGetAlert", params);
        }
      catch (NoRecordsUpdatedException e)
        {
        throw new OptimisticLockException(new ResourceEntry("fcm.exp.alertServiceImpl.alertStatusChanged.txt"));
        }
      }
    // The update can succeed yet return no alert; that case is reported as a failure that includes
    // the alert id.
    if (alert == null)
      {
      throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.checkoutAlert.msg1.fmt.txt", new String[] {  alertID.toString() }));
      }
    return alert;
    }
  
  /**
   * 
   * @see com.ralnoro.finserv.creditfraud.fcm.service.AlertService#getAlert(Long)
   */
  @Override
  public Alert getAlert(Long alertID) throws ServiceException
    {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("alertID", alertID);
    params.put("username", this._authorizationManager.getUsername());
    // The username is included so that the lookup is scoped to the calling user.
    Alert alert = (Alert) this._dao.retrieve("getAlert", params);
    if (alert == null)
      {
      throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.getAlert.msg1.txt"));
      }
    return alert;
    }
  
  /**
   * 
   * @see com.ralnoro.finserv.creditfraud.fcm.service.AlertService#getNextAlert()
   */
  @Override
  public Alert getNextAlert() throws ServiceException, NoMoreAlertsException
    {
    // A null result means no alert is available for this user. It raises the dedicated
    // `NoMoreAlertsException` so callers can tell it apart from a failure.
    Alert alert = (Alert) this._dao.retrieve("getNextAlertForUser", this._authorizationManager.getUsername());
    if(alert == null)
      {
      throw new NoMoreAlertsException();
      }
    return alert;
    }
  
  /**
   * 
   * @see com.ralnoro.finserv.creditfraud.fcm.service.AlertService#getNextAlert(Long)
   */
  @Override
  public Alert getNextAlert(Long strategyId) throws ServiceException, NoMoreAlertsException
    {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("strategyID", strategyId);
    params.put("username", this._authorizationManager.getUsername());
    // Same as the per-user lookup, but narrowed to one strategy; null again maps to
    // `NoMoreAlertsException`.
    Alert alert = (Alert) this._dao.retrieve("getNextAlertForStrategy", params);
    if(alert == null)
      {
      throw new NoMoreAlertsException();
      }
    return alert;
    }
  
	/**
	 * 
	 * @see com.ralnoro.finserv.creditfraud.fcm.service.AlertService#createManualAlert(EntityType, String, String, EntityType, String, EntityType, String,
	 *      String, Long)
	 */
  @Override
  public Alert createManualAlert(
      EntityType alertType,
      String alertValue,
      String parentEntityID,
      EntityType parentEntityType,
      String contactID,
      EntityType contactType,
      String multiOrgName,
      String userGroupCode, 
      Long queueID) throws ServiceException
    {
    // The parent entity ID, parent type and contact type are optional; every other argument must
    // be present. Checks run in order: arguments, then alert-type access, then an existing alert,
    // then a suspended contact, and only then the insert. Bad arguments raise `ServiceException`,
    // while a missing access right raises `AuthorizationException`.
    if(!StringUtils.isEmpty(alertValue) 
        && !StringUtils.isEmpty(contactID) 
          && !StringUtils.isEmpty(multiOrgName)
            && !StringUtils.isEmpty(userGroupCode)
              && queueID != null
                && alertType != null)
      {
      if(this.isAuthorizedForAlertType(alertType))
        {
        // Duplicates are detected by the alert type, value and multi-org name only.
        if(this.isAlertExisting(alertType, alertValue, multiOrgName))
          {
          if(WARN)
            {
            log.warn("An existing alert was found so the create manual alert process was cancelled");
            }
          throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.createManualAlert.alertExists.txt"));
          }
        // Any non-null suspending user blocks creation.
        if(this.getSuspendUser(contactID, contactType, multiOrgName) != null)
          {  
          throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.createManualAlert.suspended.txt"));
          }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("alertType", alertType.getType());
        params.put("alertValue", alertValue);
        params.put("parentEntityID", parentEntityID);
        // Null optional types are left out of the map rather than stored as null keys.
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
        // Inserts the alert and returns the created row; a null return is treated as a failed
        // creation.
        Alert alert = (Alert) this._dao.updateAndRetrieve("newManualAlert", params);
        if(alert == null)
          {
          throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.createManualAlert.msg1.txt"));
          }
        return alert;
        }
      throw new AuthorizationException(new ResourceEntry("fcm.exp.alertServiceImpl.createManualAlert.alertType.txt"));
      }
    throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.createManualAlert.illegalArguments.txt"));
    }

  
  /**
   * Passes the `EntityType` object itself rather than `getType()`, unlike the insert parameters.
   * Any non-null id from the query counts as an existing alert.
   */
  private Boolean isAlertExisting(
      EntityType alertType,
      String value,
      String multiOrgName) throws ServiceException
    {
    Map<String,Object> params = new HashMap<String,Object>();
    params.put("alertType", alertType);
    params.put("alertValue", value);
    params.put("multiOrgName", multiOrgName);
    Long id = (Long)this._dao.retrieve("checkForAlertExistence", params);
    return id != null;
    }
  
  /**
   * Keys the access check on the user ID, not the username; any non-null row grants access.
   */
  private Boolean isAuthorizedForAlertType(
      EntityType alertType)
    throws ServiceException
    {
    Map<String,Object> params = new HashMap<String,Object>();
    params.put("alertType",alertType);
    params.put("userid", this._authorizationManager.getUserID());
    Integer check = (Integer) this._dao.retrieve("getAlertTypeAccess",params);
    return check != null;
    }
  
  /**
   * 
   * @see com.ralnoro.finserv.creditfraud.fcm.service.AlertService#getAlert(String)
   */
  @Override
  public Alert getAlert(String cardNum) throws ServiceException
    {
    // Looks up the alert by card number, scoped to the current user. The error message carries the
    // card number.
    Map<String, String> params = new HashMap<String, String>();
    params.put("cardNum", cardNum);
    params.put("username", this._authorizationManager.getUsername());
    Alert alert = (Alert)this._dao.retrieve("getAlertByCardNum", params);
    if (alert == null)
      {
      throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.getAlert.msg1.fmt.txt", new String[] { cardNum }));
      }
    return alert;
  }
  
  /**
   * 
   * @see com.ralnoro.finserv.creditfraud.fcm.service.AlertService#getAlertsServiced()
   */
  @Override
  public List<DataTransferMap<String,Object>> getAlertsServiced() throws ServiceException
    {
    // Both the username and the user ID are passed, so the statement may filter on either.
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("username", this._authorizationManager.getUsername());
    params.put("userid", this._authorizationManager.getUserID());
    return this._dao.retrieveList("getAlertsServiced", params);
    }
  
  /**
   * 
   * @see com.ralnoro.finserv.creditfraud.fcm.service.AlertService#saveAction(Action)
   */
  @Override
  public void saveAction(Action userAction)
    throws ServiceException, OptimisticLockException
    {
    // All validation and derived fields are settled here, before any write, so a rejected action
    // never reaches the DAO.
    this.setActionProperties(userAction);
    log.info("Saving Action for Alert=" + userAction.getAlertID());
    if(DEBUG)
      {
      log.debug(userAction.toString());
      }
    try
      {
      // Zero updated rows becomes an optimistic-lock error. A `PartialUpdateException` is not
      // rethrown: a FULFILLMENT failure keyed by the action and alert ids is recorded, and the
      // method returns normally.
      this._dao.update("saveAction", new ActionWrapper(userAction));
      }
    catch(NoRecordsUpdatedException e)
      {
      throw new OptimisticLockException(new ResourceEntry("fcm.exp.alertServiceImpl.alertStatusChanged.txt"));
      }
		catch (PartialUpdateException pue)
      {
			// Log the error.
			pue.printStackTrace();

			// Save the update as a failure
      this._messageRecoveryService.saveMessageFailure(
          MessageRecoveryService.MessageType.FULFILLMENT,
          Long.valueOf(userAction.getActionID()),
          Long.valueOf(userAction.getAlertID()),
          pue.getErrorCode(),
          pue.getMessage());
      }
    }

  /**
   * Works like `saveAction`, but first flattens the confirmed-fraud and non-fraud transaction maps
   * into strings on the action. It handles failures the same way.
   */
  @Override
  public void saveActionAndTransactions(Action userAction,Map<String, String> confirmedFraudTxnMap,Map<String, String> nonFraudTxnMap)
    throws ServiceException, OptimisticLockException
    {
    this.setActionProperties(userAction);
    // A null map yields a null string, not an empty one.
    String cfTrans = this.toTransactionString(confirmedFraudTxnMap);
    String okTrans = this.toTransactionString(nonFraudTxnMap);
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
    catch(NoRecordsUpdatedException e)
      {
      throw new OptimisticLockException(new ResourceEntry("fcm.exp.alertServiceImpl.alertStatusChanged.txt"));
      }
		catch (PartialUpdateException pue)
      {
			// Log the error.
			pue.printStackTrace();

			// Save the update as a failure
      this._messageRecoveryService.saveMessageFailure(
          MessageRecoveryService.MessageType.FULFILLMENT,
          Long.valueOf(userAction.getActionID()),
          Long.valueOf(userAction.getAlertID()),
          pue.getErrorCode(),
          pue.getMessage());
      }    
    }
  
  /**
   * For example, {A=1, B=null} builds "A=1|", then "A=1||", and the final trim gives "A=1|". Order
   * follows the map's iteration order. An empty map gives "" and a null map gives null.
   */
  private String toTransactionString(Map<String, String> txnMap)
    {
    if(txnMap == null)
      {
      return null;
      }
    StringBuilder cfBuffer = new StringBuilder();
    for(Map.Entry<String, String> e : txnMap.entrySet())
      {
      // Entries are written as key=value and delimited by |
      String txnType = e.getKey(); 
      // A null value drops both the key and the value, but the delimiter is still written, leaving
      // an empty slot.
      if(e.getValue() != null)
        {
        cfBuffer.append(txnType).append("=").append(e.getValue());
        }
      cfBuffer.append("|");
      }
    // Guards the empty-map case, where there is no trailing delimiter to remove.
    if(cfBuffer.length() > 0)
      {
      cfBuffer.deleteCharAt(cfBuffer.length()-1); // drop the trailing delimiter
      } 
    return cfBuffer.toString();
    }
  
  /**
   * 
   * @see com.ralnoro.finserv.creditfraud.fcm.service.AlertService#getCheckedOutAlerts()
   */
  @Override
  public List<DataTransferMap<String,Object>> getCheckedOutAlerts() throws ServiceException
    {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("username", this._authorizationManager.getUsername());
    params.put("userid", this._authorizationManager.getUserID());
    // Passes the same username and user ID pair as `getAlertsServiced`.
    return this._dao.retrieveList("getCheckedOutAlerts", params);
    }

  private void setActionProperties(Action action)
    throws ServiceException
    {
    // Captured once and used both for an immediate reroute resurface and as the action timestamp.
    Date nowDT = new Date();
    DataTransferMap<String,String> props = 
      this.getConfigurationService().getSystemPropertyValuesByPrefix("analyst.alert");
    // Every `analyst.alert` property is fetched in one call and reused by both block setters.
    boolean enableTemplateSelection = props.getBooleanValue("analyst.alert.enableTemplateSelection");
    String result = action.getCallResult();
    // Blank or whitespace-only results are rejected before any lookup.
    if(StringUtil.isEmptyIgnoreSpace(result))
      {
      throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg1.txt"));
      }
    ResultSetting rs = null;
    // For SAVE PENDING, the setting lookup gets `true` when either block field holds a code other
    // than `clearBlock`, meaning a block is being applied. Otherwise, and for every other result,
    // it gets `false`.
    if(result.equals("SAVE PENDING"))
      {
      if((!StringUtil.isEmptyIgnoreSpace(action.getSystemBlock()) && !CLEAR_BLOCK.equals(action.getSystemBlock())) ||
         (!StringUtil.isEmptyIgnoreSpace(action.getTransactionBlock()) && !CLEAR_BLOCK.equals(action.getTransactionBlock())))
        {
        rs = action.getAlertQueue().getCallResultSetting(result, true);
        }
      else
        {
        rs = action.getAlertQueue().getCallResultSetting(result, false);
        }
      }
    else
      {
      rs = action.getAlertQueue().getCallResultSetting(result, false);
      }
    
    // A result the queue has no setting for cannot be saved.
    if(rs == null)
      {
      throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg2.txt"));
      }
    action.setResultId(rs.getId());
    // REROUTE needs a target queue from the setting's allowed list. With no reroute time, the
    // alert resurfaces now. Otherwise that time becomes the resurface time, and it becomes the
    // next-service time only when timestamps are enabled.
    if(result.equals("REROUTE"))
      {
      if(action.getRerouteToQueue() == null)
        {
        throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg3.txt"));
        }
      else if(! rs.getAllowRerouteTo().contains(action.getRerouteToQueue()) )
        {
        throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.invalidRerouteQueue.txt"));
        }      
      else if(action.getRerouteDateTime() == null)
        {
        resurface(action, nowDT);
        }
      else
        {
        action.setResurfaceDateTime(action.getRerouteDateTime());
        if(rs.isTimestampEnabled())
          {
          resurface(action, action.getResurfaceDateTime());
          }
        }
      action.setFraudType( null );
      }
    else if(result.equals("RESCHEDULE"))
      {
      // RESCHEDULE requires a date; the reroute queue and fraud type are cleared, so only the
      // schedule carries over.
      if(action.getRescheduleDateTime() == null)
        {
        throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg4.txt"));
        }
      action.setRerouteToQueue( null );
      action.setFraudType(null);
      action.setResurfaceDateTime( action.getRescheduleDateTime() );
      if(rs.isTimestampEnabled())
        {
        resurface(action, action.getResurfaceDateTime());
        }
      }
    else if(result.equals("CONFIRMED FRAUD"))
      {
      // CONFIRMED FRAUD keeps the fraud type only if it is non-blank and listed for this result;
      // the reroute queue is dropped.
      if(StringUtil.isEmptyIgnoreSpace(action.getFraudType()))
        {
        throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg5.txt"));
        }
      else if(!rs.getFraudTypes().contains(action.getFraudType()))
        {
        throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.invalidFraudType.txt"));  
        }
      action.setRerouteToQueue( null );
      }
    else
      {
      // Any other result keeps neither a reroute queue nor a fraud type.
      action.setRerouteToQueue( null );
      action.setFraudType( null );
      }      

    // This chain runs after the result-specific branches and may override the next-service time
    // they set. The first enabled option wins: never-reschedule, then minutes, then next day, then
    // escalation criteria.
    if(rs.isNeverRescheduleEnabled())
      {
      resurface(action, END_OF_TIME);
      }
    else if(rs.isMinutesEnabled() && rs.getMinutes() != null)
      {
      // For example, 30 minutes gives now + 30 × 60 × 1000 = now + 1,800,000 ms.
      resurface(action, (System.currentTimeMillis()+(rs.getMinutes().intValue() * 60 * 1000L)));
      }
    else if(rs.isNextDayEnabled())
      {
      // Adds a flat 86,400,000 ms, which is 24 hours from now, not the start of the next calendar
      // day.
      resurface(action, System.currentTimeMillis()+(86400000L));
      }
    else if(action.getNextService() == null)
      {
      // Applies only when nothing above set a next-service time; any one enabled criterion parks
      // the alert at END_OF_TIME.
      if(rs.isAmountEnabled() 
          || rs.isMerchantCountryEnabled() 
            || rs.isNotMerchantCountryEnabled() 
              || rs.isArdEnabled() 
                || rs.isSicEnabled() 
                  || rs.isNotSicEnabled() 
                    || rs.isPosEnabled() 
                      || rs.isScoreEnabled()
                        || rs.isScoreIncreaseEnabled())
        {
        // Any escalation criterion enabled: resurface only at the end of time.
        resurface(action, END_OF_TIME);
        }
      }

    // An action left without a next-service time is rejected. For example, a plain result whose
    // setting enables no timestamp, minutes, next-day or escalation option fails here.
    if(action.getNextService() == null)
      {
      throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg6.txt"));
      }
    // With template selection on, each enabled channel must carry a host key, and each disabled
    // channel has its template ID and host key cleared. With it off, all six template fields are
    // cleared.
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
    else
      {
      action.setLetterTemplateID(null);
      action.setLetterTemplateHostKey(null);
      action.setSmsTemplateID(null);
      action.setSmsTemplateHostKey(null);
      action.setEmailTemplateID(null);
      action.setEmailTemplateHostKey(null);
      }
    
    // An explicit memo type is kept. Otherwise the type is T when a memo template ID is present
    // and F when it is not.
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
    // The stored username always comes from the authorization manager, whatever the caller set.
    action.setUsername(this._authorizationManager.getUsername());
    // The strategy group code wins over the user group code, and whitespace-only codes count as
    // absent. If neither is usable, the action is rejected.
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
    // Block handling runs last, so its errors can leave the action's earlier fields already
    // changed. The action timestamp is stamped only after every check has passed.
    setSystemBlockProperties(action, result, rs, props);
    setTransactionBlockProperties(action, result, rs, props);
    action.setActionDateTime(nowDT);
    }
  
  private void setSystemBlockProperties(Action action, String result, ResultSetting settings, DataTransferMap<String,String> props)
    throws ServiceException
    {
    // Read even when no system block is requested.
    int maxSystemBlockDays = props.getIntValue("analyst.alert.maxSystemBlockDays");
    // There are four outcomes: a blank request means no change, `clearBlock` means remove, a
    // disallowed request throws, and an allowed code means add.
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
      // Removal records the code currently on the entity's first system block, not the requested
      // value.
      action.setSystemBlockCode(action.getEntity().getSystemBlock1().getCode());
      action.setSystemBlockUntil(null);
      }
    else if(!settings.isApplySystemBlock())
      {
      throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setSystemBlockProperties.msg3.txt"));
      }
    else if(!settings.isSystemBlockAllowed(action.getSystemBlock()))
      {
      throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setSystemBlockProperties.msg4.fmt.txt", new String[] { action.getSystemBlock()}));
      }
    else 
      {
      // Re-applying the same code while it is still active on the entity is rejected; an expired
      // matching code may be applied again.
      SystemBlock sysCode1 = action.getEntity().getSystemBlock1();
      
      if( sysCode1.hasCode() && !sysCode1.isExpired() 
          && action.getSystemBlock().equals(sysCode1.getCode()))
        {
        throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setSystemBlockProperties.msg5.fmt.txt", new String[] { action.getSystemBlock() }));
        }
      action.setSystemBlockAction(BLOCK_ACTION_ADD);
      action.setSystemBlockCode(action.getSystemBlock());
      // A null until-date skips both range checks.
      Date blockUntil = action.getSystemBlockUntil();
      Date todayAnalystTimeZone = DateUtil.convertTimeZoneOnly(
          new Date(),
          TimeZone.getTimeZone(action.getAnalystTimeZone()));
      // Dates before the current time in the analyst's zone are rejected.
      if(blockUntil != null && blockUntil.before(todayAnalystTimeZone))
        {
        throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setSystemBlockProperties.msg6.txt"));
        }
      // The upper bound is the end of day, in the analyst's zone, of now plus the configured days.
      // For example, 30 gives the end of the day 30 days ahead. The days × 86,400 product is an
      // int, so it stays exact up to 24,855 days.
      Date maxActionUntilDate = DateUtil.setTimeToEndOfDay(
          System.currentTimeMillis() + (maxSystemBlockDays * 24 * 60 * 60 * 1000L),
          TimeZone.getTimeZone(action.getAnalystTimeZone()));
      if(blockUntil != null && blockUntil.after(maxActionUntilDate))
        {
        throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setSystemBlockProperties.msg7.txt"));
        }
      }
    }
  
  /**
   * Mirrors the system block rules, with a different property and different messages. It adds the
   * `isDndContact` rejection and has no same-code check against the entity.
   */
  private void setTransactionBlockProperties(Action action, String result, ResultSetting settings, DataTransferMap<String,String> props)
    throws ServiceException
    {
    int maxTransactionBlockDays = props.getIntValue("analyst.alert.maxTransactionBlockDays");
    if(StringUtil.isEmptyIgnoreSpace(action.getTransactionBlock()))
      {
      action.setTransactionBlockAction(BLOCK_ACTION_NO_CHANGE);
      action.setTransactionBlockCode(SPACE);
      action.setTransactionBlockUntil(null);
      }
    else if(action.getEntity().isDndContact())
      {
      throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setTransactionBlockProperties.msg1.txt"));
      }
    else if(CLEAR_BLOCK.equals(action.getTransactionBlock()))
      {
      if(!settings.isRemoveTransactionBlock())
        {
        throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setTransactionBlockProperties.msg3.txt"));
        }
      action.setTransactionBlockAction(BLOCK_ACTION_REMOVE);
      // Removal records the code of the entity's current transaction block.
      action.setTransactionBlockCode(action.getEntity().getTransactionBlock().getCode());
      action.setTransactionBlockUntil(null);
      }
    else if(!settings.isApplyTransactionBlock())
      {
      throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setTransactionBlockProperties.msg2.txt"));
      }
    else if(!settings.isTransactionBlockAllowed(action.getTransactionBlock()))
      {
      throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setTransactionBlockProperties.msg4.fmt.txt", new String[] { action.getTransactionBlock()}));
      }
    else
      {
      action.setTransactionBlockAction(BLOCK_ACTION_ADD);
      action.setTransactionBlockCode(action.getTransactionBlock());
      Date blockUntil = action.getTransactionBlockUntil();
      Date todayAnalystTimeZone = DateUtil.convertTimeZoneOnly(
          new Date(),
          TimeZone.getTimeZone(action.getAnalystTimeZone()));
      
      if(blockUntil != null && blockUntil.before(todayAnalystTimeZone))
        {
        throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setTransactionBlockProperties.msg5.txt"));
        }
      // The upper bound is built the same way as the system-block limit, but from
      // `maxTransactionBlockDays`.
      Date maxActionUntilDate = DateUtil.setTimeToEndOfDay(
          System.currentTimeMillis() + (maxTransactionBlockDays * 24 * 60 * 60 * 1000L),
          TimeZone.getTimeZone(action.getAnalystTimeZone()));
      if(blockUntil != null && blockUntil.after(maxActionUntilDate))
        {
        throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setTransactionBlockProperties.msg6.txt"));
        }
      }
    }

  /**
   * Wraps epoch milliseconds in a `Date`; both overloads only set the action's next-service time.
   */
  private void resurface(Action action, long millis)
    {
    resurface(action, new Date(millis));
    }
  
  private void resurface(Action action, Date date)
    {
    action.setNextService(date);
    }

  /**
   * Sets the message recovery service.
   * 
   * @param messageRecoveryService The new message recovery service.
   */
  public void setMessageRecoveryService(MessageRecoveryService messageRecoveryService)
    {
    _messageRecoveryService = messageRecoveryService;
    }

  /**
   * Sets the queue service.
   * 
   * @param queueService The new queue service.
   */
  public void setQueueService(QueueService queueService)
    {
    _queueService = queueService;
    }

  /**
   * Reports only the first failed rule. The order is: existing alert, then alert-type access, then
   * missing IDs, then missing org node ID, then suspension. Every failure, including a missing
   * access right, raises `ServiceException`.
   */
  @Override
  public void validateManualAlertCreation(Entity entity)
    throws ServiceException
    {
    String ID = entity.getEntityID();
    EntityType entityType = entity.getEntityType();
    
    // A closed current alert is passed, together with the entity, to `copyMultiOrgItem` before the
    // checks.
    Alert alert = entity.getCurrentAlert();
    if (alert != null && "CLOSED".equals(alert.getAlertStatus()))
      {
      EntityLoaderUtil.copyMultiOrgItem(entity, alert);
      }
    // The database is queried for an existing alert only when the entity has no current alert. A
    // closed current alert passes straight through.
    if(entity.getCurrentAlert() == null &&  isAlertExisting(entityType, ID, entity.getOrgNodeName()))
      {
      if(DEBUG)
        {
        log.debug("Alert already exists for "+entityType+" "+ID);
        }
      throw new ServiceException(new ResourceEntry("fcm.alert.manualAlertNotPermitted.activeAlertExists.txt"));
      }

    // The status is trimmed here, so a padded "CLOSED" still counts as closed.
    if(entity.getCurrentAlert() != null && !"CLOSED".equals(entity.getCurrentAlert().getAlertStatus().trim()))
      {
      if(DEBUG)
        {
        log.debug("A non-closed alert already exists for "+entityType+" "+ID);
        }
      throw new ServiceException(new ResourceEntry("fcm.alert.manualAlertNotPermitted.activeAlertExists.txt"));
      }

    if(!isAuthorizedForAlertType(entityType))
      {
      if(DEBUG)
        {
        log.debug("User is not authorized to create an alert for "+entityType);
        }
      throw new ServiceException(new ResourceEntry("fcm.alert.manualAlertNotPermitted.userAccessRestriction.txt"));
      }
    else if(StringUtil.isEmptyIgnoreSpace(ID) || StringUtil.isEmptyIgnoreSpace(entity.getContactID()))
      {
      if(DEBUG)
        {
        log.debug("Contact ID and/or entity ID is missing");
        }
      throw new ServiceException(new ResourceEntry("fcm.alert.manualAlertNotPermitted.idsMissing.txt"));
      }  
    else if(entity.getOrgNodeId() == null)
      {
      if(DEBUG)
        {
        log.debug("Multi-org ID is missing");
        }
      throw new ServiceException(new ResourceEntry("fcm.alert.manualAlertNotPermitted.multiOrgMissing.txt"));        
      }
    else
      {
      // Suspension is looked up by the org node name, while the check above tests the org node ID.
      String suspendUser = getSuspendUser(entity.getContactID(),
          entity.getContactType(),
          entity.getOrgNodeName());
      if(suspendUser != null)
        {
        if(DEBUG)
          {
          log.debug("Contact ID is currently suspended by "+suspendUser);
          }
        throw new ServiceException(new ResourceEntry("fcm.alert.manualAlertNotPermitted.suspended.fmt.txt", new String[] { suspendUser }));
        }
      }
    }

  /**
   * Returns the user who suspended the contact, or null when the contact is not suspended.
   * A null contactType is left out of the query parameters.
   */
  private String getSuspendUser(
      String contactID,
      EntityType contactType,
      String multiOrgName) throws ServiceException
    {
    Map<String,Object> params = new HashMap<String,Object>();
    // The caller's username is passed along with the contact keys.
    params.put("username", this._authorizationManager.getUsername());
    params.put("contactID", contactID);
    if(contactType != null)
      {
      params.put("contactType", contactType.getType());
      }
    params.put("multiOrgName", multiOrgName);
    return (String)this._dao.retrieve("getSuspendUser", params);
    }

  @Override
  public Alert createAlertFromTransaction(Long txnID, String txnAcronym, EntityType alertType, Alert sourceAlert)
    throws ServiceException
    {
    // All four arguments are required, and `sourceAlert` must also have a queue and an entity with
    // transactions.
    if(txnID != null 
        && txnAcronym != null
          && alertType != null
            && sourceAlert != null)
      {
      // The source alert's id, initial version, type and queue are passed to the insert to link
      // the new alert to it.
      Long sourceAlertID = sourceAlert.getId();
      Integer sourceAlertInitVersion = sourceAlert.getInitVersion();
      EntityType sourceAlertType = sourceAlert.getAlertType();
      Long queueID = sourceAlert.getQueue().getId();

      if(this.isAuthorizedForAlertType(alertType))
        {
        // The contact and parent types are derived from names the alert type supplies.
        EntityType contactType = EntityType.valueOf(alertType.getContactType());
        EntityType parentAlertType = EntityType.valueOf(alertType.getParentType());
        // The contact type defaults to the alert type itself, and the parent type defaults to
        // none.
        EntityType existingContactType = alertType;
        EntityType existingParentAlertType = null;
        List<TransactionData> txns = sourceAlert.getEntity().getTransactions();
        
        // Every transaction whose acronym matches exactly is scanned. Once any of them supports
        // the derived contact or parent type, that type is kept.
        for(TransactionData txn : txns)
          {
          if(txn.getAcronym().equals(txnAcronym))
            {
            List<EntityType> alertTypes = txn.getSupportedAlertTypes();
            if(alertTypes.contains(contactType))
              {
              existingContactType = contactType;
              }
            if(alertTypes.contains(parentAlertType))
              {
              existingParentAlertType = parentAlertType;
              }
            }
          }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("txnAcronym", txnAcronym);
        params.put("txnID", txnID);
        params.put("alertType", alertType.getType());
        // The parent type is sent only when a matching transaction supports it.
        if(existingParentAlertType != null)
          {
          params.put("parentAlertType", existingParentAlertType.getType());
          }
        params.put("contactType", existingContactType.getType());
        params.put("queueID", queueID);
        params.put("sourceAlertID", sourceAlertID);
        params.put("sourceAlertInitVersion", sourceAlertInitVersion);
        params.put("sourceAlertType", sourceAlertType.getType());
        params.put("username", this._authorizationManager.getUsername());
        // Inserts the new alert and returns it; a null return is treated as a failed creation.
        Alert alert = (Alert) this._dao.updateAndRetrieve("createAlertFromTransaction", params);
        if(alert == null)
          {
          throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.createAlertFromTxn.msg1.txt"));
          }
        return alert;
        }
      throw new AuthorizationException(new ResourceEntry("fcm.exp.alertServiceImpl.createAlertFromTxn.alertType.txt"));
      }
    throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.createAlertFromTxn.illegalArguments.txt"));
    }
  }
