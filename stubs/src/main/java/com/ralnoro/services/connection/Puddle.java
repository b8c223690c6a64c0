/*
 * Stand-in for the platform's com.ralnoro.services.connection.Puddle: a pool of connections to a
 * cluster, opened with a login and usable by the listed user logins.
 */
package com.ralnoro.services.connection;

import java.util.HashSet;
import java.util.Set;

public class Puddle {
    private final Cluster cluster;
    private final Credential login;
    private Set userCredentials = new HashSet();

    public Puddle(Cluster cluster, Credential login) {
        this.cluster = cluster;
        this.login = login;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public Credential getLogin() {
        return login;
    }

    public void setUserCredentials(Set userCredentials) {
        this.userCredentials = userCredentials;
    }

    public Set getUserCredentials() {
        return userCredentials;
    }
}
