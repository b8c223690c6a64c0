/*
 * This ApplicationException subtype has no state of its own, with constructors taking nothing, a
 * message, a cause, or a message and a cause.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;

public class VariableInUseException extends ApplicationException
{
   private static final long serialVersionUID = -1492778080434L;

   public VariableInUseException()
   {
      super();
   }

   public VariableInUseException(String message)
   {
      super(message);
   }

   public VariableInUseException(Throwable throwable)
   {
      super(throwable);
   }

   public VariableInUseException(String message, Throwable throwable)
   {
      super(message);
      // The two-argument form passes only the message to super and keeps the cause in the
      // inherited _cause field.
      _cause = throwable;
   }
}
