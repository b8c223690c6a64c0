/*
 * Float codec of width 8 with no decimals that forwards text and double conversion to the binary
 * codec carried by the Encoding passed in, so its byte layout depends on that encoding.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;

// Delegates all work to the encoding's binary field codec.
public final class RB extends BinaryFieldCodec {
  
  RB(int w, int d) {
    super(FieldCodec.Type.Float, w, d);
    // Width and decimals are checked only when assertions are enabled.
    assert w == 8 && d == 0;
  }
  
  @Override
  protected void encodeText0(CharSequence txt, int offset, byte[] buf, Encoding encoding) {
    encoding.binaryFieldCodec.encodeText0(txt, offset, buf, encoding);
  }

  @Override
  public double decodeDouble(int offset, byte[] buf, Encoding encoding) {
    return encoding.binaryFieldCodec.decodeDouble(offset, buf, encoding);
  }
  
  @Override
  public void encodeDouble(double value, int offset, byte[] buf, Encoding encoding) {
    encoding.binaryFieldCodec.encodeDouble(value, offset, buf, encoding);
  }
}
