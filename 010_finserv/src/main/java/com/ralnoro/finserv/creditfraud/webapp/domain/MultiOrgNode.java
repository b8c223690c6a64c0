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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is MultiOrg Node Entity
 */
public class MultiOrgNode extends AbstractPersistedEntity {
	private final static Log log = LogFactory.getLog(MultiOrgNode.class);
    private static final long serialVersionUID = 3978423607200069936L;
    /**
     * Matches a leading or a trailing run of whitespace, so replaceAll with "" strips both ends of
     * a name at once.
     */
    private static final String TRIMMABLE_WHITESPACE = "^\\s*|\\s*$";
    /**
     * Each child's key is its parent's key plus one letter from this string, and the letter's
     * position here is its slot index. For example, a child of "AB" may get the key "ABC".
     */
    private static final String NODE_ADDRESS_KEYS = "ABCDEFGHIJKLMNOP";
    private static final int NODE_MAX_DEPTH = 6;
    /**
     * Children per parent are limited to one per letter, 16 here. This size also fixes the slots
     * array in getKeyForNode.
     */
    private static final int NODE_MAX_BREADTH = NODE_ADDRESS_KEYS.length();
    private Integer id;
    private String key;
    private String name;
    private int parentId;
    private boolean tranUseInd;
    private Set children;
    private int challengerPercentage;
    private long challengerModelId;
    private long championModelId;
    private long challengerSplitFieldId;
    private int version;
    private String lastUpdateUser;
    private String label;
    private boolean aboveTenantMOLevel;
    private String createUser;
    private Date dateCreated;
    private String lastModifiedUser;
    private Date lastModifiedDate;
    private List<MultiOrgModel> models;
    private Short lockVersion;
    private int tenantMultiOrgId;
    
    /**
     * A value of zero or below counts as unset, and getTenantMultiOrgId then falls back to this
     * node's own id.
     */
    public void setTenantMultiOrgId(int id){
    	tenantMultiOrgId = id;
    }
    
    public int getTenantMultiOrgId() {
		// When tenantMultiOrgId is not positive, id must be non-null, because the Integer is
		// unboxed here.
		return tenantMultiOrgId > 0?tenantMultiOrgId:this.id;
	}
    
    private MultiOrgService multiOrgService(){
    	// The service is fetched from the app registry on every call under the bean name
    	// "multiorgService", and the entity never holds it.
    	return (MultiOrgService)AppRegistryFactory.getAppRegistry().getBean("multiorgService");
    }
	
    /**
     * <p>
     * This constructor creates a default <code>MultiOrgNode</code> instance with no
     * information other than an empty hash set for holding the children.  The key
     * is not set.
     * </p>
     * @param autoKeySetOnDemand not used
     */
    public MultiOrgNode(boolean autoKeySetOnDemand) {
        tranUseInd = false;
        children = new HashSet();
        aboveTenantMOLevel = false;
        challengerSplitFieldId = -1;
    }

    /**
     * <p>
     * This constructor creates a default <code>MultiOrgNode</code> instance whose
     * key is derived from its parent and siblings, with an empty list of models.
     * </p>
     */
    public MultiOrgNode() {
        tranUseInd = false;
        aboveTenantMOLevel = false;
        setKey(getKeyForNode());
        challengerSplitFieldId = -1;
        challengerPercentage = 0;
        models = new ArrayList<MultiOrgModel>();
    }

    /**
     * <p>
     * This method returns the id of this <code>MultiOrgNode</code>.
     * </p>
     * @return the id of this <code>MultiOrgNode</code> as an <code>Integer</code>
     */
    @Override
    public Integer getId() {
        return id;
    }

    /**
     * <p>
     * This method sets the id of this <code>MultiOrgNode</code> to the specified
     * <code>Integer</code> object.
     * </p>
     * @param newId an <code>Integer</code> object to assign to be this
     * <code>MultiOrgNode</code> instance's id
     */
    public void setId(Integer newId) {
        id = newId;
    }

    /**
     * <p>
     * This method returns the key of this <code>MultiOrgNode</code>.
     * </p>
     * @return the key of this <code>MultiOrgNode</code> as a <code>String</code>
     */
    
    public String getKey() {
        return key;
    }

    /**
     * <p>
     * This method sets the key of this <code>MultiOrgNode</code> to the specified
     * <code>String</code> value.
     * </p>
     * @param newKey an <code>String</code> object to assign to be this
     * <code>MultiOrgNode</code> instance's key
     */
    public void setKey(String newKey) {
        key = newKey;
    }

    
    public String getName() {
        return name;
    }

    public void setName(String newName) {
        name = newName;
    }

    /**
     * Returns the label.
     * @return String
     */
    
    public String getLabel() {
        return label;
    }

    /**
     * Sets the label.
     * @param value The label to set
     */
    public void setLabel(String value) {
        label = value;
    }
    
    /**
     * Returns the aboveTenantMOLevel.
     * @return boolean
     */
    public boolean isAboveTenantMOLevel() {
        return aboveTenantMOLevel;
    }

    /**
     * Sets the aboveTenantMOLevel.
     * @param value The aboveTenantMOLevel to set
     */
    public void setAboveTenantMOLevel(boolean value) {
        aboveTenantMOLevel = value;
    }

    /**
     * Returns the tranUseInd.
     * @return boolean
     */
    public boolean isTranUseInd() {
        return tranUseInd;
    }

    /**
     * Sets the tranUseInd.
     * @param value The tranUseInd to set
     */
    public void setTranUseInd(boolean value) {
        tranUseInd = value;
    }
    
    /**
     * Returns the parentId.
     * @return int
     */
    public int getParentId() {
        return parentId;
    }

    /**
     * Sets the parentId.
     * @param value The parentId to set
     */
    public void setParentId(int value) {
        parentId = value;
    }
    
    /**
     * Returns the parent MultiOrgNode.
     * @return MultiOrgNode
     */
    public MultiOrgNode getParent() throws ServiceException {
        MultiOrgNode rval = null;
        // Both 0 and -1 mean "no parent"; in that case no service call is made and null is
        // returned.
        if ( (parentId != 0) && (parentId != -1) ) {
            rval = multiOrgService().getMultiOrgNode(new Integer(parentId));
        }
        return rval;
    }

    /**
     * Returns the challengerPercentage.
     * @return int
     */
    public int getChallengerPercentage() {
        return challengerPercentage;
    }

    /**
     * Sets the challengerPercentage.
     * @param value The challengerPercentage to set
     */
    public void setChallengerPercentage(int value) {
        challengerPercentage = value;
    }

    /**
     * Returns the challengerModelId.
     * @return long
     */
    public long getChallengerModelId() {
        return challengerModelId;
    }

    /**
     * Sets the challengerModelId.
     * @param value The challengerModelId to set
     */
    public void setChallengerModelId(long value) {
        challengerModelId = value;
    }

    /**
     * Returns the championModelId.
     * @return long
     */
    public long getChampionModelId() {
        return championModelId;
    }

    /**
     * Sets the championModelId.
     * @param value The championModelId to set
     */
    public void setChampionModelId(long value) {
        championModelId = value;
    }

    /**
     * Returns the challengerSplitFieldId.
     * @return long
     */
    public long getChallengerSplitFieldId() {
        return challengerSplitFieldId;
    }

    /**
     * Sets the challengerSplitFieldId.
     * @param value The challengerSplitFieldId to set
     */
    public void setChallengerSplitFieldId(long value) {
        challengerSplitFieldId = value;
    }

    /**
     * Returns the version.
     * @return int
     */
    public int getVersion() {
        return version;
    }

    /**
     * Sets the version.
     * @param value The version to set
     */
    public void setVersion(int value) {
        version = value;
    }

    /**
     * Returns the lastUpdateUser.
     * @return String
     */
    public String getLastUpdateUser() {
        return lastUpdateUser;
    }

    /**
     * Sets the lastUpdateUser.
     * @param value The lastUpdateUser to set
     */
    public void setLastUpdateUser(String value) {
        lastUpdateUser = value;
    }
    
    /**
     * Get the Create User Name
     * @return user name   
     */
    public String getCreateUser() {
        return createUser;
    }

    /**
     * Set the Create User Name
     * @param user
     */
    public void setCreateUser(String user) {
        createUser = user;
    }

    /**
     * Get the Create Date
     * @return date
     */
    public Date getCreateDate() {
        return dateCreated;
    }

    /**
     * Set the Create Date
     * @param date
     */
    public void setCreateDate(Date date) {
        dateCreated = date;
    }
    
    /**
     * Get the Latest Modified User Name
     * @return user name   
     */
    public String getLastModifiedUser() {
        return lastModifiedUser;
    }

    /**
     * Set the Latest Modified User Name
     * @param user
     */
    public void setLastModifiedUser(String user) {
        lastModifiedUser = user;
    }

    /**
     * Get the Latest Modified Date
     * @return date
     */
    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    /**
     * Set the Latest Modified Date
     * @param date
     */
    public void setLastModifiedDate(Date date) {
        lastModifiedDate = date;
    }

    /**
     * Returns the champion and challenger models, creating an empty list
     * if none is set.
     * @return List of MultiOrgModels
     */
    public List<MultiOrgModel> getModels() {
        // The list is created lazily, so getModels never returns null.
        if (models==null) {
            models = new ArrayList<MultiOrgModel>();
        }
        return models;
    }
    
    /**
     * Sets the champion and challenger models.
     * @param value The MultiOrgModels to set
     */
    public void setModels(List<MultiOrgModel> value) {
        models = value;
    }
    
    /**
     * @return the lockVersion
     */
    public Short getLockVersion() {
        return lockVersion;
    }

    /**
     * @param value the lockVersion to set
     */
    public void setLockVersion(Short value) {
        lockVersion = value;
    }

    /**
     * Convenience method for getting a model type.
     * Valid model types: <code>CHP, CHL</code>.
     * @param modelType The model type to retrieve (CHP or CHL).
     * @return The model of the given type or <code>null</code> if none is found.
     */
    public Model getModel(String modelType) {
        Model rval = null;
        if (this.getModels()!=null && this.getModels().size()!=0) {
            MultiOrgModel multiOrgModel = getMultiOrgModel(modelType);
            rval = (multiOrgModel != null) ? multiOrgModel.getModel():null;
        }
        return rval;
    }

    /**
     * Convenience method for setting a model type.
     * Valid model types: <code>CHP, CHL</code>.
     * @param model The model to set in the list of models.
     * @param modelType The model type to set (CHP or CHL).
     * @throws ServiceException if the modelType is invalid
     */
    public void setModel(Model model, String modelType) throws ServiceException {
        // A null or unknown type is rejected before the list is touched, because
        // "CHP".equals(null) is false.
        if (!isValidType(modelType)) {
            throw new ServiceException("Invalid model type: " + modelType);
        }
        
        MultiOrgModel multiOrgModel = new MultiOrgModel();
        multiOrgModel.setModelType(modelType);
        multiOrgModel.setModel(model);
        //remove existing model
        MultiOrgModel previous = getMultiOrgModel(modelType);
        // Removing the old entry first keeps at most one entry per type among those added through
        // this method. The new entry goes to the end of the list.
        if (previous != null) {
            models.remove(previous);
        }
        models.add(multiOrgModel);
        
    }
            
    //get model
    private MultiOrgModel getMultiOrgModel(String modelType) {
        // This returns the first entry of the given type that removeModel has not flagged deleted.
        // Every entry needs a non-null model type, because equals is called on it.
        MultiOrgModel rval = null;
        Iterator iterator = this.getModels().iterator();
        
        while (iterator.hasNext()) {
            MultiOrgModel multiOrgModel = (MultiOrgModel)iterator.next();
            if (multiOrgModel.getModelType().equals(modelType) && !multiOrgModel.isDeleted()) {
                rval = multiOrgModel; 
                break;
            }   
        }
        return rval;
    }

    //verify model type
    private boolean isValidType(String modelType) {
        return ("CHP".equals(modelType) || "CHL".equals(modelType));
    }

    /**
     * <p>
     * This method returns a set containing the children of this 
     * <code>MultiOrgNode</code>, creating an empty set if none is set.
     * </p>
     * @return a <code>Set</code> object containing the children of this
     * <code>MultiOrgNode</code>
     */
    
    public Set getChildren() {
    	getChildNodes();
        if (children == null) {
        	children = new HashSet();
        }
        return children;
    }
    
    /**
     * Sets the children of this <code>MultiOrgNode</code> instance to the given
     * set of objects.
     * @param items a <code>Set</code> object containing the new children for
     * this <code>MultiOrgNode</code>
     */
    public void setChildren(Set items) {
        children = items;
    }
    

    /**
     * <p>
     * This method returns a list containing the children of this 
     * <code>MultiOrgNode</code>.
     * </p>
     * @return a <code>List</code> object containing the children of this
     * <code>MultiOrgNode</code>
     */
    
    public List getChildNodes() {
    	// The caller gets a fresh copy, so changes to the returned list do not reach the children
    	// set. A null set yields an empty list.
    	List childNodes = new ArrayList();
        if (children != null) {
        	childNodes.addAll(children);
        }
        return childNodes;
    }
    
    /**
     * Java bean property for setChildNodes
     * @param nodeChildren <code>List</code> object containing the children of this
     */
    public void setChildNodes(List nodeChildren) {
        // Copying into a HashSet collapses duplicates and drops the list order. A null list throws
        // NullPointerException.
        children = new HashSet(nodeChildren);
    }	
    
    /**
     * <p>
     * This method adds the given child node to the set of children stored in 
     * this object.
     * </p>
     * @param child the child <code>MultiOrgNode</code> instance to add
     */
    public void addChild(MultiOrgNode child) {
    	if (getChildren() == null){
			children = new HashSet();
    	}
    	children.add(child);
    }

	/**
	 * Adds the child node to the current tenant mo node 
	 * @param child
	 * @param modifyUser
	 * @param modifyDate
	 */
	public void addChild(MultiOrgNode child, String modifyUser, Date modifyDate) {
		// Get the set of children
        Set children = getChildren();
        
        // Insert the child node
        children.add(child);

        // Set last modified info
        setLastModifiedDate(modifyDate); 
        // The modified user and date are stamped on this parent, not on the child.
        setLastModifiedUser(modifyUser);
        
        // parentId must be set before the key is computed, because getKeyForNode finds the parent
        // through it. This node's id must be non-null, since it is unboxed to int.
        child.setParentId(this.getId());
        // The key is built from the parent as loaded by the service for parentId, using that
        // parent's children. It is not built from the set this method just added to.
        child.setKey(child.getKeyForNode());
	}
    

    
     /**
     * <p>
     * This method returns a short description of this <code>MultiOrgNode</code>
     * instance suitable for using in debug logging.  It only uses the node's ID.
     * </p>
     * @return a short description of this node
     */
    public String getShortDescription() {
        // id must be non-null here.
        return "" + id.toString();
    }
    
    @Override
    public String toString() {
    	
        String rname = getName();
    	// A null name or key prints as "null". For example, name " Root ", key "A" and id 5 give
    	// "Root (A-5)".
    	rname = (rname == null) ? "null" : rname.replaceAll(TRIMMABLE_WHITESPACE, "");
    	String rkey  = getKey();
    	rkey  = (rkey == null)  ? "null" : rkey.trim();
    	String rid   = (getId() == null)  ? "null" : getId().toString();
        
        return (rname + " (" + rkey + "-" + rid + ")") ;
    }
	

    /**
     * <p>
     * This method returns the suitable key for this node.  It is used both during
     * the creation of the node and whenever the key must be set.
     * </p>
     * <p>
     * If the parent exists, the key is constructed from the parent's key and a
     * single character extracted from the available keys based on the children
     * already associated with the parent.
     * </p>
     * @return the suggested key for this node, based on its siblings in the tree
     * @throws RuntimeException when the parent cannot be retrieved.
     */
    private String getKeyForNode() {
        // Get parent key string if available
        MultiOrgNode parent = null;
		// A service failure is rethrown unchecked, so the no-argument constructor and addChild can
		// throw RuntimeException.
		try {
			parent = getParent();
		} catch (ServiceException e) {
			log.debug(e.getMessage());
			throw new RuntimeException(e);
		}
        
		// With no parent, the prefix is empty and the key is a single letter.
		String parentKey = (parent != null ? parent.getKey () : "" );
		
        // Retrieve sibling key set, which has access to parent
        Iterator iterator = 
            (parent != null ? parent.getChildren().iterator() : Collections.EMPTY_SET.iterator());
        boolean[] slots = new boolean[NODE_MAX_BREADTH];

        // Go through each child (i.e., excluding this own instance) to see which keys are used
        while (iterator.hasNext()) {
            MultiOrgNode sibling = (MultiOrgNode) iterator.next();
            // Identity, not equals, excludes this node, so recomputing an existing node's key does
            // not count its own letter as taken.
            if ( sibling == this ) {
                continue;
            }
            String key = sibling.getKey();
			// Each sibling key must be non-null, non-empty and end in one of the address letters.
			// Otherwise indexOf gives -1 and the array store throws.
			String indexChar = key.substring(key.length() - 1);
			int index = NODE_ADDRESS_KEYS.indexOf(indexChar);
			slots[index] = true;
        }

        // Iterate over all the slots to find a free one
        int i = 0;
        // The lowest free slot wins, so gaps are reused first. Siblings ending in A, B and D give
        // C.
        while ( ( i < slots.length ) && (slots[i])) {
            i++;
        }
        // With all 16 slots taken, i reaches 16 and substring(16, 17) throws
        // StringIndexOutOfBoundsException. A parent therefore holds at most 16 keyed children.
        return parentKey + NODE_ADDRESS_KEYS.substring(i,i+1);
    }

    /**
	 * Convenience method for getting a champion model.
	 * 
	 * @return The model or <code>null</code> if none is found.
	 */
    public Model getChampionModel() {
        Model rval = null;
        if (this.getModels()!=null && this.getModels().size()!=0) {
            // "CHP" is the champion type, so this matches getModel("CHP").
            MultiOrgModel multiOrgModel = getMultiOrgModel("CHP");
            rval = (multiOrgModel != null) ? multiOrgModel.getModel():null;
        }
        return rval;
    }
    
    /**
     * Adds the Tenant MO Model to the list.
     * @param model The model to set to the list of models.
     * @param multiOrgModelType champion or challenger
     * @param modifyUser
     * @param modifyDate
     */
    public void addModel(ModelImpl model, String multiOrgModelType, String modifyUser, Date modifyDate) {
        List<MultiOrgModel> models = this.getModels();
        
        MultiOrgModel mom = new MultiOrgModel(model, multiOrgModelType, modifyUser);
        // This appends without replacing, so a second entry of the same type can exist.
        // getMultiOrgModel then returns the earlier one, unless it is flagged deleted.
        models.add(mom);
    }
    
    public void removeModel(String modelType) {
        Iterator iterator = this.getModels().iterator();
        while (iterator.hasNext()) {
            MultiOrgModel momodel = (MultiOrgModel)iterator.next();
            if (momodel.getModelType().equals(modelType)) {
            	// The entry is only flagged, not removed; getModel and getChampionModel no longer
            	// return it. Only the first match is flagged.
            	momodel.setDeleted(true);
            	break;
            }
        }

    }

    
    
}
