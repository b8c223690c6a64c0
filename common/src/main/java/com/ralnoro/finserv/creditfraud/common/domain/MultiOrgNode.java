package com.ralnoro.finserv.creditfraud.common.domain;

import com.ralnoro.finserv.common.service.ServiceException;

import java.util.Date;
import java.util.List;

/**
 * Node of the multi-organization hierarchy. In MultiOrgNodeImpl the key is the parent's key plus
 * one address character.
 */
public interface MultiOrgNode
{

  public abstract String getName();

  /**
   * MultiOrgNodeImpl returns the id as text here, not the name.
   */
  public abstract String getShortDescription();

  /**
   * Return database Id with MultiOrgNode.
   * @return Integer
   */
  public abstract Integer getId();

  /**
   * Return Key for this multiOrg node.
   * @return String
   */
  public abstract String getKey();

  /**
   * Return parent node for this node.
   * @return MultiOrgNode
   */
  public abstract MultiOrgNode getParent();

  /**
   * Return child node container for this node.
   * @return List
   */
  public abstract List getChildNodes();


  /**
   * Return name of user that created this node.
   * @return String
   */
  public abstract String getCreateUser();

  /**
   * Return date on which node was created.
   * @return Date
   */
  public abstract Date getCreateDate();

  /**
   * Return user that last modified this node.
   * @return String
   */
  public abstract String getLastModifiedUser();

  /**
   * Return date on which node was lastModified.
   * @return Date
   */
  public abstract Date getLastModifiedDate();

  /**
   * Return percentage of records that will be
   * run against the current challenger model
   */
  public abstract Short getChallengerPercentage();

  /**
   * Set the percentage of records to run against challenger model.
   * @param factor Short
   */
  public abstract void setChallengerPercentage(Short factor);

  /**
   * Return use indicator for this node. Yes (true) or No
   * (false) that this node defines an 'area of interest
   * on which one should focus' for analysis purposes.
   */
  public abstract boolean getTransactionUseIndicator();

  /**
   * Set use indicator for this node.
   * @param useIndicator boolean
   */
  public abstract void setTransactionUseIndicator(boolean useIndicator);

  /**
   * Set model for this node.
   * @param model Model
   * @param type String (type of model to set, see Model.Types)
   */
  public abstract void setModel(Model model, String type)
    throws ServiceException;

  /**
   * Return model for this node.
   * @return Model
   * @param type String (type of model to get)
   */
  public abstract Model getModel(String type);

  /**
   * MultiOrgNodeImpl only stores this value; no version check happens inside the node.
   */
  public void setLockVersion(Short value);

  public Short getLockVersion();

}
