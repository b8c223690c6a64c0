/*
 * Adapts an fcm Alert for IVR responses: most getters and setters delegate to the wrapped Alert,
 * while queue, rule, rule version and last call result live only here and feed the JiBX
 * marshaller. Transactions are fetched lazily on the first getTransactions call through the
 * transaction service, and entity details come through the Alert after a one-time setup in
 * getEntity. The suppress and auto-load flags are read during those lazy steps, so a flag set
 * after the data has been loaded has no effect on it. Each service is looked up in the application
 * registry by bean name on every call.
 */
package com.ralnoro.finserv.creditfraud.ivr.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionParams;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionService;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailGroup;
import com.ralnoro.finserv.creditfraud.ivr.service.IVRService;
import com.ralnoro.finserv.creditfraud.ivr.util.IVRDetailGroupWrapper;
import com.ralnoro.finserv.creditfraud.ivr.util.TransactionDataUtil;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;

public class IVRAlert implements IMarshallable {

	private static final Log log = LogFactory.getLog(IVRAlert.class);

	/**
	 * Queue, rule, rule version and last call result are kept on this object rather than on the
	 * Alert, and the JiBX load accessors read these fields directly.
	 */
	private String _lastCallResult;
	private long _queueId;
	private int _ruleId;
	private int _ruleVersion;
	/**
	 * When true, getTransactions never queries and returns an empty list, and the first entity
	 * access turns demographics auto-loading off.
	 */
	private boolean _suppressAlertData;
	private boolean _autoLoadDemographics;
	/**
	 * Guards the one-time Alert setup in getEntity, so the flags and grid template are pushed only
	 * before the first entity load.
	 */
	private boolean _entityRequested;
	/**
	 * Null means not loaded yet; getTransactions retries the query on every call while it stays
	 * null, including after a failure.
	 */
	private List<IVRTransaction> _transactions;

	/**
	 * Nothing is cached: each call looks the bean up again by name.
	 */
	private IVRService ivrService() {
		return (IVRService)AppRegistryFactory.getAppRegistry().getBean("ivrService");
	}

	private TransactionService txnService() {
		return (TransactionService)AppRegistryFactory.getAppRegistry().getBean("transactionService");
	}

	private ConfigurationService cfgService() {
		return (ConfigurationService)AppRegistryFactory.getAppRegistry().getBean("configurationService");
	}

	// the wrapped alert that holds most of the values of this object
	private Alert _alert = new Alert();
	
	public long getStrategyId() {
		return _alert.getStrategyId();
	}

	public long getId() {
		return _alert.getId();
	}

	public void setId(long id) {
		_alert.setId(id);
	}

	public int getVersion() {
		return _alert.getVersion();
	}

	public void setVersion(int version) {
		_alert.setVersion(version);
	}

	public EntityType getAlertType() {
		return _alert.getAlertType();
	}

	public void setAlertType(EntityType alertType) {
		_alert.setAlertType(alertType);
	}

	public String getEntityID() {
		return _alert.getEntityID();
	}

	public void setEntityID(String entityID) {
		_alert.setEntityID(entityID);
	}

	public String getContactID() {
		return _alert.getContactID();
	}

	public void setContactID(String contactID) {
		_alert.setContactID(contactID);
	}

	public EntityType getContactType() {
		return _alert.getContactType();
	}

	public void setContactType(EntityType contactType) {
		_alert.setContactType(contactType);
	}

	public String getParentEntityID() {
		return _alert.getParentEntityID();
	}

	public void setParentEntityID(String parentEntityID) {
		_alert.setParentEntityID(parentEntityID);
	}

	public EntityType getParentEntityType() {
		return _alert.getParentEntityType();
	}

	public void setParentEntityType(EntityType parentEntityType) {
		_alert.setParentEntityType(parentEntityType);
	}

	public List<IVRTransaction> getTransactions() {
		if (_transactions == null) {
			try {
				if (!_suppressAlertData) {
					// Falls back to 20 when the property is unset; the value is pasted into a sort
					// expression, e.g. rrr_score_1 / 20, so rows are ordered by the score divided
					// by the bucket size rather than by the raw score.
					int bucketSize = cfgService().getSystemPropertyValueAsInteger("ivr.fraudScoreBucketSize",20);
					TransactionParams params = new TransactionParams();
					params.setActivityAcronym(getActivityAcronym());
					params.setEntityID(getEntityID());
					params.setEntityType(getAlertType());
					params.setOrgNodeName(getOrgNodeName());
					params.setAlertTransID(getAlertTransID());
					params.setGridTemplateID(ivrService().getDefaultGridTemplate());
					// All five sort keys are descending and are applied in this order:
					// alert-creating flag, bucketed score, date, client amount (passed with the
					// extra CA argument) and time.
					params.addSortColumn("create_alert_ind",TransactionParams.SortColumn.Order.DESC);
                    params.addSortColumn("rrr_score_1 / "+bucketSize,TransactionParams.SortColumn.Order.DESC);
                    params.addSortColumn("rqo_tran_date_alt",TransactionParams.SortColumn.Order.DESC);
                    params.addSortColumn("tca_client_amt",TransactionParams.SortColumn.Order.DESC,"CA");
                    params.addSortColumn("rqo_tran_time_alt",TransactionParams.SortColumn.Order.DESC);
					// Assigned only after the fetch and conversion succeed, so an exception leaves
					// the field null for a later retry.
					_transactions = TransactionDataUtil.createIVRTransactions(txnService().getTransactionData(params));
				}
			}
			catch (Exception e) {
				// The exception is printed and dropped; the caller then sees an empty list.
				e.printStackTrace();
			}
		}
		// Never returns null: suppressed, failed or not yet loaded data all come back as an empty
		// list.
		return _transactions==null?Collections.<IVRTransaction>emptyList():_transactions;
	}

	private Long getAlertTransID() {
		return _alert.getAlertTransID();
	}
	private String getActivityAcronym() {
		// Joins account and activity type, e.g. C and P give CP; if either is null the acronym is
		// an empty string.
		return _alert.getAlertTransAccountType()!=null && _alert.getAlertTransActivityType()!=null ? _alert.getAlertTransAccountType()+_alert.getAlertTransActivityType() : "";
	}

	private Entity getEntity() throws ServiceException {
		if (!_entityRequested) {
			// Auto-loading demographics needs both the flag and no suppression, and it is read
			// only once, here on the first call.
			_alert.setAutoLoadDemographics(!_suppressAlertData && _autoLoadDemographics);
			// Replaces any grid template given through setGridTemplateID with the IVR default
			// before the entity is loaded.
			_alert.setStrategyGridTemplateId(ivrService().getDefaultGridTemplate());
			_entityRequested = true;
		}
		return _alert.getEntity();
	}

	public void setTransactions(List<IVRTransaction> transactions) {
		_transactions = transactions;
	}

	public String getCheckoutUser() {
		return _alert.getCheckoutUser();
	}

	public void setCheckoutUser(String checkoutUser) {
		_alert.setCheckoutUser(checkoutUser);
	}

	public long getQueueId() {
		return _queueId;
	}

	public void setQueueId(long queueId) {
		_queueId = queueId;
	}


	public int getRuleId() {
		return _ruleId;
	}

	public void setRuleId(int ruleId) {
		_ruleId = ruleId;
	}

	public int getRuleVersion() {
		return _ruleVersion;
	}

	public void setRuleVersion(int ruleVersion) {
		_ruleVersion = ruleVersion;
	}

	public Date getCreateDateTime() {
		return _alert.getCreationTime();
	}

	public void setCreateDateTime(Date createDateTime) {
		_alert.setCreationTime(createDateTime);
	}

	public String getSystemBlock() {
		try {
			// Only ServiceException is caught, turning a failed entity load into a null code.
			return getEntity().getSystemBlock1().getCode();
		}
		catch (ServiceException e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getTransactionBlock() {
		try {
			return getEntity().getTransactionBlock().getCode();
		}
		catch (ServiceException e) {
			e.printStackTrace();
			return null;
		}
	}

	public long getGridTemplateID() {
		return _alert.getStrategyGridTemplateId();
	}

	public void setGridTemplateID(long gridTemplateID) {
		_alert.setStrategyGridTemplateId(gridTemplateID);
	}

	public void setLastService(Date timestamp) {
		_alert.setLastService(timestamp);
	}

	public Date getLastService() {
		return _alert.getLastService();
	}

	public IVRDetailGroupWrapper getContact() {
		try {
			// Returns null both when the entity has no contact details and when loading the entity
			// throws ServiceException; otherwise the group is wrapped for IVR output.
			DetailGroup dg = getEntity().getContactDetails();
			return dg!=null ? new IVRDetailGroupWrapper(dg) : null;
		}
		catch (ServiceException e) {
			return null;
		}
	}

	public IVRDetailGroupWrapper getVerifications() {
		try {
			DetailGroup dg = getEntity().getVerifications();
			return dg!=null ? new IVRDetailGroupWrapper(dg) : null;
		}
		catch (ServiceException e) {
			return null;
		}
	}

	public IVRDetailGroupWrapper getDemographics() {
		try {
			DetailGroup dg = getEntity().getDemographics();
			return dg!=null ? new IVRDetailGroupWrapper(dg) : null;
		}
		catch (ServiceException e) {
			return null;
		}
	}

	/**
	 * Read by getTransactions while transactions are unloaded and by the first entity access, so
	 * set it before either.
	 */
	public void setSuppressAlertData(boolean b) {
		_suppressAlertData = b;
	}


	/**
	 * Read only once, on the first entity access.
	 */
	public void setAutoLoadDemographics(boolean flag) {
		_autoLoadDemographics = flag;
	}


	public String getOrgNodeName() {
		return _alert.getOrgNodeName();
	}


	public void setOrgNodeId(Integer orgNodeId) {
		_alert.setOrgNodeId(orgNodeId);
	}


	public void setOrgNodeKey(String orgNodeKey) {
		_alert.setOrgNodeKey(orgNodeKey);
	}


	public void setOrgNodeName(String orgNodeName) {
		_alert.setOrgNodeName(orgNodeName);
	}


	public String getLastCallResult() {
		return _lastCallResult;
	}


	public void setLastCallResult(String lastCallResult) {
		_lastCallResult = lastCallResult;
	}

	public String getAlertTransAccountType() {
		return _alert.getAlertTransAccountType();
	}

	public String getAlertTransActivityType() {
		return _alert.getAlertTransActivityType();
	}

	public void setAlertTransID(Long alertTransID) {
		_alert.setAlertTransID(alertTransID);
	}

	public void setAlertTransAccountType(String alertTransAccountType) {
		_alert.setAlertTransAccountType(alertTransAccountType);
	}

	public void setAlertTransActivityType(String alertTransActivityType) {
		_alert.setAlertTransActivityType(alertTransActivityType);
	}

	//
	// Methods for the generated JiBX marshaller are below
	//

	public long JiBX_access_load__queueId_1_0() {return _queueId;}
	public int JiBX_access_load__ruleId_1_0() {return _ruleId;}
	public int JiBX_access_load__ruleVersion_1_0() {return _ruleVersion;}
	public String JiBX_access_load__lastCallResult_1_0() {return _lastCallResult;}

	/**
	 * JiBX bindings for {@link IVRAlert}.
	 */
	public static final String JiBX_bindingList = "|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getAlertsResponseFactory|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getNewAlertsResponseFactory|";


	/* (non-Javadoc)
	 * @see org.jibx.runtime.IMarshallable#marshal(org.jibx.runtime.IMarshallingContext)
	 */
	@Override
	public void marshal(IMarshallingContext ctx) throws JiBXException {
		// Looks up the marshaller registered under this class's full name in the context and hands
		// it this object; the name matches what JiBX_getName returns.
		ctx.getMarshaller("com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlert").marshal(this,ctx);
	}

	/* (non-Javadoc)
	 * @see org.jibx.runtime.IMarshallable#JiBX_getName()
	 */
	public String JiBX_getName() {
		return "com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlert";
	}
}
