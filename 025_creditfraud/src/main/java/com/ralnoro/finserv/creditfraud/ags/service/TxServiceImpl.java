/*
 * Writes fraud transactions to the database and reads them back, always over a JDBC connection the
 * caller supplies. Reads look up a TransactionDao by transaction type in a map that
 * setTransactionDelegate fills from the code generator, so that call must come before
 * getTransaction. Writes go through a BatchDao, through a list of rows with a savepoint per row,
 * or through one row. Each write commits only when its commit flag is true and rolls back if the
 * commit fails. A key generated by the base-table insert is put back into the row map before the
 * optional _vxx insert.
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
import com.ralnoro.finserv.common.persistence.Key;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Inserts and queries transactions.
 * Maintains a look-up cache for transaction dao objects, keyed by transaction type.
 * It is set from the TransactionCodeGenerator when the tran dao's are built.
 *
 */
public class TxServiceImpl extends BaseService implements TxService, Constants
{
    private static final Logger log = LogManager.getLogger(TxServiceImpl.class, LogManager.LogComponent.DBACCESS);
    
    PropertyHelper _propHelper;
    /**
     * Static flag checked before every _vxx write in both row insert methods, and shared by all
     * instances of the class.
     */
    private static boolean writeToVxx = true;
    
    // Set by setTransactionDelegate from the TransactionCodeGenerator
    private Map<String, TransactionDao> tranQueryMap;  // look-up cache for tran objects dao

    /**
	 * Returns true if the password digest exists. 
	 * @param merchantDigest The Merchant password digest
	 * @param con
	 * @return boolean
	 * @throws DataAccessRuntimeException
	 */
	public boolean hasMerchantDigest(String merchantDigest, Connection con)
    	throws DataAccessRuntimeException
	{
	    // Returns true only when the dao returns a digest that is not blank.
	    String digest = (String)_dao.retrieve("getMerchantDigest", merchantDigest, con);
	    return (!StringUtil.isEmptyIgnoreSpace(digest));
	}
	
	/**
	 * Not supported without a connection; always throws.
	 *
	 * @param tranId
	 * @param cmxTranId
	 * @return never returns
	 * @throws DataAccessRuntimeException
	 */
	public Map getTransaction(String tranId, Long cmxTranId)
	throws DataAccessRuntimeException 
	{
		throw new DataAccessRuntimeException("Operation takes no connection is not supported.");
		
	}
	/**
	 * Queries the Tran db table using the dao registered for the transaction type.
	 */
	public Map getTransaction(String tranId, Long cmxTranId, Connection con)
	throws DataAccessRuntimeException 
	{
		// The key is the transaction type string, the same value that TransactionProcData.tranType
		// carries on insert.
		TransactionDao dao = this.tranQueryMap.get(tranId);
		if (dao==null)
			throw new DataAccessRuntimeException(" Unable to find transaction table mapping for account/activity type: "+ tranId );
		
		try {
			// Any failure from the dao, checked or unchecked, is wrapped, so callers only need to
			// handle DataAccessRuntimeException.
			return dao.get(cmxTranId, con);
		} catch (Exception e) {
			throw new DataAccessRuntimeException(e);
		}
	}
   
	public void setTransactionDelegate(TransactionCodeGenerator codegen)
	{
		// Replaces the whole type-to-dao lookup map used by getTransaction.
		this.tranQueryMap = codegen.getTransactionDao();
	}

    public void insertBatch(List<Map<String, Object>> batch, BatchDao dao, Connection con, boolean commit) 
    		throws DataAccessRuntimeException
    {
    	// Only the connection and the dao are checked; the batch list itself is not checked.
    	if ( con == null || dao == null)
    	{
    		throw new DataAccessRuntimeException("A valid connection and data access object must be supplied");
    	}

    	try
    	{
	        dao.createBatch(batch, con);
	    }
		catch ( Exception e )
	    {
	    	throw new DataAccessRuntimeException("Error inserting batch transactions", e);
	    }
    	// When commit is false, the caller owns the transaction and must commit or roll back
    	// itself.
    	if ( con != null && commit)
    	{
    		try
			{
				con.commit();
			}
			catch ( SQLException e )
			{
				try
				{
					// A failed rollback is ignored, so the commit's SQLException is the error that
					// gets reported.
					con.rollback();
				}
				catch ( Throwable th )
				{	
				}
				throw new DataAccessRuntimeException("Error commiting batch", e);
			}
    	}
    }
    
	public boolean insert(List<TransactionProcData> batchData, Connection con, boolean commit) 
			throws DataAccessRuntimeException
	{
		boolean traceIt = log.isDebugEnabled();
		String msg = "inserting tran ";
		if (traceIt) log.debug(msg+"set...");
		if ( con == null )
		{
			throw new DataAccessRuntimeException("A valid connection object must be supplied");
		}
		
		List<String> errorNotes = new ArrayList<String>();
		String tranId = "";
		TransactionProcData bt= null;
		boolean hasErrors = false;
		// The loop keeps going after a failed row; each error is recorded on its row, and the
		// method returns a flag instead of throwing.
		for(int i=0, size=batchData.size();i<size;i++)
		{
			bt = (TransactionProcData) batchData.get(i);
			
    		if (traceIt) log.debug(msg+bt.toString());
  		  
			tranId = bt.tranType;
			Savepoint sp = null;
			
			try
			{
				// A savepoint is taken only when committing. Without one, a failed row's base
				// insert is not undone here.
				if (commit) sp = con.setSavepoint();
				Map<String, Object> batchParam = bt.transaction;
				
				// Insert into base table
				TransactionDao dao = bt.trandao; 
				if (dao == null)  throw new ServiceException(" Unable to find transaction table mapping for account/activity type: "+ tranId );
	    		if (traceIt) log.debug(msg+"into base table using "+dao.toString());
	    		
		        Long value = (Long)dao.create(batchParam,con);
		        // The generated key goes into the row map under bt.keyField. If create returns 42,
		        // the _vxx insert and the caller both see keyField=42.
		        if (value != null)   batchParam.put(bt.keyField, value);
		        
				// Insert into _vxx table
		        TransactionDao dao_vxx = bt.trandao_vxx; 
		        if (dao_vxx != null && writeToVxx)
		        {
		    		if (traceIt) log.debug(msg+"into vxx table using "+dao_vxx.toString());
	        		// If this insert fails, the base row already written on this connection is
	        		// rolled back to the savepoint below.
	        		dao_vxx.create(batchParam,con);
		        }
			}
			catch ( Throwable t)
			{
				hasErrors = true;
				String errorMessage = "Error inserting transaction "+tranId+ " "+ t.getMessage();
				if (sp != null) {
					// Rolls back to this row's savepoint, which undoes only this row's writes;
					// rows written earlier stay pending. A failed rollback is ignored.
					try { con.rollback(sp); } catch (SQLException e) {}
				}
				if (bt !=null) {
					// Callers can find the failed rows by checking for a non-null error.
					bt.error=t;
					bt.errorMessage = errorMessage;
				}
			}
		}
		// A single commit after the loop, so every row that succeeded is committed together, even
		// when other rows failed.
		if ( con != null && commit)
		{
			try
			{
				con.commit();
			}
			catch ( SQLException e )
			{
			    try
			    {
			    	con.rollback();
			    }
			    catch ( Throwable th )
			    {	
			    }
				throw new DataAccessRuntimeException("Error commiting transactions", e);
			}
		}
		// True means at least one row failed and carries its error.
		return hasErrors;
	}
	
	public void insert(TransactionProcData bt, Connection con, boolean commit) 
			throws DataAccessRuntimeException
	{
		boolean traceIt = log.isDebugEnabled();
		String msg = "inserting tran ";
		
		if (traceIt) log.debug(msg+bt.toString());
		
		if ( con == null )
		{
			throw new DataAccessRuntimeException("A valid connection object must be supplied");
		}
		
		String tranId = "";
		boolean hasErrors = false;
		tranId = bt.tranType;
		
		Map<String, Object> batchParam = bt.transaction;
		
		// Insert into base table
		TransactionDao dao = bt.trandao; 
		// Unlike the list version, a missing dao throws at once instead of being recorded on the
		// row.
		if (dao == null)  throw new DataAccessRuntimeException(" Unable to find transaction dao for type: "+ tranId );
			
		try
		{
    		if (traceIt) log.debug(msg+"into base table using "+dao.toString());
    		
	        Long value = (Long)dao.create(batchParam,con);
	        if (value != null)   batchParam.put(bt.keyField, value);
	        
			// Insert into _vxx table
	        TransactionDao dao_vxx = bt.trandao_vxx; 
	        if (dao_vxx != null && writeToVxx)
	        {
	    		if (traceIt) log.debug(msg+"into vxx table using "+dao_vxx.toString());
        		dao_vxx.create(batchParam,con);
	        }
	    }
	    catch ( Exception e )
	    {
	        // No rollback happens here, so a base row already written stays on the connection for
	        // the caller to resolve.
	        throw new DataAccessRuntimeException("Error inserting transaction " + (e.getMessage()),e);
	    }

		if ( con != null && commit)
		{
			try
			{
				con.commit();
			}
			catch ( SQLException e )
			{
			    try
			    {
			    	con.rollback();
			    }
			    catch ( Throwable th )
			    {	
			    }
				throw new DataAccessRuntimeException("Error commiting transaction ", e);
			}
		}
	}

	public Key insert(String daoCommandName, Object parameterObject, Connection con, boolean commit)
			throws DataAccessRuntimeException
	{
	    // Passes the command name, parameters and commit flag straight to the shared dao and
	    // returns the Key it produces.
	    return this._dao.create(daoCommandName, parameterObject, con, commit);
	}
}
