/*
 * Contract for a blocking request/reply channel over an OseMessageService, implemented by
 * OseWrapper: one message goes out and one reply comes back. processMessageWithinTime gives up
 * after a single read timeout, while processMessage keeps waiting.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessage;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessageService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface OseWrapperInterface {
    
    public abstract void close();

    public abstract void destroy();

    public abstract DataInputStream getInputStream();

    public abstract DataOutputStream getOutputStream();

    public abstract OseMessage processMessage(OseMessage messageSent) throws IOException;

    public abstract OseMessage processMessageWithinTime(OseMessage messageSent) throws IOException;

    @Override
    public abstract String toString();

    public abstract OseMessageService getMessageService();
    
    public abstract boolean isDead();
    
}
