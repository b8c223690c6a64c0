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
import javax.jms.MessageFormatException;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.jms.core.MessageCreator;
import org.springframework.jms.listener.AbstractMessageListenerContainer;

/*
 * Send messages and optionally wait for a reply.  Wait for a reply with a MessageListener
 * bound to a reply queue.
 */
public class SendToJmsAction extends Action implements MessageListener  {
	
	/*
	 * Persists for the lifetime of this process.  Our messages can use this to ensure that
	 * we are receiving only messages we sent and not other JMS messages sent on the same queue.
	 * Note that this is transient and must not be relied upon.
	 */
	final String ident = GUID.newGUID();
	
	/**
	 * Set in start from the transaction identity field. Its bytes become the JMS correlation id
	 * and message id of each request, and PeekKey reads the same field back out of replies.
	 */
	Field correlationId;
	protected AbstractMessageListenerContainer listenerContainer;
	protected Pool<JmsMessageCreator> messageCreatorPool = null;
	/**
	 * Keyed by the transaction itself. onMessage removes entries using the shared PeekKey, so a
	 * reply is matched only when the PeekKey equals and hashes like the parked transaction.
	 */
	final ConcurrentMap<ParkableTransaction, ParkableTransaction> pendingTransactions;
	public SendToJmsConfig config = new SendToJmsConfig();
	// by default, we use a jms message selector to filter the reply queue by message ident.
	// that way, other processes' messages are not taken from the queue
	public boolean useMessageSelector = true;
	MessageCodec codec;
	
	Logger logger = LogManager.getLogger(SendToJmsAction.class);
	PeekKey peekKey;
	
	/**
	 * A MessageCreator sets the message content
	 *
	 */
	private class JmsMessageCreator implements MessageCreator {
		
		// stream that wraps a BytesMessage
		final JmsBytesOutputStream os = new JmsBytesOutputStream();
	
		Transaction txn;
		
		public JmsMessageCreator() {
		}
		
		/**
		 * This is called by .send within the request thread
		 */
		@Override
		public Message createMessage(Session session)
			throws JMSException 
		{
			// create the message and point the output stream at it
			BytesMessage m = session.createBytesMessage();
			// The creator and its stream are pooled and reused, so the stream must be pointed at
			// the new message before anything is written.
			os.setMesage(m);
			try {
				// copy the correlation id to the message hdr
				byte[] buf = new byte[correlationId.length];
				correlationId.getByteArray(txn, buf, 0);
				
				m.setJMSCorrelationIDAsBytes(buf);
				// The message id is built from the same bytes, decoded with the platform default
				// charset.
				m.setJMSMessageID(new String(buf));
				// The reply listener's selector in start filters on this property.
				m.setStringProperty("ident", ident);
				
				// write message content
				config.messageContent.write(os, txn, SegmentCodec.NAKED);
			}
			catch (IOException e) {
				// The IOException is turned into a JMSException so it can leave createMessage. The
				// cause is not attached.
				throw new MessageFormatException("Could not write message.");
			}
			return m;
		}
		
		public void setTransaction(Transaction txn) {
			this.txn = txn;
		}
	}
	
	public SendToJmsAction() {
		this.pendingTransactions = new ConcurrentHashMap<ParkableTransaction, ParkableTransaction>();
	}
	
	@Override
	public void execute(Transaction txn) {
		// The creator holds the transaction only for this send. It is recycled in finally even
		// when the send throws.
		JmsMessageCreator creator = messageCreatorPool.next();
		creator.setTransaction(txn);
		
		try {
			// A reply is awaited only when a listener container is configured. Any transaction
			// needing a response must then be a ParkableTransaction.
			if (listenerContainer!=null && txn.responseRequired()) {
				sendExpectingResponse(creator, (ParkableTransaction)txn);
			}
			else {
				sendExpectingNoResponse(creator);
			}
		}
		finally {
			messageCreatorPool.recycle(creator);
		}
	}
	
	private void sendExpectingNoResponse(JmsMessageCreator creator) {
		config.jmsTemplate.send(config.destination, creator);
	}
	
	private void sendExpectingResponse(JmsMessageCreator creator, ParkableTransaction ptxn) {
		// The thread is registered and the entry added before sending. A reply that arrives before
		// parking still finds its transaction instead of being logged as unmatched.
		ptxn.setPendingThread();
		// A second in-flight transaction with an equal key is rejected, and its message is never
		// sent.
		ParkableTransaction prev = pendingTransactions.putIfAbsent(ptxn, ptxn);
		if (prev!=null) {
			throw new ClientException("a pending transaction already exists with the transactionId in field "+SystemProperty.TRANSACTION_ID_FIELD.value + ": " + ptxn);
		}
		
		try {
			config.jmsTemplate.send(config.destination, creator);
		}
		catch (RuntimeException e) {
			pendingTransactions.remove(ptxn);
			throw e;
		}
		
		try {
			// Fixed wait of 5000 ms, which is 5,000,000,000 ns.
			long time = TimeUnit.NANOSECONDS.convert(5000, TimeUnit.MILLISECONDS);
			ptxn.parkThreadInterruptibly(this, time);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			// The entry is dropped so a late reply is logged as unmatched rather than decoded into
			// a transaction whose caller has gone.
			pendingTransactions.remove(ptxn);
			throw new ClientException("interrupted", e);
		}
		catch (ClientException e) {
			pendingTransactions.remove(ptxn);
			throw e;
		}
	}

	/**
	 * Handle receiving replies from the reply queue.
	 * <p>
	 * This is called by the queue container consumer thread.
	 * <p>
	 * TODO declare what Exceptions are possible to be thrown here
	 *  Default error handler logs exceptions as ERROR.  We aren't logging those here.
	 */
	@Override
	public void onMessage(Message message) {
		ByteBuf byteBuf = null;
		try {
			BytesMessage bmessage = (BytesMessage)message;
			// The whole body is read at once. Its length is cast to int.
			int length = (int) bmessage.getBodyLength();
			byte[] body = new byte[length];
			// TODO how to set the bodyLength on the BytesMessage?
			bmessage.readBytes(body);
			byteBuf = Unpooled.wrappedBuffer(body);
			ByteBufInputStream bbis = new ByteBufInputStream();
			bbis.buf = byteBuf;
			
			// peekKey is one shared instance overwritten for each message, so this relies on
			// replies being handled one at a time.
			peekKey.peek(bbis);
			ParkableTransaction txn = pendingTransactions.remove(peekKey);
			if (txn==null) {
				// we got a message back that does not match what we are expecting.
				// this is a problem.  ignore it and move on
				// TODO dump off an alert
				logger.warn("Found a message in the queue that didn't match a sent message: "+peekKey + ": " + bmessage.getStringProperty("ident"));
			}
			else {
				try {
					// A decode failure is only logged. The transaction is still unparked, so the
					// sender does not wait out the full timeout.
					codec.decode(bbis, txn);
				}
				catch (IOException e) {
					logger.error("error decoding");
				}
				if (listenerContainer!=null) {
					txn.unpark();
				}
			}
		} catch (JMSException e) {
			// TODO continue??  if failed entirely within encoding into a JMS message object, we could have a problem where we're
			// stuck not ever getting any of the messages on the queue.
			e.printStackTrace();
		}
		finally {
			if (byteBuf != null) {
				// Released in finally so the wrapped buffer is freed on every path, including a
				// JMSException.
				byteBuf.release();
			}
		}
	}
	
	private Pool<JmsMessageCreator> createMessageCreatorPool() {
		Pool<JmsMessageCreator> pool = new Pool<JmsMessageCreator>(config.channelLimit, config.fairLock, config.concurrencyLevel, config.initialChannelCount) {
			@Override
			protected JmsMessageCreator create() {
				return new JmsMessageCreator();
			}
		};
		
		return pool;
	}
	
	@Override
	public void start(StartContext ctx) throws Exception {
		correlationId = ctx.getMessageApiEncoding().transactionIdentityField;

		// the peekKey is where the MessageListener looks for a correlation id
		// it doesn't need to be a transaction id, this is just what this example code uses.
		codec = new MessageCodec(TransactionCodec.NAKED, ctx.getMessageApiEncoding());
		int messageOffset = codec.transactionCodec.getMessageOffset();
		int smhLen = codec.apie.api.getSegment(SegmentType.SMH).getLength();
		// The key is read after the message offset plus the SMH segment length. For example,
		// offset 0 and an SMH of 32 bytes start the search at byte 32.
		peekKey = new PeekKey(correlationId, messageOffset + smhLen);
		
		messageCreatorPool = createMessageCreatorPool();
		messageCreatorPool.start();

		if (listenerContainer!=null) {
			listenerContainer.setMessageListener(this);
			if (useMessageSelector) {
				// Set before the container starts, so only replies carrying this process's ident
				// are consumed.
				listenerContainer.setMessageSelector("ident='"+ident+"'");
			}
			logger.info("message selector: "+listenerContainer.getMessageSelector());

			// TODO confirm that the listener has started before stockpiling the connection pool
			listenerContainer.start();
		}
	}
	
	@Override
	public void shutdown() {
		if (listenerContainer!=null) {
			// The listener is stopped before the creator pool, so no reply is handled during pool
			// shutdown.
			listenerContainer.shutdown();
		}
		if (messageCreatorPool!=null) {
			messageCreatorPool.shutdown();
		}
	}

	public AbstractMessageListenerContainer getListenerContainer() {
		return listenerContainer;
	}

	public void setListenerContainer(AbstractMessageListenerContainer listenerContainer) {
		this.listenerContainer = listenerContainer;
	}

	public void setUseMessageSelector(boolean useMessageSelector) {
		this.useMessageSelector = useMessageSelector;
	}

	public SendToJmsConfig getConfig() {
		return config;
	}

	public void setConfig(SendToJmsConfig config) {
		this.config = config;
	}

}
