/*
 * Turns a Date into an eight-character numeric field: four-digit year, two-digit month, then
 * two-digit day, encoded with the given Encoding. A null date instead yields a precomputed
 * missing-value array for ASCII or EBCDIC. format checks the width, reads the fields through a
 * Calendar in the default time zone, and passes each one to fillInField, which writes it into a
 * zero-filled buffer.
 */
package com.ralnoro.finserv.client.messaging.formats;

import com.ralnoro.finserv.client.messaging.Encoding;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Format an YYMMDDN value
 */
public class FormatYYMMDDN {
 /**
  * These arrays are built once, and the same instance is returned for every null date, so a caller
  * that writes into the result changes later null output.
  */
 private static final byte[] MISSING_DATE_ASCII = Encoding.ASCII.getNumericMissing(8);
 private static final byte[] MISSING_DATE_EBCDIC = Encoding.EBCDIC.getNumericMissing(8);

 /** Format an YYMMDDN value */
 public static byte[] format(Date value, int width, Encoding encoding) {
  if (width != 8)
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
  final int year = cal.get(Calendar.YEAR);
  final int month = cal.get(Calendar.MONTH) + 1; // Java months start at 0
  final int day = cal.get(Calendar.DAY_OF_MONTH);

  final char[] buffer = new char[8];
  Arrays.fill(buffer, '0');

  // The year takes positions 0–3, the month 4–5 and the day 6–7; a year longer than four digits
  // keeps only its last four.
  fillInField(buffer, 0, 3, year);
  fillInField(buffer, 4, 5, month);
  fillInField(buffer, 6, 7, day);

  String dateString = new String(buffer);
  byte[] output = encoding.getBytes(dateString);

  return output;
 }

 /**
  * Writes the digits of value from end back toward start, stopping when value reaches zero or the
  * field is full. Untouched positions keep the '0' fill, so month 3 in positions 4–5 becomes "03".
  */
 private final static void fillInField(char[] buffer, int start, int end, int value) {
  int pos = end;
  while ((value > 0) && (pos >= start)) {
   int digit = value % 10;
   buffer[pos--] = (char) ('0' + digit);
   value /= 10;
  }
 }

}
