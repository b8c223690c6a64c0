package com.ralnoro.finserv.creditfraud.bpi.transaction;

import com.ralnoro.finserv.creditfraud.bpi.BPI;
import com.ralnoro.finserv.creditfraud.bpi.Stoppable;
import com.ralnoro.finserv.creditfraud.bpi.configuration.Configuration;
import com.ralnoro.finserv.creditfraud.bpi.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.bpi.oseclient.ConnectionException;
import com.ralnoro.finserv.creditfraud.bpi.oseclient.OSEClient;
import com.ralnoro.finserv.creditfraud.bpi.oseclient.OSEClientException;
import com.ralnoro.finserv.creditfraud.bpi.oseclient.OSEClientTimeoutException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Moves transaction files from the drop zone into the work-in-progress directory and sends their
 * transactions to the OSE, one file at a time, until shut down.
 */
public class TransactionProcessor implements Runnable, Stoppable {

  private final static Logger log = Logger.getLogger(TransactionProcessor.class);

  private Configuration          config;
  private OSEClient              oseClient;
  private TransactionMetadata    tmd;

  private volatile boolean shutdownReceived = false;

  private File            wipDir;
  
  private File            dropZoneDir;

  public TransactionProcessor() {
    config = BPI.getConfiguration();
    oseClient = BPI.getOSEClient();
  }

  public void run() {

    log.debug("Entry");
  
    log.trace("Setting shutdown flag to false");
    shutdownReceived = false;
    
    tmd = BPI.getTransactionMetadata();
    
    wipDir = config.getWorkInProgressDirectory();
    log.debug("Work in progress directory is " + wipDir);
    
    dropZoneDir = config.getTransactionInputDirectory();
    log.debug("Transaction input directory is " + dropZoneDir);
    
    // Each pass processes files until none are left, then sleeps before looking again. Shutdown is
    // checked before sleeping, so a shutdown raised during processing exits without waiting.
    while (true) {
      
      log.info("Top of outer transaction processing loop");

      processFiles();
      
      if (shutdownReceived()) {
        log.debug("Exit");
        return;
      }
      
      sleep();

      log.info("Bottom of outer transaction processing loop");
    }

  }
  
  public void processFiles() {
    
    log.debug("Entry");
    
    // The WIP directory is checked first, so a file left there by an earlier run or a failed pass
    // is resumed before a new one is taken. A file that was not deleted is found again on the next
    // iteration.
    while (true) {
      
      log.info("Top of inner transaction processing loop");
      
      if (shutdownReceived()) {
        log.info("The shutdown command was received");
        log.debug("Exit");
        return;
      }
      
      // First check if there's a file in the work in progress directory
      File wipFile = checkForTransactionFile(wipDir);
      
      // If there's no file in the WIP directory check the drop zone directory
      if (wipFile == null) {
        
        // If we can't find a file to process in the drop zone directory
        // then we have nothing left to process, so we're done processing files
        File dropZoneFile = checkForTransactionFile(dropZoneDir);
        if (dropZoneFile == null) {
          log.info("No transaction files found");
          log.debug("Exit");
          return;
        }
        
        // We found a file in the drop zone directory so we move it to the WIP directory
        // and designate that file to be WIP
        wipFile = moveTransactionFile(dropZoneFile, wipDir);
        
        // Something went wrong on the move operation
        // We don't know if we can ever successfully move a file, so we shut down
        if (wipFile == null) {
          String template = "Could not move %s to %s";
          String errmsg = String.format(template, dropZoneFile, wipDir);
          log.error(errmsg);
          log.debug("Exit");
          shutdown();
          return;
        }
      }
      
      // Create the transaction file object to correspond to the WIP file
      // and process it
      try {
        TransactionFile transactionFile = new TransactionFile(wipFile, tmd);
        processTransactions(transactionFile);
      } catch (IOException e) {
        
        // We can't open or read the WIP file.  Since this condition is unpredictable,
        // we go ahead and shut down.
        log.error("Could not open transaction file", e);
        log.debug("Exit");
        shutdown();
        return;
      }

      log.info("End of inner transaction processing loop");
    }
  } 
  
  public final boolean shutdownReceived() {
    return shutdownReceived;
  }
  
  /**
   * Also interrupts the processor thread so a pending sleep ends at once. When called from that
   * thread, it interrupts itself.
   */
  public void shutdown() {
    log.debug("shutdown received");
    shutdownReceived = true;
    Thread thread = BPI.getTransactionProcessorThread();
    if (thread != null) thread.interrupt();
  }
  
  /**
   * Returns the first transaction file, in sorted order, found in
   * the given directory, or null if there's no file to process.
   */
  public File checkForTransactionFile(File dir) {
    
    if (log.isTraceEnabled()) log.trace("Entry");
    if (log.isTraceEnabled()) log.trace("dir=" + dir);
  
    // listFiles returns null when dir cannot be listed as a directory, and that is treated as no
    // file found.
    File[] files = dir.listFiles();
    if (files != null) {
      // Sorting by pathname gives a fixed order, and the first matching file wins.
      Arrays.sort(files);
      // An IOException from isTransactionFile skips that file, and the scan goes on with the
      // next one.
      for (File file : files) {
        try {
          if (TransactionFile.isTransactionFile(file, tmd)) {
            log.info("File found: " + file);
            if (log.isTraceEnabled()) log.trace("Exit");
            return file;
          }
        } catch (IOException e) {
          // If one of the files in the directory can't be checked
          // an exception will get thrown here
          // We log it but continue because the best thing we can do
          // here is attempt to make progress
          log.warn(e.getMessage());
        }
      }
    }
   
    // No file found to process
    log.info("No transaction files found in " + dir);
    
    if (log.isTraceEnabled()) log.trace("Exit");
  
    return null;
  }

  public void sleep() {
  
    log.debug("Entry");
    
    int sleepTimeInSeconds = config.getSleepTimeInSeconds();
    if (log.isDebugEnabled()) {
      String template = "Sleeping for %d seconds";
      String msg = String.format(template, sleepTimeInSeconds);
      log.debug(msg);
    }
    
    long sleepTime = sleepTimeInSeconds * 1000;
    try {
      // An interrupt from shutdown() ends the sleep early. The exception clears the interrupt
      // status, so it does not cut short a later sleep.
      Thread.sleep(sleepTime);
    } catch (InterruptedException e) {
      log.warn("Sleep interrupted");
    }
  
    log.debug("Exit");
  }
  
  /**
   * Returns null instead of throwing when the move fails, and processFiles treats null as fatal.
   */
  public File moveTransactionFile(File fromFile, File toDir) {
    
    if (log.isTraceEnabled()) log.trace("Entry");
    
    File newFile = null;
    
    try {
      String template = "Moving %s file to %s directory";
      String msg = String.format(template, fromFile, toDir);
      log.debug(msg);
      newFile = TransactionFile.move(fromFile, toDir);
      if (log.isTraceEnabled()) log.trace("Move was successful");
    } catch (IOException e) {
      log.warn(e.getMessage());
    }
      
    if (log.isTraceEnabled()) log.trace("Exit");
  
    return newFile;
  }
    
  /**
   * Process the transactions in the given file.  Returns
   * when the end of the transactions has been reached
   * or when the file cannot be processed any further
   * (the OSE is down, the OSE timed out, an exception
   * occurred, the shutdown command was received, etc.).
   * 
   * @param transFile
   */
  public void processTransactions(TransactionFile transFile) throws IOException {

    log.info("Processing " + transFile);
    
    transFile.open();
    log.debug(transFile + " transaction file opened");
    
    // A count of zero or less turns off periodic checkpoints.
    int checkpointRecordCount = config.getCheckpointRecordCount();
    log.debug("checkpointRecordCount=" + checkpointRecordCount);
    
    // Connect to the OSE
    try {
      // On connection failure this waits one sleep interval and returns. The file stays in the WIP
      // directory, so the next pass retries it.
      oseClient.connect();
      log.debug("Connection opened");
    } catch (ConnectionException e) {
      log.warn("Could not connect to the OSE");
      log.warn(e.getMessage());
      if (log.isTraceEnabled()) log.trace("Stack trace:", e);
      transFile.close();
      sleep();
      log.info("Exit from processing " + transFile);
      return;
    }
        
    while (true) {
      
      Transaction transaction = transFile.readTransaction();
      
      // The file is deleted only here, after every transaction has been handed to the OSE. A file
      // that stops early stays in the WIP directory and is resumed.
      if (transaction == null) {
        oseClient.disconnect();
        log.debug("Connection closed");
        transFile.close();
        transFile.delete();
        break;
      }
      
      // Tell the OSE not to send a response
      transaction.setResponseRequest(false);

      if (log.isTraceEnabled()) {
        // The error messages below subtract 1 from the cursor's transaction number to name the
        // transaction just sent.
        log.trace("Handling transaction " + transFile.getCursorPosition().getTransactionNumber());
      }
      
      try {
        oseClient.handleTransaction(transaction);
      } catch (OSEClientTimeoutException e) {
        
        String template = "OSE timed out while handling transaction number %d";
        String errmsg = String.format(template, transFile.getCursorPosition().getTransactionNumber()-1);
        log.warn(errmsg);
        if (log.isTraceEnabled()) log.trace("Stack trace:", e);
        
        // Since we don't know if the OSE handled this transaction, we'll
        // set the file offsets back one transaction at a point at which
        // this transaction hasn't been handled.  And since we would most
        // likely never get beyond this transaction in the processing, we don't
        // bother taking a checkpoint.  This does introduce the possibility
        // of processing a transaction twice, but that's OK.
        revert(transFile, transaction);
        
        oseClient.disconnect();
        log.debug("Connection closed");
        transFile.close();
        // Unlike other OSE errors, a timeout stops processing entirely rather than retrying after
        // a sleep.
        shutdown();
        break;
      } catch (OSEClientException e) {
                  
        String template = "OSE exception occurred while handling transaction number %d";
        String errmsg = String.format(template, transFile.getCursorPosition().getTransactionNumber()-1);
        log.warn(errmsg, e);
        
        // Since we don't know if the OSE handled this transaction, we'll
        // set the file offsets back one transaction at a point at which
        // we hadn't handled this transaction  And since we would most
        // likely never get beyond this transaction in the processing, we don't
        // bother taking a checkpoint.  This does introduce the possibility
        // of processing a transaction twice, but that's OK.
        revert(transFile, transaction);
        
        oseClient.disconnect();
        log.debug("Connection closed");
        transFile.close();
        // After this sleep, processFiles finds the same file in the WIP directory and resends from
        // the reverted transaction.
        sleep();
        break;
      }
      
      // See if we're supposed to shutdown
      if (shutdownReceived()) {
        // This is checked only after the send, so the transaction just handled counts as done and
        // is not reverted.
        oseClient.disconnect();
        log.debug("Connection closed");
        transFile.close();
        break;
      }

      // Take another checkpoint, if necessary
      if (checkpointRecordCount > 0) {
        // With a count of 100, a checkpoint is saved when the cursor's number reaches 100, 200,
        // 300 and so on. The remainder is below the count, so the int cast loses nothing.
        int mod = (int) (transFile.getCursorPosition().getTransactionNumber() % checkpointRecordCount);
        if (mod == 0) {
          if (log.isDebugEnabled()) {
            String template = "Taking a checkpoint after %d transactions";
            String message = String.format(template, transFile.getCursorPosition().getTransactionNumber());
            log.debug(message);
          }
          transFile.getCursorPosition().save();
        }
      }
    }
    
    String message = String.format("EOF: file=%s,transactions=%d", transFile.toString(), transFile.getCursorPosition().getTransactionNumber()-1);
    log.info(message);
    
    log.info("Exit from processing " + transFile);
  }
  
  /**
   * Moves the cursor back to the start of the given transaction, assuming the cursor sits just
   * after it. For example, offset 5000 and a 300-byte transaction give 4700, and number 18 becomes
   * 17.
   */
  private void revert(TransactionFile transFile, Transaction transaction) {
    
    CursorPosition cp = transFile.getCursorPosition();

    // Tweak the offset back to the beginning of the first segment of this transaction
    long offset = cp.getOffset();
    long previousOffset = offset - transaction.getLength();
    log.debug("Setting offset back to beginning of this transaction: " + previousOffset);
    cp.setOffset(previousOffset);
    // Tweak the transaction number back one
    long transactionNumber = cp.getTransactionNumber();
    log.debug("Setting transaction number back to " + (transactionNumber - 1));
    cp.setTransactionNumber(transactionNumber - 1);
  }

}
