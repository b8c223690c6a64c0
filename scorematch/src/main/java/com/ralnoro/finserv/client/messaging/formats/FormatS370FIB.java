/*
 * Encodes a Double as a signed big-endian two's-complement integer of width bytes, after scaling
 * by 10 to the power dec and rounding; null and zero give all zero bytes.
 */
package com.ralnoro.finserv.client.messaging.formats;

import java.util.Arrays;

public class FormatS370FIB  { 

  public static final int MIN_WIDTH = 1;
  public static final int MAX_WIDTH = 8;
  
  public static final int MIN_DEC = 0;
  public static final int MAX_DEC = 10;

  public static byte[] format( Double value, int width, int dec ) {

    if (width < MIN_WIDTH || width > MAX_WIDTH)
      throw new InvalidFormatWidthException(width);

    if (dec < MIN_DEC || dec > MAX_DEC)
      throw new InvalidFormatDecimalsException(dec);

    byte[] buffer = new byte[width];

    if ( value == null || value == 0 ) {

      Arrays.fill(buffer, (byte)0);
      
    } else {

      double x = value.doubleValue();

      for (int i = 0 ; i < dec ; i++ ) x *= 10;

      // Rounds half away from zero, since the cast below truncates toward zero: -2.5 becomes -3.0,
      // then -3.
      if ( x > 0 ) x += 0.5; else x -= 0.5;

      if ( x < Long.MIN_VALUE ) x = Long.MIN_VALUE;
      if ( x > Long.MAX_VALUE ) x = Long.MAX_VALUE;

      long longValue = (long)x;

      int p = buffer.length;

      // Fills from the last byte back; bytes above width are dropped, e.g. 300 (0x12C) at width 1
      // gives 0x2C.
      for (int i = 0 ; i < buffer.length ; i++ ) {
        p--;
        buffer[p] = (byte)(longValue & 0xFF);
        longValue = longValue >> 8;
      }

    }

    return buffer;
    
  }
}
