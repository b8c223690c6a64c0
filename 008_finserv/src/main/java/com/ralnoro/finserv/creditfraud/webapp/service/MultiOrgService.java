package com.ralnoro.finserv.creditfraud.webapp.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;

import java.util.HashMap;
import java.util.List;

/**
 * Reads and changes the MultiOrg node hierarchy and its models. Save and delete may also throw
 * OptimisticLockException, so callers must handle a stale object separately from a general
 * ServiceException.
 */
public interface MultiOrgService
{
    /**
     * Name string kept with the interface so callers can refer to this service by one shared
     * constant.
     */
    public static final String BEAN_NAME = "multiorgService";
    
    /**
     * Get the entire MultiOrg hierarchy. Caution should be taken to work within a transaction to lazy load the entire hierarchy of models              
     * @return MultiOrgNode - the highest level node.
     * @throws ServiceException
     */
    public MultiOrgNode getHierarchy() throws ServiceException;

    /**
     * Get the MultiOrgNode based on its unique id
     * @return MultiOrgNode
     * @throws ServiceException
     */
    MultiOrgNode getMultiOrgNode(Integer nodeid) throws ServiceException;
    
    /**
     * Returns a Model object based on model id
     * @param modelId
     * @return
     * @throws ServiceException
     */
    Model getModel(Long modelId) throws ServiceException;

    /**
     * Returns a Model object based on model name
     * @param modelname
     * @return
     * @throws ServiceException
     */
    Model getModelByName(String modelname) throws ServiceException;
    
    /**
     * Creates a Model with a given Name, saves it to the database, 
     * and returns the Model.
     * @param modelName
     * @return
     * @throws ServiceException
     */
    Model createModel(String modelName) throws ServiceException;
    
    /**
     * Saves a Model to the database.  Use this method when updating changes to 
     * an existing Model object.  To add a new Model use the createModel method.
     * @param model
     * @throws ServiceException
     */
    void saveModel(Model model) throws ServiceException, OptimisticLockException;

    /**
     * Deletes a Model from the database.
     * @param model
     * @throws ServiceException
     */
    void deleteModel(Model model) throws ServiceException, OptimisticLockException;

    
    /**
     * This function gets all models (SASregistered and non-SASregistered)
     * to use in a model selection context.  For non-SASregistered models,
     * the algorithm is set as "Unsupervised", and for SASregistered models
     * the algorithm is set as "Ruleset".
     * @return
     * @throws ServiceException
     */
    List getAvailableModelSelectionList() throws ServiceException;
    
    /**
     * This function gets all the top level nodes of the MultiOrg
     * hierarchy.  Technically, this should return a single node
     * which is the Enterprise level, but we're coming in with a
     * hierarchy that has many top level nodes which constitute
     * the pseudo-Enterprise level
     */
    MultiOrgNode getMultiOrgHierarchyRoot() throws ServiceException;
    
    
    
    /**
     * Returns the MultiOrgNode based on its unique 'nodeid' key.
     * @param nodeid
     * @return
     * @throws ServiceException
     */
    MultiOrgNode getNode(Integer nodeid) throws ServiceException;
    
    /**
     * Returns the MultiOrgNode based on its unique 'Key'
     * @param nodeKey
     * @return
     * @throws ServiceException
     */
    MultiOrgNode getNode(String nodeKey) throws ServiceException;

    /**
     * Creates a MultiOrgNode as a child of the given parent node,
     * saves it to the database, and returns the MultiOrgNode.
     * @param parent 
     * @return
     * @throws ServiceException
     */
    MultiOrgNode createNode(Integer parent) throws ServiceException;
    
    /**
     * Returns the MultiOrgNodes for the given keys.
     * To use when multiple multiOrg nodes are selected at the same time
     * @param nodeKeys
     * @return
     */
    List<MultiOrgNode> getMultiOrgNodeByKey(List<String> nodeKeys);
    
    /**
     * Saves a MultiOrgNode to the database.
     * Use this method when updating a MultiOrgNode.  Use
     * the createNode method to add a new MultiOrgNode.
     * @param node
     * @throws ServiceException
     */
    void saveNode(MultiOrgNode node) throws ServiceException, OptimisticLockException;
    
    /**
     * Deletes a MultiOrgNode from the database.
     * @param node
     * @throws ServiceException
     */
    void deleteNode(MultiOrgNode node) throws ServiceException, OptimisticLockException;
    
    /**
     * Returns the  maximum length of the key of a MultiOrgNode
     * @return
     * @throws ServiceException
     */
    int getMultiOrgMaxKeyLength() throws ServiceException;

    /**
     * Returns the  minimum length of the key of a MultiOrgNode
     * @return
     * @throws ServiceException
     */
    int getMultiOrgMinKeyLength() throws ServiceException;

    /**
     * This function gets all ChallengerSplits For configurable Nodes
     * to use in MultiOrg Hierarchy.
     * @return
     * @throws ServiceException
     */
    List<HashMap> getChallengerSplitFields() throws ServiceException;

    /**
     * This function returns True if is InstallTenant and False if it is not.
     */
    boolean getIsTenantInstall();
    
    /**
     * Takes an int filter code. This is a separate overload from the one taking MultiOrgFilter, so
     * Java picks between them by argument type.
     */
    List<MultiOrgNode> getMultiOrgNodeList(int filterType) throws ServiceException;
    /**
     * Takes one of the MultiOrgFilter values declared below.
     */
    List<MultiOrgNode> getMultiOrgNodeList(MultiOrgFilter filterType) throws ServiceException;
    /**
     * Takes the same MultiOrgFilter values as getMultiOrgNodeList; only the ordering named in the
     * method differs.
     */
    List<MultiOrgNode> getMultiOrgNodeListInAlphabeticalOrder(MultiOrgFilter filter) throws ServiceException;

    /**
     * Method to get MultiOrgNode detail according to the usr's BU Wild BU.
     * @param bu
     * @param orderType
     * @return
     * @throws ServiceException
     */
    List<MultiOrgNode> getMultiOrgNodeListByBU(BusinessUnitItem bu,MultiOrgOrder orderType) throws ServiceException;

    /**
     * Returns the Tenant 'Root' MultiOrgNodes for the given user Roles.
     * @param njRoles
     * @return
     * @throws ServiceException
     */
    List<MultiOrgNode> getTenantRootMultiOrgNodes(List<String> njRoles) throws ServiceException;

    /**
     * Ordering argument for getMultiOrgNodeListByBU. HIERARCHICAL_ORDER and ALPHABETICAL_ORDER are
     * the only choices.
     */
    public static enum MultiOrgOrder
    {
        HIERARCHICAL_ORDER,
        ALPHABETICAL_ORDER,
    }

    /**
     * Filter argument for getMultiOrgNodeList and getMultiOrgNodeListInAlphabeticalOrder. The
     * constants keep their declared order, so reordering changes their ordinal values.
     */
    public static enum MultiOrgFilter
    {
        USER_FILTER,
        WORKING_BU_USER_FILTER,
        WILD_BU_USER_FILTER,
        TENANT_ROOTS_FILTER,
        NO_FILTER,
    }

    
}
