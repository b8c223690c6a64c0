/*
 * Stand-in for the platform's com.ralnoro.util.SasPasswordString (stored-password codec). The
 * stand-in holds passwords as plain text: decode hands the text back unchanged.
 */
package com.ralnoro.util;

public class SasPasswordString {
    public static String decode(String password) throws SasPasswordEncodingException {
        return password;
    }
}
