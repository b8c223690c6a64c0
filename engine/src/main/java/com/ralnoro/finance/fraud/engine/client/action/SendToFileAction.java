package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.ClientException;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.SegmentCodec;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.util.OutputStream;

import java.beans.ConstructorProperties;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class SendToFileAction extends Action
{
    private static final Logger logger = Logger.getLogger(SendToFileAction.class);

    private final MessageContent messageContent;
    private File directory = new File(".");
    private String fileName = ""; // name given to output file.  Required.
    private String fileSuffix = ""; // filename ends with this suffix. Default "".  
    private long transactionLimit = Long.MAX_VALUE;
    private long sizeLimit = Long.MAX_VALUE;
    private int fileLimit = 1;
    // if true, the output stream is flushed after every transaction
    private boolean flushEnabled = false;
    private int outputBufferSize = 32*1024;

    private long fileSize = 0;
    private long transactionCount = 0;
    private int fileCount = 0;
    private String currentFileName;
    private BufferedFileOutputStream outputStream;
    private boolean shutdown = false;
    
    @ConstructorProperties("messageContent")
    public SendToFileAction(MessageContent messageContent)
    {
        this.messageContent = messageContent;
    }

    @Override
    public void execute(Transaction txn)
    {
        try {
            // A failed write is logged and that transaction is dropped; later ones are still
            // attempted.
            writeMessageToFile(txn);
        } catch (IOException e) {
            logger.error("write failed", e);
        }
    }

    private synchronized void writeMessageToFile(Transaction txn)
        throws IOException
    {
        if (shutdown) {
            return;
        }
        
        // The size test is applied before writing, so a file can exceed sizeLimit by up to one
        // message.
        if (transactionCount >= transactionLimit || fileSize > sizeLimit) {
            // Closes the old file first, so its log line reports the counts before they are reset
            // below.
            outputStream = getNewFileOutputStream();
            transactionCount = 0;
            fileSize = 0;
        }
        
        // write() returns the number of bytes it added, which feeds the size limit.
        fileSize += messageContent.write(outputStream, txn, SegmentCodec.NAKED);
        transactionCount++;

        if (flushEnabled) outputStream.flush();
    }

    private void closeOutputStream()
        throws IOException
    {
        if (outputStream != null) {
            if (logger.isInfoEnabled()) {
                logger.info(String.format("'%s' closed, %,d transactions, %,d bytes",
                    currentFileName, transactionCount, fileSize));
            }
            
            outputStream.close();            
        }
        // A second close does nothing.
        outputStream = null;
    }

    private String getNextFileName()
        throws IOException
    {
        StringBuilder sb = new StringBuilder();
        sb.append(fileName);

        // If there is more than one file to output, put an index number after
        // the fileName and before the suffix. 
        if (fileLimit > 1) {
            sb.append('.');
            // The index is taken before the increment: with fileLimit 3 the names are name.0,
            // name.1 and name.2, each followed by the suffix.
            sb.append(fileCount);
        }
        
        if (++fileCount > fileLimit) {
            String s = "'" + fileName + "' file limit reached: " + fileLimit;
            logger.error(s);
            // After the last allowed file, later writes return silently.
            shutdown = true;
            throw new IOException(s);
        }
        
        // if there is any suffix, append it after the index number.
        sb.append(fileSuffix);
        
        return sb.toString();
    }

    public void setOutputBufferSize(int sz)
    {
        this.outputBufferSize = sz;
    }
    
    private BufferedFileOutputStream getNewFileOutputStream()
        throws IOException
    {
        closeOutputStream();
        
        final File f = new File(directory, getNextFileName());
        // Only used in log messages.
        currentFileName = f.getCanonicalPath();
        BufferedFileOutputStream rv = new BufferedFileOutputStream(f, outputBufferSize);
        if (logger.isInfoEnabled()) {
            logger.info("'" + currentFileName + "' opened for write");
        }
        return rv;
    }

    @Override
    public void start(StartContext ctx)
            throws Exception
    {
        super.start(ctx);

        if (!directory.exists())
            throw new ConfigurationException(directory + " does not exist");
        if (fileName.isEmpty()) {
            throw new ConfigurationException("fileName not set");
        }

        // set transactionCount to transactionLimit, forcing getNewFileOutputStream to be called when first transaction arrives.
        transactionCount = transactionLimit;
    }

    @Override
    public void shutdown()
    {
        try {
            // Set before closing, so any later write is ignored instead of reopening a file.
            shutdown = true;
            closeOutputStream();
        } catch (IOException e) {
            throw new ClientException("Could not close output data file.", e);
        }
        
    }

    public void setDirectory(String dir)
    {
        this.directory = new File(dir);
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public void setSuffix(String fileSuffix)
    {
        // Set input to "" if fileSuffix is null.  This removes the need to check for 
        // null in getNextFileName() and prevents the string "null" from being part of the output file name.   
        if (fileSuffix == null) fileSuffix = "";
        
        this.fileSuffix = fileSuffix;
    }

    /*    
           The following Integer.parseInt() substitute:
            1)  Skips commas after the first non-zero digit, allowing numbers like 1,000,000.
            2)  Does not allow sign characters.
            3)  Does not allow the empty string.
                - a value of "K" without any preceeding digit will cause zero to be returned. 
            4)  May have a magnitude suffix character. K is kilo, M is mega, G or B is giga.
                  
        */
    public static long parseLong(String s)
    {
        long rv = 0;
        int e = s.length();
        
        if (e==0)
            throw new NumberFormatException(s);
        
        // Examples: "1,000,000" is 1000000 and "2K" is 2048. ",5" and "0,5" throw because the
        // comma comes while the value is still zero. The suffix must be the last character.
        for (int i = 0; i < e; i++) {
            int c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                // Values past Long.MAX_VALUE wrap instead of throwing.
                rv = rv*10 + (c-'0');
            }
            else if (c == ',' && rv != 0) {
                // skip any commas once the value is no longer zero.
            }
            else {
                // This could be a suffix?
                if (i == e-1) {
                    if (c == 'G' || c == 'g' || c == 'B' || c == 'b') 
                        return rv * 1024*1024*1024;
                    if (c == 'M' || c == 'm') 
                        return rv * 1024*1024;
                    if (c == 'K' || c == 'k') 
                        return rv * 1024;
                }
                throw new NumberFormatException(s);
            }
        }
        
        // Negative numbers are not allowed.
        assert(rv >= 0) : s + " became " + rv;
        return rv;
    }

    public void setFileSizeLimit(String limit)
    {
        final long val = parseLong(limit);
        final long max = Integer.MAX_VALUE;
        // Only a warning; the value is still used.
        if(val > max)
            logger.warn(new StringBuilder("A maximum file size of ").append(val)
                        .append(" (").append(limit)
                        .append(") is greater than ").append(max)
                        .append(".  The file(s) will be too big for mmap.").toString());
        sizeLimit = val;
    }

    public void setFileTransactionLimit(String limit)
    {
        transactionLimit = parseLong(limit);
    }

    public void setFileLimit(String limit)
    {
        // A value beyond int range is truncated by the cast.
        fileLimit = (int) parseLong(limit);
    }

    public void setFlushEnabled(boolean b)
    {
        flushEnabled = b;
    }

    // Buffered file stream that adds writeUnsignedShort(), which only accepts positive values.
    public static class BufferedFileOutputStream extends DataOutputStream implements OutputStream
    {

        public BufferedFileOutputStream(File file, int len) throws FileNotFoundException {
            super(new BufferedOutputStream(new FileOutputStream(file), len));
        }
        
        @Override
        public void writeUnsignedShort(int val) throws IOException {
            // Zero also fails the assert.
            assert(val>0);
            this.writeShort(val);
        }
    }
}
