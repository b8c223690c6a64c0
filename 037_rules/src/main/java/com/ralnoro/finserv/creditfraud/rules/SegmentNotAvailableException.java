/*
 * This adds no fields or behaviour to ApplicationException; its type alone marks the condition. It
 * offers four constructors: no arguments, a message, a cause, or a message with a cause.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;

public class SegmentNotAvailableException extends ApplicationException
{
   private static final long serialVersionUID = -14492745780435L;

   public SegmentNotAvailableException()
   {
      super();
   }

   public SegmentNotAvailableException(String message)
   {
      super(message);
   }

   public SegmentNotAvailableException(Throwable throwable)
   {
      super(throwable);
   }

   public SegmentNotAvailableException(String message, Throwable throwable)
   {
      super(message);
      // Only the message reaches super; the cause is stored in the inherited _cause field.
      _cause = throwable;
   }
}
