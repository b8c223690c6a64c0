package com.ralnoro.finserv.creditfraud.bpi.command;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays general help, the list of commands, or help for a specific command.
 */
public class HelpCommand extends Command
{

    // Methods
    // ------------------------------------------------------------------------

    /**
     * Returns true if the command line starts with the word 'help' or '?'.
     * The word 'help' is not case sensitive.
     * @return true if the command line starts with the word 'help' or '?'.
     */
    @Override
    public boolean accept(String commandLine)
    {
        String string2Check = commandLine;
        
        String[] tokens = string2Check.split("\\s+");
        return tokens.length > 0 
            && ( tokens[0].equalsIgnoreCase("help") || tokens[0].equals("?"));
    }

    /**
     * Executes the help command.  The command line may contain nothing other 
     * than the word 'help', or it may indicate a specific group - for
     * example, 'help commands' for the list of commands or
     * 'help <commandname>' for help with a specific command.  This 
     * method is not case sensitive.
     * @see com.ralnoro.finserv.creditfraud.bpi.command.Command#execute(java.lang.String, com.ralnoro.finserv.creditfraud.bpi.command.CommandContext)
     */
    @Override
    public void execute(String commandLine, CommandContext context)
    {
        List<String> tokens = Command.tokenize(commandLine);
        
        if (tokens.size() == 1)
        {
            context.println(
            "To see a list of available commands, enter \"help commands\"",
            "To see help on a specific command, enter \"help <commandname>\""
            );
            
            return;
        }
        
        if (tokens.size() == 2)
        {
            if (tokens.get(1).toUpperCase().equals("COMMANDS"))
            {   
                List<String> list = new ArrayList<String>();
                
                list.add( "Available commands:");
                
                for (Command command : Command.getCommandList())
                {
                    list.add( "   " + command.getHelpTextHeader());
                }
                
                list.add( "To see help on a specific command, enter \"help <commandname>\"");
                
                context.println(list);
                return;
            }
        }
        
        /*
         *  Help for a command that may have multiple words
         *  (like 'show configuration')
        */
        if (tokens.size() >= 2)
        {
            /*
             * Help on specific command requested.
             * Construct the command line, and see if we have a command to 
             * accommodate the command line that the user wants help with.
             * If so, print its help text.
             * If not, print an appropriate error message.
             */
            StringBuffer sb = new StringBuffer();
            for (String token : tokens.subList(1, tokens.size()))
            {
                sb.append(" ").append(token);
            }
            String subCommandLine = sb.toString().trim();
            boolean commandFound = false;
            
            for (Command command : Command.getCommandList())
            {
                if (command.accept(subCommandLine))
                {
                    command.printHelpText(context);
                    commandFound = true;
                    break;
                }
            }
            
            if (!commandFound)
            {
                context.println(subCommandLine + " is not a recognized command");
            }
            
            return;
        }

        context.println("Unrecognized help command: '" + commandLine + "'");

    }

    @Override
    public String getDescription()
    {
        return "Displays help text";
    }

    @Override
    public String getName()
    {
        return "help";
    }

    @Override
    public void printHelpText(CommandContext context)
    {
        String[] lines =
            {
                "",
                this.getName() + " - " + this.getDescription(),
                "",
                "usage: help",
                "or     help commands - to display the list of commands",
                "or     help <command> - to display help for a specific command",
                "",
                "'?' is an alias for 'help'"
            };
        
        context.println(lines);
    }

}
