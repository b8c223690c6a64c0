/*
 * Stand-in for the platform's com.ralnoro.rio.MVAConnection: a JDBC connection that runs SQL in a
 * compute workspace through its data service. No compute server exists here (see
 * com.ralnoro.iom.WorkspaceFactory), so every statement fails with an SQLException naming that.
 */
package com.ralnoro.rio;

import com.ralnoro.iom.SAS.IDataService;

import java.sql.SQLException;
import java.util.Properties;

public class MVAConnection implements java.sql.Connection {
    private final IDataService dataService;
    private final Properties properties;
    private boolean closed;

    public MVAConnection(IDataService dataService, Properties properties) {
        this.dataService = dataService;
        this.properties = properties;
    }

    private SQLException unavailable() {
        return new SQLException("No compute server data service available (" + dataService + ")");
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setReadOnly(boolean p0) throws SQLException {
        throw unavailable();
    }

    public boolean isReadOnly() throws SQLException {
        throw unavailable();
    }

    public void commit() throws SQLException {
        throw unavailable();
    }

    /**
     * Every call throws, even with a valid timeout. The java.sql.Connection contract throws
     * SQLException from isValid only for a negative timeout, and otherwise returns false when the
     * connection can't be used.
     */
    public boolean isValid(int p0) throws SQLException {
        throw unavailable();
    }

    /**
     * This always throws and never marks the connection closed. The java.sql.Connection contract
     * has abort close the connection, and makes abort on an already closed connection a no-op.
     */
    public void abort(java.util.concurrent.Executor p0) throws SQLException {
        throw unavailable();
    }

    public java.sql.Statement createStatement(int p0, int p1) throws SQLException {
        throw unavailable();
    }

    public java.sql.Statement createStatement(int p0, int p1, int p2) throws SQLException {
        throw unavailable();
    }

    public java.sql.Statement createStatement() throws SQLException {
        throw unavailable();
    }

    public java.sql.PreparedStatement prepareStatement(java.lang.String p0, java.lang.String[] p1) throws SQLException {
        throw unavailable();
    }

    public java.sql.PreparedStatement prepareStatement(java.lang.String p0, int[] p1) throws SQLException {
        throw unavailable();
    }

    public java.sql.PreparedStatement prepareStatement(java.lang.String p0, int p1) throws SQLException {
        throw unavailable();
    }

    public java.sql.PreparedStatement prepareStatement(java.lang.String p0) throws SQLException {
        throw unavailable();
    }

    public java.sql.PreparedStatement prepareStatement(java.lang.String p0, int p1, int p2, int p3) throws SQLException {
        throw unavailable();
    }

    public java.sql.PreparedStatement prepareStatement(java.lang.String p0, int p1, int p2) throws SQLException {
        throw unavailable();
    }

    public java.sql.CallableStatement prepareCall(java.lang.String p0) throws SQLException {
        throw unavailable();
    }

    public java.sql.CallableStatement prepareCall(java.lang.String p0, int p1, int p2) throws SQLException {
        throw unavailable();
    }

    public java.sql.CallableStatement prepareCall(java.lang.String p0, int p1, int p2, int p3) throws SQLException {
        throw unavailable();
    }

    public java.lang.String nativeSQL(java.lang.String p0) throws SQLException {
        throw unavailable();
    }

    public void setAutoCommit(boolean p0) throws SQLException {
        throw unavailable();
    }

    public boolean getAutoCommit() throws SQLException {
        throw unavailable();
    }

    public void rollback() throws SQLException {
        throw unavailable();
    }

    public void rollback(java.sql.Savepoint p0) throws SQLException {
        throw unavailable();
    }

    public java.sql.DatabaseMetaData getMetaData() throws SQLException {
        throw unavailable();
    }

    public void setCatalog(java.lang.String p0) throws SQLException {
        throw unavailable();
    }

    public java.lang.String getCatalog() throws SQLException {
        throw unavailable();
    }

    public void setTransactionIsolation(int p0) throws SQLException {
        throw unavailable();
    }

    public int getTransactionIsolation() throws SQLException {
        throw unavailable();
    }

    public java.sql.SQLWarning getWarnings() throws SQLException {
        throw unavailable();
    }

    public void clearWarnings() throws SQLException {
        throw unavailable();
    }

    public java.util.Map<java.lang.String, java.lang.Class<?>> getTypeMap() throws SQLException {
        throw unavailable();
    }

    public void setTypeMap(java.util.Map<java.lang.String, java.lang.Class<?>> p0) throws SQLException {
        throw unavailable();
    }

    public void setHoldability(int p0) throws SQLException {
        throw unavailable();
    }

    public int getHoldability() throws SQLException {
        throw unavailable();
    }

    public java.sql.Savepoint setSavepoint() throws SQLException {
        throw unavailable();
    }

    public java.sql.Savepoint setSavepoint(java.lang.String p0) throws SQLException {
        throw unavailable();
    }

    public void releaseSavepoint(java.sql.Savepoint p0) throws SQLException {
        throw unavailable();
    }

    public java.sql.Clob createClob() throws SQLException {
        throw unavailable();
    }

    public java.sql.Blob createBlob() throws SQLException {
        throw unavailable();
    }

    public java.sql.NClob createNClob() throws SQLException {
        throw unavailable();
    }

    public java.sql.SQLXML createSQLXML() throws SQLException {
        throw unavailable();
    }

    public void setClientInfo(java.util.Properties p0) throws java.sql.SQLClientInfoException {
        throw new java.sql.SQLClientInfoException(unavailable().getMessage(), null);
    }

    public void setClientInfo(java.lang.String p0, java.lang.String p1) throws java.sql.SQLClientInfoException {
        throw new java.sql.SQLClientInfoException(unavailable().getMessage(), null);
    }

    public java.util.Properties getClientInfo() throws SQLException {
        throw unavailable();
    }

    public java.lang.String getClientInfo(java.lang.String p0) throws SQLException {
        throw unavailable();
    }

    public java.sql.Array createArrayOf(java.lang.String p0, java.lang.Object[] p1) throws SQLException {
        throw unavailable();
    }

    public java.sql.Struct createStruct(java.lang.String p0, java.lang.Object[] p1) throws SQLException {
        throw unavailable();
    }

    public void setSchema(java.lang.String p0) throws SQLException {
        throw unavailable();
    }

    public java.lang.String getSchema() throws SQLException {
        throw unavailable();
    }

    public void setNetworkTimeout(java.util.concurrent.Executor p0, int p1) throws SQLException {
        throw unavailable();
    }

    public int getNetworkTimeout() throws SQLException {
        throw unavailable();
    }

    public <T> T unwrap(java.lang.Class<T> p0) throws SQLException {
        throw unavailable();
    }

    public boolean isWrapperFor(java.lang.Class<?> p0) throws SQLException {
        throw unavailable();
    }
}
