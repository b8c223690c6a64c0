/*
 * Writes a Date as an 8-character MM/DD/YY string, using a Calendar in the JVM's default time
 * zone, and encodes it. Null dates give the encoding's numeric missing bytes, which are built once
 * per encoding.
 */
package com.ralnoro.finserv.client.messaging.formats;

import com.ralnoro.finserv.client.messaging.Encoding;

import java.util.Calendar;
import java.util.Date;

public class FormatMMDDYY {

  private static final byte[] MISSING_DATE_ASCII  = Encoding.ASCII.getNumericMissing( 8 );
  private static final byte[] MISSING_DATE_EBCDIC = Encoding.EBCDIC.getNumericMissing( 8 );
  
  public static byte[] format(Date value, int width, Encoding encoding) {

    // Null is handled before the width check, so a null value never throws for a bad width.
    if ( value == null ) {
      if ( encoding == Encoding.ASCII )
        return MISSING_DATE_ASCII ;
      else if ( encoding == Encoding.EBCDIC )
        return MISSING_DATE_EBCDIC ;
      else
        assert false : "ASCII and EBCDIC are the only encodings defined";
    }
    
    if ( width != 8 )
      throw new InvalidFormatWidthException(width);

    Calendar cal = Calendar.getInstance();
    cal.setTime(value);
    
    char[] chars = new char[8];

    for (int i = 0 ; i < chars.length ; i++ ) chars[i]='0'; 
    
    // Calendar months start at 0, hence the + 1.
    formatIntoBuffer(chars, (cal.get(Calendar.MONTH) + 1),   0,   1);
    
    chars[2] = '/';
    
    formatIntoBuffer(chars, cal.get(Calendar.DAY_OF_MONTH),  3,   4);
    
    chars[5] = '/';
    
    formatIntoBuffer(chars, cal.get(Calendar.YEAR),          6,   7);

    String result = new String(chars);
    
    return encoding.getBytes(result);
    
  }
  
  /**
   * Writes the low-order decimal digits of value from endPos back to startPos, zero-filling and
   * dropping any higher digits: 7 into 0..1 gives "07", and 123 into 6..7 gives "23".
   */
  private static void formatIntoBuffer(char[] buffer, int value, int startPos, int endPos) {
    int p = endPos;
    int x;
    while (p >= startPos) {
      x = value % 10;
      value = value / 10;
      buffer[p] = (char)( x + '0' );
      p--;
    }
  }


}
