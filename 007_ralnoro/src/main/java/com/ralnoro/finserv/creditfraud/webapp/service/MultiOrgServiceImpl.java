package com.ralnoro.finserv.creditfraud.webapp.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.web.AuthorizationFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service implementation class for handling interactions with the
 * multi-org hierarchy.
 * Interactions include retrieving data and updating it.
 */
public class MultiOrgServiceImpl implements MultiOrgService {

    /** Data access object to get and update persistent multi-org data. */    
    private DAO _dao;
    
    /**
     * Supplies the current user id, user name and working business unit. Most methods call it, so
     * it must be set before the service is used.
     */
    protected AuthorizationManager _authorizationManager;  
    
    /**
     * Null until getIsTenantInstall first reads the flag. After that the stored value is used and
     * the flag is never read again.
     */
    private Boolean isTenantInstall = null; 
    
    protected static final Log log = LogFactory.getLog( MultiOrgServiceImpl.class );
    
	public void setAuthorizationManager(AuthorizationManager manager) {
		_authorizationManager = manager;
	}
    /**
     * Retrieves full multi-org hierarchy starting at the top of the
     * hierachy.
     * @return full multi-org hierarchy.
     * @throws ServiceException if there are any problems retrieving the
     *                          data.
     */
	public MultiOrgNode getHierarchy() throws ServiceException {
        // The query returns a flat list and _getRootNode links it into a tree, so every call
        // rebuilds the tree from a new read.
        List nodeList = _dao.retrieveList("getMultiOrgHierarchy", null);
        return _getRootNode(nodeList);
    }

    public List getAvailableModelSelectionList() throws ServiceException {
		return _dao.retrieveList("getAvailableModelSelectionList", null);    	
    }

    public Model getModel(Long id) throws ServiceException {
    	return (Model) _dao.retrieve("getModelById", id);
    }

    public Model getModelByName(String name) throws ServiceException {
    	return (Model) _dao.retrieve("getModelByName", name);
    } 
    
	/**
	 * Retrieves a specific multi org node from the hierarchy.
	 * @param multiOrgId Multi org node id to retrieve.
	 * @return Multi org model object matching specified node id.
	 * @throws ServiceException if there are any problems retrieving the
	 *                          data.
	 */
	public MultiOrgNode getNode(Integer multiOrgId) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
        params.put("multiOrgId", multiOrgId);
        MultiOrgNode node = (MultiOrgNode) _dao.retrieve("getMultiOrgHierarchyNode", params);
        return node;
	}
	
    /**
     * Loads and links the whole hierarchy on every call. Stored names are trimmed before comparing
     * but nodename is not, so an argument with surrounding spaces never matches. Returns null when
     * no node has the name.
     */
    public MultiOrgNode getNode(String nodename) throws ServiceException {
    	MultiOrgNode rootNode = getHierarchy();
    	return _getNodeByName(rootNode, nodename);
    }	
	
	/**
	 * Retrieves a specific multi org node from the hierarchy.
	 * @param id Multi org node id to retrieve.
	 * @return Multi org model object matching specified node id.
	 * @throws ServiceException if there are any problems retrieving the
	 *                          data.
	 */
	public MultiOrgNode getMultiOrgNode(Integer id) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
        params.put("multiOrgId", id);
        MultiOrgNode node = (MultiOrgNode) _dao.retrieve("getMultiOrgNodeList", params);
        return node;
	}	
	
    /**
     * Retrieves tenant root nodes (in hierarchical order) for the given, selected list of tenant or group keys
     * Note that the returned list only contains the tenant root from the path for
     * a selected tenant - if there are grouped nodes below the tenant root, only the tenant root will be returned
     * @param selectedNodeKeys List of node keys to use for retrieving the root nodes of the corresponding tenants
     * @return A list of tenants and group root nodes
     * @throws ServiceException if there are any problems retrieving the
     * data.
     */
	public List<MultiOrgNode> getTenantRootMultiOrgNodes(List<String> selectedNodeKeys) throws ServiceException {
		
		// Keyed by the trimmed tenant root key, so a root matched by several selected keys appears
		// only once. LinkedHashMap keeps the order in which roots were first matched.
		Map<String, MultiOrgNode> resultingNodes = new LinkedHashMap<String, MultiOrgNode>();
		
		// Retrieve all the nodes that are tenant roots
		List<MultiOrgNode> tenantRootNodes = getMultiOrgNodeList(MultiOrgFilter.TENANT_ROOTS_FILTER);
		
		// Loop through the tenant roots
		for (MultiOrgNode tenantRootNode : tenantRootNodes) {
			String tenantRootNodeKey = tenantRootNode.getKey().trim();
			
			// Loop through the selected keys
			for (String selectedNodeKey : selectedNodeKeys) {
				selectedNodeKey = selectedNodeKey.trim();
				// Prefix match in both directions. A key inside a tenant matches, for example
				// "A0103" under root "A01". A group key above several tenants also matches, for
				// example "A0" for roots "A01" and "A02". An empty selected key matches every
				// root.
				if((selectedNodeKey.startsWith(tenantRootNodeKey)) ||
				   (tenantRootNodeKey.startsWith(selectedNodeKey))){
					resultingNodes.put(tenantRootNodeKey, tenantRootNode);	
				}		
			}	
		}
						
		return new ArrayList<MultiOrgNode>(resultingNodes.values());
	}
	
	
    /**
     * Retrieves full multi-org hierarchy starting at the top of the
     * hierachy.
     * @param filter filter to apply to the multi org hierarchy
     * @return full multi-org hierarchy.
     * @throws ServiceException if there are any problems retrieving the
     *  * data.
     */
	public List<MultiOrgNode> getMultiOrgNodeList(MultiOrgFilter filter) throws ServiceException {
		   return getMultiOrgNodeList(filter, MultiOrgOrder.HIERARCHICAL_ORDER);
	}
    
	
    /**
     * Retrieves full multi-org hierarchy starting at the top of the
     * hierachy.
     * @param filter filter to apply to the multi org hierarchy
     * @return full multi-org hierarchy.
     * @throws ServiceException if there are any problems retrieving the
     *  * data.
     */
	public List<MultiOrgNode> getMultiOrgNodeListInAlphabeticalOrder(MultiOrgFilter filter) throws ServiceException {
		   return getMultiOrgNodeList(filter, MultiOrgOrder.ALPHABETICAL_ORDER);
	}		
	

	public List<MultiOrgNode> getMultiOrgNodeList(MultiOrgFilter filter, MultiOrgOrder order) throws ServiceException {
		BusinessUnitItem workingBu = _authorizationManager.getWorkingBusinessUnitItem();
		
		return getMultiOrgNodeList(workingBu, filter, order);

	}

	/**
	 * Private method for get multi org node list, given BusinessUnitItem, filter, and order
	 * @param workingBu
	 * @param filter
	 * @param order
	 * @return
	 * @throws ServiceException
	 */
	private List<MultiOrgNode> getMultiOrgNodeList(BusinessUnitItem workingBu, MultiOrgFilter filter, MultiOrgOrder order) throws ServiceException {
		
		Map<String, Object> params = new HashMap<String, Object>();
		if (filter == MultiOrgFilter.USER_FILTER)
			params.put("userId", _authorizationManager.getUserID());
		else if (filter == MultiOrgFilter.WORKING_BU_USER_FILTER) {
			params.put("userId", _authorizationManager.getUserID());
			// filter on working bu for tenant user
			if(workingBu != null && !(AuthorizationFilter.WILD_BU_ID).equals(workingBu.getBuId())){
				params.put("tenantRootKey", getMultiOrgNode(workingBu.getRootMultiOrgId()).getKey().trim());
			}else{
				params.put("wildBu", "true");
			}
		}
		else if (filter == MultiOrgFilter.WILD_BU_USER_FILTER) {
			params.put("userId", _authorizationManager.getUserID());
			params.put("wildBu", "true");
		}
		else if (filter == MultiOrgFilter.TENANT_ROOTS_FILTER)
			params.put("tenantRootNodesOnly", true);
		
		// ALPHABETICAL_ORDER adds no parameter, so the query's default order applies.
		if (order == MultiOrgOrder.HIERARCHICAL_ORDER)
			params.put("returnInHierarchyOrder", true);
		
		List<MultiOrgNode> nodes = _dao.retrieveList("getMultiOrgNodeList", params);
		
		return nodes;
	}
	
	/**
	 * Retrieves the multi-org hierarchy below the given node that the given user has access to
	 * @param userID
	 * @param multiOrgId
	 * @return full multi-org hierarchy
	 * @throws ServiceException
	 */
	public List<MultiOrgNode> getMultiOrgHierarchyById(long userID, Integer multiOrgId) throws ServiceException {
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userId", userID);
		
		MultiOrgOrder order = MultiOrgOrder.HIERARCHICAL_ORDER;
		
		if (order == MultiOrgOrder.HIERARCHICAL_ORDER)
			params.put("returnInHierarchyOrder", true);
		
		// get all the nodes the user has access to
		List<MultiOrgNode> nodeList = _dao.getAll("getMultiOrgNodeList", params, MultiOrgNode.class);
		
		// now select the nodes from that list that are children of the passed in multi-org-node key
		MultiOrgNode multiOrgNode = getMultiOrgNode(multiOrgId);
		String startNodeKey = multiOrgNode.getKey().trim();
		
		List<MultiOrgNode> ret = new ArrayList();
		
		for (MultiOrgNode node : nodeList) {
			String nodeKey = node.getKey().trim();
			// Descendants are found by key prefix. A node's key is expected to start with the keys
			// of the nodes above it. The start node is included only if the user can access it.
			if (nodeKey.startsWith(startNodeKey)) {
				ret.add(node);
			}
		}
		
		return ret;
	}

	/**
	 * Retrieves the tenant multi-org hierarchy by user id and order))
	 * @param userID
	 * @param order
	 * @return tenant multi-org hierarchy
	 * @throws ServiceException
	 */
	
	public List<MultiOrgNode> getTenantMultiOrgNodeList(long userID, MultiOrgOrder order) throws ServiceException {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userId", userID);
		
		if (order == MultiOrgOrder.HIERARCHICAL_ORDER)
			params.put("returnInHierarchyOrder", true);
		
		List<MultiOrgNode> ret = _dao.getAll("getTenantMultiOrgNodeList", params, MultiOrgNode.class);

		return ret;

	}
	
	/**
	 * Retrieves the list of nodes in the hierarchy with the given length of their key.
	 * @param keyLength
	 * @return list of nodes in the hiearchy with a key of the given length
	 * @throws ServiceException
	 */
	public List<MultiOrgNode> getMultiOrgNodeList(int keyLength) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("keyLength", keyLength);
        List<MultiOrgNode> nodes = _dao.retrieveList("getMultiOrgNodeList", params);
		return nodes;		
	}
	
	/**
	 * Retrieves the maximum length of any key in the hierarchy.
	 * @return maximum length of any key in the hierarchy
	 * @throws ServiceException
	 */
	public int getMultiOrgMaxKeyLength() throws ServiceException {
	    // The result is unboxed, so a null from the query throws NullPointerException. The minimum
	    // below behaves the same way.
	    int keyLength = (Integer)(_dao.retrieve("multiOrgMaxKeyLength", null));
		return keyLength;			
	}
	
	/**
	 * Retrieves the minimum length of any key in the hierarchy.
	 * @return minimum length of any key in the hierarchy
	 * @throws ServiceException
	 */
	public int getMultiOrgMinKeyLength() throws ServiceException {
	    int keyLength = (Integer)(_dao.retrieve("multiOrgMinKeyLength", null));
		return keyLength;			
	}
	
    /** 
	 * Retrieves the all the fields selectable for a challenger split (fields a user has access to)
	 * @return    list of all fields used to select for a challenger split
	 * @exception ServiceException
	 */
	public List<HashMap> getChallengerSplitFields() throws ServiceException {

		List<HashMap> fieldList = _dao.retrieveList("getChallengerSplitFields", _authorizationManager.getUsername());
		
		return fieldList;
		
	}    	

	
	/**
	 * This method create a blank MultiOrgNode and adds to DB under specified parentId node.
	 * @param parentId id of parent node to which the new node will be added.
	 * @return created node.
	 * @throws ServiceException if any errors occur creating node.
	 */
    public MultiOrgNode createNode(Integer parentId) throws ServiceException {
        if (parentId == null) {                        
            throw new ServiceException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.noParentNodeId.txt"));
        }        
		MultiOrgNode node = new MultiOrgNode(true);
		node.setLastUpdateUser(_authorizationManager.getUsername());
		StringBuffer name = new StringBuffer();
		// Example: "Node -" plus 13 millisecond digits such as 1234567890123 is 19 characters.
		// Cutting to 16 leaves "Node -1234567890", so nodes created within the same second get the
		// same name.
		name.append("Node -" + DateUtil.currentTimeInMillisUTC());
		name.setLength(16);
		node.setName(name.toString());
		node.setKey("ZZZ");
		node.setParentId(parentId);
		_dao.create("createMultiOrgNode",node);
        log.debug("Newly inserted node key: " + node.getId());
        return node;
    }
		
	/**
	 * This method crates a blank model and adds to DB.
	 * @param newName name prefix for the new model.
	 * @return created model.
	 * @throws ServiceException if any errors occur creating model.
	 */
    public Model createModel(String newName) throws ServiceException {
		Model model = new Model();
		model.setCreateUser(_authorizationManager.getUsername());
		StringBuffer name = new StringBuffer();
		long time = DateUtil.currentTimeInMillisUTC();
		// Example: newName "Fraud" gives "Fraud -1234567890123", exactly 20 characters. Longer
		// prefixes lose trailing digits. A prefix of 18 or more characters keeps no digits, so
		// such names repeat.
		name.append(newName + " " + "-"+ time);
		if (name.length() > 20) {
			name.setLength(20);
		}
		model.setName(name.toString());
		StringBuffer packageName = new StringBuffer();
		// "Pack" plus 13 digits is 17 characters. Cutting to 12 keeps the first 8 digits, giving
		// for example "PACK12345678" after upper-casing. Models created within the same 100000 ms
		// block therefore share a package name.
		packageName.append("Pack"+  time);
		if (packageName.length() > 12) {
			packageName.setLength(12);
		}
		model.setPackageName(packageName.toString().toUpperCase());
		_dao.create("createModel", model);
        log.debug("Newly inserted model key: " + model.getId());
        return model;
    }    
    
    /**
     * Saves the node and reassigns its champion/challenger models.
     */    
	public void saveNode(MultiOrgNode node) throws ServiceException,
		OptimisticLockException {
		// The name must be non-empty and unique across the hierarchy. The node's own id is
		// excluded, so saving without renaming passes. getId() must be non-null.
		if (StringUtil.isEmpty(node.getName())) {
			throw new ServiceException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.noNodeName.txt"));
		}
		if (nodenameExists(node.getName(), node.getId().intValue())) {
			throw new ServiceException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.nodeNameExist.txt"));
		}
		node.setLastUpdateUser(_authorizationManager.getUsername());
		try {
			_dao.update("updateMultiOrgNode", node);
			log.debug("...Multi Org Node Updated.");
			Map params = new HashMap();
			// Assignments are replaced, not merged. All existing ones for the node are removed
			// first. A champion or challenger id of 0 or less leaves that slot empty.
			_dao.deleteMultiple("unassignMultiOrgNodeModel", node.getId());
			params.put("multi_org_id", node.getId());
			params.put("lastUpdateUser", _authorizationManager.getUsername());
			if (node.getChampionModelId() > 0) {
				params.put("model_id", new Long(node.getChampionModelId()));
				params.put("model_type_code", "CHP");
				_dao.update("assignMultiOrgNodeModel", params);
				log.debug("............MultiOrgNode/champion model Updated.");
			}
			// The same params map is reused, so the challenger step overwrites model_id and
			// model_type_code set by the champion step.
			if (node.getChallengerModelId() > 0) {
				params.put("model_id", new Long(node.getChallengerModelId()));
				params.put("model_type_code", "CHL");
				_dao.updateMultiple("assignMultiOrgNodeModel", params);
				log.debug("............MultiOrgNode/challenger model Updated.");
			}
		} catch (NoRecordsUpdatedException e) {
			// A NoRecordsUpdatedException from the update or from either assignment step is
			// reported as an optimistic lock conflict.
			throw new OptimisticLockException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.nodeNotSaved.txt"));
		}
	}
    
    /**
	 *  Saves the given model.
     */    
	public void saveModel(Model model) throws ServiceException,
		OptimisticLockException {
		try {
			_dao.update("updateModel", model);
			log.debug("...Model Updated.");
		} catch (NoRecordsUpdatedException e) {
			throw new OptimisticLockException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.modelNotSaved.txt"));
		}
	}
    
    public void deleteNode(MultiOrgNode node) throws ServiceException,
		OptimisticLockException {
    	// Re-reads the node so descendants come from the stored record rather than the caller's
    	// copy. A null result means the node was already removed, which is reported as a lock
    	// conflict.
    	MultiOrgNode nodeInDB = getNode(node.getId());
    	if (nodeInDB == null) {
    		throw new OptimisticLockException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.nodeNotDeleted.txt"));
    	}
    	List<MultiOrgNode> nodeList = getDescendants(nodeInDB);
		try {
			node.setLastUpdateUser(_authorizationManager.getUsername());
			// Order of steps: the node, then its descendants, then the model assignments of the
			// deleted node itself.
			_dao.delete("deleteMultiOrgNode", node);
			_dao.updateMultiple("deleteMultiOrgChildNode", nodeList);
			_dao.deleteMultiple("unassignMultiOrgNodeModel", node.getId());		
		} catch (NoRecordsUpdatedException e) {
			throw new OptimisticLockException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.nodeNotDeleted2.txt"));
		}
		log.debug("MultiOrgNode deleted.");
	}
	
	public void setDAO(DAO dao) {
		_dao = dao;
	}
	
    /** 
	 * Retrieves the all decendents of a node
	 * @param node
	 * @return decendant nodes
	 * @exception ServiceException
	 */    
	private List<MultiOrgNode> getDescendants(MultiOrgNode node) throws ServiceException {
	    // Direct children come first, then each child's subtree in turn. A leaf gives an empty
	    // list.
	    List<MultiOrgNode> nodes = new ArrayList<MultiOrgNode>();
	    nodes.addAll(node.getChildren());
	    Iterator iter = node.getChildren().iterator();
	    while (iter.hasNext()) {
	        MultiOrgNode child = (MultiOrgNode) iter.next();
	        nodes.addAll(getDescendants(child));
	    }
	    return nodes;
	}
	
    /** 
	 * check whether the input node name exists.
	 * @return boolean
	 * @exception ServiceException
	 */    
	private boolean nodenameExists(String name, int id) throws ServiceException {
	    // An empty name never counts as taken.
	    if (StringUtil.isEmpty(name)) {
	        return false;
	    }
	    
	    MultiOrgNode node = getNode(name);
	    // A match with the same id is the node itself, not a duplicate.
	    if (node != null && node.getId().intValue() != id) {
	    	return true;
	    } 
	    return false;					
	}		    
	
	/**
	 * Determine hierarchy top node
	 * @param List list of MultiOrgNodes
	 * @return hierarchy top node or null if top node not found
	 */
	private MultiOrgNode _getRootNode(List hierarchyList)
	    throws ServiceException {
	    MultiOrgNode topNode = null;
	    // Every node is indexed by id before any linking, so a parent listed after its child is
	    // still found. A node whose parent id is not in the list becomes the top. If several nodes
	    // qualify, the one returned depends on HashMap iteration order. An empty list gives null.
	    Map multiorgHierarchyMap = new HashMap();
	    Iterator iter = hierarchyList.iterator();
	    while (iter.hasNext()) {
	        MultiOrgNode node = (MultiOrgNode) iter.next();
	        multiorgHierarchyMap.put(node.getId(), node);
	    }
	    Iterator valueIter = multiorgHierarchyMap.values().iterator();
	    while (valueIter.hasNext()) {
	        MultiOrgNode node = (MultiOrgNode) valueIter.next();
	        int parentId = node.getParentId();
	        MultiOrgNode parent = (MultiOrgNode) multiorgHierarchyMap.get(
	            new Integer(parentId));
	        if (parent == null) {
	        	topNode = node;
	        } else {
	        	parent.addChild(node);
	        }
	    }
	    return topNode;
	}
	

    /** 
	 * private method of get a node from the MultiOrg tree by given id 
	 * @return MultiOrgNode
	 */      
	private MultiOrgNode _getNodeById(MultiOrgNode top, int nodeId) {
	    if (top == null) {
	        return null;
	    }
	    MultiOrgNode node = null;
	    if (top.getId().intValue() == nodeId) {
	        node = top;
	    } else {
	        Iterator iter = top.getChildren().iterator();
	        while (iter.hasNext()) {
	            MultiOrgNode childNode = (MultiOrgNode) iter.next();
	            node = _getNodeById(childNode, nodeId);
	            if (node != null) {
	                break;
	            }
	        }
	    }
	    return node;
	}
	
	private MultiOrgNode _getNodeByName(MultiOrgNode top, String nodeName) {
	    if (top == null) {
	        return null;
	    }
	    MultiOrgNode node = null;
	    // Depth-first from top. The first node whose trimmed name equals nodeName is returned.
	    if (top.getName().trim().equals(nodeName)) {
	        node = top;
	    } else {
	        Iterator iter = top.getChildren().iterator();
	        while (iter.hasNext()) {
	            MultiOrgNode childNode = (MultiOrgNode) iter.next();
	            node = _getNodeByName(childNode, nodeName);
	            if (node != null) {
	                break;
	            }
	        }
	    }
	    return node;
	}
	
    public void deleteModel(Model model) throws ServiceException {
    	_dao.delete("deleteModel", new Long(model.getId()));
    }
    
    /**
     * retrieve the requested multiorgnode hierarchy root
     * returns MultiOrgNode 
     * @throws ServiceException
     */    
    public MultiOrgNode getMultiOrgHierarchyRoot() throws ServiceException {
        Map params = new HashMap();
        MultiOrgNode multiOrgHierarchyRoot = (MultiOrgNode)_dao.retrieve("getMultiOrgNodeRoot", params);
        return multiOrgHierarchyRoot;
    }    
            	   
    /**
     * Retrieves MultiOrgNodes starting at the list of nodekeys
     * @return List
     */
	public List<MultiOrgNode> getMultiOrgNodeByKey(List<String> reportingUnitKeys) {
		return _dao.retrieveList("getMultiOrgNodesByKey", reportingUnitKeys);
	}
	
    public boolean getIsTenantInstall() {
        if (isTenantInstall == null) {
            // A status of 0 means false and 1 means true. Any other value also counts as true.
            Integer status = (Integer) _dao.retrieve("isTenantInstall",
                null);

            boolean installStatus = true;
            switch (status.intValue()) {
            case 0:
                installStatus = false;
                break;

            case 1:
                installStatus = true;
            }

            isTenantInstall = Boolean.valueOf(installStatus);
        }

        return isTenantInstall.booleanValue();
    }
    
    /**
     * Retrieves the multi-org node list filtered by the given business unit.
     * @param item business unit to filter by
     * @param order order in hierarchical or alphabetical order.
     * @return full multi-org hierarchy.
     * @throws ServiceException if there are any problems retrieving the
     *  * data.
     */
	public List<MultiOrgNode> getMultiOrgNodeListByBU(BusinessUnitItem item, MultiOrgOrder order) throws ServiceException {
		// Passes the given unit in place of the working one, then filters as in the
		// WORKING_BU_USER_FILTER branch.
		return getMultiOrgNodeList(item, MultiOrgFilter.WORKING_BU_USER_FILTER, order);
	}

    
}
