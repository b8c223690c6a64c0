/*
 * Runs the local command console. It reads the telnet port from the BPI configuration, listens on
 * the loopback address only, and starts a daemon thread running a TelnetClient for each accepted
 * connection. Each client gets this server as its Stoppable, so a command can call shutdown().
 * That closes the listening socket and makes the blocked accept() throw a SocketException, which
 * run() treats as a normal exit. Error texts come from the "application" resource bundle, under
 * keys prefixed with the class's simple name.
 */
package com.ralnoro.finserv.creditfraud.bpi.command;

import com.ralnoro.finserv.creditfraud.bpi.BPI;
import com.ralnoro.finserv.creditfraud.bpi.Stoppable;
import com.ralnoro.finserv.creditfraud.bpi.configuration.Configuration;
import com.ralnoro.finserv.creditfraud.bpi.configuration.ConfigurationException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class TelnetServer implements Runnable, Stoppable {
    private static final Logger log = Logger.getLogger(TelnetServer.class);
    
    private static final ResourceBundle RB = ResourceBundle.getBundle("application");
    /**
     * Gives keys such as "TelnetServer.no_config.txt".
     */
    private static final String RBKEY = TelnetServer.class.getSimpleName() + ".";
    
    private static final String 
    ERRMSG_NO_CONFIG            = RBKEY + "no_config.txt",
    ERRMSG_NO_TELNET_PORT       = RBKEY + "no_telnet_port.txt",
    ERRMSG_COULD_NOT_START      = RBKEY + "could_not_start.txt",
    ERRMSG_IOERROR_OPEN         = RBKEY + "ioerror_open.fmt",
    ERRMSG_IOERROR_CLOSE        = RBKEY + "ioerror_close.txt"
    ;
    
    public static int getPortNumberFromConfiguration() throws ConfigurationException {
        Configuration config = BPI.getConfiguration();
        if (config == null) {
            String message = RB.getString(ERRMSG_NO_CONFIG);
            throw new ConfigurationException(message);
        }
        
        int portNumber = config.getTelnetPort();
        // A port of -1 means no telnet port is configured.
        if (portNumber == -1) {
            String message = RB.getString(ERRMSG_NO_TELNET_PORT);
            throw new ConfigurationException(message);
        }
        
        return portNumber;
    }
    
    private int portNumber;
    private ServerSocket serverSocket;
    
    @Override
    public void run() {
        log.info("Starting telnet server");
        try {
            this.portNumber = getPortNumberFromConfiguration();
            log.info("Port number is " + this.portNumber);
            
            // Bound only to the loopback address, so only local processes can connect. A backlog
            // of 0 makes ServerSocket use its default queue length.
            this.serverSocket = new ServerSocket(portNumber, 0, InetAddress.getLoopbackAddress());
            // The arguments rank latency highest, then connection time, then bandwidth. These are
            // only hints to the socket implementation.
            this.serverSocket.setPerformancePreferences(1, 2, 0);
            
            log.info("Starting command handling loop");
            // shutdown() clears serverSocket and closes it, which ends this loop
            while ((serverSocket != null)) {
                log.info("Listening for connections");
                // Blocks until a client connects, or throws SocketException once shutdown() closes
                // the socket.
                Socket clientSocket = serverSocket.accept();
                clientSocket.setPerformancePreferences(1, 2, 0);
                String template = "Accepted connection from {0} on its port {1,number,####0}";
                String message = MessageFormat.format(template, clientSocket.getInetAddress(), clientSocket.getPort());
                log.info(message);
                
                TelnetClient client = new TelnetClient(clientSocket, this);
                Thread clientThread = new Thread(client);
                // Daemon threads let the JVM exit even while console sessions are still open.
                clientThread.setDaemon(true);
                clientThread.start();
            }
            log.info("Leaving command handling loop");
        }
        catch (SocketException e) {
            log.trace("Received expected socket close exception");
        }
        catch (ConfigurationException e) {
            String errmsg = RB.getString(ERRMSG_COULD_NOT_START);
            log.error(errmsg, e);
        }
        catch (IOException e) {
            String template = RB.getString(ERRMSG_IOERROR_OPEN);
            // The ".fmt" entry is a MessageFormat template that is given the port number.
            String message = MessageFormat.format(template, portNumber);
            log.error(message, e);
        }
        finally {
            log.info("Leaving telnet server");
        }
    }

    @Override
    public void shutdown() {
        log.info("Shutdown request was received");
        // A second call, or a call before run() creates the socket, does nothing.
        if (serverSocket == null) {
            return;
        }

        ServerSocket temp = serverSocket;
        // The field is cleared before close() so that the loop in run() sees null and does not
        // call accept() again.
        serverSocket = null;
        try {
            temp.close();
        }
        catch (IOException e) {
            String message = RB.getString(ERRMSG_IOERROR_CLOSE);
            log.warn(message, e);
        }
    }
}
