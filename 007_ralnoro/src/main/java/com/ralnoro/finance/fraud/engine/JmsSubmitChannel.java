/*
 * Sends one reply per call through a JmsTemplate to a fixed destination, reusing the incoming
 * BytesMessage as the body to write into, then hands itself back to the pool it came from. The
 * caller sets myPool and message before each submit, as JmsConnector's JmsClientChannel does. A
 * write failure or any runtime exception from the send discards the channel instead of recycling
 * it.
 */
package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.io.OSEChannel;
import com.ralnoro.finance.fraud.engine.client.io.jms.JmsBytesOutputStream;
import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.SegmentCodec;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.Session;

import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

/**
 * A jms submit channel allows access to the jms replyDestination and replyTemplate for sending responses to.
 */
class JmsSubmitChannel extends OSEChannel {
    private final MessageContent replyMessageContent;
    private final JmsTemplate jmsTemplate;
    private final Destination destination;
    /**
     * One stream per channel, rebound to the current message on each submit.
     */
    private final JmsBytesOutputStream os;
    Pool<JmsSubmitChannel> myPool;
    BytesMessage message;

    JmsSubmitChannel(JmsTemplate template, Destination destination, MessageContent replyMessageContent) {
        this.jmsTemplate = template;
        this.destination = destination;
        this.replyMessageContent = replyMessageContent;
        os = new JmsBytesOutputStream();
    }

    public void submit(Object o) throws InterruptedException {
        final Transaction currentTransaction = (Transaction) o;
        // A one-element array lets the anonymous creator record that it already discarded this
        // channel, so the catch below does not discard it a second time.
        final boolean[] discarded = {false};
        try {
        jmsTemplate.send(destination, new MessageCreator() {
            public Message createMessage(Session session) throws JMSException {
                // reset then clearBody leaves the reused request message empty and writable for
                // the reply body.
                message.reset();
                message.clearBody();
                os.setMesage(message);
                try {
                    replyMessageContent.write(os, currentTransaction, SegmentCodec.NAKED);
                } catch (IOException e) {
                    myPool.discard(JmsSubmitChannel.this);
                    discarded[0] = true;
                    // Throwing a JMSException subtype aborts the send; JmsTemplate converts it to
                    // an unchecked exception, which the outer catch sees.
                    throw new MessageFormatException("Could not write message.");
                    }
                return message;
                }
            });
        } catch (RuntimeException e) {
            if (!discarded[0]) {
                myPool.discard(this);
            }
            throw e;
        }
        // Only a completed send puts the channel back for reuse.
        myPool.recycle(this);
    }

    public void close() {
    }

    public boolean isValid() {
        return true;
    }
}
