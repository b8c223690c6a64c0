/*
 * Converts between java.time.Instant values and SQL TIMESTAMP columns for MyBatis. Writes and
 * reads both pass a Calendar in the IbatisTimestampTypeHandler.GMT zone to the JDBC driver, so
 * stored values are read in the same zone they were written in.
 */
package com.ralnoro.finserv.creditfraud.common.persistence;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Calendar;

import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandler;

public class IbatisInstantTypeHandler implements TypeHandler {

    @Override
    public void setParameter(PreparedStatement ps, int parameterIndex, Object parameter, JdbcType jdbcType) throws SQLException {
        // The parameter must be null, written as SQL NULL, or an Instant; anything else fails here
        // with an exception.
        if (parameter == null) {
            ps.setNull(parameterIndex, java.sql.Types.TIMESTAMP);
            return;
        }
        Instant instant = (Instant)parameter;
        // Goes through epoch milliseconds, so anything finer than a millisecond is dropped;
        // 123456789 nanoseconds is stored as .123 seconds.
        Timestamp ts = new Timestamp(instant.toEpochMilli());
        ps.setTimestamp(parameterIndex, ts, Calendar.getInstance(IbatisTimestampTypeHandler.GMT));
    }

    @Override
    public Object getResult(ResultSet rs, String columnName) throws SQLException {
        // A SQL NULL column gives a null Timestamp, which getInstant turns into a null Instant.
        Timestamp date = rs.getTimestamp(columnName, Calendar.getInstance(IbatisTimestampTypeHandler.GMT));
        return getInstant(date);
    }

    @Override
    public Object getResult(ResultSet rs, int columnIndex) throws SQLException {
        Timestamp date = rs.getTimestamp(columnIndex, Calendar.getInstance(IbatisTimestampTypeHandler.GMT));
        return getInstant(date);
    }

    @Override
    public Object getResult(CallableStatement cs, int columnIndex) throws SQLException {
        Timestamp date = cs.getTimestamp(columnIndex, Calendar.getInstance(IbatisTimestampTypeHandler.GMT));
        return getInstant(date);
    }
    
    private static Instant getInstant(final Timestamp timestamp) {
        if (timestamp != null) {
            return timestamp.toInstant();
        }
        return null;
    }
}
