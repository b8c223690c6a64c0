package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;
import com.ralnoro.finserv.creditfraud.mapper.validators.Validators;
import com.ralnoro.finserv.creditfraud.rules.DeleteEstimateResultsFailedException;
import com.ralnoro.finserv.creditfraud.rules.domain.Build;
import com.ralnoro.finserv.creditfraud.rules.domain.BuildItem;
import com.ralnoro.finserv.creditfraud.rules.domain.Builder;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationParameters;
import com.ralnoro.finserv.creditfraud.rules.domain.ListableVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependency;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependencyImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimateImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlot;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlotImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.service.saslog.SasLogHtmlRenderer;
import com.ralnoro.finserv.creditfraud.rules.service.saslog.SasLogParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.util.HtmlUtils;

/**
 * Estimator translates a set of real-time rules into a SAS program that
 * runs them against a history of transactions, identifying the rules that
 * would be triggered within a specified time frame.
 */
public class Estimator extends RuleTestBuilder implements Builder {

	private static final Class RF_CLASS = Estimator.class;
	private final Log log = LogFactory.getLog(getClass().getName());
	private RuleEstimateImpl estimate = null;
	private String resultsRootName = null;

	/**
	 * These are historical build items for pre-reqs found in every build of the sample, keyed by
	 * rule type. They are cleared at the start of each canUseTxnHistoryForEstimation call.
	 */
	private Map<RuleType, List<BuildItem>> historicalRulesByRuleType = new HashMap<RuleType, List<BuildItem>>();

	/** Filename prefix for both sas and log files */
	public static final String FILENAME_PREFIX = "estimate";

	public static final String DEPLOYMENT_FILE_NAME = "deployment.sas";

	/**
	 * This prefix marks a read failure. getSasCodeOrLog checks for it to decide whether to retry
	 * with a command.
	 */
	public static final String LOG_FILE_NOT_AVAILABLE_MESSAGE = "ERROR: File is not available for estimate number ";

	private static final String UNX_LINE_END_CHAR = "\n";
	private static final String WIN_LINE_END_CHARS = "\r\n";
	/**
	 * This is loaded lazily on the first pre-req that needs history and kept afterwards.
	 */
	private List<Build> transactionBuilds;
	private List<RuleItem> ruleFamily = new ArrayList<>();

	public EstimationExecutionPlan executionPlan = new EstimationExecutionPlan();

	/**
	 * These are the lowest and highest build numbers in the sample. startBuildId is compared with
	 * user variable birth builds.
	 */
	Integer startBuildId;
	Integer endBuildId;

	/**
	 * Inner Classs capturing the features of the execution plan established for
	 * fast execution of this Estimator instance.
	 */
	public class EstimationExecutionPlan {
		/** are we going to use historical transactions to run this estimate */
		public boolean canUseHistoricalTransactions = false;
		/** how many historical transactions are we going to use in this estimate */
		public Integer transactionCount = 0;

		/**
		 * The plan lists are filled only by canUseTxnHistoryForEstimation(true).
		 */
		public List<ListableVariable> variablesSetbyAuthRules = new ArrayList<ListableVariable>();
		public List<ListableVariable> variablesSetbyTestingRules = new ArrayList<ListableVariable>();
		public List<ListableVariable> variablesNotAvailableInSample = new ArrayList<>();
		public List<RuleItemListEntry> unsatisfiedDependenciesBaseRuleIds = new ArrayList<RuleItemListEntry>();
		public List<RuleItemListEntry> satisfiedByRuleInTesting = new ArrayList<RuleItemListEntry>();
		public Date startDate;

		public boolean hasROBUsage = false;

		/* helper functions */
		public String getRuleIdString(List<RuleItemListEntry> ruleList) {
			String delimiter = "";
			StringBuffer result = new StringBuffer();
			for (RuleItemListEntry rule : ruleList) {
				result.append(delimiter);
				result.append(rule.getBaseRuleId());
				delimiter = ", ";
			}
			return result.toString();
		}

		public String getVariableString(List<ListableVariable> varList) {
			String delimiter = "";
			StringBuffer result = new StringBuffer();
			for (ListableVariable var : varList) {
				result.append(delimiter);
				result.append(var.getFieldBusinessName());
				delimiter = ", ";
			}
			return result.toString();
		}
	}

	/** Used to name result files */
	private static final DecimalFormat Z7 = new DecimalFormat("0000000"); // used
																			// to
																			// format
																			// the
																			// estimation
																			// id

	public Estimator() throws ServiceException {
		super();
	}

	/**
	 * Initialize the estimator with the rules of interest and the estimation
	 * parameters
	 * 
	 * @param businessUnitId
	 * @param createUser
	 * @param parameters
	 * @throws ServiceException
	 */
	public void init(Long businessUnitId, String createUser, EstimationParameters parameters) throws ServiceException {
		super.init(businessUnitId, createUser, parameters);
		// A forced recalculation of user variables rules out history even when the sample has
		// transactions.
		if (parameters.isForceUserVariableRecalculation() != null && parameters.isForceUserVariableRecalculation()) {
			// override the ability to ask for an historical estimation
			useTxnHistoryForEstimation = false;
		}
		ruleFamily = (parameters.isExcludeTestingRules())
				? getRuleRepositoryService().getProdRulesInEstimationExecutionOrder(rulesOfInterest, businessUnitId)
				: getRuleRepositoryService().getRulesInEstimationExecutionOrder(rulesOfInterest, businessUnitId);

		// The result map must have the keys count, min_smh_build_num and max_smh_build_num as
		// Integers. A null count fails at 172.
		Map resultSet = getRulesService().getBuildInfoTransactionPeriod(rulesOfInterest, parameters.getStartGmtDate(),
				parameters.getEndGmtDate());
		executionPlan.transactionCount = (Integer) resultSet.get("count");
		startBuildId = (Integer) resultSet.get("min_smh_build_num");
		endBuildId = (Integer) resultSet.get("max_smh_build_num");

		if (executionPlan.transactionCount.intValue() == 0)
			useTxnHistoryForEstimation = false;

		// Parallelizing is turned on by default only for a history run with no explicit split
		// field. The transaction count must also exceed estimation_parallelize_when. If that
		// property is missing, no split is made.
		if (useTxnHistoryForEstimation && StringUtils.isEmpty(parameters.getParallelizeBy())) {
			// Set default multi threading value for large estimations
			Integer parallelizeWhen = getConfigurationService()
					.getSystemPropertyValueAsInteger("estimation_parallelize_when");
			if (parallelizeWhen != null && executionPlan.transactionCount.intValue() > parallelizeWhen.intValue()) {
				// This estimate will be split
				String splitField = getConfigurationService()
						.getSystemPropertyValue("estimation_default_transaction_split_field_name");
				if (!StringUtil.isEmpty(splitField))
					parameters.setParallelizeBy(splitField);
			}
		}
		// Thread count 0 means an unthreaded run that writes one log. Otherwise the count comes
		// from estimation_default_thread_count, defaulting to 1. getErrorMessages reads one log
		// per thread.
		if (StringUtils.isEmpty(parameters.getParallelizeBy())) { // no field to
																	// split by
			parameters.setThreadCount(0);
		} else {
			Integer nDefaultThreads = getConfigurationService()
					.getSystemPropertyValueAsInteger("estimation_default_thread_count");
			if (nDefaultThreads == null)
				nDefaultThreads = 1;
			parameters.setThreadCount(nDefaultThreads);
		}

		Boolean sortInSAS = getConfigurationService().getSystemPropertyValueAsBoolean("estimation_sort_in_sas");
		// The configured value overrides the request only when the property is set.
		if (sortInSAS != null)
			parameters.setSortInSas(sortInSAS);
	}

	protected Object getJobTrackingEntry(Long businessUnitId, String createUser, EstimationParameters parameters)
			throws ServiceException {
		// Create an estimate tracking entry to start tracking the estimate
		// progress
		estimate = new RuleEstimateImpl();

		// The force flag has three states: null gives a blank, true gives Force, false gives
		// NoForce.
		String forceParmValue = " ";
		if (parameters.isForceUserVariableRecalculation() != null)
			if (parameters.isForceUserVariableRecalculation())
				forceParmValue = "Force";
			else
				forceParmValue = "NoForce";

		// useSimulatedMEH is read here, before initDeployableRules may switch off history. So the
		// note reflects the state at submission.
		String calculateUserVariableNote = ResourceFactory.getString(RF_CLASS, "CalculateUserVariables") + " ";

		// Form a set of readable execution options
		String executionOptions = new StringBuilder()
				.append(useSimulatedMEH() ? calculateUserVariableNote : "")
				.append("NoRecon=" + parameters.getNoRecontactDays() + " ")
				.append(parameters.isDampenFirings() ? "Dampen " : "")
				.append(parameters.isReportPerRule() ? "PerRule " : "")
				.append(parameters.isReportPerFraudType() ? "PerFraud " : "")
				.append(parameters.isReportTotalCounts() ? "TotalCounts " : "")
				.append(pipeResultsToSummary ? "PipeSum " : "")
				.append(parameters.isReportRedistributableAlerts() ? "Redist " : "")
				.append(parameters.isCacheUserVars() ? "CacheVars " : "")
				.append(parameters.isSortInSas() ? "SASSort " : "")
				.append(parameters.isExcludeTestingRules() ? "ExcTest " : "")
				.append(parameters.isDebug() ? "Debug " : "")
				.append(parameters.getFiredTransactionsLimit() > 0
						? "FireLimit=" + parameters.getFiredTransactionsLimit() + " " : "")
				.append(parameters.getUserVariablePrimingValue() > 0
						? "PrimingValue=" + parameters.getUserVariablePrimingValue() + " " : " ")
				.append(parameters.getUserVariablePrimingValue() > 0
						? "PrimingUnits=" + parameters.getUserVariablePrimingUnits() + " " : " ").append("Sample=")
				.append(getMultiThreadAndSampleOptions()).append(" ").append(" ").append("KeyTypes=")
				.append(parameters.getRequestedAlertTypes()).append(" ").append("Acct=")
				.append(parameters.getFilterAccount()).append(" ").append(forceParmValue).append(" ")
				.append(parameters.getVersion() != null ? "Version=" + parameters.getVersion() + " " : "").toString();

		estimate.setOptions(executionOptions);
		estimate.setRangeStartDate(parameters.getStartGmtDate());
		estimate.setRangeEndDate(parameters.getEndGmtDate());
		estimate.setCreateUser(createUser);
		estimate.setStatus("Building");
		estimate.setName(parameters.getName().trim());
		estimate.setBusinessUnitId(businessUnitId);

		// Each rule row below reads estimate.getId(), so the estimate row is created first.
		dao.create("createEstimate", estimate);

		// Save the list of rules to be estimated in this job
		Map<String, Object> params = new HashMap<>();
		// rix is the 1-based position of the rule in rulesOfInterest.
		int rix = 1;
		for (RuleItem ruleOfInterest : rulesOfInterest) {
			List<Component> components = ruleOfInterest.getComponents();
			String accountValues = getComponentValueList("ACCOUNT", components, true);
			// ACTIVITY values leave out NAP, while the other component types keep it.
			String activityValues = getComponentValueList("ACTIVITY", components, false);
			String channelValues = getComponentValueList("CHANNEL", components, true);
			String authenticationValues = getComponentValueList("AUTHENTICATION", components, true);
			String customerValues = getComponentValueList("CUSTOMER", components, true);
			params.put("estimateId", estimate.getId());
			params.put("ruleId", ruleOfInterest.getId());
			params.put("rix", rix);
			params.put("createUser", this.createUser);
			params.put("accountValues", accountValues);
			params.put("activityValues", activityValues);
			params.put("channelValues", channelValues);
			params.put("authenticationValues", authenticationValues);
			params.put("customerValues", customerValues);
			dao.create("createEstimateRule", params);
			rix++;
		}
		log.info("Estimation " + estimate.getId() + " has been submitted for execution");
		return estimate;
	}

	/**
	 * This returns the values of components of the given type, joined by commas without spaces. It
	 * returns an empty string when none match. For example, ACCOUNT values A and NAP give "A,NAP",
	 * or "A" when includeNAP is false.
	 */
	private String getComponentValueList(String filterBy, List<Component> components, boolean includeNAP) {
		StringBuilder values = new StringBuilder();
		String seperator = "";
		for (Component component : components) {
			String type = component.getComponentType();
			String value = component.getComponentValue();
			if (type.equals(filterBy)) {
				if (includeNAP || (!value.equals("NAP"))) {
					values = values.append(seperator).append(value);
					seperator = ",";
				}
			}
		}
		return values.toString();
	}

	/**
	 * Write the generated code to a file
	 * 
	 * @throws ServiceException
	 */
	protected void putGeneratedCodeToFile() throws ServiceException {
		String resultsDirRoot = getRulesService().getResultDirectory("estimate_results_dir_webapp",
				"Missing value for property estimate_results_dir_webapp");
		// The separator follows the form of the configured path, not the local OS.
		String webSep = resultsDirRoot.contains("\\") ? "\\" : "/";
		// The name embeds the root name, e.g. deployment_E0000042.sas for estimate 42 if
		// getRootName yields E0000042.
		deploymentFileName = "deployment_" + this.getRootName() + ".sas";

		fileToDelete = resultsDirRoot + webSep + deploymentFileName;
		// write it to a local file
		try {
			if (log.isDebugEnabled())
				log.info("fileToDelete: " + fileToDelete);
			File f = new File(fileToDelete);
			FileUtils.writeStringToFile(f, generatedCode, (String) null); // null uses the
																	// JVM's default
																	// character set
		} catch (Exception e) {
			String msg = "Unable to create file " + fileToDelete;
			log.warn(msg, e);
			throw new ServiceException(
					new ResourceEntry("rules.ruleAction.buildService.createFileFailed.fmt.txt", new String[] { fileToDelete }),
					e);
		}

		// The SAS side may run on another OS, so both separator and line ends come from the form
		// of the SAS path. A backslash means Windows and CRLF.
		String resultsDir = getRulesService().getResultDirectory("estimate_results_dir_sasiom",
				"Missing value for property estimate_results_dir_sasiom");
		String sasSep = "/";
		String sasLineEnd = UNX_LINE_END_CHAR;
		if (resultsDir.contains("\\")) {
			sasSep = "\\";
			sasLineEnd = WIN_LINE_END_CHARS;
		}
		fileToCopy = resultsDir + sasSep + deploymentFileName;

		// Write an include statement for the deployment code
		String fileToInclude = resultsDir + sasSep + getRootName(getEstimateId()) + sasSep + deploymentFileName;
		// The abort macro runs before the include, so a missing deployment file stops the SAS job
		// instead of running without the rules.
		this.deploymentSasStatement = "%UTL_Abort_If_Not_Found(" + fileToInclude + ");" + sasLineEnd + "%include \""
				+ fileToInclude + "\" / source2;" + sasLineEnd;

		if (log.isDebugEnabled()) {
			log.info("fileToInclude: " + fileToInclude);
			log.info("fileToCopy: " + fileToCopy);
		}
	}

	/**
	 * Initialize the name of the directory where all information from the
	 * estimation should land. This value is needed when the estimation is run
	 * so generated sas code writes its data to the proper place.
	 */
	protected void setResultsPath() throws ServiceException {
		this.resultsDirectoryIomSas = getRulesService().getResultDirectory("estimate_results_dir_sasiom",
				"missingEstimationResultsFromSasProperty");
		// Once cached, the root name is returned by getResultsRootName. Before that it returns a
		// single blank.
		resultsRootName = getRootName(); // cache the value returned by
											// getRootName()
	}

	protected String getPurpose() {
		return "Generated code for estimation";
	}

	public String getEstimateTableName() {
		return "WDB2.FCM_ESTIMATE";
	}

	public String getJobHeaderCode() throws ServiceException {
		StringBuffer sb = new StringBuffer();
		sb.append("   %EST_HEADER(user_id = &rul_user_id").append(lineEnd);
		sb.append("          ,estimate_id = &est_estimate_id);");
		return sb.toString();
	}

	public String getJobTrailerCode() throws ServiceException {
		StringBuffer sb = new StringBuffer();
		sb.append("   %EST_TRAILER(user_id = &rul_user_id").append(lineEnd);
		sb.append("           ,estimate_id = &est_estimate_id);");
		return sb.toString();
	}

	protected Integer getEstimateId() {
		return estimate.getId();
	}

	public String getRootName() {
		if (log.isDebugEnabled())
			log.info("Get root name: " + estimate);
		return getRootName(estimate.getId());
	}

	public static String getRootName(Integer estimateId) {
		return "E" + getFormatedId(estimateId);
	}

	/**
	 * Compile a list of error message from the estimation log
	 */
	public List<String> getErrorMessages(Integer estimateId, String webAppResultsDir, String sasIomResultsDir,
			RulesService rulesService, Integer threadCount) throws ServiceException {
		List<String> errorMessages = new ArrayList<String>();
		int tt;
		// An unthreaded run has one log, estimate.log. Threaded runs have one log per thread.
		// Thread 1 has no number, so thread 3 reads estimate3.log. threadCount must not be null.
		if (threadCount.intValue() == 0) { // Unthreaded run writes a single log
			List<String> lines = getSasCodeOrLog(estimateId, webAppResultsDir, sasIomResultsDir, ".log", rulesService);
			for (int ll = 0; ll < lines.size(); ll++) {
				if (SasLog.ERROR_PATTERN.matcher(lines.get(ll)).lookingAt()
						&& !SasLog.ERROR_SUPPRESSION_PATTERN.matcher(lines.get(ll)).lookingAt())
					errorMessages.add(lines.get(ll));
			}
		}
		for (tt = 1; tt <= threadCount.intValue(); tt++) {
			String threadId = (tt == 1 ? "" : Integer.toString(tt));
			List<String> lines = getSasCodeOrLog(estimateId, webAppResultsDir, sasIomResultsDir, threadId + ".log",
					rulesService);
			for (int ll = 0; ll < lines.size(); ll++) {
				if (SasLog.ERROR_PATTERN.matcher(lines.get(ll)).lookingAt()
						&& !SasLog.ERROR_SUPPRESSION_PATTERN.matcher(lines.get(ll)).lookingAt())
					errorMessages.add(lines.get(ll) + " [Thread " + tt + "]");
			}
		}
		return errorMessages;
	}
	
	public com.ralnoro.finserv.creditfraud.rules.service.saslog.SasLog getLog(Integer estimationId, int logNumber) throws ServiceException {
		RulesService rulesService = getRulesService();
		// Log 1 maps to ".log" and log 3 to "3.log". getSasCodeOrLogViaFileIO adds the estimate
		// prefix.
		String logFilename = (logNumber==1? "" : logNumber)+".log";
		List<String> logLines = getSasCodeOrLog(estimationId, 
				rulesService.getResultDirectory("estimate_results_dir_webapp"),
				rulesService.getResultDirectory("estimate_results_dir_sasiom"),
				logFilename, rulesService);
		return new SasLogParser(logLines).parse();
	}

	public String getSasLog(Integer estimateId, String webAppResultsDir, String sasIomResultsDir,
			RulesService rulesService, String logNum) throws ServiceException {
		// Thread 1's log has no number in its file name.
		if ("1".equals(logNum)) // No number for Thread #1
			logNum = "";
		SasLogRaptorImpl sasLog = new SasLogRaptorImpl();
		sasLog.setLogLines(getSasCodeOrLog(estimateId, webAppResultsDir, sasIomResultsDir, logNum + ".log", rulesService)
				.toArray(new String[] {}));
		com.ralnoro.finserv.creditfraud.rules.service.saslog.SasLog newSasLog = new SasLogParser(sasLog.getLogLines()).parse();
		sasLog.warningCount = sasLog.getWarningCount(); // use old parser to get warning count 

		return new SasLogHtmlRenderer(newSasLog).renderAsString();
	}

	public String getSasCode(Integer estimateId, String webAppResultsDir, String sasIomResultsDir, RulesService rulesService)
			throws ServiceException {

		List<String> codeLines = getSasCodeOrLog(estimateId, webAppResultsDir, sasIomResultsDir, ".sas", rulesService);

		String deployedFile = "deployment_E" + Z7.format(estimateId) + ".sas";
		List<String> deployedLines = getSasCodeOrLog(estimateId, webAppResultsDir, sasIomResultsDir, deployedFile, rulesService);

		List<String> allLines = new ArrayList<String>();
		for (String codeLine : codeLines) {
			// The deployment include line becomes a SAS comment. Dropping its leading % gives
			// "%*include ...". The deployed file is then shown inline in blue, in bold.
			if (codeLine.startsWith("%include") && codeLine.contains("deployment_E")) {
				allLines.add(
						"<font color='blue'><b>\n%*" + HtmlUtils.htmlEscape(codeLine.substring(1)) + "</b>");
				for (String deployedLine : deployedLines)
					allLines.add(HtmlUtils.htmlEscape(deployedLine));
				allLines.add("<b>%* End generated rules file " + deployedFile + ";</b></font>\n");
			} else {
				// Every file line is HTML-escaped, so only the tags added here act as markup.
				allLines.add(HtmlUtils.htmlEscape(codeLine));
			}
		}
		return StringUtils.toString(allLines, "\n");
	}
	
	private List<String> getSasCodeOrLog(Integer estimateId, String webAppResultsDir, String sasIomResultsDir,
			String extension, RulesService rulesService) throws ServiceException {
		// SAS is taken to be on Windows when its results path has a backslash. The webapp OS comes
		// from os.name.
		boolean sasOnWindows = sasIomResultsDir.contains("\\");
		boolean webappOnWindows = System.getProperty("os.name").toLowerCase().contains("win");
		String windowsTailCommand = rulesService.getProperty("estimation_view_log_command");
		// The tail command keeps only the last estimation_max_log_lines lines (60000 if unset).
		// File IO reads the whole file.
		String unixTailCommand = "tail -" + rulesService.getNumericProperty("estimation_max_log_lines", 60000L);

		if (sasOnWindows) {
			// SAS is on Windows, so we read the file directly
			return getSasCodeOrLogViaFileIO(estimateId, webAppResultsDir, extension);
		}

		// SAS is on unix

		if (webappOnWindows && StringUtil.isEmptyIgnoreSpace(windowsTailCommand)) {
			// Webapp on windows but no command is configured to view the file.
			// We got to do some file IO.
			return getSasCodeOrLogViaFileIO(estimateId, webAppResultsDir, extension);
		}

		// Try file IO first; if the file is not available, fall back to
		// reading it with a command

		List<String> lines = getSasCodeOrLogViaFileIO(estimateId, webAppResultsDir, extension);
		// Only the not-available marker, written for an IOException, triggers the command
		// fallback. A missing file gives a different message at 524 and is returned as is.
		if (lines.size() > 0 && lines.get(0).startsWith(LOG_FILE_NOT_AVAILABLE_MESSAGE)) {
			// still unable to read the SAS source using file IO
			if (log.isDebugEnabled())
				log.info("Using 'tail' to access estimate" + extension);
			// Try again using tail
			if (webappOnWindows)
				return getSasCodeOrLogViaCommand(estimateId, sasIomResultsDir, extension, windowsTailCommand);
			return getSasCodeOrLogViaCommand(estimateId, webAppResultsDir, extension, unixTailCommand);
		}
		// We were able to read the file using file IO
		return lines;
	}

	private List<String> getSasCodeOrLogViaFileIO(Integer estimateId, String webAppResultsDir, String extension)
			throws ServiceException {
		List<String> lines = new ArrayList<String>();
		if (!StringUtil.isEmptyIgnoreSpace(webAppResultsDir)) { // Property
																// estimate_results_dir_webapp
																// is defined
			String sep = System.getProperty("file.separator");
			String nameExt;
			// The estimate prefix is added when the extension starts with "." or has one character
			// or only digits before it. ".log" becomes estimate.log and "10.log" becomes
			// estimate10.log. Other names such as deployment_E0000042.sas are used unchanged. The
			// extension must not be empty.
			if (extension.startsWith(".") || extension.substring(1).startsWith(".") || extension.matches("\\d+\\..*"))
				nameExt = FILENAME_PREFIX + extension;
			else
				nameExt = extension;
			String sasFileName = webAppResultsDir + sep + getRootName(estimateId) + sep + nameExt;
			try {
				FileInputStream theFile = new FileInputStream(sasFileName);
				BufferedReader theReader = new BufferedReader(new InputStreamReader(theFile));
				String line = null;
				while ((line = theReader.readLine()) != null)
					lines.add(line);
				theReader.close();
			} catch (FileNotFoundException fnfx) {
				lines.add("ERROR: File does not exist for estimate number " + estimateId + ": " + sasFileName);
			} catch (IOException iox) {
				lines.add(LOG_FILE_NOT_AVAILABLE_MESSAGE + estimateId + ": " + sasFileName);
				lines.add("ERROR: " + iox.getMessage());
			} catch (Throwable th) {
				throw new ServiceException(th);
			}
		} else {
			lines.add("ERROR: Property estimate_results_dir_webapp is not defined so the results for estimate "
					+ estimateId + " cannot be accessed.");
		}
		return lines;
	}

	private List<String> getSasCodeOrLogViaCommand(Integer estimateId, String resultsDir, String extension, String command)
			throws ServiceException {
		List<String> lines = new ArrayList<String>();

		if (!StringUtil.isEmptyIgnoreSpace(resultsDir)) {
			String sep = resultsDir.contains("\\") ? "\\" : "/";
			String nameExt;
			if (extension.startsWith(".") || extension.substring(1).startsWith(".") || extension.matches("\\d+\\..*"))
				nameExt = FILENAME_PREFIX + extension;
			else
				nameExt = extension;

			String sasFileName = resultsDir + sep + getRootName(estimateId) + sep + nameExt;

			String completeCommand = command + " " + sasFileName;
			// The first returned line is always the command that was run. Output follows it.
			lines.add(completeCommand);
			try {
				String[] cmds = StringUtil.parse(completeCommand);
				List<String> cmdList = new ArrayList<String>(Arrays.asList(cmds));
				// ProcessBuilder runs the parsed tokens directly, without a shell. Shell syntax in
				// the configured command is not interpreted unless the command itself starts a
				// shell.
				ProcessBuilder pb = new ProcessBuilder(cmdList);
				Process p = pb.start();
				BufferedReader inReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
				BufferedReader errReader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				String line = null;
				while ((line = inReader.readLine()) != null)
					lines.add(line);
				while ((line = errReader.readLine()) != null)
					lines.add("ERROR: " + line);
				inReader.close();
				errReader.close();
			} catch (IOException iox) {
				// On an IOException, the command, the not-available marker and the exception text
				// are put ahead of any output already read.
				lines.add(0, completeCommand);
				lines.add(1, LOG_FILE_NOT_AVAILABLE_MESSAGE + estimateId + ": " + sasFileName);
				lines.add(2, "ERROR: " + iox.getMessage());
			} catch (Throwable th) {
				throw new ServiceException(th);
			}
		} else {
			lines.add("ERROR: Property estimate_results_dir_webapp is not defined so the results for estimate "
					+ estimateId + " cannot be accessed.");
		}
		return lines;
	}

	/**
	 * Delete estimation files through the SAS server.
	 */
	private boolean deleteDirectory(File dir, String sasDir, String userName) throws ServiceException {
		RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(userName);
		// Files are removed by the SAS server using the SAS-side path. dir is only used in
		// messages. estimate must be set first because the messages read its id.
		sasServer.deleteDirectory(sasDir);

		// Any SAS error means failure. Warnings still count as success and are logged only at
		// debug level.
		if (!sasServer.getErrorCount().equals(new Integer(0))) {
			String msg = "Unable to delete estimation directory " + dir + " for " + estimate.getId() + ".\n"
					+ sasServer.getErrorMessages();
			log.warn(msg + "\n" + StringUtils.toString(sasServer.getLogLines(), "\n"));
			return false;
		} else {
			if (!sasServer.getWarningCount().equals(new Integer(0))) {
				if (log.isDebugEnabled())
					log.debug("Deletion of estimation directory " + dir + " for " + estimate.getId() + " got warnings.\n"
							+ sasServer.getDecoratedLog());
			}
			return true;
		}
	}

	/**
	 * Delete the result files (and delete the estimation kept in the estimation
	 * table).
	 * 
	 * @param estimate
	 *            Estimation to delete
	 * @param ignoreResultDeletionFailure
	 *            if true the estimation record is deleted even if the result
	 *            files cannot be
	 * @throws ServiceException
	 * @throws DeleteEstimateResultsFailedException
	 */
	public void delete(RuleEstimate estimate, boolean ignoreResultDeletionFailure, String userName, String estResultsDirSAS,
			String estResultsDirWebApp, String multiOrg) throws ServiceException, DeleteEstimateResultsFailedException {
		// The field is set because deleteDirectory's messages read estimate.getId().
		this.estimate = (RuleEstimateImpl) estimate;
		String sep = System.getProperty("file.separator");
		String sasSep = "/";
		// The webapp path uses the local separator, while the SAS path always uses "/". multiOrg
		// must not be null.
		String estDirWebApp = estResultsDirWebApp + sep + multiOrg.trim() + sep + getRootName(estimate.getId());
		String estDirSAS = estResultsDirSAS + sasSep + multiOrg.trim() + sasSep + getRootName(estimate.getId());
		File estDirFile = new File(estDirWebApp);

		// If the directory exists, delete it
		if (estDirFile.exists()) {
			boolean deleteWorked = deleteDirectory(estDirFile, estDirSAS, userName);

			// Delete the estimate if the directory was deleted or the failure
			// is to be ignored
			if (ignoreResultDeletionFailure || deleteWorked)
				dao.delete("deleteEstimate", estimate);

			// The directory delete failed: log it, and flag the error unless
			// it is to be ignored
			if (!deleteWorked) {
				String msg = "Unable to delete estimation results directory " + estDirWebApp
						+ " (the application container may not have permission to remove the directory and its files)";
				log.error(msg);
				if (!ignoreResultDeletionFailure)
					throw new DeleteEstimateResultsFailedException(msg);
			}
		} else {
			// No directory to delete, so just delete the estimate.
			dao.delete("deleteEstimate", estimate);
		}
	}

	/**
	 * Cancel this estimation
	 * 
	 * @param estimate
	 * @throws ServiceException
	 */
	public void cancel(RuleEstimate estimate, String userName) throws ServiceException {
		// The field is set so that this instance reports against the cancelled estimate.
		this.estimate = (RuleEstimateImpl) estimate;
		RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(userName);
		sasServer.cancelProcessById(estimate.getJobId());
		// Any SAS error becomes a ServiceException carrying the estimate id and SAS messages.
		// Warnings are logged only.
		if (!sasServer.getErrorCount().equals(new Integer(0))) {
			String msg = "Cancellation of estimation " + estimate.getId() + " failed.\n" + sasServer.getErrorMessages();
			log.warn(msg + "\n" + StringUtils.toString(sasServer.getLogLines(), "\n"));
			throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.cancelEstimationFailed.fmt.txt",
					new String[] { "" + estimate.getId(), sasServer.getErrorMessages() }));
		} else {
			if (!sasServer.getWarningCount().equals(new Integer(0))) {
				if (log.isDebugEnabled())
					log.debug("Cancellation of estimation " + estimate.getId() + " got warnings.\n"
							+ sasServer.getDecoratedLog());
			}
		}
	}

	public RuleEstimate getEstimate() {
		return estimate;
	}

	/**
	 * Get the root name of the results
	 * 
	 * @return
	 */
	protected String getResultsRootName() {
		return resultsRootName == null ? " " : resultsRootName;
	}

	/**
	 * buildId null means no build could be checked. resolvesToPresentDayRule is set for
	 * dependencies met by a Testing rule, or when a family member is chosen.
	 */
	public class UnsatisfiedDependency {
		public RuleItem ruleOfInterest;
		public Integer baseRuleId;
		public Integer buildId;
		public Date package_date;
		public RuleItem resolvesToPresentDayRule;
		public Build firstSeenInBuild;
	}

	/**
	 * This returns true when variableDep is not a variable-type rule and updates (updateInd "1") a
	 * variable whose id is in the candidate set. Each matching candidate variable is added to the
	 * list once, by equals.
	 */
	public boolean recordCandidateVariablesSetByAuthRule(RuleItem variableDep, Set<RuleVariable> candidateUsedVariables,
			List<RuleVariable> variableIdsSetbyAuthRules) {
		// Was this variable set by a rule that is not a variable type rule?
		boolean found = false;
		if (variableDep.getRuleType().isVariableType())
			return false;
		List<RuleVariable> variables = new ArrayList<RuleVariable>(variableDep.getUsedVariables());
		for (RuleVariable variable : variables)
			if (variable.getUpdateInd().equals("1")) {
				for (RuleVariable candidateVariable : candidateUsedVariables) {
					if (candidateVariable.getVariableId().intValue() == variable.getVariableId().intValue()) {
						found = true;
						if (!variableIdsSetbyAuthRules.contains(candidateVariable))
							variableIdsSetbyAuthRules.add(candidateVariable);
					}
				}
			}
		return found;
	}

	/**
	 * Decide whether a candidate variable has been set by a rule in testing
	 * 
	 * @param variableDep
	 * @param candidateUsedVariables
	 * @param variableIdsSetbyTestingRules
	 * @return
	 */
	public boolean recordCandidateVariablesSetByTestingRule(RuleItem variableDep,
			Set<RuleVariable> candidateUsedVariables, List<RuleVariable> variableIdsSetbyTestingRules) {
		// If it set a variable, is the rule a test rule?
		boolean found = false;
		// Only rules in the Testing workflow count here, whatever their rule type.
		if (variableDep.getWorkflow() != Workflow.TESTING)
			return false;

		List<RuleVariable> variables = new ArrayList<RuleVariable>(variableDep.getUsedVariables());
		for (RuleVariable variable : variables)
			if (variable.getUpdateInd().equals("1")) {
				for (RuleVariable candidateVariable : candidateUsedVariables) {
					if (candidateVariable.getVariableId().intValue() == variable.getVariableId().intValue()) {
						found = true;
						if (!variableIdsSetbyTestingRules.contains(candidateVariable))
							variableIdsSetbyTestingRules.add(candidateVariable);
					}
				}
			}
		return found;
	}

	/**
	 * Establish if we can use transactions to run this Estimation. Build a list
	 * of Builds to run, and a list of IDs of rules to include in the Estimation
	 * 
	 * @param onlyEvaluateROI
	 *            flag indicating whether we should accept the current set of
	 *            ROI, or expand the ROI to satify the needs of a valid
	 *            transaction history sample.
	 * @return true if transactions can be used to rapidly run this Estimation
	 */
	public boolean canUseTxnHistoryForEstimation(boolean onlyEvaluateROI) throws ServiceException {

		List<UnsatisfiedDependency> unsatsfiedPreReqsInTransactionSample = new ArrayList<UnsatisfiedDependency>();
		List<RuleDependency> haveEvaluatedThisPreReq = new ArrayList<RuleDependency>(); // optimization

		Map<Integer, List<Integer>> slotsPerBuild = new HashMap<Integer, List<Integer>>();

		HashSet<Integer> alreadyExaminedRoiIds = new HashSet<Integer>(); // optimization
		HashSet<Integer> alreadyExaminedUserVariableIds = new HashSet<Integer>();

		HashSet<Integer> includedFamilyMembersIds = new HashSet<Integer>();
		List<UnsatisfiedDependency> satisifedFromTesting = new ArrayList<UnsatisfiedDependency>();

		List<RuleVariable> variableIdsSetbyAuthRules = new ArrayList<RuleVariable>();
		List<RuleVariable> variableIdsSetbyTestingRules = new ArrayList<RuleVariable>();

		Build firstSeenInBuild = null;
		// Rules that already have firing bits assigned to them in the historical
		// transactions
		historicalRulesByRuleType.clear();

		if (onlyEvaluateROI)
			log.info("Determining an execution plan for this Estimation. Dont expand Rules of Interest");
		else
			log.info("Executing an estimation. May expand the Rules of Interest to satify dependencies.");

		boolean done = false;
		// This repeats until the rule family stops growing. Only execution mode (onlyEvaluateROI
		// false) sets done to false, by adding rules to rulesOfInterest. An evaluation therefore
		// makes a single pass.
		while (!done) {
			done = true; // If the family doesn't change, we'll be done.
			log.info("Check that all pre-reqs are satisfied by either the " + "Rules of Interest (ROI) or historical transactions");
			for (RuleItem ruleOfInterest : rulesOfInterest) {
				// Ids already examined are skipped, so later passes only examine rules of interest
				// added by the previous pass.
				if (alreadyExaminedRoiIds.contains(ruleOfInterest.getId())) {
					log.info("   ROI rule " + ruleOfInterest.getBaseRuleId() + "." + ruleOfInterest.getVersion() + " Pre-Reqs already examined");
					continue;
				}
				alreadyExaminedRoiIds.add(ruleOfInterest.getId());

				// Every rule of interest must be in ruleFamily by equals. Otherwise indexOf
				// returns -1 and get throws.
				RuleItem candidate = ruleFamily.get(ruleFamily.indexOf(ruleOfInterest));
				includedFamilyMembersIds.add(candidate.getId());
				Collection<RuleItem> variableDeps = candidate.getWeakDependencies();
				if (variableDeps == null || variableDeps.size() == 0) {
					log.info("   ROI rule " + ruleOfInterest.getBaseRuleId() + "." + ruleOfInterest.getVersion() + " in the "
							+ ruleOfInterest.getWorkflow().getState() + " folder has no variable Pre-reqs");

					// If we see that this ROI has defined or updated a variable,
					// dont execute fast
					if (recordCandidateVariablesSetByAuthRule(candidate, candidate.getUsedVariables(),
							variableIdsSetbyAuthRules)) {
						log.info("   ROI rule " + ruleOfInterest.getBaseRuleId() + "." + ruleOfInterest.getVersion()
								+ " both sets and uses a variable." + " ROI rule is of type "
								+ ruleOfInterest.getRuleType().toString() + " and is *not* a variable type rule. ");
						// In execution mode the first variable conflict ends the search and
						// history is not used. In evaluation mode the check continues so that
						// every offending variable can be listed.
						if (!onlyEvaluateROI)
							return false; // Estimation execution: dont try to
											// expand Family for variableDep
					}
				} else {
					log.info("   ROI rule " + ruleOfInterest.getBaseRuleId() + "." + ruleOfInterest.getVersion() + " in the "
							+ ruleOfInterest.getWorkflow().getState() + " has " + variableDeps.size() + " variable Pre-reqs");
					// Go through the pre-requisite variable rules ..
					for (RuleItem variableDep : variableDeps) {

						// If this variable requisite rule is in testing and
						// sets a used variable, dont execute fast
						if (recordCandidateVariablesSetByTestingRule(variableDep, candidate.getUsedVariables(),
								variableIdsSetbyTestingRules)) {
							log.info("   ROI rule " + ruleOfInterest.getBaseRuleId() + "." + ruleOfInterest.getVersion()
									+ " depends on variable rule:" + variableDep.getId() + " which is in testing, "
									+ "cannot use transaction history");
							if (!onlyEvaluateROI)
								return false; // Estimation execution: dont try
												// to expand Family for
												// variableDep
						}

						// If we see that this variable requisite rule has
						// defined or updated a variable, dont execute fast
						if (recordCandidateVariablesSetByAuthRule(variableDep, candidate.getUsedVariables(),
								variableIdsSetbyAuthRules)) {
							log.info("   ROI rule " + ruleOfInterest.getBaseRuleId() + "." + ruleOfInterest.getVersion()
									+ " depends on variable rule:" + variableDep.getId() + " which is of type "
									+ variableDep.getRuleType().toString() + " and is *not* a variable type rule");
							if (!onlyEvaluateROI)
								return false; // Estimation execution: dont try
												// to expand Family for
												// variableDep
						}
					}
				}

				// When only evaluating, record the variables that prevent using
				// the transaction sample and stop
				if (onlyEvaluateROI)
					if (!variableIdsSetbyAuthRules.isEmpty() || !variableIdsSetbyTestingRules.isEmpty()) {
						for (RuleVariable var : variableIdsSetbyAuthRules)
							try {
								executionPlan.variablesSetbyAuthRules
										.add(getRulesService().getVariable(var.getVariableId(), "V", false, null));
							} catch (OptimisticLockException e) {
								e.printStackTrace();
							}
						for (RuleVariable var : variableIdsSetbyTestingRules)
							try {
								executionPlan.variablesSetbyTestingRules
										.add(getRulesService().getVariable(var.getVariableId(), "V", false, null));
							} catch (OptimisticLockException e) {
								e.printStackTrace();
							}
						executionPlan.canUseHistoricalTransactions = false;
						return false;
					}

				// Check that the transaction history supports the user
				// variables used
				if (variableDeps != null && !variableDeps.isEmpty()) {
					Set<RuleVariable> vars = candidate.getUsedVariables();
					List<Integer> userVariableIds = new ArrayList<Integer>();

					for (RuleVariable var : vars) {
						if (var.getUserVarInd().equals("1"))
							userVariableIds.add(var.getVariableId());
					}

					List<UserVariable> userVariables = getRulesService().getUserVariableInfo(userVariableIds);
					for (UserVariable uv : userVariables) {
						if (alreadyExaminedUserVariableIds.contains(uv.getSegmentFieldId())) {
							log.info("   ROI userVariable " + uv.getFieldBusinessName() + " already examined");
							continue;
						}
						alreadyExaminedUserVariableIds.add(uv.getSegmentFieldId());
						Integer uvBirth = uv.getBuildId(); // deployment build
															// number
						if (uvBirth.intValue() > startBuildId.intValue()) {
							if (onlyEvaluateROI) {
								executionPlan.canUseHistoricalTransactions = false;
								try {
									executionPlan.variablesNotAvailableInSample
											.add(getRulesService().getVariable(uv.getSegmentFieldId(), "V", false, null));
								} catch (OptimisticLockException e) {
									e.printStackTrace();
								}
							}
							// The log messages treat a birth build of Integer.MAX_VALUE as not
							// deployed yet.
							if (uvBirth.intValue() >= Integer.MAX_VALUE) {
								log.info("   ROI userVariable " + uv.getFieldBusinessName() + "  born " + uvBirth + " has not been "
										+ "deployed yet. Therefore transaction sample does *not* support "
										+ "using this user variable ");
							} else {
								log.info("   ROI userVariable " + uv.getFieldBusinessName() + "  born " + uvBirth
										+ " which is after the starting build, " + startBuildId + " , of the "
										+ "trnasaction sample. Therefore sample does *not* support using "
										+ "this user variable ");
								if (onlyEvaluateROI) {
									Build uvBirthBuild = getRulesService().getBuild(uvBirth);
									// startDate keeps the latest creation time seen, so it is the
									// earliest date from which every blocking variable and
									// dependency would be present.
									if (executionPlan.startDate == null)
										executionPlan.startDate = uvBirthBuild.getCreateTimestamp();
									else if (executionPlan.startDate.before(uvBirthBuild.getCreateTimestamp()))
										executionPlan.startDate = uvBirthBuild.getCreateTimestamp(); // update
																										// the
																										// starting
																										// date
								}
							}
							return false;
						}
						log.info("   ROI userVariable " + uv.getFieldBusinessName() + "  born " + uvBirth
								+ " which is before the starting build, " + startBuildId + " , of the "
								+ "transaction sample. Therefore sample does support using "
								+ "this user variable ");
					}
				}

				// Determine if the ROI has 'hasRuleFired' dependencies. If so,
				// determine whether the historical transaction sample can
				// satisfy them or the ROI must expand
				List<RuleDependencyImpl> rulePreReqs = ruleOfInterest.getRuleDependencyList();
				if (rulePreReqs == null || rulePreReqs.size() == 0) {
					log.info("   ROI rule " + ruleOfInterest.getBaseRuleId() + "." + ruleOfInterest.getVersion() + " in the "
							+ ruleOfInterest.getWorkflow().getState() + " folder has no hasRuleFired Pre-reqs");
				} else {
					log.info("   ROI rule " + ruleOfInterest.getBaseRuleId() + "." + ruleOfInterest.getVersion() + " in the "
							+ ruleOfInterest.getWorkflow().getState() + " folder has " + rulePreReqs.size()
							+ " hasRuleFired Pre-Reqs which need examining");
				}

				int ii = 0;
				if (rulePreReqs != null)
				for (RuleDependency preRequisiteBaseRule : rulePreReqs) {
					ii++;

					// Repeats are detected with List.contains, that is by RuleDependency equals,
					// across all rules of interest and all passes.
					if (haveEvaluatedThisPreReq.contains(preRequisiteBaseRule)) {
						log.info("   Pre-req[" + ii + "] " + preRequisiteBaseRule.getBaseRuleId() + " has already been " + "evaluated");
						continue;
					} else
						log.info("   Examine Pre-req[" + ii + "] " + preRequisiteBaseRule.getBaseRuleId() + ":");

					haveEvaluatedThisPreReq.add(preRequisiteBaseRule);

					log.info("      Examine Rules of Interest (ROI): ");
					RuleItem preReqResolvesToRulesOfInterest = null;
					// A hasRuleFired pre-req is looked for in three places, in this order. First
					// among the rules of interest, then as a Testing version in the family, then
					// in every historical build.
					for (RuleItem rule : rulesOfInterest)
						if (rule.getBaseRuleId().equals(preRequisiteBaseRule.getBaseRuleId())) {
							preReqResolvesToRulesOfInterest = rule; // We found
																	// the rule
																	// that
																	// satisfies
																	// the
																	// dependency.
							log.info("         was satisfied by ROI " + rule.getBaseRuleId() + "." + rule.getVersion() + " from "
									+ rule.getWorkflow());
							break;
						} else {
							log.debug("         was *not* satisfied by ROI " + rule.getBaseRuleId() + "." + rule.getVersion() + " '"
									+ rule.getName() + "'");
						}

					if (preReqResolvesToRulesOfInterest == null) {
						log.info("         was *not* satisfied by any ROI");

						log.info("      Examine Testing Rules: ");
						RuleItem preReqResolvesToTestingRule = null;

						for (RuleItem familyMember : ruleFamily)
							if (familyMember.getBaseRuleId().equals(preRequisiteBaseRule.getBaseRuleId())
									&& familyMember.getWorkflow() == Workflow.TESTING) {
								preReqResolvesToTestingRule = familyMember;
								break;
							}

						if (preReqResolvesToTestingRule == null) {
							log.info("         was *not* satisfied by a version of the rule in Testing folder");

							// Try and resolve the pre-req using historical
							// transactions (ie Builds)
							if (transactionBuilds == null)
								transactionBuilds = getRulesService().getBuildsForTransactionPeriod(rulesOfInterest, startBuildId,
										endBuildId);

							// A pre-req counts as met by history only when its base rule is in
							// every build of the sample. If there are no builds, it is unmet.
							boolean rulePresentInAllBuilds = true;
							if (transactionBuilds.size() == 0) {
								log.info("      No historical transactions (ie builds) to examine");
								rulePresentInAllBuilds = false;

								UnsatisfiedDependency unsatisfiedDependency = new UnsatisfiedDependency();
								unsatisfiedDependency.ruleOfInterest = ruleOfInterest;
								unsatisfiedDependency.baseRuleId = preRequisiteBaseRule.getBaseRuleId();
								unsatisfiedDependency.buildId = null;
								unsatisfiedDependency.package_date = null;
								unsatsfiedPreReqsInTransactionSample.add(unsatisfiedDependency);

							} else {
								log.info("      Examining historical transactions belonging to: ");
								List<BuildItem> resolvedInThisBuild = new ArrayList<BuildItem>();
								for (Build build : transactionBuilds) {
									boolean rulePresentInThisBuild = false;
									log.info("      Build " + build.getId() + ":");
									int n = 1;
									for (BuildItem buildItem : build.getBuildItems()) {
										RuleItem ruleInBuild = buildItem.getRule();
										if (ruleInBuild.getBaseRuleId().intValue() == preRequisiteBaseRule.getBaseRuleId()
												.intValue()) {
											resolvedInThisBuild.add(buildItem);
											rulePresentInThisBuild = true;
											log.info("        " + (log.isDebugEnabled() ? "*" + n + ". " : " ")
													+ buildItem.getRule().getBaseRuleId() + "." + buildItem.getRule().getVersion()
													+ " '" + buildItem.getRule().getName() + "' Satifies dependency");
											// firstSeenInBuild is set once, for the first build
											// where any pre-req was found. Later pre-reqs do not
											// change it.
											if (firstSeenInBuild == null) {
												// This is the build we will
												// initialize the estimation
												// start date with.
												firstSeenInBuild = build;
											}
										} else {
											log.debug("         " + n + ". " + buildItem.getRule().getBaseRuleId() + "."
													+ buildItem.getRule().getVersion() + " '" + buildItem.getRule().getName() + "'");
										}
										n++;
									}
									if (rulePresentInThisBuild)
										continue;

									// Rule was *not* present in one of the
									// transaction builds.
									log.info("         This build's rules do *not* satisfy pre-req " + preRequisiteBaseRule.getBaseRuleId());
									log.info("         ROI will have to be expanded.");

									UnsatisfiedDependency unsatisfiedDependency = new UnsatisfiedDependency();
									unsatisfiedDependency.ruleOfInterest = ruleOfInterest;
									unsatisfiedDependency.baseRuleId = preRequisiteBaseRule.getBaseRuleId();
									unsatisfiedDependency.buildId = build.getId();
									unsatisfiedDependency.package_date = build.getCreateTimestamp();
									unsatsfiedPreReqsInTransactionSample.add(unsatisfiedDependency);
									rulePresentInAllBuilds = false;

									// Execution mode stops at the first build missing the rule.
									// Evaluation mode records every such build.
									if (!onlyEvaluateROI)
										break;
								}

								// All dependencies are resolved. Store the
								// information about this resolved dependency
								if (rulePresentInAllBuilds) {
									for (BuildItem buildItem : resolvedInThisBuild) {
										RuleType ruleType = buildItem.getRule().getRuleType();
										List<BuildItem> historicalBuildItems = historicalRulesByRuleType.get(ruleType);
										if (historicalBuildItems == null) {
											historicalBuildItems = new ArrayList<BuildItem>();
											historicalRulesByRuleType.put(ruleType, historicalBuildItems);
										}

										historicalBuildItems = historicalRulesByRuleType.get(ruleType);
										historicalBuildItems.add(buildItem);

										List<Integer> slots = slotsPerBuild.get(buildItem.getBuildId());
										if (slots == null) {
											slots = new ArrayList<Integer>();
											slotsPerBuild.put(buildItem.getBuildId(), slots);
										}
										Integer slot = buildItem.getRuleSlotId();
										slots.add(slot);
									}
								}
							}
						}
						else
						{
							// Dependency was satisfied by a rule in Testing
							log.info("         was satisfied by ROI " + preReqResolvesToTestingRule.getBaseRuleId() + "."
									+ preReqResolvesToTestingRule.getVersion() + " from " + preReqResolvesToTestingRule.getWorkflow());

							// Cache dependency findings
							UnsatisfiedDependency testingDependency = new UnsatisfiedDependency();
							testingDependency.resolvesToPresentDayRule = preReqResolvesToTestingRule;
							testingDependency.ruleOfInterest = ruleOfInterest;
							testingDependency.baseRuleId = preRequisiteBaseRule.getBaseRuleId();
							testingDependency.buildId = null;
							testingDependency.package_date = null;
							satisifedFromTesting.add(testingDependency);
						}
					} // testRule in ROI == null
				} // preRequisiteRule
			} // ROI

			// With nothing to add, done is still true, so this continue ends the while loop.
			if (satisifedFromTesting.size() <= 0 && unsatsfiedPreReqsInTransactionSample.size() <= 0)
				continue;

			log.info("In order to satisfy pre-reqs expand rule family to include:");
			if (satisifedFromTesting.size() > 0) {
				for (UnsatisfiedDependency preReqFromTesting : satisifedFromTesting) {
					// A Testing rule already in the family is not added again, even if several
					// rules of interest depend on it.
					if (includedFamilyMembersIds.contains(preReqFromTesting.resolvesToPresentDayRule.getId())) {
						log.info("  Pre-req " + preReqFromTesting.baseRuleId + " already satistifed by previously included "
								+ "testing rule " + preReqFromTesting.resolvesToPresentDayRule.getBaseRuleId() + "."
								+ preReqFromTesting.resolvesToPresentDayRule.getVersion());
						continue;
					}
					log.info("  Pre-req " + preReqFromTesting.baseRuleId + " satisfied by including testing rule "
							+ preReqFromTesting.resolvesToPresentDayRule.getBaseRuleId() + "."
							+ preReqFromTesting.resolvesToPresentDayRule.getVersion());
					includedFamilyMembersIds.add(preReqFromTesting.resolvesToPresentDayRule.getId());
					if (onlyEvaluateROI) {
						DataMapper mapper = new DataMapper();

						RuleItemListEntryImpl testingVersion = new RuleItemListEntryImpl();
						try {
							testingVersion = mapper.map(preReqFromTesting.resolvesToPresentDayRule, testingVersion,
									Validators.noop());
						} catch (ValidatorException e) {
							log.error("validation failed:" + e.getLocalizedMessage(), e);
						}
						// Evaluation mode only lists the Testing rule. Execution mode adds it to
						// rulesOfInterest and asks for another pass.
						if (!executionPlan.satisfiedByRuleInTesting.contains(testingVersion))
							executionPlan.satisfiedByRuleInTesting.add(testingVersion);
					} else {
						rulesOfInterest.add(preReqFromTesting.resolvesToPresentDayRule);
						done = false; // Members added. Do another round of
										// family examination
					}
				}
				satisifedFromTesting.clear();
			}

			if (unsatsfiedPreReqsInTransactionSample.size() > 0) {
				for (UnsatisfiedDependency unsatisfiedDependency : unsatsfiedPreReqsInTransactionSample) {
					if (unsatisfiedDependency.buildId != null) // dependency was
																// not satisfied
																// by rules in
																// the specified
																// build
						log.info("   In Build " + unsatisfiedDependency.buildId + " Pre-req " + unsatisfiedDependency.baseRuleId
								+ " is satisfied by the addition of: ");
					else
						log.info(
								"   In ALL Builds Pre-req " + unsatisfiedDependency.baseRuleId + " is satisfied by the addition of: ");
					// ruleFamily is in execution order, so the first family member with the base
					// rule id is the version chosen.
					for (RuleItem candidateRule : ruleFamily) { // might be
																// included
						if (candidateRule.getBaseRuleId().equals(unsatisfiedDependency.baseRuleId)) {
							// This version of the rule satisfies the
							// dependency.
							// It might already be in the ROI!
							unsatisfiedDependency.resolvesToPresentDayRule = candidateRule;
							if (includedFamilyMembersIds.contains(candidateRule.getId())) {
								log.info("      already satistifed by previously included rule " + candidateRule.getBaseRuleId() + "."
										+ candidateRule.getVersion());
								break;
							}
							log.info("      satisfied by including rule " + candidateRule.getBaseRuleId() + "."
									+ candidateRule.getVersion() + " from " + candidateRule.getWorkflow().getState());
							includedFamilyMembersIds.add(candidateRule.getId());
							if (onlyEvaluateROI) {
								DataMapper mapper = new DataMapper();

								RuleItemListEntryImpl testingVersion = new RuleItemListEntryImpl();
								try {
									testingVersion = mapper.map(unsatisfiedDependency.resolvesToPresentDayRule, testingVersion,
											Validators.noop());
								} catch (ValidatorException e) {
									e.printStackTrace();
								}

								if (!executionPlan.unsatisfiedDependenciesBaseRuleIds.contains(testingVersion))
									executionPlan.unsatisfiedDependenciesBaseRuleIds.add(testingVersion); // add
																											// this
																											// PreReq
																											// to
																											// the
																											// list
								if (firstSeenInBuild != null) {
									if (executionPlan.startDate == null)
										executionPlan.startDate = firstSeenInBuild.getCreateTimestamp();
									else if (executionPlan.startDate.before(firstSeenInBuild.getCreateTimestamp()))
										executionPlan.startDate = firstSeenInBuild.getCreateTimestamp(); // update
																											// the
																											// starting
																											// date
								}
							} else {
								rulesOfInterest.add(candidateRule);
								done = false; // rule family changed. ROI should
												// be examined against the
												// updated family
							}
							break;
						} else {
							log.debug(
									"      rule " + candidateRule.getBaseRuleId() + "." + candidateRule.getVersion()
											+ " does *not* satify pre-req " + unsatisfiedDependency.baseRuleId);

							if (onlyEvaluateROI && unsatisfiedDependency.resolvesToPresentDayRule != null) {
								DataMapper mapper = new DataMapper();

								RuleItemListEntryImpl testingVersion = new RuleItemListEntryImpl();
								try {
									testingVersion = mapper.map(unsatisfiedDependency.resolvesToPresentDayRule, testingVersion,
											Validators.noop());
								} catch (ValidatorException e) {
									e.printStackTrace();
								}

								if (!executionPlan.unsatisfiedDependenciesBaseRuleIds.contains(testingVersion))
									executionPlan.unsatisfiedDependenciesBaseRuleIds.add(testingVersion); // add
																											// this
																											// PreReq
																											// to
																											// the
																											// list

							}
						}
					}
				}
				unsatsfiedPreReqsInTransactionSample.clear();
			}
		} // while loop until ROI and rule family dependencies are satisfied.

		if (onlyEvaluateROI) {
			// History is usable only if no dependency had to be met by a Testing rule or by
			// widening the rules of interest.
			executionPlan.canUseHistoricalTransactions = (executionPlan.unsatisfiedDependenciesBaseRuleIds.isEmpty()
					&& executionPlan.satisfiedByRuleInTesting.isEmpty());
			return executionPlan.canUseHistoricalTransactions;
		}

		log.info("All hasRuleFired pre-reqs satisfied.");

		// Resolve any slot conflicts otherwise the SAS hash objects will have
		// collisions

		Set<Map.Entry<Integer, List<Integer>>> transactionBuildEntries = slotsPerBuild.entrySet();

		// Sort the slots of each build
		for (Map.Entry<Integer, List<Integer>> buildEntry : transactionBuildEntries) {
			List<Integer> slots = buildEntry.getValue();
			if (slots != null)
				Collections.sort(slots);
		}

		// Resolve slot conflicts, by relocating rules
		if (!resolveRuleFiredSlotConflicts(slotsPerBuild, rulesOfInterest))
			return false;

		log.info("Candidate Rules to execute (+) and not to execute (-):");
		int ii = 0;
		List<RuleItem> updatedRuleFamily = new ArrayList<RuleItem>();
		// updatedRuleFamily keeps the execution order of ruleFamily and drops members that were
		// never included.
		for (RuleItem candidate : ruleFamily) {
			ii++;
			if (includedFamilyMembersIds.contains(candidate.getId())) {
				log.info("   +" + ii + ". " + candidate.getBaseRuleId() + "." + candidate.getVersion() + " '" + candidate.getName()
						+ "'");
				updatedRuleFamily.add(candidate);
			} else
				log.info("   -" + ii + ". " + candidate.getBaseRuleId() + "." + candidate.getVersion() + " '" + candidate.getName()
						+ "'");
		}

		// Update the rule family with the rules selected in the while loop
		// above
		ruleFamily.clear(); // flush all their previous values
		ruleFamily.addAll(updatedRuleFamily); // merge in the current candidate
												// rules of interest + pre-reqs

		return true;
	}

	/**
	 * Relocate rules of interest whose rule fired slot collides with a slot
	 * used by a rule in the historical builds.
	 * 
	 * @param slotsPerBuild
	 *            sorted slots in use, per build
	 * @param rulesInRulesOfInterest
	 *            set of rules put forward to be part of the rule family.
	 * @return true if rules were successfully relocated. A rule cannot be
	 *         relocated if there are no slot available
	 */
	protected boolean resolveRuleFiredSlotConflicts(Map<Integer, List<Integer>> slotsPerBuild,
			List<RuleItem> rulesInRulesOfInterest) {
		boolean conflictsFound = false;
		Integer tenantRootMultiOrg = getTenantRootMultiOrgNode().getId();

		// If no pre-req was resolved from historical builds, no rule can collide with history, so
		// the method reports success without touching any rule.
		if (slotsPerBuild == null || slotsPerBuild.size() == 0)
			log.debug("No Pre-req resolve to rules in historical transactions... hence no rule fired bit conflicts.");
		else {
			if (rulesInRulesOfInterest == null || rulesInRulesOfInterest.size() == 0) {
				log.debug("No Pre-req resolve to rules of interest... hence no rule fired bit conflicts.");
				return true;

			} else {
				log.debug("Resolve any rule fire Bit Conflicts");
				for (RuleItem baseRuleEntry : rulesInRulesOfInterest) {
					// Slots are compared only for the tenant root multi-org node, which matches
					// the tenant id written back at 1329.
					int slot = baseRuleEntry.getRuleFiredSlot(tenantRootMultiOrg).getId();
					Set<RuleType> ruleTypes = historicalRulesByRuleType.keySet();
					for (RuleType ruleType : ruleTypes) {
						List<BuildItem> buildItems = historicalRulesByRuleType.get(ruleType);
						for (BuildItem buildItem : buildItems) {
							RuleItem buildRule = buildItem.getRule();
							int buildRuleSlot = buildItem.getRuleSlotId();
							// A clash needs the same slot and a different rule id. When a rule of
							// interest also appears in a historical build, that is not a clash.
							if (buildRuleSlot == slot && buildRule.getId().intValue() != baseRuleEntry.getId().intValue()) {
								// Collison Detected
								log.debug("Collision in build " + buildItem.getBuildId() + " over slot " + slot + " between ROI "
										+ baseRuleEntry.getBaseRuleId() + "." + baseRuleEntry.getVersion() + " and "
										+ buildRule.getBaseRuleId() + "." + buildRule.getVersion());
								int relocationCandidate = 0;
								boolean relocated = false;
								List<Integer> slots = slotsPerBuild.get(buildItem.getBuildId());
								for (Integer s : slots) {
									// The slots list was sorted before this call, so the first
									// position where the slot differs from its index is the lowest
									// free slot. For example, slots [0, 1, 3] give candidate 2,
									// and slots [1, 2] give candidate 0. Only the slots of the
									// build where the collision was seen are searched.
									if (s != relocationCandidate) { // relocate
																	// rule to
																	// unused
																	// slot
										log.debug("   ROI " + baseRuleEntry.getBaseRuleId() + "." + baseRuleEntry.getVersion()
												+ " relocated to slot " + relocationCandidate);
										relocated = true;
										conflictsFound = true;
										break;
									}
									relocationCandidate++;
								}
								// With contiguous slots such as [0, 1, 2] there is no gap, and the
								// method stops here with false. Rules relocated earlier in the
								// loop keep their new slots.
								if (!relocated)
									return false; // reallocation attempt failed!
								slots.add(relocationCandidate);
								Collections.sort(slots);

								// Adjust slots
								List<RuleFiredSlot> ruleFiredSlots = new ArrayList<RuleFiredSlot>();
								RuleFiredSlot f = new RuleFiredSlotImpl();
								f.setTenantMultiOrgId(tenantRootMultiOrg);
								f.setId(relocationCandidate);
								ruleFiredSlots.add(f);
								// This replaces every rule fired slot of the rule with a single
								// slot for the tenant root multi-org node.
								baseRuleEntry.setRuleFiredSlots(ruleFiredSlots);
							}
						}
					}
				}
				if (!conflictsFound)
					log.debug("   No conflicts where found");
				return true; // So long as we were able to relocate rules.
			}
		}
		return true; // Nothing to do
	}

	/**
	 * Initialize the rules cache and user variable cache with rules obtained
	 * from the estimation rule family.
	 * 
	 * @param businessUnitId
	 * @throws ServiceException
	 */
	@Override
	protected void initDeployableRules(Long businessUnitId) throws ServiceException {
		if (log.isDebugEnabled())
			log.info("initDeployableRules: excludeTestingRules=" + parameters.isExcludeTestingRules());

		if (useTxnHistoryForEstimation) {
			// This may add rules to rulesOfInterest and trims ruleFamily to the included members.
			// It must run before ruleFamily is read below.
			boolean canUseTxnHistoryForEstimation = this.canUseTxnHistoryForEstimation(false); 
			if (!canUseTxnHistoryForEstimation) {
				useTxnHistoryForEstimation = false;
				log.info("Transaction History does not support estimation.");
			}

			// Determine userReference variables
			if (useTxnHistoryForEstimation) {
				List<Integer> usedVariableIds = new ArrayList<>();
				for (RuleItem rule : ruleFamily) {
					Set<RuleVariable> ruleVariables = rule.getUsedVariables();
					for (RuleVariable ruleVar : ruleVariables) {
						if ("1".equals(ruleVar.getUserVarInd()))
							usedVariableIds.add(ruleVar.getVariableId());
					}
				}
				// The names are single-quoted and comma-separated. An empty variable list gives an
				// empty string.
				List<Map> userVariables = getRulesService().getFieldDefinitionById(usedVariableIds);
				StringBuilder buffer = new StringBuilder();
				boolean first = true;
				int lastBufferLength = 0;
				for (Map userVar : userVariables) {
					String fieldName = (String) userVar.get("fieldBusinessName");

					if (!first)
						buffer.append(",");
					else
						first = false;
					buffer.append("'");
					buffer.append(fieldName);
					buffer.append("'");
					// A newline follows once more than 80 characters were added since the last
					// break. With ten-character names the first item adds 12 characters and each
					// later one 13, so the break comes after the seventh name (90 characters). The
					// next line then starts with a comma.
					if (buffer.length() - lastBufferLength > 80) {
						buffer.append("\n");
						lastBufferLength = buffer.length();
					}
				}
				userVarsOfInterest = buffer.toString();
			}
		}

		log.info("An MEH will" + ((useTxnHistoryForEstimation) ? " *not* " : " ") + "be required for signature storage.");

		Collection<RuleItem> rules = ruleFamily;
		// Clearing makes useTransactionSampleForRuleFiredBits false, so generated code assigns
		// rule fired bits itself.
		if (!useTxnHistoryForEstimation) { // transactions cannot be used to run an
									// estimate set of rules
			historicalRulesByRuleType.clear();
		} else {
			if (this.useTransactionSampleForRuleFiredBits()) {
				// The transaction sample provides the rule fired bits... so the
				// generated code
				// must pay attention to it.
				buildNumsOfInterest = transactionBuilds;
			}
		}

		initClientInputVars(rules);

		// Rules are grouped by rule type id and keep ruleFamily order within each type. Every
		// element must be a RuleItemImpl.
		deployableRules = new HashMap<>(); // hashmap by
											// rule_type_id
		Iterator<RuleItem> it = rules.iterator();
		while (it.hasNext()) {
			RuleItemImpl rule = (RuleItemImpl) it.next();
			if (log.isDebugEnabled())
				log.info(rule + " ruleType=" + rule.getRuleType() + " deployableRules=" + deployableRules);
			List typedRules = (List) deployableRules.get(rule.getRuleType().getId());
			if (typedRules == null)
				deployableRules.put(rule.getRuleType().getId(), typedRules = new ArrayList<>());
			typedRules.add(rule);
		}
	}

	/**
	 * Get list of historical rules with assigned rule fired bits
	 * 
	 * @param ruleType
	 *            desired rule type
	 * @return list of rule items
	 */
	@Override
	public List<BuildItem> getHistoricalRules(RuleType ruleType) {
		// This returns null for a rule type with no historical build items.
		return historicalRulesByRuleType.get(ruleType);
	}

	/**
	 * Establish if rules are at a stage where we can use Build that serve as
	 * transaction tapes
	 */
	@Override
	public boolean useTransactionSampleForRuleFiredBits() {
		// This is true only when at least one pre-req was found in every build of the sample.
		return historicalRulesByRuleType.size() > 0;
	}

	/**
	 * Flag estimation jobs to use MEH and assign rule fired bits on the fly
	 * unless we can run historically
	 */
	@Override
	public boolean useSimulatedMEH() {
		return !useTxnHistoryForEstimation;
	}

	/**
	 * Established whether estimations should archive rules in metadata archive
	 * table
	 */
	@Override
	public boolean archiveRules() {
		return true;
	}
}
