package com.ralnoro.finserv.common.security.authorization;

import java.util.List;

public interface AuthorizationManager
{
    public static final String BEAN_NAME = "authorizationManager";

    /**
     * Create a principal for the given username from the underlying persistence store.
     *
     * @param username The username.
     * @return The principal for the given username.
     */
    public AuthorizedPrincipal createPrincipal(String username) throws AuthorizationException;

    /**
     * Creates a Principal object, indicating whether the principal should include
     * a list of authorized privileges (roles).
     * @param username The principal's name.
     * @param includePrivileges True/false flag indicating whether to include or not include the privileges for the principal's user.
     * @return The principal for the given username.
     */
    public AuthorizedPrincipal createPrincipal(String username, boolean includePrivileges) throws AuthorizationException;

    /**
    * Go through the list of items (assuming an had an 'itemOwner' method and only return
    * the objects that the authorized user is allowed to see. 
    *
    * @param items The list of items to filter.
    * 
    * @exception AuthorizationException Could not locate an authorized user.
    */
    public void filterAuthorizedItems(List items) throws AuthorizationException;
    
    /**
    * Returns a list of privileges that this user is allowed to access. 
    *
    * @return The list of authorized privileges.
    *
    * @exception AuthorizationException Could not locate an authorized user.
    */
    public List<String> getAuthorizedPrivileges() throws AuthorizationException;

    /**
    * Returns the username of the authorized user. 
    *
    * @return username The authenticated username.
    *
    * @exception AuthorizationException Could not locate an authorized user.
    */
    public String getUsername() throws AuthorizationException;

    /**
     * Returns the id of the authorized user.
     *
     * @return username The authenticated user's id.
     *
     * @exception AuthorizationException Could not locate an authorized user.
     */
    public Long getUserID() throws AuthorizationException;

    /**
    * Returns true if the authorized user has the rights to access the users owned 
    * by the parameter item owned item. 
    *
    * @return true if the user can view the item.
    *
    * @exception AuthorizationException Could not locate an authorized user.
    */
    public boolean isAuthorizedForItem(OwnedItem item) throws AuthorizationException;

    /**
    * Returns true if the authorized user is allowed to view all of the list items. 
    *
    * @return true if the user can view all of the items in the list. 
    *
    * @exception AuthorizationException Could not locate an authorized user.
    */
    public boolean isAuthorizedForItems(List items) throws AuthorizationException;

    /**
    * Returns true if the authorized user is allowed to access the priv. 
    *
    * @return true if the user can access the priv.
    *
    * @exception AuthorizationException Could not locate an authorized user.
    */
    public boolean isAuthorizedForPrivilege(Object priv) throws AuthorizationException;

    /**
    * Returns true if the authorized user has access to the privilege and to the item 
    * in one statement. 
    *
    * @return true if the user can both access the resource and view item.
    *
    * @exception AuthorizationException Could not locate an authorized user.
    */
    public boolean isAuthorizedForPrivilegeOnItem(Object priv, OwnedItem item) 
        throws AuthorizationException;
        
    /**
    * Returns true if the user has access to the priv and for ALL of the objects 
    * in the list.
    *
    * @return true if the user can access the resource and view all of the items.
    *
    * @exception AuthorizationException Could not locate an authorized user.
    */
    public boolean isAuthorizedForPrivilegeOnItems(Object priv, List obj) 
        throws AuthorizationException;

    /**
    * Sets the principal in the AuthorizationManager for this thread. 
    *
    * @param p The principal for this thread.
    */
    public void setPrincipal(AuthorizedPrincipal p);
        
    /**
     * A method to wrap calls to {@link #setPrincipal}.
     *
     * @param principal The user to execute under.
     * @param r The authorized request.
     */
    public void executeAs(AuthorizedPrincipal principal, AuthorizedRequest r);

    /**
     * Updates the last login time for the given user. If the user exists, updates 
     * the value, if not, we do nothing.
     * @param username The user's name.
     * @throws AuthorizationException If an error occurs while updating the login time.
     */
    void updateLastLoginTime(String username) throws AuthorizationException;
}
