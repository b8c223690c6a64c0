/*
 * This ApplicationException subtype adds nothing beyond its type. It offers four constructors: no
 * arguments, a message, a cause, or a message together with a cause.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;

public class UserVariableValueTooLongException extends ApplicationException
{
   private static final long serialVersionUID = -1492778080422L;

   public UserVariableValueTooLongException()
   {
      super();
   }

   public UserVariableValueTooLongException(String message)
   {
      super(message);
   }

   public UserVariableValueTooLongException(Throwable throwable)
   {
      super(throwable);
   }

   public UserVariableValueTooLongException(String message, Throwable throwable)
   {
      super(message);
      // The two-argument form passes only the message to super and keeps the cause in the
      // inherited _cause field.
      _cause = throwable;
   }
}
