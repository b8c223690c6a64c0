/*
 * Holds one entity's state: its trimmed ID and fixed type, contact and parent references, the
 * current alert, system and transaction blocks, and detail groups keyed by name. Transactions,
 * related contacts, linked entities and the do-not-dial flag are fetched on first use from
 * services looked up by bean name in the app registry, then kept in fields.
 * invalidateInternalObjects clears only the three lists. Setting a non-null current alert copies
 * its strategy's grid template ID, and the transaction query sends that ID, so the alert should be
 * set before the first getTransactions call.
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
 * A base implementation for {@link Entity}.  Extend this class to provide specific 
 * implementations.  
 * <P/>
 * Note: the _entityType variable is READ-ONLY, and is set via the constructor.
 */

public class BaseEntityImpl extends MultiOrgItem implements Entity {

    private static final Log log = LogFactory.getLog(BaseEntityImpl.class);

    /**
     * Read once when the class loads, so turning on debug logging later does not enable the
     * message in invalidateInternalObjects.
     */
    private static final boolean DEBUG = log.isDebugEnabled();

    /**
     * These four names are the keys the fixed detail getters look up; a group added under any
     * other name is reachable only through getDetailGroup or getDetailGroups.
     */
    private static final String VERI_CATEGORY = "verification";
    private static final String DEMO_CATEGORY = "demographic";
	private static final String CONT_CATEGORY = "contact";
	private static final String CUSTOM_CATEGORY = "custom";
        
	protected String _id;				
	private EntityType _entityType;
		
	/**
	 * Stays -1 until setGridTemplateId runs or setCurrentAlert gets a non-null alert, and it goes
	 * into the transaction query as is.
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
	private Boolean _dnd; //lazy-loaded from DB
		
	private Map<String, DetailGroup> _detailGroups = new HashMap<String, DetailGroup>();
	private List<TransactionData> _transactionData; 		  //lazy-loaded from DB
	private List<DataTransferMap<String, Object>> _relatedContacts; //lazy-loaded from DB
	private List<EntityIdentity> _linkedEntities;         //lazy-loaded from DB
	
	public BaseEntityImpl(EntityType entityType) {
		this._entityType = entityType;
	}
	
	/**
	 * @return The service for retrieving alert
	 * from the persistence tier.
	 */
	private AlertService alertService() {
		// The bean is fetched from the registry on every call rather than kept in a field.
		return (AlertService)AppRegistryFactory.getAppRegistry().getBean("alertService");
	}
	
	/**
	 * @return The service for retrieving the transaction
	 * data.
	 */
	protected TransactionService transactionService() {
		return (TransactionService)AppRegistryFactory.getAppRegistry().getBean("transactionService");
	}	

	protected EntityService entityService() {
		return (EntityService)AppRegistryFactory.getAppRegistry().getBean("entityService");
	}	
	/**
	 * {@inheritDoc} 
	 */	
	public void accept(EntityVisitor visitor) {
		visitor.visit(this);
	}
	
	/**
	 * Adds a detail group to this entity
	 * 
	 * @param detailGroup The class containing the detail group and
	 * its corresponding field data.
	 * 
	 */
	public void addDetailGroup(DetailGroup detailGroup) {
		if(detailGroup != null) {
			// Null is ignored. A group whose name is already present overwrites the earlier one,
			// so adding two groups named "contact" leaves getContactDetails returning the later
			// one.
			_detailGroups.put(detailGroup.getName(), detailGroup);
		}
	}	

	/**
	 * {@inheritDoc} 
	 */	
	public String getBlockGroupCode() {
		return _blockGroupCode;
	}

	public void setBlockGroupCode(String _blockGroupCode) {
		// Null stays null; any other value loses leading and trailing whitespace, so " B1 " is
		// stored as "B1".
		this._blockGroupCode = _blockGroupCode == null ? null : _blockGroupCode.trim();
	}	
	
	/**
	 * {@inheritDoc} 
	 */
	public Alert getCurrentAlert() {
		return _currentAlert;
	}	
	
	/**
	 * Sets the alert associated with this entity. If the alert is not null,
	 * the grid template ID is taken from the alert's strategy as well.
	 * 
	 * @param currentAlert
	 */
	public void setCurrentAlert(Alert currentAlert) {
		// A null alert clears this field but keeps the grid template ID from any earlier alert.
		this._currentAlert = currentAlert;
		
		//keep the grid template in step with the current alert's strategy
		if(currentAlert != null) {
			// Transactions already cached keep the data loaded with the old template ID until
			// invalidateInternalObjects runs.
			this.setGridTemplateId(currentAlert.getStrategyGridTemplateId());
		}	
	}	
	
	/**
	 * {@inheritDoc} 
	 */	
	public SystemBlock getSystemBlock1() {
		return _systemBlock1;
	}

	public void setSystemBlock1(SystemBlock systemBlock1) {
		this._systemBlock1 = systemBlock1;
	}

	/**
	 * {@inheritDoc} 
	 */	
	public SystemBlock getSystemBlock2() {
		return _systemBlock2;
	}

	public void setSystemBlock2(SystemBlock systemBlock2) {
		this._systemBlock2 = systemBlock2;
	}	
	
	/**
	 * {@inheritDoc} 
	 */	
	public TransactionBlock getTransactionBlock() {
		return _transactionBlock;
	}

	public void setTransactionBlock(TransactionBlock transactionBlock) {
		this._transactionBlock = transactionBlock;
	}	
	
	/**
	 * {@inheritDoc} 
	 */	
	public Long getGridTemplateId() {
		return _gridTemplateId;
	}	
	
	public void setGridTemplateId(Long id) {
		_gridTemplateId = id;
	}

	/**
	 * {@inheritDoc} 
	 */	
	public boolean isRealTime() {
		return _realTime;
	}	
	
	public void setRealTime(boolean realTime) {
		this._realTime = realTime;
	}	
	
	/**
	 * {@inheritDoc} 
	 */
	public void validateManualAlertCreation() throws ServiceException {
		
		// Any ServiceException from the alert service propagates to the caller to report that the
		// entity cannot take a manual alert.
		alertService().validateManualAlertCreation(this);
	}	
	
	/**
	 * {@inheritDoc} 
	 */
	
	public boolean isDndContact() throws ServiceException {
		
		if(_dnd == null) {
			
			// The first answer is kept in _dnd, so later calls return it without asking the
			// service again, and invalidateInternalObjects does not reset it.
			_dnd = Boolean.valueOf(entityService().determineDNDEntity(this));
	
			if(_dnd == null) {
				return false;
			}
		}
		
		return _dnd.booleanValue();
	}		
	
	/**
	 * {@inheritDoc} 
	 */	
	public void invalidateInternalObjects() {
		
		// Only the three lazily loaded lists are reset here; the DND flag, detail groups and
		// current alert keep their values.
		if(DEBUG) {
			log.debug("Clearing transactions, relatedContacts, linkedEntities");
		}		
		//trigger invalidation of these lists so they get 
		//re-fetched next time they're accessed
		_transactionData = null;
		_relatedContacts = null;
		_linkedEntities = null;
	}	
	
	/**
	 * {@inheritDoc} 
	 */
	public DetailGroup getContactDetails() {
		// Returns null when no group named "contact" was added, because groups are only set by
		// callers and never loaded here.
		return _detailGroups.get(CONT_CATEGORY);
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public DetailGroup getDemographics() {
		return _detailGroups.get(DEMO_CATEGORY);
	}
	
	public DetailGroup getCustomDetails() {
		return _detailGroups.get(CUSTOM_CATEGORY);
	}	
	
	/**
	 * {@inheritDoc} 
	 */
	public DetailGroup getVerifications() {
		return _detailGroups.get(VERI_CATEGORY);
	}	
	
	public DetailGroup getDetailGroup(String name) {
		return _detailGroups.get(name);
	}	
	
	/**
	 * {@inheritDoc} 
	 */
	public Collection<DetailGroup> getDetailGroups() {
		// This is the HashMap's live values view, so groups added later appear in it, and removing
		// an element through it removes that group from the entity.
		return _detailGroups.values();
	}	
	
	public String getId() {
		return _id;
	}	
	
	public void setId(String _id) {
		// getEntityID returns this same field, so both getters give the trimmed value.
		this._id = _id == null ? null : _id.trim();
	}

	public List<DataTransferMap<String, Object>> getRelatedContacts() throws ServiceException {
		
		if(_relatedContacts == null) {	
		
			// Queried with the contact ID, contact type and the org node name inherited from
			// MultiOrgItem. A null result is not cached, so the next call queries again.
			_relatedContacts = entityService().getRelatedContacts(getContactID(), getContactType(), getOrgNodeName());
		}
		return _relatedContacts;
	}	
	
	/**
	 * A list set here is returned without a service call until invalidateInternalObjects clears
	 * it.
	 */
	public void setRelatedContacts(List<DataTransferMap<String, Object>> _relatedContacts) {
		this._relatedContacts = _relatedContacts;
	}
	
	public List<EntityIdentity> getLinkedEntities() throws ServiceException {
		
		if(_linkedEntities == null) {	
		
			_linkedEntities = entityService().getLinkedEntities(this);
		}
		return _linkedEntities;
	}	
	
	/**
	 * {@inheritDoc} 
	 */
	public List<TransactionData> getTransactions() throws ServiceException {
		
		if(_transactionData == null) {
			
			// Built from entity ID, type, org node name and grid template ID. The alert
			// transaction ID is added only when an alert is set, so with no alert the params carry
			// just those four values.
			TransactionParams params = new TransactionParams();
			params.setEntityID(getEntityID());
			params.setEntityType(getEntityType());
			params.setOrgNodeName(getOrgNodeName());
			params.setGridTemplateID(getGridTemplateId());
			
			if(getCurrentAlert() != null) {
				params.setAlertTransID(getCurrentAlert().getAlertTransID());
			}			
			// As with the other lists, a null result leaves the field null and the query runs
			// again on the next call.
			_transactionData = transactionService().getTransactionData(params);
		}		
		return _transactionData;
	}
	
	/**
	 * {@inheritDoc} 
	 */	
	public EntityType getEntityType() {
		return _entityType;
	}
	
	/**
	 * {@inheritDoc} 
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
	
	/**
	 * {@inheritDoc} 
	 */
	public String getContactID() {
		return _contactID;
	}	
	
	
	/**
	 * @param _contactID the _contactID to set
	 */
	public void setContactID(String _contactID) {
		this._contactID = _contactID == null ? null : _contactID.trim();
	}


	/**
	 * {@inheritDoc} 
	 */
	public EntityType getContactType() {
		return _contactType;
	}	
	
	/**
	 * @param _contactType the _contactType to set
	 */
	public void setContactType(EntityType _contactType) {
		this._contactType = _contactType;
	}


	/**
	 * {@inheritDoc} 
	 */
	public String getParentEntityID() {
		return _parentEntityID;
	}

	public void setParentEntityID(String _parentEntityID) {
		this._parentEntityID = _parentEntityID == null ? null : _parentEntityID.trim();
	}


	/**
	 * {@inheritDoc} 
	 */
	public EntityType getParentEntityType() {
		return _parentEntityType;
	}

	public void setParentEntityType(EntityType _parentEntityType) {
		this._parentEntityType = _parentEntityType;
	}	

}
