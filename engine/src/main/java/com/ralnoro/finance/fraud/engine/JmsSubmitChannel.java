/*
 * Sends one transaction as a JMS bytes message through a Spring JmsTemplate, then hands the
 * channel back to the pool in myPool. submit reuses the single BytesMessage in message and writes
 * the transaction into it through a reusable output stream inside the MessageCreator callback. The
 * constructor sets neither message nor myPool, so both must be assigned before submit is called.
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

public class JmsSubmitChannel extends OSEChannel  {
  JmsTemplate jmsTemplate;
  Destination destination;
  BytesMessage message;
  JmsBytesOutputStream os;
  public Pool<JmsSubmitChannel> myPool;
  
  
  public JmsSubmitChannel(JmsTemplate template, Destination destination){
    jmsTemplate = template;
    this.destination = destination;
    os = new JmsBytesOutputStream();
    
  }
  
  @Override
  public void submit(Object o) throws InterruptedException {
    final Transaction currentTransaction = (Transaction)o;
    // One-element array so the anonymous callback can record that it has already discarded this
    // channel, which stops the outer catch from discarding it a second time.
    final boolean[] discarded = {false};
    try {
    jmsTemplate.send(destination, new MessageCreator() {
      public Message createMessage(Session session) throws JMSException {
        // Calling reset and then clearBody leaves the reused message empty and writable before the
        // new body is written.
        message.reset();
        message.clearBody();
        os.setMesage(message);
        try {
          MessageContent.CLIENT_INTERNAL.write(os, currentTransaction,  SegmentCodec.NAKED);
        } catch (IOException e) {
          myPool.discard(JmsSubmitChannel.this);
          discarded[0] = true;
          // createMessage cannot throw the checked IOException, so it is rethrown as a
          // JMSException subtype; JmsTemplate then reports it as a runtime exception, which the
          // catch below passes on.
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
    // The channel is recycled only after a send that threw nothing; each failing path discards it
    // instead.
    myPool.recycle(this);
  }

  @Override
  public void close()  {
    
  }

  @Override
  public boolean isValid() {
    return true;
  }

  public JmsTemplate getJmsTemplate() {
    return jmsTemplate;
  }

  public void setJmsTemplate(JmsTemplate jmsTemplate) {
    this.jmsTemplate = jmsTemplate;
  }

  public Destination getDestination() {
    return destination;
  }

  public void setDestination(Destination destination) {
    this.destination = destination;
    
  }

}
