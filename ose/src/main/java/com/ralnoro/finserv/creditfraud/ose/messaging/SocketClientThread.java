/*
 * Runs the client side of a socket connection inside the connection-thread framework. connect
 * opens a socket message service from the socket parameters and traces before and after the
 * connection is made. The parameters are held by the base class and read back as SocketParams.
 */
package com.ralnoro.finserv.creditfraud.ose.messaging;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class SocketClientThread extends ConnectionServerThread {

    private static final Logger log = Logger.getLogger(SocketClientThread.class);

    @Override
    public Logger getLog() {
        return log;
    }

    public SocketClientThread(SocketParams params, ConnectionServerContext sst, ExecutorService threads, ExecutorService workers, int numWorkersOff, AtomicLong workApiMs, AtomicLong allApiMs) {
        super(params, sst, threads, workers, numWorkersOff, workApiMs, allApiMs);
    }

    @Override
    public OseMessageService connect() throws IOException {
        _ctx.traceCreatingAsClient(log, getSocketParams().toString());
        SocketMessageService service = SocketMessageService.connect(getErrorContext(), getSocketParams());
        _ctx.traceCreatedAsClient(log, SocketMessageService.toString(service.getClientSocket()));
        return service;
    }

    /**
     * The constructor accepts only SocketParams, which it passes to the base class, and this cast
     * reads them back.
     */
    public SocketParams getSocketParams()
    {
        return (SocketParams)_params;
    }
}
