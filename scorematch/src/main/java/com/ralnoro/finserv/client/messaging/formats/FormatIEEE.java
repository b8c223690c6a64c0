/*
 * Encodes a Double as the 8 big-endian bytes of its IEEE 754 double bits, with a fixed byte
 * pattern standing for missing or extreme values.
 */
package com.ralnoro.finserv.client.messaging.formats;

public class FormatIEEE {
  
  private static final byte[] IEEE_MISSING_RESULT =
    new byte[] { (byte)0xFF, (byte)0xFF, (byte)0xFE, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 } ;

  /**
   * Given a Double, return the big-endian bytes of its IEEE 754 representation,
   * or the missing-value bytes for null, NaN, the infinities and +/- Double.MAX_VALUE.
   */
  public static byte[] format(Double value) {

    if ( value == null ||
         Double.isNaN(value) ||
         Double.POSITIVE_INFINITY == value ||
         Double.MAX_VALUE == value ||
         Double.NEGATIVE_INFINITY == value ||
         - Double.MAX_VALUE == value ) {
      // The same static array is returned on every missing call, so a caller that alters it
      // changes later results.
      return IEEE_MISSING_RESULT;
    }

    long longBits = Double.doubleToLongBits(value);

    byte[] bytes = new byte[8];

    // Most significant byte first: 1.0, whose bits are 0x3FF0000000000000, gives 3F F0 00 00 00 00
    // 00 00.
    bytes[0] = (byte)((longBits >> 56) & 0xFF);
    bytes[1] = (byte)((longBits >> 48) & 0xFF);
    bytes[2] = (byte)((longBits >> 40) & 0xFF);
    bytes[3] = (byte)((longBits >> 32) & 0xFF);
    bytes[4] = (byte)((longBits >> 24) & 0xFF);
    bytes[5] = (byte)((longBits >> 16) & 0xFF);
    bytes[6] = (byte)((longBits >> 8) & 0xFF);
    bytes[7] = (byte)((longBits >> 0) & 0xFF);

    return bytes;
  }

}
