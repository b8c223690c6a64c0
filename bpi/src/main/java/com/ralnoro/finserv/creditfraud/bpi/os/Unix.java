/*
 * Builds chmod, cp and mv command lines for Unix-like systems and runs them through /bin/sh -c.
 * Each path is wrapped in single quotes, so the shell treats blanks, dollar signs and wildcards in
 * a path as plain text. setReadable and setWritable both build a chmod line through
 * getChmodCommand and hand it to system. They then return the file's actual access as reported by
 * File, not the state that was asked for.
 */
package com.ralnoro.finserv.creditfraud.bpi.os;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * This class is a handler for all the UNIX like operating systems.
 * It is assumed that the commands cp, mv and chmod are available.
 */
public class Unix extends OperatingSystem {

    final static Logger log = Logger.getLogger(Unix.class);

    /**
     * The letter is appended after the sign. For example, enable=false, ownerOnly=true and letter
     * "w" on /tmp/a give chmod u-w '/tmp/a'. Without ownerOnly no class letter is written.
     */
    static String getChmodCommand(File file, boolean enable, boolean ownerOnly, String letter) {
        StringBuffer sb = new StringBuffer();
        sb.append("chmod");
        sb.append(" ");
        if (ownerOnly) {
            sb.append("u");
        }
        sb.append(enable ? "+" : "-");
        sb.append(letter);
        sb.append(" ");
        sb.append(quote(file));
        String cmd = sb.toString();

        return cmd;
    }

    private static String quote(File file) {
        // Each embedded single quote becomes '\'' (close, escaped quote, reopen). So it's becomes
        // 'it'\''s', and the shell rejoins it into one word.
        return "'" + file.getPath().replace("'", "'\\''") + "'";
    }

    /**
     * The command goes through the shell, so the quoted paths stay one argument each.
     */
    @Override
    protected Process exec(String cmd) throws IOException {
        // The array form keeps Runtime.exec from splitting cmd at blanks itself, which would cut a
        // quoted path apart. Splitting and unquoting are left to the shell.
        return Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", cmd});
    }

    private static String getSetReadableCommandLine(File file, boolean readable, boolean ownerOnly) {
        log.trace("Entry");
        log.trace("file=" + file);
        log.trace("readable=" + readable);
        log.trace("ownerOnly=" + ownerOnly);

        String cmdline = getChmodCommand(file, readable, ownerOnly, "r");

        log.debug("Generated command is " + cmdline);
        log.trace("Exit");
        return cmdline;
    }


    private static String getSetWritableCommandLine(File file, boolean writable, boolean ownerOnly) {
        log.trace("Entry");
        log.trace("file=" + file);
        log.trace("writable=" + writable);
        log.trace("ownerOnly=" + ownerOnly);

        String cmdline = getChmodCommand(file, writable, ownerOnly, "w");

        log.debug("Generated command is " + cmdline);
        log.trace("Exit");
        return cmdline;
    }


    /**
     * Change the read permission
     */
    @Override
    public boolean setReadable(File file, boolean readable, boolean ownerOnly) {
        log.debug("Entry");
        log.debug("file=" + file);
        log.debug("readable=" + readable);
        log.debug("ownerOnly=" + ownerOnly);

        // This stays false when the command throws, so a failure reads as not readable.
        boolean canRead = false;
        String cmd = getSetReadableCommandLine (file, readable, ownerOnly);

        try {
            log.debug("About to call system(\"" + cmd + "\")");
            system(cmd);
            log.debug("Back from system call");
            // This checks the file after the command. With readable=false, a true result means the
            // permission did not drop, for example because chmod failed without an IOException.
            canRead = file.canRead();
        } catch (IOException e) {
            String template = "Unable to set read permissions for {0}";
            String errmsg = MessageFormat.format (template, file);
            log.warn(errmsg);
            log.warn(e.getMessage());
        }

        log.debug("canRead=" + canRead);
        log.debug("Exit");
        return canRead;
    }

    /**
     * Change the write permission
     */
    @Override
    public boolean setWritable(File file, boolean writable, boolean ownerOnly) {
        log.debug("Entry");
        log.debug("file=" + file);
        log.debug("writable=" + writable);
        log.debug("ownerOnly=" + ownerOnly);

        boolean canWrite = false;
        String cmd = getSetWritableCommandLine (file, writable, ownerOnly);

        try {
            log.debug("About to call system(\"" + cmd + "\")");
            system(cmd);
            log.debug("Back from system call");
            // Like setReadable, the result is the file's write access after the command, not the
            // requested value.
            canWrite = file.canWrite();
        } catch (IOException e) {
            String template = "Unable to set write permissions for {0}";
            String errmsg = MessageFormat.format (template, file);
            log.warn(errmsg);
            log.warn(e.getMessage());
        }

        log.debug("canWrite=" + canWrite);
        log.debug("Exit");
        return canWrite;
    }

    @Override
    public String getCopyCommand(File file, File toDir) {
        String template = "cp {0} {1}";
        // Both arguments are already quoted. For example, a file tx 3.dat and a directory to dir
        // give cp 'tx 3.dat' 'to dir' with their full paths.
        String command = MessageFormat.format (template, quote(file), quote(toDir));
        return command;
    }

    @Override
    public String getMoveCommand(File file, File toDir) {
        // This uses the same quoting as cp. movesFileWithBlankInItsName in BPITest depends on it.
        String template = "mv {0} {1}";
        String command = MessageFormat.format (template, quote(file), quote(toDir));
        return command;
    }

}
