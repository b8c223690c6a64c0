/*
 * Stand-in for the platform's metadata-server security interface
 * com.ralnoro.meta.SASOMI.ISecurity_1_1 (login look-up).
 */
package com.ralnoro.meta.SASOMI;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfStringHolder;

import org.omg.CORBA.StringHolder;

public interface ISecurity_1_1 extends IOMI {
    void GetCredentials(String user, StringHolder credentialHandle) throws GenericError;

    void GetLoginForAuthDomain(String credentialHandle, String authDomain, String[][] options,
            VariableArray2dOfStringHolder logins) throws GenericError;
}
