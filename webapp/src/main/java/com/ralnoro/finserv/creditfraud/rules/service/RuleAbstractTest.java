/*
 * Submits SAS statements to a workspace server over IOM, keeps the returned log with database
 * passwords masked, and works out error and warning counts, generated code, return codes and an
 * HTML rendering from that log only when a getter first asks for them. Workspace connection
 * factories live in a static map keyed by user context name and are shared by all instances.
 * doWorkspaceFactory builds them either directly on an IOM spawner from a configured host and
 * port, or from a logical workspace server found in the metadata repository. A database semaphore
 * lets a reset on one node make every other node destroy its factories on its next get. Each
 * runStatements call connects through getSasWorkspace, submits the cached initialization
 * statements together with the request in one submission, stores the log and closes the connector,
 * while getTable initializes the server and then reads rows through a JDBC connection to the same
 * workspace.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import java.sql.Types;
import java.sql.ResultSetMetaData;
import java.sql.ResultSet;
import java.sql.PreparedStatement;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.UserContextHolder;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.util.SasBuffer;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
import com.ralnoro.finserv.creditfraud.rules.service.saslog.SasLogHtmlRenderer;
import com.ralnoro.finserv.creditfraud.rules.service.saslog.SasLogParser;
import com.ralnoro.iom.SAS.IDataService;
import com.ralnoro.iom.SAS.ILanguageService;
import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControlSeqHolder;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineTypeSeqHolder;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SAS.IWorkspaceHelper;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.rio.MVAConnection;
import com.ralnoro.services.connection.BridgeServer;
import com.ralnoro.services.connection.Cluster;
import com.ralnoro.services.connection.ConnectionFactoryConfiguration;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionFactoryInterface;
import com.ralnoro.services.connection.ConnectionFactoryManager;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.connection.InvalidCredentialsException;
import com.ralnoro.services.connection.LoadBalancingCluster;
import com.ralnoro.services.connection.ManualConnectionFactoryConfiguration;
import com.ralnoro.services.connection.PasswordCredential;
import com.ralnoro.services.connection.Puddle;
import com.ralnoro.services.connection.Server;
import com.ralnoro.services.connection.platform.PlatformConnectionFactoryConfiguration;
import com.ralnoro.services.connection.platform.PlatformConnectionFactoryInterface;
import com.ralnoro.services.connection.platform.PlatformConnectionFactoryManager;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.FilterComponent;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.information.metadata.Metadata;
import com.ralnoro.services.information.metadata.PropertyInterface;
import com.ralnoro.services.information.metadata.PropertySetInterface;
import com.ralnoro.services.information.metadata.SoftwareComponentInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserIdentityInterface;
import com.ralnoro.util.SasPasswordString;

import java.net.InetAddress;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs SAS program statements, keeping status up to date.
 */
public abstract class RuleAbstractTest {
	/**
	 * Turns ResourceEntry keys into message text so that doWorkspaceFactory can write the same
	 * text to the error log that it puts in the thrown exception.
	 */
	private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

	// stored connection data
	private static Map<String, ConnectionFactoryInterface> theConnectionFactories = new HashMap<String, ConnectionFactoryInterface>();
	/**
	 * Holds the lastUpdateNumber of the iom_reset_semaphore row that this node saw last. Null
	 * means no value has been seen yet, so the first get only records the database value and
	 * destroys nothing; any later difference destroys every factory.
	 */
	private static Integer iomSemaphoreUpdateNumber = null;
	/**
	 * Static and shared by all instances. Its keys are host, port, userName, password,
	 * workspace_server_name and domain. doWorkspaceFactory fills it on get, getSasWorkspace reads
	 * it to choose a connection method, and a destroy replaces it with an empty object.
	 */
	private static Properties iomServerProperties = new Properties();
	/**
	 * OMR credentials, loaded lazily by loadOmrLoginsList when this is null or empty and searched
	 * by getPasswordForUserFromOMR; a destroy sets it back to null so the next lookup reloads it.
	 */
	private static List<Credential> omrLoginsList = null;
	/**
	 * Set by loadOmrLoginsList from the implementation_name property, with DefaultAuth as the
	 * fallback, and used only in error messages here; doWorkspaceFactory reads the property into
	 * its own local variable of the same name.
	 */
	private static String authDomainName = null;
	/**
	 * Appended to the canonical host name in the semaphore value that destroy() writes, so the row
	 * shows which application on which host asked for the reset.
	 */
	private static String applicationIdentifier = "";
	/**
	 * One OMR identity, holding its password both as stored and as decoded by SasPasswordString;
	 * getPasswordForUserFromOMR hands out the stored form.
	 */
	public static class Credential {
		public String _username;
		public String _asisPasswd;
		public String _decodedPasswd;
		/**
		 * The argument order is name, decoded password, stored password, which is the order
		 * loadOmrLoginsList uses when it builds each entry.
		 */
		public Credential(String username, String decodedPasswd, String asisPasswd){
			_username = username;
			_decodedPasswd = decodedPasswd;
			_asisPasswd = asisPasswd;
		}
		/**
		 * Masks both passwords so the list can be logged. For example, user etl with a stored
		 * password of six characters and a decoded password of four renders as etl/XXXXXX/XXXX.
		 */
		public String toString(){ 
			return _username + "/"
					+ getDisguisedPassword(_asisPasswd)
					+ "/" + getDisguisedPassword(_decodedPasswd); 
		}
	}

	/**
	 * Every use in this class first checks for null. destroy(true) stops the monitor and drops it,
	 * a destroy of the factories interrupts it, and getErrorCount, getTable and the failure paths
	 * report to it.
	 */
	static IomMonitorImpl iomMonitor;
	/**
	 * Passed as the quietly flag to skip informational logging; !QUIETLY asks for it. When debug
	 * logging is on, doWorkspaceFactory forces the flag to false.
	 */
	private static final boolean QUIETLY = true;
	/**
	 * The map key under which the factory made directly on the IOM spawner is kept, so that each
	 * later user context reuses that one factory instead of creating its own; a shutdown removes
	 * this key as well.
	 */
	private static final String LAST_SUCCESSFULL_IOM_USER = "DirectIomObjSpawnerUser";
	/**
	 * The map key used when no user context name can be read, so all such callers share one
	 * factory entry.
	 */
	private static final String NO_USER_CONTEXT_USER = "NoUserContextUser";

	/**
	 * Passed to %RUL_Version_Check in the initialization statements, so this value has to match
	 * the version of the compiled macro catalog on the server.
	 */
	public static final String WEBAPP_VERSION = "4.4.20181016";
	
	/**
	 * Read here only by toString, which calls length() on it, so it is kept non-null.
	 */
	protected String sasCode ="";
	/**
	 * The log of the most recent runStatements, with passwords masked, or the advice lines from
	 * getIomAdvice after a failure. All the lazy getters parse this array.
	 */
	protected String[] logLines = new String[]{};

	/**
	 * These derived values start as null, meaning the log has not been parsed yet. Any getter that
	 * finds one null calls getDecoratedLog, which sets all of them in one pass.
	 */
	protected String generatedCode = null;
	protected String decoratedLog  = null; // log formatted for HTML display (includes embedded HTML)
	protected Integer errorCount = null;
	protected Integer warningCount = null;
	/**
	 * Kept as a string; setObsCount puts back the default of 10 when it is given an empty value.
	 */
	protected String obsCount = "10";
	protected Integer resultsCount = null;	
	/**
	 * Only the value 1, after StringUtils.chomp, turns on options mprint in initServerForWork;
	 * setDebugFlag stores 0 for an empty value.
	 */
	protected String debugFlag = "0";
	
	/**
	 * Per instance. getSasWorkspace fills it from the user's factory, and close() releases it and
	 * sets it to null after every runStatements and getTable, while the factory itself stays in
	 * the map.
	 */
	protected ConnectionInterface connector;
	/**
	 * While this is set, getSasWorkspace returns it without touching the factories; close() sets
	 * it to null, which forces a new connection next time.
	 */
	protected IWorkspace sasWorkspace;
	
	protected String tableLabel = "";

	/**
	 * Filled by scanStatusCancelLog. runStatements resets all three to null in its finally block,
	 * so the next getter scans the new log.
	 */
	protected String rc = null;
	protected String pid = null;
	protected String processStatus = null;
	protected String errorMessages=null;

	/**
	 * Static and overwritten by init. It is the maximum number of lines asked for on each
	 * FlushLogLines call in this class.
	 */
	protected static int maxLogLines = 32768; // default

	// status/cancel return codes
	protected final static int RC_OK        =0;
	/**
	 * The codes rise with severity, so scanStatusCancelLog can keep the worst one with Math.max.
	 */
	protected final static int RC_NOT_FOUND =4;
	protected final static int RC_WARNING   =8;
	protected final static int RC_ERROR     =12;

	/**
	 * Built from the runtime class, so each subclass logs under its own name.
	 */
	protected Log log = LogFactory.getLog(this.getClass().getName());


	/**
	 * Reads the maximum number of log lines to retrieve and stores the application identifier.
	 * 
	 * @param applicationIdentifier
	 */
	public synchronized void init(String applicationIdentifier) throws ServiceException {

		// static properties		
		maxLogLines = (int)getRulesService().getNumericProperty("estimation_max_log_lines",Integer.MAX_VALUE); 
		// Integer.MAX_VALUE is passed as the fallback value for the property, and the result is
		// cast to int before being stored in the static field.
		if ( log.isDebugEnabled() )  log.warn("MaxLogLines " + maxLogLines);

		// The field is static, so this assignment changes the identifier for every instance, not
		// just this one.
		this.applicationIdentifier = applicationIdentifier;
	}


	// simple JavaBean properties

	private String tableType;

	private RulesService rulesService ;
	private LookupListService lookupListService ;

	/**
	 * Fetched lazily from the application registry and kept. clearStaticProperties sets it back to
	 * null, so the next call fetches the bean again.
	 */
	private synchronized RulesService getRulesService(){
		if ( rulesService == null ){
			rulesService = AppRegistryFactory.getAppRegistry().getBean("rulesService",
					RulesService.class);
		}
		return rulesService;
	}

	/**
	 * Lazily fetched like getRulesService; getServerInitializationStatements uses it to find where
	 * the lookup list contents live.
	 */
	private synchronized LookupListService getLookupListService(){
		if (lookupListService == null){
			lookupListService = AppRegistryFactory.getAppRegistry().getBean("lookupListService",
					LookupListService.class);
		}
		return lookupListService;
	}

	/**
	 * Optionally stops the IOM monitor, then destroys the workspace factories.
	 * 
	 * @param stopMonitor
	 */
	public synchronized void destroy(boolean stopMonitor) {
		// The running flag is cleared and the thread is interrupted so that it wakes from any
		// sleep or wait. The static reference is then dropped so no later call reports to a
		// stopped monitor.
		if (stopMonitor && iomMonitor != null) {
			iomMonitor.setIsMonitorRunning(false);
			iomMonitor.interrupt();
			iomMonitor = null;
		}
		// Any Throwable from destroying the factories is printed and logged but not rethrown, so
		// shutdown carries on.
		try{ doWorkspaceFactory( "destroy" ); }
		catch( Throwable th ){
			th.printStackTrace();
			log.error("Exception attempting to destroy workspace factory during shutdown " + th);
		}
	}

	// SAS code fragments that will be re-used
	protected static final String CRLF ="\r\n";
	/**
	 * Two line ends in a row.
	 */
	protected static final String CRLF2 = CRLF + CRLF;
	protected static final String LF ="\n";
	protected static final String BLANK_LF =" \n";


	/**
	 * In SAS, options mprint writes the statements that macros generate into the log.
	 */
	protected static final String DEBUG_ENABLE_STATEMENT = "options mprint;" + CRLF;

	/**
	 * Declares EST_Validate_Estimation as a global macro variable and sets it to 1; it is added
	 * only when getServerInitializationStatements is called with validateEstimation set to true.
	 */
	protected static final String VALIDATE_ESTIMATION_ENABLE_STATEMENTS ="%global EST_Validate_Estimation;" + CRLF + "%let EST_Validate_Estimation=1;" + CRLF;

	/**
	 * Guarded by the class lock. A destroy or clearStaticProperties sets it to null so that the
	 * next build picks up current properties and credentials, and initServerForModelMetadataQuery
	 * swaps it for a while.
	 */
	protected static String serverInitializationStatements; // cached, rebuilt after the factories are destroyed

	/**
	 * With matches() it accepts values such as +12.5, 3 or .5, and rejects a minus sign or an
	 * exponent.
	 */
	protected static final Pattern POSITIVE_FLOAT_PATTERN =Pattern.compile("(\\+)?[0-9]*(\\.[0-9]*)?");

	/**
	 * Put in front of each message line built by getIomAdvice.
	 */
	protected static final String ERROR_MESSAGE_PREFIX ="ERROR: ";

	/**
	 * CARDS4 data is split with getContinuedString at this width minus 9, which is 71 characters
	 * per line.
	 */
	public final static int CARD_IMAGE_LINE_LENGTH    =80;

	protected static final Pattern COMMENT_PATTERN =Pattern.compile("/\\*.*?\\*/",Pattern.DOTALL + Pattern.MULTILINE + Pattern.CASE_INSENSITIVE);
	/**
	 * Matches the shortest text from a whole-word IF to the next whole-word THEN, ignoring case.
	 */
	protected static final Pattern IF_THEN_PAIR_PATTERN =Pattern.compile("\\bIF\\b.*?\\bTHEN\\b",Pattern.DOTALL + Pattern.MULTILINE + Pattern.CASE_INSENSITIVE);
	/**
	 * Matches up to and including the first whole-word IF, ignoring case.
	 */
	protected static final Pattern IF_ALONE_PATTERN =Pattern.compile(".*?\\bIF\\b.*?",Pattern.DOTALL + Pattern.MULTILINE + Pattern.CASE_INSENSITIVE);

	public final static int NOCARDIMAGE_LINE_LENGTH    =256;
	protected static final String PAD ="   ";

	/**
	 * When getTable gets this as rowCount and no by-variables, it reads the whole table with no
	 * firstobs or obs options.
	 */
	public static final int INFINITE_ROWS =  999999;

	/**
	 * Hide passwords by replacing them with a string of equal length filled with 'X', so that 
	 * passwords are not present in rendered output.
	 * 
	 * @param nakedPassword
	 * @return
	 */
	public static String getDisguisedPassword(Object nakedPassword){
		// A value that StringUtil treats as empty or all spaces gives an empty string. Otherwise
		// the trimmed length sets the mask, so " pw12 " becomes XXXX. The argument is cast to
		// String, so callers must pass strings.
		if (StringUtil.isEmptyIgnoreSpace((String)nakedPassword))return "";
		String npw= ((String)nakedPassword).trim();
		return org.apache.commons.lang3.StringUtils.repeat( "X", npw.length());
	}
	
	
	/**
	 * Stores the non-blank IOM server properties.
	 * 
	 * @param host
	 * @param port
	 * @param user
	 * @param pswd
	 * @param workspaceServerName
	 * @param domain
	 */
	public synchronized void setIomServerProperties(String host, String port, String user,
	        				  final String     pswd, String workspaceServerName, 
	        				  String domain ){
		
		// Only non-blank arguments are stored, so a blank one leaves any earlier value in place.
		// This lets doWorkspaceFactory call this method again once it finds a server name without
		// losing the other values.
		if (!StringUtil.isEmptyIgnoreSpace(host))                  iomServerProperties.put("host",host);
		if (!StringUtil.isEmptyIgnoreSpace(port))              iomServerProperties.put("port",port);
		if (!StringUtil.isEmptyIgnoreSpace(user))              iomServerProperties.put("userName",user);
		if (!StringUtil.isEmptyIgnoreSpace(pswd))              iomServerProperties.put("password",pswd);
		if (!StringUtil.isEmptyIgnoreSpace(workspaceServerName)) iomServerProperties.put("workspace_server_name",workspaceServerName);
		if (!StringUtil.isEmptyIgnoreSpace(domain))            iomServerProperties.put("domain",domain);

		// Logged through getSecureIomServerProperties so the password is masked.
		if (log.isDebugEnabled())log.info("SetIomServerProperties: " + getSecureIomServerProperties());
	}

	/**
	 * Returns the <code>iomServerProperties</code> as stored, passwords included.
	 *  @return
	 */
	public Properties getIomServerProperties(){ return iomServerProperties; }

	/**
	 * Disguises <code>iomServerProperties</code> property contents to prevent user discernment 
	 * of "password" key properties.
	 * 
	 * @return
	 */
	static String getSecureIomServerProperties(){
		// Any key whose lower-case form contains "password" is masked. For example, host=h1 and
		// password=secret give " host=h1 password=XXXXXX ", in the iteration order of the
		// Properties object.
		StringBuffer sb = new StringBuffer();
		for(Iterator<Object> it=iomServerProperties.keySet().iterator(); it.hasNext();){
			String name = (String)it.next();
			if( name.toLowerCase().contains("password"))sb.append(" " + name + "=" + getDisguisedPassword(iomServerProperties.get(name)));
			else                                        sb.append(" " + name + "=" + iomServerProperties.get(name));
		}
		return sb + " "; // put padding on ends to help findability in logs
	}

	public String getIomHost(){ return (String)iomServerProperties.get("host"); }
	public String getIomPort(){ return (String)iomServerProperties.get("port"); }


	/**
	 * Empty values become 0; initServerForWork only checks for 1.
	 */
	public void setDebugFlag(String debugFlag){this.debugFlag= StringUtils.isEmpty(debugFlag)?"0":debugFlag; }
	/**
	 * An empty value brings back the default of 10 observations.
	 */
	public void setObsCount (String obsCount) {this.obsCount = StringUtils.isEmpty(obsCount) ?"10":obsCount; }

	public String getObsCount(){ return obsCount; }

	/**
	 * The placeholder is set before parsing, so if getDecoratedLog throws, later calls return the
	 * empty string without parsing again. When parsing succeeds, getDecoratedLog replaces it with
	 * the bean's messages.
	 */
	public String getErrorMessages() throws ServiceException {
		if (errorMessages==null){
			errorMessages="";
			decoratedLog =  getDecoratedLog(logLines);
		}
		return errorMessages;
	}


	/**
	 * getTable also writes this field directly, from either the predicted count or a count query.
	 */
	void setResultsCount(Integer resultsCount){
		this.resultsCount = resultsCount;
	}

	/**
	 * A null count is set to zero and then replaced by the count that getDecoratedLog takes from
	 * the log; the HTML rendering is cached at the same time.
	 */
	public Integer getResultsCount() throws ServiceException {
		if (resultsCount==null){
			resultsCount = new Integer(0);
			decoratedLog = getDecoratedLog(logLines); // derives resultsCount from SAS log
		}
		return resultsCount;
	}

	public void setTableLabel(String tableLabel){
		this.tableLabel = tableLabel;
	}

	public String getTableLabel(){
		return tableLabel;
	}

	public String getTableType(){
		return tableType;
	}

	public void setTableType(String tableType){
		this.tableType=tableType;
	}


	/**
	 * Clear all static data to avoid leaks.
	 */
	public void clearStaticProperties(){

		// clear connection data
		theConnectionFactories = new HashMap<String, ConnectionFactoryInterface>();
		// Setting these to null or empty makes the next calls rebuild the initialization
		// statements, reload IOM properties and OMR credentials, and adopt the semaphore number
		// without destroying anything.
		serverInitializationStatements = null;
		iomSemaphoreUpdateNumber = null;
		iomServerProperties = new Properties();
		omrLoginsList = null;
		applicationIdentifier = "";
		iomMonitor=null;

		// clear cached service
		rulesService = null;
	}

	/**
	 * The return code, pid and status are all filled by one scan of logLines; each getter scans
	 * only if its own field is still null.
	 */
	public String getRc() throws ServiceException {
		if (rc==null) 	scanStatusCancelLog(logLines);
		return rc;
	}

	public String getPid() throws ServiceException {
		if (pid==null) 	scanStatusCancelLog(logLines);
		return pid;
	}

	public String getProcessStatus() throws ServiceException {
		if (processStatus==null)scanStatusCancelLog(logLines);
		return processStatus;
	}

	public String[] getLogLines(){
		return logLines;
	}

	/**
	 * The empty placeholder keeps its value if parsing throws; when parsing succeeds it is
	 * replaced by the bean's generated code, with getExtraGeneratedStatements placed in front when
	 * that code is not empty.
	 */
	public String getGeneratedCode() throws ServiceException {
		if (generatedCode == null){
			generatedCode = "";
			decoratedLog = getDecoratedLog(logLines); // derives generatedCode from SAS log
		}
		return generatedCode;
	}


	/**
	 * Supplies the log rendered as HTML.
	 * 
	 * @return
	 */
	public String getDecoratedLog() throws ServiceException {
		// Cached after the first call. Building it also sets the error, warning and results
		// counts, the messages and the generated code.
		if ( decoratedLog == null){
			decoratedLog = getDecoratedLog(logLines);
		}
		return decoratedLog;
	}


	/**
	 * A zero error count is reported to the monitor as a success, with logging turned on, on every
	 * call, not just the first.
	 */
	public Integer getErrorCount() throws ServiceException {
		if ( errorCount == null){
			errorCount = new Integer(0);
			decoratedLog = getDecoratedLog(logLines); // derives errorCount from SAS log
		}
		if ( errorCount.intValue()==0 && iomMonitor != null ) iomMonitor.logSuccess( getUserName(), "No errors in SAS log", !QUIETLY ); 
		return errorCount;
	}

	/**
	 * Before returning, getDecoratedLog overwrites this with the parser's warning count.
	 */
	public Integer getWarningCount() throws ServiceException {
		if ( warningCount == null){
			warningCount = new Integer(0);
			decoratedLog = getDecoratedLog(logLines); // derives warningCount from SAS log
		}
		return warningCount;
	}



	/**
	 * Builds statements that store <code>code</code> in a catalog entry through CARDS4 input.
	 * <p>
	 * Any ";;;;" in <code>code</code> is replaced by "@@@@" so it does not end the CARDS4 input.
	 * 
	 * @param entryName
	 * @param comment
	 * @param code
	 * @param catalogName
	 * @param addCloser
	 * @return
	 */
	protected String captureCode(String entryName, String comment, String code, String catalogName,boolean addCloser){

		if ( log.isDebugEnabled() ) log.info("Entering captureCode: entryname="+entryName + ",comment=" + comment+",catalogname=" + catalogName+",addCloser="+addCloser + "\n" + code);

		// The output is a comment, a %RUL_CAPTURE_CODE call naming the target entry, the code as
		// CARDS4 data, an optional closer, the data terminator and run.
		SasBuffer sb=new SasBuffer();
		sb.appendComment(comment);
		// The entry name is WORK.<catalogName>.<entryName>.SOURCE. For example, submitInBackground
		// passes SASCODE and BACKGROUND_PROGRAM, which gives
		// WORK.SASCODE.BACKGROUND_PROGRAM.SOURCE.
		sb.appendSasStmt("%RUL_CAPTURE_CODE( WORK." + catalogName + ".", entryName, ".SOURCE)");
		sb.appendSasStmt("CARDS4");
		// Semicolons are not special in a regex, so this is a literal match; five semicolons in a
		// row become @@@@; after the replacement.
		sb.append(code.replaceAll(";;;;","@@@@"));
		// Ends the last line of the captured code so that what follows starts on a line of its
		// own.
		sb.appendLineEnd(" ");

		// This line holds characters that close a parenthesis, a block comment, or a single- or
		// double-quoted string left open by the rule code, so that the terminators after it are
		// still read as intended.
		if (addCloser) sb.appendLineEnd("*);*/;/*'*/ /*\"*/; /* --- Rule code precedes this --- */");
		// A line holding only ;;;; ends CARDS4 input.
		sb.appendLineEnd(";;;;");
		sb.appendLineEnd(";;;;");
		sb.appendSasStmt("run");
		if ( log.isDebugEnabled() ) log.info("Exiting captureCode: "+sb.toString());
		return sb.toString();
	}



	/**
	 * Runs the statements that cancel the process.
	 */
	public void cancelProcess() throws ServiceException {
		// After this, getRc, getPid and getProcessStatus scan the new log for the markers that the
		// subclass statements write.
		runStatements(getCancelProcessStatements());
	}

	/**
	 * mprint comes first so the statements generated by the macro appear in logLines; the id is
	 * placed into the macro call as text.
	 */
	public void cancelProcessById(Integer processId) throws ServiceException {
		runStatements("options mprint;" + "%RUL_Kill_Process(" + processId + ")");
	}

	public void deleteDirectory( final String directoryPath) throws ServiceException {
		SasBuffer sb = new SasBuffer();
		// estrc is cleared first and named as the _rc target, so the macro's return code lands in
		// that macro variable.
		sb.appendSasStmt("%let estrc=");
		sb.appendLineEnd("%RUL_Purge_Directory(" + directoryPath);
			sb.appendLineEnd(" ,_rc=estrc");
			sb.appendLineEnd(" ,list=y");
			sb.appendSasStmt(")");
		
		runStatements(sb.toString());
	}

	/**
	 * Each subclass supplies the statements that cancel its own process type.
	 */
	protected abstract SasBuffer getCancelProcessStatements() throws ServiceException;



	/**
	 * Runs the statements that show the process status.
	 */
	public void showStatus() throws ServiceException {
		runStatements(getShowStatusStatements());
	}

	/**
	 * These statements are expected to write the __RC__, __STATUS__ and __PID__ lines that
	 * scanStatusCancelLog reads.
	 */
	protected abstract SasBuffer getShowStatusStatements() throws ServiceException;


	/**
	 * Scans a status/cancel log for errors, warnings, return code, status and process id, and sets 
	 * the rc, processStatus and pid properties.
	 *<br>Expects lines starting with __RC__, __STATUS__ and __PID__.
	 * 
	 * @param sasLog - in SAS log format
	 */
	protected void scanStatusCancelLog(final String[] sasLog) throws ServiceException{
		if ( log.isDebugEnabled() ) log.info("Entering scanStatusCancelLog: " + sasLog.length);
		// rc only grows through Math.max, so the final value is the most severe one seen.
		int rc=RC_OK;
		String status = "";
		String pid="";
		for (int i=0;i<sasLog.length;i++){
			if (log.isDebugEnabled()) log.info(sasLog[i]);
			// Lines are checked for ERROR first, then WARNING, then the markers, so an error line
			// that also starts with a marker is counted only as an error.
			if (SasLog.ERROR_PATTERN.matcher(sasLog[i]).lookingAt()) {
				rc=Math.max(rc,RC_ERROR);
				log.error("Error in SAS log during status/cancel request: " + sasLog[i]+"\n"+toString());
			}else if (SasLog.WARNING_PATTERN.matcher(sasLog[i]).lookingAt()) {
				rc=Math.max(rc,RC_WARNING);
				log.warn("Warning in SAS log during status/cancel request: " + sasLog[i]);
			} else if (sasLog[i].startsWith("__RC__"))  {
				// substring(7) skips the six-character marker and one separator. For example,
				// "__RC__ 4" gives 4, and rc becomes max(rc, 4). A value that is not a number
				// throws NumberFormatException.
				rc=Math.max(rc,Integer.parseInt(sasLog[i].substring(7)));
			} else if (sasLog[i].startsWith("__STATUS__")) status += sasLog[i].substring(11);
			else if (sasLog[i].startsWith("__PID__")) pid = sasLog[i].substring(8);
		}

		// All three fields are overwritten even when no marker appears, so the getters do not
		// rescan the same log. Status text from several __STATUS__ lines is joined, and the pid
		// comes from the last __PID__ line.
		processStatus = status;
		this.pid = pid;
		this.rc = Integer.toString(rc);

		// This fires only when the final rc is exactly 12, so an __RC__ value above 12 is not
		// logged here.
		if ( rc == RC_ERROR )  log.error("Unexpected error in SAS log from status/cancel request: " +StringUtils.toString(sasLog));
		if ( log.isDebugEnabled() ) log.info("Exiting scanStatusCancelLog: " + this.rc + ", " + processStatus + ", " + this.pid);
	}


	/**
	 * Builds the statements that run a catalog entry as a SAS program in the background.
	 * 
	 * @param fullyQualifiedCatalogSpec
	 * @param resultsDirectory
	 * @param resultsFileName
	 * @param clearDirectory
	 * @param fileToCopy
	 * @return SAS statement buffer
	 * @throws ServiceException
	 */
	public SasBuffer getSubmitCatalogEntryStatements( String fullyQualifiedCatalogSpec , String  resultsDirectory ,
			String resultsFileName, boolean clearDirectory, String fileToCopy) throws ServiceException {
		SasBuffer sb = new SasBuffer();
		
		// The override is written first so the RUL_Estimation_SASCmd macro variable is set before
		// %CMN_Run_SAS runs.
		appendSasCmdOverride(sb); // in case using an overriding invocation property
		
		sb.appendSasStmt("options mprint");
		sb.appendComment("Run a SAS program in the background");
		sb.appendLineEnd("%CMN_Run_SAS(");
		sb.appendLineEnd("  catalog_spec=" + fullyQualifiedCatalogSpec);
		sb.appendLineEnd(" ,results_dir=" + resultsDirectory);
		sb.appendLineEnd(" ,results_file=" + resultsFileName);
		// clear_dir is passed to the macro as 1 or 0.
		if( clearDirectory )
		sb.appendLineEnd(" ,clear_dir=1");
		else                
			sb.appendLineEnd(" ,clear_dir=0");
		
		// file_to_copy is left out of the call entirely when no file is given.
		if( fileToCopy != null ) sb.appendLineEnd(" ,file_to_copy=" + fileToCopy);
		sb.appendSasStmt(");");
		return sb;
	}

	/**
	 * Adds nothing when estimation_sascmd is blank, so %CMN_Run_SAS then works out its own command
	 * line.
	 */
	private void appendSasCmdOverride(SasBuffer sb) throws ServiceException{
		String sascmd = getRulesService().getProperty("estimation_sascmd");
		if ( StringUtil.isEmptyIgnoreSpace(sascmd ) ) return;

		sb.appendComment("Override derived SAS command line with configuration property");
		sb.appendSasStmt("%global RUL_Estimation_SASCmd");
		// The command is read as CARDS4 data into the macro variable rather than being put in a
		// %let, so long values and special characters need no quoting.
		sb.appendSasStmt("%UTL_Set_Macro_Variable(RUL_Estimation_SASCmd)");
		sb.appendSasStmt("CARDS4");
		// The command is split with a width of 71 (80 minus 9).
		sb.appendLineEnd(StringUtils.getContinuedString(sascmd, CARD_IMAGE_LINE_LENGTH -9));
		sb.appendLineEnd(";;;;");
		sb.appendLineEnd(";;;;");
		sb.appendSasStmt("run");
	}

	/**
	 * Submits a program file to run in the background.
	 * 
	 * @param programPath
	 * @param resultsDirectory
	 * @param resultsFileName
	 * @throws ServiceException
	 */
	@Deprecated
	public void submitFile( String programPath,  String  resultsDirectory , String resultsFileName ) throws ServiceException {
		if ( log.isDebugEnabled() ) log.info("Entering submitFile: "+programPath + " " + resultsDirectory + " " +resultsFileName);

		// Runs through runStatements, so the log lands in logLines and the connector is closed
		// afterwards.
		runStatements(getSubmitFileStatements(programPath, resultsDirectory, resultsFileName));

		if ( log.isDebugEnabled() ) log.info("Exiting submitFile");
	}

	
	/**
	 * The code and the call that runs it in the background go to the server in one submission, so
	 * the capture into the WORK catalog has happened by the time %CMN_Run_SAS reads the entry.
	 */
	public void submitInBackground(String sasCode, String resultsDirectory, String resultsFileName
	        , boolean clearDirectory, String fileToCopy) throws ServiceException {
		// The code is logged with database passwords masked.
		if ( log.isDebugEnabled() ) log.info("Entering submitInBackground: "+resultsDirectory + " " + resultsFileName+"\n"+hidePasswords(sasCode));
		SasBuffer sb = new SasBuffer();
		// No closer is added here, unlike captureCode calls that pass addCloser as true.
		sb.append(captureCode("BACKGROUND_PROGRAM", "Capture statements for the program",sasCode,"SASCODE",false));
		// The entry name must match the catalog and entry given to captureCode on the line above.
		sb.append(getSubmitCatalogEntryStatements("WORK.SASCODE.BACKGROUND_PROGRAM.SOURCE",
				resultsDirectory , resultsFileName, clearDirectory, fileToCopy) );
		
		if ( log.isDebugEnabled() ) log.info("Run in background: " + hidePasswords(sb.toString()));
		runStatements(sb);
		
		if ( log.isDebugEnabled() ) log.info("Exiting submitInBackground");
	}
	
	@Deprecated
	private SasBuffer getSubmitFileStatements( String programPath,  String  resultsDirectory , String resultsFileName ) throws ServiceException {
		// This variant passes program_path instead of catalog_spec and has no clear_dir or
		// file_to_copy.
		SasBuffer sb = new SasBuffer();
		
		appendSasCmdOverride(sb); // in case using an overriding invocation property
		
		sb.appendComment("Run a SAS program in a file in the background");
		sb.appendLineEnd("%CMN_Run_SAS(");
		sb.appendLineEnd("  program_path=" + programPath);
		sb.appendLineEnd(" ,results_dir=" + resultsDirectory);
		sb.appendLineEnd(" ,results_file=" + resultsFileName);
		sb.appendSasStmt(");");
		return sb;
	}


	/**
	 * Submits the setup code to the SAS server and checks the log for errors.
	 * @param setupCode
	 */
	public void initServer(String setupCode) throws ServiceException {
		// Unlike the initServerFor methods, this submits only setupCode, without the cached
		// initialization statements or the password options.
		ILanguageService sasLanguage=null;
		try {
			sasLanguage = getLanguageService();
			sasLanguage.Submit(setupCode);
		} catch ( GenericError ge ) {
			String msg = "Error initializing SAS server "+ge;
			if( iomMonitor != null ) iomMonitor.logFailure( getUserName(), msg );
			log.error(msg+StringUtils.getPartialStackTrace(ge,999));
			if ( log.isDebugEnabled() ) ge.printStackTrace();
			throw new ServiceException( new ResourceEntry("rules.ruleAction.buildService.initializeSASServerFailed.txt"), ge);
		}
		// Reads the log of that submission; any ERROR line or "does not exist" text makes
		// initialization fail.
		checkServerInitLog(sasLanguage);
	}

	/**
	 * Initializes the SAS server for table query functions.
	 * 
	 * @throws ServiceException
	 */
	public void initServerForTableQuery() throws ServiceException {
		// initServerForWork reads this.debugFlag, not its first argument, so the empty string
		// passed here has no effect.
		ILanguageService sasLanguage=initServerForWork("", getSqlSetupCode().toString());
		checkServerInitLog(sasLanguage);
	}

	/**
	 * Initializes the SAS server for estimate results query functions.
	 * 
	 * @throws ServiceException
	 */
	public void initServerForEstimateResultsQuery(Integer estimateId) throws ServiceException {
		// estimateId is unboxed to int for getEstimateSqlSetupCode, so null throws; getTable calls
		// this only when the id is not null.
		ILanguageService sasLanguage=initServerForWork("", getEstimateSqlSetupCode(estimateId).toString());

		checkServerInitLog(sasLanguage);
	}

	/**
	 * Initializes the SAS sever for model metadata query functions.
	 * 
	 * @param modelPackageLocation
	 * @param packageName
	 * @throws ServiceException
	 */
	public void initServerForModelMetadataQuery( String modelPackageLocation, String packageName ) throws ServiceException {
		
		// The instance lock and then the class lock are taken in the same order as
		// doWorkspaceFactory. Holding the class lock keeps getServerInitializationStatements in
		// other threads from seeing the swapped statements.
		synchronized (this) { synchronized (RuleAbstractTest.class) {
		String originalServerInitializationStatements = serverInitializationStatements;
		// The cache is swapped for just the options, macro catalog and version check, so this
		// query skips the lookup list and data persistence setup.
		serverInitializationStatements = getCRulesInitializationStatements();
		try{
		// The package location and name are joined with a slash inside the %OSE_MODEL_SCORE_LABELS
		// call.
		ILanguageService sasLanguage=initServerForWork("", " %OSE_MODEL_SCORE_LABELS("+modelPackageLocation + "/" + packageName+");");
		checkServerInitLog(sasLanguage);
		}finally{ serverInitializationStatements = originalServerInitializationStatements; } // only temporarily replaced
		} }
	}

	/**
	 * Initializes the SAS server for lookup list query functions.
	 * 
	 * @param additionalStatements - submitted after the server initialization statements
	 */
	public void initServerForLookupListQuery(String additionalStatements) throws ServiceException {
		// additionalStatements follow the initialization statements in the same submission.
		ILanguageService sasLanguage=initServerForWork("", additionalStatements);

		checkServerInitLog(sasLanguage);
	}

	private ILanguageService initServerForWork(String debugFlag, String additionalStatements) throws ServiceException {
		if (log.isDebugEnabled() ) log.info("Entering initServerForWork");

		ILanguageService sasLanguage=null;
		try {
			sasLanguage = getLanguageService();
			// Debug output is on when the logger is at debug level or this.debugFlag is 1.
			if(log.isDebugEnabled() || "1".equals(StringUtils.chomp(this.debugFlag))) {
				sasLanguage.Submit(DEBUG_ENABLE_STATEMENT);
			}             

			// The arguments turn on debug under the same condition, turn off estimation validation
			// and set the passwords; when debug is on, getServerInitializationStatements also puts
			// options mprint at the front.
			String startServerStmts = getServerInitializationStatements(
					log.isDebugEnabled() || "1".equals(StringUtils.chomp(this.debugFlag)),
					false, // does not enable estimation validation
					true   // cause passwords to be set.
					);
			if(log.isDebugEnabled()) log.info("InitServerForWork: " + hidePasswords(startServerStmts));

			// The initialization and the work go in one Submit, so the caller's single log flush
			// covers both.
			sasLanguage.Submit(startServerStmts + additionalStatements);

		} catch ( GenericError ge ) {
			String msg = "Error initializing SAS server "+ge;
			System.out.println(msg);
			if( iomMonitor != null ) iomMonitor.logFailure( getUserName(), msg );
			log.error(msg+StringUtils.getPartialStackTrace(ge,999));
			if ( log.isDebugEnabled() ) ge.printStackTrace();
			// GenericError is wrapped with a fixed message key; a ServiceException from
			// getLanguageService passes through unchanged.
			throw new ServiceException( new ResourceEntry("rules.ruleAction.buildService.initializeSASServerFailed.txt"), ge);
		}

		if (log.isDebugEnabled() ) log.info("Exiting initServerForWork");
		return sasLanguage;
	}


	/**
	 * Checks log for errors or warnings.
	 * 
	 * @param sasLanguage - the language service whose log is flushed
	 * @throws ServiceException - if log holds error messages or the log cannot be read
	 */
	private void checkServerInitLog(ILanguageService sasLanguage) throws ServiceException {
		if (log.isDebugEnabled())  log.info("Entering checkServerInitLog " + sasLanguage);

		try {
			CarriageControlSeqHolder logCarriageControlHldr = new CarriageControlSeqHolder();
			LineTypeSeqHolder logLineTypeHldr = new LineTypeSeqHolder();
			StringSeqHolder  logHldr = new StringSeqHolder();
			// Reads at most maxLogLines lines of the session log into logHldr.
			sasLanguage.FlushLogLines(maxLogLines, logCarriageControlHldr, logLineTypeHldr, logHldr);

			if ( log.isDebugEnabled() ) log.warn("Received " + logHldr.value.length + " log lines of "+maxLogLines +" max");

			ArrayList messages = new ArrayList();
			// A line counts as a failure if it matches ERROR_PATTERN at its start or contains
			// "does not exist" after its first character; warnings are only logged.
			for ( int i=0;i<logHldr.value.length;i++){
				// errors and "does not exist" messages fail the initialization, warnings are only logged
				if ( SasLog.ERROR_PATTERN.matcher(logHldr.value[i]).lookingAt()
				     || logHldr.value[i].indexOf("does not exist") > 0)messages.add("<br>"+logHldr.value[i]);
				else if ( SasLog.WARNING_PATTERN.matcher(logHldr.value[i]).lookingAt() ) log.warn(logHldr.value[i]);
			}

			// The ArrayList is turned into text in list form, so two failures read as [<br>line1,
			// <br>line2].
			if ( messages.size() > 0 ) {
				String msg= "Error initializing SAS IOM server. " + messages;
				if( iomMonitor != null ) iomMonitor.logFailure( getUserName(), msg );
				// The full log is joined with CRLF and has its passwords masked before it is
				// logged.
				log.error(msg + StringUtils.join(hidePasswords(logHldr.value),CRLF));

				throw new ServiceException(
						new ResourceEntry("rules.ruleAction.buildService.initializeSASIomServerFailed.fmt.txt", new String[]{""+messages}));

			}else if ( log.isDebugEnabled() )
				log.info("SAS log from setting up SQL query: " + StringUtils.join(hidePasswords(logHldr.value),CRLF));

		} 	catch ( GenericError ge ) {
			String msg = "Error checking SAS log after initializing server. "+ge;
			if( iomMonitor != null ) iomMonitor.logFailure( getUserName(), msg );
			log.error(msg+StringUtils.getPartialStackTrace(ge,999));
			if ( log.isDebugEnabled() ) ge.printStackTrace();
			throw new ServiceException( new ResourceEntry("rules.ruleAction.buildService.checkSASLogError.fmt.txt", new String[]{ge.getMessage()}), ge);
		} 	
		if (log.isDebugEnabled() ) log.info("Exiting checkServerInitLog");
	}


	/**
	 * Initializes the SAS server for SQL query functions.
	 * 
	 * @throws ServiceException
	 */
	public void initServerForSqlQuery() throws ServiceException {
		// Submits only the initialization statements, with no extra work.
		ILanguageService sasLanguage=initServerForWork("", "");
		checkServerInitLog(sasLanguage);
	}


	/**
	 * Shuts down the workspace connection factory of the current user. Does not close the connector.
	 **/
	public void shutdown() {
		// Affects only the current user's factory entry and the shared direct factory key; the
		// connector stays open until close().
		try{ doWorkspaceFactory( "shutdown" ); }
		catch( Throwable th ){ log.error("Exception attempting to shutdown workspace factory "+th); }
	}

	/**
	 * Signals an IOM reset to the other nodes through the semaphore and destroys all connection factories.
	 **/
	public synchronized void destroy() {
		// The semaphore is written and read back before the factories are destroyed, so the number
		// stored here already matches the database and this node's next get does not destroy
		// again.
		try{

			// propagate reset of IOM connection across nodes
			final String semaphoreValue   =  InetAddress.getLocalHost().getCanonicalHostName()+ applicationIdentifier + " " + new Date();
			// The update comes first; a NoRecordsUpdatedException means the row does not exist
			// yet, so it is inserted with a description.
			try{ getRulesService().updateSemaphore( "iom_reset_semaphore" , semaphoreValue, getUserName());
			}catch( NoRecordsUpdatedException nrux ){
				log.warn("Inserting semaphore created for iom_reset_semaphore by " + semaphoreValue);
				getRulesService().insertSemaphore( "iom_reset_semaphore" , semaphoreValue, "Used to propagate reset of IOM connection to all nodes in a cluster. Value contains application that last updated the semaphore.", getUserName() );
			}

			// For example, if the database number is now 7, this node stores 7, while other nodes
			// still holding 6 see the difference and reset on their next get.
			Map semaphore = getRulesService().getSemaphore( "iom_reset_semaphore" );
			if(log.isDebugEnabled())log.info("Internal semaphore on reset: " + iomSemaphoreUpdateNumber + ", database: " + semaphore );
			iomSemaphoreUpdateNumber = (Integer) semaphore.get("lastUpdateNumber"); // skip processing this completion. already processed

			// Any failure here or above is only logged, so callers of this method never see an
			// exception.
			doWorkspaceFactory( "destroy" );

		}catch( Throwable th ){ log.error("Exception attempting to destroy workspace factories "+th); }
	}

	/**
	 * Subclasses name their results table, qualified or not.
	 */
	public abstract String getResultsTableName(final boolean qualify) throws ServiceException ;
	/**
	 * Put in front of the generated code taken from the log, but only when that code is not empty.
	 */
	protected abstract String getExtraGeneratedStatements() throws ServiceException ;
	/**
	 * Used in monitor reports, semaphore updates and log messages.
	 */
	protected abstract String getUserName();

	/**
	 * Submitted after the initialization statements by initServerForTableQuery.
	 */
	protected abstract SasBuffer getSqlSetupCode();
	/**
	 * Submitted after the initialization statements by initServerForEstimateResultsQuery.
	 */
	protected abstract SasBuffer getEstimateSqlSetupCode(int estimateId);

	/**
	 * Empty by default; subclasses may override it.
	 */
	protected SasBuffer getTestSetupCode() throws ServiceException {
		return new SasBuffer();
	}

	protected SasBuffer getTestCode() throws ServiceException {
		return new SasBuffer();
	}

	/**
	 * Parses logLines again on every call; nothing is cached.
	 */
	public com.ralnoro.finserv.creditfraud.rules.service.saslog.SasLog getSasLog(){
		return new SasLogParser(logLines).parse();
	}

	/**
	 * Derives counts, error messages and generated code from the log and returns the log rendered as HTML.
	 *
	 * @param logLines
	 */
	private String getDecoratedLog(String[] logLines) throws ServiceException {
		if ( log.isDebugEnabled() )  log.info("Entering getDecoratedLog: " + logLines.length);

		// The counts, messages, results count and generated code come from this bean.
		SasLogRaptorImpl logBean = new SasLogRaptorImpl();
		logBean.setLogLines(logLines);

		// retrieve data from bean
		errorCount = logBean.getErrorCount();
		warningCount = logBean.getWarningCount();
		errorMessages=logBean.getErrorMessages();
		resultsCount = logBean.getResultsCount();
		generatedCode = logBean.getGeneratedCode(); 
		// The extra statements are added only when the log produced generated code, so an empty
		// result stays empty.
		if (!generatedCode.isEmpty()) generatedCode =getExtraGeneratedStatements()+generatedCode;

		// render the log as HTML
		com.ralnoro.finserv.creditfraud.rules.service.saslog.SasLog sasLog = new SasLogParser(logLines).parse();
		// The error count still comes from the bean; only the warning count is taken from the
		// parser.
		warningCount = sasLog.getWarningCount(); // resolve inconsistencies
		// The HTML returned comes from SasLogHtmlRenderer over the parsed log, not from the bean's
		// own decorated log, which is used only in the debug message.
		String logRendered=new SasLogHtmlRenderer(sasLog).renderAsString();

		if ( log.isDebugEnabled() )  log.info("Exiting getDecoratedLog: "
				+ " errors=" + errorCount
				+ " warnings=" + warningCount
				+ " resultsCount=" + resultsCount
				+ " SASlog=" + logBean.getDecoratedLog() + "\n\n");
		return logRendered; 
	}


	/**
	 * Gets the SAS workspace, connecting through the connection factory of the current user if needed.
	 * 
	 * @return
	 * @throws ServiceException
	 */
	private IWorkspace getSasWorkspace() throws ServiceException {
		if ( log.isDebugEnabled() ) log.info("Entering getSasWorkspace()");

		// A workspace that is already set is returned as it is; close() sets it to null, which
		// leads to a new connection.
		if ( sasWorkspace==null ) {
			// If a connector is still open, the factory step is skipped and only the workspace is
			// narrowed from it.
			if(connector==null){

				final String userContextName=getUserContextName();
				// Read before the get, so a null value means this call creates the factory; the
				// connection method is then logged only for that first connection.
				final ConnectionFactoryInterface oldConnectionFactory=theConnectionFactories.get(userContextName);
				// Creates or reuses the current user's factory, and destroys all factories first
				// if the reset semaphore has changed.
				doWorkspaceFactory( "get" );
				ConnectionFactoryInterface newConnectionFactory;
				// Each pass ends either with a break after connector is set or with an exception.
				// A second pass happens only after an IllegalStateException has shut the factory
				// down and opened it again.
				for(int retries=0; retries < 2; retries++){ // allow second opportunity for connection factory to fix itself
					newConnectionFactory=theConnectionFactories.get(userContextName);  
					try{

						String username = (String)getIomServerProperties().get( "userName" );
						String password = (String)getIomServerProperties().get( "password" );

						String host = (String)getIomServerProperties().get( "host");
						String port = (String)getIomServerProperties().get( "port" );
						String domain = (String)getIomServerProperties().get( "domain" );

						// The method is chosen in this order: user, password, host and port
						// together give a direct spawner connection; otherwise user, password and
						// domain give a credential login; otherwise the logged-in user context is
						// used.
						if( ! StringUtil.isEmptyIgnoreSpace( username ) && ! StringUtil.isEmptyIgnoreSpace( password )
								&& !StringUtil.isEmptyIgnoreSpace( host ) &&  !StringUtil.isEmptyIgnoreSpace( port ) ){
							// using direct connection factory method
							if( oldConnectionFactory == null )log.info("Get connector via direct IOM spawner connection for " + userContextName 
									+ " by " + getUserName() + ": " + getSecureIomServerProperties());

							// This is the factory that doWorkspaceFactory stored for this user
							// context, which with host and port set is the shared direct factory.
							connector = newConnectionFactory.getConnection(username, password);
							break; // connection succeeded, all is well
						}else if( ! StringUtil.isEmptyIgnoreSpace( username ) && ! StringUtil.isEmptyIgnoreSpace( password ) 
								&& !StringUtil.isEmptyIgnoreSpace( domain ) ){
							// using direct authentication method
							if( oldConnectionFactory == null )log.info("Get connector via logical workspace name + user for " + userContextName + ": " + getSecureIomServerProperties());
							// Without host and port, doWorkspaceFactory built a platform factory
							// from a logical server, which is why this cast can be made.
							connector = ((PlatformConnectionFactoryInterface)newConnectionFactory).getConnection(
									new PasswordCredential( username, password, domain ) );
							break; // connection succeeded, all is well
						}

						// using OMR authentication method
						UserContextInterface userContext = UserContextHolder.getUserContext();	
						// No stored user and password remain, so the connection is made as the
						// logged-in user; with no user context the ServiceException below is
						// thrown.
						if( userContext != null ){
							if( oldConnectionFactory == null )log.info("Get connector via user context for " + userContextName + ": " + getSecureIomServerProperties());
							connector = ((PlatformConnectionFactoryInterface)newConnectionFactory).getConnection( userContext );
							break; // connection succeeded, all is well
						}
						throw new ServiceException( new ResourceEntry("rules.ruleAction.buildService.connectToSASWorkspaceFailed.fmt.txt",
								new String[]{ "" + userContext, getSecureIomServerProperties() }));  // userContext invalid

					}catch( InvalidCredentialsException e ){
						// Only the message is kept; the credentials exception is not attached as a
						// cause.
						throw new ServiceException( e.getMessage());
					}catch( ConnectionFactoryException e ){
						// This helper always throws, so a ConnectionFactoryException never leads
						// to a second pass.
						handleRootedTargetedException(e, e.getRootException(), e.getTargetException());
					}catch( IllegalStateException e ){
						// The first IllegalStateException quietly shuts the factory down and gets
						// a new one for another try; a second one fails the request.
						if(retries > 0) throw new ServiceException( new ResourceEntry("rules.ruleAction.buildService.getConnectionFailed.txt"), e);
						doWorkspaceFactory( "shutdown", QUIETLY );
						doWorkspaceFactory( "get", QUIETLY );
						log.info("Factory reopened for " + userContextName);
					}
				}
			}

			// Reached only with a connector set, either left open from before or created in the
			// loop above.
			sasWorkspace=IWorkspaceHelper.narrow(connector.getObject());

			// XCMD support is only known once the workspace is connected
			if(!isXcmdSupported()) {
				// Shutting down removes this user's factory and the shared direct factory entry
				// before the failure is reported.
				doWorkspaceFactory( "shutdown", QUIETLY );
				throw new ServiceException( new ResourceEntry("rules.ruleAction.buildService.noXcmdSupport.txt"));
			}
		}

		if ( log.isDebugEnabled() ) log.info("Exiting getSasWorkspace(): "+sasWorkspace);
		return sasWorkspace;
	}


	/*
	 * Runs a small SAS program (echo) using XCMD & Pipe FILENAME access method.
	 * Returns false if the log shows an error, else true.
	 */
	private boolean isXcmdSupported() {
		// This stays true when Submit or FlushLogLines throws GenericError, which is only printed.
		boolean success = true;
		try {
			ILanguageService sasLanguage = sasWorkspace.LanguageService();
			// A pipe filename runs an operating system command, so when XCMD is not allowed the
			// log shows an error.
			sasLanguage.Submit("filename ECHO pipe 'echo success';"
					+ " data _NULL_;"
					+ " infile ECHO;"
					+ " input msg;"
					+ " putlog msg;"
					+ " run;"
			);
			CarriageControlSeqHolder logCarriageControlHldr = new CarriageControlSeqHolder();
			LineTypeSeqHolder logLineTypeHldr = new LineTypeSeqHolder();
			StringSeqHolder  logHldr = new StringSeqHolder();
			sasLanguage.FlushLogLines(maxLogLines, logCarriageControlHldr, logLineTypeHldr, logHldr);
			// Any error line or "does not exist" text in the log marks XCMD as unsupported.
			for (int ii=0; ii<logHldr.value.length; ii++) {
				if (SasLog.ERROR_PATTERN.matcher(logHldr.value[ii]).lookingAt()
				     || logHldr.value[ii].indexOf("does not exist") > 0) {
					success = false;
				}
			}
		} catch (GenericError e) {
			e.printStackTrace();
		}
		return success;
	}
	

	
	/**
	 *  Logs the root and target causes of a failed workspace connection and throws a ServiceException describing them.
	 * 
	 * @param e
	 * @param rootException
	 * @param targetException
	 * @throws ServiceException
	 */
	private void handleRootedTargetedException(Exception e, Throwable rootException, Throwable targetException)throws ServiceException {
		// The message includes the IOM properties with their passwords masked.
		StringBuffer sb = new StringBuffer("Unable to logon to SAS Workspace Server on behalf of user "
				+ getUserName() + " using " + getSecureIomServerProperties()
				+ " cause=" + e.getMessage());

		e.printStackTrace();

		if (rootException != null){
			String msg = "RootException: " + rootException.getMessage();
			sb.append("\n" + msg);
			log.error(msg);
			rootException.printStackTrace();
		}


		if (targetException != null){
			String msg = "TargetException: " + targetException.getMessage();
			sb.append("\n" + msg);
			log.error(msg);
			targetException.printStackTrace();
		}

		// Always throws. The arguments are the user, the masked properties, the failure message,
		// and the root and target messages, with empty strings for any that are absent.
		throw new ServiceException( new ResourceEntry("rules.ruleAction.buildService.logonSASWorkspaceServerFailed.fmt.txt",
				new String[]{ getUserName(), getSecureIomServerProperties(), e.getMessage(),
				rootException != null ? rootException.getMessage() : "",
						targetException != null ? targetException.getMessage() : "" }));
	}

	/**
	 * Makes SQL connection to a SAS server resource.
	 * 
	 * @throws ServiceException
	 */
	public Connection getSqlConnection() throws ServiceException {
		// Uses empty connection properties.
		return getSqlConnection(new Properties());
	}

	/**
	 * Makes SQL connection to a SAS server resource.
	 * 
	 * @param prop
	 * @throws ServiceException
	 */
	public Connection getSqlConnection(Properties prop) throws ServiceException {
		if ( log.isDebugEnabled() ) log.info("Entering getSqlConnection()");
		MVAConnection connection=null;

		try {
			// Connects or reuses the workspace, then wraps its data service as a JDBC Connection.
			IDataService rio = getSasWorkspace().DataService();
			connection = new MVAConnection( rio, prop );
		}catch (Throwable tbl ) {
			// Any Throwable is wrapped, including a ServiceException from getSasWorkspace.
			String msg = "Get SQL connection exception:" + tbl;
			if( iomMonitor != null ) iomMonitor.logFailure( getUserName(), msg );
			log.error(msg + getSecureIomServerProperties()+StringUtils.getPartialStackTrace(tbl,999));
			if ( log.isDebugEnabled() ) tbl.printStackTrace();
			throw new ServiceException( new ResourceEntry("rules.ruleAction.buildService.getSqlConnectionFailed.fmt.txt", new String[]{tbl.getMessage()}), tbl);
		}

		if ( log.isDebugEnabled() ) log.info("Exiting getSqlConnection(): "+connection);
		return connection;
	}


	/**
	 * Returns the language service of the SAS workspace.
	 */
	private ILanguageService getLanguageService() throws ServiceException {
		if ( log.isDebugEnabled() )  log.info("Entering getLanguageService()");

		ILanguageService sasLanguage=null;
		try {
			sasLanguage = getSasWorkspace().LanguageService();
		} catch (Throwable th) {
			// A ServiceException from getSasWorkspace keeps its own message key; anything else is
			// logged and wrapped.
			if (th instanceof ServiceException) throw (ServiceException)th;

			String msg = "Get language service exception " + th;
			if( iomMonitor != null ) iomMonitor.logFailure( getUserName(), msg );
			log.error(msg + getSecureIomServerProperties()+ StringUtils.getPartialStackTrace(th,999));
			if ( log.isDebugEnabled() )th.printStackTrace();
			throw new ServiceException( new ResourceEntry("rules.ruleAction.buildService.getLanguageServiceFailed.fmt.txt", new String[] {th.getMessage()}), th);            	
		}
		if ( log.isDebugEnabled() ) log.info("Exiting getLanguageService(): "+sasLanguage);
		return sasLanguage;
	}


	/**
	 *  Searches the repository for software components whose name starts with the given text.
	 * @param repos  metadata repository
	 * @param RuleDevelopmentServerName start of the software component name
	 * @return  List of matching software components
	 */
	private List getSoftwareComponent(RepositoryInterface repos, String RuleDevelopmentServerName) throws RemoteException, com.ralnoro.services.ServiceException {
		
		log.info("Looking for software components whose name starts with " + "'" + RuleDevelopmentServerName  + "'");
		
		// The search text is the prefix passed in, which doWorkspaceFactory builds from a version
		// prefix followed by the authentication domain name.
		FilterComponent filterComponent = new FilterComponent("Name" , 2, RuleDevelopmentServerName); // name starts with
		filterComponent.setAggregation(0);
		Filter nameFilter = new Filter();
		nameFilter.setType("SoftwareComponent");
		nameFilter.setFilterComponent(filterComponent);
		
		// Returns metadata objects; doWorkspaceFactory checks each one with instanceof before
		// reading its properties.
		List softwareComponents = repos.search(nameFilter);
		
		return softwareComponents;
	}




	/**
	 * Gets, shuts down or destroys the workspace connection factories.
	 * <p>
	 * With IOM host and port configured, a factory is made directly on the IOM spawner and shared by all users. 
	 * Otherwise the factory is made from a logical workspace server found in metadata, either by its configured 
	 * name or by a property of the fraud management software components.
	 */
	private synchronized void doWorkspaceFactory( String operation, boolean quietly ) throws ServiceException{    

		// The static map and caches are shared by all instances, so the class lock is taken inside
		// the instance lock. Java locks are reentrant, so the recursive destroy below takes both
		// again without blocking.
		synchronized (RuleAbstractTest.class) {
		if ( log.isDebugEnabled() ) {
			log.info("Entering doWorkspaceFactory("+operation + " "+quietly+"): " + theConnectionFactories);
			// Debug logging forces messages on, whatever the caller asked for.
			quietly=!QUIETLY;
		}

		//=========================================================================================================================
		if ( "get".equals( operation ) ){ // retrieve if here, else create        	

			// reset factories when receive an update to semaphore failing to match
			Map semaphore = getRulesService().getSemaphore( "iom_reset_semaphore" );
			if(log.isDebugEnabled())log.info("Internal semaphore on get: " + iomSemaphoreUpdateNumber + ", database: " + semaphore );

			// With no semaphore row, no reset check takes place.
			if( semaphore != null && semaphore.size() > 0 ){
				Integer dataBaseUpdateNumber = (Integer)semaphore.get("lastUpdateNumber");
				// The numbers differ whenever the database holds a new value, and also on the
				// first call, when the stored value is null.
				if( ! dataBaseUpdateNumber.equals( iomSemaphoreUpdateNumber )  ){

					// For example, a stored 5 and a database value of 6 destroy every factory and
					// then store 6; a stored null only stores 6.
					if( iomSemaphoreUpdateNumber != null ) {
						log.warn("Resetting IOM connection because semaphore update number changed from " + iomSemaphoreUpdateNumber + " to " + dataBaseUpdateNumber + " (" + semaphore + ")");
						// The destroy also replaces the properties, the cached initialization
						// statements and the OMR logins, so the rest of this get rebuilds them.
						doWorkspaceFactory( "destroy", quietly ); // destroy workspace factories
					}
					// Stored even when nothing was destroyed, so the next get compares against
					// this value.
					iomSemaphoreUpdateNumber = dataBaseUpdateNumber;
				}
			}

			final String userContextName = getUserContextName();
			// Factories are built only for a user context that has none; later calls reuse the one
			// in the map.
			if ( theConnectionFactories.get( userContextName ) == null ){
				// get connection data from properties
				final String userid=getRulesService().getProperty("iom_userName");
				String password=getRulesService().getProperty("iom_password");
				final String host=getRulesService().getProperty("iom_host");
				final String port=getRulesService().getProperty("iom_port");
				String serverName = getRulesService().getProperty("iom_logical_workspace_server_name");
				String authDomainName = getRulesService().getProperty("implementation_name", "DefaultAuth");

				// A configured user with a blank password takes the stored OMR password for that
				// user.
				if( ! StringUtil.isEmptyIgnoreSpace( userid ) && StringUtil.isEmptyIgnoreSpace( password ) ){
					password = getPasswordForUserFromOMR(userid,true);
				}
				// The domain is always set, to DefaultAuth when implementation_name is not
				// configured, so getSasWorkspace can use the credential path when the host or port
				// is missing.
				setIomServerProperties(host, port, userid, password, serverName, authDomainName);

				// If either the host or the port is missing, the factory comes from metadata
				// instead of the spawner.
				if(StringUtil.isEmpty(host)||StringUtil.isEmpty(port)){ // use logical workspace server from metadata

					// the currently logged-in user is assumed for the metadata repository connection
					UserContextInterface userContext = UserContextHolder.getUserContext();		
					// The repository is reached as the logged-in user, so without a user context
					// no factory can be found.
					if( userContext == null ) throw new ServiceException( new ResourceEntry("rules.ruleAction.buildService.noUserContext.txt"));

					RepositoryInterface repos = null;
					try{
						repos = userContext.getAuthRepository();
					}catch( Exception ex ){
						String msg = "Exception attempting to get repository connection for " + userContextName + ":" + ex.getMessage();
						log.error(msg);
						ex.printStackTrace();
						throw new ServiceException(
								new ResourceEntry("rules.ruleAction.buildService.getRepositoryConnectionFailed.fmt.txt", new String[]{userContextName,ex.getMessage()}),
								ex);
					}
					
					// With no configured server name, the name is read from software component
					// properties.
					if( StringUtil.isEmptyIgnoreSpace( serverName ) ){ // find the server name in the software component properties
						try{

							// versions is an array of the most recent (index=0) to oldest software component name prefixes to search for
							String [] versions = {"Fraud Mgmt Rules Svr Cfg 6.1 ", "Fraud Mgmt Rules Svr Cfg 4.4 ",
									"Fraud Mgmt Rules Svr Cfg 4.3 ", "Fraud Mgmt ETL Srvr Config ",
									"Fraud Mgmt ETL Srvr Config 4.3 ", "Fraud Mgmt ETL Srvr Config 4.2 ",
									"Fraud Mgmt ETL Srvr Config 4.2 ", "Fraud Mgmt ETL Srvr Config 4.1 ",
									"Fraud Mgmt ETL Srvr Config 3.3 "};

							List softwareComponents = null;
							// Prefixes are tried in array order, each followed by the domain name,
							// and the search stops at the first non-empty result.
							for (int ii=0; ii<versions.length; ii++) {							
								{
									softwareComponents = getSoftwareComponent(repos, versions[ii] + authDomainName);
								}

								if (softwareComponents != null && !softwareComponents.isEmpty()) {
									// found a match - bail of of search loop
									break;
								}
							}

							// The error names the first prefix in the array.
							if(softwareComponents.isEmpty()) {
								throw new ServiceException( new ResourceEntry("rules.ruleAction.buildService.missingSoftwareComponent.fmt.txt",
				                    	new String[]{versions[0]}));
							}							

							log.info("Found " + softwareComponents.size() + " Software components: ");							
							Iterator it = softwareComponents.iterator();
							int ii = 1;
							while (it.hasNext()) {
								Object o = it.next();
								System.out.println("softwareComponents[" + ii + "]=" + o.toString());
								ii++;
							}
							// Each property set stops at its first matching property, but later
							// sets and components are still examined, so the last match found is
							// the one used.
							Iterator it1 = softwareComponents.iterator();
							while (it1.hasNext()) {
								Object o = it1.next();
								log.info("Found Metadata Object of type " + o.getClass().getName());
								if (o instanceof SoftwareComponentInterface) {
									SoftwareComponentInterface softwareComponent = (SoftwareComponentInterface)o;
									log.info("Found software component '"  + softwareComponent.getName() + "' of type " + o.getClass().getName());
									List<PropertySetInterface> propertySets = softwareComponent.getPropertySets();
									log.info("Software Component has " + propertySets.size() + " propertySets");
									for (PropertySetInterface propertySet : propertySets) {
										List<PropertyInterface> properties = propertySet.getSetProperties();
										log.info("Property Set " + propertySet.getName() + " has " + properties.size() + " properties");
										for (PropertyInterface p : properties) {
											String name = p.getName();
											log.info("Examining Property " + name);
											// The two property names are compared ignoring case.
											if (name.compareToIgnoreCase("fraudestcfg.logicalserver.name") == 0) {
												serverName = p.getValue();
												log.info(name + "Property value: " + serverName);
												// Stored again so workspace_server_name is added
												// while the other values stay.
												setIomServerProperties(host, port, userid, password, serverName, authDomainName);
												// stop at the first server name property of this property set
												break;
											} else if (name.compareToIgnoreCase("fraudetlcfg.logicalserver.name") == 0) {
												serverName = p.getValue();
												log.info(name + "Property value: " + serverName);
												setIomServerProperties(host, port, userid, password, serverName, authDomainName);
												break;
											}
										} 
									}
								}
							}
						}catch( Exception ex ){
							// Every exception in the search is wrapped here, including the missing
							// component ServiceException, with the list of logical workspace
							// servers attached.
							String msg = "Exception attempting to create connection factory to logical workspace server " + serverName + " in repository " + repos + " " + ex.getMessage() + "\n" + getLogicalWorkspaceServerRoster("",repos);
							log.error(msg);
							ex.printStackTrace();
							throw new ServiceException(
									new ResourceEntry("rules.ruleAction.buildService.createConnFactoryFailed.fmt.txt",
											new String[]{serverName, "" + repos, ex.getMessage(), getLogicalWorkspaceServerRoster("",repos)}),
									ex);
						}
						// No component held either property, so no server name is known.
						if( StringUtil.isEmptyIgnoreSpace( serverName ) ){
							ResourceEntry entry = new ResourceEntry("rules.ruleAction.buildService.accessSASWorkspaceServerFailed.fmt.txt",
									new String[]{"iom_userName=" + userid + ", iom_password=" + getDisguisedPassword(password)
									+ ", iom_host=" + host + ", iom_port=" + port
									+ ", iom_logical_workspace_server_name=" + serverName});
							log.error(resourceBundleUtil.getString(entry));
							throw new ServiceException(entry);
						}
					}
					// This also covers a configured name that was blank.
					if( StringUtil.isEmptyIgnoreSpace( serverName ) ){
						ResourceEntry entry = new ResourceEntry("rules.ruleAction.buildService.accessSASWorkspaceServerFailed.fmt.txt",
								new String[]{"iom_userName=" + userid + ", iom_password=" + getDisguisedPassword(password)
								+ ", iom_host=" + host + ", iom_port=" + port
								+ ", iom_logical_workspace_server_name=" + serverName});
						log.error(resourceBundleUtil.getString(entry));
						throw new ServiceException(entry);
					}

					if ( ! quietly )log.info("Getting a factory using a SAS logical workspace server for " + userContextName + ": " + getSecureIomServerProperties());

					// create connection factory for this user from the logical workspace server
					try{

						Filter nameFilter = new Filter();
						nameFilter.setType("LogicalServer");
						FilterComponent filterComponent = new FilterComponent("Name", 0, serverName); // name equals
						filterComponent.setAggregation(0);
						nameFilter.setFilterComponent(filterComponent);
						// The filter matches the name exactly; the code below requires exactly one
						// match.
						List<Metadata> logicalServers = repos.search(nameFilter);

						if(logicalServers==null || logicalServers.size()==0) throw new ServiceException( getLogicalWorkspaceServerRoster("No logical workspace server named " + serverName + " was found",repos));
						if(logicalServers.size()!=1) throw new ServiceException( getLogicalWorkspaceServerRoster("Too many ("+logicalServers.size()+") logical workspace servers named " + serverName + " were found",repos));

						LogicalServerInterface logicalServer = (LogicalServerInterface)logicalServers.get(0);	
						// Each user context gets its own platform factory built from the logical
						// server.
						ConnectionFactoryConfiguration cxfConfig = new PlatformConnectionFactoryConfiguration(logicalServer);
						PlatformConnectionFactoryManager cxfManager = new PlatformConnectionFactoryManager();
						theConnectionFactories.put(userContextName, cxfManager.getPlatformFactory(cxfConfig));

					}catch( Exception ex ){
						// The ServiceExceptions for zero or several matches are caught here as
						// well and wrapped with this message.
						String msg = "Exception attempting to create connection factory to logical workspace server " + serverName + " in repository " + repos + " for " + userContextName + " " +  ex.getMessage() + "\n" + getLogicalWorkspaceServerRoster("",repos);
						log.error(msg);
						ex.printStackTrace();
						throw new ServiceException(msg, ex);
					}

					if ( ! quietly )log.info("New workspace factory for " + userContextName + " by " + getUserName() + ": " + theConnectionFactories );

				}else{ // use host and port to reach the IOM spawner directly

					// one direct connection factory is shared by all users
					ConnectionFactoryInterface iomDirectFactory = theConnectionFactories.get( LAST_SUCCESSFULL_IOM_USER );
					// With host and port configured, every user context shares the one direct
					// factory.
					if(iomDirectFactory!=null){
						theConnectionFactories.put( userContextName,  iomDirectFactory); // use previous successful connection factory for everyone
					}else{
						if( ! quietly )log.info("Getting a factory using SAS IOM spawner directly for " + userContextName + " by " + getUserName() + ": " + getSecureIomServerProperties()); 

						// Create the connection factory (IOM spawner direct)
						try {
							// The identifier string is passed to BridgeServer as given, together
							// with the host and the port parsed as an int, so a port that is not a
							// number throws NumberFormatException.
							Server server = new BridgeServer("440196d4-90f0-11d0-9f41-00a024bb830c",
									host,
									Integer.parseInt(port));
							Server[] servers = { server };
							Cluster cluster = new LoadBalancingCluster(servers);
							if(log.isDebugEnabled()) log.info("IOM servers=" + StringUtils.toString(servers) + " cluster=" + cluster);
							// The password here may be the stored OMR password taken earlier in
							// this get.
							com.ralnoro.services.connection.Credential login = new PasswordCredential(userid, password);
							Set authorizedLogins = new HashSet(1);
							authorizedLogins.add(login);
							// The pool holds the one server; its set of user credentials contains
							// only this login.
							Puddle puddle = new Puddle(cluster, login);
							puddle.setUserCredentials(authorizedLogins);
							ConnectionFactoryManager cxfManager = new ConnectionFactoryManager();
							ConnectionFactoryConfiguration cxfConfig = new ManualConnectionFactoryConfiguration(puddle);
							iomDirectFactory = cxfManager.getFactory(cxfConfig);
							// Stored under the shared key first, so later user contexts reuse this
							// factory.
							theConnectionFactories.put( LAST_SUCCESSFULL_IOM_USER,  iomDirectFactory); // shared by later users
							theConnectionFactories.put( userContextName,  iomDirectFactory); // use ManualConnectionFactory for this user

						} catch ( ConnectionFactoryException e ) {
							// The failure is logged but not thrown, so no factory is stored for
							// this user context.
							String msg = "Create direct connection factory exception for "+userContextName+":" + e; 
							if( iomMonitor != null ) iomMonitor.logFailure( getUserName(), msg );
							log.error(msg+StringUtils.getPartialStackTrace(e,999));
							if ( log.isDebugEnabled() ) e.printStackTrace();
						}                             
					}
				}
			}

		//=========================================================================================================================
		}else if ( "shutdown".equals( operation ) ) {
			final String userContextName = getUserContextName();
			
			ConnectionFactoryInterface factory = theConnectionFactories.get(userContextName);
			if(factory==null){
				log.info("No workspace factory to shutdown for " + userContextName + " by " + getUserName());
			}else{
				try{
					// A failed shutdown is logged and the entries are removed anyway.
					factory.getAdminInterface().shutdown();
				}catch( Throwable th ){
					String msg = "Exception during shutdown of connection for "+userContextName+" by " + getUserName()+": " + th;
					if( iomMonitor != null ) iomMonitor.logFailure( getUserName(), msg );
					log.error(msg+StringUtils.getPartialStackTrace(th,999));
					if ( log.isDebugEnabled() ) th.printStackTrace(); 
				}			
			}
			// Removing the shared key makes the next get build a new direct factory; other user
			// contexts that already point at the old direct factory keep their entries.
			theConnectionFactories.remove( userContextName );
			theConnectionFactories.remove( LAST_SUCCESSFULL_IOM_USER );
			if (!quietly )  log.info("Workspace factory shutdown complete for " + userContextName + " by " + getUserName());

		//=========================================================================================================================
		}else if ( "destroy".equals( operation ) ) {
			// The direct factory can appear under several keys, so destroy can be called on the
			// same factory more than once.
			for (String userContextName : theConnectionFactories.keySet()) {
				ConnectionFactoryInterface factory = theConnectionFactories.get(userContextName);
				if(factory==null){
					log.info("No workspace factory to destroy for " + userContextName + " by " + getUserName());
				}else{
					try{
						factory.getAdminInterface().destroy();
						factory=null;
					}catch( Throwable th ){
						String msg = "Exception during destroy of connection for "+userContextName+" by " + getUserName()+": " + th;
						if( iomMonitor != null ) iomMonitor.logFailure( getUserName(), msg );
						log.error(msg+StringUtils.getPartialStackTrace(th,999));
						if ( log.isDebugEnabled() ) th.printStackTrace();
					}
				}
				log.info("Workspace factory destroy complete for " + userContextName + " by " + getUserName());
			}
			// A new map replaces the old one rather than clearing it in place.
			theConnectionFactories = new HashMap<String, ConnectionFactoryInterface>();

			// reset for good new composition
			serverInitializationStatements=null; //perform all initialization statements over
			// Emptied so the next get reloads the host, port and credentials from the rules
			// properties.
			iomServerProperties = new Properties();
			omrLoginsList = null;

			if (iomMonitor != null) iomMonitor.interrupt();  // wake it up at once
		}
		if ( log.isDebugEnabled() ) log.info("Exiting doWorkspaceFactory("+operation +") : " + theConnectionFactories );    	
		}
	}

	/**
	 * Not quiet by default.
	 */
	private synchronized void doWorkspaceFactory( String operation ) throws ServiceException{
		doWorkspaceFactory( operation, !QUIETLY );
	}


	/**
	 * Looks up the password of the user among the OMR credentials.
	 * 
	 * @param userid
	 * @return
	 */
	private String getPasswordForUserFromOMR(String userid, boolean verbose) throws ServiceException {
		String omrUser=null, password=null;

		// An empty list is reloaded on every call, not only a null one.
		if ( omrLoginsList == null || omrLoginsList.isEmpty() ) loadOmrLoginsList(); 

		Set<String> knownUsers = new HashSet<String>();
		// Names are compared trimmed and ignoring case, and the first match wins; for example,
		// "ETLUser " matches etluser.
		for ( Credential  login : omrLoginsList ){

			if(verbose)log.info("Comparing Credential username '" + login._username + "'" + " with username " + "'" + userid + "'");
			knownUsers.add(login._username.trim());
			if ( ((omrUser=login._username.trim()).equalsIgnoreCase(userid.trim()))){
				if(verbose)log.info("Matching credential found: " + "omrUser=" + omrUser + " user=" + userid.trim() + " " + login);
				// The stored password is returned without decoding.
				password=login._asisPasswd; break;  // using encoded password
			}

		}

		// When nothing matches, the exception lists every user name seen, together with the user
		// context and the domain.
		if (StringUtil.isEmpty(password))
			throw new ServiceException( new ResourceEntry("rules.ruleAction.buildService.notFindDatabaseUser.fmt.txt",
			new String[]{userid, getUserContextName(), authDomainName, ""+knownUsers}) );
		return password;
	}


	/**
	 * Returns the trimmed name of the current user context, or NO_USER_CONTEXT_USER if it cannot be retrieved.
	 * 
	 * @return
	 * @throws AuthorizationException
	 */

	private String getUserContextName() throws AuthorizationException {
		String userName;
		UserContextInterface userContext = null;

		// A missing user context makes getName throw, which lands in the catch and gives
		// NO_USER_CONTEXT_USER.
		try {
			userContext = UserContextHolder.getUserContext();
			userName=userContext.getName().trim();
			if(log.isDebugEnabled())log.info("Using UserContextName "+userName+" to store workspace connection factory");
		} catch( Exception ex ){
			userName = NO_USER_CONTEXT_USER;
			if(log.isDebugEnabled())log.info("Using " + userName + " instead of UserContextName to store workspace connection factory because " + ex.getMessage());
		}
		return userName;
	}


	/**
	 * Loads the credentials of the user context identities in the authentication domain, keeping 
	 * both the as-is and the decoded password.
	 * 
	 * @throws ServiceException
	 */

	private void loadOmrLoginsList() throws AuthorizationException, ServiceException {

		// Replaced before any check, so after a failure the list is empty and the next lookup
		// loads it again.
		omrLoginsList = new ArrayList<Credential>();

		// the currently logged-in user is assumed for the metadata repository connection
		UserContextInterface userContext = UserContextHolder.getUserContext();		
		// The identities are read through the logged-in user's context, so without one nothing can
		// be loaded.
		if( userContext == null ) throw new ServiceException(
				new ResourceEntry("rules.ruleAction.buildService.accessOMRFailed.fmt.txt", new String[]{getSecureIomServerProperties()}));
		try{
			// authentication domain defaults to DefaultAuth
			authDomainName = getRulesService().getProperty("implementation_name", "DefaultAuth");
			
			ServerInterface authServer=userContext.getAuthServer();
			log.info("UserContext connected to auth server at host=" + authServer.getHost() 
					+ " port=" + authServer.getPort() + " domain=" +  authServer.getDomain());

			log.info("Getting identities for UserContext " + userContext.getName()	+ " for authdomain=" + authDomainName );
			// Called before the identities are read, for the same authentication domain.
			userContext.enableLocalAdminMode( authDomainName );
			
			List<UserIdentityInterface> identities = userContext.getIdentitiesByDomain( authDomainName, false, "" );
 			 
			// Finding no identities is only logged and leaves the list empty;
			// getPasswordForUserFromOMR then fails for any user.
			if (identities==null || identities.size()==0) {
				log.error("No identities for UserContext " + userContext.getName()
						+ " for authdomain " + authDomainName);
				
			} else {
				log.info("Found " + identities.size()
						+ " identities for UserContext " + userContext.getName()
						+ " for authdomain " + authDomainName); 

				for(Iterator<UserIdentityInterface> it = identities.iterator(); it.hasNext();){
					UserIdentityInterface iden = it.next();                                    
					Object passwd = iden.getCredential();    
					Object prin   = iden.getPrincipal();
					// Each principal is stored with the decoded and the as-is form of its
					// credential.
					Credential credential = new Credential( prin.toString(), SasPasswordString.decode(passwd.toString()), passwd.toString());
					log.info("Found UserIdentity " + iden.getPrincipal() + ": " + credential);
					omrLoginsList.add(credential);
				}
			}

		}catch( Exception e ){
			// Any exception becomes a ServiceException naming the user context and domain; the
			// cause is not attached.
			throw new ServiceException(
					new ResourceEntry("rules.ruleAction.buildService.getCredentailsFromOMRFailed.fmt.txt",
							new String[]{""+userContext,authDomainName,e.getMessage()}));
		}
		// The credentials are logged through Credential.toString, so the passwords are masked.
		log.info("Loaded omrLoginsList with " + (omrLoginsList==null?".":""+omrLoginsList.size()) + " entries: "+StringUtils.toString(omrLoginsList) + " userContext=" + getUserContextName() + " authDomain=" + authDomainName );
	}


	/**
	 * Appends the names, types and descriptions of the logical workspace servers in the repository to <code>msg</code>.
	 * 
	 * @param msg
	 * @param repos
	 * @return
	 */
	private String getLogicalWorkspaceServerRoster(String msg,RepositoryInterface repos) throws ServiceException {
		if(msg==null)msg="";
		// A missing repository throws at once, so callers building error text get this exception
		// instead.
		if(repos==null)throw new ServiceException( new ResourceEntry("rules.ruleAction.buildService.nullRepositoryError.fmt.txt",
				new String[]{msg}));
		StringBuffer sb=new StringBuffer(msg + "\nAvailable logical workspace servers are:");

		Filter typeFilter = new Filter();
		typeFilter.setType("LogicalServer");

		try{
			// Every logical server is read; the cast fails for other types, and that failure lands
			// in the catch below.
			List cl=repos.search(typeFilter);

			for (Iterator it =cl.iterator();it.hasNext();){
				Object metaObj= it.next();
				LogicalServerInterface logServ = (LogicalServerInterface)metaObj;
				// Only servers whose type contains "Workspace" are listed.
				if (logServ.getType().contains("Workspace")){
					sb.append("\n" 
							+ "\tName = "+logServ.getName() + "\n"
							+ "\tType = "+logServ.getType() + "\n"
							+ "\tDesc = "+logServ.getDescription() + "\n" );
				}
			}
		}catch(Exception ex){
			log.error("Exception attempting to get a list of logical workspace server names from repository "+repos + "\n" + msg + "\n" + ex.getMessage() + "\n" + sb );
			throw new ServiceException(ex);
		}
		return sb.toString();
	}



	/**
	 * Closes the connector without shutting down the connection factory.
	 */
	public void close(){
		if ( log.isDebugEnabled() ) log.info("Entering SAS workspace connector close");

		if(connector!=null){
			try{
				connector.close();
			}catch( Throwable th ){
				String msg = "Close connection exception:" + th; 
				if( iomMonitor != null ) iomMonitor.logFailure( getUserName(), msg );
				log.error(msg);
			}			
		}
		// Both are set to null even if close failed, so the next getSasWorkspace connects again
		// through the factory, which stays in the map.
		connector = null;
		sasWorkspace = null;

		if ( log.isDebugEnabled() ) log.info("Exiting SAS workspace connector close");
	}


	@Override
	public String toString(){
		// scanStatusCancelLog includes this summary when it logs an error line.
		StringBuffer sb = new StringBuffer("SAS session content: ");
		sb.append(", sasCode.length=" + sasCode.length());
		sb.append(", logLines.count=" + (logLines==null?0:logLines.length ));
		sb.append(", generatedCode=" + (generatedCode==null?"null":generatedCode) );
		sb.append(", decoratedLog.length()=" + StringUtils.chomp(decoratedLog).length());
		sb.append(", errorCount=" + errorCount);
		sb.append(", warningCount=" + warningCount);
		sb.append(", obsCount=" + obsCount);
		sb.append(", resultsCount="+resultsCount );
		sb.append(", debugFlag=" + debugFlag );

		sb.append(", connector=" + connector);
		sb.append(", pid=" + pid );
		sb.append(", rc=" + rc );
		sb.append(", status=" + processStatus );

		return sb.toString();
	}

	/**
	 * Runs the statements on the SAS server.
	 * 
	 * @param statements
	 * @throws ServiceException
	 */
	public void runStatements(SasBuffer statements) throws ServiceException {
		// Sends the buffer's text to the String overload.
		runStatements(statements.toString());
	}

	/**
	 * Runs the statements on the SAS server after the initialization statements and keeps the log, 
	 * with passwords hidden, in <code>logLines</code>. On failure other than a ServiceException the log 
	 * lines hold advice for the administrator. The connector is closed afterwards.
	 * 
	 * @param statements
	 * @throws ServiceException
	 */
	public void runStatements(final String statements) throws ServiceException {
		if ( log.isDebugEnabled() ) log.warn("Entering runStatements: "+statements.length() + CRLF +hidePasswords(statements));

		try {
			// The initialization statements and the request go in one submission, followed by one
			// log flush.
			ILanguageService sasLanguage=initServerForWork(debugFlag, statements );

			CarriageControlSeqHolder logCarriageControlHldr = new CarriageControlSeqHolder();
			LineTypeSeqHolder logLineTypeHldr = new LineTypeSeqHolder();
			StringSeqHolder  logHldr = new StringSeqHolder();
			sasLanguage.FlushLogLines(maxLogLines, logCarriageControlHldr, logLineTypeHldr, logHldr);

			if ( log.isDebugEnabled() ) log.warn("Received " + logHldr.value.length + " log lines of "+maxLogLines +" max");

			// The log is masked in place and kept.
			logLines=hidePasswords(logHldr.value);

			if (log.isDebugEnabled()) {
				log.debug("Received Output from runStatements:");
				for (String logLine: logLines) {
					log.debug(logLine);
				}
			}

		} catch (Throwable th ) {
			if( iomMonitor != null ) iomMonitor.logFailure( getUserName(), "Run code exception:" + th );
			
	    String msg = "Error encountered while using SAS language service " + th;
			log.error(msg+StringUtils.getPartialStackTrace(th,999));
			if ( log.isDebugEnabled() ) th.printStackTrace();
			// A ServiceException is logged and rethrown as it is. Any other Throwable is
			// swallowed, and the log lines are replaced with advice.
			if (th instanceof ServiceException) throw (ServiceException)th;
			
			// The later getters then parse these advice lines as if they were the log.
			logLines = getIomAdvice(msg);

		}finally {
			// Runs on every path, so each call gets a fresh connector next time and the status
			// getters scan again.
			close();
			rc = null;
			pid = null;
			processStatus = null;
		}
		System.out.println("Exiting runStatements: "+ logLines.length + CRLF +  StringUtils.toString(logLines, CRLF));
	}


	/**
	 * Replaces the database passwords in the log lines with 'X' strings of equal length.
	 * 
	 * @param logLines
	 * @return  the same array with passwords hidden
	 */
	public String[] hidePasswords(String[] logLines) throws ServiceException {
		// The SOR credentials must exist; the TDR ones may be null. Both are fetched on every
		// call, which can cause an OMR lookup.
		String sorPassword = getCredentialsForDatabase(RulesConstants.TransactionSource.SOR).get("password");
		Map<String,String> tdrCredentials = getCredentialsForDatabase(RulesConstants.TransactionSource.TDR);
		final String tdrPassword = tdrCredentials==null?null:tdrCredentials.get("password") ;

		return hidePasswords(logLines, sorPassword, tdrPassword);
	}
	/**
	 * String.replace is literal and replaces every occurrence. For example, with the SOR password
	 * abc1, "pw=abc1;" becomes "pw=XXXX;". The array is changed in place and returned.
	 */
	public static String[] hidePasswords(String[] logLines,  final String sorPassword, final String tdrPassword ) {
		for(int i=0;i<logLines.length; i++) {
			if( tdrPassword != null ) logLines[i] = logLines[i].replace(sorPassword, getDisguisedPassword(sorPassword)).replace(tdrPassword, getDisguisedPassword(tdrPassword));
			else                      logLines[i] = logLines[i].replace(sorPassword, getDisguisedPassword(sorPassword)); 
		}
		return logLines;
	}


	/**
	 * Replaces the database passwords in the code with 'X' strings of equal length.
	 * 
	 * @param code
	 * @return  String
	 */
	public String hidePasswords(String code) throws ServiceException {
		String sorPassword = getCredentialsForDatabase(RulesConstants.TransactionSource.SOR).get("password");
		Map tdrCredentials = getCredentialsForDatabase(RulesConstants.TransactionSource.TDR);
		// With no TDR credentials, only the SOR password is masked.
		if (tdrCredentials==null) return code.replace(sorPassword, getDisguisedPassword(sorPassword));
		else {
			final String tdrPassword = (String)tdrCredentials.get("password") ;
			return code
					.replace(sorPassword, getDisguisedPassword(sorPassword))
					.replace(tdrPassword, getDisguisedPassword(tdrPassword));
		}
	}
	
	/**
	 * Turns an exception message from SAS IOM into log lines with advice to the administrator.
	 */

	private String[] getIomAdvice(String msg) {
		ArrayList msgs = new ArrayList();
		// Each ": " starts a new prefixed line inside the same array element. For example, "A: B"
		// becomes "ERROR: A:" followed by a newline and "ERROR: B".
		msgs.add(ERROR_MESSAGE_PREFIX + msg.replaceAll(": ",":" + "\n" + ERROR_MESSAGE_PREFIX));
		// The later lines carry recovery steps for the administrator.
		msgs.add(" ");
		msgs.add("To recover from this error, ask the system rules administrator to:");
		msgs.add(" 1. Click Actions > Reset SAS IOM Spawner Connection, then re-run SAS Code.");
		msgs.add(" 2. If that fails, restart the IOM spawner or workspace servers and repeat step #1.");
		return(String[])msgs.toArray( new String[0] );

	}



	/**
	 * Statements that set options, allocate the compiled macro catalog and check its version.
	 * 
	 * @return
	 */
	private String getCRulesInitializationStatements() throws ServiceException {
		SasBuffer sb = new SasBuffer();

		sb.appendLineEnd("");
		sb.appendSasStmt("%put NOTE: Carry on regardless on &systcpiphostname using &sysuserid with SAS &sysvlong4 process &sysjobid");
		// These options are set before the macro catalog is allocated.
		sb.appendSasStmt("options no$syntaxcheck obs=max replace nocardimage nofmterr");
		sb.appendLineEnd("");

		sb.appendComment("Allocate macro catalog using FCM_PROPERTY macro_catalog_directory_path");
		// Stored macros are turned off before the COMPILED library is assigned, then turned back
		// on with it as the macro store.
		sb.appendSasStmt("options nomstored");
		// The directory comes from macro_catalog_directory_path and is put inside double quotes.
		sb.appendSasStmt("libname COMPILED \"" + getRulesService().getProperty("macro_catalog_directory_path") + "\"");
		sb.appendSasStmt("options sasmstore=COMPILED mstored");
		sb.appendLineEnd("");

		sb.appendComment("Assure webapp version matches macro catalog version");
		// Runs after the stored macros are turned on, so the check macro comes from the compiled
		// catalog.
		sb.appendSasStmt("%RUL_Version_Check(" + WEBAPP_VERSION + ")");
		sb.appendLineEnd("");

		return sb.toString();
	}


	/**
	 * Builds the server initialization statements. The password statements are built on each call, the 
	 * rest is cached in <code>serverInitializationStatements</code>.
	 * 
	 * @param debug				  - adds options mprint
	 * @param validateEstimation  - adds the estimation validation macro variable
	 * @param setPasswords		  - `true' sets RaptPWSOR and RaptPWTDR
	 * @return
	 */
	public synchronized String getServerInitializationStatements(boolean debug, boolean validateEstimation, boolean setPasswords) throws ServiceException {
		if ( log.isDebugEnabled() )log.info("Entering getServerInitializationStatements");

		Map sorCredentials = getCredentialsForDatabase(RulesConstants.TransactionSource.SOR); // might trigger OMR Credential query first time and throw exception
		Map tdrCredentials = getCredentialsForDatabase(RulesConstants.TransactionSource.TDR);
		// Without TDR credentials, the text null is written as the TDR password option.
		final String rhPass=tdrCredentials==null?"null":(String)tdrCredentials.get("password");


		// keep passwords out of the listed source
		SasBuffer passwords = new SasBuffer();
		passwords.appendLineEnd(" ");
		// source is turned back on at the end of this block.
		passwords.appendSasStmt("options nosource");
		// options set= defines environment variables for the session, so the passwords never
		// appear as macro call parameters.
		if (setPasswords){
			passwords.appendSasStmt("options set=RaptPWSOR '"+sorCredentials.get("password")+"'");
			passwords.appendSasStmt("options set=RaptPWTDR '"+rhPass+"'");
		}
		// RPT_Product_Flag is set to 1 on every call, whether or not passwords are set.
		passwords.appendSasStmt("%global RPT_Product_Flag");
		passwords.appendSasStmt("%let RPT_Product_Flag= 1");
		passwords.appendSasStmt("options source");
		passwords.appendLineEnd("");


		final String initStatements;
		// The password block is built outside the lock on every call; only the rest is cached and
		// read under the class lock.
		synchronized (RuleAbstractTest.class) {
		if ( serverInitializationStatements == null ) {
			if ( log.isDebugEnabled() ) log.info("Create serverInitializationStatements");
			SasBuffer sb = new SasBuffer();
			
			// The field is read directly; getCredentialsForDatabase above went through
			// getRulesService, so it is set by this point.
			String overrideStatements = rulesService.getProperty("estimation_and_rule_test_override_sas_statements");
			if ( ! StringUtil.isEmptyIgnoreSpace(overrideStatements) ) {
				log.info("Override statements: "+overrideStatements);
				// Override statements from the configuration come before everything else in the
				// cache.
				sb.appendLineEnd( overrideStatements );
			}                    


			sb.appendLineEnd(getCRulesInitializationStatements());
			sb.appendComment("Locate lookup list contents files");
			// The lookup list location is given both as the LRULES library and, below, as the
			// AGE_LOOKUP_LIST_LOCATION macro variable.
			sb.appendSasStmt("libname LRULES '" + getLookupListService().getLookupListLocationSas(true) +"'");
			sb.appendSasStmt("%UTL_Set_Lkup_Auth()");
			sb.appendSasStmt("%global AGE_LOOKUP_LIST_LOCATION");
			sb.appendSasStmt("%UTL_Set_Macro_Variable(AGE_LOOKUP_LIST_LOCATION)");
			// The same CARDS4 pattern as appendSasCmdOverride, split at 71 characters.
			sb.appendSasStmt("CARDS4");
			sb.appendLineEnd(StringUtils.getContinuedString( getLookupListService().getLookupListLocationSas(true), CARD_IMAGE_LINE_LENGTH -9));
			sb.appendLineEnd(";;;;");
			sb.appendLineEnd(";;;;");
			sb.appendSasStmt("run");
			sb.append("");
			sb.appendComment("Establish external pathnames and data base connection info");
			sb.appendLineEnd("%RUL_Setup_Data_Persistence(");
			// The test area path and the estimate results directory come from getResultDirectory.
			sb.appendLineEnd("  test_area_path="+getRulesService().getResultDirectory("test_area_path"));
				//System of Record (SOR) connection
			 	sb.appendLineEnd(" ,system_of_record_engine="+sorCredentials.get( "engine" ));
				sb.appendLineEnd(" ,system_of_record_server=" + sorCredentials.get( "server" ));
				sb.appendLineEnd(" ,system_of_record_user="   + sorCredentials.get( "user" ));
				sb.appendLineEnd(" ,system_of_record_schema=" + sorCredentials.get( "schema" ));
				sb.appendLineEnd(" ,system_of_record_database=" + sorCredentials.get( "database" ));
				sb.appendLineEnd(" ,system_of_record_path="   + sorCredentials.get( "path" ));
				sb.appendLineEnd(" ,system_of_record_port="   + sorCredentials.get( "port" )) ;
				//Transaction repository (TDR) connection
				if (tdrCredentials != null) {
				// The TDR parameters are written only when TDR credentials exist.
				sb.appendLineEnd(" ,transaction_repository_engine="+tdrCredentials.get( "engine" ));
				sb.appendLineEnd(" ,transaction_repository_server=" + tdrCredentials.get( "server" ));
				sb.appendLineEnd(" ,transaction_repository_user="   + tdrCredentials.get( "user" ));
				sb.appendLineEnd(" ,transaction_repository_schema=" + tdrCredentials.get( "schema" ));
				sb.appendLineEnd(" ,transaction_repository_database=" + tdrCredentials.get( "database" ));
				sb.appendLineEnd(" ,transaction_repository_path="   + tdrCredentials.get( "path" ));
				sb.appendLineEnd(" ,transaction_repository_port="   + tdrCredentials.get( "port" ));
				}

				sb.appendLineEnd(" ,estimate_results_dir_sasiom=" + getRulesService().getResultDirectory("estimate_results_dir_sasiom"));
			sb.appendSasStmt(")");
			sb.appendLineEnd("");
			sb.appendComment("Supply empty model metadata");
			sb.appendSasStmt("%RUL_Simulate_Model_Metadata()");

			// The connection details of the first call stay cached; later credential changes take
			// effect only after the cache is set to null.
			serverInitializationStatements = sb.toString();       
		}

		// Read under the lock, so a concurrent swap or reset cannot give a half-built value.
		initStatements = serverInitializationStatements;
		}

		StringBuffer sb = new StringBuffer();
		// The order is mprint, estimation validation, the password block, then the cached
		// statements. For example, debug on and validation off give "options mprint;" followed by
		// CRLF and the rest.
		sb.append((debug?
				DEBUG_ENABLE_STATEMENT:""));
		sb.append((validateEstimation?VALIDATE_ESTIMATION_ENABLE_STATEMENTS:""));
		sb.append(passwords).append(initStatements);

		if( log.isDebugEnabled() )log.info("Exiting getServerInitializationStatements: "+ hidePasswords(sb.toString()));
		return sb.toString();
	}


	/**
	 * Retrieves the credential details for the transaction source. A missing password is looked up 
	 * in the OMR credentials.
	 * 
	 * @param transactionSource		Transaction Source (TDR, SOR)
	 * @return Map of credentials
	 * @throws ServiceException
	 */	
	private Map<String,String> getCredentialsForDatabase(RulesConstants.TransactionSource transactionSource) throws ServiceException {
		// A null map is returned as it is, which callers treat as meaning there is no TDR.
		final Map credentials= getRulesService().getDatabaseCredentials(transactionSource);
		
		if( credentials != null ){

			String password = (String)credentials.get("password");
			// The user name is trimmed before use.
			final String userid = ((String)credentials.get( "user" )).trim();
		
			// "*1" stands for the lowercase userid followed by 1
			if( ("*1".equals( password )) && ! StringUtil.isEmptyIgnoreSpace( userid )) { password = userid.toLowerCase()+"1";
			    // For example, user " Scott " becomes "Scott", so the password is scott1; it is
			    // written back into the map.
			    credentials.put( "password", password );
			}
			// A blank password is taken from the OMR credentials for that user.
			if( password == null  ||  StringUtil.isEmptyIgnoreSpace( password ) ){
				password = getPasswordForUserFromOMR( userid , ! QUIETLY );

				if( password != null ) credentials.put( "password", password ); 
			}

			// If it is still blank, the error names the source, the user and the OMR logins that
			// were checked.
			if( password == null || StringUtil.isEmptyIgnoreSpace( password ) ){ 
				final String credentialsName= transactionSource == RulesConstants.TransactionSource.SOR?"systemOfRecord":"reportingHistoryWarehouse";
				throw new ServiceException(
						new ResourceEntry("rules.ruleAction.buildService.notFindUserInOMR.fmt.txt", 
						new String[]{credentialsName,userid,omrLoginsList==null?"0":""+ omrLoginsList.size(),
								StringUtils.toString(omrLoginsList), getUserContextName(), authDomainName} ));
			}
		}
		// This is the same map, possibly with its password filled in.
		return credentials;
	}






	/**
	 * Return an arraylist of rows, or null if no columns were read.
	 */
	public ArrayList getTable(String tableName, int firstRow, int rowCount)
		throws ServiceException {

		// No by-variables and an empty where clause.
		return getTable(tableName, firstRow, rowCount, null);
	}

	public ArrayList getTable(String tablename, int firstRow, int rowCount, String byvars)
		throws ServiceException {

		return getTable(tablename, firstRow, rowCount, byvars, "");
	}

	public ArrayList getTable(String tablename, int firstRow, int rowCount, String byvars, String whereClause)
		throws ServiceException {

		// A null where clause becomes empty; no estimate id and no predicted count are passed.
		return getTable(tablename, firstRow, rowCount, byvars, (whereClause == null ? "" : whereClause), null, null);
	}

	/**
	 * Returns a list of maps from upper-case column names to values, or null when no columns were
	 * read, for example with zero rows or a missing table.
	 */
	public ArrayList getTable(
		String tableName,
		int firstRow,
		int rowCount,
		String byVars,
		String whereClause,
		Integer estimateId,
		Integer predictedResultsCount)
		throws ServiceException {

		if (log.isDebugEnabled()) {
			log.info("Entering getTable: "
				+ tableName
				+ ' '
				+ firstRow
				+ '/'
				+ rowCount
				+ " by "
				+ byVars
				+ whereClause
				+ " estimateId="
				+ estimateId
				+ " predictedResultsCount="
				+ predictedResultsCount);
		}
		long startTime = System.currentTimeMillis();

		// With an estimate id, the estimate setup code is used; otherwise the table setup code.
		// Both submit the initialization statements and check the log.
		if (estimateId != null) {
			initServerForEstimateResultsQuery(estimateId);
		} else {
			initServerForTableQuery();
		}

		ArrayList rows = new ArrayList();
		PreparedStatement pStatement = null;
		Connection sqlConnection = null;
		int columnCount = 0;
		// The leading space lets the clause follow the table name directly, so "where x>1" on
		// WORK.RES gives "select count(*) from WORK.RES where x>1". The clause must include its
		// own where keyword.
		whereClause = ' ' + whereClause;
		String countRowsSql = "select count(*) from " + tableName + whereClause;
		String readTableSql = null;
		String sortingSql = null;
		try {
			// Goes through the workspace connected during initialization, which is still open at
			// this point.
			sqlConnection = getSqlConnection();
			// A positive predicted count skips the count query.
			if (predictedResultsCount != null && predictedResultsCount.intValue() > 0) {
				this.resultsCount = predictedResultsCount;
				if (log.isDebugEnabled()) {
					log.info("Using predictedCount="
						+ this.resultsCount
						+ " instead of COUNTSQL: "
						+ countRowsSql);
				}
			} else {
				if (log.isDebugEnabled()) {
					log.info("COUNTSQL: " + countRowsSql);
				}
				pStatement = sqlConnection.prepareStatement(countRowsSql);
				pStatement.setMaxFieldSize(32767); // Truncate long values (ex Outcomes) rather than exception out
				ResultSet countResult = pStatement.executeQuery();
				// An empty result gives a count of zero.
				int outputRowCount = ((countResult != null && countResult.next()) ? countResult.getInt(1) : 0);

				this.resultsCount = new Integer(outputRowCount);
				if (log.isDebugEnabled()) {
					log.info("ActualCount: " + this.resultsCount);
				}
			}

			// With zero rows nothing is read, columnCount stays 0, and the method returns null
			// rather than an empty list.
			if (this.resultsCount.intValue() > 0) {
				if (!StringUtil.isEmptyIgnoreSpace(byVars)) {
					// A single dot means no ordering.
					String orderByClause = (((byVars.equals(".")) ? "" : " order by " + byVars));
					// The table name must have two parts. For example, RES.HITS with by-variable
					// score, first row 11 and 10 rows sets rul_first_row=11 and rul_row_count=10
					// and creates WORK.HITS_W ordered by score.
					sortingSql = "%let rul_first_row="
						+ firstRow
						+ ';'
						+ "%let rul_row_count="
						+ rowCount
						+ ';'
						+ "create view WORK."
						+ tableName.split("\\.")[1]
						+ "_W as select * from "
						+ tableName
						+ whereClause
						+ orderByClause;
					if (log.isDebugEnabled()) {
						log.info("SORTINGSQL: " + sortingSql);
					}
					pStatement = sqlConnection.prepareStatement(sortingSql);
					pStatement.setMaxFieldSize(32767); // Truncate long values (ex Outcomes) rather than exception out
					pStatement.executeUpdate();
					// The rows are then read from the table name with _N appended.
					readTableSql = "select * from " + tableName + "_N" + whereClause;
				} else if (rowCount == INFINITE_ROWS) {
					// The whole table is read, filtered only by the where clause.
					readTableSql = "select * from " + tableName + whereClause;
				} else {
					// obs is the last row number, so first row 21 and 10 rows give firstobs=21
					// obs=30.
					readTableSql =
						"select * from "
							+ tableName
							+ " (firstobs="
							+ firstRow
							+ " obs="
							+ (firstRow + rowCount - 1)
							+ ')'
							+ whereClause;
				}
				if (log.isDebugEnabled()) {
					log.info("READSQL: " + readTableSql);
				}
				pStatement = sqlConnection.prepareStatement(readTableSql);
				pStatement.setMaxFieldSize(32767); // Truncate long values (ex Outcomes) rather than exception out
				ResultSet result = pStatement.executeQuery();
				if (result != null) {
					ResultSetMetaData rsMeta = result.getMetaData();
					columnCount = rsMeta.getColumnCount();
					int type, i;
					Map columnNameHash;
					String columnName;
					while (result.next()) {
						columnNameHash = new HashMap();
						// Numeric types become Double, or null when SQL NULL; character types lose
						// trailing whitespace; anything else is kept as returned by getObject.
						for (i = 1; i <= columnCount; i++) {
							columnName = rsMeta.getColumnName(i).toUpperCase();
							type = rsMeta.getColumnType(i);
							switch (type) {
								case Types.TINYINT :
								case Types.BIGINT :
								case Types.DECIMAL :
								case Types.INTEGER :
								case Types.SMALLINT :
								case Types.FLOAT :
								case Types.REAL :
								case Types.DOUBLE :
									double dbl = result.getDouble(i);
									columnNameHash.put(
										columnName,
										(result.wasNull() ? null : new Double(dbl)));
									break;
								case Types.CHAR :
								case Types.VARCHAR :
								case Types.CLOB:
									String colText = result.getString(i);
									columnNameHash.put(columnName, (colText == null ? null : colText.replaceAll("\\s*$",""))); //  Get rid of trailing blanks
									break;
								default :
									columnNameHash.put(columnName, result.getObject(i));
									break;
							}
						}
						rows.add(columnNameHash);
					}
					// Only a read that starts at row 1 and returns rows is reported as a success.
					if (rows != null && rows.size() > 0 && firstRow == 1) {
						//  Increment count of successful accesses by this user to SAS
						if(iomMonitor != null) {
							iomMonitor.logSuccess(getUserName(),"Read " +rows.size()+" rows,\nreadTableSql=" + readTableSql, false);
						}
					}
				}
			}
		} catch (Throwable tbl) {
			String msg = "Get table " + tableName + " exception: readTableSql=" + readTableSql + ' ' + tbl + ' ' +
				(StringUtil.isEmptyIgnoreSpace(byVars) ? "" : LF + "sortingSql=" + sortingSql);
			// A missing table is a quiet failure: rows and columnCount are cleared, and the method
			// returns null instead of throwing.
			if (msg.contains("does not exist")) {
				log.error(msg);
				rows = null;
				columnCount = 0;
				if (log.isDebugEnabled()) {
					tbl.printStackTrace();
				}
			} else {
				if(iomMonitor != null) {
					iomMonitor.logFailure(getUserName(),msg);
				}
				log.error(msg + getSecureIomServerProperties() + ' ' + StringUtils.getPartialStackTrace(tbl,999));
				if (log.isDebugEnabled()) {
					tbl.printStackTrace();
				}
				throw new ServiceException(msg, tbl);
			}
		} finally {
			// The statement, the JDBC connection and the connector are closed on every path;
			// failures while closing are only logged.
			try {
				if (pStatement != null) pStatement.close();
				if (sqlConnection != null) sqlConnection.close();
				close();
			} catch (Throwable tbl) {
				String msg = "Close table " + tableName + " exception:" + tbl;
				if(iomMonitor != null) {
					iomMonitor.logFailure(getUserName(),msg);
				}
				log.error(msg + StringUtils.getPartialStackTrace(tbl,999));
				if (log.isDebugEnabled()) {
					tbl.printStackTrace();
				}
			}
		}
		if (columnCount > 0) { // process result rows for this request
			// Only results with columns are passed to setI18nQueueName.
			rulesService.setI18nQueueName(rows);
		}
		if (log.isDebugEnabled()) {
			log.info(
				"Exiting getTable: "
					+ tableName
					+ " ("
					+ whereClause
					+ ") rows/columns="
					+ (rows == null ? 0 : rows.size())
					+ '/'
					+ columnCount
					+ " in "
					+ (System.currentTimeMillis() - startTime));
		}
		return ((columnCount == 0) ? null : rows); // caller checks for nulls in quiet failure situations
	}
}//end class
