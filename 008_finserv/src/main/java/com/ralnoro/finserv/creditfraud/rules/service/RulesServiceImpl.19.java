/*
 * Adds monitoring, file, command, highlight and privilege operations to the base rules service.
 * The largest path reads a server stats CSV and, for each row's time stamp, looks up per-processor
 * stats. It adds totals and increments since the previous row, then either returns the rows or
 * streams them to an activity CSV. Operating system commands run through ProcessBuilder, with two
 * reader threads draining stdout and stderr into buffers while the calling thread joins them with
 * a time limit and then checks the exit code. Two property values are read lazily and cached in
 * instance fields; other methods pass requests to DAOs and the authorization manager.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.OperatingSystemCommandFailedException;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.util.CsvReader;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.web.AuthorizationFilter;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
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

/**
 * Uses the DAOs, the authorization manager and the property readers it inherits from
 * RulesBaseServiceImpl; the inner classes are non-static so they can use the enclosing instance's
 * log.
 */
public class RulesServiceImpl extends RulesBaseServiceImpl implements
        RulesService {

    /**
     * Null until getMaxHighlightLinkExpressionLength first reads the property; after that it holds
     * the cached value for the life of this instance.
     */
    private Integer maxHighlightExpressionLength;
    /**
     * Null means not read yet; the first call to allowSmhAsSegmentKey() fills it from the boolean
     * property and later calls reuse it.
     */
    private Boolean allowSmhAsSegmentKey = null;

	private final Log log = LogFactory.getLog(this.getClass().getName());

    /**
     * Reads the server stats file and joins the processor stats by time of day.
     * For each time stamp after the first, adds the total transaction count, the
     * elapsed interval and the increments of read count, process count and of the
     * requested bar, counter and rate statistics since the previous time stamp.
     * Optionally writes the rows to an activity CSV file.
     * @return when writeFile, the path of the written file and its row count;
     * otherwise a Map for each time stamp
     */
    @Override
    public List getMonitorRecording(String directory
            , String serverStatsFileName
            , String processorStatsFileName
            , String barNamesStr
            , String counterNamesStr
            , String rateNamesStr
            , int firstrow
            , int rowcount
            , boolean writeFile
            ) throws ServiceException {



        if (log.isDebugEnabled()) {
            log.info(
                "Entering getMonitorRecording: directory=" + directory
                + " serverStatsFileName=" + serverStatsFileName
                + "\n\tprocessorStatsFileName=" + processorStatsFileName
                + "\n\tbarNames=" + barNamesStr
                + "\n\tcounterNames=" + counterNamesStr
                + "\n\trateNames=" + rateNamesStr
                + " firstrow=" + firstrow
                + " rowcount=" + rowcount
            );
        }

        // The pattern needs milliseconds, so time stamps without them are padded before parsing.
        SimpleDateFormat dateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
        long startTime= System.currentTimeMillis();

        // Names are separated by single spaces, and each name becomes a key in every row that gets
        // increments.
        String[] barNames = barNamesStr.split(" ");
        String[] counterNames = counterNamesStr.split(" ");
        String[] rateNames = rateNamesStr.split(" ");

        String pathName = null;
        FileWriter writer = null;

        // read server stats file
        CsvReader serverStatsReader = new CsvReader(directory+serverStatsFileName);
        // Only the rows from firstrow, up to rowcount of them, are loaded; the first loaded row
        // serves only as the baseline for the increments of the second.
        List serverStatsList = serverStatsReader.readRows(firstrow, rowcount);
        if (log.isDebugEnabled()) {
            log.info(
                "Read " + serverStatsList.size() + " lines from server stats file "
                + directory+serverStatsFileName
            );
        }


        // Loop needs values for previous line
        Date prevTod = null;
        // Kept outside the loop because the row's time stamp string is also the lookup key into
        // the processor stats file.
        String todStr = null;
        Map prevProcStatsMap  = null;
        Map procStatsMap  = null;

        // Holds the last non-zero total so that a time stamp whose processors report no procCount
        // still gets a total.
        Long totalProcCount      = null;
        Long prevTotalProcCount  = null;

        CsvReader processorStatsReader = new CsvReader(directory+processorStatsFileName);
        int lastRow = serverStatsList.size()-1;

        // Each pass reads values saved by the previous pass (prevTod, prevProcStatsMap,
        // prevTotalProcCount), so the rows must be handled in file order.
        for (int r=0; r < lastRow+1; r++) 
		{
            Map servStatsMap = (Map)serverStatsList.get(r); // Current line/Map in server stats file
            // The string is used unparsed as the processor lookup key, so it must match the
            // processor file's tod text exactly.
            todStr = (String) servStatsMap.get("tod");      // format "yyyy/MM/dd HH:mm:ss" (sometimes .SSS)
            Date tod = null;
        	try
            {
        		// Append milliseconds when the time stamp has none
            	tod = dateTime.parse(todStr.indexOf(".") < 0 ? (todStr+".000") : todStr);
            } 
            catch (Throwable th)
            {
                // A row whose time stamp cannot be parsed stops the whole read; the message names
                // the file, the row index and the raw value.
                ResourceEntry entry = new ResourceEntry(
                    "rules.ruleAction.ruleService.unableParseTOD.fmt.txt"
                    , new String[] {directory+serverStatsFileName, ""+r, ""+servStatsMap.get("tod") }
                );
                log.error(entry.getValue());
                th.printStackTrace();
                throw new ServiceException(entry, th);
            }

            // Yields a map from processor name to that processor's stat map for rows whose tod
            // equals todStr; an empty result leaves this row without added fields.
            procStatsMap = processorStatsReader.getValuesByKey("tod", todStr, "PROCESSOR_NAME");

            // Row 0 has no previous stats, so it is only saved as the baseline; rows whose time
            // stamp has no processor stats are also left as read.
            if (r > 0 && procStatsMap.size() > 0) // prevProcStatsMap are for previous line
			{


                // totalTranCount is the sum of procCount of all the processors for the time stamp.
                // When it is missing or zero, the previous non-zero total is used.
                totalProcCount = getProcessorSum("procCount", procStatsMap);
                if (totalProcCount == null || totalProcCount.longValue() == 0) {
                    totalProcCount = prevTotalProcCount;
                }

                servStatsMap.put("totalTranCount"         , totalProcCount);
                // For example, a previous time of 10:00:00.000 and a current one of 10:00:05.250
                // give 5250.
                servStatsMap.put("intervalElapsedMillisec", prevTod == null ? null : new Long(tod.getTime() - prevTod.getTime()));

                // Add increments since the previous time stamp:
                servStatsMap.put("readCount", getProcessorIncrement("readCount", procStatsMap, prevProcStatsMap));
                // The raw procCount column is replaced by its increment, while totalTranCount
                // keeps the cumulative sum of the column.
                servStatsMap.put("procCount", getProcessorIncrement("procCount", procStatsMap, prevProcStatsMap));
                // Gather for all processors for this time
                for (int i=0; i < barNames.length; i++) {
                    servStatsMap.put(barNames[i], getProcessorIncrement(barNames[i], procStatsMap, prevProcStatsMap));
                }
                for (int i=0; i < counterNames.length; i++) {
                    servStatsMap.put(counterNames[i], getProcessorIncrement(counterNames[i], procStatsMap, prevProcStatsMap));
                }
                for (int i=0; i < rateNames.length; i++) {
                    servStatsMap.put(rateNames[i], getProcessorIncrement(rateNames[i], procStatsMap, prevProcStatsMap));
                }

                if (writeFile)
				{
                    // Drops the first four characters of the source name; for example abcd01.csv
                    // becomes activity01.csv in the same directory.
                    String fileName = "activity" + serverStatsFileName.substring(4);
                    pathName = directory+fileName;
                    // The writer returned by addToCsv is passed back on the next row, so one file
                    // is built across the loop; the flags tell it whether this is the first
                    // written row and whether more rows follow.
                    writer = addToCsv(
                        directory
                        ,fileName
                        , servStatsMap
                        , new String[]{"tod"}
                        , (r == 1)
                        , writer
                        , r < lastRow
                    );
                    // Only the contents are replaced, so the list keeps its size and the row count
                    // reported below still counts every row read.
                    serverStatsList.set(r, ""); // throw away original server stat so can free memory
                }

                if (r == 1 && log.isDebugEnabled()) {
                    log.info(r + " " + tod + ": "
                        + servStatsMap.size() + " stats per row: " + servStatsMap.keySet()
                    );
                }

            }

            prevTod = tod;
            // Only non-zero totals become the carry-forward value, so a run of empty time stamps
            // keeps repeating the last real total.
            if (totalProcCount != null && totalProcCount.longValue() != 0) {
                prevTotalProcCount = totalProcCount;
            }
            // May be an empty map; then every increment on the next row is 0, because no processor
            // has a previous entry.
            prevProcStatsMap = procStatsMap; // buffer processor stats so can compare for increment.

        }

        processorStatsReader.close();
        if (writeFile) {
            // The result list holds exactly two entries: the written path and the number of rows
            // read, including the baseline row.
            List exportInfo = new ArrayList();
            exportInfo.add(pathName);
            exportInfo.add(new Integer(serverStatsList.size()));
            log.info("Created file "+pathName+" with "+serverStatsList.size()+" rows");
            if (log.isDebugEnabled()) {
                log.info(
                    "Exported " + serverStatsList.size()
                    + " lines in " + (System.currentTimeMillis()-startTime)
                    + " msec from server stats file "
                    + directory+serverStatsFileName+" to "+pathName
                );
            }
            return exportInfo;
        } else {
            // Remove the first row when not starting at the first row
            if (firstrow > 1 && serverStatsList.size() > 0) {
                serverStatsList.remove(0);
            }
        }

        if (log.isDebugEnabled()) {
            log.info(
                "Processed " + serverStatsList.size()
                + " lines in " + (System.currentTimeMillis()-startTime)
                + " msec from server stats file "
                + directory+serverStatsFileName
            );
        }
        return serverStatsList;
    }

    @Override
    public Integer getVnnMaxDataLength() throws ServiceException {
        // Reports the same value as the base service's maximum user segment length.
        return getMaxUserSegmentLength();
    }

    @Override
    public String[] getDirList(String dir, String prefix, String suffix) {
        // File.list returns null when dir is not a readable directory; that case becomes an empty
        // array, and otherwise the names are sorted in natural String order.
        String[] files = new File(dir).list(new OnlyMatching(prefix, suffix));
        if (files == null)
            files = new String[0];
        else
            Arrays.sort(files);
        return files;
    }

    /**
     * The match is case-sensitive, and an empty prefix or suffix matches every name, since
     * startsWith and endsWith accept an empty string.
     */
    class OnlyMatching implements FilenameFilter {
        String prefix, suffix;
        OnlyMatching(String prefix, String suffix) {
            this.prefix = prefix;
            this.suffix = suffix;
        }

        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith(prefix) && filename.endsWith(suffix);
        }

    }

    /**
     * Starts at -1 so that a map with no processors returns null, and adds 1 back otherwise; for
     * example, processors with 5 and 7 give -1+5+7 = 11, returned as 12. A sum of exactly 0 also
     * comes back as null, which the caller treats the same as 0.
     */
    private Long getProcessorSum(String statName, Map procStatsMap) {
        long total = -1L;
        for (Iterator it = procStatsMap.keySet().iterator(); it.hasNext(); ) {
            String processorName = (String)it.next();
            Map map = (Map)procStatsMap.get(processorName);
            // Every processor must have a numeric value for statName, because a missing or
            // non-numeric value makes parseLong throw.
            total += Long.parseLong( (String)map.get(statName) );
        }
        return total == -1L ? null : new Long(total+1);
    }

    /**
     * Returns the name of the method that calls this one.
     * @return name of the calling method
     */
    public static String getMethodName() {
        // Element 0 of the new exception's stack trace is this method, so element 1 is the method
        // that called it.
        final Exception exception = new Exception();
        final String callerMethodName = exception.getStackTrace()[1].getMethodName();
        return callerMethodName;
    }

    /**
     * Sums the increment in a statistic since the previous time stamp over all
     * processors. Processors missing from either time stamp are skipped.
     *
     * @param statName name of the statistic
     * @param procStatsMap processor stats for this time stamp
     * @param prevProcStatsMap processor stats for the previous time stamp
     * @return the sum of the increments; an increment that is not positive counts as 0
     */
    private Long getProcessorIncrement(String statName, Map procStatsMap, Map prevProcStatsMap) {
        // For example, processor A at 120 now and 100 before adds 20, while B at 30 now and 50
        // before gives -20 and adds nothing, so the total is 20.
        long total = 0L;
        for (Iterator it = procStatsMap.keySet().iterator(); it.hasNext(); ) {
            String processorName = (String)it.next();
            Map map         = (Map)procStatsMap.get(processorName);
            Map prevMap     = (Map)prevProcStatsMap.get(processorName);
            // Processors that appear or disappear between the two time stamps contribute nothing,
            // rather than counting their whole value as an increment.
            if (prevMap != null && map != null) {
                String stat     = (String) map.get(statName);
                String prevStat = (String) prevMap.get(statName);
                long diff =
                    stat != null && prevStat != null
                    ? Long.parseLong( (String)map.get(statName) ) - Long.parseLong((String)prevMap.get(statName) )
                    : 0;
                if (diff > 0)
                    total += diff;
            }
        }
        return new Long(total);
    }

    @Override
    public Integer getMaxHighlightLinkExpressionLength() throws ServiceException {
        // Read only on first use; the property name and the long 4000 are passed to
        // getNumericProperty, and the result is narrowed to int.
        if (maxHighlightExpressionLength == null) {
            maxHighlightExpressionLength = 
                (int)getNumericProperty("max_highlight_expression_length", (long)4000);
        }
        return maxHighlightExpressionLength; 
    }

    @Override
    public String getHighlightWhereClauseVerdict(
        String templateText
        , String transactionAcronym
    ) throws ServiceException {
        String verdict = null;
        // Looks up the highlight alert type among all alert types to get the field that identifies
        // the highlighted entity in the transaction table.
        AlertType alertTypeInfo = (AlertType)getAlertTypeInfo(null).get(
            getHighlightAlertTypeCode()
        );
        String highlightEntityKeyField = alertTypeInfo.getMessageKey();
        Map<String, Object> transaction = getTransactionDefinitionForAcronym(transactionAcronym);
        String transactionsTable = (String) transaction.get("RH_TABLE_NAME");
        Map params = new HashMap();
        params.put("entityKeyField", highlightEntityKeyField);
        params.put("transactionsTable", transactionsTable);
        params.put("whereClause", templateText);
        try {
            // The query is run only to test the clause; its rows are discarded, and a successful
            // run leaves the verdict null.
            _transactionRepositoryDAO.retrieveList("testHighlightWhereClause", params);
        } catch (Exception ex) {
            Throwable cause = ex;
            Throwable lastCause;
            // Walks down the cause chain to the innermost exception, whose message is usually the
            // database's own complaint about the clause.
            do {
                lastCause = cause;
                cause = lastCause.getCause();
            } while (cause != null);
            verdict = lastCause.getMessage();
            // Falls back to the outer exception's toString when the innermost message is empty.
            if (StringUtil.isEmptyIgnoreSpace(verdict))
                verdict = "" + ex;
            if (log.isDebugEnabled()) {
                log.info("Test WHERE: " + verdict + " params=" + params + "\n" + ex.getMessage());
            }
        }
        return verdict;
    }

    /**
     * Get indicator that SMH can be used as a segment key
     * @return true: SMH can be used as segment key
     * @throws ServiceException
     */
    private boolean allowSmhAsSegmentKey() throws ServiceException {
        // The field is filled on first call and then reused, so a change to the property is not
        // seen until a new instance is created.
        if (log.isDebugEnabled()) {
            log.info("Enter allowSmhAsSegmentKey="+allowSmhAsSegmentKey);
        }
        if (allowSmhAsSegmentKey == null) {
            allowSmhAsSegmentKey = getBooleanProperty("allow_smh_as_segment_key");
        }
        if (log.isDebugEnabled()) {
            log.info("Exit  allowSmhAsSegmentKey="+allowSmhAsSegmentKey);
        }
        return allowSmhAsSegmentKey;
    }

	/**
	 * Sets request attributes telling whether landlord estimation is prevented
	 * for the business unit.
	 */
	@Override
	public void getValuesToPreventLandlordEstimation(
		HttpServletRequest req
		, BusinessUnitItem businessUnit
	) throws ServiceException {
        if (log.isDebugEnabled()) {
            log.info("businessUnit="+businessUnit);
        }
		// Estimation is turned off for no business unit, for the wildcard unit, or when the
		// trimmed root node key is shorter than the tenant length; with a tenant length of 4, a
		// key of "ab " trims to length 2 and turns it off.
		if (
            businessUnit == null 
		    || AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId()) 
		    || businessUnit.getRootMultiOrgNodeKey().trim().length() < getTenantLength().intValue()
		) {
			req.setAttribute("noLandlordEstimation", Boolean.TRUE);
			// The name goes into JavaScript, so it is escaped; with no unit a single space is
			// used, the same value the enabled branch sets.
			req.setAttribute("estimationBusinessUnitName",
				businessUnit == null ? " " : StringUtils.getJavascriptSafeString(businessUnit.getBuName()));
		} else {
			req.setAttribute("noLandlordEstimation", Boolean.FALSE);
			req.setAttribute("estimationBusinessUnitName", " ");
		}
	}

    /**
     * Sorts nulls before any value and compares the rest by the upper-cased text of toString.
     */
    class IgnoreCaseComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 == null) {
                return -1;
            } else if (o2 == null) {
                return 1;
            }
            return o1.toString().toUpperCase().compareTo(o2.toString().toUpperCase());
        }
    }



    /**
     * Drains one process stream into a StringBuffer shared with the launching thread, which reads
     * the buffer only after joining this thread.
     */
    class OutHandler extends Thread {
        StringBuffer lines;
        InputStream is;
        String type;
        String command;
        /**
         * When set, the line equal to it ends reading and is not appended; when null, reading goes
         * on until the stream ends.
         */
        String eofString;
        public OutHandler(
            InputStream is
            , String type
            , String command
            , StringBuffer lines
            , String eofString
        )
        {
            this.is         = is;
            this.type       = type;
            this.lines      = lines;
            this.command    = command;
            this.eofString  = eofString;
        }

        @Override
        public void run()
        {
            long elapsedTime = System.currentTimeMillis();
            String thisThread = Thread.currentThread().toString();
            String terminationReason = null;
            if (log.isDebugEnabled()) {
                log.info("Start " + thisThread + " for " +type
                    + " messages from command: " + command);
            }
            BufferedReader br = null;
            try
            {
                br = new BufferedReader(new InputStreamReader(is));
                String line=null;
                while ((line=br.readLine()) != null
                    && (eofString == null || !line.equals(eofString))
                ) {
                    if (lines != null) {
                        // Each line is stored with CR LF, whatever line ending the command used.
                        lines.append(line + "\r\n");
                    }
                }
                // Thread.interrupted also clears the flag, so the reason only records whether an
                // interrupt arrived before the loop ended.
                terminationReason = Thread.interrupted() ? "Interrupt" : "End";
            } catch (IOException ioe) {
                terminationReason = "Fail";
                log.error("Error reading "+type+" messages in "+thisThread
                    + " from command: " + command);
                ioe.printStackTrace();
            } finally {
                elapsedTime = System.currentTimeMillis() - elapsedTime;
                if (log.isDebugEnabled()) {
                    log.info(terminationReason + " " + thisThread + " after "+elapsedTime
                        +" msec for "+type+" messages from command: " + command);
                }
            }

        }
    }

    /**
     * Runs specified operating system command.
     * @return standard error followed by standard output
     */
    @Override
    public String runOperatingSystemCommand(
        String command
        , int waitMillis
    )
        throws
            ServiceException
        ,   OperatingSystemCommandFailedException
    {
        // Passes no end marker, so the process is waited for and a non-zero exit code raises
        // OperatingSystemCommandFailedException.
        return runOperatingSystemCommand(command, waitMillis, null);
    }

    /**
     * Issues operating system command and reads its output in separate threads
     * to avoid hanging when the command blocks on full output,
     * while this thread waits for the command.
     *
     * @param command the command and its arguments
     * @param waitMillis maximum time to wait for each output stream to end.
     * Zero means to wait until it ends
     * @param eofString  output line that ends reading; when given, the exit code is not checked
     * @return standard error followed by standard output
     * @throws ServiceException
     * @throws OperatingSystemCommandFailedException
     */
    @Override
    public String runOperatingSystemCommand(
        String command
        , int waitMillis
        , String eofString
    )
        throws
            ServiceException
        ,   OperatingSystemCommandFailedException
    {
        String response = null;
        OutHandler stdoutThread = null;
        OutHandler stderrThread = null;
        StringBuffer stdoutBuf = new StringBuffer();
        StringBuffer stderrBuf = new StringBuffer();
        Process proc           = null;

        try {
            // The command string is split into program and arguments by StringUtil.parse, so no
            // shell is involved unless the command names one.
            List<String> commandList = new ArrayList<String>(
                Arrays.asList( 
                    StringUtil.parse(command)
                )
            );
            ProcessBuilder pb = new ProcessBuilder(commandList);
            proc         = pb.start();
            // Note OS command may never terminate. Use separate thread
            // which we can stop
            stdoutThread = new OutHandler(proc.getInputStream(), "stdout" , command, stdoutBuf, eofString);
            stdoutThread.start();
            stderrThread = new OutHandler(proc.getErrorStream() , "stderr", command, stderrBuf, eofString);
            stderrThread.start();
            // Each join can wait up to waitMillis, so the total wait can reach twice waitMillis;
            // zero waits without limit.
            if (waitMillis > 0) {
                stdoutThread.join(waitMillis);
            } else {
                stdoutThread.join();
            }
            stdoutThread.interrupt();

            if (log.isDebugEnabled()) {
                log.info("stdout from " + command + "\n" + stdoutBuf);
            }

            if (waitMillis > 0) {
                stderrThread.join(waitMillis);
            } else {
                stderrThread.join();
            }
            stderrThread.interrupt();
            // The process is waited for only when no end marker was given and both streams have
            // closed; otherwise the exit check below may find it still running.
            if (eofString == null && !stdoutThread.isAlive() && !stderrThread.isAlive()) {
                proc.waitFor();
            }

            if (log.isDebugEnabled()) {
                log.info("stderr from " + command + "\n" + stderrBuf);
            }

        } catch (IOException e) {
            throw new ServiceException(
                new ResourceEntry (
                    "rules.ruleAction.ruleService.osCommandFailed.fmt.txt"
                    , new String[] {command, e.getMessage()}
                )
                , e
            );
        } catch (InterruptedException e) {
            throw new ServiceException(
                new ResourceEntry (
                    "rules.ruleAction.ruleService.osCommandInterrupted.fmt.txt"
                    , new String[] {command, e.getMessage()}
                )
                , e
            );
        } finally {
            // The threads are null when parsing or starting the process failed, so any error from
            // interrupting them is swallowed here.
            try {
                stdoutThread.interrupt();
            } catch (Throwable th) {
            }
            try {
                stderrThread.interrupt();
            } catch (Throwable th) {
            }
        }

        // Stderr comes first in the response, followed by stdout.
        response = (stderrBuf.append(stdoutBuf)).toString();
        ResourceEntry res = null;
        int rc = -1;
        if (eofString == null) {
            try {
                if (proc == null) {
                    res = new ResourceEntry ("rules.ruleAction.ruleService.commandFailedBeforeInit.txt");
                } else {
                    // exitValue throws IllegalThreadStateException when the process is still
                    // running; that is handled below by destroying it.
                    rc = proc.exitValue();
                    if (rc == 0) {
                        res = new ResourceEntry ("rules.ruleAction.ruleService.commandExitedWithCodeZero.txt");
                    } else {
                        res = new ResourceEntry (
                            "rules.ruleAction.ruleService.commandExitedWithCode.fmt.txt"
                            , new String[] {""+rc, command}
                        );
                    }
                }
            } catch (IllegalThreadStateException itx) {
                // rc stays -1 here, so the timed-out command is always reported as failed, with
                // waitMillis in the message when a limit was set.
                proc.destroy();
                if (waitMillis == 0) {
                    res = new ResourceEntry ("rules.ruleAction.ruleService.commandInterrupted.txt");
                } else {
                    res = new ResourceEntry (
                        "rules.ruleAction.ruleService.commandInterruptedAfter.fmt.txt"
                        , new String[] {""+waitMillis}
                    );
                }
            }

            // Only checked without an end marker; with one, the output is returned whatever the
            // process did.
            if (rc != 0) {
                log.error(res.getValue());
                log.error(response);
                OperatingSystemCommandFailedException osx = new OperatingSystemCommandFailedException(res);
                osx.setLogMessages(response);
                throw osx;
            }
        }

        return response;
    }


	@Override
	public List getCallResults() throws ServiceException
	{
		// Runs the named DAO query with no parameters and returns its rows unchanged.
		List callResults = _dao.retrieveList(
			"getCallResults", new HashMap());
		return callResults;
	}

    public MultiOrgNode addNode(MultiOrgNode parent, String name)
        throws ServiceException {
        // do nothing
        return null;
    }

    public void deleteNode(MultiOrgNode node) throws ServiceException {
        // do nothing
    }

    /**
     * Runs a select statement against the testware data.
     * @param testwareSelectStatement select statement
     * @return list of rows
     */
	@Override
	public List getTestwareData(String testwareSelectStatement)
	{
        log.info("TESTSQL: " + testwareSelectStatement);
        // The whole statement is passed as one parameter to the named DAO query.
        Map params = new HashMap();
        params.put("testwareSelectStatement", testwareSelectStatement);
		return _dao.retrieveList(
			"getTestwareData", params);
	}





    /**
     * Checks that the current user has the privilege.
     * 
     * @param privName name of the privilege
     * @param noteLocation location reported when the user lacks the privilege
     * @throws AuthorizationException if the user does not have the privilege
     */
	@Override
	public void checkForPrivilege(
		String privName
		, String noteLocation
	) throws AuthorizationException {
		// The exception names only noteLocation, not the privilege that was missing.
		if (!_authorizationManager.isAuthorizedForPrivilege(privName))
			throw new AuthorizationException(
				new ResourceEntry(
					"rules.privilege.unauthorized.for.service.fmt.txt"
					, new String[] { noteLocation}
				)
			);
        if (log.isDebugEnabled()) {
            log.info("Successfully Checked for Privilege " + privName + " for " + noteLocation);
        }
	}

    /**
     * @param privName name of the privilege
     * @return true if the current user has the privilege, false otherwise
     */
	@Override
	public boolean hasPrivilege(
		String privName
	) {
        boolean privileged = false;
        try {
            // An AuthorizationException from the manager counts as not privileged instead of being
            // passed on.
            privileged = _authorizationManager.isAuthorizedForPrivilege(privName);
        } catch (AuthorizationException aex) {
        }
        if (log.isDebugEnabled()) {
            log.info("Privilege for "+privName+": "+privileged);
        }
        return privileged;
	}

	public Integer deploy(
		StringWriter messageWriter
		, boolean doPostRuleGenCommand
		, boolean generateOnlyStubFile
	) throws ServiceException {
		return null;
	}


}
