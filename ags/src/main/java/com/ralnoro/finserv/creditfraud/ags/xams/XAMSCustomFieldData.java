/*
 * Holds one custom field definition read from a property map: which transaction field to copy into
 * the alert, its XML element name, its DBMS type and its position, for one transaction acronym.
 * The constructor trims the values. It marks the record invalid when the acronym, field name or
 * XML name is missing, or when the order is not positive. A missing type becomes "UNKNOWN" without
 * making the record invalid. Equality and hashing use acronym, field name, XML name and order for
 * valid records, and fall back to object identity otherwise.
 */
package com.ralnoro.finserv.creditfraud.ags.xams;

import com.ralnoro.finserv.common.util.StringUtil;

import java.util.Map;

/**
 * Holds one custom field definition describing what the data tag in the alert XML
 * should contain for a transaction acronym.
 */
public class XAMSCustomFieldData
{
    private final String transactionAcronym;
    private final String fieldName;
    private final String xmlFieldName;
    private final String dbmsType;
    private final int order;
    private boolean valid = true; // T: constructor was able to completely initialize table fields; F: otherwise

    /**
     * Values are cast to String and Integer, so a map entry of another type throws
     * ClassCastException.
     */
    public XAMSCustomFieldData(Map<String, Object> prop)
    {
        String temp = (String) prop.get("transaction_acronym");
        if (!StringUtil.isEmptyIgnoreSpace(temp))
        {
            transactionAcronym = temp.trim();
        }
        else
        {
            transactionAcronym = null;
            valid = false;
        }

        temp = (String) prop.get("field_name");
        if (!StringUtil.isEmptyIgnoreSpace(temp))
        {
            fieldName = temp.trim();
        }
        else
        {
            fieldName = null;
            valid = false;
        }             
        
        temp = (String) prop.get("xml_field_name");
        if (!StringUtil.isEmptyIgnoreSpace(temp))
        {
            xmlFieldName= temp.trim();
        }
        else
        {
            xmlFieldName= null;
            valid = false;
        }

        temp = (String) prop.get("dbms_variable_type");
        if (!StringUtil.isEmptyIgnoreSpace(temp))
        {
            dbmsType= temp.trim();
        }
        else
        {
            dbmsType= "UNKNOWN";
        }

        Integer tempInt = (Integer)prop.get("field_order");
        // An order of zero, a negative order or a missing order all store 0 and invalidate the
        // record.
        if (tempInt!=null && tempInt > 0)
        {
            order = tempInt;
        }
        else
        {
            order = 0;
            valid = false;
        }

    }
    
    public String getTransactionAcronym()
    {
        return transactionAcronym;
    }
    public String getFieldName()
    {
        return fieldName;
    }
    public String getXmlFieldName()
    {
        return xmlFieldName;
    }
    public String getDbmsType()
    {
        return dbmsType;
    }
    public int getOrder()
    {
        return order;
    }
    public boolean isValid()
    {
        return valid;
    }
    
    @Override
    public int hashCode() 
    {
        // Kept consistent with equals: invalid records hash by identity. dbmsType is left out, so
        // two definitions differing only in type count as equal.
        if (isValid())
        {
            return transactionAcronym.hashCode() + fieldName.hashCode() + xmlFieldName.hashCode() + order;
        }
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof XAMSCustomFieldData))
        {
            return false;
        }else
        {
            XAMSCustomFieldData other = (XAMSCustomFieldData) obj;
            // If either record is invalid, null fields could be compared, so only the same
            // instance counts as equal.
            if (isValid() && other.isValid() )
            {
                return (transactionAcronym.equals(other.getTransactionAcronym()) && 
                        fieldName.equals(other.getFieldName()) && 
                        xmlFieldName.equals(other.getXmlFieldName()) &&
                        order == other.getOrder());
            }
            return super.equals(obj);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append("transactionAcronym="+getTransactionAcronym()+", ");
        buf.append("fieldName="+getFieldName()+", ");
        buf.append("xmlFieldName="+getXmlFieldName()+", ");
        buf.append("dbmsType="+getDbmsType()+", ");
        buf.append("order="+getOrder()+", ");
        buf.append("valid="+isValid());
        
        
        return buf.toString();
    }
    
    
}
