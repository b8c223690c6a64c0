/*
 * ApplicationException for a bad user variable name; it adds no state and only forwards message
 * and cause to the superclass.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;

public class BadUserVariableNameException extends ApplicationException
{
  private static final long serialVersionUID = -1492778080437L;


  public BadUserVariableNameException()
  {
  }

  public BadUserVariableNameException(String message)
  {
    super(message);
  }

  public BadUserVariableNameException(Throwable cause)
  {
    super(cause);
  }

  public BadUserVariableNameException(String message, Throwable cause)
  {
    super(message, cause);
  }


}
