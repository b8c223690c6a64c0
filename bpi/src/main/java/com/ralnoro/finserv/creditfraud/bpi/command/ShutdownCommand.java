/*
 * Answers the shutdown command by printing a notice and then asking the context to shut down the
 * command service.
 */
package com.ralnoro.finserv.creditfraud.bpi.command;

/**
 * Stops the command server.
 */
public class ShutdownCommand extends Command
{

    // Methods
    // ------------------------------------------------------------------------
 
    @Override
    public boolean accept(String commandLine)
    {
        // The whole line is compared rather than its tokens. Surrounding spaces or extra words, as
        // in "shutdown now", will not match.
        return commandLine.equalsIgnoreCase("SHUTDOWN");
    }

    @Override
    public void execute(String commandLine, CommandContext context)
    {
        // The notice is written before the shutdown request is made.
        context.println("Shutting down BPI command service");
        context.shutdown();
    }

    @Override
    public String getDescription()
    {
        return "Stops the command server";
    }

    @Override
    public String getName()
    {
        return "shutdown";
    }

    @Override
    public void printHelpText(CommandContext context)
    {
        String[] lines =
            {
                "",
                this.getName() + " - " + this.getDescription(),
                "",
                "usage:  shutdown",
                "",
                "This effectively shuts down all BPI processing.",
                "To restart, the shell script must be launched again.",
                ""
            };
        context.println(lines);
    }

}
