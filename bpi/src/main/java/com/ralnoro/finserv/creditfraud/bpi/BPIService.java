package com.ralnoro.finserv.creditfraud.bpi;

import com.ralnoro.finserv.creditfraud.bpi.batchwindow.service.BatchWindowEvent;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.service.BatchWindowEventListener;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.service.BatchWindowService;

import org.apache.log4j.Logger;

/**
 * BPI service thread.  Runs the batch window service and starts and stops
 * the transaction processor thread as batch windows start and end.
 */
public class BPIService implements Runnable, Stoppable, BatchWindowEventListener {
    private static final org.apache.log4j.Logger log = Logger.getLogger(BPIService.class);
    
    @Override
	public void run() {
    	try {
    		// Register this object as a listener for batch window events.
    		log.info("Starting the batch window service");
    		// The listener is registered before the batch window thread starts, so an early
    		// STARTED event cannot be missed.
    		BatchWindowService bws = BPI.getBatchWindowService();
    		bws.addBatchWindowEventListener(this);
    		
    		// Start the batch window service in a thread and wait for it.  If anything
    		// interrupts us while we wait, an InterruptedException is thrown which
    		// will cause us to wind up in the catch block below.
    		BPI.setBatchWindowServiceThread(new Thread(bws));
    		BPI.getBatchWindowServiceThread().setDaemon(true);
    		BPI.getBatchWindowServiceThread().start();
    		// Blocks for the life of the batch window service. An interrupt from shutdown() ends
    		// this wait.
    		BPI.getBatchWindowServiceThread().join();
    	} catch (InterruptedException ie) {
    		// If we are been interrupted, that probably means someone wants us to
    		// terminate.  Oblige them.
    		log.info("Batch window service thread was interrupted");
    		// If the interrupt occurs in the middle of a batch window, stop the transaction processor
    		stopTransactionProcessor();
    	} finally {
    		// Unregister ourselves as a BatchWindowEventListener, and release the 
    		// BPIService thread to be garbage collected.
    		BatchWindowService bws = BPI.getBatchWindowService();
    		bws.removeBatchWindowEventListener(this);
    		BPI.setBatchWindowServiceThread(null);
    		// Clearing both references lets BPI.startBPIService start a new run after this thread
    		// exits.
    		BPI.setBPIServiceThread(null);
    	}
    	
    }
	
	@Override
	public void handleBatchWindowEvent(BatchWindowEvent event) {
		// Called on whichever thread raises the event. Event types other than STARTED and ENDED
		// are ignored.
		switch (event.getType()) {
			case STARTED:
				// Handle batch window starting
				startTransactionProcessor();
				break;
			case ENDED:
				// Handle batch window ended
				stopTransactionProcessor();
				break;
			default:
				// Ignore all other events
		}
	}

	private void startTransactionProcessor() {
		// A non-null reference marks the processor as running, so a repeated STARTED event is
		// logged and ignored.
		if (BPI.getTransactionProcessorThread() != null) {
			log.warn("Transaction processor thread is already running");
		} else {
			log.info("Starting the transaction processor");
			BPI.setTransactionProcessorThread(new Thread(BPI.getTransactionProcessor()));
			BPI.getTransactionProcessorThread().setDaemon(true);
			BPI.getTransactionProcessorThread().start();
		}
	}
	
	/**
	 * Stop the transaction processor if it is running.
	 */
	private void stopTransactionProcessor() {
		if (BPI.getTransactionProcessorThread() == null) {
			log.debug("No transaction processor thread is running");
		} else {
			log.info("Stopping the transaction processor");
			BPI.getTransactionProcessor().shutdown();
			// The reference is cleared right after shutdown is requested, not after the thread has
			// exited.
			BPI.setTransactionProcessorThread(null);
		}
	}
	
	/**
	 * Shut down the batch window service and all associated 
	 * worker threads.
	 */
	public void shutdown() {
		// Interrupts the BPI service thread blocked in join. The thread must be set, which
		// BPI.stopBPIService checks before calling this.
		BPI.getBPIServiceThread().interrupt();
	}
}
