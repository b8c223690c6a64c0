/*
 * Reports four BPI processing threads, one line each. Each line has a label padded to the longest
 * label, then the thread's name, state, alive flag and daemon flag, or "null" when there is no
 * thread. The labels and threads are held in an insertion-ordered map, so the rows always come out
 * in the order they were put in. A missing configuration prints a single notice instead.
 */
package com.ralnoro.finserv.creditfraud.bpi.command;

import com.ralnoro.finserv.creditfraud.bpi.BPI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Displays the status of the BPI processing threads.
 */
public class ShowThreadsCommand extends Command {

    // Methods
    // ------------------------------------------------------------------------
    
    @Override
    public boolean accept(String commandLine)
    {
        List<String> tokens = Command.tokenize(commandLine);
        
        return (
            tokens.size() >= 2
            && tokens.get(0).equalsIgnoreCase("show")
            && tokens.get(1).equalsIgnoreCase("threads")
        );
    }

    @Override
    public void execute(String commandLine, CommandContext context)
    {
        // A null configuration is the only test used here to report BPI as not running.
        if (BPI.getConfiguration() == null)
        {
            context.println("BPI is not running");
            return;
        }
        
        // LinkedHashMap iterates in insertion order, so the rows print in the order of the put
        // calls below.
        Map<String, Thread> threads = new LinkedHashMap<String, Thread>();
        threads.put("Command service thread",       BPI.getCommandServiceThread());
        threads.put("BPI service thread",           BPI.getBPIServiceThread());
        threads.put("Batch window service thread",  BPI.getBatchWindowServiceThread());
        threads.put("Transaction processor thread", BPI.getTransactionProcessorThread());
        
        // The longest label, "Transaction processor thread", has 28 characters. "BPI service
        // thread" has 18, so it gets 10 spaces and all the colons line up.
        int labelWidth = getLongestLabelWidth(threads.keySet());
        List<String> list = new ArrayList<String>();
        // One buffer is reused for every row and emptied by setLength(0) each time.
        StringBuffer sb = new StringBuffer();
        
        for (String key : threads.keySet())
        {
            Thread thread = threads.get(key);
            sb.setLength(0);
            sb.append(key);
            
            // Right pad to the right length
            while (sb.length() < labelWidth)
            {
                sb.append(' ');
            }
            
            sb.append(": ");
            
            if (thread == null)
            {
                sb.append("null");
            }
            else
            {
                sb.append(thread.getName());
                sb.append(" ");
                // The Thread.State enum prints by its constant name, such as RUNNABLE or WAITING.
                sb.append(thread.getState());
                sb.append(" isAlive=").append(thread.isAlive());
                sb.append(" isDaemon=").append(thread.isDaemon());
            }
            
            String output = sb.toString();
            list.add(output);
        }
        
        context.println(list);
    }
    
    /**
     * Examines each string in the set of strings and returns the length of the 
     * longest one.
     * @param stringSet the set of strings to examine
     * @return the length of the longest one
     */
    private int getLongestLabelWidth(Set<String> stringSet)
    {
        // An empty set returns 0, which means no padding.
        int maxLength = 0;
        for (String string : stringSet)
        {
            if (string.length() > maxLength)
            {
                maxLength = string.length();
            }
        }
        
        return maxLength;
    }

    @Override
    public String getDescription()
    {
        return "Displays the status of all threads";
    }

    @Override
    public String getName()
    {
        return "show threads";
    }

    @Override
    public void printHelpText(CommandContext context)
    {
        String[] lines = {
            "",
            this.getName() + " - " + this.getDescription(),
            "",
            "usage: show threads",
            "",
            "Displays the status of a processing threads",
            ""
        };
        
        context.println(lines);
    }

}
