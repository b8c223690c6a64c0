/*
 * Answers the ping command with the JVM start time, the user who runs the process and the runtime
 * bean name. It matches on the first token alone, so extra words after "ping" are ignored. It then
 * formats two lines with MessageFormat and sends both to the context in one call.
 */
package com.ralnoro.finserv.creditfraud.bpi.command;

import java.lang.management.ManagementFactory;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

/**
 * Reports when and by whom the command service was started.
 */
public class PingCommand extends Command 
{

    // Methods
    // ------------------------------------------------------------------------
    
    @Override
    public boolean accept(String commandLine)
    {
        List<String> tokens = Command.tokenize(commandLine);
        
        // The first token must be "ping" in any case. A leading space fails, because String.split
        // keeps a leading empty token: "  ping" yields ["", "ping"]. An empty line yields [""],
        // which passes the size check but not the compare.
        return tokens.size() >= 1 && tokens.get(0).equalsIgnoreCase("ping");
    }

    @Override
    public void execute(String commandLine, CommandContext context)
    {
        // The start time is in milliseconds since the epoch and marks when the JVM was launched.
        long startTime = 
            ManagementFactory.getRuntimeMXBean().getStartTime();
        // This uses the default locale and style, so the output format depends on the host's
        // locale settings.
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        String startTimeFormatted = dateFormat.format(new Date(startTime));
        String userID = System.getProperty("user.name");
        // The content of the runtime bean's name depends on the JVM. It is printed as is and never
        // parsed.
        String processIDString = 
            ManagementFactory.getRuntimeMXBean().getName();
        String template1 = "Command service was started at {0} by {1}";
        String message1 = MessageFormat.format(
                template1, 
                startTimeFormatted, 
                userID);
        String template2 = "Command service process is {0}";
        String message2 = MessageFormat.format(template2, processIDString);
        // The varargs println sends both messages in one call.
        context.println(message1, message2);
        
    }

    @Override
    public String getDescription()
    {
        return "Verifies that the service is running";
    }

    @Override
    public String getName()
    {
        return "ping";
    }

    @Override
    public void printHelpText(CommandContext context)
    {
        String[] lines =
            {
                "",
                this.getName() + " - " + this.getDescription(),
                "",
                "usage: ping",
                "",
                "Displays the date and time on which the command service was started",
                "and the userID of the one starting it",
                ""
            };
        context.println(lines);
    }

}
