package com.ralnoro.finserv.creditfraud.ivr.service;

import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;
import com.ralnoro.finserv.creditfraud.fcm.service.BaseService;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.fcm.service.MessageRecoveryService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for IVR services.
 */
public abstract class BaseIVRService extends BaseService implements IVRService {
    /**
     * Static and named after this class, so subclasses log under the BaseIVRService category.
     */
    protected static final Log log = LogFactory.getLog(BaseIVRService.class);
	protected AlertService _alertService;
	protected GroupService _groupService;
	protected MessageRecoveryService _messageRecoveryService;
	
    private static final String MAX_FULFILLMENTS_PROPERTY = "autoFulfillment.maxFulfillments";
	private static final String ENTITY_DEMOGRAPHICS_SYS_PROPERTY = "ivr.autoLoadDemographics";
	private static final String MAX_TRANSACTIONS_SYS_PROPERTY = "ivr.maxTransactions";
	private static final String FRAUD_BUCKET_SIZE_SYS_PROPERTY = "ivr.fraudScoreBucketSize";
	/**
	 * Fallbacks used when the matching system property is not configured.
	 */
	private static final Integer DEFAULT_MAX_TRANSACTIONS = new Integer(5);
	private static final Integer DEFAULT_FRAUD_BUCKET_SIZE = new Integer(20);
    /**
     * null is the fallback, so callers of getMaxFulfillments must handle a null result.
     */
    private static final Integer DEFAULT_MAX_FULFILLMENTS = null;
	private Long _defaultGridTemplateID = null;
	
	/**
	 * Initializes the service by getting the default Fraud Central grid template.
	 */
    public void init() {
    	// Loads only once. If the statement returns null, the next init() queries again.
    	if (_defaultGridTemplateID == null) {
    		// The statement must return a Long, or this cast fails.
    		_defaultGridTemplateID = (Long)_dao.retrieve("getDefaultGridTemplate", null);
    	}
    }
    
    /**
     * Gets the maximum number of transactions that should be returned for an alert.
     */
    protected Integer getMaxAlertAuthorizations() {
    	return getConfigurationService().getSystemPropertyValueAsInteger(MAX_TRANSACTIONS_SYS_PROPERTY, DEFAULT_MAX_TRANSACTIONS);
    }
    
    /**
     * This is the value to bucket transactions by.  The minimum average fraud score for an entity will be
     * used to lookup the bucket size. e.g., a size of 20 means that for a score less than 20 the application
     * will retrieve transactions with fraud_score >=0 AND fraud_score < 20.
     */
    protected Integer getFraudScoreBucketSize() {
    	return getConfigurationService().getSystemPropertyValueAsInteger(FRAUD_BUCKET_SIZE_SYS_PROPERTY, DEFAULT_FRAUD_BUCKET_SIZE);
    }
    
    /**
     * Returns true if entity demographics should be auto loaded for this client on retrieveAlert and false otherwise.
     */
    protected boolean isAutoLoadDemographics() {
    	return getConfigurationService().getSystemPropertyValueAsBoolean(ENTITY_DEMOGRAPHICS_SYS_PROPERTY, Boolean.FALSE);
    }
    
    protected Integer getMaxFulfillments() {
    	return getConfigurationService().getSystemPropertyValueAsInteger(MAX_FULFILLMENTS_PROPERTY, DEFAULT_MAX_FULFILLMENTS);
    }

	/**
	 * Service method inherited from the IVRService interface.
	 */
	@Override
	public Long getDefaultGridTemplate() {
		// Null until init() has loaded the template.
		return _defaultGridTemplateID;
	}
	
	/**
	 * Sets the AlertService dependency.
	 */
	public void setAlertService(AlertService alertService) {
		_alertService = alertService;
	}
	
	public void setGroupService(GroupService groupService) {
		_groupService = groupService;
	}
	
	public void setMessageRecoveryService(MessageRecoveryService messageRecoveryService) {
		_messageRecoveryService = messageRecoveryService;
	}
	
}
