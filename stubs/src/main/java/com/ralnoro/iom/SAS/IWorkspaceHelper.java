/*
 * Stand-in for the platform's com.ralnoro.iom.SAS.IWorkspaceHelper: turns the remote object of a
 * workspace connection into an IWorkspace.
 */
package com.ralnoro.iom.SAS;

public final class IWorkspaceHelper {
    private IWorkspaceHelper() {
    }

    public static IWorkspace narrow(Object object) {
        if (object instanceof IWorkspace) {
            return (IWorkspace) object;
        }
        throw new org.omg.CORBA.BAD_PARAM("Not a workspace: " + object);
    }
}
