/*
 * Stand-in for the platform's com.ralnoro.services.connection.TrustedPeerCredential: sign-in as
 * the trusted peer (the process's own user).
 */
package com.ralnoro.services.connection;

public class TrustedPeerCredential {
    public TrustedPeerCredential() {
    }
}
