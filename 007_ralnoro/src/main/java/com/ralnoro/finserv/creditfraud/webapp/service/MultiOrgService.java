package com.ralnoro.finserv.creditfraud.webapp.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;

import java.util.HashMap;
import java.util.List;

/**
 * Interface to retrieve multi-org hierarchy data.
 */
public interface MultiOrgService {
	/** Name to use when creating bean in a spring context. */
	public static final String BEAN_NAME = "multiorgService";
	
    /**
     * Retrieves full multi-org hierarchy starting at the top of the
     * hierachy.
     * @return full multi-org hierarchy.
     * @throws ServiceException if there are any problems retrieving the
     *                          data.
     */
	public MultiOrgNode getHierarchy() throws ServiceException;
	
	/**
	 * Retrieves a specific multi org node from the hierarchy.
	 * @param id Multi org node id to retrieve.
	 * @return Multi org model object matching specified node id.
	 * @throws ServiceException if there are any problems retrieving the
	 *                          data.
	 */
	public MultiOrgNode getNode(Integer id) throws ServiceException;
	
	/**
	 * Retrieves a multi-org hierarchy node by node name
	 * @param nodeName
	 * @return Multi-org node with specified name, null if no node exists with specified name
	 * @throws ServiceException
	 */
	public MultiOrgNode getNode(String nodeName) throws ServiceException;	
	
	/**
	 * Retrieves a specific multi org node from the hierarchy.
	 * @param id Multi org node id to retrieve.
	 * @return Multi org model object matching specified node id.
	 * @throws ServiceException if there are any problems retrieving the
	 *                          data.
	 */
	public MultiOrgNode getMultiOrgNode(Integer id) throws ServiceException;		
		
    /**
     * Retrieves tenant root nodes (in hierarchical order) for the given, selected list of tenant or group keys
     * Note that the returned list only contains the tenant root from the path for
     * a selected tenant - if there are grouped nodes below the tenant root, only the tenant root will be returned
     * @param selectedNodes List of node keys to use for retrieving the root nodes of the corresponding tenants
     * @return A list of tenants and group root nodes
     * @throws ServiceException if there are any problems retrieving the
     * data.
     */
	public List<MultiOrgNode> getTenantRootMultiOrgNodes(List<String> selectedNodes) throws ServiceException;	
	
	/** Used to filter the hierarchical node list with filter type. **/
	public enum MultiOrgFilter {
		/**
		 * In MultiOrgServiceImpl each filter only chooses the parameters sent to the node list
		 * query. USER_FILTER adds the current user id. WORKING_BU_USER_FILTER adds the user id
		 * plus either the working business unit's tenant root key or a wild flag.
		 * WILD_BU_USER_FILTER adds the user id and the wild flag. TENANT_ROOTS_FILTER asks for
		 * tenant roots only. NO_FILTER adds nothing.
		 */
		USER_FILTER
		,WORKING_BU_USER_FILTER		/* Same as USER_FILTER with additional filter by business unit */
		,WILD_BU_USER_FILTER
		,TENANT_ROOTS_FILTER
		,NO_FILTER
	};
	
	/** Used to request multi org node list in either hierarchical order or alphabetical order.**/
	public enum MultiOrgOrder {
		/**
		 * Only HIERARCHICAL_ORDER adds a query parameter. ALPHABETICAL_ORDER adds none, so that
		 * order is whatever the query returns without the hierarchy flag.
		 */
		HIERARCHICAL_ORDER
		,ALPHABETICAL_ORDER
	};
    /** Retrieves full multi-org hierarchy starting at the top of the
     * hierachy.
     * @param filter filter to apply to the multi org hierarachy
     * @return full multi-org hierarchy.
     * @throws ServiceException if there are any problems retrieving the
     *  * data
     */
	public List<MultiOrgNode> getMultiOrgNodeList(MultiOrgFilter filter) throws ServiceException;
	
    /** Retrieves full multi-org hierarchy in dept name order, ignores parent key hierarchy.
     * @param filter filter to apply to the multi org hierarachy
     * @return full multi-org hierarchy in name order.
     * @throws ServiceException if there are any problems retrieving the
     *  data.
     */
	public List<MultiOrgNode> getMultiOrgNodeListInAlphabeticalOrder(MultiOrgFilter filter) throws ServiceException;

	 /** Retrieves full multi-org hierarchy with filter and/or order.
     * @param filter filter to apply to the multi org hierarachy
     * @param order order in hierarchical or alphabetical order.
     * @return full multi-org hierarchy.
     * @throws ServiceException if there are any problems retrieving the
     *  * data
	 */
	public List<MultiOrgNode> getMultiOrgNodeList(MultiOrgFilter filter, MultiOrgOrder order) throws ServiceException;
	
	/**
	 * Retrieves the multi-org hierarchy below the given node that the given user has access to
	 * @param userID
	 * @param multiOrgId
	 * @return full multi-org hierarchy
	 * @throws ServiceException
	 */
	public List<MultiOrgNode> getMultiOrgHierarchyById(long userID, Integer multiOrgId) throws ServiceException;

	/**
	 * Retrieves the tenant node list for an explicit user id rather than the current user. The
	 * order argument works as in the other node list methods.
	 */
	public List<MultiOrgNode> getTenantMultiOrgNodeList(long userID, MultiOrgOrder order) throws ServiceException;
	
	/**
	 * Retrieves the list of nodes in the hierarchy with the given length of their key.
	 * @param keyLength
	 * @return list of nodes in the hiearchy with a key of the given length
	 * @throws ServiceException
	 */
	public List<MultiOrgNode> getMultiOrgNodeList(int keyLength) throws ServiceException;
	
	/**
	 * Retrieves the maximum length of any key in the hierarchy.
	 * @return maximum length of any key in the hierarchy
	 * @throws ServiceException
	 */
	public int getMultiOrgMaxKeyLength() throws ServiceException;	

	/**
	 * Retrieves the minimum length of any key in the hierarchy.
	 * @return minimum length of any key in the hierarchy
	 * @throws ServiceException
	 */
	public int getMultiOrgMinKeyLength() throws ServiceException;

	/**
	 * Retrieves a list of fields selected as "can be used for challenger split".
	 * This method returns only the fields the current user has access to.
	 * @return List of fields
	 * @throws ServiceException if there are any problems retrieving the
	 *                          data.
	 */
	public List<HashMap> getChallengerSplitFields() throws ServiceException;	
	
	/**
	 * This method create a blank MultiOrgNode and adds to DB under specified parentId node.
	 * @param parentId id of parent node to which the new node will be added.
	 * @return created node.
	 * @throws ServiceException if any errors occur creating node.
	 */
	public MultiOrgNode createNode(Integer parentId) throws ServiceException;
	
	/**
	 * This method crates a blank model and adds to DB.
	 * @return created model.
	 * @throws ServiceException if any errors occur creating model.
	 */
	public Model createModel(String newName) throws ServiceException;	
	
	/**
	 * Saves the node and its champion/challenger model assignments.
	 */
	public void saveNode(MultiOrgNode node) throws ServiceException,
	    OptimisticLockException;
	
	/**
	 * Deletes the node, all of its descendants and its model assignments. Throws
	 * OptimisticLockException if the node is no longer stored or if a delete step changes no
	 * records.
	 */
	public void deleteNode(MultiOrgNode node) throws ServiceException,
		OptimisticLockException;
	
	/**
	 * @return model list for selection by Championer Model/Challeger Model.
	 */
	public List getAvailableModelSelectionList() throws ServiceException;	
	
	/**
	 * @param id of the model.
	 * @return model
	 */
	public Model getModel(Long id) throws ServiceException;	
	
	/**
	 * @param name of the model.
	 * @return model
	 */
	public Model getModelByName(String name) throws ServiceException;		
	
	/**
	 * @param model model to save
	 */	
	public void saveModel(Model model) throws ServiceException, OptimisticLockException;
	
	/**
	 * @param model model to delete
	 */	
	public void deleteModel(Model model) throws ServiceException, OptimisticLockException;	
		
	/**
	 * Returns the root as a single record. Unlike getHierarchy, this service does not attach
	 * children to it.
	 */
	public MultiOrgNode getMultiOrgHierarchyRoot() throws ServiceException;
		
	/**
	 * Unlike the other lookups, this method declares no ServiceException.
	 */
	public List<MultiOrgNode> getMultiOrgNodeByKey(List<String> reportingUnitKeys);
	
	/**
	 * The implementation reads the flag once and keeps it for the life of the service instance.
	 */
	public boolean getIsTenantInstall();
	/**
	 * Same as the WORKING_BU_USER_FILTER list, but uses the given business unit instead of the
	 * current user's working one. A null or wild unit gives the wild list.
	 */
	public List<MultiOrgNode> getMultiOrgNodeListByBU(BusinessUnitItem buItem, MultiOrgOrder order) throws ServiceException;
}
