package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityService;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionParams;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionService;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailGroup;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.security.MultiOrgItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

/**
 * Base Entity implementation.
 * 
 */
public class BaseEntityImpl extends MultiOrgItem implements Entity {
    private final static Log log = LogFactory.getLog(BaseEntityImpl.class);
    /**
     * Captured once at class load, so a log level changed later does not affect the debug line in
     * invalidateInternalObjects.
     */
    private final static boolean DEBUG = log.isDebugEnabled();
    /**
     * These names are map keys in _detailGroups; a group is found by the category getters only if
     * its own name matches exactly.
     */
    private final static String VERI_CATEGORY = "verification";
    private final static String DEMO_CATEGORY = "demographic";
    private final static String CONT_CATEGORY = "contact";
    private final static String CUSTOM_CATEGORY = "custom";

    protected String _id;
    private EntityType _entityType;
    /**
     * -1 means no grid template has been populated; setCurrentAlert overwrites it with the alert's
     * value.
     */
    private Long _gridTemplateId = -1l;
    private String _blockGroupCode;
    private Boolean _externalMemos;
    private Alert _currentAlert;
    private String _contactID;
    private EntityType _contactType;
    private String _parentEntityID;
    private EntityType _parentEntityType;

    private SystemBlock _systemBlock1 = new SystemBlock();
    private SystemBlock _systemBlock2 = new SystemBlock();
    private TransactionBlock _transactionBlock = new TransactionBlock();
    private boolean _realTime;
    private Boolean _dnd;
    /**
     * Keyed by group name, so there is at most one group per name.
     */
    private Map<String, DetailGroup> _detailGroups = new HashMap<String, DetailGroup>();
    private List<TransactionData> _transactionData;
    private List<DataTransferMap<String, Object>> _relatedContacts;
    private List<EntityIdentity> _linkedEntities;

    /**
     * The entity type is fixed here; no setter exists for it.
     */
    public BaseEntityImpl(EntityType entityType) {
        super();
        _entityType = entityType;
    }

    /**
     * Gets the alert service.
     *
     * @return the alert service
     */
    private AlertService alertService() {
        // The service is fetched from the registry on every call, so the entity keeps no service
        // reference of its own.
        return (AlertService) (AppRegistryFactory.getAppRegistry().getBean("alertService"));
    }

    /**
     * Transaction service.
     *
     * @return the transaction service
     */
    protected TransactionService transactionService() {
        return (TransactionService)(AppRegistryFactory.getAppRegistry().getBean("transactionService"));
    }

    /**
     * Gets the entity service.
     *
     * @return the entity service
     */
    protected EntityService entityService() {
        return (EntityService)(AppRegistryFactory.getAppRegistry().getBean("entityService"));
    }

    /**
     * Accept.
     *
     * @param visitor the visitor
     */
    @Override
    public void accept(EntityVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Adds the detail group.
     *
     * @param detailGroup the detail group
     */
    public void addDetailGroup(DetailGroup detailGroup) {
        // Null groups are ignored; a group whose name is already present replaces the earlier one.
        if (detailGroup != null)
            _detailGroups.put(detailGroup.getName(), detailGroup);
    }

    /**
     * Gets the block group code.
     *
     * @return the block group code
     */
    @Override
    public String getBlockGroupCode() {
        return _blockGroupCode;
    }

    /**
     * Sets the block group code.
     *
     * @param blockGroupCode the new block group code
     */
    public void setBlockGroupCode(String blockGroupCode) {
        this._blockGroupCode = blockGroupCode;
    }

    /**
     * Gets the current alert.
     *
     * @return the current alert
     */
    @Override
    public Alert getCurrentAlert() {
        return _currentAlert;
    }

    /**
     * Sets the current alert.
     *
     * @param currentAlert the new current alert
     */
    @Override
    public void setCurrentAlert(Alert currentAlert) {
        this._currentAlert = currentAlert;
        // A non-null alert also replaces the grid template id, so a setGridTemplateId call made
        // before this is lost. A null alert leaves the previous grid template id in place.
        if (currentAlert != null) this.setGridTemplateId(currentAlert.getStrategyGridTemplateId());
    }

    /**
     * Gets the system block1.
     *
     * @return the system block1
     */
    @Override
    public SystemBlock getSystemBlock1() {
        return _systemBlock1;
    }

    /**
     * Sets the system block1.
     *
     * @param systemBlock1 the new system block1
     */
    public void setSystemBlock1(SystemBlock systemBlock1) {
        _systemBlock1 = systemBlock1;
    }

    /**
     * Gets the system block2.
     *
     * @return the system block2
     */
    @Override
    public SystemBlock getSystemBlock2() {
        return _systemBlock2;
    }

    /**
     * Sets the system block2.
     *
     * @param systemBlock2 the new system block2
     */
    public void setSystemBlock2(SystemBlock systemBlock2) {
        _systemBlock2 = systemBlock2;
    }

    /**
     * Gets the transaction block.
     *
     * @return the transaction block
     */
    @Override
    public TransactionBlock getTransactionBlock() {
        return _transactionBlock;
    }

    /**
     * Sets the transaction block.
     *
     * @param transactionBlock the new transaction block
     */
    public void setTransactionBlock(TransactionBlock transactionBlock) {
        _transactionBlock = transactionBlock;
    }

    /**
     * Gets the grid template id to use when executing or requesting decisions.
     * Defaults to -1 if it has not been populated.
     *
     * @return the grid template id to use when executing or requesting decisions.
     */
    @Override
    public Long getGridTemplateId() {
        return _gridTemplateId;
    }

    /**
     * Sets the grid template id to use when executing or requesting decisions.
     *
     * @param gridTemplateId the grid template id to use when executing or requesting decisions.
     */
    public void setGridTemplateId(Long gridTemplateId) {
        _gridTemplateId = gridTemplateId;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isRealTime() {
        return _realTime;
    }

    /**
     * Sets the real time flag.
     *
     * @param realTime the new real time flag
     */
    public void setRealTime(boolean realTime) {
        _realTime = realTime;
    }

    /**
     * Validate the ability to create a manual alert.
     *
     * @throws ServiceException if an error occurs
     */
    @Override
    public void validateManualAlertCreation() throws ServiceException {
        alertService().validateManualAlertCreation(this);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDndContact() throws ServiceException {
        // The DND result is cached after the first lookup, and invalidateInternalObjects does not
        // reset it.
        if (_dnd == null) {
            _dnd = Boolean.valueOf(entityService().determineDNDEntity(this));
            if (_dnd == null)
                return false;
        }

        return _dnd;
    }
    /** {@inheritDoc} */
    @Override
    public void invalidateInternalObjects(){
         // Only the three lazily loaded lists are cleared; their getters reload them from the
         // services on next use.
         if(DEBUG)log.debug("Clearing transactions, relatedContacts, linkedEntities");
        _transactionData=null;
        _relatedContacts=null;
        _linkedEntities=null;
    }

    /** {@inheritDoc} */
    @Override
    public DetailGroup getContactDetails() {
        return _detailGroups.get(CONT_CATEGORY);
    }

    /**
     * Gets the demographics.
     *
     * @return the demographics
     */
    @Override
    public DetailGroup getDemographics() {
        return _detailGroups.get(DEMO_CATEGORY);
    }

    /**
     * Gets the custom details.
     *
     * @return the custom details
     */
    public DetailGroup getCustomDetails() {
        return _detailGroups.get(CUSTOM_CATEGORY);
    }

    /**
     * Gets the verifications.
     *
     * @return the verifications
     */
    @Override
    public DetailGroup getVerifications() {
        return _detailGroups.get(VERI_CATEGORY);
    }

    /**
     * Gets the detail group.
     *
     * @param name the name
     * @return the detail group
     */
    public DetailGroup getDetailGroup(String name) {
        return _detailGroups.get(name);
    }

    /**
     * Gets the detail groups.
     *
     * @return the detail groups
     */
    @Override
    public Collection<DetailGroup> getDetailGroups() {
        // This is the map's live values view, and HashMap gives no defined order.
        return _detailGroups.values();
    }

    /**
     * Gets the id.
     *
     * @return the id
     */
    public String getId() {
        return _id;
    }

    /**
     * Sets the id.
     *
     * @param id the new id
     */
    public void setId(String id) {
        this._id = id;
    }

    /**
     * Gets the related contacts, loading them on first use.
     *
     * @return the related contacts
     */
    public List<DataTransferMap<String, Object>> getRelatedContacts() throws ServiceException {
        // Loaded once using the contact id, contact type and org node name at that moment. Later
        // changes to those are not picked up until invalidateInternalObjects or
        // setRelatedContacts. A null result from the service means the lookup runs again on the
        // next call.
        if (_relatedContacts==null){
            _relatedContacts=entityService().getRelatedContacts(getContactID(),getContactType(),getOrgNodeName());
        }
        return _relatedContacts;
    }

    /**
     * Sets the related contacts.
     *
     * @param relatedContacts the new related contacts
     */
    public void setRelatedContacts(List<DataTransferMap<String, Object>> relatedContacts) {
        _relatedContacts = relatedContacts;
    }

    /**
     * Gets the linked entities.
     *
     * @return the linked entities
     */
    public List<EntityIdentity> getLinkedEntities() throws ServiceException {
        if (_linkedEntities == null)
            _linkedEntities = entityService().getLinkedEntities(this);
        return _linkedEntities;
    }

    /** {@inheritDoc} */
    @Override
    public List<TransactionData> getTransactions() throws ServiceException {
        // The query uses the grid template id and alert current at first load. Setting another
        // alert afterwards does not refetch until invalidateInternalObjects is called.
        if (_transactionData==null) {
            final TransactionParams params = new TransactionParams();
            params.setEntityID(getEntityID());
            params.setEntityType(getEntityType());
            params.setOrgNodeName(getOrgNodeName());
            params.setGridTemplateID(getGridTemplateId());
            // The alert transaction id is passed only when an alert is set.
            if (getCurrentAlert() != null)
                params.setAlertTransID(getCurrentAlert().getAlertTransID());
            _transactionData=transactionService().getTransactionData(params);
        }
        return _transactionData;
    }

    @Override
    public EntityType getEntityType() {
        return _entityType;
    }

    @Override
    public String getEntityID() {
        // Returns the same field as getId.
        return _id;
    }

    public Boolean getExternalMemos() {
        return _externalMemos;
    }

    public void setExternalMemos(Boolean externalMemos) {
        _externalMemos = externalMemos;
    }

    @Override
    public String getContactID() {
        return _contactID;
    }

    public void setContactID(String contactID) {
        _contactID = contactID;
    }

    @Override
    public EntityType getContactType() {
        return _contactType;
    }
    public void setContactType(EntityType contactType) {
        _contactType = contactType;
    }

    @Override
    public String getParentEntityID() {
        return _parentEntityID;
    }

    public void setParentEntityID(String parentEntityID) {
        _parentEntityID = parentEntityID;
    }

    @Override
    public EntityType getParentEntityType() {
        return _parentEntityType;
    }

    public void setParentEntityType(EntityType parentEntityType) {
        _parentEntityType = parentEntityType;
    }

    /**
     * Writes the parts in a fixed order: system block 1, transaction block, group code, contact,
     * verification, demographic, custom. Reordering these calls changes the element order of the
     * output. System block 2 is not written here. Each optional part is omitted when null.
     */
    public static void JiBX_sendAlertToECM_marshal_2_0(BaseEntityImpl obj, MarshallingContext ctx) throws JiBXException {
		// pushObject and popObject must stay paired around all nested marshalling.
		ctx.pushObject(obj);
		SystemBlock.JiBX_sendAlertToECM_marshal_2_0(obj.getSystemBlock1(), ctx);
		TransactionBlock.JiBX_sendAlertToECM_marshal_2_0(obj.getTransactionBlock(), ctx);

		com.ralnoro.finserv.creditfraud.fcm.domain.BaseEntityImpl baseEntity = obj;
		if (baseEntity.getBlockGroupCode() != null) {
			ctx.element(3, "groupCode", baseEntity.getBlockGroupCode());
		}
		if (baseEntity.getContactDetails() != null) {
			DetailGroup cd_group = baseEntity.getContactDetails();
			ctx.startTag(3, "contact");
			DetailGroup.JiBX_sendAlertToECM_marshal_1_0(cd_group, ctx);
			ctx.endTag(3, "contact");
		}
		DetailGroup ver_group = baseEntity.getVerifications();
		if (ver_group != null) {
			// Unlike contact, demographic and custom, no wrapper tag is written around the
			// verification group here.
			DetailGroup.JiBX_sendAlertToECM_marshal_1_1(ver_group, ctx);
		}
		if (baseEntity.getDemographics() != null) {
			DetailGroup demo_group = baseEntity.getDemographics();
			ctx.startTag(3, "demographic");
			DetailGroup.JiBX_sendAlertToECM_marshal_1_0(demo_group, ctx);
			ctx.endTag(3, "demographic");
		}
		if (baseEntity.getCustomDetails() != null) {
			DetailGroup custom_group = baseEntity.getCustomDetails();
			ctx.startTag(3, "custom");
			DetailGroup.JiBX_sendAlertToECM_marshal_1_0(custom_group, ctx);
			ctx.endTag(3, "custom");
		}
		ctx.popObject();
	}
}
