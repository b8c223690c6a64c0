/*
 * Stand-in for the platform's metadata server: answers the login look-ups (ISecurity_1_1) from a
 * local file named by system property omr.stub.logins (default ./omr-logins.txt). Each line:
 *   AUTHDOMAIN login password [identity name]
 * Each answered row is {login, password, "", identity name}; the identity defaults to the login.
 * Blank lines and lines starting with # are skipped. Every user gets the logins of the domain.
 */
package com.ralnoro.services.connection;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfStringHolder;
import com.ralnoro.meta.SASOMI.ISecurity_1_1;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.StringHolder;

class LocalMetadataServer extends org.omg.CORBA.LocalObject implements ISecurity_1_1 {
    private final BridgeServer server;

    LocalMetadataServer(BridgeServer server) {
        this.server = server;
    }

    public void GetCredentials(String user, StringHolder credentialHandle) throws GenericError {
        credentialHandle.value = user;
    }

    public void GetLoginForAuthDomain(String credentialHandle, String authDomain, String[][] options,
            VariableArray2dOfStringHolder logins) throws GenericError {
        String file = System.getProperty("omr.stub.logins", "omr-logins.txt");
        List<String[]> rows = new ArrayList<String[]>();
        try {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\s+", 4);
                if (f.length >= 3 && f[0].equalsIgnoreCase(authDomain)) {
                    rows.add(new String[] { f[1], f[2], "", f.length == 4 ? f[3] : f[1] });
                }
            }
        } catch (IOException e) {
            throw new GenericError("Metadata server " + server.getHost() + ":" + server.getPort()
                    + " cannot read logins file " + file + ": " + e);
        }
        logins.value = rows.toArray(new String[rows.size()][]);
    }
}
