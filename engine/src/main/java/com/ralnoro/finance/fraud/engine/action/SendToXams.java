/*
 * Passes a transaction's fired rules, grouped by alert type, to an XAMSAlertProcessor along with a
 * pool of JMS message creators and the send configuration. start must run before execute, because
 * it builds and starts the pool and creates and starts the processor that execute uses. Each
 * pooled JmsMessageCreator holds one text payload, set through setAlertText, and turns it into a
 * JMS TextMessage.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.alert.XAMSAlertProcessor;
import com.ralnoro.finance.fraud.engine.alert.meta.AlertType;
import com.ralnoro.finance.fraud.engine.alert.meta.RuleInfo;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.action.SendToJmsConfig;
import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.util.ArrayList;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.springframework.jms.core.MessageCreator;

public class SendToXams extends Action {

   protected SendToJmsConfig config = new SendToJmsConfig();
   protected Pool<JmsMessageCreator> messageCreatorPool;
protected XAMSAlertProcessor processor;
	@Override
	public void execute(Transaction txn) {
		ServerTransaction stxn = (ServerTransaction) txn;
	HashMap<AlertType, ArrayList<RuleInfo>> firedRules = stxn.alertService
				.getFiredRulesByAlertType(stxn);
		
	// A null or empty map means no rule fired, so the processor is not called.
	if (firedRules != null && !firedRules.isEmpty()) {
		processor.processAlert(stxn, firedRules, messageCreatorPool, config);
	}
	}


	@Override
	public void start(StartContext ctx) throws Exception {
		super.start(ctx);
		
		messageCreatorPool = createMessageCreatorPool();
		messageCreatorPool.start();
		
		processor = new XAMSAlertProcessor();
		processor.start(ctx);
	}
	
	private Pool<JmsMessageCreator> createMessageCreatorPool() {
		// The pool's sizing is read from config only here, so a config passed to setConfig after
		// start leaves the existing pool unchanged.
		Pool<JmsMessageCreator> pool = new Pool<JmsMessageCreator>(config.channelLimit,
		         config.fairLock, config.concurrencyLevel, config.initialChannelCount)
		   {
		      @Override
				protected JmsMessageCreator create()
		      {
		         return new JmsMessageCreator();
		      }
		   };
		   
		return pool;
	}

	public SendToJmsConfig getConfig() {
		return config;
	}

	public void setConfig(SendToJmsConfig config) {
		this.config = config;
	}

	public static class JmsMessageCreator implements MessageCreator {
		/**
		 * The field is mutable, and createMessage sends whatever text was set last.
		 */
		String alertText;
		@Override
		public Message createMessage(Session session) throws JMSException {
			TextMessage m = session.createTextMessage();
			m.setText(alertText);
			return m;
		}
		
		public void setAlertText(String alertText)
		{
			this.alertText = alertText;
		}
	}
}
