/*
 * Declares an insert through a named command into a given table, returning a Long.
 */
package com.ralnoro.finserv.creditfraud.ags.dao;

import java.sql.Connection;
import java.util.Map;

public interface TranDaoDelegate
{

    public Long insert(String daoCommandName, String tableName,
            Map parameters, Connection con) throws Exception;
}
