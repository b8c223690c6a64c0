/*
 * Holds a table name and its column descriptions, filled in by BaseDao.getTableMetadata, and
 * renders them as multi-line text for logging. Fields are public and set directly, and cols is
 * keyed by lowercased column name.
 */
package com.ralnoro.finserv.creditfraud.ags.dao;

import java.util.Iterator;
import java.util.Map;

/**
 *  Metadata class for Database tables.
 * 
 */
public class TableMetadata
{
	
    public String tableName;
    /**
     * Not set by BaseDao.getTableMetadata, so toString prints null for metadata built there.
     */
    public ColumnMetadata primaryKey;
    public Map<String,ColumnMetadata> cols;
    
    /**
     *  Pretty print metadata
     */
    public String toString()
    {
    		String lineSep = System.getProperty("line.separator");
        StringBuffer buf =  new StringBuffer();
        
        buf.append("TableMetadata for " + tableName).append(lineSep);
        buf.append("Primary Key: " + 
        		(primaryKey != null? primaryKey.toString(): null)).append(lineSep);
        buf.append("Columns:").append(lineSep);
        if (cols != null)
        {
            // Iteration follows the map's own order, which for the HashMap built in BaseDao is not
            // the column order of the table.
            Iterator<String> iter = cols.keySet().iterator();
            while(iter.hasNext())
            {
                // Each column's toString already ends with a line separator, so every column line
                // is followed by a blank line.
                buf.append(cols.get(iter.next())).append(lineSep);
            }
        }
        
        return buf.toString();
    }
    
    public static class ColumnMetadata
    {
        public String name;
        public int isNullable;
        public int maxLength;
        public String type;
        
        public String toString()
        {
            String lineSep = System.getProperty("line.separator");
            StringBuffer buf =  new StringBuffer();
            buf.append("Name: " + name +", Type: " + type + ", MaxLength: "+ maxLength +
            		", isNullable: " + isNullable).append(lineSep);
            
            return buf.toString();
        }
        
    }
}
