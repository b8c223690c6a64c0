/*
 * Handles an analyst's work on fraud alerts: checking alerts out and back in, fetching the next
 * alert, creating alerts by hand or from a transaction, lifting suspensions, and saving the
 * analyst's action on an alert. Each database step runs a named statement on _dao, usually with a
 * parameter map that carries the current username from _authorizationManager. A save first runs
 * setActionProperties, which checks the call result against the queue's ResultSetting and derives
 * resurface time, template, memo, group code and block fields. It then marks transactions through
 * _transactionService and runs the "saveAction" update. A NoRecordsUpdatedException from a
 * checkout or update becomes an OptimisticLockException, while a PartialUpdateException during a
 * save is recorded with _messageRecoveryService and not thrown; text proofs are kept in memory
 * grouped by locale, so setTextProofs must run before getTextProofs.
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
 * Provides the user-facing methods assigned to the users.
 *
 */
public class AlertServiceImpl extends BaseService implements AlertService {

    //private constants
    private static final String CLEAR_BLOCK = "clearBlock";
    /**
     * Fixed far-future GMT instant, parsed once at class load, used as the next-service time when
     * a result setting matched but no resurface time was derived.
     */
    private static Date END_OF_TIME = DateUtil.convertToDate("31-DEC-9999 23:59:59:999",
            "dd-MMM-yyyy HH:mm:ss:SSS", DateUtil.GMT_TIMEZONE, Locale.US);

    /**
     * Block action codes written onto the Action by setSystemBlockProperties and
     * setTransactionBlockProperties: no change, add and remove.
     */
    private static final String BLOCK_ACTION_NO_CHANGE = "NC";
    private static final String BLOCK_ACTION_ADD = "AD";
    private static final String BLOCK_ACTION_REMOVE = "RM";

    /**
     * Block code stored when no block change is asked for, used in place of null.
     */
    private static final String SPACE = " ";


    private static final Log log = LogFactory.getLog(AlertServiceImpl.class);

    /**
     * Set through its setter; used only to record a PartialUpdateException raised while saving an
     * action.
     */
    protected MessageRecoveryService _messageRecoveryService;

    /**
     * Set through its setter; supplies transaction table names, analyst markings and the
     * transaction data read when an alert is created from a transaction.
     */
    protected TransactionService _transactionService;

    /**
     * Text proof rows keyed by trimmed locale string; null until setTextProofs has run.
     */
    private Map<String, List<DataTransferMap<String, Object>>> _textProofs;


    /**
     * Groups the given text proofs by their locale.
     */
    public void setTextProofs(List<DataTransferMap<String, Object>> textProofs) {
        // Grouping compares each row only with the previous row, so rows of one locale must be
        // contiguous; if a locale appears again after another locale, a fresh list replaces the
        // earlier one in the map. Example: en_US, en_US, fr_FR gives two lists, holding 2 rows and
        // 1 row.
        String prevLocale = null;
        // Each call builds a new map, so proofs from an earlier call are dropped.
        _textProofs = new HashMap<String, List<DataTransferMap<String, Object>>>();
        List<DataTransferMap<String, Object>> currLocaleList = null;
        for (DataTransferMap<String, Object> dtm : textProofs) {
            String currLocale = dtm.getString("locale").trim();
            if (!currLocale.equals(prevLocale)) {
                prevLocale = currLocale;
                currLocaleList = new ArrayList<DataTransferMap<String, Object>>();
                _textProofs.put(currLocale, currLocaleList);
            }
            // currLocaleList is set before first use, because the first trimmed locale never
            // equals the initial null prevLocale.
            currLocaleList.add(dtm);
        }
        log.debug("Loaded Text Proofs.");
    }

    /** {@inheritDoc} */
    @Override
    public List<DataTransferMap<String, Object>> getTextProofs(Locale locale) throws ServiceException {
        // Looked up by Locale.toString(), so Locale.US reads the key "en_US"; a locale with no
        // rows returns null.
        return _textProofs.get(locale.toString());
    }


    /** {@inheritDoc} */
	@Override
	public Alert checkoutAlert(Long alertID, boolean force)
			throws ServiceException, OptimisticLockException {
		// Checkout parameters: the alert and the current user taking it.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("alertID", alertID);
		params.put("username", _authorizationManager.getUsername());
        Alert alert;
        // force picks the statement that takes the alert even when another user holds it;
        // otherwise the plain checkout statement is used.
        if(force) {
            try {
            	alert = (Alert) _dao.retrieve("forceCheckoutAndGetAlert", params);
            	// prevUser is read back from the params map after the call; this method never puts
            	// it there.
            	log.debug("Force checkout of alert:" + alertID + " From user:" + params.get("prevUser") + " To user" + params.get("username") + ".....");
            } catch (NoRecordsUpdatedException e) {
                // A checkout that touched no row means the alert's state changed in the meantime,
                // reported as an optimistic lock failure.
                throw new OptimisticLockException(
                                                  new ResourceEntry("fcm.exp.alertServiceImpl.alertStatusChanged.txt"));
            }
        } else {
            try {
            	alert = (Alert) _dao.retrieve("checkoutAndGetAlert", params);
            } catch (NoRecordsUpdatedException e) {
                throw new OptimisticLockException(
                                                  new ResourceEntry("fcm.exp.alertServiceImpl.alertStatusChanged.txt"));
            }
        }
		// A checkout that returns no alert without raising an exception fails with the alert ID
		// formatted into the message.
		if (alert == null) {
			throw new ServiceException(new ResourceEntry(
					"fcm.exp.alertServiceImpl.checkoutAlert.msg1.fmt.txt",
					new String[] { alertID.toString() }));
		}
		return alert;
	}


    /** {@inheritDoc} */
    @Override
    public Alert getAlert(Long alertID) throws ServiceException {
        // The username is sent along with the ID, so the statement can take the current user into
        // account.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("alertID", alertID);
        params.put("username", _authorizationManager.getUsername());

        Alert alert = (Alert) _dao.retrieve("getAlert", params);

        // No alert for this ID and user is a ServiceException, never a null return.
        if (alert == null) {
            throw new ServiceException(
                    new ResourceEntry("fcm.exp.alertServiceImpl.getAlert.msg1.txt"));
        }

        return alert;
    }



    /** {@inheritDoc} */
    @Override
    public Alert getNextAlert() throws ServiceException, NoMoreAlertsException {

        // Here the username itself is the statement parameter, not a map.
        Alert alert = (Alert) _dao.retrieve("getNextAlertForUser", _authorizationManager.getUsername());

        // A null result means nothing is waiting for this user; callers get the checked
        // NoMoreAlertsException.
        if (alert == null) {
            throw new NoMoreAlertsException();
        }

        return alert;
    }

    /** {@inheritDoc} */
    @Override
    public Alert getNextAlert(Long strategyId) throws ServiceException, NoMoreAlertsException {
    	// Same as the no-argument form, but limited to one strategy and sent as a map with the
    	// username.
    	Map<String, Object> params = new HashMap<String, Object>();
    	params.put("strategyID", strategyId);
    	params.put("username", _authorizationManager.getUsername());

    	Alert alert = (Alert) _dao.retrieve("getNextAlertForStrategy", params);

        if (alert == null) {
            throw new NoMoreAlertsException();
        }
        return alert;
    }


    /** {@inheritDoc} */
    @Override
    public Alert createManualAlert(EntityType alertType, String alertValue, String parentEntityID,
                            EntityType parentEntityType, String contactID, EntityType contactType,
                            String multiOrgName, String userGroupCode, Long queueID) throws
                                      ServiceException {

        // check for required inputs
        if (StringUtils.isEmpty(alertValue) || StringUtils.isEmpty(multiOrgName) ||
            StringUtils.isEmpty(userGroupCode) ||  queueID == null || alertType == null) {
            // Checks run in order and stop at the first failure: required inputs first, all before
            // any database call; parentEntityID, parentEntityType, contactID and contactType may
            // be null.
            throw new ServiceException(new ResourceEntry(
                    "fcm.exp.alertServiceImpl.createManualAlert.illegalArguments.txt"));
        } else if (!(isAuthorizedForAlertType(alertType))) {
            // A missing right to this alert type raises AuthorizationException rather than a plain
            // ServiceException.
            throw new AuthorizationException(
                    new ResourceEntry("fcm.exp.alertServiceImpl.createManualAlert.alertType.txt"));
        } else if (getSuspendUser(contactID, contactType, multiOrgName, alertType) != null) {
        	// getSuspendUser returns null when contactID or contactType is null, so the suspension
        	// check only takes effect when both are given.
        	throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.createManualAlert.suspended.txt"));
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("alertType", alertType.getType());
        params.put("alertValue", alertValue);
        params.put("parentEntityID", parentEntityID);
        // The type keys are left out when the types are null, while the ID keys are always put,
        // possibly as null.
        if (parentEntityType != null) {
        	params.put("parentEntityType", parentEntityType.getType());
        }
        params.put("contactID", contactID);
        if (contactType != null) {
        	params.put("contactType", contactType.getType());
        }
        params.put("queueID", queueID);
        params.put("username", _authorizationManager.getUsername());
        params.put("multiOrgName", multiOrgName);
        params.put("groupCode", userGroupCode);

        // The statement creates the alert and returns it; a null result is turned into a
        // ServiceException.
        Alert alert = (Alert) _dao.retrieve("newManualAlert", params);

        if (alert == null) {
            throw new ServiceException(new ResourceEntry(
                    "fcm.exp.alertServiceImpl.createManualAlert.msg1.txt"));
        }

        return alert;
    }

    /** Checks to see if an alert already exists in the system.  The (entity type, entity id, multi organization) combination
     *  must be unique.
     *
     * @param alertType The entity type of the alert record.
     * @param alertValue The entity ID value of the alert.
     * @param multiOrgName The multi-organization name to which the entity belongs.
     * @return true if the alert already exists in the system, false otherwise.
     * @throws ServiceException
     */
    private Boolean isAlertExisting(EntityType alertType, String alertValue,
    		                        String multiOrgName) throws ServiceException {
    	// The EntityType object itself is placed in the map, not its getType() code.
    	Map<String, Object> params = new HashMap<String, Object>();
    	params.put("alertType", alertType);
    	params.put("alertValue", alertValue);
    	params.put("multiOrgName", multiOrgName);

    	Long id = (Long)_dao.retrieve("checkForAlertExistence", params);

    	// Any returned ID counts as an existing alert.
    	return id != null;
    }

	/** Checks to see if the user is authorized to create or view alerts of
	 * a certain entity type.
	 * @param alertType The entity type of interest.
	 * @return True if the user has authorization to perform actions on alert entities
	 * of the input type, false otherwise or if information could not be retrieved.
	 */
	private Boolean isAuthorizedForAlertType(EntityType alertType) throws ServiceException {
    	// As with isAlertExisting, the EntityType object is passed as is, together with the user
    	// ID.
    	Map<String, Object> params = new HashMap<String, Object>();
    	params.put("alertType", alertType);
    	params.put("userid", _authorizationManager.getUserID());

    	Integer check = (Integer)_dao.retrieve("getAlertTypeAccess", params);

    	// Any non-null Integer grants access, 0 included; only a null result denies it.
    	return check != null;
	}


    /** {@inheritDoc} */
    @Override
    public List<DataTransferMap<String, Object>> getAlertsServiced() throws ServiceException {
        // Both the username and the user ID are sent for the current user.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", _authorizationManager.getUsername());
		params.put("userid", _authorizationManager.getUserID());

        return (List<DataTransferMap<String, Object>>) _dao.retrieveList("getAlertsServiced", params);

    }

    /** {@inheritDoc} */
    @Override
    public void saveAction(Action userAction) throws ServiceException,
                                                     OptimisticLockException {
        // Defaults keepCheckout to false.
        this.saveAction(userAction, false);
    }

    /** {@inheritDoc} */
    @Override
    public void saveAction(Action userAction, boolean keepCheckout) throws ServiceException,
                                                     OptimisticLockException {

        // Validation and field derivation come first; a ServiceException there stops the save
        // before anything is written, though the Action may already be partly changed.
        setActionProperties(userAction);

        log.info("Saving Action for Alert=" + userAction.getAlertID());

        if (log.isDebugEnabled()) {
            log.debug(userAction.toString());
        }

            try {

                ActionWrapper wrapper = new ActionWrapper(userAction);
                // The flag goes to the statement as "Y" or "N" on the wrapper, not on the Action.
                wrapper.setKeepCheckout(keepCheckout?"Y":"N");

                // Marking needs an alert type flagged for transaction marking and a matched result
                // setting, since resultId is only set when the queue has a setting for the call
                // result. Fraud is marked true only for result type exactly "NEGATIVE".
                if(userAction.getAlertType().isTranMarkInd() && userAction.getResultId() != null) {
                    Boolean fraudMarking = new Boolean("NEGATIVE".equals(userAction.getResultType()));
                    _transactionService.saveAnalystMarking(Long.valueOf(userAction.getAlertID()), fraudMarking);
                }

                // The marking call precedes the action update, and both share this try, so their
                // exceptions are handled the same way.
                _dao.update("saveAction", wrapper);
            } catch (NoRecordsUpdatedException e) {
                // No updated row means the alert changed since it was loaded.
                throw new OptimisticLockException(
                      new ResourceEntry("fcm.exp.alertServiceImpl.alertStatusChanged.txt"));
            } catch (PartialUpdateException pue) {
            	// A partial update does not fail the call: it is printed, recorded as a
            	// FULFILLMENT failure with the action ID, alert ID, error code and message, and
            	// the method returns normally.
            	pue.printStackTrace();
                _messageRecoveryService.saveMessageFailure(MessageRecoveryService.MessageType.FULFILLMENT,
                        Long.valueOf(userAction.getActionID()), Long.valueOf(userAction.getAlertID()),
                        pue.getErrorCode(), pue.getMessage());
            }


    }

    @Override
    public void saveActionAndTransactions(Action userAction, Map<String, String> confirmedFraudTxnMap,
    		Map<String, String> nonFraudTxnMap) throws ServiceException, OptimisticLockException {
    	// Defaults keepCheckout to false.
    	this.saveActionAndTransactions(userAction, confirmedFraudTxnMap, nonFraudTxnMap, false);
    }

    @Override
    public void saveActionAndTransactions(Action userAction, Map<String, String> confirmedFraudTxnMap,
    		Map<String, String> nonFraudTxnMap, boolean keepCheckout) throws ServiceException, OptimisticLockException {
    	// Same validation and derivation as saveAction, run before any marking is built.
    	setActionProperties(userAction);
    	log.info("Saving Action & Transaction for Alert=" + userAction.getAlertID());

    	if (log.isDebugEnabled()) {
    		log.debug(userAction.toString());
    	}

    	ActionWrapper wrapper = new ActionWrapper(userAction);
        wrapper.setKeepCheckout(keepCheckout?"Y":"N");

    	// One marking per transaction ID: entries from the confirmed-fraud map are marked true,
    	// those from the non-fraud map false.
    	List<TransactionMarkingParams> lstParams = new ArrayList<TransactionMarkingParams>();
        addToTransactionMarkingParamsList(lstParams, confirmedFraudTxnMap, true, userAction);
        addToTransactionMarkingParamsList(lstParams, nonFraudTxnMap, false, userAction);

        try {
        	// The markings call is skipped when no usable ID was found; the action update always
        	// runs. Unlike saveAction, no alert-type marking check is made here.
        	if(!lstParams.isEmpty()) {
        		_transactionService.saveAnalystMarkings(lstParams);
        	}
        	_dao.update("saveAction", wrapper);
        } catch (NoRecordsUpdatedException e) {
        	throw new OptimisticLockException(
        			new ResourceEntry("fcm.exp.alertServiceImpl.alertStatusChanged.txt"));
        } catch (PartialUpdateException pue) {
        	// As in saveAction, the partial update is logged and recorded and not rethrown.
        	log.error(pue);
        	_messageRecoveryService.saveMessageFailure(MessageRecoveryService.MessageType.FULFILLMENT,
        			Long.valueOf(userAction.getActionID()), Long.valueOf(userAction.getAlertID()),
        			pue.getErrorCode(), pue.getMessage());
        }
    }

    /**
     * Builds "TABLE=ids" segments joined by "|" for entries whose type maps to a table; an entry
     * with a null value still adds its separator. Example: A to "1,2" and B to null, with both
     * tables known, gives "TA=1,2||", trimmed to "TA=1,2|".
     */
    private String toTransactionString(Map<String, String> txnMap) {
        if(txnMap == null) return null;

        final StringBuilder cfBuffer = new StringBuilder();
        for(Map.Entry<String, String> e : txnMap.entrySet()) {
            String txnTable = _transactionService.getTransactionTableName(e.getKey());
            if(txnTable != null) {
                if(e.getValue() != null) {
                    cfBuffer.append(txnTable).append("=").append(e.getValue());
                }
                cfBuffer.append("|");
            }
        }
        // Drops the trailing separator; a null map gives null, an empty map gives "".
        if(cfBuffer.length() > 0) cfBuffer.deleteCharAt(cfBuffer.length()-1);

        return cfBuffer.toString();
    }

    private void addToTransactionMarkingParamsList(List<TransactionMarkingParams> list, Map<String, String> txnMap, boolean fraudMarking,
    		Action userAction) {
    	// A null map adds nothing.
    	if(txnMap==null) return;
    	if(list == null) list = new ArrayList<TransactionMarkingParams>();
    	for(Map.Entry<String, String> e: txnMap.entrySet()) {
    		String tranType = e.getKey();
    		String txnTable = _transactionService.getTransactionTableName(tranType);
    		if(txnTable!=null && e.getValue() !=null) {
    			// IDs are split on commas and not trimmed; empty pieces are skipped, so "101,,102"
    			// gives 101 and 102, while "101, 102" gives "101" and " 102". Entries with no
    			// table or a null value add nothing.
    			String[] tranIDs = e.getValue().split(",");
    			for(String tranID: tranIDs) {
    				if(tranID!=null && !tranID.isEmpty()) {
    					// Alert type, ID, init version and username all come from the Action, so
    					// setActionProperties must have set the username first.
    					list.add(new TransactionMarkingParams(tranID, tranType, fraudMarking,
                                userAction.getAlertType(), userAction.getAlertID(), userAction.getAlertInitVersion(),
                                txnTable, userAction.getUsername(), null));
    				}
    			}
    		}
    	}
    }

    /** {@inheritDoc} */
    @Override
    public List<DataTransferMap<String, Object>> getCheckedOutAlerts() throws ServiceException {
        // Lists the alerts held by the current user, sent as both username and user ID.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", _authorizationManager.getUsername());
		params.put("userid", _authorizationManager.getUserID());

        return (List<DataTransferMap<String, Object>>) _dao.retrieveList("getCheckedOutAlerts",
                                                                         params);
    }

    @Override
    public DataTransferMap<String, Object> getAlertPreCheckoutInfo(Long alertId)
    		throws ServiceException {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", _authorizationManager.getUsername());
		params.put("userid", _authorizationManager.getUserID());
		// Note the key spelling "alertId" here, unlike "alertID" in the checkout statements.
		params.put("alertId", alertId);

        // Read through _dao.get, typed by the DTMSO reference class.
        return (DataTransferMap<String, Object>) _dao.get("getAlertPreCheckoutInfo", params, ITypeLiteral.DTMSO.refClass());
    }

    /**
     * Validates the fields in the incoming Action and sets properties based on
     * what was input by the user.
     *
     */
    private void setActionProperties(Action action) throws ServiceException {
        // One timestamp is taken and used both for an immediate resurface and for the action time,
        // so the two match.
        final Date nowDT = new Date();
        // The "analyst.alert" properties are read once and passed on to the block checks.
        DataTransferMap<String, String> props = getConfigurationService().getSystemPropertyValuesByPrefix("analyst.alert");

        boolean enableTemplateSelection = props.getBooleanValue("analyst.alert.enableTemplateSelection");

        String result = action.getCallResult();

        // A blank call result is rejected before the queue lookup.
        if (StringUtil.isEmptyIgnoreSpace(result)) {
            throw new ServiceException(new ResourceEntry(
                    "fcm.exp.alertServiceImpl.setActionProperties.msg1.txt"));
        }

        // The queue maps the call result to its ResultSetting; with no setting the next-service
        // time is set to null and all result-type handling is skipped.
        ResultSetting rs = action.getAlertQueue().getCallResultSetting(result);

        if (rs == null) {
            resurface(action, null);
        } else {
            // resultId and resultType are later read by saveAction to decide on transaction
            // marking.
            action.setResultId(rs.getId());
            action.setResultType(rs.getType());

            // An unknown-type result clears the fraud type, then settles rerouting and
            // resurfacing.
            if (rs.isTypeUnknown()) {
                action.setFraudType(null);

                // With rerouting enabled the analyst must pick a queue from the setting's allowed
                // list; with it disabled any chosen queue is cleared.
                if (rs.isAllowRerouteToEnabled()) {
                    if (action.getRerouteToQueue() == null) {
                        throw new ServiceException(new ResourceEntry(
                                "fcm.exp.alertServiceImpl.setActionProperties.msg3.txt"));
                    } else if (!rs.getAllowRerouteTo().contains(action.getRerouteToQueue())) {
                        throw new ServiceException(new ResourceEntry(
                                "fcm.exp.alertServiceImpl.setActionProperties.invalidRerouteQueue.txt"));
                        // throw invalid queue
                    }
                } else {
                    action.setRerouteToQueue(null);
                }

                // Options are checked in this order: immediate (only when rerouting is also
                // enabled), minutes, next day, analyst timestamp, else none. Example: 30 minutes
                // gives now plus 1,800,000 ms.
                if (rs.isImmediatelyEnabled() && rs.isAllowRerouteToEnabled()) {
                    action.setResurfaceDateTime(nowDT);
                } else if (rs.isMinutesEnabled() && rs.getMinutes() != null) {
                    action.setResurfaceDateTime(new Date(System.currentTimeMillis() +
                                                         (rs.getMinutes().intValue() * 60 * 1000L)));
                } else if (rs.isNextDayEnabled()) {
                    // Next day is now plus 86,400,000 ms, not the start of the next calendar day.
                    action.setResurfaceDateTime(new Date(System.currentTimeMillis() +
                                                         (24 * 60 * 60 * 1000)));
                } else if (rs.isTimestampEnabled()) {

                    // With the timestamp option the analyst's own resurface time is kept and must
                    // be present.
                    if (action.getResurfaceDateTime() == null) {
                        throw new ServiceException(new ResourceEntry(
                                "fcm.exp.alertServiceImpl.setActionProperties.msg4.txt"));
                    }
                } else {
                    action.setResurfaceDateTime(null);
                }
            } else if (rs.isTypePositive()) {
                // A positive result clears reroute, fraud type and resurface time.
                action.setRerouteToQueue(null);
                action.setFraudType(null);
                action.setResurfaceDateTime(null);
            } else if (rs.isTypeNegative()) {
                // A negative result needs a fraud type from the setting's list; reroute and
                // resurface are then cleared.
                if (StringUtil.isEmptyIgnoreSpace(action.getFraudType())) {
                    throw new ServiceException(new ResourceEntry(
                            "fcm.exp.alertServiceImpl.setActionProperties.msg5.txt"));
                } else if (!rs.getFraudTypes().contains(action.getFraudType())) {
                    throw new ServiceException(new ResourceEntry(
                            "fcm.exp.alertServiceImpl.setActionProperties.invalidReasonCode.txt"));
                }

                action.setRerouteToQueue(null);
                action.setResurfaceDateTime(null);

            }

            // The next-service time is the resurface time if one is set, else END_OF_TIME, so
            // positive and negative results always get END_OF_TIME.
            resurface(
                    action,
                    action.getResurfaceDateTime() != null ? action.getResurfaceDateTime()
                            : END_OF_TIME);

        }

        // With template selection on, each channel whose send flag is set needs a template host
        // key, and a channel not sent has its template fields cleared; only the host key is
        // checked, not the template ID.
        if (enableTemplateSelection) {

            if (action.isSendEmailFlag()) {
                if(action.getEmailTemplateHostKey() == null) {
                    throw new ServiceException(new ResourceEntry(
                            "fcm.exp.alertServiceImpl.setActionProperties.msg7.txt"));
                }
                // do nothing -- all is well
            } else {
                // clear email properties
                action.setEmailTemplateID(null);
                action.setEmailTemplateHostKey(null);
            }

            if (action.isSendLetterFlag()) {
                if(action.getLetterTemplateHostKey() == null) {
                    throw new ServiceException(new ResourceEntry(
                            "fcm.exp.alertServiceImpl.setActionProperties.msg8.txt"));
                }
                // do nothing -- all is well
            } else {
                // clear letter properties
                action.setLetterTemplateID(null);
                action.setLetterTemplateHostKey(null);
            }

            if (action.isSendSmsFlag()) {
                if(action.getSmsTemplateHostKey() == null) {
                    throw new ServiceException(new ResourceEntry(
                            "fcm.exp.alertServiceImpl.setActionProperties.msg9.txt"));
                }
                // do nothing -- all is well
            } else {
                // clear SMS properties
                action.setSmsTemplateID(null);
                action.setSmsTemplateHostKey(null);
            }

        } else {

            // With template selection off, all six template fields are cleared whatever the send
            // flags say; the flags themselves are left as they are.
            action.setLetterTemplateID(null);
            action.setLetterTemplateHostKey(null);
            action.setSmsTemplateID(null);
            action.setSmsTemplateHostKey(null);

            // same as letters
            action.setEmailTemplateID(null);
            action.setEmailTemplateHostKey(null);
        }

        // Derived the memo type from whether template was selected or not (unless it was explicitly set)
        if (action.getMemoType() == null) {
            // A memo type set by the caller is kept; otherwise it is "T" when a memo template is
            // chosen and "F" when not.
            if (action.getMemoTemplateID() != null) {
                action.setMemoType("T");
            } else {
                action.setMemoType("F");
            }
        }
        // The username always comes from the authorization manager and overwrites any caller
        // value.
        action.setUsername(_authorizationManager.getUsername());

        // check strategy groupcode, then check user usergroupcode
        // if neither is defined, then throw exception
        String groupCode = action.getStrategyGroupCode();
        // The strategy group code wins over the user's; a blank code counts as missing, and the
        // stored value is not trimmed. Example: strategy "  " with user "G1" gives "G1"; both
        // blank throws.
        if (groupCode != null && groupCode.trim().length() > 0) {
            action.setGroupCode(groupCode);
        } else {
            groupCode = action.getUserGroupCode();
            if (groupCode != null && groupCode.trim().length() > 0) {
                action.setGroupCode(groupCode);
            } else {
                throw new ServiceException(new ResourceEntry(
                        "fcm.exp.alertServiceImpl.setActionProperties.msg10.txt"));
            }
        }

        // Block checks run after all other fields are set, so a failure here leaves an Action
        // already changed; rs may be null, which skips the setting-based checks.
        setSystemBlockProperties(action, result, rs, props);
        setTransactionBlockProperties(action, result, rs, props);

        // The action time is set only once every check has passed.
        action.setActionDateTime(nowDT);

    }

    private void setSystemBlockProperties(Action action, String result, ResultSetting settings, DataTransferMap<String, String> props) throws ServiceException {
        // Upper limit in days for a system block's until date, taken from the properties read by
        // the caller.
        int maxSystemBlockDays = props.getIntValue("analyst.alert.maxSystemBlockDays");

        // A blank block means no change; CLEAR_BLOCK removes the entity's current block; any other
        // value is a block code to add.
        if(StringUtil.isEmptyIgnoreSpace(action.getSystemBlock())) {
            action.setSystemBlockAction(BLOCK_ACTION_NO_CHANGE);
            action.setSystemBlockCode(SPACE);
            action.setSystemBlockUntil(null);
        } else if (CLEAR_BLOCK.equals(action.getSystemBlock())) {
            // A null setting allows removal; a setting must explicitly allow it otherwise. The
            // removed code is the one currently on the entity's first system block.
            if (settings != null && !settings.isRemoveSystemBlock()) {
                throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setSystemBlockProperties.msg2.txt"));
            }

            action.setSystemBlockAction(BLOCK_ACTION_REMOVE);
            action.setSystemBlockCode(action.getEntity().getSystemBlock1().getCode());
            action.setSystemBlockUntil(null);
        } else {
            // Adding needs the setting to allow applying blocks and to list this code; with a null
            // setting both checks are skipped.
            if(settings != null && !settings.isApplySystemBlock()) {
                throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setSystemBlockProperties.msg3.txt"));
            } else if ((settings != null) && (!settings.isSystemBlockAllowed(action.getSystemBlock()))) {
                throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setSystemBlockProperties.msg4.fmt.txt",
                        new String[] { action.getSystemBlock()}));

            } else {
                // Adding a code that is already active and not expired is rejected, comparing with
                // the current code trimmed; a different code, or the same code once expired, may
                // be added.
                SystemBlock sysCode1 = action.getEntity().getSystemBlock1();
                // attempting to add a block that already exists?  throw exception
                if(sysCode1.hasCode() && !sysCode1.isExpired() &&
                        action.getSystemBlock().equals(sysCode1.getCode().trim())) {
                    throw new ServiceException(
                            new ResourceEntry("fcm.exp.alertServiceImpl.setSystemBlockProperties.msg5.fmt.txt",
                                    new String[] { action.getSystemBlock()}));
                }
                action.setSystemBlockAction(BLOCK_ACTION_ADD);
                action.setSystemBlockCode(action.getSystemBlock());

                Date blockUntil = action.getSystemBlockUntil();
                // Today is taken in the analyst's time zone, and an until date before it is
                // rejected.
                Date todayAnalystTimeZone = DateUtil.convertTimeZoneOnly(new Date(), TimeZone.getTimeZone(action.getAnalystTimeZone()));

                // check for block until date being in the past
                if((blockUntil != null) && blockUntil.before(todayAnalystTimeZone)) {
                    throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setSystemBlockProperties.msg6.txt"));
                }
                // check for block until date beyond the configured maxSystemBlockDays
                Date maxActionUntilDate = DateUtil.setTimeToEndOfDay((System.currentTimeMillis() + maxSystemBlockDays*24*60*60*1000L),
                        TimeZone.getTimeZone(action.getAnalystTimeZone()));
                // A null until date passes both checks.
                if((blockUntil != null) && blockUntil.after(maxActionUntilDate)) {
                        throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setSystemBlockProperties.msg7.txt"));
                }
            }
        }
    }

    private void setTransactionBlockProperties(Action action, String result, ResultSetting settings, DataTransferMap<String, String> props) throws ServiceException {
        // Upper limit in days for a transaction block's until date.
        int maxTransactionBlockDays = props.getIntValue("analyst.alert.maxTransactionBlockDays");

        // A blank block means no change even for a DND contact; any other value for a DND contact
        // is rejected before clearing or adding.
        if(StringUtil.isEmptyIgnoreSpace(action.getTransactionBlock())) {
            action.setTransactionBlockAction(BLOCK_ACTION_NO_CHANGE);
            action.setTransactionBlockCode(SPACE);
            action.setTransactionBlockUntil(null);
        } else if (action.getEntity().isDndContact()) {
            // contact in DND pool!
            throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setTransactionBlockProperties.msg1.txt"));
        } else if (CLEAR_BLOCK.equals(action.getTransactionBlock())) {
            // As for system blocks, a null setting allows removal, and the removed code is the
            // entity's current transaction block code.
            if (settings != null && !settings.isRemoveTransactionBlock()) {
                throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setTransactionBlockProperties.msg3.txt"));
            }

            action.setTransactionBlockAction(BLOCK_ACTION_REMOVE);
            action.setTransactionBlockCode(action.getEntity().getTransactionBlock().getCode());
            action.setTransactionBlockUntil(null);
        } else {
            // Only the allowed-code check applies here; there is no apply-flag or already-active
            // check as for system blocks.
            if ((settings != null) && (!settings.isTransactionBlockAllowed(action.getTransactionBlock()))) {
                throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setTransactionBlockProperties.msg4.fmt.txt",
                        new String[] { action.getTransactionBlock()}));
            } else {
                action.setTransactionBlockAction(BLOCK_ACTION_ADD);
                action.setTransactionBlockCode(action.getTransactionBlock());
                Date blockUntil = action.getTransactionBlockUntil();
                Date todayAnalystTimeZone = DateUtil.convertTimeZoneOnly(new Date(), TimeZone.getTimeZone(action.getAnalystTimeZone()));

                // check for block until date being in the past
                if((blockUntil != null) && blockUntil.before(todayAnalystTimeZone)) {
                    throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setTransactionBlockProperties.msg5.txt"));
                }
                // check for block until date beyond the configured maxTransactionBlockDays
                Date maxActionUntilDate = DateUtil.setTimeToEndOfDay((System.currentTimeMillis() + maxTransactionBlockDays*24*60*60*1000L),
                        TimeZone.getTimeZone(action.getAnalystTimeZone()));
                if((blockUntil != null) && blockUntil.after(maxActionUntilDate)) {
                        throw new ServiceException(new ResourceEntry("fcm.exp.alertServiceImpl.setTransactionBlockProperties.msg6.txt"));
                }
            }
        }
    }

    /**
     * Wraps epoch milliseconds in a Date and defers to the Date form.
     */
    private void resurface(Action action, long millis) {
        resurface(action, new Date(millis));
    }

    /**
     * Resurfacing only sets the Action's next-service time; nothing is written until the save.
     */
    private void resurface(Action action, Date date) {
        action.setNextService(date);
    }

	/**
	 * Setter used to provide the message recovery service.
	 */
	public void setMessageRecoveryService(
			MessageRecoveryService messageRecoveryService) {
		this._messageRecoveryService = messageRecoveryService;
	}

	/**
	 * Setter used to provide the transaction service.
	 */
	public void setTransactionService(TransactionService transactionService) {
		this._transactionService = transactionService;
	}

	@Override
	public void validateManualAlertCreation(Entity entity) throws ServiceException {
		// Checks run in order and stop at the first failure; each logs its reason at debug level
		// before throwing.
		String ID = entity.getEntityID();
		EntityType entityType = entity.getEntityType();
		Alert alert =  entity.getCurrentAlert();

		// copy the multi-org data of a closed alert onto the entity
		if (alert != null && "CLOSED".equals(StringUtils.trim(alert.getAlertStatus()))) {
			// A closed current alert's multi-org data is copied onto the entity first, so the org
			// name and ID checked below may come from that alert.
			EntityLoaderUtil.copyMultiOrgItem(entity, alert);
		}

		// With no current alert, an alert already stored for this type, ID and org name blocks
		// creation.
		if (entity.getCurrentAlert() == null && isAlertExisting(entityType, ID, entity.getOrgNodeName())) {
			if (log.isDebugEnabled()) {
				log.debug("Alert already exists for " + entityType + " " + ID);
			}
			throw new ServiceException(new ResourceEntry("fcm.alert.manualAlertNotPermitted.activeAlertExists.txt"));
		}

		// If it has current alert (orphaned alert) and the status is not closed.
		if (entity.getCurrentAlert() != null && !"CLOSED".equals(entity.getCurrentAlert().getAlertStatus().trim())) {
			// A current alert whose status is not CLOSED also blocks creation, with the same
			// message.
			if (log.isDebugEnabled()) {
				log.debug("A non-closed alert already exists for " + entityType + " " + ID);
			}
			throw new ServiceException(new ResourceEntry("fcm.alert.manualAlertNotPermitted.activeAlertExists.txt"));
		}

		// The user must have access to this alert type.
		if (!isAuthorizedForAlertType(entityType)) {
			if (log.isDebugEnabled()) {
				log.debug("User is not authorized to create an alert for " + entityType);
			}
			throw new ServiceException(new ResourceEntry("fcm.alert.manualAlertNotPermitted.userAccessRestriction.txt"));
		}
		// The blank-ID check comes after the existence lookup, so that lookup may already have run
		// with a blank ID.
		if (StringUtil.isEmptyIgnoreSpace(ID)) {
			if (log.isDebugEnabled()) {
				log.debug("Entity ID is missing");
			}
			throw new ServiceException(new ResourceEntry("fcm.alert.manualAlertNotPermitted.idsMissing.txt"));
		}
		// A missing org ID fails, with a demographics message for non-real-time entities and a
		// multi-org message for real-time ones.
		if (entity.getOrgNodeId() == null) {
			log.debug("Multi-org ID is missing");
			if (!entity.isRealTime()) {
				throw new ServiceException(new ResourceEntry("fcm.alert.manualAlertNotPermitted.demograhicsMissing.txt"));
			} else {
				throw new ServiceException(new ResourceEntry("fcm.alert.manualAlertNotPermitted.multiOrgMissing.txt"));
			}
		}
		// If another user has suspended this contact, that user's name is put into the message.
		String suspendUser = getSuspendUser(entity.getContactID(), entity.getContactType(), entity.getOrgNodeName(),
				entity.getEntityType());
		if (suspendUser != null) {
			if (log.isDebugEnabled()) {
				log.debug("Contact ID is currently suspended by " + suspendUser);
			}
			throw new ServiceException(new ResourceEntry("fcm.alert.manualAlertNotPermitted.suspended.fmt.txt",
					new String[] { suspendUser }));
		}
	}

	/**
	 * Returns the name of the user who suspended the contact, or null; a null contactID or
	 * contactType skips the query. alertType must not be null, since its code is read.
	 */
	private String getSuspendUser(String contactID, EntityType contactType, String multiOrgName, EntityType alertType) throws ServiceException {
		if (contactID == null || contactType == null) {
			return null;
		}
    	Map<String, Object> params = new HashMap<String, Object>();
    	params.put("username", _authorizationManager.getUsername());
		params.put("contactID", contactID);
		params.put("contactType", contactType.getType());
		params.put("multiOrgName", multiOrgName);
		params.put("alertType", alertType.getType());
    	return (String)_dao.retrieve("getSuspendUser", params);
	}

    /**
     * The new alert takes the source alert's queue, and the source's ID, init version and type are
     * passed on to the creation statement.
     */
    @Override
	public Alert createAlertFromTransaction(Long txnID, String txnAcronym,
            EntityType alertType, Alert sourceAlert) throws ServiceException {
        if (txnID == null || txnAcronym == null
                || alertType == null || sourceAlert == null) {
            throw new ServiceException(new ResourceEntry(
                    "fcm.exp.alertServiceImpl.createAlertFromTxn.illegalArguments.txt"));
        }
        Long sourceAlertID = sourceAlert.getId();
        Integer sourceAlertInitVersion = sourceAlert.getInitVersion();
        EntityType sourceAlertType = sourceAlert.getAlertType();
        Long queueID = sourceAlert.getQueue().getId();
        return doCreateAlertFromTransaction(txnID, txnAcronym, alertType, queueID,
                sourceAlertID, sourceAlertInitVersion, sourceAlertType);
    }
    /**
     * Without a source alert, the caller's queue is used and all source fields are null.
     */
    @Override
	public Alert createAlertFromTransaction(Long txnID, String txnAcronym,
            EntityType alertType, Long queueID) throws ServiceException {
        if (txnID == null || txnAcronym == null
                || alertType == null || queueID == null) {
            throw new ServiceException(new ResourceEntry(
                    "fcm.exp.alertServiceImpl.createAlertFromTxn.illegalArguments.txt"));
        }
        return doCreateAlertFromTransaction(txnID, txnAcronym, alertType, queueID,
        	null, null, null);
	}

	/**
	 * Checks access, resolves the transaction table, confirms the transaction supports the alert
	 * type, reads the entity values from the transaction, then creates the alert from that data.
	 */
	private Alert doCreateAlertFromTransaction(Long txnID, String txnAcronym,
            EntityType alertType, Long queueID, Long sourceAlertID,
            Integer sourceAlertInitVersion, EntityType sourceAlertType)
            throws ServiceException {

		if (!isAuthorizedForAlertType(alertType)) {
            throw new AuthorizationException(
                    new ResourceEntry(
                    "fcm.exp.alertServiceImpl.createAlertFromTxn.alertType.txt"));
        }
		// A null table name means the acronym is not a known transaction type.
		final String tranTableName = _transactionService.getTransactionTableName(txnAcronym);
		if (tranTableName == null) {
			log.error("Failed to retrieve transaction data for alert creation, tran_id="
				+ txnID + ", acronym=" + txnAcronym);
			throw new ServiceException(new ResourceEntry(
				"fcm.exp.alertServiceImpl.createAlertFromTxn.illegalArguments.txt"));
		}
		// Contact and parent types come from the alert type's codes through EntityType.valueOf and
		// are used only if the transaction supports them.
		EntityType contactType = EntityType.valueOf(alertType.getContactType());
		EntityType parentAlertType = EntityType.valueOf(alertType.getParentType());
		EntityType existingContactType = null;
		EntityType existingParentAlertType = null;

		// Get a list of supported alert types from the transaction
		List<String> types =  _transactionService.getSupportedAlertTypes(txnAcronym);
		// Sanity check: make sure the transaction supports the alert type.
		if (!types.contains(alertType.getType())) {
			log.error(String.format("Transaction does not support the alert"
					+ " type: table=%s, alert type=%s.",
					tranTableName, alertType.getType()));
			throw new ServiceException(new ResourceEntry(
					"fcm.exp.alertServiceImpl.createAlertFromTxn.notSupportedAlertType.txt"));
		}
		// An unsupported contact or parent type stays null, so no field is requested for it and
		// its key is sent as null.
		if (contactType != null && types.contains(contactType.getType())) {
			existingContactType = contactType;
		}
		if (parentAlertType != null && types.contains(parentAlertType.getType())) {
			existingParentAlertType = parentAlertType; 
		}

		// The map returned from the transaction row is reused as the parameter map for the
		// creation statement.
		final Map<String, Object> params = _transactionService.getTransactionReclassfyAlertData(
                txnID, tranTableName, alertType.getFieldName(),
                (existingParentAlertType == null ? null :
                existingParentAlertType.getFieldName()),
                (existingContactType == null ? null : existingContactType.getFieldName()));
		if (params == null || params.isEmpty()) {
			log.error("Failed to retrive transaction data for alert creation: tranID="
				+ txnID + ", table=" + tranTableName + ".");
			throw new ServiceException(new ResourceEntry(
                    "fcm.exp.alertServiceImpl.createAlertFromTxn.illegalArguments.txt"));
		} else if (params.get("ENTITY_VALUE") == null
				|| ((String)params.get("ENTITY_VALUE")).isEmpty()) {
			log.error(String.format("Entity value is empty for alert creation:"
				+ " tranID=%s, table=%s, field=%s.", txnID, tranTableName, alertType.getFieldName()));
			throw new ServiceException(new ResourceEntry(
				"fcm.exp.alertServiceImpl.createAlertFromTxn.missingEntityValue.txt"));
		}

        // These keys are added on top of the transaction columns already in the map.
        params.put("entityType", alertType.getType());
        params.put("parentType", (existingParentAlertType == null ? null : existingParentAlertType.getType()));
        params.put("contactType", (existingContactType == null ? null : existingContactType.getType()));
        params.put("queueID", queueID);
        params.put("sourceAlertID", sourceAlertID);
        params.put("sourceAlertInitVersion", sourceAlertInitVersion);
        params.put("sourceAlertType", (sourceAlertType == null ? null : sourceAlertType.getType()));
		params.put("username", _authorizationManager.getUsername());

        // Read through _dao.get with Alert.class; a null result fails the creation.
        Alert alert = (Alert) _dao.get("createAlertFromTransaction", params,Alert.class);

        if (alert == null) {
            throw new ServiceException(new ResourceEntry(
					"fcm.exp.alertServiceImpl.createAlertFromTxn.msg1.txt"));
        }
        return alert;
    }

	@Override
	public void uncheckoutAlert(Long alertID) throws ServiceException,
			OptimisticLockException {
        // Releases the current user's checkout; no updated row is reported as an optimistic lock
        // failure.
        Map<String, Object> params = new HashMap<String, Object>();
		params.put("alertID", alertID);
		params.put("username", _authorizationManager.getUsername());
        try {
        	_dao.update("uncheckoutAlert", params);
        	if (log.isDebugEnabled()) {
        		log.debug("Uncheckout of alert: " + alertID + " by user " + params.get("username"));
        	}
        } catch (NoRecordsUpdatedException e) {
            throw new OptimisticLockException(
                    new ResourceEntry("fcm.exp.alertServiceImpl.alertStatusChanged.txt"));
        }
	}

	@Override
	public void unsuspendContact(EntityType contactType, String ContactID, Integer tenantMultiOrgId)
			throws ServiceException {
        // Removes suspensions for one contact within the given tenant org.
        Map<String, Object> params = new HashMap<String, Object>();
		params.put("contactID", ContactID);
		params.put("contactType", contactType.getType());
		params.put("tenantMultiOrgId", tenantMultiOrgId);
		params.put("username", _authorizationManager.getUsername());
        try {
        	_dao.delete("unsuspendContact", params);
        	if (log.isDebugEnabled()) {
        		log.debug("Unsuspend contact by user " + params.get("username"));
        	}
        } catch (NoRecordsUpdatedException e) {
        	if (log.isDebugEnabled()) {
        		log.debug("No suspension records for user " + params.get("username"));
        	}
        }
	}

	@Override
	public void unsuspendAll() throws ServiceException {
        // The only parameter is the current username; as above, having nothing to delete is only
        // logged.
        Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", _authorizationManager.getUsername());
        try {
        	_dao.delete("unsuspendAll", params);
        	if (log.isDebugEnabled()) {
        		log.debug("Unsuspend all by user " + params.get("username"));
        	}
        } catch (NoRecordsUpdatedException e) {
        	if (log.isDebugEnabled()) {
        		log.debug("No suspension records for user " + params.get("username"));
        	}
        }
	}

	@Override
	public Long getAlertIdByEntity(EntityType entityType, String entityValue,
			String multiOrgName) throws ServiceException {
        // Looks up an alert ID by entity type code, entity value and multi-org name.
        Map<String, String> params = new HashMap<String, String>();
        params.put("entityValue", entityValue);
        params.put("entityType", entityType.getType());
        params.put("multiOrgName", multiOrgName);
        Long alertId = (Long) _dao.get("getAlertIdByEntity", params, Long.class);
        return alertId;
	}

	@Override
    public boolean isTransactionTypeSupported(String tranType) {
    	// Supported means the type maps to a transaction table; any exception while checking is
    	// logged and treated as unsupported.
    	try {
    		return (_transactionService.getTransactionTableName(tranType) != null);
    	} catch (Exception e) {
    		log.error("Error when validating transaction type: " + tranType, e);
    		return false;
    	}
    }

	@Override
	public List<TransactionEntityStatus> getEntityAlertedStatusOnTransaction (
			Long txnID, String txnAcronym) throws ServiceException {

		// One status object is built per alert type the transaction supports, keyed by the type
		// code, each holding the transaction ID and entity type.
		final List<String> alertTypes =  _transactionService.getSupportedAlertTypes(txnAcronym);
		if (log.isDebugEnabled()) {
			log.debug("# of supported alert types = " + alertTypes.size());
		}
		final Map<String, TransactionEntityStatus> entityStatus
		    = new HashMap<String,TransactionEntityStatus>();
		final List<EntityType> entityTypes = new ArrayList<EntityType>();

		for (String type : alertTypes) {
			final EntityType entityType = EntityType.valueOf(type);
			final TransactionEntityStatus status = new TransactionEntityStatus();
			status.setTranID(txnID);
			status.setEntityType(entityType);
			entityStatus.put(type, status);
			entityTypes.add(entityType);
		}

		final String tranTableName = _transactionService.getTransactionTableName(txnAcronym);
		if (log.isDebugEnabled()) {
			log.debug(String.format("Getting entity values from "
				+ "transaction: tranID=%s tranTable=%s", txnID, tranTableName));
		}
		// Reads the entity value for each type from the transaction row; the result also carries
		// MULTI_ORG_ID, used for the alert lookup.
		final Map<String, Object> tranData = _transactionService.
			getEntityValuesOnTransaction(txnID, tranTableName, entityTypes);

		List<TransactionEntityStatus> result = new ArrayList<TransactionEntityStatus>();
		boolean hasEntityValue = false;

		// Every status goes into the result, with or without a value; HashMap key order makes the
		// result order unspecified.
		for (String type : entityStatus.keySet()) {
			final TransactionEntityStatus status = entityStatus.get(type);
			result.add(status);

			final String value = (String) tranData.get(type);
			if (value == null) { continue; }

			hasEntityValue = true;
			status.setEntityValue(value);
		}

		// When the transaction has no entity values the lookup is skipped and statuses carry only
		// transaction ID and type.
		if (!hasEntityValue) {
			return result;
		}

		if (log.isDebugEnabled()) {
			log.debug("Getting alerted info of entities");
		}
        final Map<String, Object> params = new HashMap<String, Object>();
        // The whole status map is sent as its entry set, including types that have no value.
        params.put("multiOrgId", tranData.get("MULTI_ORG_ID"));
        params.put("entityStatus", entityStatus.entrySet());
        final List<Map<String, Object>> alertedInfo
			= (List<Map<String, Object>>) _dao.getAll("getEntityAlertedInfo",
					params, TypeLiteral.MAP_SO.refClass());
        for (Map info : alertedInfo) {
        	// Each row's ALERT_TYPE keys back into entityStatus, so alert and queue IDs land on
        	// the same status objects already placed in the result.
        	final TransactionEntityStatus status = entityStatus.get((String) info.get("ALERT_TYPE"));
        	status.setAlertID((Long)info.get("ALERT_ID"));
        	status.setQueueID((Long)info.get("QUEUE_ID"));
        	if (log.isDebugEnabled()) {
        		log.debug(String.format("alertType=%s, alertID=%s, queueID=%s",
        			(String)info.get("ALERT_TYPE"), (Long)info.get("ALERT_ID"), (Long)info.get("QUEUE_ID")));
        	}
        }
        return result;
    }

}
