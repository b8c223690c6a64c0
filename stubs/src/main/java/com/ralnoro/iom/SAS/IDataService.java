/*
 * Stand-in for the platform's compute-workspace data service (com.ralnoro.iom.SAS.IDataService),
 * through which com.ralnoro.rio.MVAConnection reaches the workspace's libraries.
 */
package com.ralnoro.iom.SAS;

public interface IDataService {
}
