// Stand-in for the platform's sign-in service as a JAAS login module: checks a user name and password
// against a local file of logins named by the system property "signin.logins.file" (default
// ./logins.properties), one "user=password" line each; the signed-in user becomes the subject's principal.
package com.ralnoro.services.security.login;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class LocalFileLoginModule implements LoginModule {

    private Subject subject;
    private CallbackHandler handler;
    private Principal principal;

    public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.handler = handler;
    }

    public boolean login() throws LoginException {
        NameCallback name = new NameCallback("user");
        PasswordCallback password = new PasswordCallback("password", false);
        try {
            handler.handle(new Callback[] { name, password });
        } catch (Exception e) {
            throw new LoginException("Cannot read the credentials: " + e.getMessage());
        }
        final String user = name.getName();
        String given = password.getPassword() == null ? null : new String(password.getPassword());
        Properties logins = new Properties();
        String file = System.getProperty("signin.logins.file", "logins.properties");
        try (InputStream in = new FileInputStream(file)) {
            logins.load(in);
        } catch (IOException e) {
            throw new LoginException("Cannot read the logins file " + file + ": " + e.getMessage());
        }
        String expected = user == null ? null : logins.getProperty(user);
        if (expected == null || !expected.equals(given)) {
            throw new FailedLoginException("Invalid user name or password");
        }
        principal = new Principal() {
            public String getName() {
                return user;
            }
        };
        return true;
    }

    public boolean commit() {
        if (principal != null) {
            subject.getPrincipals().add(principal);
        }
        return principal != null;
    }

    public boolean abort() {
        principal = null;
        return true;
    }

    public boolean logout() {
        if (principal != null) {
            subject.getPrincipals().remove(principal);
        }
        principal = null;
        return true;
    }
}
