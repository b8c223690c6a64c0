package com.ralnoro.finserv.creditfraud.common.persistence;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandler;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * IbatisTypeHandler to translate db datatypes to Java datatypes
 * 
 */
public class IbatisObjectTypeHandler implements TypeHandler
{
    private static final Logger log = LogManager.getLogger(IbatisObjectTypeHandler.class);

    /**
     * Calendar is mutable and a driver may change it while converting, so each thread gets its own
     * GMT instance instead of sharing one.
     */
    private static final ThreadLocal<Calendar> GMTCalendar =
            new ThreadLocal<Calendar>()
            {
                @Override
                protected Calendar initialValue()
                {
                    return Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                }
            };
    // Thread local for carrying ResultSetMetaData
    private static final ThreadLocal<ResultSetMetaDataValue> resultSetMeta =
        new ThreadLocal<ResultSetMetaDataValue>()
    {
        @Override
        protected ResultSetMetaDataValue initialValue()
        {
            return new ResultSetMetaDataValue();
        }
    };

    public Object valueOf(String text)
    {
        // This should never be used!
        return text;
    }

    //
    // class ResultSetMetaDataValue
    //   Need to set the ResultSet of the ResultSetMetaData when there's a new one
    // (Subsequent calls to getMetaData() always returns the same object)
    //
    static class ResultSetMetaDataValue
    {
        /**
         * Holds the last ResultSet seen on this thread. That ResultSet and its metadata stay
         * reachable until the same thread reads from another one.
         */
        ResultSet rs = null;
        ResultSetMetaData meta = null;
    }

    //
    // getType()
    //   Returns the Type of the specified column for the current ResultSet
    // @param rs - ResultSet to examine mdata on
    // @param column - Column in the result set
    // @return int - value of the java.sql.Types type of the column
    //
    private int getType(ResultSet rs, int column) throws SQLException
    {
        // Metadata is fetched once per ResultSet per thread. The check is by reference, so any new
        // ResultSet object, even for the same query, triggers a fresh getMetaData().
        ResultSetMetaDataValue meta = resultSetMeta.get();
        // New ResultSet ?
        if (meta.rs != rs)
        {
            // Yes - Note the ResultSet and get new metadata for it
            meta.rs = rs;
            meta.meta = rs.getMetaData();
        }
        return meta.meta.getColumnType(column);
    }

    @Override
    public Object getResult(ResultSet rs, String column) throws SQLException
    {
        // Metadata needs a 1-based index, so the label is resolved first. findColumn throws
        // SQLException for an unknown label.
        int type = getType(rs, rs.findColumn(column));
        // With the GMT calendar the driver reads the stored wall-clock value as GMT. A stored
        // 09:00 becomes 09:00 GMT whatever the JVM's default zone is.
        if (type == Types.DATE)
        {
            // Use GMT Calendar in case we were started with a differing Default TimeZone
            return rs.getDate(column, GMTCalendar.get());
        }
        else if (type == Types.TIME)
        {
            // Use GMT Calendar in case we were started with a differing Default TimeZone
            return rs.getTime(column, GMTCalendar.get());
        }
        else if (type == Types.TIMESTAMP)
        {
            // Use GMT Calendar in case we were started with a differing Default TimeZone
            return rs.getTimestamp(column, GMTCalendar.get());
        }
        else
        {
            // Every other type, zone-aware date types included, gets the driver's default Java
            // mapping with no calendar.
            return rs.getObject(column);
        }
    }

    @Override
    public Object getResult(ResultSet rs, int column) throws SQLException
    {
        int type = getType(rs, column);
        if (type == Types.DATE)
        {
            // Use GMT Calendar in case we were started with a differing Default TimeZone
            return rs.getDate(column, GMTCalendar.get());
        }
        else if (type == Types.TIME)
        {
            // Use GMT Calendar in case we were started with a differing Default TimeZone
            return rs.getTime(column, GMTCalendar.get());
        }
        else if (type == Types.TIMESTAMP)
        {
            // Use GMT Calendar in case we were started with a differing Default TimeZone
            return rs.getTimestamp(column, GMTCalendar.get());
        }
        else
        {
            return rs.getObject(column);
        }
    }

    @Override
    public Object getResult(CallableStatement cs, int columnIndex) throws SQLException
    {
        int type = cs.getParameterMetaData().getParameterType(columnIndex);
        // use GMT Calendar in case we were started with a differing Default TimeZone
        if (type == Types.DATE)
        {
            return cs.getDate(columnIndex, GMTCalendar.get());
        }
        else if (type == Types.TIME)
        {
            return cs.getTime(columnIndex, GMTCalendar.get());
        }
        else if (type == Types.TIMESTAMP)
        {
            return cs.getTimestamp(columnIndex, GMTCalendar.get());
        }
        else
        {
            return cs.getObject(columnIndex);
        }
    }

    @Override
    public void setParameter(PreparedStatement ps,
                             int parameterIndex,
                             Object parameter,
                             JdbcType jdbcType)
        throws SQLException
    {

        // Null is not an instance of Date, so a null parameter skips the log and goes straight to
        // setObject. Every Date parameter logs at info level, once per bound value.
        if (parameter instanceof Date)
        {
            // Since we can't get the Date as a fixed point in time (you get a time
            // based on the time zone of the client), it's better to use the server's
            // time (i.e. use its default time zone) when storing the date.
            // Thus, we're going to let the server's default time zone be used.  Thus,
            // the JDBC driver for the database should be configured to use a client time
            // zone that matches the default zone

            log.info("******* Parameter is a java.util.Date.  The server's default timezone will be used.");
        }
        // No calendar is passed here, so a Date is converted in whatever zone the driver applies,
        // not with the GMT calendar the getResult methods use.
        ps.setObject(parameterIndex, parameter);

    }
}
