/*
 * Encodes a string or enum as a fixed-width character field: the text is cut to width or padded
 * with trailing blanks, then converted through the given encoding.
 */
package com.ralnoro.finserv.client.messaging.formats;

import com.ralnoro.finserv.client.messaging.Encoding;

public class FormatCHAR  {

  public static final int MIN_WIDTH = 0;
  public static final int MAX_WIDTH = 32767;

  public static final byte[] format(String value, int width, Encoding encoding) throws InvalidFormatWidthException
  {
    if (width < MIN_WIDTH || width > MAX_WIDTH)
      throw new InvalidFormatWidthException(width);
    
    char[] buffer = new char[width];
    
    // Null becomes all blanks, e.g. width 3 gives "   ".
    if (value == null) 
      value = "";
    
    int actualLength = value.length();

    if (actualLength < width) {
      
      for (int i = 0 ; i < actualLength ; i++)
        buffer[i] = value.charAt(i);
      
      for (int i = actualLength ; i < width ; i++) 
        buffer[i] = ' ';
    
    } else {

      // Longer input keeps only its first width characters; width 0 yields an empty string.
      for (int i = 0 ; i < width ; i++)
        buffer[i] = value.charAt(i);
    }

    return encoding.getBytes(new String(buffer));
  }
  
  public static final byte[] format(Enum<?> value, int width, Encoding encoding) {
    return format(( value == null ? null : value.toString() ), width, encoding);
  }

}
