/*
 * Echoes each length-prefixed frame back to the sender as a Netty decoder, optionally after
 * busy-waiting a fixed number of milliseconds. A frame is a 2-byte unsigned length, which does not
 * count itself, followed by the payload. A length of 2 carrying "??" is a metadata request,
 * answered with bytes that Metadata reads once from a classpath resource. The delay runs on the
 * decoding thread and ends when a shared daemon Timer clears the volatile spin flag.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.SystemProperty;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.io.OSEAssertionException;
import com.ralnoro.finance.fraud.transaction.Encoding;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

class Loopback extends ByteToMessageDecoder {

    private static final Logger logger = Logger.getLogger(Loopback.class);

    /**
     * Single timer thread shared by all instances, created lazily under the class lock; it is a
     * daemon, so it never keeps the JVM alive.
     */
    private static Timer timer;

    private final int spinMillis;
    private final TimerTask timerTask;
    /**
     * Volatile to make sure the JVM doesn't hoist the load outside
     * the busy-wait-loop (and get stuck forever).
     */
    volatile boolean spin;

    private long counter;    // Use some data, so compiler can't discard

    Loopback(int spin) {
        this.spinMillis = spin;
        if (spin > 0) {
            this.timerTask = new TimerTask() {
                @Override
                public void run() {
                    Loopback.this.spin = false;
                }
            };
            synchronized (Loopback.class) {
                if (timer == null) {
                    timer = new Timer("LoopbackSpinTimer", true);
                }
            }
        } else {
            this.timerTask = null;
        }
    }

    /**
     * Busy-waits on the calling thread for about spinMillis by setting the flag, scheduling a
     * one-shot task that clears it, and looping until the flag is cleared; returns at once when
     * built with no delay, since timerTask is then null.
     */
    private void spin() {
        if (timerTask != null) {
            this.spin = true;
            // a TimerTask can only be scheduled once, so each spin gets a fresh one
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Loopback.this.spin = false;
                }
            }, spinMillis);
            while (this.spin) {
                // The counter only returns to zero after wrapping through all 2^64 long values, so
                // this line marks an extremely long spin.
                if (++counter == 0) {
                    logger.info("spun through a long!");
                }
            }
        }
    }

    @SuppressWarnings("nls")
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out)
                    throws Exception {

        // Handles every complete frame in the cumulated input; when a frame is incomplete the
        // method returns without moving the reader index, so the same bytes are examined again
        // once more data arrives.
        while (in.readableBytes() >= 2) {
            int ridx = in.readerIndex();
            // Peeks at the length without consuming it; for example, bytes 00 0A followed by 10
            // payload bytes form a 12-byte frame.
            int msgLen = in.getUnsignedShort(ridx);
            if (msgLen == 0)
                throw new SASProtocolException("message_len=0");

            if (msgLen == 2) {
                if (in.readableBytes() < 4) {
                    return;
                }
                // A 2-byte payload must be "??", the same two characters MetadataCommand writes as
                // its command; anything else raises OSEAssertionException.
                if (in.getByte(ridx + 2) == '?' && in.getByte(ridx + 3) == '?') {
                    in.skipBytes(4);

                    // metadata request
                    int len = Metadata.byteValue.length;
                    ByteBuf bb = in.alloc().buffer(len);
                    bb.setBytes(0, Metadata.byteValue);
                    bb.writerIndex(len);
                    ctx.channel().writeAndFlush(bb);
                    return;
                } else {
                    throw new OSEAssertionException();
                }
            }

            int readableBytes = in.readableBytes();
            msgLen += 2;  // account for the 2-byte length field
            // With length 10 and only 8 readable bytes, 8 < 12, so the method waits for more
            // input.
            if (readableBytes < msgLen) {
                return;
            }

            spin();

            // Slices share the input buffer's reference count; the extra reference lets the
            // written slice be released downstream while the decoder keeps its own reference to
            // the input.
            in.retain();   // consumed twice
            if (readableBytes == msgLen) {
                in.readerIndex(ridx + msgLen);
                ctx.channel().writeAndFlush(in.slice(ridx, msgLen));
            } else {
                ByteBuf slice = in.slice(ridx, msgLen);
                in.readerIndex(ridx + msgLen);
                ctx.channel().writeAndFlush(slice);
            }
        }
    }

    public static final class Metadata {
        public static final byte[] byteValue;

        static {
            byteValue = load();
        }

        @SuppressWarnings("nls")
        private static byte[] load() {

            // The property must name a classpath resource resolved through
            // Class.getResourceAsStream, so a path without a leading slash is relative to this
            // package.
            String url = SystemProperty.OSE_LOOPBACK_METADATA_URL.value;
            if (url != null && !url.isEmpty()) {
                InputStream is = Metadata.class.getResourceAsStream(url);
                if (is == null) {
                    throw new ConfigurationException("\""
                                    + url
                                    + "\" not found, CLASSPATH="
                                    + System.getProperty("java.class.path"));
                }

                BufferedReader rdr = new BufferedReader(new InputStreamReader(is,
                                Encoding.ASCII.charset));
                try {
                    // Each text line is written with writeUTF as a 2-byte length plus modified
                    // UTF-8 bytes, the form LoopbackSAS reads back through a DataInputStream;
                    // available() only sizes the initial buffer.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream(is.available());
                    DataOutputStream dos = new DataOutputStream(bos);
                    String line;
                    while (null != (line = rdr.readLine())) {
                        dos.writeUTF(line);
                    }
                    dos.flush();
                    logger.info("\"" + url + "\" used for metadata");
                    return bos.toByteArray();
                } catch (IOException e) {
                    throw new ConfigurationException("reading \"" + url
                                    + "\"", e);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        logger.warn("closing \"" + url + "\"", e);
                    }
                }
            } else {
                // A missing or empty property is fatal: the exception escapes the static
                // initializer, so Metadata fails to initialize.
                logger.fatal(SystemProperty.OSE_LOOPBACK_METADATA_URL);
                throw new ConfigurationException(SystemProperty.OSE_LOOPBACK_METADATA_URL);
            }
        }
    }

}
