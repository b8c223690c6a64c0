/*
 * Configures the command line, environment and working directory of an external process and hands
 * out the configured ProcessBuilder. getProcessBuilder requires a -sysin argument naming an
 * existing file. It resolves that path against the working directory and adds or rewrites -log
 * from the log pattern and instance id. Every call mutates the same builder, so setCWD must come
 * before getProcessBuilder for a relative -sysin path to resolve as intended.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.transaction.util.StringBuilders;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SASProcessBuilder  {
    private static final Logger logger = Logger.getLogger(SASProcessBuilder.class);

    private final ProcessBuilder builder;
    /**
     * Must contain %d, which setLogPattern enforces; the default gives sas_7.log for instance 7.
     */
    protected String logPattern = "sas_%d.log";

    /**
     * x.split(" ") without splitting quoted strings
     */
    @SuppressWarnings("nls")
    private static String[] splitCommand(String command) {
        // Splits on whitespace only when an even number of quotes follows it, that is, outside
        // quotes. For example, run -sysin "my job.txt" -quiet becomes run, -sysin, "my job.txt",
        // -quiet, and the loop then strips the quotes.
        String[] rv = command.split("\\s+(?=([^\"]*\"[^\"]*\")*[^\"]*$)");

        for (int i = 0; i < rv.length; i++) {
            String s = rv[i];
            if (s.startsWith("\"") && s.endsWith("\"")) {
                rv[i] = s.substring(1, s.length() - 1);
            }
        }
        return rv;
    }

    public SASProcessBuilder() {
        // Placeholder command, so using the builder before setCommand fails with a
        // ConfigurationException whose message shows this text.
        builder = new ProcessBuilder("\"command\" is not set");
    }

    /*
     * Make the value of -sysin relative to the working directory,
     * if not already an absolute path specified.
     */
    private void fixupSysinParameter() {
        final int x = getCommandArgumentIndex("-sysin");
        String s = builder.command().get(x);
        File file = new File(s);
        if (!file.isAbsolute()) {
            // With no working directory set, the parent is null, and the path resolves against the
            // JVM's current directory.
            file = new File(builder.directory(), s).getAbsoluteFile();
            s = file.toString();
            builder.command().set(x, s);
        }
        if (!file.exists() || !file.isFile()) {
            throw new ConfigurationException("File doesn't exist or is not a file: '"
                            + s + "'");
        }
    }

    /**
     * @param sasInstanceId value substituted into the log pattern
     */
    public ProcessBuilder getProcessBuilder(long sasInstanceId) {

        fixupSysinParameter();

        // ensure "-log" exists
        final int x = getCommandArgumentIndex("-log", logPattern);

        // The -log value is replaced on every call; it holds the raw pattern only when
        // getCommandArgumentIndex has just appended it.
        String log = String.format(logPattern, sasInstanceId);
        command().set(x, log);

        if (logger.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("COMMAND: ");
            StringBuilders.append(sb, builder.command(), " ");
            logger.info(sb.toString());
            logger.info("ENVIRONMENT: " + builder.environment());
        }
        return builder;
    }

    public Map<String, String> getEnv() {
        return builder.environment();
    }

    public void setEnv(Map<String, String> env) {
        builder.environment().clear();
        builder.environment().putAll(env);
    }

    public void setCWD(String cwd) {
        if (cwd == null || cwd.length() == 0)
            builder.directory(null);
        else {
            File dir = new File(cwd);
            // Creates any missing parent directories before the process runs there.
            dir.mkdirs();
            builder.directory(dir);
        }
    }

    public String getCommandArgument(String cmd) {
        return builder.command().get(getCommandArgumentIndex(cmd));
    }

    public int getCommandArgumentIndex(String s) {
        final int rv = getCommandArgumentIndex0(s);
        // Index 0 can never be a value index, because a value always follows its flag, so rv > 0
        // means the flag was found.
        if (rv > 0)
            return rv;

        StringBuilder sb = new StringBuilder();
        sb.append("'").append(s).append("' not found in: ");
        StringBuilders.append(sb, builder.command(), " ");
        throw new ConfigurationException(sb.toString());
    }

    @SuppressWarnings("nls")
    private int getCommandArgumentIndex0(String s) {

        List<String> list = builder.command();
        final int e = list.size();
        for (int i = 0; i < e; i++) {
            // Flags match case-insensitively, and only the first occurrence counts; the returned
            // index is that of the value after the flag.
            if (list.get(i).equalsIgnoreCase(s)) {
                // return its value
                if (++i >= e) {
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
     * Index of an argument's value, appending the argument with dflt if it doesn't exist
     * @param s argument name, e.g -log
     * @return updated index of specified argument
     */
    @SuppressWarnings("nls")
    public int getCommandArgumentIndex(String s, String dflt) {
        final int rv = getCommandArgumentIndex0(s);
        if (rv > 0)
            return rv;

        List<String> list = builder.command();
        list.add(s);
        list.add(dflt);
        // The value's index is the last one: for a 3-element command, -log lands at index 3 and
        // its value at index 4.
        return list.size() - 1;
    }

    /**
     * @return the ProcessBuilder command
     */
    List<String> command() {
        return builder.command();
    }

    @SuppressWarnings("nls")
    public void setCommand(String command) {
        builder.command(splitCommand(command));
        // -log is reserved because getProcessBuilder sets it for each instance.
        if (getCommandArgumentIndex0("-log") > 0)
            throw new ConfigurationException("'-log' should not be set");
    }

    @SuppressWarnings("nls")
    public void setLogPattern(String pattern) {
        if (!pattern.contains("%d"))
            throw new ConfigurationException("Log patterns must contain a %\"d\".");
        this.logPattern = pattern;
    }

    public String getLogPattern() {
        return this.logPattern;
    }

}
