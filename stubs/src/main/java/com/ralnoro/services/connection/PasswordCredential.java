/*
 * Stand-in for the platform's com.ralnoro.services.connection.PasswordCredential: user, password and
 * (optionally) authentication domain.
 */
package com.ralnoro.services.connection;

public class PasswordCredential extends Credential {
    private final String user;
    private final String password;
    private final String domain;

    public PasswordCredential(String user, String password) {
        this(user, password, null);
    }

    public PasswordCredential(String user, String password, String domain) {
        this.user = user;
        this.password = password;
        this.domain = domain;
    }

    public String getUserName() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }

    public String toString() {
        return "PasswordCredential[" + user + (domain == null ? "" : "@" + domain) + "]";
    }
}
