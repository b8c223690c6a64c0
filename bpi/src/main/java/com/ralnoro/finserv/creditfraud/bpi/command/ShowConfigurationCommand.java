/*
 * Shows the current configuration when the user enters "show configuration" or "show config" in
 * any case. It builds one list of name=value lines from the configuration getters. Then it adds a
 * count line and each batch window descriptor's text, and prints everything with a single call. If
 * no configuration is available, it prints a short notice instead.
 */
package com.ralnoro.finserv.creditfraud.bpi.command;

import com.ralnoro.finserv.creditfraud.bpi.BPI;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.filter.BatchWindowDescriptor;
import com.ralnoro.finserv.creditfraud.bpi.configuration.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the current system configuration values.
 */
public class ShowConfigurationCommand extends Command {

    // Methods
    // ------------------------------------------------------------------------
    
    /* 'config' is accepted as an abbreviation of 'configuration' */
    @Override
    public boolean accept(String commandLine)
    {
        List<String> tokens = Command.tokenize(commandLine);
        // Fewer than two tokens, such as "show" alone, never matches. Tokens after the second are
        // ignored, so "show config now" is accepted.
        if (tokens.size() >= 2)
        {
            if (tokens.get(0).equalsIgnoreCase("show"))
            {
                String token = tokens.get(1);
                // Whole tokens are compared, so a partial word like "conf" is rejected.
                return token.equalsIgnoreCase("CONFIGURATION")
                    || token.equalsIgnoreCase("CONFIG");
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    @Override
    public void execute(String commandLine, CommandContext context)
    {
        // When the configuration is null, only the notice is printed and the list is never built.
        Configuration config = BPI.getConfiguration();
        if (config == null)
        {
            context.println("Configuration is unavailable");
        }
        else
        {
            List<String> list = new ArrayList<String>();
            list.add("Current system configuration:");
            // String concatenation renders a null getter result as the text "null" and does not
            // throw.
            list.add( "transactionInputDirectory=" +
                    config.getTransactionInputDirectory());
            list.add( "workInProgressDirectory=" +
                    config.getWorkInProgressDirectory());
            list.add("sleepTimeInSeconds=" +
                    config.getSleepTimeInSeconds());
            list.add( "oseHost=" + 
                    config.getOSEHost());
            list.add("osePort=" + 
                    config.getOSEPort());
            list.add("telnetPort=" +
                    config.getTelnetPort());
            list.add("checkpointRecordCount=" +
                    config.getCheckpointRecordCount());
            list.add("maxConnectWaitTime=" +
                    config.getMaxConnectWaitTime());
            list.add("maxTransactionWaitTime=" +
                config.getMaxTransactionWaitTime());
            
            List<BatchWindowDescriptor> bwdList = config.getBatchWindowDescriptors();
            // An empty descriptor list still prints "0 batch window descriptors:" with nothing
            // after it.
            list.add(bwdList.size() + " batch window descriptors:");
            for (BatchWindowDescriptor bwd : bwdList)
            {
                list.add(bwd.toString());
            }
            // Sending the whole list in one call writes all lines and flushes once.
            context.println(list);
        }
    }

    @Override
    public String getDescription()
    {
        return "Displays current system configuration values";
    }

    @Override
    public String getName()
    {
        return "show configuration";
    }

    @Override
    public void printHelpText(CommandContext context)
    {
        String[] lines =
            {
                "",
                this.getName() + " - " + this.getDescription(),
                "",
                "usage: show configuration",
                "",
                "NOTE: configuration may be abbreviated as 'config'"
            };
        
        context.println(lines);
    }

}
