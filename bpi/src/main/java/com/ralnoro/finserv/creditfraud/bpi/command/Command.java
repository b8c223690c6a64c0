package com.ralnoro.finserv.creditfraud.bpi.command;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of the commands that can be entered on the command service.
 * Each instance registers itself in the list of known commands.
 */
public abstract class Command {

    // Static fields
    // ------------------------------------------------------------------------

    private static List<Command> commandList;

    // Static constants
    // ------------------------------------------------------------------------

    /**
     * Think of these as a sort of typesafe enum
     */
    public static final Command HELP = new HelpCommand();
    public static final Command PING = new PingCommand();
    public static final Command STATUS = new StatusCommand();
    public static final Command SHUTDOWN = new ShutdownCommand();
    public static final Command SHOW_BATCH_WINDOWS = new ShowBatchWindowsCommand();
    public static final Command SHOW_CONFIGURATION = new ShowConfigurationCommand();
    public static final Command SHOW_THREADS = new ShowThreadsCommand();
    public static final Command START_BPI = new StartBPICommand();
    public static final Command STOP_BPI = new StopBPICommand();
    
    // Static methods
    // ------------------------------------------------------------------------

    /**
     * Returns a list of all the known commands
     * @return the list of all the known commands
     */
    public static List<Command> getCommandList() {
        return commandList;
    }
    
    /**
     * Splits the specified command line into a list of tokens, using the regex
     * \s+ (one or more whitespace characters) to detect a separation between
     * tokens.
     * 
     * @param commandLine
     *            the command line entered by the user
     * @return a list of tokens from the line
     */
    public static List<String> tokenize(String commandLine) {
        List<String> listOfTokens = new ArrayList<String>();
        
        if (commandLine != null) {
            String[] tokens = commandLine.split("\\s+");
            for (String token : tokens) {
                listOfTokens.add(token);
            }
        }
        
        return listOfTokens;
    }

    // Constructors
    // ------------------------------------------------------------------------

    /**
     * Constructor
     */
    protected Command() {
        if (commandList == null) {
            commandList = new ArrayList<Command>();
        }
        commandList.add(this);
    }

    // Methods
    // ------------------------------------------------------------------------

    /**
     * @return the name of the command, which is used to detect when the user 
     * requests this command
     */
    public abstract String getName();
    
    /**
     * @return a short description of what the command does
     */
    public abstract String getDescription();
    
    /*
     * Reusable helper that returns the command name, padded to 20 characters,
     * followed by the description.
     */
    public String getHelpTextHeader() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.getName());
        while (sb.length() < 20) sb.append(" ");
        sb.append("- ");
        sb.append(this.getDescription());
        String output = sb.toString();
        return output;
    }
    
    /**
     * Prints help text for the command to the user, using the specified 
     * command context
     * @param context the command context
     */
    public abstract void printHelpText(CommandContext context);
    
    /**
     * Returns true if the specified command line is the name of the command.  
     * If it returns true, execute() will be called to execute the command.
     * 
     * @param commandLine
     *            the command line entered by the user
     * @return true if this command should be executed for the specified 
     * command line, otherwise false
     */
    public abstract boolean accept(String commandLine);
    
    /**
     * Execute the command for the specified command line, using the specified 
     * command context
     * 
     * @param commandLine
     *            the command line entered by the user
     * @param context
     *            the command context
     */
    public abstract void execute(String commandLine, CommandContext context);
    
}
