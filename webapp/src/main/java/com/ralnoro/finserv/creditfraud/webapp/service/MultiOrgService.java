package com.ralnoro.finserv.creditfraud.webapp.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;

import java.util.List;
import java.util.Map;

/**
 * getUsedModels in the model-score service sends a node's key from this hierarchy as
 * multiOrgNodeKey.
 */
public interface MultiOrgService
{
    public static final String BEAN_NAME = "multiorgService";

    /**
     * <p>
     * Returns all information about the Multi Organizations found in the
     * database.
     * </p>
     *
     * @return a MultiOrgNode
     */
    public MultiOrgNode getHierarchy()
        throws ServiceException;

    /**
     * <p>
     * Returns MultiOrgNode information for a given key.
     * </p>
     *
     * @return a MultiOrgNode
     */
    public MultiOrgNode getNode( Integer key )
        throws ServiceException;

    /**
     * Takes the node key as a String, whereas the overload above takes an Integer.
     */
    public MultiOrgNode getNode( String key )
        throws ServiceException;

    /**
     * <p>
     * Returns complete MultiOrgNode information for a given key.
     * </p>
     *
     * @return a MultiOrgNode
     */
    public MultiOrgNode getMultiOrgNode( Integer key )
        throws ServiceException;

    /**
     *  Get all the TenantRoot multi-org tree nodes from
     *  the multi-org links.
     */
    public List<MultiOrgNode> getTenantRootMultiOrgNodes(List<String> multiOrgLinks)
        throws ServiceException;

    /**
     * Represents a filter to apply against the MultiOrg hierarchy to control which nodes are returned.
     *
     */
    public enum MultiOrgFilter {

        /**
         * Returns only the hierarchy nodes associated with the current user.
         */
        USER_FILTER,

        /**
         * Returns only the hierarchy nodes associated with the current working business unit of the user
         */
        WORKING_BU_USER_FILTER,

        /**
         * Returns only the hierarchy nodes associated with the current user and one node above the user's hierarchy.
         * This is used to satisfy the BU search filter where a BU is wildcarded but it must map to one node above
         * the user's hierarchy.
         */
        WILD_BU_USER_FILTER,

        /**
         * Returns the tree nodes and their payloads down to the tenantRoot multi-org nodes
         */
        TENANT_ROOTS_FILTER,

        /**
         * Returns the entire hierarchy
         */
        NO_FILTER
    }


    /**
     * Represents the ordering to use for ordering the list of multiOrgNodes
     *
     */
    public enum MultiOrgOrder {

        /**
         * Returns nodes in hierarchical order (not alphabetical)
         */
        HIERARCHICAL_ORDER,

        /**
         * Returns nodes in alphabetical order
         */
        ALPHABETICAL_ORDER

    }

    /**
     * <p>
     * Returns list of MultiOrgNode as specified by the filter.
     * </p>
     * @param filter
     * @return list of MultiOrgNode
     */
    public List<MultiOrgNode> getMultiOrgNodeList( MultiOrgFilter filter )
        throws ServiceException;


    /**
     * <p>
     * Returns list of MultiOrgNode as specified by the filter and ordered as specified by the order.
     * </p>
     * @param filter
     * @param order
     * @return list of MultiOrgNode
     */
    public List<MultiOrgNode> getMultiOrgNodeList( MultiOrgFilter filter, MultiOrgOrder order )
        throws ServiceException;


    /**
     * <p>
     * Returns list of MultiOrgNode as specified by the filter in alphabetical order
     * </p>
     *
     * @param filter
     * @return list of MultiOrgNode
     */
    public List<MultiOrgNode> getMultiOrgNodeListInAlphabeticalOrder(MultiOrgFilter filter)
        throws ServiceException;


    /**
     * <p>
     * Returns list of MultiOrgNode as specified by the mask.
     * </p>
     * @param mask
     * @return list of MultiOrgNode
     */
    public List<MultiOrgNode> getMultiOrgNodeList(int mask)
    throws ServiceException;


    /**
     * <p>
     * Returns the max key length of the MultiOrg hierarchy
     * </p>
     * @return max key length
     */
    public int getMultiOrgMaxKeyLength()
        throws ServiceException;

    /**
     * <p>
     * Returns the min key length of the MultiOrg hierarchy
     * </p>
     * @return min key length
     */
    public int getMultiOrgMinKeyLength()
        throws ServiceException;

    /**
     * <p>
     * Returns the tenant root of the MultiOrg hierarchy
     * </p>
     * @return MultiOrgNode
     */
    public MultiOrgNode getMultiOrgHierarchyRoot()
        throws ServiceException;

    /**
     * Takes String keys. Unlike most methods here it declares no ServiceException, so failures can
     * only arrive as unchecked exceptions.
     */
    public List<MultiOrgNode> getMultiOrgNodeByKey(List<String> keyList);

    /**
     * Declares no checked exception, unlike most methods in this interface.
     */
    public Boolean getIsTenantInstall();
    /**
     * <p>
     * Gets a list of multi-org objects based off of the business unit hierarchy.
     * </p>
     * @param businessUnit the business unit to use for filtering nodes
     * @param order the order to use for ordering the list of multi-org nodes
     * @return list of MultiOrgNode
     */
    public List<MultiOrgNode> getMultiOrgNodeListByBU(BusinessUnitItem businessUnit, MultiOrgOrder order)
        throws ServiceException;

    /**
     * The tenant key is a primitive long, so a tenant key must always be supplied.
     */
    public List<MultiOrgNode> getTenantMultiOrgNodeList(long tenantKey, MultiOrgOrder order)
        throws ServiceException;

    /**
     * Gets a list of multi-org objects based off of the multi-org hierarchy.
     * 
     * @param businessUnit
     *            the business unit to use for filtering nodes
     * @param filter
     *            filter for user
     * @param order
     *            the order to use for ordering the list of multi-org nodes
     * @return list of MultiOrgNode
     */
    public List<MultiOrgNode> getMultiOrgNodeList(BusinessUnitItem businessUnit,
        MultiOrgFilter filter, MultiOrgOrder order) throws ServiceException;

    /**
     * The level is a boxed Integer and can therefore be passed as null.
     */
    public List<MultiOrgNode> getMultiOrgHierarchyById(long id, Integer level) throws ServiceException;
    
    /**
     * Takes Integer node ids, unlike the String keys taken by getMultiOrgNodeByKey.
     */
    public List<MultiOrgNode> getMultiOrgNodeList(List<Integer> ids) throws ServiceException;
    
    /**
     * Declares no checked exception. Each entry maps String names to String values.
     */
    public List<Map<String, String>> getMigratedOrgInfo();


    /** Fields a challenger model can be split on (multi-org model administration). */
    public List<Map<String, Object>> getChallengerSplitFields() throws ServiceException;

    /** Creates a multi-org node under the given parent. */
    public MultiOrgNode createNode(Integer parentId) throws ServiceException;

    /** Saves a multi-org node's name. */
    public void saveNode(MultiOrgNode node) throws ServiceException, OptimisticLockException;

    /** Deletes a multi-org node and its descendants. */
    public void deleteNode(MultiOrgNode node) throws ServiceException, OptimisticLockException;

    /** Models to choose from, as maps with the keys "modelId" and "name". */
    public List getAvailableModelSelectionList() throws ServiceException;

    public Model getModel(Long modelId) throws ServiceException;

    public Model getModelByName(String modelName) throws ServiceException;

    /** Creates a model whose name starts with the given text. */
    public Model createModel(String modelName) throws ServiceException;

    public void saveModel(Model model) throws ServiceException, OptimisticLockException;

    public void deleteModel(Model model) throws ServiceException, OptimisticLockException;
}
