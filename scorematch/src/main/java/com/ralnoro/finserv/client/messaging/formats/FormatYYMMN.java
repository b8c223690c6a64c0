/*
 * Turns a Date into a four-character field of two-digit year and two-digit month, encoded with the
 * given Encoding. A null date returns shared, precomputed missing-value bytes for ASCII or EBCDIC.
 */
package com.ralnoro.finserv.client.messaging.formats;

import com.ralnoro.finserv.client.messaging.Encoding;

import java.util.Calendar;
import java.util.Date;

/**
 * Format an YYMMN value
 */
public class FormatYYMMN {
 private static final byte[] MISSING_DATE_ASCII = Encoding.ASCII.getNumericMissing(4);
 private static final byte[] MISSING_DATE_EBCDIC = Encoding.EBCDIC.getNumericMissing(4);

 /** Format an YYMMN value */
 public static byte[] format(Date value, int width, Encoding encoding) {
  if (width != 4)
   throw new InvalidFormatWidthException(width);

  // Handle NULLs
  if (value == null) {
   if (encoding == Encoding.ASCII)
    return MISSING_DATE_ASCII;
   if (encoding == Encoding.EBCDIC)
    return MISSING_DATE_EBCDIC;
   assert false : "ASCII and EBCDIC are the only encodings defined";
  }

  Calendar cal = Calendar.getInstance();
  cal.setTime(value);
  final int year = cal.get(Calendar.YEAR) % 100; // Use the last 2 digits of the year
  final int month = cal.get(Calendar.MONTH) + 1; // Java months start at 0
  // %02d zero-pads both fields, so a year ending in 07 with month 9 gives "0709".
  String dateString = String.format("%02d%02d", year, month);
  byte[] output = encoding.getBytes(dateString);

  return output;
 }

}
