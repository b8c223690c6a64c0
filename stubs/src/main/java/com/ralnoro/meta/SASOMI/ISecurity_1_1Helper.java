/*
 * Stand-in for the platform's com.ralnoro.meta.SASOMI.ISecurity_1_1Helper.
 */
package com.ralnoro.meta.SASOMI;

public class ISecurity_1_1Helper {
    public static ISecurity_1_1 narrow(org.omg.CORBA.Object obj) {
        // This stub throws BAD_PARAM for any object that is not already an ISecurity_1_1, unlike
        // the helpers the standard IDL-to-Java mapping generates, which ask the remote object with
        // _is_a and wrap a matching one in a stub.
        if (obj != null && !(obj instanceof ISecurity_1_1)) {
            throw new org.omg.CORBA.BAD_PARAM("not an ISecurity_1_1 object");
        }
        return (ISecurity_1_1) obj;
    }
}
