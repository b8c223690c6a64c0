package com.ralnoro.finserv.creditfraud.common.domain;

import com.ralnoro.finserv.common.util.HashCodeUtil;
import com.ralnoro.finserv.common.util.ObjectUtil;

import java.io.Serializable;
import java.util.Date;

/**
 * Ties a model to a node under a type code. Implementing Model.Types brings CHAMPION and
 * CHALLENGER into scope unqualified.
 */
public class MultiOrgModel implements Serializable, Model.Types
{

  private static final long serialVersionUID = 3257001055869940275L;

  /**
   * model type, champion or challenger
   */
  private String modelType; // not null
  /**
   * user id of user that created this mom
   */
  private String createUser;
  /**
   * date model was added to node
   */
  private Date dateCreated = new Date();


  /** reference to the model */
  private Model model;

  /** reference to the multiorg node that owns the model */
  private MultiOrgNodeImpl node;

  /**
   * Boolean indicating whether or not this object is deleted
   */
  private boolean deleted;

  /**
   * Starts with an empty ModelImpl, so getModel is non-null until setModel(null). modelType stays
   * null until it is set.
   */
  public MultiOrgModel()
  {
    model = new ModelImpl();
  }

  /**
   * Leaves node unset; dateCreated keeps its construction-time default.
   */
  public MultiOrgModel(ModelImpl model, String type, String user)
  {
    this.model = model;
    this.createUser = user;
    this.modelType = type;
  }

  public void setModelType(String modelType)
  {
    this.modelType = modelType;
  }

  public void setNode(MultiOrgNodeImpl node)
  {
    this.node = node;
  }

  /**
   * Returns the name of the user that created this model.
   * @return String
   */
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
    return dateCreated;
  }

  public void setCreateDate(Date date)
  {
    this.dateCreated = date;
  }

  /* Getters and setters for mapping of MultiOrgModel fields. */
  public String getModelType()
  {
    return modelType;
  }

  public MultiOrgNodeImpl getNode()
  {
    return node;
  }

  public Model getModel()
  {
    return model;
  }

  public void setModel(Model model)
  {
    this.model = model;
  }

  public boolean isDeleted()
  {
    return deleted;
  }

  public void setDeleted(boolean delete)
  {
    deleted = delete;
  }

  /**
   * Determine equivalence (using business key).
   * @param o object
   * @return boolean
   */
  public boolean equals(Object o)
  {
    // Only model and modelType count; node, user, date and the deleted flag do not. A set
    // therefore holds one entry per model and type pair. The other object's model type must be
    // non-null.
    boolean eq = o == this;
    if (!eq && o != null && o.getClass() == this.getClass())
    {
      MultiOrgModel mom = (MultiOrgModel) o;
      eq = ObjectUtil.equals(mom.getModel(), getModel()) && mom.getModelType().equals(getModelType());
    }
    return eq;
  }

  /**
   * Return number for collection use.
   * @return int
   */
  public int hashCode()
  {
    // Hashes the same two fields as equals, so equal entries land in the same bucket.
    int result = 23;
    result = HashCodeUtil.hash(result, getModel());
    result = HashCodeUtil.hash(result, getModelType());
    return result;
  }
}
