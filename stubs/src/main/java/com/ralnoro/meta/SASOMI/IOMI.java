/*
 * Stand-in for the platform's metadata-server interface com.ralnoro.meta.SASOMI.IOMI.
 */
package com.ralnoro.meta.SASOMI;

public interface IOMI extends org.omg.CORBA.Object {
}
