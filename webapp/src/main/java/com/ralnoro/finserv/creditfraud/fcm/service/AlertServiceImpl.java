/*
 * Manages the alert life cycle for fraud analysts: checking alerts out and back in, fetching the
 * next alert to work, creating alerts by hand or from a transaction, saving an analyst's action on
 * an alert, closing alerts, adding notes and lifting contact suspensions. Every database access
 * goes through the inherited _dao with a named statement and a parameter map, and most maps carry
 * the current username or user id from _authorizationManager. Both save paths first run
 * setActionProperties, which validates the action and fills in its derived fields (result,
 * resurface date, templates, memo type, group code and block codes) before anything is written.
 * The injected _transactionService supplies transaction table names, supported alert types and
 * analyst fraud markings, and _textProofs holds per-locale text rows loaded once through
 * setTextProofs.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.common.util.TypeLiteral;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.persistence.PartialUpdateException;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.fcm.domain.ResultSetting;
import com.ralnoro.finserv.creditfraud.fcm.domain.SystemBlock;
import com.ralnoro.finserv.creditfraud.fcm.util.ActionWrapper;
import com.ralnoro.finserv.creditfraud.fcm.util.EntityLoaderUtil;
import com.ralnoro.finserv.creditfraud.fcm.util.TransactionEntityStatus;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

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
 * Uses the _dao, _authorizationManager and configuration service that come from BaseService;
 * _transactionService must be injected through its setter before any transaction-related method
 * runs.
 */
public class AlertServiceImpl extends BaseService implements AlertService
{
    /**
     * Sentinel value for the system or transaction block field on an action: when the field holds
     * it, the existing block is removed rather than a new one added.
     */
    private static final String CLEAR_BLOCK = "clearBlock";

    /**
     * Far-future instant parsed in GMT, used as the next-service date when an action sets no
     * resurface time, so the alert does not come back on its own.
     */
    private static Date END_OF_TIME = DateUtil.convertToDate("31-DEC-9999 23:59:59:999", "dd-MMM-yyyy HH:mm:ss:SSS",
            DateUtil.GMT_TIMEZONE, Locale.US);

    /**
     * Block action codes written to the action: NC when the block field is blank, AD when a code
     * is being added and RM when clearBlock was requested.
     */
    private static final String BLOCK_ACTION_NO_CHANGE = "NC";
    private static final String BLOCK_ACTION_ADD = "AD";
    private static final String BLOCK_ACTION_REMOVE = "RM";

    /**
     * Code stored for a block when nothing changes; a single space is written instead of null.
     */
    private static final String SPACE = " ";
    
    private static final Log log = LogFactory.getLog(AlertServiceImpl.class);
    protected TransactionService _transactionService;
    /**
     * Text proof rows keyed by trimmed locale string, each list in input order; filled only by
     * setTextProofs.
     */
    private Map<String, List<DataTransferMap<String, Object>>> _textProofs;

    /**
     * Groups rows by runs of equal locale, so the input must be ordered by locale: with locales
     * en, en, fr, en the third en row starts a new list whose put replaces the first two rows
     * under en.
     */
    public void setTextProofs(List<DataTransferMap<String, Object>> textProofs)
    {
    	String prevLocale = null;
        // Each call discards the previous map entirely, so a reload never mixes old and new rows.
        _textProofs = new HashMap();
        List<DataTransferMap<String, Object>> currLocaleList = null;
        for(DataTransferMap<String, Object> dtm: textProofs)
        {
            String currLocale = dtm.getString("locale").trim();
            // prevLocale starts null, so the first row always opens a new list and currLocaleList
            // is set before the first add.
            if(!currLocale.equals(prevLocale))
            {
                prevLocale = currLocale;
                currLocaleList = new ArrayList<DataTransferMap<String, Object>>();
                _textProofs.put(currLocale, currLocaleList);
            }
            currLocaleList.add(dtm);
        }
        log.debug("Loaded Text Proofs.");
    }

   @Override
   public List<DataTransferMap<String, Object>> getTextProofs(Locale locale) throws ServiceException {
    	// Looks the rows up by Locale.toString(), for example en_US, so the stored locale values
    	// must use the same form; returns null when no rows were loaded for that locale.
    	return _textProofs.get(locale.toString()); 
    }

    /**
     * Locks the alert to the current user and returns it in one statement; force picks the
     * statement that takes the alert over from whoever holds it. No updated row becomes
     * OptimisticLockException, and a null result becomes ServiceException naming the alert id, so
     * callers never get null.
     */
    @Override
    public Alert checkoutAlert(Long alertID, boolean force) throws ServiceException, OptimisticLockException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("alertID", alertID);
        params.put("username", _authorizationManager.getUsername());

        Alert alert;
        if(force)
        {
            try
            {
                // On PostgreSQL the checkout statement runs with autocommit on; autocommit is set
                // back to false afterwards on every database, not only PostgreSQL.
                if (_dao.getProductName().equalsIgnoreCase("PostgreSQL")) {
                    _dao.setAutoCommit(true);
                }
                alert = _dao.get("forceCheckoutAndGetAlert", params, Alert.class);
                _dao.setAutoCommit(false);
                // prevUser is never put into params here, so it prints only if the statement
                // writes it back into the map; otherwise it logs null.
                log.debug("Force checkout of alert:" + alertID + " From user:"
                        + params.get("prevUser") + " To user" + params.get("username")
                        + ".....");
            }
            catch(NoRecordsUpdatedException e)
            {
                // NoRecordsUpdatedException means the alert's state changed after it was read,
                // which is reported as an optimistic lock conflict.
                throw new OptimisticLockException(
                        new ResourceEntry("fcm.exp.alertServiceImpl.alertStatusChanged.txt"));
            }

        }
        else
        {
            try
            {
                if (_dao.getProductName().equalsIgnoreCase("PostgreSQL")) {
                    _dao.setAutoCommit(true);
                }
                alert = _dao.get("checkoutAndGetAlert", params, Alert.class);
                _dao.setAutoCommit(false);
            }
            catch(NoRecordsUpdatedException e)
            {
                throw new OptimisticLockException(
                        new ResourceEntry("fcm.exp.alertServiceImpl.alertStatusChanged.txt"));
            }
        }
        if(alert == null)
        {
            throw new ServiceException(new ResourceEntry(
                    "fcm.exp.alertServiceImpl.checkoutAlert.msg1.fmt.txt", new String[]{alertID.toString()}));
        }
        return alert;
    }

    @Override
    public Alert getAlert(Long alertID) throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("alertID", alertID);
        params.put("username", _authorizationManager.getUsername());

        // The username goes along with the id; a null result is turned into ServiceException, so
        // the method never returns null.
        Alert alert = _dao.get("getAlert", params, Alert.class);

        if(alert == null)
        {
            throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.getAlert.msg1.txt"));
        }
        return alert;
    }

	@Override
    public Alert getNextAlert() throws ServiceException, NoMoreAlertsException
    {
        // Same autocommit handling as checkoutAlert: on for PostgreSQL during the statement, then
        // false on every database.
        if (_dao.getProductName().equalsIgnoreCase("PostgreSQL")) {
            _dao.setAutoCommit(true);
        }

        // Passes the username itself as the statement parameter rather than a map.
        Alert alert = _dao.get("getNextAlertForUser",
                _authorizationManager.getUsername(), Alert.class);
        _dao.setAutoCommit(false);
        
        // A null alert means nothing is available for this user and is signalled by
        // NoMoreAlertsException, separate from ServiceException for real errors.
        if(alert == null)
        {
            throw new NoMoreAlertsException();
        }
        return alert;
    }

    /**
     * Same as getNextAlert but restricted to one strategy, with the strategy id and username
     * passed in a map.
     */
    @Override
    public Alert getNextAlert(Long strategyId) throws ServiceException, NoMoreAlertsException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("strategyID",strategyId);
        params.put("username", _authorizationManager.getUsername());

        if (_dao.getProductName().equalsIgnoreCase("PostgreSQL")) {
            _dao.setAutoCommit(true);
        }

        Alert alert = _dao.get("getNextAlertForStrategy", params, Alert.class);
        _dao.setAutoCommit(false);
        if (alert == null)
        {
            throw new NoMoreAlertsException();
        }
        return alert;
    }
    
    /**
     * Checks run in order: required arguments, alert type access, contact suspension, then the
     * insert; parentEntityID, contactID and both optional types may be null. The first failing
     * check throws and nothing is written.
     */
    @Override
    public Alert createManualAlert(EntityType alertType, String alertValue, String parentEntityID, EntityType parentEntityType,
                                   String contactID, EntityType contactType, String multiOrgName,
            String userGroupCode, Long queueID, String alertReason) throws ServiceException
    {
    	//Check arguments
    	if(StringUtils.isEmpty(alertValue) || StringUtils.isEmpty(multiOrgName) ||
    	        StringUtils.isEmpty(userGroupCode) || queueID == null || alertType == null)
    	{
            throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.createManualAlert.illegalArguments.txt"));
    	}
    	
    	//Check if user is authorized for alert type
		if(!isAuthorizedForAlertType(alertType))
    	{
            throw new AuthorizationException(new ResourceEntry("fcm.exp.alertServiceImpl.createManualAlert.alertType.txt"));
    	}
		//Check if contact ID is suspended
		if(getSuspendUser(contactID, contactType, multiOrgName, alertType) != null)
		{
            throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.createManualAlert.suspended.txt"));
		}
    	
       	//Create alert
    	Map<String, Object> params = new HashMap<String, Object>();
    	params.put("alertType", alertType.getType());
    	params.put("alertValue", alertValue);
    	params.put("parentEntityID", parentEntityID);
        // The optional types are put only when present, so the statement sees the key missing
        // rather than mapped to null.
        if(parentEntityType != null)
        params.put("parentEntityType", parentEntityType.getType());
        params.put("contactID", contactID);
        if(contactType != null)
        params.put("contactType", contactType.getType());
        params.put("queueID", queueID);
    	params.put("username", _authorizationManager.getUsername());
    	params.put("multiOrgName", multiOrgName);
    	params.put("groupCode", userGroupCode);
        params.put("alertReason", alertReason);

    	// The newManualAlert statement both creates the alert and returns it; a null result is
    	// reported as a creation failure.
    	Alert alert = _dao.get("newManualAlert", params, Alert.class);
        if(alert == null)
        {
            throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.createManualAlert.msg1.txt"));
        }    	
    	return alert;
    }

    /**
     * Any non-null id returned by the lookup counts as an existing alert.
     */
    private Boolean isAlertExisting(EntityType alertType, String alertValue, String multiOrgName)
                        throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("alertType", alertType);
        params.put("alertValue", alertValue);
        params.put("multiOrgName", multiOrgName);

        Long id = _dao.get("checkForAlertExistence", params, Long.class);
        return id != null;
    }
    
    /**
     * Access is granted when the lookup for this alert type and user id returns any row; the value
     * itself is not inspected.
     */
    private Boolean isAuthorizedForAlertType(EntityType alertType) throws ServiceException
    {
    	Map<String, Object> params = new HashMap<String, Object>();
    	params.put("alertType", alertType);
    	params.put("userid", _authorizationManager.getUserID());
    	
    	Integer check = _dao.get("getAlertTypeAccess", params, Integer.class);
    	return (check != null);
    }

    @Override
    public List<DataTransferMap<String, Object>> getAlertsServiced() throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", _authorizationManager.getUsername());
        params.put("userid", _authorizationManager.getUserID());
        return _dao.getAll("getAlertsServiced", params, ITypeLiteral.DTMSO.refClass());
    }

	/**
	 * Same as the three-argument form with keepCheckout false.
	 */
	@Override
	public void saveAction(Action userAction, Alert alert) throws ServiceException,
			OptimisticLockException {
		saveAction(userAction, alert, false);
	}

	/**
	 * setActionProperties runs first and may throw before anything is written; then the
	 * transaction marking is saved if it applies, then the action. The marking call comes before
	 * the saveAction update, so an optimistic lock failure on the update is raised after the
	 * marking call has already run.
	 */
	@Override
	public void saveAction(Action userAction, Alert alert, boolean keepCheckout) throws ServiceException,
			OptimisticLockException 
	{
		setActionProperties(userAction);
		
		log.info("Saving Action for Alert=" + userAction.getAlertID());
		if(log.isDebugEnabled())
		{
			log.debug(userAction.toString());
		}

        try
		{
			ActionWrapper wrapper = new ActionWrapper(userAction);
			// keepCheckout is handed to the statement as the string Y or N.
			wrapper.setKeepCheckout(keepCheckout ? "Y" : "N");

            // resultId is set only when setActionProperties found a matching ResultSetting, so
            // results without one never mark transactions.
            if ((userAction.getAlertType().isTranMarkInd())
                    && (userAction.getResultId() != null))
            {
                // Only the NEGATIVE result type marks the alert's transactions as fraud (true);
                // POSITIVE, UNKNOWN or any other type marks them false.
                Boolean fraudMarking = new Boolean("NEGATIVE".equals(userAction.getResultType()));
                _transactionService.saveAnalystMarking(
                        Long.valueOf(userAction.getAlertID()), fraudMarking);
            }
			
			_dao.update("saveAction", wrapper);
        }
        catch(NoRecordsUpdatedException e)
        {
            throw new OptimisticLockException(
                    new ResourceEntry("fcm.exp.alertServiceImpl.alertStatusChanged.txt"));
        }
        catch(PartialUpdateException pue)
        {
        	// A partial update only prints its stack trace; the method then returns normally as if
        	// the save succeeded.
        	pue.printStackTrace();
        }
    }

    @Override
    public void saveActionAndTransactions(Action userAction, Alert alert,
            Map<String, String> confirmedFraudTxnMap, Map<String, String> nonFraudTxnMap)
            throws ServiceException, OptimisticLockException
    {
		saveActionAndTransactions(userAction, alert, confirmedFraudTxnMap, nonFraudTxnMap, false);
    }

    /**
     * Builds one marking per transaction id from both maps, saves the markings only when at least
     * one exists, then saves the action with the keep-checkout flag; a failed action update
     * surfaces as OptimisticLockException.
     */
    @Override
    public void saveActionAndTransactions(Action userAction, Alert alert,
            Map<String, String> confirmedFraudTxnMap, Map<String, String> nonFraudTxnMap, boolean keepCheckout)
            throws ServiceException, OptimisticLockException
    {
        setActionProperties(userAction);

        log.info("Saving Action & Transaction for Alert=" + userAction.getAlertID());
        if(log.isDebugEnabled())
        {
            log.debug(userAction.toString());
        }

        ActionWrapper wrapper = new ActionWrapper(userAction);
        wrapper.setKeepCheckout(keepCheckout ? "Y" : "N");

        List<TransactionMarkingParams> lstParams = new ArrayList<TransactionMarkingParams>();
        // Confirmed-fraud entries are added before non-fraud ones; an id present in both maps
        // yields two markings, one true and one false, saved in that order.
        addToTransactionMarkingParamsList(lstParams, confirmedFraudTxnMap, true, userAction);
        addToTransactionMarkingParamsList(lstParams, nonFraudTxnMap, false, userAction);
          
        try
        {
            if(!lstParams.isEmpty()) {
                _transactionService.saveAnalystMarkings(lstParams);
            }
            _dao.update("saveAction", wrapper);
        }
        catch(NoRecordsUpdatedException e)
        {
            throw new OptimisticLockException(
                    new ResourceEntry("fcm.exp.alertServiceImpl.alertStatusChanged.txt"));
        }
        catch(PartialUpdateException pue) {
            // A partial update is logged at error level and not rethrown.
            log.error(pue);
        }
    }
    
    /**
     * Builds table=value pairs joined by |, for example {A: "1,2", B: null} with tables TA and TB
     * gives TA=1,2|| and then TA=1,2| after trimming; types with no table add nothing, an empty
     * map gives an empty string and a null map gives null.
     */
    private String toTransactionString(Map<String, String> txnMap)
    {
        if(txnMap == null)
        {
            return null;
        }

        StringBuilder cfBuffer = new StringBuilder();
        for(Map.Entry<String, String> e: txnMap.entrySet())
        {
            String txnTable = _transactionService.getTransactionTableName(e.getKey());
            if(txnTable != null)
            {
                if(e.getValue() != null)
                {
                    cfBuffer.append(txnTable).append("=").append(e.getValue());
                }
                // the separator is appended even if e.getValue() is null
                cfBuffer.append("|");
            }
        }
        // Drops the trailing separator left by the last entry that had a table.
        if(cfBuffer.length() > 0)
        {
            cfBuffer.deleteCharAt(cfBuffer.length() - 1);
        }
        return cfBuffer.toString();
    }

    /**
     * Each map value is a comma-separated id list split into one marking per id, skipping empty
     * pieces: "101,,102" becomes markings for 101 and 102. Entries whose transaction type has no
     * table, or whose value is null, are skipped, and a null map adds nothing.
     */
    private void addToTransactionMarkingParamsList(List<TransactionMarkingParams> list,
            Map<String, String> txnMap, boolean fraudMarking, Action userAction)
    {
        if(txnMap == null)
        {
            return;
        }
        if(list == null) {
            list = new ArrayList<TransactionMarkingParams>();
        }

        for(Map.Entry<String, String> e: txnMap.entrySet())
        {
            String      tranType = e.getKey();
            String      txnTable = _transactionService.getTransactionTableName(tranType);
            
            if(txnTable != null && e.getValue() != null)
            {
                String[] tranIDs = e.getValue().split(",");
                for (String tranID : tranIDs) {
                    if (tranID != null && !tranID.isEmpty()) {
                        // Every marking carries the alert's type, id, initial version and username
                        // from the action, and the last field is always null here.
                        list.add(new TransactionMarkingParams(tranID, tranType, fraudMarking,
                                                userAction.getAlertType(), userAction.getAlertID(),
                                                userAction.getAlertInitVersion(), txnTable,
                                                userAction.getUsername(), null));
                    }
                }
            }
        }
    }

    /**
     * Lists the alerts checked out to the current user, matched by username and user id.
     */
    @Override
    public List<DataTransferMap<String, Object>> getCheckedOutAlerts() throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", _authorizationManager.getUsername());
        params.put("userid", _authorizationManager.getUserID());
        return _dao.getAll("getCheckedOutAlerts", params, ITypeLiteral.DTMSO.refClass());
    }
    
    /**
     * Returns one row of information for the given alert, looked up together with the current
     * user's name and id.
     */
    @Override
    public DataTransferMap<String, Object> getAlertPreCheckoutInfo(Long alertId) throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", _authorizationManager.getUsername());
        params.put("userid", _authorizationManager.getUserID());
        params.put("alertId", alertId);
        return _dao.get("getAlertPreCheckoutInfo", params, ITypeLiteral.DTMSO.refClass());
    }

	/**
	 * set the system properties for action, includes 
	 * end date for suspension and removal, affiliated with the action
	 * 
	 * @param action the action need to set properties
	 * @throws ServiceException
	 */
	@SuppressWarnings("unchecked")
	private void setActionProperties(Action action) throws ServiceException
	{
		// Captured once so an immediate resurface time and the action timestamp hold the same
		// instant.
		Date nowDT = new Date();
		
		// Loads every property under the analyst.alert prefix once; the template switch and both
		// maximum block lengths are read from this one map.
		DataTransferMap<String, String> props = 
			getConfigurationService().getSystemPropertyValuesByPrefix("analyst.alert");
		boolean enableTemplateSelection = props.getBooleanValue("analyst.alert.enableTemplateSelection");
		
		// A blank call result is rejected before any other property is touched, so a failed
		// validation leaves the action unchanged.
		String result = action.getCallResult();
		if(StringUtil.isEmptyIgnoreSpace(result))
		{
			throw new ServiceException(
                    new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg1.txt"));
		}

		// The queue's setting for this result decides resurfacing, reroute, fraud type and block
		// rules; null means the queue sets no constraints.
		ResultSetting rs = action.getAlertQueue().getCallResultSetting(result);
        
        // With no setting, resultId and resultType stay unset, so saveAction later skips
        // transaction marking, and the block checks below treat every block as allowed.
        if(rs == null)
        {
            //No ResultSetting constraints for the set of ResultSettings, consider this disposition to be Post-Contact Unknown
        	resurface(action, (Date) null);
        }
		else
		{
            action.setResultId(rs.getId());
            action.setResultType(rs.getType());		

		// For UNKNOWN results the fraud type is cleared, a reroute queue is required and checked
		// when rerouting is enabled, and the first enabled resurface option sets the next service
		// time.
		if(rs.isTypeUnknown())
		{
			action.setFraudType(null);
			
	    	//This may or may not be set depending on the AlertTypeQueue settings
			//It is allowed only if re-routing is enabled and a queue to route to is selected.
			if(rs.isAllowRerouteToEnabled())
	    	{
	    		// When rerouting is enabled a target queue is mandatory and must be in the
	    		// setting's allowed list; otherwise any queue chosen by the analyst is cleared.
	    		if(action.getRerouteToQueue() == null)
	    		{
                    throw new ServiceException(
                            new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg3.txt"));
	    		}
	    		
	    		// Validate that the selected queue is one the result setting allows rerouting to
	    		if(!rs.getAllowRerouteTo().contains(action.getRerouteToQueue()))
	    		{
                    throw new ServiceException(
                            new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.invalidRerouteQueue.txt"));
	    		}
	    	}
	        else
	    	{
	    		action.setRerouteToQueue(null);
	    	}			

	    	// Immediate resurfacing applies only when rerouting is also enabled; otherwise the
	    	// minutes option is tried next, where 30 minutes gives now plus 30 * 60 * 1000 =
	    	// 1,800,000 ms, computed in long through the 1000L factor.
	    	if(rs.isImmediatelyEnabled() && rs.isAllowRerouteToEnabled())
	    	{
				//Immediate resurfacing
	    		action.setResurfaceDateTime(nowDT);
	    	}
	    	else if(rs.isMinutesEnabled() && rs.getMinutes() != null)
	    	{
				//Time-in-minutes resurfacing
				action.setResurfaceDateTime(
					new Date(System.currentTimeMillis() + rs.getMinutes() * 60 * 1000L));
			}
			else if(rs.isNextDayEnabled())
			{
				// Next day means exactly 24 hours from now (86,400,000 ms, which fits in an int),
				// not the start of the following calendar day.
				action.setResurfaceDateTime(new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000));
			}
			else if(rs.isTimestampEnabled())
			{
				// With the timestamp option the analyst's own resurface time is kept as given and
				// must be present.
				if(action.getResurfaceDateTime() == null)
				{
                    throw new ServiceException(
                            new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg4.txt"));
				}
			}
			else
			{
			    // No option enabled: the null resurface time later makes the next service
			    // END_OF_TIME.
			    action.setResurfaceDateTime(null);
			}
	    }
		else if(rs.isTypePositive())
    	{
	    	// Positive results clear reroute, fraud type and resurface time, so the next service
	    	// becomes END_OF_TIME.
	    	action.setRerouteToQueue(null);
	    	action.setFraudType(null);
	    	action.setResurfaceDateTime(null);
    	}
		else if(rs.isTypeNegative())
    	{
    		// Negative results require a fraud type from the setting's allowed list, then clear
    		// reroute and resurface, so they also resurface at END_OF_TIME.
    		if(StringUtil.isEmptyIgnoreSpace(action.getFraudType()))
    		{
                throw new ServiceException(
                        new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg5.txt"));
    		}

    		// Validate the selected fraud type against the ones the result setting allows
    		if(!rs.getFraudTypes().contains(action.getFraudType()))
    		{
                throw new ServiceException(
                        new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.invalidReasonCode.txt"));
    		}

    		action.setRerouteToQueue(null);
    		action.setResurfaceDateTime(null);
    	}
		//Resurface at the chosen time, or never if none was set
		resurface(action, action.getResurfaceDateTime() != null ? 
						  action.getResurfaceDateTime() : END_OF_TIME);
    }

		// With template selection on, every channel whose send flag is set needs a template host
		// key and every unflagged channel has its template id and key cleared; with it off all six
		// template fields are cleared.
		if(enableTemplateSelection)
		{
			if(action.isSendEmailFlag())
			{
				if(action.getEmailTemplateHostKey() == null)
				{
                    throw new ServiceException(
                            new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg7.txt"));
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
                    throw new ServiceException(
                            new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg8.txt"));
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
                    throw new ServiceException(
                            new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg9.txt"));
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

		// A memo type already set is kept; otherwise it becomes T when a memo template id is
		// present and F when not.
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

		// The acting username is always overwritten with the logged-in user, whatever the caller
		// put on the action.
		action.setUsername(_authorizationManager.getUsername());

        // The strategy group code wins, and the user group code is the fallback; a blank code
        // counts as missing. For example strategy "  " and user "G1" give G1, and if both are
        // blank the action is rejected. The system block and transaction block checks follow, then
        // the action timestamp is set to nowDT.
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
                throw new ServiceException(
                        new ResourceEntry("fcm.exp.alertServiceImpl.setActionProperties.msg10.txt"));
            }
        }
        
		// validate the expiration for system block
		setSystemBlockProperties(action, result, rs, props);
		
		// validate the expiration for transaction block
		setTransactionBlockProperties(action, result, rs, props);
				
		// set action date time
		action.setActionDateTime(nowDT);
		
	}

	/**
	 * Sets the system block action, code and end date from the analyst's choice, checked against
	 * the result setting when there is one. Blank means no change, clearBlock means remove the
	 * entity's current block, and any other value adds that code with an optional end date.
	 */
	private void setSystemBlockProperties(Action action, String result, 
					ResultSetting settings, DataTransferMap<String, String> props) 
							throws ServiceException {
		
		// Read even when no block is requested, so the property has to be present in the loaded
		// map.
		int maxSystemBlockDays = props.getIntValue("analyst.alert.maxSystemBlockDays");
		if (StringUtil.isEmptyIgnoreSpace(action.getSystemBlock())) {
			action.setSystemBlockAction(BLOCK_ACTION_NO_CHANGE);
			action.setSystemBlockCode(SPACE);
			action.setSystemBlockUntil(null);
		} else {
							
			// Removing needs the setting to allow removal, and the code written is the one in the
			// entity's first system block.
			if (CLEAR_BLOCK.equals(action.getSystemBlock())) {
				// clear the block on customer.

				if (settings != null && !settings.isRemoveSystemBlock()) {
                    throw new ServiceException(
                            new ResourceEntry("fcm.exp.alertServiceImpl.setSystemBlockProperties.msg2.txt"));
				}
				
				action.setSystemBlockAction(BLOCK_ACTION_REMOVE);
				action.setSystemBlockCode(action.getEntity().getSystemBlock1().getCode());
			    action.setSystemBlockUntil(null);	
						} else {
			    
	            // Adding needs the setting to allow applying blocks and to list this particular
	            // code; with no setting both checks are skipped.
	            if (settings != null && !settings.isApplySystemBlock()) {
	                throw new ServiceException(
	                        new ResourceEntry("fcm.exp.alertServiceImpl.setSystemBlockProperties.msg3.txt"));
	           }

                if(settings != null && !settings.isSystemBlockAllowed(action.getSystemBlock()))
                {
                    throw new ServiceException(new ResourceEntry(
                            "fcm.exp.alertServiceImpl.setSystemBlockProperties.msg4.fmt.txt",
                            new String[]{action.getSystemBlock()}));
                }

	            //validate the block differs from an active one already on the entity.
	            SystemBlock sysCode1 = action.getEntity().getSystemBlock1();
	            // Rejects re-adding the same code while the entity's block is still active; an
	            // expired block or a different code passes. The entity's code is trimmed before
	            // comparing.
	            if (sysCode1.hasCode() && !sysCode1.isExpired() && 
                    action.getSystemBlock().equals(sysCode1.getCode().trim())) {
                    throw new ServiceException(
                            new ResourceEntry("fcm.exp.alertServiceImpl.setSystemBlockProperties.msg5.fmt.txt",
                                    new String[]{action.getSystemBlock()}));
	           }

			    //add the system block
			    action.setSystemBlockAction(BLOCK_ACTION_ADD);
			    action.setSystemBlockCode(action.getSystemBlock());

			    // validate block until
			    Date blockUntil = action.getSystemBlockUntil();
			    // Now is shifted into the analyst's time zone so that an end date the analyst
			    // entered is compared on the same clock.
			    Date todayAnalystTimeZone = 
                     DateUtil.convertTimeZoneOnly(new Date(), TimeZone.getTimeZone(action.getAnalystTimeZone()));
	
                // A null end date means the block has no end and skips both limits. Otherwise the
                // limit is the end of the day maxSystemBlockDays from now in the analyst's zone:
                // for 30 days the seconds count 2,592,000 is an int, and multiplying by 1000L
                // gives 2,592,000,000 ms as a long, past the int range.
                if (blockUntil != null) {
	                // should not be before now in the analyst time zone
                    if (blockUntil.before(todayAnalystTimeZone)) 
					    {
                            throw new ServiceException(
                                new ResourceEntry("fcm.exp.alertServiceImpl.setSystemBlockProperties.msg6.txt"));
					    }
							
	                // should be before max allowed suspension date time
                    Date maxActionUntilDate = DateUtil.setTimeToEndOfDay(
                        System.currentTimeMillis() + (maxSystemBlockDays) *24*60*60*1000L,
                        TimeZone.getTimeZone(action.getAnalystTimeZone()));
                    if (blockUntil.after(maxActionUntilDate)) {
                    throw new ServiceException(
                        new ResourceEntry("fcm.exp.alertServiceImpl.setSystemBlockProperties.msg7.txt"));
	                }
						}
						}
		}
	}
	
	/**
	 * Same three cases as the system block (blank, clearBlock, add), with a do-not-disturb check
	 * before either change and no check against an already active code of the same value.
	 */
	private void setTransactionBlockProperties(Action action, String result, 
			ResultSetting settings, DataTransferMap<String, String> props) throws ServiceException {
		
		int maxTransactionBlockDays = props.getIntValue("analyst.alert.maxTransactionBlockDays");
		
		if (StringUtil.isEmptyIgnoreSpace(action.getTransactionBlock())) {
			action.setTransactionBlockAction(BLOCK_ACTION_NO_CHANGE);
			action.setTransactionBlockCode(SPACE);
			action.setTransactionBlockUntil(null);
						}
			else 
			{
                // A DND contact rejects any transaction block change, including clearBlock; a
                // blank field never reaches this check.
                if (action.getEntity().isDndContact()) {
                    throw new ServiceException(
                            new ResourceEntry("fcm.exp.alertServiceImpl.setTransactionBlockProperties.msg1.txt"));
                }
                
	            if(CLEAR_BLOCK.equals(action.getTransactionBlock())) {
	        	// clear the transaction block on customer. 
	        	if (settings != null && !settings.isRemoveTransactionBlock()) {
                    throw new ServiceException(
                            new ResourceEntry("fcm.exp.alertServiceImpl.setTransactionBlockProperties.msg3.txt"));
	           } 
	        	
	           action.setTransactionBlockAction(BLOCK_ACTION_REMOVE);
	           // Removing writes the code from the entity's current transaction block; the setting
	           // must allow removal if one exists.
	           action.setTransactionBlockCode(action.getEntity().getTransactionBlock().getCode()); 
			       action.setTransactionBlockUntil(null); 		
						} else {
	             // add the transaction block
                if (settings != null && !settings.isApplyTransactionBlock()) {
                    throw new ServiceException(
                            new ResourceEntry("fcm.exp.alertServiceImpl.setTransactionBlockProperties.msg2.txt"));
                }

                if(settings != null &&
                        !settings.isTransactionBlockAllowed(action.getTransactionBlock()))
                {
                    throw new ServiceException(new ResourceEntry(
                            "fcm.exp.alertServiceImpl.setTransactionBlockProperties.msg4.fmt.txt",
                            new String[]{action.getTransactionBlock()}));
	          }
	
	           action.setTransactionBlockAction(BLOCK_ACTION_ADD);
	           action.setTransactionBlockCode(action.getTransactionBlock());
	       
	           // validate block until
	           Date blockUntil = action.getTransactionBlockUntil();
	           Date todayAnalystTimeZone = 
				         DateUtil.convertTimeZoneOnly(new Date(), TimeZone.getTimeZone(action.getAnalystTimeZone()));
	    
	           // A null end date leaves the block open-ended; otherwise it must lie between now in
	           // the analyst's zone and the end of the day maxTransactionBlockDays from now, using
	           // the same long arithmetic as the system block.
	           if (blockUntil != null) {
	             // should not be before now in the analyst time zone
                if (blockUntil.before(todayAnalystTimeZone))
				         {
                    throw new ServiceException(
                            new ResourceEntry("fcm.exp.alertServiceImpl.setTransactionBlockProperties.msg5.txt"));
				         }
	           // should be before max allowed suspension date time
                Date maxActionUntilDate = DateUtil.setTimeToEndOfDay(
                    System.currentTimeMillis() + (maxTransactionBlockDays) * 24 * 60 * 60 * 1000L,
                    TimeZone.getTimeZone(action.getAnalystTimeZone()));
				         if (blockUntil.after(maxActionUntilDate)) 
				         {
                    throw new ServiceException(
                        new ResourceEntry("fcm.exp.alertServiceImpl.setTransactionBlockProperties.msg6.txt"));
	           }
			      }
			}
		}
	}

    /**
     * Wraps epoch milliseconds in a Date and delegates to the Date overload.
     */
    private void resurface(Action action, long millis)
    {
        resurface(action, new Date(millis));
    }

    /**
     * Stores the date as the action's next service time; null is passed through unchanged.
     */
    private void resurface(Action action, Date date)
    {
        action.setNextService(date);
    }

    /**
     * Setter injection for the transaction service used by the save, marking and transaction-based
     * alert methods.
     */
    public void setTransactionService(TransactionService transactionService)
    {
        _transactionService = transactionService;
    }
    
    /************** Checks for manual alert creation ***************/
	/**
	 * Restricts the creation of manual alerts 
	 *  1-if a non-closed alert already exists, cannot create a second alert for same ID/multiOrg
	 *  2-if user not authorized for alert type, cannot create an alert of that type
	 *  3-if the entity ID or multi-org ID is missing, cannot create an alert
	 *  4-if the contact is suspended, cannot create an alert for it
	 *
	 * @param entity
	 * @throws ServiceException on any create alert action
	 */
	@Override
	public void validateManualAlertCreation(Entity entity) throws ServiceException
	{
		// Checks run in a fixed order and the first failure throws: open alert, alert type access,
		// entity id, multi-org id, then contact suspension. When the entity's current alert is
		// CLOSED it is first handed to EntityLoaderUtil.copyMultiOrgItem, and the later checks
		// read the entity again.
		String ID = entity.getEntityID();
		EntityType entityType = entity.getEntityType();		
		
		//Check if an alert already exists for one or more of the supplied IDs and is open.
        Alert alert = entity.getCurrentAlert();
        // If this alert is closed, the alert info should be refreshed before checking further
        if(alert != null && "CLOSED".equals(StringUtils.trim(alert.getAlertStatus())))
        {
            EntityLoaderUtil.copyMultiOrgItem(entity, alert);
        }

        // The database existence check runs only when the entity carries no current alert; a
        // closed current alert skips both this check and the next.
        if(entity.getCurrentAlert() == null && isAlertExisting(entityType, ID, entity.getOrgNodeName()))
		{
            if (log.isDebugEnabled()) {
                log.debug("Alert already exists for " + entityType + " " + ID);
            }
            throw new ServiceException(
                new ResourceEntry("fcm.alert.manualAlertNotPermitted.activeAlertExists.txt"));
        }
        // The current alert's status is trimmed before the comparison, so padded CLOSED values
        // still count as closed.
        if (entity.getCurrentAlert() != null &&
                !"CLOSED".equals(entity.getCurrentAlert().getAlertStatus().trim())) {
        	if (log.isDebugEnabled()) {
            log.debug("A non-closed alert already exists for " + entityType + " " + ID);
	        }
            throw new ServiceException(
                new ResourceEntry("fcm.alert.manualAlertNotPermitted.activeAlertExists.txt"));
            }
            
    	//Check alert type authorization.
		if(!isAuthorizedForAlertType(entityType))
		{
			if (log.isDebugEnabled()) {
		        log.debug("User is not authorized to create an alert for " + entityType);
			}
            throw new ServiceException(new ResourceEntry(
                "fcm.alert.manualAlertNotPermitted.userAccessRestriction.txt"));
		}
        if(StringUtil.isEmptyIgnoreSpace(ID))
        {
            if (log.isDebugEnabled()) {
                log.debug("Entity ID is missing");
            }
            throw new ServiceException(
                new ResourceEntry("fcm.alert.manualAlertNotPermitted.idsMissing.txt"));
		}
        // A missing org node id gives the demographics message for entities that are not real-time
        // and the multi-org message for real-time ones.
        if(entity.getOrgNodeId() == null)
        {
            log.debug("Multi-org ID is missing");
            if(!entity.isRealTime())
            {
                throw new ServiceException(
                        new ResourceEntry("fcm.alert.manualAlertNotPermitted.demograhicsMissing.txt"));
            }

            throw new ServiceException(
                new ResourceEntry("fcm.alert.manualAlertNotPermitted.multiOrgMissing.txt"));
		}
        // The message carries the name of the user who suspended the contact.
        String suspendUser = getSuspendUser(entity.getContactID(), entity.getContactType(),
                                            entity.getOrgNodeName(), entity.getEntityType());
        if(suspendUser != null)
        {
            if(log.isDebugEnabled())
            {
                log.debug("Contact ID is currently suspended by " + suspendUser);
            }
            throw new ServiceException(
                new ResourceEntry("fcm.alert.manualAlertNotPermitted.suspended.fmt.txt",
                                  new String[]{suspendUser}));
		}
    }
    
    /**
     * Returns the user holding a suspension on this contact for the alert type and org, or null
     * when there is none or when contactID or contactType is null.
     */
    private String getSuspendUser(String contactID, EntityType contactType, String multiOrgName,
                                  EntityType alertType) throws ServiceException
    {
    	if((contactID == null) || (contactType == null))
    	{
    		return null;
    	}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", _authorizationManager.getUsername());
		params.put("contactID", contactID);
        params.put("contactType", contactType.getType());
		params.put("multiOrgName", multiOrgName);
        params.put("alertType", alertType.getType());
		return _dao.get("getSuspendUser", params, String.class);
    }

    /************** Create Alert From Transaction ***************/

    @Override
    public Alert createAlertFromTransaction(Long txnID, String txnAcronym,
                         EntityType alertType, Alert sourceAlert, String alertReason)
                         throws ServiceException
    {
    	//Arguments validation
    	if(txnID == null || txnAcronym == null || alertType == null || sourceAlert == null)
    	{
            throw new ServiceException(
                    new ResourceEntry("fcm.exp.alertServiceImpl.createAlertFromTxn.illegalArguments.txt"));
    	}

        // The new alert records the source alert's id, initial version and type, and goes into the
        // source alert's queue.
        Long sourceAlertID = sourceAlert.getId();
        Integer sourceAlertInitVersion = sourceAlert.getInitVersion();
        EntityType sourceAlertType = sourceAlert.getAlertType();
        Long queueID = sourceAlert.getQueue().getId(); // new alert uses the same queue
    	
        return doCreateAlertFromTransaction(txnID, txnAcronym, alertType, queueID, 
                sourceAlertID, sourceAlertInitVersion, sourceAlertType, alertReason);
    }

    /**
     * Overload with no source alert: the caller picks the queue and the source fields are passed
     * as null.
     */
    @Override
    public Alert createAlertFromTransaction(Long txnID, String txnAcronym,
                         EntityType alertType, Long queueID, String alertReason)
                         throws ServiceException
    {
    	//Arguments validation
    	if(txnID == null || txnAcronym == null || alertType == null || queueID == null)
    	{
            throw new ServiceException(
                    new ResourceEntry("fcm.exp.alertServiceImpl.createAlertFromTxn.illegalArguments.txt"));
    	}
    	
        return doCreateAlertFromTransaction(txnID, txnAcronym, alertType, queueID, 
                                            null, null, null, alertReason);
    }

    /**
     * Checks the user's access to the alert type, resolves the table for the acronym, makes sure
     * the table supports the alert type, reads the entity values from the transaction, then
     * creates the alert from the returned row plus the extra keys added below.
     */
    private Alert doCreateAlertFromTransaction(Long txnID, String txnAcronym,
                         EntityType alertType, Long queueID, Long sourceAlertID,
                         Integer sourceAlertInitVersion, EntityType sourceAlertType, String alertReason)
                         throws ServiceException
    {
    	//Check alert type authorization.
    	if(!isAuthorizedForAlertType(alertType))
    	{
            throw new AuthorizationException(new ResourceEntry("fcm.exp.alertServiceImpl.createAlertFromTxn.alertType.txt"));
    	}
    	
    	//Resolve the transaction table for the acronym
        String tranTableName = _transactionService.getTransactionTableName(txnAcronym);
        // An unknown acronym is logged with the transaction id and reported as an illegal
        // argument.
        if(tranTableName == null)
    	{
            log.error("Failed to retrieve transaction data for alert creation, tran_id=" + txnID + ", acronym=" + txnAcronym);
            throw new ServiceException(
                    new ResourceEntry("fcm.exp.alertServiceImpl.createAlertFromTxn.illegalArguments.txt"));
    	}
        EntityType contactType = EntityType.valueOf(alertType.getContactType());
        EntityType parentAlertType = EntityType.valueOf(alertType.getParentType());
        EntityType existingContactType = null;
        EntityType existingParentAlertType = null;
        // Check if the transaction table supports the alert type.
        List<String> types = _transactionService.getSupportedAlertTypes(txnAcronym);
        // The alert type itself must be supported by the table; the contact and parent types
        // derived from it are used only when the table supports them too, otherwise their field
        // names go to the lookup as null.
        if(!types.contains(alertType.getType()))
        {
            log.error(String.format("Transaction does not support the alert type: table=%s, alert type=%s.",
                                    tranTableName, alertType.getType()));
            throw new ServiceException(
                    new ResourceEntry("fcm.exp.alertServiceImpl.createAlertFromTxn.notSupportedAlertType.txt"));
    	}
        if(contactType != null && types.contains(contactType.getType()))
		{
            existingContactType = contactType;
        }
        if(parentAlertType != null && types.contains(parentAlertType.getType()))
        {
            existingParentAlertType = parentAlertType;
		}

        // The returned map is both checked and reused as the statement parameters, so it must hold
        // the ENTITY_VALUE key.
        Map<String, Object> params = _transactionService.getTransactionReclassfyAlertData(txnID, tranTableName,
                alertType.getFieldName(), existingParentAlertType != null ? existingParentAlertType.getFieldName() : null,
                existingContactType != null ? existingContactType.getFieldName() : null);
        if(params == null || params.isEmpty())
        {
            log.error(String.format("Failed to retrive transaction data for alert creation: tranID=%s, table=%s.",
                                    txnID, tranTableName));
            throw new ServiceException(
                    new ResourceEntry("fcm.exp.alertServiceImpl.createAlertFromTxn.illegalArguments.txt"));
        }
        // ENTITY_VALUE is cast to String and must be non-empty.
        if(params.get("ENTITY_VALUE")==null || ((String)params.get("ENTITY_VALUE")).isEmpty())
        {
            log.error(String.format("Entity value is empty for alert creation: tranID=%s, table=%s, field=%s.",
                                    txnID, tranTableName, alertType.getFieldName()));
            throw new ServiceException(
                new ResourceEntry("fcm.exp.alertServiceImpl.createAlertFromTxn.missingEntityValue.txt"));
        }
        
    	//Create alert
        params.put("entityType", alertType.getType());
        // These keys are added onto the transaction row map, so the create statement sees the
        // transaction columns and the alert settings together.
        params.put("parentType", existingParentAlertType != null ? existingParentAlertType.getType() : null);
        params.put("contactType", existingContactType != null ? existingContactType.getType() : null);
        params.put("queueID", queueID);
        params.put("sourceAlertID", sourceAlertID);
        params.put("sourceAlertInitVersion", sourceAlertInitVersion);
        params.put("sourceAlertType", sourceAlertType != null ? sourceAlertType.getType() : null);
        params.put("username", _authorizationManager.getUsername());
        params.put("alertReason", alertReason);

        // A null result from the create statement is reported as a creation failure.
        Alert alert = _dao.get("createAlertFromTransaction", params, Alert.class);
        if(alert == null)
        {
            throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.createAlertFromTxn.msg1.txt"));
        }
        return alert;
    }

    /**
     * Releases the current user's checkout of the alert; no updated row means the alert changed or
     * is not held, which is reported as an optimistic lock conflict.
     */
    @Override
    public void uncheckoutAlert(Long alertID) throws ServiceException, OptimisticLockException
    {
    	Map<String, Object> params = new HashMap<String, Object>();
        params.put("alertID", alertID);
        params.put("username", _authorizationManager.getUsername());

        try
        {
            _dao.update("uncheckoutAlert", params);
            if(log.isDebugEnabled())
	        {
                log.debug("Uncheckout of alert: " + alertID + " by user " + params.get("username"));
            }
        }
        catch(NoRecordsUpdatedException e)
        {
            throw new OptimisticLockException(
                    new ResourceEntry("fcm.exp.alertServiceImpl.alertStatusChanged.txt"));
        }
    }

    /**
     * Deletes this contact's suspension for the tenant org under the current username; no deleted
     * row is treated as nothing to undo and is only logged at debug level.
     */
    @Override
    public void unsuspendContact(EntityType contactType, String ContactID, Integer tenantMultiOrgId)
            throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("contactID", ContactID);
        params.put("contactType", contactType.getType());
        params.put("tenantMultiOrgId",tenantMultiOrgId);
        params.put("username", _authorizationManager.getUsername());
        
        try
        {
            _dao.delete("unsuspendContact", params);
            if(log.isDebugEnabled())
            {
                log.debug("Unsuspend contact by user " + params.get("username"));
            }
        }
        catch(NoRecordsUpdatedException e)
        {
            if(log.isDebugEnabled())
            {
                log.debug("No suspension records for user " + params.get("username"));
            }
        }
    }

    /**
     * Deletes every suspension recorded under the current username; an empty result is logged, not
     * thrown.
     */
    @Override
    public void unsuspendAll() throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", _authorizationManager.getUsername());
        
        try
        {
            _dao.delete("unsuspendAll", params);
            if(log.isDebugEnabled())
            {
                log.debug("Unsuspend all by user " + params.get("username"));
            }
        }
        catch(NoRecordsUpdatedException e)
        {
            if(log.isDebugEnabled())
            {
                log.debug("No suspension records for user " + params.get("username"));
            }
        }
    }

    /**
     * Returns the alert id for the entity value, type and org, or null when the lookup finds none.
     */
    @Override
    public Long getAlertIdByEntity(EntityType entityType, String entityValue, String multiOrgName) throws ServiceException
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("entityValue", entityValue);
        params.put("entityType", entityType.getType());
        params.put("multiOrgName", multiOrgName);
        Long alertId = _dao.get("getAlertIdByEntity", params, Long.class);

        return alertId;
    }

    /**
     * Reports whether the type maps to a table; any exception from the lookup is logged and
     * treated as unsupported.
     */
    @Override
    public boolean isTransactionTypeSupported(String tranType)
    {
    	try
    	{
	    	return _transactionService.getTransactionTableName(tranType) != null;
    	}
    	catch(Exception e)
    	{
    		log.error("Error when validating transaction type: " + tranType, e);
    		return false;
    	}
    }

	/**
	 * Builds one status per alert type the transaction table supports, fills in the entity values
	 * read from the transaction and, when at least one value exists, adds the alert id and queue
	 * id of entities already alerted. The result order follows HashMap iteration, not the
	 * supported-type order.
	 */
	@Override
    public List<TransactionEntityStatus> getEntityAlertedStatusOnTransaction(Long txnID, String txnAcronym)
                                        throws ServiceException
	{
    	List<String> alertTypes = _transactionService.getSupportedAlertTypes(txnAcronym);
        if(log.isDebugEnabled())
        {
            log.debug("# of supported alert types = " + alertTypes.size());
        }
    	Map<String, TransactionEntityStatus> entityStatus = new HashMap<String, TransactionEntityStatus>();
    			
    	List<EntityType> entityTypes = new ArrayList<EntityType>();
        for (String type : alertTypes)
        {
    		EntityType entityType = EntityType.valueOf(type);
    		TransactionEntityStatus status = new TransactionEntityStatus();
            status.setTranID(txnID);
    		status.setEntityType(entityType);
    		entityStatus.put(type, status);
    		entityTypes.add(entityType);
    	}
        String tranTableName = _transactionService.getTransactionTableName(txnAcronym);
        if(log.isDebugEnabled())
        {
            log.debug(String.format("Getting entity values from transaction: tranID=%s tranTable=%s",
                                    txnID, tranTableName));
        }
        Map<String, Object> tranData = _transactionService.getEntityValuesOnTransaction(txnID, tranTableName, entityTypes);
        List<TransactionEntityStatus> result = new ArrayList<TransactionEntityStatus>();
        boolean hasEntityValue = false;
        for(String type : entityStatus.keySet())
        {
            TransactionEntityStatus status = entityStatus.get(type);
			result.add(status);
			
			// Types with no value on the transaction stay in the result with a null entity value.
			String value = (String)tranData.get(type);
            if(value != null)
            {
				hasEntityValue = true;
				status.setEntityValue(value);
			}
		}
		// With no entity values there is nothing to look up, so the statuses are returned without
		// the alerted-info query.
		if(!hasEntityValue)
		{
			return result;
        }
        if(log.isDebugEnabled())
        {
            log.debug("Getting alerted info of entities");
        }
		Map<String, Object> params = new HashMap<String, Object>();
        // The org id comes from the MULTI_ORG_ID entry of the transaction data.
        params.put("multiOrgId", tranData.get("MULTI_ORG_ID"));
		params.put("entityStatus", entityStatus.entrySet());
		List<Map<String, Object>> alertedInfo = _dao.getAll("getEntityAlertedInfo", params, ITypeLiteral.MAP_SO.refClass());
		for(Map info : alertedInfo)
		{
            // Each row updates the status object already placed in result, so the returned list
            // reflects these ids without being rebuilt.
            TransactionEntityStatus status = entityStatus.get(info.get("ALERT_TYPE"));
            status.setAlertID((Long)info.get("ALERT_ID"));
            status.setQueueID((Long)info.get("QUEUE_ID"));
            if(log.isDebugEnabled())
            {
                log.debug(String.format("alertType=%s, alertID=%s, queueID=%s", info.get("ALERT_TYPE"),
                                        info.get("ALERT_ID"), info.get("QUEUE_ID")));
            }
		}
		
		return result;
	}    	

    /**
     * Writes a memo for the alert with the contact flags and the whole action as parameters;
     * returns false when the statement updates no row and true otherwise.
     */
    @Override
    public Boolean insertAlertNote(Action action) throws ServiceException {
        String alertAvailable = new String();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("alertID", action.getAlertID());
        params.put("memoPreview", action.getMemoPreview());
        params.put("memoText", action.getMemoText());
        params.put("invalidContactDetails", action.isInvalidContactDetails());
        params.put("msgHomePhoneFlag", action.isMsgHomePhoneFlag());
        params.put("msgWorkPhoneFlag", action.isMsgWorkPhoneFlag());
        params.put("msgMobilePhoneFlag", action.isMsgMobilePhoneFlag());
        params.put("action", action);
        params.put("userID", _authorizationManager.getUserID());
        params.put("username", _authorizationManager.getUsername());
        params.put("alertAvailable", alertAvailable);

        try{
            _dao.updateAndRetrieve("insertAlertNote", params);
        }catch(NoRecordsUpdatedException e){
            return false;
        }

        return true;
    }

    /**
     * Closes the alert for the current user id; initTranId and lastTranTimestamp are added only
     * when non-null. Returns false when no row was updated.
     */
    @Override
    public Boolean closeAlert(Alert alert, Long initTranId, Date lastTranTimestamp) throws ServiceException {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("alertId", alert.getId());
        params.put("userid", _authorizationManager.getUserID());
        if(initTranId != null) {
            params.put("initTranId", initTranId);
        }
        if (lastTranTimestamp != null) {
            params.put("lastTranTimestamp", lastTranTimestamp);
        }

        try {
            _dao.update("closeAlert", params);
        } catch(NoRecordsUpdatedException e) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns the memo rows for the given action ids as a raw List.
     */
    @Override
    public List getActionMemoContents(List<Long> actionIds) throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("actionIds", actionIds);
        return _dao.getAll("getActionMemoContents", params, ITypeLiteral.DTMSO.refClass());
    }
}
