/*
 * Adapts an Alert for the IVR alert responses. Most properties read and write straight through to
 * a wrapped Alert. Queue, rule, last-call and request flags live on this object instead.
 * Transactions and entity-based data (blocks, contact, verifications, demographics) are fetched
 * lazily through services looked up in the application registry. The suppress and auto-load flags
 * are read on that first access, so they must be set before it. The static marshal method writes
 * the alert as XML elements through a JiBX MarshallingContext; the access marshallers for both
 * alert responses call it.
 */
package com.ralnoro.finserv.creditfraud.ivr.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.util.DataTypeConverter;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionParams;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionService;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailGroup;
import com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getAlertsResponseMungeAdapter;
import com.ralnoro.finserv.creditfraud.ivr.service.IVRService;
import com.ralnoro.finserv.creditfraud.ivr.util.IVRDetailGroupWrapper;
import com.ralnoro.finserv.creditfraud.ivr.util.TransactionDataUtil;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.util.EntityTypeConverter;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;

public class IVRAlert implements IMarshallable {

    // ------------------------------------------------------------
    // Static
    // ------------------------------------------------------------

    private static final Log log = LogFactory.getLog(IVRAlert.class);

    // ------------------------------------------------------------
    // Instance
    // ------------------------------------------------------------

    private Alert _alert = new Alert();

    /**
     * Queue id, rule id and rule version are held only here, not on the wrapped Alert, and the
     * marshaller reads these fields directly.
     */
    private long _queueId;
    private int _ruleId;
    private int _ruleVersion;

    /**
     * Optional: the lastCallResult element is written only when this is non-null.
     */
    private String _lastCallResult;

    /**
     * When true, getTransactions skips the query and returns an empty list. The first entity
     * access also turns demographic auto-loading off, whatever _autoLoadDemographics says.
     */
    private boolean _suppressAlertData;
    /**
     * Takes effect only if set before the first entity access, where it is combined with
     * _suppressAlertData and copied onto the Alert.
     */
    private boolean _autoLoadDemographics;

    /**
     * Set once getEntity has pushed its settings onto the Alert, so later calls go straight to
     * Alert.getEntity and later flag changes have no effect there.
     */
    private boolean _entityRequested;

    /**
     * Cached transaction rows. Null means not loaded yet, suppressed, or the last load failed, and
     * in each case the next getTransactions call tries the query again.
     */
    private List<IVRTransaction> _transactions;

    // ------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------

    public IVRAlert() {}

    // ------------------------------------------------------------
    // Service Lookups
    // ------------------------------------------------------------

    private IVRService ivrService() {
        // Each lookup goes to the registry on every call; nothing is cached on this object.
        return (IVRService) AppRegistryFactory.getAppRegistry().getBean("ivrService");
    }

    private TransactionService txnService() {
        return (TransactionService) AppRegistryFactory.getAppRegistry().getBean("transactionService");
    }

    private ConfigurationService cfgService() {
        return (ConfigurationService) AppRegistryFactory.getAppRegistry().getBean("configurationService");
    }

    // ------------------------------------------------------------
    // Alert:id
    // ------------------------------------------------------------

    public long getId() {
        // Id, version, type and the entity, contact and parent fields below are stored only on the
        // wrapped Alert; this class keeps no copy.
        return _alert.getId();
    }

    public void setId(long id) {
        _alert.setId(id);
    }

    // ------------------------------------------------------------
    // Alert:version
    // ------------------------------------------------------------

    public int getVersion() {
        return _alert.getVersion();
    }

    public void setVersion(int version) {
        _alert.setVersion(version);
    }

    // ------------------------------------------------------------
    // Alert:type
    // ------------------------------------------------------------

    public EntityType getAlertType() {
        return _alert.getAlertType();
    }

    public void setAlertType(EntityType alertType) {
        _alert.setAlertType(alertType);
    }

    // ------------------------------------------------------------
    // Alert:entityID
    // ------------------------------------------------------------

    public String getEntityID() {
        return _alert.getEntityID();
    }

    public void setEntityID(String entityID) {
        _alert.setEntityID(entityID);
    }

    // ------------------------------------------------------------
    // Alert:contactID
    // ------------------------------------------------------------

    public String getContactID() {
        return _alert.getContactID();
    }

    public void setContactID(String contactID) {
        _alert.setContactID(contactID);
    }

    // ------------------------------------------------------------
    // Alert:contactType
    // ------------------------------------------------------------

    public EntityType getContactType() {
        return _alert.getContactType();
    }

    public void setContactType(EntityType contactType) {
        _alert.setContactType(contactType);
    }

    // ------------------------------------------------------------
    // Alert:parentEntityID
    // ------------------------------------------------------------

    public String getParentEntityID() {
        return _alert.getParentEntityID();
    }

    public void setParentEntityID(String parentEntityID) {
        _alert.setParentEntityID(parentEntityID);
    }

    // ------------------------------------------------------------
    // Alert:parentEntityType
    // ------------------------------------------------------------

    public EntityType getParentEntityType() {
        return _alert.getParentEntityType();
    }

    public void setParentEntityType(EntityType parentEntityType) {
        _alert.setParentEntityType(parentEntityType);
    }

    // ------------------------------------------------------------
    // transactions
    // ------------------------------------------------------------

    public List<IVRTransaction> getTransactions() {
        // The query runs only while the cache is null and suppression is off, so a successful load
        // happens at most once unless setTransactions clears it.
        if (_transactions == null) {
            try {
                if (!_suppressAlertData) {
                    // Bucket size comes from the ivr.fraudScoreBucketSize system property,
                    // defaulting to 20.
                    int fraudScoreBucketSize = cfgService().getSystemPropertyValueAsInteger("ivr.fraudScoreBucketSize", 20);

                    TransactionParams params = new TransactionParams();
                    // The query is keyed on the alert's entity, type, org node and alert
                    // transaction. The activity acronym is empty unless both the account and
                    // activity types are set.
                    params.setActivityAcronym(getActivityAcronym());
                    params.setEntityID(getEntityID());
                    params.setEntityType(getAlertType());
                    params.setOrgNodeName(getOrgNodeName());
                    params.setAlertTransID(getAlertTransID());
                    // The grid template here is always the service default, not the value returned
                    // by getGridTemplateID.
                    params.setGridTemplateID(ivrService().getDefaultGridTemplate());
                    // Sort columns are added in this sequence, all descending. The score term is
                    // an expression text, so with the default bucket size it reads "rrr_score_1 /
                    // 20" and sorts on that quotient, not on the raw score.
                    params.addSortColumn("create_alert_ind", TransactionParams.SortColumn.Order.DESC);
                    params.addSortColumn("rrr_score_1 / " + fraudScoreBucketSize, TransactionParams.SortColumn.Order.DESC);
                    params.addSortColumn("rqo_tran_date_alt", TransactionParams.SortColumn.Order.DESC);
                    params.addSortColumn("tca_client_amt", TransactionParams.SortColumn.Order.DESC, "CA");
                    params.addSortColumn("rqo_tran_time_alt", TransactionParams.SortColumn.Order.DESC);

                    // Raw rows from the transaction service are converted into IVRTransaction
                    // objects before being cached.
                    _transactions = TransactionDataUtil.createIVRTransactions(txnService().getTransactionData(params));
                }
            }
            catch (Exception exc) {
                // Any exception, including a registry or configuration failure, is only printed.
                // _transactions stays null, so this call returns an empty list and the next call
                // retries.
                exc.printStackTrace();
            }
        }
        // Callers, the marshaller included, never get null: a list that is not loaded or is
        // suppressed comes back as the immutable empty list.
        return _transactions == null ? Collections.<IVRTransaction>emptyList() : _transactions;
    }

    private Long getAlertTransID() {
        return _alert.getAlertTransID();
    }

    private String getActivityAcronym() {
        // Example: account type "A" and activity type "B" give "AB". If either is null the result
        // is the empty string, not null.
        if( _alert.getAlertTransAccountType() != null && _alert.getAlertTransActivityType() != null ) {
            return _alert.getAlertTransAccountType() + _alert.getAlertTransActivityType();
        } else {
            return "";
        }
    }

    // ------------------------------------------------------------
    // Entity (lazy loaded)
    // ------------------------------------------------------------

    private Entity getEntity() throws ServiceException {
        // On the first call only, this copies the demographics choice (always off when data is
        // suppressed) and the default grid template onto the Alert, then asks it for the entity.
        if (!_entityRequested) {
            _alert.setAutoLoadDemographics(!_suppressAlertData && _autoLoadDemographics);
            // This replaces any template set earlier through setGridTemplateID, so such a value
            // does not survive the first entity access.
            _alert.setStrategyGridTemplateId(ivrService().getDefaultGridTemplate());
            _entityRequested = true;
        }
        // Later calls skip the setup. A ServiceException from Alert.getEntity propagates to the
        // public getters, which turn it into null.
        return _alert.getEntity();
    }

    public void setTransactions(List<IVRTransaction> transactions) {
        // Replaces the cache directly. A null argument makes the next getTransactions call query
        // again.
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
        // Stored as the Alert's creation time and marshalled as createTimestamp.
        return _alert.getCreationTime();
    }

    public void setCreateDateTime(Date createDateTime) {
        _alert.setCreationTime(createDateTime);
    }

    public String getSystemBlock() {
        try {
            // Returns the code of the entity's first system block. A ServiceException is printed
            // and mapped to null, and on null the marshaller leaves out systemBlock.
            return getEntity().getSystemBlock1().getCode();
        }
        catch (ServiceException exc) {
            exc.printStackTrace();
        }
        return null;
    }

    public String getTransactionBlock() {
        try {
            // Same pattern as getSystemBlock: on a ServiceException the stack trace is printed,
            // null comes back and transactionBlock is not written.
            return getEntity().getTransactionBlock().getCode();
        }
        catch (ServiceException exc) {
            exc.printStackTrace();
        }
        return null;
    }

    public long getGridTemplateID() {
        // Reads whatever the Alert holds; after the first entity access that is the IVR service's
        // default template.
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
            // Contact, verifications and demographics each run the entity setup on first use. A
            // missing detail group and a ServiceException both yield null, and nothing is logged.
            DetailGroup dg = getEntity().getContactDetails();
            // Every call builds a new IVRDetailGroupWrapper around the detail group.
            return dg != null ? new IVRDetailGroupWrapper(dg) : null;
        }
        catch (ServiceException ex) {
            return null;
        }
    }

    public IVRDetailGroupWrapper getVerifications() {
        try {
            DetailGroup dg = getEntity().getVerifications();
            return dg != null ? new IVRDetailGroupWrapper(dg) : null;
        }
        catch (ServiceException ex) {
            return null;
        }
    }

    public IVRDetailGroupWrapper getDemographics() {
        try {
            DetailGroup dg = getEntity().getDemographics();
            return dg != null ? new IVRDetailGroupWrapper(dg) : null;
        }
        catch (ServiceException ex) {
            return null;
        }
    }

    public void setSuppressAlertData(boolean suppressAlertData) {
        _suppressAlertData = suppressAlertData;
    }

    public void setAutoLoadDemographics(boolean flag) {
        _autoLoadDemographics = flag;
    }

    /**
     * Written as the multiOrg element and used as the org node filter of the transaction query.
     */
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

	/**
	 * The alert transaction id and its account and activity types feed the query that
	 * getTransactions builds.
	 */
	public void setAlertTransID(Long alertTransID) {
		_alert.setAlertTransID(alertTransID);
	}

	public void setAlertTransAccountType(String alertTransAccountType) {
		_alert.setAlertTransAccountType(alertTransAccountType);
	}

	public void setAlertTransActivityType(String alertTransActivityType) {
		_alert.setAlertTransActivityType(alertTransActivityType);
	}

    public static final String JiBX_bindingList =
        // These are all the alert-based responses that IVRAlert can appear in.
        "|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getAlertsResponseFactory"
      + "|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getNewAlertsResponseFactory"
      + "|";

    /**
     * Writes the alert's child elements in a fixed order, all at namespace index 3, inside an
     * alert element the caller has already opened. pushObject and popObject bracket the work so
     * the context's object stack ends as it began.
     */
    public static void JiBX_getAlertsResponse_marshal_1_0( IVRAlert obj, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(obj);

        MarshallingContext tmp;
        // These five elements are always written. Timestamps go through DataTypeConverter and
        // entity types through EntityTypeConverter.
        tmp = ctx.element(3,"id", Utility.serializeLong(obj.getId()))
                 .element(3,"version",Utility.serializeInt(obj.getVersion()))
                 .element(3,"type",EntityTypeConverter.formatEntityType(obj.getAlertType()))
                 .element(3,"createTimestamp",DataTypeConverter.formatTimestamp(obj.getCreateDateTime()))
                 .element(3,"entityID",obj.getEntityID());

        // Parent and contact ids and types are each written only when non-null.
        if( obj.getParentEntityID() != null ) {
            tmp = tmp.element(3,"parentEntityID",obj.getParentEntityID());
        }

        if( obj.getParentEntityType() != null ) {
            tmp = tmp.element(3,"parentEntityType",EntityTypeConverter.formatEntityType(obj.getParentEntityType()));
        }

        if( obj.getContactID() != null ) {
            tmp = tmp.element(3,"contactID",obj.getContactID());
        }

        if( obj.getContactType() != null ) {
            tmp = tmp.element(3,"contactType",EntityTypeConverter.formatEntityType(obj.getContactType()));
        }

        // multiOrg through serviceTimestamp are written unconditionally. Queue, rule and version
        // come straight from this object's fields.
        tmp = tmp.element(3,"multiOrg",obj.getOrgNodeName())
                 .element(3,"queueID",Utility.serializeLong(obj._queueId))
                 .element(3,"ruleID",Utility.serializeInt(obj._ruleId))
                 .element(3,"ruleVersion",Utility.serializeInt(obj._ruleVersion))
                 .element(3,"serviceTimestamp",DataTypeConverter.formatTimestamp(obj.getLastService()));

        if( obj._lastCallResult != null ) {
            tmp = tmp.element(3,"lastCallResult",obj._lastCallResult);
        }

        // This is the first entity access during marshalling, so the entity setup may run here
        // using the flags as they stand now.
        if( obj.getSystemBlock() != null ) {
            tmp = tmp.element(3,"systemBlock",obj.getSystemBlock());
        }

        if( obj.getTransactionBlock() != null ) {
            tmp = tmp.element(3,"transactionBlock",obj.getTransactionBlock());
        }

        // Contact and demographics are wrapped in contact and demographic tags opened here.
        // Verifications go to a different wrapper method, and no tag is opened for them here.
        if( obj.getContact() != null ) {
            IVRDetailGroupWrapper group = obj.getContact();
            ctx.startTag(3,"contact");
            IVRDetailGroupWrapper.JiBX_getAlertsResponse_marshal_1_0(group,ctx);
            ctx.endTag(3,"contact");
        }

        IVRDetailGroupWrapper verifications = obj.getVerifications();
        if( verifications != null ) {
            IVRDetailGroupWrapper.JiBX_getAlertsResponse_marshal_1_1(verifications,ctx);
        }

        if( obj.getDemographics() != null ) {
            IVRDetailGroupWrapper group = obj.getDemographics();
            ctx.startTag(3,"demographic");
            IVRDetailGroupWrapper.JiBX_getAlertsResponse_marshal_1_0(group,ctx);
            ctx.endTag(3,"demographic");
        }

        // The transactions element is always written, with its own namespace declaration. It may
        // be empty, because getTransactions may run the query now and returns an empty list rather
        // than null. The list is handed to JiBX_getAlertsResponseMungeAdapter.
        tmp = ctx.startTagNamespaces(3,"transactions",new int[]{3},new String[]{ "" });
        tmp.closeStartContent();
        JiBX_getAlertsResponseMungeAdapter.JiBX_getAlertsResponse_marshal_1_4(obj.getTransactions(),ctx);
        tmp.endTag(3,"transactions");

        ctx.popObject();
    }

    /**
     * Looks up the marshaller registered in the context under this class's name, the same string
     * JiBX_getName returns, and delegates to it.
     */
    public void marshal(IMarshallingContext ctx) throws JiBXException {
        ctx.getMarshaller("com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlert").marshal(this,ctx);
    }

    public String JiBX_getName() {
        return "com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlert";
    }

}
