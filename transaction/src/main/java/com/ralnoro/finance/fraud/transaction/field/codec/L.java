/*
 * Numeric codec for signed binary integers of w bytes in network byte order, with no missing value
 * and no decimals.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.ValidationContext;
import com.ralnoro.finance.fraud.transaction.util.ByteOrder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class L extends BinaryFieldCodec {
  /**
   * Package-private, reached through FieldCodecs by reflection; d is not stored, so the codec
   * keeps zero decimals.
   */
  L(int w, int d) {
    super(FieldCodec.Type.Numeric, w, 0);
    assert d == 0;
  }

  @Override
  public boolean isMissing(int offset, byte[] buf, Encoding encoding) {
    // Every byte pattern is a number, so the field is never missing; the zero bytes from
    // initialize read back as 0.
    return false;
  }

  @Override
  public int peekInt(int offset, InputStream istream, Encoding encoding) throws IOException {
    // The int cast keeps only the low 32 bits of a wider value.
    return (int) ByteOrder.NETWORK.decodeLong(istream, offset, w);
  }

  @Override
  public void decodeTrim(StringBuilder sb, int offset, byte[] buf, Encoding encoding) {
    sb.append(decodeLong(offset, buf, encoding));
  }
  
  @Override
  public void initialize(int offset, byte[] buf, Encoding encoding) {
    Arrays.fill(buf, offset, offset+w, (byte) 0);
  }

  @Override
  public long decodeLong(int offset, byte[] buf, Encoding encoding) {
    return ByteOrder.NETWORK.decodeLong(buf, offset, w);
  }

  @Override
  public void encodeLong(long value, int offset, byte[] buf, Encoding encoding) {
    ByteOrder.NETWORK.encode(value, buf, offset, w);
  }
  
  @Override
  public double decodeDouble(int offset, byte[] buf, Encoding encoding) {
    final long result = decodeLong(offset, buf, encoding);
    assert (double) result == result;
    return result;
  }

  @Override
  public void encodeDouble(double value, int offset, byte[] buf, Encoding encoding) {
    // Math.round rounds halves up: 2.5 stores 3, -2.5 stores -2, and NaN stores 0.
    final long v = Math.round(value);
    encodeLong(v, offset, buf, encoding);
  }

  @Override
  public boolean isValid(int offset, byte[] buf, Encoding encoding, ValidationContext ctx) {
    // A binary integer cannot represent NaN or other non-long values.
    return isValidLong(offset, buf, encoding);
  }
}
