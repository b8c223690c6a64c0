package com.ralnoro.finserv.creditfraud.ags.dao;

import java.sql.Connection;
import java.util.List;

/**
 * The batch list is raw; this interface fixes no element type.
 */
public interface BatchDao
{

    /**
     * Create a generic batch of transactions.
     */
    public void createBatch(List batch, Connection con) throws Exception;
}
