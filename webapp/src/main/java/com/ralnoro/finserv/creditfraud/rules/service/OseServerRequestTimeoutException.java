package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ApplicationException;

/**
 * <p> An exception indicating the ose service timed out while
 * waiting for an ose server response.
 *
 */
public class OseServerRequestTimeoutException extends ApplicationException {
  /**
   * All constructors pass straight to ApplicationException; this type adds no state.
   */
  public OseServerRequestTimeoutException() {
  }

  public OseServerRequestTimeoutException(String message) {
    super(message);
  }

  public OseServerRequestTimeoutException(Throwable cause) {
    super(cause);
  }

  public OseServerRequestTimeoutException(String message, Throwable cause) {
    super(message, cause);
  }
}
