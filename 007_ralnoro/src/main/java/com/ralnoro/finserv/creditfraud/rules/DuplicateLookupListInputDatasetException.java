/*
 * Checked exception that carries the LookupList found to be a duplicate. The list can be given to
 * the constructor or set later, and getDuplicate returns it.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;

/**
 * Occurs when a lookup list input dataset is a duplicate; carries the duplicate lookup list
 * 
 */

public class DuplicateLookupListInputDatasetException extends Exception
{
  private static final long serialVersionUID = -149277356848080436L;

  private LookupList duplicate;

  public DuplicateLookupListInputDatasetException()
  {
  }

  public DuplicateLookupListInputDatasetException(String message)
  {
    super(message);
  }

  public DuplicateLookupListInputDatasetException(LookupList lookupList)
  {
    // No message is passed on, so getMessage returns null; the duplicate list is the payload.
    this.duplicate = lookupList;
  }

  public DuplicateLookupListInputDatasetException(Throwable cause)
  {
    super(cause);
  }

  public DuplicateLookupListInputDatasetException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public void setDuplicate(LookupList duplicate)
  {
    this.duplicate = duplicate;
  }

  public LookupList getDuplicate()
  {
    return duplicate;
  }

}
