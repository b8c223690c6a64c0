package com.ralnoro.finserv.client.messaging.formats;

import com.ralnoro.finserv.client.messaging.Encoding;

import java.util.Arrays;
import java.util.Date;

/**
 * Format an TIME value
 */
public class FormatTIME {
 /**
  * Widths count characters of the result; a value needing more than width characters comes out as
  * width asterisks.
  */
 public static final int MIN_WIDTH = 2, MAX_WIDTH = 20, DEFAULT_WIDTH = 8;
 public static final int MIN_DEC = 0, MAX_DEC = 19, DEFAULT_DEC = 0;

 public static byte[] format(Date value, int width, Encoding encoding) {
  return format(value, width, 0, encoding);
 }

 /** Format an TIME value */
 public static byte[] format(Date value, int width, int dec, Encoding encoding) {
  if (width < MIN_WIDTH || width > MAX_WIDTH)
   throw new InvalidFormatWidthException(width);
  if (dec < MIN_DEC || dec > MAX_DEC)
   throw new InvalidFormatDecimalsException(dec);
  // At least one column must stay free of decimals, so width 8 allows dec up to 7.
  if (dec >= width)
   throw new InvalidFormatDecimalsException(width, dec);

  // Handle NULLs
  if (value == null) {
   final char[] buffer = new char[width];
   Arrays.fill(buffer, ' ');
   return encoding.getBytes(new String(buffer));
  }

  // Depending on how many decimal places are to be shown
  // round the number to the nearest 10/100/1000th of a second
  long rawMillis = value.getTime();
  // Adds half of the last shown unit; cutting the lower digits below then completes a half-up
  // rounding. For 1260 ms with dec 1 this gives 1310 ms, shown as .3. Dec 3 and above are not
  // adjusted.
  switch (dec) {
  case 1:
   double roundTo100 = (rawMillis / 100.0d) + 0.5d;
   rawMillis = (long) (roundTo100 * 100.0d);
   break;
  case 2:
   double roundTo10 = (rawMillis / 10.0d) + 0.5d;
   rawMillis = (long) (roundTo10 * 10.0d);
   break;
  case 0:
   double roundTo1000 = (rawMillis / 1000.0d) + 0.5d;
   rawMillis = (long) (roundTo1000 * 1000.0d);
  }

  // Split the total milliseconds into the different constituents
  int timeInSeconds = (int) (rawMillis / 1000L);
  final int fractionOfSecond = (int) (rawMillis - (timeInSeconds * 1000L));
  final int seconds = timeInSeconds % 60;
  timeInSeconds /= 60;
  final int minutes = timeInSeconds % 60;
  timeInSeconds /= 60;
  // Hours are not reduced modulo 24: every whole hour in getTime() counts, so large values
  // overflow the width.
  int hours = timeInSeconds;

  // Build up the output HH:MM:SS.NNN
  StringBuffer sb = new StringBuffer();
  sb.append(hours).append(':');
  if (minutes < 10)
   sb.append('0').append(minutes);
  else
   sb.append(minutes);
  sb.append(':');
  if (seconds < 10)
   sb.append('0').append(seconds);
  else
   sb.append(seconds);
  sb.append('.');

  // Always three fraction digits, so the fixed-length cuts below line up with the decimal count.
  if (fractionOfSecond < 10)
   sb.append("00").append(fractionOfSecond);
  else if (fractionOfSecond < 100)
   sb.append('0').append(fractionOfSecond);
  else
   sb.append(fractionOfSecond);

  switch (dec) {
  case 0: // Whole seconds, wipe out the last 4 characters: ".NNN"
   sb.setLength(sb.length() - 4);
   break;
  case 1: // 10ths of seconds, wipe out last 2 digits ".NN"
   sb.setLength(sb.length() - 2);
   break;
  case 2: // 100ths of seconds, wipe out last digit ".N"
   sb.setLength(sb.length() - 1);
   break;
  case 3: // Good to go ".NNN"
   break;
  // Dec 4 to 19 are padded with zeros, since a Date holds nothing finer than a millisecond.
  default: // More than msec resolution, repeat 0s ".NNNxxxxxx"
   for (int i = 0, n = dec - 3; i < n; i++)
    sb.append('0');
  }

  // Ensure field is wide enough
  while (sb.length() < width)
   sb.insert(0, ' ');
  // Right-aligned with spaces. Example: 3725000 ms at width 8, dec 0 gives " 1:02:05".
  if (sb.length() > width) {
   sb.setLength(0);
   for (int i = 0; i < width; i++)
    sb.append('*');
  }

  final String unencodedResult = sb.toString();
  final byte[] result = encoding.getBytes(unencodedResult);
  return result;
 }

}
