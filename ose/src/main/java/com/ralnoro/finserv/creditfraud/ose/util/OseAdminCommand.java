/*
 * Command-line client that joins all its arguments into one command, sends it over an OseAdmin
 * connection to the server's command port and prints each response line. getOseAdmin opens the
 * connection lazily from the command socket parameters, using localhost when the host is empty,
 * and reuses it until closeOseAdmin runs or a send fails. After a failed connect or send,
 * canSendCommand stays false, so getOseAdmin returns null and later sends log that the server is
 * not running. The methods that touch the connection, host and port are synchronized on the
 * instance.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.SocketParams;
import com.ralnoro.finserv.creditfraud.ose.startup.OseAdmin;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

/**<b>OseAdminCommand</b> - commandline client for sending commands to ose.<br>
 * <br>
 * See {@link AbstractUtil} for general information and features of abstracted utilities.<br> 
 * This utility depends on a ose server port open to receive commands.
 * 
 */
public class OseAdminCommand {
    private static final Logger log = Logger.getLogger(OseAdminCommand.class);
    
    public static void main(String[] argv) {
        AbstractUtil.starting(OseAdminCommand.class);
        OseAdminCommand u = new OseAdminCommand();
        if (u.handleArgs(argv) == false) {
            u.usage();
            AbstractUtil.exiting(OseAdminCommand.class, "invalid args ");
        }
        if (u.canSendCommand == false) {
            AbstractUtil.exiting(OseAdminCommand.class, "error ");
        }
        StringBuilder sb = new StringBuilder();
        // Each argument is followed by a space, so the arguments "status now" are sent as the
        // single command "status now ".
        for (int i = 0; i < argv.length; i++) {
            sb.append(argv[i]);
            sb.append(" ");
        }
        u.sendCommand(sb.toString());
        u.closeOseAdmin();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
            AbstractUtil.exiting(OseAdminCommand.class, "error ");
        }
        AbstractUtil.exiting(OseAdminCommand.class);
    }
    
    OseAdmin _oseAdmin = null;
    /**
     * Starts true and is set false by any close or failed connect, never back to true, so an
     * instance stops sending for good after either.
     */
    private boolean canSendCommand = true;
    String[] command = null;
    private String host = null; // host to receive commands.
    private int port = 0;

    public OseAdminCommand() {
    }
    public synchronized void closeOseAdmin() {
        if (_oseAdmin != null) {
            try {
                _oseAdmin.close();
            } 
            catch (Exception e) {
                log.error("closeOseAdmin", e);
            }
            _oseAdmin = null;
            canSendCommand = false;
        }
    }
    /**
     * Besides returning the command socket settings, copies their host and port into this instance
     * for the next connection.
     */
    public SocketParams getCmdParams() {
        SocketParams cp = UtilHelper.getCmdParams();
        this.setHost(cp.serverHostName);
        this.setPort(cp.serverPort.get()); 
        return cp;
    }

    public synchronized String getHost() {
        // An empty host falls back to "localhost".
        if (StringUtil.isEmpty(this.host)) {
            this.host = "localhost";
        }
        return host;
    }
    /**
     * Returns the cached connection if there is one. Otherwise it connects only while
     * canSendCommand is true and returns null after a failed connect.
     */
    public synchronized OseAdmin getOseAdmin() {
        if (_oseAdmin != null) {
            return _oseAdmin;
        }
        if (canSendCommand) {
            getCmdParams();
            _oseAdmin = new OseAdmin(getHost(), getPort());
            try { 
                _oseAdmin.connect();
            }
            catch (IOException e) {
                LogHelper.logMessage(log, "unable to connect to command processor", e);
                // _oseAdmin was assigned before connect, so closeOseAdmin closes it and nulls it,
                // and the caller gets null.
                canSendCommand = false;
                closeOseAdmin();
            }
        }
        return _oseAdmin;
    }
    public synchronized int getPort() {
        return port;
    }
    /**
     * Checks only that at least one argument was given.
     */
    public boolean handleArgs(String[] argv) {
        if (argv.length == 0) {
            this.usage();
            return false;
        }
        return true;
    }
    /**
     * Returns the response lines, or null when there is no connection or the send throws
     * ServiceException; in the second case the connection is closed and no further commands are
     * sent.
     */
    public synchronized List<String> sendCommand(String cmd) {
        OseAdmin ose = getOseAdmin();
        if (ose == null) {
            log.error(SystemContext.getServerName() + " is not running");
            return null;
        }
        else {
            try {
                log.info("Sending command " + cmd);
                List<String> response = ose.sendCommandWithListResponse(cmd);
                for (String s : response) {
                    System.out.println(s);
                }
                return response;
            }
            catch (ServiceException e) {
                log.error(cmd, e);
                this.closeOseAdmin();
                return null;
            }
        }
    }

    /**
     * Sends each argument as its own command, unlike main, which joins them into one. The loop
     * stops as soon as a failure clears canSendCommand.
     */
    public synchronized void sendCommands(String[] argv) {
        int numcmds = argv.length;
        if (numcmds > 0) {
            for (int idx = 0; idx < argv.length && canSendCommand; idx++) {
                String cmd = argv[idx];
                sendCommand(cmd);
            }
        }
    }
    public synchronized void setHost(String h) {
        this.host = h;
    }
    public synchronized void setPort(int p) {
        this.port = p;
    }
    public void usage() {
        AbstractUtil.usage(this.getClass().getCanonicalName(), "<command>");
    }

}
