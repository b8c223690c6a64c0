/*
 * Represents one entity under case review, holding its identity, contact and parent links, blocks,
 * alert context and named detail groups, and loads heavier data on demand from services fetched
 * from the application registry. Transactions, related contacts and linked entities are each
 * loaded on first access and cached in a field until invalidateInternalObjects sets them back to
 * null. The do-not-disturb flag is cached the same way but is never cleared. setCurrentAlert
 * copies the alert's grid template id and getTransactions reads both, so the alert should be set
 * before transactions are first read.
 */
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

/**
 * Base implementation of an Entity.
 */
public class BaseEntityImpl extends MultiOrgItem implements Entity {
    private static final Log log = LogFactory.getLog(BaseEntityImpl.class);

    /**
     * Evaluated once when the class loads, so a log level changed later at runtime does not change
     * whether invalidateInternalObjects writes its debug line.
     */
    private static final boolean DEBUG = log.isDebugEnabled();

    /**
     * Keys into the detail group map used by the category getters below; a group is found only if
     * its getName() returns exactly this string.
     */
    private static final String VERI_CATEGORY = "verification";

    private static final String DEMO_CATEGORY = "demographic";

    private static final String CONT_CATEGORY = "contact";

    private static final String CUSTOM_CATEGORY = "custom";

    protected String _id;

    private EntityType _entityType;

    /**
     * Starts at -1 and stays there until setGridTemplateId, or setCurrentAlert with a non-null
     * alert, supplies a value; getTransactions passes it on as it stands.
     */
    private Long _gridTemplateId = -1L;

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

    /**
     * Null means the entity service has not yet answered; once isDndContact gets an answer it is
     * kept for the life of the object.
     */
    private Boolean _dnd;

    /**
     * Keyed by group name, so a later group with the same name replaces the earlier one.
     */
    private Map<String, DetailGroup> _detailGroups = new HashMap<String, DetailGroup>();

    /**
     * Null means not loaded yet; an empty list returned by a service is cached like any other and
     * is not reloaded.
     */
    private List<TransactionData> _transactionData;

    private List<DataTransferMap<String, Object>> _relatedContacts;

    private List<EntityIdentity> _linkedEntities;

    public BaseEntityImpl(EntityType entityType) {
        _entityType = entityType;
    }

    /**
     * Looks the bean up by name on every call instead of holding a reference; the other service
     * helpers do the same.
     */
    private AlertService alertService() {
        return (AlertService)AppRegistryFactory.getAppRegistry().getBean("alertService");
    }

    protected TransactionService transactionService() {
        return (TransactionService)AppRegistryFactory.getAppRegistry().getBean("transactionService");
    }

    protected EntityService entityService() {
        return (EntityService)AppRegistryFactory.getAppRegistry().getBean("entityService");
    }

    public void accept(EntityVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Null groups are ignored; after adding a group named "x" and then another named "x", only the
     * second remains.
     */
    public void addDetailGroup(DetailGroup detailGroup) {
        if (detailGroup != null) {
            _detailGroups.put(detailGroup.getName(), detailGroup);
        }
    }

    public String getBlockGroupCode() {
        return _blockGroupCode;
    }

    public void setBlockGroupCode(String blockGroupCode) {
        this._blockGroupCode = (blockGroupCode == null) ? null : blockGroupCode.trim();
    }

    public Alert getCurrentAlert() {
        return _currentAlert;
    }

    /**
     * A null alert clears the current alert but leaves the grid template id at its previous value.
     * Transactions that are already cached keep the earlier alert's values until
     * invalidateInternalObjects runs.
     */
    public void setCurrentAlert(Alert currentAlert) {
        this._currentAlert = currentAlert;
        if (currentAlert != null) {
            setGridTemplateId(currentAlert.getStrategyGridTemplateId());
        }
    }


    public SystemBlock getSystemBlock1() {
        return _systemBlock1;
    }

    public void setSystemBlock1(SystemBlock systemBlock1) {
        this._systemBlock1 = systemBlock1;
    }

    public SystemBlock getSystemBlock2() {
        return _systemBlock2;
    }

    public void setSystemBlock2(SystemBlock systemBlock2) {
        this._systemBlock2 = systemBlock2;
    }

    public TransactionBlock getTransactionBlock() {
        return this._transactionBlock;
    }

    public void setTransactionBlock(TransactionBlock transactionBlock) {
        this._transactionBlock = transactionBlock;
    }

    public Long getGridTemplateId() {
        return _gridTemplateId;
    }

    public void setGridTemplateId(Long gridTemplateId) {
        this._gridTemplateId = gridTemplateId;
    }

    public boolean isRealTime() {
        return _realTime;
    }

    public void setRealTime(boolean realTime) {
        this._realTime = realTime;
    }
    
    public void validateManualAlertCreation() throws ServiceException{
        alertService().validateManualAlertCreation(this);
    }

    /**
     * Asks the entity service only while _dnd is null; if the service throws, _dnd stays null and
     * the next call asks again.
     */
    public boolean isDndContact() throws ServiceException {
        if (_dnd == null) {
            _dnd = new Boolean(entityService().determineDNDEntity(this));
            if(_dnd==null)return false;
        }
        return _dnd;
    }
    
    /**
     * Clears only the three list caches; _dnd, the detail groups and the blocks keep their values.
     */
    public void invalidateInternalObjects(){
        // we want to reload the transactions, relatedContacts, linkedEntities sets from the database
        // when calling getTransactions, getRelatedContacts, or getLinkedEntities
        if (DEBUG)
            log.debug("Clearing transactions, relatedContacts, linkedEntities");
        _transactionData = null;
        _relatedContacts = null;
        _linkedEntities = null;
    }
    

    public DetailGroup getContactDetails() {
        return _detailGroups.get(CONT_CATEGORY);
    }

    public DetailGroup getDemographics() {
        return _detailGroups.get(DEMO_CATEGORY);
    }
    
    public DetailGroup getCustomDetails() {
        return _detailGroups.get(CUSTOM_CATEGORY);
    }

    public DetailGroup getVerifications() {
        return _detailGroups.get(VERI_CATEGORY);
    }

    public DetailGroup getDetailGroup(String name) {
        return _detailGroups.get(name);
    }

    /**
     * Returns the map's live values view, so groups added later show up in it, and its iteration
     * order follows the HashMap rather than the order of insertion.
     */
    public Collection<DetailGroup> getDetailGroups() {
        return _detailGroups.values();
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = (id == null) ? null : id.trim();
    }

    /**
     * Loads by contact id, contact type and the inherited org node name rather than by this
     * entity's own id, so the contact fields must be set before the first call.
     */
    public List<DataTransferMap<String, Object>> getRelatedContacts() throws ServiceException {
        if (_relatedContacts == null){
            _relatedContacts = entityService().getRelatedContacts(getContactID(), getContactType(), getOrgNodeName());
        }
        return _relatedContacts;
    }

    public void setRelatedContacts(List<DataTransferMap<String, Object>> relatedContacts) {
        this._relatedContacts = relatedContacts;
    }

    public List<EntityIdentity> getLinkedEntities() throws ServiceException {
        if (_linkedEntities == null) {
            _linkedEntities = entityService().getLinkedEntities(this);
        }
        return _linkedEntities;
    }

    /**
     * Unlike getLinkedEntities, always queries the service and replaces the cache, even when a
     * list is already held.
     */
    public List<EntityIdentity> reloadLinkedEntities() throws ServiceException {
        _linkedEntities = entityService().getLinkedEntities(this);
        return _linkedEntities;
    }


    /**
     * Builds the query from this entity's id, type, org node name and grid template id, and adds
     * the alert transaction id only when a current alert is set. With no alert set, the grid id
     * may still be the default -1.
     */
    public List<TransactionData> getTransactions()throws ServiceException{
        if (_transactionData == null){
            TransactionParams params = new TransactionParams();
            params.setEntityID(getEntityID());
            params.setEntityType(getEntityType());
            params.setOrgNodeName(getOrgNodeName());
            params.setGridTemplateID(getGridTemplateId());
            if (getCurrentAlert() != null) {
                params.setAlertTransID(getCurrentAlert().getAlertTransID());
            }
            _transactionData =
                    transactionService().getTransactionData(params);
        }
        return _transactionData;
    }

    public EntityType getEntityType(){
        return _entityType;
    }
    

    /**
     * Returns the same value as getId; the identity passed to the services comes from _id.
     */
    public String getEntityID() {
        return _id;
    }

    public Boolean getExternalMemos() {
        return _externalMemos;
    }

    public void setExternalMemos(Boolean externalMemos) {
        this._externalMemos = externalMemos;
    }

    public String getContactID() {
        return _contactID;
    }

    public void setContactID(String contactID) {
        this._contactID = (contactID == null) ? null : contactID.trim();
    }

    public EntityType getContactType() {
        return _contactType;
    }

    public void setContactType(EntityType contactType) {
        this._contactType = contactType;
    }

    public String getParentEntityID() {
        return _parentEntityID;
    }

    public void setParentEntityID(String parentEntityID) {
        this._parentEntityID = (parentEntityID == null) ? null : parentEntityID.trim();
    }

    public EntityType getParentEntityType() {
        return _parentEntityType;
    }

    public void setParentEntityType(EntityType parentEntityType) {
        this._parentEntityType = parentEntityType;
    }
}
