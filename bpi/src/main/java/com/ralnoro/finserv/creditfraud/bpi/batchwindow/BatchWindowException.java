/*
 * Exception type for batch-window errors, extending BPIException; each constructor passes its
 * message and/or cause straight to the superclass.
 */
package com.ralnoro.finserv.creditfraud.bpi.batchwindow;

import com.ralnoro.finserv.creditfraud.bpi.BPIException;

public class BatchWindowException extends BPIException
{
  private static final long serialVersionUID = 1L;

  public BatchWindowException()
  {
    super();
  }

  public BatchWindowException(String msg)
  {
    super(msg);
  }

  public BatchWindowException(Throwable cause)
  {
    super(cause);
  }

  public BatchWindowException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
