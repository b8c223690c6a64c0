/*
 * Builds an in-memory JNDI context from the bundled init.json. It binds three database pools, an
 * MQ connection factory and its queues, a mail session and two thread pools, then activates the
 * context, loads the application registry and authenticates with the configured credentials. The
 * shared instance comes from instance(), and init() must run before getBean() or close(), because
 * the registry, the parsed tree and the chosen database section are only set there. close() looks
 * the bound objects up again by the same configured names, shuts the pools down, clears and
 * deactivates the context, and finally clears the principal.
 */
package com.ralnoro.finserv.common;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authentication.AuthenticationException;
import com.ralnoro.finserv.common.security.authentication.AuthenticationService;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.ivr.util.ScheduledExecutorBean;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;

import javax.jms.JMSException;
import javax.mail.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class ApplicationInitializer {
	
	/**
	 * Keys read from init.json; MEHDB, RHDB and SORDB name the three pool subsections inside the
	 * database section that DBASE selects.
	 */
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

	private static final Logger trace = Logger.
			getLogger(ApplicationInitializer.class);

	/**
	 * Created lazily by the synchronized instance(), so concurrent first calls still yield one
	 * object.
	 */
	private static ApplicationInitializer instance = null;

	private AppRegistry appRegistry;

	/**
	 * Collects every binding; names bound here become visible through InitialContext only after
	 * activate().
	 */
	private SimpleNamingContextBuilder builder;
	
	private ObjectMapper mapper = null;
	
	/**
	 * Kept after init so closeJNDI can re-read the same JNDI names that were used for binding.
	 */
	private JsonNode root;
	
	/**
	 * Value of the dbase key, which is itself the key of the database section; e.g. "dbase":
	 * "mydb" makes the pools come from default.mydb.
	 */
	private String dbType;
	
	private ApplicationInitializer(){}
	
	//should only be called once during application init
	public static synchronized ApplicationInitializer instance(){
		if(instance == null){
			instance = new ApplicationInitializer();
		}
		return instance;
	}
	
	/**
	 * Setup failures are logged as fatal and not rethrown, so the instance is returned even if
	 * only some resources were bound or login never happened.
	 */
	public ApplicationInitializer init(){
		try {
			initConfiguration();
		} catch (Exception e) {
			trace.fatal(e.getMessage(), e);
		} 
		return this;
	}

	private void initConfiguration() throws IOException, IllegalStateException,
			NamingException, AuthenticationException, InstantiationException,
			IllegalAccessException, ClassNotFoundException {
		InputStream ins = null;
		mapper = new ObjectMapper();
		builder = new SimpleNamingContextBuilder();
		trace.info("Loading... " + INIT_JSON);
		URL resource = ApplicationInitializer.class
				.getResource(INIT_JSON);
		// The resource is checked first so a missing file gives a clear message instead of a null
		// stream reaching readTree.
		trace.info(resource);
		// The name is relative, so it resolves inside this class's package
		// (com/ralnoro/finserv/common/init.json).
		if (resource == null)
			throw new IllegalArgumentException(
					"Bootstrap file does not exist: " + INIT_JSON);

		ins = ApplicationInitializer.class
				.getResourceAsStream(INIT_JSON);

		root = mapper.readTree(ins);
		// Each step assumes the key exists; a missing key makes get() return null and the next
		// call throw NullPointerException.
		JsonNode defaultNode = root.get(CONFIG).get(CONTEXTS).get(DEFAULT);
		dbType = defaultNode.get(DBASE).asText();
		//init database resources
		initDatabaseResources(defaultNode.get(dbType));
		//init jms resources
		initJMSResources(defaultNode.get(JMS));
		//init mail sessions
		initMailResources(defaultNode.get(MAIL));
		//init ivr modules
		initIVRResources(defaultNode.get(IVR));
		// Activation comes after all binds and before the registry is built and login runs, so
		// both already see the bound names.
		builder.activate();
		//app registry
		appRegistry = AppRegistryFactory.getAppRegistry();
		//login to finserv
		login(root.get(CONFIG).get(SETTINGS));
	}

	private void initIVRResources(JsonNode node) 
			throws InstantiationException, 
			IllegalAccessException,
			ClassNotFoundException {
		JsonNode taskMgr = node.get(TASKMGR);
		String type = taskMgr.get(TYPE).asText();
		int poolSize = taskMgr.get(POOL_SIZE).asInt();
		// The class named by type is created through its no-arg constructor and must be a
		// ScheduledExecutorBean, or the cast throws ClassCastException.
		ScheduledExecutorBean service = 
				(ScheduledExecutorBean)Class.forName(type).newInstance();
		service.setPoolSize(poolSize);
		builder.bind(taskMgr.get(JNDINAME).asText(), 
				service);
		JsonNode workMgr = node.get(WORKMGR);
		type = workMgr.get(TYPE).asText();
		int maxPoolSize = workMgr.get(MAX_POOL_SIZE).asInt();
		ThreadPoolTaskExecutor executor = 
				(ThreadPoolTaskExecutor)Class.forName(type).newInstance();
		executor.setMaxPoolSize(maxPoolSize);
		// Initialized before binding so the pool is ready when looked up; closeJNDI later shuts it
		// down.
		executor.initialize();
		builder.bind(workMgr.get(JNDINAME).asText(),
				executor);
	}

	private void login(JsonNode node) throws AuthenticationException {
		initLogin(node.get(USERNAME).asText(), 
				node.get(PASSWORD).asText());
	}

	private void initJMSResources(JsonNode node){
		// The catch sits outside the loop, so a JMSException stops binding any remaining queues,
		// yet setup still carries on with mail and IVR.
		try {
			JsonNode fac = node.get(FACTORY);
			builder.bind(fac.get(JNDINAME).asText(),
					new JMSConnectionBuilder(fac).build());
			JsonNode queues = node.get(QUEUES);
			// Each element of the queues array is bound under its own jndiname.
			Iterator<JsonNode> iter = queues.iterator();
			while(iter.hasNext()){
				JsonNode queue = iter.next();
				builder.bind(queue.get(JNDINAME).asText(), 
						new JMSQueueBuilder(queue).build());
			}
		} catch (JMSException e) {
			trace.fatal(e);
		}	}

	private void initMailResources(JsonNode node) 
			throws JsonParseException,
			JsonMappingException, 
			IOException {
		// The whole mail node becomes a flat string map, so every key, jndiname included, is
		// copied into the Session properties.
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) mapper.
				readValue(node.toString(), 
						new TypeReference<HashMap<String, String>>() {
				});
		Properties props = new Properties();
		for(String key : map.keySet()){
			props.setProperty(key, map.get(key));
		};
		// getDefaultInstance returns the JVM-wide default session; if one already exists, it is
		// returned instead of a session built from these properties.
		Session mailSession = Session.getDefaultInstance(props);
		builder.bind(props.getProperty(JNDINAME), mailSession);
		trace.info("Created Mail Session: " + 
				props.getProperty("mail.smtp.host") + "," +
				props.getProperty("mail.smtp.port"));
	}
	
	/**
	 * Needs the registry from init; it only clears the principal on the authorization manager.
	 */
	private void initLogoff(){
		AuthorizationManager authMgr = 
				getBean("authorizationManager", AuthorizationManager.class);
		authMgr.setPrincipal(null);
	}
	
	private void initLogin(String username, String password) throws AuthenticationException{
		AuthenticationService authenticationSvc = 
				getBean("authenticationService", AuthenticationService.class);
		// An AuthenticationException propagates through initConfiguration to init, which logs it.
		authenticationSvc.authenticate(username, password);
	}

	private void closeJNDI() 
			throws NamingException{
		// Reads the names from the stored tree and dbType, so this only works after init has
		// parsed the file.
		JsonNode dbase = 
				root.get(CONFIG).get(CONTEXTS).
				get(DEFAULT).get(dbType);
		String sordbName = dbase.get(SORDB).get(JNDINAME).asText();
		String rhdbName = dbase.get(RHDB).get(JNDINAME).asText();
		String mehdbName = dbase.get(MEHDB).get(JNDINAME).asText();		
		JsonNode ivr = 
				root.get(CONFIG).get(CONTEXTS).
				get(DEFAULT).get(IVR);
		String taskMgrName = ivr.get(TASKMGR).get(JNDINAME).asText();
		String workMgrName = ivr.get(WORKMGR).get(JNDINAME).asText();
		// Lookups go through InitialContext, which resolves against the builder's activated
		// context.
		ScheduledExecutorService taskMgr = 
				(ScheduledExecutorService)InitialContext.doLookup(taskMgrName);
		taskMgr.shutdown();
		ThreadPoolTaskExecutor workMgr = 
				(ThreadPoolTaskExecutor)InitialContext.doLookup(workMgrName);
		workMgr.shutdown();
		// The three pools are force-closed in the same order they were bound; a failed lookup
		// stops the rest.
		PooledDataSource dataSource = null;
		dataSource = (PooledDataSource) InitialContext.doLookup(sordbName);
		dataSource.forceCloseAll();
		dataSource = (PooledDataSource) InitialContext.doLookup(rhdbName);
		dataSource.forceCloseAll();
		dataSource = (PooledDataSource) InitialContext.doLookup(mehdbName);
		dataSource.forceCloseAll();
		// Bindings are removed before the builder is deactivated.
		builder.clear();
		builder.deactivate();
	}

	private void initDatabaseResources(JsonNode node) {
		JsonNode sordb = node.get(SORDB);
		builder.bind(sordb.get(JNDINAME).asText(), 
				new PooledDataSourceBuilder(sordb).build());
		JsonNode rhdb = node.get(RHDB);
		builder.bind(rhdb.get(JNDINAME).asText(), 
				new PooledDataSourceBuilder(rhdb).build());
		JsonNode mehdb = node.get(MEHDB);
		builder.bind(mehdb.get(JNDINAME).asText(), 
				new PooledDataSourceBuilder(mehdb).build());
	}
	
	//should be called once during application termination
	public void close(){
		try {
			closeJNDI();
			initLogoff();
		} catch (Exception e) {
			trace.fatal(e);
		}
	}
	
	/**
	 * Delegates to the registry, so it only works after init() has loaded it.
	 */
	public <T> T getBean(String name, Class<T> cls){
		return appRegistry.getBean(name, cls);
	}
	
}
