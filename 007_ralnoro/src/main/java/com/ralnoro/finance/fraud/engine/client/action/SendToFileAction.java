/*
 * Writes each transaction's message content, encoded with the naked segment codec, into a series
 * of files in one directory, starting a new file when the current one reaches its
 * transaction-count or byte-size limit. start checks that a file name is set, creates the
 * directory or counts the files already there that share the name prefix, and primes the counters
 * so the first write opens a file. Each file is named fileName plus the formatted current time.
 * writeToFile holds the object lock while it rolls over, writes and counts, so the stream, the
 * counters and the date format are shared state guarded there. Writing stops when a positive file
 * limit is passed or shutdown is called.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.SegmentCodec;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.util.OutputStream;
import com.ralnoro.finance.fraud.transaction.util.Utils;

import java.beans.ConstructorProperties;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

/** Writes transactions to files.
 */
public class SendToFileAction extends Action {
	private static final Logger logger = Logger.getLogger(SendToFileAction.class);

	/**
	 * Quoted '.' and 'T' are literal, so the pattern appends a dot, the date, the time down to
	 * milliseconds and a zone offset without a colon; it contains none of the characters
	 * setDateFormat rejects.
	 */
	private static final String defaultDateFormat = "'.'yyyyMMdd'T'HHmm.ss,SSSXX";

	private final MessageContent messageContent;

	private File directory = new File(".");
	private String fileName = "";
	private int fileTransactionLimit = Integer.MAX_VALUE;
	private int fileSizeLimit = (int)Utils.parseInt("10M");
	/**
	 * Zero or less disables the file limit, because getNewFileOutputStream checks it only when it
	 * is positive.
	 */
	private int fileLimit = -1;
	private boolean flushEnabled = false;
	/**
	 * Buffer size in bytes for each new file stream: 1<<15 is 32,768.
	 */
	private int outputBufferSize = (1<<15);
	private SimpleDateFormat dateFormat = new SimpleDateFormat(defaultDateFormat);

	private long fileSize = 0;
	private long transactionCount = 0;
	/**
	 * Files opened so far, seeded in start with the number of matching files already present; it
	 * only advances while fileLimit is positive.
	 */
	private int fileCount = 0;
	private String currentFileName;
	private BufferedFileOutputStream  outputStream;

	private boolean shutdown = false;
	
	@ConstructorProperties("messageContent")
	public SendToFileAction(MessageContent messageContent){
		this.messageContent = messageContent;
	}

	/** @param format  e.g. "'.'yyyyMMdd'T'HHmm.ss,SSSXX" */
	public void setDateFormat(String format){
		// Rejects a colon, slash or backslash anywhere in the pattern, even inside quoted literal
		// text.
		if (format.matches(".*[:/\\\\].*"))
			throw new ConfigurationException("The characters ':/\\' are not allowed in the DateFormat. They impede file portablility.");
		dateFormat = new SimpleDateFormat(format);
	}

    @Override public void execute(Transaction txn){
    	try {
    		writeToFile(txn);
    	} catch(IOException e){
    		logger.error("write failed", e);
    	}
    }
    
    private synchronized void writeToFile(Transaction txn) throws IOException{
    	if (shutdown) // not really necessary, but...
    		return;
    	// Rolls over before writing. The size check is strict and happens before the write, so a
    	// file can pass fileSizeLimit by one transaction; with fileTransactionLimit 1000, the
    	// 1001st call opens a new file.
    	if (transactionCount >= fileTransactionLimit || fileSize > fileSizeLimit){
			// The old file is closed inside this call while the counters still hold its totals, so
			// its log line is right; the counters are reset only afterwards.
			outputStream = getNewFileOutputStream();
    		transactionCount = 0;
    		fileSize = 0;
			if (outputStream == null) // fileLimit reached
				return;
		}
		fileSize += messageContent.write(outputStream, txn, SegmentCodec.NAKED);
    	++transactionCount;
		if (flushEnabled)
			outputStream.flush();
    }

	private void closeOutputStream(){
		if (outputStream != null){
    		try{
    			outputStream.close();
    		} catch(IOException e){
    			logger.warn("An error occured closing '" + currentFileName + "': " + e);
    		}
    		if (logger.isInfoEnabled())
    			logger.info(String.format("'%s' closed, %,d transactions, %,d bytes", currentFileName, transactionCount, fileSize));
		}
    	// Cleared even when close failed, so the next rollover does not try to close the same
    	// stream again.
    	outputStream = null;
	}
    
	public void setOutputBufferSize(int size){
		outputBufferSize = size;
	}
	
	/** @return null if fileLimit has been reached */
    private @CheckForNull BufferedFileOutputStream getNewFileOutputStream() throws IOException {
    	closeOutputStream();

    	// Example: with fileLimit 3 and two matching files found by start, the next open makes
    	// fileCount 3 and goes ahead; the one after makes 4 and stops all writing.
    	if (fileLimit > 0 && ++fileCount > fileLimit){
    		String message = "The file limit (" + fileLimit + ") has been reached.";
    		logger.error(message);
    		shutdown = true;
    		return null;
    	}

    	Date date = new Date();
    	
    	// Tries names until one does not exist. Each clash moves the time forward one millisecond,
    	// which changes the name when the pattern includes milliseconds, as the default does.
    	for (;;){
	    	String name = fileName + dateFormat.format(date);
	    	File file = new File(directory, name);
	    	currentFileName = file.getCanonicalPath(); // for exception messages and logging
			if (!file.exists()){
				BufferedFileOutputStream stream = new BufferedFileOutputStream(file, outputBufferSize);
				if (logger.isInfoEnabled())
					logger.info("'" + currentFileName + "' opened for write");
				return stream;
			} else
				logger.error(currentFileName + " already exists. Increase fileTransactionLimit and/or fileSizeLimit.");
			date.setTime(date.getTime() + 1); // hopefully, the name will be different enough that a file with the name doesn't exist
    	}
    }

	/** Checks the configuration, prepares the directory and causes the first file to be opened on the first write.
	 */
	@Override public void start( StartContext ctx ) throws Exception{
		if (transactionCount != 0)
			return;  // already started
		super.start(ctx);
		if (fileName.isEmpty())
			throw new ConfigurationException("fileName not set");
    	if (directory.exists()){
    		if (fileLimit > 0){
    			// count the existing files whose names start with fileName
    			fileCount = directory.list(new FilenameFilter(){
	    			@Override public boolean accept(File dir, String name){
	    				return name.startsWith(fileName);
	    			}}).length;
	    	}
		} else if (!directory.mkdirs()){
    		throw new ConfigurationException(directory + " doesn't exist and cannot be created");
    	}
    	transactionCount = fileTransactionLimit; // cause a new file to get created
    }

	@Override public void shutdown(){
		shutdown = true; // stop writing
		closeOutputStream();
	}

	public void setDirectory(String dir){ this.directory = new File(dir); }

	public void setFileName(String fileName) { this.fileName = fileName; }

	public void setFileSizeLimit(String limit){ 
		fileSizeLimit = (int)Utils.parseInt(limit);
		if (fileSizeLimit <= 0)
			fileSizeLimit = Integer.MAX_VALUE;
	}

	public void setFileTransactionLimit(String limit){ 
    	fileTransactionLimit = (int)Utils.parseInt(limit);
    	if (fileTransactionLimit <= 0)
    		fileTransactionLimit = Integer.MAX_VALUE;
    }

	public void setFileLimit(String limit){
		fileLimit = (int)Utils.parseInt(limit);
	}

	public void setFlush(boolean flush){ this.flushEnabled = flush; }
		
    // ---------------
    
    /** Buffered data output stream writing to a file. */
    public static class BufferedFileOutputStream extends DataOutputStream implements OutputStream {
    	public BufferedFileOutputStream(File file, int len) throws FileNotFoundException {
			super(new BufferedOutputStream(new FileOutputStream(file), len));
		}
    	@Override public void writeUnsignedShort(int val) throws IOException {
    		// With assertions enabled, zero or a negative value fails here; otherwise the low 16
    		// bits are written as a big-endian short.
    		assert(val > 0);
    		writeShort(val);
    	}
    }

}
