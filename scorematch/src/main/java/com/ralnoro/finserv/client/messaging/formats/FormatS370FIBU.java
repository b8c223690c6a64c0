/*
 * Encodes the magnitude of a Double as an unsigned big-endian integer of width bytes, after
 * scaling by 10 to the power dec and rounding half up. The value is built in an 8-byte buffer and
 * its low-order width bytes are returned. Null, zero and NaN give all zero bytes, and magnitudes
 * reaching the unsigned 64-bit limit give all 0xFF bytes.
 */
package com.ralnoro.finserv.client.messaging.formats;

import java.util.Arrays;

public class FormatS370FIBU { 
  
  public static final int MIN_WIDTH = 1;
  public static final int MAX_WIDTH = 8;
  
  public static final int MIN_DEC = 0;
  public static final int MAX_DEC = 10;
  
  /**
   * 2^64 - 1 is not representable as a double, so this holds exactly 2^64.
   */
  private final static double MAX_VALUE_UNSIGNED_LONG = Math.pow(2.0, 64) - 1.0;
  private final static double MAX_VALUE_SIGNED_LONG   = Long.MAX_VALUE + 1.0;  // + 1 because Long.MAX_VALUE will be rounded 
                                                                               // up by Java's represenation when we convert the
                                                                               // numeric literal to a double
  
  public static byte[] format(Double value, int width, int dec) {
    
    boolean isNegative;
    double x;
    byte[] buffer;
    byte[] shorterBuffer;
    int p;
    long longValue;
    
    if (width < MIN_WIDTH || width > MAX_WIDTH)
      throw new InvalidFormatWidthException(width);
    
    if (dec < MIN_DEC || dec > MAX_DEC)
      throw new InvalidFormatDecimalsException(dec);
    
    if ( value == null || value == 0 || Double.isNaN(value)) {
      
      buffer = new byte[width];
      Arrays.fill(buffer, (byte)0);
      
    } else {

      isNegative = ( value < 0 );

      // The sign is dropped, so -3 and 3 encode alike.
      x = isNegative ? -value : value;
      
      for (int i = 0 ; i < dec ; i++ )
        x *= 10;
      
      // Because the cast below truncates, adding 0.5 rounds half up: 2.5 becomes 3.
      x += 0.5;
      
      buffer = new byte[8];  // big endian will always get the full 8 bytes
      
      // Saturated results are returned at the requested width directly, skipping the shortening
      // below.
      if ( x >= MAX_VALUE_UNSIGNED_LONG ) {
        
        shorterBuffer = new byte[width];
        Arrays.fill(shorterBuffer, (byte)0xFF);
        return shorterBuffer;
        
      } else if ( x >= MAX_VALUE_SIGNED_LONG ) {
        
        // this is the "convert to unsigned" code...
        
        longValue = (long)(x / 256);
        
        // Above Long.MAX_VALUE a direct cast would saturate. So the high part x / 256 is written
        // as 8 bytes and shifted one byte left (its top byte is 0), and the low byte x - floor(x /
        // 256) * 256 goes last. Example: x = 2^63 gives 2^55, bytes 00 80 00..., shifted to 80
        // 00..., low byte 0.
        p = buffer.length;
        
        for (int i = 0 ; i < buffer.length ; i++ ) {
          p--;
          buffer[p] = (byte)(longValue & 0xFF);
          longValue = longValue >>> 8;
        }
        
        for (int i = 0 ; i < buffer.length - 1 ; i++)
          buffer[i] = buffer[i+1];
        
        longValue = (long)(x - (long)(x / 256) * 256);

        buffer[buffer.length - 1] = (byte)(longValue & 0xFF);
        
      } else {
        
        longValue = (long)x;
        
        p = buffer.length;
        
        for (int i = 0 ; i < buffer.length ; i++ ) {
          p--;
          buffer[p] = (byte)(longValue & 0xFF);
          longValue = longValue >>> 8;
        }
        
      }
      
      if ( width == 8 ) {  // no need to shorten the default buffer
        
        return buffer;
        
      } else {

        // Copies the low-order bytes: 300 at width 1 gives 0x2C.
        shorterBuffer = new byte[width];
        
        System.arraycopy(buffer, 8 - width, shorterBuffer, 0, width);
        
        return shorterBuffer;

      }
            
    }

    // Reached only for null, zero or NaN input.
    return buffer;
    
  }

  
}
