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
  * This is the default implementation for services that impact MultiOrg processes.
  *
  */
public class MultiOrgServiceImpl implements MultiOrgService
{

    private DAO _dao;
    protected AuthorizationManager _authorizationManager;
    private Boolean isTenantInstall = null; 
    
    protected static final Log log = LogFactory.getLog(MultiOrgServiceImpl.class);

    /**
     * @param authorizationManager the _authorizationManager to set
     */
    public void setAuthorizationManager(AuthorizationManager authorizationManager)
    {
        this._authorizationManager = authorizationManager;
    }

    /**
     * Get Complete MultiOrg hierarchy based upon assigned nodes for the current user 
     * This is the implementation available on the interface.
     * 
     * @return MultiOrgNode
     * @throws ServiceException
     */
    public MultiOrgNode getHierarchy() throws ServiceException
    {
        List nodeList = (List) _dao.retrieveList("getMultiOrgHierarchy", null);
        
        MultiOrgNode rootNode = _getRootNode(nodeList);
        
        return rootNode;
    }
    
    /**
     * Collects a list of selection objects (Map) where the keys are
     * "modelId" and "name".
     * This list is used in model creation where the resulting object is returning the id of the selected model 
     *
     * @return List availabe Models
     * @throws ServiceException
     */
    public List getAvailableModelSelectionList() throws ServiceException
    {
        List nodeList = (List) _dao.retrieveList("getAvailableModelSelectionList", null);
        return nodeList;
    }
    

    /**
     * Get Model by id
     * 
     * @param modelId
     * @return Model 
     * @throws ServiceException
     */
    public Model getModel(Long modelId) throws ServiceException
    {
        Model model = (Model)_dao.retrieve("getModelById", modelId);
        return model;
    }
    
    /**
     * Get Model by name
     * @param modelName specifies the name of the model to retrieve
     * @return Model with the matching name
     * @throws ServiceException
     */
    public Model getModelByName(String modelName) throws ServiceException
    {
    	Model model = (Model)_dao.retrieve("getModelByName", modelName);
        return model;    	
    }


    /**
     * Returns MultiOrg node for given multiOrg ID. 
     *
     * @param multiOrgId
     * @return MultiOrgNode
     * @throws ServiceException
     */
    public MultiOrgNode getNode(Integer multiOrgId) throws ServiceException
    {
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("multiOrgId", multiOrgId);
        
        MultiOrgNode node = (MultiOrgNode)_dao.retrieve("getMultiOrgHierarchyNode", params);
        return node;
    }
    
    
    /**
     * Returns MultiOrg node for given name. 
     *
     * @param name
     * @return MultiOrgNode
     * @throws ServiceException
     */
    public MultiOrgNode getNode(String name) throws ServiceException
    {
        // Each lookup by name loads and links the whole hierarchy.
        MultiOrgNode rootNode = getHierarchy();
        
        MultiOrgNode node = _getNodeByName(rootNode, name);

        return node;
    }

    /**
     * Returns MultiOrg node for given multiOrg ID. 
     *
     * @param id
     * @return MultiOrgNode
     * @throws ServiceException
     */
    public MultiOrgNode getMultiOrgNode(Integer id) throws ServiceException
    {
        Map<String,Object> multiOrgNodeMap = new HashMap<String,Object>();
        multiOrgNodeMap.put("multiOrgId", id);
        
        MultiOrgNode node = (MultiOrgNode)_dao.retrieve("getMultiOrgNodeList", multiOrgNodeMap);
        
        return node;
    }
    
    /**
     * Returns the tenant root nodes whose keys are a prefix of, or prefixed by, any of the given node keys.
     */
    public List<MultiOrgNode> getTenantRootMultiOrgNodes(List<String> nodeKeys) throws ServiceException
    {
        // Keyed by the trimmed tenant root key, so a root matched by several selected keys appears
        // only once. Insertion order keeps the order of the tenant root query. An empty nodeKeys
        // list gives an empty result.
        Map<String, MultiOrgNode> resultingNodes = new LinkedHashMap<String, MultiOrgNode>();
        
        /*
         * Go get all the tenant roots that we might have and loop through those to see
         * if they should show up in the resulting MultiOrgNode list
         */
        List<MultiOrgNode> tenantRootNodes = this.getMultiOrgNodeList(MultiOrgFilter.TENANT_ROOTS_FILTER);
        
        
        for(MultiOrgNode tenantRootNode : tenantRootNodes)
        {
            String tenantRootNodeKey = tenantRootNode.getKey().trim();
            //Look at the passed in nodeKeys to see if any of them "start with" the tenant root node key
            for(String selectedNodeKey : nodeKeys)
            {
                //We should only try to match a patter if we hit the beginning of the string because "1" is 
                //something we definitely don't want to match if we only supplied the "1.2"
                selectedNodeKey = selectedNodeKey.trim();
                // Match in both directions: a selected key "1.2.3" matches tenant root "1.2", and
                // a selected key "1" matches tenant root "1.2". The test is a plain string prefix
                // check on the trimmed keys.
                if(selectedNodeKey.startsWith(tenantRootNodeKey) || tenantRootNodeKey.startsWith(selectedNodeKey))
                {
                    resultingNodes.put(tenantRootNodeKey, tenantRootNode);
                }
            }
        }
        
        // Copied into a new list so the caller does not hold a view backed by the map.
        return new ArrayList<MultiOrgNode>(resultingNodes.values());
    }
    
    /**
     * Returns list of MultiOrg nodes for given FILTER. 
     * If caller only wants the ROOT tenants or a node that is in their filter hierarchy then they would now
     * need to get them like this:
     * 
     * MultiOrgService multiOrgService = ...;
     * List<MultiOrgNode> resultingNodes = multiOrgService.getMultiOrgNodeList(MultiOrgFilter.USER_FILTER);
     * resultingNodes.retainAll( multiOrgService.getMultiOrgNodeList(MultiOrgFilter.TENANT_ROOTS_FILTER) );
     * 
     * @param filter
     * @return List
     * @throws ServiceException
     */
    public List<MultiOrgNode> getMultiOrgNodeList(MultiOrgFilter filter) throws ServiceException
    {
        return getMultiOrgNodeList(filter, MultiOrgOrder.HIERARCHICAL_ORDER);
    }
    
    /**
     * Returns the list of MultiOrg Nodes in alphabetical order
     * @param filter properties are used to help build query
     * @return list of MultiOrgNodes
     * @throws ServiceException
     */
    public List<MultiOrgNode> getMultiOrgNodeListInAlphabeticalOrder(MultiOrgFilter filter) throws ServiceException
    {
        return getMultiOrgNodeList(filter, MultiOrgOrder.ALPHABETICAL_ORDER);       
    }
    
    
    /**
     * Returns list of MultiOrg Nodes based on a builder type
     * 
     * 
     * @param filter properties to help build query
     * @param order properties to help build query
     * @return list of MultiOrg objects
     * @throws ServiceException
     */
    private List<MultiOrgNode> getMultiOrgNodeList(MultiOrgFilter filter, MultiOrgOrder order) throws ServiceException
    {
        Map<String,Object> params = new HashMap<String,Object>();
        // NO_FILTER adds no filter parameter, so only the ordering flag, if any, reaches the
        // query.
        if(filter == MultiOrgFilter.USER_FILTER)
        {
            params.put("userId", _authorizationManager.getUserID());
        }
        else if(filter == MultiOrgFilter.WORKING_BU_USER_FILTER)
        {
            params.put("userId", _authorizationManager.getUserID());
            
            /*
             * When a WILD business unit is selected we can no longer simply apply the tenantRootKey
             * because that value will not exist for WILD BU.
             */
            BusinessUnitItem workingBu = _authorizationManager.getWorkingBusinessUnitItem();
            // A null working business unit is handled the same way as the WILD one: no
            // tenantRootKey, only the wildBu flag.
            if(workingBu != null && !AuthorizationFilter.WILD_BU_ID.equals(workingBu.getBuId()))
            {
                // The working BU only carries the id of its root node, so that node is loaded to
                // get its key for the query.
                params.put("tenantRootKey", getMultiOrgNode(workingBu.getRootMultiOrgId()).getKey().trim());
            }
            else
            {
                params.put("wildBu", "true");
            }
        }
        else if(filter == MultiOrgFilter.WILD_BU_USER_FILTER)
        {
            params.put("userId", _authorizationManager.getUserID());
            params.put("wildBu", "true");
        }
        /*
         * Only the tenant root nodes are requested; this selection is done in the query itself because
         * a queried subset of nodes has no PARENT_ID -> ID relation, so "if parent not found assume root node"
         * logic would not work on it.
         */
        else if(filter == MultiOrgFilter.TENANT_ROOTS_FILTER)
        {
            params.put("tenantRootNodesOnly", true);
        }
        
        /*
         * Build up the query so that we get the results in the proper order!
         */
        if(order == MultiOrgOrder.HIERARCHICAL_ORDER)
        {
            params.put("returnInHierarchyOrder", true);
        }
        
        List<MultiOrgNode> nodes = (List<MultiOrgNode>)_dao.retrieveList("getMultiOrgNodeList", params);
        
        return nodes;
    }
    
    /**
     * Returns MultiOrg nodes based on keylength
     * 
     * @param keyLength
     * @return list of MultiOrgNodes
     * @throws ServiceException
     */
    public List<MultiOrgNode> getMultiOrgNodeList(int keyLength) throws ServiceException
    {
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("keyLength", keyLength);
        
        List<MultiOrgNode> nodes = (List<MultiOrgNode>)_dao.retrieveList("getMultiOrgNodeList", params);
        
        return nodes;
    }
    
    public int getMultiOrgMaxKeyLength() throws ServiceException {
        int keyLength = (Integer)_dao.retrieve("multiOrgMaxKeyLength", null);
        return keyLength;
    }

    public int getMultiOrgMinKeyLength() throws ServiceException {
        int keyLength = (Integer)_dao.retrieve("multiOrgMinKeyLength", null);
        return keyLength;
    }


    /**
     * Gets a list of the split fields
     *
     * @return <code>List<HashMap></code> of splitFields
     * @throws ServiceException
     */

    public List<HashMap> getChallengerSplitFields() throws ServiceException {
        List<HashMap> fieldList = (List<HashMap>) _dao.retrieveList("getChallengerSplitFields", _authorizationManager.getUsername());
        return fieldList;
    }

    /**
     * Creates New MultiOrg node with given MultiOrg node Parent ID 
     * 
     * @param parentId
     * @return MultiOrgNode
     * @throws ServiceException
     */
    public MultiOrgNode createNode(Integer parentId) throws ServiceException
    {
        if(parentId == null)
            throw new ServiceException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.noParentNodeId.txt"));
            
        MultiOrgNode node = new MultiOrgNode(true);
        node.setLastUpdateUser(_authorizationManager.getUsername());
        StringBuffer name = new StringBuffer();
        name.append("Node -" + DateUtil.currentTimeInMillisUTC());

        /* enforce lenth limit for the node name */
        name.setLength(16);
        node.setName(name.toString());

        // A fixed placeholder key; createNode never derives a key from the parent.
        node.setKey("ZZZ");
        node.setParentId(parentId);

        _dao.create("createMultiOrgNode", node);
        
        // The id is logged after create, where the DAO is expected to fill it in.
        log.debug("Newly inserted node key: " + node.getId());
        return node;
        
    }

    /**
     * modelName is the name string that would be used to create the model.
     * The number (milisecond time) is added to the modelName.
     *
     * @param newNameString
     * @return Model object
     * @throws ServiceException
     */
    public Model createModel(String newNameString) throws ServiceException
    {
        Model model = new Model();
        model.setCreateUser(_authorizationManager.getUsername());

        StringBuffer name = new StringBuffer();
        long time = DateUtil.currentTimeInMillisUTC();
        name.append(newNameString
                + " "
                + "-" + time);
        // model name is display name.

        /* enforce length limit for the model display name */
        name.setLength(Math.min(name.length(), 20));

        model.setName(name.toString());

        StringBuffer packageName = new StringBuffer();
        packageName.append("Pack" + time);
        /* enforce lenth limit for the PACKAGE_NAME_TXT*/
        packageName.setLength(12);
        model.setPackageName(packageName.toString().toUpperCase());
        
        _dao.create("createModel", model);
        
        log.debug("Newly inserted model key: " + model.getId());
        return model;

    }
    
    
    /**
     * Save MultiOrg node - 
     * 
     * @param node
     * @throws ServiceException
     * @throws OptimisticLockException 
     */
    public void saveNode(MultiOrgNode node) throws ServiceException,
                                                   OptimisticLockException
    {
        if(StringUtil.isEmpty(node.getName()))
            throw new ServiceException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.noNodeName.txt"));
        
        // Passing the node's own id lets a node keep its current name; only another node with the
        // same name is rejected.
        if(nodenameExists(node.getName(), node.getId().intValue()))
            throw new ServiceException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.nodeNameExist.txt"));
        
        node.setLastUpdateUser(_authorizationManager.getUsername());
            
        try
        {
            // The node row is updated before the model links are touched. If no row is updated,
            // the catch turns this into OptimisticLockException and the model links stay as they
            // were.
            _dao.update("updateMultiOrgNode", node);
            log.debug("...Multi Org Node Updated.");
            
            Map params = new HashMap();
            // All model assignments of the node are removed first, then the champion and
            // challenger are reassigned. An id of zero or less leaves that slot unassigned.
            _dao.deleteMultiple("unassignMultiOrgNodeModel", node.getId());
            params.put("multi_org_id", node.getId());
            params.put("lastUpdateUser", _authorizationManager.getUsername());
            if(node.getChampionModelId() > 0)    
            {
                params.put("model_id", new Long(node.getChampionModelId()));
                params.put("model_type_code", "CHP");
                _dao.update("assignMultiOrgNodeModel", params);
                log.debug("............MultiOrgNode/champion model Updated.");
            }
            if(node.getChallengerModelId() > 0)    
            {
                // The same params map is reused; these puts overwrite the champion's model_id and
                // type code.
                params.put("model_id", new Long(node.getChallengerModelId()));
                params.put("model_type_code", "CHL");
                _dao.updateMultiple("assignMultiOrgNodeModel", params);
                log.debug("............MultiOrgNode/challenger model Updated.");
            }
        }
        catch(NoRecordsUpdatedException e)
        {
            throw new OptimisticLockException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.nodeNotSaved.txt"));
        }
    }

    
    /**
     * Save Model
     * 
     * @param model the Model to be updated/saved
     * @throws ServiceException
     * @throws OptimisticLockException 
     */
    public void saveModel(Model model) throws ServiceException,
                                                   OptimisticLockException
    {
        try
        {
            _dao.update("updateModel", model);
            log.debug("...Model Updated.");
        }
        catch(NoRecordsUpdatedException e)
        {
            throw new OptimisticLockException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.modelNotSaved.txt"));
        }
    }
    
    
    /**
     * Deletes MultiOrg node. If not deleted exception will be thrown
     * 
     * @param node
     * @throws ServiceException
     * @throws OptimisticLockException 
     */
    public void deleteNode(MultiOrgNode node) throws ServiceException,
                                                    OptimisticLockException
    {
        // The node is read again by id. If it no longer exists, it is reported as an optimistic
        // lock failure rather than deleted twice.
        MultiOrgNode nodeInDB = getNode(node.getId());
        if(nodeInDB == null)
            throw new OptimisticLockException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.nodeNotDeleted.txt"));
        
        // Descendants are collected before the delete, while the node and its children can still
        // be read.
        List<MultiOrgNode> nodeList = getDescendants(nodeInDB);
    
        try
        {
            node.setLastUpdateUser(_authorizationManager.getUsername());
            _dao.delete("deleteMultiOrgNode", node);

            _dao.updateMultiple("deleteMultiOrgChildNode", nodeList);
        
            /*
             * delete any model assignment for any deleted nodes 
             */
            _dao.deleteMultiple("unassignMultiOrgNodeModel", node.getId());

        }
        catch ( NoRecordsUpdatedException e )
        {
            throw new OptimisticLockException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.nodeNotDeleted2.txt"));
        }    
        
        
        log.debug("MultiOrgNode deleted.");
            
    }
    
    
    
    /**
     * Deletes the Model.
     * @param model the Model to be deleted
     * @throws ServiceException
     */
    public void deleteModel(Model model)
    throws ServiceException {

        _dao.delete("deleteModel", new Long(model.getId()));
    }
    
    /**
     * Links the given nodes to their parents and returns the node without a parent in the list.
     * @param hierarchyList list of MultiOrgNodes
     * @return Root node of the hierarchical multiOrg tree, or null if none was found
     * @throws ServiceException 
     */
    private MultiOrgNode _getRootNode( List hierarchyList ) throws ServiceException
    {
        MultiOrgNode topNode = null;

        // Nodes are indexed by id. If two list entries share an id, the later one replaces the
        // earlier.
        Map multiorgHierarchyMap = new HashMap();
        Iterator iter = hierarchyList.iterator();
        while(iter.hasNext())
        {
            MultiOrgNode node = (MultiOrgNode)iter.next();
            multiorgHierarchyMap.put(node.getId(), node);
        }
        
        Iterator iter1 = multiorgHierarchyMap.values().iterator();
        while(iter1.hasNext())
        {
            MultiOrgNode node = (MultiOrgNode)iter1.next();
            int parentId = node.getParentId();
            // A node whose parent id is not in the list counts as a root. If more than one node
            // qualifies, the one kept is whichever comes last in HashMap iteration order. An empty
            // list returns null.
            MultiOrgNode parent = (MultiOrgNode)multiorgHierarchyMap.get(parentId);
            if(parent == null)               
            {
                topNode = node;
            }
            else 
            {
               // Children are attached in HashMap iteration order, not in the order of the query
               // result.
               parent.addChild(node);
            }        
        }

        return topNode;
    }
        
    /**
     * Finds a node in MultiOrg tree with given node id, starting at the given top node
     * 
     * @param top      start node in the hierarchy
     * @param nodeId   node id needed to return
     * @return MultiOrgNode with given id if found. Otherwise null
     */
    private MultiOrgNode _getNodeById(MultiOrgNode top, int nodeId)
    {
        if(top == null) return null;
        
        MultiOrgNode node = null;
         
        // Depth-first search; the first matching node on the way down is returned.
        if(top.getId().intValue() == nodeId)
        {
            node = top;
        }
        else
        {
            Iterator iter = top.getChildren().iterator();
            while(iter.hasNext())
            {
                MultiOrgNode childNode = (MultiOrgNode)iter.next();
                node = _getNodeById(childNode, nodeId);
            
                if (node != null)
                    break;
            }
        }
    
        return node;
    }
 
    /**
     * Finds a node in MultiOrg tree with given name, starting at the given top node
     * 
     * @param top      start node in the hierarchy
     * @param nodeName   node name needed to return
     * @return MultiOrgNode with given name if found. Otherwise null
     */
    private MultiOrgNode _getNodeByName(MultiOrgNode top, String nodeName)
    {
        if(top == null) return null;
        
        MultiOrgNode node = null;
         
        // Only the stored name is trimmed; nodeName is compared as given. The search is
        // depth-first and returns the first match.
        if(top.getName().trim().equals(nodeName))
        {
            node = top;
        }
        else
        {
            Iterator iter = top.getChildren().iterator();
            while(iter.hasNext())
            {
                MultiOrgNode childNode = (MultiOrgNode)iter.next();
                node = _getNodeByName(childNode, nodeName);
            
                if (node != null)
                    break;
            }
        }
    
        return node;
    }
    
    /**
     * @param dao the connection to the database
     */
    public void setDAO(DAO dao)
    {
        _dao = dao;
    }
    
    /**
     * Gets a list of MultiOrgNode objects (children) for a given MultiOrgNode
     * @param node The MultiOrgNode for which descendents are desired
     * @return List of MultiOrgNode objects that represent the descendents of the given MultiOrgNode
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
     * Checks if a nodeName exists.
     * 
     * @param name
     * @param id
     * @return boolean
     * @throws ServiceException 
     */
    private boolean nodenameExists(String name, int id)  throws ServiceException
    {
        // An empty name is never reported as a duplicate.
        if(StringUtil.isEmpty(name)) return false;
        
        MultiOrgNode node = getNode(name);
        
        if(node == null) return false;
        // Finding the node itself is not a conflict.
        if(node.getId().intValue() == id) return false;
        
        return true;
    }

    
    /**
     * The method gets the root item in the MultiOrg hierarchy without any attached children.
     * If the root NODE needs to have children attached then use <code>getHierarchy()</code>
     * @return The root MulitOrgNode with no attached children
     * @throws ServiceException
     */
    public MultiOrgNode getMultiOrgHierarchyRoot() throws ServiceException
    {
        MultiOrgNode multiOrgHierarchyRoot = (MultiOrgNode)_dao.retrieve("getMultiOrgNodeRoot", new HashMap());
        return multiOrgHierarchyRoot;
    }

    
    /**
     * The method gets the list of MultiOrgNodes based on node key.  If you provide the node keys for "1", "1.2", "1.3" you will get
     * 3 MultiOrgNodes in the returned list
     * @param nodekeys The nodekeys for which MultiOrgNode objects should be retrieved.
     * @return List of MultiOrgNodes retrieved based on the provided list of node keys
     */
    public List<MultiOrgNode> getMultiOrgNodeByKey(List<String> nodekeys)
    {
        return _dao.retrieveList("getMultiOrgNodesByKey", nodekeys);
    }
    
    public boolean getIsTenantInstall()
    {
        // The result is read from the DAO once and cached on this instance for later calls.
        if (isTenantInstall == null)
        {

            final Integer status =
                (Integer) _dao.retrieve("isTenantInstall", null);

            boolean installStatus = true;
            switch (status)
            {
                case 0:
                    installStatus = false;
                    break;
                case 1:
                    installStatus = true;
                    break;
                // Any status other than 0 or 1 leaves installStatus at true.
                default:
                    // unknown status: assume tenant install
                    break;
            }
            isTenantInstall = installStatus;
        }
        
        return isTenantInstall;        
    }
}
