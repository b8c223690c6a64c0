/*
 * Chooses the binary float layout by encoding: IEEE 754 bytes for ASCII, S370 hexadecimal floating
 * point for EBCDIC, and an exception for any other.
 */
package com.ralnoro.finserv.client.messaging.formats;

import com.ralnoro.finserv.client.messaging.Encoding;

public class FormatRB  {

  public static byte[] format(Double value, Encoding encoding) {
    if      (encoding == Encoding.ASCII )  return FormatIEEE.format (value);
    else if (encoding == Encoding.EBCDIC)  return FormatS370FRB.format(value);
    else    throw new java.lang.RuntimeException("Only ASCII and EBCDIC are supported encodings");
  }
  
}
