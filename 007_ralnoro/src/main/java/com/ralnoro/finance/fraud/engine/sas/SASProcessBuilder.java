/*
 * Prepares a ProcessBuilder that launches a SAS process from a configured command line. setCommand
 * splits the command string into arguments and rejects any -log argument, while setCWD, setEnv and
 * setLogPattern adjust the rest. For each process, getProcessBuilder makes the -sysin path
 * absolute and checks that it names an existing file. It then adds SOR parameters to the
 * environment, sets -log to the log pattern formatted with the given number, and logs the command
 * and masked environment. Every call returns and mutates the same ProcessBuilder, so successive
 * calls overwrite the -log value in place.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.sas.meta.SORMetadata;
import com.ralnoro.finance.fraud.transaction.util.StringBuilders;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Wraps a {@link ProcessBuilder}, parsing the "command" string to deal with
 * double quoted arguments, and normalizing the -sysin and -log arguments.
 */
public class SASProcessBuilder {
    private static final Logger logger = Logger.getLogger(SASProcessBuilder.class);
    private final ProcessBuilder builder;
    /**
     * Must contain %d; the default gives names such as sas_7.log when identifyingInt is 7.
     */
    protected String logPattern = "sas_%d.log";

    private static String[] splitCommand(String command) {
        // split on spaces, unless they appear between quotes
        String[] rv = command.split("\\s+(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
        for (int i = 0; i < rv.length; i++) {
            String s = rv[i];
            // Only tokens that both start and end with a quote lose them; quotes in the middle of
            // a token remain.
            if (s.startsWith("\"") && s.endsWith("\"")) {
                // strip the quotes
                rv[i] = s.substring(1, s.length() - 1);
            }
        }
        return rv;
    }

    public SASProcessBuilder() {
        // Placeholder command with a single element, so -sysin cannot be found and
        // getProcessBuilder throws ConfigurationException until setCommand is called.
        this.builder = new ProcessBuilder("\"command\" is not set");
    }

    private void fixupSysinParameter() {
        // given a relative path, make it absolute
        int x = getCommandArgumentIndex("-sysin");
        String s = builder.command().get(x);
        File file = new File(s);
        // Relative paths resolve against the directory set by setCWD; with none set, the null
        // parent makes them resolve against the JVM's current directory.
        if (!file.isAbsolute()) {
            file = new File(builder.directory(), s).getAbsoluteFile();
            s = file.toString();
            builder.command().set(x, s);
        }
        if (!file.exists() || !file.isFile())
            throw new ConfigurationException("File doesn't exist or is not a file: '" + s + "'");
    }

    public ProcessBuilder getProcessBuilder(long identifyingInt, SORMetadata sor) {

        fixupSysinParameter();
        sor.addSORParmsToEnv(builder.environment());
        // The first call appends -log and the pattern to the command; later calls find that pair
        // and overwrite its value.
        int x = getCommandArgumentIndex("-log", logPattern);
        String log = String.format(logPattern, identifyingInt);
        command().set(x, log);
        // reveal the command and environment, with passwords masked
        if (logger.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("COMMAND: ");
            StringBuilders.append(sb, builder.command(), " ");
            logger.info(sb.toString());
            logger.info("ENVIRONMENT: " + sor.maskPasswordFromEnv(builder.environment()));
        }
        return builder;
    }

    public Map<String, String> getEnv() {
        return builder.environment();
    }

    public void setEnv(Map<String, String> env) {
        builder.environment().putAll(env);
    }

    public void setCWD(String cwd) {
        if (cwd == null || cwd.length() == 0) {
            builder.directory(null);
        } else {
            File dir = new File(cwd);
            // Creates the directory and any missing parents before it becomes the process's
            // working directory.
            dir.mkdirs();
            builder.directory(dir);
        }
    }

    public String getCommandArgument(String cmd) {
        return builder.command().get(getCommandArgumentIndex(cmd));
    }

    public int getCommandArgumentIndex(String s) {
        int rv = getCommandArgumentIndex0(s);
        // A value index is at least 1 because it follows its flag, so -1 is the only value meaning
        // the flag is absent.
        if (rv > 0)
            return rv;
        StringBuilder sb = new StringBuilder();
        sb.append("'").append(s).append("' not found in: ");
        StringBuilders.append(sb, builder.command(), " ");
        throw new ConfigurationException(sb.toString());
    }

    private int getCommandArgumentIndex0(String s) {
        List<String> list = builder.command();
        int e = list.size();
        for (int i = 0; i < e; i++) {
            // Flags match case-insensitively, and the index of the token after the first match is
            // returned, e.g. looking up -sysin in sas -SYSIN job.sas gives 2.
            if (list.get(i).equalsIgnoreCase(s)) {
                // A flag that is the last token has no value, and this is reported as a
                // configuration error rather than as a miss.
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

    public int getCommandArgumentIndex(String s, String dflt) {
        int rv = getCommandArgumentIndex0(s);
        if (rv > 0)
            return rv;
        List<String> list = builder.command();
        list.add(s);
        list.add(dflt);
        return list.size() - 1;
    }

    List<String> command() {
        return builder.command();
    }

    public void setCommand(String command) {
        builder.command(splitCommand(command));
        // The -log argument is managed by getProcessBuilder from the log pattern, so the
        // configured command may not supply one.
        if (getCommandArgumentIndex0("-log") > 0)
            throw new ConfigurationException("'-log' should not be set");
    }

    public void setLogPattern(String pattern) {
        if (!pattern.contains("%d")) {
            throw new ConfigurationException("Log patterns must contain a %\"d\".");
        }
        this.logPattern = pattern;
    }

    public String getLogPattern() {
        return logPattern;
    }

}
