/*
 * Builds the alert generation service's shared runtime once per process: JDBC URLs and connection
 * pools for the SOR store and, when configured, the RH store, a Spring application context loaded
 * from classpath XML files, and service beans cached from that context. getInstance runs the
 * private constructor, which first calls setupDataSources (which fills the static URLs through
 * setDatabaseUrlAndIsolation and opens one connection per store into the calling thread's map),
 * then loads the context and reads the internal-service and XAMS properties. Later getters and the
 * new*Processor methods branch on those two flags. Admin use loads fewer files and skips the RH
 * store and the code generators.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.codegen.AlertCodeGenerator;
import com.ralnoro.finserv.creditfraud.ags.codegen.TransactionCodeGenerator;
import com.ralnoro.finserv.creditfraud.ags.core.AlertProcessor;
import com.ralnoro.finserv.creditfraud.ags.core.MessageProcessor;
import com.ralnoro.finserv.creditfraud.ags.core.MessageStats;
import com.ralnoro.finserv.creditfraud.ags.core.RuleProcessor;
import com.ralnoro.finserv.creditfraud.ags.core.TransactionProcessor;
import com.ralnoro.finserv.creditfraud.ags.dao.BaseDao;
import com.ralnoro.finserv.creditfraud.ags.dao.BaseDataSource;
import com.ralnoro.finserv.creditfraud.ags.service.AlertService;
import com.ralnoro.finserv.creditfraud.ags.service.AlertServiceImpl;
import com.ralnoro.finserv.creditfraud.ags.service.HighlightService;
import com.ralnoro.finserv.creditfraud.ags.service.HighlightServiceImpl;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;
import com.ralnoro.finserv.creditfraud.ags.service.SemaphoreService;
import com.ralnoro.finserv.creditfraud.ags.service.TranDataService;
import com.ralnoro.finserv.creditfraud.ags.service.TxService;
import com.ralnoro.finserv.creditfraud.ags.service.TxServiceImpl;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.ags.xams.XAMSAlertCodeGenerator;
import com.ralnoro.finserv.creditfraud.ags.xams.XAMSAlertProcessor;
import com.ralnoro.finserv.creditfraud.ags.xams.XAMSRuleProcessor;
import com.ralnoro.finserv.creditfraud.ags.xams.XAMSTransactionProcessor;
import com.ralnoro.finserv.creditfraud.metadata.MetadataService;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ServiceFactory implements Constants {
	/**
	 * Spring XML files for a full run; getResources drops any of them that are not found on the
	 * classpath.
	 */
	private static final String configFiles[] = new String[] { "/com/ralnoro/finserv/creditfraud/ags/ags-util.xml",
			"/com/ralnoro/finserv/creditfraud/ags/ags-services.xml", "/com/ralnoro/finserv/creditfraud/ags/ags-data.xml" };

	/**
	 * The admin set leaves out the services file and keeps the util and data files.
	 */
	private static final String adminConfigFiles[] = new String[] { "/com/ralnoro/finserv/creditfraud/ags/ags-util.xml",
			"/com/ralnoro/finserv/creditfraud/ags/ags-data.xml" };

	private ClassPathXmlApplicationContext appContext = null;
	private static ServiceFactory instance = null;
	private ClassPathXmlApplicationContext adminAppContext = null;
	private static ServiceFactory adminInstance = null;

	private TxService txService = null;
	private TranDataService tranDataService = null;
	private AlertService alertService = null;
	private SemaphoreService semaphoreService = null;
	private PropertyHelper propertyHelper = null;
	private TransactionCodeGenerator tranCodeGen;
	private HighlightService highlightService = null;
	private AlertCodeGenerator alertCodeGen;
	private MetadataService metadataService;
	private BaseDataSource sorDatasource;
	private BaseDataSource rhDatasource;
	/**
	 * Set once in the constructor from ags_internal_use_test_service; when true, the transaction
	 * and alert getters fetch the "Internal" bean names instead.
	 */
	private boolean useInternalService;
	private boolean useNativeService;
	/**
	 * When true, setDatabaseUrlAndIsolation discards any configured DB2 template and uses a form
	 * with no host or port.
	 */
	private static boolean useTypeTwoDriver = false;
	/**
	 * Set once in the constructor; when true, the metadata bean, the alert code generator and the
	 * processor factories all pick their XAMS variants.
	 */
	private boolean xamsEnabled;

	private static final Logger log = LogManager.getLogger(ServiceFactory.class,
			LogManager.LogComponent.CONTROLLER);

	public static final String SOR_CONN_KEY = "sor";
	public static final String RH_CONN_KEY = "rh";

	// Multi-Org Connection Map - Use a ThreadLocal to allow for the
	// resulting connection to be put into a java.util.Map for Thread
	// Independence so that we don't have to set the connection after every step
	// in the ags process.
	private static ThreadLocal<java.util.Map<String, Connection>> multiOrgConn = new ThreadLocal<java.util.Map<String, Connection>>() {
		// Each thread gets its own empty map on first access, so a connection stored by one thread
		// is invisible to others, and their lookups return null.
		protected synchronized java.util.Map<String, Connection> initialValue() {
			return new HashMap<String, Connection>();
		}
	};

	/**
	 * Replaces any connection already stored under the same key for the calling thread; the
	 * earlier connection is not closed here.
	 */
	public static void setThreadLocalConnection(Connection con, String key) {
		java.util.Map<String, Connection> connMap = multiOrgConn.get();
		connMap.put(key, con);
	}

	public static Connection getThreadLocalConnection(String key) {
		return multiOrgConn.get().get(key);
	}

	private static boolean adminUse = false;
	private static boolean serverLoggingOn = false;

	// Data Access Information
	private static String jdbcSorUrl;
	private static String jdbcRhUrl;

	/**
	 * Takes effect only if called before the first getInstance, because the flag is read while the
	 * singleton is built.
	 */
	public static void setAdminUseOnly() {
		adminUse = true;
	}

	public static boolean isAdminUseOnly() {
		return adminUse;
	}

	/**
	 * Later calls return the existing instance whatever adminUse now holds. serverLoggingOn has to
	 * be computed before the constructor runs, because the URL logging in
	 * setDatabaseUrlAndIsolation reads it. The code generators are created only after
	 * construction, since they need appContext, xamsEnabled and the service beans.
	 */
	public static ServiceFactory getInstance() {
		if (instance == null) {
			// use GMT as the default timezone
			TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
			String[] filesToLoad = (isAdminUseOnly() ? adminConfigFiles : configFiles);

			// Is this a server start-up?
			EnvironmentProperties ep = Controller.getProperties();
			// True only when properties exist and the launch command equals the START command,
			// ignoring case.
			serverLoggingOn = ((ep != null) && ep.getLaunchCommand().equalsIgnoreCase(
					AgsCommand.START.getCommand()));

			instance = new ServiceFactory(filesToLoad);

			// create Code Generation Helpers if this is not an admin use
			if (!isAdminUseOnly()) {
				if (Controller.shouldCodegenTransaction()) {
					instance._createTransactionCodeGenerator();
				}
				if (Controller.shouldCodegenAlerts()) {
					instance._createAlertCodeGenerator();
				}
			}
		}
		return instance;
	}
	
	/**
	 * URLs must be built first, because both data sources read the static jdbcSorUrl and
	 * jdbcRhUrl. An engine value other than teradata, db2 or oracle leaves the driver class unset.
	 */
	private void setupDataSources(){
		EnvironmentProperties ep = Controller.getProperties();
		// Build JDBC URL's
		setDatabaseUrlAndIsolation(ep);

		sorDatasource = new BaseDataSource();

		String sorEngine = ep.getSorEngine();
		if("teradata".equalsIgnoreCase(sorEngine)){
			sorDatasource.setDriverClassName("com.teradata.jdbc.TeraDriver");
		}
		if("db2".equalsIgnoreCase(sorEngine)){
			sorDatasource.setDriverClassName("com.ibm.db2.jcc.DB2Driver");
		}
		if("oracle".equalsIgnoreCase(sorEngine)){
			sorDatasource.setDriverClassName(driverForOracleUrl(jdbcSorUrl));
			sorDatasource.setInitSql(schemaInitSql(jdbcSorUrl, ep.getSorSchema()));
		}
		sorDatasource.setUrl(jdbcSorUrl);
		sorDatasource.setUsername(ep.getSorUser());
		sorDatasource.setPassword(ep.getSorPasswd());
		sorDatasource.setEngineType(sorEngine);
		sorDatasource.setDataStore("SOR");
		// The always-false predicate returns no rows, so validation checks that the connection and
		// table answer without reading any data.
		sorDatasource.setConnectionValidationQuery("select * from fcm_property where 1=2 ");
		sorDatasource.init();

// Now Setup RH Datasource
		String rhEngine = ep.getRhEngine();
		// The RH store is optional: a blank RH engine or admin use leaves rhDatasource null, and
		// getDataSource(RH_CONN_KEY) then returns null.
		if(!StringUtil.isEmptyIgnoreSpace(rhEngine) && !isAdminUseOnly()){
			rhDatasource = new BaseDataSource();
			if("teradata".equalsIgnoreCase(rhEngine)){
				rhDatasource.setDriverClassName("com.teradata.jdbc.TeraDriver");
			}
			if("db2".equalsIgnoreCase(rhEngine)){
				rhDatasource.setDriverClassName("com.ibm.db2.jcc.DB2Driver");
			}
			if("oracle".equalsIgnoreCase(rhEngine)){
				rhDatasource.setDriverClassName(driverForOracleUrl(jdbcRhUrl));
				rhDatasource.setInitSql(schemaInitSql(jdbcRhUrl, ep.getRhSchema()));
			}
			
			rhDatasource.setUrl(jdbcRhUrl);
			rhDatasource.setUsername(ep.getRhUser());
			rhDatasource.setPassword(ep.getRhPasswd());
			rhDatasource.setEngineType(ep.getRhEngine());
			rhDatasource.setDataStore("RH");
			rhDatasource.setConnectionValidationQuery("select * from frh_property where 1=2 ");
			rhDatasource.init();
		}
		
		// Setup Thread Connections at the main thread level so that we do not
		// have to set after every step in the ags process.
		try {
			// A failure to reach the SOR store aborts construction with a RuntimeException, while
			// an RH failure below only logs a warning and leaves no RH entry. Both connections go
			// only into the map of the thread that runs getInstance.
			Connection sorconn;
			sorconn = sorDatasource.getConnection();
			setThreadLocalConnection(sorconn, SOR_CONN_KEY);
		} catch (Exception e) {
			throw new RuntimeException("Unable to get SOR connection", e);
		}

		try {
			if (rhDatasource != null) {
				Connection rhconn = rhDatasource.getConnection();
				setThreadLocalConnection(rhconn, RH_CONN_KEY);
			}
		} catch (Exception e) {
			log.warn("Unable to get RH connection", e);
		}
	}

	public String getSorJdbcUrl() {
		return jdbcSorUrl;
	}

	public String getRhJdbcUrl() {
		return jdbcRhUrl;
	}

	/**
	 * An Oracle-engine URL may name MariaDB run in Oracle mode (sql_mode=ORACLE): its own driver
	 * and a USE statement in place of ALTER SESSION.
	 */
	private static String driverForOracleUrl(String url) {
		return url.startsWith("jdbc:mariadb:") ? "org.mariadb.jdbc.Driver" : "oracle.jdbc.OracleDriver";
	}

	/**
	 * With schema FRAUD, a "jdbc:mariadb:..." URL yields "USE FRAUD" and any other URL yields
	 * "ALTER SESSION SET CURRENT_SCHEMA = FRAUD"; the schema text is concatenated as given.
	 */
	private static String schemaInitSql(String url, String schema) {
		return url.startsWith("jdbc:mariadb:") ? "USE " + schema : "ALTER SESSION SET CURRENT_SCHEMA = " + schema;
	}

	/**
	 * Writes the static jdbcSorUrl and jdbcRhUrl and the jdbc.isolationLevel system property. For
	 * a store whose engine is none of db2, teradata or oracle, its URL keeps whatever value an
	 * earlier call left.
	 */
	public static void setDatabaseUrlAndIsolation(EnvironmentProperties ep) {
		// Build JDBC URL's
		String teraUrlTemplate = "jdbc:teradata://%1$s/%3$s";
		String db2UrlTemplate = ep.getDb2UrlTemplate();
		if (StringUtils.isEmpty(db2UrlTemplate))
			db2UrlTemplate = "jdbc:db2://host:port/database:currentSchema=schema;currentFunctionPath=schema;";

		if (useTypeTwoDriver)
			db2UrlTemplate = "jdbc:db2:database:currentSchema=schema;currentFunctionPath=schema;";
		if (!db2UrlTemplate.endsWith(";"))
			db2UrlTemplate += ";";
		
		String oracleUrlTemplate = ep.getOracleUrlTemplate();
		if (StringUtils.isEmpty(oracleUrlTemplate))
			oracleUrlTemplate = "jdbc:oracle:thin:@host:port:sid";

		// The placeholder words become format specifiers before any value goes in, so a value
		// holding such a word (a host named "airport") is not filled again.
		db2UrlTemplate = db2UrlTemplate.replace("%", "%%").replaceFirst("host", "%1\\$s").replaceFirst("port", "%2\\$s")
				.replaceFirst("database", "%3\\$s").replaceAll("schema", "%4\\$s");
		// Doubling every % first keeps a literal percent sign in a configured template from being
		// read by String.format as a specifier.
		oracleUrlTemplate = oracleUrlTemplate.replace("%", "%%").replaceFirst("host", "%1\\$s").replaceFirst("port",
				"%2\\$s").replaceFirst("sid", "%3\\$s");

		String rhUrl = null;

		// Sor URL
		String sorEngine = ep.getSorEngine();
		if ("db2".equalsIgnoreCase(sorEngine)) {
			jdbcSorUrl = String.format(db2UrlTemplate, ep.getSorHost(), ep.getSorPort(), ep.getSorDsn(),
					ep.getSorSchema());
		} else if ("teradata".equalsIgnoreCase(sorEngine)) {
			jdbcSorUrl = String.format(teraUrlTemplate, ep.getSorHost(), "", ep.getSorDsn());
		} else if ("oracle".equalsIgnoreCase(sorEngine)) {
			// With the default template, host h1, port 9000 and DSN ORCL, this gives
			// "jdbc:oracle:thin:@h1:9000:ORCL".
			jdbcSorUrl = String.format(oracleUrlTemplate, ep.getSorHost(), ep.getSorPort(), ep.getSorDsn());
		}

		if (serverLoggingOn)
			log.info("SOR JDBC URL:  " + jdbcSorUrl);

		// RH URL
		String rhEngine = ep.getRhEngine();
		if ("db2".equalsIgnoreCase(rhEngine)) {
			jdbcRhUrl = String.format(db2UrlTemplate, ep.getRhHost(), ep.getRhPort(), ep.getRhDsn(),
					ep.getRhSchema());
		} else if ("teradata".equalsIgnoreCase(rhEngine)) {
			jdbcRhUrl = String.format(teraUrlTemplate, ep.getRhHost(), "", ep.getRhDsn());
		} else if ("oracle".equalsIgnoreCase(rhEngine)) {
			jdbcRhUrl = String.format(oracleUrlTemplate, ep.getRhHost(), ep.getRhPort(), ep.getRhDsn());
		}

		if (serverLoggingOn && !StringUtil.isEmptyIgnoreSpace(ep.getRhEngine()))
			log.info("RH JDBC URL:  " + jdbcRhUrl);
		
		// An oracle engine on either store sets "2"; otherwise "1" is set. The property is
		// process-wide and is rewritten on every call.
		if("oracle".equalsIgnoreCase(sorEngine) || "oracle".equalsIgnoreCase(rhEngine)){
			String isolationLevel = "2";
			System.setProperty("jdbc.isolationLevel", isolationLevel);
		} else {
			String isolationLevel = "1";
			System.setProperty("jdbc.isolationLevel", isolationLevel);
		}

		
	}

	/**
	 * Clears the singleton and the admin flag so that the next getInstance builds a new instance;
	 * the static URLs, serverLoggingOn and the thread's connection map keep their values.
	 */
	static void reset() {
		instance = null;
		adminUse = false;
	}

	/**
	 * setupDataSources must run before the context is loaded. getPropertyHelper also caches the
	 * propertyHelper field, which the XAMS lookup below reads directly.
	 */
	private ServiceFactory(String[] filesToLoad) {
		setupDataSources();
		appContext = new ClassPathXmlApplicationContext(getResources(filesToLoad));
		String useTestServiceStr = getPropertyHelper().getProperty("ags_internal_use_test_service");
		// Boolean.valueOf gives true only for "true" in any letter case, so any other non-blank
		// text gives false, as does a blank or null value.
		useInternalService = StringUtil.isEmptyIgnoreSpace(useTestServiceStr) ? false : Boolean.valueOf(
				useTestServiceStr).booleanValue();

		useNativeService = true;

		// Determine is XAMS is enabled
		try {
			Boolean propValue = propertyHelper.getBooleanProperty("ags_enable_xams");
			// A missing property reads as null and gives false; on a ServiceException the field
			// keeps its default of false.
			xamsEnabled = (propValue == null) ? false : propValue.booleanValue();

			if (serverLoggingOn && xamsEnabled == true)
				log.info("The SAS Alert generation server will run in XAMS mode.");
		} catch (ServiceException e) {
			// This should never happen - defensive, use the boolean default of
			// false.
			log.error(e.getMessage());
			log.warn("Using default value of " + xamsEnabled + " for property " + "ags_enable_xams");
			log.warn("Transaction Processing may not work as expected.");
		}
	}

	/**
	 * Keeps, in the given order, only the paths that resolve on the classpath; if none resolve,
	 * the context is built from an empty array.
	 */
	private String[] getResources(String[] files) {
		ArrayList resourceList = new ArrayList(files.length);
		for (int i = 0; i < files.length; i++) {
			URL url = getClass().getResource(files[i]);
			if (url != null) {
				resourceList.add(files[i]);
			}
		}

		return (String[]) resourceList.toArray(new String[0]);
	}

	public ClassPathXmlApplicationContext getAppContext() {
		return appContext;
	}

	public boolean isXAMSEnabled() {
		return xamsEnabled;
	}

	/**
	 * The first bean fetched is cached. useInternalService is assigned only in the constructor, so
	 * the choice is fixed for this instance.
	 */
	public TxService getTransactionService() {
		if (txService == null) {
			if (useInternalService) {
				log.info("Using internal txservice class");
				txService = (TxService) appContext.getBean("agsTxServiceInternal");
			} else {
				log.info("Using native tx service class");
				txService = (TxService) appContext.getBean("agsTxService");
			}
		}
		return txService;
	}

	/**
	 * Built directly rather than taken from the Spring context, then cached.
	 */
	public HighlightService getHighlightService() throws ServiceException {
		if (highlightService == null) {
			highlightService = new HighlightServiceImpl();
		}
		return highlightService;
	}

	public TranDataService getTranDataService() {
		if (tranDataService == null) {
			tranDataService = (TranDataService) appContext.getBean("_transactionService");
		}
		return tranDataService;
	}

	public TxService getAGSTxService() {
		return getTransactionService();
	}

	public TransactionCodeGenerator getTransactionCodeGenerator() {
		return tranCodeGen;
	}

	private void _createTransactionCodeGenerator() {
		// The cast below requires the transaction service bean to be a TxServiceImpl, or a
		// ClassCastException ends getInstance. The new generator becomes that service's
		// transaction delegate.
		BaseDao dao = (BaseDao) appContext.getBean("agsdao");
		tranCodeGen = new TransactionCodeGenerator(dao);
		((TxServiceImpl) getTransactionService()).setTransactionDelegate(tranCodeGen);
	}

	private void _createAlertCodeGenerator() {
		BaseDao dao = (BaseDao) appContext.getBean("agsdao");
		// Either generator is installed as the alert service's DAO, which requires the alert
		// service bean to be an AlertServiceImpl.
		if (xamsEnabled) {
			alertCodeGen = new XAMSAlertCodeGenerator(dao);
		} else {
			alertCodeGen = new AlertCodeGenerator(dao);
		}
		((AlertServiceImpl) getAlertService()).setAlertDAO(alertCodeGen);
	}

	public AlertCodeGenerator getAlertCodeGenerator() {
		return alertCodeGen;
	}

	/**
	 * The bean is chosen by xamsEnabled on the first call and then cached.
	 */
	public MetadataService getMetadataService() {
		if (metadataService == null) {
			if (!xamsEnabled) {
				metadataService = (MetadataService) appContext.getBean("metadataService");
			} else {
				metadataService = (MetadataService) appContext.getBean("xamsMetadataService");
			}
		}
		return metadataService;
	}

	public AlertService getAlertService() {
		if (alertService == null) {
			if (useInternalService) {
				log.info("Using internal alert service class");
				alertService = (AlertService) appContext.getBean("agsAlertServiceInternal");
			} else {
				log.info("Using native alert service class");
				alertService = (AlertService) appContext.getBean("agsAlertService");
			}
		}
		return alertService;
	}

	public SemaphoreService getSemaphoreService() {
		if (semaphoreService == null) {
			log.info("Using native master/slave service class");
			semaphoreService = (SemaphoreService) appContext.getBean("agsSemaphoreService");
		}
		return semaphoreService;
	}

	public PropertyHelper getPropertyHelper() {
		if (propertyHelper == null) {
			propertyHelper = (PropertyHelper) appContext.getBean("agsPropertyHelper");
		}
		return propertyHelper;
	}
		
	/**
	 * Returns null for any other key, and for RH_CONN_KEY when no RH store was set up.
	 */
	public BaseDataSource getDataSource(String key){
		if(SOR_CONN_KEY.equals(key))
			return sorDatasource;
		if(RH_CONN_KEY.equals(key))
			return rhDatasource;
		
		return null;
	}

	/**
	 * In XAMS mode this returns the XAMS subclass. Any Throwable from either constructor, errors
	 * included, is logged and rethrown wrapped in a ServiceException.
	 */
	public AlertProcessor newAlertProcesor(MessageStats stats, String procname) throws ServiceException {
		try {
			return xamsEnabled ? new XAMSAlertProcessor(stats, procname) : new AlertProcessor(stats, procname);

		} catch (Throwable e) {
			log.error("Error creating alertprocessor ", e);
			throw new ServiceException(e);
		}
	}

	
	private String getClasspathString() {
		StringBuffer classpath = new StringBuffer();

		ClassLoader applicationClassLoader = this.getClass().getClassLoader();
		if (applicationClassLoader == null) {
			applicationClassLoader = ClassLoader.getSystemClassLoader();
		}
		
		// The cast requires a URLClassLoader, or it throws a ClassCastException; each entry is
		// followed by CRLF.
		URL[] urls = ((URLClassLoader) applicationClassLoader).getURLs();
		for (int i = 0; i < urls.length; i++) {
			classpath.append(urls[i].getFile() + "\r\n");
		}

		return classpath.toString();
	}

	public TransactionProcessor newTransactionProcessor(MessageProcessor proc) throws ServiceException,
			InterruptedException {
		try {
			return xamsEnabled ? new XAMSTransactionProcessor(proc) : new TransactionProcessor(proc);

		} catch (Throwable e) {
			log.error("Error creating transaction processor ", e);
			throw new ServiceException(e);
		}
	}

	/**
	 * A null server turns both debug and trace off before delegating to the overload below.
	 */
	public RuleProcessor newRuleProcessor(Integer buildId, Integer tenantRootMultiOrg, String procName, Server server)
			throws com.ralnoro.finserv.common.service.ServiceException, java.io.IOException {
		boolean trace = ((server != null) && (server.sasTraceEnabled));
		boolean debug = ((server != null) && (server.sasDebugEnabled));
		return newRuleProcessor(buildId, tenantRootMultiOrg, procName, debug, trace);
	}
	
	/**
	 * As with the other factories, any Throwable from the constructor is logged and wrapped in a
	 * ServiceException.
	 */
	public RuleProcessor newRuleProcessor(Integer buildId, Integer tenantRootMultiOrg, String procName,
		boolean debug, boolean trace) 
			throws com.ralnoro.finserv.common.service.ServiceException, java.io.IOException {
		try {
			return xamsEnabled ? new XAMSRuleProcessor(buildId, tenantRootMultiOrg, procName, debug, trace)
					: new RuleProcessor(buildId, tenantRootMultiOrg, procName, debug, trace);

		} catch (Throwable e) {
			log.error("Error creating ruleprocessor ", e);
			throw new ServiceException(e);
		}
	}
	
	/**
	 * Building the full factory opens the pools and the thread's connections; only the SOR data
	 * source is then closed.
	 */
	public static void main(String[] args) throws Exception {
		ServiceFactory factory = ServiceFactory.getInstance();
		BaseDataSource ds = factory.getDataSource(SOR_CONN_KEY);
		if (ds != null) {
			System.out.println("Got data source bean");
			System.out.println("Closing data source");
			ds.close();
		}
	}
}
