/*
 * Stand-in for the platform's com.ralnoro.iom.WorkspaceFactory, which hands out workspaces of a
 * compute server named by host/port properties. No compute server exists here: asking for a
 * workspace fails with GenericError naming the server, as the real factory fails when the server
 * can't be reached.
 */
package com.ralnoro.iom;

import com.ralnoro.iom.SASIOMDefs.GenericError;

import java.io.PrintWriter;
import java.util.Properties;

public class WorkspaceFactory {
    private final Properties[] servers;
    private final PrintWriter log;

    public WorkspaceFactory(Properties[] servers, Object connectionProperties, PrintWriter log) {
        this.servers = servers;
        this.log = log;
    }

    public WorkspaceConnector getWorkspaceConnector(long timeout) throws GenericError {
        StringBuilder names = new StringBuilder();
        for (Properties p : servers) {
            names.append(' ').append(p.getProperty("host")).append(':').append(p.getProperty("port"));
        }
        if (log != null) {
            log.println("WorkspaceFactory: no compute server available at" + names);
            log.flush();
        }
        throw new GenericError("No compute server available at" + names);
    }

    public void destroy() {
    }
}
