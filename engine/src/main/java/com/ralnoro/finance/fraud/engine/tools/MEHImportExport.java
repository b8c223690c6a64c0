/*
 * Command-line tool that imports MEH data from a directory or exports it to one, through JMX.
 * parseArguments first lets JmxTool take its own arguments, then removes the command word and the
 * directory from what is left. run passes the directory to the matching enum constant.
 */
package com.ralnoro.finance.fraud.engine.tools;

import com.ralnoro.finance.fraud.engine.client.jmx.OSEMXBean;
import com.ralnoro.finance.fraud.engine.util.JmxTool;

import java.util.List;

public class MEHImportExport extends JmxTool {

    /**
     * Each constant wraps a single remote call, so run needs no branching.
     */
    private enum Command {
        Import {
            void run(OSEMXBean jmx, final String directory) {
                jmx.importMEHData(directory);
            }
        },

        Export {
            void run(OSEMXBean jmx, final String directory) {
                jmx.exportMEHData(directory);
            }
        };

        abstract void run(OSEMXBean jmx, final String directory);
    }

    private Command command;

    private String directory;

    public static void main(String... args) {
        new MEHImportExport(args).run();
    }

    private MEHImportExport(String... args) {
        super(args);
    }

    protected Command parseCommand(List<String> args) {
        // Matching ignores case; any other word raises an IllegalArgumentException that carries
        // the word.
        String action = args.remove(0);
        if ("exportmeh".equalsIgnoreCase(action))
            return Command.Export;
        if ("importmeh".equalsIgnoreCase(action))
            return Command.Import;
        throw new IllegalArgumentException(action);
    }

    @Override
    protected void parseArguments(List<String> args) {
        super.parseArguments(args);
        this.command = parseCommand(args);
        this.directory = args.remove(0);
    }

    @Override
    public void run(OSEMXBean mxBean) {
        // The constant's name forms the message; Export gives "Exporting signature records".
        logger.debug(command + "ing signature records");
        command.run(mxBean, directory);
        logger.info(command + " successful.");
    }
}
