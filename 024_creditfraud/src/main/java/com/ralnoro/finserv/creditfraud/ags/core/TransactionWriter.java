/*
 * Persists a batch of transaction records in two stages, first to the SOR database and then to the
 * RH database, and is run as a task that hands itself back to the processor's resource queue when
 * done. setBatchData must be called before run, because both stages read _batchData. The SOR stage
 * inserts the whole batch in one call, while the RH stage handles each row on its own: it builds
 * rule-fired-fact rows, inserts them, commits, and then merges a merchant dimension row. The
 * writeToSor flag carries the SOR outcome into the RH stage. Static state set up once per class
 * holds the code generator, the merchant digest layout and the error counters that all writers
 * share.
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
import com.ralnoro.finserv.creditfraud.ags.service.TxService;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.Server;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.ags.util.BinaryUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.metadata.FieldDefinition;
import com.ralnoro.finserv.creditfraud.metadata.MetadataService;
import com.ralnoro.finserv.creditfraud.metadata.TransactionComponent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TransactionWriter implements Runnable, Constants {
	public static final Logger log = LogManager.getLogger(TransactionWriter.class, LogManager.LogComponent.MESSAGEPROC);
	public static final int AGS_ETL_MESSAGE_PRIORITY = 8;
	protected MessageStats agsPerf;
	protected List<TransactionProcData> _batchData;
	protected boolean writeToSor; // cleared when writing the batch to the SOR fails
	/**
	 * Set from the connection in the constructor, cleared after a data-access failure, and checked
	 * by shouldWriteToSOR before each batch.
	 */
	protected boolean sorAvailable;
	protected boolean rhAvailable;
	protected TransactionProcessor processor;
	protected RecoverableDbConnection sorconn;
	protected RecoverableDbConnection rhconn;
	protected TxService txService;
	protected AlertService alertService;
	protected MetadataService metadataService;
	protected MessageDigest messageDigest;
	protected Server server;

	/**
	 * These counters are static and shared by all writers. They only cap how many failures get
	 * logged at 100 each; processing continues after the cap is reached.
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
	 * Passed on to the error handler with every RH error and set only to false in this class.
	 */
	protected boolean rhInCriticalPath;

	/**
	 * Each connection counts as available only when it is non-null and already holds a live
	 * connection; a null argument leaves that store marked unavailable.
	 */
	public TransactionWriter(TransactionProcessor processor, RecoverableDbConnection scon, RecoverableDbConnection rcon) {
		this.agsPerf = processor._agsPerf;
		this.processor = processor;
		this.txService = processor._txService;
		this.alertService = ServiceFactory.getInstance().getAlertService();
		this.metadataService = processor._metadataService;
		this.server = processor._server;
		this.sorconn = scon;
		this.rhconn = rcon;
		this.rhAvailable = (rhconn != null && rhconn.getConnection() != null);
		this.sorAvailable = (sorconn != null && sorconn.getConnection() != null);
		this.rhInCriticalPath=false;

		try {
			// If MD5 is not supported, the warning is logged and messageDigest stays null.
			this.messageDigest = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			log.warn("Merchant digest cannot be computed because MD5 unavailable ", e);
		}

	}

	void setBatchData(List<TransactionProcData> batchData) {
		_batchData = batchData;
	}

	/**
	 * Returns the cached true without probing the connection. It attempts a restore only after the
	 * store was marked unavailable, and the result becomes the new cached state.
	 */
	private boolean checkAndRestoreRhConnection() {
		if (rhAvailable) {
			return true;
		} else {
			if (rhconn != null) {
				rhAvailable = rhconn.checkAndRestoreConnection();
			}
			return rhAvailable;
		}
	}

	private boolean checkAndRestoreSorConnection() {
		if (sorAvailable) {
			return true;
		} else {
			if (sorconn != null) {
				sorAvailable = sorconn.checkAndRestoreConnection();
			}
			return sorAvailable;
		}
	}

	/**
	 * Closes whichever connections were supplied. run does not call this method.
	 */
	void close() {
		if (sorconn != null) {
			sorconn.close();
		}
		if (rhconn != null) {
			rhconn.close();
		}
	}

	/**
	 * The writer is released only after both stores have been attempted.
	 */
	public void run() {
		writeToTransactionStore();
		releaseWriter();
	}

	protected void releaseWriter() {
		try {
			processor._resourceQueue.releaseWriter(this);

		} catch (Throwable t) {
			if (internalErrors++ < INTERNAL_ERROR_LIMIT) {
				log.error("Exception releasing transaction writer " + t + "\n" + StringUtils.getPartialStackTrace(t));
			}
		}
	}

	/**
	 * Both stages are attempted in order. A failure that escapes writeToSOR clears writeToSor, so
	 * shouldWriteToRh then skips the RH stage for this batch.
	 */
	protected void writeToTransactionStore() {
		try {
			writeToSOR();
		} catch (Throwable t) {
			writeToSor = false;
			if (++sortranErrors <= SOR_TRAN_ERROR_MESSAGE_LIMIT) {
				Writer results = new StringWriter();
				PrintWriter pr = new PrintWriter(results);
				t.printStackTrace(pr);
				log.warn("Error writing to SOR " + results.toString());
			}
			processor._errorHandler.processErrors("Error storing transaction records to"
					+ " SOR: " + t.getMessage());
		}

		// The RH stage runs even after a SOR failure; the skip decision is made inside writetoRH.
		try {
			writetoRH();
		} catch (Throwable t) {
			if (++rhtranErrors <= RH_TRAN_ERROR_MESSAGE_LIMIT) {
				Writer results = new StringWriter();
				PrintWriter pr = new PrintWriter(results);
				t.printStackTrace(pr);
				log.warn("Error writing to RH " + results.toString());
			}
			processor._errorHandler.processRhErrors("Error storing transaction records to"
					+ " RH: " + t.getMessage(),rhInCriticalPath);

		}
	}

	/**
	 * Writes the current batch of transactions to the SOR.
	 */
	protected void writeToSOR() {
		// The flag is set to true before the enabled check, so when SOR writing is disabled or
		// unavailable the method returns with it still true and the RH stage still runs.
		writeToSor = true;
		if (!shouldWriteToSOR()) {
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("Start transaction batch write to SOR for " + processor._processorName);
		}

		agsPerf.setInsertPrepDone(_batchData);
		// Establish a connection to the SOR database.

		if (!checkAndRestoreSorConnection()) {
			String errorMessage = sorconn.getLastKnownError();
			String prefix = "TransactionWriter unable to establish SOR connection: ";
			for (TransactionProcData bt : _batchData) {
				bt.errorMessage = prefix + errorMessage;
			}
			processor._errorHandler.processErrors(_batchData);
			writeToSor = false;
			return;
		}

		Date now = new Date();
		for (TransactionProcData bt : _batchData) {
			// Transaction data
			bt.trandao = codegen.getSorTranDao(bt.tranType);
			bt.trandao_vxx = codegen.getSorTranDao(bt.tranType.trim() + "_vxx");
			bt.error = null;
			bt.errorMessage = null;
			bt.keyField = "cmx_tran_id"; //For external connections - the cmx_tran_id is the key
			// The whole batch shares one creation timestamp.
			bt.transaction.put("cmx_create_timestamp", now);
		}
		try {
			txService.insert(_batchData, sorconn.getConnection(),true);
			List<TransactionProcData> errors = new ArrayList<TransactionProcData>();

			// the DAO has reported errors, propagate to caller.
			for (TransactionProcData bt : _batchData) {
				// A per-row error is reported, but writeToSor stays true, so the RH stage still
				// processes the batch.
				if (bt.error != null) {
					errors.add(bt);

					if (++sortranErrors <= SOR_TRAN_ERROR_MESSAGE_LIMIT) {
						Writer results = new StringWriter();
						PrintWriter pr = new PrintWriter(results);
						bt.error.printStackTrace(pr);
						log.warn("Error writing to SOR " + results.toString());
					}
				}
			}
			if (errors.size() > 0) {
				processor._errorHandler.processErrors(errors);
			}

		} catch (Throwable t) {
			// An exception from the insert itself fails the whole batch: every row is stamped with
			// the same error, and the RH stage is skipped.
			writeToSor = false;

			if (++sortranErrors <= SOR_TRAN_ERROR_MESSAGE_LIMIT) {
				Writer results = new StringWriter();
				PrintWriter pr = new PrintWriter(results);
				t.printStackTrace(pr);
				log.warn("Error writing to SOR " + results.toString());
			}

			String errorMessage = " Error inserting transaction into SOR " + t.getMessage();
			// the txService has not reported errors, propagate the exception to caller.
			for (TransactionProcData bt : _batchData) {
				bt.error = t;
				bt.errorMessage = errorMessage;
			}
			processor._errorHandler.processErrors(_batchData);
			// A data-access failure marks SOR unavailable, and shouldWriteToSOR then rejects later
			// batches handled by this writer.
			if (t instanceof DataAccessRuntimeException) {
				sorAvailable = false;
			}

		} finally {
			// Timing is recorded even when the insert fails.
			agsPerf.setWriteTranDone(_batchData);
			if (log.isDebugEnabled()) {
				log.debug("End transaction batch write to SOR for " + processor._processorName);
			}
		}
	}

	protected boolean shouldWriteToSOR() {
		return server.isSorEnabled() && sorAvailable;
	}

	protected boolean shouldWriteToRh() {
		return server.isEtlEnabled() && writeToSor;
	}

	/**
	 * Returns the batch-wide SOR result; the row passed in is not consulted in this class.
	 */
	protected boolean isTransactionRHReady(TransactionProcData tpd){
		return writeToSor;
	}

	protected void writetoRH() throws Exception {

		if (!shouldWriteToRh()) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("Start transaction batch write to RH for " + processor._processorName);
		}

		if (!checkAndRestoreRhConnection()) {
			// A single message is reported for the whole batch, and no row is marked with the
			// error.
			String errorMessage = rhconn != null ? rhconn.getLastKnownError(): " RH unavailable";
			String prefix = "TransactionWriter unable to establish RH connection: ";
			processor._errorHandler.processRhErrors(prefix + errorMessage,rhInCriticalPath);
			return;
		}

		// The code generator is static and shared, so the RH queries are generated the first time
		// any writer finds them missing.
		boolean rhReady = codegen.isRhReady();
		if (!rhReady) {
			codegen.generateRhTranTableQueries();
		}

		agsPerf.setStartEtlDone(_batchData);

		List<TransactionProcData> errorTrans = new ArrayList<TransactionProcData>();

		for (TransactionProcData tpd : _batchData) {

			if (!isTransactionRHReady(tpd)) {
				continue;
			}

			// Rows without the hct segment version get the 64-space empty digest instead of a
			// computed hash.
			String merchantHash = merchantDigestEmpty;
			boolean foundHct = tpd.transaction.get("hct_seg_id_version") != null;
			if (foundHct) {
				merchantHash = computeMerchantDigest(tpd.transaction);
			}
			tpd.transaction.put("rhx_merchant_digest", merchantHash);

			Date now = new Date();
			Date procUtc = (Date) tpd.transaction.get("rqo_proc_utc_datetime");
			// The date key and the time key both hold the same processing Date object.
			tpd.transaction.put("rhx_date_key", procUtc);
			tpd.transaction.put("rhx_time_key", procUtc);
			tpd.transaction.put("rhx_create_timestamp", now);
			tpd.transaction.put("rhx_lstupdt_timestamp", now);

			// Transaction data
			try {
				// This call must come after the puts above, because each rule-fired-fact row
				// copies rhx_date_key, rhx_time_key and rhx_merchant_digest from the transaction
				// map.
				_populateRffData(tpd);

				if (!tpd.rffKeyMissing) {
					tpd.trandao = codegen.getRhTranDao(tpd.tranType);
					tpd.trandao_vxx = codegen.getRhTranDao(tpd.tranType.trim() + "_vxx");

					// The trailing boolean is true only on the last insert made for the row: the
					// transaction insert when there are no rule-fired-fact rows, otherwise the
					// rule-fired-fact batch insert.
					boolean shouldUpdateRff = (tpd.rffData != null && tpd.rffData.size() > 0);
					txService.insert(tpd, rhconn.getConnection(), !shouldUpdateRff);
					if (shouldUpdateRff) {
						txService.insertBatch(tpd.rffData, codegen.getRFFDao(), rhconn.getConnection(), true);
					}
				}

			} catch (Throwable t) {

				String errorMessage = "Error inserting transaction, rule fired fact in RH for " + tpd.tranType + " " + t.getMessage();
				tpd.error = t;
				tpd.errorMessage = errorMessage;
				if (++rhtranErrors <= RH_TRAN_ERROR_MESSAGE_LIMIT) {
					Writer results = new StringWriter();
					PrintWriter pr = new PrintWriter(results);
					tpd.error.printStackTrace(pr);
					log.warn("Error in RH persistence " + results.toString());
				}
				errorTrans.add(tpd);
				// After a data-access failure, checkAndRestoreRhConnection tries a restore on the
				// next batch. The remaining rows of this batch are still attempted.
				if (t instanceof DataAccessRuntimeException) {
					rhAvailable = false;
				}
			}
			// The commit runs once per row, including rows that failed or were skipped because a
			// dimension key was missing, so each row's work is committed independently.
			Connection con = (rhconn != null) ? rhconn.getConnection() : null;

			if (con != null) {

				try {
					con.commit();
				} catch (SQLException e) {

					try {
						con.rollback();
					} catch (Throwable t) {
					}

					String errorMessage = " Error commiting transaction batch to RH " + e.getMessage();
					if (++rhtranErrors <= RH_TRAN_ERROR_MESSAGE_LIMIT) {
						Writer results = new StringWriter();
						PrintWriter pr = new PrintWriter(results);
						e.printStackTrace(pr);
						log.warn("Error in RH persistence " + results.toString());
					}
				}
			}
			// The merchant merge runs after the commit, so a rollback here discards only the merge
			// and keeps the transaction rows already committed. Its failures count toward
			// internalErrors, not rhtranErrors.
			try {
				if(foundHct && (!tpd.rffKeyMissing)){
					txService.insert(insertMerchantDimQuery, tpd.transaction,rhconn.getConnection(),true);
				}
			}catch (Throwable t) {
				if(con != null){
					try{
						con.rollback();
						log.info("RH merchant key insert rollback performed due to error " + t.getMessage());
					}catch(Exception e1){
						log.error("Error rolling back RH merchant key insert ",e1);
					}
				}
				if(internalErrors++ < INTERNAL_ERROR_LIMIT){
					log.error("Exception writing merchant digest " + t +"\n" + StringUtils.getPartialStackTrace(t));
				}

			}

		}

		if (errorTrans != null && errorTrans.size() > 0) {
			processor._errorHandler.processRhErrors(errorTrans, rhInCriticalPath);
		}

		agsPerf.setWriteEtlDone(_batchData);
		if (log.isDebugEnabled()) {
			log.debug("Start transaction batch write to SOR for " + processor._processorName);
		}

	}

	/**
	 * The -1 defaults mark missing keys. The code later compares ruleKey with defaultLong by
	 * reference, so these shared instances must be the objects assigned as fallbacks.
	 */
	private static Integer defaultInt = new Integer(-1);
	private static Long defaultLong = new Long(-1);
	private static String no_ind = "0";
	private static String yes_ind = "1";

	/**
	 * Rebuilds tpd.rffData with one map per fired rule. It sets rffKeyMissing and stops at the
	 * first rule whose rule dimension key is missing, or whose queue rule lacks a queue or
	 * business unit key. The row that triggered the stop is still added.
	 */
	private void _populateRffData(TransactionProcData tpd) throws ServiceException {
		new DecimalFormat("x");
		tpd.rffData = new ArrayList();
		Date now = new Date();
		Map<String, Alert> alertMap = new HashMap<String, Alert>();
		List<Alert> alerts = tpd.alerts;
		Map<String, Object> tran = tpd.transaction;
		if (alerts != null && alerts.size() > 0) {
			// Keyed by alert type, so when two alerts share a type the later one wins.
			for (Alert a : alerts) {
				alertMap.put(a.alertType.getType(), a);
			}
		}

		List<RuleFiredData> firedRules = tpd.allFiredRules;
		if (firedRules != null && firedRules.size() > 0) {
			for (RuleFiredData rfd : firedRules) {
				Map<String, Object> rfdData = new HashMap<String, Object>();
				rfdData.put("rhx_date_key", tran.get("rhx_date_key"));
				rfdData.put("rhx_time_key", tran.get("rhx_time_key"));
				rfdData.put("rhx_create_timestamp", tran.get("rhx_create_timestamp"));
				rfdData.put("cmx_tran_id", tran.get("cmx_tran_id"));

				TransactionComponent tc = metadataService.getTransaction(tpd.tranType);
				Integer tranId = defaultInt;
				if(tc != null){
					tranId = tc.getTransactionId();
				}

				rfdData.put("transaction_id", tranId);

				rfdData.put("multi_org_id", tran.get("smh_multi_org_id"));

				Long alertId = defaultLong;
				Integer alertVersion = defaultInt;
				String createAlertInd = rfd._createAlertInd ? yes_ind : no_ind;

				// Alert id and version are filled in only for a non-blank alert type on a rule in
				// "Production" state (case-insensitive) that has a matching alert; every other
				// case keeps -1.
				if (!StringUtil.isEmptyIgnoreSpace(rfd._alertType) && "Production".equalsIgnoreCase(rfd._ruleState)) {
					Alert alert = alertMap.get(rfd._alertType);
					if (alert != null) {
						alertId = (Long) alert.data.get("alert_id");
						alertVersion = (Integer) alert.data.get("alert_version_nbr");
					}
				}

				rfdData.put("alert_id", alertId);
				rfdData.put("alert_version_nbr", alertVersion);
				rfdData.put("create_alert_ind", createAlertInd);

				rfdData.put("xqo_cust_num", tran.get("xqo_cust_num"));
				rfdData.put("aqo_acct_num", tran.get("aqo_acct_num"));
				rfdData.put("card_num", tran.get("card_num"));
				rfdData.put("hqo_ob_userid",tran.get("hqo_ob_userid"));
				rfdData.put("hqo_pb_userid",tran.get("hqo_pb_userid"));
				rfdData.put("rrr_action_code",tran.get("rrr_action_code"));
				rfdData.put("rrr_score_1",tran.get("rrr_score_1"));
				rfdData.put("rrr_score_2",tran.get("rrr_score_2"));
				rfdData.put("rrr_score_3",tran.get("rrr_score_3"));
				rfdData.put("rrr_score_4",tran.get("rrr_score_4"));

				// This put overwrites the transaction's rhx_create_timestamp copied above with
				// this method's own time.
				rfdData.put("rhx_create_timestamp", now);
				rfdData.put("build_id", tpd.buildId);

				rfdData.put("slot_id", rfd._ruleSlot);
				rfdData.put("rhx_merchant_digest", tran.get("rhx_merchant_digest"));
				rfdData.put("rhx_count_eq_1", 1);
				rfdData.put("rff_record_source", "A");

				Map<String, Object> queueDim = alertService.getQueueDimension(rfd._queueId);
				Long queueKey = null;
				Long businessUnitKey = null;
				String ruleType = rfd._ruleType;
				if(ruleType == null){
					ruleType = "";
				}
				if(queueDim != null){
					queueKey = (Long) queueDim.get("rhx_queue_key");
					businessUnitKey = (Long) queueDim.get("rhx_business_unit_key");
				}
				// A missing dimension map or a missing key both become the shared defaultLong,
				// which the checks below detect.
				queueKey = queueKey == null ? defaultLong : queueKey;
				businessUnitKey = (businessUnitKey == null ? defaultLong : businessUnitKey);
				rfdData.put("rhx_queue_key", queueKey);
				rfdData.put("rhx_business_unit_key", businessUnitKey);

				Long ruleKey = null;
				Map<String, Object> ruleDim = alertService.getRuleDimension(tpd.buildId,rfd._ruleId);
				if(ruleDim != null){
					ruleKey = (Long) ruleDim.get("rhx_rule_key");
				}

				ruleKey = (ruleKey == null) ? defaultLong : ruleKey;

				rfdData.put("rhx_rule_key", ruleKey);
				rfdData.put("rule_state", rfd._ruleState);

				Double cmxTranId = (Double) tran.get("cmx_tran_id");
				// This is a reference comparison. It is true only when the fallback above assigned
				// defaultLong, meaning the rule dimension lookup gave no key.
				if(ruleKey == defaultLong){
					tpd.errorMessage = "Rule dimension key missing for rule with rule_id "+ rfd._ruleId + " on build "  + tpd.buildId;
					tpd.rffKeyMissing=true;
					if (++rhtranErrors <= RH_TRAN_ERROR_MESSAGE_LIMIT) {
						log.info(tpd.errorMessage);
						log.info("Transaction "+tpd.tranType + " cmx_tran_id "+ cmxTranId.longValue()+" will not be written to RH.");
					}
				}
				// Queue and business unit keys are required only when the trimmed rule type is
				// exactly "Queue"; a null rule type was turned into "" above.
				if(ruleType.trim().equals("Queue")){
					if(queueKey == defaultLong || businessUnitKey == defaultLong){
						tpd.errorMessage = "Queue or business unit dimension missing for queue with queue_id: " + (rfd._queueId != null ? rfd._queueId : "MISSING QUEUE ID");
						tpd.rffKeyMissing=true;
						if (++rhtranErrors <= RH_TRAN_ERROR_MESSAGE_LIMIT) {
							log.info(tpd.errorMessage);
							log.info("Transaction "+tpd.tranType + " cmx_tran_id "+ cmxTranId.longValue()+" will not be written to RH.");
						}
					}
				}
				tpd.rffData.add(rfdData);
				if (log.isDebugEnabled()) {
					log.debug("RFF Data:" + tpd.rffData);
				}
				if(tpd.rffKeyMissing){
					break;
				}
			}
		}

	}

	/**
	 * Each of the ten columns is fitted to its size by appending its space filler and truncating.
	 * For example, "ABC" with size 5 becomes "ABC  ", a 7-character value with size 5 keeps its
	 * first 5 characters, and a null value becomes the filler itself. With the default sizes the
	 * joined string is 203 characters long.
	 */
	private String computeMerchantDigest(Map<String, Object> transaction) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < merchantDigestCol.length; i++) {
			String val = (String) transaction.get(merchantDigestCol[i]);
			if (val == null) {
				val = merchantDigestFiller[i];
			}

			//pad val to correct length
			if (val.length() != merchantDigestColSize[i]) {

				StringBuffer tmp = new StringBuffer();
				tmp.append(val);
				tmp.append(merchantDigestFiller[i]);
				tmp.setLength(merchantDigestColSize[i]);
				val = tmp.toString();
			}

			buf.append(val);
		}

		// getBytes uses the platform default charset. digest() resets the shared MessageDigest, so
		// the next call starts fresh.
		messageDigest.update(buf.toString().getBytes());
		byte[] hash = messageDigest.digest();
		String hashStr = BinaryUtil.asHex(hash);

		if (log.isDebugEnabled()) {
			log.debug("MD5 Hash value for " + buf + "=" + hashStr);
		}

		return hashStr;
	}

	/**
	 * The order here must match merchantDigestColSizeDefaults, merchantDigestColSize and
	 * merchantDigestFiller, which are all read by the same index.
	 */
	static String[] merchantDigestCol = new String[]{
			"hct_term_owner_id",
			"hct_term_owner_name",
			"hct_term_owner_name_lcl",
			"hct_term_city",
			"hct_term_state",
			"hct_term_post_code",
			"hct_term_cntry_code",
			"hct_mer_mcc",
			"hct_acq_cntry_code",
			"hct_acq_id"
	};
	static int[] merchantDigestColSizeDefaults = new int[]{15, 40, 100, 15, 3, 9, 3, 4, 3, 11};
	static int[] merchantDigestColSize = new int[10];
	static String[] merchantDigestFiller = new String[10];
	/**
	 * Set during static initialization to 64 spaces.
	 */
	static String merchantDigestEmpty;

	private static TransactionCodeGenerator codegen;

	static BatchDao rffDao;
	static TransactionDao merchDao;

	static String insertMerchantDimQuery;

	static {
		_init();
	}
	private static void _init() {
		codegen = ServiceFactory.getInstance().getTransactionCodeGenerator();

		rffDao = codegen.getRFFDao();
		merchDao = codegen.getMerchantDao();
		_initMerchantDigestMeta();
	}

	private static void _initMerchantDigestMeta() {
		MetadataService ms = ServiceFactory.getInstance().getMetadataService();

		// A column length from metadata takes precedence; the default size is used only when the
		// field is unknown.
		for (int i = 0; i < merchantDigestCol.length; i++) {
			FieldDefinition f = ms.getFieldForName(merchantDigestCol[i]);
			if (f == null) {
				log.warn("Could not find metadata for " + merchantDigestCol[i] +
						" using default length " + merchantDigestColSizeDefaults[i]);

				merchantDigestColSize[i] = merchantDigestColSizeDefaults[i];
			} else {
				merchantDigestColSize[i] = f.getLength();

			}
		}

		// Each filler consists of exactly as many spaces as its column size, so appending it
		// always gives enough characters before truncation.
		for (int i = 0; i < merchantDigestColSize.length; i++) {
			StringBuffer tmp = new StringBuffer();
			for (int j = 0; j < merchantDigestColSize[i]; j++) {
				tmp.append(" ");
			}
			merchantDigestFiller[i] = tmp.toString();
		}

		BaseDataSource rhDataSource = ServiceFactory.getInstance().getDataSource("rh");

		// The merge query name is chosen once per class by the RH engine type: "teradata" uses the
		// Tera variant, and any other engine, or a missing data source, uses the ANSI variant.
		if (rhDataSource != null && "teradata".equals(rhDataSource.getEngineType())) {
			insertMerchantDimQuery = "mergeMerchantDimTera";
		} else {
			insertMerchantDimQuery = "mergeMerchantDimAnsi";
		}

		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < 64; i++) {
			buf.append(" ");
		}
		merchantDigestEmpty = buf.toString();
	}

	@Override
	public String toString() {
		final String TAB = "    ";

		String retValue = "";

		retValue =
				new StringBuilder().append("TransactionWriter ( ")
				.append(super.toString()).append(TAB)
				.append("agsPerf = ").append(this.agsPerf).append(TAB)
				.append("_batchData = ").append(this._batchData).append(TAB)
				.append("writeToSor = ").append(this.writeToSor).append(TAB)
				.append("sorAvailable = ").append(this.sorAvailable).append(TAB)
				.append("rhAvailable = ").append(this.rhAvailable).append(TAB)
				.append("processor = ").append(this.processor).append(TAB)
				.append("sorconn = ").append(this.sorconn).append(TAB)
				.append("rhconn = ").append(this.rhconn).append(TAB)
				.append("txService = ").append(this.txService).append(TAB)
				.append("alertService = ").append(this.alertService).append(TAB)
				.append("metadataService = ").append(this.metadataService).append(TAB)
				.append("messageDigest = ").append(this.messageDigest).append(TAB)
				.append("timeSliceCounter = ").append(this.timeSliceCounter).append(TAB)
				.append(" )").toString();

		return retValue;
	}
}
