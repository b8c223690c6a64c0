package com.ralnoro.finserv.creditfraud.bpi.configuration;

import com.ralnoro.finserv.creditfraud.bpi.batchwindow.filter.BatchWindowDescriptor;

import java.io.File;
import java.util.List;

/**
 * Settings read by the batch processing interface. Units differ between getters: the polling sleep
 * is in seconds, while the connect and transaction waits are in milliseconds. The port getters
 * return plain ints, so each implementation decides how it reports a port that is absent or
 * unreadable.
 */
public interface Configuration {
	
	/**
	 * Gets the directory where batch files are expected to be placed.
	 * 
	 * @return A directory.
	 */
	public File getTransactionInputDirectory();

	/**
	 * Gets the directory where work in progress files are written.
	 * 
	 * @return A directory.
	 */
	public File getWorkInProgressDirectory();

	/**
	 * Gets the time for which the system should sleep between polls of 
	 * the input directory.
	 * 
	 * @return Sleep time in seconds.
	 */
	public int getSleepTimeInSeconds();
	
	/**
	 * Gets the hostname of the OSE.
	 * 
	 * @return Host name.
	 */
	public String getOSEHost();

	/**
	 * Gets the OSE port for transaction processing.
	 * 
	 * @return The port number.
	 */
	public int getOSEPort();

	/**
	 * Gets the port for telnet
	 * @return The port number. 
	 */
	public int getTelnetPort();

	/**
	 * Gets the number of records to process between transaction
	 * checkpoints. 
	 * 
	 * @return Number of records. 
	 */
	public int getCheckpointRecordCount();

	/**
	 * Gets the number of milliseconds to wait when trying to connect
	 * to the OSE.
	 * 
	 * @return Number of milliseconds to wait.
	 */
	public long getMaxConnectWaitTime();
	
	/**
	 * Gets the maximum number of milliseconds to wait for a transaction
	 * to process.
	 * 
	 * @return Number of milliseconds to wait.
	 */
	public long getMaxTransactionWaitTime();

	/**
	 * Gets the list of batch windows.
	 * 
	 * @return List of batch windows. List will be empty if there are 
	 * no valid batch windows.  
	 */
	public List<BatchWindowDescriptor> getBatchWindowDescriptors();
	
	
}
