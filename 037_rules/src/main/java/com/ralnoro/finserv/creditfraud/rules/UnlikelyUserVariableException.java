/*
 * This ApplicationException subtype has no state of its own. It offers four constructors: no
 * arguments, a message, a cause, or a message with a cause.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;

public class UnlikelyUserVariableException  extends ApplicationException
{
   private static final long serialVersionUID = -1492778080434L;

   public UnlikelyUserVariableException()
   {
      super();
   }

   public UnlikelyUserVariableException(String message)
   {
      super(message);
   }

   public UnlikelyUserVariableException(Throwable throwable)
   {
      super(throwable);
   }

   public UnlikelyUserVariableException(String message, Throwable throwable)
   {
      super(message);
      // The two-argument form passes only the message to super and keeps the cause in the
      // inherited _cause field.
      _cause = throwable;
   }
}
