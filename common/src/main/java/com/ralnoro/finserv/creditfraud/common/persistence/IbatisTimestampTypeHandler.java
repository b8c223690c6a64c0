package com.ralnoro.finserv.creditfraud.common.persistence;

import com.ralnoro.finserv.common.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandler;

/**
 * Timestamp type handler for iBatis 3. Reads and writes SQL timestamps
 * using a GMT calendar and accepts either Instant or java.util.Date
 * parameters when binding to a PreparedStatement.
 */
public class IbatisTimestampTypeHandler implements TypeHandler
{	
	/**
	 * pattern for converting from String to java.util.Date 
	 */
	protected static final String FORMAT = "yyyy/MM/dd HH:mm:ss";
	
	/**
	 * time zone value for GMT
	 */
	protected static final TimeZone GMT = TimeZone.getTimeZone("GMT");
	/**
	 * Returns a Date object for given string values
	 * 
	 * @param strDate has to be string in yyyy/MM/dd HH:mm:ss format
	 * @return a Date object mapped by the given string
	 */
	public Object valueOf(String strDate)
	{
    	/*
		 * accept blank or null values and return null
		 */
    	if (StringUtil.isEmptyIgnoreSpace(strDate))
    		return null;
    	
        // SimpleDateFormat is not thread-safe, so a new formatter is built on every call instead
        // of being shared as a static field.
        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);
        // The text is read as GMT wall-clock time, so the same string always gives the same
        // instant, whatever the JVM default zone is.
        formatter.setTimeZone(GMT);
        
        // argument does not have to be strictly in the format
        // specified
        formatter.setLenient(true);

        try
        {
            return formatter.parse(strDate);
            
        }
        catch(ParseException pxe)
        {
            // Unparseable text gives null, the same as blank input, so callers cannot tell the two
            // cases apart.
            return null;    // bogus date
        }
    }


	/**
	 * Retrieves the SQL timestamp value from the result set
	 * and converts it into a porgramatic value. 
	 * 
	 * @param    rs         result set to retrieve the value from
	 * @param    columnName the name of column to be retrieved
	 * 
	 * @return   converted Timestamp object of the column value
	 */
	public Object getResult(ResultSet rs, String columnName)
		throws SQLException
	{
		Timestamp date = null;
		
		/*
		 *  If Timestamp object is used without setting the calendar
		 *  properly, it takes the current time zone into account,
		 *  hence changing it's value. In order to make sure Timestamp
		 *  date from SQL to use GMT time zone, we'll need to pass in
		 *  proper calendar object.
		 */
		date = rs.getTimestamp(columnName, Calendar.getInstance(GMT));
        
		// if database value was null, date will set to null
		if (rs.wasNull())
			return null;
		else
			return date;
	}


	/**
	 * Retrieves the SQL timestamp value from the result set
	 * and converts it into a porgramatic value. 
	 * 
	 * @param    rs         result set to retrieve the value from
	 * @param    index 		column index to be retrieved
	 * 
	 * @return   converted Timestamp object of the column value
	 */
	public Object getResult(ResultSet rs, int index)
		throws SQLException
	{
		// wasNull only reports on the last column read, so it must be checked right after this
		// get.
		Timestamp date = rs.getTimestamp(index, Calendar.getInstance(GMT));
        
		// if database value was null, date will set to null
		if (rs.wasNull())
			return null;
		else
			return date;
	}


	/**
	 * Retrieve the SQL timestamp value from the callable
	 * statement and converts it into a programatic value.
	 * 
	 * @param    cs         callable statement to retrieve the value from
	 * @param    index 		column index to be retrieved
	 * 
	 * @return   converted Timestamp object of the column value
	 */
	public Object getResult(CallableStatement cs, int index)
		throws SQLException
	{
		// Same GMT calendar as the ResultSet readers, so values read from procedures and queries
		// agree.
		Timestamp date = 
			cs.getTimestamp(index, Calendar.getInstance(GMT));
        
		// if database value was null, date will set to null
		if (cs.wasNull())
			return null;
		else
			return date;
	}


	/**
	 * @see org.apache.ibatis.type.TypeHandler#setParameter(PreparedStatement, int, Object, JdbcType)
	 */
	public void setParameter(
		PreparedStatement ps,
		int index,
		Object parameter,
		JdbcType jdbcType)
		throws SQLException
	{
		
		Timestamp ts = null;
		
		if (parameter == null) {
			ps.setNull(index, java.sql.Types.TIMESTAMP);
			return;
		}
		System.out.println("class of timestamp = " +  parameter.getClass().getName());
		// Only Instant and java.util.Date (which includes java.sql.Timestamp) are accepted; any
		// other type fails the cast. Both paths keep only whole milliseconds.
		if (parameter instanceof java.time.Instant) {
			Instant instant = (Instant) parameter;
			ts = new Timestamp(instant.toEpochMilli());
		}
		else {
			Date date = (Date)parameter;
			ts = new Timestamp(date.getTime());
		}
		// Written with the same GMT calendar the getResult methods read with, so a stored value
		// reads back as the same instant.
		ps.setTimestamp(index, ts, Calendar.getInstance(GMT));
	}

}
