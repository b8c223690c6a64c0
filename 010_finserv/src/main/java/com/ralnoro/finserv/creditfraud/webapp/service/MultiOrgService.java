package com.ralnoro.finserv.creditfraud.webapp.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;

import java.util.HashMap;
import java.util.List;

/**
 * This is the interface definition for services that impact MultiOrg organization 
 */
public interface MultiOrgService
{
    /**
     * charge ServiceFactory with this bean
     */
    public static final String BEAN_NAME = "multiorgService";
    /**
     * An enumeration for describing the order items should be returned from the DB
     */
    public static enum MultiOrgOrder
    {
        /**
         * return items in hierarchical order
         */
        HIERARCHICAL_ORDER,
        /**
         * return items in alphabetical order
         */
        ALPHABETICAL_ORDER
    }
    /**
     * An enumeration for filtering MultiOrgNodes
     */
    public static enum MultiOrgFilter
    {
        /**
         * get the MultiOrgNode hierarchy for the nodes assigned to current user
         */
        USER_FILTER,
        
        /**
         * get the MultiOrgNode hierarchy based on the user's working BusinessUnit attached tenant root node
         */
        WORKING_BU_USER_FILTER,
        
        /**
         * get the MultiOrgNode hierarchy for the current user based on the wild BusinessUnit
         */
        WILD_BU_USER_FILTER,
        
        /**
         * get only the MultiOrg nodes that represent the tenant root nodes
         */
        TENANT_ROOTS_FILTER,
        
        /**
         * returns the whole MultiOrg tree without any filter
         */
        NO_FILTER
    }
    /**
     * Get Complete MultiOrg hierarchy based upon assigned nodes for the current user 
     * 
     * @return MultiOrgNode representing top node in the MultiOrg Hierarchy
     * @throws ServiceException
     */
    public MultiOrgNode getHierarchy() throws ServiceException;
    /**
     * Get MultiOrg node by name
     * 
     * @param nodeName the name of the node to retrieve
     * @return MultiOrgNode                         
     * @throws ServiceException
     */
    public MultiOrgNode getNode(String nodeName) throws ServiceException;
    
    /**
     * Get MultiOrg node by id
     * 
     * @param id the id of the node to retrieve
     * @return MultiOrgNode                         
     * @throws ServiceException
     */

    public MultiOrgNode getNode(Integer id) throws ServiceException;
    
    /**
     * Get MultiOrg node by id.  The method accepts the same parameters as getNode(Integer id) however, this method
     * returns a MultiOrgNode object that is not related to any other MultiOrgNode.  Because it is a distinct query and not tied
     * to the hierarchy, it is very helpful when trying to retrieve the root MultiOrgNode for a business unit
     * 
     * @param id the id of the node to retrieve
     * @return MultiOrgNode                         
     * @throws ServiceException
     */
    public MultiOrgNode getMultiOrgNode(Integer id) throws ServiceException;
    
    /**
     * Get MultiOrg tenant root nodes that relate to a list of given node keys 
     * 
     * @param nodeKeys the list of node keys for which tenant root nodes are desired
     * @return List<MultiOrgNode> list of tenant root multiOrgNodes that pertain to the given node keys                         
     * @throws ServiceException
     */
    public List<MultiOrgNode> getTenantRootMultiOrgNodes(List<String> nodeKeys) throws ServiceException;

    /**
     * Get list of MultiOrg node ids.
     * 
     * @param filter a filter for the type of OrgNodes to return
     * @return List list of MultiOrgNodes 
     * @throws ServiceException
     */
    public List<MultiOrgNode> getMultiOrgNodeList(MultiOrgFilter filter) throws ServiceException;
    
    /**
     * Get list of MultiOrg node ids sorted alphabetically
     * 
     * @param filter a filter for the type of OrgNodes to return
     * @return List list of MultiOrgNodes in alphabetical order
     * @throws ServiceException
     */
    public List<MultiOrgNode> getMultiOrgNodeListInAlphabeticalOrder(MultiOrgFilter filter) throws ServiceException;


    /**
     * Get list of MultiOrg node ids.
     * 
     * @param keyLength the length of the key for which nodes are desired
     * @return List list of MultiOrgNodes 
     * @throws ServiceException
     */
    public List<MultiOrgNode> getMultiOrgNodeList(int keyLength) throws ServiceException;
    
    /**
     * Get the maximum length of a key in the multi org hierarchy
     * 
     * @return maximum key length
     * @throws ServiceException
     */
    public int getMultiOrgMaxKeyLength() throws ServiceException;
    
    /**
     * Get the minimum length of a key in the multi org hierarchy
     *
     * @return minimum key length
     * @throws ServiceException
     */
    public int getMultiOrgMinKeyLength() throws ServiceException;    
    
    /**
     * Get a list of the split fields
     *
     * @return List<HashMap>
     * @throws ServiceException
     */
    public List<HashMap> getChallengerSplitFields() throws ServiceException;

    /**
     * Creates New MultiOrg node with given MultiOrg node Parent ID 
     * 
     * @param parentId
     * @return MultiOrgNode
     * @throws ServiceException
     */
    public MultiOrgNode createNode(Integer parentId) throws ServiceException;
    
    /**
     * Save MultiOrg node
     * 
     * @param node the node to save
     * @throws ServiceException
     * @throws OptimisticLockException 
     */
    public void saveNode(MultiOrgNode node) throws ServiceException, OptimisticLockException;
    
    /**
     * Delets MultiOrg node
     * 
     * @param node
     * @throws ServiceException
     * @throws OptimisticLockException 
     */
    public void deleteNode(MultiOrgNode node) throws ServiceException, OptimisticLockException;

    
    /**
     * Collects a list of selection objects (Map) where the keys are
     * "modelId" and "name".
     * This list is used in model creation where the resulting object is returning the id of the selected model 
     *
     * @return List availabe Models
     * @throws ServiceException
     */
    public List getAvailableModelSelectionList() throws ServiceException;
    
    
    /**
     * Get Model by id
     * 
     * @param modelId
     * @return Model retrieved
     * @throws ServiceException
     */
    public Model getModel(Long modelId) throws ServiceException;
    
    
    /**
     * Get Model by name
     * @param modelName specifies the name of the model to retrieve
     * @return Model with the matching name
     * @throws ServiceException
     */
    public Model getModelByName(String modelName) throws ServiceException;
    
    
    
    /**
     * Creates a new model and assigns the given modelName to the model
     * 
     * @param modelName the name of the model to be added to the database
     * @return Model Object representing the model that was created.
     * @throws ServiceException
     */
    public Model createModel(String modelName) throws ServiceException;
    
    /**
     * Save the model
     *
     * @param model the Model to be updated/saved
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    public void saveModel(Model model) throws ServiceException, OptimisticLockException;


    /**
     * Delete the model. 
     *
     * @param model the Model to be deleted
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    public void deleteModel(Model model) throws ServiceException, OptimisticLockException;
    
    
    
    /**
     * The method gets the root item in the MultiOrg hierarchy without any attached children.
     * If the root NODE needs to have children attached then use <code>getHierarchy()</code>
     * @return The root MultiOrgNode with no attached children
     * @throws ServiceException
     */
    public MultiOrgNode getMultiOrgHierarchyRoot()  throws ServiceException;
    
    
    /**
     * The method gets the list of MultiOrgNodes based on node key.  If you provide the node keys for "1", "1.2", "1.3" you will get
     * 3 MultiOrgNodes in the returned list
     * @param nodekeys The nodekeys for which MultiOrgNode objects should be retrieved.
     * @return List of MultiOrgNodes retrieved based on the provided list of node keys
     */
    public List<MultiOrgNode> getMultiOrgNodeByKey(List<String> nodekeys);
    
    /**
     * Return the tenant install status as a boolean
     * @return true if it is a tenant install, false otherwise
     */
    public boolean getIsTenantInstall();
}
