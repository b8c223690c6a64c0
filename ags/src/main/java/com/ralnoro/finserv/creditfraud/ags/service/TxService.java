package com.ralnoro.finserv.creditfraud.ags.service;

import com.ralnoro.finserv.creditfraud.ags.core.TransactionProcData;
import com.ralnoro.finserv.creditfraud.ags.dao.BatchDao;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.Key;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * 
 * Provides hook to database delegation from within rules
 * 
 *
 */
public  interface TxService 
{

	public final static String BEAN_NAME = "agsTxService";
	
	
	public Key insert(String daoCommandName, Object parameterObject, Connection con, boolean commit) throws DataAccessRuntimeException;
	
	public boolean insert(List<TransactionProcData> batchData, Connection con, boolean commit) throws DataAccessRuntimeException;
	
	public void insert(TransactionProcData bt, Connection con, boolean commit) throws DataAccessRuntimeException;
	
	

	public void insertBatch(List<Map<String,Object>> batch, BatchDao dao, Connection con, boolean commit) throws DataAccessRuntimeException;

	public Map<String, Object> getTransaction(String tranId, Long cmxTranId) throws DataAccessRuntimeException;

	/**
	 * Queries transaction data stores for the requested account
	 * 
	 * @param tranId matches the first part of a transaction (i.e. accounttransaction)
	 * @param cmxTranId the id to query
	 * @param con the database connection, connections is not closed
	 * @return the transaction data
	 * @throws DataAccessRuntimeException 
	 */
	public Map<String, Object> getTransaction(String tranId, Long cmxTranId, Connection con) throws DataAccessRuntimeException;


		
		



}
