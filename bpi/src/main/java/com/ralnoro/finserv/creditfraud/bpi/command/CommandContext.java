package com.ralnoro.finserv.creditfraud.bpi.command;

import java.util.List;

/**
 * <p><b>Purpose:</b></p>
 * <p>
 * This interface defines methods that are available to a command.
 * </p>
 */
public interface CommandContext
{

    // Methods
    // ------------------------------------------------------------------------
    
    public void shutdown();
    
    /**
     * Ends the user's session.
     */
    public void quit();
    
    /**
     * Prints the prompt and reads the user's reply.
     * @param prompt the prompt to print
     * @return the line the user typed, or null at end of input
     */
    public String read(String prompt);
    
    /**
     * Prints the string on the user's screen.
     * @param string the string to print
     */
    public void println(String string);
    
    /**
     * Prints the list of strings on the user's screen.
     * @param strings list of strings to print
     */
    public void println(List<String> strings);
    
    /**
     * Prints the strings on the user's screen.
     * @param strings the strings to print
     */
    public void println(String... strings);

}
