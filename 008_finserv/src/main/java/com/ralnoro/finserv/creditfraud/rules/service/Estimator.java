package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.DeleteEstimateResultsFailedException;
import com.ralnoro.finserv.creditfraud.rules.domain.Build;
import com.ralnoro.finserv.creditfraud.rules.domain.BuildItem;
import com.ralnoro.finserv.creditfraud.rules.domain.Builder;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependency;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimateImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlot;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlotImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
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

public class Estimator extends RuleTestBuilder implements Builder {

	private static final Class RF_CLASS = Estimator.class;

	private final Log log = LogFactory.getLog(getClass().getName());

	/**
	 * Set by getJobTrackingEntry, delete and cancel. getRootName and getEstimateId throw a
	 * NullPointerException if none of these has run yet.
	 */
	private RuleEstimateImpl estimate = null;
	private String resultsRootName = null;

    /**
     * Historical build items whose base rules satisfy pre-reqs, keyed by rule type. It is filled
     * by canUseTxnHistoryForEstimation and emptied in initDeployableRules when the history is not
     * used. A non-empty map makes useTransactionSampleForRuleFiredBits return true.
     */
    private Map<RuleType, List<BuildItem>> historicalRulesByRuleType = new HashMap<RuleType, List<BuildItem>>();

    public final static String FILENAME_PREFIX = "estimate";
    public static final String DEPLOYMENT_FILE_NAME = "deployment.sas";
    /**
     * getSasCodeOrLog treats a first line starting with this text as the signal to fall back to an
     * external command. The text and the places that add it must stay in step.
     */
    public static final String LOG_FILE_NOT_AVAILABLE_MESSAGE = "ERROR: File is not available for estimate number ";

    /**
     * The limit is in characters for ASCII names. Names with multi-byte characters are held to 3
     * bytes less; see getJobTrackingEntry.
     */
    private static final int ESTIMATE_NAME_MAX_LENGTH = 50;
    private static final String UNX_LINE_END_CHAR = "\n";
    private static final String WIN_LINE_END_CHARS = "\r\n";
    /**
     * Pads to at least seven digits, so 123 formats as "0000123". Ids above 9999999 keep all their
     * digits.
     */
    private static final DecimalFormat ESTIMATE_ID_FORMAT = new DecimalFormat("0000000");


    public Estimator() throws ServiceException {
		super();
	}


    /**
     * Initialize an estimate for running.
     */
    @Override
	public Object build(String estimateName, List rulesOfInterest, int noRecontactDays,
			boolean dampenFirings, boolean reportPerRule, boolean reportPerFraudType, boolean reportTotalCounts, boolean pipeResultsToSummary,
			String sample, boolean cacheUserVars, boolean sortInSas, boolean reportRedistributableAlerts,
			String requestedKeyTypes, Date start, Date end, String accountPrefixRestrictions, String whereClause, String obsCount,
			String createUser, boolean debug, Long businessUnitId)
    throws ServiceException {
		return super.build(estimateName, rulesOfInterest, noRecontactDays,
				dampenFirings, reportPerRule, reportPerFraudType, reportTotalCounts, pipeResultsToSummary,
				sample, cacheUserVars, sortInSas, reportRedistributableAlerts,
				requestedKeyTypes, start, end, accountPrefixRestrictions, whereClause, obsCount,
				createUser, debug, businessUnitId);
	}

	@Override
	protected Object getJobTrackingEntry(String estimateName, int noRecontactDays,
			boolean dampenFirings, boolean reportPerRule, boolean reportPerFraudType, boolean reportTotalCounts,  boolean pipeResultsToSummary,
			String sample, boolean cacheUserVars,
			boolean sortInSas, boolean reportRedistributableAlerts, Date start, Date end,
			String createUser, Long businessUnitId)
    throws AuthorizationException {

    	//-- Create job tracking entry
    	estimate = new RuleEstimateImpl();
		// The user variable note appears only when the MEH is simulated, which is read from
		// canUseTxnHistoryForEstimation at the moment this runs.
		String calculateUserVariableNote = ResourceFactory.getString(RF_CLASS, "CalculateUserVariables") + " ";
		String executionOptions =
			(useSimulatedMEH() ? calculateUserVariableNote : "") +
				"NoRecon=" + noRecontactDays +
				" " + (dampenFirings ? "Dampen " : "") +
				(reportPerRule ? "PerRule " : "") +
				(reportPerFraudType ? "PerFraud " : "") +
				(reportTotalCounts ? "TotalCounts " : "") +
				(pipeResultsToSummary ? "PipeSum " : "") +
				(reportRedistributableAlerts ? "Redist " : "") +
				(cacheUserVars ? "CacheVars " : "") +
				(sortInSas ? "SASSort " : "") +
				(isExcludeTestingRules()? "ExcTest " : "") +
				"Sample=" + sample + " " + " ";

			// KeyTypes and Acct come from inherited fields, not from this method's parameters.
			executionOptions += "KeyTypes=" + requestedKeyTypes + " "
				+ "Acct=" + accountPrefix + " ";

			estimate.setOptions(executionOptions);
		estimate.setRangeStartDate(start);
		estimate.setRangeEndDate(end);
		estimate.setCreateUser(createUser);
		estimate.setStatus("Building");
		estimateName = estimateName.trim();
        // An empty name, or a name that is only "DEBUG:", gets the default name appended. A
        // "DEBUG:" prefix therefore stays in front of the default name.
        if (estimateName.length() == 0 || estimateName.equals("DEBUG:")) {
			estimateName += ResourceFactory.getFormattedString(RF_CLASS,
					"defaultEstimateName", new Object[] {createUser, createTimestamp});
		}

        // Limit the name length; names with multi-byte characters are limited by their UTF-8 byte count
        try {
        	// The byte count equals the length only when every character is ASCII. An all-ASCII
        	// name is cut to 50 characters, so a 60-character name keeps its first 50. Any other
        	// name is cut to its first 47 UTF-8 bytes, then decoded and trimmed; for example, 30
        	// two-byte characters (60 bytes) keep their first 47 bytes.
        	byte[] estBytes = estimateName.getBytes("UTF-8");
        	if (estimateName.length() == estBytes.length) {
        	    if (estimateName.length() > ESTIMATE_NAME_MAX_LENGTH) {
        	    	estimateName = estimateName.substring(0,  ESTIMATE_NAME_MAX_LENGTH);
        	    }
        	} else {
        		if (estBytes.length > ESTIMATE_NAME_MAX_LENGTH - 3) {
        			estimateName = new String(estBytes, 0,  ESTIMATE_NAME_MAX_LENGTH - 3, "UTF-8").trim();
        	    }
        	}
		} catch (UnsupportedEncodingException ex) {
			// Every Java platform supports UTF-8, so this handler is not reached in practice.
			ex.printStackTrace();
		}

        estimate.setName(estimateName);
        estimate.setBusinessUnitId(businessUnitId);
		dao.create("createEstimate", estimate);
		return estimate;
	}

	@Override
	protected void putGeneratedCodeToFile() throws ServiceException {
		String resultsDirRoot = rulesService.getResultDirectory(
				"estimate_results_dir_webapp", "Missing value for property estimate_results_dir_webapp");

		// The results directory may contain the Unix or Windows file separator
		String webSep = (resultsDirRoot.contains("\\")? "\\" : "/");
		// Example: id 123 gives deployment_E0000123.sas. getSasCode builds the same name with
		// ESTIMATE_ID_FORMAT, so the two must stay in step.
		deploymentFileName = "deployment_" + getRootName() + ".sas";
		fileToDelete = resultsDirRoot + webSep + deploymentFileName;

		try {
			if (log.isDebugEnabled()) log.info("fileToDelete: " + fileToDelete);
			File f = new File(fileToDelete);
			// A null encoding makes commons-io write with the platform default charset.
			FileUtils.writeStringToFile(f, generatedCode, null);
		} catch (Exception e) {
			String msg = "Unable to create file " + fileToDelete;
			log.warn(msg,e);
			throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.createFileFailed.fmt.txt",
					new String[] {fileToDelete}),e);
		}

		// A generated deployment includes file:
		//   A call (an include) to the deployment file (i.e. the rules themselves)
		String resultsDir = rulesService.getResultDirectory(
				"estimate_results_dir_sasiom", "Missing value for property estimate_results_dir_sasiom");
		String sasSep = "/";
		String sasLineEnd = UNX_LINE_END_CHAR;
		// A backslash in the SAS side path is taken to mean SAS runs on Windows. The generated
		// statements then use CRLF line ends, and LF otherwise.
		if (resultsDir.contains("\\")) {
			sasSep = "\\";
			sasLineEnd = WIN_LINE_END_CHARS;
		}
		fileToCopy = resultsDir + sasSep + deploymentFileName;
		// The include path points into the estimate's own folder, while fileToCopy is at the
		// results root. Example: "/sas/est" and id 123 give fileToCopy
		// /sas/est/deployment_E0000123.sas and an include path of
		// /sas/est/E0000123/deployment_E0000123.sas.
		String fileToInclude = resultsDir + sasSep + getRootName(getEstimateId()) + sasSep + deploymentFileName;
		// getSasCode looks for an "%include" line containing "deployment_E" to inline this file,
		// so the include statement must keep that form.
		deploymentSasStatement = "%UTL_Abort_If_Not_Found("+fileToInclude+");" + sasLineEnd +
			"%include \"" + fileToInclude + "\" / source2;" + sasLineEnd;

		if (log.isDebugEnabled()) {
			log.info("fileToInclude: " + fileToInclude);
			log.info("fileToCopy: " + fileToCopy);
		}
	}


	@Override
	protected void setResultsPath() throws ServiceException {
		resultsDirectoryIomSas = rulesService.getResultDirectory("estimate_results_dir_sasiom", "missingEstimationResultsFromSasProperty");
		resultsRootName = getRootName();
	}

	@Override
	protected String getPurpose() {
		return "Generated code for estimation";
	}


	@Override
	public String getEstimateTableName() {
		return "WDB2.FCM_ESTIMATE";
	}


	@Override
	public String getJobHeaderCode() throws ServiceException {
        StringBuffer sb = new StringBuffer();
        // &rul_user_id and &est_estimate_id are SAS macro variable references, resolved by SAS
        // rather than by Java. The text ends without a line end.
        sb.append("   %EST_HEADER(user_id = &rul_user_id").append(lineEnd);
        sb.append("          ,estimate_id = &est_estimate_id);");
        return sb.toString();
	}

	@Override
	public String getJobTrailerCode() throws ServiceException {
		StringBuffer sb = new StringBuffer();
        sb.append("   %EST_TRAILER(user_id = &rul_user_id").append(lineEnd);
        sb.append("           ,estimate_id = &est_estimate_id);");
		return sb.toString();
	}


    @Override
    protected Integer getEstimateId() {
    	return  estimate.getId();
    }

    public Integer OBSOLETE_getID() {
		if (estimate != null) {
			return estimate.getId();
		}
		return new Integer(0);//--This means no estimate has run.
	}

    public String getRootName() {
    	if (log.isDebugEnabled()) log.info("Get root name: " + estimate);
    	return getRootName(estimate.getId());
    }

    /**
     * Example: id 123 gives "E0000123". The same folder name is built in getSasCode with
     * ESTIMATE_ID_FORMAT, so both must produce identical text.
     */
    public static String getRootName(Integer estimateId) {
    	return "E" + getFormatedId(estimateId);
    }


    public int UNUSED_getErrorCount(Integer estimateId, String webAppResultsDir, String sasIomResultsDir, RulesService rulesService)
    throws ServiceException {
    	SasLogRaptorImpl sasLog = new SasLogRaptorImpl();
    	sasLog.setLogLines((String[])getSasCodeOrLog(estimateId, webAppResultsDir, sasIomResultsDir, ".log", rulesService).toArray(new String[0]));
    	return sasLog.getErrorCount();
    }


    public List<String> getErrorMessages(Integer estimateId, String webAppResultsDir, String sasIomResultsDir, RulesService rulesService, Integer threadCount)
    throws ServiceException {
    	List<String> errorMessages = new ArrayList<String>();
    	// A thread count of 0 reads only estimate.log. A count of N reads one log per thread:
    	// thread 1 uses estimate.log and thread k uses estimatek.log. For example, 3 reads
    	// estimate.log, estimate2.log and estimate3.log, and each match is tagged with its thread
    	// number.
    	if (threadCount == 0) {
    		List<String> lines = getSasCodeOrLog(estimateId, webAppResultsDir, sasIomResultsDir, ".log", rulesService);
        	for (int ll=0; ll < lines.size(); ll++) {
        		// lookingAt matches at the start of the line only. A line matching the suppression
        		// pattern is dropped even if it also matches the error pattern.
        		if (SasLog.ERROR_PATTERN.matcher(lines.get(ll)).lookingAt() &&
        			!SasLog.ERROR_SUPPRESSION_PATTERN.matcher(lines.get(ll)).lookingAt()) {
        			errorMessages.add(lines.get(ll));
        		}
        	}
    	}
    	for (int tt = 1; tt <= threadCount; tt += 1) {
    		String threadId = (tt == 1)? "" : Integer.toString(tt);
    		List<String> lines = getSasCodeOrLog(estimateId, webAppResultsDir, sasIomResultsDir, threadId + ".log", rulesService);
        	for (int ll=0; ll < lines.size(); ll++) {
        		if (SasLog.ERROR_PATTERN.matcher(lines.get(ll)).lookingAt() &&
        			!SasLog.ERROR_SUPPRESSION_PATTERN.matcher(lines.get(ll)).lookingAt()) {
        			errorMessages.add(lines.get(ll) + " [Thread " + tt + "]");
        		}
        	}
    	}
    	return errorMessages;
    }

    public String getSasLog(Integer estimateId, String webAppResultsDir, String sasIomResultsDir, RulesService rulesService, String logNum)
    throws ServiceException {

    	// Log number "1" is the main log, whose file name has no number
		if ("1".equals(logNum)) {
			logNum = "";
		}

    	SasLogRaptorImpl sasLog = new SasLogRaptorImpl();
    	// For log "2" the extension is "2.log". getSasCodeOrLogViaFileIO turns this into
    	// estimate2.log because its second character is ".".
    	sasLog.setLogLines((String[])getSasCodeOrLog(estimateId, webAppResultsDir, sasIomResultsDir, logNum + ".log", rulesService).toArray(new String[0]));
    	return sasLog.getDecoratedLog();
    }

    public String getSasCode(Integer estimateId, String webAppResultsDir, String sasIomResultsDir, RulesService rulesService)
    throws ServiceException {
    	List<String> codeLines = getSasCodeOrLog(estimateId, webAppResultsDir, sasIomResultsDir, ".sas", rulesService);
    	// Example: id 123 gives deployment_E0000123.sas. The name neither begins with "." nor has
    	// "." as its second character, so it is used as the file name inside the E0000123 folder.
    	String deployedFile = "deployment_E" + ESTIMATE_ID_FORMAT.format(estimateId) + ".sas";
    	List<String> deployedLines = getSasCodeOrLog(estimateId, webAppResultsDir, sasIomResultsDir, deployedFile, rulesService);
    	List<String> allLines = new ArrayList<String>();
    	for (String codeLine : codeLines) {
    		// The include of the generated rules is shown as a SAS macro comment, with "%*"
    		// replacing the leading "%", followed by the rules file itself, so the page reads as
    		// one program. Every line read is HTML-escaped; only the font and bold tags added here
    		// remain markup.
    		if (codeLine.startsWith("%include") && codeLine.contains("deployment_E")) {
    			allLines.add("<font color='blue'><b>\n%*" + HtmlUtils.htmlEscape(codeLine.substring(1)) + "</b>");
    			for (String deployedLine : deployedLines) {
    				allLines.add(HtmlUtils.htmlEscape(deployedLine));
    			}
    			allLines.add("<b>%* End generated rules file " + deployedFile + ";</b></font>\n");
    		} else {
    			allLines.add(HtmlUtils.htmlEscape(codeLine));
    		}
    	}
    	return StringUtils.toString(allLines, "\n");
    }

    private List<String> getSasCodeOrLog(Integer estimateId, String webAppResultsDir, String sasIomResultsDir, String extension, RulesService rulesService)
    throws ServiceException {
    	// A backslash in the SAS side path is taken to mean SAS runs on Windows. In that case the
    	// file is only ever read directly.
    	boolean sasOnWindows = sasIomResultsDir.contains("\\");
    	boolean webappOnWindows = System.getProperty("os.name").toLowerCase().contains("win");
    	String windowsTailCommand = rulesService.getProperty("estimation_view_log_command");
    	// Example: with no property set, the command is "tail -60000", which returns only the last
    	// 60000 lines.
    	String unixTailCommand = "tail -" + rulesService.getNumericProperty("estimation_max_log_lines", 60000L);

    	if (sasOnWindows) {
    		return getSasCodeOrLogViaFileIO(estimateId, webAppResultsDir, extension);
    	}

    	if (webappOnWindows) {
    		if (StringUtil.isEmptyIgnoreSpace(windowsTailCommand)) {
    			return getSasCodeOrLogViaFileIO(estimateId, webAppResultsDir, extension);
    		}
    	}

    	// Try file IO first; if the file is not available, run a command to access it because either
    	// WebApp is running on Unix or Linux, or
    	// WebApp is running on Windows and a Windows view command is defined
    	List<String> lines = getSasCodeOrLogViaFileIO(estimateId, webAppResultsDir, extension);
    	// Only an IOException while reading produces this first line. A missing file produces a
    	// "does not exist" line, and no command is run. The Windows command is given the SAS side
    	// path, while tail is given the web app path.
    	if (lines.size() > 0 && lines.get(0).startsWith(LOG_FILE_NOT_AVAILABLE_MESSAGE)) {
    		if (log.isDebugEnabled()) log.info("Using 'tail' to access estimate" + extension);
    		if (webappOnWindows) {
    			return getSasCodeOrLogViaCommand(estimateId, sasIomResultsDir, extension, windowsTailCommand);
    		} else {
    			return getSasCodeOrLogViaCommand(estimateId, webAppResultsDir, extension, unixTailCommand);
    		}
    	}
    	return lines;
    }

    /*
     * Read the lines of a results file of an estimate. An extension starting with "." (or with "." as
     * its second character or after leading digits) is appended to "estimate", any other extension is
     * used as the file name.
     * A file that cannot be read yields lines starting with "ERROR: ".
     */

    private List<String> getSasCodeOrLogViaFileIO(Integer estimateId, String webAppResultsDir, String extension) throws ServiceException {
    	ArrayList<String> lines = new ArrayList<String>();
    	if (!StringUtil.isEmptyIgnoreSpace(webAppResultsDir)) {
    		String sep = System.getProperty("file.separator");
    		String nameExt;
    		// Example: ".sas" gives estimate.sas, "2.log" gives estimate2.log, and
    		// "deployment_E0000123.sas" is used as it stands.
    		if (extension.startsWith(".") || extension.substring(1).startsWith(".") || extension.matches("\\d+\\..*")) {
    			nameExt = FILENAME_PREFIX + extension;
    		}
        	else {
        		nameExt = extension;
        	}
			String sasFileName = webAppResultsDir + sep + getRootName(estimateId) + sep + nameExt;
			try {
				// The file is read with the platform default charset.
				FileInputStream theFile = new FileInputStream(sasFileName);
				BufferedReader theReader = new BufferedReader(new InputStreamReader(theFile));
				String line = null;
				while ((line = theReader.readLine()) != null) {
					lines.add(line);
				}
				theReader.close();
			}
			catch (FileNotFoundException fnfx) {
				lines.add("ERROR: File does not exist for estimate number " + estimateId + ": " + sasFileName);
			}
			catch (IOException iox) {
				lines.add(LOG_FILE_NOT_AVAILABLE_MESSAGE + estimateId + ": " + sasFileName);
				lines.add("ERROR: " + iox.getMessage());
			}
			catch (Throwable th) {
				// Any other failure is wrapped and thrown, instead of being returned as a line.
				throw new ServiceException(th);
			}
    	}
    	else {
			lines.add("ERROR: Property estimate_results_dir_webapp is not defined so the results for estimate " + estimateId + " cannot be accessed.");
    	}
    	return lines;
    }

    	// Runs the given command with the results file path appended and collects its output and errors.
    private List<String> getSasCodeOrLogViaCommand(Integer estimateId, String resultsDir, String extension, String command) throws ServiceException {
    	ArrayList<String> lines = new ArrayList<String>();
    	if (!StringUtil.isEmptyIgnoreSpace(resultsDir)) {
    		// The separator follows the style of resultsDir, not the web app host, because the
    		// path is passed to the command.
    		String sep = resultsDir.contains("\\") ? "\\" : "/";
    		String nameExt;
    		if (extension.startsWith(".") || extension.substring(1).startsWith(".") || extension.matches("\\d+\\..*")) {
    			nameExt = FILENAME_PREFIX + extension;
    		}
        	else {
        		nameExt = extension;
        	}
			String sasFileName = resultsDir + sep + getRootName(estimateId) + sep + nameExt;
			// The command line itself is the first element returned, ahead of the output. Standard
			// output is collected in full before standard error, whose lines are prefixed with
			// "ERROR: ".
			String completeCommand = command + " " + sasFileName;
			lines.add(completeCommand);
			try {
				String[] cmds = StringUtil.parse(completeCommand);
				List<String> cmdList = new ArrayList<String>(Arrays.asList(cmds));
				// ProcessBuilder starts the program directly, without a shell. The command must
				// not rely on shell syntax such as pipes or redirection.
				ProcessBuilder pb = new ProcessBuilder(cmdList);
				Process p = pb.start();
				BufferedReader inReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
				BufferedReader errReader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				String line = null;
				while ((line = inReader.readLine()) != null) {
					lines.add(line);
				}
				while ((line = errReader.readLine()) != null) {
					lines.add("ERROR: " + line);
				}
				inReader.close();
				errReader.close();
			}
			catch (IOException iox) {
				lines.add(0, completeCommand);
				lines.add(1, LOG_FILE_NOT_AVAILABLE_MESSAGE + estimateId + ": " + sasFileName);
				lines.add(2, "ERROR: " + iox.getMessage());
			}
			catch (Throwable th) {
				throw new ServiceException(th);
			}
    	}
    	else {
			lines.add("ERROR: Property estimate_results_dir_webapp is not defined so the results for estimate " + estimateId + " cannot be accessed.");
    	}
    	return lines;
    }


    /**
     * Deletes dir and everything below it; a missing directory counts as success. Only the final
     * delete of dir decides the result. Anything left behind keeps dir non-empty, so the call
     * returns false, although failures inside subfolders are not logged separately.
     */
    private boolean deleteDirectory(File dir) {
    	if (dir.exists()) {
    		File[]files = dir.listFiles();
    		for(int i=0; i<files.length; i++) {
    			if(files[i].isDirectory()) {
    				deleteDirectory(files[i]);
    			}
    			else {
    				if (!files[i].delete()) {
    					log.warn("Unable to delete estimation result file " + files[i].getAbsolutePath());
    				}
    			}
    		}
    		return dir.delete();
    	}
    	return true;
    }

    /**
     * Delete an estimate record plus the estimate results directory. Both the row in the job tracking table
     * and the estimate results directory are deleted.
     *
     * @param ruleEstimate (RuleEstimate) An estimation object
     * @param ignoreResultDeletionFailure When true, the database record is deleted even if the result files
     *                   cannot be deleted.
     * @param userName The requesting user
     * @param estResultsDir This is the root directory for *all* estimation results, i.e. not particular to this estimate
     * @param multiOrg This is the segment of the estimation results that is specific to this estimate's owner
     * @throws ServiceException A wrapper for all exceptions encountered when performing this operation
     * @throws DeleteEstimateResultsFailedException When the results directory cannot be deleted and the failure is not ignored
     */
    public void delete(RuleEstimate ruleEstimate, boolean ignoreResultDeletionFailure, String userName, String estResultsDir, String multiOrg)
    throws ServiceException, DeleteEstimateResultsFailedException {
    	estimate = (RuleEstimateImpl)ruleEstimate;

    	String sep = System.getProperty("file.separator");
    	// Example: root /data/est, multiOrg " org1 " and id 123 give /data/est/org1/E0000123. Only
    	// multiOrg is trimmed.
    	String estDir = estResultsDir + sep + multiOrg.trim() + sep + getRootName(ruleEstimate.getId());

    	File estDirFile = new File(estDir);

    	if (estDirFile.exists()) {
    		boolean deleteWorked = deleteDirectory(estDirFile);
    		// The row is removed only when the files are gone or their failure is ignored. A
    		// failed delete that is not ignored leaves the row in place alongside the remaining
    		// results.
    		if (ignoreResultDeletionFailure || deleteWorked) {
    			dao.delete("deleteEstimate", ruleEstimate);
    		}
    		if (!deleteWorked) {
    			// Log the failure and throw an exception unless the failure is to be ignored
    			String msg = "Unable to delete estimation results directory " + estDir + " (the application container may not have permission to remove the directory and its files)";
    			log.error(msg);
    			if (!ignoreResultDeletionFailure) {
    				throw new DeleteEstimateResultsFailedException(msg);
    			}
    		}
    	}
    	else {
    		// With no results directory, the row is removed directly.
    		dao.delete("deleteEstimate", ruleEstimate);
    	}
    }

    public void cancel(RuleEstimate ruleEstimate,String userName)
    throws ServiceException {
		estimate = (RuleEstimateImpl)ruleEstimate;
		RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(userName);
		sasServer.cancelProcessById(ruleEstimate.getJobId());
		// Any SAS error during cancellation is reported to the caller. Warnings are only logged,
		// and only at debug level.
		if (!sasServer.getErrorCount().equals(new Integer(0))) {
       		String msg = "Cancellation of estimation " + ruleEstimate.getId() + " failed.\n" + sasServer.getErrorMessages();
       		log.warn(msg + "\n" + StringUtils.toString(sasServer.getLogLines(),"\n"));
			throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.cancelEstimationFailed.fmt.txt",
					new String[] {"" + ruleEstimate.getId(), sasServer.getErrorMessages()}));
		}
		if (!sasServer.getWarningCount().equals(new Integer(0))) {
			if (log.isDebugEnabled()) {
        		log.debug("Cancellation of estimation " + ruleEstimate.getId() + " got warnings.\n" + sasServer.getDecoratedLog());
			}
		}
	}


	public RuleEstimate getEstimate() {
    	return estimate;
    }

	@Override
	protected String getResultsRootName() {
		// Never returns null. A single space stands for a root name that setResultsPath has not
		// yet set.
		return resultsRootName == null ? " " : resultsRootName;
	}


    /**
     * A pre-req that a rule of interest needs. buildId and package_date are null when it is
     * satisfied from testing or missing from every build. resolvesToPresentDayRule is set once a
     * family member is chosen for it.
     */
    public  class UnsatisfiedDependency {
        public RuleItem ruleOfInterest;
        public Integer baseRuleId; // The pre-req
        public Integer buildId;  // Doesn't satisfy by specific build(the transaction sample start date) OR satisfy by ALL builds(in the transaction sample period)
        public Date package_date;
        public RuleItem resolvesToPresentDayRule; // A rule which along with the ROI should satisfy the pre-req
    }

	/**
	 * Decides whether the stored transaction history can stand in for an MEH simulation of these
	 * rules. On the way it adds to rulesOfInterest the rules needed to satisfy hasRuleFired
	 * pre-reqs, fills historicalRulesByRuleType, and may move rules to new rule fired slots. On
	 * success rulesOfInterest is rebuilt in ruleFamily order. A false return can leave it partly
	 * expanded. Every rule of interest must be present in ruleFamily, because it is looked up
	 * there by index.
	 */
	public boolean canUseTxnHistoryForEstimation(List<RuleItem> rulesOfInterest, List<RuleItem> ruleFamily,
											 List<Build> transactionBuilds)
											 throws ServiceException {

		List<UnsatisfiedDependency> unsatsfiedPreReqsInTransactionSample = new ArrayList<UnsatisfiedDependency>();
        List<RuleDependency>haveEvaluatedThisPreReq = new ArrayList<RuleDependency>();

        Map<Integer, List<Integer>> slotsPerBuild = new HashMap<Integer, List<Integer>>(); // The slots that each rule will use per build

		// Cleared when a pre-req is missing from one of the historical transaction builds
		boolean allRulesPresentInAllBuilds = true;
        HashSet<Integer> alreadyExaminedROI = new HashSet<Integer>(); // Need this to avoid loops where a rule may be added and then re-added because its parent is re-introduced
        HashSet<Integer> alreadyExaminedUserVariable = new HashSet<Integer>(); // Need this to avoid loops where a user variable is examined multiple times

		// Members of the rule family who have been included into the rules of interest during this sweep through source rules
		HashSet<Integer> includedFamilyMembers = new HashSet<Integer>();

        List<RuleItem> includeTestingRule = new ArrayList<RuleItem>();
        List<UnsatisfiedDependency> satisifedFromTesting = new ArrayList<UnsatisfiedDependency>();
		boolean done = false;

        // loop till there are no more ROI or associate testing pre-reqs missing (re: satisifedFromTesting)
        // and there are no missing historical(transaction builds) pre-reqs (re:unsatsfiedPreReqsInTransactionSample, which includes un-satisifed testing pre-reqs)
		while (!done) {
			// Each pass sets done, and only a pass that adds a rule to rulesOfInterest clears it.
			// The loop therefore ends after a pass that adds nothing. Rules examined in earlier
			// passes are skipped, so each later pass looks only at the rules just added.
			done = true;
            log.info("Check that all pre-reqs are satisfied by either the Rules of Interest (ROI) or historical transactions");
            for (RuleItem ruleOfInterest : rulesOfInterest) {

				// Ensure we don't examine the same Rule of Interest more than once.
				if (alreadyExaminedROI.contains(ruleOfInterest.getId())) {
					log.info("   ROI rule " + ruleOfInterest.getBaseRuleId() + "." + ruleOfInterest.getVersion() +  " Pre-Reqs already examined");
					continue;
				}
				alreadyExaminedROI.add(ruleOfInterest.getId());

				// Find the current Rule of Interest in the rule family
				RuleItem candidate = ruleFamily.get(ruleFamily.indexOf(ruleOfInterest));
				includedFamilyMembers.add(candidate.getId()); // No need to "include" this into any new phase/stage/layer.

            	// Variable weak dependencies are the Setters of the variables used by this rule
            	Collection<RuleItem> variableDeps = candidate.getWeakDependencies();
            	if ((variableDeps != null) && (variableDeps.size() != 0)) {
           			log.info("   ROI rule " + ruleOfInterest.getBaseRuleId() + "." + ruleOfInterest.getVersion() + " in the " + ruleOfInterest.getWorkflow().getState()
   					         + " has " + variableDeps.size() + " variable Pre-reqs"
     					         );

            		// We have a problem if a user variable is set by a rule that is in testing or that is not a variable type rule
					for (RuleItem variableDep : variableDeps) {
						// A variable setter that is still in testing fails the check for the whole
						// estimate. This differs from a hasRuleFired pre-req in testing, which is
						// added to the rules of interest instead.
						if (variableDep.getWorkflow() == Workflow.TESTING) {
							log.info("   ROI rule " + ruleOfInterest.getBaseRuleId() + "." + ruleOfInterest.getVersion()
									+ " depends on variable rule:" + variableDep.getId()
									+ " which is in testing, cannot use transaction history");
							return false;
						}
						if (!variableDep.getRuleType().isVariableType()) {
							log.info("   ROI rule " + ruleOfInterest.getBaseRuleId() + "." + ruleOfInterest.getVersion()
									+ " depends on variable rule:" + variableDep.getId()
									+ " which is of type " + variableDep.getRuleType().toString()
									+ " and is *not* a variable type rule");
							return false;
						}
	            	}
                }
    			else {
        			log.info("   ROI rule " + ruleOfInterest.getBaseRuleId() + "." + ruleOfInterest.getVersion() + " in the " + ruleOfInterest.getWorkflow().getState() + " folder has no variable Pre-reqs");
    			}

				// If we have a rule with a dependency on a variable, then each user variable used by the rule
                // must have been created before the earliest build of the transaction sample
	            if ((variableDeps != null) && (!variableDeps.isEmpty()))  {
	                Set<RuleVariable> vars = candidate.getUsedVariables();

	                List userVariableIds = new ArrayList();
	                for (RuleVariable var : vars) {
	                	if(var.getUserVarInd().equals("1")) {
	                		userVariableIds.add(var.getVariableId());
	                    }
	                }

                    List<UserVariable> userVariables = rulesService.getUserVariableInfo(userVariableIds);
                    for (UserVariable uv : userVariables) {

                    	// Ensure the same user variable is not examined twice
						if (alreadyExaminedUserVariable.contains(uv.getSegmentFieldId())) {
							log.info("   ROI userVariable " + uv.getFieldBusinessName() + " already examined");
							continue;
						}
						alreadyExaminedUserVariable.add(uv.getSegmentFieldId());
						
                   		// The first build in transactionBuilds is taken as the earliest, and build
                   		// ids are compared as if they grow over time. For example, with an
                   		// earliest build of 40, a user variable born in build 42 fails the check,
                   		// while one born in build 40 passes.
                   		Build earliestBuild = transactionBuilds.get(0);
                   		Integer uvBirth = uv.getBuildId();
                   		if (uvBirth > earliestBuild.getId()) {
	                   		// have to FAIL because the user variable doesn't exist in the sample
	            			log.info("   ROI userVariable " + uv.getFieldBusinessName() + "  born " + uvBirth + " which is after the starting build, " + earliestBuild.getId() + " , of the trnasaction sample. Therefore sample does *not* support using this user variable ");
	                		return false;
                  		}
	            		log.info("   ROI userVariable " + uv.getFieldBusinessName() + "  born " + uvBirth + " which is before the starting build, " + earliestBuild.getId() + " , of the transaction sample. Therefore sample does support using this user variable ");
                    }
	            }

	   			// Get list of base rule hasRuleFired pre-reqs in the ROI and see if each of them
	   			// are part of the rules of interest or is present in all of the historical transaction builds
	   			List<RuleDependency> rulePreReqs = ruleOfInterest.getRuleDependencyList();
	   			if ((rulePreReqs != null) && (rulePreReqs.size() != 0)) {
		   			log.info("   ROI rule " + ruleOfInterest.getBaseRuleId() + "." + ruleOfInterest.getVersion() + " in the " + ruleOfInterest.getWorkflow().getState() + " folder has "+ rulePreReqs.size()  + " hasRuleFired Pre-Reqs which need examining");
                }
                else {
                	log.info("   ROI rule " + ruleOfInterest.getBaseRuleId() + "." + ruleOfInterest.getVersion() + " in the " + ruleOfInterest.getWorkflow().getState() + " folder has no hasRuleFired Pre-reqs");
                }

	   			int ii = 0;
				if (rulePreReqs != null)
				for (RuleDependency preRequisiteBaseRule : rulePreReqs) { // Look for base rules in the hasRulesFired array that match the historical rules in each transaction

					ii++;

					// If this pre-req has already been examined, most likely as
					// part of the evaluation of an earlier rule of interest,
					// then don't examine it again.
                    if (haveEvaluatedThisPreReq.contains(preRequisiteBaseRule)) {
                        log.info("   Pre-req[" + ii + "] " + preRequisiteBaseRule.getBaseRuleId() + " has already been evaluated");
                        continue;
                    }
                    log.info("   Examine Pre-req[" + ii + "] " + preRequisiteBaseRule.getBaseRuleId() + ":");
                    haveEvaluatedThisPreReq.add(preRequisiteBaseRule);

					log.info("      Examine Rules of Interest (ROI): ");
		            RuleItem preReqResolvesToRulesOfInterest = null;
		            // Matching is on base rule id only, so any version among the rules of interest
		            // satisfies the pre-req.
		            for (RuleItem rule : rulesOfInterest) {
						if (rule.getBaseRuleId().equals(preRequisiteBaseRule.getBaseRuleId())) {
							preReqResolvesToRulesOfInterest = rule;
							log.info("         was satisfied by ROI " + rule.getBaseRuleId() + "."
                                         + rule.getVersion()  + " from " + rule.getWorkflow());
							break;
						}
			            log.debug("         was *not* satisfied by ROI " + rule.getBaseRuleId() + "."
			            			 + rule.getVersion() + " '" + rule.getName() + "'");
					}

					// Must continue if pre-req was satisfied by a rule of interest
					if (preReqResolvesToRulesOfInterest != null) {
						continue;
					}
					log.info("         was *not* satisfied by any ROI");

					log.info("      Examine Testing Rules: ");
		            RuleItem preReqResolvesToTestingRule = null;
					// Only a family member in the TESTING workflow is taken here. It is queued
					// rather than added, and joins rulesOfInterest after the pass, so its own
					// pre-reqs are examined in the next pass.
					for (RuleItem familyMember : ruleFamily) {
						if (familyMember.getBaseRuleId().equals(preRequisiteBaseRule.getBaseRuleId()) &&
							familyMember.getWorkflow() == Workflow.TESTING) {
							preReqResolvesToTestingRule = familyMember;
							break;
						}
					}

					// If the pre-req is satisfied by a rule in testing, then stash away that info for later use.
					// The testing rule is added to the rules of interest after this pass
					if (preReqResolvesToTestingRule != null) {
						includeTestingRule.add(preReqResolvesToTestingRule);
			            log.info("         was satisfied by ROI " + preReqResolvesToTestingRule.getBaseRuleId() + "."
	                              + preReqResolvesToTestingRule.getVersion()  + " from " + preReqResolvesToTestingRule.getWorkflow());
	       				UnsatisfiedDependency testingDependency = new UnsatisfiedDependency();
						testingDependency.resolvesToPresentDayRule = preReqResolvesToTestingRule;
	       				testingDependency.ruleOfInterest = ruleOfInterest;
	                    testingDependency.baseRuleId = preRequisiteBaseRule.getBaseRuleId();
	                    testingDependency.buildId = null;
	                    testingDependency.package_date = null;
	                    satisifedFromTesting.add(testingDependency);

						continue;
					}
					log.info("         was *not* satisfied by a version of the rule in Testing folder");

					boolean rulePresentInAllBuilds = true;

					// Cannot use transaction sample builds to satisfy pre-req if transaction sample is empty
		            if (transactionBuilds.size() == 0) {
    		            log.info("      No historical transactions (ie builds) to examine");
                        rulePresentInAllBuilds = false;

       					// A null buildId and date mark the pre-req as unsatisfied in every build.
       					UnsatisfiedDependency unsatisfiedDependency = new UnsatisfiedDependency();
						unsatisfiedDependency.ruleOfInterest = ruleOfInterest;
						unsatisfiedDependency.baseRuleId = preRequisiteBaseRule.getBaseRuleId();
                        unsatisfiedDependency.buildId = null;
                        unsatisfiedDependency.package_date = null;
    					unsatsfiedPreReqsInTransactionSample.add(unsatisfiedDependency);
                        continue;
		            }

                    // Prepare a data structure to hold all of the rules whose pre-regs are in this list because this
                    // is where we will pull the historical rules
		            List<BuildItem> resolvedInThisBuild = new ArrayList<BuildItem>();

		            log.info("      Examining historical transactions belonging to: ");
                    // The pre-req must appear in every build of the sample. The first build
                    // without it ends the search and is recorded as the unsatisfied build, and the
                    // matches collected so far are not kept.
                    for (Build build : transactionBuilds) {
                    	boolean rulePresentInThisBuild = false;
        	            log.info("      Build " + build.getId() + ":");
                        List<BuildItem> buildItems = build.getBuildItems();

                        int n = 1;
                        for (BuildItem buildItem : buildItems) {
                            RuleItem ruleInBuild = buildItem.getRule();
                            // The int values are compared, because == on two Integer objects would
                            // compare references rather than values.
                            if(ruleInBuild.getBaseRuleId().intValue() == preRequisiteBaseRule.getBaseRuleId().intValue()) { // We found somthing that satisifies
                                resolvedInThisBuild.add(buildItem);
                                rulePresentInThisBuild = true;
            					log.info("        " + (log.isDebugEnabled() ? ("*"+n+". ") : " ") +
            	                        buildItem.getRule().getBaseRuleId().intValue() + "." + buildItem.getRule().getVersion() +
            	                          " '" + buildItem.getRule().getName() + "' Satifies dependency");
                            }
                            else {
            					log.debug("         " + n + ". " + buildItem.getRule().getBaseRuleId() + "." + buildItem.getRule().getVersion() + " '" + buildItem.getRule().getName() + "'");
                            }
                            n++;
                        }
                        if (rulePresentInThisBuild) {
                        	continue;
                        }

    					log.info("         This build's rules do *not* satisfy pre-req " + preRequisiteBaseRule.getBaseRuleId());
    					log.info("         ROI will have to be expanded.");

       					UnsatisfiedDependency unsatisfiedDependency = new UnsatisfiedDependency();
						unsatisfiedDependency.ruleOfInterest = ruleOfInterest;
						unsatisfiedDependency.baseRuleId = preRequisiteBaseRule.getBaseRuleId();
                        unsatisfiedDependency.buildId = build.getId();
                        unsatisfiedDependency.package_date = build.getCreateTimestamp();
    					unsatsfiedPreReqsInTransactionSample.add(unsatisfiedDependency);
                        rulePresentInAllBuilds = false;
                        break;
                    }

                    // All of the historical rules necessary to satisfy this pre-req have been found.
                    // put them in the historical map for later use
                   if (rulePresentInAllBuilds) {
                        // Every matching item from every build is kept, so the same base rule may
                        // appear once per build. The slots are collected per build for the
                        // conflict check that follows the loop.
                        for (BuildItem buildItem : resolvedInThisBuild) {
	                        RuleType ruleType = buildItem.getRule().getRuleType();

	                        List<BuildItem> historicalBuildItems = historicalRulesByRuleType.get(ruleType);
	                        if (historicalBuildItems == null) {
	                            historicalBuildItems = new ArrayList<BuildItem>();
	                            historicalRulesByRuleType.put(ruleType, historicalBuildItems);
	                        }
	                        historicalBuildItems = historicalRulesByRuleType.get(ruleType);
	                        historicalBuildItems.add(buildItem);

	                        List<Integer> slots = slotsPerBuild.get(buildItem.getBuildId()); // Collect the slots used by each rule
	                        if (slots == null) {
	                        	slots = new ArrayList<Integer>();
	                        	slotsPerBuild.put(buildItem.getBuildId(), slots);
	                        }
	                        Integer slot = buildItem.getRuleSlotId();
	                        slots.add(slot);
                        }
					}
                   else {
                	   allRulesPresentInAllBuilds = false;
                   }
                }
			}

			if (satisifedFromTesting.size() > 0 || unsatsfiedPreReqsInTransactionSample.size() > 0) {
				// Now add in the base rules that were used to satisfy these unsatisfied pre-reqs
				// we have to sweep the rule list through again to see if anything new
				// was added

	            log.info("In order to satisfy pre-reqs expand rule family to include:");

	            // First expand rule family to include rules for testing pre-reqs
				if (satisifedFromTesting.size() > 0) {
					for (UnsatisfiedDependency preReqFromTesting : satisifedFromTesting) {

						if (includedFamilyMembers.contains(preReqFromTesting.resolvesToPresentDayRule.getId())) { // Avoid adding same rule twice
							log.info("  Pre-req " + preReqFromTesting.baseRuleId + " already satistifed by previously included testing rule "
									      + preReqFromTesting.resolvesToPresentDayRule.getBaseRuleId() + "."
				 	                      + preReqFromTesting.resolvesToPresentDayRule.getVersion());
			                continue;
						}

						log.info("  Pre-req " + preReqFromTesting.baseRuleId + " satisfied by including testing rule "
								      + preReqFromTesting.resolvesToPresentDayRule.getBaseRuleId() + "."
			 	                      + preReqFromTesting.resolvesToPresentDayRule.getVersion());

						includedFamilyMembers.add(preReqFromTesting.resolvesToPresentDayRule.getId());
					    rulesOfInterest.add(preReqFromTesting.resolvesToPresentDayRule);
				         done = false;
					}
					satisifedFromTesting.clear();
					includeTestingRule.clear();
				}

	            // Second expand rule family to include rules for historical pre-reqs, which
	            // includes those pre-reqs satisfied by testing rules in previous steps
				if (unsatsfiedPreReqsInTransactionSample.size() > 0) {
					for (UnsatisfiedDependency unsatisfiedDependency : unsatsfiedPreReqsInTransactionSample) {
						if (unsatisfiedDependency.buildId != null) {
				            log.info("   In Build " + unsatisfiedDependency.buildId + " Pre-req " + unsatisfiedDependency.baseRuleId + " is satisfied by the addition of: ");
						}
						else {
				            log.info("   In ALL Builds Pre-req " + unsatisfiedDependency.baseRuleId + " is satisfied by the addition of: ");
						}
				        // The first family member with the pre-req's base rule id is taken, in
				        // family order, so only one version is added per pre-req. If that member
				        // is already included, nothing is added.
				        for (RuleItem candidateRule : ruleFamily) {

							if (candidateRule.getBaseRuleId().equals(unsatisfiedDependency.baseRuleId)) {

						    	unsatisfiedDependency.resolvesToPresentDayRule = candidateRule;
						    	if (includedFamilyMembers.contains(candidateRule.getId())) {
					  	            log.info("      already satistifed by previously included rule " + candidateRule.getBaseRuleId() + "." + candidateRule.getVersion());
							    	break;
						    	}

						    	log.info("      satisfied by including rule " + candidateRule.getBaseRuleId() + "." + candidateRule.getVersion()
							               + " from " + candidateRule.getWorkflow().getState());
						    	includedFamilyMembers.add(candidateRule.getId());
					            rulesOfInterest.add(candidateRule);
						        done = false;
						        break;
							}
							log.debug("      rule " + candidateRule.getBaseRuleId() + "." + candidateRule.getVersion() + " does *not* satify pre-req " + unsatisfiedDependency.baseRuleId);
				        }
					}
					unsatsfiedPreReqsInTransactionSample.clear();
				}
			}
		}
        log.info("All hasRuleFired pre-reqs satisfied.");

        // Clean up the collected slots for each build and then search them for conflicts with the current rule's ruleFiredbit
        // For Estimate need to make sure each current vs historical slots are unique

        // Sort the slots for each build
        Set<Map.Entry<Integer, List<Integer>>> transactionBuildEntries = slotsPerBuild.entrySet();
        // Sorting is required by the gap search in resolveRuleFiredSlotConflicts.
        for (Map.Entry<Integer, List<Integer>> buildEntry : transactionBuildEntries) {
            List<Integer> slots = buildEntry.getValue();
            if (slots != null) { Collections.sort(slots); }
        }
        if (!resolveRuleFiredSlotConflicts(slotsPerBuild, rulesOfInterest)) {
        	return false;
        }

        log.info("Candidate Rules to execute (+) and not to execute (-):");
        int ii = 0;
    	// The caller's list is emptied and refilled from ruleFamily. It ends up holding the
    	// included rules in family order rather than in the order they were added.
    	rulesOfInterest.clear();
		for (RuleItem candidate : ruleFamily) {
			ii++;
			if (includedFamilyMembers.contains(candidate.getId())) {
				log.info("   +" + ii + ". "+ candidate.getBaseRuleId() + "." + candidate.getVersion() + " '" + candidate.getName() + "'");
				rulesOfInterest.add(candidate);
			}
			else {
		        log.info("   -" + ii + ". " + candidate.getBaseRuleId() + "." + candidate.getVersion() + " '" + candidate.getName() + "'");
			}
		}
        return true;
	}


    /*
     *  For Estimate make sure each current vs historical slots are unique
     */
    protected boolean resolveRuleFiredSlotConflicts(Map<Integer, List<Integer>> slotsPerBuild, List<RuleItem>rulesInRulesOfInterest) {
		// Returns false only when a colliding rule cannot be moved. With no historical slots, or
		// no rules of interest, it returns true and changes nothing.
		boolean conflictsFound = false;
		Integer tenantRootMultiOrg = getTenantRootMultiOrgNode().getId();
        if((slotsPerBuild != null) && (slotsPerBuild.size() != 0)) {
        	if ((rulesInRulesOfInterest != null) && (rulesInRulesOfInterest.size() != 0)) {

	            log.debug("Resolve any rule fire Bit Conflicts");

	            // Now checks if the current days rules have any slots that conflict with the historical slots of the rules who's pre-reqs
	            // were fulfilled. If they do then assign the current days rule to an unused slot.
	            for (RuleItem baseRuleEntry : rulesInRulesOfInterest) {

	                // The slot is read for the tenant root node only, and that value is compared
	                // with the historical slots below. Each rule of interest therefore needs a
	                // slot entry for that node.
	                int slot = baseRuleEntry.getRuleFiredSlot(tenantRootMultiOrg).getId();

	                Set<RuleType> ruleTypes = historicalRulesByRuleType.keySet();
	                for (RuleType ruleType : ruleTypes) { //Go through historical rule by types (type = entity ie segment, product, acct-level etc)

	                    List<BuildItem> buildItems = historicalRulesByRuleType.get(ruleType);
	                    for (BuildItem buildItem : buildItems) { // Go through each historical rule instance belonging to the ruleType
	                        RuleItem buildRule = buildItem.getRule();
	                        int buildRuleSlot = buildItem.getRuleSlotId();

	                        // Only the slot number is compared, across every rule type and every
	                        // build. A historical item with the same rule id in the same slot is
	                        // not a conflict.
	                        if (buildRuleSlot == slot &&
	                        	(! (buildRule.getId().intValue() == baseRuleEntry.getId().intValue()))) { // A different historical rule uses the same slot; the same rule in the same slot is ignored

	            				log.debug("Collision in build " + buildItem.getBuildId() + " over slot " + slot
	            						  + " between ROI " + baseRuleEntry.getBaseRuleId() + "." + baseRuleEntry.getVersion()
	            						  + " and " + buildRule.getBaseRuleId() + "." + buildRule.getVersion());
	                            // The replacement slot is the first gap in this build's sorted
	                            // slot list, counting up from 0. With slots [0, 1, 2, 4] the
	                            // candidate steps through 0, 1 and 2 and stops at 3. With [0, 1,
	                            // 2] no gap is found, relocated stays false, and the method
	                            // returns false at once, so the remaining rules of interest are
	                            // not checked.
	                            int relocationCandidate = 0;
	                            boolean relocated = false;
	                            // The gap search depends on the caller having sorted each build's
	                            // list in ascending order. An unsorted list such as [2, 0] would
	                            // stop at its first element and pick slot 0, which that build
	                            // already uses.
	                            List<Integer> slots = slotsPerBuild.get(buildItem.getBuildId());
	                            for (Integer s : slots) {

	                            	if (s.intValue() == relocationCandidate) {
	                                	relocationCandidate++;
	                            	}
	                            	else {
	                            		log.debug("   ROI " + baseRuleEntry.getBaseRuleId() + "." + baseRuleEntry.getVersion() + " relocated to slot " + relocationCandidate);
	                            		// Found an unused slot
	                            		relocated = true;
	                            		conflictsFound = true;
	                            		break;
	                            	}
	                            }
                            	if (!relocated) {
                            		return false;
                            	}
                            	slots.add(relocationCandidate);
                            	Collections.sort(slots);

	            				// The rule's whole slot list is replaced by a single entry for the
	            				// tenant root node. Any slots it held for other tenant nodes are
	            				// dropped.
	            				List<RuleFiredSlot> ruleFiredSlots = new ArrayList<RuleFiredSlot>();
                            	RuleFiredSlot f = new RuleFiredSlotImpl();
                            	f.setTenantMultiOrgId(tenantRootMultiOrg);
                            	f.setId(relocationCandidate);
		                        ruleFiredSlots.add(f);
			            		baseRuleEntry.setRuleFiredSlots(ruleFiredSlots);
	                        }
	                    }
	                }
	            }

	            if (!conflictsFound) { log.debug("   No conflicts where found"); }
	            return true;
        	}
        	else {
	            log.debug("No Pre-req resolve to rules of interest... hence no rule fired bit conflicts.");
	            return true;
        	}
        }
        else {
            log.debug("No Pre-req resolve to rules in historical transactions... hence no rule fired bit conflicts.");
            return true;
        }
    }


    @Override
    protected void initDeployableRules(List<RuleItem> rulesOfInterest, Long businessUnitId) throws ServiceException {
    	if (log.isDebugEnabled()) log.info("initDeployableRules: excludeTestingRules=" + excludeTestingRules);

	    	// Testing rules are left out of the family when excludeTestingRules is set.
	    	List<RuleItem> ruleFamily = (excludeTestingRules ?
	    		ruleRepositoryService.getProdRulesInEstimationExecutionOrder(rulesOfInterest, businessUnitId) :
	    		ruleRepositoryService.getRulesInEstimationExecutionOrder(rulesOfInterest, businessUnitId));


    		List<Build> transactionBuilds = new ArrayList<Build>();

	   		// On entry canUseTxnHistoryForEstimation holds the current setting, and the steps
	   		// below can only turn it off: no builds in the date range, a failed pre-req check, or
	   		// ROB usage.
	   		if (canUseTxnHistoryForEstimation) {

				rulesService.getBuildsForTransactionPeriod(rulesOfInterest, startDate, endDate, transactionBuilds);

				if (transactionBuilds.isEmpty()) {
					canUseTxnHistoryForEstimation = false;
				}
	            else {
	            	// This call may add rules to rulesOfInterest, so the user variable scan below
	            	// also covers the added rules.
	            	canUseTxnHistoryForEstimation = canUseTxnHistoryForEstimation(rulesOfInterest, ruleFamily, transactionBuilds);

					// When the transaction history can be used, collect the user variables of interest
					if (canUseTxnHistoryForEstimation) {
						// Collect the user variables of the ROI that are set by one of their weak dependencies
						List<Integer> usedVariableIds = new ArrayList<Integer>();
			    		Iterator ruleIter = rulesOfInterest.iterator();
				    	while (ruleIter.hasNext()) {
				    		RuleItemImpl rule = (RuleItemImpl)ruleIter.next();
							Iterator varIter = rule.getUsedVariables().iterator();
							while (varIter.hasNext()) {
				    			RuleVariable ruleVar = (RuleVariable)varIter.next();
				    			if ("1".equals(ruleVar.getUserVarInd())) {
				    				// A used user variable counts only if one of the rule's weak
				    				// dependencies uses the same variable id. A variable shared by
				    				// several rules is listed once.
				    				boolean hasSetter = false;

				            		// Look for a setter of the variable among the weak dependencies
				                	Collection<RuleItem> variableDeps = rule.getWeakDependencies();
				                	for(RuleItem ruleSetter:variableDeps) {
				                		Set<RuleVariable> vars = ruleSetter.getUsedVariables();
				                		for(RuleVariable var:vars) {
				                			if(var.getVariableId().intValue() == ruleVar.getVariableId().intValue()) {
				                				hasSetter = true;
				                			}
				                		}
				                	}

				                	// If there was a setter and the variable hasn't been
				                	// encountered before (in another ROI), then queue it up.
					                if (hasSetter && !usedVariableIds.contains(ruleVar.getVariableId())) {
					                	usedVariableIds.add(ruleVar.getVariableId());
					                }
				    			}
				    		}
				    	}

					    List<Map> userVariables = rulesService.getFieldDefinitionById(usedVariableIds);
					    StringBuilder buffer = new StringBuilder();
					    boolean first = true; // sniff test for the first iteration of the loop
					    int lastBufferLength = 0;
				    	for (Map userVar : userVariables) {
				    		String fieldName = (String)userVar.get("fieldBusinessName");

					    	if(first == false) {
					    		buffer.append(",");
					    	}
					    	else {
					    		first = false;
					    	}
					    	buffer.append("'");
					    	buffer.append(fieldName);
					    	buffer.append("'");

				    	    // A line break follows a name once more than 80 characters have been
				    	    // added since the last break. With 10-character names, the first entry
				    	    // adds 12 characters and each later one adds 13 (two quotes and a
				    	    // comma). The break therefore comes after the seventh name, at 90
				    	    // characters.
				    	    if ((buffer.length() - lastBufferLength) > 80) {
				    	    	buffer.append("\n");
				    	    	lastBufferLength = buffer.length();
				    	    }
			    		}
				    	userVarsOfInterest = buffer.toString();
				    }
				}
			}

    		// Rules of interest with ROB usage cannot use the transaction history
    		if (rulesService.hasROBUsage(rulesOfInterest)) {
    			// ROB usage overrides a successful history check, which may already have filled
    			// historicalRulesByRuleType. The clear below removes those entries.
    			canUseTxnHistoryForEstimation = false;
    			userVarsOfInterest = "";
    		}

			// The message reads "will *not* be" when the history can be used.
			log.info("An MEH will" + (canUseTxnHistoryForEstimation ? " *not* " : " ") + "be required for signature storage.");

			// -- If canUseTxnHistoryForEstimation is false, then we need to simulate the MEH to generate user variables/ROBs,
			//    so the entire rule family is deployed; otherwise only the rules of interest are deployed.
			List<RuleItem> rules = (canUseTxnHistoryForEstimation ? rulesOfInterest : ruleFamily);

			if (!canUseTxnHistoryForEstimation) {
				// Clearing the historical rules makes useTransactionSampleForRuleFiredBits return
				// false. Build items from a check that was later overridden then cannot feed the
				// rule fired bits.
				historicalRulesByRuleType.clear();
			}
			else {

				boolean useTransactionSample = useTransactionSampleForRuleFiredBits();

				// buildNumsOfInterest is set only when historical build items were recorded.
				// Otherwise it keeps its previous value.
				if (useTransactionSample) {
					buildNumsOfInterest = transactionBuilds;
				}
			}

			// Rules are grouped by rule type id. Within each group they keep the order of the
			// deployed list.
			deployableRules = new HashMap<>();

			// Group the deployable rules by rule type
    		Iterator it = rules.iterator();
	    	while (it.hasNext()) {
				RuleItemImpl rule = (RuleItemImpl)it.next();
	    		if (log.isDebugEnabled()) log.info(rule + " ruleType=" + rule.getRuleType() + " deployableRules=" + deployableRules);

	    		List typedRules = (List) deployableRules.get(rule.getRuleType().getId());
	    		if (typedRules == null) {
	    			deployableRules.put(rule.getRuleType().getId(), typedRules = new ArrayList<RuleItem>());
	    		}
	    		typedRules.add(rule);
	    	}
	}

	@Override
	public List<BuildItem> getHistoricalRules(RuleType ruleType) {
        return historicalRulesByRuleType.get(ruleType);
	}

    @Override
    public boolean useTransactionSampleForRuleFiredBits() {
        return historicalRulesByRuleType.size() > 0;
    }


    @Override
    public boolean useSimulatedMEH() {
        return !canUseTxnHistoryForEstimation;
    }

}
