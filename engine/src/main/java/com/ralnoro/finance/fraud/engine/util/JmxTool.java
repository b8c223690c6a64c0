/*
 * Gives command-line tools a JMX connection to the engine. parseArguments pulls the connection
 * options out of the argument list, and run0 opens a client with them. It then passes the client's
 * MXBean proxy to the subclass's run and closes the client afterwards.
 */
package com.ralnoro.finance.fraud.engine.util;

import java.util.Iterator;
import java.util.List;

import com.ralnoro.finance.fraud.engine.client.OSEJMXClient;
import com.ralnoro.finance.fraud.engine.client.jmx.OSEMXBean;
import com.ralnoro.finance.fraud.engine.client.utils.Tool;

/**
 * Base class of the command-line tools that call the engine's MXBean. Arguments:
 * [-host name] [-port n] [-user id] [-password pw] [-ssl]; defaults localhost, 1099, no user.
 */
public abstract class JmxTool extends Tool {

    protected String host = "localhost";
    protected int port = 1099;
    protected String user;
    protected String password;
    protected boolean useSSL;

    protected JmxTool(String... args) {
        super(args);
    }

    protected abstract void run(OSEMXBean mxBean) throws Exception;

    @Override
    protected void parseArguments(List<String> args) {
        super.parseArguments(args);
        // Each matched option and its value are removed through the iterator, so the list left
        // behind holds only arguments this class does not handle.
        for (Iterator<String> itr = args.iterator(); itr.hasNext();) {
            final String arg = itr.next();
            if ("-ssl".equals(arg)) {
                itr.remove();
                useSSL = true;
            } else if ("-host".equals(arg) || "-port".equals(arg) || "-user".equals(arg) || "-password".equals(arg)) {
                itr.remove();
                // An option given last with no value after it, such as a trailing "-port", fails
                // here.
                if (!itr.hasNext()) {
                    throw new IllegalArgumentException(arg + " needs an argument");
                }
                final String value = itr.next();
                itr.remove();
                switch (arg) {
                case "-host": host = value; break;
                // A non-numeric port throws NumberFormatException.
                case "-port": port = Integer.parseInt(value); break;
                case "-user": user = value; break;
                // Only "-password" can reach default, since the outer test admits just four names.
                default: password = value; break;
                }
            }
        }
    }

    @Override
    protected void run0() throws Exception {
        logger.debug("connecting to " + host + ":" + port);
        // The client is closed even when run throws.
        try (OSEJMXClient client = new OSEJMXClient(host, port, user, password, useSSL)) {
            run(client.getProxy());
        }
    }
}
