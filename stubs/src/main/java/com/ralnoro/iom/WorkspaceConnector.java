/*
 * Stand-in for the platform's com.ralnoro.iom.WorkspaceConnector: a handle on one workspace of a
 * compute server, handed out by WorkspaceFactory.
 */
package com.ralnoro.iom;

import com.ralnoro.iom.SAS.IWorkspace;

public class WorkspaceConnector {
    private final IWorkspace workspace;
    private boolean closed;

    WorkspaceConnector(IWorkspace workspace) {
        this.workspace = workspace;
    }

    public IWorkspace getWorkspace() {
        return workspace;
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
