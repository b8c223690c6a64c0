/*
 * Float codec that stores a double as IEEE 754 bits in big-endian order, with a fixed 8-byte
 * pattern standing for missing values.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.util.ByteOrder;

public class IEEE extends BinaryFieldCodec {
  public static final ByteOrder ieeeByteOrder = ByteOrder.BIG_ENDIAN;
  private static final byte[] IEEE_MISSING_RESULT = constructMissing();
  
  /**
   * Built once at class load by writing the 64-bit pattern into 8 bytes in ieeeByteOrder.
   */
  private static byte[] constructMissing() {
    final byte[] result = new byte[8];
    ieeeByteOrder.encode(0xFFFFFE0000000000L, result, 0, 8);
    return result;
  }
  
  /**
   * The no-argument form is an 8-byte field with no decimals.
   */
  public IEEE() {
    super(FieldCodec.Type.Float, 8, 0);
  }
  
  public IEEE(int w, int d) {
    super(FieldCodec.Type.Float, w, d);
  }

  @Override
  protected void encodeText0(CharSequence txt, int offset, byte[] buf, Encoding encoding) {
    encodeDouble(txt, offset, buf, encoding);
  }

  @Override
  public double decodeDouble(int offset, byte[] buf, Encoding encoding) {
    // Reads w bytes in big-endian order and reinterprets them as double bits.
    final long bits = ieeeByteOrder.decodeLong(buf, offset, w);
    return Double.longBitsToDouble(bits);
  }
  
  /**
   * NaN, both infinities and plus or minus MAX_VALUE are all stored as the missing pattern, so
   * these values do not round-trip. That path copies the pattern up to the field width.
   */
  @Override
  public void encodeDouble(double value, int offset, byte[] buf, Encoding encoding) {
    if (Double.isNaN(value)
      || Double.POSITIVE_INFINITY == value
      || Double.MAX_VALUE == value
      || Double.NEGATIVE_INFINITY == value
      || -Double.MAX_VALUE == value)
      System.arraycopy(IEEE_MISSING_RESULT, 0, buf, offset, Math.min(w, 8));
    else
      ieeeByteOrder.encode(value, buf, offset, w);
  }

  @Override
  public void initialize(int offset, byte[] buf, Encoding encoding) {
    // Copies w bytes from the 8-byte pattern, so w must not exceed 8 here or arraycopy throws
    // IndexOutOfBoundsException.
    System.arraycopy(IEEE_MISSING_RESULT, 0, buf, offset, w); 
  }
}
