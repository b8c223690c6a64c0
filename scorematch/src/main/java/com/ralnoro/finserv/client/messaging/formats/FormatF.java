/*
 * Formats Long and Double values for the F format by delegating to FormatZ with the same width and
 * decimals.
 */
package com.ralnoro.finserv.client.messaging.formats;

import com.ralnoro.finserv.client.messaging.Encoding;

public class FormatF  {

  public static final int MIN_WIDTH = 1;
  public static final int MAX_WIDTH = 32;

  public static byte[] format(Long value, int width, Encoding encoding) throws InvalidFormatWidthException {
    byte[] result = FormatZ.format(value, width, encoding);
    return result;
  }

  public static byte[] format(Double value, int width, Encoding encoding) {
    // With no decimals given, a Double is formatted with 0 decimals.
    return format(value, width, 0, encoding);
  }

  public static byte[] format(Double value, int width, int dec, Encoding encoding) {
    byte[] result = FormatZ.format(value, width, dec, encoding);
    return result;
  }

}
