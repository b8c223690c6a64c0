package com.ralnoro.finserv.client.messaging.formats;

import com.ralnoro.finserv.client.messaging.Encoding;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

/**
 * Format a number
 */
public class FormatZ {
 /**
  * The same bounds apply to the integer and the floating-point forms.
  */
 public static final int MIN_WIDTH = 1, MAX_WIDTH = 32;

 // *** Format as integer ***
 public static byte[] format(Long value, int width, Encoding encoding) throws InvalidFormatWidthException {
  if (width < MIN_WIDTH || width > MAX_WIDTH)
   throw new InvalidFormatWidthException(width);

  final char[] buffer = new char[width];

  // Handle NULLs
  if (value == null) {
   Arrays.fill(buffer, ' ');
   return encoding.getBytes(new String(buffer));
  }

  // Handle 0
  if (value == 0) {
   Arrays.fill(buffer, '0');
   return encoding.getBytes(new String(buffer));
  }

  // Both positive and negative must fit within specified width
  boolean isNegative = (value < 0);
  final long absval = isNegative ? -value : value;

  // Try to fit in as an integer first
  Arrays.fill(buffer, '0');
  // The sign takes the first column and zeros fill up to the digits: -42 at width 5 gives -0042.
  if (isNegative)
   buffer[0] = '-';
  final String rawDigits = String.valueOf(absval);
  final int significantDigits = rawDigits.length();
  final int widthOfSign = isNegative ? 1 : 0;

  // Reached when digits plus sign exceed the width, e.g. 123456 at width 4; the double path then
  // falls back to exponential form.
  if ((width - significantDigits) < widthOfSign) {
   // If there's less padding than there is sign, convert to double and let that handle it
   return format(Double.valueOf(value), width, 0, encoding);
  }
  else {
   int sourceIndex = significantDigits - 1, targetIndex = width - 1;
   while (sourceIndex >= 0)
    buffer[targetIndex--] = rawDigits.charAt(sourceIndex--);
  }

  return encoding.getBytes(new String(buffer));
 }

 // *** Floating point ***
 public static byte[] format(Double value, int width, Encoding encoding) {
  return format(value, width, 0, encoding);
 }

 public static byte[] format(Double value, int width, int dec, Encoding encoding) {
  if (width < MIN_WIDTH || width > MAX_WIDTH)
   throw new InvalidFormatWidthException(width);

  // Handle NULLs
  if (value == null || value.isNaN() || value == Double.POSITIVE_INFINITY || value == Double.NEGATIVE_INFINITY) {
   // Null, NaN and infinities all print as spaces ending in a point: width 3 gives "  .".
   final char[] buffer = new char[width];
   Arrays.fill(buffer, ' ');
   buffer[width - 1] = '.';
   return encoding.getBytes(new String(buffer));
  }

  // Handle 0
  if (value == 0) {
   final char[] buffer = new char[width];
   Arrays.fill(buffer, '0');

   // Width 5, dec 2 gives 00.00; when dec is not below width no point is placed.
   if (dec > 0 && dec < width)
    buffer[(width - dec) - 1] = '.';

   return encoding.getBytes(new String(buffer));
  }

  // Handle everything else
  boolean isNegative = value < 0;
  final double absval = isNegative ? -value : value;
  // One column is reserved for the sign.
  final int adjustedWidth = isNegative ? width - 1 : width;

  // Work down through values of decimals, until we find one that fits
  final StringBuffer sb = new StringBuffer();
  for (int adjustedDec = dec; adjustedDec >= 0; --adjustedDec) {
   // Built from the double's shortest decimal string, so 0.1 rounds as 0.1 rather than as its
   // binary expansion.
   BigDecimal bd = new BigDecimal(String.valueOf(absval));
   bd = bd.setScale(adjustedDec, RoundingMode.HALF_UP);

   // Decimals drop one at a time until the text fits. 1.5 at width 5, dec 1 gives 001.5; 0.25 at
   // width 3, dec 2 gives .25 once the leading zero is stripped.
   sb.setLength(0);
   sb.append(bd.toString());

   // Strip off the leading 0's
   while (sb.length() > 0 && sb.charAt(0) == '0')
    sb.deleteCharAt(0);

   // Does it fit?
   if (sb.length() <= adjustedWidth) {
    // Pad the left side if necessary
    while (sb.length() < adjustedWidth)
     sb.insert(0, "0");

    // Add the - sign if necessary
    if (isNegative)
     sb.insert(0, "-");

    // Done
    return encoding.getBytes(sb.toString());
   }
  }

  // Foh - it didn't fit. Re-do as an exponential
  String result = formatAsExponential(value, width);
  return encoding.getBytes(result);
 }

 /**
  * Returns width characters in E notation, all asterisks when nothing fits. 123456789 at width 6
  * gives 1.23E8. value must be non-zero, since zero never reaches 1.0 when normalising.
  */
 static String formatAsExponential(Double value, int width) {
  // See if it's negative
  if (value < 0) {
   // Try to make it fit including the - sign - this can't be taken as read for edge cases
   // Though the same caveats would seem to apply to positive values too, eg:
   // -10.0E-150.0 *could* fit in an $8 field as -1.E-150
   // -9.95E+100 definitely won't as -9.E+100
   // -9. E+25 might not either
   if (width <= 1)
    return "*";
   // If the rest overflowed into asterisks, an asterisk replaces the sign so the whole field reads
   // as overflow.
   final String result = formatAsExponential(-value, width - 1);
   final String sign = (result.charAt(0) == '*') ? "*" : "-"; // Trust that * took precedence over the -ve sign
   return sign + result;
  }

  // We can now assume that **value is >= 0**
  final char[] buffer = new char[width];
  Arrays.fill(buffer, '*');

  // Work out the exponent
  int exponent = 0;
  // Normalises value into [1, 10) while counting the power of ten.
  while (value >= 10.0) {
   value /= 10.0;
   ++exponent;
  }
  while (value < 1.0) {
   value *= 10.0;
   --exponent;
  }

  // Crude fallback: round(value/10) with the exponent raised by one
  String betterThanNothing = Math.round(value / 10.0) + "E" + (exponent + 1);
  // With value in [1, 10) this is 0 or 1 with the exponent raised: 9.5 with exponent 3 gives 1E4.
  int betterThanNothingLength = betterThanNothing.length();
  if (betterThanNothingLength <= width) {
   // No decimal point required, though we might prefer a 'nicer', less rounded number
   for (int i = 0; i < betterThanNothingLength; ++i)
    buffer[i] = betterThanNothing.charAt(i);
  }

  // Convert value to a string
  String mantissa = String.valueOf(value).trim();

  // Now extend to include as much as is necessary to get to the desired width
  String currentSolution = null;
  String bestSolution = new String(buffer);
  int prevsd = 0;
  // Each pass moves one digit from the exponent into the mantissa (1.23E8, 12.3E7, ...). It stops
  // once the exponent drops below 1 or no chunk fits.
  for (;;) {
   // See what best fits
   currentSolution = null;
   int nsd = mantissa.indexOf('.');
   for (;;) {
    String chunk = getChunkOfDigits(mantissa, nsd);
    String formatted = chunk + "E" + exponent;
    int length = formatted.length();
    // Grow the digit count while the text fits; stop at an exact fit, or step back one after
    // overflowing.
    if (length <= width) {
     currentSolution = formatted;
     if (length == width)
      break;
     ++nsd;
    }
    else {
     --nsd; // That was now one over
     break;
    }
   }

   if (currentSolution == null) // Our original guess of how many significant digits was just **wrong**
    return bestSolution;

   // See if it has picked up any weight - so don't end with .0 or .00
   if (nsd > prevsd) {
    // If we didn't add a zero, or we think it might be the last chance
    int p = currentSolution.lastIndexOf('E'); // p points to E
    // A candidate ending in a padding zero is taken only when nothing has been accepted yet.
    char lastDigit = currentSolution.charAt(p - 1);

    // OK, take the filler zeroes off, then
    if (lastDigit != '0' || prevsd == 0) // Best keep at least .0
    {
     bestSolution = currentSolution;
     while (bestSolution.length() < width) // Keep it the right length though - we might have been one too tight to begin with
      bestSolution = "0" + bestSolution;
     prevsd = nsd;
    }
   }

   // Shift mantissa
   if (exponent < 1)
    break;
   --exponent;
   mantissa = shiftMantissa(mantissa);
  }

  // We might benefit from rounding some of the best digit up
  return bestSolution;
 }

 /** Move the decimal point one position to the right */
 static final String shiftMantissa(String mantissa) {
  // 1.23 gives 12.3, 1.2 gives 12.0, 12. gives 120.0; a string without a point throws.
  StringBuffer sb = new StringBuffer();
  int state = 0; // Looking for the decimal point
  final int n = mantissa.length();
  for (int i = 0; i < n; ++i) {
   char ch = mantissa.charAt(i);
   switch (state) {
   case 0: // Looking for the decimal point
    if (ch == '.')
     state = 1;
    else
     sb.append(ch);
    break;
   case 1: // Got the decimal point, append the first decimal digit and then the point
    sb.append(ch);
    sb.append('.');
    state = 2;
    break;
   case 2: // Got the decimal point, and the first shifted digit appended
    sb.append(ch);
    state = 3;
    break;
   case 3: // Got the decimal point, and the *last* shifted digit appended
    sb.append(ch);
    break;
   }
  }
  switch (state) {
  case 0:
   throw new RuntimeException("No decimal point was found");
  case 1:
   sb.append('0');
   sb.append('.');
   sb.append('0');
   break;
  case 2:
   sb.append('0');
   break;
  default:
  }
  return sb.toString();
 }

 static final String getChunkOfDigits(String mantissa, int nsd) {
  // nsd counts integer digits too. Missing decimals pad with 0 and the next digit rounds half up:
  // ("1.25", 2) gives 1.3. When nsd does not exceed the integer digit count, the whole integer
  // part is returned, rounded on the first decimal.
  assert nsd > 0 : "Must ask for at least one significant digit";
  StringBuffer sb = new StringBuffer();

  // Get the integer part - we know there's only the one decimal point
  int p = mantissa.indexOf('.');
  String integerPart = mantissa.substring(0, p);
  String decimalPart = mantissa.substring(p + 1);
  int decimalPartLength = decimalPart.length();

  // Start adding digits
  sb.append(integerPart);
  int soFar = p;

  // Can we only manage an approximation to the integer part?
  if (soFar >= nsd) {
   char ch = decimalPartLength > 0 ? decimalPart.charAt(0) : '0';
   if (ch >= '5')
    return increment(sb);
   return sb.toString();
  }

  // No, we've got the whole of the integer part correct. Now add the decimal part...
  sb.append('.');
  int q = 0;
  while (soFar < nsd) {
   char ch = q < decimalPartLength ? decimalPart.charAt(q) : '0';
   sb.append(ch);
   ++soFar;
   ++q;
  }

  // Round up if the next unused digit is 5 or more
  if (q < decimalPartLength) {
   char ch = decimalPart.charAt(q);
   if (ch >= '5')
    return increment(sb);
  }

  return sb.toString();
 }

 /** Increment the StringBuffer by one, which will have the effect of rounding the number */
 static final String increment(StringBuffer sb) {
  // Inserting an additional place saves the manipulation of digits to the left
  int n = sb.length();
  // The extra leading 0 takes a carry: "9.9" becomes "09.9", carries to "10.0" and trims to "10",
  // so the result can be longer than its input.
  char[] buffer = new char[n + 1];
  buffer[0] = '0';
  for (int i = 0; i < n; ++i)
   buffer[i + 1] = sb.charAt(i);

  // Increment the last digit
  for (int p = n; p >= 0; --p) {
   char ch = buffer[p];
   if (ch >= '0' && ch <= '8') {
    buffer[p] = (char) (ch + 1);
    break;
   }
   else if (ch == '9')
    buffer[p] = '0';
  }

  // Remove any leading zeroes - except the immediately left of the decimal point
  // Trailing digits should be lopped off (eg. 0.9999 should return 1, not 1.0000)
  // Though I see the argument that it should return 1.0

  String result = new String(buffer);
  final int resultLength = result.length();
  int p = -1;
  for (int i = 0; i < resultLength; ++i) {
   char ch = result.charAt(i);
   if (ch == '.') {
    // Always allow the first digit to be a zero
    p = i - 1;
    break;
   }
   if (ch != '0') {
    // Otherwise no more zeroes on the left
    p = i;
    break;
   }
  }

  assert p != -1 : "Should always find a significant digit";

  // Remove any trailing digits until you get to a non-zero digit, but don't wipe it out
  int q = resultLength - 1;
  // Trailing zeros go only when there is a point, so 19 rounds to 20, not 2.
  if (result.indexOf('.') != -1) {
   q = resultLength - 1;
   for (int i = resultLength - 1; i >= 0; --i) {
    char ch = result.charAt(i);
    if (ch == '.') {
     // Only zeroes after the point, so drop the point as well
     q = i - 1;
     break;
    }
    if (ch != '0') {
     // Keep the last non-zero digit
     q = i;
     break;
    }
   }
  }

  return result.substring(p, q + 1);
 }

}
