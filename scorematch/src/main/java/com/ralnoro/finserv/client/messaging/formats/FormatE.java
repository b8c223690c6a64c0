/*
 * Renders a Double in scientific notation exactly width characters wide and encodes it. The value
 * is normalized to a mantissa in [1, 10) and a decimal exponent, cut to 13 decimals, then rounded
 * to the digits left over after the sign, the leading digit and point, the E, and the exponent
 * with its sign.
 */
package com.ralnoro.finserv.client.messaging.formats;

import com.ralnoro.finserv.client.messaging.Encoding;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

public class FormatE {

  public static final int MIN_WIDTH = 7;
  public static final int MAX_WIDTH = 32;
  public static final int DEFAULT_WIDTH = 12;


  /**
   * Scientific notation in exactly width characters, e.g. 12345 at width 12 gives " 1.23450E+04"
   * and -0.0123 gives "-1.23000E-02". Null, NaN and infinite values give all blanks.
   */
  public static final byte[] format(Double value, int width, Encoding encoding) {

    if (width < MIN_WIDTH || width > MAX_WIDTH)
      throw new InvalidFormatWidthException(width);

    char[] buffer = new char[width];

    if (value == null || Double.isNaN(value) || Double.isInfinite(value)) {
      Arrays.fill(buffer, ' ');
      return encoding.getBytes(new String(buffer));
    }
    
    // Zero bypasses normalization: width 12 gives " 0.00000E+00", and width 7, with no room for
    // the blank, gives "0.0E+00".
    if ( value == 0 ) {
      Arrays.fill(buffer, '0');
      buffer[ width - 4 ] = 'E';
      buffer[ width - 3 ] = '+';
      buffer[ width - 2 ] = '0';
      buffer[ width - 1 ] = '0';
      if ( width == 7 ) {
        buffer[ 0 ] = '0';
        buffer[ 1 ] = '.';
      } else {
        buffer[ 0 ] = ' ';
        buffer[ 1 ] = '0';
        buffer[ 2 ] = '.';
      }
      return encoding.getBytes(new String(buffer));
    }

    boolean isNegative = ( value < 0 );

    double d1 = isNegative ? -value : value;

    int exp = 0;

    // Example: 12345 divides down to 1.2345 with exp 4; 0.0123 multiplies up to 1.23 with exp -2.
    while ( d1 >= 10.0 ) { d1 = d1 / 10.0 ; exp ++ ; }
    while ( d1 < 1.0 )   { d1 = d1 * 10.0 ; exp -- ; }

    boolean isNegativeExponent = ( exp < 0 );

    if ( isNegativeExponent ) {
      exp = -exp;
    }

    // Keeps only the first 15 characters of the mantissa rendered with 15 decimals,
    // i.e. one integer digit and 13 decimal digits.
    
    DecimalFormat fmtTruncate = new DecimalFormat("0.000000000000000", new DecimalFormatSymbols(Locale.ROOT));
    String s = fmtTruncate.format(d1).substring(0, 15);
    d1 = Double.parseDouble(s);

    // A mantissa that rounds up to 10 at the output precision is taken as 1 with the exponent one
    // higher.
    int decimals = width - 4 - ( isNegative ? 1 : ( exp >= 100 || width == 7 ) ? 0 : 1 ) - ( exp >= 100 ? 3 : 2 );
    // HALF_EVEN matches the default rounding of the DecimalFormat used below. For example,
    // 9.999996 at 5 decimals rounds to 10.00000, so it becomes 1.00000 and E+04 becomes E+05. For
    // negative exponents the magnitude drops instead, and reaching 0 turns the sign to +.
    if ( new BigDecimal(d1).setScale(decimals, RoundingMode.HALF_EVEN).compareTo(BigDecimal.TEN) >= 0 ) {
      d1 = 1.0;
      if ( isNegativeExponent ) { exp -- ; isNegativeExponent = ( exp > 0 ) ; } else { exp ++ ; }
    }

    // Positive values get a leading blank unless the exponent needs three digits or width is 7,
    // where that column goes to digits.
    String signOfMantissa = isNegative ? "-" : ( exp >= 100 || width == 7 ) ? "" : " ";
    String signOfExponent = isNegativeExponent ? "-" : "+";
    // Exponents below 10 get a leading zero, so there are always at least two digits.
    String exponentString = ( exp >= 10 ) ? String.valueOf(exp) : "0" + String.valueOf(exp);
    int remainingWidth = width - 4 - signOfMantissa.length() - exponentString.length();

    // The pattern is "0." followed by remainingWidth zeros, e.g. "0.00000" for width 12 with a
    // positive value and a two-digit exponent.
    char[] patternStringChars = new char[ remainingWidth + 2 ];
    Arrays.fill(patternStringChars, '0');
    patternStringChars[1] = '.';
    String patternString = new String(patternStringChars);

    // Locale.ROOT keeps the decimal separator a dot whatever the default locale is.
    DecimalFormat fmt = new DecimalFormat(patternString, new DecimalFormatSymbols(Locale.ROOT));

    StringBuffer sb = new StringBuffer();
    sb.append(signOfMantissa);
    sb.append(fmt.format(d1));
    sb.append("E");
    sb.append(signOfExponent);
    sb.append(exponentString);

    String formattedValue = sb.toString();

    return encoding.getBytes(formattedValue);

  }

}
