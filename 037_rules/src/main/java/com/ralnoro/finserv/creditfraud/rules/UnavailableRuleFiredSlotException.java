/*
 * This ServiceException subtype carries no state of its own, and it can be built only from a
 * message, a cause, or both.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.service.ServiceException;

public class UnavailableRuleFiredSlotException extends ServiceException 
{
  public UnavailableRuleFiredSlotException(String message)
  {
    super(message);
  }

  public UnavailableRuleFiredSlotException(String message, Throwable throwable)
  {
    super(message, throwable);
  }

  public UnavailableRuleFiredSlotException(Throwable throwable)
  {
    // The cause's message becomes this exception's message, so throwable must not be null.
    super(throwable.getMessage(), throwable);
  }
}
