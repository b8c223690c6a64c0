/*
 * Sends objects to JMS destinations, one-way or as request and reply, using message definitions
 * looked up by name. Each definition supplies the send and reply destinations, a check on the
 * request, an optional modifier for request and response, and an optional JmsTemplate that
 * replaces the shared one. For a request and reply, the outgoing message is captured while it is
 * sent and given a reply-to destination. The configured MessageSelector then turns the sent
 * message into a selector, and the reply is received and converted with it. Spring JMS failures
 * are wrapped in DataAccessRuntimeException.
 */
package com.ralnoro.finserv.creditfraud.common.persistence;

import com.ralnoro.finserv.creditfraud.common.jms.MessageSelector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessagePostProcessor;

public class BaseMessagingDAO implements MessagingDAO {
    
    private static final Logger log = LogManager.getLogger(BaseMessagingDAO.class);
    /**
     * Read once when the class loads, so changing the log level later does not turn the duration
     * logging on or off.
     */
    private static final boolean DEBUG = log.isDebugEnabled();

    /**
     * Maps each message name to its definition. A name listed twice in setMessages keeps the later
     * definition, because put replaces the earlier entry.
     */
    protected Map<String, MessageDefinition> _messages = new HashMap<String, MessageDefinition>();
    protected JmsTemplate _jmsTemplate;
    protected MessageSelector _messageSelector;

    public void setMessageSelector(MessageSelector messageSelector) {
        if(messageSelector == null) {
            throw new IllegalArgumentException("messageSelector cannot be null");
        }
        _messageSelector = messageSelector;
    }

    /**
     * Expects messageName to be registered, since the definition is read without a null check. A
     * template set on the definition wins; otherwise the shared _jmsTemplate is used.
     */
    protected JmsTemplate getJmsTemplate(String messageName) {
        JmsTemplate jmsTemplateOverride = _messages.get(messageName).getJmsTemplate();
        if(jmsTemplateOverride != null) {
            return jmsTemplateOverride;
        }
        return _jmsTemplate;
    }

    public void setJmsTemplate(JmsTemplate jmsTemplate) {
        this._jmsTemplate = jmsTemplate;
    }

    public void setMessages(List<MessageDefinition> messages) {
        for (MessageDefinition md : messages) {
            _messages.put(md.getName(), md);
        }
    }

    /**
     * True when the name has no definition or the definition rejects the request. Callers check
     * this first, so the getters below can assume the definition exists.
     */
    protected boolean cannotSendMessage(final String messageName, Object request) {
        MessageDefinition mdef = _messages.get(messageName);
        return (mdef == null) || ( ! mdef.isValidRequest(request));
    }
    
    protected Destination getSendDestination(final String messageName) {
        return _messages.get(messageName).getSendDestination();
    }
    
    protected Destination getRecvDestination(final String messageName) {
        return _messages.get(messageName).getRecieveDestination();
    }
    
    protected MessageModifier getMessageModifier(final String messageName) {
        return _messages.get(messageName).getMessageModifier();
    }
    
    /**
     * With no modifier the request is returned unchanged; otherwise whatever the modifier returns
     * is sent in its place.
     */
    protected Object modifyRequestIfNecessary(final String messageName, Object request) {
        if(getMessageModifier(messageName) != null) {
            return getMessageModifier(messageName).modifyRequest(request);
        } else {
            return request;
        }
    }
    
    protected Object modifyResponseIfNecessary(final String messageName, Object response) {
        if(getMessageModifier(messageName) != null) {
            return getMessageModifier(messageName).modifyResponse(response);
        } else {
            return response;
        }
    }

    @Override
    public void send(final String messageName, Object request) throws DataAccessRuntimeException {
        // An unknown name or a rejected request makes the send a silent no-op, not an error.
        if (cannotSendMessage(messageName, request) ) {
            return;
        }
        try {
            final Destination sendD = getSendDestination(messageName);
            request = modifyRequestIfNecessary(messageName, request);
            long st = System.currentTimeMillis();
            getJmsTemplate(messageName).convertAndSend(sendD, request);
            long ed = System.currentTimeMillis();
            if(DEBUG) {
                log.debug("convertAndSend duration:  "+(ed - st)+" ms");
            }
        } catch (JmsException e) {
            throw new DataAccessRuntimeException(e);
        }
    }

    
    @Override
    public Object sendAndReceive(final String messageName, Object request) throws DataAccessRuntimeException {
        // Here the same case returns null, which a caller cannot tell apart from an empty reply.
        if (cannotSendMessage(messageName, request)) {
            return null;
        }
        try {
            final Destination sendD = getSendDestination(messageName);
            final Destination recvD = getRecvDestination(messageName);
            // A new processor is made for each call, so the message it captures belongs only to
            // this send.
            final MessageProcessor messageProcessor = new MessageProcessor(recvD);
            request = modifyRequestIfNecessary(messageName, request);
            long st = System.currentTimeMillis();
            getJmsTemplate(messageName).convertAndSend(sendD, request, messageProcessor);
            long ed = System.currentTimeMillis();
            if(DEBUG) {
                log.debug("convertAndSend duration:  "+(ed - st)+" ms");
            }
            // This step must follow the send: the processor holds the message only after
            // postProcessMessage has run, and the message ID is assigned by the send. Requires
            // setMessageSelector to have been called.
            final String messageSelection = _messageSelector.getMessageSelection(messageProcessor.getProcessedMessage());
            st = System.currentTimeMillis();
            // Spring's receiveSelectedAndConvert waits up to the template's receive timeout and
            // returns null if no matching reply arrives; that null is still passed to the response
            // modifier.
            Object response = getJmsTemplate(messageName).receiveSelectedAndConvert(recvD, messageSelection);
            ed = System.currentTimeMillis();
            if(DEBUG) {
                log.debug("receiveSelectedAndConvert duration:  "+(ed - st)+" ms");
            }
            response = modifyResponseIfNecessary(messageName, response);
            return response;
        } catch (JmsException e) {
            throw new DataAccessRuntimeException(e);
        }
    }

    private void setMessageHeaders(Message m, Map<String, String> headers) throws JMSException {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> e : headers.entrySet()) {
            m.setStringProperty(e.getKey(), e.getValue());
        }
    }

    /**
     * Spring calls postProcessMessage after converting the request and before sending it. That
     * lets this class keep a reference to the real outgoing message and set where the reply should
     * go.
     */
    private class MessageProcessor implements MessagePostProcessor {

        Destination _recvDestination;
        Message _processedMessage;

        public MessageProcessor(final Destination recvDestination) {
            _recvDestination = recvDestination;
        }

        public Message postProcessMessage(final Message message) throws JMSException {
            _processedMessage = message;
            message.setJMSReplyTo(_recvDestination);
            return message;
        }
        
        public Message getProcessedMessage() {
            return _processedMessage;
        }
    }

}
