/*
 * Returns a new array of width zero bytes whatever the value.
 */
package com.ralnoro.finserv.client.messaging.formats;

import java.util.Arrays;

public class FormatS370FPIB {

  public static byte[] format(Double value, int width) {

    byte buffer[] = new byte[width];

    Arrays.fill(buffer, (byte)0);

    return buffer;

  }

}
