package com.ralnoro.finserv.creditfraud.bpi.transaction;

import com.ralnoro.finserv.creditfraud.bpi.BPI;
import com.ralnoro.finserv.creditfraud.bpi.Stoppable;
import com.ralnoro.finserv.creditfraud.bpi.configuration.Configuration;
import com.ralnoro.finserv.creditfraud.bpi.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.bpi.oseclient.ConnectionException;
import com.ralnoro.finserv.creditfraud.bpi.oseclient.OSEClient;
import com.ralnoro.finserv.creditfraud.bpi.oseclient.OSEClientException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * The transaction processor repeatedly looks for unprocessed transactions then calls the OSE Client to deliver them to
 * the OSE via TCP/IP socket.
 */
public class TransactionProcessor implements Runnable, Stoppable {
    /**
     * This is meant to run on one worker thread; shutdown may be called from another thread and
     * works through shutdownReceived and an interrupt.
     */
    private static final Logger log = Logger.getLogger(TransactionProcessor.class);
    private Configuration config;
    private OSEClient oseClient;
    private TransactionMetadata tmd;
    private volatile boolean shutdownReceived = false;
    private File wipDir;
    private File dropZoneDir;

    public TransactionProcessor() {
        this.config = BPI.getConfiguration();
        this.oseClient = BPI.getOSEClient();
    }

    /**
     * The entry point for a thread.
     */
    public void run() {
        log.info("TransactionProcessor is starting");

        log.trace("Setting shutdown flag to false");
        // The flag is reset on every run, so a processor can be run again after an earlier
        // shutdown.
        this.shutdownReceived = false; // indicate that there is no pending shutdown

        this.tmd = BPI.getTransactionMetadata();

        // The work in progress directory may contain a TransactionFile that is partially processed
        this.wipDir = this.config.getWorkInProgressDirectory();
        log.info("Work in progress directory is " + this.wipDir);

        this.dropZoneDir = this.config.getTransactionInputDirectory();
        log.info("Transaction input directory is " + this.dropZoneDir);

        // Each pass drains all available files, then checks for shutdown, then sleeps; shutdown
        // interrupts the sleep so the exit is prompt.
        for (;;) {
            log.trace("Top of outer transaction processing loop");

            // It's possible that a shutdown message came in while we were sleeping. So at each iteration we need to
            // check for shutdown
            this.processFiles();

            if (this.shutdownReceived()) {
                log.info("TransactionProcessor is exiting");

                break;
            }

            this.sleep();

            log.trace("Bottom of outer transaction processing loop");
        }
    }

    /**
     * Repeatedly check for a transaction files and process them until there are no more files to be processed. We do
     * not just check for one file then process it because we want new transaction files to start being processed as
     * soon as possible.
     */
    public void processFiles() {
        log.debug("Entry");

        // Check for work in progress
        for (;;) {
            log.info("Attempting to process files");

            // It's possible that a shutdown message came in while we were processing files
            if (this.shutdownReceived()) {
                log.info("The shutdown command was received");
                log.debug("Exit");

                return;
            }

            // The work-in-progress directory is checked first, so a file left there by an
            // interrupted run is resumed before any new file is taken from the drop zone.
            File wipFile = this.checkForTransactionFile(this.wipDir);

            if (wipFile == null) {
                File dropZoneFile = this.checkForTransactionFile(this.dropZoneDir);

                if (dropZoneFile == null) {
                    log.info("No transaction files found");
                    log.debug("Exit");

                    return;
                } else {
                    // Failing to move a file stops the processor entirely rather than retrying.
                    if ((wipFile = this.moveTransactionFile(dropZoneFile, this.wipDir)) == null) {
                        final String errmsg = String.format("Could not move %s to %s", dropZoneFile, this.wipDir);

                        log.error(errmsg);
                        log.debug("Exit");
                        this.shutdown();

                        return;
                    }
                }
            }

            try {
                TransactionFile transactionFile = new TransactionFile(wipFile, this.tmd);

                // A file that was not finished stays in the work-in-progress directory and is
                // picked up again on the next iteration.
                this.processTransactions(transactionFile);
            } catch (IOException e) {
                log.error("Could not open transaction file", e);
                log.debug("Exit");
                this.shutdown();

                return;
            }

            log.info("Done ttempting to process files");
        }
    }

    public final boolean shutdownReceived() {
        return this.shutdownReceived;
    }

    /**
     * Tells the TransactionProcessor to stop processing as soon as possible.
     */
    public void shutdown() {
        log.debug("shutdown received");
        this.shutdownReceived = true;

        Thread thread = BPI.getTransactionProcessorThread();
        if (thread != null) {
            // The interrupt wakes the thread from Thread.sleep in sleep(), which then returns so
            // the flag can be checked.
            thread.interrupt();
        }
    }

    /**
     * Get the next .trn file that is available to be processed. <p/> If no transaction files are available in the
     * specified directory a null value is returned.
     *
     * @param dir the directory to be searched.
     *
     * @return a File object or null
     */
    public File checkForTransactionFile(File dir) {
        if (log.isTraceEnabled()) {
            log.trace("Entry");
        }

        if (log.isTraceEnabled()) {
            log.trace("dir=" + dir);
        }

        // listFiles returns null when the directory is missing, is not a directory, or cannot
        // be read; this is treated as no files.
        File[] files = dir.listFiles();

        if (files != null) {
            // Sorting by path name makes files be taken in name order.
            Arrays.sort(files);

            for (File file : files) {
                try {
                    if (TransactionFile.isTransactionFile(file, this.tmd)) {
                        log.info("File found: " + file);

                        if (log.isTraceEnabled()) {
                            log.trace("Exit");
                        }

                        return file;
                    }
                } catch (IOException e) {
                    // An IOException skips this file, and the scan goes on with the next one.
                    log.warn(e.getMessage());
                }
            }
        }

        log.info("No transaction files found in " + dir);

        if (log.isTraceEnabled()) {
            log.trace("Exit");
        }

        return null;
    }

    /**
     * Sleeps for the configured number of seconds.
     */
    public void sleep() {
        log.debug("Entry");

        int sleepTimeInSeconds = this.config.getSleepTimeInSeconds();

        if (log.isDebugEnabled()) {
            final String template = "Sleeping for %d seconds";

            final String msg = String.format(template, sleepTimeInSeconds);

            log.debug(msg);
        }

        // The product is computed in int before widening, so the configured value must stay below
        // 2147484 seconds; for example, 30 gives 30000 ms.
        long sleepTime = sleepTimeInSeconds * 1000;

        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            // The interrupt is swallowed here; callers detect shutdown through shutdownReceived
            // instead.
            log.warn("Sleep interrupted");
        }

        log.debug("Exit");
    }

    /**
     * Move the file to the specified directory. <p/> If successful, return the moved file.
     *
     * @param fromFile the file to be moved
     * @param toDir    the directory to move the file to
     *
     * @return a File object for the moved file.
     */
    public File moveTransactionFile(File fromFile, File toDir) {
        File newFile = null;
        final String template = "Moving %s file to %s directory";
        final String msg = String.format(template, fromFile, toDir);

        log.debug(msg);

        try {
            newFile = TransactionFile.move(fromFile, toDir);
            log.info("Move was successful :" + msg);
        } catch (IOException e) {
            log.error(msg, e);
        }

        // The result is null when the move fails, and processFiles treats that as fatal.
        return newFile;
    }

    /**
     * Process the transaction file
     *
     * @param transFile the transFile transaction file to be processed. This must be a file in the work in progress
     *                  directory.
     *
     * @throws IOException
     */
    public void processTransactions(TransactionFile transFile) throws IOException {
        log.info("Processing " + transFile);

        transFile.open();

        log.debug(transFile + " transaction file opened");

        int checkpointRecordCount = this.config.getCheckpointRecordCount();

        log.info("checkpointRecordCount=" + checkpointRecordCount);

        // One connection is used per file. On a connect failure the file stays in the
        // work-in-progress directory and is retried after the sleep.
        try {
            this.oseClient.connect();
            log.debug("Connection opened");
        } catch (ConnectionException e) {
            log.error("Could not connect to the OSE", e);
            transFile.close();

            this.sleep();
            log.info("Exit from processing " + transFile);

            return;
        }

        while (true) {
            Transaction transaction = transFile.readTransaction(); // reads a new transaction and increases the cursor transactionnumber with one

            if (transaction == null) {
                this.oseClient.disconnect();
                log.debug("Connection closed");
                transFile.close();

                // The file is deleted only after it has been read to the end.
                transFile.delete(); // only delete the transaction file when all the transactions for this file have been handled

                break;
            }

            // Every transaction asks for a response, which matches handleTransaction always
            // reading one reply frame.
            transaction.setResponseRequest(true);

            if (log.isTraceEnabled()) {
                log.trace("Handling transaction " + transFile.getCursorPosition().getTransactionNumber());
            }

            try {
                this.oseClient.handleTransaction(transaction);
            } catch (OSEClientException e) {
                final String template = "OSE exception occurred while handling transaction number %d";
                // Subtracting one reports the transaction just read, since the cursor number runs
                // one ahead after readTransaction.
                final String errmsg = String.format(template, transFile.getCursorPosition().getTransactionNumber() - 1);

                log.warn(errmsg, e);

                // It's possible that the OSE exited and the socket is open. Because we are only reading from the
                // transaction file we must disconnect from the OSE.
                this.revert(transFile, transaction);
                this.oseClient.disconnect();
                log.trace("Connection closed");
                transFile.close();

                this.sleep();

                break;
            }

            // Shutdown is checked after each transaction, so at most the current transaction
            // finishes; the file is kept for resumption.
            if (this.shutdownReceived()) {
                this.oseClient.disconnect();
                log.trace("Connection closed");
                transFile.close();

                break;
            }

            // A count of 0 or less disables checkpoints. With 100, the cursor is saved each time
            // its number reaches 100, 200, and so on.
            if (checkpointRecordCount > 0) {
                int mod = (int) (transFile.getCursorPosition().getTransactionNumber() % checkpointRecordCount);

                if (mod == 0) {
                    if (log.isDebugEnabled()) {
                        final String template = "Taking a checkpoint after %d transactions";
                        final String message = String.format(template, transFile.getCursorPosition().getTransactionNumber());

                        log.debug(message);
                    }

                    transFile.getCursorPosition().save();
                }
            }
        }

        final String message = String.format("EOF: file=%s,transactions=%d", transFile.toString(),
                transFile.getCursorPosition().getTransactionNumber() - 1);

        log.info(message);
        log.info("Exit from processing " + transFile);
    }

    private void revert(TransactionFile transFile, Transaction tran) {
        CursorPosition cp = transFile.getCursorPosition();

        // set offset back to beginning of this transaction

        long offset = cp.getOffset();
        // This assumes the transaction occupies exactly getLength bytes in the file and was the
        // last one read; for example, offset 500 and length 120 give 380.
        long previousOffset = offset - tran.getLength();

        log.info("Setting offset back to beginning of this transaction: " + previousOffset);
        cp.setOffset(previousOffset);

        // set transaction number back to previous transaction

        long transactionNumber = cp.getTransactionNumber();

        log.info("Setting transaction number back to " + (transactionNumber - 1));
        cp.setTransactionNumber(transactionNumber - 1);
    }
}
