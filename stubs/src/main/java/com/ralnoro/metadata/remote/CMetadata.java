/*
 * Stand-in for the platform's com.ralnoro.metadata.remote.CMetadata: a metadata object known by
 * its fully qualified id.
 */
package com.ralnoro.metadata.remote;

public class CMetadata {
    private final String fqid;

    public CMetadata(String fqid) {
        this.fqid = fqid;
    }

    public String getFQID() {
        return fqid;
    }
}
