/*
 * Runs rule tests, estimations and background programs on a SAS workspace server over IOM, and
 * reads result tables back through an SQL connection to the same workspace. Connection factories,
 * IOM server properties, OMR credentials and the cached initialization statements are static, so
 * every instance shares them; factories are keyed by user context name. Each of submit,
 * runStatements and getTable gets a workspace through doWorkspaceFactory and getSasWorkspace,
 * submits the shared initialization statements plus its own code, then closes the connection.
 * Log-derived values (counts, messages, generated code, rc, pid, status) are parsed lazily from
 * logLines by the getters and cleared again after each submit or runStatements. Subclasses supply
 * the setup, test, SQL-setup, status and cancel code through the abstract methods.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.UserContextHolder;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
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
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;

/**
 * Base class for rule testing and estimation on a SAS workspace server.
 */
public abstract class RuleAbstractTest implements RuleTest {
	//	  Static fields shared by all instances.
	private static Map<String,ConnectionFactoryInterface> theConnectionFactories = new HashMap<String,ConnectionFactoryInterface>();
	/**
	 * Last lastUpdateNumber read from the iom_reset_semaphore row. A "get" that finds a different
	 * database value destroys every factory, which is how a reset made on another node reaches
	 * this one. Null until the first get or destroy.
	 */
	private static Integer iomSemaphoreUpdateNumber = null;
	/**
	 * Holds the keys host, port, userName, password, workspace_server_name and domain. Only
	 * setIomServerProperties adds entries, and a "destroy" replaces the whole object with an empty
	 * one.
	 */
	private static Properties iomServerProperties = new Properties();
	/**
	 * Credentials read from the OMR for the user context's identities. Null means not yet loaded
	 * or the last load failed, so getPasswordForUserFromOMR loads it again; a destroy also sets it
	 * back to null.
	 */
	private static List<Credential> omrLoginsList = null;
	/**
	 * Set by loadOmrLoginsList and used only in error messages; doWorkspaceFactory reads the same
	 * property into a local of the same name.
	 */
	private static String authDomainName = null;
	/**
	 * Appended to the canonical host name to build the semaphore value in destroy(); set by init.
	 */
	private static String applicationIdentifier = "";
	/**
	 * Every use checks for null first. It receives success and failure events per user name, and
	 * destroy(true) stops and interrupts it.
	 */
	private static IomMonitorImpl iomMonitor;
	
	/**
	 * Shared by all instances. It supplies configuration properties, semaphores, database
	 * credentials and result directories, so init or setRulesService must run before any server
	 * work.
	 */
	protected static RulesService rulesService;

	/**
	 * Sent to %RUL_Version_Check in the cached initialization statements, so the server-side macro
	 * catalog is checked against this value on every session start.
	 */
	public static final String WEBAPP_VERSION = "4.3.20151030";

	//  Locals reset whenever sasCode content changes.
	protected String sasCode = "";
	/**
	 * The log of the most recent submit or runStatements, with database passwords disguised. All
	 * lazy getters parse it, and it is never null: it starts empty and is only replaced by arrays.
	 */
	protected String[] logLines = new String[0];
	/**
	 * Null means "not parsed yet". Each lazy getter below checks its own field, but one parse
	 * fills all of them together.
	 */
	protected String generatedCode = null;
	protected String decoratedLog = null;
	/**
	 * submit sets this directly to the number of validation entries when validation fails;
	 * otherwise it is cleared and later derived from the log.
	 */
	protected Integer errorCount = null;
	protected Integer warningCount = null;
	/**
	 * Defaults to "10". validateForSubmit accepts digits with an optional sign and fraction, or
	 * MAX, and submit resets it to "10" afterwards.
	 */
	protected String obsCount = "10";
	protected Integer resultsCount = null;
	/**
	 * The value "1" makes initServerForWork send options mprint. submit resets it to "0", so it
	 * must be set again before every submit.
	 */
	protected String debugFlag = "0";
	/**
	 * One connection per instance. close() closes it and sets it to null after every submit,
	 * runStatements and getTable, so each request reconnects through the factory.
	 */
	protected ConnectionInterface connector;
	/**
	 * Narrowed from the connector. A null value makes getSasWorkspace connect again.
	 */
	protected IWorkspace sasWorkspace;
	protected String tableLabel = "";
	/**
	 * Null until scanStatusCancelLog parses the log. runStatements sets all three back to null, so
	 * the next getter call rescans the new log.
	 */
	protected String rc = null;
	protected String pid = null;
	protected String processStatus = null;
	protected String errorMessages = null;
	/**
	 * Passed to every FlushLogLines call as the most lines to fetch. init replaces the default
	 * with the estimation_max_log_lines property, or Integer.MAX_VALUE when that property is
	 * absent.
	 */
	protected static int maxLogLines = 32768;

	//  SAS step return codes, consistent with SAS macros.
	protected static final int RC_OK = 0;
	/**
	 * scanStatusCancelLog keeps the largest code seen, so one error line gives 12 even when a
	 * later line reports 4.
	 */
	protected static final int RC_NOT_FOUND = 4;
	protected static final int RC_WARNING = 8;
	protected static final int RC_ERROR = 12;

	/**
	 * Named after the concrete subclass. Most diagnostics in this class are written only when its
	 * debug level is on.
	 */
	protected Log log = LogFactory.getLog(this.getClass().getName());
	protected static final String CRLF = "\r\n";
	protected static final String CRLF2 = "\r\n\r\n";
	protected static final String LF = "\n";
	protected static final String BLANK_LF = " \n";
	/**
	 * Turns on macro statement echo. initServerForWork sends it when debugging, and so does the
	 * start of getServerInitializationStatements when its debug argument is true.
	 */
	protected static final String DEBUG_ENABLE_STATEMENT = "options mprint;" + CRLF;
	/**
	 * Defines and sets a global macro variable to 1, placed ahead of the password block when
	 * validateEstimation is true.
	 */
	protected static final String VALIDATE_ESTIMATION_ENABLE_STATEMENTS = "%global EST_Validate_Estimation;" + CRLF + "%let EST_Validate_Estimation=1;" +
		CRLF;

	/**
	 * The static part of the initialization statements, built once and then reused by every
	 * instance. Password statements are kept out of it and built on each call. A destroy sets it
	 * to null so the next session rebuilds it from the current properties.
	 */
	protected static String serverInitializationStatements = null;

	/**
	 * Allows an optional plus sign, digits and an optional fraction. The empty string and "." also
	 * match, while "-1" and "abc" do not.
	 */
	protected static final Pattern POSITIVE_FLOAT_PATTERN = Pattern.compile("(\\+)?[0-9]*(\\.[0-9]*)?");
	/**
	 * Gives synthesized validation and IOM messages the same leading text as SAS log error lines.
	 */
	protected static final String ERROR_MESSAGE_PREFIX = "ERROR: ";
	/**
	 * The limit used when rule_code_80_columns_ind is "1". Continued strings use this width minus
	 * 9, which gives 71 characters.
	 */
	public static final int CARD_IMAGE_LINE_LENGTH = 80;
	/**
	 * The reluctant quantifier removes each block comment separately, so the code between two
	 * comments survives.
	 */
	protected static final Pattern COMMENT_PATTERN = Pattern.compile("/\\*.*?\\*/", (Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE));
	/**
	 * Each IF...THEN pair, matched reluctantly, is blanked out before the code is checked for a
	 * lone IF.
	 */
	protected static final Pattern IF_THEN_PAIR_PATTERN = Pattern.compile("\\bIF\\b.*?\\bTHEN\\b", (Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE));
	/**
	 * Used with matches(), so it is true when the remaining statement text still contains IF as a
	 * whole word anywhere.
	 */
	protected static final Pattern IF_ALONE_PATTERN = Pattern.compile(".*?\\bIF\\b.*?", (Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE));
	/**
	 * The line limit used unless the 80-column property is "1".
	 */
	public static final int NOCARDIMAGE_LINE_LENGTH = 256;
	/**
	 * Separates the line number from the code text in the echoed error listing. Its width is also
	 * part of the caret position in validateForSubmit.
	 */
	protected static final String PAD = "   ";
	/**
	 * When getTable is given this rowCount and no byVars, it reads the whole table instead of
	 * adding firstobs/obs options.
	 */
	public static final int INFINITE_ROWS = 999999;

	//  Characters used to disguise passwords
	private static final String ALPHA = "abcdefghijklmnopqrstuvwxyz";
	/**
	 * Replacement characters for anything that is not an ASCII letter or digit, including blanks
	 * inside the password.
	 */
	private static final String SPECIAL = "~!@#$%^&*()_+=-`{}|\\][:\"';<>?/.,";

	/**
	 * The lock is on the instance, yet the method writes the static rulesService, maxLogLines and
	 * applicationIdentifier, so the last caller's values apply to every instance.
	 */
	public synchronized void init(String applicationIdentifier) throws ServiceException {
		if (rulesService == null) {
			// The bean is looked up from the registry only once; later calls reuse it unless
			// setRulesService or clearStaticProperties replaces it.
			rulesService  = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
		}
		
		// The property value is cast to int, and its absence means no line limit for
		// FlushLogLines.
		maxLogLines = (int)rulesService.getNumericProperty("estimation_max_log_lines", Integer.MAX_VALUE);
		if ( log.isDebugEnabled() ) {
			log.warn("MaxLogLines " + maxLogLines);
		}
		this.applicationIdentifier = applicationIdentifier;
	}

	//  Stop the IOM monitor and destroy all workspace factories
	public synchronized void destroy(boolean stopMonitor) {
		// The monitor is stopped only when asked. Its running flag is cleared before interrupt,
		// and the field is set to null so later calls skip monitoring.
		if ( stopMonitor && iomMonitor != null ) {
			iomMonitor.setIsMonitorRunning(false);
			iomMonitor.interrupt();
			iomMonitor = null;
		}
		try {
			// Any Throwable is caught and logged, so shutdown continues even when a factory fails
			// to destroy.
			doWorkspaceFactory("destroy");
		} catch (Throwable th) {
			th.printStackTrace();
			log.error("Exception attempting to destroy workspace factory during shutdown " + th);
		}
	}
	
	/**
	 * Replaces the shared service for all instances, including those already initialized.
	 */
	public final synchronized void setRulesService(RulesService newRulesService) {
		rulesService = newRulesService;
	}
	
	/**
	 * The host is read straight from the shared properties. It is null until a get or
	 * setIomServerProperties stores a non-blank value.
	 */
	public String getIomHost() {
		return (String)iomServerProperties.get("host");
	}

	public IomMonitorImpl getIomMonitor() {
		return iomMonitor;
	}

	public String getIomPort() {
		return (String)iomServerProperties.get("port");
	}
	
	public void setDebugFlag(String debugFlag) {
		// Empty input gives "0". Any other text is kept and only checked later by
		// validateForSubmit.
		this.debugFlag = StringUtils.isEmpty(debugFlag)?"0":debugFlag;
	}
	
	public void setObsCount(String obsCount) {
		// Empty input gives "10"; other values are checked in validateForSubmit against
		// POSITIVE_FLOAT_PATTERN or MAX.
		this.obsCount = StringUtils.isEmpty(obsCount)?"10":obsCount;
	}

	public String getObsCount() {
		return obsCount;
	}

	/**
	 * The empty placeholder is replaced straight away, because getDecoratedLog(String[]) fills
	 * errorMessages along with every other log-derived field.
	 */
	public String getErrorMessages() throws ServiceException {
		if (this.errorMessages == null) {
			this.errorMessages = "";
			this.decoratedLog = getDecoratedLog(this.logLines);
		}
		return this.errorMessages;
	}

	/**
	 * The zero placeholder is overwritten by the parse. getTable also sets this field directly
	 * from the row count or the predicted count.
	 */
	public Integer getResultsCount() throws ServiceException {
		if (this.resultsCount == null) {
			this.resultsCount = new Integer(0);
			this.decoratedLog = getDecoratedLog(this.logLines);
		}
		return resultsCount;
	}

	public void setTableLabel(String tableLabel) {
		this.tableLabel = tableLabel;
	}

	public String getTableLabel() {
		return this.tableLabel;
	}

	/**
	 * Resets the shared fields for every instance without shutting down or destroying any factory.
	 * maxLogLines and authDomainName keep their values.
	 */
	public void clearStaticProperties() {
		theConnectionFactories = new HashMap<String,ConnectionFactoryInterface>();
		serverInitializationStatements = null;
		iomSemaphoreUpdateNumber = null;
		iomServerProperties = new Properties();
		omrLoginsList = null;
		applicationIdentifier = "";
		iomMonitor = null;
		rulesService = null;
	}

	public Properties getIomServerProperties() {
		return iomServerProperties;
	}

	/**
	 * Builds " name=value" pairs in hash iteration order, disguising any key whose lower-case name
	 * contains "password". For example, host=h and password=ab1 give something like " host=h
	 * password=xq7 ", with random letters.
	 */
	private static String getSecureIomServerProperties() {
		StringBuffer sb = new StringBuffer();
		Iterator<Object> it = iomServerProperties.keySet().iterator();
		while (it.hasNext()) {
			String name = (String)it.next();
			if (name.toLowerCase().contains("password")) {
				sb.append(" " + name + "=" + getDisguisedPassword((String)iomServerProperties.get(name)));
			} else {
				sb.append(" " + name + "=" + iomServerProperties.get(name));
			}
		}
		return sb + " ";
	}


	//  Replace each password character with a random one of the same kind, so the result can be logged.
	public static String getDisguisedPassword(Object nakedPassword) {
		if (StringUtil.isEmptyIgnoreSpace((String)nakedPassword)) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		String npw = ((String)nakedPassword).trim();
		Random generator = new Random();
        int ii = 0;
        for (; ii < npw.trim().length(); ii++) {
		    String str = npw.substring(ii, ii+1);
		    int r = 0;
		    // Case and character kind are kept: an upper-case letter becomes a random upper-case
		    // letter, so "Ab3!" could become "Qz8}".
		    if (str.matches("[A-Z]")) {
		    	sb.append(ALPHA.substring(r=generator.nextInt(ALPHA.length()),r+1).toUpperCase());
		    } else if (str.matches("[a-z]")) {
		    	sb.append(ALPHA.substring(r=generator.nextInt(ALPHA.length()),r+1));
		    } else if (str.matches("[0-9]")) {
		    	// A digit becomes a random digit from 0 to 9.
		    	sb.append(generator.nextInt(10));
		    } else {
		    	sb.append(SPECIAL.substring(r=generator.nextInt(SPECIAL.length()),r+1));
		    }
		}
		return sb.toString();
	}

	//  Store IOM server properties, so they can be unit tested.
	public synchronized void setIomServerProperties(String host, String port, String user, String pswd, String workspaceServerName, String domain) {
		// Only non-blank arguments are stored, so passing a blank leaves any earlier value for
		// that key in place.
		if ( !StringUtil.isEmptyIgnoreSpace(host) ) {
			iomServerProperties.put("host", host);
		}
		if ( !StringUtil.isEmptyIgnoreSpace(port) ) {
			iomServerProperties.put("port", port);
		}
		if ( !StringUtil.isEmptyIgnoreSpace(user) ) {
			iomServerProperties.put("userName", user);
		}
		if ( !StringUtil.isEmptyIgnoreSpace(pswd) ) {
			iomServerProperties.put("password", pswd);
		}
		if ( !StringUtil.isEmptyIgnoreSpace(workspaceServerName) ) {
			iomServerProperties.put("workspace_server_name", workspaceServerName);
		}
		if ( !StringUtil.isEmptyIgnoreSpace(domain) ) {
			iomServerProperties.put("domain", domain);
		}
		// The properties are logged with the password disguised by getSecureIomServerProperties.
		if ( log.isDebugEnabled() ) {
			log.info("SetIomServerProperties: " + getSecureIomServerProperties());
		}
	}

	// Set whenever user submits SAS code for testing or estimation
	public void setSasCode(String sasCode) {
		// Null or empty becomes "". Log-derived fields are not cleared here; submit clears them
		// after running the code.
		this.sasCode = StringUtils.isEmpty(sasCode) ? "" : sasCode;
	}

	// Return SAS code submitted for testing or estimation
	public String getSasCode() {
		return sasCode;
	}

	// Return return code of last Cancel or Status action
	public String getRc() throws ServiceException {
		// Parses logLines on first use; runStatements sets rc back to null so a cancel or status
		// call is rescanned.
		if (this.rc == null) {
			scanStatusCancelLog(this.logLines);
		}
		return this.rc;
	}

	// Return process ID of last Status action
	public String getPid() throws ServiceException {
		// Filled by the same scan as rc; it is the text after the last __PID__ marker, or "" when
		// there is none.
		if (this.pid == null) {
			scanStatusCancelLog(this.logLines);
		}
		return this.pid;
	}

	// Return status of last Status action
	public String getProcessStatus() throws ServiceException {
		// The status text from every __STATUS__ line, joined with no separator.
		if (this.processStatus == null) {
			scanStatusCancelLog(this.logLines);
		}
		return this.processStatus;
	}

	// Return lines written to log file during most recent submit.
	public String[] getLogLines() {
		return logLines;
	}

	// Return code generated for macro variables, etc. e.g, resultsLocation
	public String getGeneratedCode() throws ServiceException {
		// The placeholder is replaced by the parse, which prefixes getExtraGeneratedStatements
		// only when the log held generated code.
		if (this.generatedCode == null) {
			this.generatedCode = "";
			this.decoratedLog = getDecoratedLog(this.logLines);
		}
		return this.generatedCode;
	}

	// Get SAS log content without unnecessary lines. Can be long string.
	public String getDecoratedLog() throws ServiceException {
		// Unlike the other getters, this one stores the parse result itself; the parse also fills
		// the counts and generated code.
		if (this.decoratedLog == null) {
			this.decoratedLog = getDecoratedLog(this.logLines);
		}
		return this.decoratedLog;
	}

	// Count error: lines in SAS log.
	public Integer getErrorCount() throws ServiceException {
		// Each call that finds zero errors reports a success to the monitor, so repeated calls
		// report it again.
		if (this.errorCount == null) {
			this.errorCount = new Integer(0);
			this.decoratedLog = getDecoratedLog(this.logLines);
		}
		//  Increment successful accesses by this user to SAS
		if(this.errorCount.intValue() == 0 && iomMonitor != null ) {
			iomMonitor.logSuccess(getUserName(),"No errors in SAS log", false);
		}
		return this.errorCount;
	}

	// Count warning: lines in SAS log.
	public Integer getWarningCount() throws ServiceException {
		// Parsed on first use together with every other log-derived field.
		if (this.warningCount == null) {
			this.warningCount = new Integer(0);
			this.decoratedLog = getDecoratedLog(this.logLines);
		}
		return this.warningCount;
	}

	public void submit(String sasCode) throws ServiceException {
		// Stores the code exactly as given, without the empty-to-"" handling in setSasCode, and
		// then runs the normal submit.
		this.sasCode = sasCode;
		submit();
	}

	// No debug statements by default.
	protected String getDebugStatements(boolean debugOn) {
			// Subclasses may override this to return debug statements; this class never calls it.
			return "";
	}

	protected String getCaptureCodeMacro() {
		return "%CAPTURE_CODE()";
	}

	//  Used in test and estimation modules to wrap the rule code implementing the test or estimation.
	protected String captureCode(String entryName, String comment, String code, String catalogName, boolean addCloser) {
		if (log.isDebugEnabled()) {
			log.info("Entering captureCode: entryname=" + entryName + ",comment=" + comment + ",catalogname=" + catalogName + ",addCloser=" + addCloser + LF + code);
		}
		SasBuffer sb = new SasBuffer();
		sb.appendComment(comment);
		sb.appendSasStmt("%RUL_CAPTURE_CODE( WORK." + catalogName + '.', entryName, ".SOURCE)");
		sb.appendSasStmt("CARDS4");
		// CARDS4 data ends at a line of four semicolons, so every ";;;;" in the rule code becomes
		// "@@@@"; otherwise the code could end the data early.
		sb.append(code.replaceAll(";;;;","@@@@"));
		sb.appendLineEnd(" ");
		if (addCloser) {
			// Added only when addCloser is true, ahead of the terminators, to close any
			// parenthesis, comment or quote left open in the rule code.
			sb.appendLineEnd("*);*/;/*'*/ /*\"*/; /* --- Rule code precedes this --- */");
		}
		// The first terminator ends the CARDS4 data; a second copy follows it.
		sb.appendLineEnd(";;;;");
		sb.appendLineEnd(";;;;");
		sb.appendSasStmt("run");
		if ( log.isDebugEnabled() ) { log.info("Exiting captureCode: " + sb.toString()); }
		return sb.toString();
	}

	protected String getRuleTestMacroName() {
		return "RULE_TEST";
	}

	// Kill group of processes service is running as.
	public void cancelProcess() throws ServiceException {
		// The resulting log lands in logLines, and getRc, getPid and getProcessStatus then scan
		// it.
		runStatements(getCancelProcessStatements());
	}

	// Kill group of processes for the numbered process
	public void cancelProcessById(Integer processId) throws ServiceException {
		// Sends options mprint and the kill macro for the given id in one runStatements call.
		runStatements("options mprint;%RUL_Kill_Process(" + processId + ')');
	}

	//  Delete the named directory. 
	public void deleteDirectory(String directoryPath) throws ServiceException{
		// The macro writes its return code into the estrc macro variable, which is first set
		// empty, and list=y is passed to it. The log is kept in logLines.
		SasBuffer sb = new SasBuffer();
		sb.appendSasStmt("%let estrc=");
		sb.appendLineEnd("%RUL_Purge_Directory(" + directoryPath);
		sb.appendLineEnd(" ,_rc=estrc");
		sb.appendLineEnd(" ,list=y");
		sb.appendSasStmt(")");
		runStatements(sb.toString() );
	}

	//  Get status of server session
	public void showStatus() throws ServiceException {
		runStatements(getShowStatusStatements());
	}

	//  Call service to run the specified SAS program
    public void submitFile(String programPath, String resultsDirectory, String resultsFileName) throws ServiceException {
    	if (log.isDebugEnabled()) { log.info("Entering submitFile: " + programPath + ' ' + resultsDirectory + ' ' + resultsFileName); }
    	
		// The statements include any estimation_sascmd override ahead of the %CMN_Run_SAS call.
		runStatements(getSubmitFileStatements(programPath, resultsDirectory, resultsFileName));
		if (log.isDebugEnabled()) { log.info("Exiting submitFile"); }
	}

	/**
	 * Capture the code in a catalog entry and run it in a background SAS
	 * process.
	 */
    public void submitInBackground(String sasCode, String resultsDirectory,
		String resultsFileName, boolean clearDirectory, String fileToCopy) throws ServiceException {
		if (log.isDebugEnabled()) { log.info("Entering submitInBackground: " + resultsDirectory + ' ' + resultsFileName + LF + hidePasswords(sasCode)); }
		
		// The capture step and the background-run step go in one runStatements call, so the WORK
		// catalog entry written by the capture exists in the same session that %CMN_Run_SAS reads
		// it from.
		StringBuffer sb = new StringBuffer();
		sb.append(captureCode("BACKGROUND_PROGRAM",
			"Capture statements for the program", sasCode, "SASCODE", false));
		sb.append(getSubmitCatalogEntryStatements(
			"WORK.SASCODE.BACKGROUND_PROGRAM.SOURCE", resultsDirectory, resultsFileName,
			clearDirectory, fileToCopy));
		if (log.isDebugEnabled()) { log.info("Run in background: " + sb); }
		runStatements(sb);
		if (log.isDebugEnabled()) { log.info("Exiting submitInBackground"); }
	}

	// Submit SAS code to SAS Workspace Server.
	public void submit() throws ServiceException {
		if ( log.isDebugEnabled() ) {log.info("Entering submit: " + this.toString()); }

		// Validation runs first; when it reports anything, the server is never contacted.
		ArrayList errors = validateForSubmit();
		if (!errors.isEmpty()) {
			errorCount = new Integer(errors.size());
			//  Wrap messages in the prolog/epilog markers of a SAS log.
			errors.add(0,"");
			// Together with the insert above, this makes the list "__END_PROLOG__", "", the
			// entries, then "__BEGIN_EPILOG__".
			errors.add(0,"__END_PROLOG__");
			errors.add("__BEGIN_EPILOG__");
			this.logLines = (String[])((String[])errors.toArray(new String[0]));
		} else {
			// Cleared so getErrorCount derives the count from the server log.
			this.errorCount = null;
			try {
				// Submits the shared initialization statements with no extra code; the test code
				// follows in a separate Submit on the same session.
				ILanguageService sasLanguage = initServerForWork(debugFlag, "");
				StringBuffer codeBuffer = new StringBuffer();
				// Setup code comes before the test code, and both go to the server in a single
				// Submit.
				codeBuffer.append( getTestSetupCode() );
				codeBuffer.append( getTestCode()     );

				if ( log.isDebugEnabled() ) {
					log.info("codeBuffer size=" + codeBuffer.length() + ", sasCode size=" + sasCode.length());
					System.out.println("\n--------------START SUBMITTED CODE----------------\n" + codeBuffer + "\n---------------END SUBMITTED CODE-----------------\n");
				}
				sasLanguage.Submit(codeBuffer.toString());

				CarriageControlSeqHolder logCarriageControlHldr = new CarriageControlSeqHolder();
				LineTypeSeqHolder logLineTypeHldr = new LineTypeSeqHolder();
				StringSeqHolder logHldr = new StringSeqHolder();
				// Fetches at most maxLogLines lines; the log includes the output of the
				// initialization statements as well as the test.
				sasLanguage.FlushLogLines(maxLogLines, logCarriageControlHldr, logLineTypeHldr, logHldr);
				if ( log.isDebugEnabled() ) {
					log.warn("Received " + logHldr.value.length + " log lines of " + maxLogLines + " max");
				}
				// Database passwords are disguised before the log is stored.
				this.logLines = hidePasswords(logHldr.value);
			
			} catch ( Throwable th ) {
				
				//  Increment count of failed accesses by this user to SAS
				if(iomMonitor != null) {
					iomMonitor.logFailure(getUserName(),"Submit exception:" + th);
				}
				String msg = "ERROR: The connection to SAS was dropped because of " + th;
				if ( log.isDebugEnabled() ) {
					th.printStackTrace();
				}
				// Any failure replaces the log with advice lines whose first line starts with
				// "ERROR: ". Because errorCount stays null, getErrorCount counts those lines
				// through the normal parse.
				this.logLines = getIomAdvice(msg+StringUtils.getPartialStackTrace(th,999));
			} finally {
				// Runs on success and on failure, so a new connection is made for each submit.
				close();
			}
		}

		//  Reset variables dependent on sasCode
		this.warningCount = null;
		this.decoratedLog = null;
		this.obsCount = "10";
		this.resultsCount = null;
		this.debugFlag = "0";
		this.generatedCode = null;
		this.errorMessages = null;

		// Subclass hook, called after the shared fields are reset.
		resetVariables();

		if ( log.isDebugEnabled() ) {
			log.info("Exiting submit, errorCount=" + this.errorCount + LF + this.logLines);
		}
	}


	/**
	 * Return an arraylist of rows, or null if no columns were read.
	 */
	public ArrayList getTable(String tableName, int firstRow, int rowCount)
		throws ServiceException {

		// No sort order and an empty where clause.
		return getTable(tableName, firstRow, rowCount, null);
	}

	public ArrayList getTable(String tablename, int firstRow, int rowCount, String byvars)
		throws ServiceException {

		return getTable(tablename, firstRow, rowCount, byvars, "");
	}

	public ArrayList getTable(String tablename, int firstRow, int rowCount, String byvars, String whereClause)
		throws ServiceException {

		// A null where clause becomes "" so the SQL text never contains "null".
		return getTable(tablename, firstRow, rowCount, byvars, (whereClause == null ? "" : whereClause), null, null);
	}

	/**
	 * Prepares the session for a plain table or for one estimation's results, counts the rows
	 * unless a positive predicted count is given, and then reads one page as a list of maps keyed
	 * by upper-case column name. It returns null when nothing was read and throws ServiceException
	 * on any failure except "does not exist".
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

		// A non-null estimateId selects the estimation SQL setup code; otherwise the subclass's
		// test-area setup is used.
		if (estimateId != null) {
			initServerForEstimateResultsQuery(estimateId);
		} else {
			initServerForTableQuery();
		}

		ArrayList rows = new ArrayList();
		PreparedStatement pStatement = null;
		Connection sqlConnection = null;
		int columnCount = 0;
		// The caller supplies the whole clause, keyword included. For example, "where STATUS='A'"
		// gives "select count(*) from SOR.T where STATUS='A'".
		whereClause = ' ' + whereClause;
		String countRowsSql = "select count(*) from " + tableName + whereClause;
		String readTableSql = null;
		String sortingSql = null;
		try {
			sqlConnection = getSqlConnection();
			// A positive predicted count skips the count query; zero or null runs it.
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
				// No result row gives a count of 0.
				int outputRowCount = ((countResult != null && countResult.next()) ? countResult.getInt(1) : 0);

				this.resultsCount = new Integer(outputRowCount);
				if (log.isDebugEnabled()) {
					log.info("ActualCount: " + this.resultsCount);
				}
			}

			// With zero rows nothing is read, columnCount stays 0 and the method returns null.
			if (this.resultsCount.intValue() > 0) {
				// With byVars, a view WORK.<member>_W is created and the table is then read with
				// an _N suffix. For SOR.RESULTS and byVars ACCT that gives the view WORK.RESULTS_W
				// ordered by ACCT, then a read from SOR.RESULTS_N. A byVars of "." means no order
				// by. The table name must have the libref.member form, or the split fails.
				if (!StringUtil.isEmptyIgnoreSpace(byVars)) {
					String orderByClause = (((byVars.equals(".")) ? "" : " order by " + byVars));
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
					readTableSql = "select * from " + tableName + "_N" + whereClause;
				} else if (rowCount == INFINITE_ROWS) {
					readTableSql = "select * from " + tableName + whereClause;
				} else {
					// obs is the last observation number, not a count: firstRow 11 and rowCount 10
					// give firstobs=11 obs=20.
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
						for (i = 1; i <= columnCount; i++) {
							columnName = rsMeta.getColumnName(i).toUpperCase();
							type = rsMeta.getColumnType(i);
							switch (type) {
								// Numeric types are returned as Double. wasNull is checked right
								// after getDouble, so a SQL NULL becomes null instead of 0.0.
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
									// Trailing whitespace is removed from character values; null
									// stays null.
									columnNameHash.put(columnName, (colText == null ? null : colText.replaceAll("\\s*$",""))); //  Get rid of trailing blanks
									break;
								default :
									// Any other type, such as dates, is stored as the driver's
									// object.
									columnNameHash.put(columnName, result.getObject(i));
									break;
							}
						}
						rows.add(columnNameHash);
					}
					// A success is reported to the monitor only for the page that starts at row 1.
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
			// A missing table is a quiet failure: it is logged and null is returned instead of
			// throwing, because rows is set to null and columnCount to 0.
			if (msg.contains("does not exist")) {
				log.error(msg);
				rows = null;
				columnCount = 0;
				if (log.isDebugEnabled()) {
					tbl.printStackTrace();
				}
			} else {
				// Any other failure is reported to the monitor, logged with the disguised server
				// properties, and rethrown.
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
			// Errors while closing are logged and never thrown, so they do not hide the result or
			// the first exception. close() also drops the workspace connection.
			try {
				if (pStatement != null)
					pStatement.close();
				if (sqlConnection != null)
					sqlConnection.close();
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
		// The rows go to the service only when columns were read.
		if (columnCount > 0) { // process result rows for this request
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
		// An empty list comes back when the count was positive but the read returned no rows; null
		// comes back for no columns, a zero count or a missing table.
		return ((columnCount == 0) ? null : rows); // caller checks for nulls in quiet failure situations
	}

	/**
	 * When estimation_sascmd is set, its value is sent through CARDS4 into the
	 * RUL_Estimation_SASCmd macro variable, split into continued lines of 71 characters (80 minus
	 * 9).
	 */
	private void appendSasCmdOverride(SasBuffer sb) throws ServiceException{
		String sascmd = rulesService.getProperty("estimation_sascmd");
		if (!StringUtil.isEmptyIgnoreSpace(sascmd)) {
			sb.appendComment("Override derived SAS command line with configuration property");
			sb.appendSasStmt("%global RUL_Estimation_SASCmd");
			sb.appendSasStmt("%UTL_Set_Macro_Variable(RUL_Estimation_SASCmd)");
			sb.appendSasStmt("CARDS4");
			sb.appendLineEnd(StringUtils.getContinuedString(sascmd, CARD_IMAGE_LINE_LENGTH-9));
			sb.appendLineEnd(";;;;");
			sb.appendLineEnd(";;;;");
			sb.appendSasStmt("run");
		}
	}

	/**
     * Return SAS statements that run the SAS program in the specified file in a background SAS process.
     * See the SAS macro %CMN_Run_SAS.
     */
	private StringBuffer getSubmitFileStatements(String programPath, String resultsDirectory, String resultsFileName) throws ServiceException {
		// Builds the optional command-line override followed by a %CMN_Run_SAS call with
		// program_path, results_dir and results_file.
		SasBuffer sb = new SasBuffer();
		appendSasCmdOverride(sb);
		//  Submit the macro call to run the program.
		sb.appendComment("Run a SAS program in a file in the background");
		sb.appendLineEnd("%CMN_Run_SAS(");
		sb.appendLineEnd("  program_path=" + programPath);
		sb.appendLineEnd(" ,results_dir="  + resultsDirectory);
		sb.appendLineEnd(" ,results_file=" + resultsFileName);
		sb.appendSasStmt(");");
		return sb.toStringBuffer();
	}

	/**
     * Return SAS statements that run the program stored in the specified catalog entry
     * in a background SAS process. See the SAS macro %CMN_Run_SAS.
     */
	public StringBuffer getSubmitCatalogEntryStatements(String fullyQualifiedCatalogSpec,
		String resultsDirectory, String resultsFileName, boolean clearDirectory, String fileToCopy)
		throws ServiceException {
		// Same as getSubmitFileStatements, but it names a catalog entry, adds options mprint,
		// always passes clear_dir as 1 or 0, and adds file_to_copy only when it is non-null.
		SasBuffer sb = new SasBuffer();
		appendSasCmdOverride(sb);
		sb.appendSasStmt("options mprint");
		//  Submit the macro call to run the program.
		sb.appendComment("Run a SAS program in the background");
		sb.appendLineEnd("%CMN_Run_SAS(");
		sb.appendLineEnd("  catalog_spec=" + fullyQualifiedCatalogSpec);
		sb.appendLineEnd(" ,results_dir="  + resultsDirectory);
		sb.appendLineEnd(" ,results_file=" + resultsFileName);
		if ( clearDirectory ) {
			sb.appendLineEnd(" ,clear_dir=1");
		} else {
			sb.appendLineEnd(" ,clear_dir=0");		
		}
		if ( fileToCopy != null ) {
			sb.appendLineEnd(" ,file_to_copy="  + fileToCopy);
		}
		sb.appendSasStmt(");");
		return sb.toStringBuffer();
	}

	// Initialize libname to user's rule test area, and initialize other elements required to read rule tables there.
	private void initServerForTableQuery()
		throws ServiceException {

		// The subclass's SQL setup code is submitted together with the initialization statements,
		// and the log is then checked for failures.
		ILanguageService sasLanguage = initServerForWork("", getSqlSetupCode().toString());
		checkServerInitLog(sasLanguage);
	}

	//  Initialize the server to read the results of the given estimation.
	public void initServerForEstimateResultsQuery(Integer estimateId)
		throws ServiceException {

		// The estimation's setup code is submitted with the initialization statements, then the
		// log is checked.
		ILanguageService sasLanguage =
			initServerForWork("", getEstimateSqlSetupCode(estimateId).toString());
		checkServerInitLog(sasLanguage);
	}

	public void initServerForLookupListQuery(String lookupListLocation, Collection columns, String name, String inds)
	throws ServiceException {

		// The lookup-list setup code built from the given location, columns, name and data set is
		// submitted the same way, then checked.
		ILanguageService sasLanguage =
			initServerForWork("", getLookupListSqlSetupCode(lookupListLocation,columns,name,inds).toString());
		checkServerInitLog(sasLanguage);
	}

	//  Run server initialization macros.
	private ILanguageService initServerForWork(String debugFlag, String additionalStatements)
		throws ServiceException {

		if (log.isDebugEnabled()) { log.info("Entering initServerForWork"); }

		ILanguageService sasLanguage;
		try {
			//  Set up server macros, define SAS libnames.
			sasLanguage = getLanguageService();
			if ((log.isDebugEnabled()) || "1".equals(StringUtils.chomp(this.debugFlag))) {
				sasLanguage.Submit(DEBUG_ENABLE_STATEMENT);
			}
			// Arguments are debug, no estimation validation, and passwords included.
			String startServerStmts = getServerInitializationStatements((log.isDebugEnabled() || "1".equals(StringUtils.chomp(this.debugFlag))), false, true);
			if ( log.isDebugEnabled() ) {
				log.info("InitServerForWork: " + hidePasswords(startServerStmts));
			}

			sasLanguage.Submit(startServerStmts + additionalStatements);
		} catch (GenericError ge) { //  Increment server initialization failure count 
			String msg = "Error initializing SAS server " + ge;
			if(iomMonitor != null) {
				iomMonitor.logFailure(getUserName(),msg);
			}
			log.error(msg + StringUtils.getPartialStackTrace(ge,999));
			if (log.isDebugEnabled()) {
				ge.printStackTrace();
			}
			throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.initializeSASServerFailed.txt"), ge);
		}
		if (log.isDebugEnabled()) {
			log.info("Exiting initServerForWork");
		}
		return sasLanguage;
	}

	//  Assure that the log doesn't confirm a failed request
	private void checkServerInitLog(ILanguageService sasLanguage) throws ServiceException {
		if ( log.isDebugEnabled() ) { log.info("Entering checkServerInitLog " + sasLanguage); }

		try {
			CarriageControlSeqHolder logCarriageControlHldr = new CarriageControlSeqHolder();
			LineTypeSeqHolder        logLineTypeHldr        = new LineTypeSeqHolder();
			StringSeqHolder          logHldr                = new StringSeqHolder();
			sasLanguage.FlushLogLines(maxLogLines, logCarriageControlHldr, logLineTypeHldr, logHldr);
			if ( log.isDebugEnabled() ) {
				log.warn("Received " + logHldr.value.length + " log lines of " + maxLogLines + " max");
			}
			ArrayList messages = new ArrayList();
			for ( int i = 0; i < logHldr.value.length; i++ ) {
				if ( SasLog.ERROR_PATTERN.matcher(logHldr.value[i]).lookingAt() ||
					logHldr.value[i].indexOf("does not exist") > 0 ) {
					messages.add("<br>"+logHldr.value[i]);
				} else if ( SasLog.WARNING_PATTERN.matcher(logHldr.value[i]).lookingAt() ) {
					log.warn(logHldr.value[i]);
				}
			}
			if ( messages.size() > 0 ) {
				String msg = "Error initializing SAS IOM server. " + messages;
				if(iomMonitor != null) {
					iomMonitor.logFailure(getUserName(),msg);
				}
				// The full log is written to the error log with database passwords disguised.
				log.error(msg+StringUtils.join(hidePasswords(logHldr.value), CRLF));
				throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.initializeSASIomServerFailed.fmt.txt",new String[]{""+messages}));
			}
			if ( log.isDebugEnabled() ) { log.info("SAS log from setting up SQL query: " + StringUtils.join(hidePasswords(logHldr.value),CRLF)); }
		}
		catch ( GenericError ge ) {  //  Increment count of failed accesses by this user to SAS
			String msg = "Error checking SAS log after initializing server. " + ge;
			if(iomMonitor != null) {
				iomMonitor.logFailure(getUserName(),msg);
			}
			log.error(msg + StringUtils.getPartialStackTrace(ge,999));
			if (log.isDebugEnabled()) { ge.printStackTrace();	}
			throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.checkSASLogError.fmt.txt", new String[]{ge.getMessage()}), ge);
		}
		if ( log.isDebugEnabled() ) { log.info("Exiting checkServerInitLog");	}
	}

	//  Initialize the server for SQL queries
	public void initServerForSqlQuery() throws ServiceException {
		// Initializes the session with no extra statements and checks the log; the connection
		// stays open for the caller.
		ILanguageService sasLanguage = initServerForWork("", "");
		checkServerInitLog(sasLanguage);
	}

	//  Shut down the workspace factory of the current user. 
	public void shutdown() {
		// Failures are only logged, so callers cannot see that a shutdown failed.
		try {
			doWorkspaceFactory("shutdown");
		} catch (Throwable th) {
			log.error("Exception attempting to shutdown workspace factory " + th);
		}
	}

	
	//  Update the IOM reset semaphore so every cluster node resets its IOM connections,
	//  then destroy the workspace factories.
	public synchronized void destroy() {
		try {
			// The value combines the canonical local host name, the application identifier and the
			// current time, so each reset writes new text.
			String semaphoreValue = InetAddress.getLocalHost().getCanonicalHostName()+applicationIdentifier+" "+(new Date());
			try {
				rulesService.updateSemaphore("iom_reset_semaphore", semaphoreValue, getUserName());
			} catch (NoRecordsUpdatedException nrux) {
				log.warn("Inserting semaphore created for iom_reset_semaphore by " + semaphoreValue);
				rulesService.insertSemaphore("iom_reset_semaphore", semaphoreValue,
					"Used to propagate reset of IOM connection to all nodes in a cluster. Value contains application that last updated the semaphore.", getUserName());
			}
			Map semaphore = rulesService.getSemaphore("iom_reset_semaphore");
			if ( log.isDebugEnabled() ) {
				log.info("Internal semaphore on reset: " + iomSemaphoreUpdateNumber + ", database: " + semaphore);
			}
			// Keeping the database number here is what stops this node from treating its own reset
			// as a remote one.
			iomSemaphoreUpdateNumber = (Integer)semaphore.get("lastUpdateNumber");
			doWorkspaceFactory("destroy");
			
		} catch (Throwable th) {
			log.error("Exception attempting to destroy workspace factories " + th);
		}
	}

	/**
	 *<p><strong>Abstract Methods</strong></p>
	 */
	protected abstract String getExtraGeneratedStatements() throws ServiceException; // Implemented in Test and Estimate separately
	protected abstract String getUserName(); // Get user name for logging
	public abstract String getResultsTableName(boolean fullyQualified) throws ServiceException; // Get name of estimation results table
	// Get statements to cancel job currently running, if any
	protected abstract StringBuffer getCancelProcessStatements() throws ServiceException;
	// Get statements to show status of job currently running, if any
	protected abstract StringBuffer getShowStatusStatements() throws ServiceException;
	// Get statements to set up test area
	protected abstract StringBuffer getTestSetupCode() throws ServiceException;
	protected abstract StringBuffer getSqlSetupCode(); // Configure libref SOR to users rule test area
	protected abstract StringBuffer getEstimateSqlSetupCode(int estimateId); // Configure libref SOR to point to estimation results
	protected abstract StringBuffer getLookupListSqlSetupCode(String lookupListLocation, Collection columns, String name, String inds);
	/**
	 * submit appends this after getTestSetupCode and sends both in one Submit.
	 */
	protected abstract StringBuffer getTestCode() throws ServiceException; // Build test code: rule code and call to code-generation macro
	/**
	 * Called at the end of submit, after the shared log-derived fields are cleared.
	 */
	protected abstract void resetVariables(); // Reset variables when new code is submitted.
	/**
	 * Called at the start of every parse in getDecoratedLog(String[]).
	 */
	protected abstract void clearLogInfo(); // Clear any cached information related to the log object content.

	/**
	 * Parse the SAS log with a log bean and cache the counts, messages and
	 * generated code extracted from it.
	 */
	protected String getDecoratedLog(String[] sasLog) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("Entering getDecoratedLog: " + sasLog.length);
		}
		// Subclass cached log data is cleared before the new parse, so nothing from an earlier log
		// remains.
		clearLogInfo();

		SasLogRaptorImpl logBean = new SasLogRaptorImpl();
		logBean.setLogLines(sasLog);
		this.errorCount = logBean.getErrorCount();
		this.warningCount = logBean.getWarningCount();
		this.errorMessages = logBean.getErrorMessages();
		this.resultsCount = logBean.getResultsCount();
		this.generatedCode = logBean.getGeneratedCode();
		// The subclass's extra statements are prefixed only when the log produced generated code;
		// an empty result stays empty.
		if (generatedCode.length() > 0) {
			this.generatedCode = getExtraGeneratedStatements() + this.generatedCode;
		}
		if (log.isDebugEnabled()) {
			log.info(
				"Exiting getDecoratedLog: "
					+ " errors="
					+ this.errorCount
					+ " warnings="
					+ this.warningCount
					+ " resultsCount="
					+ this.resultsCount
					+ " SASlog="
					+ logBean.getDecoratedLog()
					+ LF + LF);
		}
		return logBean.getDecoratedLog();
	}

	/**
	 * Process the log returned by status or cancel operations, setting rc,
	 * pid and processStatus.
	 */
	protected void scanStatusCancelLog(String[] sasLog) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("Entering scanStatusCancelLog: " + sasLog.length);
		}
		int rc = 0;
		String status = "";
		String pid = "";
		for (int i = 0; i < sasLog.length; i++) {
			if (log.isDebugEnabled()) {
				log.info(sasLog[i]);
			}
			if (SasLog.ERROR_PATTERN.matcher(sasLog[i]).lookingAt()) {
				rc = Math.max(rc, RC_ERROR);
				log.error("Error in SAS log during status/cancel request: " + sasLog[i] + LF + toString());
			} else if (SasLog.WARNING_PATTERN.matcher(sasLog[i]).lookingAt()) {
				rc = Math.max(rc, RC_WARNING);
				log.warn("Warning in SAS log during status/cancel request: " + sasLog[i]);
			} else if (sasLog[i].startsWith("__RC__")) {
				// The value starts one character after the six-character marker: "__RC__ 4" gives
				// 4. Text that is not an integer throws NumberFormatException.
				rc = Math.max(rc, Integer.parseInt(sasLog[i].substring(7)));
			} else if (sasLog[i].startsWith("__STATUS__")) {
				// Skips the ten-character marker and one separator: "__STATUS__ RUNNING" adds
				// "RUNNING". Status lines are concatenated with no separator.
				status += sasLog[i].substring(11);
			} else if (sasLog[i].startsWith("__PID__")) {
				// Skips the seven-character marker and a separator. A later __PID__ line replaces
				// an earlier one.
				pid = sasLog[i].substring(8);
			}
		}
		this.processStatus = status;
		this.pid = pid;
		this.rc = Integer.toString(rc);
		if (rc == RC_ERROR) {
			log.error("Unexpected error in SAS log from status/cancel request: " + StringUtils.toString(sasLog));
		}
		if ( log.isDebugEnabled() ) {
			log.info("Exiting scanStatusCancelLog: " + this.rc + ", " + this.processStatus + ", " + this.pid);
		}
	}

	/**
	 * Connect to a SAS Workspace Server using the IOM server properties or
	 * the user context.
	 */
	private IWorkspace getSasWorkspace() throws ServiceException {
		if ( log.isDebugEnabled() ) {
		log.info("Entering getSasWorkspace()");
		}
		if ( sasWorkspace == null ) {
			if ( connector == null ) {
				String userContextName = getUserContextName();
				// The factory from before the get is used only to log the connection method the
				// first time a context connects.
				ConnectionFactoryInterface oldConnectionFactory = (ConnectionFactoryInterface)theConnectionFactories.get(userContextName);
				// A get also applies any pending cluster-wide reset and creates the factory when
				// this context has none.
				this.doWorkspaceFactory("get");
				int retries = 0;
				// At most two tries. Only IllegalStateException loops: the first one reopens the
				// factory quietly and tries again, the second one throws. Every other path breaks
				// out or throws.
				while ( retries < 2 ) { //  Use refreshed connection factory
					ConnectionFactoryInterface newConnectionFactory = (ConnectionFactoryInterface)theConnectionFactories.get(userContextName);
					try {
						String username = (String) getIomServerProperties().get("userName");
						String password = (String) getIomServerProperties().get("password");
						String host = (String) getIomServerProperties().get("host");
						String port = (String) getIomServerProperties().get("port");
						String domain = (String) getIomServerProperties().get("domain");					
						// A direct spawner connection needs user, password, host and port all
						// non-blank.
						if ( !StringUtil.isEmptyIgnoreSpace(username) && !StringUtil.isEmptyIgnoreSpace(password) &&
							!StringUtil.isEmptyIgnoreSpace(host) && !StringUtil.isEmptyIgnoreSpace(port) ) {
							if ( oldConnectionFactory == null ) {
								log.info("Get connector via direct IOM spawner connection for " + userContextName + " by " + getUserName() + ": " + getSecureIomServerProperties());
							}
							connector = newConnectionFactory.getConnection(username, password);
							break;
						}
						else if ( !StringUtil.isEmptyIgnoreSpace(username) && !StringUtil.isEmptyIgnoreSpace(password) &&
							!StringUtil.isEmptyIgnoreSpace(domain) ) {
							if ( oldConnectionFactory == null ) {
								log.info("Get connector via logical workspace name + user for " + userContextName + ": " + getSecureIomServerProperties());
							}
							connector = ((PlatformConnectionFactoryInterface) newConnectionFactory).getConnection(new PasswordCredential(username,password,domain));
							break;
						}
						// The last choice is the current user context's own identity.
						UserContextInterface userContext = UserContextHolder.getUserContext();
						if (userContext != null) {
							if ( oldConnectionFactory == null ) {
								log.info("Get connector via user context for " + userContextName + ": " + getSecureIomServerProperties());
							}
							connector = ((PlatformConnectionFactoryInterface) newConnectionFactory).getConnection(userContext);
							break;
						}
						// Reached only when none of the three inputs is available; the exception
						// lists the user context and the disguised server properties.
						throw new ServiceException( new ResourceEntry("rules.ruleAction.buildService.connectToSASWorkspaceFailed.fmt.txt",new String[]{""+userContext,getSecureIomServerProperties()}));
					} catch(InvalidCredentialsException e) {
						throw new ServiceException(e.getMessage());
					}
					catch (ConnectionFactoryException e) {
						// handleRootedTargetedException always throws, so this branch never loops.
						handleRootedTargetedException(e, e.getRootException(), e.getTargetException());
					}
					catch (IllegalStateException e) {
						if ( retries++ > 0 ) { //  Couldn't get connection after reopening the factory
							throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.getConnectionFailed.txt"), e);
						} else {  //  Remove factory, open a new one and get a new connection.
							doWorkspaceFactory("shutdown",true);
							doWorkspaceFactory("get",true);
							log.info("Factory reopened for " + userContextName);
						}
					}
				}
			}
			// Runs both after a new connection and when a connector was kept but the workspace was
			// cleared.
			sasWorkspace = IWorkspaceHelper.narrow(connector.getObject());
			// A server without XCMD has its factory shut down quietly, so the next request builds
			// a new one, and the request fails.
			if ( !isXcmdSupported() ) { 
				doWorkspaceFactory("shutdown",true);
				throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.noXcmdSupport.txt"));
			}
		}
		if (log.isDebugEnabled()) {
			log.info("Exiting getSasWorkspace(): " + sasWorkspace);
		}
		return sasWorkspace;
	}

	//  Run a simple echo using XCMD to verify it is enabled on the server that responds to the request.
	//  Errors in the log only cause a false return; they are neither thrown nor logged here.
	private boolean isXcmdSupported() {
		boolean success = true;
		try {
			ILanguageService sasLanguage = sasWorkspace.LanguageService();
			// A pipe filename runs the operating-system echo command, which needs XCMD; the data
			// step writes its output to the log.
			String  xcmdStmt =
				"filename ECHO pipe 'echo success'; data _NULL_; infile ECHO; input msg; putlog msg; run;";
			sasLanguage.Submit(xcmdStmt);
			CarriageControlSeqHolder logCarriageControlHldr = new CarriageControlSeqHolder();
			LineTypeSeqHolder        logLineTypeHldr        = new LineTypeSeqHolder();
			StringSeqHolder          logHldr                = new StringSeqHolder();
			sasLanguage.FlushLogLines(maxLogLines, logCarriageControlHldr, logLineTypeHldr, logHldr);

			for ( int ii = 0; ii < logHldr.value.length; ii++ ) {
				if ( SasLog.ERROR_PATTERN.matcher(logHldr.value[ii]).lookingAt() ||
					logHldr.value[ii].indexOf("does not exist") > 0 ) {
					success = false;
				}
			}
		}
		catch ( GenericError e ) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Log the root and target exceptions of a failed logon and throw a
	 * ServiceException describing them.
	 */
	private void handleRootedTargetedException(Exception e, Throwable rootException, Throwable targetException)
		throws ServiceException {
		StringBuffer sb =
			new StringBuffer(
				"Unable to logon to SAS Workspace Server on behalf of user"
					+ ' '
					+ getUserName()
					+ " using " + getSecureIomServerProperties() + ' '
					+ "cause="
					+ e.getMessage());
		e.printStackTrace();
		if (rootException != null) {
			String msg = "RootException: " + rootException.getMessage();
			sb.append(LF + msg);
			log.error(msg);
			rootException.printStackTrace();
		}
		if (targetException != null) {
			String msg = "TargetException: " + targetException.getMessage();
			sb.append(LF + msg);
			log.error(msg);
			targetException.printStackTrace();
		}
		throw new ServiceException(
			new ResourceEntry("rules.ruleAction.buildService.logonSASWorkspaceServerFailed.fmt.txt", new String[]{
			getUserName(),
			getSecureIomServerProperties(),
			e.getMessage(),
			((rootException == null) ? "" : rootException.getMessage()),
			((targetException == null) ? "" : targetException.getMessage())}));
	}

	/**
	 * Get an SQL connection to the SAS workspace server.
	 */
    public Connection getSqlConnection() throws ServiceException {
        // Uses empty connection properties.
        return getSqlConnection(new Properties());
    }
    
    /**
     * Get an SQL connection to the SAS workspace server using the given
     * connection properties.
     */
    public Connection getSqlConnection(Properties prop) throws ServiceException {
		if ( log.isDebugEnabled() ) {
			log.info("Entering getSqlConnection()");
		}
		IDataService rio;
		MVAConnection connection;
		try {
			rio = getSasWorkspace().DataService();
			connection = new MVAConnection(rio, prop);
		}
		catch ( Throwable tbl ) { 
			String msg = "Get SQL connection exception:" + tbl;
			if(iomMonitor != null) {
				iomMonitor.logFailure(getUserName(),msg);
			}
			log.error(msg + getSecureIomServerProperties() + StringUtils.getPartialStackTrace(tbl, 999));
			if (log.isDebugEnabled()) {
				tbl.printStackTrace();
			}
			throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.getSqlConnectionFailed.fmt.txt",
				new String[]{tbl.getMessage()}), tbl);
		}
		if ( log.isDebugEnabled() ) {
			log.info("Exiting getSqlConnection(): " + connection);
		}
		return connection;
	}

	/**
	 * Return the language service of the SAS workspace.
	 */
	private ILanguageService getLanguageService() throws ServiceException {
		if ( log.isDebugEnabled() ) {
			log.info("Entering getLanguageService()");
		}
		ILanguageService sasLanguage;
		try {
			sasLanguage = this.getSasWorkspace().LanguageService();
		} catch ( Throwable th) {
			if ( th instanceof ServiceException) {
				throw (ServiceException)th;
			}
			String msg = "Get language service exception " + th;
			if(iomMonitor != null) {
				iomMonitor.logFailure(getUserName()  ,msg);
			}
			log.error(msg + getSecureIomServerProperties() + StringUtils.getPartialStackTrace(th,999));
			if (log.isDebugEnabled()) {
				th.printStackTrace();
			}
			throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.getLanguageServiceFailed.fmt.txt",new String[]{th.getMessage()}), th);
		}
		if ( log.isDebugEnabled() ) {
			log.info("Exiting getLanguageService(): " + sasLanguage);
		}
		return sasLanguage;
	}

	//  Run a workspace factory operation with normal logging.
	private synchronized void doWorkspaceFactory(String operation) throws ServiceException {
		// Non-quiet form, used by the public shutdown and destroy paths and by getSasWorkspace.
		doWorkspaceFactory(operation,false);
	}

	/**
	 * Get, shut down or destroy IOM connection factories, which are stored in
	 * a map indexed by user context name. A factory connects directly to the
	 * IOM spawner when host and port are configured, otherwise to the logical
	 * workspace server found in the metadata repository.
	 */
	private synchronized void doWorkspaceFactory(String operation, boolean quietly)
		throws  ServiceException {
		synchronized (RuleAbstractTest.class) {
		if ( log.isDebugEnabled() ) {
			log.info("Entering doWorkspaceFactory(" + operation + ' ' + quietly + "): " + this.theConnectionFactories);
			// With debug logging, quiet mode is turned off so everything is logged.
			quietly = false;
		}

		if ("get".equals(operation)) {
        	// Example: stored number 5 and database number 6 destroy every factory and store 6. On
        	// the first get the stored number is null, so 6 is stored without a destroy.
        	Map semaphore = rulesService.getSemaphore("iom_reset_semaphore");
			if ( log.isDebugEnabled() ) {
				log.info("Internal semaphore on get: " + iomSemaphoreUpdateNumber + ", database: " + semaphore);
			}
			// A missing or empty semaphore row skips the reset check completely.
			if ( semaphore != null && semaphore.size() > 0 ) { //  Compensate for clusters with no semaphore for this property
				Integer dataBaseUpdateNumber = (Integer)semaphore.get("lastUpdateNumber");
				if ( !dataBaseUpdateNumber.equals(iomSemaphoreUpdateNumber) ) {
					if ( iomSemaphoreUpdateNumber != null ) {
						log.warn("Resetting IOM connection because semaphore update number changed from " + iomSemaphoreUpdateNumber + " to " + dataBaseUpdateNumber + " (" + semaphore + ')');
						doWorkspaceFactory("destroy",quietly);
					}
					iomSemaphoreUpdateNumber = dataBaseUpdateNumber;
				}
			}
			String userContextName = getUserContextName();
			ConnectionFactoryInterface theConnectionFactory = (ConnectionFactoryInterface) theConnectionFactories.get(userContextName);
			// A factory is built only when this user context has none; otherwise the get does
			// nothing more.
			if (theConnectionFactory == null) {

				//  Read IOM connection settings from the configuration properties.
				String userid = rulesService.getProperty("iom_userName");
				String password = rulesService.getProperty("iom_password");
				String host = rulesService.getProperty("iom_host");
				String port = rulesService.getProperty("iom_port");
				String serverName = rulesService.getProperty("iom_logical_workspace_server_name");
				String authDomainName = rulesService.getProperty("implementation_name","DefaultAuth");
				// A configured user with a blank password takes its password from the OMR, with
				// verbose logging.
				if (!StringUtil.isEmptyIgnoreSpace(userid) && StringUtil.isEmptyIgnoreSpace(password) ) {
					password = getPasswordForUserFromOMR(userid,true);
				}
				// Blank values are not stored, so earlier host, port or server values can stay in
				// the shared properties.
				setIomServerProperties(host,port,userid,password,serverName,authDomainName);
				// With host and port configured, one direct factory is shared by every user
				// context under the key DirectIomObjSpawnerUser.
				if (!StringUtil.isEmpty(host) && !StringUtil.isEmpty(port) ) {
					ConnectionFactoryInterface iomDirectFactory = (ConnectionFactoryInterface) theConnectionFactories.get("DirectIomObjSpawnerUser");
					if (iomDirectFactory != null) {
						theConnectionFactories.put(userContextName, iomDirectFactory);
					} else {
						if ( !quietly ) {
							log.info("Getting a factory using SAS IOM spawner directly for " + userContextName + " by " + getUserName() + ": " + getSecureIomServerProperties());
						}
						try {
							//	Creating a basic server to point to.
					        Server server = new BridgeServer("440196d4-90f0-11d0-9f41-00a024bb830c", host, Integer.parseInt(port));

					        //Put my server into an array in case there is more than one
					        Server[] servers = new Server[] {server};

					        //Create a LoadBalancingCluster to use my server
					        LoadBalancingCluster cluster = new LoadBalancingCluster(servers);
							
							if (log.isDebugEnabled())
								log.info("IOM servers=" + StringUtils.toString(servers) + " cluster=" + cluster);

					        //add login credential
							com.ralnoro.services.connection.Credential login = new PasswordCredential(userid,password);
							Set authorizedLogins = new HashSet(1);
					        authorizedLogins.add(login);

					        //create a puddle with my cluster and login credential
					        Puddle puddle = new Puddle((Cluster)cluster, login);
					        puddle.setUserCredentials(authorizedLogins);

					        ConnectionFactoryManager cxfManager = new ConnectionFactoryManager();
					        ConnectionFactoryConfiguration cxfConfig = new ManualConnectionFactoryConfiguration(puddle);
					        iomDirectFactory = cxfManager.getFactory(cxfConfig);

							// Stored under both the shared key and this context's key, so later
							// contexts reuse it.
							theConnectionFactories.put("DirectIomObjSpawnerUser", iomDirectFactory);
							theConnectionFactories.put(userContextName, iomDirectFactory);
						} catch (ConnectionFactoryException e) {
							String msg = "Create direct connection factory exception for " + userContextName + ':' + e;
							if(iomMonitor != null) {
								iomMonitor.logFailure(getUserName(),msg);
							}
							log.error(msg + StringUtils.getPartialStackTrace(e, 999));
							if (log.isDebugEnabled()) {
								e.printStackTrace();
							}
						}
					}
				} else {
					// The metadata path needs a user context to reach the authorization
					// repository.
					UserContextInterface userContext = UserContextHolder.getUserContext();
					if (userContext == null) {
						throw new ServiceException(
							new ResourceEntry("rules.ruleAction.buildService.noUserContext.txt"));
					} else {
				        // Get the authorization repository
						RepositoryInterface repos = null;
						try {
							repos = userContext.getAuthRepository();					
						} catch(Exception ex) {
							String msg = "Exception attempting to get repository connection for " + userContextName + ":" + ex.getMessage();
							log.error(msg);
							ex.printStackTrace();
							throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.getRepositoryConnectionFailed.fmt.txt",
									new String[] { userContextName, ex.getMessage() }), ex);
						}

						// With no logical server name configured, software components are searched
						// under a fixed series of name patterns. The search stops at the first one
						// that returns anything, and the server name is then read from that
						// component's properties.
						if (StringUtil.isEmptyIgnoreSpace(serverName)) {
							try {
								String RuleDevelopmentServerName = "Fraud Mgmt Rules Svr Cfg 4.3 " + authDomainName;
								log.info("Looking for software components whose name starts with '" + RuleDevelopmentServerName + "'");
								Filter nameFilter = new Filter();
								nameFilter.setType("SoftwareComponent");
								FilterComponent filterComponent = new FilterComponent("Name", 2, RuleDevelopmentServerName);
								filterComponent.setAggregation(0);		
								nameFilter.setFilterComponent(filterComponent);
								List softwareComponents = repos.search(nameFilter);

								if (softwareComponents.isEmpty()) {
									RuleDevelopmentServerName = "Fraud Mgmt ETL Srvr Config " + authDomainName;
									log.info("Looking for software components whose name starts with '" + RuleDevelopmentServerName + "'");
									nameFilter = new Filter();
									nameFilter.setType("SoftwareComponent");
									filterComponent = new FilterComponent("Name", 2, RuleDevelopmentServerName);
									filterComponent.setAggregation(0);		
									nameFilter.setFilterComponent(filterComponent);
									softwareComponents = repos.search(nameFilter);

									if (softwareComponents.isEmpty()) {
										RuleDevelopmentServerName = "Fraud Mgmt ETL Srvr Config 4.3 " + authDomainName;
										log.info("Looking for software components whose name starts with '" + RuleDevelopmentServerName + "'");
										filterComponent = new FilterComponent("Name", 2, RuleDevelopmentServerName);
										nameFilter.setFilterComponent(filterComponent);
										softwareComponents = repos.search(nameFilter);

										if (softwareComponents.isEmpty()) {
											RuleDevelopmentServerName = "Fraud Mgmt ETL Srvr Config 4.2 " + authDomainName;
											log.info("Looking for software components whose name starts with '" + RuleDevelopmentServerName + "'");
											filterComponent = new FilterComponent("Name", 2, RuleDevelopmentServerName);
											nameFilter.setFilterComponent(filterComponent);
											softwareComponents = repos.search(nameFilter);

											if (softwareComponents.isEmpty()) {
												RuleDevelopmentServerName = "Fraud Mgmt ETL Srvr Config 4.1 " + authDomainName;
												log.info("Looking for software components whose name starts with '" + RuleDevelopmentServerName + "'");
												filterComponent = new FilterComponent("Name", 2, RuleDevelopmentServerName);
												nameFilter.setFilterComponent(filterComponent);
												softwareComponents = repos.search(nameFilter);

												if (softwareComponents.isEmpty()) {
													RuleDevelopmentServerName = "Fraud Mgmt ETL Srvr Config 3.3 " + authDomainName;
													log.info("Looking for software components whose name starts with '" + RuleDevelopmentServerName + "'");
													filterComponent = new FilterComponent("Name", 2, RuleDevelopmentServerName);
													nameFilter.setFilterComponent(filterComponent);
													softwareComponents = repos.search(nameFilter);
												}
											}
										}
									}
								}

								// Thrown inside the try, so the catch below wraps it again as a
								// connection-factory failure that includes the server roster.
								if (softwareComponents.isEmpty()) {
									throw(
										new ServiceException(
											new ResourceEntry("rules.ruleAction.buildService.missingSoftwareComponent.fmt.txt", new String[]{RuleDevelopmentServerName})));	
								} else {
									log.info("Found " + softwareComponents.size() + " Software components: ");
									Iterator it = softwareComponents.iterator();
									int ii = 1;
									while ( it.hasNext() ) {
										Object o = it.next();
										// Each component found is written to standard output as
										// well as the log.
										System.out.println("softwareComponents[" + ii + "]=" + o.toString());
										ii++;
									}
								}

								// Non-component objects are skipped. A break leaves only the
								// property loop, so a later property set or component that holds a
								// matching property replaces serverName; the last match wins.
								Iterator it = softwareComponents.iterator();
								while (it.hasNext()) {
									Object o = it.next();
									log.info("Found Metadata Object of type " + o.getClass().getName());
									if ( !(o instanceof SoftwareComponentInterface) ) {
										continue;
									}
									SoftwareComponentInterface softwareComponent = (SoftwareComponentInterface)o;
									log.info("Found software component '" + softwareComponent.getName() + "' of type " + o.getClass().getName());
									List<PropertySetInterface> propertySets = softwareComponent.getPropertySets();
									log.info("Software Component has " + propertySets.size() + " propertySets");
									for ( PropertySetInterface propertySet : propertySets ) {
										List<PropertyInterface> properties = propertySet.getSetProperties();
										log.info("Property Set " + propertySet.getName() + " has " + properties.size() + " properties");
										for ( PropertyInterface p : properties ) {
											String name = p.getName();
											log.info("Examining Property " + name);
											if ( name.compareToIgnoreCase("fraudestcfg.logicalserver.name") == 0 ) {
												serverName = p.getValue();
												log.info(name + "Property value: " + serverName);
												// Records the discovered name as
												// workspace_server_name in the shared properties.
												setIomServerProperties(host,port,userid,password,serverName,authDomainName);
												break;
											} else if ( name.compareToIgnoreCase("fraudetlcfg.logicalserver.name") == 0 ) {
												serverName = p.getValue();
												log.info(name + "Property value: " + serverName);
												setIomServerProperties(host,port,userid,password,serverName,authDomainName);
												break;
											}
										}
									}
								}
				
							} catch(Exception ex) { //  Invalid logical server name
								String msg = "Exception attempting to create connection factory to logical workspace server " + serverName + " in repository " + repos + ' ' + ex.getMessage() + "\n"+getLogicalWorkspaceServerRoster("", repos);
								log.error(msg);
								ex.printStackTrace();
								throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.createConnFactoryFailed.fmt.txt",
									new String[] {serverName, ""+repos, ex.getMessage(),getLogicalWorkspaceServerRoster("", repos)}), ex);
							}

							// No matching property was found, so the error lists the iom_*
							// settings with the password disguised.
							if ( StringUtil.isEmptyIgnoreSpace(serverName) ) {
								ResourceEntry entry = new ResourceEntry("rules.ruleAction.buildService.accessSASWorkspaceServerFailed.fmt.txt", new String[]{
										"iom_userName" + '=' + userid + ", " +
										"iom_password" + '=' + getDisguisedPassword(password)  + ", " +
										"iom_host"     + '=' + host      + ", " +
										"iom_port"     + '=' + port      + ", " +
										"iom_logical_workspace_server_name" + '=' + serverName
								});
								log.error(entry.getValue());
								throw(new ServiceException(entry));
							}
						}
						
						if ( StringUtil.isEmptyIgnoreSpace(serverName) ) {
							ResourceEntry entry = new ResourceEntry("rules.ruleAction.buildService.accessSASWorkspaceServerFailed.fmt.txt", new String[]{
									"iom_userName" + '=' + userid + ", " +
									"iom_password" + '=' + getDisguisedPassword(password)  + ", " +
									"iom_host"     + '=' + host      + ", " +
									"iom_port"     + '=' + port      + ", " +
									"iom_logical_workspace_server_name" + '=' + serverName
							});
							log.error(entry.getValue());
							throw(new ServiceException(entry));
						}

						if ( !quietly ) {
							log.info("Getting a factory using a SAS logical workspace server for " + userContextName + ": " + getSecureIomServerProperties());
						}

						// Parameters for search using IOM servers defined in OMR.
						try {
					        // Exactly one LogicalServer with this name must exist. Zero or several
					        // throw with the roster, and the catch below wraps those exceptions
					        // again.
					        Filter nameFilter = new Filter();
					        nameFilter.setType("LogicalServer");
							FilterComponent filterComponent = new FilterComponent("Name", 0, serverName);
					        filterComponent.setAggregation(0);
					        nameFilter.setFilterComponent(filterComponent);
					        
					        // Lookup Metadata Description Objects for LogicalServer SAS Workspace Servers
							List<Metadata> logicalServers = repos.search(nameFilter);
							if ((logicalServers == null) || (logicalServers.size() == 0)) {
								throw (
									new ServiceException(
										getLogicalWorkspaceServerRoster("No logical workspace server named " + serverName + " was found", repos)));
							} else if (logicalServers.size() != 1) {
								throw (
									new ServiceException(
										getLogicalWorkspaceServerRoster("Too many (" + logicalServers.size()  + ") logical workspace servers named " + serverName + " were found", repos)));
							}
							
							//  Create a Platform connection factory
							LogicalServerInterface logicalServer = (LogicalServerInterface) logicalServers.get(0);
							// A platform factory for the logical server is stored under this
							// context's key only.
							ConnectionFactoryConfiguration cxfConfig = new PlatformConnectionFactoryConfiguration(logicalServer);
							PlatformConnectionFactoryManager cxfManager = new PlatformConnectionFactoryManager();
							theConnectionFactories.put(userContextName,cxfManager.getPlatformFactory(cxfConfig));
						} catch (Exception ex) {
							String msg = "Exception attempting to create connection factory to logical workspace server " + serverName + " in repository " + repos + " for " + userContextName + ' ' + ex.getMessage() + "\n" + getLogicalWorkspaceServerRoster("", repos);
							log.error(msg);
							ex.printStackTrace();
							throw new ServiceException(msg, ex);
						}
						
						if ( !quietly ) {
							log.info("New workspace factory for " + userContextName + " by " + getUserName() + ": " + this.theConnectionFactories);
						}
					}
				}
			} 
		} else if ("shutdown".equals(operation)) {
			// Shuts down this context's factory if there is one. Both this context's entry and the
			// shared direct key are removed even when none was found, so the next get builds a new
			// factory.
			String userContextName = getUserContextName();
			ConnectionFactoryInterface theConnectionFactory = (ConnectionFactoryInterface) theConnectionFactories.get(userContextName);
			if (theConnectionFactory == null) {
				log.info("No workspace factory to shutdown for " + userContextName + " by " + getUserName());
			}
			else {
				try {
					theConnectionFactory.getAdminInterface().shutdown();
				} catch(Throwable th) {
					String msg = "Exception during shutdown of connection for " + userContextName + " by " + getUserName() + ": " + th;
					if(iomMonitor != null) {
						iomMonitor.logFailure(getUserName(),msg);
					}
					log.error(msg + StringUtils.getPartialStackTrace(th,999));
					if (log.isDebugEnabled()) {
						th.printStackTrace();
					}
				}
			}
		    theConnectionFactories.remove(userContextName);
			theConnectionFactories.remove("DirectIomObjSpawnerUser");
			if ( !quietly ) {
				log.info("Workspace factory shutdown complete for " + userContextName + " by " + getUserName());
			}
		} else if ("destroy".equals(operation)) {
			// Destroys the factory of every entry; a direct factory stored under several keys is
			// destroyed once per key. Failures are logged and the loop continues.
			Iterator it = this.theConnectionFactories.keySet().iterator();
			while (it.hasNext()) {
				String userContextName = (String)it.next();
				ConnectionFactoryInterface theConnectionFactory = (ConnectionFactoryInterface) this.theConnectionFactories.get(userContextName);
				if (theConnectionFactory == null) {
					log.info("No workspace factory to destroy for " + userContextName + " by " + getUserName());
				} else {
					try {
						theConnectionFactory.getAdminInterface().destroy();
						theConnectionFactory = null;
					} catch(Throwable th) {
						String msg = "Exception during destroy of connection for " + userContextName + " by " + getUserName() + ": " + th;
						if(iomMonitor != null) {
							iomMonitor.logFailure(getUserName(),msg);
						}
						log.error(msg + StringUtils.getPartialStackTrace(th,999));
						if (log.isDebugEnabled()) {
							th.printStackTrace();
						}
					}
				}
				log.info("Workspace factory destroy complete for " + userContextName + " by " + getUserName());
			}
			// Replacing the map and clearing the cached statements, properties and OMR logins
			// makes the next get rebuild everything from current configuration.
			this.theConnectionFactories = new HashMap<String,ConnectionFactoryInterface>();
			serverInitializationStatements = null;
			this.iomServerProperties = new Properties();
			omrLoginsList = null;
			// The monitor is interrupted but stays assigned.
			if(iomMonitor != null) {
				iomMonitor.interrupt();
			}
		}

		if ( log.isDebugEnabled() ) {
			log.info("Exiting doWorkspaceFactory(" + operation + ") : " + theConnectionFactories);
		}
		}
	}

	/**
	 * Get the password of the OMR credential whose username matches userid,
	 * ignoring case and surrounding blanks.
	 */
	private String getPasswordForUserFromOMR(String userid, boolean verbose) throws ServiceException {
		String password = null;
		if ( omrLoginsList == null ) {
			loadOmrLoginsList();
		}
		Set<String> knownUsers = new HashSet<String>();
		Iterator it = omrLoginsList.iterator();
		while ( it.hasNext() ) {
			Credential login = (Credential) it.next();
			if (verbose) {
				log.info("Comparing Credential username '" + login._username + "' with username " +
					"'" + userid + "'");
			}
			knownUsers.add(login._username.trim());
			if ( login._username.trim().equalsIgnoreCase(userid.trim()) ) {
				if (verbose) {
					log.info("Matching credential found: omrUser=" + login._username.trim() + " user=" + userid.trim() + " " + login);
				}
				password = login._asisPasswd;
				break;
			}
		}
		if ( StringUtil.isEmpty(password) ) {
			throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.notFindDatabaseUser.fmt.txt",
						new String[]{userid, getUserContextName(), authDomainName, knownUsers.toString()}));
		}
		return password;
	}

	/**
	 * Get name of the client user context as the key to the map of IOM
	 * connection factories. Fall back to a generic user name if there is no
	 * user context.
	 */
	private String getUserContextName() throws AuthorizationException {
		String userName;
		UserContextInterface userContext = null;

		try {
			userContext = UserContextHolder.getUserContext();
			userName = userContext.getName().trim();
			if ( log.isDebugEnabled() ) {
				log.info("Using UserContextName " + userName + " to store workspace connection factory");
			}
		} catch ( Exception ex ) {
			userName = "NoUserContextUser";
			if ( log.isDebugEnabled() ) {
				log.info("Using " + userName + " instead of UserContextName to store workspace connection factory because " + ex.getMessage());
			}
		}
		return userName;
	}

	/**
	 * Load the credentials of the user context's identities in the
	 * authentication domain from the OMR.
	 */
	private void loadOmrLoginsList() throws AuthorizationException, ServiceException {
		omrLoginsList = new ArrayList<Credential>();
		UserContextInterface userContext = UserContextHolder.getUserContext();
		if (userContext == null) {
			omrLoginsList = null;
			throw(new ServiceException(
				new ResourceEntry("rules.ruleAction.buildService.accessOMRFailed.fmt.txt", new String[]{getSecureIomServerProperties()})));
		}

		try {
			authDomainName = rulesService.getProperty("implementation_name","DefaultAuth");
			ServerInterface authServer = userContext.getAuthServer();
			log.info("UserContext connected to auth server at host=" + authServer.getHost() +
				" port=" + authServer.getPort() + " domain=" + authServer.getDomain());
			log.info("Getting identities for UserContext " + userContext.getName() + " for authdomain=" + authDomainName);
			// Local admin mode is enabled for the domain before the identities are requested.
			userContext.enableLocalAdminMode(authDomainName);
			List<UserIdentityInterface> identities = userContext.getIdentitiesByDomain(authDomainName,false,"");
			if ( identities == null || identities.size() == 0 ) {
				log.error("No identities for UserContext " + userContext.getName() + " for authdomain " + authDomainName);
			} else {
				log.info("Found " + identities.size() + " identities for UserContext " + userContext.getName() + " for authdomain " + authDomainName);
				Iterator it = identities.iterator();
				while ( it.hasNext() ) {
					UserIdentityInterface iden = (UserIdentityInterface) it.next();
					Object passwd = iden.getCredential();
					Object prin = iden.getPrincipal();
					// Keeps the principal, the decoded password and the raw credential text.
					Credential credential = new Credential(prin.toString(),SasPasswordString.decode(passwd.toString()),passwd.toString());
					log.info("Found UserIdentity " + iden.getPrincipal() + ": " + credential);
					omrLoginsList.add(credential);
				}
			}
		} catch (Exception e) {
			omrLoginsList = null;
			throw (new ServiceException(
				new ResourceEntry("rules.ruleAction.buildService.getCredentailsFromOMRFailed.fmt.txt", new String[]{""+userContext,authDomainName, e.getMessage()})));
		}
		log.info("Loaded omrLoginsList with " + ( omrLoginsList == null ? "." : (omrLoginsList.size() + "") ) + " entries: " + StringUtils.toString(omrLoginsList) + " userContext=" + getUserContextName() + " authDomain=" + authDomainName);
	}

	/**
	 * Generate list of IOM logical server names available in the OMR storing
	 * our workspace server metadata.
	 */
	private String getLogicalWorkspaceServerRoster(String msg, RepositoryInterface repos)
		throws ServiceException {
		if (msg == null) {
			msg = "";
		}
		if (repos == null) {
			throw (
				new ServiceException(
					new ResourceEntry("rules.ruleAction.buildService.nullRepositoryError.fmt.txt",
					new String[]{msg})));
		}
		StringBuffer sb = new StringBuffer(msg);
		sb.append("\nAvailable logical workspace servers are:");
		Filter typeFilter = new Filter();
		typeFilter.setType("LogicalServer");
		try {
			List logicalServers = repos.search(typeFilter);
			Iterator it = logicalServers.iterator();
			while (it.hasNext()) {
				Metadata metaObj = (Metadata) it.next();
				LogicalServerInterface logServ = (LogicalServerInterface) metaObj;
				if(logServ.getType().contains("Workspace")) {
					sb.append(
						"\n\tName = "
						+ logServ.getName()
						+ "\n\tType = "
						+ logServ.getType()
						+ "\n\tDesc = "
						+ logServ.getDescription()
						+ LF);
				}
			}
		} catch (Exception ex) {
			log.error(
				"Exception attempting to get a list of logical workspace server names from repository "
					+ repos
					+ LF
					+ msg
					+ LF
					+ ex.getMessage()
					+ LF
					+ sb);
			throw new ServiceException(ex);
		}
		return sb.toString();
	}

	/**
	 * Close the SAS workspace connection, if any.
	 */
	public void close() {
		if ( log.isDebugEnabled() ) {
			log.info("Entering SAS workspace connector close");
		}
		if (connector != null) {
			try {
				connector.close();
			} catch (Throwable th) {
				String msg = "Close connection exception:" + th;
				if(iomMonitor != null) {
					iomMonitor.logFailure(getUserName(),msg);
				}
				log.error(msg);
			}
		}
		connector = null;
		sasWorkspace = null;
  		if ( log.isDebugEnabled() ) { log.info("Exiting SAS workspace connector close"); }
	}

	/**
	 * Remove blanks then validate SAS code satisfies documented limitations. On
	 * return, errors contains a list: each element is a SAS log line
	 * reformatted to match reformatting required here.
	 */
	public ArrayList validateForSubmit() throws ServiceException {
		if ( log.isDebugEnabled() ) {
			log.info("Entering super.validate: " + this.toString());
		}
		ArrayList errors = new ArrayList();

		MessageResources msgs =
			MessageResources.getMessageResources("com.ralnoro.finserv.creditfraud.rules.Resources");
		msgs.setReturnNull(false);

		List codeLines =
			new LinkedList(
				Arrays.asList(sasCode.replaceAll(CRLF, LF).split(LF)));

		boolean linesTooLong = false;
		String tooLongMsg = null;
		// Example: with the property "1", lines may have 80 characters; otherwise 256.
		int lineMaxLen = ( "1".equals(rulesService.getProperty("rule_code_80_columns_ind")) ? CARD_IMAGE_LINE_LENGTH : NOCARDIMAGE_LINE_LENGTH );
		for ( int i = 0; i < codeLines.size(); i++ ) {
			// Trailing whitespace is removed before measuring, so trailing blanks never make a
			// line too long.
			String line = ((String) codeLines.get(i)).replaceAll("\\s*$","");
			int transformedLength = -1;
			// The transformed length is measured only when the raw line fits, so it stays -1 when
			// the raw line is too long and the plain message is chosen.
			if ( line.length() > lineMaxLen || 
				(transformedLength = CodeGenerator.transformUserVariablesToMacros(line).length()) > lineMaxLen ) {
				// Add the preceding lines, once.
				for ( int j = 0; !linesTooLong && j < i; j++ ) {
					errors.add(Integer.toString(j + 1) + PAD + codeLines.get(j));
				}
				// Add the message lines, then signal that all subsequent lines are to be added to errors without check
				errors.add(Integer.toString(i + 1) + PAD + codeLines.get(i));
				// A positive transformed length means the line became too long only after user
				// variables were turned into macros.
				if (transformedLength > 0) {
					tooLongMsg = ERROR_MESSAGE_PREFIX + msgs.getMessage("ruletest.error.transformed.line.long",Integer.toString(lineMaxLen), transformedLength);
				} else {
					String msgPrefix = ERROR_MESSAGE_PREFIX + msgs.getMessage("ruletest.error.line.long",Integer.toString(lineMaxLen),line.length());
					StringBuffer dashes = new StringBuffer();
					for (int c = 0; c < lineMaxLen + Integer.toString(i + 1).length() + PAD.length() - msgPrefix.length(); c++) {
						dashes.append("-");
					}
					// Point a ^ symbol at the column limit
					tooLongMsg = msgPrefix +  dashes + "^";
				}
				errors.add(tooLongMsg);
				linesTooLong = true;
			} else if ( linesTooLong ) {
				errors.add(Integer.toString(i + 1) + PAD + codeLines.get(i));
			}
		}
		//  Generate SAS error if "IF" stands alone in a rule with no matching "THEN".
		if ( errors.size() == 0 ) {
			//  Remove comments
			String[] stmts = COMMENT_PATTERN.matcher(StringUtils.join(codeLines, BLANK_LF)).replaceAll(" ").split(";");
			int lineCount = 0;
			for ( int s = 0; s < stmts.length; s++ ) {
				lineCount += Math.max(0,stmts[s].split(BLANK_LF).length - 1);
				// Statements whose chomped text starts with * are comment statements and are
				// skipped.
				if ( !StringUtils.chomp(stmts[s]).startsWith("*") ) { //  Skip comment statements
					String codeWithIfThensRemoved = IF_THEN_PAIR_PATTERN.matcher(stmts[s]).replaceAll(" ");
					if ( IF_ALONE_PATTERN.matcher(codeWithIfThensRemoved).matches() ) {
						for ( int ll = 0; ll < codeLines.size(); ll++ ) {
							errors.add(Integer.toString(ll + 1) + PAD + codeLines.get(ll));
							// The message goes right after the line on which the offending
							// statement ends; MAX_VALUE then marks that it has been placed.
							if ( ll >= lineCount ) {
								errors.add(ERROR_MESSAGE_PREFIX + msgs.getMessage("ruletest.error.subsetting.if"));
								lineCount = Integer.MAX_VALUE;
							}
						}
						// If the listing ended before that line was reached, the message is added
						// at the end.
						if ( lineCount != Integer.MAX_VALUE ) {
							errors.add(ERROR_MESSAGE_PREFIX + msgs.getMessage("ruletest.error.subsetting.if"));
						}
						// Only the first statement with a lone IF is reported.
						break;
					}
				}
			}
		}

		// These checks run even when code errors were found, so their messages can follow the
		// listing.
		if ( !POSITIVE_FLOAT_PATTERN.matcher(obsCount).matches() && !obsCount.equalsIgnoreCase("MAX") ) {
			errors.add(ERROR_MESSAGE_PREFIX + msgs.getMessage("ruletest.error.obsCount.bad", obsCount));
		}
		if (!POSITIVE_FLOAT_PATTERN.matcher(debugFlag).matches()) {
			errors.add(ERROR_MESSAGE_PREFIX + msgs.getMessage("ruletest.error.debugFlag.bad", debugFlag));
		}

		if ( log.isDebugEnabled() ) {
			log.info("Exiting super.validate: errors=" + StringUtils.toString(errors));
		}
		return errors;
	}

	/**
	 * Always valid here; subclasses may override it.
	 */
	public ArrayList validateForTableGet() throws ServiceException {
		return new ArrayList();
	}

	/**
	 * Used in debug and error logs; it holds lengths, counts and the full generated code, and no
	 * passwords.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("SAS session content: ");
		sb.append(", sasCode.length=" + this.sasCode.length());
		sb.append(", logLines.count=" + (this.logLines == null ? 0 : this.logLines.length));
		sb.append(", generatedCode=" + (this.generatedCode == null ? "null" : this.generatedCode));
		sb.append(", decoratedLog.length()=" + StringUtils.chomp(this.decoratedLog).length());
		sb.append(", errorCount=" + this.errorCount);
		sb.append(", warningCount=" + this.warningCount);
		sb.append(", obsCount=" + this.obsCount);
		sb.append(", resultsCount=" + this.resultsCount);
		sb.append(", debugFlag=" + this.debugFlag);
		sb.append(", connector=" + this.connector);
		sb.append(", pid=" + this.pid);
		sb.append(", rc=" + this.rc);
		sb.append(", status=" + this.processStatus);
		return sb.toString();
	}

	/**
	 * Convenience form that converts the buffer to text.
	 */
	public void runStatements(StringBuffer statements) throws ServiceException {
		runStatements(statements.toString());
	}

	/*
	 * Run statements on the SAS server and keep the resulting log lines.
	 */
	public void runStatements(String statements) throws ServiceException {
		if (log.isDebugEnabled()) { log.warn("Entering runStatements: " + statements.length() + CRLF + hidePasswords(statements)); }
		try {
			//  Set up server macros, define SAS libnames.
			ILanguageService sasLanguage = initServerForWork(debugFlag, statements);

			CarriageControlSeqHolder logCarriageControlHldr = new CarriageControlSeqHolder();
			LineTypeSeqHolder        logLineTypeHldr        = new LineTypeSeqHolder();
			StringSeqHolder          logHldr                = new StringSeqHolder();
			sasLanguage.FlushLogLines(maxLogLines, logCarriageControlHldr, logLineTypeHldr, logHldr);
			if ( log.isDebugEnabled() ) {
				log.warn("Received " + logHldr.value.length + " log lines of " + maxLogLines + " max");
			}
			this.logLines = hidePasswords(logHldr.value);
		} catch ( Throwable th ) { 
			if(iomMonitor != null) {
				iomMonitor.logFailure(getUserName(),"Run code exception:" + th);
			}
			String msg = "Error encountered while using SAS language service " + th;
			log.error(msg + StringUtils.getPartialStackTrace(th,999));
			if (log.isDebugEnabled()) { th.printStackTrace(); }
			// ServiceExceptions propagate to the caller; other failures become advice lines in
			// logLines and the method returns normally.
			if (th instanceof ServiceException) {
				throw (ServiceException) th;
			}
			this.logLines = getIomAdvice(msg);
		} finally {
			this.close();
			this.rc = null;
			this.pid = null;
			this.processStatus = null;
		}
		if (log.isDebugEnabled()) {
			log.info("Exiting runStatements: " + this.logLines.length + CRLF + StringUtils.toString(this.logLines, CRLF));
		}
	}

	//  Hide passwords.  Called after log received.
	public String[] hidePasswords(String[] logLines) throws ServiceException {
		String sorPassword = (String)getCredentialsForDatabase(RulesConstants.TransactionSource.SOR).get("password");
		Map tdrCredentials = getCredentialsForDatabase(RulesConstants.TransactionSource.TDR);
		String tdrPassword = tdrCredentials == null ? null : (String)tdrCredentials.get("password");
		return hidePasswords(logLines,sorPassword,tdrPassword);
	}

	// Hide passwords.  Called after log received.
	public static String[] hidePasswords(String[] logLines, String sorPassword, String tdrPassword) {
		for ( int i = 0; i < logLines.length; i++ ) {
			if ( tdrPassword != null ) {
				logLines[i] = logLines[i].replace(sorPassword,getDisguisedPassword(sorPassword)).replace(tdrPassword,getDisguisedPassword(tdrPassword));
			} else {
				logLines[i] = logLines[i].replace(sorPassword,getDisguisedPassword(sorPassword));
			}
		}
		return logLines;
	}

	//  Hide passwords in SAS code.
	public String hidePasswords(String code) throws ServiceException{
			String sorPassword = (String)getCredentialsForDatabase(RulesConstants.TransactionSource.SOR).get("password");
			Map tdrCredentials = getCredentialsForDatabase(RulesConstants.TransactionSource.TDR);
			if ( tdrCredentials == null ) {
				return code.replace(sorPassword,getDisguisedPassword(sorPassword));				
			}
			String tdrPassword = (String)tdrCredentials.get("password");
			return code.replace(sorPassword,getDisguisedPassword(sorPassword)).replace(tdrPassword,getDisguisedPassword(tdrPassword));
	}
	/**
	 * Return advice for dealing with IOM problems using msgs as context.
	 */
	private String[] getIomAdvice(String msg) {
		ArrayList msgs = new ArrayList();
		msgs.add(ERROR_MESSAGE_PREFIX + msg.replaceAll(": ",":"+LF+ERROR_MESSAGE_PREFIX));
		msgs.add(" ");
		msgs.add("To recover from this error, ask the system rules administrator to:");
		msgs.add(" 1. Click Actions > Reset SAS IOM Spawner Connection, then re-run SAS Code.");
		msgs.add(" 2. If that fails, restart the IOM spawner or workspace servers and repeat step #1.");
		return (String[]) msgs.toArray(new String[0]);
	}

	/**
	 * Build initial statements required by all SAS sessions.
	 */
	public synchronized String getServerInitializationStatements(boolean debug, boolean validateEstimation, boolean setPasswords) throws ServiceException {
		if (log.isDebugEnabled()) { log.info("Entering getServerInitializationStatements"); }

		Map sorCredentials = getCredentialsForDatabase(RulesConstants.TransactionSource.SOR);
		Map tdrCredentials = getCredentialsForDatabase(RulesConstants.TransactionSource.TDR);
		// Without TDR credentials the literal text "null" is sent as the TDR password, and an
		// empty map makes the TDR macro arguments print as null.
		String rhPass = tdrCredentials == null ? "null" : (String)tdrCredentials.get("password");
		if ( tdrCredentials == null ) {
			tdrCredentials = new HashMap();
		}
		SasBuffer passwords = new SasBuffer();
		passwords.appendLineEnd(" ");
		// nosource around the password options keeps those statements from being echoed into the
		// SAS log.
		passwords.appendSasStmt("options nosource");
		if ( setPasswords ) {
			// options set= defines the passwords as environment variables of the SAS session
			// instead of placing them in macro calls.
			passwords.appendSasStmt("options set=RaptPWSOR '" + sorCredentials.get("password") + '\'');
			passwords.appendSasStmt("options set=RaptPWTDR '" + rhPass + '\'');
		}
		passwords.appendSasStmt("%global RPT_Product_Flag");
		passwords.appendSasStmt("%let RPT_Product_Flag= 1");
		passwords.appendSasStmt("options source");
		passwords.appendLineEnd("");

		// Built once and shared; changed properties take effect only after a destroy clears the
		// cache.
		if ( serverInitializationStatements == null ) {
			if (log.isDebugEnabled()) { log.info("Create serverInitializationStatements"); }
			SasBuffer sb = new SasBuffer();
			// Configured override statements come first, ahead of the standard options.
			String overrideStatements = rulesService.getProperty("estimation_and_rule_test_override_sas_statements");
			if (!StringUtil.isEmptyIgnoreSpace(overrideStatements)) {
				log.info("Override statements: " + overrideStatements);
				sb.appendLineEnd(overrideStatements);
			}
			sb.appendLineEnd("");
			sb.appendSasStmt("%put NOTE: Carry on regardless on &systcpiphostname using &sysuserid with SAS &sysvlong4 process &sysjobid");
			sb.appendSasStmt("options no$syntaxcheck obs=max replace nocardimage nofmterr");
			sb.appendLineEnd("");
			sb.appendComment("Allocate macro catalog using FCM_PROPERTY macro_catalog_directory_path");
			// Stored compiled macros are turned off while the COMPILED libref is reassigned to the
			// configured directory, then turned back on to use it.
			sb.appendSasStmt("options nomstored");
			sb.appendSasStmt("libname COMPILED \"" + rulesService.getProperty("macro_catalog_directory_path") + '\"');
			sb.appendSasStmt("options sasmstore=COMPILED mstored");
			sb.appendLineEnd("");
			sb.appendComment("Assure webapp version matches macro catalog version");
			sb.appendSasStmt("%RUL_Version_Check("+WEBAPP_VERSION+")");
			sb.appendLineEnd("");
			rulesService.getWorkingRootMultiOrgNodeKey();
			sb.appendComment("Locate lookup list contents files");
			sb.appendSasStmt("libname LRULES '"+rulesService.getLookupListLocationSas("ose", true)+'\'');
			sb.appendSasStmt("%UTL_Set_Lkup_Auth()");
			sb.appendSasStmt("%global AGE_LOOKUP_LIST_LOCATION");
			sb.appendSasStmt("%UTL_Set_Macro_Variable(AGE_LOOKUP_LIST_LOCATION)"); 
			sb.appendSasStmt("CARDS4");
			// The age lookup-list location is sent through CARDS4 as continued lines of 71
			// characters.
			sb.appendLineEnd(StringUtils.getContinuedString(rulesService.getLookupListLocationSas("age", true), CARD_IMAGE_LINE_LENGTH-9));
			sb.appendLineEnd(";;;;");
			sb.appendLineEnd(";;;;");
			sb.appendSasStmt("run");
			sb.append("");
			//  Initialize common library names needed by all service requests.
			sb.appendComment("Establish external pathnames and data base connection info");
			// Paths and connection settings for both databases go to one macro call; missing map
			// entries appear as null.
			sb.appendLineEnd("%RUL_Setup_Data_Persistence(");
			sb.appendLineEnd("  test_area_path=" + rulesService.getResultDirectory("test_area_path"));
			sb.appendLineEnd(" ,system_of_record_engine=" +     sorCredentials.get("engine"));
			sb.appendLineEnd(" ,system_of_record_user=" +       sorCredentials.get("user"));
			sb.appendLineEnd(" ,system_of_record_schema=" +     sorCredentials.get("schema"));
			sb.appendLineEnd(" ,system_of_record_database=" +   sorCredentials.get("database"));
			sb.appendLineEnd(" ,system_of_record_path=" +       sorCredentials.get("path"));
			sb.appendLineEnd(" ,transaction_repository_engine=" +   tdrCredentials.get("engine"));
			sb.appendLineEnd(" ,transaction_repository_server=" +   tdrCredentials.get("server"));
			sb.appendLineEnd(" ,transaction_repository_user=" +     tdrCredentials.get("user"));
			sb.appendLineEnd(" ,transaction_repository_schema=" +   tdrCredentials.get("schema"));
			sb.appendLineEnd(" ,transaction_repository_database=" + tdrCredentials.get("database"));
			sb.appendLineEnd(" ,transaction_repository_path=" +     tdrCredentials.get("path"));
			sb.appendLineEnd(" ,estimate_results_dir_sasiom=" +     rulesService.getResultDirectory("estimate_results_dir_sasiom"));
			sb.appendSasStmt(")");
			sb.appendLineEnd("");
			sb.appendComment("Supply empty model metadata");
			sb.appendSasStmt("%RUL_Simulate_Model_Metadata()");
			serverInitializationStatements = sb.toString();
		}
		StringBuffer sb = new StringBuffer();
		sb.append(debug                  ? DEBUG_ENABLE_STATEMENT : "");
		sb.append(validateEstimation     ? VALIDATE_ESTIMATION_ENABLE_STATEMENTS : "");
		// The password block is rebuilt on every call, so the cache never holds passwords.
		sb.append(passwords);			//  Generated every time a server is initialized
		sb.append(serverInitializationStatements);
		if (log.isDebugEnabled()) { log.info("Exiting getServerInitializationStatements: " + hidePasswords(sb.toString() )); }
		return sb.toString();
	}

	/**
	 * Get credential map data from database. A password of *1 stands for the
	 * lowercased user name followed by 1; an empty password is looked up in
	 * the OMR.
	 */
	private Map<String, String> getCredentialsForDatabase(RulesConstants.TransactionSource transactionSource) throws ServiceException {
		Map credentials = rulesService.getDatabaseCredentials(transactionSource);
		if ( credentials != null ) {
			String password = (String) credentials.get("password");
			String userid = ((String) credentials.get("user")).trim();
			if ( "*1".equals(password) && !StringUtil.isEmptyIgnoreSpace(userid) ) {
				password = userid.toLowerCase() + '1'; 
				credentials.put("password", password);
			}
			if ( password == null || StringUtil.isEmptyIgnoreSpace(password) ) { // see if we can get a matching OMR username
				// The lookup throws on its own when no OMR user matches, so a missing match rarely
				// reaches the check below.
				password = getPasswordForUserFromOMR(userid, false);
				if ( password != null ) {
					credentials.put("password", password);
				}
			}
			if ( password == null || StringUtil.isEmptyIgnoreSpace(password) ) {
				String credentialsName = (transactionSource == RulesConstants.TransactionSource.SOR ? "systemOfRecord" : "reportingHistoryWarehouse");
				throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.notFindUserInOMR.fmt.txt",
						new String[]{credentialsName, userid, (omrLoginsList == null ? "0" : (omrLoginsList.size() + "")), StringUtils.toString(omrLoginsList), getUserContextName(), authDomainName}));
			}
		}
		return credentials;
	}

	/* Assemble credentials found in OMR for use in selecting a matching user to access the SOR for this session. */
   public static class Credential {
	  public String _username;
	  public String _asisPasswd;
	  public String _decodedPasswd;

 		/**
		 * Construct a Credential object holding username, decoded and as-is password.
		 */
	  public Credential(String username, String decodedPasswd, String asisPasswd) {
		  this._username = username;
		  this._decodedPasswd = decodedPasswd;
		  this._asisPasswd = asisPasswd;
	  }

	  /**
	   * Both passwords are disguised, so the object can be logged.
	   */
	  public String toString() {
		  return (this._username + '/' + getDisguisedPassword(this._asisPasswd) + '/' + getDisguisedPassword(this._decodedPasswd));
	  }
	}
}
