package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.webapp.domain.RuleItemCommon;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * a queue that can be searched on
 * 
 */
public class Queue implements Serializable {

	/**
	 * Changing this value makes previously serialized Queue streams fail to deserialize.
	 */
	private static final long serialVersionUID = -6268567234031660862L;

	private static final Log log = LogFactory.getLog(Queue.class);

	/** 'Active' value for the Status column and field. */
    public static final String ACTIVE_STATUS = "ACTIVE";
    /** 'Inactive' value for the Status column and field. */
    public static final String INACTIVE_STATUS = "INACTIVE";
    /** 'ASC' value for the Sort Order column and field. */
    public static final String ASCENDING_ORDER = "ASC";
    /** 'DESC' value for the Sort Order column and field. */
    public static final String DESCENDING_ORDER = "DESC";
    
    /** 'FRAUD_SCORE_1' priority queue sorting value. */
    public static final String FRAUD_SCORE_1_PRIORITY = "FRAUD_SCORE_1";
    /** 'FRAUD_SCORE_2' priority queue sorting value. */
    public static final String FRAUD_SCORE_2_PRIORITY = "FRAUD_SCORE_2";
    /** 'FRAUD_SCORE_3' priority queue sorting value. */
    public static final String FRAUD_SCORE_3_PRIORITY = "FRAUD_SCORE_3";
    /** 'FRAUD_SCORE_4' priority queue sorting value. */
    public static final String FRAUD_SCORE_4_PRIORITY = "FRAUD_SCORE_4";
    /** 'LST_TRANSACTION_AMT' priority queue sorting value. */
    public static final String DOLLAR_AMOUNT_PRIORITY = "LST_TRANSACTION_AMT";
    /** 'LST_TRANSACTION_TIMESTAMP' priority queue sorting value. */
    public static final String LAST_TRANSACTION_DATE_PRIOIRTY = "LST_TRANSACTION_TIMESTAMP";
    
    /** List of valid Queue Status values */
    public static final List<String> VALID_STATUS_VALUES 
        = Collections.unmodifiableList(ListUtil.asList(new String[] {ACTIVE_STATUS, INACTIVE_STATUS}));
    /** List of valid Queue Priority Sort Order values */
    public static final List<String> VALID_PRIORITY_SORT_ORDERS 
        = Collections.unmodifiableList(ListUtil.asList(new String[] {ASCENDING_ORDER, DESCENDING_ORDER}));
    /** List of valid Queue Priority Sort Field values */
    public static final List<String> VALID_PRIORITY_SORT_FIELDS 
        = Collections.unmodifiableList(ListUtil.asList(new String[] {
                FRAUD_SCORE_1_PRIORITY, FRAUD_SCORE_2_PRIORITY, 
                FRAUD_SCORE_3_PRIORITY, FRAUD_SCORE_4_PRIORITY,
                DOLLAR_AMOUNT_PRIORITY, LAST_TRANSACTION_DATE_PRIOIRTY}));

    /**
     * Only _id and _version are non-transient, so they are the only instance state that survives
     * serialization.
     */
    private long _id = -101;
    /**
     * The -101 id and -1 version mark a queue that has not been populated from storage.
     */
    private int _version = -1;
    /**
     * Transient fields do not get their initializers back on deserialization. After a round trip,
     * _priority and _callUpperBound are 0, _productionRulesAccepted is false and every reference
     * is null.
     */
    private transient Long _strategyId;
    private transient String _strategyName;
    private transient Integer _strategyVersion;
    private transient String _name;
    private transient String _description;
    private transient int _priority = -1;
    private transient String _status;
    private transient int _callLowerBound = 0;
    private transient int _callUpperBound = 23;
    private transient boolean _callSuperseded = false;
    private transient String _sortField;
    private transient String _sortOrder;
    private transient Integer _autoCloseNewAlert;
    private transient boolean _stickyQueue = false;
	private transient boolean _routeAlertsInboundAllowed = false;
	private transient boolean _inbound = false;
	private transient boolean _disableForceCheckout = false;
	private transient boolean _productionRulesAccepted = true;
    private transient String _lastUpdateUser;
    private transient Long _oldStrategyId;
    private transient Integer _oldStrategyVersion;
    private transient Long _businessUnit;
    private transient String _businessUnitName;	
    // Sub Lists
    private transient List<RuleItemCommon> _rules;
    private transient List<Long> _emails;
    private transient List<Long> _letters;
    private transient List<Long> _smss;
    private transient List<ResultSetting> _callResultSettings;
    
    // advanced settings
    private transient Long _defaultEmail;
    private transient Long _defaultSms;
    private transient Long _defaultLetter;
    private transient Integer _systemBlockDays;
    private transient Integer _transactionBlockDays;
    private transient String _warningMsg;
    private transient List<Map<String, String>> _warningCombos;
    

    /**
     * helper method for getting the queue service
     * @return QueueService
     */
    private QueueService queueService() {
        // The service is looked up in the registry on every call rather than held in a field, so
        // the bean has no service reference to serialize.
        return (QueueService)AppRegistryFactory.getAppRegistry().getBean("queueService");
    }
	
	
	public List<Long> getEmails() {
		return _emails;
	}


	public void setEmails(List<Long> emails) {
		this._emails = emails;
	}


	public List<Long> getSmss() {
		return _smss;
	}


	public void setSmss(List<Long> smss) {
		this._smss = smss;
	}


	public List<Long> getLetters() {
		return _letters;
	}


	public void setLetters(List<Long> letters) {
		this._letters = letters;
	}


	/**
	 * Rules are loaded lazily on first access and then cached.
	 */
	public List<RuleItemCommon> getRules() {
		if( _rules == null){
			try{
				// If the load throws a ServiceException, the failure is only logged at debug level
				// and null is returned. The field stays null, so the next call tries the load
				// again.
				_rules = queueService().getRulesForQueue(new Long(_id));
			}catch(ServiceException se){
				log.debug("Unable to retrieve rules:" + se);
			}

		}
		return _rules;
	}

    /**
     * @return List<ResultSetting> for this Queue.
     */
    public List<ResultSetting> getCallResultSettings() {
        return _callResultSettings;
    }

    /**
     * @param callResults to set for this Queue.
     */
    public void setCallResultSettings(List<ResultSetting> callResults) {
        this._callResultSettings = callResults;
    }

    
	/**
     * @return Returns the callSupersededEnabled.
     */
    public boolean isCallSuperseded() {
        return _callSuperseded;
    }

	/**
	 * @param callSupersededEnabled The callSupersededEnabled to set.
	 */
	public void setCallSuperseded(boolean callSupersededEnabled) {
		this._callSuperseded = callSupersededEnabled;
	}

    /**
     * @return Returns the noContactAutoCloseDays.
     */
    public Integer getAutoCloseNewAlert() {
        return _autoCloseNewAlert;
    }

    /**
     * @param noContactAutoCloseDays The noContactAutoCloseDays to set.
     */
    public void setAutoCloseNewAlert(Integer noContactAutoCloseDays) {
        this._autoCloseNewAlert = noContactAutoCloseDays;
    }

    /**
	 * @return Returns the callLowerBound.
	 */
	public int getCallLowerBound() {
		return _callLowerBound;
	}

	/**
	 * @param queueCallLowerBound The callLowerBound to set.
	 */
	public void setCallLowerBound(int queueCallLowerBound) {
		this._callLowerBound = queueCallLowerBound;
	}

	/**
	 * @return Returns the callUpperBound.
	 */
	public int getCallUpperBound() {
		return _callUpperBound;
	}

	/**
	 * @param queueCallUpperBound The callUpperBound to set.
	 */
	public void setCallUpperBound(int queueCallUpperBound) {
		this._callUpperBound = queueCallUpperBound;
	}

	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
		return _description;
	}

	/**
	 * @param queueDescription The description to set.
	 */
	public void setDescription(String queueDescription) {
		this._description = queueDescription;
	}

	/**
	 * @return Returns the id.
	 */
	public long getId() {
		return _id;
	}

	/**
	 * @param queueId The id to set.
	 */
	public void setId(long queueId) {
		this._id = queueId;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return _name;
	}

	/**
	 * @param queueName The name to set.
	 */
	public void setName(String queueName) {
		this._name = queueName;
	}

	/**
	 * @return Returns the priority.
	 */
	public int getPriority() {
		return _priority;
	}

	/**
	 * @param queuePriority The priority to set.
	 */
	public void setPriority(int queuePriority) {
		this._priority = queuePriority;
	}

	/**
	 * @return Returns the sortField.
	 */
	public String getSortField() {
		return _sortField;
	}

	/**
	 * @param queueSortField The sortField to set.
	 */
	public void setSortField(String queueSortField) {
		this._sortField = queueSortField;
	}

	/**
	 * @return Returns the sortOrder.
	 */
	public String getSortOrder() {
		return _sortOrder;
	}

	/**
	 * @param queueSortOrder The sortOrder to set.
	 */
	public void setSortOrder(String queueSortOrder) {
		this._sortOrder = queueSortOrder;
	}

	/**
	 * @return Returns the status.
	 */
	public String getStatus() {
		return _status;
	}

	/**
	 * @param queueStatus The status to set.
	 */
	public void setStatus(String queueStatus) {
		this._status = queueStatus;
	}

	/**
	 * @return Returns the version.
	 */
	public int getVersion() {
		return _version;
	}

	/**
	 * @param queueVersion The version to set.
	 */
	public void setVersion(int queueVersion) {
		this._version = queueVersion;
	}
	
	/**
     * @return the strategyVersion
     */
    public Integer getStrategyVersion() {
        return _strategyVersion;
    }

    /**
     * @param strategyVersion The strategyVersion to set.
     */
    public void setStrategyVersion(Integer strategyVersion) {
        this._strategyVersion = strategyVersion;
    }
    
    /**
     * @return Returns the rerouteInboundEnabled.
     */
    public boolean isRouteAlertsInboundAllowed() {
        return _routeAlertsInboundAllowed;
    }
    
	/**
	 * @param inboundEnabled sets this to be an inbound queue
	 */
	public void setInbound(boolean inboundEnabled) {
		this._inbound = inboundEnabled;
	}

	/**
	 * @return Returns the inboundEnabled.
	 */
	public boolean isInbound() {
		return this._inbound;
	}

	/**
	 * @param disableForceCheckout disableForceCheckout
	 */
	public void setDisableForceCheckout(boolean disableForceCheckout) {
		this._disableForceCheckout = disableForceCheckout;
	}

	/**
	 * @return Returns the disableForceCheckout.
	 */
	public boolean isDisableForceCheckout() {
		return this._disableForceCheckout;
	}


	/**
     * @param rerouteInboundEnabled The rerouteInboundEnabled to set.
     */
    public void setRouteAlertsInboundAllowed(boolean rerouteInboundEnabled) {
        this._routeAlertsInboundAllowed = rerouteInboundEnabled;
    }
    
    /**
     * @return the stickyQueue
     */
    public boolean isStickyQueue() {
        return _stickyQueue;
    }

    /**
     * @param queueStickyQueue the stickyQueue to set
     */
    public void setStickyQueue(boolean queueStickyQueue) {
        this._stickyQueue = queueStickyQueue;
    }
    
    
    public void setProductionRulesAccepted(boolean _productionRulesAccepted) {
		this._productionRulesAccepted = _productionRulesAccepted;
	}

	public boolean isProductionRulesAccepted() {
		return _productionRulesAccepted;
	}

	/**
	 * @return Returns the strategyId.
	 */
	public Long getStrategyId() {
		return _strategyId;
	}

	/**
	 * @param strategyId The strategyId to set.
	 */
	public void setStrategyId(Long strategyId) {
	    // The previous strategy is recorded only when a non-null id differs from the current one.
	    // A null id clears the current strategy without recording anything. A repeat of the same
	    // id changes nothing.
	    if(strategyId != null && !strategyId.equals(_strategyId)) {
	        // The strategy changes, so keep track of the old one.
	        _oldStrategyId = _strategyId;
	        // This captures whatever version is set at this moment. Call setStrategyVersion after
	        // setStrategyId, otherwise the new version is recorded as the old one. After A to B to
	        // C, the old values describe B, not A.
	        _oldStrategyVersion = _strategyVersion;
	    }
		this._strategyId = strategyId;
	}

    /**
     * @return Returns the strategyName.
     */
    public String getStrategyName() {
        return _strategyName;
    }
    
    /**
     * @return Returns the businessUnit
     */
    public long getBusinessUnit() {
        // The stored Long is unboxed here. Set a business unit before calling, because a null
        // field throws NullPointerException.
        return _businessUnit;
    }

    /**
     * @param businessUnit the businessUnit to set
     */
    public void setBusinessUnit(long businessUnit) {
        this._businessUnit = businessUnit;
    }
    
    /**
     * @param strategyName The strategyName to set.
     */
    public void setStrategyName(String strategyName) {
        this._strategyName = strategyName;
    }

    /**
     * Get single call result, based on call result name.
     * @param callResult (name), to get ResultSetting for
     * @return ResultSetting or null if not exists
     */
    public ResultSetting getCallResultSetting(String callResult) {
        // Returns the first setting in list order whose matches() accepts the name. Returns null
        // when the list is null or nothing matches.
        if (getCallResultSettings() != null) {
            Iterator<ResultSetting> iter = _callResultSettings.iterator();
            ResultSetting resultSetting = null;
            while (iter.hasNext()) {
                // Loop through all results to check for the resultName
                resultSetting = iter.next();
                if (resultSetting.matches(callResult))
                    return resultSetting;
            }
        }
        return null;
    }
    
    /**
     * 
     * @return a set of the call result names, in their original order.
     */
    public Collection<String> getCallResultNames() {
        // LinkedHashSet keeps first-seen order and drops duplicate names. The result is an empty
        // set, never null, when there are no settings.
        Set<String> callResultNames = new LinkedHashSet<String>();
        if (getCallResultSettings() != null) {
            Iterator<ResultSetting> iter = _callResultSettings.iterator();
            while (iter.hasNext()) {
                String name = iter.next().getCallResult();
                callResultNames.add(name);
            }
        }
        return callResultNames;
    }    

    /**
     * string representation of the Queue
     * @return String
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(3000);
        // getClass() is the runtime class, so a subclass lists only its own declared fields.
        // Static fields are included as well.
        Field[] fields = getClass().getDeclaredFields();
        sb.append("\nQueue -------------------------------------------------\r\n");
        int nFieldNotAccessible = 0;
        for(int i = 0; i < fields.length; i++) {
            try {
                // Private fields declared in Queue are readable here because the reflective access
                // comes from Queue itself.
                sb.append(fields[i].getName())
                    .append(" =\t").append(fields[i].get(this))
                    .append("\r\n");                        
            } catch (IllegalArgumentException iae) {
                // For this case the stack trace is printed and nothing is appended for the field.
                iae.printStackTrace();
            } catch (IllegalAccessException iae) {
                sb.append("<field not accessible>\r\n");
                nFieldNotAccessible++;
            }
        }
        // Replaces everything when no field could be read. This also happens when the class
        // declares no fields at all, because 0 equals 0.
        if (nFieldNotAccessible == fields.length)
            sb.replace(0, sb.length(), "Appears to be a proxy object.. no accessible fields");
        return sb.toString();
    }
    
    /**
     * This is a pass-through method to queueService().saveQueue(Queue).
     * It should be called <b>*only*</b> from a Controller.
     */
    public void doSave() throws ServiceException,OptimisticLockException {
        // Persists this object as is. Queue does not change its own version here.
        queueService().saveQueue(this);
    }

    /**
     * This is a pass-through method to queueService().deleteQueue(Queue).
     * It should be called <b>*only*</b> from a Controller.
     */
    public void doDelete() throws ServiceException,OptimisticLockException {
        queueService().deleteQueue(this);
    }

    
    /**
     * Returns old strategy id associated with this queue.
     * It is only set when {@link #setStrategyId} is called with non-null value
     * that is not equal to the current strategy id.
     * 
     * @return the oldStrategyId original strategy id associated with this queue
     */
    public Long getOldStrategyId() {
        return _oldStrategyId;
    }

    /**
     * Returns old strategy version associated with this queue.
     * It is only set when {@link #setStrategyId} is called with non-null value
     * that is not equal to the current strategy id.
     *
     * @return the oldVersion original strategy version associated with this queue
     */
    public Integer getOldStrategyVersion() {
        return _oldStrategyVersion;
    }
    
    /**
     * @return the lastUpdateUser
     */
    public String getLastUpdateUser() {
        return _lastUpdateUser;
    }

    /**
     * @param lastUdpateUser the lastUdpateUser to set
     */
    public void setLastUpdateUser(String lastUdpateUser) {
        this._lastUpdateUser = lastUdpateUser;
    }

    
    /**
     * This method makes a copy of this Queue using BeanUtils and saves
     * it via the QueueService. The originating Queue is not modified by this method.<br>
     * The copy keeps its own id, version and priority as created by the QueueService;
     * once it is saved successfully, the copy's version property is incremented by 1.<br>
     * If copying or saving fails, the copy is deleted again.<br>
     * <br>
     * This method should be called <b>*only*</b> from a Controller.
     * 
     * @param strategy the Strategy the copy is created in
     * 
     * @param defaultName - the default name to use for the copy, will get appended by timestamp
     * @return Queue - the newly copied and saved queue from the orignial queue object
     * @throw ServiceException - something went wrong copying the queue  
     */
    public Queue doCopy(Strategy strategy, String defaultName) throws ServiceException,OptimisticLockException {
 		// create a new object with a timestamp in the name
        Queue copy = queueService().createQueue(strategy, "(" + DateUtil.currentTimeInMillisUTC() + ")");
        // id, version and priority come from the freshly created row. They are saved now because
        // the property copy overwrites them with this queue's values.
        long id = copy.getId();
        int ver = copy.getVersion();
        int priority = copy.getPriority();

		
        // Copy the contents of this domain object to the new one and save it
        try {
            // The copy is the destination and this queue is the source, so this queue is never
            // modified.
            BeanUtils.copyProperties(copy, this);
        } catch (Exception e) {
            log.debug(e.getMessage());
            // Only id and version are needed so the delete targets the newly created row, not the
            // source queue.
            copy.setId(id);             // Restore these values before deleting the partial copy.
            copy.setVersion(ver);
            try {
                // Only ServiceException and OptimisticLockException from the rollback are
                // swallowed. Any other exception escapes in place of the original failure.
                queueService().deleteQueue(copy);
            } catch (ServiceException ignored) {
                // This is an attempt to roll back the copy; ignore any 
                // exception here as the main one is what's important.
            } catch (OptimisticLockException ignored) {
            }
            throw new ServiceException(new ResourceEntry("fcm.serviceException.queue.doCopy.failed.txt"), e);
        }
        copy.setId(id);             // Restore these values, they should *not* be copied.
        copy.setVersion(ver);
        // Priority is restored only on the success path. The failure path above restores just id
        // and version.
        copy.setPriority(priority);

        // defaultName must be non-null. For example, a 60-character name keeps its first 50
        // characters, then a space and the current UTC millisecond timestamp in parentheses.
        copy.setName((defaultName.length() <= 50 ? defaultName : defaultName.substring(0, 50)) + " ("+DateUtil.currentTimeInMillisUTC()+")");
        try {
            // catch (Exception) also catches OptimisticLockException from the save. Callers
            // therefore see every save failure as a ServiceException with the doCopy resource key.
            queueService().saveQueue(copy);
            
            // The save incremented the stored version of the copy.
            copy.setVersion(ver+1);
            return copy;    // Leave the originating queue's id intact.
        } catch (Exception e) {
            log.debug(e.getMessage());
            try {
                queueService().deleteQueue(copy);
            } catch (ServiceException ignored) {
                // This is an attempt to roll back the copy; ignore any 
                // exception here as the main one is what's important.
            } catch (OptimisticLockException ignored) {
            }
            throw new ServiceException(new ResourceEntry("fcm.serviceException.queue.doCopy.failed.txt"), e);
        }
    }
    
    /**
     * @return the businessUnitName
     */
    public String getBusinessUnitName() {
        return _businessUnitName;
    }

    /**
     * @param businessUnitName the businessUnitName to set
     */
    public void setBusinessUnitName(String businessUnitName) {
        this._businessUnitName = businessUnitName;
    }

    public Long getDefaultEmail() {
        return _defaultEmail;
    }


    public void setDefaultEmail(Long defaultEmail) {
        _defaultEmail = defaultEmail;
    }


    public Long getDefaultSms() {
        return _defaultSms;
    }


    public void setDefaultSms(Long defaultSms) {
        _defaultSms = defaultSms;
    }


    public Long getDefaultLetter() {
        return _defaultLetter;
    }


    public void setDefaultLetter(Long defaultLetter) {
        _defaultLetter = defaultLetter;
    }


    public Integer getSystemBlockDays() {
        return _systemBlockDays;
    }


    public void setSystemBlockDays(Integer systemBlockDays) {
        _systemBlockDays = systemBlockDays;
    }


    public Integer getTransactionBlockDays() {
        return _transactionBlockDays;
    }


    public void setTransactionBlockDays(Integer transactionBlockDays) {
        _transactionBlockDays = transactionBlockDays;
    }


    public String getWarningMsg() {
        return _warningMsg;
    }


    public void setWarningMsg(String warningMsg) {
        _warningMsg = warningMsg;
    }


    public List<Map<String, String>> getWarningCombos() {
        return _warningCombos;
    }


    public void setWarningCombos(List<Map<String, String>> warningCombos) {
        _warningCombos = warningCombos;
    }


}
