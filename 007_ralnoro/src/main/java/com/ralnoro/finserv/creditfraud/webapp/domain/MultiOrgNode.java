/*
 * Models one node in a tree of data organizations. Each node's key is its parent's key plus one
 * letter. A node also holds a soft-deletable list of typed models, its child nodes in memory, and
 * audit fields. Parent lookups go through the MultiOrgService bean taken from the application
 * registry, so key derivation and getParent need that registry in place. The JSON form is ordered
 * by the property annotation, and most other fields and getters carry JsonIgnore. Models are found
 * by type, replaced by setModel, and only flagged as deleted by removeModel.
 */
package com.ralnoro.finserv.creditfraud.webapp.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * A MultiOrgNode represents a grouping of rule sets assigned to a data
 * organization 
 */
@JsonAutoDetect
@JsonPropertyOrder({"version", "id", "key", "parentId", "tenantMultiOrgId", "displayName"})
public class MultiOrgNode extends AbstractPersistedEntity
{
   private static final Log log = LogFactory.getLog( MultiOrgNode.class );
   private static final long serialVersionUID = 3978423607200069936L;
   // Matches a run of whitespace at the start or at the end of a string, so replaceAll strips both
   // ends.
   private static final String TRIMMABLE_WHITESPACE = "^\\s*|\\s*$";
   // Each letter names one child slot under a parent. A key is the parent's key plus one of these
   // letters, so the key's length equals the node's depth, with a root having one letter.
   private static final String NODE_ADDRESS_KEYS = "ABCDEFGHIJKLMNOP";
   private static final int NODE_MAX_DEPTH = 6;
   // Sixteen, one slot per letter of the key alphabet.
   private static final int NODE_MAX_BREADTH = NODE_ADDRESS_KEYS.length();
   // Used to indent the display name, one character per level below the root.
   private static final String PREFIX_MULTI_ORG_CHARACTER = "_";

   // The version of this node when retrieved in a JSON representation
   @JsonProperty("version") private int restSchemaVersion = 1;
   private Integer id;
   private String key;
   // A value of 0 or -1 means the node has no parent, as checked in getParent.
   private int parentId;
   private int tenantMultiOrgId;

   @JsonIgnore private String label;
   @JsonIgnore private String name;
   @JsonIgnore private boolean tranUseInd = false;
   @JsonIgnore private Set children;
   @JsonIgnore private int challengerPercentage;
   @JsonIgnore private long challengerModelId;
   @JsonIgnore private long championModelId;
   @JsonIgnore private long challengerSplitFieldId = -1;
   @JsonIgnore private int version;
   @JsonIgnore private String lastUpdateUser;
   @JsonIgnore private boolean aboveTenantMOLevel = false;
   @JsonIgnore private String createUser;
   @JsonIgnore private Date dateCreated;
   @JsonIgnore private String lastModifiedUser;
   @JsonIgnore private Date lastModifiedDate;
   // Each entry pairs a model with a type, and entries flagged deleted stay in the list.
   @JsonIgnore private List<MultiOrgModel> models;
   @JsonIgnore private Short lockVersion;

   public void setTenantMultiOrgId(int tenantMultiOrgId) {
      this.tenantMultiOrgId = tenantMultiOrgId;
   }

   public int getTenantMultiOrgId() {
      // A tenant id of 0 or less falls back to this node's own id, or is returned as stored when
      // no id is set yet.
      return tenantMultiOrgId > 0 || id == null ? tenantMultiOrgId : id;
   }
   // Looks up the service bean on every call and does not cache it.
   private MultiOrgService multiOrgService()
   {
      return (MultiOrgService)AppRegistryFactory.getAppRegistry().getBean( "multiorgService" );
   }
   // Only the child set is created here. The key stays null, and the model list is created later
   // on first use by getModels.
   public MultiOrgNode(boolean synchedFromNetwork)
   {
      children = new HashSet();
   }
   // parentId is still 0 here, so getParent returns null without a service call. The sibling
   // iterator is empty, and the key becomes the empty parent key plus the first letter, which is
   // "A".
   public MultiOrgNode()
   {
      this.setKey(getKeyForNode());
      this.challengerPercentage = 0;
      this.models = new ArrayList<MultiOrgModel>();
   }

   public Integer getId()
   {
      return id;
   }

   public void setId(Integer id)
   {
      this.id = id;
   }
   public String getKey()
   {
      return key;
   }
   public void setKey(String key)
   {
      this.key = key;
   }

    @JsonIgnore
    public String getName() {
      return name;
   }

    public void setName(String name)
    {
      this.name = name;
   }

    @JsonIgnore
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @JsonIgnore
   public boolean isAboveTenantMOLevel()
   {
      return aboveTenantMOLevel;
   }
   public void setAboveTenantMOLevel(boolean aboveTenantMOLevel)
   {
      this.aboveTenantMOLevel = aboveTenantMOLevel;
   }

    @JsonIgnore
   public boolean isTranUseInd()
   {
      return tranUseInd;
   }
   public void setTranUseInd(boolean tranUseInd)
   {
      this.tranUseInd = tranUseInd;
   }
   public int getParentId() {return parentId;}
   public void setParentId(int parentId) {this.parentId = parentId;}

    @JsonIgnore
   public MultiOrgNode getParent() throws ServiceException {
      MultiOrgNode parent = null;
      // Both 0 and -1 mean no parent, so no service lookup is made and null is returned.
      if (parentId != 0 && parentId != -1) {
         parent = multiOrgService().getMultiOrgNode(new Integer(parentId));
      }
      return parent;
   }

    @JsonIgnore
   public int getChallengerPercentage()
   {
      return challengerPercentage;
   }
   public void setChallengerPercentage(int challengerPercentage)
   {
      this.challengerPercentage = challengerPercentage;
   }

    @JsonIgnore
   public long getChallengerModelId()
   {
      return challengerModelId;
   }
   public void setChallengerModelId(long challengerModelId)
   {
      this.challengerModelId = challengerModelId;
   }

    @JsonIgnore
   public long getChampionModelId()
   {
      return championModelId;
   }
   public void setChampionModelId(long championModelId)
   {
      this.championModelId = championModelId;
   }

    @JsonIgnore
   public long getChallengerSplitFieldId()
   {
      return challengerSplitFieldId;
   }
   public void setChallengerSplitFieldId(long challengerSplitFieldId)
   {
      this.challengerSplitFieldId = challengerSplitFieldId;
   }

    @JsonIgnore
   public int getVersion()
   {
      return version;
   }
   public void setVersion(int version)
   {
      this.version = version;
   }

    @JsonIgnore
   public String getLastUpdateUser()
   {
      return lastUpdateUser;
   }
   public void setLastUpdateUser(String lastUpdateUser)
   {
      this.lastUpdateUser = lastUpdateUser;
   }

    @JsonIgnore
   public String getCreateUser()
   {
      return createUser;
   }
   public void setCreateUser(String user)
   {
      this.createUser = user;
   }

    @JsonIgnore
   public Date getCreateDate()
   {
      return dateCreated;
   }
   public void setCreateDate(Date date)
   {
      this.dateCreated = date;
   }

    @JsonIgnore
   public String getLastModifiedUser()
   {
      return lastModifiedUser;
   }
   public void setLastModifiedUser(String user)
   {
      this.lastModifiedUser = user;
   }

    @JsonIgnore
   public Date getLastModifiedDate()
   {
      return lastModifiedDate;
   }
   public void setLastModifiedDate(Date date)
   {
      this.lastModifiedDate = date;
   }

    @JsonIgnore
    public List<MultiOrgModel> getModels() {
       // The list is created lazily, so callers never get null even after a constructor that
       // skipped it.
       if (this.models == null) {
          this.models = new ArrayList<MultiOrgModel>();
       }
       return this.models;
    }

    @JsonIgnore
    public void setModels(List<MultiOrgModel> models) {
       this.models = models;
    }

    @JsonIgnore
    public Short getLockVersion() {
       return lockVersion;
    }

    public void setLockVersion(Short value) {
       lockVersion = value;
    }

   @JsonIgnore
    public Model getModel(String modelType) {
       Model rval = null;
       // getModels never returns null, so this check only guards against an empty list.
       if (getModels() != null && getModels().size() != 0) {
          MultiOrgModel obj = this.getMultiOrgModel(modelType);
          if (obj != null) {
             rval = obj.getModel();
          }
       }
       return rval;
    }

    @JsonIgnore
    public void setModel(Model model, String modelType) throws ServiceException {
       if (!this.isValidType(modelType)) {
          throw new ServiceException("Invalid model type: " + modelType);
       }
       MultiOrgModel obj = new MultiOrgModel();
       obj.setModelType(modelType);
       obj.setModel(model);
       // getMultiOrgModel goes through getModels, which creates the list if needed. That makes the
       // direct use of this.models below safe from null.
       MultiOrgModel prev = this.getMultiOrgModel(modelType);
       if (prev != null) {
          // At most one live entry per type is kept, and the newest one is appended at the end.
          this.models.remove(prev);
       }
       this.models.add(obj);
    }

    @JsonIgnore
    private MultiOrgModel getMultiOrgModel(String modelType) {
       MultiOrgModel rval = null;
       for (Object element : this.getModels()) {
          MultiOrgModel obj = (MultiOrgModel)element;
          // Entries flagged deleted are skipped, so a soft-deleted model is never returned as the
          // current one.
          if (obj.getModelType().equals(modelType) && !obj.isDeleted()) {
             rval = obj;
             break;
          }
       }
       return rval;
    }

    @JsonIgnore
    private boolean isValidType(String modelType) {
       // Only these two type codes are accepted; any other type makes setModel throw
       // ServiceException.
       return "CHP".equals(modelType) || "CHL".equals(modelType);
    }

    @JsonIgnore
   public Set getChildren()
   {
      this.getChildNodes();
      // The set is created lazily, so this method never returns null.
      if (children == null)
      {
         children = new HashSet();
      }
      return children;
   }

    @JsonIgnore
   public void setChildren(Set items)
   {
      children = items;
   }

    @JsonIgnore
   public List getChildNodes()
   {
      // Returns a new list, so changing it does not change the child set. The order follows the
      // HashSet and is not fixed.
      List childNodes = new ArrayList();
      if (children != null)
         childNodes.addAll(children);
      return childNodes;
   }

    @JsonIgnore
    public void setChildNodes(List childNodes)
    {
        // Copies into a set, so duplicate entries in the list collapse to one child.
        children = new HashSet(childNodes);
    }

   /**
    * Add a node to the in memory list of child nodes
    *
    * @param node -- the node to add to the children list
    */
    @JsonIgnore
   public void addChild(MultiOrgNode node)
   {
      if (getChildren() == null)
      {
         children = new HashSet();
      }
      children.add(node);
   }

    @JsonIgnore
   public void addChild(MultiOrgNode child, String user, Date date)
   {
      Set children = getChildren();
      children.add(child);
      setLastModifiedDate(date);
      setLastModifiedUser(user);
      // The parent id must be set before the key is computed, because getKeyForNode reads parentId
      // to find the parent. This node's id must be non-null, or unboxing it throws. The key is
      // then derived from the parent as the service returns it, with that parent's own children.
      child.setParentId(getId());
      child.setKey(child.getKeyForNode());
   }

   /**
    * Returns a small string to describe a node.
    */
    @JsonIgnore
   public String getShortDescription()
   {
      // Throws NullPointerException when the id has not been set yet.
      return ((Object)id).toString();
   }

   public String toString()
   {
      String name = this.getName();
      name = name == null ? "null" : name.replaceAll(TRIMMABLE_WHITESPACE, "");
      String key = this.getKey();
      key = key == null ? "null" : key.trim();
      String id = this.getId() == null ? "null" : this.getId().toString();
      // For example, name "  East ", key "AB" and id 7 give "East (AB-7)"; a missing part prints
      // as "null".
      return name + " (" + key + "-" + id + ")";
   }

   // Picks the first letter not already used as the last character of a sibling's key. For
   // example, a parent "AB" with children "ABA" and "ABC" fills slots 0 and 2, so the loop stops
   // at 1 and returns "ABB". Gaps left by removed siblings are reused.
   private String getKeyForNode()
   {
      MultiOrgNode parent = null;
      try {
         parent = this.getParent();
      } catch (ServiceException e) {
         log.debug(e.getMessage());
         // The checked exception is wrapped in a RuntimeException, so a failed parent lookup
         // propagates out of constructors and addChild.
         throw new RuntimeException(e);
      }
      String parentKey = parent != null ? parent.getKey() : "";
      Iterator iterator = parent != null ? parent.getChildren().iterator() : Collections.EMPTY_SET.iterator();
      boolean[] slots = new boolean[NODE_MAX_BREADTH];
      while(iterator.hasNext())
      {
         MultiOrgNode sibling = (MultiOrgNode)iterator.next();
         // The comparison is by identity, so a node already in its parent's set does not block its
         // own letter when its key is recomputed.
         if(sibling != this)
         {
            String key = sibling.getKey();
            String indexChar = key.substring(key.length() - 1);
            int index = NODE_ADDRESS_KEYS.indexOf(indexChar);
            slots[index] = true;
         }
      }
      int i;
      // If all sixteen slots are used, i ends at 16 and the substring call throws
      // StringIndexOutOfBoundsException.
      for (i = 0; i < slots.length && slots[i]; i++){}
      return parentKey + NODE_ADDRESS_KEYS.substring(i, i + 1);
   }


   /**
    * Utility method for fetching the champion model for an organization
    *
    * @return the champion model for an organization, or null if one doesn't exist
    */
   @JsonIgnore
   public Model getChampionModel() {
      return this.getModel("CHP");
   }


   /**
    * Adds a new Model object to the list of models
    *
    * @param model              the new model to be added
    * @param type               the new model's type
    * @param user               the name of the user adding the model
    * @param timestamp          the time the model was made
    */
   @JsonIgnore
   public void addModel(ModelImpl model, String type, String user, Date timestamp) {
      List<MultiOrgModel> models = this.getModels();
      // Appends without replacing a live entry of the same type, unlike setModel.
      MultiOrgModel mom = new MultiOrgModel(model, type, user);
      models.add(mom);
   }

   /**
    * Sets a specific model as deleted
    * @param type model type of the row to be deleted
    */
   public void removeModel(String type) {
      Iterator iterator = getModels().iterator();
      while (iterator.hasNext()) {
          MultiOrgModel mom = (MultiOrgModel)iterator.next();
          // Stops at the first entry of the type, whether or not it is already flagged deleted.
          // The entry stays in the list and is only hidden from getMultiOrgModel.
          if (mom.getModelType().equals(type)) {
              mom.setDeleted(true);
              break;
          }
      }
  }


    /**
     * Returns the name used in the RuleSets tree.
     * Appends the organization label as well as the organization key.
     *
     * @return the ruleset node's name
     */
    public String getDisplayName() {

        // construct the indent as one underscore per character after the first in
        // the key

        String underscores = StringUtils.repeat(PREFIX_MULTI_ORG_CHARACTER,10);
        String key = getKey().trim();
        // For example, key "AB" gives one underscore, so the name reads "_" + label + " (AB)". A
        // root key such as "A" gets no indent.
        String underscoresExact = key.length() > 0 ? underscores.substring(0,key.length() - 1) : "";

        StringBuilder builder = new StringBuilder();
        // add indent and formatting around the key in parens
        builder.append(underscoresExact);
        builder.append(getLabel());
        builder.append(" (");
        builder.append(key);
        builder.append(")");

        return builder.toString();
    }
}
