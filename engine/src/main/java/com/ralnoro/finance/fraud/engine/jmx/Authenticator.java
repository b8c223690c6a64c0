/*
 * Authenticates JMX remote connections by comparing a user id and password pair with the pair
 * fixed at construction. On a match it returns a read-only Subject holding one JMXPrincipal;
 * otherwise it throws SecurityException.
 */
package com.ralnoro.finance.fraud.engine.jmx;

import java.util.Collections;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

/**
 * JMX authenticator that checks credentials against a fixed user id and password.
 */
public class Authenticator implements JMXAuthenticator {

    private final String userid;
    private final String password;

    public Authenticator(String userid, String password) {
        assert userid != null;
        assert password != null;
        this.userid = userid;
        this.password = password;
    }

    @Override
    public Subject authenticate(Object credentials) {
        if (credentials == null) {
            throw new SecurityException("credentials missing");
        }

        // Credentials are read as a String array with the user id at index 0 and the password at
        // index 1.
        String[] values = (String[]) credentials;
        String uid = values[0];
        String pwd = values[1];

        // equals is called on the stored non-null fields, so a null uid or pwd fails the match
        // instead of throwing.
        if (userid.equals(uid) && password.equals(pwd)) {
            JMXPrincipal principal = new JMXPrincipal(uid);
            // Passing true makes the Subject read-only, and its public and private credential sets
            // are empty.
            return new Subject(true,
                               Collections.singleton(principal),
                               Collections.EMPTY_SET,
                               Collections.EMPTY_SET);
        }
        throw new SecurityException("Authentication of JMX credentials failed (userid=" + uid + ").");
    }
}
