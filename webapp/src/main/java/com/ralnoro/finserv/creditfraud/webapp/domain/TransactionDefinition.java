/*
 * Holds one transaction definition row: its id, naming and table fields, audit users and
 * timestamps, a stock flag, a business unit id and an ordered list of rule components. The
 * component list is the only collection. getComponents never returns null, addComponent creates
 * the backing list on first use, and getComponentIds turns the component ids into one sorted
 * string. The other members only store and return values.
 */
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
 * Transaction definition entity
 */
public class TransactionDefinition implements Serializable
{
	/**
	 * All fields are Java-serialized, so name, desc, acronym, table name, last-update user, stock
	 * and business unit are kept after deserialization.
	 */
	private static final long serialVersionUID = -6268567234031660862L;

	private static final Log log = LogFactory.getLog(TransactionDefinition.class);

	/**
	 * Stored as a primitive, so a new instance reports id 0 until one is set, and getId never
	 * returns null.
	 */
	private long _id;
	
	private String _name;
	private String _desc;
	private String _acronym;
	private String _tdrTableName;
	private String _lstupdtUser;
	private boolean _stock;
	
	// ordered list of components
	private List<Component> _components;
	
	/**
	 * Boxed, so null means no business unit was set.
	 */
	private Long _businessUnitId;
	private String _createUser;
	private Date _createTimestamp;
	private Date _lstupdtTimestamp;
	
	
	/**
	 * Default constructor
	 */
	public TransactionDefinition() {
	}

	
	/**
	 * @param id
	 */
	public TransactionDefinition(Long id) {
		// The Long is unboxed here, so a null argument throws NullPointerException rather than
		// leaving the id unset.
		this._id = id;
	}
	

	public Long getId()
	{
		return _id;
	}

    /**
     * @param id
     */
    public void setId(Integer id) {
        // Only an int-sized id can be set through this method; the value is widened back to long.
        this._id = id.intValue();
    }

    public String getName()
	{
		return _name;
	}
	public void setName(String _name)
	{
		this._name = _name;
	}
	public String getDesc()
	{
		return _desc;
	}
	public void setDesc(String _desc)
	{
		this._desc = _desc;
	}
	public String getAcronym()
	{
		return _acronym;
	}
	public void setAcronym(String _acronym)
	{
		this._acronym = _acronym;
	}
	public String getTdrTableName()
	{
		return _tdrTableName;
	}
	public void setTdrTableName(String _tdrTableName)
	{
		this._tdrTableName = _tdrTableName;
	}
	public String getLstupdtUser()
	{
		return _lstupdtUser;
	}
	public void setLstupdtUser(String _lstupdtUser)
	{
		this._lstupdtUser = _lstupdtUser;
	}
	public boolean isStock()
	{
		return _stock;
	}
	public void setStock(boolean stock)
	{
		this._stock = stock;
	}
	public Long getBusinessUnitId()
	{
		return _businessUnitId;
	}
	public void setBusinessUnitId(Long _businessUnitId)
	{
		this._businessUnitId = _businessUnitId;
	}
	

    /**
     * returns space separated sorted list of componentsId
     *
     * @return
     */
    public String getComponentIds() {
        List<String> componentIds = new ArrayList<String>();
        
        List<Component> comps = getComponents();
        if(comps != null)
        {
	        Iterator<Component> it = comps.iterator();
	        while (it.hasNext()) {
	            // Ids are kept as text, so the sort below orders them as strings, not numbers: ids
	            // 9, 10 and 100 come out as "10 100 9".
	            componentIds.add(Long.toString(it.next().getId()));
	        }
        }
        
        // Sorting makes the result independent of component order, so two definitions holding the
        // same components give the same string.
        Collections.sort(componentIds);
        
        // With no components the list passed to the join is empty.
        return StringUtils.join(componentIds, " ");
    }
    
    public List<Component> getComponents()
	{
		// When no list is set, a new empty list is returned on each call and not stored, so items
		// added to it are not kept; addComponent stores the list it creates.
		return _components != null ? _components : new ArrayList<Component>();
	}
	public void setComponents(List<Component> components)
	{
		this._components = components;
	}
	public String getCreateUser()
	{
		return _createUser;
	}
	public void setCreateUser(String trxd_create_user)
	{
		this._createUser = trxd_create_user;
	}
	public Date getCreateTimestamp()
	{
		return _createTimestamp;
	}
	public void setCreateTimestamp(Date trxd_create_timestamp)
	{
		this._createTimestamp = trxd_create_timestamp;
	}
	public Date getLstupdtTimestamp()
	{
		return _lstupdtTimestamp;
	}
	public void setLstupdtTimestamp(Date trxd_lstupdt_timestamp)
	{
		this._lstupdtTimestamp = trxd_lstupdt_timestamp;
	}


	/**
	 * @param component
	 */
	public void addComponent(Component component)
	{
		// Creates the backing list on the first add, so a definition built without components can
		// still collect them in call order.
		if(_components == null)
		{
			_components = new ArrayList<Component>();
		}
		_components.add(component);
	}
}
