/*
 * Reads and edits a multi-org node hierarchy and a set of models through DAO calls named by
 * string, most of them formed as "get" plus a query name. Node queries return flat lists.
 * getHierarchy links such a list into a tree by parent id, while getMultiOrgHierarchyById treats a
 * trimmed key that starts with another key as lying under it. The list overloads all end in one
 * method that turns a filter and an order into query parameters, taking the user and the working
 * business unit from the authorization manager. Most writes stamp the current username, and a node
 * save or delete, or a model save, whose DAO call updates no records becomes an
 * OptimisticLockException.
 */
package com.ralnoro.finserv.creditfraud.webapp.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;
import com.ralnoro.finserv.creditfraud.webapp.web.AuthorizationFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MultiOrgServiceImpl extends AbstractService implements MultiOrgService
{
	/**
	 * Caches the install type for the life of this instance; null means the query has not run yet,
	 * so only the first call to getIsTenantInstall queries.
	 */
	private Boolean isTenantInstall = null;   //to see if it is a Tenant/Independent(CLM) install
	
	protected static final Log log = LogFactory.getLog(MultiOrgServiceImpl.class);
	
    /** @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#getHierarchy() */
    @Override
    public MultiOrgNode getHierarchy() throws ServiceException
    {
        // Loads every node as a flat list in one query and lets _getRootNode attach children to
        // their parents, so the returned root carries the linked tree.
        List nodeList = _dao.getAll(_prefix + "MultiOrgHierarchy", null, MultiOrgNode.class);
        return _getRootNode(nodeList);
    }

    /** @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#getNode(Integer) */
    @Override
    public MultiOrgNode getNode(Integer multiOrgId) throws ServiceException
    {
        Map params = new HashMap();
        params.put(_multiOrgIdKey, multiOrgId);
        // Returns null when no node has this id, which deleteNode turns into a lock conflict.
        return _dao.get(_prefix + "MultiOrgHierarchyNode", params, MultiOrgNode.class);
    }

    /** @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#getNode(String) */
    @Override
    public MultiOrgNode getNode(String nodename) throws ServiceException
    {
        // Builds the full tree on every call and searches it depth first, so the cost grows with
        // the whole hierarchy, and the first match in child order wins.
        MultiOrgNode rootNode = getHierarchy();
        return _getNodeByName(rootNode, nodename);
    }
    
    /** @see MultiOrgService#getMultiOrgNode(Integer) */
    @Override
    public MultiOrgNode getMultiOrgNode(Integer id) throws ServiceException
    {
        Map params = new HashMap();
        params.put(_multiOrgIdKey, id);
        return _dao.get(_prefix + "MultiOrgNodeList", params, MultiOrgNode.class);
    }

    /**
     * Returns each tenant root whose key is a prefix of a selected key, or has a selected key as
     * its prefix. With roots "AB" and "CD", the selections "ABX" and "C" return both roots and "Z"
     * returns neither. Results follow the tenant-root query's order and keep the first insertion
     * of each trimmed root key. An empty selection list gives an empty result.
     */
    @Override
    public List<MultiOrgNode> getTenantRootMultiOrgNodes(List<String> selectedNodeKeys) throws ServiceException {
        // create map out of list to guarantee uniqueness
        Map<String, MultiOrgNode> resultingNodes = new LinkedHashMap<String, MultiOrgNode>();

        // pull the list of tenant-root nodes once
        List<MultiOrgNode> tenantRootNodes = getMultiOrgNodeList(MultiOrgFilter.TENANT_ROOTS_FILTER);

        // check each tenant-root against each node in the list
        for (MultiOrgNode tenantRootNode : tenantRootNodes) {
            // Both keys are trimmed before comparing, so padded stored keys still match.
            String tenantRootNodeKey = tenantRootNode.getKey().trim();
            for (String selectedNodeKey : selectedNodeKeys) {
                selectedNodeKey = selectedNodeKey.trim();
                // if either tenant-root starts with the selected-node
                // or vice-versa, it applies to this tenant-root
                if (selectedNodeKey.startsWith(tenantRootNodeKey) ||
                    tenantRootNodeKey.startsWith(selectedNodeKey)) {
                    resultingNodes.put(tenantRootNodeKey, tenantRootNode);
                }
            }
        }

        // return processed nodes to caller
        return new ArrayList<MultiOrgNode>(resultingNodes.values());
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#getMultiOrgNodeList(MultiOrgFilter)
     */
    @Override
    public List<MultiOrgNode> getMultiOrgNodeList(MultiOrgFilter filter)
            throws ServiceException {
        // Defaults to hierarchical order. Like the next overloads, it ends in the three-argument
        // version that builds the query parameters.
        return getMultiOrgNodeList(filter, MultiOrgOrder.HIERARCHICAL_ORDER);
    }

    /**
     * @see MultiOrgService#getMultiOrgNodeListInAlphabeticalOrder(MultiOrgFilter)
     */
    @Override
    public List<MultiOrgNode> getMultiOrgNodeListInAlphabeticalOrder(MultiOrgFilter filter) throws ServiceException
    {
        return getMultiOrgNodeList(filter, MultiOrgOrder.ALPHABETICAL_ORDER);
    }
    
    /**
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#getMultiOrgNodeList(MultiOrgFilter, MultiOrgOrder)
     */
    @Override
    public List<MultiOrgNode> getMultiOrgNodeList(MultiOrgFilter filter, MultiOrgOrder order)
            throws ServiceException {
        // The working business unit may be null, which the working-BU filter below treats the same
        // as the wild BU.
        BusinessUnitItem workingBu = _authorizationManager.getWorkingBusinessUnitItem();
        return getMultiOrgNodeList(workingBu, filter, order);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#getMultiOrgNodeList(BusinessUnitItem, MultiOrgFilter, MultiOrgOrder)
     */
    @Override
    public List<MultiOrgNode> getMultiOrgNodeList(BusinessUnitItem workingBu, MultiOrgFilter filter, MultiOrgOrder order)
            throws ServiceException {
        
        // prepare parameters to pass into service
        Map<String,Object> params = new HashMap<String,Object>();
        // Each filter adds its own keys. A filter that matches none of these branches, such as
        // null, adds no restriction, so the query receives at most the ordering flag.
        if (filter == MultiOrgFilter.USER_FILTER) {
            params.put(_userIdKey, _authorizationManager.getUserID());
        } else if (filter == MultiOrgFilter.WORKING_BU_USER_FILTER) {
            params.put(_userIdKey, _authorizationManager.getUserID());
            // If a specific business unit is not chosen, use the wild BU
            if (workingBu == null || AuthorizationFilter.WILD_BU_ID.equals(workingBu.getBuId())) {
                params.put(_wildBuKey, "true");
            // Otherwise get this working BU tenant root's key and use that in the MO service call
            } else {
                // Looks up the BU's root node by its id and passes that node's trimmed key. If no
                // node is stored for that id, getKey throws a NullPointerException.
                params.put(_tenantRootKey, getMultiOrgNode(workingBu.getRootMultiOrgId()).getKey().trim());
            }
        } else if (filter == MultiOrgFilter.WILD_BU_USER_FILTER) {
            params.put(_userIdKey, _authorizationManager.getUserID());
            params.put(_wildBuKey, "true");
        } else if (filter == MultiOrgFilter.TENANT_ROOTS_FILTER) {
            // This filter passes no user id, only the tenant-roots flag.
            params.put(_tenantRootNodesOnlyKey, true);
        }

        // if hierarchy order is requested, pass that on to service
        if (order == MultiOrgOrder.HIERARCHICAL_ORDER) {
            // Any other order, alphabetical included, sets no flag.
            params.put(_returnInHierarchyOrderKey, true);
        }

        // retrieve the nodes and return to caller
        return _dao.getAll(_prefix + "MultiOrgNodeList", params, MultiOrgNode.class);
    }


    /**
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#getMultiOrgNodeList(List)
     */
    @Override
    public List<MultiOrgNode> getMultiOrgNodeList(List<Integer> ids) throws ServiceException
    {
        Map<String,Object> params = new HashMap<String,Object>();
        // return in hierarchy order
        params.put(_returnInHierarchyOrderKey, true);
        // Restricts the node query to the given ids, always in hierarchy order.
        params.put(_multiOrgIdsKey, ids);
        return _dao.getAll(_prefix + "MultiOrgNodeList", params, MultiOrgNode.class);
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#getMultiOrgHierarchyById(long, Integer)
     */
    @Override
    public List<MultiOrgNode> getMultiOrgHierarchyById(long userID,Integer multiOrgId) throws ServiceException
    {
        Map<String,Object> params = new HashMap<String,Object>();
        params.put(_userIdKey, userID);
        // The order is fixed to hierarchical, so the branch below always runs.
        MultiOrgOrder order = MultiOrgOrder.HIERARCHICAL_ORDER;
        if (order == MultiOrgOrder.HIERARCHICAL_ORDER) {
            params.put(_returnInHierarchyOrderKey, true);
        }
        // Fetches the node list for this user id, then keeps the nodes whose trimmed key starts
        // with the start node's trimmed key. The start node itself passes: start key "AB" keeps
        // "AB" and "ABC" but not "AC".
        List<MultiOrgNode> nodeList = _dao.getAll(_prefix + "MultiOrgNodeList", params, MultiOrgNode.class);
        MultiOrgNode multiOrgNode = getMultiOrgNode(multiOrgId);
        String startNodeKey = multiOrgNode.getKey().trim();
        List<MultiOrgNode> ret = new ArrayList<MultiOrgNode>() ;
        for (MultiOrgNode node : nodeList)
        {
        	String nodeKey = node.getKey().trim();
        	if ( nodeKey.startsWith(startNodeKey) )
        		ret.add ( node );
        }
        return ret ;
    }
    
    /**
     * This method pulls back the tenant nodes for a user
     * @param userID
     * @param order
     * @return
     * @throws ServiceException
     */
    @Override
    public List<MultiOrgNode> getTenantMultiOrgNodeList(long userID, MultiOrgOrder order) throws ServiceException {
        Map<String,Object> params = new HashMap<String,Object>();
        
        // Unlike the other list queries, this one uses the TenantMultiOrgNodeList query, and the
        // user id comes from the caller rather than the authorization manager.
        params.put(_userIdKey, userID);
        
        // if hierarchy order is requested, pass that on to service
        if (order == MultiOrgOrder.HIERARCHICAL_ORDER) {
            params.put(_returnInHierarchyOrderKey, true);
        }

        List<MultiOrgNode> ret = _dao.getAll(_prefix + "TenantMultiOrgNodeList", params, MultiOrgNode.class);
	    
	    return ret;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#getMultiOrgNodeList(int)
     */
    @Override
    public List<MultiOrgNode> getMultiOrgNodeList(int keyLength) throws ServiceException
    {
        Map<String,Object> params = new HashMap<String,Object>();
        // -1 means no length limit: the key is left out and the query receives an empty map.
        if (keyLength != -1) {
        	  params.put(_keyLengthKey, keyLength);
		   }

        return _dao.getAll(_prefix + "MultiOrgNodeList", params, MultiOrgNode.class);
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#getMultiOrgMaxKeyLength()
     */
    @Override
    public int getMultiOrgMaxKeyLength() throws ServiceException
    {
	    // This query name is used as is, without the "get" prefix, and a null result throws when
	    // unboxed.
	    Integer maxKeyLength = _dao.get("multiOrgMaxKeyLength", null, Integer.class);
	    return maxKeyLength.intValue();
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#getMultiOrgMinKeyLength()
     */
    @Override
    public int getMultiOrgMinKeyLength() throws ServiceException
    {
	    Integer minKeyLength = _dao.get("multiOrgMinKeyLength", null, Integer.class);
	    return minKeyLength.intValue();
    }

    /** Links the nodes to their parents and returns the node that has no parent in the list. */
    private MultiOrgNode _getRootNode(List hierarchyList) throws ServiceException
    {
        // Indexes the nodes by id, then attaches each node to its parent. A node whose parent id
        // is not in the list (or that is its own parent) is taken as the root. If several nodes
        // qualify, the last one visited in HashMap order wins. An empty list returns null.
        MultiOrgNode topNode = null;
        Map multiorgHierarchyMap = new HashMap();
        for(Iterator iter = hierarchyList.iterator(); iter.hasNext();) {
            MultiOrgNode node = (MultiOrgNode)iter.next();
            multiorgHierarchyMap.put(node.getId(), node);
        }

        for(Iterator iter1 = multiorgHierarchyMap.values().iterator(); iter1.hasNext();) {
            MultiOrgNode node = (MultiOrgNode)iter1.next();
            int parentId = node.getParentId();
            MultiOrgNode parent = (MultiOrgNode)multiorgHierarchyMap.get(parentId);
            if(parent == null || parent == node) {
                topNode = node;
            } else {
                // addChild changes the node objects from the input list, so the caller's list now
                // holds the linked tree.
                parent.addChild(node);
            }
        }
        return topNode;
    }

    /**
     * This method takes the rootNode and does a DFS for the node with name nodeName.
     */
    private MultiOrgNode _getNodeByName(MultiOrgNode top, String nodeName)
    {
        if(top == null) {
            return null;
        }

        MultiOrgNode node = null;
        // Compares the trimmed stored name with nodeName exactly as given, so a padded argument
        // does not match.
        if(top.getName().trim().equals(nodeName)) {
            node = top;
        } else {
            // Children are searched in order, and the loop stops at the first subtree that returns
            // a match.
            for(Iterator iter = top.getChildren().iterator(); iter.hasNext();) {
                MultiOrgNode childNode = (MultiOrgNode)iter.next();
                node = _getNodeByName(childNode, nodeName);
	            if(node != null) {
	                break;
	            }
            }
        }
        return node;
    }
    
    @Override
    public MultiOrgNode getMultiOrgHierarchyRoot() throws ServiceException
    {
        // Reads the root from its own query instead of building the tree as getHierarchy does.
        return _dao.get(_prefix + "MultiOrgNodeRoot", Collections.emptyMap(), MultiOrgNode.class);
    }
    
    @Override
    public List<MultiOrgNode> getMultiOrgNodeByKey(List<String> nodeKeys)
    {
        // The key list itself is the query parameter, so keys are used untrimmed.
        return _dao.getAll(_prefix + "MultiOrgNodesByKey", nodeKeys, MultiOrgNode.class);
    }
    
    //to check if it is Tenant or Independent(CLM) install
    @Override
    public Boolean getIsTenantInstall()
    {
    	if (isTenantInstall == null) /*Install Status not yet checked. */
    	{
    		Integer status = _dao.get("isTenantInstall",null,Integer.class);
    		
    		boolean installStatus = true;
    		
    		// Any status other than 0 yields true; for example, 2 leaves installStatus at its
    		// initial true. A null status throws when unboxed.
    		switch (status.intValue())
            {
                case 0: //No Install
                		installStatus = false;
                		break;
                case 1: //Tenant Based Install
                		installStatus = true;
                		break;
                default: //any other status keeps the default
              			break;
            }
    		isTenantInstall = installStatus;
    	}    	
    	return isTenantInstall;
    }
    
    @Override
    public List<MultiOrgNode> getMultiOrgNodeListByBU(BusinessUnitItem buItem, MultiOrgOrder order) throws ServiceException {
        
        // Follows the working-BU filter path with the given BU in place of the authorization
        // manager's, so a null buItem selects the wild BU.
        return getMultiOrgNodeList(buItem, MultiOrgFilter.WORKING_BU_USER_FILTER ,order);
        
    }

    @Override
    public List<Map<String,String>> getMigratedOrgInfo()
    {
        return _dao.getAll(_prefix + "MigrationMultiOrg", null, ITypeLiteral.MAP_SS.refClass());
    }
    
    public List<Map<String, Object>> getChallengerSplitFields() throws ServiceException {
        // Passes the current username itself as the query parameter, where most other queries here
        // take a map.
        return _dao.getAll("getChallengerSplitFields", _authorizationManager.getUsername(), ITypeLiteral.MAP_SO.refClass());
    }

    public MultiOrgNode createNode(Integer parentId) throws ServiceException
    {
        if(parentId == null)
            throw new ServiceException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.noParentNodeId.txt"));
            
        MultiOrgNode node = new MultiOrgNode(true);
        node.setLastUpdateUser(_authorizationManager.getUsername());
        StringBuffer name = new StringBuffer();
        // A 13-digit time such as 1234567890123 gives "Node -1234567890123", 19 characters, which
        // setLength(16) cuts to "Node -1234567890". Nodes created within the same 1000 ms
        // therefore get the same name.
        name.append("Node -" + System.currentTimeMillis());

        /* enforce lenth limit for the node name */
        name.setLength(16);
        node.setName(name.toString());

        node.setKey("ZZZ");
        node.setParentId(parentId);

        _dao.create("createMultiOrgNode", node);
        
        log.debug("Newly inserted node key: " + node.getId());
        return node;
    }

    public void saveNode(MultiOrgNode node) throws ServiceException,
                                                   OptimisticLockException
    {
        // An empty name fails first, then a name held by a different node. Both checks run before
        // the username is stamped, so a rejected node is left unchanged.
        if(StringUtil.isEmpty(node.getName()))
            throw new ServiceException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.noNodeName.txt"));
        
        if(nodenameExists(node.getName(), node.getId().intValue()))
            throw new ServiceException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.nodeNameExist.txt"));
        
        node.setLastUpdateUser(_authorizationManager.getUsername());
        try
        {
            _dao.update("updateMultiOrgNode", node);
            log.debug("...Multi Org Node Updated.");
        }
        catch(NoRecordsUpdatedException e)
        {
            throw new OptimisticLockException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.nodeNotSaved.txt"));
        }
    }

    public void deleteNode(MultiOrgNode node) throws ServiceException,
                                                    OptimisticLockException
    {
        // Reloads the node by id so that its descendants come from the stored copy, not from the
        // caller's object. A missing node raises the same kind of lock exception as a failed
        // delete.
        MultiOrgNode nodeInDB = getNode(node.getId());
        if(nodeInDB == null)
            throw new OptimisticLockException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.nodeNotDeleted.txt"));
        
        List<MultiOrgNode> nodeList = getDescendants(nodeInDB);
        try
        {
            node.setLastUpdateUser(_authorizationManager.getUsername());
            // Deletes the node first, then updates all its descendants in one batch, which is
            // skipped for a leaf. A DAO call that updates no records becomes a lock conflict.
            _dao.delete("deleteMultiOrgNode", node);
            if (!nodeList.isEmpty())
                _dao.updateMultiple("deleteMultiOrgChildNode", nodeList);
        }
        catch ( NoRecordsUpdatedException e )
        {
            throw new OptimisticLockException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.nodeNotDeleted2.txt"));
        }    
        log.debug("MultiOrgNode deleted.");
    }

    public List getAvailableModelSelectionList() throws ServiceException
    {
        return _dao.getAll("getAvailableModelSelectionList", null, Map.class);
    }

    public Model getModel(Long modelId) throws ServiceException
    {
        return _dao.get("getModelById", modelId, Model.class);
    }

    public Model getModelByName(String modelName) throws ServiceException
    {
        return _dao.get("getModelByName", modelName, Model.class);
    }

    public Model createModel(String newNameString) throws ServiceException
    {
        Model model = new Model();
        model.setCreateUser(_authorizationManager.getUsername());

        StringBuffer name = new StringBuffer();
        long time = System.currentTimeMillis();
        name.append(newNameString + " " + "-" + time);
        /* enforce length limit for the model display name */
        name.setLength(Math.min(name.length(), 20));
        model.setName(name.toString());

        StringBuffer packageName = new StringBuffer();
        // The last eight digits of the time, zero padded, make the package name exactly 12
        // characters, so setLength(12) leaves it unchanged. For example, 1234567890123 gives
        // "Pack67890123", stored as "PACK67890123".
        packageName.append("Pack" + String.format("%08d", time % 100000000L));
        /* enforce lenth limit for the PACKAGE_NAME_TXT*/
        packageName.setLength(12);
        model.setPackageName(packageName.toString().toUpperCase());
        
        _dao.create("createModel", model);
        log.debug("Newly inserted model key: " + model.getId());
        return model;
    }

    public void saveModel(Model model) throws ServiceException,
                                                   OptimisticLockException
    {
        try
        {
            // Unlike saveNode, this makes no name checks and does not stamp the username.
            _dao.update("updateModel", model);
            log.debug("...Model Updated.");
        }
        catch(NoRecordsUpdatedException e)
        {
            throw new OptimisticLockException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.modelNotSaved.txt"));
        }
    }

    public void deleteModel(Model model) throws ServiceException, OptimisticLockException {
        // Deletes by id alone, and unlike deleteNode it does not catch NoRecordsUpdatedException.
        _dao.delete("deleteModel", new Long(model.getId()));
    }

    /**
     * Returns all nodes below node: first its direct children, then each child's descendants in
     * turn. A with children B and C, where B has child D, gives [B, C, D].
     */
    private List<MultiOrgNode> getDescendants(MultiOrgNode node) throws ServiceException
    {
        List<MultiOrgNode> nodes = new ArrayList<MultiOrgNode>();
        nodes.addAll(node.getChildren());

        Iterator iter = node.getChildren().iterator();
        while (iter.hasNext())
        {
            MultiOrgNode child = (MultiOrgNode)iter.next();
            nodes.addAll(getDescendants(child));
        }
        return nodes;        
    }

    /**
     * Reports a clash only when the name belongs to a different node, so saving node 5 under its
     * own current name passes, and an empty name never clashes. Each check builds the whole tree
     * through getNode(String).
     */
    private boolean nodenameExists(String name, int id)  throws ServiceException
    {
        if(StringUtil.isEmpty(name)) return false;
        MultiOrgNode node = getNode(name);
        if(node == null) return false;
        if(node.getId().intValue() == id) return false;
        return true;
    }

    /**
     * Joined to query names, as in "get" + "MultiOrgNodeList"; the constants after it are the
     * parameter-map keys the queries read.
     */
    private static final String _prefix = "get";
    private static final String _userIdKey = "userId";
    private static final String _multiOrgIdKey = "multiOrgId";
    private static final String _returnInHierarchyOrderKey = "returnInHierarchyOrder";
    private static final String _tenantRootNodesOnlyKey = "tenantRootNodesOnly";
    private static final String _multiOrgIdsKey = "multiOrgIds";
    private static final String _keyLengthKey = "keyLength";
    private static final String _wildBuKey = "wildBu";
    private static final String _tenantRootKey = "tenantRootKey";
}
