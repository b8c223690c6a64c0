/*
 * Base for DataSource decorators: it keeps the wrapped source in a protected field for subclasses
 * to delegate to, and reports no parent logger.
 */
package com.ralnoro.finserv.creditfraud.common.persistence.datasource;

import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * This class allows the decorator pattern
 */
public abstract class AbstractDataSource implements DataSource
{
    protected DataSource _dataSource;

    public AbstractDataSource(DataSource dataSource)
    {
        _dataSource = dataSource;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        return null;
    }
}
