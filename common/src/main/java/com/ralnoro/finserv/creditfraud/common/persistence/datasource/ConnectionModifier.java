package com.ralnoro.finserv.creditfraud.common.persistence.datasource;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Implementations of this class can return either 
 * - the same connection passed to getInstance()
 * - an dynamic proxy wrapper of the connection from getInstance()
 */
public interface ConnectionModifier
{
    /**
     * Returns a dynamic proxy wrapper of the connection passed into getInstance() or the same connection.  Typically, this will be called in DataSource.getConnection()
     * 
     * @param connection
     * @return an dynamic proxy wrapper of the connection passed in or the same connection passed in.
     */
    public Connection getInstance(Connection connection)  throws SQLException;
}
