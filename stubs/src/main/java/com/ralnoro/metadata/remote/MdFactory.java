/*
 * Stand-in for the platform's com.ralnoro.metadata.remote.MdFactory.
 */
package com.ralnoro.metadata.remote;

public interface MdFactory {
    MdOMRConnection getConnection();

    void closeOMRConnection();

    MdOMIUtil getOMIUtil();

    MdObjectStore createObjectStore();

    void dispose();
}
