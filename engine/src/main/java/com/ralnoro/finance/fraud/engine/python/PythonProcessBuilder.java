/*
 * Keeps a template ProcessBuilder (command, working directory and environment) set from
 * configuration, and stamps out a fresh ProcessBuilder for each Python worker. setCommand splits
 * the command line and rejects --log and --port. getProcessBuilder copies the template and fills
 * in a --log path built from the config's log directory, the log pattern, the worker's identifying
 * number and a timestamp. It then adds --port with the configured port, and adds --dynaproto when
 * the controller's pdb reports success. Lookup helpers find the value that follows a flag in the
 * template command, and throw ConfigurationException when a flag is missing or has no value.
 */
package com.ralnoro.finance.fraud.engine.python;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.transaction.util.StringBuilders;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PythonProcessBuilder {
    private static final Logger logger = LogManager.getLogger(PythonProcessBuilder.class);

    /**
     * Splits on whitespace outside double quotes. For example, run.py --name "a b" gives run.py,
     * --name and a b. A token loses its quotes only when it both starts and ends with one.
     */
    private static String[] splitCommand(String command)
    {
        //split on whitespace that is not inside double quotes, then strip the surrounding quotes
        String[] rv = command.split("\\s+(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
        for(int i = 0; i<rv.length; i++)
        {
            String s = rv[i];
            if(s.startsWith("\"") && s.endsWith("\""))
            {
                rv[i] = s.substring(1, s.length()-1);
            }
        }

        return rv;
    }

    private final ProcessBuilder builder;
    /**
     * setLogPattern requires a %d. getProcessBuilder formats the pattern with the worker id first
     * and the timestamp second.
     */
    protected String logPattern = "python_%d_%s.log";

    //print the environment, once!
    private static AtomicBoolean prtEnv = new AtomicBoolean(true);

    public PythonProcessBuilder()
    {
        // Placeholder whose single element says the command is unset; it stays until setCommand
        // replaces it.
        builder = new ProcessBuilder("\"command\" is not set");
    }

    public ProcessBuilder getProcessBuilder(long identifyingInt, PythonConfig cfg) {
        ProcessBuilder pb = new ProcessBuilder();
        boolean dynaproto;
        // A null pdb counts as no dynamic protobuf; otherwise pdb's getSuccess decides whether
        // --dynaproto is added.
        if (com.ralnoro.finance.fraud.engine.python.PythonController.pdb == null)
            dynaproto=false;
        else 
            dynaproto = com.ralnoro.finance.fraud.engine.python.PythonController.pdb.getSuccess();
        // Copies directory, environment and command into a new builder, with the command in a new
        // ArrayList, so per-worker edits never reach the template.
        pb.directory(builder.directory());
        pb.environment().putAll(builder.environment());
        pb.command( new ArrayList(builder.command()));
            
        int index;
        // setCommand rejects --log, so the lookup misses and appends "--log" plus the pattern to
        // the copy. The returned index points at the pattern, which the set call below replaces
        // with the real path.
        index = getCommandArgumentIndex("--log", logPattern, pb);
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // With logDir "logs/", the default pattern and id 3, this yields
        // logs/python_3_<yyyyMMddHHmmss>.log.
        String logPathName = cfg.logDir + String.format(logPattern, identifyingInt, timestamp);
        pb.command().set(index, logPathName);

        index = getCommandArgumentIndex("--port", Integer.toString(cfg.serverPort), pb);

        if (dynaproto){
            index = getCommandArgumentIndex("--dynaproto", pb);
        
        }

        if(logger.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("COMMAND: ");
            com.ralnoro.finance.fraud.transaction.util.StringBuilders.append(sb, pb.command(), " ");                        
            logger.info(sb.toString());
            // compareAndSet lets exactly one call across all instances print the environment, even
            // under concurrency. The flag is cleared even when debug output is off, so the
            // environment is then never printed.
            if(prtEnv.compareAndSet(true, false))
                logger.debug("ENVIRONMENT: "+pb.environment());
        }
        return pb;
    }

    public Map<String, String>getEnv(){
            return builder.environment();
        }

    public void setEnv(Map<String,String> env )
    {
        builder.environment().putAll(env);
    }

    public void setCWD(String cwd)
    {
        // ProcessBuilder.directory(null) makes the child inherit this JVM's working directory. For
        // a non-empty path, the result of mkdirs is ignored.
        if(cwd == null || cwd.length() == 0)
        {
            builder.directory(null); //CWD of the master
        }
        else
        {
            File dir = new File(cwd);
            dir.mkdirs(); //Force the issue
            builder.directory(dir);
        }
    }

    public String getCommandArgument(String cmd)
    {
        return builder.command().get(getCommandArgumentIndex(cmd));
    }

    /**
     * Matches case-insensitively against the template command and returns the index of the value
     * after the flag. rv > 0 suffices because a match at index 0 yields 1.
     */
    public int getCommandArgumentIndex(String s)
    {
        int rv = getCommandArgumentIndex0(s);
        if(rv > 0)
            return rv;

        StringBuilder sb = new StringBuilder();
        sb.append("'").append(s).append("' not found in: ");
        com.ralnoro.finance.fraud.transaction.util.StringBuilders.append(sb, builder.command(), " ");
        // The message lists the whole template command to show what was searched.
        throw new ConfigurationException(sb.toString());
    }

    private int getCommandArgumentIndex0(String s)
    {
        List<String> list = builder.command();
        int size = list.size();
        for(int i = 0; i<size; i++)
        {
            if(list.get(i).equalsIgnoreCase(s))
            {
                // The pre-increment moves i to the value slot. A flag that is the last token is
                // rejected instead of yielding an index past the end.
                if(++i >= size)
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append("'").append(s).append("' has no value in: ");
                    StringBuilders.append(sb, list, " ");
                    throw new ConfigurationException(sb.toString());
                }
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches the template but appends to the given builder, returning the index of the default
     * just added. For example, a four-token command gains --port 3978 at indexes 4 and 5, and 5 is
     * returned. On a hit, the index comes from the template, which is valid in the copy because
     * the copy starts with the same tokens.
     */
    public int getCommandArgumentIndex(String s, String dflt, ProcessBuilder builder)
    {
        int rv = getCommandArgumentIndex0(s);
        if(rv > 0)
            return rv;

        List<String> list = builder.command();
        list.add(s);
        list.add(dflt);
        return list.size() - 1;
    }

    /**
     * Appends only the flag, so on a miss the index points at the flag itself rather than a value.
     */
    public int getCommandArgumentIndex(String s, ProcessBuilder builder)
    {
        int rv = getCommandArgumentIndex0(s);
        if(rv > 0)
            return rv;

        List<String> list = builder.command();
        list.add(s);
        return list.size() - 1;
    }

    public void setCommand(String command)
    {
        // The split command is stored before the checks, so it stays in place even when an
        // exception follows. getProcessBuilder adds --log and --port for each worker.
        builder.command(splitCommand(command));
        if(getCommandArgumentIndex0("--log") > 0)
            throw new ConfigurationException("'-log' should not be set");
        if(getCommandArgumentIndex0("--port") > 0)
            throw new ConfigurationException("'-port' should not be set");
    }

    public void setLogPattern(String pattern)
    {
        // Only %d is required. String.format ignores the timestamp argument when the pattern has
        // no %s.
        if(!pattern.contains("%d"))
            throw new ConfigurationException("Log patterns must contain a %\"d\".");
        logPattern = pattern;
    }

    public String getLogPattern()
    {
        return logPattern;
    }
}
