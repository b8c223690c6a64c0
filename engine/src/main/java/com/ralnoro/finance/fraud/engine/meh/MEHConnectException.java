/*
 * MEHException subtype for connection failures, built with a message and an optional cause.
 */
package com.ralnoro.finance.fraud.engine.meh;

public class MEHConnectException extends MEHException {
  private static final long serialVersionUID = 1;

  public MEHConnectException(String msg) {
    super(msg);
  }

  public MEHConnectException(String msg, Throwable t) {
    super(msg, t);
  }

}
