package com.ralnoro.finserv.creditfraud.common.domain;

import com.ralnoro.finserv.common.service.ServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Class used to represent multi-organization hierarchy nodes.
 */
public class MultiOrgNodeImpl extends AbstractPersistedEntity
  implements MultiOrgNode
{

  /**
   * List of addresses for nodes
   */
  private static final String NODE_ADDRESS_KEYS = "ABCDEFGHIJKLMNOP";

  /**
   * Maximum depth of hierarchy (including apex)
   */
  private static final int NODE_MAX_DEPTH = 6;

  /**
   * Maximum breadth of hierarchy (number of 'leaves' per node)
   */
  private static final int NODE_MAX_BREADTH = NODE_ADDRESS_KEYS.length();

  private static final long serialVersionUID = 3978423607200069936L;

  /**
   * Database identifier for MultiOrgNodeImpl (required).
   */
  private Integer id;

  /**
   * Name for this node (required).
   */
  private String name;

  /**
   * Key (address) for this node  (required).
   * Maximum of 6 entities including this one, each entity is 1 of 16 possible
   * characters thus yielding a max breadth (# of children) of 16 per node.
   */
  private String key;

  /**
   * Reference to parent node for this node.
   */
  private MultiOrgNode parent;

  /**
   *  Name of user that created this node  (required).
   */
  private String createUser;

  /**
   * Date on which node was created (required).
   */
  private Date dateCreated;

  /**
   * User that made most recent modification.
   */
  private String lastModifiedUser;

  /**
   * Date of last modification.
   */
  private Date lastModifiedDate;

  /**
   * Collection of children for this node.
   */
  private Set children;

  /**
   * Collection of models for this node.
   */
  private Set models;

  /** cannot delete record with lock version less than current value */
  private Short lockVersion;

  /**
   * Percent of transactions that
   * are to be processed by challenger model for this node.
   */
  private Short challengerPercentage;

  /**
   *  Indicates for this Multi-organizational structure
   *  of this node whether or not transactions are used
   *  in analysis (1=true). By default a transaction is not
   *  used (value of this flag is false). If a
   *  given node is to be included (because it is an
   *  'area of interest on which one should focus'
   *  then it is not only specified with the 'include'
   *  flag, but is also assigned to every parent node
   *  which contains this node. (true).
   */
  private boolean tranUseIndicator;

  /**
   * Constructor for new MultiOrgNodeImpl objects.
   */
  public MultiOrgNodeImpl()
  {
    // No parent exists yet, so the key starts as "A". addChild recomputes it once a parent is set.
    setKey(getKeyForNode());
    challengerPercentage = new Short((short) 0);
    models = new HashSet();
  }

  public Short getChallengerPercentage()
  {
    return challengerPercentage;
  }

  public void setChallengerPercentage(Short percent)
  {
    challengerPercentage = percent;
  }

  public Model getModel(String modelType)
  {
    if (models == null || models.size() == 0)
    {
      return null;
    }
    MultiOrgModel obj = getMultiOrgModel(modelType);
    return obj != null ? obj.getModel() : null;
  }

  public Model getChampionModel()
  {
    if (models == null || models.size() == 0)
    {
      return null;
    }
    MultiOrgModel obj = getMultiOrgModel(Model.Types.CHAMPION);
    return obj != null ? obj.getModel() : null;
  }

  /**
   * Reads the models field directly, so it must be non-null, and every entry needs a non-null
   * type. With several entries of one type, the first in HashSet iteration order wins.
   */
  private MultiOrgModel getMultiOrgModel(String modelType)
  {
    MultiOrgModel rval = null;
    Iterator iter = models.iterator();
    while (iter.hasNext())
    {
      MultiOrgModel obj = (MultiOrgModel) iter.next();
      if (obj.getModelType().equals(modelType) && !obj.isDeleted())
      {
        rval = obj;
        break;
      }
    }
    return rval;
  }

  public boolean getTransactionUseIndicator()
  {
    return tranUseIndicator;
  }

  private boolean isValidType(String modelType)
  {
    return Model.Types.CHAMPION.equals(modelType)
        || Model.Types.CHALLENGER.equals(modelType);
  }

  /**
   * Replaces any entry of the same type. The new entry has no node or createUser, and its date is
   * the call time.
   */
  public void setModel(Model model, String modelType)
    throws ServiceException
  {
    if (!isValidType(modelType))
    {
      throw new ServiceException("Invalid model type: " + modelType);
    }
    MultiOrgModel obj = new MultiOrgModel();
    obj.setModelType(modelType);
    obj.setModel(model);
    MultiOrgModel prev = getMultiOrgModel(modelType);
    if (prev != null)
    {
      // Must come before the add. Entries are equal only for the same model and type, so a
      // different model would otherwise leave two entries of this type.
      models.remove(prev);
    }
    models.add(obj);
  }

  public void setTransactionUseIndicator(boolean value)
  {
    tranUseIndicator = value;
  }

  public Short getLockVersion()
  {
    return lockVersion;
  }

  public void setLockVersion(Short value)
  {
    lockVersion = value;
  }

  public Integer getId()
  {
    return id;
  }

  /**
   * Set database identifier for node.
   * @param id Integer
   */
  public void setId(Integer id)
  {
    this.id = id;
  }

  public String getKey()
  {
    return key;
  }

  /**
   * Set the key for this node. Key is a series of
   * generation designations concatenated together.
   * There are NODE_MAX_BREADTH characters to choose from.
   * @param key String
   */
  public void setKey(String key)
  {
    this.key = key;
  }

  public MultiOrgNode getParent()
  {
    return parent;
  }

  public void setParent(MultiOrgNode node)
  {
    parent = node;
  }

  public String getCreateUser()
  {
    return createUser;
  }

  public void setCreateUser(String user)
  {
    createUser = user;
  }

  public Date getCreateDate()
  {
    return dateCreated;
  }

  public void setCreateDate(Date date)
  {
    dateCreated = date;
  }

  public String getLastModifiedUser()
  {
    return lastModifiedUser;
  }

  public void setLastModifiedUser(String user)
  {
    lastModifiedUser = user;
  }

  public Date getLastModifiedDate()
  {
    return lastModifiedDate;
  }

  public void setLastModifiedDate(Date date)
  {
    lastModifiedDate = date;
  }

  public String getName()
  {
    return name;
  }

  /**
   * Set name for this node.
   * @param name String
   */
  public void setName(String name)
  {
    this.name = name;
  }

  /**
   * Return a set of children for this node.
   * @return Set, collection of MultiOrgNodeImpl object nodes
   */
  public Set getChildren()
  {
    // Created lazily so callers can add children without a null check.
    if (children == null)
    {
      children = new HashSet();
    }
    return children;
  }

  public List getChildNodes()
  {
    // Returns a copy in HashSet order; changing the list does not change the children.
    List childNodes = new ArrayList();
    childNodes.addAll(getChildren());
    return childNodes;
  }

  /**
   * Set the container for the children of this node.
   * @param items Set
   */
  public void setChildren(Set items)
  {
    // Keeps the caller's set itself, so later changes to it show up here.
    this.children = items;
  }

  public void setChildNodes(List childNodes)
  {
    // Copies into a new set, so duplicate list entries collapse into one.
    children = new HashSet(childNodes);
  }

  /**
   * Add a new child node.
   * @param child MultiOrgNodeImpl
   * @param user String
   * @param date Date
   */
  public void addChild(MultiOrgNodeImpl child, String user, Date date)
  {
    Set children = getChildren();
    children.add(child);
    setLastModifiedDate(date);
    setLastModifiedUser(user);
    // The parent must be set before the key below is computed, because getKeyForNode reads it. The
    // child is already in the set at that point and is skipped as its own sibling.
    child.setParent(this);
    //assign the child's key
    child.setKey(child.getKeyForNode());
  }

  /**
   * Remove child from this node.
   * @param child MultiOrgNodeImpl
   * @param user String
   * @param date Date
   * @return boolean, true if removed
   */
  public boolean removeChild(MultiOrgNodeImpl child, String user, Date date)
  {
    // The removed child keeps its key. Its last character becomes free for the next child added
    // here.
    boolean removed = getChildren().remove(child);
    if (removed)
    {
      setLastModifiedDate(date);
      setLastModifiedUser(user);
      child.setParent(null);
    }
    return removed;
  }

  public Set getModels()
  {
    if (models == null)
    {
      models = new HashSet();
    }
    return models;
  }

  /**
   * Set collection of models for this node.
   * @param models Set
   */
  public void setModels(Set models)
  {
    this.models = models;
  }

  /**
   * Return List of models.
   * @return List
   */
  public List getModelList()
  {
    // Reads the field directly rather than through getModels(), so models must be non-null.
    return new ArrayList(models);
  }

  /**
   * Set models for this node.
   * @param models List
   */
  public void setModelList(List models)
  {
    this.models = new HashSet(models);
  }

  /**
   * Unlike setModel, an existing entry of the same type is not removed. Adding the same model and
   * type again leaves the set unchanged.
   */
  public void addModel(ModelImpl model, String type, String user, Date timestamp)
  {
    Set models = getModels();
    MultiOrgModel mom = new MultiOrgModel(model, type, user);
    models.add(mom);
  }

  /**
   * Only flags the first matching entry as deleted. The entry stays in the set, but getModel no
   * longer returns it.
   */
  public void removeModel(String type)
  {
    Iterator iterator = getModels().iterator();
    while (iterator.hasNext())
    {
      MultiOrgModel mom = (MultiOrgModel) iterator.next();
      if (mom.getModelType().equals(type))
      {
        mom.setDeleted(true);
        break;
      }
    }
  }

  /**
   * short user friendly description of this object
   * @return String of this objects short description
   */
  public String getShortDescription()
  {
    return "" + id;
  }

  /**
   * Matches leading or trailing whitespace, for use with replaceAll.
   */
  private static final String TRIMMABLE_WHITESPACE = "^\\s*|\\s*$";

  /*
   * @see java.lang.Object#toString()
   */
  public String toString()
  {
    String name = getName();
    // Name " East ", key "AB" and id 7 give "East (AB-7)".
    name = name == null ? "null" : name.replaceAll(TRIMMABLE_WHITESPACE, "");
    String key = getKey();
    key = key == null ? "null" : key.trim();
    return name + " (" + key + "-" + getId() + ")";
  }

  /**
   * Compute the key for this node: the parent's key plus the first
   * address character not used by a sibling.
   * @return String
   */
  private String getKeyForNode()
  {
    MultiOrgNodeImpl parent = (MultiOrgNodeImpl) getParent();
    String parentKey = parent != null ? parent.getKey() : "";
    // A node with no parent gets key "A", since no slots are taken.
    Iterator iterator = parent != null ? parent.getChildren().iterator()
      : Collections.EMPTY_SET.iterator();
    // One slot per character of NODE_ADDRESS_KEYS; a slot is true when a sibling's key ends in
    // that character.
    boolean[] slots = new boolean[NODE_MAX_BREADTH];
    while (iterator.hasNext())
    {
      MultiOrgNodeImpl sibling = (MultiOrgNodeImpl) iterator.next();
      // Skips this node, which addChild has already put in the parent's set, so its provisional
      // key does not block a slot.
      if (sibling != this)
      {
        String key = sibling.getKey();
        String indexChar = key.substring(key.length() - 1);
        // Every sibling key must be non-null and end in a character of NODE_ADDRESS_KEYS.
        // Otherwise indexOf gives -1 and the array access throws.
        int index = NODE_ADDRESS_KEYS.indexOf(indexChar);
        slots[index] = true;
      }
    }
    int i = 0;
    while (i < slots.length && slots[i])
    {
      i++;
    }
    // Parent "AB" with siblings ending in A and C gives i = 1 and key "ABB". With all 16 slots
    // taken, i is 16 and substring throws StringIndexOutOfBoundsException.
    return parentKey + NODE_ADDRESS_KEYS.substring(i, i + 1);
  }

}
