/*
 * Holds one analyst list: its ID and name, a key field, field definitions with values,
 * per-transaction data and the IDs of transactions on the list. getCompositeValue joins one
 * transaction's data into a "|"-delimited string, walking _fields in order and reading each value
 * under the upper-cased field-definition name.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Analyst list object
 */
public class AnalystList implements Serializable
{

    private static final long serialVersionUID = -6029026417354671193L;
    
    private long _id;
    private String _name;
    
    private long _keyFieldId;
    private String _keyFieldName;
    
    private List<AnalystListField> _fields;   // List of field definitions and values 
    /**
     * Maps a transaction ID to that transaction's raw data map; getCompositeValue looks values up
     * by upper-cased field name, so keys in any other case are not found.
     */
    private Map<String, Map> _tranDataMap;
    private List<String> _onListTranIds;
    
    
    
    public long getId()
    {
        return _id;
    }

    
    public void setId(long id)
    {
        this._id = id;
    }

    
    public String getName()
    {
        return _name;
    }

    
    public void setName(String name)
    {
        this._name = name;
    }

    
    
    public long getKeyFieldId()
    {
        return _keyFieldId;
    }

    
    

    public void setKeyFieldId(long keyFieldId)
    {
        this._keyFieldId = keyFieldId;
    }

    
    public String getKeyFieldName()
    {
        return _keyFieldName;
    }

    
    public void setKeyFieldName(String keyFieldName)
    {
        // Trims and upper-cases, so " acctNo " becomes "ACCTNO"; null stays null.
        this._keyFieldName = keyFieldName == null ? null : keyFieldName.trim().toUpperCase();
    }

    
    public Map<String,Map> getTranDataMap()
    {
        return _tranDataMap;
    }

    
    public void setTranDataMap(Map<String,Map> tranDataMap)
    {
        this._tranDataMap = tranDataMap;
    }

    
    public List<String> getOnListTranIds()
    {
        return _onListTranIds;
    }

    
    public void setOnListTranIds(List<String> onListTranIds)
    {
        this._onListTranIds = onListTranIds;
    }

    public List<AnalystListField> getFields()
    {
        return _fields;
    }

    public void setFields(List<AnalystListField> fields)
    {
        this._fields = fields;
    }


    /**
     * Returns an empty string when no data is held for the ID. Example: fields A, B, C and data
     * {A=1, C=3} build "|1| |3", which is returned as "1| |3".
     */
    public String getCompositeValue(String tranID)
    {
        if (_tranDataMap != null && _tranDataMap.containsKey(tranID))
        {
            Map data = _tranDataMap.get(tranID);
            StringBuilder sb = new StringBuilder();
            // Create a composite value, "|"-delimited, with a blank for each missing field value
            for (AnalystListField fd : _fields)
            {
                Object value = data.get(fd.getFieldDef().getName().toUpperCase());
                sb.append("|").append(value == null ? " " : value );    
            }
            // Drops the leading delimiter; with no fields the builder stays empty and the result
            // is an empty string.
            return sb.length() > 0 ? sb.substring(1) : "";
        }
        
        return "";
    }

    
    
}
