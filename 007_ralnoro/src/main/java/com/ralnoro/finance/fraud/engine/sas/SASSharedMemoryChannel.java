/*
 * Carries requests to one SAS process through a shared memory segment, one request at a time.
 * submit clears the segment's ByteBuffer and the task writes its request through the output
 * stream. The buffer is then submitted, submit blocks until the SAS process responds, and the task
 * decodes the reply through the input stream over the same buffer. The synchronized methods
 * serialize all use of that buffer. waitForSAS reads start-up metadata, forkNewChannel calls
 * startNewSAS on this segment for a new one, and close sends an empty request to a connected
 * process before closing the segment.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.client.io.OSEChannel;
import com.ralnoro.finance.fraud.engine.io.ByteBufferInputStream;
import com.ralnoro.finance.fraud.engine.io.ByteBufferOutputStream;
import com.ralnoro.finance.fraud.engine.sas.meta.SASMetadata;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;
import javax.annotation.concurrent.ThreadSafe;

import org.apache.log4j.Logger;

/**
 * Synchronous SAS Channel on top of a SAS Shared Memory segment. Each request
 * is written into the segment, submitted, and the reply is decoded from the
 * same segment.
 */
@ThreadSafe
public class SASSharedMemoryChannel extends OSEChannel {
    private static final Logger logger = Logger.getLogger(SASSharedMemoryChannel.class);
    // trace options
    private static boolean traceOutput = logger.isTraceEnabled()
            && Boolean.getBoolean("traceSASOutput");
    private final SharedMemorySAS sas;
    private final SharedMemoryBuffer sharedMemoryBuffer;
    private final ByteBuffer byteBuffer;
    private final ByteBufferOutputStream ostream;
    private final ByteBufferInputStream istream;
    private BufferedOutputStream file;

    SASSharedMemoryChannel(SharedMemorySAS sas, SharedMemoryBuffer buf) {
        this.sas = sas;
        this.sharedMemoryBuffer = buf;
        // Fetched once with the reply timeout; ostream and istream both wrap this one buffer.
        this.byteBuffer = buf.getByteBuffer(sas.config.replyTimeoutMillis);
        this.ostream = new ByteBufferOutputStream(byteBuffer);
        this.istream = new ByteBufferInputStream(byteBuffer);
        this.codec = sas.codec;
        if (traceOutput) {
            try {
                // Trace bytes go to a file named after the segment key with a .bin suffix, in the
                // JVM's current directory.
                file = new BufferedOutputStream(new FileOutputStream(buf.getKey() + ".bin"));
            } catch (FileNotFoundException e) {
                logger.warn("Could not enable tracing", e);
                traceOutput = false;
            }
        }
    }

    public long getSharedMemoryKey() {
        return sharedMemoryBuffer.getKey();
    }

    synchronized SASSharedMemoryChannel forkNewChannel(SharedMemoryBuffer buf) {
        SASSharedMemoryChannel channel = new SASSharedMemoryChannel(sas, buf);
        // The new channel is built before startNewSAS runs on this channel's segment with the fork
        // timeout; the returned pid is only logged.
        int pid = this.sharedMemoryBuffer.startNewSAS(buf, sas.config.forkTimeoutMillis);
        logger.info("Forked new SAS process pid=" + pid + " shmkey=" + buf.getKey());
        return channel;
    }

    @Override
    public synchronized void submit(Object o) {
        submit(o, sas.config.replyTimeoutMillis);
    }

    @Override
    public synchronized void submit(Object o, int timeoutMillis) {
        SASTask t = (SASTask) o;
        ByteBuffer bb = sharedMemoryBuffer.getByteBuffer(sas.config.replyTimeoutMillis);
        // clear sets position to 0 and limit to capacity, so the request is written from the start
        // of the segment with its whole capacity available.
        bb.clear();
        bb.limit(bb.capacity());
        t.write(ostream, sas.format);
        if (traceOutput) {
            try {
                // Before submission the position marks the end of the written request, so only the
                // request bytes are traced.
                for (int i = 0; i < bb.position(); i++) {
                    file.write(bb.get(i));
                }
                file.flush();
            } catch (IOException x) {
                logger.warn("Encountered error while writing to trace file.", x);
            }
        }

        sharedMemoryBuffer.submitByteBuffer(sas.config.writeTimeoutMillis);
        // Waiting uses the caller's timeout, while the submission above uses writeTimeoutMillis.
        sharedMemoryBuffer.waitForResponse(timeoutMillis);

        if (traceOutput) {
            try {
                // After the response, the bytes up to the buffer's limit are traced as the reply.
                for (int i = 0; i < bb.limit(); i++) {
                    file.write(bb.get(i));
                }
                file.flush();
            } catch (IOException x) {
                logger.warn("Encountered error while writing to trace file.", x);
            }
        }
        // The reply is decoded on the calling thread before submit returns, which keeps this
        // channel synchronous.
        t.decode(istream, codec);
    }

    private void shutdownSAS() {
        logger.debug(this + " closing");
        if (this.sharedMemoryBuffer.isConnected()) {
            // an empty request tells the SAS process to exit
            this.sharedMemoryBuffer.getByteBuffer(sas.config.replyTimeoutMillis).clear();
            this.sharedMemoryBuffer.submitByteBuffer(sas.config.writeTimeoutMillis);
            // Shutdown waits up to the reply timeout for the process to answer the empty request.
            this.sharedMemoryBuffer.waitForResponse(sas.config.replyTimeoutMillis);
        }
        logger.info(this + " closed");
    }

    @Override
    public synchronized void close() {
        shutdownSAS();
        // Runs after shutdownSAS, so the segment is still open while the exit request is
        // exchanged.
        sharedMemoryBuffer.closeAndStuff();
    }

    @Override
    public String toString() {
        return sharedMemoryBuffer.toString();
    }

    /**
     * Wait for my new SAS process to start
     * 
     * @return the metadata sent by the SAS process, or null if it sent none
     */
    @CheckForNull
    synchronized SASMetadata waitForSAS() throws IOException {
        // startSASTimeoutSecs is converted to milliseconds and narrowed to int, e.g. 30 becomes
        // 30000.
        sharedMemoryBuffer.waitForResponse((int) TimeUnit.SECONDS.toMillis(sas.config.startSASTimeoutSecs));
        logger.info(this + " connected");
        // Metadata is parsed only when the response left a non-zero limit, meaning bytes came
        // back.
        if (byteBuffer.limit() > 0) {
            return new SASMetadata(sas.database, new DataInputStream(istream));
        }
        return null;
    }

    @Override
    public boolean isValid() {
        return sharedMemoryBuffer.isConnected();
    }
}
