/*
 * Abstract binary codec base whose constructor asserts zero decimals.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

public abstract class S370 extends BinaryFieldCodec {
  
  protected S370(FieldCodec.Type type, int w, int d) {
    super(type, w, d);
    assert d == 0;
  }
}
