/*
 * Sends XAMS alert text to a JMS queue whose connection settings come from properties. The
 * no-argument constructor reads those properties and picks one of two paths from the configured
 * factory class. An IBM MQ factory is configured from a host:port/channel URL. A JNDI
 * InitialContextFactory is used to look up a connection factory. Both paths end in
 * configDestination, which opens the connection, session, queue and producer that sendAlert, the
 * browsing methods and close share. Setting a generatedXml list makes sendAlert collect alerts in
 * memory instead of sending them.
 */
package com.ralnoro.finserv.creditfraud.ags.xams;

import com.ibm.mq.jms.MQConnectionFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;
import com.ralnoro.finserv.creditfraud.ags.startup.Controller;
import com.ralnoro.finserv.creditfraud.ags.startup.LogHelper;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.spi.InitialContextFactory;

import org.apache.log4j.Logger;

public class XAMSMessageSender implements Constants{
	
	    protected static final Logger log = LogManager.getLogger(XAMSMessageSender.class, LogManager.LogComponent.MESSAGEPROC);
	    /**
	     * Used only as text in the error messages of parseProviderUrl.
	     */
	    public static final String WEBSPHERE_MQ_PROVIDER_URL_TEMPLATE = "host:port/channel";
	    /**
	     * Configuration values filled once by init from properties; the keystore password comes
	     * from Controller instead.
	     */
	    private String factoryClassName;
	    private String providerUrl;
	    private String queueManager;
	    private String queue;
	    private String trustStore;
	    private String keyStore;
	    private String keyStorePassword;
	    private String cipherSuite;
	    private Boolean fipsRequired;
	    private Boolean xamsUseBindingsMode;
	    
	    /**
	     * MQ-only settings; host, channel and port are filled by parseProviderUrl before being set
	     * on mqConnFactory.
	     */
	    private MQConnectionFactory mqConnFactory;
	    private String host;
	    private String channel;
	    private int port;
	    
	    /**
	     * JMS objects created by configDestination, or session and producer supplied by the second
	     * constructor.
	     */
	    private ConnectionFactory jmsConnFactory;
	    private Connection jmsConnection;
	    private Session jmsSession;
	    private Queue jmsQueue;
	    private MessageProducer jmsProducer;
	    private QueueBrowser jmsBrowser;
	    /**
	     * Cursor over browsed messages, non-null only between startBrowsing and stopBrowsing.
	     */
	    private Enumeration<Message> jmsBrowserEnumerator = null;
	    /**
	     * When non-null, sendAlert appends each alert here and sends nothing.
	     */
	    private List<String> generatedXml = null;

	    /**
	     * Connects immediately; a missing property or any setup failure surfaces as
	     * ServiceException.
	     */
	    public XAMSMessageSender() throws ServiceException {
	        init();
	    }

	    /**
	     * Wraps an existing session and producer without reading properties or holding a
	     * connection; close will still close the supplied session.
	     */
	    public XAMSMessageSender(Session jmsSession, MessageProducer producer) throws ServiceException {
	        this.jmsSession = jmsSession;
	        this.jmsProducer = producer;
	    }

	    /**
	     * Closes browser, session, then connection inside one try, so an exception on an earlier
	     * close skips the later ones and is only logged as a warning.
	     */
	    public void close() {
	        try {
	            if (jmsBrowser != null) {
	                jmsBrowser.close();
	            }
	            if (jmsSession != null) {
	                jmsSession.close();
	            }
	            if (jmsConnection != null) {
	                jmsConnection.close();
	            }
	        }
	        catch (Exception e) {
	            log.warn("Error closing JMS connections " + e.getMessage());
	        }
	    }

	    /**
	     * The caller's list is held by reference, so alerts appear in it directly; passing null
	     * switches sendAlert back to real sending.
	     */
	    public void setGeneratedXml(List<String> gx) {
	        this.generatedXml = gx;
	    }

	    public List<String> getGeneratedXml() {
	        return this.generatedXml;
	    }
	    /**
	     * Set up the destination
	     * @throws ServiceException 
	     */
	    private void init() throws ServiceException {
	    	
	    	log.info("Setting up xams remote destination.");
	        PropertyHelper propHelper = ServiceFactory.getInstance().getPropertyHelper();
	        
	        // The class named here decides the branch below: MQConnectionFactory or
	        // InitialContextFactory; anything else is rejected.
	        factoryClassName = propHelper.getProperty("ags_xams_jms_provider_factory");
	        if(StringUtils.isEmpty(factoryClassName)) {
	        	throw new ServiceException("Property ags_xams_jms_provider_factory is not set.");
	        }
	        
	        providerUrl = propHelper.getProperty("ags_xams_jms_provider_url");
	        if(StringUtils.isEmpty(providerUrl)) {
	        	throw new ServiceException("Property ags_xams_jms_provider_url is not set.");	        	
	        }
	        
	        // Optional; no emptiness check, so it may be null when passed to setQueueManager.
	        queueManager = propHelper.getProperty("ags_xams_mq_queue_manager");	        
	        queue = propHelper.getProperty("ags_xams_jms_queue");
	        if(StringUtils.isEmpty(queue)) {
	        	throw new ServiceException("Property ags_xams_jms_queue is not set.");	        	
	        }
	        
	        trustStore = propHelper.getProperty("ags_xams_ssl_trustStore");
	        keyStore = propHelper.getProperty("ags_xams_ssl_keyStore");
	        keyStorePassword = Controller.getProperties().getXamsKeystorePassword();
	        cipherSuite = propHelper.getProperty("ags_xams_ssl_cipher_suite");
	        fipsRequired = propHelper.getBooleanProperty("ags_xams_ssl_fips_required");
	        // Defaulting to false matters because setSSLFipsRequired is given this Boolean below,
	        // and it must not be null there.
	        fipsRequired = (fipsRequired == null) ? false : fipsRequired;
	        // Left null when unset; Boolean.TRUE.equals treats null as false, which selects client
	        // mode.
	        xamsUseBindingsMode = propHelper.getBooleanProperty("ags_xams_use_bindings_mode");
	       
	        if (StringUtils.isEmpty(queue)) {
	        	throw new ServiceException("Property ags_xams_jms_queue is not set.");
	        }
	        try {
	            // Reflective no-argument construction; ClassNotFoundException and similar errors
	            // fall to the generic catch and are wrapped.
	            Class<?> cl = Class.forName(factoryClassName);
	            Constructor<?> co = cl.getConstructor();
	            Object factory = co.newInstance();
	            if (factory instanceof MQConnectionFactory) {
	                mqConnFactory = (MQConnectionFactory) factory;
	                // Must run before the setHostName, setChannel and setPort calls, which read
	                // the parsed fields.
	                parseProviderUrl();
	                if (!StringUtil.isEmptyIgnoreSpace(trustStore)) {
	                    // These are JVM-wide system properties, so they affect every SSL
	                    // connection in the process; the keystore is set only when both path and
	                    // password are present.
	                    System.setProperty("javax.net.ssl.trustStore", trustStore);
	                }	    
	                if(!StringUtil.isEmptyIgnoreSpace(keyStore) && !StringUtil.isEmptyIgnoreSpace(keyStorePassword)) {
		                System.setProperty("javax.net.ssl.keyStore", keyStore);
		                System.setProperty("javax.net.ssl.keyStorePassword",keyStorePassword);                	                
	                }
	                	                
	                mqConnFactory.setHostName(host);
	                mqConnFactory.setQueueManager(queueManager);
	                mqConnFactory.setChannel(channel);
	                mqConnFactory.setPort(port); 
	                // If use bindings mode, connect to queue manager locally
	                if (Boolean.TRUE.equals(xamsUseBindingsMode)) {
	                    mqConnFactory.setTransportType(0);
	                    log.info("XAMS Connecting to MQ via Bindings Mode");
	                } else {
	                	 // If use client mode, connect to queue manager remotely
	                    mqConnFactory.setTransportType(1);
	                    log.info("XAMS Connecting to MQ via Client Mode");
	                }
	                
					// Cipher suite and the FIPS flag are applied only when a cipher suite is
					// configured.
					if (!StringUtil.isEmptyIgnoreSpace(cipherSuite)) {
						mqConnFactory.setSSLCipherSuite(cipherSuite);
						mqConnFactory.setSSLFipsRequired(fipsRequired);
					}
	                String dest = "queue:///" + queue + "?targetClient=1";
	                configDestination(mqConnFactory, dest);
	            }
	            else if ( factory instanceof InitialContextFactory) {
		                if (!StringUtil.isEmptyIgnoreSpace(trustStore)) {
		                    System.setProperty("javax.net.ssl.trustStore", trustStore);
		                }		                	     
		                if(!StringUtil.isEmptyIgnoreSpace(keyStore) && !StringUtil.isEmptyIgnoreSpace(keyStorePassword)) {
			                System.setProperty("javax.net.ssl.keyStore", keyStore);
			                System.setProperty("javax.net.ssl.keyStorePassword",keyStorePassword);                	                
		                }		                
	                Properties env = new Properties();
	                // The same class name serves as the JNDI factory, and the provider URL is
	                // passed unparsed; the connection factory is looked up under the fixed name
	                // ConnectionFactory.
	                env.put(Context.INITIAL_CONTEXT_FACTORY, factoryClassName);
	                env.put(Context.PROVIDER_URL, providerUrl);
	                Context context = new InitialContext(env);
	                jmsConnFactory = (ConnectionFactory) context.lookup("ConnectionFactory");
	                // Unlike the MQ branch, the plain queue name is used as the destination.
	                configDestination(jmsConnFactory, queue);
	            }
	            else {
	                throw new ServiceException("Unsupported value " + factoryClassName + " for property ags_xams_jms_provider_factory");
	            }            
	        }
	        catch (ServiceException e) {
	            // Rethrown unchanged so messages from parseProviderUrl and the unsupported-factory
	            // check keep their text; all other exceptions are logged and wrapped.
	            throw e;
	        }
	        catch (Exception e) {
	            log.error("Error configuring xams ",e);
	            throw new ServiceException("Error configuring xams messaging destination ", e);
	        }
	    }

	    /**
	     * Send xams alert and retry max of retryCount times.
	     * @param alertXml
	     * @param retryCount
	     * @throws JMSException 
	     */
	    public void sendAlert(String alertXml, int retryCount) throws JMSException {
	        if (generatedXml != null) {
	            generatedXml.add(alertXml);
	        }
	        else {
	            try {
	                // Each attempt, including retries, builds a new TextMessage.
	                TextMessage tm = jmsSession.createTextMessage();
	                tm.setText(alertXml);
	                jmsProducer.send(tm);
	            }
	            catch (JMSException e) {
	                LogHelper.error(log,"Error sending xams alert " + e.getMessage(),e);
	                // Retries recursively with one fewer retry, so retryCount 2 gives at most
	                // three attempts: failures at 2 and 1 recurse, and a failure at 0 rethrows.
	                // Zero or a negative count means a single attempt. Every failure is logged.
	                if (retryCount <= 0)
	                    throw e;
	                sendAlert(alertXml, retryCount - 1);
	            }

	        }
	    }
	    
	    public void startBrowsing() throws JMSException {
	        // A JMS browser reads queued messages without consuming them; it uses jmsQueue, which
	        // configDestination sets.
	        this.jmsBrowser = jmsSession.createBrowser(jmsQueue);
	        this.jmsBrowserEnumerator = jmsBrowser.getEnumeration();
	    }
	    
	    public void stopBrowsing() {
	        try {
	            jmsBrowser.close();
	            jmsBrowser = null;
	            jmsBrowserEnumerator = null;
	        }
	        catch (JMSException e) {
	            // Intentionally ignored
	        }
	        // The fields are cleared whether close succeeded or threw a JMSException.
	        jmsBrowser = null;
	        jmsBrowserEnumerator = null;
	    }
	    
	    /**
	     * @return Message if there are more messages  else null
	     * @throws ServiceException 
	     */
	    public Message browseMessage() throws ServiceException {
	       // Requires startBrowsing first; returns null once the enumeration is exhausted, and the
	       // browser stays open until stopBrowsing.
	       if (this.jmsBrowser != null && this.jmsBrowserEnumerator != null) {
	        Message msg = null;
	            if (jmsBrowser != null && jmsBrowserEnumerator.hasMoreElements()) {
	                msg = jmsBrowserEnumerator.nextElement();
	            }
	            return msg;
	       } else {
	           throw new ServiceException("Browsing mode not started");
	       }
	    }
	    
	    private void parseProviderUrl() throws ServiceException {
	        // For mqhost:1415/CHAN.SVR the first token is mqhost, and 1415/CHAN.SVR splits into
	        // port 1415 and channel CHAN.SVR. StringTokenizer skips empty tokens, so :1415/CHAN
	        // yields host 1415/CHAN and no second token, which ends in the final exception.
	        StringTokenizer strtok = new StringTokenizer(providerUrl, ":");
	        // Default port, kept whenever the port/channel part does not split into exactly two
	        // tokens.
	        port = 1414;
	        if (strtok.hasMoreElements()) {
	            this.host = strtok.nextToken();
	        }
	        if (strtok.hasMoreTokens()) {
	            String portChannel = strtok.nextToken();
	            StringTokenizer strtok2 = new StringTokenizer(portChannel, "/");
	            int tokens = strtok2.countTokens();
	            if (tokens == 2) {
	                if (strtok2.hasMoreTokens()) {
	                    String portStr = strtok2.nextToken();
	                    try {
	                        port = Integer.parseInt(portStr);
	                    }
	                    catch (NumberFormatException e) {
	                        // A non-numeric port fails here, e.g. host:abc/CHAN.
	                        throw new ServiceException("Invalid port value " + portStr + " in property ags_xams_jms_provider_url with value" + providerUrl + " .Provider URL should be of the form " + WEBSPHERE_MQ_PROVIDER_URL_TEMPLATE);
	                    }
	                }
	                if (strtok2.hasMoreTokens()) {
	                    this.channel = strtok2.nextToken();
	                }
	            }
	            
	            // Only host and channel are checked: input such as host:1415 gives one token,
	            // which leaves channel null and throws here; the port is never checked because it
	            // always has a value.
	            if (StringUtil.isEmptyIgnoreSpace(host) || StringUtil.isEmptyIgnoreSpace(channel)) {
	                throw new ServiceException("Host, port or channel value unspecified/invalid in property ags_xams_jms_provider_url with value" + providerUrl + " .Provider URL should be of the form " + WEBSPHERE_MQ_PROVIDER_URL_TEMPLATE);
	            }
	        }
	        else {
	            throw new ServiceException("Host, port or channel value unspecified/invalid in property ags_xams_jms_provider_url with value" + providerUrl + " .Provider URL should be of the form " + WEBSPHERE_MQ_PROVIDER_URL_TEMPLATE);
	        }
	    }
	    
	    /**
	     * Opens a non-transacted session with automatic acknowledgement and overwrites any
	     * connection, session, queue and producer already held.
	     */
	    private void configDestination(ConnectionFactory jmsFactory, String destination) throws JMSException {
	        this.jmsConnection = jmsFactory.createConnection();
	        this.jmsSession = jmsConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	        jmsQueue = jmsSession.createQueue(destination);
	        this.jmsProducer = jmsSession.createProducer(jmsQueue);
	    }
}
