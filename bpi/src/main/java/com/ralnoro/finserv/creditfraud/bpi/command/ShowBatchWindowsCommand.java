/*
 * Lists the batch windows over a time horizon that starts at midnight today. The optional horizon
 * is an amount n and a unit of days, weeks or months. For each calendar day from the start through
 * the end date, inclusive, it builds a BatchWindowAnalyzer over the configured descriptors. It
 * gathers that day's windows as before, containing and after, in that order, and prints them under
 * a count line. Bad arguments are reported and stop the command before the configuration is read.
 */
package com.ralnoro.finserv.creditfraud.bpi.command;

import com.ralnoro.finserv.creditfraud.bpi.BPI;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.BatchWindow;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.filter.BatchWindowDescriptor;
import com.ralnoro.finserv.creditfraud.bpi.batchwindow.service.BatchWindowAnalyzer;
import com.ralnoro.finserv.creditfraud.bpi.configuration.Configuration;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Lists the batch windows over a time horizon starting today.
 */
public class ShowBatchWindowsCommand extends Command {

    // Methods
    // ------------------------------------------------------------------------
    
    /**
     * Returns true if the command line starts with the words
     * "SHOW BATCH WINDOWS".  This method is not case sensitive.
     * @return true if the command line starts with the words
     * "SHOW BATCH WINDOWS".
     */
    @Override
    public boolean accept(String commandLine)
    {
        List<String> tokens = Command.tokenize(commandLine);
        // Only the first three tokens are checked. A fourth and fifth token are read by execute as
        // the horizon, and any later tokens are ignored.
        return (
            tokens.size() >= 3
            && tokens.get(0).equalsIgnoreCase("show")
            && tokens.get(1).equalsIgnoreCase("batch")
            && tokens.get(2).equalsIgnoreCase("windows")
        );
    }


    @Override
    public void execute(String commandLine, CommandContext context)
    {
        List<String> tokens = Command.tokenize(commandLine);
        
        // With the defaults the end date is tomorrow at midnight. Because the loop includes the
        // end date, a plain "show batch windows" covers two days.
        int n = 1;
        String uom = "DAY";
        
        if (tokens.size() >= 4)
        {
            try
            {
                // parseInt accepts a sign, so "-2" gets through here. The reversed range it makes
                // is caught below, and n = 0 covers today only.
                n = Integer.parseInt(tokens.get(3));
            }
            catch (NumberFormatException e)
            {
                String template = "''{0}'' is not a valid numeric unit for time horizon.";
                String message = MessageFormat.format(template, tokens.get(3));
                context.println(message);
                return;
            }
            
            if (tokens.size() >= 5)
            {
                uom = tokens.get(4);
            }
        }
        
        int incrementField = Calendar.DAY_OF_MONTH;
        
        // Only the first letter of the unit decides the increment. "d", "Days" and "daily" all
        // mean days, and any word that starts with M, even "minutes", means months.
        if (uom.toUpperCase().startsWith("D"))
        {
            incrementField = Calendar.DAY_OF_MONTH;
        }
        else if (uom.toUpperCase().startsWith("W"))
        {
            incrementField = Calendar.WEEK_OF_YEAR;
        }
        else if (uom.toUpperCase().startsWith("M"))
        {
            incrementField = Calendar.MONTH;
        }
        else
        {
            String template = "''{0}'' is not a valid unit of measure for time horizon.  Must be 'days', 'weeks', or 'months'";
            String message = MessageFormat.format(template, uom);
            context.println(message);
            return;
        }
        
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        cal.clear();
        // clear() resets every field, including hours and milliseconds, so setting year, month and
        // day gives exactly local midnight today.
        cal.set(year, month, day);
        Date startDate = cal.getTime();
        // The calendar is left at the end date, and the loop's first condition check relies on
        // that. For example, n = 2 with weeks moves from day D to day D + 14.
        cal.add(incrementField, n);
        Date endDate = cal.getTime();
        
        // This only happens when n is negative.
        if (startDate.after(endDate))
        {
            context.println("Invalid date range");
            return;
        }
        
        Configuration config = BPI.getConfiguration();
        if (config == null)
        {
            context.println("Configuration is unavailable");
            return;
        }
        
        List<BatchWindowDescriptor> descriptors = config.getBatchWindowDescriptors();
        if (descriptors.size() == 0)
        {
            context.println("No batch window descriptors have been configured");
            return;
        }
        
        // Tally up the list of batch windows that
        // - start before the time
        // - contain the time
        // - start after the time
        
        List<String> output = new ArrayList<String>();
        
        // Each pass sets cal to date plus one day at the end of the body, and the next condition
        // reads that value back. "!after" keeps the end date itself in the range.
        for (Date date = startDate; !date.after(endDate); date = cal.getTime())
        {
            // A new analyzer is built for each day, so every day is classified against its own
            // date.
            BatchWindowAnalyzer bwa = new BatchWindowAnalyzer(descriptors, date);
            List<BatchWindow> batchWindowList = new ArrayList<BatchWindow>();
            batchWindowList.addAll(bwa.getWindowsBeforeTime().getList());
            batchWindowList.addAll(bwa.getWindowsContainingTime().getList());
            batchWindowList.addAll(bwa.getWindowsAfterTime().getList());
            
            for (BatchWindow batchWindow : batchWindowList)
            {
                output.add(batchWindow.toString());
            }
            
            // Update the date to the next day
            cal.clear();
            cal.setTime(date);
            // Adding to DAY_OF_MONTH rolls over month and year boundaries.
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        
        // The count is taken before the header is inserted, so the header line is not counted.
        String sizeLine = output.size() + " batch window(s) found:";
        output.add(0, sizeLine);
        context.println(output);
    }
    
    @Override
    public String getDescription()
    {
        return "Displays the list of upcoming batch windows";
    }


    @Override
    public String getName()
    {
        return "show batch windows";
    }


    @Override
    public void printHelpText(CommandContext context)
    {
        context.println(
            "",
            this.getName() + " - " + this.getDescription(),
            "",
            "usage: show batch windows [<n> <days|weeks|months>]",
            "",
            "where: n = number of days, weeks, or months in the time horizon",
            "       days|weeks|months = unit of measure for the time horizon",
            "",
            "Displays the time intervals over the specified number of days, weeks, or months",
            "during which batch transaction processing is allowed.",
             "",
            "If no time horizon is specified, the default is one day"
        );
        
    }

}
