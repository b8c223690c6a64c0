/*
 * Sends each transaction as a JMS BytesMessage through the config's JmsTemplate. When a listener
 * container is set and the transaction needs a response, the sender is parked until the reply is
 * decoded into the same transaction object. Each outgoing message carries the identity field's
 * bytes as correlation and message ID, plus an "ident" property used as the listener's selector.
 * onMessage reads the id from the reply body, removes the matching pending entry, decodes the
 * reply and unparks the waiting thread. start must run before execute: it builds the codec, the
 * peek key and the creator pool, and starts the listener.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.entities.GUID;
import com.ralnoro.finance.fraud.engine.client.ClientException;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.io.jms.JmsBytesOutputStream;
import com.ralnoro.finance.fraud.engine.client.io.netty.ByteBufInputStream;
import com.ralnoro.finance.fraud.engine.client.utils.ParkableTransaction;
import com.ralnoro.finance.fraud.engine.client.utils.PeekKey;
import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.SegmentCodec;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.SystemProperty;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.field.Field;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.jms.core.MessageCreator;
import org.springframework.jms.listener.AbstractMessageListenerContainer;

/** Sends a message to the fraud engine via a JMS queue.  Receives a response, if one is specified.
 * <p>The incoming and outgoing messages are considered to have a transactionId field in common.
 */
public class SendToJmsAction extends Action implements MessageListener {
	private static final Logger logger = LogManager.getLogger(SendToJmsAction.class);

	final String ident = GUID.newGUID();  // assigned to each outgoing message (as a stringproperty) and used as a messageSelector on the queue
	final SendToJmsConfig config = new SendToJmsConfig();
    private AbstractMessageListenerContainer listenerContainer;
    /**
     * Maps each waiting transaction to itself. onMessage removes entries with a PeekKey, so a
     * reply matches only a transaction that key compares equal to.
     */
    private final ConcurrentMap<ParkableTransaction,ParkableTransaction> pendingTransactions;
    private Pool<JmsMessageCreator> messageCreatorPool = null;
    private PeekKey peekKey;  // sent JMS message correlationId, used to match incoming messages
    private MessageCodec codec;
    private boolean useMessageSelector = true;

	// JMS correlation id/transaction id field. same for incoming and outgoing messages.
    Field correlationId;

    public SendToJmsAction(){
        pendingTransactions = new ConcurrentHashMap<ParkableTransaction,ParkableTransaction>();
    }
    
    @Override public void execute(Transaction txn){
		// A creator holds one transaction at a time; the finally block returns it to the pool even
		// when the send throws.
		JmsMessageCreator creator = messageCreatorPool.next();
		creator.setTransaction(txn);
		try {
			// Replies are awaited only when a listener container is configured; in that case the
			// cast needs a ParkableTransaction.
			if (listenerContainer != null && txn.responseRequired())
				sendExpectingResponse(creator, (ParkableTransaction)txn);
			else
				sendExpectingNoResponse(creator);
		} finally {
			messageCreatorPool.recycle(creator);
		}
    }

    private void sendExpectingNoResponse(JmsMessageCreator creator){
		config.jmsTemplate.send(config.destination, creator);    	
    }

    private void sendExpectingResponse(JmsMessageCreator creator, ParkableTransaction ptxn){
		// The waiting thread is recorded before the transaction is registered and sent, so a reply
		// handled straight after the send already has a thread to unpark.
		ptxn.setPendingThread();
		// A second transaction with the same id is refused before anything is sent.
		ParkableTransaction prev = pendingTransactions.putIfAbsent(ptxn, ptxn);
		if (prev != null)
			throw new ClientException("a pending transaction already exists with the transactionId in field " + SystemProperty.TRANSACTION_ID_FIELD.value + ": " + ptxn);
		try {
			config.jmsTemplate.send(config.destination, creator);
		} catch(RuntimeException e){
			// Removed on send failure, so the id can be used again and no reply is expected for
			// it.
			pendingTransactions.remove(ptxn);
			throw e;
		}
		try {
			// fixme: create config values for these
			long time = TimeUnit.NANOSECONDS.convert(5000, TimeUnit.MILLISECONDS);
			ptxn.parkThreadInterruptibly(this, time);
		} catch(InterruptedException e){
			// Keeps the interrupt status and drops the entry, so a late reply is logged as
			// unmatched rather than decoded into an abandoned transaction.
			Thread.currentThread().interrupt();
			pendingTransactions.remove(ptxn);
			throw new ClientException("interrupted", e);
		} catch (ClientException e){
			pendingTransactions.remove(ptxn);
			throw e;
		}
	}

	// reads transactions from the queue, with or without message selector
	@Override public void onMessage(Message message) {
		ByteBuf byteBuf = null;
		try {
			BytesMessage bmessage = (BytesMessage)message;

			int length = (int)bmessage.getBodyLength();
			byte[] body = new byte[length];
			bmessage.readBytes(body);
			byteBuf = Unpooled.wrappedBuffer(body);
			ByteBufInputStream bbis = new ByteBufInputStream();
			bbis.buf = byteBuf;
			// Reads the transaction id at the offset computed in start: the message offset plus
			// the SMH segment's fixed length.
			peekKey.peek(bbis);
			// Removing the entry means each reply releases at most one waiting transaction; a
			// second reply with the same id is logged as unmatched.
			ParkableTransaction txn = pendingTransactions.remove(peekKey);
			if (txn == null)
				logger.warn("Found a message in the queue that didn't match a sent message: " + peekKey + ": " + bmessage.getStringProperty("ident"));
			else {
				
				try {
					// fixme: something with transaction decode exceptions						
					codec.decode(bbis, txn);
				} catch(IOException e){
					logger.error("error decoding", e);
				}
				if (listenerContainer != null)
					txn.unpark();
			}
		} catch(JMSException e){
			logger.warn("An error occured reading a transaction.", e);
		} finally {
        	if (byteBuf != null)
        		byteBuf.release();
    	}
	}

	private Pool<JmsMessageCreator> createMessageCreatorPool(){
		Pool<JmsMessageCreator> pool = new Pool<JmsMessageCreator>(config.channelLimit, config.fairLock, config.concurrencyLevel, config.initialChannelCount){
			@Override protected JmsMessageCreator create(){ return new JmsMessageCreator(); }
		};
		return pool;
	}
	
	/**
	 * Builds one BytesMessage for the transaction set just before the send; since creators are
	 * pooled, each instance serves one send at a time.
	 */
	private class JmsMessageCreator implements MessageCreator {
		Transaction txn;
		JmsBytesOutputStream os = new JmsBytesOutputStream();
		
		@Override public Message createMessage(Session session) throws JMSException {
			BytesMessage m = session.createBytesMessage();
			os.setMesage(m);
			try {
				// The identity field's raw bytes become both the correlation ID and the message
				// ID; the latter is decoded with the platform default charset.
				byte[] buf = new byte[correlationId.length];
				correlationId.getByteArray(txn, buf, 0);
				m.setJMSCorrelationIDAsBytes(buf);
				m.setJMSMessageID(new String(buf));
				m.setStringProperty("ident", ident); // for message selector
				config.messageContent.write(os, txn, SegmentCodec.NAKED);
				return m;
			} catch(IOException e){
				// A stream failure is unwrapped to the JMSException it carries, so JmsTemplate
				// reports a JMS error.
				throw (JMSException)e.getCause();
			}
		}
		
		public void setTransaction(Transaction txn){
			this.txn = txn;
		}
		
	}

    @Override
    public void start( StartContext ctx ) throws Exception {
   		// Order matters: the codec and the peek key must exist before the listener starts, because
   		// onMessage uses both from its first reply.
   		this.correlationId = ctx.getMessageApiEncoding().transactionIdentityField;
		this.codec = new MessageCodec(TransactionCodec.NAKED, ctx.getMessageApiEncoding());
		int messageOffset = codec.transactionCodec.getMessageOffset();
		int smhLen = codec.apie.api.getSegment(SegmentType.SMH).getInvariantLength();
		this.peekKey = new PeekKey(correlationId, messageOffset + smhLen);
		this.messageCreatorPool = createMessageCreatorPool();
        messageCreatorPool.start();
    	if (listenerContainer != null){
    		listenerContainer.setMessageListener(this);
    		if (useMessageSelector)
    			listenerContainer.setMessageSelector("ident='" + ident + "'");
    		logger.info("message selector: " + listenerContainer.getMessageSelector());
    		listenerContainer.start();
    	}
    }
    
	@Override public void shutdown(){
		// these can cause onMessage to be skipped, but they turn the message listener off.
		if (listenerContainer != null)
			listenerContainer.shutdown();
		if (messageCreatorPool != null)
			messageCreatorPool.shutdown();
	}
	
	public AbstractMessageListenerContainer getListenerContainer() { return listenerContainer; }
	/**
	 * Must be set before start for replies to be awaited; without it every send goes out without
	 * waiting.
	 */
	public void setListenerContainer(AbstractMessageListenerContainer listenerContainer) { this.listenerContainer = listenerContainer; }
    
	public void setUseMessageSelector(boolean useMessageSelector){ this.useMessageSelector = useMessageSelector; }

	public SendToJmsConfig getConfig(){ return config; }
	
}
