package com.ralnoro.finserv.creditfraud.bpi.command;

import com.ralnoro.finserv.creditfraud.bpi.BPI;

import java.util.List;

/**
 *
 * <p><b>Purpose:</b></p> 
 * <p>
 * Starts BPI Service to check the batch window status and to 
 * start transaction processing if appropriate
 * </p>
 */
public class StartBPICommand extends Command {

    // Methods
    // ------------------------------------------------------------------------
    
    /** 
     * Returns true if the command line starts with the words "START BPI".
     * This method is not case sensitive.
     * @return true if the command line starts with the words "START BPI"
     */
    @Override
    public boolean accept(String commandLine)
    {
        List<String> tokens = Command.tokenize(commandLine);
        return (tokens.size() >= 2
            && tokens.get(0).equalsIgnoreCase("start")
            && tokens.get(1).equalsIgnoreCase("bpi"));
    }

    @Override
    public void execute(String commandLine, CommandContext context)
    {
        if (BPI.isBPIServiceRunning())
        {
            context.println("BPI service is already running - command has no effect");
        }
        else
        {
            BPI.startBPIService();
            context.println("BPI service was started");
        }
    }

    @Override
    public String getDescription()
    {
        return "Starts normal batch processing";
    }

    @Override
    public String getName()
    {
        return "start BPI";
    }

    @Override
    public void printHelpText(CommandContext context)
    {
        String[] lines =
            {
                "",
                this.getName() + " - " + this.getDescription(),
                "",
                "usage: start BPI",
                "",
                "This will start the batch window service, which will fire",
                "batch window start and end events.",
                "When a batch window starts, the BPI service will start the transaction processor.",
                "When a batch window ends, the BPI service will stop the transaction processor.",
                ""
            };
        context.println(lines);
    }

}
