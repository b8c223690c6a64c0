/*
 * Base for codecs that read and write one fixed-width field at an offset in a byte buffer under a
 * given Encoding. Each instance fixes its width and Type at construction and derives its name from
 * its runtime class name and width. Subclasses supply the abstract encode, decode, missing and
 * validity operations. The base adds text-to-number parsing, byte-wise equality, hex dumping, and
 * validity checks that count any throw from a decode as invalid.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.ValidationContext;
import com.ralnoro.finance.fraud.transaction.util.ThreadLocalStringBuilder;

import java.io.IOException;
import java.io.InputStream;

public abstract class FieldCodec {
  /**
   * Kind of field handled; the constructor sets isText and forBitData from it.
   */
  public static enum Type {
    /**
     * A Date field.
     */
    Date(""), //

    /**
     * A Time field.
     */
    Time(""), //

    /**
     * A Text field.
     */
    Text(""), //

    /**
     * A Floating Point numeric field.
     */
    Float("."), //

    /**
     * An Integer Numeric field.
     */
    Numeric("0"), //

    /**
     * A bit level codec type.
     */
    Bits("");

    public final String defaultValue;

    Type(String defaultValue) {
      this.defaultValue = defaultValue;
    }
  };

  static public final FieldCodec[] EMPTY_ARRAY = new FieldCodec[0];
  
  /**
   * The {@link FieldCodec#Type} for this {@link FieldCodec}.
   */
  public final Type type;
  
  /**
   * The field width (number of bytes or characters).
   */
  public final int w;

  /**
   * The name of this {@link FieldCodec} instance: codec name, width and a trailing dot.
   */
  public final String name;

  /** True for Text codecs, and for Bits codecs {@link #forBitData}; the engine reads these. */
  public final boolean isText, forBitData;

  /**
   * Appends w bytes from offset as lowercase hex, two digits per byte, with a space after every
   * fourth byte; sb is appended to, not cleared, and a null buf appends nothing. Bytes 0A FF 00 01
   * 7F give "0aff0001 7f", and a width that is a multiple of four ends with a space.
   */
  public static void decodeHex(StringBuilder sb, int offset, byte[] buf, int w) {
    if (buf == null)
      return;
    for (int i = offset, end = i + w, x = 1; i < end; ++i, ++x) {
      // Masking with 0xFF makes the byte unsigned, so -1 gives "ff" rather than a sign-extended
      // string.
      String hex = Integer.toHexString(((int) buf[i]) & 0x0FF);
      if (hex.length() == 1)
        sb.append('0');
      sb.append(hex);
      if (x % 4 == 0)
        sb.append(' ');
    }
  }

  /**
   * A negative width throws IllegalArgumentException before any field is set. The name is built
   * through the overridable getCodecName before any subclass constructor body runs, so an override
   * must not depend on subclass fields.
   */
  protected FieldCodec(int w, Type type) {
    validateNonNegative(w);
    this.w = w;
    this.type = type;
    this.isText = type == Type.Text;
    this.forBitData = type == Type.Bits;
    name = nameFor(w);
  }

  protected void encodeDouble(CharSequence txt, int offset, byte[] buf, Encoding encoding) {
    String s = txt.toString().trim();
    double d = Double.parseDouble(s); // throws NumberFormatException
    encodeDouble(d, offset, buf, encoding);
  }

  /**
   * Parses the trimmed text as a long, and if that fails accepts a double only when it has no
   * fractional part: "42", " 42 " and "4.2e1" all encode 42, while "42.5" fails.
   */
  protected void encodeLong(CharSequence txt, int offset, byte[] buf, Encoding e) {
    String s = txt.toString().trim();
    try {
      long longVal = Long.parseLong(s);
      encodeLong(longVal, offset, buf, e);
      return;
    } catch (java.lang.NumberFormatException x) {
      try { // Add support for Double values with an integral value.
        final double d = Double.parseDouble(s);
        final long l = (long) d;
        if (d == l) {
          encodeLong(l, offset, buf, e);
          return;
        }
      } catch (java.lang.NumberFormatException xx) { // Throw original exception.
        assert xx != null;
      }
      // Rethrows the exception from Long.parseLong, not the one from the double parse.
      throw x;
    }
  }

  public abstract void encodeText(CharSequence txt, int offset, byte[] buf, Encoding encoding);

  /**
   * Equal only for the same runtime class and width; Type is not compared, and subclasses with
   * more parameters add their own checks.
   */
  @Override
  public boolean equals(Object o) {
    if (o != null && this.getClass() == o.getClass())
      return this.w == ((FieldCodec) o).w;
    return false;
  }

  public int d() {
    return 0;
  }

  public abstract double decodeDouble(int offset, byte[] buf, Encoding encoding);
  
  /**
   * With assertions off, a decoded value outside int range is narrowed to its low 32 bits instead
   * of failing.
   */
  public final int decodeInt(int offset, byte[] buf, Encoding encoding) {
    long result = decodeLong(offset, buf, encoding);
    assert result == (int) result : result;
    return (int) result;
  }
  
  public abstract long decodeLong(int offset, byte[] buf, Encoding encoding);

  public abstract long decodeMilliTime(int offset, byte[] buf, Encoding encoding);

  public abstract void decodeTrim(StringBuilder sb, int offset, byte[] buf, Encoding encoding);

  /**
   * Fills the builder from stringBuilder and copies it out with toString, so the returned String
   * stays valid after later calls reuse that builder.
   */
  public final String decodeTrim(int offset, byte[] buf, Encoding encoding) {
    StringBuilder sb = stringBuilder.get();
    decodeTrim(sb, offset, buf, encoding);
    return sb.toString();
  }

  public abstract void encodeDouble(double value, int offset, byte[] buf, Encoding encoding);

  public abstract void encodeLong(long value, int offset, byte[] buf, Encoding encoding);

  public abstract void encodeMilliTime(long milliTime, int offset, byte[] buf, Encoding encoding);

  public String getCodecName() {
    return getClass().getSimpleName();
  }
  
  /**
   * Returns the format string of this field.
   * 
   * @return The format string.
   * @throws UnsupportedOperationException The format string is not supported by this field.
   */
  public String getFormatString() {
    throw unsupported();
  }

  public abstract void initialize(int offset, byte[] buf, Encoding encoding);

  public abstract boolean isMissing(int offset, byte[] buf, Encoding encoding);

  public abstract boolean isValid(int offset, byte[] buf, Encoding encoding, ValidationContext ctx);

  public final String getName() {
    return name;
  }

  private final String nameFor(int w) {
    return getCodecName() + w + '.';
  }

  /**
   * Adds decimals only when nonzero: an IEEE codec with w=8 is named "IEEE8." for d=0 and
   * "IEEE8.2" for d=2.
   */
  public final String nameFor(int w, int d) {
    String s = nameFor(w);
    return d == 0 ? s : s + d;
  }

  /**
   * When offset is below w the message names the character at offset, which must then be a valid
   * index into sb; otherwise it gives only the text and its length.
   */
  protected NumberFormatException numberFormat(StringBuilder sb, int offset) {
    return offset < w ? new NumberFormatException(this, sb, offset) : new NumberFormatException(this, sb);
  }

  public abstract void convert(FieldCodec newCodec, int offset, byte[] buf, Encoding encoding);

  public int peekInt(int offset, InputStream istream, Encoding encoding) throws IOException {
    throw unsupported();
  }

  @Override
  public final String toString() {
    return getName();
  }

  /**
   * Returns rather than throws, so callers write throw unsupported().
   */
  protected UnsupportedOperationException unsupported() {
    return new UnsupportedOperationException(this.toString());
  }
  
  /**
   * Throws IllegalArgumentException unless offset..offset+w-1 lies inside buf; a null buf raises
   * NullPointerException from buf.length.
   */
  protected UnsupportedOperationException unsupported(int offset, byte[] buf) {
    if (offset < 0 || offset + w > buf.length)
      throw new IllegalArgumentException();
    return unsupported();
  }

  private void validateNonNegative(int val) {
    if (val < 0)
      throw new IllegalArgumentException(val + "");
  }

  /**
   * Compares the raw w bytes at offset in both arrays, so a zero width is always equal;
   * NumericTextFieldCodec compares decoded values instead.
   */
  public boolean equals(int offset, byte[] left, byte[] right, Encoding encoding) {
    for (int i = offset, end = i + w; i < end; ++i)
      if (left[i] != right[i])
        return false;
    return true;
  }

  protected static void throwIfNull(byte[] buf) {
    if (buf == null)
      throw new NullPointerException();
  }

  /**
   * Any Throwable from decodeLong, Errors included, makes the field invalid.
   */
  protected boolean isValidLong(int offset, byte[] buf, Encoding encoding) {
    try {
      decodeLong(offset, buf, encoding);
      return true;
    } catch (Throwable t) {
      assert t != null;
      return false;
    }
  }

  /**
   * Needs both a clean decode and ctx approval; a null ctx raises NullPointerException inside the
   * try and so gives false.
   */
  protected boolean isValidDouble(int offset, byte[] buf, Encoding encoding, ValidationContext ctx) {
    try {
      double val = decodeDouble(offset, buf, encoding);
      return ctx.isValid(val);
    } catch (Throwable t) {
      assert t != null;
      return false;
    }
  }
  
  /**
   * Static, so all codecs share it; decodeTrim(String) and NumericTextFieldCodec.peekInt both take
   * their builder from it.
   */
  protected static final ThreadLocalStringBuilder stringBuilder = new ThreadLocalStringBuilder();

}
