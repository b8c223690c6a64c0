package com.ralnoro.finserv.creditfraud.common.persistence.datasource;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * This class implements the PreparedStatement interface but does not provide any implementation -- allowing subclasses to override.
 */
public abstract class AbstractPreparedStatement implements PreparedStatement
{
	protected PreparedStatement _ps;
	
	public AbstractPreparedStatement(PreparedStatement ps)
	{
			_ps = ps;
	}

    /**
     * This is not forwarded to _ps and does nothing.
     */
    @Override
	public void closeOnCompletion() throws SQLException
	{
	}

    @Override
	public boolean isCloseOnCompletion() throws SQLException
	{
		// Always false, no matter what closeOnCompletion was called with.
		return false;
	}
}
