/*
 * Turns an OseMessageService into a blocking request/reply channel: processMessage writes one
 * message and then waits for the reply, optionally logging both as hex. The two public variants
 * differ only in how a read timeout is handled. close and destroy do nothing, and the wrapper
 * reports itself dead only when it holds no service.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.InitTracer;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessage;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessageService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

public class OseWrapper extends InitTracer implements OseWrapperInterface{

    private final static Logger log = Logger.getLogger(OseWrapper.class);
    protected final OseMessageService sms;
    final Charset encoding;

    public OseWrapper(OseMessageService sms, Charset encoding) {
        super();
        this.sms = sms;
        this.encoding = encoding;
    }

    public void close() {
    }

    public void destroy() {
    }

    public boolean isDead() {
        return (sms == null);
    }
    
    public DataInputStream getInputStream(){
        return sms.getInputStream();
    }
    public OseErrorContextInterface getErrorContext(){
        return sms.getErrorContext();
    }
    public DataOutputStream getOutputStream(){
        return sms.getOutputStream();
    }

    public String getIdentifier() {
        return sms.toString();
    }

    public OseMessage processMessage(OseMessage messageSent) throws IOException {
        return processMessage(messageSent,true);    
    }
    /**
     * Gives up after the first read timeout and returns null instead of waiting again.
     */
    public OseMessage processMessageWithinTime(OseMessage messageSent) throws IOException {
        return processMessage(messageSent,false);    
    }
    /**
     * The loop ends on a reply, or after the first timeout when alwtimeout is false. When
     * alwtimeout is true it retries after each timeout until the thread is interrupted. If the
     * thread is already interrupted, the message is still written but no read happens and null is
     * returned.
     */
    private OseMessage processMessage(OseMessage messageSent,boolean alwtimeout) throws IOException {
        OseMessage messageRead = null;
        boolean traceSAS = getTraceScoreIO(getLog());
        if (traceSAS)
            messageSent.logHex(getLog(), "     sending ",getEncoding());
        OseMessage.write(messageSent, getOutputStream());
        // on a read timeout, retry only when alwtimeout is set
        while (!Thread.currentThread().isInterrupted()) {
            try {
                messageRead = OseMessage.read(getInputStream());
                break;
            } catch (SocketTimeoutException se) {
                // Each timeout is reported as a throttled warning with code 5856 through the
                // service's error context.
                getErrorContext().throttleExceptionWarn(getLog(), se, "5856", "0000", "");
                if(!alwtimeout)break;                
            }
        }
        if (traceSAS && messageRead != null)
            messageRead.logHex(getLog(), "    received ",getEncoding());
        return messageRead;
    }

    private Charset getEncoding() {
        return encoding;
    }

    /**
     * Always returns an empty string; getIdentifier gives the service's description instead.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        return sb.toString();
    }

    public OseMessageService getMessageService() {
        return sms;
    }

    public Logger getLog() {
        return log;
    }

}
