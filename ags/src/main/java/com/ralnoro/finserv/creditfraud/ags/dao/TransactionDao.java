/*
 * Declares creating a transaction record from a map and reading one back by its Long id.
 */
package com.ralnoro.finserv.creditfraud.ags.dao;

import java.sql.Connection;
import java.util.Map;

public interface TransactionDao
{
    public Long create(Map transaction, Connection con) throws Exception;
	public Map get(Long tranId, Connection con) throws Exception;

}
