package com.ralnoro.finserv.creditfraud.webapp.domain;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Transaction definition with its components. The name, description, acronym, table name, last
 * update user, stock flag and business unit id are transient. Only the id, components, create user
 * and timestamps survive Java serialization.
 */
public class TransactionDefinition implements Serializable
{
   private static final long serialVersionUID = -6268567234031660862L;

   private static final Log log = LogFactory.getLog( TransactionDefinition.class );

   private long _id;

   private transient String _name;
   private transient String _desc;
   private transient String _acronym;
   private transient String _tdrTableName;
   private transient String _lstupdtUser;
   private transient boolean _stock;
   private List<Component> _components;
   private transient Long _businessUnitId;

   private String _createUser;
   private Date _createTimestamp;
   private Date _lstupdtTimestamp;

   /**
    * Default Constructor
    */
   public TransactionDefinition()
   {
   }

   /**
    * Constructor with Id parameter.
    * @param id
    */
   public TransactionDefinition( Long id )
   {
      // The Long is unboxed, so a null id throws NullPointerException.
      this._id = id;
   }

   /**
    * @return the Id
    */
   public Long getId()
   {
      // Autoboxed from a primitive, so this never returns null; 0 when no id was set.
      return _id;
   }

   /**
    * @param id the Id to set
    */
   public void setId( Integer id )
   {
      // Accepts only an Integer and widens it to the stored long. A null argument throws
      // NullPointerException.
      this._id = id.intValue();
   }

   /**
    * @return the name
    */
   public String getName()
   {
      return _name;
   }

   /**
    * @param name the name to set
    */
   public void setName( String _name )
   {
      this._name = _name;
   }

   /**
    * @return the description
    */
   public String getDesc()
   {
      return _desc;
   }

   /**
    * @param desc the description to set
    */
   public void setDesc( String _desc )
   {
      this._desc = _desc;
   }

   /**
    * @return the acronym
    */
   public String getAcronym()
   {
      return _acronym;
   }

   /**
    * @param acronym the acronym to set
    */
   public void setAcronym( String _acronym )
   {
      this._acronym = _acronym;
   }
   
   /**
    * @return the table name
    */
   public String getTdrTableName()
   {
       return _tdrTableName;
   }
   
   /**
    * @param tdrTableName the name to set
    */
   public void setTdrTableName( String _tdrTableName )
   {
       this._tdrTableName = _tdrTableName;
   }

   /**
   * @return the last update user
   */
   public String getLstupdtUser()
   {
       return _lstupdtUser;
   }

   /**
    * @param lstupdtUser the name to set
    */
   public void setLstupdtUser( String _lstupdtUser )
   {
       this._lstupdtUser = _lstupdtUser;
   }


   /**
    * @return the isStock
    */
   public boolean isStock()
   {
      return _stock;
   }

   /**
    * @param stock the isStock to set
    */
   public void setStock( boolean stock )
   {
      this._stock = stock;
   }

   /**
    * @return the business unit Id
    */
   public Long getBusinessUnitId()
   {
      return this._businessUnitId;
   }

   /**
    * @param businessUnitId the business unit Id to set
    */
   public void setBusinessUnitId( Long businessUnitId )
   {
      this._businessUnitId = businessUnitId;
   }

   /**
    * @return the component Ids
    */
   public String getComponentIds()
   {
      List<String> componentIds = new ArrayList<String>();
      List<Component> comps = getComponents();
      if( comps != null )
      {
         for( Iterator<Component> it = comps.iterator(); it.hasNext(); )
         {
            // Ids are converted to strings before sorting.
            componentIds.add( Long.toString( it.next().getId() ) );
         }
      }
      // The sort is lexicographic, not numeric: ids 2, 10 and 3 come out as "10 2 3".
      Collections.sort( componentIds );
      return StringUtils.join( componentIds, " " );
   }

   /**
    * @return the components
    */
   public List<Component> getComponents()
   {
      // When no list is set, a fresh empty list is returned each time. Anything added to it is not
      // kept.
      return _components != null ? _components : new ArrayList<Component>();
   }

   /**
    * @param components the components to set
    */
   public void setComponents( List<Component> components )
   {
      this._components = components;
   }

   /**
    * @return the create user
    */
   public String getCreateUser()
   {
      return _createUser;
   }

   /**
    * @param trxd_create_user the create user to set
    */
   public void setCreateUser( String trxd_create_user )
   {
      this._createUser = trxd_create_user;
   }

    /**
     * @return the create timestamp
     */
    public Date getCreateTimestamp()
    {
       return _createTimestamp;
    }

    /**
     * @param trxd_create_timestamp the create timestamp to set
     */
    public void setCreateTimestamp( Date trxd_create_timestamp )
    {
       this._createTimestamp = trxd_create_timestamp;
    }

	/**
    * @return the last update timestamp
    */
   public Date getLstupdtTimestamp()
   {
      return _lstupdtTimestamp;
   }

    /**
     * @param trxd_lstupdt_timestamp the last update timestamp to set
     */
    public void setLstupdtTimestamp( Date trxd_lstupdt_timestamp )
    {
       this._lstupdtTimestamp = trxd_lstupdt_timestamp;
    }

}
