package com.ralnoro.finserv.common.security.authorization;

import java.util.List;

public interface AuthorizationManager
{
	public static final String BEAN_NAME = "authorizationManager";
	
	/**
	 * Creates a new authorized principal or returns an existing principal 
	 * 
	 * @param principal  the principal name
	 * 
	 * @return  an authorized principal
	 * 
	 * @throws AuthorizationException
	 */
	public AuthorizedPrincipal createPrincipal(String principal) throws AuthorizationException;
	
	/**
	 * Creates a new authorized principal or returns an existing principal 
	 * 
	 * @param principal			the principal name
	 * @param loadPrivileges    boolean indicating whether or not to load all user privileges and save them as a collection on the principal.
	 * 
	 * @return  an authorized principal
	 * 
	 * @throws AuthorizationException
	 */
	public AuthorizedPrincipal createPrincipal(String principal, boolean loadPrivileges) throws AuthorizationException;
	
	/**
	 * Takes a list of items, loops through and removes those that are unauthorized.
	 * 
	 * @param items
	 * @throws AuthorizationException
	 */
	public void filterAuthorizedItems(List items) throws AuthorizationException;
	
	/**
	 * Get a list of all privileges the logged in user is authorized for.
	 * 
	 * @throws AuthorizationException
	 */
	public List<String> getAuthorizedPrivileges() throws AuthorizationException;
	
	/**
	 * Get the logged in User's username.
	 * 
	 * @throws AuthorizationException
	 */
	public String getUsername() throws AuthorizationException;
	
	/**
	 * Get the logged in User's ID.
	 * 
	 * @throws AuthorizationException
	 */
	public Long getUserID() throws AuthorizationException;
	
	/**
	 * Check whether or not the current user is authorized 
	 * for the item provided.
	 * 
	 * @param item
	 * @throws AuthorizationException
	 */
	public boolean isAuthorizedForItem(OwnedItem item) throws AuthorizationException;
	
	/**
	 * Verify all of the items are authorized for the current user.
	 * 
	 * @param items
	 * @throws AuthorizationException
	 */
	public boolean isAuthorizedForItems(List items) throws AuthorizationException;
	
	/**
	 * Check the current privileges the login user has and determine
	 * if the provided privilege is in the current list.
	 * 
	 * @param privilege
	 * @throws AuthorizationException
	 */
	public boolean isAuthorizedForPrivilege(Object privilege) throws AuthorizationException;
	
	/**
	 * Checks if the logged in user is authorized for the privilege provided as well
	 * as confirm that they are the owner of the item provided.
	 * 
	 * @param privilege
	 * @param item
	 * @throws AuthorizationException
	 */
	public boolean isAuthorizedForPrivilegeOnItem(Object privilege, OwnedItem item) throws AuthorizationException;
	
	/**
	 * Check all items are owned by the current user and as the current user
	 * has the privilege provided.
	 * 
	 * @param privilege
	 * @param items
	 * @throws AuthorizationException
	 */
	public boolean isAuthorizedForPrivilegeOnItems(Object privilege, List items) throws AuthorizationException;
	
	/**
	 * Set the principal for the current thread
	 * 
	 * @param principal
	 */
	public void setPrincipal(AuthorizedPrincipal principal);
	
	/**
	 * Run a request as a particular authorized principal.
	 * 
	 * @param principal
	 * @param request
	 */
	public void executeAs(AuthorizedPrincipal principal, AuthorizedRequest request);
}
