/*
 * Writes serialized transactions as binary records into a series of rolling output files.
 * write(TransactionParser) updates counts, serializes the transaction and passes the bytes to
 * write(byte[]). write(byte[]) opens a file through initOutput when none is open or when the
 * per-file record count reaches a multiple of WriteMaxMsg, then writes the record. Each record can
 * carry a 4-byte int length prefix, zero-byte padding up to a fixed record length, or both. The
 * format settings sit in atomic holders and are read again on each write and each path build.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.Constants;
import com.ralnoro.finserv.creditfraud.ose.OseCodedClass;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class TransactionFileWriter extends OseCodedClass {

    private static final Logger log = Logger.getLogger(TransactionFileWriter.class);

    /**
     * Public atomic settings, read at every write and file-name build, so a change takes effect on
     * the next call.
     */
    public final AtomicReference<String> DataDirectory;
    public final AtomicReference<String> DataFile;
    public final AtomicReference<String> DataFileSuffix;
    public final AtomicBoolean WriteAddingIntLengthPrefix;
    public final AtomicInteger WriteFixedRecordLength;
    public final AtomicLong WriteMaxMsg;

    /**
     * Null means no file is open; the next write opens one.
     */
    private DataOutputStream fOutput = null;

    private String lastFileWrittenFullName = null;
    /**
     * Zero bytes used as the padding source; allocated only when the fixed record length is
     * positive at construction.
     */
    private byte[] nullRecord = null;

    /**
     * The file count doubles as the sequence number in the next file name.
     */
    private final AtomicLong numFilesWritten = new AtomicLong();
    private final AtomicLong numTranWritten = new AtomicLong();
    /**
     * Reset for each new file; write(byte[]) uses it to decide when to roll over to a new file.
     */
    private final AtomicLong numTranWrittenToFile = new AtomicLong();

    private final TransactionCounts twcounts = new TransactionCounts();

    /**
     * Keeps the caller's atomic holders, so settings the caller changes later are seen by this
     * writer.
     */
    public TransactionFileWriter(
    		final OseErrorContextInterface c,
    		final AtomicReference<String> ddir,
    		final AtomicReference<String> dfile,
    		final AtomicReference<String> dsuffix,
            final AtomicLong maxmsg,
            final AtomicBoolean ilp,
            final AtomicInteger frl
    ) {
        super(c);

        this.DataDirectory = ddir;
        this.DataFile = dfile;
        this.DataFileSuffix = dsuffix;

        this.WriteMaxMsg = maxmsg;
        this.WriteAddingIntLengthPrefix = ilp;
        this.WriteFixedRecordLength = frl;

        if (frl.get() > 0) {
            this.nullRecord = new byte[frl.get()];
        }
    }

    /**
     * Wraps the plain values in new atomic holders owned by this instance.
     */
    public TransactionFileWriter(
    		final OseErrorContextInterface c,
    		final String ddir,
    		final String dfile,
    		final String dsuffix,
    		final long maxmsg,
    		final boolean ilp,
            final int frl
    ) {
        super(c);

        this.DataDirectory = new AtomicReference<String>(ddir);
        this.DataFile = new AtomicReference<String>(dfile);
        this.DataFileSuffix = new AtomicReference<String>(dsuffix);

        this.WriteAddingIntLengthPrefix = new AtomicBoolean(ilp);
        this.WriteFixedRecordLength = new AtomicInteger(frl);
        this.WriteMaxMsg = new AtomicLong(maxmsg);

        if (frl > 0) {
        	this.nullRecord = new byte[frl];
        }
    }

    public void close() {
    }

    void closeOutput() {
        final String msg = "closing output data file " + getInfo();
        if (fOutput != null) {
            if (getTraceInit()) {
                log.info(msg);
            }
            try {
                fOutput.close();
            } catch (IOException e) {
                // A close failure is reported with code 8105, and the stream is still cleared so
                // the next write opens a new file.
                getErrorContext().throttleException(log, e, "8105", "0000", getInfo());
            }
            fOutput = null;
        }
    }

    public long getCount() {
        return numTranWritten.get();
    }

    public String getDataFileFullPath() {
        // Reads the file count before initOutput increments it, so the first file gets ".0". With
        // directory "/d", file "tx", record length 100, prefix on and suffix ".dat", the path is
        // /d, FILESEP, then "tx.frl100.len.0.dat".
        String fname = getDataFileFullPath("." + numFilesWritten.get() + DataFileSuffix.get());
        return fname;
    }

    public String getDataFileFullPath(final String suffix) {
        final StringBuilder sb = new StringBuilder();
        if (!StringUtil.isEmpty(DataDirectory.get())) {
            sb.append(DataDirectory).append(Constants.FILESEP);
        } else {
            // With no data directory set, the path falls back to the system log directory; if that
            // is empty too, the name stays relative.
            final String dir = SystemContext.LogDir.get();
            if (!StringUtil.isEmpty(dir)) {
                sb.append(dir).append(Constants.FILESEP);
            }
        }
        sb.append(DataFile.get());

        if (WriteFixedRecordLength.get() > 0) {
            sb.append(".frl" + WriteFixedRecordLength.get());
        }

        if (WriteAddingIntLengthPrefix.get()) {
            sb.append(".len");
        }

        if (!StringUtil.isEmpty(suffix)) {
            sb.append(suffix);
        }

        return sb.toString();
    }

    public String getInfo() {
        final StringBuilder sb = new StringBuilder();

        return sb.toString();
    }

    public String getLastFileWrittenFullName() {
        return lastFileWrittenFullName;
    }

    public Logger getLog() {
        return log;
    }

    /**
     * Flushes and closes any open file, then opens the next name; FileOutputStream replaces an
     * existing file of that name. If opening throws, fOutput stays null and no counter changes.
     */
    public void initOutput() throws IOException {
        if (fOutput != null) {
        	fOutput.flush();
        	fOutput.close();
            fOutput = null;
        }
        final String fname = getDataFileFullPath();
        final FileOutputStream foutput = new FileOutputStream(fname);
        fOutput = new DataOutputStream(foutput);
        if (getTraceInit()) {
            log.info("output stream initialized using file " + fname);
        }
        // Incremented only after the name is built, so the name uses the number before the
        // increment.
        numFilesWritten.incrementAndGet();
        numTranWrittenToFile.set(0L);
        lastFileWrittenFullName = fname;
    }

    public void initOutput(final String s) throws IOException {
        // The suffix stays set for every later file, not just this one.
        DataFileSuffix.set(s);
        initOutput();
    }

    public void logCounts() {
        twcounts.logCounts(getLog());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append("tot written " + numTranWritten.get());

        int recLen = this.WriteFixedRecordLength.get();
        // A fixed record length takes precedence over the length-prefix label.
        if (recLen > 0) {
            sb.append(" frl=" + recLen);
        } else if (this.WriteAddingIntLengthPrefix.get()) {
            sb.append(" len");
        } else {
            sb.append(" stream");
        }

        if (!StringUtil.isEmpty(lastFileWrittenFullName)) {
            sb.append(" lastfile=" + lastFileWrittenFullName);
        }
        sb.append(" files=" + numFilesWritten);
        sb.append(" curtrancount=" + numTranWrittenToFile);

        return sb.toString();
    }

    public void write(final byte[] serial) {
        final long maxmsg = WriteMaxMsg.get();
        final int recLen = WriteFixedRecordLength.get();

        // open a new file when none is open or the current one holds maxmsg records
        if (fOutput == null || (maxmsg > 0 && ((numTranWrittenToFile.get() % maxmsg) == 0))) {
            try {
                initOutput();
            } catch (final Exception e) {
                getErrorContext().throttleException(log, e, "8101", "0000", getInfo());
                return;
            }
        }

        // a payload longer than the fixed record length cannot be padded and is not written
        if (recLen > 0 && serial.length > recLen) {
            getErrorContext().throttleException(log,
                    new IOException("record length " + serial.length + " exceeds fixed record length " + recLen),
                    "8104", "0000", getInfo());
            return;
        }

        if (WriteAddingIntLengthPrefix.get()) {
            try {
            	if (isTraceEnabled()) log.info("length is " + serial.length);
                // writeInt stores the unpadded payload length as 4 big-endian bytes.
                fOutput.writeInt(serial.length);
            } catch (final IOException e) {
                getErrorContext().throttleException(log, e, "8102", "0000", getInfo());
                return;
            }
        }

        try {
        	fOutput.write(serial);
        } catch ( final Exception e ) {
            // Every failure path returns before the counters, so a failed record is not counted.
            getErrorContext().throttleException(log, e, "8103", "0000", getInfo());
            return;
        }

        try {
            // pad fixed-length records with zero bytes
            if (recLen > 0) {
            	// Pads to the fixed length. A 60-byte payload with recLen 100 gets 40 zero bytes;
            	// with the prefix on, each record takes 104 bytes.
            	fOutput.write(nullRecord, 0, recLen - serial.length);
            }
        } catch (final Exception e) {
            // A padding failure is only reported: execution falls through and the record is still
            // counted.
            getErrorContext().throttleException(log, e, "8104", "0000", getInfo());
        }
        numTranWritten.incrementAndGet();
        numTranWrittenToFile.incrementAndGet();
    }

    public void write(final TransactionParser tp) {
    	if (isTraceEnabled()) log.info(numTranWritten + ", " + tp.toString());
        // Counts are updated with the total before this record is added, and before serialization,
        // so a transaction that serializes to null is counted here but never written.
        twcounts.updateCounts(tp, numTranWritten.get());
        final byte[] s = tp.serialize();
        if (s == null) {
            return;
        }
        write(s);
    }
    
    public boolean isTraceEnabled() {
    	return log.isTraceEnabled();
    }
}
