/*
 * Stand-in for the platform's com.ralnoro.metadata.remote.MdOMRConnection: a metadata-server
 * connection holding the server handle it works through.
 */
package com.ralnoro.metadata.remote;

import com.ralnoro.meta.SASOMI.IOMI;

public class MdOMRConnection {
    private IOMI handle;

    public void setCMRHandle(IOMI handle) {
        this.handle = handle;
    }

    public IOMI getCMRHandle() {
        return handle;
    }
}
