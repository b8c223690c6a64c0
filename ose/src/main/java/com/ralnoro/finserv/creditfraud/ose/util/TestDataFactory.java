/*
 * Supplies transaction metadata and a reader over a transaction data file, then hands out parsed
 * transactions one at a time. Metadata is resolved in order: first by asking the batch input
 * socket, then from a static metadata file, then from the built-in default command segments. The
 * resolved metadata goes into either a TestDataFileParser or a plain TranFileReader, chosen by the
 * type of the reader parameters. getTransaction() reads from that reader and may upgrade each
 * transaction with an upgrader installed by upgradeTransactions(). Error counts come from the
 * reader's error context.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContext;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;
import com.ralnoro.finserv.creditfraud.ose.messaging.SocketParams;
import com.ralnoro.finserv.creditfraud.ose.metadata.StaticMetadataFactory;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionCommand;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadataParams;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class TestDataFactory {
	private static final Logger log = Logger.getLogger(TestDataFactory.class);
	/**
	 * Each source is tried only when the earlier ones gave nothing. Socket errors are logged as
	 * warnings and are not thrown. The method returns null when the socket is not requested or
	 * fails, no MetaFile is set or it yields nothing, and UseDefaultMetadata is false.
	 */
	public static synchronized TransactionMetadata getMetadata(OseErrorContextInterface c,TransactionMetadataParams mp,Charset enc) {
		TransactionMetadata meta = null;
		if (mp.RequestMetadata.get()) {
			try {
				meta = requestMetadata(enc);
			} catch (OseCodedException e) {
				LogHelper.logMessageWarn(log, "RequestMetadata",e);
			} catch (IOException e) {
				LogHelper.logMessageWarn(log, "RequestMetadata",e);
			}
			if (meta != null) {
				return meta;
			}
			log.error("unable to obtain metadata from socket, may try other methods.....");
		}
		if (!StringUtil.isEmpty(mp.MetaFile.get())) {
			log.info("     reading transaction metadata file " + mp.MetaFile.get());
			meta = StaticMetadataFactory.getMetadata(c, mp.MetaFile.get(),mp.OrgFile.get(),mp);
		}
		if (meta != null) {
			return meta;
		}
		if (mp.UseDefaultMetadata.get()) {
			return TransactionCommand.getStaticCommandSegments(c);
		}
		return null;
	}
	/**
	 * Requests the transaction metadata from the batch input socket.
	 */
	public static synchronized TransactionMetadata requestMetadata(Charset enc) throws IOException, OseCodedException {
		// Takes the host and port from the batch input socket settings and decodes the metadata
		// reply with the given charset.
		SocketParams bp = UtilHelper.getBatchInputParams();
		log.info("  requesting transaction metadata from socket (TDF) using " + bp.toString());
		PingPort pp = new PingPort(bp.serverHostName,bp.serverPort.get());
		return pp.getMetadata(enc);
	
	}
	
	private final AtomicBoolean traceInstance = new AtomicBoolean( false );
	/**
	 * Holds the single reader for this factory. close() clears it, and after that getMetadata()
	 * returns null.
	 */
	private final AtomicReference<TranFileReader> staticData = new AtomicReference<TranFileReader>();

	public TestDataFactory(OseErrorContextInterface c,TransactionMetadataParams tmp,
			TranFileReaderParams tdp, TranFileWriterParams twp) {
		// Resolves the metadata using the data file's encoding, so socket replies are decoded the
		// same way as the file.
		this( getMetadata(c,tmp,tdp.getDataFileEncoding()),tdp,twp);
	}
	public TestDataFactory(TransactionMetadata tm, TranFileReaderParams tdp, TranFileWriterParams twp) {
		// Test-data parameters get the parser that also takes the writer params. Any other reader
		// params get a plain reader. The metadata may be null if no source produced any.
		if (TestDataFileParams.class.isInstance(tdp)) {
			log.info("Using "+TestDataFileParser.class.getSimpleName()+tdp.toString());
			staticData.set(new TestDataFileParser((TestDataFileParams) tdp,twp, tm));
		} else {
			log.info("Using "+TranFileReader.class.getSimpleName()+tdp.toString());
			staticData.set(new TranFileReader(tdp,tm));
		}
	}
	public synchronized TranFileReader getData() {
		TranFileReader tdf = staticData.get();
		return tdf;		
	}
	public synchronized void close() {
		TranFileReader tdf = staticData.get();
		// Closing twice is harmless, because the second call finds the reference already cleared.
		if (tdf != null) {
			tdf.close();
			staticData.set(null);
		}
	}
	public synchronized TransactionMetadata getMetadata() {
		TranFileReader tdf = staticData.get();
		if (tdf == null) return null;
		return tdf.meta;
	}
	public synchronized int getMsgNum() {
		return getData().getMsgNum();
	}

	public synchronized TransactionParser getTransaction() throws OseCodedException {
		TransactionParser tp = getData().getTransaction();

		// A null result means the reader has no more transactions.
		if (tp == null) {
			log.info("no more data!!!");
		}
		// A transaction that parsed with no segments is reported as null, which ends the read loop
		// in TestDataCommand.go.
		if ((tp!=null) && 
			(!tp.foundSegments())) {
			LogHelper.logMessageWarn(log, "no segs found");
			return null;
		}

		// The upgrader is applied only after upgradeTransactions() has installed one. Until then,
		// transactions pass through unchanged.
		TranFileUpgrader upgh= upgrader.get();
		if (upgh != null && tp != null) {
			tp = upgh.upgradeTransaction(tp);
		}

		if (isTraceInstance()) {
			TraceHelper.traceSegments(getLog(), tp, "tranfromfact ");
		}

		return tp;
	}
	public void saveLocation() throws IOException {
		TranFileReader tfr = getData();
		tfr.saveLocation();
	}
	public synchronized Logger getLog() {
		return log;
	}
	private boolean isTraceInstance() {
		return traceInstance.get();
	}
	public void logParamsAsList() {
		TranFileReader tdf = staticData.get();
		return;
	}
	public synchronized void logCounts() {
		TranFileReader tdf = staticData.get();
		if (tdf != null)
			tdf.logCounts();
	}
	public boolean hasAnyErrors() {
		// Any entry in the reader's error-code state map counts as an error, so one recorded code
		// is enough to return true.
		if (getLogThrottler().errorCodeStates.size()>0) {
			log.error("errors encountered!!!");
			return true;
		}
		return false;
	}
	public String getErrorCodes() {
		// Returns the recorded error codes as the key set's string form, a bracketed,
		// comma-separated list.
		return getLogThrottler().errorCodeStates.keySet().toString();
	}
	public synchronized void logErrorCounts() {
		getLogThrottler().logErrorCodeCounts(getLog(),"");
	}
	public synchronized OseErrorContext getLogThrottler() {
		return getData().getLogThrottler();
	}
	private final AtomicReference<TranFileUpgrader> upgrader = new AtomicReference<TranFileUpgrader>();
	/**
	 * Replaces any earlier upgrader. It affects only transactions read after this call.
	 */
	public synchronized void upgradeTransactions(TransactionMetadata target, TranFileUpgraderParams tup, boolean traceIt) {
		upgrader.set(new TranFileUpgrader(target, tup));
		if (traceIt) {
			upgrader.get().traceInstance.set(true);
		}
	}
	public void setTraceInstance(boolean b) {
		// The flag is also passed to the reader, so the reader and the factory trace together.
		traceInstance.set(b);
		staticData.get().setTraceInstance(b);
	}
}
