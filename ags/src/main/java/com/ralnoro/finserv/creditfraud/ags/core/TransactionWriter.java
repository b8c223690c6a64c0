/*
 * Writes each batch of scored transactions first to the SOR store and then, when ETL is enabled,
 * to the RH reporting tables. The batch is set with setBatchData and written when the writer runs,
 * after which the writer hands itself back to its processor's resource queue. The SOR pass sets
 * the writeToSor flag that gates the whole RH pass, and each row's hasErrors flag decides whether
 * that row reaches RH. For RH, each transaction gets a merchant digest, date and time keys and one
 * rule-fired row per fired rule, and a merchant dimension row when merchant data is present. The
 * static initializer loads the code generator, digest column widths and the RH engine type once
 * for all writers.
 */
package com.ralnoro.finserv.creditfraud.ags.core;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.codegen.TransactionCodeGenerator;
import com.ralnoro.finserv.creditfraud.ags.dao.BaseDataSource;
import com.ralnoro.finserv.creditfraud.ags.dao.BatchDao;
import com.ralnoro.finserv.creditfraud.ags.dao.RecoverableDbConnection;
import com.ralnoro.finserv.creditfraud.ags.dao.TransactionDao;
import com.ralnoro.finserv.creditfraud.ags.service.AlertService;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;
import com.ralnoro.finserv.creditfraud.ags.service.TxService;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.Server;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.ags.util.BinaryUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.metadata.AlertType;
import com.ralnoro.finserv.creditfraud.metadata.FieldDefinition;
import com.ralnoro.finserv.creditfraud.metadata.MetadataService;
import com.ralnoro.finserv.creditfraud.metadata.SegmentDefinition;
import com.ralnoro.finserv.creditfraud.metadata.TransactionComponent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TransactionWriter implements Runnable, Constants 
{
	public static final Logger log = LogManager.getLogger(TransactionWriter.class,LogManager.LogComponent.MESSAGEPROC); //$NON-NLS-1$
	public static final int AGS_ETL_MESSAGE_PRIORITY = 8;
	/** The agsperf. */
	protected MessageStats agsPerf;
	/** The data to be written. */
	protected List<TransactionProcData> _batchData;
	/** The write to sor. */
	protected boolean writeToSor;
	/** The sor available. */
	protected boolean sorAvailable;
	/** The rh available. */
	protected boolean rhAvailable;
	/** The processor. */
	protected TransactionProcessor processor;
	/** The sor conn. */
	protected RecoverableDbConnection sorconn;
	/** The rh conn. */
	protected RecoverableDbConnection rhconn;
	/** The tx service. */
	protected TxService txService;
	/** The alert service. */
	protected AlertService alertService;
	/** The metadata service. */
	protected MetadataService metadataService;
	/** The message digest. */
	protected MessageDigest messageDigest;
	/** the server context */
	protected Server server;
	/**
	 * The error counters are static, so all writers share them. Once a counter passes its limit of
	 * 100, further errors are no longer logged, but they are still sent to the error handler.
	 */
	protected static volatile int sortranErrors = 0;
	protected static final int SOR_TRAN_ERROR_MESSAGE_LIMIT = 100;
	protected static volatile int rhtranErrors = 0;
	protected static final int RH_TRAN_ERROR_MESSAGE_LIMIT = 100;
	protected static volatile int internalErrors = 0;
	protected static final int INTERNAL_ERROR_LIMIT = 100;
	protected int timeSliceCounter = 0;
	protected static final int TIMESLICE_LIMIT = 100000;
	/**
	 * This flag is passed to every processRhErrors call and is set false in the constructor.
	 */
	protected boolean rhInCriticalPath;
	/**
	 * These engine flags are set once by the static initializer from the "rh" data source's engine
	 * type. Only rhIsOracle changes how the RH time key is built.
	 */
	private static boolean rhIsOracle;
	private static boolean rhIsTeraData;
	private static boolean rhIsDB2;
	private boolean disableMerchantDim = false;
	private boolean disableVxxSegment = false;

	/**
	 * Constructor.
	 * 
	 * @param processor
	 *            the processor
	 * @param scon
	 *            the scon
	 * @param rcon
	 *            the rcon
	 */
	public TransactionWriter(
			TransactionProcessor processor,
			RecoverableDbConnection scon, RecoverableDbConnection rcon) 
	{
		// Services, stats and the server context all come from the owning processor, so a writer
		// serves only that processor's batches.
		agsPerf = processor._agsPerf;
		this.processor = processor;
		this.txService = processor._txService;
		alertService = ServiceFactory.getInstance().getAlertService();
		metadataService = processor._metadataService;
		server = processor._server;
		sorconn = scon;
		rhconn = rcon;
		// A connection counts as available only when the wrapper exists and already holds a live
		// JDBC connection. Otherwise the first write tries to restore it.
		rhAvailable = this.rhconn != null && this.rhconn.getConnection() != null;
		sorAvailable = this.sorconn != null && this.sorconn.getConnection() != null;
		rhInCriticalPath = false;
		
		PropertyHelper ph = ServiceFactory.getInstance().getPropertyHelper();

		// A missing or unreadable property leaves the flag at its false default, so the merchant
		// dimension update and the vxx inserts stay enabled.
		try 
		{
			this.disableMerchantDim = ph.getBooleanProperty("ags_disable_merchant_dim_update");
		}
		catch(ServiceException se)
		{
			// do nothing, default value is in-effect
		}
		
		try 
		{
			this.disableVxxSegment = ph.getBooleanProperty("ags_disable_insert_vxx");
		}
		catch(ServiceException se)
		{
			// do nothing, default value is in-effect
		}


		try 
		{
			// Each writer gets its own MD5 instance because MessageDigest keeps internal state
			// between update and digest.
			messageDigest = MessageDigest.getInstance("MD5");
		} 
		catch (Exception e) 
		{
			log.warn("Merchant digest cannot be computed because MD5 unavailable ", e);
		}
	}

	/**
	 * Sets the data to be written
	 * 
	 * @param batchData
	 *            the new batch data
	 */
	void setBatchData(List<TransactionProcData> batchData) 
	{
		    // The list is kept by reference and its elements are changed in place by both write
		    // passes, so it must be set before run and not reused while the writer is busy.
		    _batchData = batchData;
	}

	/**
	 * Check and restore rh connection.
	 * 
	 * @return true, if the RH connection is available, false otherwise
	 */
	private boolean checkAndRestoreRhConnection() 
	{
		// The cached flag short-circuits the check. After it has been set true, the connection is
		// probed again only after an RH insert fails with DataAccessRuntimeException and clears
		// the flag.
		if (this.rhAvailable) 
		{
			return true;
		}

		if (this.rhconn != null) 
		{
			this.rhAvailable = this.rhconn.checkAndRestoreConnection();
		}

		return this.rhAvailable;
	}

	/**
	 * Checks for and restores a lost sor connection.
	 * 
	 * @return true, if the SOR connection is available
	 */
	private boolean checkAndRestoreSorConnection() 
	{
		// Same caching as the RH check. sorAvailable is cleared only when a batch insert throws
		// DataAccessRuntimeException.
		if (this.sorAvailable) 
		{
			return true;
		}

		if (this.sorconn != null) 
		{
			this.sorAvailable = this.sorconn.checkAndRestoreConnection();
		}

		return this.sorAvailable;
	}

	/**
	 * Close any connections the writer holds.
	 */
	void close() 
	{
		if (this.sorconn != null) 
		{
			this.sorconn.close();
		}
		if (this.rhconn != null) 
		{
			this.rhconn.close();
		}
	}

	/**
	 * Process a batch of transactions, writing them to the store
	 * 
	 */
	public void run() 
	{
		// The order matters: the SOR pass sets writeToSor and the per-row hasErrors flags that
		// writetoRH reads. The writer is released even when both passes fail, because their
		// exceptions are caught inside.
		writeToTransactionStore();
		releaseWriter();
	}
	
	/**
	 * release this object from the resource queue tied to its dedicated processor
	 * 
	 */
	protected void releaseWriter() 
	{
		try 
		{
			// Failures to release are only counted and logged. The caller of run never sees them.
			processor._resourceQueue.releaseWriter(this);
		}
		catch(Throwable t)
		{
			if (internalErrors++ < INTERNAL_ERROR_LIMIT)
			{
				log.error("Exception releasing transaction writer " + t + "\n" + StringUtils.getPartialStackTrace(t) );
			}
		}
	}

	/**
	 * Writes the batched transactions to SOR and then to RH.
	 */
	protected void writeToTransactionStore() 
	{
		try 
		{
			// Each pass has its own catch so that an SOR failure is still reported. writeToSor is
			// cleared here, so the RH pass that follows returns at once.
			writeToSOR();
		}
		catch(Throwable t)
		{
			writeToSor = false;
			if (++sortranErrors <= SOR_TRAN_ERROR_MESSAGE_LIMIT)
			{
				Writer results = new StringWriter();
				PrintWriter pr = new PrintWriter(results); 
				t.printStackTrace(pr); 
				log.warn("Error writing to SOR " + results.toString());
			}
			processor._errorHandler.processErrors("Error storing transaction records to SOR: " + t.getMessage() );
		}
				
		try 
		{
			writetoRH();
		}
		catch(Throwable t)
		{
			if (++rhtranErrors <= RH_TRAN_ERROR_MESSAGE_LIMIT)
			{
				Writer results = new StringWriter();
				PrintWriter pr = new PrintWriter(results); 
				t.printStackTrace(pr); 
				log.warn("Error writing to RH " + results.toString());
			}
			processor._errorHandler.processRhErrors("Error storing transaction records to RH: " + t.getMessage(), rhInCriticalPath);
		}
	}

	/**
	 * Write the batched transactions to SOR
	 * 
	 */
	protected void writeToSOR() 
	{
		// Set before the enablement check, so when SOR writing is disabled the flag stays true and
		// RH writing can still go ahead.
		writeToSor = true;
		
		if (!shouldWriteToSOR()) 
		{
			return;
		}

		if (log.isDebugEnabled()) 
		{
			log.debug("Start transaction batch write to SOR for " + processor._processorName);
		}
		agsPerf.setInsertPrepDone(_batchData);
		// If SOR cannot be reached, every row gets the connection error and the whole batch goes
		// to the error handler. writeToSor is then cleared, so no row reaches RH.
		if (!checkAndRestoreSorConnection()) 
		{
			String errorMessage = sorconn.getLastKnownError();
			String prefix = "TransactionWriter unable to establish SOR connection: ";

			for (TransactionProcData bt : _batchData) 
			{
				bt.errorMessage = prefix + errorMessage;
			}

			processor._errorHandler.processErrors(_batchData);
			writeToSor = false;
			return;
		}
		// One timestamp is shared by the whole batch, so all rows written in this call get the
		// same cmx_create_timestamp.
		Date now = new Date();

		for (TransactionProcData bt : _batchData) 
		{
			// The DAO is looked up by transaction type. The vxx DAO uses the type with surrounding
			// spaces removed plus "_vxx", for example " ABC " gives "ABC_vxx", and it stays null
			// when vxx inserts are disabled.
			bt.trandao = codegen.getSorTranDao(bt.tranType);
			if (disableVxxSegment == false)
				bt.trandao_vxx = codegen.getSorTranDao(bt.tranType.trim() + "_vxx");
			else
				bt.trandao_vxx = null;
			// Any error state left from earlier processing is cleared so that the check after the
			// insert sees only errors from this insert.
			bt.error = null;
			bt.errorMessage = null;
			bt.hasErrors = false;
			bt.keyField = "cmx_tran_id";
			bt.transaction.put("cmx_create_timestamp", now);
		}

		try 
		{
			Connection conn = sorconn.getConnection();
			// The whole batch is inserted in one call. Per-row failures come back in each row's
			// error field rather than as an exception.
			txService.insert(_batchData, conn, true);

			// check for any insert errors
			List<TransactionProcData> errors = new ArrayList<TransactionProcData>();
			// Rows that failed are marked hasErrors, which makes isTransactionRHReady skip them
			// later while the rest of the batch still goes to RH.
			for (TransactionProcData bt : _batchData) 
			{
				if (bt.error != null) 
				{
					errors.add(bt);
					bt.hasErrors = true;
					if (++sortranErrors <= SOR_TRAN_ERROR_MESSAGE_LIMIT)
					{
						Writer results = new StringWriter();
						PrintWriter pr = new PrintWriter(results); 
						bt.error.printStackTrace(pr); 
						log.warn("Error writing Transaction " + bt.cmx_tran_id.longValue() + " to SOR " + results.toString());
					}
				}
			}

			if (errors.size() > 0) 
			{
				processor._errorHandler.processErrors(errors);
			}
		}
		catch (Throwable t) 
		{
			// An exception from the batch insert marks every row as failed and clears writeToSor,
			// so the RH pass skips the batch.
			writeToSor = false;
			if (++sortranErrors <= SOR_TRAN_ERROR_MESSAGE_LIMIT)
			{
				Writer results = new StringWriter();
				PrintWriter pr = new PrintWriter(results); 
				t.printStackTrace(pr); 
				log.warn("Error writing to SOR " + results.toString());
			}
			String errorMessage = " Error inserting transaction into SOR " + t.getMessage();

			for (TransactionProcData bt : _batchData) 
			{
				bt.error = t;
				bt.errorMessage = errorMessage;
				bt.hasErrors = true;
			}

			processor._errorHandler.processErrors(_batchData);
			// Only a data-access failure marks the connection as lost, so the next batch calls
			// checkAndRestoreConnection first.
			if (t instanceof com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException) 
			{
				sorAvailable = false;
			}
		} 
		finally 
		{
			// Runs on success, on per-row errors and on thrown failures alike, so the stats always
			// record the end of the write.
			agsPerf.setWriteTranDone(_batchData);

			if (log.isDebugEnabled()) 
			{
				log.debug("End transaction batch write to SOR for " + processor._processorName);
			}
		}
	}

	protected boolean shouldWriteToSOR() 
	{
		return server.isSorEnabled();
	}

	protected boolean shouldWriteToRh() 
	{
		// Both ETL must be enabled and the SOR pass must not have failed as a whole.
		return server.isEtlEnabled() && writeToSor;
	}
	
	protected boolean isTransactionRHReady(TransactionProcData tpd) 
	{
		// A row goes to RH only if the batch write did not fail and the row had no SOR insert
		// error of its own.
		return writeToSor && !(tpd.hasErrors);		
	}

	/**
	 * Write the batched transactions to RH Tables.
	 * 
	 * @throws Exception
	 *             the exception
	 */
	protected void writetoRH() throws Exception 
	{
		if (!shouldWriteToRh()) 
		{
			return;
		}
		
		if (log.isDebugEnabled()) 
		{
			log.debug("Start transaction batch write to RH for " + this.processor._processorName);
		}
		
		// Without an RH connection, the failure is reported once for the batch as a message, not
		// per row, and no RH row is written.
		if (!checkAndRestoreRhConnection()) 
		{
			String errorMessage = rhconn != null ? rhconn.getLastKnownError() : " RH unavailable";
			String prefix = "TransactionWriter unable to establish RH connection: ";
			processor._errorHandler.processRhErrors(prefix + errorMessage, rhInCriticalPath);

			return;
		}
		
		// The RH insert queries are generated the first time they are needed, on the shared static
		// code generator.
		boolean rhReady = codegen.isRhReady();
		if (!rhReady) 
		{
			codegen.generateRhTranTableQueries();
		}

		agsPerf.setStartEtlDone(_batchData);

		// This collects rows whose transaction or rule-fired insert failed, so they are reported
		// together after the loop.
		List<TransactionProcData> errorTrans = new ArrayList<TransactionProcData>();
		for (TransactionProcData tpd : _batchData) 
		{
			if (!isTransactionRHReady(tpd)) 
			{
				continue;
			}

			// Starts from the 64-space empty key. Rows without merchant data, or written while the
			// merchant dimension update is disabled, get this key.
			String merchantHash = merchantDigestEmpty;
			
			// A merchant digest is computed only when hct_seg_id_version is present and the
			// merchant dimension update is not disabled. The same flag later decides whether the
			// merchant dimension row is written.
			boolean foundHct = (tpd.transaction.get("hct_seg_id_version") != null) && !this.disableMerchantDim;
			if (foundHct) 
			{
				merchantHash = computeMerchantDigest(tpd.transaction);
			}
			tpd.transaction.put("rhx_merchant_digest", merchantHash);

			// Each segment version is set only when the metadata defines that segment, so a
			// missing RHX or RUX segment leaves its key unset.
			SegmentDefinition def = this.metadataService.getSegmentForAcronym("RHX");
			if (def != null) 
			{
				tpd.transaction.put("rhx_seg_id_version", def.getSegIdVersion());
			}
			
			def = this.metadataService.getSegmentForAcronym("RUX");
			if (def != null) 
			{
				tpd.transaction.put("rux_seg_id_version", def.getSegIdVersion());
			}

			Date now = new Date();
			// rqo_proc_utc_datetime must be a Date. It feeds both the date key and the time key.
			Date procUtc = (Date) tpd.transaction.get("rqo_proc_utc_datetime");
			
			// The modulo keeps milliseconds since UTC midnight, for example a time 3,600,000 ms
			// past midnight gives 3,600,000 (01:00), before the epoch shift.
			if (rhIsOracle) 
			{
				// Keep only the time of day, shifted onto the 1960 epoch.
				Date timeOnly = new Date(procUtc.getTime() % 86400000 - MSEC_1960_TO_1970);
				tpd.transaction.put("rhx_time_key", timeOnly);
			} 
			else 
			{
				tpd.transaction.put("rhx_time_key", procUtc);
			}
			tpd.transaction.put("rhx_date_key", procUtc);
			tpd.transaction.put("rhx_create_timestamp", now);
			tpd.transaction.put("rhx_lstupdt_timestamp", now);

			try 
			{
				// This must run after the date, time, timestamp and digest keys are set, because
				// it copies them into each rule-fired row.
				this._populateRffData(tpd);

				// When rffKeyMissing is set, neither the transaction nor the rule-fired rows nor
				// the merchant row is written to RH.
				if (!tpd.rffKeyMissing) 
				{
					tpd.trandao = codegen.getRhTranDao(tpd.tranType);
					if (disableVxxSegment == false)
						tpd.trandao_vxx = codegen.getRhTranDao(tpd.tranType.trim() + "_vxx");
					else
						tpd.trandao_vxx = null;
					// The third argument is true only when no rule-fired rows follow. The
					// rule-fired batch insert then passes true, so the last write for each
					// transaction is the one that carries true.
					boolean shouldUpdateRff = (tpd.rffData != null && tpd.rffData.size() > 0);

					Connection conn = rhconn.getConnection();
					txService.insert(tpd, conn, !shouldUpdateRff);
					if (shouldUpdateRff) 
					{
						txService.insertBatch(tpd.rffData,
								codegen.getRFFDao(), conn, true);
					}
				}
			} 
			catch (Throwable t) 
			{
				// A failure rolls back the RH connection, collects the error and moves on to the
				// next row. The batch is not stopped.
				Connection con = rhconn.getConnection();
				if (con != null) 
				{
					try 
					{
						con.rollback();
						log.info("RH Transaction rollback performed due to error " + t.getMessage());
					} 
					catch (Exception e1) 
					{
						log.error("Error rolling back RH transaction ", e1);
					}
				}
				
				String errorMessage = "Error inserting transaction / rule fired fact in RH for "
					+ tpd.tranType + " " + t.getMessage();

				// The message gathers the top-level message, the cause's message and, for SQL
				// causes, the next chained exception. This puts driver details in one string.
				if (t.getCause() != null) 
				{
					errorMessage = errorMessage + " || Root Cause = "
							+ t.getCause().getMessage();
				}

				if (t.getCause() instanceof java.sql.SQLException) 
				{
					Exception nextExcept = ((java.sql.SQLException) t.getCause()).getNextException();
					if (nextExcept != null) 
					{
						errorMessage = errorMessage
								+ " || Additional error information: "
								+ nextExcept.getMessage();
					}
				}

				tpd.error = t;
				tpd.errorMessage = errorMessage;
				if (++rhtranErrors <= RH_TRAN_ERROR_MESSAGE_LIMIT)
				{
					Writer results = new StringWriter();
					PrintWriter pr = new PrintWriter(results); 
					tpd.error.printStackTrace(pr); 
					log.warn("Error in RH persistence " + results.toString());
				}
				
				errorTrans.add(tpd);
				// Only data-access failures mark RH unavailable. Other errors leave the connection
				// in use for the next rows.
				if (t instanceof com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException)
				{
					rhAvailable = false;
				}
			}

			// This runs in its own try, so it still runs when the transaction insert above failed.
			// Its failures are only logged and are not added to errorTrans.
			try 
			{
				if (foundHct) 
				{
					if (!tpd.rffKeyMissing) 
					{
						txService.insert(insertMerchantDimQuery, tpd.transaction, rhconn.getConnection(), true);
					}
				}
			} 
			catch (Throwable t) 
			{
				Connection con = rhconn.getConnection();
				if (con != null) 
				{
					try 
					{
						con.rollback();
						log.info("RH merchant key insert rollback performed due to error " + t.getMessage());
					} 
					catch (Exception e1) 
					{
						log.error("Error rolling back RH merchant key insert ", e1);
					}
				}
				if (internalErrors++ < INTERNAL_ERROR_LIMIT)
				{
					log.error("Exception writing merchant digest " + t + "\n" + StringUtils.getPartialStackTrace(t) );
				}
			}

		}

		// Only rows whose transaction or rule-fired insert threw are reported here. Merchant
		// dimension failures are not included.
		if (errorTrans != null && errorTrans.size() > 0) 
		{
			processor._errorHandler.processRhErrors(errorTrans, rhInCriticalPath);
		}

		// Recorded once the loop ends, whether rows succeeded or failed, because every per-row
		// failure is caught inside the loop.
		agsPerf.setWriteEtlDone(_batchData);

		if (log.isDebugEnabled()) 
		{
			log.debug("Start transaction batch write to SOR for " + processor._processorName);
		}
	}

	/**
	 * Sentinel values: -1 marks a missing transaction id, alert id or alert version. "0" and "1"
	 * are the create-alert indicator values.
	 */
	private static Integer defaultInt = new Integer(-1);

	private static Long defaultLong = new Long(-1);

	private static String no_ind = "0";

	private static String yes_ind = "1";

	private void _populateRffData(TransactionProcData tpd) throws ServiceException 
	{
		// The list is replaced on every call, so rule-fired rows from earlier processing of this
		// transaction are dropped.
		tpd.rffData = new ArrayList<Map<String, Object>>();
		Map<String, Alert> alertMap = new HashMap<String, Alert>();
		List<Alert> alerts = tpd.alerts;
		Map<String, Object> tran = tpd.transaction;

		// The map is keyed by alert type, so if two alerts share a type, the later one in the list
		// wins.
		if (alerts != null && alerts.size() > 0) 
		{
			for (Iterator<Alert> itr = alerts.iterator(); itr.hasNext();) 
			{
				Alert a = itr.next();
				alertMap.put(a.alertType.getType(), a);
			}
		}

		List<RuleFiredData> firedRules = tpd.allFiredRules;
		if (firedRules != null && firedRules.size() > 0) 
		{
			for (Iterator<RuleFiredData> itr = firedRules.iterator(); itr
					.hasNext();) 
			{
				RuleFiredData rfd = itr.next();
				Map<String, Object> rfdData = new HashMap<String, Object>();
				// These keys are copied from the transaction, so writetoRH must have set them
				// before this method runs.
				rfdData.put("rhx_date_key", tran.get("rhx_date_key"));
				rfdData.put("rhx_time_key", tran.get("rhx_time_key"));
				rfdData.put("rhx_create_timestamp", tran.get("rhx_create_timestamp"));
				rfdData.put("cmx_tran_id", tran.get("cmx_tran_id"));
				TransactionComponent tc = this.metadataService.getTransaction(tpd.tranType);
				Integer tranId = defaultInt;

				if (tc != null) 
				{
					tranId = tc.getTransactionId();
				}
				rfdData.put("transaction_id", tranId);
				rfdData.put("multi_org_id", tran.get("smh_multi_org_id"));
				Long alertId = defaultLong;
				Integer alertVersion = defaultInt;
				String createAlertInd = rfd._createAlertInd ? yes_ind : no_ind;
				// A real alert id and version are used only for rules in the "Production" state
				// (any case) with a non-blank alert type that matches an alert. Every other rule
				// keeps -1 for both.
				if (!StringUtil.isEmptyIgnoreSpace(rfd._alertType)
						&& "Production".equalsIgnoreCase(rfd._ruleState)) 
				{
					Alert alert = alertMap.get(rfd._alertType);
					if (alert != null) 
					{
						alertId = (Long) alert.data.get("alert_id");
						alertVersion = (Integer) alert.data.get("alert_version_nbr");
					}
				}

				// For each alert type that has a field name, the value of that field is stored
				// under its own column. For example, type "XYZ" with field f becomes
				// cqf_entity_value_xyz = the value of f.
				List<AlertType> alertTypes = ServiceFactory.getInstance()
						.getMetadataService().getAlertTypes();
				for (AlertType at : alertTypes) 
				{
					String entity = at.getFieldName();
					if (entity != null) 
					{
						String entityField = String.format("cqf_entity_value_%s", at.getType().toLowerCase());
						rfdData.put(entityField, tpd.transaction.get(entity));
					}
				}

				rfdData.put("alert_id", alertId);
				rfdData.put("alert_version_nbr", alertVersion);
				rfdData.put("create_alert_ind", createAlertInd);
				rfdData.put("rrr_action_code", tran.get("rrr_action_code"));
				rfdData.put("rrr_score_1", tran.get("rrr_score_1"));
				rfdData.put("rrr_score_2", tran.get("rrr_score_2"));
				rfdData.put("rrr_score_3", tran.get("rrr_score_3"));
				rfdData.put("rrr_score_4", tran.get("rrr_score_4"));
				rfdData.put("build_id", tpd.buildId);
				rfdData.put("slot_id", rfd._ruleSlot);
				rfdData.put("rhx_merchant_digest",
						tran.get("rhx_merchant_digest"));
				rfdData.put("rhx_count_eq_1", 1);
				rfdData.put("rff_record_source", "A");
				rfdData.put("rule_state", rfd._ruleState);
				tpd.rffData.add(rfdData);
				if (log.isDebugEnabled()) 
				{
					log.debug("RFF Data:" + tpd.rffData);
				}
				// This is checked after the row is added, so when rffKeyMissing is set only the
				// first fired rule gets a row.
				if (tpd.rffKeyMissing) 
				{
					return;
				}
			}
		}
	}

	/**
	 * Builds the digest input by joining all ten merchant columns, each forced to its fixed width,
	 * then MD5-hashes the bytes in the platform charset and returns the hash as hex. Because each
	 * column has a fixed width, the columns cannot run into one another in the joined string.
	 */
	private String computeMerchantDigest(Map<String, Object> transaction) 
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < merchantDigestCol.length; i++) 
		{
			String val = (String) transaction.get(merchantDigestCol[i]);
			if (val == null) 
			{
				val = merchantDigestFiller[i];
			}

			// Values are padded with spaces or cut to the column width, for example "CA" in a
			// width-3 column becomes "CA" plus three spaces cut to "CA ". A missing value becomes
			// all spaces.
			if (val.length() != merchantDigestColSize[i]) 
			{
				StringBuffer tmp = new StringBuffer();
				tmp.append(val);
				tmp.append(merchantDigestFiller[i]);
				tmp.setLength(merchantDigestColSize[i]);
				val = tmp.toString();
			}
			buf.append(val);
		}
		// digest() resets the MessageDigest after each call, so the instance can be used again for
		// the next row.
		messageDigest.update(buf.toString().getBytes());
		byte[] hash = messageDigest.digest();
		String hashStr = BinaryUtil.asHex(hash);
		if (log.isDebugEnabled()) 
		{
			log.debug("MD5 Hash value for " + buf + "=" + hashStr);
		}
		return hashStr;
	}

	/** The merchant digest col. */
	static String[] merchantDigestCol = { "hct_term_owner_id",
		"hct_term_owner_name", "hct_term_owner_name_lcl", "hct_term_city",
		"hct_term_state", "hct_term_post_code", "hct_term_cntry_code",
		"hct_mer_mcc", "hct_acq_cntry_code", "hct_acq_id" };

	/** The merchant digest col size defaults. */
	static int[] merchantDigestColSizeDefaults = { 15, 40, 100, 15, 3, 9, 3, 4,
		3, 11 };

	/** The merchant digest col size. */
	static int[] merchantDigestColSize = new int[10];

	/** The merchant digest filler. */
	static String[] merchantDigestFiller = new String[10];

	/** The merchant digest empty. */
	static String merchantDigestEmpty;

	/** The codegen. */
	private static TransactionCodeGenerator codegen;

	/** The rff dao. */
	static BatchDao rffDao;

	/** The merch dao. */
	static TransactionDao merchDao;

	/** The insert merchant dim query. */
	static String insertMerchantDimQuery;

	/**
	 * Runs once when the class loads, so the code generator, digest widths and RH engine settings
	 * are shared by every writer.
	 */
	static 
	{
		_init();
	}

	/**
	 * Initializes the static state.
	 */
	private static void _init() 
	{
		codegen = ServiceFactory.getInstance().getTransactionCodeGenerator();
		rffDao = codegen.getRFFDao();
		merchDao = codegen.getMerchantDao();
		_initMerchantDigestMeta();
	}

	/**
	 * _init merchant digest meta.
	 */
	private static void _initMerchantDigestMeta() 
	{
		MetadataService ms = ServiceFactory.getInstance().getMetadataService();
		// Column widths come from the field metadata lengths, and the built-in defaults are used
		// only for fields the metadata does not know.
		for (int i = 0; i < merchantDigestCol.length; i++) 
		{
			FieldDefinition f = ms.getFieldForName(merchantDigestCol[i]);
			if (f == null) 
			{
				log.warn("Could not find metadata for " + merchantDigestCol[i] + " using default length " + merchantDigestColSizeDefaults[i]);
				merchantDigestColSize[i] = merchantDigestColSizeDefaults[i];
			} 
			else 
			{
				merchantDigestColSize[i] = f.getLength();
			}
		}

		// Each filler is as long as its column's width, so appending it to any shorter value
		// always reaches the width before setLength cuts it.
		for (int i = 0; i < merchantDigestColSize.length; i++) 
		{
			StringBuffer tmp = new StringBuffer();
			for (int j = 0; j < merchantDigestColSize[i]; j++) 
			{
				tmp.append(" ");
			}
			merchantDigestFiller[i] = tmp.toString();
		}

		// The engine type chooses the merge query name. Any engine other than teradata or oracle
		// uses the ANSI query, and with no "rh" data source the query name stays unset.
		BaseDataSource rhDataSource = ServiceFactory.getInstance().getDataSource("rh");
		if (rhDataSource != null) 
		{
			if ("teradata".equals(rhDataSource.getEngineType())) 
			{
				rhIsTeraData = true;
				insertMerchantDimQuery = "mergeMerchantDimTera";
			} 
			else if ("oracle".equals(rhDataSource.getEngineType())) 
			{
				rhIsOracle = true;
				insertMerchantDimQuery = "mergeMerchantDimOracle";
			} 
			else {
				rhIsDB2 = true;
				insertMerchantDimQuery = "mergeMerchantDimAnsi";
			}
		}
		// Create an empty key for unmatched term keys
		StringBuffer buf = new StringBuffer();
		// A 64-space key stands for rows with no merchant data.
		for (int i = 0; i < 64; i++) 
		{
			buf.append(" ");
		}
		merchantDigestEmpty = buf.toString();
	}

	// toString()
	// -------------------------------------------------------------------------

	/**
	 * toString
	 * 
	 * @see java.lang.Object#toString()
	 * 
	 * 
	 */
	@Override
	public String toString() 
	{
		// Lists the writer's state fields separated by four spaces, including the batch list and
		// connection wrappers as their own toString values.
		String TAB = "    ";

		String retValue = "";

		retValue = "TransactionWriter ( " + super.toString() + TAB
				+ "agsPerf = " + this.agsPerf + TAB + "_batchData = "
				+ this._batchData + TAB + "writeToSor = " + this.writeToSor
				+ TAB + "sorAvailable = " + this.sorAvailable + TAB
				+ "rhAvailable = " + this.rhAvailable + TAB + "processor = "
				+ this.processor + TAB + "sorconn = " + this.sorconn + TAB
				+ "rhconn = " + this.rhconn + TAB + "txService = "
				+ this.txService + TAB + "alertService = " + this.alertService
				+ TAB + "metadataService = " + this.metadataService + TAB
				+ "messageDigest = " + this.messageDigest + TAB
				+ "timeSliceCounter = " + this.timeSliceCounter
				+ TAB + " )";

		return retValue;
	}

}
