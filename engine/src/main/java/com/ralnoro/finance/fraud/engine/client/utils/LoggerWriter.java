/*
 * Buffers written characters in one shared StringBuilder under the object's lock. A newline logs
 * the buffered text and empties the buffer, and carriage returns are dropped, so CRLF and LF
 * endings log alike.
 */
package com.ralnoro.finance.fraud.engine.client.utils;

import java.io.Writer;

import org.apache.log4j.Logger;

/**
 * A Writer that sends each completed line to a logger at INFO level.
 */
public class LoggerWriter extends Writer {

    private final Logger logger;
    private final StringBuilder line = new StringBuilder();

    public LoggerWriter(Logger logger) {
        this.logger = logger;
    }

    @Override
    public synchronized void write(char[] cbuf, int off, int len) {
        for (int i = off; i < off + len; i++) {
            final char c = cbuf[i];
            if (c == '\n') {
                flushLine();
            } else if (c != '\r') {
                line.append(c);
            }
        }
    }

    private void flushLine() {
        logger.info(line.toString());
        line.setLength(0);
    }

    @Override
    public synchronized void flush() {
        // Skipped when the buffer is empty, so flushing right after a newline logs no blank line.
        if (line.length() > 0) {
            flushLine();
        }
    }

    @Override
    public void close() {
        flush();
    }
}
