/*
 * Holds one entity's identity, contact and parent links, named detail groups and system and
 * transaction blocks, and loads its related contacts, linked entities, transactions and
 * do-not-disturb flag on demand. The service beans are fetched from the application registry on
 * each call, and each loaded result is cached in a field. invalidateInternalObjects clears the
 * three cached lists so their next getters reload them; the do-not-disturb flag stays cached.
 * setCurrentAlert also sets the grid template id that getTransactions sends, so set the alert
 * before the first transaction load or call invalidateInternalObjects afterward.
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

public class BaseEntityImpl extends MultiOrgItem implements Entity {
	private static final Log log = LogFactory.getLog(BaseEntityImpl.class);

	/**
	 * Read once when the class loads, so a log level changed later does not change whether the
	 * debug message is written.
	 */
	private static final boolean DEBUG = log.isDebugEnabled();
	/**
	 * These four names are the keys the category getters use on _detailGroups, so a group reaches
	 * them only if its getName() returns exactly one of these strings.
	 */
	private static final String VERI_CATEGORY = "verification";
	private static final String DEMO_CATEGORY = "demographic";
	private static final String CONT_CATEGORY = "contact";
	private static final String CUSTOM_CATEGORY = "custom";
	protected String _id;

	private EntityType _entityType;

	/**
	 * Stays -1 until setGridTemplateId or setCurrentAlert with a non-null alert replaces it;
	 * getTransactions sends this value.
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
	 * Null means the service has not been asked yet; after the first isDndContact call it holds
	 * the answer.
	 */
	private Boolean _dnd;

	/**
	 * Keyed by each group's name, so adding a second group with the same name replaces the first.
	 */
	private Map<String, DetailGroup> _detailGroups = new HashMap<String, DetailGroup>();

	private List<TransactionData> _transactionData;
	private List<DataTransferMap<String, Object>> _relatedContacts;
	private List<EntityIdentity> _linkedEntities;

	public BaseEntityImpl(EntityType entityType) {
		_entityType = entityType;
	}

	/**
	 * No bean reference is kept, so each call does a fresh registry lookup; the same holds for the
	 * two lookups below.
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

	@Override
	public void accept(EntityVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * Null groups are skipped.
	 */
	public void addDetailGroup(DetailGroup detailGroup) {
		if (detailGroup != null) {
			_detailGroups.put(detailGroup.getName(),detailGroup);
		}
	}

	/**
	 * @return the blockGroupCode
	 */
	@Override
	public String getBlockGroupCode() {
		return _blockGroupCode;
	}

	/**
	 * @param blockGroupCode
	 *            the blockGroupCode to set
	 */
	public void setBlockGroupCode(String blockGroupCode) {
		_blockGroupCode = blockGroupCode;
	}

	@Override
	public Alert getCurrentAlert() {
		return _currentAlert;
	}

	@Override
	public void setCurrentAlert(Alert currentAlert) {
		// A null alert clears the current alert but keeps the previous grid template id.
		_currentAlert = currentAlert;
		// Use the grid template of the alert's strategy
		if (currentAlert != null) {
			// Already cached transactions are not reloaded here, so they keep the old template and
			// alert transaction id until invalidateInternalObjects runs.
			setGridTemplateId(currentAlert.getStrategyGridTemplateId());
		}
	}

	@Override
	public SystemBlock getSystemBlock1() {
		return _systemBlock1;
	}

	/**
	 * @param systemBlock1
	 *            the systemBlock1 to set
	 */
	public void setSystemBlock1(SystemBlock systemBlock1) {
		_systemBlock1 = systemBlock1;
	}

	@Override
	public SystemBlock getSystemBlock2() {
		return _systemBlock2;
	}

	/**
	 * @param systemBlock2
	 *            the systemBlock2 to set
	 */
	public void setSystemBlock2(SystemBlock systemBlock2) {
		_systemBlock2 = systemBlock2;
	}

	@Override
	public TransactionBlock getTransactionBlock() {
		return _transactionBlock;
	}

	/**
	 * @param transactionBlock
	 *            the transactionBlock to set
	 */
	public void setTransactionBlock(TransactionBlock transactionBlock) {
		_transactionBlock = transactionBlock;
	}

	@Override
	public Long getGridTemplateId() {
		return _gridTemplateId;
	}

	public void setGridTemplateId(Long gridTemplateId) {
		_gridTemplateId = gridTemplateId;
	}

	@Override
	public boolean isRealTime() {
		return _realTime;
	}

	/**
	 * @param realTime
	 *            the realTime to set
	 */
	public void setRealTime(boolean realTime) {
		_realTime = realTime;
	}

	/**
	 * Verify if the entity can be included in a new alert.
	 * 
	 * @throws ServiceException
	 *             error during check
	 */
	@Override
	public void validateManualAlertCreation() throws ServiceException {
		alertService().validateManualAlertCreation(this);
	}

	@Override
	public boolean isDndContact() throws ServiceException {
		// Only the first call reaches the entity service; later calls return the cached answer.
		if (_dnd == null) { 
			_dnd = new Boolean(entityService().determineDNDEntity(this));
			if (_dnd == null) {
				return false;
			}
		}

		return (_dnd.booleanValue());
	}

	/**
	 * Only these three caches are reset; the detail groups, blocks and the do-not-disturb flag
	 * keep their values.
	 */
	@Override
	public void invalidateInternalObjects() {
		if (DEBUG) {
			log.debug("Clearing transactions, relatedContacts, linkedEntities");
		}
		_transactionData = null;
		_relatedContacts = null;
		_linkedEntities = null;
	}

	@Override
	public DetailGroup getContactDetails() {
		return _detailGroups.get(CONT_CATEGORY);
	}

	@Override
	public DetailGroup getDemographics() {
		return _detailGroups.get(DEMO_CATEGORY);
	}

	public DetailGroup getCustomDetails() {
		return _detailGroups.get(CUSTOM_CATEGORY);
	}
	
	@Override
	public DetailGroup getVerifications() {
		return _detailGroups.get(VERI_CATEGORY);
	}

	public DetailGroup getDetailGroup(String name) {
		return _detailGroups.get(name);
	}

	@Override
	public Collection<DetailGroup> getDetailGroups() {
		// This is the map's live values view, so groups added later through addDetailGroup show up
		// in a collection already returned.
		return _detailGroups.values();
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		_id = id;
	}

	public List<DataTransferMap<String, Object>> getRelatedContacts() throws ServiceException {
		// The lookup uses the contact id and type and the org node name, not the entity's own id;
		// if the service returns null, the next call asks again.
		if (_relatedContacts == null) {
			_relatedContacts = entityService().getRelatedContacts(getContactID(),
					getContactType(), getOrgNodeName());
		}
		return _relatedContacts;
	}

	/**
	 * A list set here is returned as is until invalidateInternalObjects clears it.
	 */
	public void setRelatedContacts(List<DataTransferMap<String, Object>> relatedContacts) {
		_relatedContacts = relatedContacts;
	}

	public List<EntityIdentity> getLinkedEntities() throws ServiceException {
		if (_linkedEntities == null) {
			// This service call receives the whole entity rather than separate fields.
			_linkedEntities = entityService().getLinkedEntities(this);
		}
		return _linkedEntities;
	}

	@Override
	public List<TransactionData> getTransactions() throws ServiceException {
		if (_transactionData == null) {
			// The query is built from the entity id, type, org node and grid template id at the
			// moment of the first call.
			TransactionParams transactionParams = new TransactionParams();
			transactionParams.setEntityID(this.getEntityID());
			transactionParams.setEntityType(this.getEntityType());
			transactionParams.setOrgNodeName(this.getOrgNodeName());
			transactionParams.setGridTemplateID(this.getGridTemplateId());
			// The alert transaction id is added only when an alert is set; without one the
			// parameter is left unset.
			if (this.getCurrentAlert() != null) {
				transactionParams.setAlertTransID(this.getCurrentAlert()
						.getAlertTransID());
			}
			_transactionData = transactionService().getTransactionData(transactionParams);
		}
		return _transactionData;
	}

	@Override
	public EntityType getEntityType() {
		return _entityType;
	}

	@Override
	public String getEntityID() {
		// Returns the same _id as getId, so setId changes both.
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
}
