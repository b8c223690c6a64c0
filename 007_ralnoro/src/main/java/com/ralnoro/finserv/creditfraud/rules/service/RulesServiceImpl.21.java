package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.OperatingSystemCommandFailedException;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.ListableVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.rules.util.CsvReader;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;
import com.ralnoro.finserv.creditfraud.webapp.web.AuthorizationFilter;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.LabelValueBean;

/**
 * Business logic for managing Rules
 * 
 */
public class RulesServiceImpl extends RulesBaseServiceImpl implements
		RulesService {

	private Integer maxHighlightExpressionLength;

	private Boolean allowSmhAsSegmentKey = null;
	private final Log log = LogFactory.getLog(getClass().getName());
	private static final Integer WILDCARD_VALUE = Integer.valueOf(-9999999);

	public static String CVS_BUILD_INFO = null;

	/** Get perishable variable data for the given segment field ids */
	@Override
	public List<UserVariable> getUserVariableInfo(List segmentFieldIds) {
		Map params = new HashMap();
		params.put("segmentFieldIds", segmentFieldIds);
		List<UserVariable> variables = _dao.getAll(
				"getPerishableVariable", params, UserVariable.class);

		return variables;
	}

	/** get a base variable, system variable, perishable variable or summary variable */
	@Override
	public ListableVariable getVariable(String segmentFieldId, String definer, BusinessUnitItem businessUnit)
			throws OptimisticLockException, ServiceException {
		if (log.isDebugEnabled()) log.info("entering getVariable: " + segmentFieldId+","+definer);
		
		Map params = new HashMap();
		params.put("segmentFieldId", segmentFieldId);
		params.put("full_depth", "1");
		params.put("needKeyField", "1");
		params.put("definer", definer);
		
		if (businessUnit == null || AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId())) {
			params.put("businessUnitId", WILDCARD_VALUE);
			if (!"I".equals(definer) && !"O".equals(definer)) {
				// getPerishableVariable and getSystemVariable need a list of available business unit ids for the user
				List listBuIds = _authorizationManager.getBusinessUnitIds();
				params.put("businessUnitIds", listBuIds);
			}
		} else {
			params.put("businessUnitId", businessUnit.getBuId());
		}
		params.put("segmentMultiOrgId", WILDCARD_VALUE);

		ListableVariable variable;
		if (definer.equals("system")) {
			variable = (ListableVariable) _dao.get("getSystemVariable", params, ListableVariable.class);
		} else {
			variable = (ListableVariable) _dao.get("getPerishableVariable", params, ListableVariable.class);
		}

		// the variable no longer exists
		if (variable == null) {
			throw new OptimisticLockException();
		}
		params.put("segmentFieldId", new Integer(variable.getSegmentFieldId()));

		// get rules for variable
		List<Map<String, Object>> rules = _dao.getAll("getVariableRules", params, ITypeLiteral.MAP_SO.refClass());
		variable.setRules(rules);
		attachComponentsToVariable(variable);

		if (log.isDebugEnabled()) log.info("Variable: " + variable);

		return variable;
	}

	private Integer getZeroForNull(Object count) {
		return count==null?new Integer(0):(Integer)count;
	}

	@Override
	public String getSafeDirectoryName(String name) {
		try {
			String safeName = name.trim().replaceAll("[^_a-zA-Z0-9]", "x") + "_" + StringUtils.toHex(name.getBytes("UTF-8")).replaceAll(" ", "").toUpperCase();
			return safeName;
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException("Exception making a string safe as a directory name: " + ex.getMessage(), ex);
		}
	}

	@Override
	public synchronized String getCvsBuildVersion() {
		if (CVS_BUILD_INFO==null) {
			Package pkg = CodeGenerator.class.getPackage();
			if (pkg != null) {
				CVS_BUILD_INFO = pkg.getImplementationVersion();
			}

			if (CVS_BUILD_INFO==null) {
				CVS_BUILD_INFO = "$RCSfile: RulesServiceImpl.java,v $$Revision: 1.1.2.5.2.32.2.12.2.35.2.57.2.53 $$Date: 2017/05/04 15:23:39 $".replaceAll("\\$.+: ", "");
			}

			log.info("CVS build info: " + CVS_BUILD_INFO);
		}
		return CVS_BUILD_INFO;
	}

	@Override
	public String getI18nSafeString(String string, String replacement) throws ServiceException {
		String mainframeSafeString = getSafeString(string, replacement, true);
		// in general, once translated back to the java supported encoding the
		// conversion should work
		String completelySafeString = getSafeString(mainframeSafeString, replacement, false);

		return completelySafeString;
	}

	private String getSafeString(String string, String replacement, boolean forMainframe) throws ServiceException {
		StringBuffer sb = new StringBuffer();
		try {
			String charsetName = forMainframe ? getProperty("mainframe_encoding_charset_name_for_java") : getProperty("midtier_encoding_charset_name_for_java");
			String safeString = new String(string.getBytes(charsetName), charsetName);
			for (int i = 0; i < safeString.length(); i++) {
				if (safeString.charAt(i) == string.charAt(i)) {
					sb.append(safeString.charAt(i));
				} else {
					sb.append(replacement);
				}
			}
		} catch (Exception ex) {

		}
		return sb.toString();
	}

	// return number of rows to be read from server statistics recording
	@Override
	public int getMonitorRecordingSize(String directory, String serverStatsFileName) throws ServiceException {
		CsvReader serverStatsReader = new CsvReader(directory + serverStatsFileName);
		return serverStatsReader.countRows();
	}

	@Override
	public List getMonitorRecording(String directory, String serverStatsFileName, String processorStatsFileName, String barNamesStr, String counterNamesStr,
			String rateNamesStr, int firstrow, int rowcount, boolean writeFile) throws ServiceException {

		if (log.isDebugEnabled()) {
			log.info("Entering getMonitorRecording: directory=" + directory + //
					" serverStatsFileName=" + serverStatsFileName + //
					"\n\tprocessorStatsFileName=" + processorStatsFileName + //
					"\n\tbarNames=" + barNamesStr + //
					"\n\tcounterNames=" + counterNamesStr + //
					"\n\trateNames=" + rateNamesStr + //
					" firstrow=" + firstrow + //
					" rowcount=" + rowcount);
		}

		SimpleDateFormat dateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

		long startTime = System.currentTimeMillis();

		String barNames[] = barNamesStr.split(" ");
		String counterNames[] = counterNamesStr.split(" ");
		String rateNames[] = rateNamesStr.split(" ");

		String pathName = null;
		FileWriter writer = null;

		CsvReader serverStatsReader = new CsvReader(directory + serverStatsFileName);
		List serverStatsList = serverStatsReader.readRows(firstrow, rowcount);
		if (log.isDebugEnabled()) {
			log.info("Read " + serverStatsList.size() + " lines from server stats file " + directory + serverStatsFileName);
		}

		Date tod, prevTod = null;
		String todStr = null;
		Map servStatsMap; // current map of summary statistics for a server

		Map prevProcStatsMap = null;
		Map procStatsMap = null; // current map of statistics for a processor
		Long totalProcCount = null;
		Long prevTotalProcCount = null;

		CsvReader processorStatsReader = new CsvReader(directory + processorStatsFileName);

		int lastRow = serverStatsList.size() - 1;

		for (int r = 0; r < lastRow + 1; r++) {
			servStatsMap = (Map) serverStatsList.get(r);
			todStr = (String) servStatsMap.get("tod");

			// "2017/04/18 00:54:39"
			tod = null;
			try {
				tod = dateTime.parse(//
						(todStr.indexOf(".") < 0) ? //
						todStr + ".000" //
								: todStr);
			} catch (Throwable th) {
				ResourceEntry entry = new ResourceEntry("rules.ruleAction.ruleService.unableParseTOD.fmt.txt", //
						new String[] { directory + serverStatsFileName, "" + r, "" + servStatsMap.get("tod") });
				log.error(entry.getValue());
				th.printStackTrace();
				throw new ServiceException(entry, th);
			}

			procStatsMap = processorStatsReader.getValuesByKey("tod", todStr, "PROCESSOR_NAME");

			// skip the first line (no earlier statistics to subtract from it)
			// and lines without processor statistics
			if (r > 0 && procStatsMap.size() > 0) {

				totalProcCount = getProcessorSum("procCount", procStatsMap);

				if (totalProcCount == null || totalProcCount.longValue() == 0) {
					totalProcCount = prevTotalProcCount;
				}
				servStatsMap.put("totalTranCount", totalProcCount);
				servStatsMap.put("intervalElapsedMillisec", //
						// number of milliseconds in time interval between
						// current and previous samples
						(prevTod == null) ? null : new Long(tod.getTime() - prevTod.getTime()));

				// increase in transactions read
				servStatsMap.put("readCount", getProcessorIncrement("readCount", procStatsMap, prevProcStatsMap));
				// increase in transactions processed
				servStatsMap.put("procCount", getProcessorIncrement("procCount", procStatsMap, prevProcStatsMap));
				for (int i = 0; i < barNames.length; i++) {
					servStatsMap.put(barNames[i], getProcessorIncrement(barNames[i], procStatsMap, prevProcStatsMap));
				}

				for (int i = 0; i < counterNames.length; i++) {
					servStatsMap.put(counterNames[i], getProcessorIncrement(counterNames[i], procStatsMap, prevProcStatsMap));
				}

				for (int i = 0; i < rateNames.length; i++) {
					servStatsMap.put(rateNames[i], getProcessorIncrement(rateNames[i], procStatsMap, prevProcStatsMap));
				}

				if (writeFile) {
					String fileName = "activity" + serverStatsFileName.substring(4);
					pathName = directory + fileName;
					writer = addToCsv(
							directory, //
							fileName, //
							servStatsMap, //
							new String[] { "tod" }, //
							// replaceExisting
							(r == 1), //
							// writerToReuse
							writer,
							// leaveOpen
							(r < lastRow));
					serverStatsList.set(r, ""); // save memory
				}

				if (r == 1 && log.isDebugEnabled()) {
					log.info(r + " " + tod + ": " + servStatsMap.size() + " stats per row: " + servStatsMap.keySet());
				}
			}
			prevTod = tod;
			if (totalProcCount != null && totalProcCount.longValue() != 0) {
				prevTotalProcCount = totalProcCount;
			}
			prevProcStatsMap = procStatsMap;
		}

		processorStatsReader.close();

		if (writeFile) {
			// return the file path and the row count instead of the rows
			List exportInfo = new ArrayList();
			exportInfo.add(pathName);
			exportInfo.add(new Integer(serverStatsList.size()));
			log.info("Created file " + pathName + " with " + serverStatsList.size() + " rows");
			if (log.isDebugEnabled()) {
				log.info("Exported " + serverStatsList.size() + " lines in " + //
						(System.currentTimeMillis() - startTime) + " msec from server stats file " + directory + serverStatsFileName + //
						" to " + pathName);
			}
			return exportInfo;
		} else {
			// the first row read only serves as the baseline for the
			// increments, so remove it unless reading started at the first row
			if (firstrow > 1 && serverStatsList.size() > 0) {
				// e.g., original range of rows=[1,11] filtered to [2,11]
				serverStatsList.remove(0);
			}
		}
		if (log.isDebugEnabled()) {
			log.info("Processed " + serverStatsList.size() + " lines in " + //
					(System.currentTimeMillis() - startTime) + " msec from server stats file " + directory + serverStatsFileName);
		}
		return serverStatsList;
	}

	@Override
	public Integer getVnnMaxDataLength() throws ServiceException {
		return getMaxSegmentLength("V");
	}

	// sorted names of the files in dir that start with prefix and end with suffix
	@Override
	public String[] getDirList(String dir, String prefix, String suffix) {
		String[] files = new File(dir).list(new OnlyMatching(prefix, suffix));
		if (files == null) {
			files = new String[0];
		} else {
			Arrays.sort(files);
		}
		return files;
	}

	// only used by getMonitorRecording
	// starts from -1 so that an empty map gives null
	private Long getProcessorSum(String statName, Map procStatsMap) {
		long total = -1;
		Iterator it = procStatsMap.keySet().iterator();
		while (it.hasNext()) {
			String processorName = (String) it.next();
			Map map = (Map) procStatsMap.get(processorName);
			total += Long.parseLong((String) map.get(statName));
		}
		return (total == -1) ? null : new Long(total + 1);
	}

	// returns the name of the method that called this method
	public static String getMethodName() {
		Exception exception = new Exception();
		String callerMethodName = exception.getStackTrace()[1].getMethodName();
		return callerMethodName;
	}

	// only used by getMonitorRecording
	// numbers enumerating activity only increase from interval to interval,
	// barring software restart or number wrap; ignore those difference
	private Long getProcessorIncrement(String statName, Map procStatsMap, Map prevProcStatsMap) {
		long total = 0;
		Iterator it = procStatsMap.keySet().iterator();
		while (it.hasNext()) {
			String processorName = (String) it.next();
			Map map = (Map) procStatsMap.get(processorName);
			Map prevMap = (Map) prevProcStatsMap.get(processorName);
			if (prevMap != null && map != null) {
				String stat = (String) map.get(statName);
				String prevStat = (String) prevMap.get(statName);
				long diff = (stat != null && prevStat != null) ? Long.parseLong((String) map.get(statName)) - Long.parseLong((String) prevMap.get(statName)) : 0;
				if (diff > 0) {
					total += diff;
				}
			}
		}
		return new Long(total);
	}

	@Override
	public Integer getMaxHighlightLinkExpressionLength() throws ServiceException {
		if (maxHighlightExpressionLength == null) {
			maxHighlightExpressionLength = (int) getNumericProperty("max_highlight_expression_length", 4000);
		}
		return maxHighlightExpressionLength;
	}

	@Override
	public String getHighlightWhereClauseVerdict(String templateText, String transactionAcronym) throws ServiceException {
		String verdict = null;
		AlertType alertTypeInfo = getAlertTypeInfo(null).get(getHighlightAlertTypeCode());
		String highlightEntityKeyField = alertTypeInfo.getMessageKey();

		Map<String, Object> transaction = getTransactionDefinitionForAcronym(transactionAcronym);
		String transactionsTable = (String) transaction.get("RH_TABLE_NAME");

		Map params = new HashMap();
		params.put("entityKeyField", highlightEntityKeyField);
		params.put("transactionsTable", transactionsTable);
		params.put("whereClause", templateText);
		try {
			_transactionRepositoryDAO.getAll("testHighlightWhereClause", params, ITypeLiteral.MAP_SO.refClass());
		} catch (Exception ex) {
			Throwable cause = ex;
			Throwable lastCause;
			do {
				lastCause = cause;
				cause = cause.getCause();
			} while (cause != null);
			verdict = lastCause.getMessage();
			if (StringUtil.isEmptyIgnoreSpace(verdict)) {
				verdict = ex + "";
			}
			if (log.isDebugEnabled()) {
				log.info("Test WHERE: " + verdict + " params=" + params + "\n" + ex.getMessage());
			}
		}
		return verdict;
	}

	private boolean allowSmhAsSegmentKey() throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("Enter allowSmhAsSegmentKey=" + allowSmhAsSegmentKey);
		}
		if (allowSmhAsSegmentKey == null) {
			allowSmhAsSegmentKey = getBooleanProperty("allow_smh_as_segment_key");
		}
		if (log.isDebugEnabled()) {
			log.info("Exit  allowSmhAsSegmentKey=" + allowSmhAsSegmentKey);
		}
		return allowSmhAsSegmentKey;
	}

	@Override
	public void getValuesToPreventLandlordEstimation(HttpServletRequest req, BusinessUnitItem businessUnit) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("businessUnit=" + businessUnit);
		}
		if (businessUnit == null //
				|| AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId())//
				|| businessUnit.getRootMultiOrgNodeKey().trim().length() < getTenantLength()
						.intValue()) {
			req.setAttribute("noLandlordEstimation", Boolean.TRUE);
			req.setAttribute("estimationBusinessUnitName",
					businessUnit == null ? " " : StringUtils.getJavascriptSafeString(businessUnit.getBuName()));
		} else {
			req.setAttribute("noLandlordEstimation", Boolean.FALSE);
			req.setAttribute("estimationBusinessUnitName", " ");
		}
	}

	class OnlyMatching implements FilenameFilter {
		String prefix;
		String suffix;

		OnlyMatching(String prefix, String suffix) {
			this.prefix = prefix;
			this.suffix = suffix;
		}

		@Override
		public boolean accept(File dir, String filename) {
			return filename.startsWith(prefix) && filename.endsWith(suffix);
		}
	}

	@Override
	public List<LabelValueBean> getCallResults() throws ServiceException {
		List callResults = _dao.getAll("getCallResults", new HashMap(), LabelValueBean.class);

		return callResults;
	}

	/*
	 * Runs the command and returns its stderr followed by its stdout. Fails when
	 * the command does not exit with code zero.
	 */
	@Override
	public String runOperatingSystemCommand(String command,int waitMillis) throws ServiceException, OperatingSystemCommandFailedException {
		return runOperatingSystemCommand(command, waitMillis, null);
	}

	@Override
	public String runOperatingSystemCommand(String command, int waitMillis, String eofString) throws ServiceException, OperatingSystemCommandFailedException {
		String response = null;
		OutHandler stdoutThread = null;
		OutHandler stderrThread = null;
		StringBuffer stdoutBuf = new StringBuffer();
		StringBuffer stderrBuf = new StringBuffer();
		Process proc = null;
		try {
			List<String> commandList = new ArrayList<String>(Arrays.asList(StringUtil.parse(command)));
			ProcessBuilder pb = new ProcessBuilder(commandList);
			proc = pb.start();

			// collect output messages
			stdoutThread = new OutHandler(proc.getInputStream(), "stdout", command, stdoutBuf, eofString);
			stdoutThread.start();

			// collect error messages
			stderrThread = new OutHandler(proc.getErrorStream(), "stderr", command, stderrBuf, eofString);
			stderrThread.start();

			// wait up to waitMillis for the thread to finish
			if (waitMillis > 0) {
				stdoutThread.join(waitMillis);
			} else {
				stdoutThread.join(); // join() = join(0);
			}
			stdoutThread.interrupt();
			if (log.isDebugEnabled()) {
				log.info("stdout from " + command + "\n" + stdoutBuf);
			}

			// wait up to waitMillis more milliseconds for the thread to finish
			if (waitMillis > 0) {
				stderrThread.join(waitMillis);
			} else {
				stderrThread.join(); // join() = join(0);
			}
			stderrThread.interrupt();
			if (log.isDebugEnabled()) {
				log.info("stderr from " + command + "\n" + stderrBuf);
			}
		} catch (IOException e) {
			throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.osCommandFailed.fmt.txt", //
					new String[] { command, e.getMessage() }), e);
		} catch (InterruptedException e) {
			throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.osCommandInterrupted.fmt.txt", //
					new String[] { command, e.getMessage() }), e);
		} finally {
			// stop reading the output of the subprocess
			try{stdoutThread.interrupt();}catch(Throwable th){}
			try{stderrThread.interrupt();}catch(Throwable th){}
		}

		response = stderrBuf.append(stdoutBuf).toString();

		ResourceEntry res = null;
		// stays -1 unless the exit code could be read
		int rc = -1;
		// the exit code is only checked when no end-of-output marker is given
		if (eofString == null) {
			try {
				if (proc == null) {
					res = new ResourceEntry("rules.ruleAction.ruleService.commandFailedBeforeInit.txt");
				} else {
					// exitValue throws IllegalThreadStateException if
					// the process is still running
					rc = proc.exitValue();
					if (rc == 0) {
						res = new ResourceEntry("rules.ruleAction.ruleService.commandExitedWithCodeZero.txt");
					} else {
						res = new ResourceEntry("rules.ruleAction.ruleService.commandExitedWithCode.fmt.txt", //
								new String[] { "" + rc, command });
					}
				}
			} catch (IllegalThreadStateException itx) {
				if (waitMillis == 0) {
					res = new ResourceEntry("rules.ruleAction.ruleService.commandInterrupted.txt");
				} else {
					res = new ResourceEntry("rules.ruleAction.ruleService.commandInterruptedAfter.fmt.txt", //
							new String[] { "" + waitMillis });
				}
			}
			if (rc != 0) {
				log.error(res.getValue());
				log.error(response);
				OperatingSystemCommandFailedException osx = new OperatingSystemCommandFailedException(res);
				osx.setLogMessages(response);
				throw (osx);
			}
		}

		return response;
	}

	class OutHandler extends Thread {
		StringBuffer lines;
		InputStream is;
		String type;
		String command;
		String eofString;

		public OutHandler(InputStream is, String type, String command, StringBuffer lines, String eofString) {
			this.is = is;
			this.type = type;
			this.lines = lines;
			this.command = command;
			this.eofString = eofString;
		}

		@Override
		public void run() {
			long elapsedTime = System.currentTimeMillis();
			String thisThread = Thread.currentThread().toString();
			String terminationReason = null;

			if (log.isDebugEnabled()) {
				log.info("Start " + thisThread + " for " + type + //
						" messages from command: " + command);
			}

			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line = null;
				while ((line = br.readLine()) != null && (eofString == null || !line.equals(eofString))) {
					if (lines != null) {
						// lines are collected with \r\n endings
						lines.append(line + "\r\n");
					}
				}
				terminationReason = Thread.interrupted() ? "Interrupt" : "End";
			} catch (IOException ioe) {
				terminationReason = "Fail";
				log.error("Error reading " + type + " messages in " + thisThread + " from command: " + command);
				ioe.printStackTrace();
			} finally {
				elapsedTime = System.currentTimeMillis() - elapsedTime;
				if (log.isDebugEnabled()) {
					log.info(terminationReason + " " + thisThread + " after " + elapsedTime + " msec for " + type + //
							" messages from command: " + command);
				}
			}
		}
	}

	class IgnoreCaseComparator implements Comparator {
		/**
		 * Used for comparison with ignore case
		 */
		@Override
		public int compare(Object o1, Object o2) {
			if ((o1 == null) && (o2 == null)) {
				return 0;
			} else if (o1 == null) {
				return -1;
			} else if (o2 == null) {
				return 1;
			}
			return o1.toString().toUpperCase().compareTo(o2.toString().toUpperCase());
		}
	}

	public MultiOrgNode addNode(MultiOrgNode parent, String name) throws ServiceException {
		return null;
	}

	public void deleteNode(MultiOrgNode node) throws ServiceException {
	}
}
