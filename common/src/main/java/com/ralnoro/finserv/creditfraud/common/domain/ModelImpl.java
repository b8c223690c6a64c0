package com.ralnoro.finserv.creditfraud.common.domain;

import java.util.Date;
import java.util.Set;

/**
 * Persisted model. Its natural order and toString both come from the logical content id.
 */
public class ModelImpl extends AbstractPersistedEntity
  implements Model, Comparable
{
  private static final long serialVersionUID = 3258126968594969911L;

  /** database identifier */
  private Integer id;

  /** name for this model */
  private String name;

  /** collection of local variables in this model */
  private Set localVariables;

  /** user id of user that created this model */
  private String createUser;

  /** whether this model is deleted */
  private boolean deleted;

  /** date model was created */
  private Date createDate;

  /** data for this model in string format */
  private String logicalContentId;

  public interface XmlTags
  {
    String NAME               = "name";
    String LCID               = "logical_content_id";
    String LOCAL_VARIABLE     = "local_variable";
    String SIGNATURE_VARIABLE = "signature_variable";
    String FORMAT             = "format";
    String INFORMAT           = "informat";
    String TYPE               = "type";
    String LENGTH             = "length";
  }

  public Integer getId()
  {
    return id;
  }

  /**
   * Set database identifier for this model.
   * @param id Integer
   */
  public void setId(Integer id)
  {
    this.id = id;
  }

  public String getLogicalContentId()
  {
    return logicalContentId;
  }

  public void setLogicalContentId(String lcid)
  {
    logicalContentId = lcid;
  }

  public Set getLocalVariables()
  {
    return localVariables;
  }

  public void setLocalVariables(Set localvariables)
  {
    this.localVariables = localvariables;
  }

  public String getCreateUser()
  {
    return createUser;
  }

  public void setCreateUser(String user)
  {
    this.createUser = user;
  }

  public Date getCreateDate()
  {
    return createDate;
  }

  public void setCreateDate(Date date)
  {
    this.createDate = date;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  /**
   * short user friendly description of this object
   * @return String of this objects short description
   */
  public String getShortDescription()
  {
    // Gives the id as text, or "null" when no id has been assigned yet.
    return "" + id;
  }

  /**
   * Returns the logical content id.
   */
  public String toString()
  {
    // Returns null when no logical content id is set.
    return getLogicalContentId();
  }

  /**
   * Orders by logical content id. Both this model and o must have a non-null value, otherwise
   * String.compareTo throws NullPointerException.
   */
  public int compareTo(Object o)
  {
    return toString().compareTo(o.toString());
  }
}
