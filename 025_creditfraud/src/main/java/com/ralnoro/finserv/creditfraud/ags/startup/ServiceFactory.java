/*
 * Builds the process-wide service factory. On first use it sets the default time zone to GMT,
 * derives JDBC URLs for the SOR store and the optional RH store, and stores a connection to each
 * in a per-thread map. It then loads a Spring XML context, from which service beans are fetched
 * lazily and cached in fields. Calling setAdminUseOnly before the first getInstance selects admin
 * mode, which loads fewer configuration files and skips both the RH store and the code generators.
 * The ags_enable_xams property, read once in the constructor, picks the XAMS or plain variant of
 * the metadata service, the alert code generator and each processor this class builds.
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
	 * Spring context files for normal runs; getResources drops any that do not resolve on the
	 * classpath, so a missing file is skipped instead of reaching the context constructor.
	 */
	private static final String[] configFiles = { 
		"/com/ralnoro/finserv/creditfraud/ags/ags-util.xml",
		"/com/ralnoro/finserv/creditfraud/ags/ags-services.xml",
		"/com/ralnoro/finserv/creditfraud/ags/ags-data.xml" 
	};

	/**
	 * Admin-only runs omit ags-services.xml; which array is used is decided once, when getInstance
	 * first builds the instance.
	 */
	private static final String[] adminConfigFiles = { 
		"/com/ralnoro/finserv/creditfraud/ags/ags-util.xml",
		"/com/ralnoro/finserv/creditfraud/ags/ags-data.xml" 
	};

	private ClassPathXmlApplicationContext appContext;
	/**
	 * Created lazily by getInstance and cleared by reset.
	 */
	private static ServiceFactory instance;
	private ClassPathXmlApplicationContext adminAppContext;
	private static ServiceFactory adminInstance;

	private TxService txService;
	private TranDataService tranDataService;
	private AlertService alertService;
	private SemaphoreService semaphoreService;
	private PropertyHelper propertyHelper;

	private TransactionCodeGenerator tranCodeGen;
	private HighlightService highlightService;
	private AlertCodeGenerator alertCodeGen;
	private MetadataService metadataService;
	private BaseDataSource sorDatasource;
	private BaseDataSource rhDatasource;
	
	/**
	 * Read from ags_internal_use_test_service; when true, getTransactionService and
	 * getAlertService fetch the Internal bean variants instead of the native ones.
	 */
	private boolean useInternalService; 
	private boolean useNativeService;
	/**
	 * When true, setDatabaseUrlAndIsolation builds the DB2 URL without host and port.
	 */
	private static boolean useTypeTwoDriver;
	private boolean xamsEnabled;
	private static final Logger log = LogManager.getLogger(ServiceFactory.class, LogManager.LogComponent.CONTROLLER);
	public static final String SOR_CONN_KEY = "sor";
	public static final String RH_CONN_KEY = "rh";
	/**
	 * Per-thread map from store key (SOR_CONN_KEY or RH_CONN_KEY) to an open connection; each
	 * thread starts with its own empty map, so a connection stored by one thread is not visible to
	 * another.
	 */
	private static ThreadLocal<Map<String, Connection>> multiOrgConn = new ThreadLocal<Map<String, Connection>>() {
		@Override
		protected synchronized Map<String, Connection> initialValue() {
			return new HashMap<>();
		}
	};
	private static boolean adminUse;
	/**
	 * Computed by getInstance before the constructor runs; it is true only when the launch command
	 * is START, and it gates the info logging of URLs and XAMS mode.
	 */
	private static boolean serverLoggingOn;
	/**
	 * Filled by setDatabaseUrlAndIsolation; stays null when the engine string matches none of
	 * "db2", "teradata" or "oracle".
	 */
	private static String jdbcSorUrl;
	private static String jdbcRhUrl;

	
	/**
	 * Replaces any connection the calling thread already stored under the same key.
	 */
	public static void setThreadLocalConnection(Connection con, String key) {
			Map<String, Connection> connMap = multiOrgConn.get();
			connMap.put(key, con);
	}
	
	/**
	 * Returns null when the calling thread stored nothing under the key, for example on a thread
	 * other than the one that built the factory.
	 */
	public static Connection getThreadLocalConnection(String key) {		
			return multiOrgConn.get().get(key);	

	}

	/**
	 * Must be called before the first getInstance, because the flag picks the config files and,
	 * inside the constructor, whether the RH store is set up; reset clears it.
	 */
	public static void setAdminUseOnly() {
		adminUse = true;
	}

	public static boolean isAdminUseOnly() {
		return adminUse;
	}

	/**
	 * access to ServiceFactory instance
	 */
	public static ServiceFactory getInstance() {
		// Runs on the first call only; later calls return the cached instance even if admin mode
		// has changed since.
		if (instance == null) {
			// Sets the default time zone for the whole JVM, so every later date handling in the
			// process uses GMT.
			TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
			String[] filesToLoad = isAdminUseOnly() ? adminConfigFiles : configFiles;

			EnvironmentProperties ep = Controller.getProperties();
			// Must run before the constructor, which reads serverLoggingOn through
			// setDatabaseUrlAndIsolation; a null property set counts as logging off.
			serverLoggingOn = (ep != null) && (ep.getLaunchCommand().equalsIgnoreCase(AgsCommand.START.getCommand()));

			instance = new ServiceFactory(filesToLoad);

			// The generators are wired only after construction because they need beans and
			// services from the finished context.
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
	 * Called first in the constructor, before the Spring context exists: it builds the URLs,
	 * creates and initialises the SOR data source and, if configured, the RH data source, then
	 * stores one connection from each in this thread's map.
	 */
	private void setupDataSources() {
		EnvironmentProperties ep = Controller.getProperties();

		setDatabaseUrlAndIsolation(ep);

		this.sorDatasource = new BaseDataSource();

		// Engine names match ignoring case; an engine string other than the three listed leaves
		// the driver class unset.
		String sorEngine = ep.getSorEngine();
		if ("teradata".equalsIgnoreCase(sorEngine)) {
			this.sorDatasource.setDriverClassName("com.teradata.jdbc.TeraDriver");
		}
		if ("db2".equalsIgnoreCase(sorEngine)) {
			this.sorDatasource.setDriverClassName("com.ibm.db2.jcc.DB2Driver");
		}
		if ("oracle".equalsIgnoreCase(sorEngine)) {
			this.sorDatasource.setDriverClassName("oracle.jdbc.OracleDriver");
			// The "oracle" URL template carries no schema, unlike the DB2 one, so the schema is
			// selected with an init statement instead.
			this.sorDatasource.setInitSql("ALTER SESSION SET CURRENT_SCHEMA = " + ep.getSorSchema());
		}
		this.sorDatasource.setUrl(jdbcSorUrl);
		this.sorDatasource.setUsername(ep.getSorUser());
		this.sorDatasource.setPassword(ep.getSorPasswd());
		this.sorDatasource.setEngineType(sorEngine);
		this.sorDatasource.setDataStore("SOR");
		// The condition 1=2 returns no rows, so the query only proves that the connection works
		// and that the table is reachable.
		this.sorDatasource.setConnectionValidationQuery("select * from fcm_property where 1=2 ");
		this.sorDatasource.init();

		String rhEngine = ep.getRhEngine();
		// A blank RH engine, or admin mode, leaves rhDatasource null; getDataSource(RH_CONN_KEY)
		// then returns null and no RH connection is stored.
		if ( ! StringUtil.isEmptyIgnoreSpace(rhEngine) && !isAdminUseOnly()) {
			this.rhDatasource = new BaseDataSource();
		
			if ("teradata".equalsIgnoreCase(rhEngine)) {
				this.rhDatasource.setDriverClassName("com.teradata.jdbc.TeraDriver");
			}
			if ("db2".equalsIgnoreCase(rhEngine)) {
				this.rhDatasource.setDriverClassName("com.ibm.db2.jcc.DB2Driver");
			}
			if ("oracle".equalsIgnoreCase(rhEngine)) {
				this.rhDatasource.setDriverClassName("oracle.jdbc.OracleDriver");
				this.rhDatasource.setInitSql("ALTER SESSION SET CURRENT_SCHEMA = " + ep.getRhSchema());
			}
			this.rhDatasource.setUrl(jdbcRhUrl);
			this.rhDatasource.setUsername(ep.getRhUser());
			this.rhDatasource.setPassword(ep.getRhPasswd());
			this.rhDatasource.setEngineType(ep.getRhEngine());
			this.rhDatasource.setDataStore("RH");
			this.rhDatasource.setConnectionValidationQuery("select * from frh_property where 1=2 ");
			this.rhDatasource.init();
		}
		
		// A failed SOR connection aborts construction with a RuntimeException, whereas a failed RH
		// connection below only logs a warning.
		try {
			Connection sorconn = this.sorDatasource.getConnection();
			setThreadLocalConnection(sorconn, SOR_CONN_KEY);
		} catch(Exception e) {
			throw new RuntimeException("Unable to get SOR connection", e);
		}
		
		try {
			if (this.rhDatasource != null) { //allow system to come up if only sor is available
				Connection rhconn = this.rhDatasource.getConnection();
				setThreadLocalConnection(rhconn, RH_CONN_KEY);
			}
		} catch(Exception e) {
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
	 * Sets the static jdbcSorUrl and jdbcRhUrl from the engine, host, port, DSN and schema
	 * properties, and sets the jdbc.isolationLevel system property; being static, it can be called
	 * without building the factory.
	 */
	public static void setDatabaseUrlAndIsolation(EnvironmentProperties ep) {
		String teraUrlTemplate = "jdbc:teradata://%1$s/%3$s";
		String db2UrlTemplate = "jdbc:db2://%1$s:%2$s/%3$s:currentSchema=%4$s;currentFunctionPath=%4$s;";
		if (useTypeTwoDriver) {
			db2UrlTemplate = "jdbc:db2:%3$s:currentSchema=%4$s;currentFunctionPath=%4$s;";
		}
		String oracleUrlTemplate = "jdbc:oracle:thin:@%1$s:%2$s:%3$s";

		String rhUrl = null;

		String sorEngine = ep.getSorEngine();
		if ("db2".equalsIgnoreCase(sorEngine)){
			jdbcSorUrl = String.format(db2UrlTemplate, ep.getSorHost(), ep.getSorPort(),
					ep.getSorDsn(), ep.getSorSchema());
		}else if ("teradata".equalsIgnoreCase(sorEngine)){
			// The empty string fills the unused second slot, so the DSN stays in slot 3.
			jdbcSorUrl = String.format(teraUrlTemplate, ep.getSorHost(), "", ep.getSorDsn());
		}else if ("oracle".equalsIgnoreCase(sorEngine)){
			jdbcSorUrl = String.format(oracleUrlTemplate, ep.getSorHost(), ep.getSorPort(),
					ep.getSorDsn());
		}
		if (serverLoggingOn){
			 log.info("SOR JDBC URL:  " + jdbcSorUrl);
		}
		String rhEngine = ep.getRhEngine();
		if ("db2".equalsIgnoreCase(rhEngine)){
			jdbcRhUrl = String.format(db2UrlTemplate, ep.getRhHost(), ep.getRhPort(),
					ep.getRhDsn(), ep.getRhSchema());
		}else if ("teradata".equalsIgnoreCase(rhEngine)){
			jdbcRhUrl = String.format(teraUrlTemplate, ep.getRhHost(), "", ep.getRhDsn());
		}else if ("oracle".equalsIgnoreCase(rhEngine)){
			jdbcRhUrl = String.format(oracleUrlTemplate, ep.getRhHost(), ep.getRhPort(),
					ep.getRhDsn());
		}
		
		if ((serverLoggingOn) && (!StringUtil.isEmptyIgnoreSpace(ep.getRhEngine()))){
			log.info("RH JDBC URL:  " + jdbcRhUrl);
		}

		// The level is "1" when neither store uses the "oracle" engine and "2" when either does;
		// it is written to a JVM-wide system property.
		if (!("oracle".equalsIgnoreCase(sorEngine)) && (!("oracle".equalsIgnoreCase(rhEngine)))) {
			
			String isolationLevel = "1";
			System.setProperty("jdbc.isolationLevel", isolationLevel);
		} else {
			String isolationLevel = "2";
			System.setProperty("jdbc.isolationLevel", isolationLevel);
		}
	}

	/**
	 * set instance to null so next call getInstance will recreate
	 */
	static void reset() {
		// Only instance and adminUse are cleared; the static URLs and serverLoggingOn keep their
		// values until the next getInstance recomputes them.
		instance = null;
		adminUse = false;
	}

	/*
	 * private constructor
	 */
	private ServiceFactory( String[] filesToLoad) {
		// Runs before the context is created, so this thread's connections are already stored
		// while beans are built.
		setupDataSources();
						
		this.appContext = new ClassPathXmlApplicationContext(getResources(filesToLoad));
		// getPropertyHelper also caches the propertyHelper field, which the XAMS lookup below
		// reads directly, so this call must come first.
		String useTestServiceStr = getPropertyHelper().getProperty( "ags_internal_use_test_service" );
		// A blank or missing value means false; otherwise Boolean.valueOf returns true only for
		// "true", ignoring case.
		this.useInternalService = StringUtil.isEmptyIgnoreSpace(useTestServiceStr) ? false : Boolean.valueOf(useTestServiceStr).booleanValue();
		this.useNativeService = true;
		
		try {

			Boolean propValue = this.propertyHelper.getBooleanProperty("ags_enable_xams");
			// A null property value leaves XAMS off.
			this.xamsEnabled = propValue == null ? false : propValue.booleanValue();
			if ((serverLoggingOn) && (this.xamsEnabled)) {
				log.info("The SAS Alert generation server will run in XAMS mode.");
			}
		}
		catch (ServiceException e) {
			// On a lookup failure xamsEnabled keeps its default of false, and construction
			// continues with warnings.
			log.error(e.getMessage());
			log.warn(new StringBuilder().append("Using default value of ")
					.append(this.xamsEnabled).append(" for property ")
					.append("ags_enable_xams").toString());
			log.warn("Transaction Processing may not work as expected.");
		}
	}
	
	/**
	 * Keeps only the paths that resolve on the classpath, in their given order; if none resolve,
	 * the context receives an empty array.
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

	/**
	 * return the ClassPathXmlApplicationContext
	 */
	public ClassPathXmlApplicationContext getAppContext() {
		return this.appContext;
	}

	/**
	 * returns if this is an XAMS enabled server.
	 * 
	 * @return true if this is an XAMS enabled server. False otherwise
	 */
	public boolean isXAMSEnabled() {
		return this.xamsEnabled;
	}

	/**
	 * access to the TxService object
	 */
	public TxService getTransactionService() {
		// Looked up once and cached; whether the internal or the native bean is used follows
		// useInternalService as read at construction.
		if (this.txService == null) {
			if ( this.useInternalService ) {
				log.info("Using internal txservice class");
				this.txService = (TxService)this.appContext.getBean("agsTxServiceInternal");
			} else {
				log.info("Using native tx service class");
				this.txService = (TxService) this.appContext.getBean("agsTxService");
			}
		}
		return this.txService;
	}

	/**
	 * Unlike the other getters, this one creates its own HighlightServiceImpl instead of fetching
	 * a Spring bean.
	 */
	public HighlightService getHighlightService() throws ServiceException {
		if (highlightService == null) {
			this.highlightService = new HighlightServiceImpl();	
		}
		
		return highlightService;
	}
	
	/**
	 * access to the TranDataService object
	 */
	public TranDataService getTranDataService() {
		if (this.tranDataService == null) {
			this.tranDataService = (TranDataService) this.appContext.getBean("_transactionService");
		}
		return this.tranDataService;
	}
	
	/**
	 * access to the TxService object, same as getTransactionService
	 */
	public TxService getAGSTxService() {
		return getTransactionService();
	}

	/**
	 * Null unless getInstance created the generator, which happens only outside admin mode when
	 * Controller.shouldCodegenTransaction() returns true.
	 */
	public TransactionCodeGenerator getTransactionCodeGenerator() {
		return this.tranCodeGen;
	}

	/**
	 * create and set the code gen transaction delegate after the service factory has been created
	 */
	private void _createTransactionCodeGenerator() {
		// The cast below throws ClassCastException if the chosen transaction bean is not a
		// TxServiceImpl; the new generator becomes its transaction delegate.
		BaseDao dao = (BaseDao)this.appContext.getBean("agsdao");
		this.tranCodeGen = new TransactionCodeGenerator(dao);
		((TxServiceImpl)this.getTransactionService()).setTransactionDelegate(this.tranCodeGen);
	}

	/**
	 * create and set the alert generation delegate after the service factory has been created
	 */
	private void _createAlertCodeGenerator() {
		BaseDao dao = (BaseDao)this.appContext.getBean("agsdao");
		// In XAMS mode an XAMSAlertCodeGenerator is stored in the AlertCodeGenerator field;
		// whichever generator is built is passed to the AlertServiceImpl as its alert DAO.
		if (this.xamsEnabled)
			this.alertCodeGen = new XAMSAlertCodeGenerator(dao);
		else
			this.alertCodeGen = new AlertCodeGenerator(dao);
		((AlertServiceImpl)this.getAlertService()).setAlertDAO(this.alertCodeGen);
	}

	/**
	 * Null unless getInstance created the generator, which happens only outside admin mode when
	 * Controller.shouldCodegenAlerts() returns true.
	 */
	public AlertCodeGenerator getAlertCodeGenerator() {
		return this.alertCodeGen;
	}

	public MetadataService getMetadataService() {
		// The bean is chosen once by xamsEnabled, either metadataService or xamsMetadataService,
		// and then cached.
		if (this.metadataService == null) {
			if (!this.xamsEnabled)
				this.metadataService = (MetadataService) this.appContext.getBean("metadataService");
			else {
				this.metadataService = (MetadataService) this.appContext.getBean("xamsMetadataService");
			}
		}
		return this.metadataService;
	}

	/**
	 * access to the alert service object
	 */
	public AlertService getAlertService() {
		// Cached after the first lookup; the internal or native bean is chosen by
		// useInternalService, as in getTransactionService.
		if (this.alertService == null) {
			if ( this.useInternalService ) {
				log.info("Using internal alert service class");
				this.alertService = (AlertService)this.appContext.getBean("agsAlertServiceInternal");
			} else {
				log.info("Using native alert service class");
				this.alertService = (AlertService) this.appContext.getBean("agsAlertService");
			}
		}
		return this.alertService;
	}

	/**
	 * access to the SemaphoreService object
	 */
	public SemaphoreService getSemaphoreService() {
		if (this.semaphoreService == null) {
			log.info("Using native master/slave service class");
			this.semaphoreService = (SemaphoreService) this.appContext.getBean("agsSemaphoreService");
		}
		return this.semaphoreService;
	}

	/**
	 * access to the PropertyHelper object
	 */
	public PropertyHelper getPropertyHelper() {
		if (propertyHelper == null) {
			propertyHelper = (PropertyHelper)appContext.getBean("agsPropertyHelper");			
		}
		return propertyHelper;
	}

	/**
	 * Returns null for any key other than the two constants, and for the RH key when that store
	 * was not set up.
	 */
	public BaseDataSource getDataSource(String key) {
		if(SOR_CONN_KEY.equals(key)) return sorDatasource;
		if(RH_CONN_KEY.equals(key)) return rhDatasource;
		return null;		
	}
	/**
	 * build the new alert processor, XAMS variant when XAMS is enabled
	 * 
	 * @param stats
	 * @param procname
	 * @return
	 * @throws ServiceException
	 */
	public AlertProcessor newAlertProcesor(MessageStats stats, String procname) throws ServiceException {
		// Any Throwable from the processor constructor, Errors included, is logged and rethrown
		// wrapped in ServiceException.
		try {
			if (xamsEnabled) {
				return new XAMSAlertProcessor(stats,procname);
			} else {
				return new AlertProcessor(stats,procname);
			}
		}catch (java.lang.Throwable e) {
			log.error("Error creating alertprocessor ", e);
			throw new ServiceException(e);
		}
	}
	
	private String getClasspathString(){
		StringBuffer classpath = new StringBuffer();
		ClassLoader applicationClassLoader = this.getClass().getClassLoader();
		if (applicationClassLoader == null) {
		    applicationClassLoader = ClassLoader.getSystemClassLoader();
		}
		URL[] urls = ((URLClassLoader)applicationClassLoader).getURLs();
		for(int i=0; i < urls.length; i++)
		{
		    classpath.append(urls[i].getFile()).append("\r\n");
		}
		return classpath.toString();
	}
	/**
	 * build the new transaction processor, XAMS variant when XAMS is enabled
	 * 
	 * @param proc
	 * @return
	 * @throws ServiceException
	 */
	public TransactionProcessor newTransactionProcessor(MessageProcessor proc) throws ServiceException,InterruptedException {		
		try {
			if (xamsEnabled) {
				return new XAMSTransactionProcessor(proc);
			} else {
				return new TransactionProcessor(proc);
			}
		} catch(java.lang.Throwable e) {
			log.error("Error creating transaction processor ", e);
			throw new ServiceException(e);
		}
	}
	
	/**
	 * create a new rule processor
	 * 
	 * @return RuleProcessor
	 */
	public RuleProcessor newRuleProcessor(Integer buildId,String procName, Server server) throws ServiceException, IOException {
		// A null server turns both debug and trace off.
		boolean trace = (server!= null) && (server.sasTraceEnabled);
		boolean debug = (server!= null) && (server.sasDebugEnabled);
		return this.newRuleProcessor(buildId,procName, debug, trace);
	}
	public RuleProcessor newRuleProcessor(Integer buildId,String procName, boolean debug, boolean trace) throws ServiceException, IOException {
		try {
			if (xamsEnabled) {
				return new XAMSRuleProcessor(buildId,procName, debug, trace);
			} else {
				return new RuleProcessor(buildId,procName, debug, trace);
			}
		} catch(java.lang.Throwable e) {
			log.error("Error creating ruleprocessor ", e);
			throw new ServiceException(e);
		}
	}
	
	/**
	 * Builds the factory with whatever settings Controller provides, then closes the SOR data
	 * source if one exists.
	 */
	public static void main(String[] args) throws Exception {
		ServiceFactory factory = ServiceFactory.getInstance();
		BaseDataSource ds = factory.getDataSource("sor");
		if(ds != null) {
			System.out.println("Got data source bean");
			System.out.println("Closing data source");
			ds.close();
		}
	}
}
