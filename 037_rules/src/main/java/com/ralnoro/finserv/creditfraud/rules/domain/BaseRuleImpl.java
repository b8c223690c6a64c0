package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.creditfraud.common.domain.AbstractPersistedEntity;
import com.ralnoro.finserv.creditfraud.rules.util.DateRanger;

import java.util.Date;

/**
 * Implements the attributes common to alerts, types, and formats;
 * anything that wants to be versioned, etc.
 */
public class BaseRuleImpl extends AbstractPersistedEntity implements BaseRule
  {
  /**
   * Shared audit fields for any persisted rule object that extends this class.
   */
  private Integer id;                    // unique record id -- synthetic primary key
  private String createUser;             // User id of user who created object
  private Date createTimestamp;          // Timestamp at which object was created
  private String lastUpdateUser;         // User id of user who last modified object
  private Date lastUpdateTimestamp;      // Timestamp at which object was last modified
  /**
   * The lock version has only a private getter and no setter, and this class itself never changes
   * it.
   */
  private Short lockVersion;
  private boolean deleted;               // Indicates record is flagged for deletion

  public String toString()
  {
  StringBuffer sb = new StringBuffer();
  sb.append ("BaseRule: id=" + id);
  sb.append(", createUser=" + createUser);
  sb.append(", createTimestamp=" + createTimestamp);
  sb.append(", lastUpdateUser=" + lastUpdateUser);
  sb.append(", lastUpdateTimestamp=" + lastUpdateTimestamp);
  sb.append(", lockVersion=" + lockVersion);
  sb.append(", deleted=" + deleted);
  return sb.toString();
  }

  public Integer getId()
    {
    return this.id;
    }

  public void setId(Integer id)
    {
    this.id = id;
    }

  public String getCreateUser()
    {
    return createUser;
    }

  public void setCreateUser(String user)
    {
    this.createUser = user;
    }

  public Date getCreateTimestamp()
    {
    return this.createTimestamp;
    }
  
  public long getCreateTimestampUtcMillis()
    {
    // How a null timestamp is converted is left to DateRanger.getUtcMillis.
    return DateRanger.getUtcMillis(createTimestamp);
    }

  public void setCreateTimestamp(Date timestamp)
    {
    this.createTimestamp = timestamp;
    }

  public String getLastUpdateUser()
    {
    return lastUpdateUser;
    }

  public void setLastUpdateUser(String user)
    {
    lastUpdateUser = user;
    }

  public Date getLastUpdateTimestamp()
    {
    return lastUpdateTimestamp;
    }

  public long getLastUpdateTimestampUtcMillis()
    {
    return DateRanger.getUtcMillis(lastUpdateTimestamp);
    }

  public void setLastUpdateTimestamp(Date timestamp)
    {
    lastUpdateTimestamp = timestamp;
    }

  private Short getLockVersion()
    {
    return lockVersion;
    }

  /**
   * Final, so subclasses cannot change how the deletion flag is read. A flagged record is still an
   * object here; nothing in this class removes it.
   */
  public final boolean isDeleted()
    {
    return deleted;
    }

  /**
   * Final for the same reason as isDeleted.
   */
  public final void setDeleted(boolean deleted)
    {
    this.deleted = deleted;
    }
  
  }
