/*
 * Writes the printed form of up to limit transactions to a file that start creates or truncates,
 * then closes it. Every entry point is synchronized, so count and the writer are guarded by the
 * object lock. An IO error sets count to limit, which closes the file in that same call, and later
 * transactions are ignored.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

//TODO Make this relative to the PrintSampleActions
public class PrintSegmentAction extends Action
{
    private static final Logger logger = Logger.getLogger(PrintSegmentAction.class);
    private final File file;
    private final int limit;
    private BufferedWriter ostream;
    private int count; //todo: move to engine thread?

    @ConstructorProperties({"file", "limit"})
    public PrintSegmentAction(String file, int limit)
    {
        this.file = new File(file);
        this.limit = limit;
    }

    @Override
    public synchronized void start(StartContext ctx) throws Exception
    {
        super.start(ctx);
        FileOutputStream fos = new FileOutputStream(this.file);
        Writer w = new OutputStreamWriter(fos, Charset.defaultCharset());
        // 4 MiB buffer between the transaction printer and the file.
        this.ostream = new BufferedWriter(w, 4 * 1024 * 1024);
    }

    @Override
    public synchronized void shutdown()
    {
        // The file may already be closed by execute; closing a closed Writer has no effect.
        close();
        super.shutdown();
    }

    private void close()
    {
        try {
            this.ostream.close();
        }
        catch(IOException e) {
            logger.warn(this.file + " close() failed", e);
        }
    }

    @Override
    public synchronized void execute(Transaction txn)
    {
        // With limit 2, calls one and two print and raise count to 1 and 2. Call three finds count
        // == limit, closes the file and sets count to 3, and later calls do nothing. With limit 0,
        // the first call only closes.
        if(this.count < this.limit)
        {
            ++this.count;
            try {
                txn.print(this.ostream);
                return;
            }
            catch (IOException e) {
                logger.error(this.file, e);
                // Forcing count to limit makes the check below close the file right away.
                this.count = this.limit;
            }
        }
        if(this.count == this.limit)
        {
            close();
            // Moving count past limit keeps close from running again on later calls.
            ++this.count;
        }
    }
}
