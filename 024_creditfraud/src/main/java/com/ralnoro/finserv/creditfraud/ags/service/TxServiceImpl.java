/*
 * Writes fraud-processing transactions to the database and reads them back, always on a connection
 * the caller supplies. Each TransactionProcData carries its own base DAO, an optional vxx DAO, a
 * parameter map and a key field. The base row is created first, any generated key is put into the
 * parameter map, and that same map then feeds the vxx insert. The list insert wraps each record in
 * a savepoint when committing and records failures on the record instead of throwing, while the
 * single insert and insertBatch throw on the first failure. Reads use a map of DAOs keyed by
 * transaction type, which setTransactionDelegate must fill before getTransaction is called.
 */
package com.ralnoro.finserv.creditfraud.ags.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.codegen.TransactionCodeGenerator;
import com.ralnoro.finserv.creditfraud.ags.core.TransactionProcData;
import com.ralnoro.finserv.creditfraud.ags.dao.BatchDao;
import com.ralnoro.finserv.creditfraud.ags.dao.TransactionDao;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.Key;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TxServiceImpl extends BaseService implements TxService, Constants 
{
	
	private static final Logger log = LogManager.getLogger(TxServiceImpl.class, LogManager.LogComponent.DBACCESS);
	
	PropertyHelper _propHelper;
	
	
	/**
	 * Transaction DAOs keyed by transaction type, taken from the code generator in
	 * setTransactionDelegate; it stays null until that call, so getTransaction must not run before
	 * it.
	 */
	private Map<String,TransactionDao> tranQueryMap;
	
	public boolean hasMerchantDigest(String merchantDigest, Connection con) throws DataAccessRuntimeException
	{
		// _dao is inherited from BaseService; a null, empty or whitespace-only result counts as no
		// digest.
		String digest = (String) _dao.retrieve("getMerchantDigest", merchantDigest, con);
		
		return !StringUtil.isEmptyIgnoreSpace(digest);
		
		
	}
	
	public Map getTransaction(String tranId, Long cmxTranId) throws DataAccessRuntimeException
	{
		// The variant without a connection always throws, so callers must use the overload that
		// takes a Connection.
		throw new DataAccessRuntimeException("Operation takes no connection is not supported.");
	}
	
	public Map getTransaction(String tranId, Long cmxTranId,  Connection con) throws DataAccessRuntimeException
	{
		
		// tranId selects the DAO, so an unmapped type fails here before any database work is done.
		TransactionDao dao = tranQueryMap.get(tranId); 
		if (dao == null)
		{
			throw new DataAccessRuntimeException(" Unable to find transaction table mapping for account/activity type: " + tranId);
		}
		try
		{
			return  dao.get(cmxTranId, con);	
		}
		catch (Exception e)
		{
			// Any DAO failure, checked or unchecked, is rethrown wrapped, so callers handle a
			// single exception type.
			throw new DataAccessRuntimeException(e);
		}
	}
	
	public void setTransactionDelegate(TransactionCodeGenerator codegen)
	{
		tranQueryMap = codegen.getTransactionDao();
	}
	
	public void insertBatch(List<Map<String,Object>> batch, BatchDao dao, Connection con, boolean commit) throws DataAccessRuntimeException
	{

		if (con == null || dao == null )
		{
			throw new DataAccessRuntimeException("A valid connection and data access object must be supplied");
		}

		try
		{
			 // createBatch does all the inserting; if it fails, the exception is thrown at once
			 // with no commit or rollback here, and the connection's state is left to the caller.
			 dao.createBatch(batch, con);
		}
		catch (Exception e)
		{
			throw new DataAccessRuntimeException("Error inserting batch transactions",e);
		}

		// Commits only when asked; with commit false the caller owns the transaction and can add
		// more work to it.
		if (con != null && commit)
		{
			try
			{
				con.commit();
			}
			catch (SQLException e)
			{
				try
				{
					// After a failed commit a best-effort rollback runs and its own errors are
					// dropped, so the commit error is the one reported.
					con.rollback();
				}
				catch (Throwable t) {};
				throw new DataAccessRuntimeException("Error commiting batch", e);
			}
		}
	}
	
	
	
	public boolean insert(List<TransactionProcData> batchData, Connection con, boolean commit) throws DataAccessRuntimeException
	{ 
        boolean traceIt = log.isDebugEnabled();
        String msg = "inserting tran ";
        if (traceIt) log.debug(msg + "set...");
        
		if (con == null )
		{
			throw new DataAccessRuntimeException("A valid connection object must be supplied");
		}
         
        List<TransactionProcData> errorSet = new ArrayList<>();
        String tranId="" ;
        TransactionProcData bt = null;
        boolean hasErrors = false;
        
		for (int i=0; i < batchData.size(); i++ )
		{
			bt = batchData.get(i);
			if (traceIt)  log.debug(msg + bt.toString());
			tranId = bt.tranType;
			Savepoint sp = null;
			

			try
			{	
				
				// A savepoint is taken for each record only when committing, so a bad record is
				// undone without losing the records before it; with commit false no savepoint
				// exists and a failed record's partial writes stay on the connection.
				if (commit) sp = con.setSavepoint();
				Map<String,Object> batchParam = bt.transaction;
		        TransactionDao dao = bt.trandao;
		        if (dao == null)   
		        {
		            // Thrown inside the try, so a missing DAO marks only this record as failed
		            // instead of ending the whole list.
		            throw new ServiceException(" Unable to find transaction table mapping for account/activity type: " + tranId);
		        }
		
		        if (traceIt) log.debug(msg + "into base table using " +dao.toString());
                Long value = dao.create(batchParam, con);
                if (value != null)
                {
                	// create returns a generated key or null; storing it under keyField lets the
                	// vxx insert use it, e.g. a returned 501 becomes batchParam[keyField] = 501.
                	batchParam.put(bt.keyField, value);
                }
		
		        
		        TransactionDao dao_vxx = bt.trandao_vxx;
		        
		        if (dao_vxx != null)
		        {
		        	if (traceIt) log.debug(msg + "into vxx table using " +dao_vxx.toString());
		        	dao_vxx.create(batchParam, con);
		        }

			} 
			catch (Throwable t) 
			{
				// Every Throwable is caught, so any failure is recorded and the loop continues
				// with the next record.
				hasErrors = true;
				String errorMessage = "Error inserting transaction " + tranId + " " + t.getMessage();
				if (sp != null)
				{
					try
					{
						con.rollback(sp);
					}
					catch (SQLException e) {}
				}
				if (bt != null)
				{
					// Only a flag is returned, so callers find the failed records by checking this
					// error field.
					bt.error = t;
					bt.errorMessage = errorMessage;
				}
			}			

			
		}
		

		// The records that succeeded are committed even if others failed.
		if (con != null && commit)
		{
			try
			{
				con.commit();
			}
			catch (SQLException e)
			{
				try
				{
					con.rollback();
				}
				catch (Throwable t) {};
				throw new DataAccessRuntimeException("Error commiting transactions", e);
			}
		}
		
		// True if any record failed; e.g. with three records where the second fails, this returns
		// true and, when commit is true, the first and third are committed.
		return hasErrors;

	}
	
	

	public void insert(TransactionProcData bt, Connection con, boolean commit) throws DataAccessRuntimeException
	{
        boolean traceIt = log.isDebugEnabled();
        String msg = "inserting tran ";
        if (traceIt) log.debug(msg + bt.toString());
        
		if (con == null )
		{
			throw new DataAccessRuntimeException("A valid connection object must be supplied");
		}
         
        String tranId="" ;
        boolean hasErrors = false;
        
		
			
		tranId = bt.tranType;

			
		Map<String,Object> batchParam = bt.transaction;
	    TransactionDao dao = bt.trandao;
        if (dao == null)   
        {
            // Unlike the list form, a missing DAO throws at once instead of being recorded on the
            // record.
            throw new DataAccessRuntimeException(" Unable to find transaction dao for type: " + tranId);
        }

		
        try
        {
	        // create base transaction in transaction table
	        if (traceIt) log.debug(msg + "into base table using " +dao.toString());
	        Long value = dao.create(batchParam, con);
	        
	        // get the newly generated key if it was generated as part of create procedure
	        // key is needed for vxx table
	        if (value != null)
	        {
	        	batchParam.put(bt.keyField, value);
	        }
	
	        
	        // create additional vxx transaction in vxx table
	        TransactionDao dao_vxx = bt.trandao_vxx;
	        if (dao_vxx != null)
	        {
	        	if (traceIt) log.debug(msg + "into vxx table using " + dao_vxx.toString());
	        	dao_vxx.create(batchParam, con);
	        }
        }
        catch (Exception e)
        {
        	// A failure throws without any rollback, so a base row already written stays on the
        	// connection for the caller to handle.
        	throw new DataAccessRuntimeException("Error inserting transaction "+ e.getMessage(),e);
        }
			

		
		
		
		if (con != null && commit)
		{
			try
			{
				con.commit();
			}
			catch (SQLException e)
			{
				try
				{
					con.rollback();
				}
				catch (Throwable t) {};
				throw new DataAccessRuntimeException("Error commiting transaction ", e);
			}
		}
		
		

	}
	
	/**
	 * Execute Direct Data Access Layer transaction
	 */
	public Key insert(String daoCommandName, Object parameterObject, Connection con, boolean commit) throws DataAccessRuntimeException
	{
		// Passes straight through to the generic DAO by command name, and the commit flag is
		// handled there.
		return _dao.create(daoCommandName, parameterObject, con, commit);
	}

}
