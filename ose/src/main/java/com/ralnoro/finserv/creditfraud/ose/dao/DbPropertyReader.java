/*
 * Loads name/value pairs for one property subtype from a database table into a Properties object.
 * readProperties points the shared PropertyTableParams at the given table, runs its subtype
 * select, and walks every row. For each row it takes the columns labelled PROPERTY_NAME and
 * PROPERTY_VALUE and ignores the rest, turning a null value into an empty string. The result set
 * and statement are closed before the method returns, on success or failure.
 */
package com.ralnoro.finserv.creditfraud.ose.dao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;

/**
 * dao/record reader standard utilities 
 * 
 *
 */
public class DbPropertyReader extends DbConnector {

     /**
      * Shared definition whose table name is overwritten on every read, so callers that share it
      * see the last table used.
      */
     final PropertyTableParams pdef;
    
    public DbPropertyReader(DbParams params, PropertyTableParams def)  {
        super(DbPropertyReader.class.getName(),params );
        pdef=def;
    }
    
    public Properties readProperties(String tName,String sn) throws SQLException {
      
        Properties props = new Properties();
        // Must be set before buildSelectBySubType, which builds the statement against the current
        // table name.
        pdef.setTableName(tName);
        String stmt = pdef.buildSelectBySubType(sn);

  
        if (log.isTraceEnabled()) {
            log.trace("using select " + stmt);
        }

      PreparedStatement s = con.prepareStatement(stmt);

     
        ResultSet rs = null;
        try {
           
            // A statement that produces no result set returns null rather than an empty
            // Properties.
            if (!s.execute()) {
                return null;
            }

           
            rs = s.getResultSet();

           
            int recCount = 0;

            while (rs.next()) {
            	
                recCount++;
                //get the resset meta
                ResultSetMetaData meta = rs.getMetaData();
                int ncol = meta.getColumnCount();

                
                Object ob = null;
                String propName = null;
                String propVal = null;

                for (int i = 0; i < ncol; i++) {
                    ob = null;
                    ob = rs.getObject(i + 1);
                    // SQL NULL is forced to null even if the driver returned an object for it.
                    if (rs.wasNull()) {
                        ob = null;

                    }

                    // Columns are found by label, so aliases in the select must keep these exact
                    // names.
                    String cname = meta.getColumnLabel(i + 1);
                    
                    // Both values are cast to String, so these columns must come back as character
                    // data.
                    if (cname.equals("PROPERTY_NAME")) {
                        propName = (String) ob;

                    } else if (cname.equals("PROPERTY_VALUE")) {
                        propVal = (String) ob;

                    }

                }
                //treat property values as pure strings
                if (propVal == null)
                    propVal = "";
                if (log.isTraceEnabled()) {
                    log.trace("read property " + propName + propVal);
                }
                // A name repeated across rows keeps the value from the last row read.
                props.setProperty(propName, propVal);
              
            }
            
            // The count includes every row read, including rows whose name repeats an earlier one.
            log.info(recCount + " property records read from database ");
            
            return props;//name=value attribute

        } 
        finally {
            if (rs != null)
            {
                try {
                    rs.close();
                } catch (SQLException e) 
                {
                    // A close failure is logged at debug level only, so it cannot replace the
                    // returned properties or an exception already in flight.
                    log.debug(e);
                }
            }
            // Closed after the result set. The statement is created outside the try, so a failure
            // in prepareStatement leaves nothing to close.
            s.close();
        }
   
    }
}
