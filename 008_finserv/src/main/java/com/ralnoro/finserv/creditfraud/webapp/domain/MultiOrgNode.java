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

/**
 * A node in the multi-org hierarchy, holding its key, parent, children and assigned models.
 */
@JsonAutoDetect
public class MultiOrgNode extends AbstractPersistedEntity {

    private static final Log log = LogFactory.getLog(MultiOrgNode.class);

    private static final long serialVersionUID = 3978423607200069936L;
    /**
     * Used with replaceAll in toString to strip leading and trailing whitespace only; inner spaces
     * are kept.
     */
    private static final String TRIMMABLE_WHITESPACE = "^\\s*|\\s*$";
    /**
     * Each letter addresses one child slot under a parent, so a node's key is its parent's key
     * plus one letter. For example, "ABC" is the third child of "AB".
     */
    private static final String NODE_ADDRESS_KEYS = "ABCDEFGHIJKLMNOP";
    private static final int NODE_MAX_DEPTH = 6;
    /**
     * A parent has at most 16 child slots. When all are taken, getKeyForNode throws
     * StringIndexOutOfBoundsException.
     */
    private static final int NODE_MAX_BREADTH = NODE_ADDRESS_KEYS.length();
    private static final String PREFIX_MULTI_ORG_CHARACTER = "_";

    private Integer id;
    private String key;
    private String name;
    /**
     * getParent treats both 0 and -1 as "no parent"; any other value is looked up through
     * multiOrgService.
     */
    private int parentId; // 0 or -1 if no parent
    // true if mult-org node Transaction Use indicator is set to YES
    // indicates whether mult org supports transactions or not
    private boolean tranUseInd = false; 
    private Set children; // child nodes
    private int challengerPercentage;
    private long challengerModelId;
    private long championModelId;
    private long challengerSplitFieldId = -1;
    private int version;
    private String lastUpdateUser;
    private String label;
    private boolean aboveTenantMOLevel = false;
    private String createUser;
    private Date dateCreated;
    private String lastModifiedUser;
    private Date lastModifiedDate;
    private List<MultiOrgModel> models;
    private Short lockVersion;
    private int tenantMultiOrgId; 

    // multi org id corresponding to multi org associated with this tenant
    public void setTenantMultiOrgId(int id) {
        tenantMultiOrgId = id;
    }
    
    // if tenant mult-org id is available, use it; otherwise use mult-org id 
    public int getTenantMultiOrgId() {
        // Falls back to id when tenantMultiOrgId is 0 or negative. id must then be set, since
        // unboxing a null Integer throws NullPointerException.
        return tenantMultiOrgId > 0 ? tenantMultiOrgId : id;
    }
    
    private MultiOrgService multiOrgService() {
    	return (MultiOrgService)AppRegistryFactory.getAppRegistry().getBean("multiorgService");
    }

    /**
     * Skips key generation and the model list, so models stays null until getModels creates it.
     */
    public MultiOrgNode(boolean flag) {
        this.children = new HashSet();
   	
    }

    /**
     * Constructor.
     */
    public MultiOrgNode() {
        
        super();
        
        // parentId is still 0 here, so getParent returns null without touching the service and
        // every new node gets key "A". addChild recomputes the key once the parent is known.
        this.setKey(this.getKeyForNode());
        this.challengerPercentage = 0;
        this.models = new ArrayList<MultiOrgModel>();
    }

    /**
     * Gets the id of this entity, which is also the primary key value.
     * @return Serializable the id of the persisted entity
     */
    @Override
    public Integer getId() {
        return this.id;
    }
    
    /** Sets the id for this persisted entity */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return this.key;
    }
    /**
     * @param key the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }
    /**
     * @return the name
     */
    public String getName() {
        return this.name;
    }
    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }
    /**
     * @return the label
     */
    public String getLabel() {
        return this.label;
    }
    /**
     * @param label the label to set
     */
    public void setLabel(String label) {
        this.label = label;
    }
    
    public boolean isAboveTenantMOLevel() {
        return this.aboveTenantMOLevel;
    }
    
    public void setAboveTenantMOLevel(boolean aboveTenantMOLevel) {
        this.aboveTenantMOLevel = aboveTenantMOLevel;
    }
    
    public boolean isTranUseInd() {
        return this.tranUseInd;
    }

    public void setTranUseInd(boolean tran_use_ind) {
        this.tranUseInd = tran_use_ind;
    }
    
    /**
     * @return the parentId
     */
    public int getParentId() {
        return this.parentId;
    }
    
    /**
     * @param parentId the parentId to set
     */
    public void setParentId(int parentId) {
        this.parentId= parentId;
    }
    
    /**
     * @return the parent node, or null if there is none
     * @throws ServiceException 
     */
    public MultiOrgNode getParent() throws ServiceException {
        return (this.parentId==0 || this.parentId==-1)
    		? null 
    		: multiOrgService().getMultiOrgNode(new Integer(this.parentId));
    }
    
    /**
     * @return the challengerPercentage
     */
    public int getChallengerPercentage() {
        return challengerPercentage;
    }
    /**
     * @param challengerPercentage the challengerPercentage to set
     */
    public void setChallengerPercentage(int challengerPercentage) {
        this.challengerPercentage = challengerPercentage;
    }
    /**
     * @return the challengerModelId
     */
    public long getChallengerModelId() {
        return challengerModelId;
    }
    /**
     * @param challengerModelId the challengerModelId to set
     */
    public void setChallengerModelId(long challengerModelId) {
        this.challengerModelId = challengerModelId;
    }
    /**
     * @return the championModelId
     */
    public long getChampionModelId() {
        return championModelId;
    }
    /**
     * @param championModelId the championModelId to set
     */
    public void setChampionModelId(long championModelId) {
        this.championModelId = championModelId;
    }
    
    /**
     * @return the challengerSplitFieldId
     */
    public long getChallengerSplitFieldId() {
        return challengerSplitFieldId;
    }
    /**
     * @param challengerSplitFieldId the challengerSplitFieldId to set
     */
    public void setChallengerSplitFieldId(long challengerSplitFieldId) {
        this.challengerSplitFieldId = challengerSplitFieldId;
    }
    
    /**
     * @return the version
     */
    public int getVersion() {
        return version;
    }
    
    
    /**
     * @param version the version to set
     */
    public void setVersion(int version) {
        this.version = version;
    }
    /**
     * @return the lastUpdateUser
     */
    public String getLastUpdateUser() {
        return lastUpdateUser;
    }
    /**
     * @param lastUpdateUser The lastUpdateUser to set.
     */
    public void setLastUpdateUser(String lastUpdateUser) {
        this.lastUpdateUser = lastUpdateUser;
    }
    

    /**
     * @return the createUser
     */
    public String getCreateUser() {
        return this.createUser;
    }

    /**
     * Sets the createUser for the entity
     * @param user the user that created this object
     */
    public void setCreateUser(String user) {
        this.createUser = user;
    }


    /**
     * Gets the create date for the entity
     * @return Date the date that this object was first persisted
     */
    public Date getCreateDate() {
        return this.dateCreated;
    }
    
    /**
     * Sets the create date for the entity
     * @param date the date that this object was created
     */
    public void setCreateDate(Date date) {
        this.dateCreated = date;
    }
    
    /**
     * Gets the lastModifiedBy setting for the entity.
     * @return String the user that last updated this object
     */
    public String getLastModifiedUser() {
        return this.lastModifiedUser;
    }

    /**
     * Sets the lastModifiedBy setting for the entity.
     * @param user the user that last updated this object
     */
    public void setLastModifiedUser(String user) {
        this.lastModifiedUser = user;
    }
    
    /**
     * Gets the last modification date for this entity.
     * @return Date the modified date of the persisted entity
     */
    public Date getLastModifiedDate() {
        return this.lastModifiedDate;
    }
    
    /**
     * Sets the last modification date for this entity.
     * @param date the modified date of the persisted entity
     */
    public void setLastModifiedDate(Date date) {
        this.lastModifiedDate = date;
    }
    
    /**
     * @return the models
     */
    @JsonIgnore
    public List<MultiOrgModel> getModels() {
        if (models == null) {
            models = new ArrayList<MultiOrgModel>();
        }
        return this.models;
    }
    /**
     * @param models the models to set
     */
    @JsonIgnore
    public void setModels(List<MultiOrgModel> models) {
        this.models = models;
    }
    
    public Short getLockVersion() {
        return this.lockVersion;
    }
    
    public void setLockVersion(Short value) {
        lockVersion = value;
    }
    
    /**
     * Retrieve model of given type, or null if no model of this type exists.
     * @param modelType
     */
    public Model getModel(String modelType) {
        // getModels never returns null, so only the size test can short-circuit.
        if (this.getModels() == null || this.getModels().size() == 0) {
            return null;
        }

      final MultiOrgModel obj = getMultiOrgModel(modelType);
      
      return (obj==null) ? null : obj.getModel();
      
    }
    
    /**
     * Set the model of the given type on the multi org node, replacing any existing one.
     * @param model
     * @throws ServiceException if type of model is not valid
     */
    @JsonIgnore
    public void setModel(Model model, String modelType) throws ServiceException {
        // Only "CHP" and "CHL" are accepted. A null type fails the check rather than throwing.
        if (!isValidType(modelType))
            throw new ServiceException("Invalid model type: " + modelType);
        
        MultiOrgModel obj = new MultiOrgModel();
        obj.setModelType(modelType);
        obj.setModel(model);
        
        //add new model and remove old one
        MultiOrgModel prev = getMultiOrgModel(modelType);
        // getMultiOrgModel went through getModels, so models is non-null here even after the
        // boolean constructor. Removing before adding keeps at most one entry per type.
        if (prev!=null) {
            models.remove(prev);
        }
        models.add(obj);
        
    }
    
    /**
     * Search for model of given type, or null if doesn't exist.
     * @param modelType
     * @return
     */
    @JsonIgnore
    private MultiOrgModel getMultiOrgModel(String modelType) {
        // Returns the first entry of the type that removeModel has not flagged deleted.
        MultiOrgModel rval = null;

        MultiOrgModel obj = null;
        Iterator moms = getModels().iterator();
        while (moms.hasNext()) {
            obj = (MultiOrgModel)moms.next();
            if (obj.getModelType().equals(modelType) && !obj.isDeleted()) {
                rval = obj;
                break;
            }
        }
        return rval;
    }
    
    /**
     * Verify input is a valid type.
     * @param modelType
     * @return
     */
    private boolean isValidType(String modelType) {
        return ("CHP".equals(modelType) || "CHL".equals(modelType)) ; 
    }

    /**
     * @return the children
     */
    @JsonIgnore
    public Set getChildren() {
        this.getChildNodes();
        // newly created objects may have a null set, so we have to initialize a new instance
        if (this.children == null) {
            this.children = new HashSet();
        }
        return this.children;
    }
    
    /**
     * @param items the children to set
     */
    @JsonIgnore
    public void setChildren(Set items) {
        this.children = items;
    }
    
    @JsonIgnore
    public List getChildNodes() {
        // Returns a copy, so changes to the list do not reach the children set. HashSet gives no
        // defined order.
        List childNodes = new ArrayList();
        
        if (children != null) {
            childNodes.addAll(this.children);
        }

        return childNodes;
    }
    
    @JsonIgnore
    public void setChildNodes(List childNodes) {
        // A null list throws NullPointerException, and entries equal to each other collapse to
        // one.
        this.children = new HashSet(childNodes);
    }
    
    @JsonIgnore
    public void addChild(MultiOrgNode node) {
        // getChildren creates the set on first use, so the add below always has a set.
        if (this.getChildren() == null) {
            this.children = new HashSet();
        }
        this.children.add(node);
    }
    
    @JsonIgnore
    public void addChild(MultiOrgNode child, String user, Date date) {

        Set children = this.getChildren();
        
        // add new child
        children.add(child);
        // change last modified
        this.setLastModifiedDate(date);
        // The parent id must be set before the key is generated, because getKeyForNode reads it
        // through getParent. The parent and its children are then fetched from multiOrgService by
        // this node's id, so this node needs a non-null id (unboxing) and the sibling slots come
        // from what that lookup returns.
        this.setLastModifiedUser(user);
        // point child to this tenant
        child.setParentId(this.getId()); 
        // generate key for child
        child.setKey(child.getKeyForNode());
    }
    
    public String getShortDescription() {
    	// Throws NullPointerException when id is not yet assigned.
    	return "" + id.toString();
    }
    
    @Override
    public String toString() {
        
        // Null-safe for name, key and id. For example, name " East ", key "AB" and id 7 give "East
        // (AB-7)".
        String name = this.getName();
        name = name == null ? "null" : name.replaceAll(TRIMMABLE_WHITESPACE, "");
        
        String key = this.getKey();
        key = key == null ? "null" : key.trim();

        String id = this.getId() == null ? "null" : this.getId().toString();
                
        return name + " (" + key + '-' + id + ")";
    }
    
    /**
     * Key is built from the parent's key followed by the first address letter
     * not already used by one of the node's siblings.
     * 
     * @return
     */
    private String getKeyForNode() {

        // get the key from the parent
        MultiOrgNode parent = null;
        try {
            parent = this.getParent();
        } catch (ServiceException e) {
            log.debug(e.getMessage());
            // Wrapped unchecked so the constructor can call this without declaring
            // ServiceException; the cause is logged only at debug level.
            throw new RuntimeException(e); 
        }
        String parentKey = (parent == null) ? "" : parent.getKey();

        // get the parent's children
        Iterator iterator = (parent == null) ? Collections.EMPTY_SET.iterator() : parent.getChildren().iterator();
        
        
        boolean[] slots = new boolean[NODE_MAX_BREADTH];
      
        while(iterator.hasNext()) {
            MultiOrgNode sibling = (MultiOrgNode) iterator.next();
            
            // Identity check, so recomputing a node's own key does not block its current slot.
            if (sibling == this)
                continue;
            
            String key = sibling.getKey();
            // Sibling keys must be non-empty and end in one of the address letters. An empty key
            // or a letter outside the table throws an index exception.
            String indexChar = key.substring(key.length() - 1);
            int index = NODE_ADDRESS_KEYS.indexOf(indexChar);
            
            slots[index] = true;
        }
               
        // Use the first slot that is free
        int i=0;
        // Worked example: parent "AB" with siblings "ABA" and "ABC" marks slots 0 and 2, so i
        // stops at 1 and the key is "ABB". Freed slots are reused.
        while (i < slots.length && slots[i] == true) { 
            i++;
        }
        
        return parentKey + NODE_ADDRESS_KEYS.substring(i,i+1);
    }

    /**
     * return champion model or null if none exists.
     * @return
     */
    @JsonIgnore
    public Model getChampionModel() {        
        if (this.getModels() == null || this.getModels().size() == 0) {
            return null;
        }
        
        // Same lookup as getModel("CHP").
        final MultiOrgModel obj = getMultiOrgModel("CHP");
        
        return obj!=null ? obj.getModel() : null;
    }

    @JsonIgnore
    public void addModel(ModelImpl model, String type, String user, Date timestamp) {
        
        final List<MultiOrgModel> models = this.getModels();
        
        // Unlike setModel, this does not check the type or replace an existing entry of the same
        // type. A second entry of one type is then shadowed by the first in getMultiOrgModel.
        MultiOrgModel mom = new MultiOrgModel(model, type, user);
        models.add(mom);
    }


    /**
     * @param type
     */
    public void removeModel(String type) {
        // Marks only the first matching entry as deleted and leaves it in the list.
        Iterator it = this.getModels().iterator();
        while (it.hasNext()) {
            MultiOrgModel mom = (MultiOrgModel)it.next();
            if (mom.getModelType().equals(type)) {
                mom.setDeleted(true);
                break;
            }
        }
    }
        
    
    public String getDisplayName() {
    	String underscores = StringUtils.repeat(PREFIX_MULTI_ORG_CHARACTER, 10);
        String key = this.getKey().trim(); 
        // Indents by key length minus one. For example, key "ABC" with label "East" gives "__East
        // (ABC)". Only 10 underscores exist, so a key longer than 11 characters throws, and a null
        // key throws on trim.
        String underscoresExact = key.length() > 0 ? underscores.substring(0,key.length() - 1) : "";
        
        StringBuilder builder = new StringBuilder();
        
        builder.append(underscoresExact);
        builder.append(this.getLabel());
        builder.append(" (");
        builder.append(key);
        builder.append(")");
        
        return builder.toString();
    }
}
