package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.domain.EntityType;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.security.MultiOrgItem;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityService;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionParams;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionService;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailGroup;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Entity backed by lazily loaded service data. Transactions, related contacts and linked entities
 * are each fetched on first access and cached until invalidateInternalObjects clears them. Detail
 * groups are held by name.
 */
public class BaseEntityImpl extends MultiOrgItem
implements Entity
{
private static final Log log = LogFactory.getLog(BaseEntityImpl.class);
/**
 * Read once when the class loads, so a later change to the log level does not switch this class's
 * debug output on or off.
 */
private static final boolean DEBUG = log.isDebugEnabled();

private static final String VERI_CATEGORY = "verification";
private static final String DEMO_CATEGORY = "demographic";
private static final String CONT_CATEGORY = "contact";
private static final String CUSTOM_CATEGORY = "custom";

protected String _id;
private EntityType _entityType;
/**
 * Starts at -1 until a grid template is set directly or taken from an alert passed to
 * setCurrentAlert.
 */
private Long _gridTemplateId = -1L;
private String _blockGroupCode;

private Boolean _externalMemos;
private Alert _currentAlert;

private String _contactID;
private EntityType _contactType;
private String _parentEntityID;
private EntityType _parentEntityType;

/**
 * The blocks start as empty instances, so their getters return non-null unless a setter is given
 * null.
 */
private SystemBlock _systemBlock1 = new SystemBlock();
private SystemBlock _systemBlock2 = new SystemBlock();
private TransactionBlock _transactionBlock = new TransactionBlock();

private boolean _realTime;

private Boolean _dnd;

/**
 * Keyed by group name. Adding a group whose name is already present replaces the earlier group.
 */
private Map<String, DetailGroup> _detailGroups = new HashMap<String, DetailGroup>();

private List<TransactionData> _transactionData;

private List<DataTransferMap<String, Object>> _relatedContacts;
private List<EntityIdentity> _linkedEntities;

public BaseEntityImpl(EntityType entityType)
   {
   _entityType = entityType;
   }

/**
 * The services are looked up in the registry on every call and are not kept in fields.
 */
private AlertService alertService() {return (AlertService) AppRegistryFactory.getAppRegistry().getBean("alertService");}
protected TransactionService transactionService() {return (TransactionService) AppRegistryFactory.getAppRegistry().getBean("transactionService");}
protected EntityService entityService() {return (EntityService) AppRegistryFactory.getAppRegistry().getBean("entityService");}

@Override
public void accept(EntityVisitor visitor)
    {
    visitor.visit(this);
    }

/**
 * Adds a detail group to the detail groups collection.
 * @param detailGroup  the details group to be added to the collection
 */
public void addDetailGroup(DetailGroup detailGroup)
   {
   // A null group is ignored.
   if (detailGroup != null)
      {
      _detailGroups.put(detailGroup.getName(), detailGroup);
      }
   }

/**
 * Gets the block group code associated with the entity.
 * @return  the block group code associated with the entity
 */
public String getBlockGroupCode()
   {
   return _blockGroupCode;
   }

/**
 * Sets the block group code associated with the entity.
 * @param blockGroupCode  the block group code associated with the entity
 */
public void setBlockGroupCode(String blockGroupCode) {
   _blockGroupCode = blockGroupCode;
}

/**
 * Gets the alert currently being viewed.
 * @return the alert currently being viewed.
 */
public Alert getCurrentAlert()
   {
   return _currentAlert;
   }

/**
 * Sets the alert currently being viewed.
 * @param currentAlert  the alert currently being viewed
 */
public void setCurrentAlert(Alert currentAlert)
   {
   _currentAlert = currentAlert;
   // Clearing the alert with null leaves the grid template ID at its last value.
   if (currentAlert != null) {
       //if current alert is set, set the proper grid template ID
       setGridTemplateId(currentAlert.getStrategyGridTemplateId());
       }
   }

/**
 * Gets the first system block.
 * @return  the first system block
 */
public SystemBlock getSystemBlock1()
   {
   return _systemBlock1;
   }

/**
 * Sets the first system block.
 * @param systemBlock1  the first system block
 */
public void setSystemBlock1(SystemBlock systemBlock1)
   {
   _systemBlock1 = systemBlock1;
   }

/**
 * Gets the second system block.
 * @return  the second system block
 */
public SystemBlock getSystemBlock2()
   {
   return _systemBlock2;
   }

/**
 * Sets the second system block.
 * @param systemBlock2  the second system block
 */
public void setSystemBlock2(SystemBlock systemBlock2)
   {
   _systemBlock2 = systemBlock2;
   }

/**
 * Gets the transaction block.
 * @return  the transaction block
 */
public TransactionBlock getTransactionBlock()
   {
   return _transactionBlock;
   }

/**
 * Sets the transaction block.
 * @param transactionBlock  the transactionBlock
 */
public void setTransactionBlock(TransactionBlock transactionBlock)
   {
   _transactionBlock = transactionBlock;
   }

/**
 * Gets the grid template ID.
 * @return  the grid template ID
 */
public Long getGridTemplateId()
   {
   return _gridTemplateId;
   }

/**
 * Sets the grid template ID.
 * @param gridTemplateId  the grid template ID
 */
public void setGridTemplateId(Long gridTemplateId)
   {
   _gridTemplateId = gridTemplateId;
   }

public boolean isRealTime()
   {
   return _realTime;
   }

public void setRealTime(boolean realTime)
   {
   _realTime = realTime;
   }

//--- Service methods -----------------------------------------------------------------------------------------------

/**
 * Validates a manual alert can be created for this entity.
 * @throws ServiceException
 */
public void validateManualAlertCreation()
throws ServiceException
   {
   alertService().validateManualAlertCreation(this);
   }

/**
 * Returns true if this contact is subject to the DND list.
 * @return  boolean value - true if the contact is subject to the DND list
 * @throws ServiceException
 */
public boolean isDndContact()
throws ServiceException
   {
   // The service is asked only once. Its answer is cached for the life of the object, and
   // invalidateInternalObjects does not clear it.
   if (_dnd == null)
      {
      _dnd = new Boolean(entityService().determineDNDEntity(this));
      if (_dnd == null) return false;
      }
   return _dnd.booleanValue();
   }


/**
 * Clears transactions, relatedContacts, and linkedEntities.
 */
public void invalidateInternalObjects()
   {
   if (DEBUG)
      {
      log.debug("Clearing transactions, relatedContacts, linkedEntities");
      }

   // Setting these to null makes the next getter reload them. Detail groups, blocks, the current
   // alert and the DND flag are kept.
   _transactionData = null;
   _relatedContacts = null;
   _linkedEntities  = null;
   }

@Override
public DetailGroup getContactDetails()
   {
   // Looks up the fixed "contact" name. Returns null if no group of that name was added.
   return _detailGroups.get(CONT_CATEGORY);
   }

@Override
public DetailGroup getDemographics()
   {
   return _detailGroups.get(DEMO_CATEGORY);
   }

public DetailGroup getCustomDetails()
   {
   return _detailGroups.get(CUSTOM_CATEGORY);
   }

@Override
public DetailGroup getVerifications()
   {
   return _detailGroups.get(VERI_CATEGORY);
   }

public DetailGroup getDetailGroup(String name)
   {
   return _detailGroups.get(name);
   }

/**
 * Returns the collection of detail groups.
 * @return the collection of detail groups
 */
public Collection<DetailGroup> getDetailGroups()
   {
   // This is a live view of the map, so groups added later appear in it. Iteration order is not
   // defined.
   return _detailGroups.values();
   }

/**
 * Gets the entity id.
 * @return id  the entity id
 */
public String getId()
   {
   return _id;
   }

/**
 * Sets the entity id.
 * @param id  the entity id
 */
public void setId(String id)
   {
   _id = id;
   }

public List<DataTransferMap<String, Object>> getRelatedContacts() throws ServiceException
   {
   // Only null means "not loaded". An empty list from the service stays cached. Passing null to
   // setRelatedContacts forces a reload.
   if (_relatedContacts == null)
      {
      _relatedContacts = entityService().getRelatedContacts(getContactID(), getContactType(), getOrgNodeName());
      }
   return _relatedContacts;
   }

/**
 * Set the related contacts.
 * @param relatedContacts - the list of related contacts, as DTMs.
 */
public void setRelatedContacts(List<DataTransferMap<String, Object>> relatedContacts)
   {
   _relatedContacts = relatedContacts;
   }

/**
 * Returns the collection of EntityIdentity objects associated with this entity.
 */
public List<EntityIdentity> getLinkedEntities()
throws ServiceException
   {
   if (_linkedEntities == null)
      {
      // The first result is kept. Later changes to this entity have no effect until the cache is
      // cleared.
      _linkedEntities = entityService().getLinkedEntities(this);
      }
   return _linkedEntities;
   }

public List<TransactionData> getTransactions()
throws ServiceException
   {
   // The parameters come from the state at the time of the first load. Changing the alert or grid
   // template afterwards does not refetch until invalidateInternalObjects is called.
   if (_transactionData == null)
      {
      // Encapsulate the DB params in the TransactionService interface.
      TransactionParams params = new TransactionParams();
      params.setEntityID(getEntityID());
      params.setEntityType(getEntityType());
      params.setOrgNodeName(getOrgNodeName());
      params.setGridTemplateID(getGridTemplateId());
      // Without a current alert, no alert transaction ID is passed to the service.
      if (getCurrentAlert() != null)
         {
         params.setAlertTransID(getCurrentAlert().getAlertTransID());
         }
      // Call the service method.
      _transactionData = transactionService().getTransactionData(params);
      }
   return _transactionData;
   }

@Override
public EntityType getEntityType()
   {
   return _entityType;
   }

/**
 * Direct accessor method for the entity ID.
 * @return String containing the entity ID
 */
public String getEntityID()
   {
   // Returns the same field as getId.
   return _id;
   }

public Boolean getExternalMemos()
   {
   return _externalMemos;
   }

public void setExternalMemos(Boolean externalMemos)
   {
   this._externalMemos = externalMemos;
   }

public String getContactID()
   {
   return _contactID;
   }

public void setContactID(String contactID)
   {
   this._contactID = contactID;
   }

public EntityType getContactType()
   {
   return _contactType;
   }

public void setContactType(EntityType contactType)
   {
   this._contactType = contactType;
   }

public String getParentEntityID()
   {
   return _parentEntityID;
   }

public void setParentEntityID(String parentEntityID)
   {
   this._parentEntityID = parentEntityID;
   }

public EntityType getParentEntityType()
   {
   return _parentEntityType;
   }

public void setParentEntityType(EntityType parentEntityType)
   {
   this._parentEntityType = parentEntityType;
   }
}
