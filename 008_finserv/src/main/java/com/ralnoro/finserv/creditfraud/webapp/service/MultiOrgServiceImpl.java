/*
 * Provides the multi-org hierarchy and model service by turning named DAO statements into node,
 * model and list lookups and into create, save and delete operations. The DAO runs every query,
 * and the authorization manager supplies the current user id, username and working business unit
 * that the methods place in query parameters or audit fields. Flat node lists from the DAO are
 * linked into a parent/child tree in memory, and name lookups and uniqueness checks walk that tree
 * depth-first. Both collaborators must be injected through their setters before any service method
 * is called.
 */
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
 * Implementation of {@link MultiOrgService}.
 * 
 * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService
 *
 */
public class MultiOrgServiceImpl implements MultiOrgService
{
    /**
     * Runs every named statement in this class; set through setDAO, and each method dereferences
     * it without a null check.
     */
    private DAO _dao;
    /**
     * Source of the current user id, username and working business unit for query parameters and
     * for the last-update and create user fields.
     */
    protected AuthorizationManager _authorizationManager;
    /**
     * Cached tenant-install flag; null means the database has not been asked yet, and once set it
     * is reused for the life of this instance.
     */
    private Boolean isTenantInstall = null;

    protected static final Log log = LogFactory.getLog(MultiOrgServiceImpl.class);

    /**
     * Sets the AuthorizationManager.
     * @param authorizationManager The authorizationManager to set.
     */
    public void setAuthorizationManager(AuthorizationManager authorizationManager)
    {
        _authorizationManager = authorizationManager;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#getHierarchy()
     */
    @Override
    public MultiOrgNode getHierarchy() throws ServiceException
    {
        // The DAO returns a flat list, and _getRootNode links it into a tree and returns only the
        // node left without a parent.
        List nodeList = (List) _dao.retrieveList("getMultiOrgHierarchy", null);
        return _getRootNode(nodeList);
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#getAvailableModelSelectionList()
     */
    @Override
    public List getAvailableModelSelectionList() throws ServiceException
    {
        return (List) _dao.retrieveList("getAvailableModelSelectionList", null);
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#getModel(java.lang.Long)
     */
    @Override
    public Model getModel(Long id) throws ServiceException
    {
        return (Model) _dao.retrieve("getModelById", id);
    }
    
    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#getModelByName(java.lang.String)
     */
    @Override
    public Model getModelByName(String name) throws ServiceException
    {
        return (Model) _dao.retrieve("getModelByName", name);
    }    

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#getNode(java.lang.Integer)
     */
    @Override
    public MultiOrgNode getNode(Integer multiOrgId) throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("multiOrgId", multiOrgId);
        MultiOrgNode node = (MultiOrgNode) _dao.retrieve("getMultiOrgHierarchyNode", params);
        return node;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#getNode(java.lang.String)
     */
    @Override
    public MultiOrgNode getNode(String nodename) throws ServiceException
    {
        // Each call loads and links the whole hierarchy before searching, so the cost grows with
        // the size of the tree.
        MultiOrgNode rootNode = getHierarchy();
        return _getNodeByName(rootNode, nodename);
    }

    
    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#getMultiOrgNode(java.lang.Integer)
     */
    @Override
    public MultiOrgNode getMultiOrgNode(Integer id) throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("multiOrgId", id);
        MultiOrgNode node = (MultiOrgNode) _dao.retrieve("getMultiOrgNodeList", params);
        return node;
    }  
    
    
    @Override
    @SuppressWarnings("unchecked")
    public List<MultiOrgNode> getTenantRootMultiOrgNodes(List<String> selectedNodeKeys) throws ServiceException
    {
        // Keyed by trimmed tenant root key, so a root matched by several selected keys is kept
        // once, in the order the tenant roots came back.
        Map<String, MultiOrgNode> resultingNodes = new LinkedHashMap<String, MultiOrgNode>();
        
        // Tenant roots come in hierarchical order, because the one-argument overload always asks
        // for HIERARCHICAL_ORDER.
        List<MultiOrgNode> tenantRootNodes = this.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.TENANT_ROOTS_FILTER);
        
        for (MultiOrgNode tenantRootNode : tenantRootNodes)
        {
            String tenantRootNodeKey = tenantRootNode.getKey().trim();
            
            for (String selectedNodeKey : selectedNodeKeys)
            {
                selectedNodeKey = selectedNodeKey.trim();
                // A match works in either direction: selected key "001002" matches root "001"
                // because it lies under that root, and selected key "0" matches every root whose
                // key starts with "0". An empty selectedNodeKeys list gives an empty result.
                if (selectedNodeKey.startsWith(tenantRootNodeKey) || tenantRootNodeKey.startsWith(selectedNodeKey))
                {
                    resultingNodes.put(tenantRootNodeKey, tenantRootNode);
                }
            }
        }
        
        return new ArrayList<MultiOrgNode>(resultingNodes.values());
    }
    
    
    
    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#getMultiOrgNodeList(com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService.MultiOrgFilter)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<MultiOrgNode> getMultiOrgNodeList(MultiOrgFilter filter) throws ServiceException
    {
        // Public overloads differ only in the order they request; both resolve the working
        // business unit from the authorization manager.
        return this.getMultiOrgNodeList(filter, MultiOrgOrder.HIERARCHICAL_ORDER);        
    }    

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#getMultiOrgNodeListInAlphabeticalOrder(com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService.MultiOrgFilter)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<MultiOrgNode> getMultiOrgNodeListInAlphabeticalOrder(MultiOrgFilter filter) throws ServiceException
    {
        return this.getMultiOrgNodeList(filter, MultiOrgOrder.ALPHABETICAL_ORDER);        
    }
            
    
    @SuppressWarnings("unchecked")
    private List<MultiOrgNode> getMultiOrgNodeList(MultiOrgFilter filter, MultiOrgOrder order) throws ServiceException
    {    
        // Reads the working business unit at call time, so the result follows whichever unit is
        // active for the current user.
        BusinessUnitItem workingBu = _authorizationManager.getWorkingBusinessUnitItem();
        
        return this.getMultiOrgNodeList(workingBu, filter, order);
    }
    
    @SuppressWarnings("unchecked")
    private List<MultiOrgNode> getMultiOrgNodeList(BusinessUnitItem workingBu, MultiOrgFilter filter, MultiOrgOrder order) throws ServiceException
    {    
        // Only the filters tested below add filter parameters; any other filter value sends no
        // filter parameters, and the statement gets just the order flag, if any.
        Map<String, Object> params = new HashMap<String, Object>();
        
        if (filter == MultiOrgFilter.USER_FILTER)
        {
            params.put("userId", _authorizationManager.getUserID());
        }
        
        else if (filter == MultiOrgFilter.WORKING_BU_USER_FILTER)
        {
            params.put("userId", _authorizationManager.getUserID());
            
            // A missing working unit is handled like the wild unit, so the query is not narrowed
            // to one tenant. Note that wildBu is passed as the string "true", while the other
            // flags are Boolean values.
            if (workingBu == null || AuthorizationFilter.WILD_BU_ID.equals(workingBu.getBuId()))
            {
                params.put("wildBu", "true");
            }
            else
            {
                // Needs a second DAO call to turn the unit's root multi-org id into that root
                // node's key; the key is trimmed before it is used as a parameter.
                params.put("tenantRootKey", this.getMultiOrgNode(workingBu.getRootMultiOrgId()).getKey().trim());
            }
        }
        
        else if (filter == MultiOrgFilter.WILD_BU_USER_FILTER)
        {
            params.put("userId", _authorizationManager.getUserID());
            params.put("wildBu", "true");
        }
        
        else if (filter == MultiOrgFilter.TENANT_ROOTS_FILTER)
        {
            // Needs no user id, so the tenant root list is the same for every user.
            params.put("tenantRootNodesOnly", true);
        }
        
        // Alphabetical order adds no parameter, so the statement's ordering when
        // returnInHierarchyOrder is absent decides that case.
        if (order == MultiOrgOrder.HIERARCHICAL_ORDER)
        {
            params.put("returnInHierarchyOrder", true);
        }
        
        List<MultiOrgNode> nodes = (List<MultiOrgNode>) _dao.retrieveList("getMultiOrgNodeList", params);
        
        return nodes;
    }


    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#getMultiOrgNodeList(int)
     */
    @Override
    public List<MultiOrgNode> getMultiOrgNodeList(int keyLength) throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        // Shares the getMultiOrgNodeList statement with the filtered overloads but sends only
        // keyLength, with no user, tenant or order parameters.
        params.put("keyLength", keyLength);

        List<MultiOrgNode> nodes = _dao.retrieveList("getMultiOrgNodeList", params);
        return nodes;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#getMultiOrgMaxKeyLength()
     */
    @Override
    public int getMultiOrgMaxKeyLength() throws ServiceException
    {
        int keyLength;
        // The statement result is unboxed directly, so it must return an Integer.
        keyLength = ((Integer) _dao.retrieve("multiOrgMaxKeyLength", null)).intValue();
        return keyLength;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#getMultiOrgMinKeyLength()
     */
    @Override
    public int getMultiOrgMinKeyLength() throws ServiceException
    {
        int keyLength;
        keyLength = ((Integer) _dao.retrieve("multiOrgMinKeyLength", null)).intValue();
        return keyLength;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<HashMap> getChallengerSplitFields() throws ServiceException
    {
        List<HashMap> fieldList;
        // Passes the username itself as the statement parameter, not a parameter map.
        fieldList = (List<HashMap>) _dao.retrieveList("getChallengerSplitFields", _authorizationManager.getUsername());
        return fieldList;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#createNode(java.lang.Integer)
     */
    @Override
    public MultiOrgNode createNode(Integer parentId) throws ServiceException
    {
        // A parent id is required, because the new node is inserted under that parent.
        if (parentId == null)
            throw new ServiceException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.noParentNodeId.txt"));

        MultiOrgNode node = new MultiOrgNode(true);
        node.setLastUpdateUser(_authorizationManager.getUsername());

        // create unique temp name from current time stamp
        StringBuffer name = new StringBuffer();
        // Builds a placeholder name from the current UTC milliseconds. With a 13-digit value,
        // "Node -" plus 13 digits is 19 characters, and cutting to 16 keeps the first 10 digits,
        // which change once per second.
        name.append("Node -" + DateUtil.currentTimeInMillisUTC());
        name.setLength(16);
        node.setName(name.toString());
        // Fixed placeholder key; the node is inserted with this key and the name above.
        node.setKey("ZZZ");
        node.setParentId(parentId.intValue());
        // The id logged below is whatever the create statement left on the node object.
        _dao.create("createMultiOrgNode", node);

        // Quick check to see if the new node was given a key
        log.debug(new StringBuilder().append("Newly inserted node key: ").append(node.getId()).toString());
        return node;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#createModel(java.lang.String)
     */
    @Override
    public Model createModel(String newName) throws ServiceException
    {
        Model model = new Model();

        model.setCreateUser(_authorizationManager.getUsername());

        // create unique temp name from the given name and current time stamp
        StringBuffer name = new StringBuffer();
        // One timestamp feeds both the model name and the package name.
        long time = DateUtil.currentTimeInMillisUTC();
        String suffix = new StringBuilder().append(" ").append("-").append(time).toString();
        String base = String.valueOf(newName);
        // Trims the given name so it fits next to the suffix in 20 characters. With a 13-digit
        // time, the suffix " -" plus digits is 15 characters, leaving 5 for the name: "Champion"
        // becomes "Champ -" plus the digits. A null name becomes "null" through String.valueOf.
        name.append(base.substring(0, Math.min(base.length(), Math.max(0, 20 - suffix.length())))).append(suffix);
        // Caps the name at 20 characters; without this cap, a suffix longer than 20 characters
        // would be appended in full.
        name.setLength(Math.min(name.length(), 20));
        model.setName(name.toString());
        StringBuffer packageName = new StringBuffer();
        // "Pack" plus a 13-digit time is 17 characters; cutting to 12 keeps "Pack" and the first 8
        // digits, and the result is upper-cased to "PACK" plus those digits.
        packageName.append("Pack" + time);
        packageName.setLength(12);
        model.setPackageName(packageName.toString().toUpperCase());
        _dao.create("createModel", model);

        // Quick check to see if the new model was given a key
        log.debug(new StringBuilder().append("Newly inserted model key: ").append(model.getId()).toString());
        return model;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#saveNode(com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode)
     */
    @Override
    public void saveNode(MultiOrgNode node) throws ServiceException, OptimisticLockException
    {

        // Validation runs before any write, so a rejected node leaves the database unchanged.
        if (StringUtil.isEmpty(node.getName()))
        {
            throw new ServiceException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.noNodeName.txt"));
        }

        // Duplicate check searches the whole tree; a match on the node's own id does not count as
        // a duplicate.
        if (nodenameExists(node.getName(), node.getId()))
        {
            throw new ServiceException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.nodeNameExist.txt"));
        }

        node.setLastUpdateUser(_authorizationManager.getUsername());
        try
        {
            // Update the node, then its champion/challenger model associations
            _dao.update("updateMultiOrgNode", node);

            log.debug(new StringBuilder().append("...Multi Org Node Updated.").toString());

            Map params = new HashMap();
            
            // Deletes every existing model assignment for the node first, so only the champion and
            // challenger set below remain. A non-positive id therefore leaves that role
            // unassigned.
            _dao.deleteMultiple("unassignMultiOrgNodeModel", node.getId());
            params.put("multi_org_id", node.getId());
            params.put("lastUpdateUser", _authorizationManager.getUsername());
                        
            // Parameters are shared by both assignments; the challenger branch overwrites model_id
            // and model_type_code, while the node id and user carry over.
            if (node.getChampionModelId() > 0)
            {                
                params.put("model_id", new Long(node.getChampionModelId()));
                params.put("model_type_code", "CHP");
                _dao.update("assignMultiOrgNodeModel", params);
                log.debug(new StringBuilder().append("............MultiOrgNode/champion model Updated.").toString());
            }
            
            if (node.getChallengerModelId() > 0)
            {
                params.put("model_id", new Long(node.getChallengerModelId()));
                params.put("model_type_code", "CHL");
                _dao.updateMultiple("assignMultiOrgNodeModel", params);
                log.debug(new StringBuilder().append("............MultiOrgNode/challenger model Updated.").toString());
            }
                                  
        }
        catch (NoRecordsUpdatedException e)
        {
            // No rows updated, whether from the node update or an assignment, is reported as a
            // concurrent change, since the row may have changed or vanished since it was read.
            throw new OptimisticLockException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.nodeNotSaved.txt"));
        }
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#saveModel(com.ralnoro.finserv.creditfraud.webapp.service.Model)
     */
    @Override
    public void saveModel(Model model) throws ServiceException, OptimisticLockException
    {
        // Only NoRecordsUpdatedException becomes an OptimisticLockException; any other DAO failure
        // passes up unchanged.
        try
        {
            // Update the model
            _dao.update("updateModel", model);

            log.debug(new StringBuilder().append("...Model Updated.").toString());
        }
        catch (NoRecordsUpdatedException e)
        {
            throw new OptimisticLockException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.modelNotSaved.txt"));
        }
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#deleteNode(com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode)
     */
    @Override
    public void deleteNode(MultiOrgNode node) throws ServiceException, OptimisticLockException
    {
        // search through tree and delete all children and their relationships
        MultiOrgNode nodeInDB = getNode(node.getId());

        // A node already gone from the database is reported as an optimistic lock failure rather
        // than deleted again.
        if (nodeInDB == null)
            throw new OptimisticLockException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.nodeNotDeleted.txt"));
        // Descendants are collected from the loaded node before any write, because the list is
        // needed after the node itself is deleted.
        List<MultiOrgNode> nodeList = getDescendants(nodeInDB);

        try
        {
            // The last-update user is set on the caller's node object, which is also the parameter
            // for the delete statement.
            node.setLastUpdateUser(_authorizationManager.getUsername());
            // delete the node itself
            _dao.delete("deleteMultiOrgNode", node);

            // Descendants are passed together to an update-style statement in one call, after the
            // parent delete has succeeded.
            _dao.updateMultiple("deleteMultiOrgChildNode", nodeList);
            
            // Only the deleted node's own model assignments are removed here; descendants are
            // handled through the statement above.
            _dao.deleteMultiple("unassignMultiOrgNodeModel", node.getId());
        }
        catch (NoRecordsUpdatedException e)
        {
            throw new OptimisticLockException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.nodeNotDeleted2.txt"));
        }
        log.debug("MultiOrgNode deleted.");
    }

    /**
     * Sets the DAO.
     * @param dao The dao to set.
     */
    public void setDAO(DAO dao)
    {
        _dao = dao;
    }

    @SuppressWarnings("unchecked")
    private List<MultiOrgNode> getDescendants(MultiOrgNode node) throws ServiceException
    {
        // Direct children come first, then each child's descendants. For A with children B and C,
        // where B has child D, the result is [B, C, D]. The recursion depth equals the tree depth.
        List<MultiOrgNode> nodes = new ArrayList<MultiOrgNode>();
        nodes.addAll(node.getChildren());

        for(Iterator iter = node.getChildren().iterator(); iter.hasNext();)
        {
            MultiOrgNode child = (MultiOrgNode) iter.next();
            nodes.addAll(getDescendants(child));
        }
        return nodes;
    }

    /**
     * Does the specified name already exist on another node?
     * @param name the node name
     * @param id the id of the node being checked
     * @return true if the name is the name of a node with a different id
     */
    private boolean nodenameExists(String name, int id) throws ServiceException
    {
        // Empty names skip the tree load and return false; saveNode has already rejected empty
        // names before it calls this.
        if (StringUtil.isEmpty(name))
            return false;

        // Returns the first depth-first match only, so the id comparison is made against that
        // node.
        MultiOrgNode node = getNode(name);
    	if (node == null || node.getId().intValue() == id) {
    		return false;
    	}
        return true;
    }

    @SuppressWarnings("unchecked")
    private MultiOrgNode _getRootNode(List hierarchyList) throws ServiceException
    {
        // Stays null when the list is empty.
        MultiOrgNode topNode = null;

        // Create a map of nodes keyed by their ID so it is easy
        // to get to the nodes as we build the tree.
        Map multiorgHierarchyMap = new HashMap();

        // First pass indexes every node by its Integer id; linking waits for the second pass so a
        // parent can come after its children in the list.
        Iterator iter = hierarchyList.iterator();
        while(iter.hasNext())
        {
            MultiOrgNode node = (MultiOrgNode) iter.next();
            multiorgHierarchyMap.put(node.getId(), node);
        }

        // Add each child to its parents list of child nodes.
        Iterator iter1 = multiorgHierarchyMap.values().iterator();
        // Children are attached in HashMap iteration order, not list order, so a node's child
        // order is not the query order.
        while(iter1.hasNext())
        {
            MultiOrgNode node = (MultiOrgNode) iter1.next();
            int parentId = node.getParentId().intValue();
            // Parent id 0 or any id missing from the list makes the node a top node. For nodes 1
            // (parent 0), 2 and 3 (parent 1), node 1 is the top and gets 2 and 3 as children.
            MultiOrgNode parent = (MultiOrgNode) multiorgHierarchyMap.get(new Integer(parentId));
            // When several nodes lack a parent in the list, the last one met in map iteration is
            // returned and the others are left unattached.
            if(parent == null)
            {
                // No parent implies the top of the tree.
                topNode = node;
            }
            else
            {
                parent.addChild(node);
            }
        }

        return topNode;
    }

    private MultiOrgNode _getNodeById(MultiOrgNode top, int nodeId)
    {
        if(top == null)
        {
            return null;
        }

        MultiOrgNode node = null;
        if(top.getId().intValue() != nodeId)
        {
            for(Iterator iter = top.getChildren().iterator(); iter.hasNext();)
            {
                MultiOrgNode childNode = (MultiOrgNode) iter.next();
                node = _getNodeById(childNode, nodeId);
                if(node != null)
                    break;
            }
        }
        else
        {
            node = top;
        }
        return node;
    }

    private MultiOrgNode _getNodeByName(MultiOrgNode top, String nodeName)
    {
        if(top == null)
        {
            return null;
        }

        MultiOrgNode node = null;
        // Node names are trimmed before comparison but the searched name is not, so a name with
        // padding never matches. The search is depth-first and stops at the first match.
        if(!top.getName().trim().equals(nodeName))
        {
            for(Iterator iter = top.getChildren().iterator(); iter.hasNext();)
            {
                MultiOrgNode childNode = (MultiOrgNode) iter.next();
                node = _getNodeByName(childNode, nodeName);
                if(node != null)
                    break;
            }
        }
        else
        {
            node = top;
        }
        return node;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#deleteModel(com.ralnoro.finserv.creditfraud.webapp.service.Model)
     */
    @Override
    public void deleteModel(Model model) throws ServiceException
    {
        // Only the model id is passed, boxed as a Long.
        _dao.delete("deleteModel", new Long(model.getId()));
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#getMultiOrgHierarchyRoot()
     */
    @Override
    public MultiOrgNode getMultiOrgHierarchyRoot() throws ServiceException
    {
        // Passes an empty parameter map rather than null to the root statement.
        MultiOrgNode multiOrgHierarchyRoot = (MultiOrgNode) _dao.retrieve("getMultiOrgNodeRoot", new HashMap());
        return multiOrgHierarchyRoot;
    }
    
    
    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#getMultiOrgNodeByKey(java.util.List)
     */    
    @Override
    public List<MultiOrgNode> getMultiOrgNodeByKey(List<String> nodeKeys) {
        // Passes the key list itself as the statement parameter.
        return (List<MultiOrgNode>) this._dao.retrieveList("getMultiOrgNodesByKey", nodeKeys);
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#getIsTenantInstall()
     */
    @Override
    public boolean getIsTenantInstall()
    {
        // Queries only on the first call; later calls return the cached value.
        if (this.isTenantInstall == null){
        	Integer status = (Integer) _dao.retrieve("isTenantInstall", null);
        	boolean installStatus = true; //default to true
        	// Status 0 means not a tenant install; 1 and any other value count as a tenant
        	// install.
        	switch (status){
        		case 0:
        			installStatus = false;
        		break;
        		case 1:
        			installStatus = true;
        		break;  
        		default: //any other status is treated as a tenant install
        			installStatus = true;
        		break;
        	}
        		isTenantInstall = installStatus;
        	
        }
        
        return isTenantInstall;
    }
    
    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService#getMultiOrgNodeListByBU(com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem, com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService.MultiOrgOrder)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<MultiOrgNode> getMultiOrgNodeListByBU(BusinessUnitItem buItem, MultiOrgOrder order) throws ServiceException
    {            	
    	// Uses the supplied business unit in place of the working one, always with the
    	// working-unit filter and the current user's id.
    	return this.getMultiOrgNodeList(buItem, MultiOrgFilter.WORKING_BU_USER_FILTER, order);        
    }
    
}
