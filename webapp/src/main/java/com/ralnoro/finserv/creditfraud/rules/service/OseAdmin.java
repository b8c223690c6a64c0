/*
 * Administers OSE servers through two channels: a plain-text command socket, with one connection
 * held per instance of this class, and an OSEJMXClient for restart, shutdown and reload calls. The
 * static helpers build an instance with getInstance, issue one command, close it and return the
 * reply. A socket command writes one line, gathers reply lines up to a blank line, then reads on
 * to a line containing "ready" so the next command starts clean. Metric replies go through
 * metricsFromString into a typed map and then through metricsFromMap into an ActivityMetrics that
 * holds server stats and one processor entry. ActivityMetricsx.addAll can merge these across
 * servers.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finance.fraud.engine.client.OSEJMXClient;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.ActivityMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class OseAdmin {

    /**
     * Accumulates metrics from several servers: processor maps and error messages are appended,
     * while server stats are merged by name under the rules in addAll.
     */
    public static class ActivityMetricsx {

        /**
         * Each entry is one processor's map, keyed by the PROCESS_* constants and by raw metric
         * names, as built in metricsFromMap.
         */
        private List<Map<String, Object>> processors = new ArrayList<Map<String, Object>>();
        private Map<String, Object>       serverStats = new HashMap<String, Object>();
        private List<String>              errorMsgs   = new ArrayList<String>();

        public static final String PROCESS_NAME = "PROCESS_NAME";
        public static final String PROCESS_PROC_COUNT = "PROCESS_PROC_COUNT";
        public static final String PROCESS_READ_COUNT = "PROCESS_READ_COUNT";
        public static final String PROCESS_SAF_COUNT = "PROCESS_SAF_COUNT";
        public static final String PROCESS_UNSAF_COUNT = "PROCESS_UNSAF_COUNT";
        public static final String NONE = "none";

        /**
         * Merges with no stat marked for summing, so a stat that arrives with a differing value
         * becomes "***".
         */
        public void addAll(ActivityMetrics metrics) {
            addAll(metrics, "");
        }

        // add new metrics to this activitymetrics
        // if serverstatsToSum .contains  named serverstat then sum it (assumed integer value)
        // otherwise, if functionally same will just replace old value
        // if different values will replace with "***"
        @SuppressWarnings("rawtypes")
        public void addAll(ActivityMetrics metrics, String serverStatsToSum) {
            if (log.isDebugEnabled()) {
                log.info("serverStatsToSum=" + serverStatsToSum);
            }
            processors.addAll(metrics.getProcessors());
            errorMsgs.addAll(metrics.getErrorMsgs());
            Set<String> statsToSum;
            // Empty or blank input means no stat is summed; otherwise runs of whitespace collapse
            // to single spaces before the split, so " a   b " gives the set {a, b}.
            if (!StringUtil.isEmptyIgnoreSpace(serverStatsToSum)) {
                statsToSum = new HashSet<String>(Arrays.asList(serverStatsToSum.trim().replaceAll("\\s+", " ").split(" ")));
            } else {
                statsToSum = new HashSet<String>();
            }

            Map<String, Object> newStats = metrics.getServerStats();
            for (String statName : newStats.keySet()) {
                Object newStatValue = newStats.get(statName);
                Object oldStatValue = serverStats.get(statName);

                log.info(statName + ": oldStatValue=" + oldStatValue + " oldStatClass=" + (oldStatValue == null ? "null" : oldStatValue.getClass().getName()) + " newStatValue=" + newStatValue + " newStatClass="
                        + (newStatValue == null ? "null" : newStatValue.getClass().getName()));

                Object statValue;

                // A stat seen for the first time is taken as it is, even when the new value is
                // null.
                if (oldStatValue == null) {
                    statValue = newStatValue;
                } else {
                    // A null new value never overwrites a stored one, and a stored Date, such as
                    // tod or birthDateTime from metricsFromString, keeps the value from the first
                    // server merged.
                    if (newStatValue == null) {
                        continue;
                    } else if (oldStatValue instanceof Date) {
                        continue;
                    } else {
                        if (statsToSum.contains(statName)) {
                            // add values
                            try {
                                // Both values are parsed from their trimmed text, so old "3" and
                                // new " 4" give the String "7", not an Integer; the sum is stored
                                // as text.
                                Integer sum = Integer.parseInt(newStatValue.toString().trim()) + Integer.parseInt(oldStatValue.toString().trim());
                                statValue = Integer.toString(sum);
                            } catch (NumberFormatException nfx) {
                                log.warn("Bad serverStat number: statName=" + statName + " newStatValue=" + newStatValue + " oldStatValue=" + oldStatValue + " serverStatsToSum=" + serverStatsToSum + " metrics=" + metrics
                                        + " this=" + this);
                                // When either side is not an integer the two texts are joined, so
                                // old "3" and new "n/a" give "3+n/a"; later merges of that stat
                                // also fail to parse and keep appending.
                                statValue = oldStatValue.toString().trim() + "+" + newStatValue.toString().trim();
                            }
                        } else {
                            // Relies on equals, so Long 5 and String "5" count as different and
                            // yield "***"; once "***" is stored, any later differing value leaves
                            // it as "***".
                            if (!newStatValue.equals(oldStatValue)) {
                                statValue = "***";
                            } else {
                                statValue = oldStatValue;
                            }
                        }
                    }
                }
                if (log.isDebugEnabled()) {
                    log.info(statName + "=" + statValue);
                }
                serverStats.put(statName, statValue);
            }
        }

        public void addErrorMsg(String e) {
            errorMsgs.add(e);
        }

        public void addErrorMsgs(List<String> e) {
            errorMsgs.addAll(e);
        }

        public List<String> getErrorMsgs() {
            return errorMsgs;
        }

        /**
         * Builds a new list that leaves out empty or whitespace-only messages and trims the rest;
         * the stored list is not changed.
         */
        public List<String> getErrorMsgsTrimmed() {
            List<String> trimmedMsgs = new ArrayList<String>();
            Iterator<String> it = errorMsgs.iterator();
            while (it.hasNext()) {
                String msg = it.next();
                if (!StringUtil.isEmptyIgnoreSpace(msg)) {
                    trimmedMsgs.add(msg.trim());
                }
            }
            return trimmedMsgs;
        }

        /*
         * process information is a map containing the following:
         * PROCESS_PROC_COUNT: PROCESS_READ_COUNT: PROCESS_NAME:
         */
        public List<Map<String, Object>> getProcessors() {
            // Returns the live list, so a caller that adds to it changes this object; the other
            // getters behave the same way.
            return processors;
        }

        public Map<String, Object> getServerStats() {
            return serverStats;
        }

        /**
         * Replaces the list reference, so later addAll calls append into the caller's own list.
         */
        public void setProcessors(List<Map<String, Object>> processors) {
            this.processors = processors;
        }

        public void setServerStats(Map<String, Object> serverStats) {
            this.serverStats = serverStats;
        }

        @Override
        public String toString() {
            return "serverStats=" + serverStats + ", processors=" + processors + ", errorMsgs=" + errorMsgs;
        }

        /**
         * Package-private dump of the error messages, the server stats and each processor map, one
         * log line per item.
         */
        void logMetrics() {
            log.info("--");
            log.info(errorMsgs.toString());
            log.info(serverStats.toString());
            for (Map<String, Object> p : processors) {
                log.info("proc" + p.toString());
            }
        }

    }

    /**
     * Parses a ping reply by position, in the same field order toString(boolean) writes:
     * listening, running, host, port, agsQueue, rejectQueue, stopping, server name, trace. Every
     * field of def is overwritten, so positions missing from csv reset to false, null or 0 even
     * where def held another value, and fields after the ninth are ignored. Example:
     * "true,false,h1,2900,Q1,R1,false,S1,false" gives listening true, running false, host h1, port
     * 2900.
     */
    public static PingCommandReply fromCSV(String csv, PingCommandReply def) {
        boolean isrunning = false;
        boolean isstopping = false;
        boolean islistening = false;
        String serverHostName = null;
        int serverPort = 0;
        String agsQueue = null;
        String rejectQueue = null;
        String serverName = null;

        String[] parts = csv.split(",");
        String cur = null;

        boolean traceIt = false;

        // Boolean.parseBoolean is true only for "true" in any case, so a reply of "not responding"
        // sets islistening to false and leaves the other fields at their defaults.
        for (int i = 0; i < parts.length; i++) {
            cur = parts[i];
            cur = cur.trim();
            if (cur == null) {
                continue;
            }
            if (i == 0) {
                islistening = Boolean.parseBoolean(cur);
            } else if (i == 1) {
                isrunning = Boolean.parseBoolean(cur);
            } else if (i == 2) {
                serverHostName = cur;
            } else if (i == 3) {
                // A port that is not a number is ignored, which leaves serverPort at 0.
                try {
                    serverPort = Integer.parseInt(cur);
                } catch (IllegalArgumentException iax) {

                }
            } else if (i == 4) {
                agsQueue = cur;
            } else if (i == 5) {
                rejectQueue = cur;
            } else if (i == 6) {
                isstopping = Boolean.parseBoolean(cur);
            } else if (i == 7) {
                serverName = cur;
            } else if (i == 8) {
                traceIt = Boolean.parseBoolean(cur);
            }
        }
        def.isrunning = isrunning;
        def.serverHostName = serverHostName;
        def.serverPort = serverPort;
        def.agsQueue = agsQueue;
        def.rejectQueue = rejectQueue;
        def.isstopping = isstopping;
        def.islistening = islistening;
        def.serverName = serverName;
        def.istrace = traceIt;
        return def;
    }

    /**
     * Starts from a fresh reply, but because fromCSV overwrites every field, the reply's field
     * defaults do not survive.
     */
    public static PingCommandReply fromCSV(String csv) {
        PingCommandReply def = new PingCommandReply();
        return fromCSV(csv, def);
    }

    // OSE instance specific info when do ping  (return value)
    public static class PingCommandReply {
        // agsQueue=AGS.QUEUE,
        // rejectQueue=AGS.REJECT.QUEUE,
        // server port=2900,
        // isrunning=true,
        // isstopping=false,
        // servername=?BUMOSE
        // TRACE=false

        public String  agsQueue     = null;
        /**
         * Starts true, but ping() returns an unparsed default reply only when sendCommand gives
         * null or an empty string; a parsed reply takes this value from the first CSV field.
         */
        public boolean islistening  = true;
        public boolean isrunning    = false;
        public boolean isstopping   = false;
        public String  rejectQueue  = null;
        public String  serverHostName;
        public int     serverPort;
        public String  serverName;
        
        /**
         * Package-private; fromCSV sets it from the ninth field, and toString(boolean) writes it
         * last.
         */
        boolean istrace = false;

        public boolean isRunning() {
            return isrunning;
        }

        /**
         * Produces the bare comma-separated form that fromCSV reads back field for field; a null
         * host or queue is written as the text "null" and is read back as the string "null".
         */
        public String toCSV() {
            return toString(false);
        }

        @Override
        public String toString() {
            return toString(true);
        }

        /**
         * With sn true, each value gets a label such as " port=", giving a readable line; with sn
         * false only values and commas remain. Both forms emit the nine fields in the same order.
         */
        public String toString(boolean sn) {
            StringBuilder sb = new StringBuilder();

            if (sn) {
                sb.append(" islistening=");
            }
            sb.append(islistening);
            sb.append(",");

            if (sn) {
                sb.append(" isrunning=");
            }
            sb.append(isRunning());
            sb.append(",");

            if (sn) {
                sb.append(" host=");
            }
            sb.append(serverHostName);
            sb.append(",");

            if (sn) {
                sb.append(" port=");
            }
            sb.append(serverPort);
            sb.append(",");

            if (sn) {
                sb.append(" agsQ=");
            }
            sb.append(agsQueue);
            sb.append(",");

            if (sn) {
                sb.append(" rejectQ=");
            }
            sb.append(rejectQueue);
            sb.append(",");

            if (sn) {
                sb.append(" isstopping=");
            }
            sb.append(isstopping);
            sb.append(",");

            if (sn) {
                sb.append(" server=");
            }
            sb.append(serverName);
            sb.append(",");

            if (sn) {
                sb.append(" trace=");
            }
            sb.append(istrace);

            return sb.toString();
        }

    }

    /**
     * Selects which reload call notifyOseReload makes on every configured server.
     */
    public enum ReloadType {
        QUEUE, RESULT_INFO, XAMS, BUILD // this loads the rule build
    }

    /**
     * Shared by ActivityMetricsx and by the static and instance methods; the debug-gated output in
     * addAll is written at info level.
     */
    static final Logger    log                        = Logger.getLogger(OseAdmin.class);

    private static final String CMDNAME_EXIT               = "exitjvm";
    private static final String CMDNAME_GETMEASACCUMCSV    = "getmeasaccum";
    private static final String CMDNAME_GETMETRICS         = "getmetrics";
    private static final String CMDNAME_GETMEASCSV         = "getmeas";
    private static final String CMDNAME_LISTENING          = "listening";
    // return PingCommandReply contents as a comma-separated line
    private static final String CMDNAME_PING               = "ping";
    private static final String CMDNAME_RESTARTOSE         = "restartscore";
    private static final String CMDNAME_START              = "start";
    private static final String CMDNAME_STOP               = "stop";
    /**
     * Put in place of a real answer when ping cannot connect or the stream ends early.
     */
    private static final String CMDRESULT_NOTRESPONDING    = "not responding";
    /**
     * Metric names containing any of these three words are filed as server stats by
     * metricsFromMap.
     */
    private static final String METRICS_CAPACITY           = "Capacity";
    private static final String METRICS_GAUGE              = "Gauge";
    private static final String METRICS_LIMIT              = "Limit";
    /**
     * Keys whose values are lists of names; metricsFromString stores them as raw text and
     * metricsFromMap puts them in server stats.
     */
    static final String CONSOLE_ACTIVITY_BAR_NAMES = "barNames";
    static final String CONSOLE_ACTIVITY_RATE_NAMES = "rateNames";
    static final String CONSOLE_ACTIVITY_CONFIG_NAMES = "configNames";
    static final String CONSOLE_ACTIVITY_COUNTER_NAMES = "counterNames";
    static final String CONSOLE_ACTIVITY_GAUGE_NAMES = "gaugeNames";
    /**
     * Holds the same text as CONSOLE_ACTIVITY_TIMEOFDAY, so metricsFromMap keeps the key unchanged
     * when it moves the value to server stats.
     */
    static final String CONSOLE_ACTIVITY_TOD = "tod";
    static final String CONSOLE_ACTIVITY_ELAPMS = "elapsedMsec";
    static final String CONSOLE_ACTIVITY_BIRTHDATE = "birthDateTime";
    static final String CONSOLE_ACTIVITY_TIMEOFDAY = "tod";
    /**
     * Matched with contains, so a name with text before or after these words still counts as the
     * processor's count.
     */
    private static final String JOSE_COUNT_PROCCOUNT = "oseTranProcCount";
    private static final String JOSE_COUNT_READCOUNT = "oseMehReadProcCount";
    private static final String JOSE_SERVERNAME = "serverName";
    private static final String PROCESS_PROCCOUNT = "procCount";
    private static final String PROCESS_READCOUNT = "readCount";
    /**
     * Looked up from the application registry once, when the class loads, and used only by
     * notifyOseReload.
     */
    private static OseService oseService = (OseService) AppRegistryFactory.getAppRegistry().getBean("oseService");

    private static boolean WrapIsEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    private static PingCommandReply WrapPCRfromCSV(String s, PingCommandReply pcr) {
        return fromCSV(s, pcr);
    }

    private static String WrapToString(Object[] objects, String separator) {
        return StringUtils.toString(objects, separator, false);
    }

    /**
     * Opens a new socket on each call; the performance preferences rank latency highest, then
     * connection time, then bandwidth.
     */
    public static Socket connect(String host, int port) throws IOException {
        Socket s = new Socket(host, port);
        s.setPerformancePreferences(1, 2, 0);
        // A server that stops answering fails readLine after 15 minutes, the command port's receive
        // timeout, instead of blocking it and every synchronized method of this instance for good.
        s.setSoTimeout(15 * 60 * 1000);
        return s;
    }

    //unlike Character.isDigit, false for null or empty string
    public static boolean isDigit(String str) {
        // "42" gives true, while "-1" and "4.2" give false, so a sign or a decimal point never
        // passes.
        if (StringUtil.isEmpty(str)) {
            return false;
        }
        // looking for non-digit char ...
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Passes "host:port" from toString as the label for parse errors and traces, and closes the
     * connection before returning.
     */
    public static Map<String, Object> getActivityMetrics(String host, int port, boolean traceIt) throws ServiceException {

        OseAdmin ose = getInstance(host, port, traceIt);
        Map<String, Object> response = ose.getActivityMetrics(ose.toString());
        ose.close();
        return response;
    }

    // do not want callers to have to know about details of creating instances
    public static OseAdmin getInstance(String host, int port, boolean traceIt) {
        // Trace is set before any command runs, so the first connect is already traced.
        OseAdmin ose = new OseAdmin(host, port);
        ose._isTrace.set(traceIt);
        return ose;
    }

    /**
     * Returns every line of the getmeasaccum reply, not just the first.
     */
    public static List<String> getMeasAccum(String host, int port, boolean traceIt) throws ServiceException {
        OseAdmin ose = getInstance(host, port, traceIt);
        List<String> response = ose.sendCommandWithListResponse(CMDNAME_GETMEASACCUMCSV);
        ose.close();
        return response;
    }

    /**
     * A refused connection yields the reply "false", so this returns false instead of throwing.
     */
    public static boolean isListening(String host, int port, boolean traceIt) throws ServiceException {

        OseAdmin ose = getInstance(host, port, traceIt);
        boolean response = ose.isListening();
        ose.close();
        return response;
    }

    public static void logDebugMessage(String msg) {
        log.debug(msg);
    }

    public static void logErrorMessage(String msg, Exception e) {
        log.error(msg, e);
    }

    public static void logMessage(String msg) {
        log.info(msg);
    }

    /**
     * Example: "elapsedMsec=250;load=1.5;count=42;serverName=A;" gives elapsedMsec as Long 250,
     * load as Double 1.5, count as Long 42 and serverName as String "A". The TreeMap keeps keys
     * sorted.
     */
    public static Map<String, Object> metricsFromString(String response, String whoami, boolean traceIt) {
        // one line of name=value pairs separated by ';', values optionally wrapped in braces
        Map<String, Object> m = new TreeMap<String, Object>();
        // Braces become spaces rather than being removed, so the trim below strips them together
        // with the surrounding blanks; "{7}" turns into "7".
        String s = response.replace("{", " ");
        s = s.replace("}", " ");
        String[] namval = s.split(";");
        // The segment after the final ';' is never read, so a reply ending in ';' loses nothing,
        // while a last pair with no trailing ';' is dropped.
        for (int i = 0; i < namval.length - 1; i++) {
            String[] pair = namval[i].split("=");
            String name = pair[0].trim();
            if (name.length() == 0) {
                continue;
            }
            // contains tests whether the constant contains the name, so the exact list keys match,
            // as does any name that is part of one of them. Such values are kept as raw text, or
            // as a single space when nothing follows '='.
            if (CONSOLE_ACTIVITY_BAR_NAMES.contains(name) || CONSOLE_ACTIVITY_COUNTER_NAMES.contains(name) || CONSOLE_ACTIVITY_RATE_NAMES.contains(name) || CONSOLE_ACTIVITY_GAUGE_NAMES.contains(name)
                    || CONSOLE_ACTIVITY_CONFIG_NAMES.contains(name)) {

                if (pair.length > 1) {
                    m.put(name, pair[1]);
                } else {
                    m.put(name, " ");
                }

                continue;

            }
            // Only the text between the first and second '=' is taken, so "a=b=c" stores "b".
            String val = pair[1];
            if (val != null) {
                val = val.trim();
            }
            if (StringUtil.isEmpty(val)) {
                continue;
            }
            Object jval = val;
            if (name.equals(CONSOLE_ACTIVITY_TOD) || name.equals(CONSOLE_ACTIVITY_BIRTHDATE)) {
                try {
                    // Time values are epoch milliseconds; a value that is not a whole number is
                    // logged and replaced with the current time.
                    long datems = Long.valueOf(val);
                    jval = new Date(datems);
                    if (traceIt) {
                        System.out.println(whoami + " parsed " + val + " as date for " + name);
                    }
                } catch (NumberFormatException e) {
                    log.error(whoami, e);
                    jval = new Date();
                }
            } else if (name.startsWith(CONSOLE_ACTIVITY_ELAPMS)) {
                try {
                    jval = Long.valueOf(val);
                    if (traceIt) {
                        System.out.println(whoami + " parsed " + val + " as long(ms) for " + name);
                    }
                } catch (NumberFormatException e) {
                    log.error(whoami, e);
                }
            } else if (name.startsWith(JOSE_SERVERNAME)) {
                jval = val;
            } else {
                // A dot makes the value a Double, so "1.5" gives 1.5, while "1.2.3" fails, is
                // logged and stays a String. Digits only give a Long, and anything else, such as
                // "up", stays a String.
                if (val.contains(".")) {
                    try {
                        jval = Double.valueOf(val);
                        if (traceIt) {
                            System.out.println(whoami + " parsed " + val + " as double for " + name);
                        }
                    } catch (NumberFormatException e) {
                        log.error(whoami, e);
                    }
                } else if (isDigit(val)) {
                    try {
                        jval = Long.valueOf(val);
                        if (traceIt) {
                            System.out.println(whoami + " parsed " + val + " as long for " + name);
                        }
                    } catch (NumberFormatException e) {
                        log.error(whoami, e);
                    }
                } else {
                    if (traceIt) {
                        System.out.println(whoami + " parsed " + name + " as string for " + val);
                    }
                }
            }
            m.put(name, jval);
        }

        return m;
    }

    /**
     * Appends "_" and the instance name, so "OSE1" and "B" give "OSE1_B"; a blank instance name
     * leaves the base name unchanged.
     */
    private static String getInstancedName(String instanceName, String baseName) {
        if (StringUtil.isEmptyIgnoreSpace(instanceName)) {
            return baseName;
        }
        return baseName + "_" + instanceName;
    }

    /**
     * Each value goes to server stats if it is a time, elapsed, or name-list key, or if its name
     * contains Limit, Capacity or Gauge; otherwise it goes to the single processor map. Null
     * values are dropped.
     */
    public static ActivityMetrics metricsFromMap(String instanceName, Map<String, Object> mmap, boolean traceIt) {
        // split the flat metrics map into server stats and a single processor entry
        ActivityMetrics am = new ActivityMetrics();
        Map<String, Object> srv = new HashMap<String, Object>();
        Map<String, Object> proc = new HashMap<String, Object>();
        for (Iterator<String> i = mmap.keySet().iterator(); i.hasNext();) {
            String name = i.next();

            Object jval = mmap.get(name);
            if (jval == null) {
                continue;
            }
            // These first checks add extra processor keys on top of the second chain, so a proc
            // count also stays under its own name, and serverName also lands in the processor map
            // unchanged.
            if (name.contains(JOSE_COUNT_PROCCOUNT)) {
                proc.put(PROCESS_PROCCOUNT, jval);
                proc.put(ActivityMetricsx.PROCESS_PROC_COUNT, jval);
            } else if (name.contains(JOSE_COUNT_READCOUNT)) {
                proc.put(PROCESS_READCOUNT, jval);
                proc.put(ActivityMetricsx.PROCESS_READ_COUNT, jval);
            } else if (name.equals(JOSE_SERVERNAME)) {
                // The cast needs serverName to be a String, which metricsFromString guarantees by
                // keeping names starting with serverName as text.
                proc.put(ActivityMetricsx.PROCESS_NAME, getInstancedName(instanceName, (String) jval));
            }

            if (name.equals(CONSOLE_ACTIVITY_TOD)) {
                srv.put(CONSOLE_ACTIVITY_TIMEOFDAY, jval);
            } else if (name.equals(CONSOLE_ACTIVITY_BIRTHDATE)) {
                srv.put(CONSOLE_ACTIVITY_BIRTHDATE, jval);
            } else if (name.equals(CONSOLE_ACTIVITY_ELAPMS)) {
                srv.put(CONSOLE_ACTIVITY_ELAPMS, jval);
            } else if (name.equals(CONSOLE_ACTIVITY_BAR_NAMES) || name.equals(CONSOLE_ACTIVITY_COUNTER_NAMES) || name.equals(CONSOLE_ACTIVITY_RATE_NAMES) || name.equals(CONSOLE_ACTIVITY_GAUGE_NAMES)
                    || name.equals(CONSOLE_ACTIVITY_CONFIG_NAMES)) {
                srv.put(name, jval);
            } else if (name.contains(METRICS_LIMIT) || name.contains(METRICS_CAPACITY) || name.contains(METRICS_GAUGE)) {
                srv.put(name, jval);
            } else {
                proc.put(name, jval);
            }
        }
        // The result always holds exactly one processor; ActivityMetricsx.addAll concatenates
        // these across servers.
        ArrayList<Map<String, Object>> processors = new ArrayList<Map<String, Object>>();
        processors.add(proc);
        am.setProcessors(processors);
        am.setServerStats(srv);

        if (traceIt) {
            logMessage("- - - got activitymetrics ");
            logMessage("+++++ +++++ server=" + srv);
            logMessage("+++++ +++++ proc=" + proc);
        }
        return am;
    }

    /**
     * A server that refuses the connection yields a reply with islistening false and the other
     * fields at their defaults, parsed from "not responding".
     */
    public static PingCommandReply ping(String host, int port, boolean traceIt) throws ServiceException {

        OseAdmin ose = getInstance(host, port, traceIt);
        PingCommandReply response = ose.ping();
        ose.close();
        return response;
    }

    /**
     * Goes over JMX, not the command socket. A reloadDeployment result of true is read as a
     * restart already under way, and any failure, including the connection itself, becomes the
     * "having an issue" text instead of an exception.
     */
    public static String restart(String host, int port, String username, String password, boolean useSSL) throws ServiceException {

        String response = "";
        OSEJMXClient client = null;
        try {
            client = new OSEJMXClient(host, port, username, password, useSSL);
            boolean isRestarting = client.getProxy().reloadDeployment();
            if (isRestarting) {
                response = "has already been issued a command to restart...";
            } else {
                response = "is restarting...";
            }
        } catch (Exception e) {
            response = "is having an issue with restarting...";
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return response;
    }

    /**
     * A ServiceException from the server list is logged and not rethrown. Each server's failure is
     * logged and the loop moves on, so one unreachable server does not stop the rest.
     */
    public static void notifyOseReload(ReloadType reloadType, long buildId) throws ServiceException {
        try {
            List<OseServer> oseServers = oseService.getServers();
            OSEJMXClient client = null;
            for (OseServer ose : oseServers) {
                try {
                    client = new OSEJMXClient(ose.getHost(), ose.getPort(), ose.getUID(), ose.getPwd(), ose.isUseSSL());
                    // QUEUE and RESULT_INFO both call reloadAlertQueues; buildId is used only by
                    // BUILD.
                    switch (reloadType) {
                    case QUEUE:
                        client.getProxy().reloadAlertQueues();
                        break;
                    case RESULT_INFO:
                        client.getProxy().reloadAlertQueues();
                        break;
                    case XAMS:
                        client.getProxy().reloadXamsTemplate();
                        break;
                    case BUILD:
                        client.getProxy().loadRuleBuild(buildId);
                        break;
                    }
                } catch (Exception e) {
                    log.info("Unable to issue reload to OSE " + ose.getHost() + ":" + ose.getPort(), e);
                } finally {
                    if (client != null) {
                        client.close();
                    }
                }
            }
        } catch (ServiceException e) {
            log.warn("Error trying to notify OSE's to reload cache", e);
        }
    }

    /**
     * restartOse and startOse send the same restartscore command over the socket.
     */
    public static String restartOse(String host, int port, boolean traceIt) throws ServiceException {

        OseAdmin ose = getInstance(host, port, traceIt);
        String response = ose.restartOse();
        ose.close();
        return response;
    }

    /**
     * Sends the socket command "start", the same one the instance method restart() sends.
     */
    public static String start(String host, int port, boolean traceIt) throws ServiceException {

        OseAdmin ose = getInstance(host, port, traceIt);
        String response = ose.start();
        ose.close();
        return response;
    }

    public static String startOse(String host, int port, boolean traceIt) throws ServiceException {
        OseAdmin ose = getInstance(host, port, traceIt);
        String response = ose.startOse();
        ose.close();
        return response;
    }

    /**
     * Shuts the server down over JMX; any failure becomes the error text instead of an exception.
     */
    public static String stop(String host, int port, String username, String password, boolean useSSL) throws ServiceException {

        String response = "";
        OSEJMXClient client = null;
        try {
            client = new OSEJMXClient(host, port, username, password, useSSL);
            client.getProxy().shutdown();
            response = "Shutting OSE down...";
        } catch (Exception e) {
            response = "Error shutting OSE down...";
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return response;
    }

    /**
     * Sends the socket command "stop", as stop() does.
     */
    public static String stopOse(String host, int port, boolean traceIt) throws ServiceException {
        OseAdmin ose = getInstance(host, port, traceIt);
        String response = ose.stopOse();
        ose.close();
        return response;
    }

    /**
     * Target for connect; toString renders it as "host:port".
     */
    String             host    = "none";
    int                port    = 0;

    /**
     * Null until connect and reset by close; the check sms == null decides whether a connection is
     * open.
     */
    BufferedReader     din     = null;
    BufferedWriter     dos     = null;
    Socket             sms     = null;

    /**
     * Atomic flag read by every trace check; getInstance sets it.
     */
    AtomicBoolean      _isTrace = new AtomicBoolean(false);

    public OseAdmin(String h, int p) {
        host = h;
        port = p;
    }

    public boolean isTrace() {
        return _isTrace.get();
    }

    /**
     * Returns only the first reply line; an empty reply becomes "no results returned".
     */
    public synchronized String sendCommand(String command) throws ServiceException {
        List<String> s = sendCommandWithListResponse(command);
        if (s.size() == 0) {
            return "no results returned";
        }

        return s.get(0);
    }

    /**
     * Connects lazily and leaves the connection open after a success, so several commands on one
     * instance share a socket; any exception closes it, so the next command reconnects.
     * Synchronized so that one command's write and reads never interleave with another's on the
     * shared streams.
     */
    public synchronized List<String> sendCommandWithListResponse(String cmd) throws ServiceException {

        List<String> response = new ArrayList<String>();
        boolean mustclose = false;
        String msg = "Attempting to send command : " + cmd + " to server " + toString();
        if (isTrace()) {
            logMessage(msg);

        }
        try {
            if (sms == null) {
                connect();
            }

            dos.write(cmd);
            dos.newLine();
            dos.flush();
            if (isTrace()) {
                logMessage("Issued command : " + cmd + " to server");
            }
            String s = din.readLine();

            if (isTrace()) {
                logMessage("r " + s);
            }
            // Reply lines are gathered until a line that StringUtils treats as empty, which marks
            // the end of this reply.
            while (!WrapIsEmpty(s)) {
                response.add(s);
                s = din.readLine();
                if (isTrace()) {
                    logMessage("rr " + s);
                }
            }
            // Draining up to the "ready" prompt keeps leftover lines from appearing at the start
            // of the next command's reply.
            findready();
            if (isTrace()) {
                logMessage("Got response : " + response + " from server");
            }
            return response;
        } catch (ConnectException cx) {
            mustclose = true;
            if (CMDNAME_PING.equalsIgnoreCase(cmd)) {
                response.add(CMDRESULT_NOTRESPONDING);
                return response;
            } else if (CMDNAME_LISTENING.equalsIgnoreCase(cmd)) {
                response.add(Boolean.FALSE.toString());
                return response;
            }
            response.add(cx.getMessage());
            return response;
        } catch (EOFException eofe) {
            mustclose = true;
            logErrorMessage(msg, eofe);
            if (CMDNAME_PING.equalsIgnoreCase(cmd)) {
                response.add(CMDRESULT_NOTRESPONDING);
                return response;
            } else if (CMDNAME_LISTENING.equalsIgnoreCase(cmd)) {
                response.add(Boolean.FALSE.toString());
                return response;
            }
            response.add(eofe.getMessage());
            return response;
        } catch (Exception e) {
            mustclose = true;
            logErrorMessage(msg, e);
            String stackTrace = WrapToString(e.getStackTrace(), "\n\t");
            msg = "Unexpected error executing command: " + cmd + "\n" + stackTrace;
            response.add(msg);
            response.add(e.getMessage());
            return response;

        } finally {
            if (mustclose) {

                close();
            }
        }
    }

    /**
     * Does nothing when no socket is open; an IOException on close is logged, and the fields are
     * reset either way.
     */
    public synchronized void close() {
        if (sms != null) {
            String msg = "closing " + this.toString();
            if (this.isTrace()) {
                logMessage(msg);
            }
            try {
                sms.close();
            } catch (IOException e) {
                logErrorMessage(msg, e);
            }
            sms = null;
            din = null;
            dos = null;
        }
    }

    /**
     * Creates the socket only when none is open, so repeat calls have no effect on an open
     * connection.
     */
    public synchronized void connect() throws IOException {

        if (isTrace()) {
            logMessage("connecting " + this.toString());
        }
        if (sms == null) {
            sms = connect(host, port);
            din = new BufferedReader(new InputStreamReader(sms.getInputStream()));
            dos = new BufferedWriter(new OutputStreamWriter(sms.getOutputStream()));
            // skip the two greeting lines sent by the server
            String s = din.readLine();
            if (isTrace()) {
                logMessage("c " + s);
            }
            s = din.readLine();
            if (isTrace()) {
                logMessage("cc " + s);
            }
        }

    }

    public synchronized String exit() throws ServiceException {

        return sendCommand(CMDNAME_EXIT);
    }

    /**
     * Reads at least one line. End of stream closes the connection; otherwise lines are consumed
     * until one contains "ready" or the stream ends.
     */
    public synchronized void findready() throws IOException {
        if (isTrace()) {
            logMessage("finding ready..... " + this.toString());
        }
        String s = din.readLine();

        // socket closed out from under us
        if (s == null) {
            this.close();
            return;
        }
        if (isTrace()) {
            logMessage("0 " + s);
        }
        while (s != null && !s.contains("ready")) {
            s = din.readLine();
            if (isTrace()) {
                logMessage("00 " + s);
            }
        }
    }

    public synchronized Map<String, Object> getActivityMetrics(String whoami) throws ServiceException {
        // getmetrics returns a single line, so only the first response line is parsed
        String r = sendCommand(CMDNAME_GETMETRICS);
        Map<String, Object> parsed = metricsFromString(r, whoami, isTrace());
        return parsed;

    }

    public synchronized List<String> getMeas() throws ServiceException {
        return sendCommandWithListResponse(CMDNAME_GETMEASCSV);
    }

    public synchronized List<String> getMeasAccum() throws ServiceException {
        return sendCommandWithListResponse(CMDNAME_GETMEASACCUMCSV);
    }

    /**
     * Any reply other than "true", in any case, gives false, including error text and "no results
     * returned".
     */
    public synchronized boolean isListening() throws ServiceException {
        String response = sendCommand(CMDNAME_LISTENING);
        return Boolean.parseBoolean(response);
    }

    /**
     * A reply whose first field is not "true" still parses; that field only sets islistening to
     * false.
     */
    public synchronized PingCommandReply ping() throws ServiceException {
        String r = sendCommand(CMDNAME_PING);
        PingCommandReply pcr = new PingCommandReply();
        if (r != null && r.length() > 0) {

            return WrapPCRfromCSV(r, pcr);
        }

        return pcr;
    }

    /**
     * Sends the same "start" command as start().
     */
    public synchronized String restart() throws ServiceException {
        return sendCommand(CMDNAME_START);
    }

    public synchronized String restartOse() throws ServiceException {
        return sendCommand(CMDNAME_RESTARTOSE);
    }

    public synchronized String start() throws ServiceException {
        return sendCommand(CMDNAME_START);
    }

    public synchronized String startOse() throws ServiceException {
        return sendCommand(CMDNAME_RESTARTOSE);
    }

    public synchronized String stop() throws ServiceException {
        return sendCommand(CMDNAME_STOP);
    }

    public synchronized String stopOse() throws ServiceException {
        return sendCommand(CMDNAME_STOP);
    }
    /**
     * Used as the whoami label for metric parsing and in trace and error messages.
     */
    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append(host);
        sb.append(":" + port);
        return sb.toString();
    }

}
