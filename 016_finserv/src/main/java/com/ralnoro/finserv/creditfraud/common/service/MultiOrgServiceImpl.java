package com.ralnoro.finserv.creditfraud.common.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.common.persistence.Key;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* Implements the MultiOrgService interface for multi organization.
* Provides operations to access, create, modify, or delete persistent entities.
* <br><br>
*/
public class MultiOrgServiceImpl implements MultiOrgService
{
    
    /* The DAO. */
    private DAO _dao;
    
    /* The authorization manager. */
    protected AuthorizationManager _authorizationManager;

    /* Logger */
    protected static final Log log = LogFactory.getLog(MultiOrgServiceImpl.class);


    /**
    * Spring injection method
    *
    * @param manager - A AuthorizationManager
    */
    public void setAuthorizationManager(AuthorizationManager manager) 
    {
        _authorizationManager = manager;
    }
    
    
    /**
    * Retrieve the Hierarchy
    *
    * @return A MultiOrgNode
    * @throws ServiceException
    */
    public MultiOrgNode getHierarchy() throws ServiceException
    {
        // The hierarchy is limited to the nodes returned for the current user.
        List nodeList = (List)_dao.retrieveList("getMultiOrgHierarchy", _authorizationManager.getUsername());
        return _getRootNode(nodeList);
    }
    
    
    /**
    * Retrieve the all Models
    *
    * @return A List of Models
    * @throws ServiceException
    */
    public List getModels() throws ServiceException
    {
        return (List)_dao.retrieveList("getModels", _authorizationManager.getUsername());
    }
    
    
    /**
    * Retrieve the Model by id
    *
    * @param id - A Long
    * @return A Model
    * @throws ServiceException
    */
    public Model getModel(Long id) throws ServiceException
    {
        return (Model)_dao.retrieve("getModelById", id);
    }
    
    
    /**
    * Retrieve the Model by name
    *
    * @param name - A String
    * @return A Model
    * @throws ServiceException
    */
    public Model getModelByName(String name) throws ServiceException
    {
        return (Model)_dao.retrieve("getModelByName", name);
    }
    
    
    /**
    * Retrieve the Node
    *
    * @param multiOrgId - A Long
    * @return A MultiOrgNode
    * @throws ServiceException
    */
    public MultiOrgNode getNode(Long multiOrgId) throws ServiceException
    {
        MultiOrgNode rootNode = getHierarchy();
        
        return _getNodeById(rootNode, multiOrgId.longValue());
    }
    
    
    /**
    * Retrieve the node by node name 
    *
    * @param nodename node name to find 
    * @return A MultiOrgNode
    * @throws ServiceException
    */
    public MultiOrgNode getNode(String nodename) throws ServiceException
    {    		
        MultiOrgNode rootNode = getHierarchy();

        return _getNodeByName(rootNode, nodename);
    }


    /**
    * Create a new Node in the DB 
    *
    * @param parentId A Long
    * @return A MultiOrgNode
    * @throws ServiceException
    */
    public MultiOrgNode createNode(Long parentId) throws ServiceException
    {
        if (parentId == null)
            throw new ServiceException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.noParentNodeId.txt"));

        MultiOrgNode node = new MultiOrgNode();
        Key id = null;
        node.setLastUpdateUser(_authorizationManager.getUsername());
                
        // Node name has to be unique and no longer than 16 characters
        // Key has to be unique and no longer than 3 characters
        StringBuffer name = new StringBuffer();
        name.append("Node -" + DateUtil.currentTimeInMillisUTC());
        name.setLength(16);
        node.setName(name.toString());
        // The key must be unique and no more than 3 characters long.
        node.setKey("ZZZ");
        
        node.setParentId(parentId.longValue());
        id = _dao.create("createMultiOrgNode", node);

        log.debug("Newly inserted node key: " + id);
        node.setId(id.longValue());

        return node;
    }
    
    
    
    /**
    * Create a new Model in the DB 
    *
    * @return A Model
    * @throws ServiceException
    */
    public Model createModel() throws ServiceException
    {
        Model model = new Model();
        model.setCreateUser(_authorizationManager.getUsername());
               
        // Model name has to be unique and no longer than 20 characters
        // package name has to be unique and no longer than 12 characters
        StringBuffer name = new StringBuffer();
        long time = DateUtil.currentTimeInMillisUTC();
        name.append("Model -" + time);
        // "Model -" plus a 13-digit time is exactly 20 characters, so the full timestamp is kept.
        name.setLength(20);
        model.setName(name.toString());
        
        StringBuffer packageName = new StringBuffer();
        packageName.append("Pack"+Long.toString(time, 36));
        // "Pack" plus the time in base 36 (8 characters) fits in 12, so the value changes every ms.
        packageName.setLength(12);
        model.setPackageName(packageName.toString());
        Key id = _dao.create("createModel", model);

        log.debug("Newly inserted model key: " + id);
        model.setId(id.longValue());

        return model;
    }


    /**
    * Save a Node to the DB 
    *
    * @param node - A MultiOrgNode to be updated
    * @throws ServiceException
    * @throws OptimisticLockException
    */
    public void saveNode(MultiOrgNode node) throws ServiceException, OptimisticLockException
    {
        if (StringUtil.isEmpty(node.getName()))
            throw new ServiceException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.noNodeName.txt"));

        // The node's own id is excluded, so saving a node under its current name is not a clash.
        if (nodenameExists(node.getName(), node.getId()))
            throw new ServiceException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.nodeNameExist.txt"));

        node.setLastUpdateUser(_authorizationManager.getUsername());

        try
        {
            _dao.update("updateMultiOrgNode", node);
            log.debug("...Multi Org Node Updated.");

            Map params = new HashMap();
            
            // Remove the unused associations from multi_org_model table (mark them for deletion)
            _dao.deleteMultiple("unassignMultiOrgNodeModel", new Long(node.getId()));

            // Save the champion model being assigned to the current node
            params.put("multi_org_id", new Long(node.getId()));
            params.put("lastUpdateUser", _authorizationManager.getUsername());

            // An id of 0 or less means no model of that kind, and its link stays removed.
            if (node.getChampionModelId() > 0)
            {
                params.put("model_id", new Long(node.getChampionModelId()));
                params.put("model_type_code", "CHP");
                
                _dao.update("assignMultiOrgNodeModel", params);
                
                log.debug("............MultiOrgNode/champion model Updated.");
            }
            
            // Save the challenger model being assigned to the current node
            if (node.getChallengerModelId() > 0)
            {
                // The same params map is reused, so model_id and model_type_code replace the
                // champion values set above.
                params.put("model_id", new Long(node.getChallengerModelId()));
                params.put("model_type_code", "CHL");
                
                _dao.updateMultiple("assignMultiOrgNodeModel", params);
                
                log.debug("............MultiOrgNode/challenger model Updated.");
            }
            
        }
        catch (NoRecordsUpdatedException ex)
        {
            throw new OptimisticLockException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.nodeNotSaved.txt"));
        }
    }
    
    
    /**
    * Save a Model to the DB 
    *
    * @param model - A Model to be updated
    * @throws ServiceException
    * @throws OptimisticLockException
    */
    public void saveModel(Model model) throws ServiceException, OptimisticLockException
    {
        try
        {
            _dao.update("updateModel", model);
            log.debug("...Model Updated.");
        }
        catch (NoRecordsUpdatedException ex)
        {
            throw new OptimisticLockException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.modelNotSaved.txt"));
        }
    }

    /**
    * Delete a Node from the DB 
    *
    * @param node   A MultiOrgNode
    * @throws ServiceException
    * @throws OptimisticLockException
    */
    public void deleteNode(MultiOrgNode node) throws ServiceException, OptimisticLockException
    {
        // The node is reloaded from the user's hierarchy so that its descendants come from stored
        // data rather than from the children on the passed object. Null means the node is not in
        // that hierarchy.
        MultiOrgNode nodeInDB = getNode( new Long(node.getId()) );
        if (nodeInDB == null)
        {
            throw new OptimisticLockException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.nodeNotDeleted.txt"));
        }

        // Descendants are collected before the delete, while the node is still part of the
        // hierarchy.
        List nodeList = getDescendants(nodeInDB);

        try
        {
            node.setLastUpdateUser(_authorizationManager.getUsername());
            _dao.delete("deleteMultiOrgNode", node);

            _dao.updateMultiple("deleteMultiOrgChildNode", nodeList);
            // Model links are removed only for this node, not for its descendants.
            _dao.deleteMultiple("unassignMultiOrgNodeModel", new Long(node.getId()));
        }
        catch (NoRecordsUpdatedException ex)
        {
            throw new OptimisticLockException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.nodeNotDeleted2.txt"));
        }
        
        log.debug("MultiOrgNode deleted.");
    }
    

    /**
    * Delete a Model from the DB 
    *
    * @param model   A Model
    * @throws ServiceException
    */
    public void deleteModel(Model model) throws ServiceException
    {
        _dao.delete("deleteModel", new Long(model.getId()));
    }

    /**
    * Spring injection method
    *
    * @param dao - A DAO
    */
    public void setDAO(DAO dao)
    {
        _dao = dao;
    }

    /**
     * Returns all direct children first, then each child's descendants in turn. A leaf gives an
     * empty list.
     */
    private List getDescendants(MultiOrgNode node) throws ServiceException
    {
        List nodes = new ArrayList();
        MultiOrgNode child;
        nodes.addAll(node.getChildren()) ;

        for (Iterator iter = node.getChildren().iterator(); iter.hasNext();)
        {
            child = (MultiOrgNode) iter.next();
            nodes.addAll(getDescendants(child));
        }

        return nodes;
    }

    private boolean nodenameExists(String name, long id) throws ServiceException
    {
        // An empty name never counts as taken.
        if (StringUtil.isEmpty(name))
        	return false;

        MultiOrgNode node = getNode(name);
        if ( node != null && node.getId() != id )
        	return true;

        return false;
    }

    /**
     * Builds the tree in two passes, so a parent row may come after its children in the list.
     * Duplicate ids keep the last row. An empty list returns null.
     */
    private MultiOrgNode _getRootNode(List hierarchyList) throws ServiceException
    {
        MultiOrgNode topNode = null;
        Map multiOrgMap;
        Map multiorgHierarchyMap = new HashMap();

        // For each individual MultiOrgNode in MultiOrg Hierarchy table,
        // atomically link that MultiOrgNode to its appropriate parent.
        for (Iterator iter = hierarchyList.iterator(); iter.hasNext();)
        {
            multiOrgMap = (Map)iter.next();
            MultiOrgNode node = new MultiOrgNode();
            
            try
            {
                BeanUtils.populate(node, multiOrgMap);
            }
            catch (Exception e)
            {
                log.debug(e.getMessage());
                throw new ServiceException(new ResourceEntry("fcm.exp.multiOrgServiceImpl.nodeNotCreated.txt"), e);
            }

            multiorgHierarchyMap.put(new Long(node.getId()), node);
        }

        for (Iterator iter = multiorgHierarchyMap.values().iterator(); iter.hasNext();)
        {
            MultiOrgNode node = (MultiOrgNode) iter.next();
            long parentId = node.getParentId();
            MultiOrgNode parent = (MultiOrgNode) multiorgHierarchyMap.get(new Long(parentId));
            
            // A node whose parent id is not among the rows becomes the root. If several qualify,
            // the one reached last in HashMap order is returned.
            if (parent == null)
                topNode = node;
            else
                parent.addChild(node);
        }

        return topNode;
    }
    
    /**
     * Depth-first search that returns the first match, or null when the tree is empty or has no
     * such id.
     */
    private MultiOrgNode _getNodeById(MultiOrgNode top, long nodeId)
    {
        if (top == null)
            return null;

        MultiOrgNode node = null;
        if (top.getId() == nodeId)
           node = top;
        else
        {
            for (Iterator iter = top.getChildren().iterator(); iter.hasNext();)
            {
                MultiOrgNode childNode = (MultiOrgNode) iter.next();
                node = _getNodeById(childNode, nodeId);
                if (node != null)
                    break;
            }
        }
        return node;
    }

    private MultiOrgNode _getNodeByName(MultiOrgNode top, String nodeName)
    {
        if (top == null)
            return null;

        MultiOrgNode node = null;
        // Only the stored name is trimmed, so a search name with surrounding spaces never matches.
        if (top.getName().trim().equals(nodeName))
           node = top;
        else
        {
            for (Iterator iter = top.getChildren().iterator(); iter.hasNext();)
            {
                MultiOrgNode childNode = (MultiOrgNode) iter.next();
                node = _getNodeByName(childNode, nodeName);
                if (node != null)
                    break;
            }
        }
        return node;
    }

    /**
     * Returns a List of Maps with all the org nodes
     * 
     * @return orgNodes  - list of Maps
     */
	public List getOrgNodes() throws ServiceException  
	{
        return (List)_dao.retrieveList("getMultiOrgNodes", _authorizationManager.getUsername());
	}
}
