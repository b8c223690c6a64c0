/*
 * Lists every AGS control command with its wire name, a listener flag, a help description and the
 * handler class that executes it. A static block indexes each constant by its upper-cased name for
 * case-insensitive lookup and splits the constants into two lists by the listener flag.
 * getAgsCommand turns incoming text into a constant, and the command processor instantiates the
 * bound handler class. toString returns the wire name, so logs and request text show that name
 * rather than the constant name.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum AgsCommand {
	/**
	 * START, RESTART, TRACE and HELP carry no handler class, so getCommandHandlerClass returns
	 * null for them.
	 */
	START("start", false, "Starts AGS", null),
	RESTART("restart", false, "Stops and restarts AGS", null),
	TRACE("trace", false, "Enables tracing in SAS and AGS", null),
	MESSAGEGEN("messageGen", false, "internal command to simulate mq messge generation", MessageGenHandler.class),
	MESSAGEPUT("messagePut", false, "internal command to simulate mq messge generation from a file", MessagePutHandler.class),

	ECHO("echo", true, "Echos the message sent", EchoHandler.class),
	PING("ping", true, "Returns current status of AGS", PingHandler.class),
	ACTIVE("active", true, "Returns true if AGS is running", ActiveHandler.class),
	LISTENING("listening", true, "Returns true if AGS is listening for commands", ListeningHandler.class),
	SHUTDOWN("shutdown", true, "Shuts down AGS", ShutdownHandler.class),
	ABORT("abort", true, "Returns the AGS statistics and then abruptly stops AGS -- Use carefully!", AbortHandler.class),
	GET_STATS("getStats", true, "Returns AGS Statistics", GetStatsHandler.class),
	QUIESCE("quiesce", true, "Quiesces the processing of queued messages (except SAF messages)", QuiesceHandler.class),
	QUIESCEALL("quiesceAll", true, "Quiesces the processing of queued messages (except SAF messages) in all AGS instances", QuiesceAllHandler.class),
	RESUME("resume", true, "Resumes the processing of queued messages", ResumeHandler.class),
	RESUMEALL("resumeAll", true, "Resumes the processing of queued messages on all Instances", ResumeAllHandler.class),
	/**
	 * RELOAD_QUEUE and RELOAD_QUEUE_RULE share one handler class, so both names run the same
	 * reload.
	 */
	RELOAD_QUEUE("reloadQueue", true, "Reloads the Queue settings and Rules", ReloadQueueRuleHandler.class),
	RELOAD_QUEUE_RULE("reloadQueueRule", true, "Reloads the Queue settings and Rules", ReloadQueueRuleHandler.class),
	ENABLE_TRACE("traceOn", true, "Turns tracing on for SAS and AGS.  Usage:  traceOn <ags | sas> <component | class | all | debug | trace> <component_name | class_name>", EnableTraceHandler.class),
	DISABLE_TRACE("traceOff", true, "Turns tracing off for SAS and AGS", DisableTraceHandler.class),
	ENABLE_ETL("enableEtl", true, "Enables ETL to RH Data Base", EnableEtlHandler.class),
	DISABLE_ETL("disableEtl", true, "Disables ETL to RH Data Base", DisableEtlHandler.class),
	SHOW("show", true, "NOT SUPPORTED", ShowHandler.class),
	RECYCLE_TRANSACTIONS("recycleTran", false, "Moves failed messages form the reject queue to the input queue", RecycleTranHandler.class),
	TEST("test", false, "Tests AGS connection to DBs, MQ, etc", TestCommandHandler.class),
	BROWSEQUEUE("browseQueue", false, "Browses a queue.  Usage:  browseQueue <queue> <start> <end>", BrowseQueueHandler.class),
	RESOLVEHIGHLIGHTCRITERIA("resolveHighlightCriteria", true, "Resolve pending Highlight Criteria", ResolveHighlightCriteriaHandler.class),
	GETMEMORYUSAGE("getMemoryUsage", true, "Show current memory utilization", GetMemoryUsageHandler.class),
	PRINTPERIODICSTATS("printPeriodicStats", true, "Prints periodic stats.  Usage: printPeriodicStats <incremental=true> <detailed=true> <frequency=MINUTES", PrintPeriodicStatsHandler.class),
	STOPPERIODICSTATS("stopPeriodicStats", true, "Stops printing periodic stats every 5 minutes", StopPeriodicStatsHandler.class),
	HELP("help", false, "Returns this message", null);

	private String command;
	private boolean listenerCommand;
	private String description;
	private Class<? extends CommandHandler> commandHandler;
	/**
	 * Keyed by the upper-cased wire name; for example, "getStats" is stored under "GETSTATS". The
	 * static block fills it once.
	 */
	private static Map<String, AgsCommand> commandMap = new HashMap<>();
	/**
	 * Holds the constants whose listener flag is true, such as PING; the rest, such as MESSAGEGEN,
	 * go to controllerCommands.
	 */
	private static List<AgsCommand> startCommands = new ArrayList<>();
	private static List<AgsCommand> controllerCommands = new ArrayList<>();

	static {
		// Enum static fields are initialized after the constants, so every constant exists here;
		// values() follows declaration order, and so do both lists.
		for (AgsCommand cmd : AgsCommand.values()) {
			// A repeated name would overwrite the earlier entry; every name declared here stays
			// distinct even after upper-casing.
			commandMap.put(cmd.getCommand().toUpperCase(), cmd);
			if (cmd.isListenerCommand()) {
				startCommands.add(cmd);
			} else {
				controllerCommands.add(cmd);
			}
		}
	}

	AgsCommand(String command, boolean listenerCommand, String description, Class<? extends CommandHandler> handler) {
		this.command = command;
		this.listenerCommand = listenerCommand;
		this.description = description;
		this.commandHandler = handler;
	}

	public static AgsCommand getAgsCommand(String command) {
		if (command == null)
			return null;
		// Trims and upper-cases the input, so " getstats " resolves to GET_STATS; unknown text
		// returns null, as does null input.
		return commandMap.get(command.trim().toUpperCase());
	}

	/**
	 * Returns the shared static list itself, so any change a caller makes is seen by every later
	 * caller.
	 */
	public static List<AgsCommand> getStartCommands() {
		return startCommands;
	}

	public static List<AgsCommand> getControllerCommands() {
		return controllerCommands;
	}

	public String getCommand() {
		return command;
	}

	public boolean isListenerCommand() {
		return listenerCommand;
	}

	public String getDescription() {
		return description;
	}

	public Class<? extends CommandHandler> getCommandHandlerClass() {
		return commandHandler;
	}

	@Override
	public String toString() {
		return command;
	}
}
