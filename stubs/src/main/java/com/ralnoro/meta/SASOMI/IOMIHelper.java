/*
 * Stand-in for the platform's com.ralnoro.meta.SASOMI.IOMIHelper: narrows a remote object.
 */
package com.ralnoro.meta.SASOMI;

public class IOMIHelper {
    public static IOMI narrow(org.omg.CORBA.Object obj) {
        if (obj != null && !(obj instanceof IOMI)) {
            throw new org.omg.CORBA.BAD_PARAM("not an IOMI object");
        }
        return (IOMI) obj;
    }
}
