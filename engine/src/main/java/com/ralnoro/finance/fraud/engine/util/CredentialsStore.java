/*
 * Keeps one credential per UserType in an array indexed by the enum's ordinal. The setJmx-style
 * setters each parse a "user/password" string into a credential for their own type. getCredentials
 * returns the last credential stored for a type, or null if none was set.
 */
package com.ralnoro.finance.fraud.engine.util;

import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;

/**
 * Holds one credential per {@link UserType}. The credentials are set in the engine configuration
 * (setJmx, setMeh, ...) or fetched by a subclass such as OmrCredentialsStore.
 */
public class CredentialsStore {

    /**
     * Sized from the enum, so every UserType has a slot.
     */
    protected final OmrHelper.Credential[] credentialsByType = new OmrHelper.Credential[UserType.values().length];

    public OmrHelper.Credential getCredentials(UserType type) {
        return credentialsByType[type.ordinal()];
    }

    public void setCredentials(UserType type, OmrHelper.Credential credential) {
        credentialsByType[type.ordinal()] = credential;
    }

    private void set(UserType type, String userAndPassword) {
        // "user/password"
        final int slash = userAndPassword.indexOf('/');
        final String user = slash < 0 ? userAndPassword : userAndPassword.substring(0, slash);
        // With no slash, the whole string is the user and the password is empty; "a/b/c" splits at
        // the first slash into user "a" and password "b/c".
        final String password = slash < 0 ? "" : userAndPassword.substring(slash + 1);
        setCredentials(type, new OmrHelper.Credential(user, password, password, type.name()));
    }

    public void setJmx(String userAndPassword) { set(UserType.JMX, userAndPassword); }
    public void setMeh(String userAndPassword) { set(UserType.MEH, userAndPassword); }
    public void setSor(String userAndPassword) { set(UserType.SOR, userAndPassword); }
    public void setSsl(String userAndPassword) { set(UserType.SSL, userAndPassword); }
    public void setTdr(String userAndPassword) { set(UserType.TDR, userAndPassword); }
    public void setJms(String userAndPassword) { set(UserType.JMS, userAndPassword); }
}
