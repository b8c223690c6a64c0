package com.ralnoro.finserv.creditfraud.common.persistence;

import com.ralnoro.finserv.common.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.ibatis.type.JdbcType;

/**
 * Maps java.util.Date values to SQL DATE columns. It reads and writes through the GMT calendar
 * inherited from the timestamp handler, so stored dates do not shift with the JVM default zone.
 */
public class IbatisDateTypeHandler extends IbatisTimestampTypeHandler
    {
    
    /**
     * Hides the parent's FORMAT. valueOf in this class uses the date-only pattern.
     */
    protected static final String FORMAT = "yyyy/MM/dd";

    /**
     * Parses a date string in GMT; returns null for blank or unparseable input.
     */
    public Object valueOf(String s)
    {
        // check for null or blank
        if (StringUtil.isEmptyIgnoreSpace(s))
            return null;
            
        // A new formatter is made on each call because SimpleDateFormat holds mutable parse state.
        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);
        formatter.setTimeZone(GMT);
        // Lenient parsing rolls out-of-range fields over instead of failing, e.g. month 13 becomes
        // January of the next year.
        formatter.setLenient(true);
        try 
        { 
            return formatter.parse( s ); 
        } 
        catch (ParseException e)
            { return null; }
    }
    
    /**
     * Gets the result from a resultset based on a column label.
     * Returns null when the column is SQL NULL.
     *  
     * @param rs - a valid result set
     * @param columnLabel - a column name cannot be null
     * @return the column value as a java.sql.Date.
     * @throws SQLException
     */
    public Object getResult(ResultSet rs, String columnLabel)
    throws SQLException
    {
        Date date = null;
        
        // The GMT calendar tells the driver how to build the millisecond value for a column
        // without zone data.
        date = rs.getDate(columnLabel, Calendar.getInstance(GMT));
        if (rs.wasNull())
            return null;

        return date;
    }
    
    /**
     * Gets the result from a resultset based on a column index.
     * Returns null when the column is SQL NULL.
     *  
     * @param rs - a valid result set
     * @param columnIndex - a column index
     * @return the column value as a java.sql.Date.
     * @throws SQLException
     */
    public Object getResult(ResultSet rs, int columnIndex)
    throws SQLException
    {
        Date date = null;
        
        date = rs.getDate(columnIndex, Calendar.getInstance(GMT));
        if (rs.wasNull())
            return null;

        return date;
    }

    public Object getResult(CallableStatement cs, int columnIndex)
    throws SQLException
    {
        Date date = null;
        
        date = cs.getDate(columnIndex, Calendar.getInstance(GMT));
        if (cs.wasNull())
            return null;

        return date;
    }

    public void setParameter(PreparedStatement ps, int columnIndex, Object o, JdbcType jdbcType)
    throws SQLException
    {
        // o must be null, written as SQL NULL, or a java.util.Date. Only the date part is stored,
        // interpreted in GMT.
        if (o == null)
        {
            ps.setNull(columnIndex, java.sql.Types.DATE);
            return;
        }
        ps.setDate(columnIndex, new java.sql.Date(((java.util.Date)o).getTime()), Calendar.getInstance(GMT));
    }
        
}
