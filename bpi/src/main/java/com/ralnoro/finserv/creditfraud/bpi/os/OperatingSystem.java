/*
 * Runs file commands on the platform: move and copy first check the source file and the
 * directories in Java, then ask the subclass for a command string and pass it to system. system
 * starts that string through exec and waits for it, turning a nonzero exit code or an interruption
 * into an IOException. Subclasses supply the move and copy commands and the three-argument
 * permission setters; the two-argument setters default to owner-only. exec is protected, so a
 * subclass can change how the process is started.
 */
package com.ralnoro.finserv.creditfraud.bpi.os;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

public abstract class OperatingSystem {

    private final static Logger log = Logger.getLogger(OperatingSystem.class);

    public void system (String cmd) throws IOException {
        log.debug("Entry");
        log.debug("Executing command " + cmd);

        // Runtime.exec(String) splits the command at whitespace into arguments and runs it without
        // a shell.
        Process pid = exec(cmd);

        try {
            log.debug("Waiting for command to complete");
            pid.waitFor();
            log.debug("Command completed with return code " + pid.exitValue());
            // Any nonzero exit code fails the call, and the message carries the command for
            // diagnosis.
            if (pid.exitValue() != 0) {
                throw new IOException("Command failed with return code " + pid.exitValue() + ": " + cmd);
            }
        } catch (InterruptedException e) {
            String msg = e.getMessage();
            log.warn(msg);
            // The InterruptedException is kept as the cause, so callers only have to handle
            // IOException.
            IOException ioe = new IOException(msg);
            ioe.initCause(e);
            throw ioe;
        } finally {
            log.debug("Exit");
        }
    }

    protected Process exec(String cmd) throws IOException {
        return Runtime.getRuntime().exec(cmd);
    }

    public abstract boolean setReadable(File file, boolean readable, boolean ownerOnly);

    public boolean setReadable(File file, boolean readable) {
        return setReadable(file, readable, true);
    }

    public abstract boolean setWritable(File file, boolean writable, boolean ownerOnly);

    public boolean setWritable(File file, boolean writable) {
        return setWritable(file, writable, true);
    }

    /**
     * Move a file from its directory into an output directory
     * @throws IOException
     */
    public File move (File file, File toDir) throws IOException {
        log.debug("Entry");
        log.debug("file=" + file);
        log.debug("toDir=" + toDir);

        // The target path is computed before any check, from the source's name inside toDir; it is
        // what the method returns.
        String baseName = file.getName();
        File fromDir = file.getParentFile();
        File toFile = new File (toDir, baseName);

        log.debug("baseName=" + baseName);
        log.debug("fromDir=" + fromDir);
        log.debug("toFile=" + toFile);

        // input file exists
        if (!file.exists()) {
            String template = "File does not exist: {0}";
            String errmsg = MessageFormat.format(template, file);
            throw new IOException (errmsg);
        }
        log.trace(file + " exists");

        // input file is a file, not a directory
        if (!file.isFile()) {
            String template = "{0} is not a file";
            String errmsg = MessageFormat.format(template, file);
            throw new IOException (errmsg);
        }
        log.trace(file + " is a file, not a directory");

        // input file is readable
        if (!file.canRead()) {
            String template = "User does not have read permissions to {0}";
            String errmsg = MessageFormat.format(template, file);
            throw new IOException (errmsg);
        }
        log.trace(file + " is readable");

        // input file has a parent directory
        if (fromDir == null) {
            String template = "File {0} has no parent directory";
            String errmsg = MessageFormat.format(template, file);
            throw new IOException (errmsg);
        }
        log.trace("fromDir=" + fromDir);

        // input file's parent directory is writable
        if (!fromDir.canWrite()) {
            String template = "User does not have write permissions to {0}";
            String errmsg = MessageFormat.format(template, fromDir);
            throw new IOException (errmsg);
        }
        log.trace(fromDir + " is writable");

        // output directory is writable
        if (!toDir.canWrite()) {
            String template = "User does not have write permissions to {0}";
            String errmsg = MessageFormat.format(template, toDir);
            throw new IOException (errmsg);
        }
        log.trace(toDir + " is writable");

        // output does not already exist
        if (toFile.exists()) {
            String template = "File {0} already exists to {1} directory";
            String errmsg = MessageFormat.format(template, baseName, toDir);
            throw new IOException (errmsg);
        }
        log.trace(toFile + " does not already exist");

        String cmd = getMoveCommand(file, toDir);

        log.debug("About to call system(\"" + cmd + "\")");

        system(cmd);

        log.debug("Back from system call");
        log.debug("toFile=" + toFile);
        log.debug("Exit");
        // The returned path is the expected target; after the command succeeds it is not checked
        // again.
        return toFile;
    }

    /**
     * Copy a file from its directory into an output directory
     * @throws IOException
     */
    public File copy (File file, File toDir) throws IOException {
        log.debug("Entry");
        log.debug("file=" + file);
        log.debug("toDir=" + toDir);

        String baseName = file.getName();
        File fromDir = file.getParentFile();
        File toFile = new File (toDir, baseName);

        log.debug("baseName=" + baseName);
        log.debug("fromDir=" + fromDir);
        log.debug("toFile=" + toFile);

        // input file exists
        if (!file.exists()) {
            String template = "File does not exist: {0}";
            String errmsg = MessageFormat.format(template, file);
            throw new IOException (errmsg);
        }
        log.trace(file + " exists");

        // input file is a file, not a directory
        if (!file.isFile()) {
            String template = "{0} is not a file";
            String errmsg = MessageFormat.format(template, file);
            throw new IOException (errmsg);
        }
        log.trace(file + " is a file, not a directory");

        // input file is readable
        if (!file.canRead()) {
            String template = "User does not have read permissions to {0}";
            String errmsg = MessageFormat.format(template, file);
            throw new IOException (errmsg);
        }
        log.trace(file + " is readable");

        // output directory is writable
        if (!toDir.canWrite()) {
            String template = "User does not have write permissions to {0}";
            String errmsg = MessageFormat.format(template, toDir);
            throw new IOException (errmsg);
        }
        log.trace(toDir + " is writable");

        // output does not already exist
        if (toFile.exists()) {
            String template = "File {0} already exists to {1} directory";
            String errmsg = MessageFormat.format(template, baseName, toDir);
            throw new IOException (errmsg);
        }
        log.trace(toFile + " does not already exist");

        String cmd = getCopyCommand(file, toDir);

        log.debug("About to call system(\"" + cmd + "\")");

        system(cmd);

        log.debug("Back from system call");
        log.debug("toFile=" + toFile);
        log.debug("Exit");
        return toFile;
    }


    /**
     * Builds the platform command that moves file into toDir; move has already checked the
     * preconditions before calling it.
     */
    public abstract String getMoveCommand(File file, File toDir);

    public abstract String getCopyCommand(File file, File toDir);


    @Override
    public String toString () {
        // Returns the JVM's os.name property rather than any state held by the subclass.
        return System.getProperty("os.name");
    }

}
