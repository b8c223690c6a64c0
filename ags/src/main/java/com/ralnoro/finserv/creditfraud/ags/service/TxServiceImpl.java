/*
 * Writes and reads transaction rows through DAOs over a JDBC connection that the caller supplies.
 * Reads go through tranQueryMap, which setTransactionDelegate fills from the code generator, so
 * that call must come before getTransaction. The list insert writes each item to its base table
 * and then to its vxx table if it has one, recording failures on the item instead of throwing. The
 * single insert and insertBatch throw on the first failure. With commit set, each write commits at
 * the end and rolls back if the commit fails; otherwise the caller owns the transaction.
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
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.Key;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/** 
 *  Transaction data access methods
 */
public class TxServiceImpl extends BaseService implements TxService, Constants
{
	private static final Logger log = LogManager.getLogger(TxServiceImpl.class, LogManager.LogComponent.DBACCESS);

	PropertyHelper _propHelper = null;

	/**
	 * Static, so one switch serves all instances; while true, items with a vxx DAO get a second
	 * row after the base insert.
	 */
	private static boolean writeToVxx = true;

	/**
	 * Maps a transaction type id to its DAO; it stays null until setTransactionDelegate runs.
	 */
	private Map <String, TransactionDao> tranQueryMap;

	public TxServiceImpl()
	{
	}

	public boolean hasMerchantDigest(final String merchantDigest, final Connection con) throws DataAccessRuntimeException 
	{
		final String digest = (String) _dao.retrieve("getMerchantDigest", merchantDigest, con); 
		// A blank digest from the lookup counts as no match.
		return !StringUtil.isEmptyIgnoreSpace(digest);		
	}

	@SuppressWarnings("unchecked")
	public Map getTransaction(final String tranId, final Long cmxTranId) throws DataAccessRuntimeException 
	{
		// Always throws, because reads need an explicit connection; use the three-argument form.
		throw new DataAccessRuntimeException("Operation takes no connection is not supported.");
	}

	@SuppressWarnings("unchecked")
	public Map getTransaction(final String tranId, final Long cmxTranId,  final Connection con) throws DataAccessRuntimeException 
	{
		final TransactionDao dao = tranQueryMap.get(tranId);
		// An unknown type id is reported as an error rather than returned as null.
		if (dao == null)
		{
			throw new DataAccessRuntimeException (" Unable to find transaction table mapping for account/activity type: " + tranId );
		}

		try
		{
			return dao.get(cmxTranId, con);
		}
		catch (final Exception e)
		{
			// Any DAO failure, checked or not, is wrapped so that callers see one exception type.
			throw new DataAccessRuntimeException(e);
		}
	}

	public void setTransactionDelegate(final TransactionCodeGenerator codegen)
	{
		tranQueryMap = codegen.getTransactionDao();
	}

	public void insertBatch(final List<Map<String, Object>> batch,  final BatchDao dao, final Connection con, final boolean commit) throws DataAccessRuntimeException 
	{
		if (con == null || dao == null)
		{
			throw new DataAccessRuntimeException("A valid connection and data access object must be supplied");
		}
		
		try
		{
			dao.createBatch(batch, con);
		}
		catch (Exception e)
		{
			throw new DataAccessRuntimeException("Error inserting batch transactions", e);
		}
		
		// Commits only after the whole batch is created; a failed create throws above and leaves
		// the commit decision to the caller.
		if (con != null && commit)
		{
			try
			{
				con.commit();
			}
			catch (final SQLException e)
			{
				try
				{
					// Rollback errors are swallowed so that the commit failure is the one
					// reported.
					con.rollback();
				}
				catch (final Throwable th)
				{
					//ignore
				}
				throw new DataAccessRuntimeException("Error commiting batch", e);
			}
		}
	}

	public boolean insert(final List<TransactionProcData> batchData, final Connection con, final boolean commit) throws DataAccessRuntimeException 
	{
		//forces a data access runtime exception when the ags_force_error_on_insert property is set
		boolean forceDataAccessRuntimeException = false;
		try
		{
			// A failure while reading the flag leaves it false, and a missing property also reads
			// as false.
			Boolean forceException = ServiceFactory.getInstance().getPropertyHelper().getBooleanProperty("ags_force_error_on_insert");
			if (forceException != null)
			{
				forceDataAccessRuntimeException = forceException.booleanValue();
			}
		}
		catch (Exception ex)
		{

		}	

		// Throws before any row is touched, so nothing is written or committed.
		if (forceDataAccessRuntimeException)
		{
			log.info("Forcing error for defect S1066245.  Property ags_force_error_on_insert = true");
			throw new DataAccessRuntimeException("Forced Error on Insert");
		}

		final boolean traceIt = log.isDebugEnabled();
		final String msg = "inserting tran ";
		Long value = null;

		if (traceIt) log.debug(msg + "set...");

		if (con == null)
		{
			throw new DataAccessRuntimeException("A valid connection object must be supplied");
		}

		new ArrayList<Throwable>();
		String tranId = "";
		TransactionProcData bt = null;

		// init flag as operation successful
		boolean hasErrors = false;

		for (int i = 0; i < batchData.size(); i ++)
		{
			bt = batchData.get(i);

			if (traceIt) log.debug(msg + bt.toString());

			tranId = bt.tranType;
			Savepoint sp = null;
			try
			{
				// The savepoint is taken only when this method commits; without it, a failed vxx
				// insert leaves the base row for the caller to keep or roll back.
				if (commit) sp = con.setSavepoint();
				final Map<String, Object> batchParam = bt.transaction;
				final TransactionDao dao = bt.trandao;

				if (dao == null)
				{
					throw new ServiceException ( " Unable to find transaction table mapping for account/activity type: " + tranId) ;
				}

				if (traceIt) log.debug(msg + "into base table using " + dao.toString());
				
				value=  dao.create(batchParam, con);
				if (value != null)
				{
					// The generated key goes back into the same map under keyField, so the vxx
					// insert that reuses the map carries it.
					batchParam.put(bt.keyField, value);
				}
				
				final TransactionDao dao_vxx =  bt.trandao_vxx;
				if (dao_vxx != null && writeToVxx)
				{
					if (traceIt) log.debug(msg + "into vxx table using " + dao_vxx.toString());
					dao_vxx.create(batchParam, con);
				}

			}
			catch (final Throwable t)
			{
				// set flag to indicate operation failed
				hasErrors = true;
				final String errorMessage = "Error inserting transaction " + tranId + " " + t.getMessage();
				// Rolling back to the savepoint undoes only this item, so the good items before it
				// are still committed below.
				if (sp != null)
				{
					try
					{
						con.rollback(sp);
					}
					catch (final SQLException e)
					{
						//ignore
					}
				}
				if (bt != null)
				{
					// The error stays on the item and the loop goes on; callers find failed items
					// through this field.
					bt.error = t;  
					bt.errorMessage = errorMessage;
				}
			}		
		}

		if (con != null && commit)
		{
			try
			{
				con.commit();
			}
			catch (final SQLException e)
			{
				try
				{
					con.rollback();
				}
				catch (final Throwable th)
				{
					//ignore
				}
				throw new DataAccessRuntimeException("Error commiting transactions", e);
			}
		}

		// With three items and only the second failing, this returns true, and with commit set
		// items one and three are committed.
		return hasErrors;
	}

	public void insert(final TransactionProcData bt, final Connection con, final boolean commit) throws DataAccessRuntimeException 
	{
		final boolean traceIt = log.isDebugEnabled();
		final String msg = "inserting tran ";
		Long value = null;

		if (traceIt) log.debug(msg + bt.toString());

		if (con == null)
		{
			throw new DataAccessRuntimeException("A valid connection object must be supplied");
		}

		String tranId = "";
		// init flag as operation successful
		final boolean hasErrors = false;

		tranId = bt.tranType;

		final Map<String, Object> batchParam = bt.transaction;
		final TransactionDao dao = bt.trandao;

		if (dao == null)
		{
			// Unlike the list form, this form throws on any failure instead of marking the item.
			throw new DataAccessRuntimeException(" Unable to find transaction dao for type: " + tranId) ;
		}

		try
		{

			if (traceIt) log.debug(msg + "into base table using " + dao.toString());
			value=  dao.create(batchParam, con);
			if (value != null)
			{
				batchParam.put(bt.keyField, value);
			}
			
			final TransactionDao dao_vxx =  bt.trandao_vxx;
			if (dao_vxx != null && writeToVxx)
			{
				if (traceIt) log.debug(msg + "into vxx table using " + dao_vxx.toString());
				dao_vxx.create(batchParam, con);
			}

		}
		catch (final Exception e)
		{
			final String errorMessage = "Error inserting transaction " + e.getMessage();
			throw new DataAccessRuntimeException(errorMessage, e);
		}		


		if (con != null && commit)
		{
			try
			{
				con.commit();
			}
			catch (final SQLException e)
			{
				try
				{
					con.rollback();
				}
				catch (final Throwable th)
				{
					//ignore
				}
				throw new DataAccessRuntimeException("Error commiting transaction ", e);
			}
		}
	}

	@Override
	public Key insert(String daoCommandName, Object parameterObject, Connection con, boolean commit) throws DataAccessRuntimeException {
		// Passes the command name and the commit flag straight to the generic DAO.
		return _dao.create(daoCommandName, parameterObject, con, commit);
	}




}
