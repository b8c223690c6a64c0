package com.ralnoro.finserv.creditfraud.bpi.command;

import com.ralnoro.finserv.creditfraud.bpi.Stoppable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p><b>Purpose:</b></p>
 * <p>
 * This class is an event handler for one client socket.  It is called to 
 * process input from a socket (user's command line on a telnet client) and to 
 * return output to the same socket.
 * </p>
 */
public class CommandClient implements Runnable, CommandContext
{
    
    // Constants
    // ------------------------------------------------------------------------
    
    private static final Logger log = Logger.getLogger(CommandClient.class);
        
    // Fields
    // ------------------------------------------------------------------------
    
    private Socket socket;
    private Stoppable server;
    
    private BufferedReader in;
    private PrintWriter out;

    
    // Constructors
    // ------------------------------------------------------------------------
    
    /**
     * Constructor for this class
     * @param socket 
     *        TCP socket used for input from user and output to user
     * @param server
     *        handler for the command server
     */
    public CommandClient(Socket socket, Stoppable server)
    {
        log.info("Creating client socket handler");
        this.socket = socket;
        this.server = server;
    }
    
    // Methods
    // ------------------------------------------------------------------------
    
    /**
     * Entry point for this client socket handler, called when a client 
     * connection request (from telnet) has been accepted
     */
    public void run()
    {
        log.info("Starting command client socket handler");
        try
        {
            // Create the input and output streams
            // ----------------------------------------------------------------
            in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream()));
            
            out = new PrintWriter(
                    new OutputStreamWriter(socket.getOutputStream()));
            
            // Read in the command string and process it
            // ----------------------------------------------------------------
            String commandLine = in.readLine();
            
            if (commandLine != null) 
            {
                boolean handlerFound = false;
                
                for (Command command : Command.getCommandList())
                {
                    if (command.accept(commandLine))
                    {
                        handlerFound = true;
                        command.execute(commandLine, this);
                        break;
                    }
                }
                
                if (!handlerFound)
                {
                    String template = "''{0}'' is not a recognized command";
                    String message = 
                        MessageFormat.format(template, commandLine);
                    this.println(message);
                }
            }
        }
        catch (IOException e)
        {
            log.warn("Unexpected I/O exception", e);
        }
        finally
        {
            log.info("Closing socket input and output streams and client socket");
            this.closeInputStream();
            this.closeOutputStream();
            this.closeSocket();
            
            log.info("Leaving command client socket handler");
        }
        
    }
    
    /**
     * Closes the input stream
     */
    private void closeInputStream()
    {
        if (in != null)
        {
            try
            {
                in.close();
            }
            catch (IOException e)
            {
                log.warn("Unexpected error when closing input stream", e);
            }
            in = null;
        }
    }
    
    /**
     * Closes the output stream
     */
    private void closeOutputStream()
    {
        if (out != null)
        {
            out.close();
            out = null;
        }
    }
    
    /**
     * Closes the socket
     */
    private void closeSocket()
    {
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                log.warn("Unexpected error when closing the socket", e);
            }
            socket = null;
            
        }
    }
    
    /** 
     * Tells the command server to shut down
     */
    public void shutdown()
    {
        log.trace("Telling the command service to shut down");
        server.shutdown();
            
    }
    
    /**
     * Ends the session: the socket is closed once the command returns
     */
    public void quit()
    {
        log.trace("Quit received; the session ends after this command");
    }
    
    /**
     * Prints the prompt and reads the user's reply.
     */
    public String read(String prompt)
    {
        if (out == null || in == null)
        {
            return null;
        }
        out.print(prompt + " ");
        out.flush();
        try
        {
            return in.readLine();
        }
        catch (IOException e)
        {
            log.warn("Unexpected I/O exception reading response", e);
            return null;
        }
    }
    
    public void println(String string)
    {
        if (out != null)
        {
            out.println(string + "\r\n");
            out.flush();
        }
    }
    
    /**
     * Prints the strings on the command screen.
     * @param strings the strings to print
     */
    public void println(String... strings)
    {
        if (out != null)
        {
            for (String string : strings)
            {
                out.println(string + "\r");
            }
            out.flush();
        }
    }
    
    public void println(List<String> list)
    {
        if (out != null)
        {
            for (String string : list)
            {
                out.println(string + "\r");
            }
            out.flush();
        }
    }

}
