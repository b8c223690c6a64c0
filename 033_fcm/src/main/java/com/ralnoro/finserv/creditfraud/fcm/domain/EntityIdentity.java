package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.security.authorization.OwnedItem;
import com.ralnoro.finserv.creditfraud.common.domain.EntityType;

import java.lang.reflect.Field;

/**
 * Identity of an entity along with its alert, contact, parent and org node details. Used as the
 * element of an entity's linked entities.
 */
public class EntityIdentity implements OwnedItem {

   /** The Entity Id */
   private String _entityId;

   /** The Entity Type */
   private EntityType _entityType;

   //Contact fields
   /** Contact ID **/
   private String _contactID;
   /** Contact Type **/
   private EntityType _contactType;

   //Parent Entity fields
   /** Parent Entity ID **/
   private String _parentEntityID;
   /** Parent Entity Type **/
   private EntityType _parentEntityType;

   /** The Alert ID */
   private Long _alertId;

   /** The Alert Status */
   private String _alertStatus;

   /** The checkout user */
   private String _checkoutUser;

   /** Alert version number */
   private Integer _alertVersion;

   /** last call id number */
   private Integer _lastCallResultId;

   /** strategy key */
   private String _alertStrategy;

   /** queue key */
   private String _alertQueue;

   /** org node id */
   private Integer _orgNodeId;

   /** org node name */
   private String _orgNodeName;

   /** The label of the org node associated with this record at the node level below the tenant. */
   private String _orgNodeLabel;

   /** suspend user */
   private String _suspendUser;

   /** tenant level org node id */
   private Integer _tenantOrgNodeId;

   /** Tenant level org node name*/
   private String  _tenantOrgNodeName;

   /** The label of the org node associated with this record at the tenant level. */
   private String _tenantOrgNodeLabel;


   /** Type identifier for the tenant node*/
   private String _tenantType;

   /**
    * Every field starts as null.
    */
   public EntityIdentity()
   {
   }

   /**
    * Gets the Entity ID.
    * @return _entityId  the Entity ID
    */
   public String getEntityID()
   {
      return _entityId;
   }

   /**
    * Sets the Entity ID
    * @param entityId  the Entity ID
    */
   public void setEntityID(String entityId)
   {
      _entityId = entityId;
   }

   /**
    * Gets the Entity Type.
    * @return _entityType  Entity Type
    */
   public EntityType getEntityType()
   {
      return _entityType;
   }

   /**
    * Sets the Entity Type.
    * @param entityType  the Entity Type
    */
   public void setEntityType(EntityType entityType)
   {
      _entityType = entityType;
   }

   /**
    * Gets the Alert ID.
    * @return _alertId  the Alert ID
    */
   public Long getAlertId()
   {
      return _alertId;
   }

   /**
    * Sets the Alert ID.
    * @param alertId  the Alert ID
    */
   public void setAlertId(Long alertId)
   {
      _alertId = alertId;
   }

   /**
    * @return Returns the alertStatus.
    */
   public String getAlertStatus()
   {
      return _alertStatus;
   }

   /**
    * @param alertStatus The alertStatus to set.
    */
   public void setAlertStatus(String alertStatus)
   {
      this._alertStatus = alertStatus;
   }

   /**
    * @return Returns the checkOutUser.
    */
   public String getCheckoutUser()
   {
      return _checkoutUser;
   }

   /**
    * @param checkoutUser The checkout user to set.
    */
   public void setCheckoutUser(String checkoutUser)
   {
      this._checkoutUser = checkoutUser;
   }

   /**
    * @return Returns the alert version.
    */
   public Integer getAlertVersion()
   {
      return _alertVersion;
   }

   /**
    * @param alertversion The alert version.
    */
   public void setAlertVersion(Integer alertversion)
   {
      this._alertVersion = alertversion;
   }

   /**
    * @return Returns the last call id used on alert disposition.
    */
   public Integer getLastCallResultId()
   {
      return _lastCallResultId;
   }

   /**
    * @param lastCallResultId The last call result id.
    */
   public void setLastCallResultId(Integer lastCallResultId)
   {
      this._lastCallResultId = lastCallResultId;
   }

   /**
    * @return Returns the strategy key
    */
   public String getAlertStrategy()
   {
      return _alertStrategy;
   }

   /**
    * @param alertStrategy strategy key
    */
   public void setAlertStrategy(String alertStrategy)
   {
      this._alertStrategy = alertStrategy;
   }

   /**
    * @return Returns the queue key
    */
   public String getAlertQueue()
   {
      return _alertQueue;
   }

   /**
    * @param alertQueue queue key
    */
   public void setAlertQueue(String alertQueue)
   {
      this._alertQueue = alertQueue;
   }

   /**
    * gets org node id
    * @return Integer id
    */
   public Integer getOrgNodeId() 
   	{
   	return _orgNodeId;
   	}

   /**
    * sets org node id
    * @param multiOrgID Integer id
    */
   public void setOrgNodeId(Integer multiOrgID) 
   	{
   	_orgNodeId = multiOrgID;
   	}

//@see com.ralnoro.finserv.common.security.authorization.OwnedItem
   @Override
   public Object getItemOwner() {
 	  // The authorization owner is the node-level org ID, not the tenant ID. It is null until
 	  // setOrgNodeId is called.
 	  return _orgNodeId;
   }

   public String getOrgNodeName() {
	   return _orgNodeName;
   }

   public void setOrgNodeName(String name) {
		   _orgNodeName = name;
   }

   /**
    * Gets the label of the org node associated with this record at the node level below the tenant.
    */
   public String getOrgNodeLabel() {
       return _orgNodeLabel;
   }

   /**
    * Sets the label of the org node associated with this record at the node level below the tenant.
    */
   public void setOrgNodeLabel(String label) {
       _orgNodeLabel = label;
   }

   /**
    * Gets tenant level org node id.
    * @return Integer id
    */
   public Integer getTenantOrgNodeId() 
   	{
   	return _tenantOrgNodeId;
   	}
   
   /**
    * sets tenant level org node id
    * @param multiOrgID Integer id
    */
   public void setTenantOrgNodeId(Integer multiOrgID)
   	{
   	 _tenantOrgNodeId = multiOrgID;
   	}

   /**
    * Gets tenant level org node name.
    * @return _tenantOrgNodeName
    */
   public String getTenantOrgNodeName() {
	   return _tenantOrgNodeName;
   }

   /**
    * sets tenant level org node name
    * @param name String
    */
   public void setTenantOrgNodeName(String name) 
   	{
		_tenantOrgNodeName = name;
	}
   
   /**
    *  Gets the label of the org node associated with this record at the tenant level.
    */
   public String getTenantOrgNodeLabel() {
       return _tenantOrgNodeLabel;
   }

   /**
    *  Sets the label of the org node associated with this record at the tenant level.
    */
   public void setTenantOrgNodeLabel(String label) {
       _tenantOrgNodeLabel = label;
   }
   
   
   public String getTenantType() {
       return _tenantType;
   }

   public void  setTenantType(String tenancyType) {
       _tenantType = tenancyType;
   }
   

   /**
    * Returns a string listing the declared fields of the EntityIdentity object and their values
    * @return String representing the EntityIdentity object
    */
   @Override
   public String toString()
      {
      StringBuffer sb = new StringBuffer(3000);
      // Lists only fields declared in this class, and reads private fields through reflection.
      Field[] fields = this.getClass().getDeclaredFields();

      sb.append("EntityIdentity -------------------------------------------------\r\n");
      for ( int i = 0; i < fields.length; i++ ) {
             try {
               // A field that cannot be read has its stack trace printed and is skipped, and the
               // string is still returned.
               sb.append(fields[i].getName()).append(" =\t").append(fields[i].get(this)).append("\r\n");
            }
         catch (IllegalArgumentException e)
            {
            e.printStackTrace();
            }
         catch (IllegalAccessException e)
            {
            e.printStackTrace();
            }

       }
         return sb.toString();
      }

   /**
    * @return Returns the suspendUser.
    */
   public String getSuspendUser()
   {
      return _suspendUser;
   }

   /**
    * @param suspendUser The suspendUser to set.
    */
   public void setSuspendUser(String suspendUser)
   {
      this._suspendUser = suspendUser;
   }

   /**
    * Returns a true if two objects entityType and Id match.
    * @return boolean true if objects  equal otherwise false.
    */
   @Override
   public boolean equals(Object obj) {
	   boolean equal = false;
	   // Null and objects of any other class are never equal.
	   if (obj instanceof EntityIdentity) {
		   EntityIdentity entityIdentity = (EntityIdentity) obj;
		   // IDs are compared after trimming, so "A1 " equals "A1". Contact, parent, alert and org
		   // fields are ignored. Both IDs and this entity's type must be non-null, or trim or
		   // equals throws NullPointerException.
		   if (this._entityId.trim().equals(entityIdentity.getEntityID().trim()) &&
				   this._entityType.equals(entityIdentity.getEntityType())) {
			   equal = true;
		   }
	   }
	   return equal;
   }

   @Override
   public int hashCode() {
	   int result = (_entityId == null) ? 0 : _entityId.trim().hashCode();
	   return 31 * result + ((_entityType == null) ? 0 : _entityType.hashCode());
   }

   /**********************************************************
    * Contact accessor/mutator methods
    *********************************************************/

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

   /**********************************************************
    * Parent Entity accessor/mutator methods
    *********************************************************/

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
