/*
 * Builds one process-wide factory that opens the SOR pool and an optional RH pool, loads a Spring
 * XML context, and hands out lazily created service beans and per-message processors. getInstance
 * drives startup: it forces the default time zone to GMT, picks the admin or full config file
 * list, and runs the private constructor. The constructor must set up data sources before loading
 * the context, and must load the context before reading properties. Only on the full server does
 * getInstance then create the transaction and alert code generators and inject them into the
 * service beans. The XAMS flag, read once in the constructor, decides which processor, code
 * generator and metadata bean every later call returns.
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
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;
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

public class ServiceFactory implements Constants
{
	/**
	 * Context files for the full server; getResources drops any that are not on the classpath
	 * before Spring loads them.
	 */
	private static final String[] configFiles =
	{
		"/com/ralnoro/finserv/creditfraud/ags/ags-util.xml",                   // utilities
		"/com/ralnoro/finserv/creditfraud/ags/ags-services.xml",               // services
		"/com/ralnoro/finserv/creditfraud/ags/ags-data.xml"                    // data access
	};
	
	/**
	 * Admin-only mode loads the same list minus the services file, so that file is never loaded in
	 * admin mode.
	 */
	private static final String[] adminConfigFiles = 
	{
		"/com/ralnoro/finserv/creditfraud/ags/ags-util.xml",                   // utilities
		"/com/ralnoro/finserv/creditfraud/ags/ags-data.xml"                    // data access
	};

	
	private ClassPathXmlApplicationContext appContext;	
	private static ServiceFactory instance;
	private ClassPathXmlApplicationContext adminAppContext;
	private static ServiceFactory adminInstance;
	private TxService txService;
	private TranDataService tranDataService;
	private AlertService alertService;
	private PropertyHelper propertyHelper;
	private TransactionCodeGenerator tranCodeGen;
	private AlertCodeGenerator alertCodeGen;
	private MetadataService metadataService;
	private BaseDataSource sorDatasource;
	private BaseDataSource rhDatasource;

	private boolean useInternalService;			// indicates whether internal or native service classes are being used
	private boolean useNativeService;			// indicates whether the native service is used

	private boolean xamsEnabled;				// indicates whether xams support has been enabled or not
	
	private static final Logger log = LogManager.getLogger(ServiceFactory.class, LogManager.LogComponent.CONTROLLER);
	public static final String SOR_CONN_KEY = "sor";
	public static final String RH_CONN_KEY  = "rh";	
	/**
	 * Each thread gets its own map on first access; setupDataSources fills it only for the thread
	 * that constructs the factory, so other threads see null for both keys until they call
	 * setThreadLocalConnection.
	 */
	private static ThreadLocal<Map<String,Connection>> multiOrgConn =new ThreadLocal<Map<String, Connection>>() {
			@Override
			protected synchronized Map<String, Connection> initialValue() {
				return new HashMap<String, Connection>();
			}
		};
	/**
	 * Read by getInstance and setupDataSources to choose the file list and to skip the RH pool and
	 * the code generators.
	 */
	private static boolean adminUse = false;
	/**
	 * True only when the controller's launch command is "start", ignoring case; it gates the info
	 * logging of JDBC URLs and of XAMS mode.
	 */
	private static boolean serverLoggingOn = false;
	/**
	 * Static so setDatabaseUrlAndIsolation can fill them before an instance exists; an engine
	 * matching none of db2, teradata or oracle leaves the previous value, which starts as null.
	 */
	private static String jdbcSorUrl = null;
	private static String jdbcRhUrl = null;
	
	/**
	 * Replaces any connection already stored under the same key for the calling thread without
	 * closing it.
	 */
	public static void setThreadLocalConnection(Connection con, String key){
		Map<String,Connection> connMap = multiOrgConn.get();
		connMap.put(key, con);
	}
	
	/**
	 * Returns null when the calling thread has stored nothing under the key.
	 */
	public static Connection getThreadLocalConnection(String key){
		return (multiOrgConn.get()).get(key);
	}
	
	
	/**
	 * Only takes effect if called before the first getInstance; an instance already built keeps
	 * its files and data sources.
	 */
	public static void setAdminUseOnly()
	{
		adminUse = true;
	}
	
	
	/**
	 * Returns whether only the Admin methods are in use
	 */
	public static boolean isAdminUseOnly()
	{
		return adminUse;
	}

	
	/*
	 * get the singleton instance
	 */
	public static ServiceFactory getInstance()
	{
		// Lazy creation without a lock; if the constructor throws, instance stays null and the
		// next call retries the whole startup.
		if (instance == null)
		{		
			// ensure the Time Zone is always GMT
			TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
			
			String[] filesToLoad = isAdminUseOnly() ? adminConfigFiles : configFiles;

			EnvironmentProperties ep = Controller.getProperties();
			// Set before construction because setDatabaseUrlAndIsolation and the constructor both
			// read it; with no properties it is false.
			serverLoggingOn = ep!=null && ep.getLaunchCommand().equalsIgnoreCase("start");
			
			instance = new ServiceFactory(filesToLoad);
			
			// Initialize components used on the alert main server
			if (!isAdminUseOnly()) 
			{
				if(Controller.shouldCodegenTransaction())
					instance._createTransactionCodeGenerator();
				if(Controller.shouldCodegenAlerts())
					instance._createAlertCodeGenerator();
			}
		}
		return instance;
	}
	

	
	private void setupDataSources()
	{
		EnvironmentProperties ep = Controller.getProperties();
		//need to set the jdbc url based on appropriate server.
		setDatabaseUrlAndIsolation(ep);

		sorDatasource = new BaseDataSource();
		
		// An engine other than teradata, db2 or oracle sets no driver class; the URL is then
		// whatever setDatabaseUrlAndIsolation left.
		String sorEngine = ep.getSorEngine();
		if ("teradata".equalsIgnoreCase(sorEngine))
			sorDatasource.setDriverClassName("com.teradata.jdbc.TeraDriver");
		if ("db2".equalsIgnoreCase(sorEngine))
			sorDatasource.setDriverClassName("com.ibm.db2.jcc.DB2Driver");
		if ("oracle".equalsIgnoreCase(sorEngine))
			sorDatasource.setDriverClassName("oracle.jdbc.OracleDriver");
			
		sorDatasource.setUrl(jdbcSorUrl);
		sorDatasource.setUsername(ep.getSorUser());
		sorDatasource.setPassword(ep.getSorPasswd());
		sorDatasource.setEngineType(sorEngine);
		sorDatasource.setDataStore("SOR");
		// The where clause 1=2 returns no rows, so the check only has to reach the table.
		sorDatasource.setConnectionValidationQuery("select * from fcm_property where 1=2 ");
		sorDatasource.init();

		
		String rhEngine = ep.getRhEngine();
		// The RH pool is optional: it is skipped when no RH engine is set or in admin mode, which
		// leaves rhDatasource null for getDataSource and for the connection step below.
		if (!StringUtil.isEmptyIgnoreSpace(rhEngine) && !isAdminUseOnly() )
		{
			rhDatasource = new BaseDataSource();
			if ("teradata".equalsIgnoreCase(rhEngine))
			{
				rhDatasource.setDriverClassName("com.teradata.jdbc.TeraDriver");
			}
			if ("db2".equalsIgnoreCase(rhEngine))
			{
				rhDatasource.setDriverClassName("com.ibm.db2.jcc.DB2Driver");
			}
			if ("oracle".equalsIgnoreCase(rhEngine))
			{
				rhDatasource.setDriverClassName("oracle.jdbc.OracleDriver");
			}

			rhDatasource.setUrl(jdbcRhUrl);
			rhDatasource.setUsername(ep.getRhUser());
			rhDatasource.setPassword(ep.getRhPasswd());
			rhDatasource.setEngineType(ep.getRhEngine());
			rhDatasource.setDataStore("RH");
			rhDatasource.setConnectionValidationQuery("select * from frh_property where 1=2 ");
			rhDatasource.init();
		}
		// A failed SOR connection aborts construction, while a failed RH connection below is only
		// logged, so the factory can start without RH.
		try{				
			Connection sorconn = sorDatasource.getConnection();
			setThreadLocalConnection(sorconn, SOR_CONN_KEY);
		} catch (Exception e){
			throw new RuntimeException("Unable to get SOR connection",e);
		}
		
		try{
			if(rhDatasource !=null){
				Connection rhconn = rhDatasource.getConnection();
				setThreadLocalConnection(rhconn, RH_CONN_KEY);
			}
		} catch (Exception e){
			log.warn("Unable to get RH connection", e);
		}		
	}
	
	/**
	 * Null until setDatabaseUrlAndIsolation has run with a recognised engine; the static value is
	 * shared by all callers.
	 */
	public String getSorJdbcUrl() {
		return jdbcSorUrl;
	}
	
	public String getRhJdbcUrl() {
		return jdbcRhUrl;
	}
	
	public static void setDatabaseUrlAndIsolation(EnvironmentProperties ep) {
		// replacement spots in the templates:
		// host
		// port
		// database or sid, engine dependant!
		// schema
		String teraUrlTemplate = "jdbc:teradata://%1$s/%3$s";
		String db2UrlTemplate = "jdbc:db2://%1$s:%2$s/%3$s:currentSchema=%4$s;currentFunctionPath=%4$s;";
		String oracleUrlTemplate = "jdbc:oracle:thin:@%1$s:%2$s:%3$s";
		String rhUrl = null;
		
		
		String sorEngine = ep.getSorEngine();
		
		if ("db2".equalsIgnoreCase(sorEngine)) {

			jdbcSorUrl = String.format(db2UrlTemplate, ep.getSorHost(), ep.getSorPort(), ep.getSorDsn(), ep.getSorSchema());
		} else if ("teradata".equalsIgnoreCase(sorEngine)) {
			
			// The Teradata template uses only host and database, so the empty port argument is
			// ignored.
			jdbcSorUrl = String.format(teraUrlTemplate, ep.getSorHost(), "", ep.getSorDsn());

		} else if ("oracle".equalsIgnoreCase(sorEngine)) {
			
			jdbcSorUrl = String.format(oracleUrlTemplate, ep.getSorHost(), ep.getSorPort(), ep.getSorDsn());
	
		}
		if(serverLoggingOn)
			log.info("SOR JDBC URL:  " + jdbcSorUrl);
		
		String rhEngine = ep.getRhEngine();
		if ("db2".equalsIgnoreCase(rhEngine)) {
				
			jdbcRhUrl = String.format(db2UrlTemplate, ep.getRhHost(), ep.getRhPort(), ep.getRhDsn(), ep.getRhSchema());
		} else if ("teradata".equalsIgnoreCase(rhEngine)) {
			jdbcRhUrl = String.format(teraUrlTemplate, ep.getRhHost(), "", ep.getRhDsn());

		} else if ("oracle".equalsIgnoreCase(rhEngine)) {
			jdbcRhUrl = String.format(oracleUrlTemplate, ep.getRhHost(), ep.getRhPort(), ep.getRhDsn());
		
		}
		
		if(serverLoggingOn && !StringUtil.isEmptyIgnoreSpace(ep.getRhEngine()))
			log.info("RH JDBC URL:  " + jdbcRhUrl);
		// One JVM-wide system property covers both stores, so Oracle on either side sets level 8
		// for both.
		if( "oracle".equalsIgnoreCase(sorEngine) || "oracle".equalsIgnoreCase(rhEngine))
		{
			String isolationLevel = "8"; // TRANSACTION_SERIALIZABLE
			System.setProperty("jdbc.isolationLevel",isolationLevel);
			
		} else {
			String isolationLevel = "1"; // TRANSACTION_READ_UNCOMMITTED
			System.setProperty("jdbc.isolationLevel",isolationLevel);

		}

	}
	
	
	/*
	 * Reset the singleton state
	 */
	static void reset()
	{
		// Clears only the instance and the admin flag; the dropped instance's data sources,
		// context and thread-local connections are left as they are.
		instance = null;
		adminUse = false;
	}
	
	
	private ServiceFactory(String[] filesToLoad)
	{	
		// Runs before the Spring context is created, so a database failure stops construction
		// before any bean is loaded.
		setupDataSources();
		
		String[] files = getResources(filesToLoad);
		
		appContext = new ClassPathXmlApplicationContext(files);

		// getPropertyHelper also stores the helper in the field that the XAMS lookup below reads
		// directly, so this call must come first.
		String useTestServiceStr = getPropertyHelper().getProperty("ags_internal_use_test_service");
		// A blank value selects the native beans; otherwise Boolean.valueOf returns true only for
		// "true", ignoring case.
		useInternalService = StringUtil.isEmptyIgnoreSpace(useTestServiceStr) ? false : Boolean.valueOf(useTestServiceStr).booleanValue();
		useNativeService = true; 
		
		// Determine if XAMS support has been enabled
		Boolean propValue;
		try 
		{
			propValue = propertyHelper
					.getBooleanProperty("ags_enable_xams");
			xamsEnabled = propValue==null ? false : propValue.booleanValue();
			if(serverLoggingOn && xamsEnabled)
				log.info("The SAS Alert generation server will run in XAMS mode.");
		} 
		catch (ServiceException e) 
		{
			// If the property can't be read, xamsEnabled keeps its default false and startup goes
			// on.
			log.error( e.getMessage());
			log.warn("Using default value of " + xamsEnabled + " for property " + "ags_enable_xams");
			log.warn("Transaction Processing may not work as expected.");
		}
		
	}
	
	
	// keep only the configuration files present on the classpath
	private String[] getResources(String[] files)
	{
		ArrayList resourceList = new ArrayList(files.length);
		for (int i = 0; i < files.length; i++)
		{
			// An absolute path is resolved from the classpath root, and null means the file is
			// missing.
			URL url = getClass().getResource(files[i]);
			if (url != null)
				resourceList.add(files[i]);
		}
		return (String[]) resourceList.toArray(new String[0]);
	}

	
	public ClassPathXmlApplicationContext getAppContext()
	{
		return appContext;
	}
	
	
	public boolean isXAMSEnabled()
	{
		return xamsEnabled;
	}

	
	/**
	 * Get an instance of the Tx transaction service used by the main server
	 */
	public TxService getTransactionService()
	{
		// The bean is chosen once from useInternalService and then cached for the factory's
		// lifetime.
		if (txService == null)
		{
			if (useInternalService)
			{
				log.info("Using internal txservice class");
				txService = (TxService)appContext.getBean("agsTxServiceInternal");
			} else {
				log.info("Using native tx service class");
				txService = (TxService)appContext.getBean("agsTxService");
			}
		}
		return txService;
	}

	/**
	 * Unlike the Tx and alert services, this bean has no internal variant.
	 */
	public TranDataService getTranDataService()
	{
		if (tranDataService == null)
		{
			tranDataService = (TranDataService)appContext.getBean("_transactionService");
		}
		return tranDataService;
	}

	
	/**
	 * Get an instance of tx transaction service.
	 */
	public TxService getAGSTxService()
	{
		return getTransactionService();
	}

	
	/*
	 * Get the transaction code generator
	 */
	public TransactionCodeGenerator getTransactionCodeGenerator()
	{
		return this.tranCodeGen;
	}

	
	/*
	 * Create the transaction code generator and set it as the TransactionDelegate on the TxServiceImpl
	 */
	private void _createTransactionCodeGenerator()
	{
		// The cast below requires the bean from getTransactionService to be a TxServiceImpl, or
		// the resulting ClassCastException ends startup.
		BaseDao dao = (BaseDao)appContext.getBean("agsdao");
		tranCodeGen = new TransactionCodeGenerator(dao);

		// Set the transaction code generator as the delegate on the TxServiceImpl
		((TxServiceImpl)this.getTransactionService()).setTransactionDelegate(tranCodeGen);
	}

	
	private void _createAlertCodeGenerator()
	{
		BaseDao dao = (BaseDao)appContext.getBean("agsdao");
		
		// xamsEnabled is already set here, because getInstance calls this only after the
		// constructor has returned.
		if( xamsEnabled )
			alertCodeGen = new XAMSAlertCodeGenerator(dao);
		else
			alertCodeGen = new AlertCodeGenerator(dao);

		// Set the alert code generator as the alert DAO on the AlertServiceImpl
		((AlertServiceImpl)this.getAlertService()).setAlertDAO(alertCodeGen);
	}


	public AlertCodeGenerator getAlertCodeGenerator()
	{
		return this.alertCodeGen;
	}

	
	public MetadataService getMetadataService()
	{
		if (metadataService == null)
		{
			// The XAMS flag picks the bean, and the choice is cached on first call.
			if( !xamsEnabled )
				metadataService = (MetadataService)appContext.getBean("metadataService");
			else
				metadataService = (MetadataService)appContext.getBean("xamsMetadataService");
		}
		return metadataService;
	}

	
	public AlertService getAlertService()
	{
		if (alertService == null)
		{
			if (useInternalService)
			{
				log.info("Using internal alert service class");
				alertService = (AlertService)appContext.getBean("agsAlertServiceInternal");
			} else {
				log.info("Using native alert service class");
				alertService = (AlertService)appContext.getBean("agsAlertService");
			}
		}
		return alertService;
	}

	
	public PropertyHelper getPropertyHelper()
	{
		if (propertyHelper == null)
		{
			propertyHelper = (PropertyHelper)appContext.getBean("agsPropertyHelper");
		}
		return propertyHelper;
	}

	
	/**
	 * Get the datasource for the given connection key.
	 */
	public BaseDataSource getDataSource(String key)
	{	
		// Returns null for the RH key when no RH pool was created, and for any unknown key.
		if (SOR_CONN_KEY.equals(key)){
			return sorDatasource;
		}
		if (RH_CONN_KEY.equals(key)){
			return rhDatasource;
		}
		return null;
	}
	
	public AlertProcessor newAlertProcesor(MessageStats stats, String procname) throws ServiceException
	{
		try
		{
			// Any Throwable from the processor constructor, Errors included, is logged and
			// rethrown wrapped in a ServiceException.
			if (xamsEnabled)
				return new XAMSAlertProcessor(stats, procname);
			else
				return new AlertProcessor(stats, procname);
		}
		catch (Throwable t)
		{
			log.error("Error creating alertprocessor ", t);
			throw new ServiceException(t);
		}
	}

	private String getClasspathString()
	{
		StringBuffer classpath = new StringBuffer();
		ClassLoader applicationClassLoader = this.getClass().getClassLoader();
		
		if (applicationClassLoader == null) 
		{
			applicationClassLoader = ClassLoader.getSystemClassLoader();
		}
		// Expects the loader to be a URLClassLoader; each URL's file part is written followed by
		// CRLF.
		URL[] urls = ((URLClassLoader)applicationClassLoader).getURLs();
		for (int i = 0; i < urls.length; i++) 
		{
			classpath.append(urls[i].getFile()).append("\r\n");
		}
		return classpath.toString();
	}
	
	public TransactionProcessor newTransactionProcessor(MessageProcessor proc) throws ServiceException, InterruptedException
	{
		try
		{
			if (xamsEnabled)
				return new XAMSTransactionProcessor(proc);
			else
				return new TransactionProcessor(proc);
		}
		catch (Throwable t)
		{
			log.error("Error creating transaction processor ", t);
			throw new ServiceException(t);
		}
	}
	
	public RuleProcessor newRuleProcessor(Integer buildId, String procName, Server server) throws ServiceException, IOException
	{
		// A null server means tracing is off.
		boolean trace = (server!=null && server.isTraceEnabled());
		return newRuleProcessor(buildId, procName, trace);
	}

	public RuleProcessor newRuleProcessor(Integer buildId, String procName, boolean trace) throws ServiceException, IOException
	{
		try
		{
			if (xamsEnabled)
				return new XAMSRuleProcessor(buildId, procName, trace);
			else
				return new RuleProcessor(buildId, procName, trace);			
		}
		catch (Throwable t)
		{
			log.error("Error creating ruleprocessor ", t);
			throw new ServiceException(t);
		}
	}

	
	public static void main(String[] args) throws Exception
	{
		ServiceFactory factory = ServiceFactory.getInstance();
		
		// Starts the full factory and then closes the SOR pool; the thread-local SOR connection
		// opened at startup is not closed separately here.
		BaseDataSource ds = factory.getDataSource("sor");
		
		if (ds != null)
		{
			System.out.println("Got data source bean");
			System.out.println("Closing data source");
			ds.close();
		}
	}

}
