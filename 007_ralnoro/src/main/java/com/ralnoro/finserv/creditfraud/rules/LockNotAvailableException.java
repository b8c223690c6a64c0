package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;

import java.util.Map;

/**
 * Thrown when a lock cannot be obtained, typically because someone else has the lock.
 * An getExtendedMessage method is provided that will return the lockInfo as well as the message as part of
 * the message.
 */
public class LockNotAvailableException extends ApplicationException
{
  private static final long serialVersionUID = -1492378080434L;
  /**
   * Lock info about who is holding the lock
   */
  private Map lockInfo;

  public LockNotAvailableException()
  {
  }

  public LockNotAvailableException(String message)
  {
    super(message);
  }

  public LockNotAvailableException(Throwable cause)
  {
    super(cause);
  }

  public LockNotAvailableException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /**
   * @return the lockInfo
   */
  public Map getLockInfo()
  {
    return this.lockInfo;
  }

  /**
   * @param lockInfo
   *          the lockInfo to set
   */
  public void setLockInfo(Map lockInfo)
  {
    this.lockInfo = lockInfo;
  }

  /**
   * Appends the lock map after the message, e.g. "Locked Lock: {owner=x}". With no lock info only
   * the message is returned, which reads "null" when none was given.
   */
  public String getExtendedMessage()
  {
    return getMessage() + (this.lockInfo == null ? "" : " Lock: " + this.lockInfo);
  }

}
