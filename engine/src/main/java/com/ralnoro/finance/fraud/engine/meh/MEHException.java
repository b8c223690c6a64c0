/*
 * Base exception for MEH failures. As a TransactionExecutionException, it carries a message and an
 * optional cause up to transaction handling.
 */
package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;

public class MEHException extends TransactionExecutionException {

  private static final long serialVersionUID = 1;

  public MEHException(String msg, Throwable cause) {
    super(msg, cause);
  }

  public MEHException(String msg) {
    super(msg);
  }
}
