package com.ralnoro.finserv.client.messaging.formats;

/**
 * Encodes a double as an 8-byte S370 hexadecimal float: a sign bit, a 7-bit base-16 exponent
 * biased by 64, and a 56-bit fraction.
 */
public class FormatS370FRB  { 

  /**
   * These arrays are shared and returned as is; callers must not modify them.
   */
  private final static byte[] MISSING_RESULT                  = { (byte)0x80, 0,  0,  0, 0, 0, 0, 0 };
  private final static byte[] ZERO_RESULT                     = { 0, 0, 0, 0, 0, 0, 0, 0 };
  private final static byte[] SMALLEST_ABS_VALUE_POSITIVE_RESULT  
                                                              = { 0, 0x10, 0,  0, 0, 0, 0, 0 };
  private final static byte[] SMALLEST_ABS_VALUE_NEGATIVE_RESULT  
                                                              = { (byte)0x80, 0x10, 0,  0, 0, 0, 0, 0 };
  private final static byte[] EXTREME_POSITIVE_RESULT         = { (byte)0x7F, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF };
  private final static byte[] EXTREME_NEGATIVE_RESULT         = { (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF };

  private final static Double BIGGEST_ABS_VALUE   = new Double( 7.2370056E75 );
  private final static Double SMALLEST_ABS_VALUE  = new Double( 5.398e-79 );
  
  public static byte[] format(Double value) {
    
    // Null is tested first so the unboxing in value == 0 never sees null.
    if ( value == null )
      return MISSING_RESULT;
    
    // Negative zero also equals 0 and gives ZERO_RESULT.
    if ( value == 0 )
      return ZERO_RESULT;

    if ( Double.isNaN(value) ||
         Double.POSITIVE_INFINITY == value ||
         Double.MAX_VALUE == value ||
         value >= BIGGEST_ABS_VALUE ||
         Double.NEGATIVE_INFINITY == value ||
         - Double.MAX_VALUE == value ||
         value <= - BIGGEST_ABS_VALUE ) {
      return MISSING_RESULT;
    }

    if ((value > 0) && (value < SMALLEST_ABS_VALUE)) {
      return MISSING_RESULT;
    }

    if ((value < 0) && (value > -SMALLEST_ABS_VALUE)) {
      return MISSING_RESULT;
    }

    long longBits    = Double.doubleToLongBits(value);         // raw IEEE 754 bits
    long sign        = value < 0 ? Long.MIN_VALUE : 0L;        // decode & set the sign bit
    // The +1 reads the IEEE mantissa 1.f as the fraction 0.1f, so 1.0 has exp 1.
    long exp         = ((longBits & 0x7FF0000000000000L) >>> 52L) - 1023L + 1L; // decode expontent, 1023L=bias point for exp
    long mantissa    = (longBits & 0x000FFFFFFFFFFFFFL) | 0x10000000000000L; // decode mantissa

    // S370 uses base-16 exponents, so round the binary exponent up to a
    // multiple of 4 and shift the mantissa right to match
    
    long expRoundAmount = 4 - (exp % 4);
    
    // Java's % is negative for negative exp, so the amount there is 5 to 7 and overshoots the next
    // multiple of 4 by 4; the normalising step below shifts back. Bits shifted out are dropped,
    // not rounded.
    if (expRoundAmount != 4) {
      exp += expRoundAmount;
      mantissa = mantissa >>> (int)expRoundAmount;
    }
    
    // normalize so that the leading hex digit of the mantissa isn't zero
    
    if ((mantissa & 0x001e000000000000L) == 0) {
      // One shift is enough: afterwards the leading bit always lies in bits 49 to 52.
      mantissa = mantissa << 4;
      exp = exp - 4;
    }
    
    // exp is a multiple of 4 here, so the division is exact.
    exp = exp / 4;
    
    // S370 exponents range from -64 to +63
    
    if (exp < -64) {
      if (value > 0)
        return SMALLEST_ABS_VALUE_POSITIVE_RESULT;
      else
        return SMALLEST_ABS_VALUE_NEGATIVE_RESULT;
    }

    if (exp > 63) {
      if (value > 0)
        return EXTREME_POSITIVE_RESULT ;
      else
        return EXTREME_NEGATIVE_RESULT;
    }
    
    // assemble the sign bit, the biased 7-bit exponent and the 56-bit fraction
    
    longBits = sign                  |
               ((exp + 64L) << 56L)  |   // +64 to bias value, 56 to go to top byte
               (mantissa << 3L);
    
    // Return the resulting longBits as big-endian bytes
    
    byte[] bytes = new byte[8];
    
    // mantissa << 3 moves the leading bit to the top nibble of the 56-bit fraction. Example: 1.0
    // has exp 1, raised to 4 with a right shift of 3, giving hex exponent 1 and bytes 41 10 00 00
    // 00 00 00 00.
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
