/*
 * Standalone bootstrap that reads init.json from the classpath and builds three database pools, a
 * JMS factory and queues, a mail session, IVR executors, and TAS and ESS configuration objects. It
 * binds each one under its configured JNDI name in a Spring SimpleNamingContextBuilder, activates
 * that naming context, and then authenticates with the configured credentials. The class is a
 * lazily created singleton: call instance(), then init(), or initWeb() to only attach the
 * registry. After that, getBean and getTypeModel delegate to the AppRegistry. close() looks the
 * executors and pools back up through JNDI to shut them down, clears the context and drops the
 * authorized principal.
 */
package com.ralnoro.finserv.common;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.security.authentication.AuthenticationException;
import com.ralnoro.finserv.common.security.authentication.AuthenticationService;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.common.util.WebAppContext;
import com.ralnoro.finserv.creditfraud.ivr.util.ScheduledExecutorBean;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.JMSException;
import javax.mail.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.xml.sax.SAXException;

public class ApplicationInitializer implements Closeable {
	
	private static final String MEHDB = "mehdb";
	private static final String RHDB = "rhdb";
	private static final String SORDB = "sordb";
	private static final String QUEUES = "queues";
	private static final String FACTORY = "factory";
	private static final String PASSWORD = "password";
	private static final String USERNAME = "username";
	private static final String WORKMGR = "workmgr";
	private static final String JNDINAME = "jndiname";
	private static final String MAX_POOL_SIZE = "maxPoolSize";
	private static final String POOL_SIZE = "poolSize";
	private static final String TYPE = "type";
	private static final String TASKMGR = "taskmgr";
	private static final String INIT_JSON = "init.json";
	private static final String SETTINGS = "settings";
	private static final String IVR = "ivr";
	private static final String MAIL = "mail";
	private static final String JMS = "jms";
	private static final String DBASE = "dbase";
	private static final String DEFAULT = "default";
	private static final String CONTEXTS = "contexts";
	private static final String CONFIG = "config";
	private static final String TAS = "tas";
	private static final String ESS = "ess";
	private static final String CONTEXTPATH = "contextPath";
	private static final String ACTIVE_CONTEXT_INDEX = "activeContextIndex";
	private static final String CONTEXT_FILES = "contextFiles"; 

	private static final Logger trace = Logger.getLogger(ApplicationInitializer.class);
	/**
	 * Created on the first call to instance(); the constructor is private, so this is the only
	 * instance.
	 */
	private static ApplicationInitializer instance = null;
	private AppRegistry appRegistry;
	private SimpleNamingContextBuilder builder;
	private ObjectMapper mapper = null;
	private JsonNode root;
	private JsonNode defaultNode;
	/**
	 * Key in defaultNode whose object holds the sordb, rhdb and mehdb entries. It is set during
	 * initConfiguration and read again by closeJNDI, so that close finds the same JNDI names.
	 */
	private String dbType;
	private TypeModel typeModel;
	/**
	 * Guards the one-time lookup and init of typeModel.
	 */
	private final Lock lock = new ReentrantLock();

	public static synchronized ApplicationInitializer instance() {
		if (instance == null) {
			instance = new ApplicationInitializer();
		}
		return instance;
	}

	private ApplicationInitializer() {
	}

	/**
	 * Any configuration failure is logged and swallowed, so callers get this instance back even
	 * when only some resources were bound and login never ran.
	 */
	public ApplicationInitializer init() {
		try {
			initConfiguration();
		} catch (Exception e) {
			trace.error(e.getMessage(), e);
		}
		return this;
	}
	
	/**
	 * Only fetches the registry. On this path no JNDI resources are bound and no login happens.
	 */
	public ApplicationInitializer initWeb(){
		appRegistry = AppRegistryFactory.getAppRegistry();
		return this;
	}

	private void initConfiguration() throws IOException, NamingException, AuthenticationException, InstantiationException,
		IllegalAccessException, ClassNotFoundException, ParserConfigurationException, SAXException {
		// Set as a JVM-wide system property before any data source is built.
		System.getProperties().setProperty("oracle.jdbc.J2EE13Compliant", "true");

		InputStream ins = null;
		JsonNode root = null;
		mapper = new ObjectMapper();
		builder = new SimpleNamingContextBuilder();
		trace.info("Loading... "+INIT_JSON);
		// The name is relative, so it resolves against this class's package, and init.json must
		// sit beside ApplicationInitializer on the classpath.
		URL resource = ApplicationInitializer.class.getResource(INIT_JSON);
		trace.info(resource);
		if (resource == null) {
			throw new IllegalArgumentException("Bootstrap file does not exist: " + INIT_JSON);
		}
		ins = ApplicationInitializer.class.getResourceAsStream(INIT_JSON);
		root = mapper.readTree(ins);
		this.root = root;
		// config.contexts and config.settings must both exist. If either is missing, a
		// NullPointerException follows here or further on, and init() logs it.
		JsonNode contexts = root.get(CONFIG).get(CONTEXTS);
		JsonNode settings = root.get(CONFIG).get(SETTINGS);
		
		JsonNode contextPathNode = contexts.get(CONTEXTPATH);
		defaultNode = contexts.get(DEFAULT);
		if (contextPathNode != null){
			// activeIdx is counted down once per file, and a file is parsed once the count is at
			// or below 0. For example, with activeIdx 2 and files [a, b, c], a and b are skipped
			// and c is parsed, then the loop stops. With a negative index, every file is parsed
			// and the last one wins. With an index past the end, none is parsed and
			// contexts.default stays in use.
			int activeIdx = contexts.get(ACTIVE_CONTEXT_INDEX).asInt(0);
			int defaultActiveIdx = activeIdx;
			JsonNode contextFiles = contexts.get(CONTEXT_FILES);
			
			WebAppContext ctx = new WebAppContext();
			for (JsonNode node : contextFiles) {
				if (activeIdx <= 0){
					// The file name is resolved against the contextPath directory. WebAppContext
					// turns that file into JSON text, and the config.contexts node of that text
					// replaces defaultNode.
					String jsonResult = ctx.parse(new File[] {new File(contextPathNode.getTextValue(),node.asText())});
					defaultNode = mapper.readTree(jsonResult).get(CONFIG).get(CONTEXTS);
					if (defaultActiveIdx >= 0) 
						break;
				}
				activeIdx--;
			}
			// In this branch the database section is looked up under this fixed key instead of a
			// dbase entry.
			dbType = "?dbtype?";
			initDatabaseResources(defaultNode.get(dbType));
		}else{
			// Here the dbase text names the sibling section that holds the three data sources.
			dbType = defaultNode.get(DBASE).asText();
			initDatabaseResources(defaultNode.get(dbType));
		}
		
		// Every one of these sections must exist in defaultNode. ESS reuses the TAS binder because
		// it has the same type, commaSeparatedURIs and jndiname fields.
		initJMSResources(defaultNode.get(JMS));
		initMailResources(defaultNode.get(MAIL));
		initIVRResources(defaultNode.get(IVR));
		initTASResources(defaultNode.get(TAS));
		initTASResources(defaultNode.get(ESS));
		
		// Activation installs the builder as the JVM's JNDI provider, so all the bindings above
		// become visible to InitialContext lookups. The registry must be assigned before login,
		// because login finds the authentication service through getBean.
		builder.activate();
		appRegistry = AppRegistryFactory.getAppRegistry();
		
		
		login(settings);
	}
	
	/**
	 * Instantiates the class named by type through its constructor that takes one String, passing
	 * the comma-separated URI list. If any reflective step fails, the error is logged and null is
	 * bound under the JNDI name.
	 */
	private void initTASResources(JsonNode tasNode) {
		String type = tasNode.get(TYPE).asText();
		String urls = tasNode.get("commaSeparatedURIs").asText();
		Object config = null;
		try {
			Constructor<?> constructor = Class.forName(type).getConstructor(String.class);
			config = constructor.newInstance(urls);
		} catch (NoSuchMethodException | SecurityException | ClassNotFoundException | InstantiationException
				| IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			trace.error(e.getMessage(),e);
		}
		builder.bind(tasNode.get(JNDINAME).asText(), config);
		
	}

	/**
	 * The task manager type must be a ScheduledExecutorBean and the work manager type a
	 * ThreadPoolTaskExecutor, both with no-argument constructors. The executor is initialized
	 * before binding so it can accept tasks as soon as it is looked up.
	 */
	@SuppressWarnings("unchecked")
	private void initIVRResources(JsonNode node) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		JsonNode taskMgr = node.get(TASKMGR);
		String type = taskMgr.get(TYPE).asText();
		int poolSize = taskMgr.get(POOL_SIZE).asInt();
		
		ScheduledExecutorBean service = (ScheduledExecutorBean)Class.forName(type).newInstance();
		service.setPoolSize(poolSize);
		builder.bind(taskMgr.get(JNDINAME).asText(), service);
		
		JsonNode workMgr = node.get(WORKMGR);
		type = workMgr.get(TYPE).asText();
		int maxPoolSize = workMgr.get(MAX_POOL_SIZE).asInt();
		ThreadPoolTaskExecutor executor = (ThreadPoolTaskExecutor)Class.forName(type).newInstance();
		executor.setMaxPoolSize(maxPoolSize);
		executor.initialize();
		builder.bind(workMgr.get(JNDINAME).asText(), executor);
	}

	/**
	 * Credentials come from config.settings and are passed as text. An authentication failure
	 * propagates out of initConfiguration.
	 */
	private void login(JsonNode node) throws AuthenticationException {
		initLogin(node.get(USERNAME).asText(), node.get(PASSWORD).asText());
	}

	/**
	 * A JMSException from any builder stops the remaining bindings and is only logged as fatal.
	 * queues is iterated as an array, with one binding per element.
	 */
	private void initJMSResources(JsonNode node) {
		try {
			JsonNode fac = node.get(FACTORY);
			builder.bind(fac.get(JNDINAME).asText(), new JMSConnectionBuilder(fac).build());
			JsonNode queues = node.get(QUEUES);
			for (Iterator<JsonNode> iter = queues.iterator(); iter.hasNext();) {
				JsonNode queue = iter.next();
				builder.bind(queue.get(JNDINAME).asText(), new JMSQueueBuilder(queue).build());
			}
		} catch (JMSException e) {
			trace.fatal(e);
		}
	}

	/**
	 * The whole mail node is read as a flat string map, so nested objects in it would fail the
	 * read. The same properties feed the Session and supply the jndiname used to bind it.
	 * getDefaultInstance keeps one JVM-wide default session, so a later call returns the session
	 * made by the first.
	 */
	private void initMailResources(JsonNode node) throws IOException {
		Map<String, String> map = mapper.readValue(node.toString(), new TypeReference<HashMap<String, String>>() {});
		Properties props = new Properties();
		for(Map.Entry<String,String> keyValue : map.entrySet()){
			props.setProperty(keyValue.getKey(),keyValue.getValue());
		}

		Session mailSession = Session.getDefaultInstance(props);
		builder.bind(props.getProperty(JNDINAME), mailSession);
		trace.info("Created Mail Session: " + props.getProperty("mail.smtp.host") + "," + props.getProperty("mail.smtp.port"));
	}
	
	private void initLogoff() {
		AuthorizationManager authMgr = getBean("authorizationManager", AuthorizationManager.class);
		authMgr.setPrincipal(null);
	}

	private void initLogin(String username, String password) throws AuthenticationException {
		AuthenticationService authenticationSvc = getBean("authenticationService", AuthenticationService.class);
		authenticationSvc.authenticate(username, password);
	}

	/**
	 * Reads the JNDI names from defaultNode and dbType, so it needs initConfiguration to have set
	 * both. The executors are shut down before the pools are force-closed, and only then are all
	 * bindings cleared and the naming context deactivated.
	 */
	private void closeJNDI() throws NamingException {
		JsonNode dbase = defaultNode.get(dbType);
		String sordbName = dbase.get(SORDB).get(JNDINAME).asText();
		String rhdbName = dbase.get(RHDB).get(JNDINAME).asText();
		String mehdbName = dbase.get(MEHDB).get(JNDINAME).asText();
		JsonNode ivr = defaultNode.get(IVR);
		String taskMgrName = ivr.get(TASKMGR).get(JNDINAME).asText();
		String workMgrName = ivr.get(WORKMGR).get(JNDINAME).asText();
		
		ScheduledExecutorService taskMgr = (ScheduledExecutorService)InitialContext.doLookup(taskMgrName);
		taskMgr.shutdown();
		ThreadPoolTaskExecutor workMgr = (ThreadPoolTaskExecutor)InitialContext.doLookup(workMgrName);
		workMgr.shutdown();
		
		PooledDataSource doLookup = (PooledDataSource)InitialContext.doLookup(sordbName);
		doLookup.forceCloseAll();
		doLookup = (PooledDataSource)InitialContext.doLookup(rhdbName);
		doLookup.forceCloseAll();
		doLookup = (PooledDataSource)InitialContext.doLookup(mehdbName);
		doLookup.forceCloseAll();
		
		builder.clear();
		builder.deactivate();
	}

	private void initDatabaseResources(JsonNode node) {
		JsonNode sordb = node.get(SORDB);
		builder.bind(sordb.get(JNDINAME).asText(), new PooledDataSourceBuilder(sordb).build());
		
		JsonNode rhdb = node.get(RHDB);
		builder.bind(rhdb.get(JNDINAME).asText(), new PooledDataSourceBuilder(rhdb).build());
		
		JsonNode mehdb = node.get(MEHDB);
		builder.bind(mehdb.get(JNDINAME).asText(), new PooledDataSourceBuilder(mehdb).build());
	}

	/**
	 * Logoff runs only if closeJNDI succeeds. Exceptions from either step are logged rather than
	 * thrown, so try-with-resources in main always completes.
	 */
	@Override
	public void close() {
		try {
			closeJNDI();
			initLogoff();
		} catch (Exception e) {
			trace.fatal(e);
		}
	}

	/**
	 * Needs appRegistry, which is set by init or initWeb; called before either, this throws a
	 * NullPointerException.
	 */
	public <T> T getBean(String name, Class<T> cls) {
		return appRegistry.getBean(name, cls);
	}
	
	/**
	 * The first caller under the lock fetches and initializes the model once, and later callers
	 * get the cached object. If the registry returns null, the lookup is repeated on the next
	 * call.
	 */
	public TypeModel getTypeModel() {
		lock.lock();
		try {
			if (typeModel == null) {
				typeModel = getBean("messageModel", TypeModel.class);
				if (typeModel != null) {
					typeModel.init();
				}
			}
		} finally {
			lock.unlock();
		}
		return typeModel;
	}
	
	/**
	 * The assert is evaluated only when assertions are enabled. close() runs automatically when
	 * the try block ends.
	 */
	public static void main(String[] args) {
		
		try (ApplicationInitializer ai = ApplicationInitializer.instance()){
			ai.init();
			assert ai.getTypeModel() != null;
			trace.info("Completed Intialization");
		} 
	}

}
