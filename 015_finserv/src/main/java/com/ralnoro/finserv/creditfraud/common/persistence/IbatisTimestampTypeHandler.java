/*
 * Converts timestamp values between JDBC and Java, always reading and writing them in GMT so the
 * JVM's default time zone has no effect on the stored instant. The getResult methods return a
 * Timestamp, or null when the column or out-parameter is SQL NULL. setParameter turns an Instant
 * or a java.util.Date into a Timestamp before binding it. valueOf parses text in the FORMAT
 * pattern as GMT and returns null for blank or unparseable input.
 */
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
 * IbatisTypeHandler to translate db datatypes to Java datatypes
 * 
 * 
 */
public class IbatisTimestampTypeHandler implements TypeHandler
{
    protected static final String FORMAT = "yyyy/MM/dd HH:mm:ss";

    protected static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    public Object valueOf(String text)
    {
        if (StringUtil.isEmptyIgnoreSpace(text))
        {
            return null;
        }

        // A new formatter is built on each call because SimpleDateFormat keeps mutable parse
        // state. Setting GMT makes the text be read as GMT wall-clock time.
        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);
        formatter.setTimeZone(GMT);
        // Lenient parsing rolls out-of-range fields over instead of failing; for example, month 13
        // becomes January of the following year.
        formatter.setLenient(true);

        try
        {
            return formatter.parse(text);
        }
        catch (ParseException e)
        {
            // Unparseable text yields null, the same as blank text, so callers cannot tell a bad
            // value from a missing one.
            return null;
        }
    }

    @Override
    public Object getResult(ResultSet rs, String colName) throws SQLException
    {
        Timestamp date = null;
        // The GMT calendar tells the driver to read the stored value as GMT. wasNull is only valid
        // after this get, so the read has to come first.
        date = rs.getTimestamp(colName, Calendar.getInstance(GMT));
        if (rs.wasNull())
        {
            return null;
        }
        else
        {
            return date;
        }
    }

    @Override
    public Object getResult(ResultSet rs, int colNum) throws SQLException
    {
        Timestamp date = null;
        date = rs.getTimestamp(colNum, Calendar.getInstance(GMT));
        if (rs.wasNull())
        {
            return null;
        }
        else
        {
            return date;
        }
    }

    @Override
    public Object getResult(CallableStatement cs, int columnIndex) throws SQLException
    {
        Timestamp date = null;
        date = cs.getTimestamp(columnIndex, Calendar.getInstance(GMT));
        if (cs.wasNull())
        {
            return null;
        }
        else
        {
            return date;
        }
    }

    @Override
    public void setParameter(PreparedStatement ps, int parameterIndex, Object parameter, JdbcType jdbcType)
        throws SQLException
    {
        Timestamp ts = null;
        System.out.println("class of timestamp = "+(parameter == null ? null : parameter.getClass().getName()));
        // Instant and Date are both reduced to epoch milliseconds. Any other non-null type fails
        // the cast below with a ClassCastException.
        if (parameter instanceof Instant)
        {
            Instant instant = (Instant)parameter;
            ts = new Timestamp(instant.toEpochMilli());
        }
        else if (parameter != null)
        {
            Date date = (Date)parameter;
            ts = new Timestamp(date.getTime());
        }
        // A null parameter arrives here with ts still null and is bound as a null timestamp.
        ps.setTimestamp(parameterIndex, ts, Calendar.getInstance(GMT));
    }
}
