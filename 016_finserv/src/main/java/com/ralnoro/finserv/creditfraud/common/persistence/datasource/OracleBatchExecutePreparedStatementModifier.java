/*
 * Wraps another PreparedStatement and forwards each call to it, changing one result: after running
 * the wrapped batch, executeBatch overwrites the last entry of the returned count array with the
 * wrapped statement's update count when that count is positive. The wrapped statement is held in a
 * single field set by the constructor, and the wrapper keeps no other state. The order of calls,
 * parameter bindings, queued batch entries and closing therefore behave exactly as the wrapped
 * statement's do. Result sets, warnings and metadata come back as the wrapped statement's own
 * objects.
 */
package com.ralnoro.finserv.creditfraud.common.persistence.datasource;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * This is implements a PreparedStatement object in order to wrap ORACLE issues resolution
 * for batch commands.
 *
 * See DataSourceWrapper for more details.<br/>
 * 
 * The fix is to implement executeBatch to apply the value of getUpdateCount to the last index of the
 * resulting array passed back from the batch update.
 */
public class OracleBatchExecutePreparedStatementModifier implements PreparedStatement
{
    
    /**
     * The only state in the wrapper; every method reads it, so anything that carries over between
     * calls lives in the wrapped statement.
     */
    private PreparedStatement _ps;

    
    /**
     * No copy is taken and no check is made; with a null argument, construction succeeds but the
     * first forwarded call throws NullPointerException.
     */
    public OracleBatchExecutePreparedStatementModifier(PreparedStatement ps)
    {
        this._ps = ps;
    }

    /**
     * Plain-SQL forms inherited from Statement are forwarded too, so the wrapper can stand
     * wherever the wrapped statement was used, not only for its prepared SQL.
     */
    public ResultSet executeQuery(String sql) throws SQLException
    {
        return this._ps.executeQuery(sql);
    }

    public ResultSet executeQuery() throws SQLException
    {
        return this._ps.executeQuery();
    }

    public int executeUpdate(String sql) throws SQLException
    {
        return this._ps.executeUpdate(sql);
    }

    public int executeUpdate() throws SQLException
    {
        return this._ps.executeUpdate();
    }

    /**
     * Closing the wrapper closes the wrapped statement; nothing else is held here, so no further
     * cleanup is needed, and later calls behave as the closed wrapped statement decides.
     */
    public void close() throws SQLException
    {
        this._ps.close();
    }

    public void setNull(int parameterIndex, int sqlType) throws SQLException
    {
        this._ps.setNull(parameterIndex, sqlType);
    }

    public void setBoolean(int parameterIndex, boolean x) throws SQLException
    {
        this._ps.setBoolean(parameterIndex, x);
    }

    public int getMaxFieldSize() throws SQLException
    {
        return this._ps.getMaxFieldSize();
    }

    public void setByte(int parameterIndex, byte x) throws SQLException
    {
        this._ps.setByte(parameterIndex, x);
    }

    public void setShort(int parameterIndex, short x) throws SQLException
    {
        this._ps.setShort(parameterIndex, x);
    }

    public void setMaxFieldSize(int max) throws SQLException
    {
        this._ps.setMaxFieldSize(max);
    }

    public void setInt(int parameterIndex, int x) throws SQLException
    {
        this._ps.setInt(parameterIndex, x);
    }

    public int getMaxRows() throws SQLException
    {
        return this._ps.getMaxRows();
    }

    public void setLong(int parameterIndex, long x) throws SQLException
    {
        this._ps.setLong(parameterIndex, x);
    }

    public void setFloat(int parameterIndex, float x) throws SQLException
    {
        this._ps.setFloat(parameterIndex, x);
    }

    public void setMaxRows(int max) throws SQLException
    {
        this._ps.setMaxRows(max);
    }

    public void setDouble(int parameterIndex, double x) throws SQLException
    {
        this._ps.setDouble(parameterIndex, x);
    }

    public void setEscapeProcessing(boolean enable) throws SQLException
    {
        this._ps.setEscapeProcessing(enable);
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
    {
        this._ps.setBigDecimal(parameterIndex, x);
    }

    public int getQueryTimeout() throws SQLException
    {
        return this._ps.getQueryTimeout();
    }

    public void setString(int parameterIndex, String x) throws SQLException
    {
        this._ps.setString(parameterIndex, x);
    }

    public void setQueryTimeout(int seconds) throws SQLException
    {
        this._ps.setQueryTimeout(seconds);
    }

    public void setBytes(int parameterIndex, byte[] x) throws SQLException
    {
        this._ps.setBytes(parameterIndex, x);
    }

    public void cancel() throws SQLException
    {
        this._ps.cancel();
    }

    public SQLWarning getWarnings() throws SQLException
    {
        return this._ps.getWarnings();
    }

    public void setDate(int parameterIndex, Date x) throws SQLException
    {
        this._ps.setDate(parameterIndex, x);
    }

    public void setTime(int parameterIndex, Time x) throws SQLException
    {
        this._ps.setTime(parameterIndex, x);
    }

    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
    {
        this._ps.setTimestamp(parameterIndex, x);
    }

    public void clearWarnings() throws SQLException
    {
        this._ps.clearWarnings();
    }

    public void setAsciiStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException
    {
        this._ps.setAsciiStream(parameterIndex, x, length);
    }

    public void setCursorName(String name) throws SQLException
    {
        this._ps.setCursorName(name);
    }

    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        this._ps.setUnicodeStream(parameterIndex, x, length);
    }

    public boolean execute(String sql) throws SQLException
    {
        return this._ps.execute(sql);
    }
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        _ps.setBinaryStream(parameterIndex, x, length);
    }
    public ResultSet getResultSet() throws SQLException
    {
        return this._ps.getResultSet();
    }

    /**
     * Returns the wrapped value directly, so a caller reading the update count after executeBatch
     * sees the same number that executeBatch wrote into the last array slot.
     */
    public int getUpdateCount() throws SQLException
    {
        return this._ps.getUpdateCount();
    }

    public void clearParameters() throws SQLException
    {
        this._ps.clearParameters();
    }

    public boolean getMoreResults() throws SQLException
    {
        return this._ps.getMoreResults();
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException
    {
        this._ps.setObject(parameterIndex, x, targetSqlType, scale);
    }

    public void setFetchDirection(int direction) throws SQLException
    {
        this._ps.setFetchDirection(direction);
    }

    public int getFetchDirection() throws SQLException
    {
        return this._ps.getFetchDirection();
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
    {
        this._ps.setObject(parameterIndex, x, targetSqlType);
    }

    public void setFetchSize(int rows) throws SQLException
    {
        this._ps.setFetchSize(rows);
    }

    public void setObject(int parameterIndex, Object x) throws SQLException
    {
        this._ps.setObject(parameterIndex, x);
    }

    public int getFetchSize() throws SQLException
    {
        return this._ps.getFetchSize();
    }

    public int getResultSetConcurrency() throws SQLException
    {
        return this._ps.getResultSetConcurrency();
    }

    public int getResultSetType() throws SQLException
    {
        return this._ps.getResultSetType();
    }

    public boolean execute() throws SQLException
    {
        return this._ps.execute();
    }

    /**
     * Entries added by SQL text or from the bound parameters both go into the wrapped statement's
     * batch; executeBatch later treats them alike and only ever touches the last entry.
     */
    public void addBatch(String sql) throws SQLException
    {
        this._ps.addBatch(sql);
    }

    /**
     * Clearing is only forwarded; the wrapper keeps no count of queued entries, so executeBatch
     * depends entirely on the array the wrapped statement returns.
     */
    public void clearBatch() throws SQLException
    {
        this._ps.clearBatch();
    }

    public void addBatch() throws SQLException
    {
        this._ps.addBatch();
    }

    /**
     * Runs the wrapped batch, then reads the wrapped statement's update count and, if it is
     * positive, writes it over the last element of the returned array. Example: three queued rows
     * that come back as {-2, -2, -2} (SUCCESS_NO_INFO) with an update count of 3 become {-2, -2,
     * 3}. An update count of -1 or 0 leaves the array as the wrapped statement returned it.
     */
    public int[] executeBatch() throws SQLException
    {
        int[] result = this._ps.executeBatch();
        // Must run after executeBatch, because the update count describes the most recent
        // execution; read any earlier, it would describe whatever ran before the batch.
        int updateCount = this._ps.getUpdateCount();
        // The array is changed in place and is the same object the wrapped statement returned. A
        // null or empty array is passed back untouched, which avoids writing at index -1. If the
        // wrapped executeBatch throws, this line is never reached and nothing is adjusted.
        if (updateCount > 0 && result != null && result.length > 0) result[result.length - 1] = updateCount;
        return result;
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException
    {
        this._ps.setCharacterStream(parameterIndex, reader, length);
    }

    public void setRef(int i, Ref x) throws SQLException
    {
        this._ps.setRef(i, x);
    }

    public void setBlob(int i, Blob x) throws SQLException
    {
        this._ps.setBlob(i, x);
    }

    public void setClob(int i, Clob x) throws SQLException
    {
        this._ps.setClob(i, x);
    }

    /**
     * Returns whatever connection the wrapped statement reports; the wrapper does not substitute a
     * connection of its own.
     */
    public Connection getConnection() throws SQLException
    {
        return this._ps.getConnection();
    }

    public void setArray(int i, Array x) throws SQLException
    {
        this._ps.setArray(i, x);
    }

    public ResultSetMetaData getMetaData() throws SQLException
    {
        return this._ps.getMetaData();
    }

    public boolean getMoreResults(int current) throws SQLException
    {
        return this._ps.getMoreResults(current);
    }

    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
    {
        this._ps.setDate(parameterIndex, x, cal);
    }

    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
    {
        this._ps.setTime(parameterIndex, x, cal);
    }

    /**
     * Generated keys, like every result set handed out here, come straight from the wrapped
     * statement with no wrapping.
     */
    public ResultSet getGeneratedKeys() throws SQLException
    {
        return this._ps.getGeneratedKeys();
    }

    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
    {
        this._ps.setTimestamp(parameterIndex, x, cal);
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
    {
        return this._ps.executeUpdate(sql, autoGeneratedKeys);
    }

    public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException
    {
        this._ps.setNull(paramIndex, sqlType, typeName);
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
    {
        return this._ps.executeUpdate(sql, columnIndexes);
    }

    public void setURL(int parameterIndex, URL x) throws SQLException
    {
        this._ps.setURL(parameterIndex, x);
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException
    {
        return this._ps.executeUpdate(sql, columnNames);
    }

    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        return this._ps.getParameterMetaData();
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
    {
        return this._ps.execute(sql, autoGeneratedKeys);
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException
    {
        return this._ps.execute(sql, columnIndexes);
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException
    {
        
        // The column-name form is forwarded like the other execute overloads; executeBatch is the
        // only method here that alters a result.
        return this._ps.execute(sql, columnNames);
    }

    /**
     * Forwarded like the rest, so holdability is whatever the wrapped statement was created with.
     */
    public int getResultSetHoldability() throws SQLException
    {
        return this._ps.getResultSetHoldability();
    }
}
