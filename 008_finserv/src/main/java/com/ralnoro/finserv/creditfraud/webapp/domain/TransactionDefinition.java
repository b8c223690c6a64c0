/*
 * Holds a transaction definition's descriptive fields, audit users and timestamps, business unit
 * and component list as a serializable bean. Plain getters and setters carry the fields.
 * getComponents never returns null, and getComponentIds builds a sorted, space-separated string of
 * component ids from that list.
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

public class TransactionDefinition implements Serializable {
    private static final long serialVersionUID = -6268567234031660862L;
    private static final Log log = LogFactory.getLog(TransactionDefinition.class);
    
    /**
     * Stored as a primitive long, so it defaults to 0 and getId always returns a non-null boxed
     * value.
     */
    private long                    _id;
    /**
     * These fields are written by Java serialization, so desc, acronym, table name,
     * last-update user, stock and business unit are kept after deserialization.
     */
    private String                  _desc;
    private String                  _acronym;
    private String                  _tdrTableName;
    private String                  _lstupdtUser;
    private boolean                 _stock;
    private List<Component>         _components;
    private Long                    _businessUnitId;  
    private String                  _createUser;
    private Date                    _createTimestamp;
    private Date                    _lstupdtTimestamp;
    
    public TransactionDefinition() {}
    
    /**
     * Unboxes the argument, so a null id throws NullPointerException.
     */
    public TransactionDefinition(Long id) { this._id = id; }
    
    public Long getId() { return this._id; }
    
    /**
     * Takes an Integer and widens its int value into the long field; a null argument throws
     * NullPointerException.
     */
    public void setId(Integer id) { this._id = id.intValue(); }
    
    public String getDesc() { return this._desc; }
    
    public void setDesc(String _desc) { this._desc = _desc; }
    
    public String getAcronym() { return this._acronym; }
    
    public void setAcronym(String _acronym) { this._acronym = _acronym; }
    
    public String getTdrTableName() { return this._tdrTableName; }
    
    public void setTdrTableName(String _tdrTableName) { this._tdrTableName = _tdrTableName; }
        
    public String getLstupdtUser() { return this._lstupdtUser; }
    
    public void setLstupdtUser(String _lstupdtUser) { this._lstupdtUser = _lstupdtUser; }
    
    public boolean isStock() { return this._stock; } 
    
    public void setStock(boolean stock) { this._stock = stock; }

    public Long getBusinessUnitId() { return this._businessUnitId; }
    
    public void setBusinessUnitId(Long businessUnitId) { this._businessUnitId = businessUnitId; }
    
    /**
     * Ids are sorted as strings, not numbers: components with ids 9, 10 and 2 give "10 2 9".
     */
    public String getComponentIds() {
        List<String> componentIds = new ArrayList<String>();
        List<Component> comps = this.getComponents();
        if (comps != null) {
            Iterator<Component> it = comps.iterator();
            while (it.hasNext()) {
                componentIds.add(Long.toString(it.next().getId()));
            }
        }
        
        Collections.sort(componentIds);
        // Because of the sort, the result depends only on which ids are present and how often, not
        // on list order, so the same components in a different order give the same string.
        return StringUtils.join(componentIds, " ");
    }
    
    /**
     * When no list has been set, each call returns a new empty list that is not stored, so adding
     * to it leaves this definition unchanged; call setComponents to attach components.
     */
    public List<Component> getComponents() {
        return (this._components != null) ? this._components : new ArrayList<Component>();
    }
    
    public void setComponents(List<Component> components) { this._components = components; }
   
    public String getCreateUser() {
        return this._createUser;
    }
    
    public void setCreateUser(String trxd_create_user) {
        this._createUser = trxd_create_user;
    }
    
    public Date getCreateTimestamp() {
        return this._createTimestamp;
    }
    
    public void setCreateTimestamp(Date trxd_create_timestamp) {
        this._createTimestamp = trxd_create_timestamp;
    }
    
    public Date getLstupdtTimestamp() {
        return this._lstupdtTimestamp;
    }
    
    public void setLstupdtTimestamp(Date trxd_lstupdt_timestamp) {
        this._lstupdtTimestamp = trxd_lstupdt_timestamp;
    }  
    
}
