package com.ralnoro.finserv.client.messaging.formats;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Format a string as UTF8 where widths are measured in bytes rather than characters
 */
public class FormatUTF8X {

 private static final String UTF8 = "UTF-8";

 /**
  * The result is always exactly width bytes, padded with spaces or cut. The width spaces appended,
  * one byte each, ensure the encoded text is at least width bytes long.
  */
 public static byte[] format(String value, int width) {
  try {
   assert width >= 2 : "$UTF8x width must be at least 2";
   if (value == null)
    value = "";

   final char[] padding = new char[width];
   Arrays.fill(padding, ' ');
   final String longString = value + new String(padding);
   final byte[] longBuffer = longString.getBytes(UTF8);
   final byte[] justRightBuffer = new byte[width];
   System.arraycopy(longBuffer, 0, justRightBuffer, 0, width);

   // The cut may fall inside a multi-byte character, whose bytes then become spaces.
   ensureFinalCharacterNotSplit(justRightBuffer);

   return justRightBuffer;
  }
  catch (final UnsupportedEncodingException e) {
   throw new RuntimeException("UTF-8 is not a supported encoding in this virtual machine");
  }
 }

 /**
  * A lead byte with n leading ones starts an n-byte character. Example: width 4, "ab" then a
  * 3-byte character: its lead byte at index 2 needs up to index 4, so indexes 2 and 3 become
  * spaces.
  */
 static final void ensureFinalCharacterNotSplit(byte[] bytes) {
  final int lastIndex = bytes.length - 1;

  // Common, lucky, even quick. Carry on
  if ((bytes[lastIndex] & 0x80) == 0)
   return;

  // Scan backwards looking at the lead bytes
  for (int index = lastIndex; index >= 0; --index) {
   // only the lead in characters interest us
   if ((bytes[index] & 0xC0) == 0)
    continue;

   // Count how many leading 1's there are
   int nOnes = 0;
   for (int ones = bytes[index]; (ones & 0x80) != 0; ones = (ones << 1) & 0xFE)
    ++nOnes;

   // Wipe out any part of the character that extends beyond the end
   if ((index + nOnes) > bytes.length)
    while (index <= lastIndex)
     bytes[index++] = ' ';
  }

 }

}
