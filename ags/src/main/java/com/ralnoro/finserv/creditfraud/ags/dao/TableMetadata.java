/*
 * Holds a table's name, an optional primary key column and a map from column name to column
 * description, as filled by BaseDao.getTableMetadata; toString prints one entry per column.
 */
package com.ralnoro.finserv.creditfraud.ags.dao;

import java.util.Iterator;
import java.util.Map;

/**
 * Stores generic RDBMS table metadata.
 * 
 * 
 * @exclude
 */

public class TableMetadata {
	
	public String tableName;
	public ColumnMetadata primaryKey;
	/**
	 * Keyed by lower-cased column name and built as a HashMap by getTableMetadata, so toString
	 * lists the columns in no fixed order.
	 */
	public Map<String, ColumnMetadata> cols;
	
	public TableMetadata(){}
	
	public String toString(){
		
		String lineSep = System.getProperty("line.separator");
		StringBuffer buf = new StringBuffer();
		buf.append("TableMetadata for " + this.tableName).append(lineSep);
		
		// Prints null when no primary key is set, which is always the case after getTableMetadata.
		buf.append("Primary Key: " + (this.primaryKey != null?this.primaryKey.toString(): null))
		   .append(lineSep);
		
		buf.append("Columns:").append(lineSep);
		if (cols != null){
			Iterator<String> iter = cols.keySet().iterator();
			while (iter.hasNext())
				buf.append(cols.get(iter.next())).append(lineSep);
		}
		return buf.toString();
	}	
	
	public static class ColumnMetadata{
		
		public String name;
		/**
		 * Holds the ResultSetMetaData code: 0 for no nulls, 1 for nullable, 2 for unknown.
		 */
		public int isNullable;
		public int maxLength;
		public int scale;
		public String type;
		
		public ColumnMetadata(){
			
		}
		
		
		public String toString(){
			
			String lineSep = System.getProperty("line.separator");
			StringBuffer buf = new StringBuffer();
			
			// The string already ends with a line separator, so TableMetadata.toString adds a
			// second one and leaves a blank line between columns.
			buf.append("Name: " + this.name + ", "
					+"Type: " + this.type + ", "
					+"MaxLength: " + this.maxLength + ", " 
					+"Scale: "+ this.scale + " "
					+"isNullable: " + this.isNullable).append(lineSep);
			
			
			return buf.toString();
		}
		
			
	}

}
