/*
 * Runs rule-test and estimation SAS code on a SAS IOM workspace server and interprets the log that
 * comes back. submit and runStatements get a language service through getSasWorkspace, which
 * builds the shared static connection factory on demand through doWorkspaceFactory("get"). They
 * then submit the server-initialization statements together with the code, flush the log, mask
 * database passwords in it, and close the per-instance connector. Error, warning and results
 * counts and the generated code are computed lazily from logLines and cached until the next
 * submit; status, pid and return code come from scanStatusCancelLog. getTable reads SAS tables
 * over an MVAConnection on the same workspace. Static state (factory, server properties, OMR
 * credentials, semaphore number) is shared by every instance and changed under the class lock; a
 * database semaphore named iom_reset_semaphore lets a reset on one node force the other nodes to
 * rebuild their factory.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.UserContextHolder;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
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
	 * Common superclass for estimation and test entity 
	 * Includes SAS log raptor for scanning logs for errors, warnings, results dir and names, and generated code
	 * Includes SAS IOM initialization
	 * 
	 */

public abstract class RuleAbstractTest implements RuleTest {

    // ----------------------------
    // SECTION 0: INSTANCE AND STATIC VARIABLES
    // ----------------------------

	private static ConnectionFactoryInterface theConnectionFactory = null;
	/**
	 * Holds the lastUpdateNumber of iom_reset_semaphore as last seen by this JVM. While it is
	 * null, the first "get" only records the database value and does not destroy the factory.
	 */
	private static Integer iomSemaphoreUpdateNumber = null;
	/**
	 * Keys are host, port, userName, password, workspace_server_name and domain.
	 * setIomServerProperties overwrites only with non-blank values, so an old entry survives until
	 * destroy() or clearStaticProperties replaces the whole object.
	 */
	private static Properties iomServerProperties = new Properties();
	/**
	 * One OMR identity: the principal name, the password exactly as the identity returned it (used
	 * for connecting), and its SasPasswordString-decoded form. toString masks both passwords.
	 */
	public static class Credential {  public String _username;  public String _asisPasswd; public String _decodedPasswd;
	  public Credential(String username, String decodedPasswd, String asisPasswd ) { _username = username; _decodedPasswd = decodedPasswd; _asisPasswd = asisPasswd; }
	  public String toString() { return _username+"/"+getDisguisedPassword(_asisPasswd)+"/"+getDisguisedPassword(_decodedPasswd); }
	}
	/**
	 * A null value means the list has not been loaded yet. loadOmrLoginsList fills it on first
	 * need and sets it back to null when it fails; shutdown and destroy of the factory also null
	 * it so that it is reloaded on reconnect.
	 */
	private static List<Credential> omrLoginsList = null;
	/**
	 * Assigned by loadOmrLoginsList. The local variable of the same name in doWorkspaceFactory
	 * shadows this field and does not update it.
	 */
	private static String authDomainName = null; // value from implementation_name property, or default of DefaultAuth
	/**
	 * Set by init and appended to the host name when destroy() writes the semaphore value.
	 */
	private static String applicationIdentifier = "";
	/**
	 * Every use of this field is guarded by a null check, so monitor logging and interrupts are
	 * skipped while it is null.
	 */
	private static IomMonitorImpl iomMonitor = null;
	/**
	 * Shared by all instances. It supplies configuration properties, database credentials,
	 * semaphore rows, result directories and lookup-list locations.
	 */
	protected static RulesService rulesService;
	/**
	 * Sent in %RUL_Version_Check within the server initialization statements, so the server-side
	 * macro catalog can compare its version with this one.
	 */
	public static final String WEBAPP_VERSION = "3.2.20120502";

	protected String sasCode = "";
	/**
	 * Log of the last submit or runStatements, or synthesized lines after a validation failure or
	 * connection error. Every lazy getter derives its value from this array.
	 */
	protected String[] logLines = new String[0];
	/**
	 * This field and the three below it are null while the current log has not been scanned. Any
	 * one lazy getter calls getDecoratedLog, which fills all of them at once.
	 */
	protected String generatedCode = null;
	protected String decoratedLog = null;
	protected Integer errorCount = null;
	protected Integer warningCount = null;
	/**
	 * Sent to the test code by subclasses. Validation accepts it only as a positive number or MAX.
	 * submit resets it to "10" afterwards, so it must be set again before every submit.
	 */
	protected String obsCount = "10";
	protected Integer resultsCount = null;
	/**
	 * The value "1" makes initServerForWork submit options mprint. submit resets it to "0".
	 */
	protected String debugFlag = "0";
	/**
	 * Connection taken from the shared factory for one request. close() releases it after every
	 * submit, runStatements and getTable, so each request opens a new one.
	 */
	protected ConnectionInterface connector;
	/**
	 * Narrowed from connector.getObject() and cleared together with connector. While it is set,
	 * getSasWorkspace reuses it instead of connecting again.
	 */
	protected IWorkspace sasWorkspace;
	protected String tableLabel = "";

	/**
	 * rc, pid and processStatus are filled together by scanStatusCancelLog from status or cancel
	 * output. runStatements nulls them so the next getter scans the new log.
	 */
	protected String rc = null;
	protected String pid = null;
	protected String processStatus = null;
	/**
	 * Filled by getDecoratedLog from the SAS log scanner.
	 */
	protected String errorMessages = null;

	/**
	 * Largest number of lines FlushLogLines may return. init overwrites it with the
	 * estimation_max_log_lines property, which defaults to Integer.MAX_VALUE; being static, the
	 * last value set applies to every instance.
	 */
	protected static int maxLogLines = 32768;

	protected RulesConstants.TransactionSource transactionSource = RulesConstants.TransactionSource.SOR;

	// Return codes
	protected static final int RC_OK = 0;
	/**
	 * scanStatusCancelLog keeps the largest code it meets. For example, a warning line followed by
	 * an error line gives 12.
	 */
	protected static final int RC_NOT_FOUND = 4;
	protected static final int RC_WARNING = 8;
	protected static final int RC_ERROR = 12;

	/**
	 * Replaced in init by a logger named after the concrete subclass. Because the field is static,
	 * the last init decides the logger name for every instance.
	 */
	protected static Log log = LogFactory
			.getLog(RuleAbstractTest.class.getName());

	/**
	 * BLANK_LF joins code lines in validateForSubmit, so that splitting a statement on it counts
	 * the line breaks inside that statement.
	 */
	protected static final String CRLF = "\r\n", CRLF2 = CRLF + CRLF, LF = "\n", BLANK_LF = " \n";
	/**
	 * Submitted separately before the initialization statements when debugging, and also prepended
	 * to them by getServerInitializationStatements when debug is true.
	 */
	protected static final String DEBUG_ENABLE_STATEMENT = "options mprint;"
			+ CRLF; // Make debug setting persist between SAS submits
	/**
	 * Prepended to the initialization statements only when validateEstimation is true.
	 */
	protected static final String VALIDATE_ESTIMATION_ENABLE_STATEMENTS = "%global EST_Validate_Estimation;"
			+ CRLF
			+ "%let EST_Validate_Estimation=1;" + CRLF; // Make validation
														// estimation setting
														// persist between SAS
														// submits
	protected static String serverInitializationStatements = null; // init on
																	// first use
	protected static final Pattern POSITIVE_FLOAT_PATTERN = Pattern.compile(
			"(\\+)?[0-9]*(\\.[0-9]*)?", 0);
	/**
	 * Gives synthesized messages the same prefix that SAS uses for error lines in its log.
	 */
	protected static final String ERROR_MESSAGE_PREFIX = "ERROR: ";
	/**
	 * Line limit used when the rule_code_80_columns_ind property is "1"; otherwise the 256-column
	 * limit below applies.
	 */
	public static final int CARD_IMAGE_LINE_LENGTH = 80;
	protected static final Pattern COMMENT_PATTERN = Pattern
			.compile("/\\*.*?\\*/", Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	/**
	 * Matches a whole word IF up to the nearest whole word THEN. After every such pair is blanked,
	 * any IF that remains has no THEN. For example, "if a>1 then x=1" is blanked, but "if a>1" is
	 * not.
	 */
	protected static final Pattern IF_THEN_PAIR_PATTERN = Pattern.compile(
			"\\bIF\\b.*?\\bTHEN\\b", Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	/**
	 * Used with matches(), so the whole statement must match. With .*? on both sides and DOTALL,
	 * this succeeds for any statement that still contains the word IF.
	 */
	protected static final Pattern IF_ALONE_PATTERN = Pattern.compile(
			".*?\\bIF\\b.*?", Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	public static final int NOCARDIMAGE_LINE_LENGTH = 256;
	/**
	 * Goes between a line number and its code in error listings. Its length also enters the dash
	 * count that positions the caret under an overlong line.
	 */
	protected static final String PAD = "   "; // line number gap in error
												// messages
	public static final int INFINITE_ROWS = 999999; // return all rows in table
													// or dataset

// ----------------------------
// SECTION 1: INSTANCE METHODS
// ----------------------------

	public synchronized void init(String applicationIdentifier) throws ServiceException {
		// The logger is rebound to the runtime class so that log lines show the subclass name.
		log = LogFactory.getLog(this.getClass().getName());
		// The registry lookup happens only while no service is set, including one set earlier
		// through setRulesService; maxLogLines is re-read on every init.
		if (rulesService == null)
			rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean( "rulesService" );
		maxLogLines = (int) rulesService.getNumericProperty("estimation_max_log_lines", Integer.MAX_VALUE);
		if (log.isDebugEnabled()) log.warn("MaxLogLines "+ maxLogLines); 
		RuleAbstractTest.applicationIdentifier = applicationIdentifier;
	}

	/**
	 * Stops the monitor thread first when asked, then destroys the shared factory. Any failure is
	 * printed and logged but not rethrown, so shutdown can continue. Unlike destroy(), it neither
	 * updates the semaphore nor clears the server properties.
	 */
	public synchronized void destroy(boolean stopMonitor) {
		if (stopMonitor && (RuleAbstractTest.iomMonitor != null)) {
			RuleAbstractTest.iomMonitor.setIsMonitorRunning(false);
			RuleAbstractTest.iomMonitor.interrupt();
			RuleAbstractTest.iomMonitor = null;
		}
		try {
			doWorkspaceFactory("destroy");
		} catch (Throwable th) {
			th.printStackTrace();
			log.error("Exception attempting to destroy workspace factory during shutdown " + th);
		}
	}
	
	/**
	 * Replaces the static service, so the change affects every instance and all later static
	 * helpers.
	 */
	public final synchronized void setRulesService(RulesService newRulesService) {
		rulesService = newRulesService;
	}

	/**
	 * Reads the shared properties and returns null until a non-blank host has been stored.
	 */
	public String getIomHost() {
		return (String) RuleAbstractTest.iomServerProperties.get("host");
	}

	public IomMonitorImpl getIomMonitor() {
		return iomMonitor;
	}

	public String getIomPort() {
		return (String) RuleAbstractTest.iomServerProperties.get("port");
	}

	public RulesConstants.TransactionSource getWhichTransactionSourceToUse() {
		return this.transactionSource;
	}

	public void setWhichTransactionSourceToUse(
			RulesConstants.TransactionSource transactionSource) {
		this.transactionSource = transactionSource;
	}

	public void setDebugFlag(String debugFlag) {
		// Empty input falls back to "0", which is also the default after each submit.
		this.debugFlag = StringUtils.isEmpty(debugFlag) ? "0" : debugFlag;
	}

	public void setObsCount(String obsCount) {
		this.obsCount = StringUtils.isEmpty(obsCount) ? "10" : obsCount;
	}

	public String getObsCount() {
		return obsCount;
	}

	// Reads the error messages from the SAS log
	public String getErrorMessages() throws ServiceException {
		// Setting "" first marks the value as computed. getDecoratedLog then overwrites it,
		// together with the counts and generated code, from logLines.
		if (errorMessages == null) {
			errorMessages = "";
			this.decoratedLog = getDecoratedLog(logLines);
		}
		return errorMessages;
	}

	public Integer getResultsCount() throws ServiceException {
		// getTable also writes this field, with the total number of matching rows rather than the
		// number of rows returned.
		if (resultsCount == null) {
			resultsCount = new Integer(0);
			this.decoratedLog = getDecoratedLog(logLines);
		}
		return resultsCount;
	}

	public void setTableLabel(String tableLabel) {
		this.tableLabel = tableLabel;
	}

	public String getTableLabel() {
		return this.tableLabel;
	}

	/*
	 * Clear the static connection, credential and service state
	 */
	public void clearStaticProperties() {
		RuleAbstractTest.theConnectionFactory = null;
		RuleAbstractTest.iomSemaphoreUpdateNumber = null;
		RuleAbstractTest.iomServerProperties = new Properties();
		RuleAbstractTest.omrLoginsList = null;
		RuleAbstractTest.applicationIdentifier = "";
		RuleAbstractTest.iomMonitor = null;
		RuleAbstractTest.rulesService = null;
	}

	/*
	 * Returns the properties used to connect to the SAS server
	 */
	public Properties getIomServerProperties() {
		// Returns the live shared object, so changes a caller makes are seen by every instance.
		return RuleAbstractTest.iomServerProperties;
	}

	/**
	 * Builds " key=value" pairs for log messages, replacing values whose key contains "password"
	 * with random text. For example, host=h and password=abc give " host=h password=" followed by
	 * three random letters and then a space. The order follows the Properties key set.
	 */
	private static String getSecureIomServerProperties() {
		StringBuffer sb = new StringBuffer();
		for (Iterator it = iomServerProperties.keySet().iterator(); it
				.hasNext();) {
			String name = (String) it.next();
			if (name.toLowerCase().contains("password")) {
				sb.append(" " + name + "="
						+ getDisguisedPassword(iomServerProperties.get(name)));
			} else {
				sb.append(" " + name + "=" + iomServerProperties.get(name));
			}
		}
		return sb.toString() + " ";
	}

	public static String getDisguisedPassword(Object nakedPassword) {
		// A null or blank value yields "" without calling Random.
		if (StringUtil.isEmptyIgnoreSpace((String) nakedPassword)) return "";
		String str;
		StringBuffer sb = new StringBuffer();
		// Leading and trailing blanks are dropped, so the output length equals the trimmed length.
		String npw = ((String) nakedPassword).trim();
		Random generator = new Random();
		int r;
		// Each character is replaced by a random character of the same class (upper case, lower
		// case, digit or other), so length and character classes remain while the content is lost.
		// For example, "Ab1!" could become "Qx7%". Calls give different results.
		for (int ii = 0; ii < npw.trim().length(); ii++) {
			str = npw.substring(ii, ii + 1);
			r = 0;
			if (str.matches("[A-Z]")) {
				r = generator.nextInt(ALPHA.length());
				sb.append(ALPHA.substring(r, r + 1).toUpperCase());
			} else if (str.matches("[a-z]")) {
				r = generator.nextInt(ALPHA.length());
				sb.append(ALPHA.substring(r, r + 1));
			} else if (str.matches("[0-9]")) {
				sb.append(generator.nextInt(10));
			} else {
				r = generator.nextInt(SPECIAL.length());
				sb.append(SPECIAL.substring(r, r + 1));
			}
		}
		return sb.toString();
	}

	/**
	 * ALPHA and SPECIAL are the random pools for letters and for non-alphanumeric characters.
	 */
	private static final String ALPHA = "abcdefghijklmnopqrstuvwxyz"; // only
																	// used for
																	// getDisguisedPassword
	private static final String SPECIAL = "~!@#$%^&*()_+=-`{}|\\][:\"';<>?/.,";

	/**
	 * Each blank argument leaves the previous value in place, so repeated calls merge into the
	 * shared properties rather than replacing them.
	 */
	public synchronized void setIomServerProperties(String host, String port,
			String user, String pswd, String workspaceServerName,
			String domain) {
		if (!StringUtil.isEmptyIgnoreSpace(host))
			RuleAbstractTest.iomServerProperties.put("host", host);
		if (!StringUtil.isEmptyIgnoreSpace(port))
			RuleAbstractTest.iomServerProperties.put("port", port);
		if (!StringUtil.isEmptyIgnoreSpace(user))
			RuleAbstractTest.iomServerProperties.put("userName", user);
		if (!StringUtil.isEmptyIgnoreSpace(pswd))
			RuleAbstractTest.iomServerProperties.put("password", pswd);
		if (!StringUtil.isEmptyIgnoreSpace(workspaceServerName))
			RuleAbstractTest.iomServerProperties.put(
					"workspace_server_name", workspaceServerName);
		if (!StringUtil.isEmptyIgnoreSpace(domain))
			RuleAbstractTest.iomServerProperties.put("domain", domain);
		if (log.isDebugEnabled())
			log.info("SetIomServerProperties: " + getSecureIomServerProperties());
	}

	public void setSasCode(String sasCode) {
		this.sasCode = StringUtils.isEmpty(sasCode) ? "" : sasCode;
	}

	public String getSasCode() {
		return this.sasCode;
	}

	public String getRc() throws ServiceException {
		// Computed on demand from logLines; runStatements nulls it so that the next call rescans.
		if (rc == null)
			scanStatusCancelLog(logLines);
		return rc;
	}

	public String getPid() throws ServiceException {
		if (pid == null)
			scanStatusCancelLog(logLines);
		return pid;
	}

	public String getProcessStatus() throws ServiceException {
		if (processStatus == null)
			scanStatusCancelLog(logLines);
		return processStatus;
	}

	public String[] getLogLines() {
		return logLines;
	}

	public String getGeneratedCode() throws ServiceException {
		// The generated code is prefixed by getExtraGeneratedStatements only when the scanner
		// found any code.
		if (generatedCode == null) {
			generatedCode = "";
			this.decoratedLog = getDecoratedLog(logLines);
		}
		return generatedCode;
	}

	public String getDecoratedLog() throws ServiceException {
		if (this.decoratedLog == null)
			this.decoratedLog = getDecoratedLog(logLines);
		return decoratedLog;
	}

	public Integer getErrorCount() throws ServiceException {
		if (errorCount == null) {
			errorCount = new Integer(0);
			this.decoratedLog = getDecoratedLog(logLines);
		}
		// Reports success to the monitor on every call that sees zero errors, not only on the
		// first one.
		if (errorCount.intValue() == 0 && iomMonitor != null)
			iomMonitor.logSuccess(getUserName(), "No errors in SAS log", false);
		return errorCount;
	}

	public Integer getWarningCount() throws ServiceException {
		if (warningCount == null) {
			warningCount = new Integer(0);
			this.decoratedLog = getDecoratedLog(logLines);
		}
		return warningCount;
	}

	/** Initialization code customizable per entity */
	protected abstract StringBuffer getTestSetupCode() throws ServiceException;

	/** Debugging instructions customized per entity */
	protected String getDebugStatements(boolean withNotes) {
		return "";
	}

	/** Generated code processing customized per entity */
	protected abstract String getExtraGeneratedStatements()
			throws ServiceException;

	/*
	 * Method used to submit a string of SAS code.
	 */
	public void submit(String sasCode) throws ServiceException {
		// Stores the code so that validateForSubmit and the subclass getTestCode see it, then runs
		// the full submit.
		this.sasCode = sasCode;
		submit();
	}

	protected String getCaptureCodeMacro() {
		return "%CAPTURE_CODE()";
	}

	/**
	 * Builds a step that calls %RUL_CAPTURE_CODE to write the in-stream CARDS4 lines into the
	 * catalog entry WORK.<catalogName>.<entryName>.SOURCE, so that code can later run from the
	 * catalog.
	 */
	protected String captureCode(String entryName, String comment, String code, String catalogName, boolean addCloser) {
		if (log.isDebugEnabled())
			log.info("Entering captureCode: entryname=" + entryName + ",comment="+ comment + ",catalogname="+ catalogName + ",addCloser=" + addCloser + LF + code);

		SasBuffer sb = new SasBuffer();
		sb.appendComment(comment);
		sb.appendSasStmt("%RUL_CAPTURE_CODE( WORK."+catalogName+".",entryName,".SOURCE)");
		sb.appendSasStmt("CARDS4");
		// CARDS4 data ends at a line of ";;;;", so each occurrence of ";;;;" inside the code
		// becomes "@@@@" and cannot end the data early.
		sb.append(code.replaceAll(";;;;","@@@@"));
		sb.appendLineEnd(" ");
		// When addCloser is set, a line of closing parenthesis, comment-end and quote characters
		// followed by a marker comment is added after the captured code.
		if (addCloser)
			sb.appendLineEnd("*);*/;/*'*/ /*\"*/; /* --- Rule code precedes this --- */");
		sb.appendLineEnd(";;;;");
		sb.appendSasStmt("run");
		if (log.isDebugEnabled())
			log.info("Exiting captureCode: " + sb.toString());

		return sb.toString();
	}

	protected String getRuleTestMacroName() {
		return "RULE_TEST";
	}

	public void cancelProcess() throws ServiceException {
		// The output is read later through getRc, getPid and getProcessStatus, which scan the new
		// logLines.
		runStatements(getCancelProcessStatements());
	}

	public void cancelProcessById(Integer processId) throws ServiceException {
		// The id is concatenated directly into the macro call; a null id yields the text "null".
		runStatements("options mprint;%RUL_Kill_Process(" + processId + ")");
	}

	public void deleteDirectory(String directoryPath) throws ServiceException {
		SasBuffer sb = new SasBuffer();
		// Empties estrc first, because the macro receives _rc=estrc as the variable that holds its
		// return code.
		sb.appendSasStmt("%let estrc=");
		sb.appendLineEnd("%RUL_Purge_Directory(" + directoryPath );
		sb.appendLineEnd(" ,_rc=estrc");
		sb.appendLineEnd(" ,list=y");
		sb.appendSasStmt(")");
		runStatements(sb.toString());
	}

	public void showStatus() throws ServiceException {
		runStatements(getShowStatusStatements());
	}

	public void submitFile(String programPath, String resultsDirectory,
			String resultsFileName) throws ServiceException {
		if (log.isDebugEnabled())
			log.info("Entering submitFile: " + programPath + " "
					+ resultsDirectory + " " + resultsFileName);

		// The macro call is submitted after the initialization statements, in the same submission.
		runStatements(getSubmitFileStatements(programPath, resultsDirectory,
				resultsFileName));

		if (log.isDebugEnabled())
			log.info("Exiting submitFile");
	}

	public void submitInBackground(String sasCode, String resultsDirectory,
			String resultsFileName, boolean clearDirectory, 
			String fileToCopy)
			throws ServiceException {
		if (log.isDebugEnabled())
			log.info("Entering submitInBackground: "+resultsDirectory + " " + resultsFileName + "\n" + hidePasswords(sasCode ));
		StringBuffer sb = new StringBuffer();
		// Both steps go into one submission. The program is first written to
		// WORK.SASCODE.BACKGROUND_PROGRAM.SOURCE, and the catalog spec passed next must name that
		// same entry for %CMN_Run_SAS to find it.
		sb.append(captureCode("BACKGROUND_PROGRAM", "Capture statements for the program", sasCode, "SASCODE", false));
		sb.append(getSubmitCatalogEntryStatements("WORK.SASCODE.BACKGROUND_PROGRAM.SOURCE", 
				resultsDirectory, resultsFileName, clearDirectory, 
				fileToCopy));
		runStatements(sb);

		if (log.isDebugEnabled())
			log.info("Exiting submitInBackground");

	}

	/** Customizable per entity */
	protected abstract StringBuffer getTestCode() throws ServiceException;

	public void submit() throws ServiceException {
		if (log.isDebugEnabled())
			log.info("Entering submit: " + this.toString());

		// Validation runs before any connection is made. When it reports errors, nothing reaches
		// the server.
		ArrayList errors = validateForSubmit();
		if (! errors.isEmpty() ) {
			// The count is taken before the marker lines are added. Because the later reset is
			// skipped on this path, getErrorCount returns it without scanning. For example, two
			// errors give errorCount 2 and seven log lines.
			errorCount = new Integer(errors.size());
			// The inserts at index 0 run in reverse, so the final order is __END_PROLOG__,
			// __BEGIN_MIDLOG__, __END_MIDLOG__, a blank line, the error lines and then
			// __BEGIN_EPILOG__.
			errors.add(0, "");
			errors.add(0, "__END_MIDLOG__");
			errors.add(0, "__BEGIN_MIDLOG__");
			errors.add(0, "__END_PROLOG__");
			errors.add("__BEGIN_EPILOG__");
			logLines = (String[]) errors.toArray(new String[0]);
		} else

			try {
				// Create connection to server if not shared from previous request within the receiving session, and initialize it if new 
				ILanguageService sasLanguage = initServerForWork( debugFlag, "" );

				// Run the code
				StringBuffer codeBuffer = new StringBuffer();
				// Setup code precedes the test code in the same submission, so anything it defines
				// is available to the test code.
				codeBuffer.append(getTestSetupCode());
				codeBuffer.append(getTestCode());

				if (log.isDebugEnabled()) {
					log.info("codeBuffer size=" + codeBuffer.length() + ", sasCode size=" + sasCode.length());
					System.out.println("\n--------------START SUBMITTED CODE----------------\n" + codeBuffer
							+ "\n---------------END SUBMITTED CODE-----------------\n"
					);
				}
				sasLanguage.Submit(codeBuffer.toString());

				CarriageControlSeqHolder logCarriageControlHldr = new CarriageControlSeqHolder();
				LineTypeSeqHolder logLineTypeHldr = new LineTypeSeqHolder();
				StringSeqHolder logHldr = new StringSeqHolder();
				// Returns the log lines available on the server, up to maxLogLines, into the
				// holder arrays.
				sasLanguage.FlushLogLines(maxLogLines,
						logCarriageControlHldr, logLineTypeHldr, logHldr);
				if (log.isDebugEnabled())
					log.warn("Received " + logHldr.value.length + " log lines of " + maxLogLines + " max");
				// The system-of-record and reporting-history passwords are replaced in the log
				// before it is stored or shown.
				logLines = hidePasswords(logHldr.value);

			} catch (Throwable th) {
				if (RuleAbstractTest.iomMonitor != null)
					RuleAbstractTest.iomMonitor.logFailure(getUserName(), "Submit exception:" + th);
				String msg = "ERROR: The connection to SAS was dropped because of " + th;
				if (log.isDebugEnabled())
					th.printStackTrace();
				// A failure here becomes a synthesized ERROR log with recovery advice instead of
				// an exception, so callers always get log lines to display.
				logLines = getIomAdvice(msg + StringUtils.getPartialStackTrace(th,999));

			} finally {
				// Free the connection
				close();
			}

		// Clear the cached results of the previous submit
		if (errors.isEmpty())
			errorCount = null;
		// Cached results of the previous log are cleared so the getters rescan the new logLines;
		// obsCount and debugFlag go back to their defaults.
		warningCount = null;
		decoratedLog = null;
		obsCount = "10";
		resultsCount = null;
		debugFlag = "0";
		generatedCode = null;
		errorMessages = null;

		// Clear subclass parameters
		resetVariables();

		if (log.isDebugEnabled())
			log.info("Exiting submit, errorCount=" + errorCount + LF + logLines);
	}

	/** Clear subclass parameters */
	protected abstract void resetVariables();

	public ArrayList getTable(String tableName, int firstRow, int rowCount) throws ServiceException {
		// A null byVars means the rows are read in table order with no sorting view.
		return getTable(tableName, firstRow, rowCount, null);
	}

	public ArrayList getTable(String tablename, int firstRow, int rowCount,	String byvars) throws ServiceException {
		return getTable(tablename, firstRow, rowCount, byvars, "");
	}

	public ArrayList getTable(String tablename, int firstRow, int rowCount, String byvars, String whereClause) throws ServiceException {
		// A null where clause becomes "" before it is concatenated into the SQL.
		return getTable(tablename, firstRow, rowCount, byvars, whereClause == null ? "" : whereClause, null);
	}

	/** Reads rows of an existing table using a private connection to the SAS IOM DataService.
	 * */
	public ArrayList getTable(String tableName, int firstRow, int rowCount,	String byVars, String whereClause, Integer estimateId) throws ServiceException {
		if (log.isDebugEnabled())
			log.info("Entering getTable: " + tableName + " " + firstRow + "/"
					+ rowCount + " by " + byVars + whereClause + " estimateId="
					+ estimateId);
		// The setup code runs first and its log is checked, so a failed libname or setup throws
		// before any SQL is prepared.
		long startTime = System.currentTimeMillis();

		if (estimateId != null)
			initServerForEstimateResultsQuery(estimateId);
		else
			initServerForTableQuery();

		// Always look at all columns
		ArrayList rows = new ArrayList();
		PreparedStatement pStatement = null;
		Connection sqlConnection = null;
		ResultSet result = null;
		int columnCount = 0;
		// The leading space lets the clause follow the table name directly, so a non-empty clause
		// must begin with its own keyword, for example "where x>1".
		whereClause = " " + whereClause;
		String countRowsSql = "select count(*) from " + tableName + whereClause;
		String readTableSql = null;
		String sortingSql = null;
		try {
			sqlConnection = getSqlConnection();
			if (log.isDebugEnabled())
				log.info("COUNTSQL: " + countRowsSql);
			pStatement = sqlConnection.prepareStatement(countRowsSql);
			pStatement.setMaxFieldSize(32767);
			result = pStatement.executeQuery();
			// An empty result gives a count of 0.
			int outputRowCount = (result != null && result.next()) ? result.getInt(1) : 0;
			// Holds the total number of matching rows, not the size of the returned page.
			resultsCount = new Integer(outputRowCount);
			if (log.isDebugEnabled())
				log.info("Count: " + outputRowCount);
			// With zero matches no read is made, columnCount stays 0, and the method returns null
			// rather than an empty list.
			if (outputRowCount > 0) {
				
				// Use programmed sorting logic when a byVars value is given;
				// ignore byVars (but honor first and last rows) when byvars value is null or '' (not present), don't sort

				if (!StringUtil.isEmptyIgnoreSpace(byVars)) {
					// Create a view of the table in the requested order; "." means no ordering
					String orderBy = byVars.equals(".")? "" : " order by "+byVars;
					
					// The macro variables carry the page bounds into the session before the view
					// is created. split("\\.")[1] needs a two-level LIB.MEMBER name. For example,
					// RESULTS.T1 with byVars "score desc" creates WORK.T1_W ordered by score desc.
					sortingSql = "%let rul_first_row="+firstRow+";"
							  + "%let rul_row_count="+rowCount+";"
							  + "create view WORK." + tableName.split("\\.")[1] + "_W "
							  + "as select * from " + tableName
							  + whereClause + orderBy ;
					if (log.isDebugEnabled())
						log.info("SORTINGSQL: " + sortingSql);
					pStatement = sqlConnection.prepareStatement(sortingSql);
					pStatement.setMaxFieldSize(32767);
					// executeUpdate is used because the statement creates a view and returns no
					// rows.
					pStatement.executeUpdate(); // use Update since nothing returned by SQL

					// Read the requested rows from the table's _N counterpart
					readTableSql = "select * from " + tableName + "_N"
							+ whereClause;

				} else {

					// INFINITE_ROWS reads every matching row. Otherwise the dataset options select
					// the page: firstRow 11 with rowCount 10 gives firstobs=11 obs=20.
					if (rowCount == INFINITE_ROWS)
						readTableSql = "select * from " + tableName
							+ whereClause;
					else
						readTableSql = "select * from " + tableName
							+ " (firstobs=" + (firstRow) + " obs="
							+ (firstRow+rowCount-1) + ")" + whereClause;
				}

				if (log.isDebugEnabled())
					log.info("READSQL: " + readTableSql);
				pStatement = sqlConnection.prepareStatement(readTableSql);
				pStatement.setMaxFieldSize(32767);
				result = pStatement.executeQuery();
				if (result != null) {
					ResultSetMetaData rsMeta = result.getMetaData();
					columnCount = rsMeta.getColumnCount();

					while (result.next()) {
						Map cols = new HashMap();
						for (int i = 1; i <= columnCount; i++) {
							// Column names are upper-cased so callers can look them up
							// independently of the case in the table.
							String columnName = rsMeta.getColumnName(i)
									.toUpperCase();
							int type = rsMeta.getColumnType(i);
							switch (type) {
							case Types.CHAR:
								// Only trailing whitespace is removed, so leading spaces in
								// character values are kept.
								cols.put(columnName, result.getString(i).replaceAll("\\s*$","")	); // remove trailing spaces BUT NOT leading
								break;
							case Types.VARCHAR:
							case Types.CLOB:
								cols.put(columnName, result.getString(i).replaceAll("\\s*$","") ); // remove trailing spaces BUT NOT leading
								break;
							case Types.TINYINT:
							case Types.BIGINT:
							case Types.DECIMAL:
							case Types.INTEGER:
							case Types.SMALLINT:
							case Types.FLOAT:
							case Types.REAL:
							case Types.DOUBLE:
								double dbl = result.getDouble(i);
								// SAS missing numbers arrive as SQL null, which wasNull detects.
								// They are stored as null instead of 0.0; every other number
								// becomes a Double.
								cols.put(columnName, (result.wasNull()  ? null : new Double(dbl)));
								break;
							default:
								cols.put(columnName, result.getObject(i));
								break;
							}
						}
						rows.add(cols);
					}
					// Success is reported only for a non-empty first page, so paging through a
					// table logs once.
					if (rows != null && rows.size() > 0 && firstRow == 1
							&& RuleAbstractTest.iomMonitor != null)
						RuleAbstractTest.iomMonitor.logSuccess(getUserName(),
								"Read " + rows.size() + " rows,"+LF
										+ "readTableSql=" + readTableSql, false);
				}
			}
		} 
		catch (Throwable tbl) {
			String msg = "Get table " + tableName + " exception: readTableSql="+ readTableSql + " " 
						+ tbl + " "	+ ( StringUtil.isEmptyIgnoreSpace(byVars) ? "" : LF + "sortingSql=" + sortingSql );
			// A missing table is logged and reported as a null return, not as an exception. Other
			// failures go to the monitor and are rethrown with the server properties logged.
			if (msg.contains("does not exist")) {
				// A missing table yields null instead of an error
				log.error(msg);
				rows     = null;
				columnCount = 0;
			} else {
				if (RuleAbstractTest.iomMonitor != null)
					RuleAbstractTest.iomMonitor.logFailure(getUserName(), msg);
				log.error(msg + getSecureIomServerProperties() + " " + StringUtils.getPartialStackTrace(tbl,999));
				if (log.isDebugEnabled())
					tbl.printStackTrace();
				throw new ServiceException(msg, tbl);
			}
		} finally {
			// The statement and SQL connection are closed before close() releases the workspace
			// connector they depend on. Failures here are logged and not rethrown.
			try {
				if (pStatement != null)
					pStatement.close();
				if (sqlConnection != null)
					sqlConnection.close();
				close();
			} catch (Throwable tbl) {
				String msg = "Close table " + tableName + " exception:" + tbl;
				if (RuleAbstractTest.iomMonitor != null)
					RuleAbstractTest.iomMonitor.logFailure(getUserName(), msg);
				log.error(msg + StringUtils.getPartialStackTrace(tbl,999));
				if (log.isDebugEnabled())
					tbl.printStackTrace();
			}
		} 

		// Set i18n-friendly queue names in the rows
		if (columnCount > 0)
			RuleAbstractTest.rulesService.setI18nQueueName(rows);

		if (log.isDebugEnabled())
			log.info("Exiting getTable: " + tableName + " (" + whereClause
					+ ") rows/columns=" + rows.size() + "," + columnCount
					+ " in " + (System.currentTimeMillis() - startTime));

		// Null is returned for a missing table, for zero matching rows, and for a read that
		// produced no columns.
		return columnCount == 0 ? null : rows;
	}

	/** generate CMN_Run_SAS macro call to submit code. */
	private StringBuffer getSubmitFileStatements(String programPath, String resultsDirectory, String resultsFileName) throws ServiceException {
		// Builds a %CMN_Run_SAS call that runs the program file in the background and writes its
		// results to the given directory and file.
		SasBuffer sb = new SasBuffer();
		sb.appendComment("Run a SAS program in a file in the background");
		sb.appendLineEnd("%CMN_Run_SAS(");
		sb.appendLineEnd("  program_path="+programPath);
		sb.appendLineEnd(" ,results_dir="+resultsDirectory);
		sb.appendLineEnd(" ,results_file="+resultsFileName);
		sb.appendSasStmt(");");
		return sb.toStringBuffer();
	}

	/* generate CMN_Run_SAS macro call to submit catalog entry. */
	public StringBuffer getSubmitCatalogEntryStatements(
			String fullyQualifiedCatalogSpec, String resultsDirectory, String resultsFileName, 
			boolean clearDirectory, String fileToCopy
			) throws ServiceException {
		// Runs a program stored in a catalog entry through %CMN_Run_SAS. clear_dir is always
		// passed as 1 or 0; file_to_copy is added only when it is non-null.
		SasBuffer sb = new SasBuffer();
		sb.appendSasStmt("options mprint");
		sb.appendComment("Run a SAS program in the background");
		sb.appendLineEnd("%CMN_Run_SAS(");
		sb.appendLineEnd("  catalog_spec="+fullyQualifiedCatalogSpec);
		sb.appendLineEnd(" ,results_dir="+resultsDirectory);
		sb.appendLineEnd(" ,results_file="+resultsFileName);
		if (clearDirectory)
			sb.appendLineEnd(" ,clear_dir=1");
		else
			sb.appendLineEnd(" ,clear_dir=0");
		if (fileToCopy != null)
			sb.appendLineEnd(" ,file_to_copy="+fileToCopy);
		sb.appendSasStmt(");");
		return sb.toStringBuffer();
	}
	
	private void initServerForTableQuery() throws ServiceException {
		// Each query entry point runs the shared initialization plus its own SQL setup code, then
		// throws if that log contains errors.
		ILanguageService sasLanguage = initServerForWork( "", getSqlSetupCode().toString() );
		checkServerInitLog(sasLanguage);
	}

	public void initServerForEstimateResultsQuery(Integer estimateId) throws ServiceException {
		ILanguageService sasLanguage = initServerForWork( "", getEstimateSqlSetupCode(estimateId).toString() );
		checkServerInitLog(sasLanguage);
	}

	public void initServerForLookupListQuery(String lookupListLocation, Collection columns, String name, String inds) throws ServiceException {
		ILanguageService sasLanguage = initServerForWork( "", getLookupListSqlSetupCode(lookupListLocation, columns, name, inds).toString() );
		checkServerInitLog(sasLanguage);
	}

	/** Create a connection to the server if needed, create a SAS language service for work, initialize the server (create libref etc.), and submit the additionalStatements.
	 */
	private ILanguageService initServerForWork(String debugFlag, String additionalStatements) throws ServiceException {
		if (log.isDebugEnabled())
			log.info("Entering initServerForWork");

		ILanguageService sasLanguage;
		try {
			sasLanguage = getLanguageService();
			// The debug decision uses the instance field: mprint is submitted when debug logging
			// is on or when debugFlag is "1" after chomp.
			if (log.isDebugEnabled() || "1".equals(StringUtils.chomp(this.debugFlag)))
				sasLanguage.Submit(DEBUG_ENABLE_STATEMENT);

			// Initialize the server for work
			String startServerStmts = getServerInitializationStatements(
					log.isDebugEnabled() || "1".equals(StringUtils.chomp(this.debugFlag))
				  , false // don't validate estimation
				  , true  // set passwords
			);
			if (log.isDebugEnabled())
				log.info("InitServerForWork: " + hidePasswords(startServerStmts));
			// The initialization statements and the caller's statements go in one submission, so
			// the caller's code runs in the session those statements prepared.
			sasLanguage.Submit(startServerStmts + additionalStatements  );

		} catch (GenericError ge) {
			// IOM failures are wrapped in ServiceException; a ServiceException from
			// getLanguageService passes through unchanged.
			String msg = "Error initializing SAS server " + ge;
			if (RuleAbstractTest.iomMonitor != null)
				RuleAbstractTest.iomMonitor.logFailure(getUserName(), msg);
			log.error(msg + StringUtils.getPartialStackTrace(ge,999));
			if (log.isDebugEnabled())
				ge.printStackTrace();
			throw new ServiceException(msg, ge);
		}
		if (log.isDebugEnabled())
			log.info("Exiting initServerForWork");
		return sasLanguage;
	}

	private void checkServerInitLog(ILanguageService sasLanguage) throws ServiceException {
		if (log.isDebugEnabled())
			log.info("Entering checkServerInitLog " + sasLanguage);

		try {
			CarriageControlSeqHolder logCarriageControlHldr = new CarriageControlSeqHolder();
			LineTypeSeqHolder logLineTypeHldr = new LineTypeSeqHolder();
			StringSeqHolder logHldr = new StringSeqHolder();
			// Flushes the log produced by the initialization just submitted, so only that
			// submission's lines are checked.
			sasLanguage.FlushLogLines(maxLogLines, logCarriageControlHldr,
					logLineTypeHldr, logHldr);
			if (log.isDebugEnabled())
				log.warn("Received " + logHldr.value.length + " log lines of " + maxLogLines + " max");

			// See if SAS log from initializing server has errors; if so, stop and describe
			ArrayList messages = new ArrayList();
			// A line counts when it matches the SAS error pattern, or when it contains "does not
			// exist" after position 0. The "<br>" prefix formats each line for HTML display.
			for (int i = 0; i < logHldr.value.length; i++)
				if (SasLog.ERROR_PATTERN.matcher(logHldr.value[i]).lookingAt()
				 || logHldr.value[i].indexOf("does not exist") > 0)
					messages.add("<br>" + logHldr.value[i]);
			if (messages.size() > 0) {
				String msg = "Error initializing SAS IOM server. " + messages;
				if (RuleAbstractTest.iomMonitor != null)
					RuleAbstractTest.iomMonitor.logFailure(getUserName(), msg);
				log.error(msg + StringUtils.join(hidePasswords(logHldr.value), CRLF));
				throw new ServiceException(msg);
			} else {
				if (log.isDebugEnabled())
					log.info("SAS log from setting up SQL query: " + StringUtils.join(hidePasswords(logHldr.value),CRLF));
			}

		} catch (GenericError ge) {
			String msg = "Error checking SAS log after initializing server. "
					+ ge;
			if (RuleAbstractTest.iomMonitor != null)
				RuleAbstractTest.iomMonitor.logFailure(getUserName(), msg);
			log.error(msg + StringUtils.getPartialStackTrace(ge,999));
			if (log.isDebugEnabled())
				ge.printStackTrace();
			throw new ServiceException(msg, ge);
		}

		if (log.isDebugEnabled())
			log.info("Exiting checkServerInitLog");
	}

	public void initServerForSqlQuery() throws ServiceException {
		// Prepares the session without extra statements; callers then take getSqlConnection and
		// must call close() when finished.
		ILanguageService sasLanguage = initServerForWork( "", "" );
		checkServerInitLog(sasLanguage);
	}

	public void shutdown() {
		try {
			// Failures are only logged, so callers cannot tell whether the factory shut down.
			doWorkspaceFactory("shutdown");
		} catch (Throwable th) {
			log.error("Exception attempting to shutdown workspace factory " + th);
		}

	}

	public synchronized void destroy() {
		try {
			// Increment database semaphore to signal change in SAS IOM connection
			String semaphoreValue = InetAddress.getLocalHost().getCanonicalHostName() + RuleAbstractTest.applicationIdentifier + " " + new Date();
			try {
				// Updating the row changes its lastUpdateNumber. The insert handles the first
				// reset, when no row exists yet.
				rulesService.updateSemaphore("iom_reset_semaphore", semaphoreValue, getUserName()); 
			}
			catch (NoRecordsUpdatedException nrux) {
				log.warn("Inserting semaphore created for iom_reset_semaphore by "+semaphoreValue);
				rulesService.insertSemaphore("iom_reset_semaphore", semaphoreValue, "Used to propagate reset of IOM connection to all nodes in a cluster. Value contains application that last updated the semaphore.", getUserName());
			}

			// Always update the last known semaphore update number when we're told to reset instead of waiting for a get
			Map semaphore = rulesService.getSemaphore("iom_reset_semaphore");
			if (log.isDebugEnabled())
				log.info("Internal semaphore on reset: " + iomSemaphoreUpdateNumber + ", database: " + semaphore);
			// Recording the new number here means the next "get" on this node does not destroy the
			// factory a second time, while other nodes still see a change and rebuild theirs.
			iomSemaphoreUpdateNumber = (Integer) semaphore.get("lastUpdateNumber");

			// Regardless of semaphore, if we were told to reset then do so
			doWorkspaceFactory("destroy");
			// Clearing these forces the next "get" to reread configuration and OMR credentials
			// before creating a new factory.
			theConnectionFactory = null; // Force the creation of a new connection
			iomServerProperties = new Properties(); // Reloaded for the new connection
			omrLoginsList = null; // Reloaded for the new connection
		} catch (Throwable th) {
			log.error("Exception attempting to destroy workspace factory "
					+ th);
		}
	}

	/**
	 * Used to label monitor events and semaphore updates.
	 */
	protected abstract String getUserName();

	public abstract String getResultsTableName(boolean forHdfs)
			throws ServiceException;

	protected abstract StringBuffer getCancelProcessStatements()
			throws ServiceException;

	protected abstract StringBuffer getShowStatusStatements()
			throws ServiceException;

	protected abstract StringBuffer getSqlSetupCode();

	protected abstract StringBuffer getEstimateSqlSetupCode(int estimateId);

	protected abstract StringBuffer getLookupListSqlSetupCode(String lookupListLocation, Collection collectionList, String name, String inds);

	protected abstract void clearLogInfo();

	protected String getDecoratedLog(String[] sasLog) throws ServiceException {
		if (log.isDebugEnabled())
			log.info("Entering getDecoratedLog: " + sasLog.length);

		// Subclass log state is cleared first, so values from a previous log are not mixed with
		// this scan.
		clearLogInfo();

		SasLogRaptorImpl logBean = new SasLogRaptorImpl();
		
		logBean.setLogLines(sasLog);

		// One scan fills every cached result. This is why any lazy getter also populates the
		// others.
		errorCount    = logBean.getErrorCount();
		warningCount  = logBean.getWarningCount();
		errorMessages = logBean.getErrorMessages();
		resultsCount  = logBean.getResultsCount();
		generatedCode = logBean.getGeneratedCode();
		// The subclass prefix is added only when code was found, so an empty result stays "".
		if (generatedCode.length() > 0)
			generatedCode = getExtraGeneratedStatements() + generatedCode;

		if (log.isDebugEnabled())
			log.info("Exiting getDecoratedLog:  errors=" + errorCount
					+ " warnings=" + warningCount + " resultsCount="
					+ resultsCount + " SASlog=" + logBean.getDecoratedLog() + LF + LF);

		return logBean.getDecoratedLog();
	}

	protected void scanStatusCancelLog(String[] sasLog) throws ServiceException {
		if (log.isDebugEnabled())
			log.info("Entering scanStatusCancelLog: " + sasLog.length);

		// The return code is the largest of 12 for error lines, 8 for warning lines and the
		// numbers on __RC__ lines. For example, "__RC__ 4" plus a WARNING line gives 8.
		int rc = 0;
		String status = "", pid = "";
		for (int i = 0; i < sasLog.length; i++) {
			if (log.isDebugEnabled())
				System.out.println(sasLog[i]);
			if (SasLog.ERROR_PATTERN.matcher(sasLog[i]).lookingAt()) {
				rc = Math.max(rc, RC_ERROR);
				log.error("Error in SAS log during status/cancel request: " + sasLog[i] + LF + this.toString());
			} else if (SasLog.WARNING_PATTERN.matcher(sasLog[i]).lookingAt()) {
				rc = Math.max(rc, RC_WARNING);
				log.warn("Warning in SAS log during status/cancel request: " + sasLog[i]);
			} else if (sasLog[i].startsWith("__RC__")) {
				// substring(7) skips the six-character marker and one separator. Text that is not
				// an integer after it throws NumberFormatException.
				rc = Math.max(rc, Integer.parseInt(sasLog[i].substring(7)));
			} else if (sasLog[i].startsWith("__STATUS__")) {
				// __STATUS__ text is concatenated across lines, while the last __PID__ line wins.
				status += sasLog[i].substring(11);
			} else if (sasLog[i].startsWith("__PID__")) {
				pid = sasLog[i].substring(8);
			}
		}
		this.processStatus = status;
		this.pid = pid;
		this.rc = Integer.toString(rc);
		if (rc == RC_ERROR)
			log.error("Unexpected error in SAS log from status/cancel request: "
					+ StringUtils.toString(sasLog));

		if (log.isDebugEnabled())
			log.info("Exiting scanStatusCancelLog: " + this.rc + ", " + this.processStatus + ", "+ this.pid);

	}

	private IWorkspace getSasWorkspace() throws ServiceException {
		if (log.isDebugEnabled())
			log.info("Entering getSasWorkspace()");
		// Get a connection if none is held yet
		if (sasWorkspace == null) {
			if (connector == null) {
				// Makes sure the shared factory exists and honours any reset signalled through the
				// database semaphore before a connection is taken from it.
				doWorkspaceFactory("get");
				try {
					String username = (String) getIomServerProperties().get(
							"userName");
					String password = (String) getIomServerProperties().get(
							"password");
					String host = (String) getIomServerProperties().get("host");
					String port = (String) getIomServerProperties().get("port");
					String domain = (String) getIomServerProperties().get(
							"domain");
					// With user, password, host and port present, the connection uses direct
					// credentials. Otherwise, with user, password and domain present, it uses a
					// platform factory credential; anything else fails.
					if (!StringUtil.isEmptyIgnoreSpace(username)
							&& !StringUtil.isEmptyIgnoreSpace(password)
							&& !StringUtil.isEmptyIgnoreSpace(host)
							&& !StringUtil.isEmptyIgnoreSpace(port)) {
						if (log.isDebugEnabled())
							log.info("Get connector via direct connection: "
									+ getSecureIomServerProperties());
						connector = theConnectionFactory.getConnection(
								username, password);
					} else if (!StringUtil.isEmptyIgnoreSpace(username) 
							&& !StringUtil.isEmptyIgnoreSpace(password)
							&& !StringUtil.isEmptyIgnoreSpace(domain)) {
						if (log.isDebugEnabled())
							log.info("Get connector via logical workspace name: "
									+ getSecureIomServerProperties());
						// This path assumes the factory came from the logical-server branch of
						// doWorkspaceFactory, which creates a platform factory.
						connector = ((PlatformConnectionFactoryInterface) theConnectionFactory).getConnection(new PasswordCredential(username, password, domain));
					} else {
						throw new ServiceException(
								"Unable to connect to SAS workspace server because neither of user/host/port nor user/logicalWorkspaceServerName were specified: "
										+ getSecureIomServerProperties());
					}

				} catch (InvalidCredentialsException e) {
					throw new ServiceException(e.getMessage());
				} catch (ConnectionFactoryException e) {
					// This helper always throws, so the method never continues with a null
					// connector after a factory error.
					handleRootedTargetedException(e, e.getRootException(), e.getTargetException());
				}
			}
			// Only reached with a connector, because every failure above throws.
			sasWorkspace = IWorkspaceHelper.narrow(connector.getObject());
		}
		if (log.isDebugEnabled())
			log.info("Exiting getSasWorkspace(): " + sasWorkspace);
		return sasWorkspace;
	}

	private void handleRootedTargetedException(Exception e, Throwable rootException, Throwable targetException) throws ServiceException {
		// The message names the user and the masked server properties, and adds the root and
		// target causes when present. The method always ends by throwing ServiceException.
		StringBuffer sb = new StringBuffer("Unable to logon to SAS Workspace Server on behalf of user "+getUserName() + " using "+getSecureIomServerProperties()+" cause="+e.getMessage());
		e.printStackTrace();
		if (rootException != null) {
			String msg = "RootException: "+rootException.getMessage();
			sb.append(LF+msg);
			log.error(msg);
			rootException.printStackTrace();
		}
		if (targetException != null) {
			String msg = "TargetException: "+targetException.getMessage();
			sb.append(LF+msg);
			log.error(msg);
			targetException.printStackTrace();
		}
		throw new ServiceException(sb.toString());
	}

	public Connection getSqlConnection() throws ServiceException {
		// initServerForWork is called by initServerForTableQuery or
		// initServerForEstimateResultsQuery
		if (log.isDebugEnabled())
			log.info("Entering getSqlConnection()");
		Connection sqlConnection;
		try {
			// The SQL connection runs on this instance's workspace DataService. The caller must
			// close it before close() releases the connector.
			IDataService rio = getSasWorkspace().DataService();
			// Get a SQL connection based on the SAS service (only do it for reading)
			sqlConnection = new MVAConnection(rio, new Properties());
		} catch (Throwable tbl) {
			String msg = "Get SQL connection exception:" + tbl;
			if (RuleAbstractTest.iomMonitor != null)
				RuleAbstractTest.iomMonitor.logFailure(getUserName(), msg);
			log.error(msg + getSecureIomServerProperties() + StringUtils.getPartialStackTrace(tbl,999));
			if (log.isDebugEnabled())
				tbl.printStackTrace();
			throw new ServiceException(msg, tbl);
		}
		if (log.isDebugEnabled())
			log.info("Exiting getSqlConnection(): " + sqlConnection);
		return sqlConnection;
	}

	private ILanguageService getLanguageService() throws ServiceException {
		if (log.isDebugEnabled())
			log.info("Entering getLanguageService()");
		ILanguageService sasLanguage;
		try {
			// Any failure, including a ServiceException from getSasWorkspace, is reported to the
			// monitor and wrapped in a new ServiceException.
			sasLanguage = getSasWorkspace().LanguageService();
		} catch (Throwable th) {
			String msg = "Get language service exception " + th;
			if (RuleAbstractTest.iomMonitor != null)
				RuleAbstractTest.iomMonitor.logFailure(getUserName(), msg);
			log.error(msg + getSecureIomServerProperties()+ StringUtils.getPartialStackTrace(th,999));
			if (log.isDebugEnabled())
				th.printStackTrace();
			throw new ServiceException(msg, th);
		}
		if (log.isDebugEnabled())
			log.info("Exiting getLanguageService(): " + sasLanguage);
		return sasLanguage;
	}

	private synchronized ConnectionFactoryInterface doWorkspaceFactory(
			String operation) throws ServiceException {
		// The method lock is on the instance, but this class-level block serializes every
		// operation across instances. The nested destroy call from "get" reenters the same
		// monitor.
		synchronized (RuleAbstractTest.class) {
		if (log.isDebugEnabled())
			log.info("Entering doWorkspaceFactory(" + operation + "): "
					+ theConnectionFactory);

		if ("get".equals(operation)) {
			// See if another session has reset the workspace factory by comparing update numbers in the database to
			// the number we recorded locally the last time we read this number
			Map semaphore = rulesService.getSemaphore("iom_reset_semaphore");
			if (log.isDebugEnabled())
				log.info("Internal semaphore on get: "
						+ iomSemaphoreUpdateNumber + ", database: " + semaphore);
			// A missing or empty semaphore row skips the reset check and keeps any existing
			// factory.
			if (semaphore != null && semaphore.size() > 0) {
				Integer dataBaseUpdateNumber = (Integer) semaphore
						.get("lastUpdateNumber");
				// See if the stored number has changed since it was last read
				if (! dataBaseUpdateNumber.equals(iomSemaphoreUpdateNumber) ) {  
					// Record has changed so don't reuse the SAS IOM
					// connection; establish it next time
					if ( iomSemaphoreUpdateNumber != null) {
						log.warn("Resetting IOM connection because semaphore update number changed from "
										+ iomSemaphoreUpdateNumber
										+ " to "
										+ dataBaseUpdateNumber
										+ " ("+semaphore+")");
						doWorkspaceFactory("destroy");
					}
					iomSemaphoreUpdateNumber = dataBaseUpdateNumber;
				}
			}

			// Reuse the SAS IOM connection (if not resetting)
			if (theConnectionFactory == null) {
				// Get server particulars from database, then create connection
				// factory
				// using valid credentials from SAS OMR based on database
				// settings
				String userid = rulesService.getProperty("iom_userName");
				String password = rulesService.getProperty("iom_password");
				String host = rulesService.getProperty("iom_host");
				String port = rulesService.getProperty("iom_port");
				String serverName = rulesService.getProperty("iom_logical_workspace_server_name"); 
				// This local shadows the static authDomainName. Its value, defaulting to
				// DefaultAuth, goes into the domain property.
				String authDomainName = rulesService.getProperty("implementation_name", "DefaultAuth");

				// If no password is configured for the IOM user then look it up in the OMR
				if (!StringUtil.isEmptyIgnoreSpace(userid) 
						&& StringUtil.isEmptyIgnoreSpace(password)) {
					// A configured user with no configured password takes the password stored for
					// that user in the OMR credential list.
					password = getPasswordForUserFromOMR(userid, true);
				}

				// Blank values do not overwrite existing properties, so entries from an earlier
				// setIomServerProperties call can remain.
				setIomServerProperties(host, port, userid, password, serverName,
						authDomainName);

				// A host and port select a direct spawner connection, which takes precedence over
				// a logical server name.
				if (! (StringUtil.isEmpty(host) || StringUtil.isEmpty(port))) {
					log.info("Connecting to SAS IOM spawner directly: " + getSecureIomServerProperties());			
					try {
						Server server = new BridgeServer("440196d4-90f0-11d0-9f41-00a024bb830c", host, Integer.parseInt(port));
			
						Server[] servers = { server };
						Cluster cluster = new LoadBalancingCluster(servers);
			
						if (log.isDebugEnabled())
							log.info("IOM servers=" + StringUtils.toString(servers) + " cluster=" + cluster);
			
						// Create a Login object to represent the credential
						com.ralnoro.services.connection.Credential login = new PasswordCredential(userid, password);
						// The same single credential serves both as the puddle login and as its
						// only authorized user.
						Set authorizedLogins = new HashSet(1);
						authorizedLogins.add(login);
			
						Puddle puddle = new Puddle(cluster, login);
						puddle.setUserCredentials(authorizedLogins);
			
						// Create the Connection Factory Manager and return a configured Connection Factory
						ConnectionFactoryManager cxfManager = new ConnectionFactoryManager();
						ConnectionFactoryConfiguration cxfConfig = new ManualConnectionFactoryConfiguration(puddle);
						theConnectionFactory = cxfManager.getFactory(cxfConfig);

					} catch (ConnectionFactoryException e) {
						String msg = "Create connection factory exception:" + e;
						if (RuleAbstractTest.iomMonitor != null)
						RuleAbstractTest.iomMonitor.logFailure(getUserName(),msg);
						log.error(msg+ StringUtils.getPartialStackTrace(e,999));
						if (log.isDebugEnabled())
							e.printStackTrace();
					}

				} else if (!StringUtil.isEmptyIgnoreSpace(serverName)) {
					// Use the logical workspace server name, which names a
					// metadata object describing the server to which we
					// connect.
					log.info("Connecting to SAS logical workspace server: "
							+ getSecureIomServerProperties());
					// The metadata lookup needs the current user context from UserContextHolder;
					// without one, no factory can be built.
					UserContextInterface userContext = UserContextHolder.getUserContext();
					if (userContext == null) {
						throw new ServiceException(" Unable to access OMR because a UserContext is not available.");
					} else {
						RepositoryInterface repos = null;
						try {
							repos = userContext.getAuthRepository();

							// use filter to limit results to the named logical server
							Filter nameFilter = new Filter();
							nameFilter.setType("LogicalServer");
							FilterComponent nameComp = new FilterComponent("Name", 0, serverName);
							nameComp.setAggregation(0);
							nameFilter.setFilterComponent(nameComp);

							// Get the metadata for the LogicalWorkspaceServer
							List<Metadata> logicalServers = repos.search(nameFilter);
							// Exactly one logical server with that name must exist. Both failures
							// list the available workspace servers, and the catch below wraps them
							// again with a second listing.
							if (logicalServers == null || logicalServers.size() == 0) {
								throw new ServiceException(getLogicalWorkspaceServerRoster("No logical workspace server named "+ serverName	+ " was found",repos));
							} else if (logicalServers.size() != 1) {
								throw new ServiceException(getLogicalWorkspaceServerRoster("Too many ("+logicalServers.size()+") logical workspace servers named "									+ serverName+ " were found", repos));
							} else { 
								// Get the LogicalServer metadata object and use it to create the connection factory
								LogicalServerInterface logicalServer = (LogicalServerInterface) logicalServers.get(0);
								ConnectionFactoryConfiguration cxfConfig = new PlatformConnectionFactoryConfiguration(logicalServer);
								PlatformConnectionFactoryManager cxfManager = new PlatformConnectionFactoryManager();
								theConnectionFactory = cxfManager.getPlatformFactory(cxfConfig);
							}

						} catch (Exception ex) { 
							String msg = "Exception attempting to create connection factory to logical workspace server "						+ serverName+ " in repository " + repos + " "+ ex.getMessage()+ LF+ getLogicalWorkspaceServerRoster("", repos);
							log.error(msg);
							ex.printStackTrace();
							throw new ServiceException(msg, ex);
						}
					}

				} else {
					// The message shows the configured values with the password masked.
					String msg = "Unable to access SAS workspace server because neither IOM user/host/port nor user/logicalWorkspaceServerName were specified in configuration properties: "+"iom_userName"+"="+userid+", "
					             +"iom_password"+"="+getDisguisedPassword(password)+", "+"iom_host"+"="+host+", "+"iom_port"+"="+port+", "+"iom_logical_workspace_server_name"+"="+serverName;
					log.error(msg);
					throw new ServiceException(msg);
				}
				log.info("New workspace factory: " + theConnectionFactory);
			}
			
		} else if ("shutdown".equals(operation)) {
			if (theConnectionFactory == null) {
				log.info("No workspace factory to shutdown");
			} else {
				try {
					// "shutdown" and "destroy" differ only in the admin call. Both clear the
					// factory, the cached initialization statements and the OMR list, so the next
					// "get" rebuilds all of them.
					theConnectionFactory.getAdminInterface().shutdown();
				} catch (Throwable th) {
					String msg = "Shutdown connection exception:" + th;
					if (RuleAbstractTest.iomMonitor != null)
						RuleAbstractTest.iomMonitor.logFailure(getUserName(),
								msg);
					log.error(msg + StringUtils.getPartialStackTrace(th,999));
					if (log.isDebugEnabled())
						th.printStackTrace();
				}
				theConnectionFactory = null;
				serverInitializationStatements = null;
				omrLoginsList = null; // so it gets reloaded from authentication
										// server during reconnect 
				log.info("Workspace factory has been shutdown "	+ theConnectionFactory);
			}
			// Wakes the monitor thread so it can notice the change.
			if (RuleAbstractTest.iomMonitor != null)
				RuleAbstractTest.iomMonitor.interrupt();
			
			
		} else if ("destroy".equals(operation)) {
			if (theConnectionFactory == null) {
				log.info("No workspace factory to destroy");
			} else {
				try {
					theConnectionFactory.getAdminInterface().destroy();
				} catch (Throwable th) {
					String msg = "Destroy connection exception " + th;
					if (RuleAbstractTest.iomMonitor != null)
						RuleAbstractTest.iomMonitor.logFailure(getUserName(),
								msg);
					log.error(msg + StringUtils.getPartialStackTrace(th,999));
					if (log.isDebugEnabled())
						th.printStackTrace();
				}
				theConnectionFactory = null;
				serverInitializationStatements = null;
				omrLoginsList = null; // so it gets reloaded from authentication
										// server during reconnect
				log.info("Workspace factory has been destroyed " + theConnectionFactory);
			}
			if (RuleAbstractTest.iomMonitor != null)
				RuleAbstractTest.iomMonitor.interrupt();
		}
		
		if (log.isDebugEnabled())
			log.info("Exiting doWorkspaceFactory(" + operation + "): "
					+ theConnectionFactory);
		return theConnectionFactory;
		}
	}

	private static String getPasswordForUserFromOMR(String userid, boolean showDebug) throws ServiceException {
		String password = null;
		// The OMR list is loaded on first use and then reused until a factory shutdown or destroy
		// clears it.
		if (omrLoginsList == null ) loadOmrLoginsList();
		for ( Credential login : omrLoginsList ) {
			if ( showDebug )
				log.info("Comparing Credential username '" + login._username + "'" + " with username " + "'" + userid + "'");
			// Names are compared trimmed and ignoring case, so " Svc " matches "svc". The first
			// match wins.
			if( !login._username.trim().equalsIgnoreCase(userid.trim()) )
				continue;

			if ( showDebug )
				log.info("Matching credential found: omrUser=" + login._username.trim() + " user="+ userid.trim() + " "+login);
			// The password is returned as the identity gave it, not in its decoded form.
			password = login._asisPasswd; // Already in a format suitable for getting a connection
			break;
		}
		
		// No match, or a match with an empty password, is reported with the context user and auth
		// domain.
		if ( StringUtil.isEmpty(password) )
			throw new ServiceException("Unable to match user credentials for username '"+userid+"' with the list of userids in the same group as "+getUserContextName()+" for auth domain "+RuleAbstractTest.authDomainName); 
		
		return password;
	}

	private static String getUserContextName() throws AuthorizationException {
		UserContextInterface userContext = UserContextHolder.getUserContext();
		String userName;
		// Returns "" when there is no user context or when getName fails, so it can be used in
		// error messages.
		if (userContext != null) {
			try {
				userName = userContext.getName();
			} catch (Exception ex) {
				userName = "";
			}
		} else {
			userName = "";
		}
		return userName;
	}

	private static void loadOmrLoginsList() throws AuthorizationException,ServiceException {
		// Starts from an empty list. Any failure resets it to null so the next lookup tries again;
		// no identities leaves it empty.
		RuleAbstractTest.omrLoginsList = new ArrayList();

		// Get the user context so we can look up the identities of the
		// target authentication domain
		UserContextInterface userContext = UserContextHolder.getUserContext();
		if (userContext == null) {
			RuleAbstractTest.omrLoginsList = null;
			throw new ServiceException("Unable to access OMR because no UserContext is available and "+getSecureIomServerProperties());
		}

		try {
			RuleAbstractTest.authDomainName = rulesService.getProperty("implementation_name", "DefaultAuth"); 

			ServerInterface authServer = userContext.getAuthServer();
			log.info("UserContext connected to auth server at host=" +authServer.getHost()+" port="+authServer.getPort()+" domain="+authServer.getDomain());
			log.info(" Getting identities for UserContext " + userContext.getName()	+ " for authdomain=" + RuleAbstractTest.authDomainName);

			// Local admin mode is enabled for the domain before the identities are read.
			userContext.enableLocalAdminMode(RuleAbstractTest.authDomainName);
			List<UserIdentityInterface> identities = userContext.getIdentitiesByDomain(RuleAbstractTest.authDomainName, false, "");
			if (identities == null || identities.size() == 0) {
				log.error("No identities for UserContext " + userContext.getName() + " for authdomain " + RuleAbstractTest.authDomainName);
			} else {
				log.info("Found " + identities.size() + " identities for UserContext "	+ userContext.getName() + " for authdomain "	+ RuleAbstractTest.authDomainName);
				for ( UserIdentityInterface iden : identities ) {
					Object passwd = iden.getCredential();
					Object prin = iden.getPrincipal();
					// Each identity keeps its raw and decoded password. The raw form is the one
					// handed to connections.
					Credential credential = new Credential( prin.toString(), SasPasswordString.decode(passwd.toString()), passwd.toString() );
					log.info( "Found UserIdentity " + iden.getPrincipal()+": "+credential );
					omrLoginsList.add( credential );
				}
			}

		} catch (Exception e) {
			RuleAbstractTest.omrLoginsList = null;
			throw new ServiceException("Error getting credentials from OMR for UserContext="+userContext+" authDomain="+RuleAbstractTest.authDomainName+": "+e); 
		}

		log.info("Loaded omrLoginsList with "+(omrLoginsList == null? "." : ""+omrLoginsList.size())+" entries: "+StringUtils.toString(RuleAbstractTest.omrLoginsList) + " userContext="+getUserContextName()+ " authDomain="+ RuleAbstractTest.authDomainName);
	}

	private String getLogicalWorkspaceServerRoster(String msg,RepositoryInterface repos) throws ServiceException {
		if (msg == null)
			msg = "";
		// Without a repository the method throws instead of returning a listing.
		if (repos == null)
			throw new ServiceException("Null repository has no logical workspace servers: "+msg);
		StringBuffer sb = new StringBuffer(msg);
		sb.append(LF + "Available logical workspace servers are:");

		// For all workspace servers in the repository, write its name, type and description to the StringBuffer
		Filter typeFilter = new Filter();
		typeFilter.setType("LogicalServer");
		try {
			for (Iterator metaObj = repos.search(typeFilter).iterator(); metaObj.hasNext();) {
				LogicalServerInterface logServ = (LogicalServerInterface) metaObj.next();
				// Only logical servers whose type contains "Workspace" are listed, each with name,
				// type and description.
				if (logServ.getType().contains("Workspace")) {
					sb.append("\n\tName = " + logServ.getName() 
							+"\n\tType = " +logServ.getType()
							+"\n\tDesc = " +logServ.getDescription()
							+"\n");
				}
			}
		} catch (Exception ex) {
			log.error("Exception attempting to get a list of logical workspace server names from repository "+repos+LF+msg+"\n"+ex.getMessage()+LF+sb);
			throw new ServiceException(ex);
		}
		return sb.toString();
	}

	public void close() {
		if (log.isDebugEnabled())
			log.info("Entering SAS workspace connector close");
		if (connector != null) {
			try {
				connector.close();
			} catch (Throwable th) {
				String msg = "Close connection exception:" + th;
				if (RuleAbstractTest.iomMonitor != null)
					RuleAbstractTest.iomMonitor
							.logFailure(getUserName(), msg);
				log.error(msg);
			}
		}
		// Both references are cleared even when closing throws, so the next request always opens a
		// new connection.
		connector = null;
		sasWorkspace = null;
		if (log.isDebugEnabled())
			log.info("Exiting SAS workspace connector close");
	}

	/**
	 * Validate the entity's state before submit
	 */
	public ArrayList validateForSubmit() throws ServiceException {

		// Log entry state
		if (log.isDebugEnabled())
			log.info("Entering super.validate: " + this.toString());

		ArrayList errors = new ArrayList();
		// With setReturnNull(false), a missing message key yields Struts' marker text instead of
		// null.
		MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.creditfraud.rules.Resources");
		msgs.setReturnNull(false);

		// Test for lines that exceed the maximum line length
		List codeLines = new LinkedList(Arrays.asList( sasCode.replaceAll(CRLF, LF ).split(LF) ));
		boolean linesTooLong = false;
		String tooLongMsg = null;
		// Property rule_code_80_columns_ind indicates 80 is enforced rather than 256
		int lineMaxLen = "1".equals(rulesService.getProperty("rule_code_80_columns_ind")) ? CARD_IMAGE_LINE_LENGTH : NOCARDIMAGE_LINE_LENGTH;
		for (int i = 0; i < codeLines.size(); i++) {
			String line = ((String) codeLines.get(i)).replaceAll("\\s*$",""); // remove trailing spaces so they don't count toward the line length
			int transformedLength = -1; // flag value never causes error (useful to avoid the hassle of 'if' when we don't need to transform a name by macro processor)
			// The macro-transformed length is computed only when the raw line fits, so a positive
			// transformedLength means the transformation alone pushed the line over the limit. For
			// example, a 75-character line expanding to 85 with an 80 limit gets the
			// transformed-line message.
			if (line.length() > lineMaxLen 
			   || (transformedLength = CodeGenerator.transformUserVariablesToMacros(line).length()) > lineMaxLen) {
				// First offending line? If so then register all lines preceding it
				for (int j = 0; linesTooLong == false && j < i; j++)
					errors.add(Integer.toString(j + 1) + PAD + codeLines.get(j));
				errors.add(Integer.toString(i + 1) + PAD + codeLines.get(i)); // register this line
				if (transformedLength > 0) {
					tooLongMsg = ERROR_MESSAGE_PREFIX + msgs.getMessage("ruletest.error.transformed.line.long", Integer.toString(lineMaxLen), transformedLength);
				} else {
					String msgPrefix = ERROR_MESSAGE_PREFIX + msgs.getMessage("ruletest.error.line.long", Integer.toString(lineMaxLen), line.length());
					StringBuffer dashes = new StringBuffer();
					for (int c = 0; c < lineMaxLen + Integer.toString(i + 1).length() + PAD.length() - msgPrefix.length(); c++)
						dashes.append("-");
					tooLongMsg = msgPrefix + dashes + "^";
				}
				errors.add(tooLongMsg);
				linesTooLong = true;
			} else if (linesTooLong) {
				errors.add(Integer.toString(i + 1) + PAD + codeLines.get(i)); // register lines following an offending line
			}
		} // end error detection loop

		// The subsetting IF check runs only when every line fits the length limit.
		if (errors.size() == 0) {
			// Test for non-comment if without then on the same line or the next, since subsetting Ifs are unsupported
			String[] stmts = COMMENT_PATTERN.matcher(StringUtils.join(codeLines, BLANK_LF)).replaceAll(" ").split(";"); // join with blank-newline so lines can be counted per statement
			int lineCount = 0;
			for (int s=0; s<stmts.length; s++) {
				// lineCount becomes the 0-based line on which the current statement ends. For
				// "x=1;" then "if a>1;", the second statement has one break, so lineCount is 1.
				lineCount += Math.max(0, stmts[s].split(BLANK_LF).length-1);
				// Statements starting with "*" are SAS star comments and are skipped.
				if (StringUtils.chomp(stmts[s]).startsWith("*"))
					continue; // ignore comment that isn't within /* ... */
				String codeWithIfThensRemoved = IF_THEN_PAIR_PATTERN.matcher(stmts[s]).replaceAll(" ");
				if (IF_ALONE_PATTERN.matcher(codeWithIfThensRemoved).matches()) {
					// Every code line is listed, and the error follows the line where the
					// offending statement ends. Setting MAX_VALUE stops the error from repeating.
					for (int ll = 0; ll < codeLines.size(); ll++) {
						errors.add(Integer.toString(ll + 1) + PAD + codeLines.get(ll));
						if (ll >= lineCount) {
							errors.add(ERROR_MESSAGE_PREFIX + msgs.getMessage("ruletest.error.subsetting.if"));
							lineCount = Integer.MAX_VALUE;
						}
					}
					if (lineCount != Integer.MAX_VALUE)
						errors.add(ERROR_MESSAGE_PREFIX + msgs.getMessage("ruletest.error.subsetting.if")); // statement ended on last line
					// Only the first statement containing a subsetting IF is reported.
					break;
				}
			}
		}

		// The pattern accepts optional plus, digits and decimals, for example "10" or "2.5"; "MAX"
		// is accepted in any case.
		if (!POSITIVE_FLOAT_PATTERN.matcher(obsCount).matches()
			&& ! (obsCount.equalsIgnoreCase("MAX"))
			)
			errors.add(ERROR_MESSAGE_PREFIX + msgs.getMessage("ruletest.error.obsCount.bad", obsCount));

		if (!POSITIVE_FLOAT_PATTERN.matcher(debugFlag).matches())
			errors.add(ERROR_MESSAGE_PREFIX
					+ msgs.getMessage("ruletest.error.debugFlag.bad", debugFlag));

		// Log exit state
		if (log.isDebugEnabled())
			log.info("Exiting super.validate: errors=" + StringUtils.toString(errors));

		return errors;

	}

	public ArrayList validateForTableGet() throws ServiceException {
		// No checks are made before reading tables; the list is always empty.
		return new ArrayList();
	}

	/**
	 * Only the length of the SAS code is shown, not its text.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("SAS session content: ");

		sb.append(", sasCode.length=" + this.sasCode.length());
		sb.append(", logLines.count=" + (logLines == null ? 0 : logLines.length));
		sb.append(", generatedCode=" + (generatedCode == null ? "null"	: generatedCode));
		sb.append(", decoratedLog.length()=" + StringUtils.chomp(decoratedLog).length());
		sb.append(", errorCount=" + errorCount);
		sb.append(", warningCount=" + warningCount);
		sb.append(", obsCount=" + obsCount);
		sb.append(", resultsCount="	+ resultsCount);
		sb.append(", debugFlag=" + debugFlag);
		sb.append(", connector="	+ this.connector);
		sb.append(", pid=" + pid);
		sb.append(", rc=" + rc);
		sb.append(", status=" + processStatus);
		return sb.toString();
	}

	// Run SAS code that is independent of the users sasCode
	public void runStatements(StringBuffer statements) throws ServiceException {
		runStatements(statements.toString());
	}

	// Run SAS code that is independent of the users sasCode
	public void runStatements(String statements) throws ServiceException {
		// Log entry state
		if (log.isDebugEnabled())
			log.warn("Entering runStatements: " + statements.length() + CRLF + hidePasswords(statements));
		try {
			// Create connection to server if not shared from previous request within the receiving session, and initialize it if new 
			ILanguageService sasLanguage = initServerForWork( debugFlag, statements );
			CarriageControlSeqHolder logCarriageControlHldr = new CarriageControlSeqHolder();
			LineTypeSeqHolder logLineTypeHldr = new LineTypeSeqHolder();
			StringSeqHolder logHldr = new StringSeqHolder();
			sasLanguage.FlushLogLines(maxLogLines, logCarriageControlHldr, logLineTypeHldr, logHldr);
			if (log.isDebugEnabled())
				log.warn("Received " + logHldr.value.length + " log lines of " + maxLogLines + " max");
			logLines = hidePasswords(logHldr.value);
		} catch (Throwable th) {
			if (RuleAbstractTest.iomMonitor != null)
				RuleAbstractTest.iomMonitor.logFailure( getUserName(), "Run code exception:" + th );
			String msg = "Error encountered while using SAS language service " + th;
			log.error(msg + StringUtils.getPartialStackTrace(th,999));
			if (log.isDebugEnabled())
				th.printStackTrace();
			// A failure becomes a synthesized ERROR log with recovery advice instead of an
			// exception.
			logLines = getIomAdvice(msg);
		} finally {
			// Free the connection
			close();
		}
		// Only the status and cancel fields are cleared. The error and warning caches kept from an
		// earlier scan are not reset here.
		rc = null;
		pid = null;
		processStatus = null;
		if (log.isDebugEnabled())
			log.info("Exiting runStatements: " + logLines.length + CRLF + StringUtils.toString(logLines, CRLF));
	}

	public static String[] hidePasswords(String[] logLines) throws ServiceException {
		// Credentials are fetched on each call, which can load the OMR list when a stored password
		// is blank.
		String sorPassword = getCredentialsForDatabase(true).get("password");
		Map<String,String> rhwCredentials = getCredentialsForDatabase(false);
		String rhwPassword = rhwCredentials == null? null : rhwCredentials.get("password");
		return hidePasswords(logLines, sorPassword, rhwPassword);
	}

	/**
	 * The array is changed in place and returned. Every occurrence of each password is replaced
	 * with fresh random text, so the masked form differs from line to line.
	 */
	public static String[] hidePasswords(String[] logLines, String sorPassword, String rhwPassword) {
		for (int i = 0; i < logLines.length; i++) {
			if (rhwPassword != null)
				logLines[i] = logLines[i].replace( sorPassword, getDisguisedPassword(sorPassword) ).replace( rhwPassword, getDisguisedPassword(rhwPassword) );
			else
				logLines[i] = logLines[i].replace( sorPassword, getDisguisedPassword(sorPassword) );
		}
		return logLines;
	}

	public static String hidePasswords(String code) throws ServiceException {
		String sorPassword = getCredentialsForDatabase(true).get("password");
		Map rhwCredentials = getCredentialsForDatabase(false);
		// Without reporting-history credentials, only the system-of-record password is masked.
		if (rhwCredentials == null) 
			return code.replace(sorPassword, getDisguisedPassword(sorPassword));
		else {
			String rhwPassword = (String) rhwCredentials.get("password");
			return code.replace(sorPassword, getDisguisedPassword(sorPassword)).replace(rhwPassword, getDisguisedPassword(rhwPassword));	
		}
	}

	private String[] getIomAdvice(String msg) {
		ArrayList msgs = new ArrayList();
		// Each ": " starts a new "ERROR: " line inside the same entry, so "a: b" becomes two error
		// lines.
		msgs.add(ERROR_MESSAGE_PREFIX + msg.replaceAll(": ", ":"+LF+ERROR_MESSAGE_PREFIX)); 
		msgs.add(" ");
		msgs.add("To recover from this error, ask the system rules administrator to:");
		msgs.add(" 1. Click Actions > Reset SAS IOM Spawner Connection, then re-run SAS Code.");
		msgs.add(" 2. If that fails, restart the IOM spawner or workspace servers and repeat step #1.");
		return (String[]) msgs.toArray(new String[0]);
	}

	/**
	 * Build the statements that initialize the SAS workspace server
	 * @throws ServiceException 
	 */
	public static synchronized String getServerInitializationStatements(boolean debug, boolean validateEstimation, boolean setPasswords ) throws ServiceException {
		if (log.isDebugEnabled())
			log.info("Entering getServerInitializationStatements");

		Map sorCredentials = getCredentialsForDatabase(true);
		Map rhwCredentials = getCredentialsForDatabase(false);
		// Without reporting-history credentials, the literal text "null" is placed in its
		// environment option.
		String rhPass = rhwCredentials == null? "null" : (String)rhwCredentials.get("password");
		SasBuffer passwords = new SasBuffer() ;
		// The password options are rebuilt on every call and wrapped in nosource and source, so
		// these statements are not echoed into the log.
		if (setPasswords) {
			passwords.appendLineEnd(" ");
			passwords.appendSasStmt("options nosource");
			passwords.appendSasStmt("options set=RaptPWSOR '"+sorCredentials.get("password")+"'");
			passwords.appendSasStmt("options set=RaptPWRHW '"+rhPass+"'");
			passwords.appendSasStmt("options source");
			passwords.appendLineEnd("");
		}

		// The body is built once and cached until a factory shutdown or destroy clears it.
		// Property changes take effect only after such a reset.
		if (serverInitializationStatements == null) {
			if (log.isDebugEnabled())
				log.info("Create serverInitializationStatements");

			SasBuffer sb = new SasBuffer();
			// Override statements from configuration run before every other initialization
			// statement.
			String overrideStatements = rulesService.getProperty("estimation_and_rule_test_override_sas_statements" );
			if (! StringUtil.isEmptyIgnoreSpace( overrideStatements ) ) {
				log.info( "Override statements: " + overrideStatements );
				sb.appendLineEnd( overrideStatements );
			}

			sb.appendLineEnd("");

			sb.appendSasStmt("%put NOTE: Carry on regardless on &systcpiphostname using &sysuserid with SAS &sysvlong4 process &sysjobid");
			sb.appendSasStmt("options no$syntaxcheck obs=max replace nocardimage");

			/// Reinitialize macro store to inform server/work of catalog contents
			sb.appendLineEnd("");
			sb.appendComment("Allocate macro catalog using FCM_PROPERTY macro_catalog_directory_path");
			sb.appendSasStmt("options nomstored");
			// The compiled macro catalog is allocated as COMPILED and made the stored macro
			// source, so later macro calls resolve from it.
			String catalogPath = rulesService.getProperty("macro_catalog_directory_path");
			sb.appendSasStmt("libname COMPILED \"" + catalogPath + "\"");
			sb.appendSasStmt("options sasmstore=COMPILED mstored");

			/// Validate macro catalog
			sb.appendLineEnd("");
			sb.appendComment("Assure webapp version matches macro catalog version");
			sb.appendSasStmt("%RUL_Version_Check("+WEBAPP_VERSION+")");

			/// Locate lookup list data files
			sb.appendLineEnd("");
			sb.appendComment("Locate lookup list contents files");
			sb.appendSasStmt( "libname LRULES '"+rulesService.getLookupListLocationSas("ose",true)+"'" );
			sb.appendSasStmt( "%global AGE_LOOKUP_LIST_LOCATION");
			sb.appendSasStmt( "%UTL_Set_Macro_Variable(AGE_LOOKUP_LIST_LOCATION)");
			sb.appendSasStmt( "CARDS4");
			// The age lookup location is passed as in-stream data, split into continued lines of
			// 71 characters for the macro to read.
			sb.appendLineEnd( StringUtils.getContinuedString(rulesService.getLookupListLocationSas("age",true),71) );
			sb.appendLineEnd(";;;;");		
			sb.appendLineEnd(";;;;");		
			sb.appendSasStmt( "run");
			sb.append("");

			/// Supply database formatted library references or revert to default path names
			sb.appendComment("Establish external pathnames and data base connection info");
			sb.appendLineEnd("%RUL_Setup_Data_Persistence(");
			sb.appendLineEnd(  "  test_area_path="+rulesService.getResultDirectory("test_area_path"));
			sb.appendLineEnd( " ,system_of_record_user="+sorCredentials.get("user"));
			sb.appendLineEnd( " ,system_of_record_schema="+sorCredentials.get("schema"));
			sb.appendLineEnd( " ,system_of_record_database="+sorCredentials.get("database"));
			// Reporting-history parameters are passed only when those credentials exist.
			if (rhwCredentials != null) {
				sb.appendLineEnd( " ,reporting_history_engine="+ rhwCredentials.get("engine"));
				sb.appendLineEnd( " ,reporting_history_server="+rhwCredentials.get("server"));
				sb.appendLineEnd( " ,reporting_history_user="+rhwCredentials.get("user"));
				sb.appendLineEnd( " ,reporting_history_schema="+rhwCredentials.get("schema"));
				sb.appendLineEnd( " ,reporting_history_database="+rhwCredentials.get("database"));
			}
			sb.appendLineEnd( " ,estimate_results_dir_sasiom="+rulesService.getResultDirectory("estimate_results_dir_sasiom"));
			sb.appendSasStmt(")");

			/// Supply dummy model metadata for queries that refer to model parameters
			sb.appendLineEnd("");
			sb.appendComment("Supply empty model metadata");
			sb.appendSasStmt("%RUL_Simulate_Model_Metadata()");

			serverInitializationStatements = sb.toString();
		}

		/// Prepend debug, estimation validation and password statements to the cached statements
		StringBuffer sb = new StringBuffer();
		sb.append(debug? DEBUG_ENABLE_STATEMENT : "");
		sb.append(validateEstimation? VALIDATE_ESTIMATION_ENABLE_STATEMENTS : "");		
		sb.append(passwords);
		sb.append(serverInitializationStatements);

		if (log.isDebugEnabled()) log.info("Exiting getServerInitializationStatements: "+hidePasswords(sb.toString()));
		return sb.toString();
	}

	private static Map<String,String> getCredentialsForDatabase(boolean forSor) throws ServiceException{
		// Picks which named credential set to read from the rules service.
		String credentialsName = forSor? "systemOfRecord" : "reportingHistoryWarehouse";
		 
		Map credentials = rulesService.getDatabaseCredentials(credentialsName);
		// A missing credential set is returned as null; callers handle that only for the
		// reporting-history set.
		if (credentials == null)
			return credentials;
		
		String password = (String) credentials.get("password");
		String userid = ((String)credentials.get("user")).trim();
		
		// If no password is stored for the user then look it up in the OMR
		if (password == null || StringUtil.isEmptyIgnoreSpace(password)) {
			password = getPasswordForUserFromOMR(userid, false);
			if (password != null)
				credentials.put("password", password);
		}
		
		// A password that is still blank at this point is reported together with the size and
		// content of the OMR list.
		if (password == null || StringUtil.isEmptyIgnoreSpace(password)) {
			throw new ServiceException( credentialsName + " user "+userid+" could not be found in Metadata Repository credentials list (which has "+(omrLoginsList == null? "." : ""+omrLoginsList.size())+" entries): "
					+ StringUtils.toString(RuleAbstractTest.omrLoginsList) 
					+ " userContext="+getUserContextName()+" authDomain="+RuleAbstractTest.authDomainName);
		}
		
		return credentials;
	}

}
