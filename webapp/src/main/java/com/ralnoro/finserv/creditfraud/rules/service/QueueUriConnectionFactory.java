package com.ralnoro.finserv.creditfraud.rules.service;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.Session;

/**
 * The JMS connection factory of the console transactions (bean jmsFactory): connections of the
 * application's ActiveMQ broker whose sessions take IBM MQ queue URIs such as
 * "queue:///AGS.DATA?targetClient=1", which TranDataService sends to, as the queue they name
 * (AGS.DATA). ActiveMQ alone would take the whole URI for the queue name.
 */
public class QueueUriConnectionFactory implements ConnectionFactory {

	private static final String QUEUE_URI_PREFIX = "queue://";

	private final ConnectionFactory target;

	public QueueUriConnectionFactory(ConnectionFactory target) {
		this.target = target;
	}

	/**
	 * "queue://QM/NAME?options" and "queue:///NAME?options" give NAME; other names are kept.
	 */
	static String queueName(String name) {
		if (name == null || !name.startsWith(QUEUE_URI_PREFIX)) {
			return name;
		}
		String queue = name.substring(QUEUE_URI_PREFIX.length());
		queue = queue.substring(queue.indexOf('/') + 1);
		int options = queue.indexOf('?');
		return options < 0 ? queue : queue.substring(0, options);
	}

	@Override
	public Connection createConnection() throws JMSException {
		return (Connection) wrap(target.createConnection(), Connection.class);
	}

	@Override
	public Connection createConnection(String userName, String password) throws JMSException {
		return (Connection) wrap(target.createConnection(userName, password), Connection.class);
	}

	@Override
	public JMSContext createContext() {
		return target.createContext();
	}

	@Override
	public JMSContext createContext(String userName, String password) {
		return target.createContext(userName, password);
	}

	@Override
	public JMSContext createContext(String userName, String password, int sessionMode) {
		return target.createContext(userName, password, sessionMode);
	}

	@Override
	public JMSContext createContext(int sessionMode) {
		return target.createContext(sessionMode);
	}

	/** The connection's sessions are wrapped in turn; a session's createQueue reads the URI. */
	private static Object wrap(Object delegate, Class<?> type) {
		InvocationHandler handler = (proxy, method, args) -> {
			if (type == Session.class && method.getName().equals("createQueue") && args != null && args.length == 1) {
				args = new Object[] { queueName((String) args[0]) };
			}
			Object result;
			try {
				result = method.invoke(delegate, args);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			}
			return result instanceof Session && type == Connection.class ? wrap(result, Session.class) : result;
		};
		return Proxy.newProxyInstance(QueueUriConnectionFactory.class.getClassLoader(), new Class<?>[] { type }, handler);
	}
}
