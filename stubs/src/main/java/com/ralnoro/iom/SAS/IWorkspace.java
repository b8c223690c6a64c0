/*
 * Stand-in for the platform's compute workspace (com.ralnoro.iom.SAS.IWorkspace).
 */
package com.ralnoro.iom.SAS;

public interface IWorkspace {
    ILanguageService LanguageService();

    /** The workspace's data service; the stand-in workspaces offer none. */
    default IDataService DataService() {
        throw new UnsupportedOperationException("No data service in this workspace");
    }
}
