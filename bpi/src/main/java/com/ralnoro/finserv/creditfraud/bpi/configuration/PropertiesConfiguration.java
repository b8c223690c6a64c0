/*
 * Reads BPI settings from a Properties set, parsing the text values on every call and falling back
 * when a key is missing or malformed. Nothing is cached, so each getter rereads the properties and
 * logs a bad value again each time it is called. The getters fail in different ways: the sleep
 * time, checkpoint count and wait times log a message and return a default, the two ports return
 * -1, and the host and directories return null. Batch windows are parsed from numbered keys up to
 * a declared count.
 */
package com.ralnoro.finserv.creditfraud.bpi.configuration;

import com.ralnoro.finserv.creditfraud.bpi.batchwindow.BatchWindowException;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.filter.BatchWindowDescriptor;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.parser.BatchWindowDescriptorParser;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PropertiesConfiguration implements Configuration {
	
	private static final Logger log = Logger.getLogger(PropertiesConfiguration.class);
	
	/**
	 * Property key for the transaction input directory.
	 */
	public static final String KEY_TRANSACTION_INPUT_DIRECTORY = "transactionInputDirectory";
	
	/**
	 * Property key for the work in progress directory.
	 */
	public static final String KEY_WORK_IN_PROGRESS_DIRECTORY = "workInProgressDirectory";
	
	/**
	 * Property key for the sleep time in seconds.
	 */
	public static final String KEY_SLEEP_TIME_IN_SECONDS = "sleepTimeInSeconds";
	
	/**
	 * Property key for the host name of the OSE engine 
	 */
	public static final String KEY_OSE_HOST = "oseHost";
	
	/**
	 * Property key for the port number of the OSE engine 
	 */
	public static final String KEY_OSE_PORT = "osePort";
	
	/**
	 * Property key for the telnet port number
	 */
	public static final String KEY_TELNET_PORT = "telnetPort";
	
	/**
	 * Property key for the number of records processed between checkpoints.
	 */
	public static final String KEY_CHECKPOINT_RECORD_COUNT = "checkpointRecordCount";
	
	/**
	 * Property key for maximum connect time in milliseconds.
	 */
	public static final String KEY_MAX_CONNECT_WAIT_TIME = "maxConnectWaitTime";
	
	/**
	 * Property key for maximum transaction time in milliseconds.
	 */
	public static final String KEY_MAX_TRANSACTION_WAIT_TIME = "maxTransactionWaitTime";
	
	/**
	 * Property key prefix for batch windows. Batch window definitions are given as
	 * <code>batchWindow.n</code> where <code>n</code> is a number starting at 1. 
	 */
	public static final String KEY_BATCH_WINDOW = "batchWindow.";
	
	/**
	 * Default time to wait between checks of the input directory.
	 */
	public static final int DEFAULT_SLEEP_TIME_IN_SECONDS = 60;
	
	/**
	 * Default checkpoint record count.
	 */
	public static final int DEFAULT_CHECKPOINT_RECORD_COUNT = 0;
			
	/**
	 * Default maximum connect wait time in milliseconds 
	 */
	public static final int DEFAULT_MAX_CONNECT_WAIT_TIME = 30000;
	
	/**
	 * Default maximum transaction wait time in milliseconds. 
	 */
	public static final int DEFAULT_MAX_TRANSACTION_WAIT_TIME = 5000;
	
	
	
	/**
	 * The properties.
	 */
	private Properties prop;
	
	/**
	 * Creates a new configuration given a set of properties.
	 * 
	 * @param prop The properties from which to create
	 * the configuration.
	 */
	public PropertiesConfiguration(Properties prop) {
		// The Properties object is kept by reference, so later changes to it show up in the
		// getters' results.
		this.prop = prop;
	}

	/**
	 * Gets the sleep time in seconds from the properties
	 */
	public int getSleepTimeInSeconds() {
		// Starting from the default lets both the missing case and the unparseable case fall
		// through to one return. For example, "abc" logs a warning and yields 60. Zero and
		// negative values are accepted as given.
		int time = DEFAULT_SLEEP_TIME_IN_SECONDS;
		String value = prop.getProperty(KEY_SLEEP_TIME_IN_SECONDS);
		if (value == null) {
			String template = "No sleep time specified, using default of {0}";
			String errmsg = MessageFormat.format(template, DEFAULT_SLEEP_TIME_IN_SECONDS);
			log.info(errmsg);
		} else {
			try {
				time = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				// The doubled apostrophes are MessageFormat's escape for a literal quote. A single
				// apostrophe would open a quoted section and stop {0} from being substituted.
				String template = "Invalid sleep time ''{0}'' specified, using default of {1}";
				String errmsg = MessageFormat.format(template, value, DEFAULT_SLEEP_TIME_IN_SECONDS);
				log.warn(errmsg);
			}			
		}				
		return time;
	}

	public File getTransactionInputDirectory() {
		File file = null;
		String value = prop.getProperty(KEY_TRANSACTION_INPUT_DIRECTORY);
		if (value != null) {
			try {
				// getCanonicalFile resolves a relative path against the working directory and
				// removes "." and ".." segments. If it throws, the method logs the value and
				// returns null, as it does when the key is absent.
				file = new File(value).getCanonicalFile();
			} catch (IOException e) {	
				String template = "Could not get absolute path of ''{0}''";
				String errmsg = MessageFormat.format(template, value);
				log.warn(errmsg, e);
			}
		}
		return file;
	}
	
	public File getWorkInProgressDirectory() {
		File file = null;
		String value = prop.getProperty(KEY_WORK_IN_PROGRESS_DIRECTORY);
		if (value != null) {
			try {
				// Same contract as the input directory: the result is null when the key is unset
				// or the path cannot be canonicalized.
				file = new File(value).getCanonicalFile();
			} catch (IOException e) {	
				String template = "Could not get absolute path of ''{0}''";
				String errmsg = MessageFormat.format(template, value);
				log.warn(errmsg, e);
			}
		}
		return file;
	}

	public String getOSEHost() {
		// There is no default, so this returns null when the key is unset, and the value is not
		// trimmed.
		String oseHost = prop.getProperty(KEY_OSE_HOST);
		return oseHost;		
	}

	public int getOSEPort() {
		String osePortString = prop.getProperty(KEY_OSE_PORT);
		// A missing key reaches parseInt as null, which also throws NumberFormatException. Absent
		// and non-numeric ports therefore both log an error and yield -1. No range check is made,
		// so a value such as 70000 is returned as is.
		try {
			int osePort = Integer.parseInt(osePortString);
			return osePort;
		} catch (NumberFormatException e) {
			String template = "Non-numeric port number ''{0}'' specified for OSE";
			String message = MessageFormat.format(template, osePortString);
			log.error(message);
			return -1;
		}
	}

	public int getTelnetPort() {
		String telnetPortString = prop.getProperty(KEY_TELNET_PORT);
		try {
			// Same parsing rules as the OSE port: absent or non-numeric values give -1.
			int telnetPort = Integer.parseInt(telnetPortString);
			return telnetPort;
		} catch (NumberFormatException e) {
			String template = "Non-numeric port number ''{0}'' specified for Telnet";
			String message = MessageFormat.format(template, telnetPortString);
			log.error(message);
			return -1;
		}
	}
	
	public int getCheckpointRecordCount() {
		// The default of 0 is returned both when the key is absent and when its value is
		// non-numeric.
		int checkpointRecordCount = DEFAULT_CHECKPOINT_RECORD_COUNT;
		String checkpointRecordCountString = prop.getProperty(KEY_CHECKPOINT_RECORD_COUNT);
		if (checkpointRecordCountString != null) {
			try {
				checkpointRecordCount = Integer.parseInt(checkpointRecordCountString);
			} catch (NumberFormatException e) {
				String template = "Non-numeric checkpoint record count ''{0}'' specified";
				String message = MessageFormat.format(template, checkpointRecordCountString);
				log.warn(message);
				return DEFAULT_CHECKPOINT_RECORD_COUNT;
			}
		}
		return checkpointRecordCount;
	}
		
	public long getMaxConnectWaitTime() {
		// Long.parseLong accepts values beyond the int range, such as 3000000000. The default of
		// 30000 ms applies when the key is absent or its value is not a number.
		long maxConnectWaitTime = DEFAULT_MAX_CONNECT_WAIT_TIME;
		String maxConnectWaitTimeString = prop.getProperty(KEY_MAX_CONNECT_WAIT_TIME);
		if (maxConnectWaitTimeString != null) {
			try {
				maxConnectWaitTime = Long.parseLong(maxConnectWaitTimeString);
			} catch (NumberFormatException e) {
				String template = "Non-numeric maximum connect time ''{0}'' specified";
				String message = MessageFormat.format(template, maxConnectWaitTimeString);
				log.warn(message);
				return DEFAULT_MAX_CONNECT_WAIT_TIME;
			}
		}
		return maxConnectWaitTime;
	}
		
	public long getMaxTransactionWaitTime() {
		// Same rules as the connect wait time, with a default of 5000 ms.
		long maxTransactionWaitTime = DEFAULT_MAX_TRANSACTION_WAIT_TIME;
		String maxTransactionWaitTimeString = prop.getProperty(KEY_MAX_TRANSACTION_WAIT_TIME);
		if (maxTransactionWaitTimeString != null) {
			try {
				maxTransactionWaitTime = Long.parseLong(maxTransactionWaitTimeString);
			} catch (NumberFormatException e) {
				String template = "Non-numeric maximum transaction time ''{0}'' specified";
				String message = MessageFormat.format(template, maxTransactionWaitTimeString);
				log.warn(message);
				return DEFAULT_MAX_TRANSACTION_WAIT_TIME;
			}
		}
		return maxTransactionWaitTime;
	}
		
	public List<BatchWindowDescriptor> getBatchWindowDescriptors() {
			List<BatchWindowDescriptor> list = new ArrayList<BatchWindowDescriptor>();
			String countKey = KEY_BATCH_WINDOW + "count";
			// The count defaults to "0", so without a batchWindow.count entry no windows are read,
			// even if batchWindow.1 exists.
			String countValue = prop.getProperty(KEY_BATCH_WINDOW + "count", "0");
			try {
				int count = Integer.parseInt(countValue);
				// Indices run from 1 to count inclusive, and a missing index is skipped silently.
				// For example, count=3 with only batchWindow.1 and batchWindow.3 set yields two
				// descriptors.
				for (int i = 1; i <= count; i++) {
					String key = KEY_BATCH_WINDOW + i;
					String value = prop.getProperty(key);
					if (value != null) {
						try {
							BatchWindowDescriptor batchWindow =	 BatchWindowDescriptorParser.parse(value);
							list.add(batchWindow);
						} catch (BatchWindowException e) {
							String template = "Batch window {0} not valid: ''{1}''";
							String message = MessageFormat.format(template, i, value);
							log.warn(message, e);
							// The first descriptor that fails to parse ends the scan, and the
							// windows parsed so far are returned. If window 2 of 3 is invalid,
							// only window 1 comes back.
							return list;
						}
					}
				}
			} catch (NumberFormatException e) {
				// A non-numeric count is caught before any window is read, so the returned list is
				// empty.
				String template = "Non-numeric value ''{0}'' specified for batch window count";
				String message = MessageFormat.format(template, countValue);
				log.warn(message);
			}
			return list;			
		}
	
	@Override public String toString() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// Lists every name=value pair, one per line, in the Properties enumeration order, which is
		// not sorted.
		Enumeration<?> e = prop.propertyNames();
		while (e.hasMoreElements()) {
			String name = (String)e.nextElement();
			String value = prop.getProperty(name);	
			pw.println(name + "=" + value);
		}
		// Flushing before reading the buffer makes sure everything written through the PrintWriter
		// has reached the StringWriter.
		pw.flush();
		pw.close();
		String s = sw.getBuffer().toString();
		return s;
	}

}
