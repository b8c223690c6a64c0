package com.ralnoro.finserv.creditfraud.common.persistence;

import com.ralnoro.finserv.common.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.ibatis.type.JdbcType;

/**
 * Maps java.util.Date values to SQL TIME columns through the inherited GMT calendar, so stored
 * times do not shift with the JVM default zone.
 */
public class IbatisTimeTypeHandler extends IbatisTimestampTypeHandler
{
    /**
     * Hides the parent's FORMAT. valueOf in this class parses a time of day only.
     */
    protected static final String FORMAT = "HH:mm:ss";

    /**
     * Parses a time string in GMT; returns null for blank or unparseable input.
     */
    public Object valueOf(String s)
    {
        // check for null or blank
        if (StringUtil.isEmptyIgnoreSpace(s))
            return null;
            
        // A new formatter is made on each call because SimpleDateFormat holds mutable parse state.
        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);
        formatter.setTimeZone(GMT);
        // Lenient parsing rolls over out-of-range fields, e.g. 25:00:00 becomes 01:00:00 the next
        // day, rather than returning null.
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
     * @return the column value as a java.sql.Time.
     * @throws SQLException
     */
    public Object getResult(ResultSet rs, String columnLabel)
    throws SQLException
    {
        Time date = null;
        
        // The GMT calendar tells the driver how to turn the zone-less TIME value into
        // milliseconds.
        date = rs.getTime(columnLabel, Calendar.getInstance(GMT));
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
     * @return the column value as a java.sql.Time.
     * @throws SQLException
     */
    public Object getResult(ResultSet rs, int columnIndex)
    throws SQLException
    {
        Time date = null;
        
        date = rs.getTime(columnIndex, Calendar.getInstance(GMT));
        if (rs.wasNull())
            return null;

        return date;
    }

    public Object getResult(CallableStatement cs, int columnIndex)
    throws SQLException
    {
        Time date = null;
        
        date = cs.getTime(columnIndex, Calendar.getInstance(GMT));
        if (cs.wasNull())
            return null;

        return date;
    }

    public void setParameter(PreparedStatement ps, int columnIndex, Object o, JdbcType jdbcType)
    throws SQLException
    {
        // o must be null, written as SQL NULL, or a java.util.Date. Only the time of day is
        // stored, in GMT.
        if (o == null)
        {
            ps.setNull(columnIndex, java.sql.Types.TIME);
            return;
        }
        ps.setTime(columnIndex, new java.sql.Time(((Date)o).getTime()), Calendar.getInstance(GMT));
    }
        
}
