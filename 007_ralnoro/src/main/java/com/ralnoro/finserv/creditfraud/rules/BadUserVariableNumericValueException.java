/*
 * ApplicationException for a bad numeric value of a user variable; it holds no state and forwards
 * message and cause unchanged.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;

public class BadUserVariableNumericValueException extends ApplicationException
{
  private static final long serialVersionUID = -1492778080422L;

  public BadUserVariableNumericValueException()
  {
  }

  public BadUserVariableNumericValueException(String message)
  {
    super(message);
  }

  public BadUserVariableNumericValueException(Throwable cause)
  {
    super(cause);
  }

  public BadUserVariableNumericValueException(String message, Throwable cause)
  {
    super(message, cause);
  }


}
