/*
 * Writes serialized transactions to an output file that is opened lazily on the first write. Each
 * record may be preceded by a 4-byte length and padded with zeros to a fixed length, as set in
 * TranFileWriterParams. initOutput() closes any open file and starts a new numbered one, so
 * repeated calls split output across files. Counters track totals overall and per file.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;
import com.ralnoro.finserv.creditfraud.ose.process.TransactionCounts;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class TranFileWriter extends AbstractUtil {
	private static final Logger log = Logger.getLogger(TranFileWriter.class);
	private  DataOutputStream fOutput = null;
	public byte[] nullRecord = null;
	public TranFileWriterParams twp = null;
	private TransactionCounts twcounts = new TransactionCounts(fieldCounts);
	/**
	 * Read once in the constructor, so a later change to FixedRecordLength does not affect
	 * padding, although the file name still uses the current value.
	 */
	private final int recLen;
	private final AtomicInteger tranWritten = new AtomicInteger();
	protected final AtomicInteger numTranWrittenToFile = new AtomicInteger();
	private final AtomicInteger numFilesWritten = new AtomicInteger();
	public final AtomicBoolean doingSplit = new AtomicBoolean(false);
	private String suffix = ".";
	private String lastFileWrittenFullName;
	public TranFileWriter( TranFileWriterParams param){
		twp = param;
		this.recLen = param.FixedRecordLength.get();
		if ( recLen > 0 )
			nullRecord = new byte[recLen];
	}
	/**
	 * The reference is cleared even if close fails, so the next write opens a new file with the
	 * next index.
	 */
	void closeOutput(){
		String msg = "closing output data file " + getInfo();
		if (fOutput != null){
			log.info(msg);
			try {
				fOutput.close();
			} catch (IOException e) {
				log.error(msg, e);
			}
			fOutput = null;
		}
	}
	@Override
	public long getCount() {
		return tranWritten.get();
	}
	@Override
	public Logger getLog() {
		return log;
	}
	private void initOutput() throws IOException {
		if ( fOutput != null ){
			fOutput.flush();
			fOutput.close();
			fOutput = null;
		}
		// With DataFile tdf, no fixed length or prefix, index 0 and the default suffix, the name
		// ends in "tdf.0." with a trailing dot. The index is incremented only after the stream
		// opens.
		String fname =  twp.getDataFileFullPath("." + numFilesWritten.get() + suffix);
		FileOutputStream foutput = new FileOutputStream(fname);
		fOutput = new DataOutputStream(foutput);
		log.info("output stream initialized using file " + fname);
		numFilesWritten.incrementAndGet();
		numTranWrittenToFile.set(0);
		lastFileWrittenFullName = fname;
	}
	void initOutput(String s) throws IOException{
		this.suffix = s; 
		initOutput();
	}
	public void logCounts() {
		LogHelper.logheader(getLog(), "Transactions written",getName());
		twcounts.logCounts(getLog());
		LogHelper.logfooter(getLog(), "Transactions written",getName());
	}
	public String getLastFileWrittenFullName(){
		return lastFileWrittenFullName;
	}
	public void write(TransactionParser tp) {
		if (log.isTraceEnabled())
			log.info(tranWritten + ", " + tp.toString() );
		// Counts are updated before serialize(), so a transaction that serializes to null is
		// counted but not written.
		twcounts.updateCounts(tp, tranWritten.get());
		byte [] s  = tp.serialize();
		if ( s == null )
			return;
		write (s);
	}
	/**
	 * Any failing step logs and returns before the counters are incremented; a length prefix that
	 * was already written stays in the file.
	 */
	public void write(byte[] serial){
		if ( fOutput == null ){
			try {
				initOutput();
			} catch (Exception e) {
				log.error("initOutput " + getInfo(), e);
				return;
			}
		}
		// a record longer than the fixed record length cannot be padded and is not written
		if ( recLen > 0 && serial.length > recLen ) {
			log.error("record length " + serial.length + " exceeds fixed record length " + recLen + " " + getInfo());
			return;
		}
		// DataOutputStream.writeInt writes the length as 4 big-endian bytes.
		if ( twp.AddIntLengthPrefix.get() ) {
			try {
				log.trace("length is " + serial.length);
				fOutput.writeInt(serial.length);
			} catch (IOException e) {
				log.error("write length prefix" + getInfo(), e);
				return;
			}
		}
		try {
			fOutput.write(serial);
		} catch (Exception e) {
        	log.error("write " + getInfo(), e);
			return;
		}
		try {
			// Pads to recLen with zeros: a 150-byte record with recLen 200 gets 50 zero bytes.
			if ( recLen > 0)
				fOutput.write(nullRecord, 0, recLen - serial.length);
		} catch (Exception e) {
        	log.error("write " + getInfo(), e);
		}
		// Also reached when padding failed.
		tranWritten.incrementAndGet();
		numTranWrittenToFile.incrementAndGet();
	}
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("tot written " + tranWritten.get());
		if ( recLen > 0 ) {
			sb.append(" frl=" + recLen);
		} else if ( twp.AddIntLengthPrefix.get() ){
			 sb.append(" len");
		} else {
			sb.append(" stream");
		}
		if (! StringUtil.isEmpty(lastFileWrittenFullName))
			;
		// Appended in every case; it shows null before any file is opened.
		sb.append(" lastfile=" + lastFileWrittenFullName);
		if (doingSplit.get()){
			sb.append(" files=" + numFilesWritten);
			sb.append(" curtrancount=" + numTranWrittenToFile);
		}
		return sb.toString();
	}
}
