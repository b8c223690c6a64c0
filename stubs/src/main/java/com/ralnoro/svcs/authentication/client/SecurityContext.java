// Stand-in for the vendor platform's logon security context (com.ralnoro.svcs.authentication.client.SecurityContext):
// the logon web application keeps it in the HTTP session under "waf_security"; it holds the id of the
// user who signed on.
package com.ralnoro.svcs.authentication.client;

import java.io.Serializable;

public class SecurityContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    public SecurityContext(String id) {
        this.id = id;
    }

    /** The signed-on user's id. */
    public String getId() {
        return id;
    }
}
