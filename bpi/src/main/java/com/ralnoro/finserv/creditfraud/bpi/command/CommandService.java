package com.ralnoro.finserv.creditfraud.bpi.command;

import com.ralnoro.finserv.creditfraud.bpi.BPI;
import com.ralnoro.finserv.creditfraud.bpi.Stoppable;
import com.ralnoro.finserv.creditfraud.bpi.configuration.Configuration;
import com.ralnoro.finserv.creditfraud.bpi.configuration.ConfigurationException;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * <p><b>Purpose:</b></p>
 * <p>
 * Provides an event handler that listens for connections at the port number 
 * specified in the BPI configuration.  Users can establish a tcp/ip 
 * connection using telnet to this service to find out status and to make
 * manual overrides.
 * </p>
 * <p>
 * This event handler is started in a thread from the BPI class.
 * </p>
 */
public class CommandService implements Runnable, Stoppable {

    // Constants
    // ------------------------------------------------------------------------
    
    private static final Logger log = Logger.getLogger(CommandService.class);

    // Fields
    // ------------------------------------------------------------------------
    
    private int portNumber;
    private ServerSocket serverSocket;

    // Methods
    // ------------------------------------------------------------------------
    
    /**
     * Returns the port number to be used, as specified in the BPI 
     * configuration
     * @return the port number to be used
     * @throws ConfigurationException thrown if the configuration has not been 
     * initialized or if it has been initialized and the port number has not
     * been specified
     */
    public static int getPortNumberFromConfiguration() 
    throws ConfigurationException
    {
        String message = null;
        
        Configuration config = BPI.getConfiguration();
        
        if (config == null)
        {
            message = "BPI configuration has not been initialized";
            throw new ConfigurationException(
                    "BPI configuration has not been initialized");
        }
        
        int portNumber = config.getTelnetPort();
        
        if (portNumber == -1)
        {
            message = "No telnet port number was specified in the BPI " +
            		"configuration";
            throw new ConfigurationException(
                "No telnet port number was specified in the BPI configuration"
            );
        }
        
        return portNumber;
    }
    
    /**
     * Entry point for this event handler
     */
    public void run()
    {
        String message = null;
        
        log.info("Starting telnet server");
       
        try 
        {
            // Open the port
            // ----------------------------------------------------------------
            this.portNumber = getPortNumberFromConfiguration();
            log.info("Port number is " + this.portNumber);
            this.serverSocket = new ServerSocket(this.portNumber, 0, java.net.InetAddress.getLoopbackAddress());
            
            // Command handling loop
            // ----------------------------------------------------------------
            log.info("Starting command handling loop");
            while (this.serverSocket != null)
            {
                // Accept the connection request
                // ------------------------------------------------------------
                log.info("Listening for connections");
                Socket clientSocket = this.serverSocket.accept();
                String template = "Accepted connection from ''{0}'' on its port ''{1,number,####0}''";
                message = MessageFormat.format(
                    template, 
                    clientSocket.getInetAddress(), 
                    clientSocket.getPort()
                );
                log.info(message);
                
                // Start processing in a new thread
                // ------------------------------------------------------------
                CommandClient commandHandler = 
                    new CommandClient(clientSocket, this);
                Thread handlerThread = new Thread(commandHandler);
                handlerThread.setDaemon(true);
                handlerThread.start();
            }
            
            log.info("Leaving command handling loop");
        }
        catch (SocketException e)
        {
            log.trace("Received expected socket close exception");
        }
        catch (ConfigurationException e)
        {
            log.error("Could not run the telnet server", e);
        }
        catch (IOException e)
        {
            String template = 
                "I/O error while trying to open server socket on port ''{0}''";
            message = MessageFormat.format(
                template, 
                this.portNumber
            );
            log.error(message, e);
        }
        finally
        {
            log.info("Leaving telnet server");
        }
    }
    
    /**
     * Shuts down the command server
     */
    public void shutdown()
    {
        log.info("Shutdown request was received");
        
        if (this.serverSocket == null) return;
        
        ServerSocket temp = this.serverSocket;
        this.serverSocket = null;
        try
        {
            temp.close();
        }
        catch (IOException e)
        {
            String message =
        "Unexpected I/O exception while attempting to shut down the telnet server";
            log.warn(
        "Unexpected I/O exception while attempting to shut down the telnet server", 
                e);
        }
    }
}
