package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.BaseParams;
import com.ralnoro.finserv.creditfraud.ose.InitTracer;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContext;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.StringHelper;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;
import com.ralnoro.finserv.creditfraud.ose.cmd.BaseCommandConstants;
import com.ralnoro.finserv.creditfraud.ose.dao.DbParams;
import com.ralnoro.finserv.creditfraud.ose.dao.PropertyTableParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionParams;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadataParams;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorContext;
import com.ralnoro.finserv.creditfraud.ose.startup.CommandHelper;
import com.ralnoro.finserv.creditfraud.ose.startup.PropertyHelper;
import com.ralnoro.finserv.creditfraud.ose.startup.StartupException;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Abstract base class for command line tools
 *
 */
public abstract class AbstractCommand extends InitTracer implements BaseCommandConstants, UtilConstants
{
    // static logging instance
    private static final Logger plog = Logger.getLogger(AbstractCommand.class);

    private static final boolean generateJavadoc = false;
    // help lines
    private static final List<String> usage = new ArrayList<String>();

    // help structure w/  alignment strings only
    protected static final String USAGE = "Usage: ";
    /**
     * Each blank variant has the same width as its label, so continuation lines align.
     */
    protected static final String USAGEB = "       ";
    protected static final String CMD = "Cmd:   ";
    protected static final String CMDB = "       ";
    protected static final String ARGS = "Args:  ";
    protected static final String ARGSB = "       ";
    protected static final String OPTIONS = "Options:";
    protected static final String OPTIONSB = "        ";

    // command names
    public static final String CMD_PINGPORT = "pingport ";
    public static final String CMD_PINGMETA = "pingmeta ";
    public static final String CMD_PINGINPUT = "pinginput";
    public static final String CMD_DBMEH = "meh ";
    public static final String CMD_MEHREC = "mehrec ";
    public static final String CMD_MEHRECINSERT = "mehinsert ";
    public static final String CMD_DBMETA = "dbmeta ";
    public static final String CMD_DBPROP = "dbprop ";
    public static final String CMD_DECK = "deck ";
    public static final String CMD_DECKTRAN = "decktran ";
    public static final String CMD_META = "meta ";
    public static final String CMD_MSG = "msg ";
    public static final String CMD_PROC = "proc ";
    public static final String CMD_PUMP = "pump ";
    public static final String CMD_MSGPROC = "testproc ";
    public static final String CMD_SEND = "send ";

    // command operations
    public static final String CMD1_BROWSE = "show ";
    public static final String CMD1_COL = "col ";
    public static final String CMD1_DEL = "del ";
    public static final String CMD1_FIND = "find ";
    public static final String CMD1_INS = "ins ";
    public static final String CMD1_MEH = "meh ";
    public static final String CMD1_SCHEMA = "schema ";
    public static final String CMD1_TAB = "tab ";
    public static final String CMD1_TEST = "test ";

    /**
     * add to the current usage
     * @param s
     */
    protected static void addUsage(String s)
    {
        // usage is static, so lines accumulate across all commands in the process until clearUsage
        // runs.
        usage.add(s);
    }

    /**
     * does the current usage already includes the prefix
     * @param prefix
     */
    protected static boolean usageAlreadyIncludes(String prefix)
    {
        for (String s : usage)
        {
            if (s.contains(prefix))
            {
                return true;
            }
        }

        return false;
    }

    protected static final String argval(String s)
    {
        // e.g. argval("val") gives "<val> " with a trailing space.
        StringBuilder sb = new StringBuilder();
        sb.append("<");
        sb.append(s);
        sb.append("> ");
        return sb.toString();
    }

    public static void clearUsage()
    {
        // Call before building a new help text, or lines from earlier commands stay and also
        // suppress the first-line labels.
        usage.clear();
    }

    /**
     * Holds a name and its help description for all the option and command tables.
     */
    public static class NameValuePair
    {
        String name;
        String value;

        NameValuePair(String n, String v)
        {
            name = n;
            value = v;
        }

    }

    // command overall operators ///////////////////
    public static Vector<NameValuePair> cmd1Map = new Vector<NameValuePair>();

    static
    {
        addCmd1(CMD1_BROWSE, "show records ");
        addCmd1(CMD1_COL, "find columns ");
        addCmd1(CMD1_DEL, "delete record ");
        addCmd1(CMD1_FIND, "find record ");
        addCmd1(CMD1_INS, "insert record ");
        addCmd1(CMD1_MEH, "find MEH tables ");
        addCmd1(CMD1_SCHEMA, "find schemas ");
        addCmd1(CMD1_TAB, "find tables  ");
        addCmd1(CMD1_TEST, "test ");
    }

    public static void addCmd1(String name, String description)
    {
        cmd1Map.add(new NameValuePair(name, description));
    }

    // string ops - values on the command line args  without "="  ////////////////////
    public static final String ARG_BATCHMAX = "MaxAchBatches";
    public static final String ARG_DECKNAME = "DataFile";
    public static final String ARG_IOTYPE = "iotype";
    public static final String ARG_MAXMSG = "MaxMsg";
    public static final String ARG_MSGSKIP = "SkipNum";
    public static final String ARG_NUMTHREAD = "NumThreads";
    public static final String ARG_SPLITSIZ = "splitsize";
    public static final String ARG_TARGTPS = "ThreadTargetTPS";
    public static final String ARG_TESTNAME = "testname";
    public static final String ARG_TRANNUM = "trannum";

    public static Vector<NameValuePair> argMap = new Vector<NameValuePair>();

    static
    {
        addArg(ARG_BATCHMAX, "the number of batches to process");
        addArg(ARG_DECKNAME, "name of a test deck found in the DataDirectory");
        addArg(ARG_IOTYPE, "may be one of: Input, InputSaf, InputBatch");
        addArg(ARG_MAXMSG, "number of transactions to process");
        addArg(ARG_MSGSKIP, "number of transactions to skip");
        addArg(ARG_NUMTHREAD, "number of sender threads to start");
        addArg(ARG_SPLITSIZ, "number of transactions to write to each split file");
        addArg(ARG_TARGTPS, "integer target TPS rate for each sender thread");

        addArg(ARG_TESTNAME, " ");
        addArg(ARG_TRANNUM, " ");
    }

    public static void addArg(String name, String description)
    {
        argMap.add(new NameValuePair(name, description));
    }

    // standard mapping of command line args to property set values
    public static Vector<NameValuePair> optEqMap = new Vector<NameValuePair>();

    /**
     * add a name/description to the command line options with "="
     * @param name
     * @param desc
     */
    public static void addOptEq(String name, String desc)
    {
        optEqMap.add(new NameValuePair(name, desc));
    }

    static
    {
        addOptEq("schema", " ");
        addOptEq("table", " ");

        addOptEq("column", " ");

        //db name override on command line
        addOptEq("server", " ");

        // testing property name/value
        addOptEq("propname", " ");
        addOptEq("proptype", " ");
        addOptEq("propval", " ");

        addOptEq("acro", "segment acronym ");
        addOptEq("data", "testingonly");
        addOptEq("segidx", "two digit variable segment index 00-07");
        addOptEq("sigver", "signature version ");
        addOptEq("orgid", "multi org id ");
        addOptEq("orgkey", "multi org key ");
        addOptEq("metaver", "segment definition version ");
        addOptEq("mehkey", "entity key ");
        addOptEq("hash", "key hash ");
        addOptEq("upd", "update time stamp");
        addOptEq("limit", "number of db records to process");
    }

    /**
     * command line option prefix
     */
    public static final String OPTDP = "tdp";

    // options on the command line args - BOOLEAN ops
    public static Vector<NameValuePair> optBoolMap = new Vector<NameValuePair>();

    static
    {
        addOptBool("all", "do not limit the number of database reords ");
        addOptBool("count", "count records ");
        addOptBool("csv", "show output as CSV");
        addOptBool("lnn", "do L tables ");
        addOptBool("hex", "provide a hex dump of the data column ");
        addOptBool("all", "show all definitions");
        addOptBool("orgs", "show the org definitions");
        addOptBool("segs", "show the segment definitions");
        addOptBool("sors", "show the sor org definitions only ");
        addOptBool("nv", "show output as name value only");
        addOptBool("r0", "set smh_resp_req to 1");
        addOptBool("r3", "set smh_resp_req to 3");
        addOptBool("show", "show meh records ");
        addOptBool("showinv", "show invalid meh records ");

        addOptBool("trc", " ");
        addOptBool("help", " ");
        addOptBool("usc", " ");
        addOptBool("vfyidx", "validate the MEH record partition indexes ");
        addOptBool("vfyorg", "validate the MEH record multi org id ");
    }

    /**
     * add a boolean command line option
     * @param name
     * @param desc
     */
    public static void addOptBool(String name, String desc)
    {
        optBoolMap.add(new NameValuePair(name, desc));
    }

    /**
     * add the argument value to the usage
     * @param s
     */
    protected static void addUsageArg(String s)
    {
        StringBuilder sb = new StringBuilder();
        // The first argument line carries the "Args:  " label and later ones get blanks of the
        // same width, so descriptions line up. The test is a substring match over all usage lines
        // so far.
        if (usageAlreadyIncludes(ARGS))
        {
            sb.append(ARGSB);
        }
        else
        {
            sb.append(ARGS);
        }

        sb.append(" ");

        // A name absent from argMap adds no line at all. With a duplicate name only the first
        // entry's description is used.
        for (NameValuePair nv : argMap)
        {
            if (nv.name.equals(s))
            {
                sb.append(s);
                sb.append(" ");
                sb.append(" ");
                sb.append(nv.value);

                addUsage(sb.toString());
                break;
            }
        }

    }

    /**
     * add the command operation to the usage
     * @param s
     */
    protected static void addUsageCmd1(String s)
    {
        StringBuilder sb = new StringBuilder();
        if (usageAlreadyIncludes(CMD))
        {
            sb.append(CMDB);
        }
        else
        {
            sb.append(CMD);
        }

        sb.append(" ");

        for (NameValuePair nv : cmd1Map)
        {
            if (nv.name.equals(s))
            {
                sb.append(s);
                sb.append(" ");
                sb.append(" ");
                sb.append(nv.value);

                addUsage(sb.toString());
                break;
            }
        }

    }

    /**
     * @param s
     */
    protected static void addUsageOpt(String s)
    {
        StringBuilder sb = new StringBuilder();
        // Boolean and "=" options share one Options label; whichever kind is added first gets it.
        if (usageAlreadyIncludes(OPTIONS))
        {
            sb.append(OPTIONSB);
        }
        else
        {
            sb.append(OPTIONS);
        }

        sb.append(" ");

        // With a name registered twice, such as "all", only the first entry's description is
        // printed.
        for (NameValuePair nv : optBoolMap)
        {
            if (nv.name.equals(s))
            {
                // Boolean options are listed as "-+name", e.g. "Options: -+csv  show output as
                // CSV".
                sb.append("-");
                sb.append("+");
                sb.append(s);
                sb.append(" ");
                sb.append(" ");
                sb.append(nv.value);

                addUsage(sb.toString());
                break;
            }
        }
    }

    /**
     * @param s
     */
    protected static void addUsageOptEq(String s)
    {
        StringBuilder sb = new StringBuilder();
        if (usageAlreadyIncludes(OPTIONS))
        {
            sb.append(OPTIONSB);
        }
        else
        {
            sb.append(OPTIONS);
        }

        sb.append(" ");

        for (NameValuePair nv : optEqMap)
        {
            if (nv.name.equals(s))
            {
                // Produces e.g. "Options: schema=<val>    " followed by the description.
                sb.append(s);
                sb.append("=");
                sb.append(argval("val"));
                sb.append(" ");
                sb.append(" ");
                sb.append(nv.value);

                addUsage(sb.toString());
                break;
            }
        }
    }

    /**
     * check that this command exists in the command line parser
     * @param uag
     * @param cmdname
     * @return
     */
    protected static boolean checkCommand(UtilArgs uag, String cmdname)
    {
        if (StringUtil.isEmpty(cmdname))
        {
            // A null name is concatenated as "null" into the message.
            LogHelper.logMessageError(plog, "ERROR, missing command name " + cmdname + uag.toString());
            return false;
        }

        if (!uag.isCmd(cmdname))
        {
            LogHelper.logMessageError(plog, "ERROR, invalid command name ");
            return false;
        }

        return true;
    }

    /**
     * If the object is null, exit
     * @param o
     */
    protected static void checkObjectExitOnError(Object o)
    {
        if (o != null)
        {
            return;
        }

        // Does not return when o is null; the process ends here.
        exitNotOK();
    }

    /**
     * check for a valid task id
     * @param task
     */
    protected static boolean checkTaskId(int task)
    {
        // 0 is what getBaseTaskId returns for an empty name.
        if (task == 0)
        {
            LogHelper.logMessageError(plog, "ERROR, invalid input type ");
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * exit due to an invalid command - done exiting
     */
    protected static void exitBadArgs()
    {
        LogHelper.logMessageError(plog, "ERROR, invalid args ");
        showUsage();
        // Usage is logged before the process ends so the user sees the valid forms.
        exitNotOK();
    }

    /**
     * exit due to no command operation - done exiting
     */
    protected static void exitNoCmd1()
    {
        LogHelper.logMessageError(plog, "ERROR, invalid command operation ");
        showUsage();
        exitNotOK();
    }

    /**
     * exit with the error code
     */
    protected static void exitNotOK()
    {
        System.exit(1);
    }

    /**
     * @param e
     */
    protected static void exitNotOK(Exception e)
    {
        exitNotOK("error ", e);
    }

    /**
     * @param msg
     */
    protected static void exitNotOK(String msg)
    {
        note("ERROR, " + msg);
        exitNotOK();
    }

    /**
     * @param msg
     * @param e
     */
    protected static void exitNotOK(String msg, Exception e)
    {
        // Usage goes out first, then the stack trace, then the message, and only then does the
        // process end.
        showUsage();
        if (e != null)
        {
            e.printStackTrace();
        }
        exitNotOK(msg);
    }

    /**
     * finish OK - the exit handler thinks ops is OK
     */
    public static void exitOK()
    {
        // The farewell note is logged only when init tracing is on.
        if (getTraceInit())
        {
            note("exiting :) ");
        }
        System.exit(0);
    }

    /**
     * Map the task id to a base task id
     * @param tname
     * @return
     */
    public static Integer getBaseTaskId(String tname)
    {
        if (StringUtil.isEmpty(tname))
        {
            // 0 is the value checkTaskId rejects, so an empty name always fails that check.
            return 0;
        }
        else
        {
            // keep the part before the first dot
            String name = tname;
            // Only the part before the first dot names the task, e.g. "Input.Saf" is looked up as
            // "Input". A dot at position 0 is ignored, so ".x" is looked up whole.
            int dotpos = tname.indexOf(".");
            if (dotpos > 0)
            {
                name = tname.substring(0, dotpos);
            }
            return ProcessorContext.getTaskId(name);
        }
    }

    /**
     * @return
     * @throws OseCodedException
     */
    public static DbParams loadDbParams() throws OseCodedException
    {
        // Returns null after logging when no DbParams are available, so callers must check.
        DbParams p = UtilHelper.getDbParams();
        if (p == null)
        {
            LogHelper.logMessageError(plog, "ERROR, ");
        }
        return p;
    }

    /**
     * get input parameters based the IO type
     * @param t
     * @return
     */
    public static ConnectionParams loadInputParams(int t)
    {
        return UtilHelper.getInputParams(t);
    }

    /**
     * get output parameters based the IO type
     * @param type
     * @return
     */
    public static MessagingRequestorParams loadMsgReqParams(int type)
    {
        return UtilHelper.getMsgReqParams(type);
    }

    /**
     * get the output connection parameters of a task for one org key
     * @param t base task id
     * @param orgkey org key the output is tagged with
     * @return null when no output is configured for the org
     */
    public static ConnectionParams loadOutputParams(int t, String orgkey)
    {
        try
        {
            return PropertyHelper.loadOutputParams(UtilHelper.getPH().getRawProperties(),
                    ProcessorContext.getTaskName(t), orgkey, 1, false);
        }
        catch (OseCodedException e)
        {
            plog.error("", e);
            return null;
        }
    }

    /**
     * get parameters of the message reader
     * @param type
     * @return
     */
    public static MessageReaderParams loadMessageReaderParams(int type)
    {
        MessageReaderParams mrp = new MessageReaderParams();
        mrp.use(UtilHelper.getUtilProps(), UtilParams.TAG_MSGREADER);
        return mrp;
    }

    /**
     * get the property table parameters
     * @return
     * @throws OseCodedException
     */
    public static PropertyTableParams loadPTD() throws OseCodedException
    {
        return UtilHelper.getPropDef();
    }

    /**
     * get parameters that configure the data file reader
     * @return
     */
    public static synchronized TestDataFileParams loadTDP()
    {
        return UtilHelper.getTDP();
    }

    /**
     * get parameters that configure the data file write
     * @return
     */
    public static synchronized TranFileWriterParams loadTDWP()
    {
        return UtilHelper.getTDWP();
    }

    /**
     * get parameters that configure the meta data query
     * @return
     */
    public static TransactionMetadataParams loadTMP()
    {
        return loadTMP(null);
    }

    public static TransactionMetadataParams loadTMP(DbParams db)
    {
        // A null db loads the configured DbParams. If that fails, the stack trace is printed and
        // null is passed on to getTMP.
        DbParams usedb = db;
        if (db == null)
        {
            try
            {
                usedb = loadDbParams();
            }
            catch (OseCodedException e)
            {
                e.printStackTrace();
            }
        }

        return UtilHelper.getTMP(usedb);
    }

    /**
     * get parameters that configure the legacy file upgrade
     * @return
     */
    public static synchronized TranFileUpgraderParams loadTUP()
    {
        return UtilHelper.getTUP();
    }

    /**
     * load parameters that configure the meta data query
     * @return
     */
    public static TransactionMetadataParams loadMTP() throws OseCodedException
    {
        return UtilHelper.getTMP();
    }

    /**
     * @param msg
     */
    public static void note(String msg)
    {
        plog.info(msg);
    }

    /**
     * @param e
     */
    public static void noteRtnNotOK(Exception e)
    {
        plog.error("ERROR, ", e);
    }

    /**
     * @param cmd
     */
    private static void noteParsed(UtilArgs cmd)
    {
        note("      parsed command " + cmd.toString());
    }

    /**
     * output an info about the setting
     * @param oname
     * @param oval
     */
    public static void noteSettingOpt(String oname, String oval)
    {
        note(" setting opt " + StringHelper.toStringNameVal(oname, oval));
    }

    /**
     * parse the command line and apply the system trace and start options
     * @param argv
     */
    public static UtilArgs parseArgs(String[] argv)
    {
        UtilArgs ua = new UtilArgs();

        // A null argv leaves the parse empty, but trace and start options below are still applied
        // to it.
        if (argv != null)
        {
            ua.parse(argv);
        }

        // always parse these
        setTraceOptions(ua);

        noteParsed(ua);

        // An empty option name means only the ++/-- property-name form is checked. Each
        // SystemContext flag changes only when that form is given.
        setOpt(ua, "", "TraceParam", SystemContext.TraceParam);
        setOpt(ua, "", "TraceInit", SystemContext.TraceInit);
        setOpt(ua, "", "TraceThreadLife", SystemContext.TraceLifecycle);
        setOpt(ua, "", "TraceParser", SystemContext.TraceParser);
        setOpt(ua, "", "TraceInstance", SystemContext.TraceInstance);
        setOpt(ua, "", "LogStackTrace", SystemContext.LogStackTrace);
        setOpt(ua, "", "StartReaders", SystemContext.StartReaders);

        // set command start policy
        setOpt(ua, "", "StartCommand", SystemContext.StartCommand);

        return ua;
    }

    /**
     * parsed command line args
     * @param tdp
     * @param name
     * @param max
     * @param skip
     */
    public static void setFileReaderOptions(TestDataFileParams tdp, String name, String max, String skip,
            UtilArgs uag)
    {
        setTranFileReaderOptions(tdp, name, max, skip, uag);
    }

    /**
     * parsed command line args - the input file
     * @param tdp
     * @param name
     * @param max
     * @param skip
     */
    public static void setTranFileReaderOptions(TranFileReaderParams tdp, String name, String max, String skip,
            UtilArgs uag)
    {
        // file to be processed
        if (!StringUtil.isEmpty(name))
        {
            // An empty name keeps the DataFile already configured.
            tdp.DataFile.set(name);
        }

        // maximum number of messages
        if (StringUtil.isDigit(max))
        {
            if (StringUtil.isDigit(max))
            {
                // Only all-digit strings are parsed, so signs or blanks leave MaxMsg unchanged. A
                // digit string beyond the int range still makes parseInt throw
                // NumberFormatException.
                int i = Integer.parseInt(max);
                tdp.MaxMsg.set(i);
            }
        }

        // number messages to skip 
        if (StringUtil.isDigit(skip))
        {
            if (StringUtil.isDigit(skip))
            {
                // Same rule as MaxMsg: a non-digit skip value keeps the configured SkipNum.
                int i = Integer.parseInt(skip);
                tdp.SkipNum.set(i);
            }
        }
    }

    /**
     * @param tmp
     * @param uag
     */
    public static void setTransactionMetadataOptions(TransactionMetadataParams tmp, UtilArgs uag)
    {
        setOpt(uag, "", "RequestMetadata", tmp.RequestMetadata);
        setOpt(uag, "", "UseDefaultMetadata", tmp.UseDefaultMetadata);

        // and the table type to use
        setOpt(uag, "usc", "UseMehTablesForUSC", tmp.MehTablesForUSC);
    }

    /**
     * convenience method sets the trace option with convenient option names
     * @param uag
     */
    public static void setTraceOptions(UtilArgs uag)
    {
        String newlev = null;
        if (uag.hasOpt("log4jtrace"))
        {
            newlev = "log4jtrace";
        }
        else if (uag.hasOpt("log4jdebug"))
        {
            newlev = "log4jdebug";
        }
        else if (uag.hasOpt("log4jinfo"))
        {
            newlev = "log4jinfo";
        }

        if (newlev != null)
        {
            // the requested level is only reported, not applied
            System.err.println("Setting level to " + newlev);
        }
    }

    /**
     * output the usage info
     */
    public static void showUsage()
    {
        // Blank lines before and after set the help block apart in the log.
        plog.info(" ");
        for (String s : usage)
        {
            plog.info(s);
        }
        plog.info(" ");
    }

    /**
     * initialization logging
     * @param c
     * @param argv
     */
    public static void starting(Class c, String[] argv)
    {
        PropertyHelper.forceStaticInitializer();

        StringBuilder sb = new StringBuilder();
        sb.append("    starting ");
        if (c != null)
        {
            sb.append(c.getSimpleName());
            sb.append(" ");
        }

        if (argv != null)
        {
            sb.append(StringHelper.toStringWrapped(StringUtil.toString(argv)));
        }
    }

    // generic options
    protected final AtomicBoolean traceInstance = new AtomicBoolean(false);
    protected final AtomicBoolean traceCommand = new AtomicBoolean(false);

    public final AtomicBoolean fieldCounts = new AtomicBoolean(true);

    public OseErrorContextInterface errCtx = null;

    /**
     * Release local objects
     */
    public void close()
    {

    }

    /**
     * all parameter sets registered with this command
     */
    List<BaseParams> _allParams = new ArrayList<BaseParams>();

    /**
     * build the array of all parameters 
     * @param bp
     */
    public void addParamSet(BaseParams bp)
    {
        _allParams.add(bp);
    }

    public void addParamSets(List<BaseParams> bp)
    {
        _allParams.addAll(bp);
    }

    /**
     * @return
     */
    public List<BaseParams> getAllParamSets()
    {
        // Callers get a new list, so changing it does not alter the registered sets.
        List<BaseParams> pl = new ArrayList<BaseParams>();
        pl.addAll(_allParams);
        return pl;
    }

    /**
     * assumes unique property names in all param sets - the first set holding the name is changed
     * @return the previous value
     * @throws OseCodedException if no param set holds the name
     */
    public String setPropValue(String name, String val) throws OseCodedException
    {
        // get all parameter objects
        List<BaseParams> psets = getAllParamSets();

        Object prev = null;

        // Param sets are searched in registration order, so when two sets hold the same full name
        // only the first one registered is changed.
        for (BaseParams b : psets)
        {
            if (traceCommand.get())
            {
                getLog().info("     try set " + toStringNameVal(name, val) + "in prop set "
                        + b.toString());
            }

            // get the current value
            prev = b.getPropUsingFullName(true, true, name);

            // A property whose current value is null counts as not held here, and the search moves
            // on. If no set yields a value, the 8301 exception below is thrown.
            if (prev != null)
            {
                String prevVal = prev.toString();
                b.setPropValue(name, val);

                StringBuilder sb = new StringBuilder();
                sb.append("  prop value ");
                sb.append(toStringValFromTo(name, prevVal, val));
                getLog().info(sb.toString());

                // return the current value
                return prevVal;
            }
        }

        throw new OseCodedException("8301", "0000", BaseParams.nameValueString(name, val));
    }

    protected DbParams _params = null;

    /**
     * @return
     */
    public DbParams getDBP()
    {
        // Cached after the first successful load; a failed load is retried on the next call. The
        // params are logged on every call that returns them.
        if (_params == null)
        {
            try
            {
                _params = UtilHelper.getDbParams();
            }
            catch (OseCodedException e)
            {
                e.printStackTrace();
            }
        }

        if (_params == null)
        {
            return null;
        }

        _params.logParamsAsList(getLog());
        return _params;
    }

    /**
     * @return
     */
    public OseErrorContextInterface getErrorContext()
    {
        // Created lazily on first request and kept afterwards.
        if (errCtx == null)
        {
            errCtx = new OseErrorContext();
        }

        return errCtx;
    }

    /**
     * provide current logger instance
     * @return
     */
    public abstract org.apache.log4j.Logger getLog();

    public String getName()
    {
        return this.getClass().getSimpleName();
    }

    /**
     * output basic logging text
     * @param msg
     */

    protected void info(String msg)
    {
        getLog().info(msg);
    }

    /**
     * output a formatted heading
     * @param s
     * @param of
     * @param info
     */
    protected void infoTestPart(int s, int of, String info)
    {
        // e.g. infoTestPart(2, 5, "send") logs the heading " PART 2 of 5 send".
        TraceHelper.traceHeading(getLog(), " PART " + s + " of " + of + " " + info);
    }

    /**
     * evaluate all the input options 
     * @param uag
     */
    public void setOptions(UtilArgs uag)
    {
        // "trc" and "tracecmd" work only as ++/-- options. traceCommand gates the per-set tracing
        // in setPropValue.
        setOpt(uag, "trc", "", traceInstance);
        setOpt(uag, "tracecmd", "", traceCommand);

        for (String s : uag.optEq)
        {
            // The value runs to the end of the entry, so "name=a=b" yields "a=b". "name=" yields a
            // single element because split drops trailing empty strings, so its value becomes "".
            String[] split = s.split("=");

            String val = null;
            if (split.length > 1)
            {
                val = s.substring(split[0].length() + 1);
            }
            else
            {
                val = "";
            }

            try
            {
                // A name no registered param set holds ends in an OseCodedException. It is logged
                // as a warning and the remaining options are still applied.
                setPropValue(split[0], val);
            }
            catch (OseCodedException e)
            {
                LogHelper.logMessageWarn(getLog(), " ", e);
            }
        }
    }

    /**
     * sets a property value if possible
     * - if not a bad property name
     * - if the property value is not empty
     * then return message about the property value being changed
     * @param name
     * @param val
     * @return
     */
    public String setWritableProperty(String name, String val)
    {
        StringBuilder sb = new StringBuilder();
        if (StringUtil.isEmpty(name))
        {
            sb.append("ERROR, ");
            sb.append(CommandHelper.noPropertyName());
            return sb.toString();
        }

        // Unlike setOptions, an empty value is rejected here rather than applied.
        if (StringUtil.isEmpty(val))
        {
            sb.append("ERROR, ");
            sb.append(CommandHelper.noPropertyValue(name));
            return sb.toString();
        }

        String prev = null;

        // Failures come back as "ERROR, " text; this method never throws.
        try
        {
            prev = setPropValue(name, val);
        }
        catch (Exception e)
        {
            sb.append("ERROR, ");
            sb.append(e.getMessage());
            return sb.toString();
        }

        if (prev == null)
        {
            sb.append("ERROR, ");
            sb.append(CommandHelper.unknownProperty(name));
        }
        else
        {
            sb.append("OK, done ");
            sb.append(CommandHelper.propertyNewValue(name, prev, val));
        }

        return sb.toString();
    }

    /**
     * @return
     */
    protected boolean isTraceInstance()
    {
        return traceInstance.get();
    }

    /**
     * check if an option is set 
     * @param uag
     * @param optval	option value name
     * @param propval	property name 
     * @param b the boolean if option exists
     */
    public static boolean setOpt(UtilArgs uag, String optval, String propval, AtomicBoolean b)
    {

        // ++ param name
        if (!StringUtils.isEmpty(optval))
        {
            // Checks run in a fixed order: ++ on the option name, ++ on the property name, then --
            // on each. If both ++ and -- are given, ++ wins.
            if (uag.hasOptPlus(optval))
            {
                b.set(true);
                noteSettingOpt(optval, "true");
                return true;
            }
        }

        // ++ property name
        if (!StringUtils.isEmpty(propval))
        {
            if (uag.hasOptPlus(propval))
            {
                b.set(true);
                noteSettingOpt(propval, "true");

                return true;
            }
        }

        // minus
        // -- param name
        if (!StringUtils.isEmpty(optval))
        {
            // A false return comes both from a -- match and from no match at all. Only in the
            // first case is b changed.
            if (uag.hasOptMinus(optval))
            {
                b.set(false);
                noteSettingOpt(optval, "false");
                return false;
            }
        }

        // -- property name
        if (!StringUtils.isEmpty(propval))
        {
            if (uag.hasOptMinus(propval))
            {
                b.set(false);
                noteSettingOpt(propval, "false");
                return false;
            }
        }

        // and get nothing
        return false;
    }

    /**
     * a commmon check for the presence of the deck dir an file
     * @param l
     * @param tdp
     * @param doThrow
     * @return last startup exception found 
     * @throws StartupException if doThrow is true
     */
    public static StartupException verifyDeckProperties(Logger l, TranFileReaderParams tdp, boolean doThrow)
            throws StartupException
    {
        StartupException last = null;

        // check for presence of both properties
        if (StringUtil.isEmpty(tdp.DataDirectory))
        {
            last = new StartupException("9021", "0000", "DataDirectory", tdp);
            l.error(last);
        }
        if (StringUtil.isEmpty(tdp.DataFile))
        {
            last = new StartupException("9021", "0000", "DataFile", tdp);
            l.error(last);
        }

        // Both checks run before any throw, so every missing property is logged. When both are
        // missing, the DataFile exception is the one returned or thrown.
        if ((last != null) && (doThrow))
        {
            throw last;
        }
        return last;
    }

    /**
     * @param b
     */
    public void setTraceInstance(boolean b)
    {
        traceInstance.set(b);
    }
}
