/*
 * Unchecked IllegalArgumentException that FieldCodecs throws for unsupported specifications and
 * unloadable codec classes.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

public class FieldCodecException extends IllegalArgumentException {
  private static final long serialVersionUID = 1L;

  public FieldCodecException(String msg) {
    super(msg);
  }
  
  public FieldCodecException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
