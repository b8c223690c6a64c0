/*
 * Codec for numbers written as fixed-width decimal text in the Encoding's character bytes, with d
 * digits after a dot when d is above 0. The integer part is right-justified and padded with
 * fillByteFor, and the minus sign is placed according to that fill. NaN is written as blanks
 * ending in a dot, and millisecond times are stored as seconds shifted by a fixed offset.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.ValidationContext;
import com.ralnoro.finance.fraud.transaction.util.Missing;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class NumericTextFieldCodec extends CharacterFieldCodec {
  protected final int d;
  /**
   * 10 to the power d, e.g. 100 for d=2; scales the fraction into an integer.
   */
  protected final long pow;
  
  protected NumericTextFieldCodec(int w, int d) {
    super(w, FieldCodec.Type.Float);
    this.d = d;
    this.pow = (long) Math.pow(10.0, d);
  }
  
  @Override
  public boolean equals(Object o) {
    // super.equals has already required the same class, so the cast cannot fail.
    return super.equals(o) && this.d == ((NumericTextFieldCodec) o).d;
  }
  
  @Override
  public boolean equals(int offset, byte[] left, byte[] right, Encoding encoding) {
    final double leftVal = decodeDouble(offset, left, encoding);
    final double rightVal = decodeDouble(offset, right, encoding);
    return leftVal == rightVal || (Double.isNaN(leftVal) && Double.isNaN(rightVal));
    // Above with one NaN should be false.
  }

  @Override
  public final int d() {
    return d;
  }

  @Override
  public final long decodeMilliTime(int offset, byte[] buf, Encoding encoding) {
    // Reads seconds, rounds to milliseconds and subtracts the offset that encodeMilliTime adds:
    // 1.5 decodes to 1500 - 315619200000 = -315619198500.
    final double secs = decodeDouble(offset, buf, encoding);
    final long millis = Math.round(secs * 1000d);
    return millis - 315619200000L;
  }

  @Override
  public void encodeDouble(double value, int offset, byte[] buf, Encoding encoding) {
    // NaN becomes w-1 spaces and a final dot, e.g. "    ." for w=5.
    if (Double.isNaN(value)) {
      final int last = offset + w - 1;
      Arrays.fill(buf, offset, last, encoding.space);
      buf[last] = encoding.dot;
    }
    else if (d == 0) {
      encodeLong0(Math.round(value), buf, offset, encoding, w);
    }
    else {
      // Layout is leftOfDotLen integer characters, the dot, then d fraction characters. For w=7,
      // d=2 and -3.14159: val = round(314.159) = 314, integer part 3 with a dash gives "  -3",
      // then "." and "14", so "  -3.14". Rounding the absolute value sends halves away from zero
      // for both signs.
      final int leftOfDotLen = w - d - 1;
      final long val = Math.round(Math.abs(value) * pow);
      // The val != 0 test drops the sign when the value rounds to zero, as -0.001 does at d=2.
      encodeLong0(val / pow, value < 0 && val != 0, buf, offset, encoding, leftOfDotLen);
      final int x = offset + leftOfDotLen;
      buf[x] = encoding.dot;
      // Left-pads the fraction with zeros, so 3.05 stores "05".
      Arrays.fill(buf, x + 1, encodeDecimalDigitsRightJustified(val % pow, buf, x + 1, d, encoding), encoding.zero);
    }
  }

  @Override
  public final void encodeLong(long value, int offset, byte[] buf, Encoding encoding) {
    if (d == 0) {
      encodeLong0(value, buf, offset, encoding, w);
    }
    else {
      final int leftOfDotLen = w - d - 1;
      encodeLong0(value, buf, offset, encoding, leftOfDotLen);
      // Integers get a dot and d zeros: 42 with w=6 and d=2 gives " 42.00".
      buf[offset + leftOfDotLen] = encoding.dot;
      Arrays.fill(buf, offset + leftOfDotLen + 1, offset + w, encoding.zero); // Trailing zeroes.
    }
  }

  private void encodeLong0(long value, byte[] buf, int offset, Encoding encoding, int w) {
    encodeLong0(Math.abs(value), value < 0, buf, offset, encoding, w);
  }

  /**
   * The digits are right-justified in the last w-1 characters and the dash goes just before them,
   * or in the first position when the fill is zeros. For w=5, -42 gives "  -42" ("-0042" for Z).
   */
  private void encodeLong0(long value, boolean negative, byte[] buf, int offset, Encoding encoding, int w) {
    if (!negative)
      encodeLong00(value, buf, offset, encoding, w);
    else {
      final int x = encodeDecimalDigitsRightJustified(value, buf, offset + 1, w - 1, encoding);
      Arrays.fill(buf, offset, x, fillByteFor(encoding));
      buf[fillByteFor(encoding) == encoding.zero ? offset : x - 1] = encoding.dash;
    }
  }

  private void encodeLong00(long value, byte[] buf, int offset, Encoding encoding, int w) {
    int x = encodeDecimalDigitsRightJustified(value, buf, offset, w, encoding);
    Arrays.fill(buf, offset, x, fillByteFor(encoding));
  }

  protected byte fillByteFor(Encoding encoding) {
    return encoding.space;
  }

  /**
   * Accepts only the digits 0-9 in the trimmed text; a sign, dot or any other character throws
   * this package's NumberFormatException, and empty text gives 0.
   */
  @Override
  public int peekInt(int offset, InputStream istream, Encoding encoding) throws IOException {
    final StringBuilder sb = stringBuilder.get();
    encoding.decoder.peekTrim(sb, istream, offset, w);
    int result = 0;
    for (int c = 0, end = sb.length(); c < end; c++) {
      final char ch = sb.charAt(c);
      if (ch < '0' || ch > '9')
        throw new NumberFormatException(this, sb);
      result *= 10;
      result += ((int) ch) - '0';
    }
    return result;
  }

  @Override
  public final void encodeMilliTime(long milliTime, int offset, byte[] buf, Encoding encoding) {
    final double d = (milliTime + 315619200000L) / 1000d;
    encodeDouble(d, offset, buf, encoding);
  }

  @Override
  public void encodeText(CharSequence sb, int offset, byte[] buf, Encoding encoding) {
    if (Missing.isMissing(sb))
      initialize(offset, buf, encoding);
    else
      encodeText0(sb, offset, buf, encoding);
  }

  @Override
  protected void encodeText0(CharSequence sb, int offset, byte[] buf, Encoding encoding) {
    // Parses as double even when d is 0, so "12.7" stores 13 there.
    final String text = sb.toString().trim();
    double v = Double.parseDouble(text);
    encodeDouble(v, offset, buf, encoding);
  }

  @Override
  public boolean isValid(int offset, byte[] buf, Encoding encoding, ValidationContext ctx) {
    // A missing field is valid; otherwise d=0 needs only a clean decodeLong, while d>0 also needs
    // ctx to accept the value.
    if (isMissing(offset, buf, encoding))
      return true;
    return d == 0 ? isValidLong(offset, buf, encoding) : isValidDouble(offset, buf, encoding, ctx);
  }
  
  @Override
  public final boolean isMissing(int offset, byte[] bytes, Encoding encoding) {
    // A null buffer counts as missing.
    return bytes == null ? true : encoding.decoder.isWhiteOrDot(bytes, offset, w);
  }
}
