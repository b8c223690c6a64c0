package com.ralnoro.finance.fraud.transaction.field.codec;

/**
 * Checked exception that carries only an offset. Because fillInStackTrace returns this, throwing
 * it skips the stack walk and leaves the stack trace empty.
 */
public class ParseException extends java.lang.Exception {
  private static final long serialVersionUID = 1L;
  public final int offset;
  
  /**
   * Create throwable carrying an offset and no stack trace.
   * 
   * @param offset Offset to record with throwable
   */
  public ParseException(int offset) {
    this.offset = offset;
  }
  
  /**
   * Skips capturing the stack trace.
   * @return <code>this</code>
   */
  @Override
  public Throwable fillInStackTrace() {
    return this;
  }
}
