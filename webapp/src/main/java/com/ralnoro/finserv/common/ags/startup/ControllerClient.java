package com.ralnoro.finserv.common.ags.startup;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class ControllerClient {

    protected static Logger log = null;
    final static String logConfigFile = "/log4j.properties";

    /**
     * Determines whether the listener is still active and receptive to Controller commands
     * 
     * <p>
     * This is a special case of the {@link #sendCommandToListener(AgsCommand, String, int) sendCommandToListener}
     * method using the <code>AgsCommand.LISTENING</code> command
     * 
     * @param host Host of the listener
     * @param listenerPort Port of the listener
     * @return Flag indicating whether the Listener is active
     * @throws ServiceException Occurs if unable to send the command to the listener
     * @see AgsCommand
     */
    public static boolean isListening(String host, int listenerPort) throws ServiceException {
        Object response = sendCommandToListener(AgsCommand.LISTENING, host, listenerPort);

        return ((Boolean) response).booleanValue();
    }

    protected static Object _sendCommandToListener(AgsCommand command, String params, String host, int listenerPort) throws ServiceException {

        ObjectOutputStream dos = null;
        ObjectInputStream din = null;
        Socket socket = null;

        try {
            SocketAddress sockaddr = new InetSocketAddress(host, listenerPort);
            socket = new Socket();
            socket.connect(sockaddr, 3000);
            socket.setSoTimeout(30000);

            dos = new ObjectOutputStream(socket.getOutputStream());
            din = new ObjectInputStream(socket.getInputStream()) {
                // The alert generation server answers ping with the same stats class under its own package.
                protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if ("com.ralnoro.finserv.creditfraud.ags.startup.ResourceStats".equals(desc.getName()))
                        return ResourceStats.class;
                    // Only platform value types and application classes are resolved from a listener response.
                    String name = desc.getName();
                    while (name.startsWith("["))
                        name = name.substring(1);
                    if (name.startsWith("L") && name.endsWith(";"))
                        name = name.substring(1, name.length() - 1);
                    if (name.length() > 1 && !name.startsWith("java.lang.") && !name.startsWith("java.util.")
                            && !name.startsWith("java.math.") && !name.startsWith("com.ralnoro.finserv."))
                        throw new java.io.InvalidClassException(desc.getName(), "Class not expected in listener response");
                    return super.resolveClass(desc);
                }
            };

            AgsCommandRequest req = new AgsCommandRequest(command, params);
            dos.writeObject(req);
            dos.flush();

            ControllerClient._log(Level.DEBUG, "Issued command : " + command.getCommand() + " to server");

            Object response = din.readObject();

            return response;

        } catch (ConnectException e) {
            switch (command) {
                case PING:
                    return "Unable to connect to the Alert Engine";

                case LISTENING:
                case ACTIVE:
                    return Boolean.FALSE;

                default:
                    throw new ServiceException("Unable to connect to the Alert Engine");
            }

        } catch (IOException e) {
            switch (command) {
                case PING:
                    return "Unable to connect to the Alert Engine";

                case LISTENING:
                    return Boolean.FALSE;

                default:
                    throw new ServiceException("The Alert Engine is not responding");
            }

        } catch (Exception e) {
            String stackTrace = StringUtils.toString(e.getStackTrace(), "\n\t");
            String msg = "Unexpected error executing command: " + command.getCommand() + " " + e + "\n" + stackTrace;

            _log(Level.ERROR, msg);
            throw new ServiceException(msg, e);

        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception e) {
                    System.out.println("Error closing socket output stream" + e);
                }
            }
            if (din != null) {
                try {
                    din.close();
                } catch (Exception e) {
                    System.out.println("Error closing socket input stream" + e);
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    System.out.println("Error closing socket" + e);
                }
            }
        }
    }

    protected static void _log(Level level, Object obj) {
        if (log == null) {
            try {
                _initConsoleLog();
            } catch (Throwable th) {
                System.out.println(level + " Controller: " + obj + " [" + th.getMessage() + "]");
            }
        }
        if (log != null) {
            if (Level.DEBUG.equals(level)) {
                log.debug(obj);
            } else if (Level.ERROR.equals(level)) {
                log.error(obj);
            } else if (Level.WARN.equals(level)) {
                log.warn(obj);
            } else if (Level.FATAL.equals(level)) {
                log.fatal(obj);
            } else {
                log.info(obj);
            }
        }
    }

    public static void _initConsoleLog() throws Exception {
        InputStream stream = ControllerClient.class.getResourceAsStream(logConfigFile);
        Properties logProps = new Properties();
        logProps.load(stream);
        String rootAppenderProp = "log4j.rootLogger";
        logProps.put(rootAppenderProp, "INFO, stdout");
        PropertyConfigurator.configure(logProps);
        log = Logger.getLogger(ControllerClient.class);
    }

    /**
     * Send specified command to a Controller instance
     * 
     * This is a wrapper to include structured error handling to the caller so that they so not have
     * to worry about certain standard exceptions being thrown
     * 
     * @param command Command being issued
     */
    public static Object sendCommandToListener(AgsCommand command, String host, int listenerPort) throws ServiceException {
        return _sendCommandToListener(command, null, host, listenerPort);
    }

    /**
     * Send specified command to a Controller instance
     * 
     * This is a wrapper to include structured error handling to the caller so that they so not have
     * to worry about certain standard exceptions being thrown
     * 
     * @param command Command being issued
     *
     * @param params List of parameters included in command request
     */
    public static Object sendCommandToListener(AgsCommand command, String params, String host, int listenerPort) throws ServiceException {
        return _sendCommandToListener(command, params, host, listenerPort);
    }

}
