/*
 * Models one node in a tree of organizations, where each node's key is its parent's key plus one
 * address letter. The parent is not held in memory: getParent looks it up through a service bean
 * taken from the app registry, using parentId. Children are kept in a local raw Set. The key is
 * computed from the parent's stored children, so parentId must be set before the key is built.
 * JSON output is limited to the ordered fields, while the audit fields and the child set are
 * ignored.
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

@JsonAutoDetect
@JsonPropertyOrder({ "version", "id", "key", "parentId", "tenantMultiOrgId", "displayName" })
public class MultiOrgNode extends AbstractPersistedEntity {
    
    private static final Log log = LogFactory.getLog( MultiOrgNode.class );
	private static final long serialVersionUID = 3978423607200069936L;

	// This pattern matches a run of leading or trailing whitespace, so toString can strip both
	// ends with one replaceAll call.
	private static final String TRIMMABLE_WHITESPACE = "^\\s*|\\s*$";

	// Each child under one parent takes one of these sixteen letters. NODE_MAX_BREADTH is derived
	// from this string's length, and it sizes the slot array in getKeyForNode.
	private static final String NODE_ADDRESS_KEYS = "ABCDEFGHIJKLMNOP";
	private static final int NODE_MAX_DEPTH = 6;
	private static final int NODE_MAX_BREADTH = NODE_ADDRESS_KEYS.length();
	// getDisplayName repeats this character to indent a node by its depth in the tree.
	private static final String PREFIX_MULTI_ORG_CHARACTER = "_";

    // Only this fixed value 1 is written as "version". The separate int version field and its
    // getter are ignored by Jackson.
    @JsonProperty("version")
    private int restSchemaVersion = 1; // the version of this schema when rendered
    
	private Integer id;
	private String key;
	// getParent treats 0 or -1 here as having no parent.
	private int parentId;
	private Integer tenantMultiOrgId;
	
    public Integer getTenantMultiOrgId() { return tenantMultiOrgId; }
    public void setTenantMultiOrgId(Integer tenantId) { this.tenantMultiOrgId = tenantId; }
    // The bean is fetched from the registry on every call, not cached.
    private MultiOrgService multiOrgService() {
        return (MultiOrgService)(AppRegistryFactory.getAppRegistry().getBean("multiorgService"));
    }	

	@JsonIgnore
	private String label;
	@JsonIgnore
	private String name;
    @JsonIgnore
	private Set children;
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

	/**
	 * Constructor
	 */
	public MultiOrgNode(boolean aboveTenantMOLevel) {
		super();
		this.children = new HashSet();
    }

	/**
	 * Constructor
	 */
	public MultiOrgNode() {
		super();
        // parentId is still 0 at this point, so getParent returns null and the key becomes "A".
        setKey( getKeyForNode() );
    }

	/***
	 * getId
	 */
	@Override
	public Integer getId() {
		return this.id;
	}

	/***
	 * setId
	 */
	public void setId( Integer id ) {
		this.id = id;
	}

	/***
	 * getKey
	 */
	public String getKey() {
		return this.key;
	}

	/***
	 * setKey
	 */
	public void setKey( String key ) {
		this.key = key;
	}

	/***
	 * getName
	 */
	@JsonIgnore
	public String getName() {
		return this.name;
	}

	/***
	 * setName
	 */
	public void setName( String name ) {
		this.name = name;
	}

	/***
	 * getLabel
	 */
	@JsonIgnore
	public String getLabel() {
		return this.label;
	}

	/***
	 * setLabel
	 */
	public void setLabel( String label ) {
		this.label = label;
	}

	/***
	 * Returns boolean indicating whether node is above the tenant MO node level
	 */
	@JsonIgnore
	public boolean isAboveTenantMOLevel() {
		return this.aboveTenantMOLevel;
	}

	/***
	 * Set boolean to indicate whether node is above the tenant MO node level
	 */
	public void setAboveTenantMOLevel( boolean aboveTenant ) {
		this.aboveTenantMOLevel = aboveTenant;
	}

	/***
	 * getParentId
	 */
	public int getParentId() {
		return this.parentId;
	}

	/***
	 * setParentId
	 */
	public void setParentId( int parentId ) {
		this.parentId = parentId;
	}

	/***
	 * getParent
	 * 
	 * @throws ServiceException
	 */
	@JsonIgnore
	public MultiOrgNode getParent() throws ServiceException {
		// For the 0 and -1 values, this returns without calling the service.
		if( (this.parentId == 0) || (this.parentId == -1) )
			return null;
		MultiOrgService svc = multiOrgService();
		return svc.getMultiOrgNode( new Integer( this.parentId ) );
	}

	/***
	 * getVersion
	 */
	@JsonIgnore
	public int getVersion() {
		return this.version;
	}

	/***
	 * setVersion
	 */
	public void setVersion( int version ) {
		this.version = version;
	}

	/***
	 * getLastUpdateUser
	 */
	@JsonIgnore
	public String getLastUpdateUser() {
		return this.lastUpdateUser;
	}

	/***
	 * setLastUpdateUser
	 */
	public void setLastUpdateUser( String lastUpdateUser ) {
		this.lastUpdateUser = lastUpdateUser;
	}

	/***
	 * getCreateUser
	 */
	@JsonIgnore
	public String getCreateUser() {
		return this.createUser;
	}

	/***
	 * setCreateUser
	 */
	public void setCreateUser( String createUser ) {
		this.createUser = createUser;
	}

	/***
	 * getCreateDate
	 */
	@JsonIgnore
	public Date getCreateDate() {
		return this.dateCreated;
	}

	/***
	 * setCreateDate
	 */
	public void setCreateDate( Date dateCreated ) {
		this.dateCreated = dateCreated;
	}

	/***
	 * getLastModifiedUser
	 */
	@JsonIgnore
	public String getLastModifiedUser() {
		return this.lastModifiedUser;
	}

	/***
	 * setLastModifiedUser
	 */
	public void setLastModifiedUser( String modifiedUser ) {
		this.lastModifiedUser = modifiedUser;
	}

	/***
	 * getLastModifiedDate
	 */
	@JsonIgnore
	public Date getLastModifiedDate() {
		return this.lastModifiedDate;
	}

	/***
	 * setLastModifiedDate
	 */
	public void setLastModifiedDate( Date lastModifiedDate ) {
		this.lastModifiedDate = lastModifiedDate;
	}

	/***
	 * Obtain lock version
	 */
	@JsonIgnore
	public Short getLockVersion() {
		return this.lockVersion;
	}

	/***
	 * Set lock version
	 */
	public void setLockVersion( Short lockVersion ) {
		this.lockVersion = lockVersion;
	}

	/***
	 * Returns set if available, otherwise an empty set
	 */
	@JsonIgnore
	public Set getChildren() {
        // The returned set is the live field, so a caller that adds to it changes this node's
        // children.
        getChildNodes(); 
		if ( this.children == null )
			this.children = new HashSet();
		return this.children;
	}

    /***
     * Sets the child node set
     */
    @JsonIgnore
    public void setChildren( Set children ) {
        this.children = children;
    }
	/***
	 * Returns a List object based on the set
	 */
	@SuppressWarnings({ "unchecked" })
    @JsonIgnore
	public List getChildNodes() {
		// The list is a copy, so adding to it or removing from it leaves the child set unchanged.
		List childList = new ArrayList();
		if ( this.children != null ) childList.addAll( this.children );
		return childList;
	}

	/***
	 * Sets the list into the set
	 */
	@JsonIgnore
	public void setChildNodes( List childList ) {
		// Copying into a HashSet collapses entries that are equal under equals and hashCode.
		this.children = new HashSet( childList );
	}

    /***
     * addChild
     */
    @JsonIgnore
    public void addChild( MultiOrgNode ag ) {
        if(this.getChildren() == null) {
            this.children = new HashSet();;
        }
        // This overload only stores the child. It sets neither the child's parentId nor its key.
        this.children.add(ag);
    }  
    
    /***
     * addChild
     */
    @JsonIgnore
    public void addChild( MultiOrgNode ag, String lastModifiedUser, Date lastModifiedDate ) {
        // The child joins the set first, and its key is computed last. getKeyForNode finds the
        // parent through parentId, so setParentId has to come before setKey. The sibling loop
        // skips the child itself.
        Set kids = this.getChildren();
        kids.add( ag );
        this.setLastModifiedDate( lastModifiedDate );
        this.setLastModifiedUser( lastModifiedUser );
        ag.setParentId( this.getId() );
        ag.setKey( ag.getKeyForNode() );
    }  

	@JsonIgnore
	public String getShortDescription() {
		return this.id.toString();

	}

	/***
	 * toString
	 */
	@Override
	public String toString() {
		String trimmedName = getName();
		// For example, name " Bank ", key "AB" and id 7 give "Bank (AB-7)". A null name, key or id
		// prints as "null".
		trimmedName = (trimmedName == null) ? "null" : trimmedName.replaceAll( TRIMMABLE_WHITESPACE, "" );
		String trimmedKey = getKey();
		trimmedKey = (trimmedKey == null) ? "null" : trimmedKey.trim();
		String trimmedId = (getId() == null) ? "null" : getId().toString();
		return trimmedName + " (" + trimmedKey + "-" + trimmedId + ")";
	}

    /***
     * Builds the key from the parent's key plus the first address letter not used by a sibling
     */
    private String getKeyForNode() {
        MultiOrgNode parent = null;
        try {
            // A ServiceException is logged at debug level and rethrown unchecked, because the
            // no-argument constructor calls this method.
            parent = this.getParent();
        }
        catch( ServiceException xcp ) {
            log.debug( xcp.getMessage() );
            throw new RuntimeException (xcp);
        }
        // A root node has an empty parent key and no siblings, so its key is a single letter.
        String parentKey = (parent != null) ? parent.getKey() : "";
        Iterator siblings = (parent != null) ? parent.getChildren().iterator() : Collections.EMPTY_SET.iterator();
        boolean[] slots = new boolean[NODE_MAX_BREADTH];
        while( siblings.hasNext() ) {
            MultiOrgNode sibling = (MultiOrgNode)siblings.next();
            if( sibling != this ) {
                String siblingKey = sibling.getKey();
                // Each sibling key must be non-null and must end in one of the sixteen address
                // letters. indexOf returns the slot position that letter fills.
                String siblingIndexChar = siblingKey.substring( siblingKey.length() - 1 );
                int siblingIndex = NODE_ADDRESS_KEYS.indexOf( siblingIndexChar );
                slots[siblingIndex] = true;
            }
        }

        int i = 0;
        while( (i < slots.length) && (slots[i]) ) ++i;
        return (parentKey + NODE_ADDRESS_KEYS.substring( i, i + 1 ));
    }
    
    public String getDisplayName() {
    	// The padding holds ten underscores, so it can indent keys of up to eleven characters.
    	String underscorePadding = StringUtils.repeat( PREFIX_MULTI_ORG_CHARACTER, 10 );
        String trimmedKey = getKey().trim();
        // The indent is one underscore fewer than the key length. For example, key "ABC" with
        // label "East" gives "__East (ABC)", while key "A" gets no underscores.
        String underscores = (trimmedKey.length() > 0) ? underscorePadding.substring( 0, trimmedKey.length() - 1 ) : "";
        StringBuilder s = new StringBuilder();
        s.append( underscores ).append( getLabel() ).append(" (").append( trimmedKey ).append(")");
        return s.toString();
    }

}
