/*
 * Defines the fixed set of AGS commands, each with a command word, a listener flag, a help
 * description and an optional handler class name. A static initializer indexes every constant by
 * its upper-cased word so lookup ignores case. It also sorts the constants into a listener list
 * and a non-listener list. getCommandHandler turns the handler name into a fresh instance by
 * reflection. toString yields the command word, so requests print the word rather than the
 * constant name.
 */
package com.ralnoro.finserv.common.ags.startup;

import com.ralnoro.finserv.common.service.ServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum AgsCommand {
    // @formatter:off
	START("start",false,"Starts AGS",null),
	RESTART("restart",false,"Stops and restarts AGS",null),
	TRACE("trace",false,"Enables tracing in SAS and AGS",null),
	
	ECHO("echo",true,"Echos the message sent","EchoHandler"),
	PING("ping",true,"Returns current status of AGS","PingHandler"),
	ACTIVE("active",true,"Returns true if AGS is running","ActiveHandler"),
	LISTENING("listening",true,"Returns true if AGS is listening for commands","ListeningHandler"),
	SHUTDOWN("shutdown",true,"Shuts down AGS","ShutdownHandler"),
	ABORT("abort",true,"Returns the AGS statistics and then abruptly stops AGS -- Use carefully!","AbortHandler"),
	GET_STATS("getStats",true,"Returns AGS Statistics","GetStatsHandler"),
	QUIESCE("quiesce",true,"Quiesces the processing of queued messages (except SAF messages)","QuiesceHandler"),
	QUIESCEALL("quiesceAll",true,"Quiesces the processing of queued messages (except SAF messages) in all AGS instances","QuiesceAllHandler"),
	RESUME("resume",true,"Resumes the processing of queued messages","ResumeHandler"),
	RESUMEALL("resumeAll",true,"Resumes the processing of queued messages on all Instances","ResumeAllHandler"),
	RELOAD_QUEUE("reloadQueue",true,"Reloads the Queue settings and Rules","ReloadQueueRuleHandler"),
	/**
	 * Shares ReloadQueueRuleHandler with RELOAD_QUEUE, so both words resolve to the same handler
	 * class.
	 */
	RELOAD_QUEUE_RULE("reloadQueueRule",true,"Reloads the Queue settings and Rules","ReloadQueueRuleHandler"),
	ENABLE_TRACE("traceOn",true,"Turns tracing on for SAS and AGS.  Usage:  traceOn <ags | sas> <component | class | all | debug | trace> <component_name | class_name>","EnableTraceHandler"),
	DISABLE_TRACE("traceOff",true,"Turns tracing off for SAS and AGS","DisableTraceHandler"),
	ENABLE_ETL("enableEtl",true,"Enables ETL to RH Data Base","EnableEtlHandler"),
	DISABLE_ETL("disableEtl",true,"Disables ETL to RH Data Base","DisableEtlHandler"),
    RECYCLE_TRANSACTIONS("recycleTran",false,"Moves failed messages form the reject queue to the input queue","RecycleTranHandler"),
    TEST("test",false,"Tests AGS connection to DBs, MQ, etc","TestCommandHandler"),
    BROWSEQUEUE("browseQueue",false,"Browses a queue.  Usage:  browseQueue <queue> <start> <end>","BrowseQueueHandler"),
    RESOLVEHIGHLIGHTCRITERIA("resolveHighlightCriteria",true,"Resolve pending Highlight Criteria","ResolveHighlightCriteriaHandler"),
    GETMEMORYUSAGE("getMemoryUsage",true,"Show current memory utilization","GetMemoryUsageHandler"),
    PRINTPERIODICSTATS("printPeriodicStats",true,"Prints periodic stats.  Usage: printPeriodicStats <incremental=true> <detailed=true> <frequency=MINUTES","PrintPeriodicStatsHandler"),
    STOPPERIODICSTATS("stopPeriodicStats",true,"Stops printing periodic stats every 5 minutes","StopPeriodicStatsHandler"),
	HELP("help",false,"Returns this message",null);
	// @formatter:on

    private String command;
    /**
     * The static initializer reads this flag to choose between startCommands and
     * controllerCommands.
     */
    private boolean listenerCommand;
    private String description;
    private String commandHandlerName;

    /**
     * Keyed by upper-cased command word, e.g. "getStats" is stored under GETSTATS. It is filled
     * once in the static initializer.
     */
    private static Map<String, AgsCommand> commandMap = new HashMap<String, AgsCommand>();
    private static List<AgsCommand> startCommands = new ArrayList<AgsCommand>();
    private static List<AgsCommand> controllerCommands = new ArrayList<AgsCommand>();

    /**
     * Prefix joined to commandHandlerName to form the fully qualified class name loaded in
     * getCommandHandler.
     */
    private static final String HANDLER_PATH = "com.ralnoro.finserv.creditfraud.ags.startup.";

    static {
        for (AgsCommand cmd : AgsCommand.values()) {
            // Upper-casing here and in getAgsCommand makes lookup ignore case. Two words that
            // differ only in case would leave only the later constant in the map.
            commandMap.put(cmd.getCommand().toUpperCase(), cmd);

            if (cmd.isListenerCommand()) {
                // Constants with the listener flag set go to startCommands and all others to
                // controllerCommands, so each constant lands in exactly one list.
                startCommands.add(cmd);
            } else {
                controllerCommands.add(cmd);
            }
        }
    }

    private AgsCommand(String command, boolean listenerCommand, String description, String handlerName) {
        this.command = command;
        this.listenerCommand = listenerCommand;
        this.description = description;
        this.commandHandlerName = handlerName;
    }

    public static AgsCommand getAgsCommand(String command) {
        if (command == null) {
            return null;
        }

        // Surrounding whitespace and case are ignored: " GETstats " becomes GETSTATS and resolves
        // to GET_STATS. An unknown word returns null.
        return commandMap.get(command.trim().toUpperCase());
    }

    public static List<AgsCommand> getStartCommands() {
        return startCommands;
    }

    public static List<AgsCommand> getControllerCommands() {
        return controllerCommands;
    }

    public String getCommand() {
        return this.command;
    }

    public boolean isListenerCommand() {
        return this.listenerCommand;
    }

    public String getDescription() {
        return this.description;
    }

    public Object getCommandHandler() throws ServiceException {
        Object command = null;

        if (this.commandHandlerName != null) {
            try {
                // Builds a new handler on every call through its no-argument constructor. Each
                // reflective failure below is wrapped in a ServiceException that names the class.
                command = Class.forName(HANDLER_PATH + this.commandHandlerName).newInstance();
            } catch (InstantiationException e) {
                throw new ServiceException("Unable to Instantiate handler class " + HANDLER_PATH + this.commandHandlerName, e);
            } catch (IllegalAccessException e) {
                throw new ServiceException("Illegal Access to handler class " + HANDLER_PATH + this.commandHandlerName, e);
            } catch (ClassNotFoundException e) {
                throw new ServiceException("Handler class " + HANDLER_PATH + this.commandHandlerName + " not found", e);
            }
        }

        // Null when the constant has no handler name.
        return command;
    }

    public String toString() {
        // Returns the command word, not the constant name, so AgsCommandRequest.toString prints
        // getStats rather than GET_STATS.
        return this.command;
    }
}
