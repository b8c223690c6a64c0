/*
 * Bootstraps a standalone runtime from the classpath file init.json. It binds database pools, JMS
 * objects, a mail session and two executors into an in-memory JNDI context, activates that
 * context, fetches the application registry and then authenticates with configured credentials.
 * The steps run in a fixed order: bindings and activation come first, the registry next, and login
 * last, because login needs the registry's beans. The parsed JSON tree and the chosen database key
 * stay in fields so that close can find the same JNDI names again and shut those resources down.
 */
package com.ralnoro.finserv.common;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.model.domain.TypeModel;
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
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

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
	private static final Logger trace = Logger.getLogger(ApplicationInitializer.class);
	/**
	 * Lazily created process-wide instance, guarded by the synchronized instance() method.
	 */
	private static ApplicationInitializer instance = null;
	private AppRegistry appRegistry;
	private SimpleNamingContextBuilder builder;
	private ObjectMapper mapper = null;
	private JsonNode root;
	private String dbType;
	private TypeModel typeModel;
	private final Lock lock = new ReentrantLock();

	private ApplicationInitializer() {

	}

	public synchronized static ApplicationInitializer instance() {
		if (instance == null) {
			instance = new ApplicationInitializer();
		}
		return instance;
	}

	/**
	 * Any failure is only logged as fatal and this is still returned, so a caller may hold a
	 * partly initialized object whose later getBean calls fail.
	 */
	public ApplicationInitializer init() {
		try {
			initConfiguration();
		} catch (final Exception e) {
			trace.fatal(e.getMessage(), e);
		}
		return this;
	}

	/**
	 * Skips all JSON loading and JNDI binding and only obtains the registry, so getBean works but
	 * root and dbType stay null.
	 */
	public ApplicationInitializer initWeb() {
		appRegistry = AppRegistryFactory.getAppRegistry();
		return this;
	}

	private void initConfiguration() throws IOException, IllegalStateException, NamingException, AuthenticationException,
			InstantiationException, IllegalAccessException, ClassNotFoundException {
		InputStream ins = null;
		mapper = new ObjectMapper();
		builder = new SimpleNamingContextBuilder();
		trace.info("Loading... " + INIT_JSON);
		// The name has no leading slash, so it resolves inside this class's package directory on
		// the classpath.
		final URL resource = ApplicationInitializer.class.getResource(INIT_JSON);
		trace.info(resource);
		if (resource == null) {
			throw new IllegalArgumentException("Bootstrap file does not exist: " + INIT_JSON);
		}
		ins = ApplicationInitializer.class.getResourceAsStream(INIT_JSON);

		root = mapper.readTree(ins);

		// Each get returns null for a missing key, so a file without config.contexts.default fails
		// here with a NullPointerException that init logs.
		final JsonNode defaultNode = root.get(CONFIG).get(CONTEXTS).get(DEFAULT);
		// dbase holds the name of a sibling key rather than settings; if it were "main", the pools
		// would come from default.main.sordb, default.main.rhdb and default.main.mehdb.
		dbType = defaultNode.get(DBASE).asText();
		initDatabaseResources(defaultNode.get(dbType));

		initJMSResources(defaultNode.get(JMS));
		initMailResources(defaultNode.get(MAIL));
		initIVRResources(defaultNode.get(IVR));

		// Activation installs the builder as the JNDI initial-context source, so InitialContext
		// lookups from here on, including those in closeJNDI, resolve to these bindings.
		builder.activate();
		// The registry is fetched only after activation, so any JNDI lookups made while it is
		// created can see the bound resources.
		appRegistry = AppRegistryFactory.getAppRegistry();

		// Login must come after the registry is set because initLogin gets the authentication
		// service through getBean.
		login(root.get(CONFIG).get(SETTINGS));
	}

	private void initIVRResources(final JsonNode node) throws InstantiationException, IllegalAccessException,
			ClassNotFoundException {
		JsonNode taskMgr = node.get(TASKMGR);
		String type = taskMgr.get(TYPE).asText();
		int poolSize = taskMgr.get(POOL_SIZE).asInt();
		// The configured class name is instantiated reflectively; it needs an accessible no-arg
		// constructor and must be a ScheduledExecutorBean, or a ClassCastException is thrown.
		final ScheduledExecutorBean service = (ScheduledExecutorBean) Class.forName(type).newInstance();
		service.setPoolSize(poolSize);
		builder.bind(taskMgr.get(JNDINAME).asText(), service);

		JsonNode workMgr = node.get(WORKMGR);
		type = workMgr.get(TYPE).asText();
		int maxPoolSize = workMgr.get(MAX_POOL_SIZE).asInt();
		final ThreadPoolTaskExecutor executor = (ThreadPoolTaskExecutor) Class.forName(type).newInstance();
		executor.setMaxPoolSize(maxPoolSize);
		builder.bind(workMgr.get(JNDINAME).asText(), executor);
	}

	private void login(final JsonNode node) throws AuthenticationException {
		initLogin(node.get(USERNAME).asText(), node.get(PASSWORD).asText());
	}

	private void initJMSResources(final JsonNode node) {
		JsonNode fac;
		try {
			fac = node.get(FACTORY);
			// The connection factory is bound before the queues; a JMSException anywhere stops the
			// remaining queues and is only logged, not passed on.
			builder.bind(fac.get(JNDINAME).asText(), new JMSConnectionBuilder(fac).build());

			final JsonNode queues = node.get(QUEUES);
			final Iterator<JsonNode> iter = queues.iterator();
			while (iter.hasNext()) {
				final JsonNode queue = iter.next();
				builder.bind(queue.get(JNDINAME).asText(), new JMSQueueBuilder(queue).build());
			}
		} catch (final JMSException e) {
			trace.fatal(e);
		}
	}

	/**
	 * Converting the node back to text and reading it as a string map turns every key, including
	 * jndiname, into a mail property; a nested object as a value makes the mapping fail.
	 */
	private void initMailResources(final JsonNode node) throws JsonParseException, JsonMappingException, IOException {
		final Map<String, String> map = mapper.readValue(node.toString(),
				new TypeReference<HashMap<String, String>>() {
				});
		final Properties props = new Properties();
		for (final String key : map.keySet()) {
			props.setProperty(key, map.get(key));
		}

		// getDefaultInstance returns the JVM-wide default session, so properties passed on any
		// later call are ignored in favour of the first ones.
		final Session mailSession = Session.getDefaultInstance(props);
		builder.bind(props.getProperty("jndiname"), mailSession);
		trace.info("Created Mail Session: " + props.getProperty("mail.smtp.host") + ","
				+ props.getProperty("mail.smtp.port"));

	}	
	
	private void initLogoff() {
		final AuthorizationManager authMgr = getBean("authorizationManager", AuthorizationManager.class);
		authMgr.setPrincipal(null);
	}

	private void initLogin(final String username, final String password) throws AuthenticationException {
		final AuthenticationService authenticationSvc = getBean("authenticationService", AuthenticationService.class);
		authenticationSvc.authenticate(username, password);
	}

	/**
	 * Reads the JNDI names from the same tree and dbType saved at start-up, shuts the scheduled
	 * executor down, force-closes the three pools, then empties and deactivates the naming
	 * context.
	 */
	private void closeJNDI() throws NamingException {
		final JsonNode dbase = root.get(CONFIG).get(CONTEXTS).get(DEFAULT).get(dbType);

		final String sordbName = dbase.get(SORDB).get(JNDINAME).asText();
		final String rhdbName = dbase.get(RHDB).get(JNDINAME).asText();
		final String mehdbName = dbase.get(MEHDB).get(JNDINAME).asText();

		final JsonNode ivr = root.get(CONFIG).get(CONTEXTS).get(DEFAULT).get(IVR);

		final String taskMgrName = ivr.get(TASKMGR).get(JNDINAME).asText();
		final String workMgrName = ivr.get(WORKMGR).get(JNDINAME).asText();

		final ScheduledExecutorService taskMgr = InitialContext.doLookup(taskMgrName);
		taskMgr.shutdown();

		final ThreadPoolTaskExecutor workMgr = InitialContext.doLookup(workMgrName);

		PooledDataSource doLookup = null;
		doLookup = InitialContext.doLookup(sordbName);
		doLookup.forceCloseAll();

		doLookup = InitialContext.doLookup(rhdbName);
		doLookup.forceCloseAll();

		doLookup = InitialContext.doLookup(mehdbName);
		doLookup.forceCloseAll();
			
		builder.clear();
		builder.deactivate();
	}

	private void initDatabaseResources(final JsonNode node) {
		JsonNode sordb = node.get(SORDB);
		builder.bind(sordb.get(JNDINAME).asText(), new PooledDataSourceBuilder(sordb).build());

		JsonNode rhdb = node.get(RHDB);
		builder.bind(rhdb.get(JNDINAME).asText(), new PooledDataSourceBuilder(rhdb).build());
		
		JsonNode mehdb = node.get(MEHDB);
		builder.bind(mehdb.get(JNDINAME).asText(), new PooledDataSourceBuilder(mehdb).build());
	}


	/**
	 * closeJNDI runs first; if it throws, initLogoff is skipped and the exception is only logged.
	 */
	public void close() {
		try {
			closeJNDI();
			initLogoff();
		} catch (final Exception e) {
			trace.fatal(e);
		}

	}

	public <T> T getBean(final String name, final Class<T> cls) {
		return appRegistry.getBean(name, cls);
	}


	/**
	 * The lock makes lookup and init happen once across threads; if the registry returns null, the
	 * field stays null and the next call tries again.
	 */
	public TypeModel getTypeModel()
	{
		lock.lock();
		try
		{
			if (typeModel == null)
			{
				this.typeModel = getBean("messageModel", TypeModel.class);
				if (typeModel != null) typeModel.init();
			}
		}
		finally
		{
			lock.unlock();
		}
		return typeModel;
	}
}
