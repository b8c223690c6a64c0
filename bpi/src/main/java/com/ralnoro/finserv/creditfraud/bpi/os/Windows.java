/*
 * Supplies the Windows behavior for file operations: copy and move come back as cmd.exe command
 * strings for the caller to run, readability is reported as set without any action, and the
 * writable flag is changed by running attrib through the inherited system method.
 */
package com.ralnoro.finserv.creditfraud.bpi.os;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class Windows extends OperatingSystem {

    private static final Logger log = Logger.getLogger(Windows.class);

    @Override
    public String getCopyCommand(File file, File toDir) {
        String template = "cmd.exe /c copy \"{0}\" \"{1}\"";
        // Each path is inserted in its toString form inside double quotes, so a name containing
        // spaces stays a single argument.
        String command = MessageFormat.format (template, file, toDir);
        return command;
    }

    @Override
    public String getMoveCommand(File file, File toDir) {
        String template = "cmd.exe /c move \"{0}\" \"{1}\"";
        String command = MessageFormat.format (template, file, toDir);
        return command;
    }

    /**
     * Set the readable flag on Windows.
     * Since there is effectively no readable flag, we'll just claim
     * that it is readable.
     */
    @Override
    public boolean setReadable(File file, boolean readable, boolean ownerOnly) {
        return true;
    }

    @Override
    public boolean setWritable(File file, boolean writable, boolean ownerOnly) {
        String template = "attrib {0} \"{1}\"";
        // Passing true clears the read-only attribute with -r, and false sets it with +r.
        String r = writable ? "-r" : "+r";
        String command = MessageFormat.format (template, r, file);
        log.trace(command);

        try {
            // True is returned whenever system completes without an IOException.
            system(command);
            return true;
        } catch (IOException e) {
            // The failure is only logged at debug level, and the caller learns of it through the
            // false result.
            if (log.isDebugEnabled()) {
                String debugTemplate = "Could not set writable flag to {0} for {1}";
                String debugMessage = MessageFormat.format (debugTemplate, writable, file);
                log.debug(debugMessage);
            }
            return false;
        }
    }

}
