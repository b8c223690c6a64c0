/*
 * Each test gets a connection to an embedded ActiveMQ broker and a responder that consumes
 * SCORE.REQUEST and replies in upper case. It also gets a BaseMessagingDAO whose message
 * definitions are looked up by name. sendAndReceive is checked against the responder's reply. send
 * is checked by reading the target queue directly. An unknown name is checked against a null
 * result. tearDown closes the responder connection after every test.
 */
package com.ralnoro.finserv.creditfraud.common.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jms.core.JmsTemplate;

import com.ralnoro.finserv.creditfraud.common.jms.MQMessageSelector;

/**
 * Sends requests as DAO calls over JMS (embedded broker): a one-way send and a request/reply
 * matched by correlation id.
 */
public class BaseMessagingDAOTest {

    private ActiveMQConnectionFactory factory;
    private Connection responder;
    private BaseMessagingDAO dao;

    @Before
    public void setUp() throws Exception {
        factory = new ActiveMQConnectionFactory("vm://common-test?broker.persistent=false&broker.useJmx=false");
        // a service that answers each request on its reply-to queue, in upper case
        responder = factory.createConnection();
        final Session session = responder.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageConsumer consumer = session.createConsumer(new ActiveMQQueue("SCORE.REQUEST"));
        // The producer has no fixed destination, so each reply can go to whatever reply-to queue
        // its request names.
        final MessageProducer producer = session.createProducer(null);
        consumer.setMessageListener((Message m) -> {
            try {
                TextMessage reply = session.createTextMessage(((TextMessage) m).getText().toUpperCase());
                // The reply carries the request's JMSMessageID as its correlation id, which is
                // what the request/reply is matched on.
                reply.setJMSCorrelationID(m.getJMSMessageID());
                producer.send(m.getJMSReplyTo(), reply);
            } catch (Exception e) {
                // A MessageListener cannot throw a checked JMSException, so failures are rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });
        // The connection must be started before its consumer receives any message.
        responder.start();

        JmsTemplate template = new JmsTemplate(factory);
        // Thirty seconds bounds how long sendAndReceive waits for a reply.
        template.setReceiveTimeout(30000);
        dao = new BaseMessagingDAO();
        dao.setJmsTemplate(template);
        dao.setMessageSelector(new MQMessageSelector());
        // "score" has a reply queue and is used with sendAndReceive. "audit" has none and is used
        // with the one-way send.
        dao.setMessages(Arrays.asList(
                new MessageDefinition("score", new ActiveMQQueue("SCORE.REQUEST"), new ActiveMQQueue("SCORE.REPLY"), null),
                new MessageDefinition("audit", new ActiveMQQueue("AUDIT"), null, null)));
    }

    @After
    public void tearDown() throws Exception {
        responder.close();
    }

    @Test
    public void sendAndReceiveMatchesReply() {
        assertEquals("TXN 42", dao.sendAndReceive("score", "txn 42"));
        // A second request right after the first checks that each call gets its own reply and not
        // a leftover one.
        assertEquals("TXN 43", dao.sendAndReceive("score", "txn 43"));
    }

    @Test
    public void sendPutsMessageOnQueue() throws Exception {
        dao.send("audit", "login alice");
        JmsTemplate reader = new JmsTemplate(factory);
        reader.setReceiveTimeout(30000);
        assertEquals("login alice", reader.receiveAndConvert(new ActiveMQQueue("AUDIT")));
    }

    @Test
    public void unknownMessageIsNotSent() {
        // No definition is named "nosuch", so the call yields null.
        assertNull(dao.sendAndReceive("nosuch", "x"));
    }
}
