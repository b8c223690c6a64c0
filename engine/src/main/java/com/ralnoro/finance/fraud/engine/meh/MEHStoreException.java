/*
 * MEHException that wraps the cause of a store failure, with an empty message.
 */
package com.ralnoro.finance.fraud.engine.meh;

public class MEHStoreException extends MEHException {
  private static final long serialVersionUID = 1;

  public MEHStoreException(Throwable cause) {
    super("", cause);
  }

}
