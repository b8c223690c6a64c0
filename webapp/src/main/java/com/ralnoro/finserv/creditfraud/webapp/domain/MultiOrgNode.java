package com.ralnoro.finserv.creditfraud.webapp.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.mapper.builder.MultiOrgBuilder;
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
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Domain object for the mult_org table in database.
 *
 * The key identifies a node by its position in the tree: the parent's key followed by one
 * letter for the node's slot among its siblings.  It is not durable when a node is moved.
 *
 */
@JsonAutoDetect
@JsonPropertyOrder({"version","id","key","parentId","tenantMultiOrgId","displayName"})
public class MultiOrgNode extends AbstractPersistedEntity
{

	private static final Log log = LogFactory.getLog(MultiOrgNode.class);
	
	public static final transient MultiOrgBuilder newBuilder =  MultiOrgBuilder.aMultiOrg();

	@JsonProperty ("version")
	private int restSchemaVersion =1;

	private static final long serialVersionUID = 3978423607200069936L;

	// Matches leading or trailing whitespace, so replaceAll with "" trims both ends.
	private static final String TRIMMABLE_WHITESPACE = "^\\s*|\\s*$";
	
	// Each letter is one sibling slot, so a parent can hold at most 16 addressed children.
	private static final String NODE_ADDRESS_KEYS = "ABCDEFGHIJKLMNOP";
	
	private static final int NODE_MAX_DEPTH = 6;
	private static final int NODE_MAX_BREADTH = NODE_ADDRESS_KEYS.length();
	
	// One of these per level below the root indents the display name.
	private static final String PREFIX_MULTI_ORG_CHARACTER = "_";

	// primary key
	private Integer id;

    /*
    * Domain Property Keys
    */

	/** The key used to identify the node within the hierarchy */
	private String key;
    
    /** The key value that identifies the node above in the hierarchy. */
    private int parentId;

    /** The multi-org id of the tenant */
    private Integer tenantMultiOrgId;

	/** label describing the node in the hierarchy */
	@JsonIgnore
	private String label;

	/** The name of the node */
	@JsonIgnore
	private String name;

	/** Set (java.util.Set) of nodes below the current node in the hierarchy */
	@JsonIgnore
	private Set children;


    /*
     * Framework required properties
     */

	@JsonIgnore
	private int version;
	@JsonIgnore
	private String lastUpdateUser;
	@JsonIgnore
	private boolean aboveTenantMOLevel = false;
	@JsonIgnore
	private String createUser;
	@JsonIgnore
	private Date dateCreated;
	@JsonIgnore
	private String lastModifiedUser;
	@JsonIgnore
	private Date lastModifiedDate;
	@JsonIgnore
	private Short lockVersion;

	/** The champion and challenger models assigned to this node. */
	@JsonIgnore
	private List<MultiOrgModel> models;
	/** Share of the transactions scored by the challenger model (null when none is set). */
	@JsonIgnore
	private Short challengerPercentage;
	
	public void setTenantMultiOrgId(Integer id)
	{
		tenantMultiOrgId = id;
	}
	
	public Integer getTenantMultiOrgId()
	{
		return tenantMultiOrgId;
	}
	
	private MultiOrgService multiOrgService()
	{
		// The service bean is looked up in the registry on every call.
		return (MultiOrgService) AppRegistryFactory.getAppRegistry().getBean("multiorgService");
	}

	/** Creates the object to use for the root */
	public MultiOrgNode(boolean forSerialization )
	{
		// The flag is not read. This constructor skips key calculation, so no service lookup
		// happens, and it starts with an empty child set.
		children = new HashSet();
	}

	/**
	 * Default constructor
	 */
	public MultiOrgNode()
	{
		// parentId is still 0 here, so there is no parent and a fresh node gets key "A".
		setKey(getKeyForNode());
	}

	/** {@inheritDoc} */
	@Override
	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	/** {@inheritDoc} */
	public String getKey()
	{
		return this.key;
	}
	
	/** {@inheritDoc} */
	public void setKey(String key)
	{
		this.key = key;
	}
	/** {@inheritDoc} */
	@JsonIgnore
	public String getName()
	{
		return name;
	}
	/** {@inheritDoc} */
	public void setName(String name)
	{
		// The name must not be null. It is stored trimmed.
		this.name = name.trim();
	}
	/** {@inheritDoc} */
	@JsonIgnore
	public String getLabel()
	{
		return label;
	}
	/** {@inheritDoc} */
	public void setLabel(String label)
	{
		this.label = label;
	}
	
	/** {@inheritDoc} */
	@JsonIgnore
	public boolean isAboveTenantMOLevel()
	{
		return aboveTenantMOLevel;
	}
	/** {@inheritDoc} */
	public void setAboveTenantMOLevel(boolean aboveTenantMOLevel)
	{
		this.aboveTenantMOLevel = aboveTenantMOLevel;
	}
	/** {@inheritDoc} */
	public int getParentId()
	{
		return parentId;
	}
	/** {@inheritDoc} */
	public void setParentId(int parentId)
	{
		this.parentId = parentId;
	}
	/** {@inheritDoc} */
	@JsonIgnore
	public MultiOrgNode getParent() throws ServiceException
	{
		// Both 0 and -1 mean the node is a root.
		if ((this.parentId == 0) || (this.parentId == -1))
		{
			return null;
		}else{
			MultiOrgNode parent = multiOrgService().getMultiOrgNode(new Integer(this.parentId));
			return parent;
		}
	}
	
	/** {@inheritDoc} */
	@JsonIgnore
	public int getVersion()
	{
		return version;
	}
	/** {@inheritDoc} */
	public void setVersion(int version)
	{
		this.version = version;
	}
	/** {@inheritDoc} */
	@JsonIgnore
	public String getLastUpdateUser()
	{
		return lastUpdateUser;
	}
	
	/** {@inheritDoc} */
	public void setLastUpdateUser(String lastUpdateUser)
	{
		this.lastUpdateUser = lastUpdateUser;
	}
	/** {@inheritDoc} */
	@JsonIgnore
	public String getCreateUser()
	{
		return createUser;
	}
	/** {@inheritDoc} */
	public void setCreateUser(String user)
	{
		this.createUser = user;
	}
	/** {@inheritDoc} */
	@JsonIgnore
	public Date getCreateDate()
	{
		return dateCreated;
	}
	/** {@inheritDoc}*/
	public void setCreateDate(Date date)
	{
		this.dateCreated = date;
	}
	/** {@inheritDoc} */
	@JsonIgnore
	public String getLastModifiedUser()
	{
		return lastModifiedUser;
	}
	/** {@inheritDoc}*/
	public void setLastModifiedUser(String user)
	{
		this.lastModifiedUser = user;
	}
	/** {@inheritDoc} */
	@JsonIgnore
	public Date getLastModifiedDate()
	{
		return lastModifiedDate;
	}
	/** {@inheritDoc} */
	public void setLastModifiedDate(Date date)
	{
		this.lastModifiedDate = date;
	}
	@JsonIgnore
	public List<MultiOrgModel> getModels() {
		// Created lazily, so a node read from the database without models still works.
		if (this.models == null) {
			this.models = new ArrayList<MultiOrgModel>();
		}
		return this.models;
	}

	/** The model of the given type ("CHP" champion, "CHL" challenger), or null. */
	@JsonIgnore
	public Model getModel(String modelType) {
		for (MultiOrgModel obj : getModels()) {
			if (obj.getModelType().equals(modelType)) {
				return obj.getModel();
			}
		}
		return null;
	}

	/** Assigns the model of the given type ("CHP" champion, "CHL" challenger), replacing the previous one. */
	@JsonIgnore
	public void setModel(Model model, String modelType) throws ServiceException {
		if (!"CHP".equals(modelType) && !"CHL".equals(modelType)) {
			throw new ServiceException("Invalid model type: " + modelType);
		}
		MultiOrgModel obj = new MultiOrgModel();
		obj.setModelType(modelType);
		obj.setModel(model);
		for (Iterator it = getModels().iterator(); it.hasNext();) {
			if (((MultiOrgModel) it.next()).getModelType().equals(modelType)) {
				it.remove();
			}
		}
		this.models.add(obj);
	}

	@JsonIgnore
	public Short getChallengerPercentage()
	{
		return challengerPercentage;
	}
	public void setChallengerPercentage(Short challengerPercentage)
	{
		this.challengerPercentage = challengerPercentage;
	}

	/** {@inheritDoc} */
	@JsonIgnore
	public Short getLockVersion()
	{
		return lockVersion;
	}
	/** {@inheritDoc} */
	public void setLockVersion(Short value)
	{
		this.lockVersion = value;
	}
	/** {@inheritDoc} */
	@JsonIgnore
	public Set getChildren()
	{
		getChildNodes();
		if (children == null)
		{
			children = new HashSet();
		}
		// Returns the live set. Adding to or removing from it changes this node's children.
		return children;
	}
	
	/** {@inheritDoc} */
	@JsonIgnore
	public void setChildren(Set items)
	{
		children = items;
	}

	/** {@inheritDoc} */
	@JsonIgnore
	public List getChildNodes()
	{
		// Create the instance to return.
		// This instance may return empty or child nodes

		List childNodes = new ArrayList();

		if (children != null)
		{
			// A copy: changing the returned list does not change the children.
			childNodes.addAll(children);
		}
		return childNodes;
	}
	/** {@inheritDoc} */
	@JsonIgnore
	public void setChildNodes(List childNodes)
	{
		// Copied into a set, so duplicate entries collapse.
		children = new HashSet(childNodes);
	}
	

	
	/** {@inheritDoc} */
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
		Set children;
		
		children = getChildren();
		children.add(child);
		
		// Update the modified user and date on the parent node
		setLastModifiedDate(date);
		setLastModifiedUser(user);
		
		// Must come before the key is computed. getKeyForNode finds the parent through parentId.
		child.setParentId(getId()); // persistentEntity getId()
		
	    // Set the key for the new child node, now that the parent details
	    // have been extended to include the new child
	    child.setKey(child.getKeyForNode());
	}
	
	
	@JsonIgnore
	public String getShortDescription()
	{
		return "" + id.toString();
	}
	/**
	 * Describes the node for output in logging etc.
	 */
	@Override
	public String toString()
	{
		String name = getName();
		// Null parts print as "null", e.g. "Branch (AB-12)".
		name = (name == null) ? "null" : name.replaceAll(TRIMMABLE_WHITESPACE, "");
		String key = getKey();
		key = (key == null) ? "null" : key.trim();
		String id = (getId() == null)? "null":getId().toString();
		
		return  name +" ("+key+"-"+id+")";
	}

	/**
	 * Builds the key of this node from the parent's key and the first slot
	 * not taken by a sibling.
	 *
     * @return
     */
	private String getKeyForNode()
	{
		MultiOrgNode parent = null;
		try {
			parent = getParent();
		} catch (ServiceException e) {
			log.debug(e.getMessage());
			// Wrapped because the constructor that calls this cannot throw a checked exception.
			throw new RuntimeException(e);
		}
		String parentKey = (parent != null) ? parent.getKey() : "";
		// A node without a parent gets a key of one letter.
		Iterator iterator = (parent != null)? parent.getChildren().iterator() : Collections.EMPTY_SET.iterator();
		boolean slots[] = new boolean[NODE_MAX_BREADTH];
		
		while(iterator.hasNext())
		{
			MultiOrgNode sibling = (MultiOrgNode)iterator.next();
			// The node's own current key must not block the slot it may reuse.
			if (sibling != this) // don't include the current node
			{
				String key = sibling.getKey();
				// Every sibling key must end in a letter from NODE_ADDRESS_KEYS, otherwise indexOf
				// gives -1 and the slot write throws.
				String indexChar = key.substring(key.length()-1);
				int index = NODE_ADDRESS_KEYS.indexOf(indexChar);
				
				slots[index] = true;
			}
		}
		
		int i;
		// Lookup first free slot
		for (i=0;i<slots.length;i++)
    	{
    		if (slots[i]==false) break;
    	}	
	
		// Parent "AB" with siblings ending in A and C gives "ABB". If all 16 slots are taken, i is
		// 16 and substring throws.
		return parentKey + NODE_ADDRESS_KEYS.substring(i, i+1);
	}
    /**
     * Gets the value of DisplayName
     */

	public String getDisplayName()
    {
    	String underscores = StringUtils.repeat(PREFIX_MULTI_ORG_CHARACTER, 10);
    	// The key must be set, otherwise this throws.
    	String key = getKey().trim();
    	String underscoresExact  = "";
    	if ( key.length() > 0)
    	{
    		// One underscore per level below the root: key "ABC" gives "__Label (ABC)".
    		underscoresExact = underscores.substring(0, key.length()-1);
    	}
		StringBuilder builder = new StringBuilder();
		
		builder.append(underscoresExact);
		builder.append(getLabel());
		builder.append(" (");
		builder.append(key);
		builder.append(")");
		
		return builder.toString();
    }

}
