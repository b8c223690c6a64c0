/*
 * Sends fraud alert XML as JMS text messages to an XAMS queue, set up from AGS properties. The
 * no-argument constructor runs init, which loads a factory class by reflection. An
 * MQConnectionFactory is configured from the parsed provider URL, while an InitialContextFactory
 * is used for a JNDI lookup. Both paths end in configDestination, which opens the connection,
 * session, queue and producer that sendAlert uses. Callers should call close when done; while a
 * generatedXml list is set, alerts go into it and are not sent.
 */
package com.ralnoro.finserv.creditfraud.ags.xams;

import com.ibm.mq.jms.MQConnectionFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;
import com.ralnoro.finserv.creditfraud.ags.startup.Controller;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.spi.InitialContextFactory;

import org.apache.log4j.Logger;

public class XAMSMessageSender implements Constants {
	
	protected static final Logger log = LogManager.getLogger(XAMSMessageSender.class, LogManager.LogComponent.MESSAGEPROC);

    /**
     * Format that parseProviderUrl expects for the provider URL, quoted in its error messages.
     */
    public static final String WEBSPHERE_MQ_PROVIDER_URL_TEMPLATE = "host:port/channel";
    
	private String factoryClassName;
	private String providerUrl;
	private String queueManager;
	private String queue;
	private String trustStore;
	private String keyStore;
	private String keyStorePassword;
	private String cipherSuite;
	/**
	 * Filled from properties in init, with null turned into false so later unboxing cannot fail.
	 */
	private Boolean fipsRequired;
	private Boolean xamsUseBindingsMode;

    private MQConnectionFactory mqConnFactory;
    private String host;
    private String channel;
    private int port;

	private ConnectionFactory jmsConnFactory;
	private Connection jmsConnection;
	private Session jmsSession;
	private Queue jmsQueue;
	private MessageProducer jmsProducer;
	
	/**
	 * While non-null, sendAlert appends alerts here instead of sending them.
	 */
	private List<String> generatedXml = null;
	
	public XAMSMessageSender() throws ServiceException{
		init();
	}
	

	/**
	 * Uses a session and producer owned by the caller and skips init, so no connection is held and
	 * close only closes the given session.
	 */
	public XAMSMessageSender(Session jmsSession, MessageProducer producer) throws ServiceException{
		this.jmsSession = jmsSession;
		this.jmsProducer = producer;
	}
	
	/**
	 * Closes the session before its connection inside one try; any failure is logged as a warning
	 * and not thrown.
	 */
	public void close() {
		try {
			if( jmsSession != null ) {
				jmsSession.close();
			}
			if( jmsConnection != null ) {
				jmsConnection.close();
			}
		}
		catch(Exception e) {
			log.warn("Error closing JMS connections " + e.getMessage());
		}
	}

	public void setGeneratedXml(List<String> gx) {
		this.generatedXml = gx;
	}
	public List<String> getGeneratedXml() {
		return this.generatedXml;
	}

	/**
	 * The factory class, provider URL and queue are required and raise ServiceException if empty;
	 * the queue manager, SSL settings and flags are optional.
	 */
	private void init() throws ServiceException
	{
		log.info("Setting up xams remote destination.");
		
		PropertyHelper propHelper = ServiceFactory.getInstance().getPropertyHelper();

		factoryClassName = propHelper.getProperty("ags_xams_jms_provider_factory");
		if(StringUtils.isEmpty(factoryClassName)) {
			throw new ServiceException("Property " + "ags_xams_jms_provider_factory" + " is not set.");
		}

		providerUrl = propHelper.getProperty("ags_xams_jms_provider_url");
		if(StringUtils.isEmpty(providerUrl)) {
			throw new ServiceException("Property " + "ags_xams_jms_provider_url" + " is not set.");
		}

		queueManager = propHelper.getProperty("ags_xams_mq_queue_manager");
		
		queue = propHelper.getProperty("ags_xams_jms_queue");
		if(StringUtils.isEmpty(queue)) {
			throw new ServiceException("Property " + "ags_xams_jms_queue" + " is not set.");
		}

		trustStore = propHelper.getProperty("ags_xams_ssl_trustStore");
		keyStore = propHelper.getProperty("ags_xams_ssl_keyStore");
		// The keystore password comes from the controller's properties, not from the property
		// helper.
		keyStorePassword = Controller.getProperties().getXamsKeystorePassword();
		cipherSuite = propHelper.getProperty("ags_xams_ssl_cipher_suite");
		fipsRequired = propHelper.getBooleanProperty("ags_xams_ssl_fips_required");
		fipsRequired = (fipsRequired == null ? false : fipsRequired.booleanValue());
		
		xamsUseBindingsMode = propHelper.getBooleanProperty("ags_xams_use_bindings_mode");
		xamsUseBindingsMode = (xamsUseBindingsMode == null ? false : xamsUseBindingsMode.booleanValue());

		if(StringUtils.isEmpty(queue)) {
			throw new ServiceException("Property " + "ags_xams_jms_queue" + " is not set.");
		}

		try {
            // The factory is built through its public no-argument constructor, and its runtime
            // type picks the MQ or the JNDI branch below.
            Class<?> cl = Class.forName(factoryClassName);
            Constructor<?> co = cl.getConstructor();
            Object factory = co.newInstance();
            if (factory instanceof MQConnectionFactory) {
            	mqConnFactory = (MQConnectionFactory)factory;
    
                // Sets host, port and channel, and throws if the URL cannot supply a host and a
                // channel.
                parseProviderUrl();
                
                if (! StringUtil.isEmptyIgnoreSpace(trustStore))
                {
                    // These are JVM-wide system properties, so they also affect every other SSL
                    // connection in the process.
                    System.setProperty("javax.net.ssl.trustStore", trustStore);
                }
                
                // The keystore is set only when both the path and the password are non-blank.
                if (!StringUtil.isEmptyIgnoreSpace(keyStore) && !StringUtil.isEmptyIgnoreSpace(keyStorePassword))
                {
                    System.setProperty("javax.net.ssl.keyStore", keyStore);
                    System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
                }
                
                mqConnFactory.setHostName(host);
                mqConnFactory.setQueueManager(queueManager);
                mqConnFactory.setChannel(channel);
                mqConnFactory.setPort(port);
                
	            if(xamsUseBindingsMode)	{	
                    // bindings transport
                    mqConnFactory.setTransportType(0); 
                    log.info("XAMS Connecting to MQ via Bindings Mode");
	            }
	            else {
                    // client TCP/IP transport
                    mqConnFactory.setTransportType(1); 
                    log.info("XAMS Connecting to MQ via Client Mode");
	            }
                
                // The FIPS flag is applied only together with a non-blank cipher suite.
                if (!StringUtil.isEmptyIgnoreSpace(cipherSuite))
                {
                    mqConnFactory.setSSLCipherSuite(cipherSuite);
                    mqConnFactory.setSSLFipsRequired(fipsRequired);
                }
                
                // Builds an MQ queue URI from the configured queue name with a targetClient
                // option, which the session then resolves in createQueue.
                String dest = "queue:///" + queue + "?targetClient=1";
                configDestination(mqConnFactory, dest);
            }
            else if (factory instanceof InitialContextFactory) {
                if (! StringUtil.isEmptyIgnoreSpace(trustStore))
                {
                    System.setProperty("javax.net.ssl.trustStore", trustStore);
                }
                
            	if(!StringUtil.isEmptyIgnoreSpace(keyStore) && !StringUtil.isEmptyIgnoreSpace(keyStorePassword))
            	{
            		System.setProperty("javax.net.ssl.keyStore", keyStore);
            		System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
            	}
            	
                Properties env = new Properties();       
                env.put(Context.INITIAL_CONTEXT_FACTORY, factoryClassName);
                env.put(Context.PROVIDER_URL, providerUrl);
                // The JNDI context is built from the factory class name and the raw provider URL;
                // the URL is not parsed on this path.
                Context context = new InitialContext(env);

                jmsConnFactory = (ConnectionFactory)context.lookup("ConnectionFactory");
                // Here the plain queue name is handed to createQueue, unlike the URI form used on
                // the MQ path.
                configDestination(jmsConnFactory, queue);
            }
            else {
                throw new ServiceException("Unsupported value " + factoryClassName + " for property " + "ags_xams_jms_provider_factory");
            }
		}
		catch(ServiceException ce) {
		    //already has relevant info.
		    throw ce;
		}
		catch(Exception e) {
		    log.error("Error configuring xams ", e);
		    throw new ServiceException("Error configuring xams messaging destination ", e);
		}
	}
	
	/**
	 * Each failed send is logged and retried by recursion with one fewer retry, so retryCount 2
	 * allows up to three attempts before the last JMSException is thrown.
	 */
	public void sendAlert(String alertXml, int retryCount) throws JMSException
	{
	    if(generatedXml != null) {
	        generatedXml.add(alertXml);
	    }
	    else {
	        try {
                TextMessage tm = jmsSession.createTextMessage();
                tm.setText(alertXml);
                jmsProducer.send(tm);
            }
            catch(JMSException je) {
                log.error("Error sending xams alert " + je.getMessage());
                if(retryCount > 0) {
                    sendAlert(alertXml, retryCount - 1);
                }
                else {
                    throw je;
                }
            }
	    }
	}
 
    private void parseProviderUrl() throws ServiceException
    {
        // Splits on every colon, so only the first two tokens are read: "mqhost:1500/APP.CHL"
        // gives host "mqhost" and "1500/APP.CHL".
        StringTokenizer strtok = new StringTokenizer(providerUrl, ":");
        port = 1414;
        
        if(strtok.hasMoreElements()) {
            host = strtok.nextToken();
        }
        if(strtok.hasMoreTokens()) {
            String portChannel = strtok.nextToken();
            StringTokenizer strtok2 = new StringTokenizer(portChannel, "/");
            // The port/channel part must split into exactly two slash-separated tokens; otherwise
            // channel stays unset and the check below throws.
            int tokens = strtok2.countTokens();
            if(tokens == 2) {
                if(strtok2.hasMoreTokens()) {
                    String portStr = strtok2.nextToken();
                    try {
                        // For "1500/APP.CHL" the port becomes 1500; a non-numeric port such as
                        // "abc" raises ServiceException naming the property and the expected
                        // format.
                        port = Integer.parseInt(portStr);
                    }
                    catch(NumberFormatException ne) {
                        throw new ServiceException("Invalid port value " + portStr + " in property " + 
                        "ags_xams_jms_provider_url" + " with value" +  providerUrl + " .Provider URL should be of the form " +
                        WEBSPHERE_MQ_PROVIDER_URL_TEMPLATE);
                    }
                }
                if(strtok2.hasMoreTokens()) {
                    channel = strtok2.nextToken();
                }
            }
        } 
        
        // A missing host or channel fails here, whatever port was parsed.
        if (StringUtil.isEmptyIgnoreSpace(host) || StringUtil.isEmptyIgnoreSpace(channel)) {
            throw new ServiceException("Host, port or channel value unspecified/invalid in property " + 
            "ags_xams_jms_provider_url" + " with value" +  providerUrl + " .Provider URL should be of the form " +
            WEBSPHERE_MQ_PROVIDER_URL_TEMPLATE);
        }
    }
	
    /**
     * Overwrites the connection, session, queue and producer fields; the session is non-transacted
     * and auto-acknowledging.
     */
    private void configDestination(ConnectionFactory jmsFactory, String destination) throws JMSException
    {
        jmsConnection = jmsFactory.createConnection();
        jmsSession = jmsConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        jmsQueue = jmsSession.createQueue(destination);
        jmsProducer = jmsSession.createProducer(jmsQueue);
    }
}
