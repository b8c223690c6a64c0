/*
 * Handles alert work for IVR callers: it checks out and saves analyst actions on alerts, fetches
 * new or requested alerts, reports their availability, records IVR actions and drives the
 * auto-fulfillment loop. Each batch method runs one item per call to executeNewTransaction, so a
 * failing item is caught on its own while the others go on, and the per-item exceptions are thrown
 * together at the end. Alerts found unavailable or contended are dropped from the ivr alert table
 * by removeIVRServicedAlerts, whose failures are only logged. The static serverName appears in the
 * debug summary of processed fulfillments, and _emailController must be injected through its
 * setter before a failing fulfillment pass tries to send mail.
 */
package com.ralnoro.finserv.creditfraud.ivr.service;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.persistence.PartialUpdateException;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.fcm.service.BaseService;
import com.ralnoro.finserv.creditfraud.fcm.service.MessageRecoveryService;
import com.ralnoro.finserv.creditfraud.fcm.util.ActionWrapper;
import com.ralnoro.finserv.creditfraud.fcm.util.EntityLoaderUtil;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAction;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlert;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlertAvailability;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRFulfillment;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRItemIdentity;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.util.EmailFrequencyController;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of {@link IVRService} interface.
 */
public class IVRServiceImpl extends BaseIVRService
{
   /**
    * Template path handed to the email controller when an auto-fulfillment pass ends with an
    * exception.
    */
   private static final String EMAIL_TEMPLATE = "com/ralnoro/finserv/creditfraud/ivr/autofulfillment-failure";
   private static final Log log = LogFactory.getLog(IVRServiceImpl.class);
   /**
    * Host name joined to a random long and the class-load time, so two JVMs on one host log
    * different names; it appears only in the debug summary of sendAutoFulfillments.
    */
   private static String serverName;

   /**
    * Call result that validateForSave may upgrade to SAVE_PENDING_WITH_BLOCK when a block is
    * requested.
    */
   private static final String SAVE_PENDING = "SAVE PENDING";
   private static final String SAVE_PENDING_WITH_BLOCK = "SAVE PENDING With BLOCK";
   /**
    * A block field equal to this value after trimming counts as clearing a block, not applying
    * one.
    */
   private static final String CLEAR_BLOCK = "clearBlock";
   private EmailFrequencyController _emailController;

   /**
    * Runs once at class load; a failed host lookup falls back to "Unknown" rather than stopping
    * the class from loading.
    */
   static
   {
      try
      {
         serverName = InetAddress.getLocalHost().getHostName();
      }
      catch (UnknownHostException e)
      {
         serverName = "Unknown";
      }
      // For example host "app1", random 42 and time 1000 give "app1_42_1000".
      serverName += "_" + new Random().nextLong() + "_" + System.currentTimeMillis();
   }

   /* (non-Javadoc)
    * @see com.ralnoro.finserv.creditfraud.ivr.service.IVRService#saveAlerts(java.util.List)
    */
   @Override
   public void saveAlerts(List<IVRAction> alertActions) throws IVRAlertsUpdateException
   {
      // Each action is saved in its own transaction, so the error of one alert does not stop the
      // rest; errors are keyed by the request identity.
      List<IVRAlertUpdateException> exceptions = new ArrayList<IVRAlertUpdateException>();
      List<Long> alertsWorked = new ArrayList<Long>(alertActions.size());
      for (final IVRAction ivrAction : alertActions)
      {
         try
         {
            executeNewTransaction(new BaseService.ServiceWork()
            {
               @Override
               public Object execute() throws Exception
               {
                  saveAlert(ivrAction);
                  return null;
               }
            });
         }
         catch (OptimisticLockException e)
         {
            // Only contention puts the alert on the removal list, because the checkout found it no
            // longer available; other failures leave its ivr table entry in place.
            alertsWorked.add(ivrAction.getAlertID());
            exceptions.add(new IVRAlertUpdateException(ivrAction.getRequestIdentity(), e));
         }
         catch (Exception e)
         {
            exceptions.add(new IVRAlertUpdateException(ivrAction.getRequestIdentity(), e));
         }
      }
      // Removal runs before the aggregated exception is thrown, so contended alerts are cleared
      // even when the call fails.
      removeIVRServicedAlerts(alertsWorked);
      if (ListUtil.isEmpty(exceptions) == false)
         throw new IVRAlertsUpdateException(exceptions);
   }

   /**
    * Validates, checks the alert out for the current user, reloads it, stamps the action with that
    * version and context, then lets the alert apply the action and its transaction maps.
    */
   private void saveAlert(IVRAction ivrAction) throws ServiceException, OptimisticLockException
   {
      validateForSave(ivrAction);

      long alertID = ivrAction.getAlertID();

      Map<String, Object> params = new HashMap<String, Object>();
      params.put("username", _authorizationManager.getUsername());
      params.put("userid", _authorizationManager.getUserID());
      params.put("alertID", alertID);
      params.put("systemNotification", ivrAction.isSystemNotification());

      long start = System.currentTimeMillis();
      try
      {
         // A checkout that updates no row becomes an OptimisticLockException, which saveAlerts
         // treats as contention and not as a plain failure.
         _dao.update("checkoutAlertForIVR", params);
      }
      catch (NoRecordsUpdatedException e)
      {
         throw new OptimisticLockException("Alert is no longer available");
      }
      
      // Loaded only after a successful checkout, so the version copied into the action is read
      // after the checkout update.
      Alert alert = _alertService.getAlert(alertID);
      log.debug("Checkout and retrieve alert: " + (System.currentTimeMillis() - start));

      Action action = ivrAction.getAlertAction();
      action.setAlertVersion(alert.getVersion());
      // Timestamps in the action are given in GMT, and the service method is fixed to "OUT" for
      // this path.
      action.setAnalystTimeZone(DateUtil.GMT_TIMEZONE.getID());
      action.setServiceMethod("OUT");
      action.setUserGroupCode(_groupService.getUserGroupCode());

      alert.setAutoLoadDemographics(isAutoLoadDemographics());
      alert.doAction(action, ivrAction.getRiskyTransactionsMap(), ivrAction.getNonRiskyTransactionsMap());
   }

   /**
    * Validates the data contained by the <code>ivrAction</code>
    * @param ivrAction
    * @throws ServiceException
    */
   protected void validateForSave(IVRAction ivrAction) throws ServiceException
   {
      // An alert ID of 0 counts as absent; the alert is then found through the entity identity,
      // and the found ID is written back for saveAlert and saveAlerts to use.
      Long alertID = null;
      if (ivrAction.getAlertID() != 0)
      {
         alertID = ivrAction.getAlertID();
      }
      if(alertID==null)
      {
         // Neither an alert ID nor an entity identity means there is nothing to act on.
         if(ivrAction.getEntityIdentity()==null)
            throw new ServiceException("Please provide alert ID or entity.");
         IVRItemIdentity entity = ivrAction.getEntityIdentity();
         if(entity.isFilled())
         {
            // EntityType.valueOf throws IllegalArgumentException, not ServiceException, when the
            // type name matches no constant.
            alertID = _alertService.getAlertIdByEntity(EntityType.valueOf(entity.getType()), entity.getId(), entity.getMultiOrg());
            if(alertID==null) throw new ServiceException("Did not find alert for the specified entity.");
            ivrAction.setAlertID(alertID);
         }
      }
      // A null, empty or all-space call result is rejected before any settings lookup.
      if (StringUtil.isEmptyIgnoreSpace(ivrAction.getCallResult()))
      {
         throw new ServiceException("Call result is missing");
      }

      // Only the keys (transaction types) are checked; every key must be supported or the whole
      // action is rejected.
      if (ivrAction.getRiskyTransactionsMap() != null)
      {
         Map<String, String> transMap = ivrAction.getRiskyTransactionsMap();

         for (String tranType : transMap.keySet())
         {
            if(!_alertService.isTransactionTypeSupported(tranType))
               throw new ServiceException("Not valid transaction type: " + tranType);
         }
      }

      if (ivrAction.getNonRiskyTransactionsMap() != null)
      {
         Map<String, String> transMap = ivrAction.getNonRiskyTransactionsMap();

         for (String tranType : transMap.keySet())
         {
            if(!_alertService.isTransactionTypeSupported(tranType))
               throw new ServiceException("Not valid transaction type: " + tranType);
         }
      }
      
      String callResult = ivrAction.getCallResult();
      
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("alertId", ivrAction.getAlertID());
      params.put("callResult", callResult);

      // One settings row for this alert and call result; its "id" and "blockCodeCount" decide
      // whether a block may be applied.
      DataTransferMap<String, Object> map = (DataTransferMap<String, Object>)_dao.retrieve("getCallResultSetting", params);

      // A null row means the alert is missing or the call result is not set up for the alert's
      // servicing queue.
      if ( map == null )
         throw new ServiceException(String.format("Either non-existing alert or "
               + "invalid call result %s. Verify existence of the alert and call "
               + "result, and the call result has been configured for the IVR "
               + "servicing queue.", callResult));

      // Returns early when each block field is blank or "clearBlock" after trimming; for example
      // system block " clearBlock " with an empty transaction block skips the block checks.
      if ( (StringUtil.isEmptyIgnoreSpace(ivrAction.getSystemBlock())
            || CLEAR_BLOCK.equals(ivrAction.getSystemBlock().trim()))
         && (StringUtil.isEmptyIgnoreSpace(ivrAction.getTransactionBlock())
            || CLEAR_BLOCK.equals(ivrAction.getTransactionBlock().trim())) )
         // nothing to check when no block is being applied
         return;

      // SAVE PENDING whose row has id 3 and no block codes is allowed a block only if SAVE PENDING
      // With BLOCK exists for the alert with id 4 and at least one block code.
      if ( SAVE_PENDING.equals(callResult) && map.getIntValue("id") == 3
         && map.getIntValue("blockCodeCount") == 0 )
      {
         // check optional save-pending-with-block, invalid if none
         params.put("callResult", SAVE_PENDING_WITH_BLOCK);
         // Reuses params with the same alertId and only the call result swapped.
         DataTransferMap<String, Object> map2 = (DataTransferMap<String, Object>)_dao.retrieve(
            "getCallResultSetting", params);
         if (map2 == null || map2.getIntValue("id") != 4
            || map2.getIntValue("blockCodeCount") <= 0)
            throw new ServiceException(String.format("Invalid result settings. "
               + "Applying a block is not permitted for call result %s.",
               callResult));
         // seems valid, change call result to save-pending-with-block
         ivrAction.setCallResult(SAVE_PENDING_WITH_BLOCK);
      }
      else if (map.getIntValue("blockCodeCount") == 0)
         throw new ServiceException(String.format("Invalid result settings. "
            + "Applying a block is not permitted for call result %s.",
            callResult));
   }

   /* (non-Javadoc)
    * @see com.ralnoro.finserv.creditfraud.ivr.service.IVRService#getNewAlerts(com.ralnoro.finserv.creditfraud.ivr.service.NewAlertOptions)
    */
   @Override
   public List<IVRAlert> getNewAlerts(NewAlertOptions options) throws ServiceException
   {
      // A null options object behaves as default options.
      if (options == null)
         options = new NewAlertOptions();

      // A null, zero or negative maxAlerts falls back to 1.
      int maxAlerts = 1;
      if (options.maxAlerts != null && options.maxAlerts > 0)
      {
         maxAlerts = options.maxAlerts;
      }
      else
      {
         if (log.isInfoEnabled())
         {
            log.info("IVR Service getNewAlerts method called with maxAlerts set to null or a value less than 0.");
            log.info("Defaulting value of maxAlerts to 1.");
         }
      }

      List<IVRAlert> newAlertList = new ArrayList<IVRAlert>();

      Map<String, Object> params = new HashMap<String, Object>();
      params.put("username", _authorizationManager.getUsername());
      params.put("strategy", options.strategyID);
      params.put("loadDemographics", isAutoLoadDemographics() ? "1" : "0");
      params.put("suppressAlertData", options.suppressAlertData ? "1" : "0");
      params.put("userid", _authorizationManager.getUserID());
      params.put("serviceType", "outbound");
      // Acknowledgment timeout from the system property, 60 when it is not set.
      params.put("timeout", getConfigurationService().getSystemPropertyValueAsInteger("ivr.acknowledgment.timeout", 60));
      params.put("maxAlerts", maxAlerts);

      // Queues are tried in the order returned, one at a time.
      List<DataTransferMap<String, Object>> queues = _dao.retrieveList("getServicingQueueList", params);

      if (ListUtil.isNotEmpty(queues))
      {
         Iterator<DataTransferMap<String, Object>> iter = queues.iterator();
         if (iter.hasNext())
            params.put("queue", iter.next());

         // A queue that yields alerts is asked again for the remainder; an empty answer moves to
         // the next queue, and removing "queue" after the last one ends the loop. Example:
         // maxAlerts 5, queue A gives 3, then none, so queue B is asked for 2.
         while (newAlertList.size() < maxAlerts && params.containsKey("queue"))
         {
            // Asks only for the shortfall so the total stays at maxAlerts when each call returns
            // no more than asked.
            params.put("maxAlerts", maxAlerts - newAlertList.size());
            List<IVRAlert> alerts = _dao.retrieveList("getIVRAlerts", params);
            if (alerts == null || alerts.isEmpty())
            {
               if (iter.hasNext())
               {
                  params.put("queue", iter.next());
                  continue;
               }
               else
                  params.remove("queue");
            }
            else
               newAlertList.addAll(alerts);
         }
      }

      return newAlertList;
   }

   /* (non-Javadoc)
    * @see com.ralnoro.finserv.creditfraud.ivr.service.IVRService#getAlerts(java.util.List)
    */
   @Override
   public List<IVRAlert> getAlerts(List<Long> requestedAlerts) throws ServiceException
   {
      // Returns an immutable empty list without querying when nothing is requested.
      if (requestedAlerts == null || requestedAlerts.size() == 0)
         return Collections.emptyList();

      Map<String, Object> params = new HashMap<String, Object>();
      params.put("username", _authorizationManager.getUsername());
      params.put("userid", _authorizationManager.getUserID());
      params.put("loadDemographics", isAutoLoadDemographics() ? "1" : "0");
      // Requested alerts always carry full alert data and are marked inbound, unlike the outbound
      // fetch in getNewAlerts.
      params.put("suppressAlertData", "0");
      params.put("entries", requestedAlerts);
      params.put("serviceType", "inbound");

      List<IVRAlert> alerts = (List<IVRAlert>)_dao.retrieveList("getIVRAlerts", params);

      return alerts;
   }

   /* (non-Javadoc)
    * @see com.ralnoro.finserv.creditfraud.ivr.service.IVRService#getAvailabilityOfAlerts(java.util.List)
    */
   @Override
   public List<IVRAlertAvailability> getAvailabilityOfAlerts(List<Long> requestedAlerts) throws ServiceException
   {
      // Starts as an immutable empty list, so null or empty input skips the query and the loop
      // below does nothing.
      List<IVRAlertAvailability> alertAvailabilityList = Collections.emptyList();
      if (requestedAlerts != null && requestedAlerts.size() > 0)
      {
         Map<String, Object> params = new HashMap<String, Object>();
         params.put("username", _authorizationManager.getUsername());
         params.put("userid", _authorizationManager.getUserID());
         params.put("requestedAlerts", requestedAlerts);
         alertAvailabilityList = _dao.retrieveList("getAvailabilityOfAlerts", params);
      }

      List<Long> unavailableAlerts = new ArrayList<Long>();
      for (IVRAlertAvailability alert : alertAvailabilityList)
      {
         if (!alert.isAvailable())
         {
            unavailableAlerts.add(alert.getId());
         }
      }
      // As a side effect, every alert reported unavailable is dropped from the ivr alert table.
      removeIVRServicedAlerts(unavailableAlerts);

      return alertAvailabilityList;
   }
   
   /**
    * Removes alert information from the ivr alert table
    * @param alertIDs list of alerts whose information needs to be removed
    */
   private void removeIVRServicedAlerts(List<Long> alertIDs)
   {
      // Null or empty input does nothing.
      if (ListUtil.isNotEmpty(alertIDs))
      {
         try
         {
            final Map<String, Object> params = new HashMap<String, Object>();
            params.put("userid", _authorizationManager.getUserID());
            params.put("alertIDs", alertIDs);
            // The delete runs in its own transaction and returns the affected row count.
            Integer rows = (Integer)executeNewTransaction(new BaseService.ServiceWork()
            {
               @Override
               public Object execute() throws Exception
               {
                  return _dao.updateMultiple("removeIVRServicedAlerts", params);
               }
            });
            // A count different from the number of IDs is only logged at info level.
            if (rows != alertIDs.size() && log.isInfoEnabled())
               log.info("One or more Alert IDs could not be removed from ivr alert table");
         }
         catch (Exception e)
         {
            if (log.isErrorEnabled())
            {
               log.error("One or more Alert IDs could not be removed from ivr alert table");
               log.error(e);
            }
         }
      }
   }

   /* (non-Javadoc)
    * @see com.ralnoro.finserv.creditfraud.ivr.service.IVRService#updateAlerts(java.util.List)
    */
   @Override
   public void updateAlerts(List<IVRAction> alertActions) throws IVRAlertsUpdateException
   {
      // Each action is inserted in its own transaction; failures are collected and thrown together
      // after the removals.
      List<Long> unavailableAlerts = new ArrayList<Long>();
      List<IVRAlertUpdateException> exceptions = new ArrayList<IVRAlertUpdateException>();

      for (final IVRAction ivrAction : alertActions)
      {
         try
         {
            executeNewTransaction(new BaseService.ServiceWork()
            {
               @Override
               public Object execute() throws Exception
               {
                  updateAlert(ivrAction);
                  return null;
               }
            });
         }
         catch (Exception e)
         {
            // Errors here are keyed by alert ID, not by request identity as in saveAlerts.
            exceptions.add(new IVRAlertUpdateException(new Long(ivrAction.getAlertID()), e));
         }

         // Availability is checked after the insert attempt, even when it failed, so an
         // unavailable alert is queued for removal either way.
         if (!ivrAction.isAlertAvailable())
         {
            unavailableAlerts.add(ivrAction.getAlertID());
         }
      }

      removeIVRServicedAlerts(unavailableAlerts);

      if (ListUtil.isEmpty(exceptions) == false)
         throw new IVRAlertsUpdateException(exceptions);
   }

   /**
    * Stamps the current user on the action, then inserts it with a single DAO call.
    */
   private void updateAlert(IVRAction alertAction) throws ServiceException
   {
      alertAction.setUsername(_authorizationManager.getUsername());
      alertAction.setUserID(_authorizationManager.getUserID());
      _dao.updateAndRetrieve("insertIVRAlertAction", alertAction);
   }

   /* (non-Javadoc)
    * @see com.ralnoro.finserv.creditfraud.ivr.service.IVRService#sendAutoFulfillments()
    */
   @Override
   public List<IVRFulfillment> sendAutoFulfillments() throws ServiceException
   {
      // No strategy, queue or fulfillment-type filter.
      return sendAutoFulfillments(null, null, null);
   }

   /**
    * Send auto fulfillment messages for the specified strategy/queue/autofulfillment type.  Continues
    * processing until a fetch yields no processed alerts or concurrent update is detected.
    *
    * @param strategyID strategy by which to filter.  Can be <code>null</code>.
    * @param queueID queue by which to filter.  Can be <code>null</code>.
    * @param fulfillmentType type of fulfillment by which to filter.  Can be <code>null</code>.
    *
    * @return list of processed alerts
    *
    * @throws ServiceException re-thrown by service layer
    */
   private List<IVRFulfillment> sendAutoFulfillments(final Long strategyID, final Long queueID, final String fulfillmentType) throws ServiceException
   {
      // Null filters are passed on as null parameters.
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("username", _authorizationManager.getUsername());
      params.put("strategyID", strategyID);
      params.put("queueID", queueID);
      params.put("serviceMethod", fulfillmentType);
      // Caps how many alerts each fetch returns; the loop keeps fetching batches.
      params.put("maxFulfillments", getMaxFulfillments());

      List<IVRFulfillment> ffResults = new ArrayList<IVRFulfillment>();
      boolean continueProcessingFulfillments = true;
      boolean contentionDetected = false;
      // Each pass fetches a batch and sends each item in its own transaction through the
      // "ivrService" bean from the app registry, not through this instance.
      while (continueProcessingFulfillments)
      {
         log.debug("Fetching auto fulfillment alerts");
         List<Action> fulfillments = _dao.retrieveList("getAutoFulfillmentAlerts", params);
         int fulfillmentsProcessed = 0;
         Exception exceptionThrown = null;

         log.debug("Fulfillment count: " + fulfillments.size());

         for (final Action fulfillment : fulfillments)
         {
            try
            {
               Action action = (Action) executeNewTransaction(new BaseService.ServiceWork()
               {
                  @Override
                  public Object execute() throws Exception
                  {
                     final IVRService service = (IVRService)AppRegistryFactory.getAppRegistry().getBean("ivrService");

                     return service.sendAutoFulfillment(fulfillment);
                  }
               });

               // The result is built from the action returned by sendAutoFulfillment, which
               // carries the newly assigned action ID.
               IVRFulfillment result = new IVRFulfillment();
               result.setAlertID(action.getAlertID());
               result.setActionID(action.getActionID());
               result.setAlertVersion(action.getAlertVersion());
               result.setFulfillmentType(action.getServiceMethod());
               result.setQueueID(action.getAlertQueue().getId());
               result.setStrategyID(action.getStrategyId());
               ffResults.add(result);
               fulfillmentsProcessed++;
            }
            // If contention is detected, stop processing no matter what.
            catch (OptimisticLockException e)
            {
               log.debug("Concurrent update detected.  Stopping auto fulfillments.");
               contentionDetected = true;
               break;
            }
            catch (Exception e)
            {
               e.printStackTrace();
               exceptionThrown = e;
            }
         }

         // Another pass runs only with no contention, a non-empty batch and at least one success;
         // for example a batch of 10 with 0 successes ends the loop instead of repeating.
         continueProcessingFulfillments = !contentionDetected && fulfillments.size() > 0 && fulfillmentsProcessed > 0;
         log.debug("Fulfillments processed:  " + fulfillmentsProcessed + " out of " + fulfillments.size());
         log.debug("Continue processing fulfillments:  " + continueProcessingFulfillments);
         if (exceptionThrown != null)
            sendEmailNotification(exceptionThrown);
      }
      log.debug("Auto fulfillment processing completed");

      // Lists each processed action ID with serverName so output from different servers can be
      // told apart.
      if (log.isDebugEnabled() && ffResults.size() > 0)
      {
         StringBuilder builder = new StringBuilder();
         builder.append("Fulfillment alerts processed by server\n--------------------------------------------------------\n");
         for (IVRFulfillment ff : ffResults)
         {
            builder.append(serverName).append("\t").append(ff.getActionID()).append("\n");
         }
         builder.append("Processed: " + ffResults.size());
         builder.append("\n--------------------------------------------------------\n");
         log.debug(builder.toString());
      }
      return ffResults;
   }

   /**
    * Send email when exceptions have occurred in processing autofulfillments.
    * @param e exception to report, cannot be null
    */
   private void sendEmailNotification(Exception e)
   {
      Map<String, Object> templateModel = new HashMap<String, Object>();
      // Retrieve root throwable.
      Throwable cause = e;
      // Walks to the root cause; its message is used, or its class name when the message is null.
      while (cause.getCause() != null)
      {
         cause = cause.getCause();
      }
      String errorMessage = cause.getMessage() == null ? cause.getClass().getName() : cause.getMessage();

      // The timestamp pattern comes from a system property; SimpleDateFormat throws
      // NullPointerException if it is missing.
      String timestampFormat = this.getConfigurationService().getSystemPropertyValue("webapp.date.time.format");

      templateModel.put("errorMessage", errorMessage);

      SimpleDateFormat timestampFormatter = new SimpleDateFormat(timestampFormat);
      templateModel.put("timestamp", timestampFormatter.format(new Date()));

      // _emailController must have been set by setEmailFrequencyController before this runs.
      _emailController.sendEmail("Autofulfillment Errors Detected", EMAIL_TEMPLATE, templateModel);
   }

   /* (non-Javadoc)
    * @see com.ralnoro.finserv.creditfraud.ivr.service.IVRService#sendAutoFulfillment(com.ralnoro.finserv.creditfraud.fcm.domain.Action)
    */
   @Override
   public Action sendAutoFulfillment(Action action) throws ServiceException, OptimisticLockException
   {
      // Stamps user and current time and sets both system and transaction blocks to "NC" with a
      // blank code and no end date.
      action.setUsername(_authorizationManager.getUsername());
      action.setActionDateTime(new Date());
      action.setSystemBlockAction("NC");
      action.setSystemBlockCode(" ");
      action.setSystemBlockUntil(null);
      action.setTransactionBlockAction("NC");
      action.setTransactionBlockCode(" ");
      action.setTransactionBlockUntil(null);

      // Without automatic demographics loading, an empty entity is built from the action's own IDs
      // and attached.
      if (!isAutoLoadDemographics())
      {
         Entity entity = EntityLoaderUtil.getEmptyEntity(action.getAlertType(), action.getEntityID(), action.getParentEntityID(), action.getParentEntityType(), action.getContactID(), action.getContactType(), action);
         action.setEntity(entity);
      }

      // Memo type "T" is set only when memo text exists.
      if (!StringUtil.isEmpty(action.getMemoText()))
         action.setMemoType("T");

      ActionWrapper wrappedAction = new ActionWrapper(action);

      Map<String, Object> params = new HashMap<String, Object>();
      params.put("wrapper", wrappedAction);
      params.put("action", action);
      log.debug("Alert ID:" + action.getAlertID());

      // A null result becomes an OptimisticLockException, which sendAutoFulfillments treats as
      // contention and stops.
      DataTransferMap<String, Number> result = (DataTransferMap<String, Number>) _dao.retrieve("insertFFAlertAction", params);
      if (result== null)
         throw new OptimisticLockException("Unable to get retrieve action ID");

      // A version that differs from the one the action was fetched with is a ServiceException, so
      // the loop records it and goes on to the next alert.
      if (!action.getAlertVersion().equals(result.getInt("alertVersion")))
         throw new ServiceException("Alert has been modified by an analyst or the system");

      Long alertActionID = result.getLong("alertActionID");
      log.debug("Alert Action ID: " + alertActionID);

      if (alertActionID == null)
         throw new ServiceException("Unable to get retrieve action ID");

      action.setActionID(alertActionID);

      // The fulfillment message is sent only after the action ID has been set on the action
      // wrapped for it.
      try
      {
         _dao.update("sendFulfillmentMessage", wrappedAction);
      }
      catch (NoRecordsUpdatedException e)
      {
         // No updated record fails this fulfillment with a ServiceException.
         throw new ServiceException("Unable to insert fulfillment record and send auto fulfillment message");
      }
      catch (PartialUpdateException pue)
      {
         // A partial update is saved for message recovery and the action is still returned as
         // processed.
         _messageRecoveryService.saveMessageFailure(MessageRecoveryService.MessageType.FULFILLMENT, action.getActionID(), action.getAlertID(), pue.getErrorCode(), pue.getMessage());
      }

      return action;
   }

   /* (non-Javadoc)
    * @see com.ralnoro.finserv.creditfraud.ivr.service.IVRService#canProceedWithAutoFulfillments(java.lang.Long)
    */
   @Override
   public Boolean canProceedWithAutoFulfillments(Long inactiveThreshold) throws ServiceException
   {
      // Passes the threshold in milliseconds and in seconds, for example 90000 becomes 90.0; a
      // null threshold throws NullPointerException.
      Map<String, Object> param = new HashMap<String, Object>();
      param.put("thresholdInMillis", inactiveThreshold);
      param.put("thresholdInSeconds", inactiveThreshold.longValue() / 1000d);
      // Boolean.valueOf gives true only for "true", ignoring case, and false for null or any other
      // text.
      String value = (String)_dao.retrieve("canProcessAutoFulfillments", param);

      return Boolean.valueOf(value);
   }

   /* (non-Javadoc)
    * @see com.ralnoro.finserv.creditfraud.ivr.service.IVRService#getAlertCount()
    */
   @Override
   public Long getAlertCount() throws ServiceException
   {
      // Uses the same acknowledgment timeout and default of 60 as getNewAlerts.
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("username", _authorizationManager.getUsername());
      params.put("userid", _authorizationManager.getUserID());
      params.put("timeout", getConfigurationService().getSystemPropertyValueAsInteger("ivr.acknowledgment.timeout", 60));
      return (Long)_dao.retrieve("getIVRAlertCount", params);
   }

   /**
    * Must be called before auto-fulfillment runs, because sendEmailNotification uses this
    * controller without a null check.
    */
   public void setEmailFrequencyController(EmailFrequencyController emailController)
   {
      this._emailController = emailController;
   }
}
