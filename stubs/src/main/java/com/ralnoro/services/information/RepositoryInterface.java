/*
 * Stand-in for the platform's com.ralnoro.services.information.RepositoryInterface: a metadata
 * repository that is searched with a Filter.
 */
package com.ralnoro.services.information;

import java.rmi.RemoteException;
import java.util.List;

public interface RepositoryInterface {
    List search(Filter filter) throws RemoteException, com.ralnoro.services.ServiceException;
}
